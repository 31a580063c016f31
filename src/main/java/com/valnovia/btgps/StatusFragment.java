/*
 * Shows a grid of status widgets that the user can reorder and edit, keeps the list of widget
 * types stored, and runs a one-time onboarding tour. onViewCreated builds the adapter, a
 * four-column grid where each item sets its own span, drag-to-move and undoable removal, then
 * fills the grid from the ItemStore or from a default set of types. While the fragment is resumed,
 * an adapter observer writes the whole type list back to the store after every change. The same
 * list also travels through the saved-state Bundle. The RemoteService passed to onServiceConnected
 * is the shared state: it is copied into WidgetItem.appInstance before items are created, and it
 * holds the flag that marks the tour as seen. The floating button switches between add and delete
 * depending on whether anything is selected.
 */
package com.valnovia.btgps;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valnovia.btgps.util.AppEvents;
import com.valnovia.btgps.util.Logger;
import com.valnovia.btgps.widget.AbstractWidgetItem;
import com.valnovia.btgps.widget.WidgetItem;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.ISelectionListener;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.select.SelectExtension;
import com.mikepenz.fastadapter_extensions.UndoHelper;
import com.mikepenz.fastadapter_extensions.drag.ItemTouchCallback;
import com.mikepenz.fastadapter_extensions.drag.SimpleDragCallback;
import com.mikepenz.fastadapter_extensions.utilities.DragDropUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * setItemStore has to be called before onViewCreated for items to load; without a store the grid
 * starts empty unless saved state restores it, and changes are not stored.
 */
public class StatusFragment extends BaseFragment implements LicenseHelper.LicenseListener {
	private static final Logger logger;
    final String tag = StatusFragment.class.getName();
    private static final int[] defaultWidgetTypes;

    static {
        logger = ApplicationMain.getLogger();
        // Types used when the store has no saved list; their order here is the initial grid order.
        defaultWidgetTypes = new int[]{4, 5, 3, 6, 8, 7, 12};
    }

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected.
     */
    private RemoteService prefs;
    /**
     * True while a tour is running, so showOnboarding never starts a second one; reset when the
     * sequence finishes or is cancelled.
     */
    private boolean onboardingShown = false;
    RecyclerView recyclerView;
    private FloatingActionButton fab;
    private FastAdapter adapter;
    private ItemAdapter<AbstractWidgetItem> itemAdapter;
    private GridLayoutManager layoutManager;
    private SimpleDragCallback dragCallback;
    private ItemTouchHelper itemTouchHelper;
    private UndoHelper<AbstractWidgetItem> selectionHelper;
    private FabMenuDialog addMenu;
    private ItemStore itemStore;
    private RecyclerView.AdapterDataObserver adapterObserver;
    private LicenseHelper resumeStopHelper;

    @Override
    public void setPosition(int position) {
        super.setPosition(position);
        // A change of page position can make this the first page, so the tour is tried again here.
        showOnboarding();
    }

    @Override
    public void setUserVisible(boolean visible) {
        super.setUserVisible(visible);
    }

    @Override
    public void onServiceConnectTimeout() {
        //no action required
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created with this fragment as its listener; started in onResume and stopped in onStop.
        resumeStopHelper = new LicenseHelper(logger,this,requireContext());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_status, container, false);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onDestroyView() {
        releaseItems();
        super.onDestroyView();
    }

    public void onDetach() {
        super.onDetach();
    }

    public void onPause() {
        // Pairs with the registration in onResume.
        adapter.unregisterAdapterDataObserver(adapterObserver);
        super.onPause();
    }

    public void onResume() {
        resumeStopHelper.start();
        // The observer is registered only while resumed. The initial load in onViewCreated and the
        // restore in onViewStateRestored both come earlier, so they do not trigger persistItems.
        adapter.registerAdapterDataObserver(adapterObserver);
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        adapter.saveInstanceState(outState);
        // Only widget types are saved; an empty grid writes no key, so restoreItems then leaves
        // whatever onViewCreated loaded.
        saveItems(itemAdapter, outState, "state_items");
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        resumeStopHelper.stop();
        super.onStop();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        itemAdapter = new ItemAdapter<>();
        adapter = FastAdapter.with(itemAdapter);
        adapter.withSelectable(true);
        recyclerView = view.findViewById(R.id.recyclerView);
        // Four columns; getSpanSize asks each item how many columns it spans, and falls back to 1
        // when there is no item at that position.
        layoutManager = new GridLayoutManager(requireContext(), 4, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            public int getSpanSize(int position) {
                IItem iItem = itemAdapter.getAdapterItem(position);
                return iItem == null ? 1 : ((AbstractWidgetItem) iItem).getSpanSize();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        fab = view.findViewById(R.id.fab);
        updateFab();
        adapter.withSelectionListener(new ISelectionListener() {
            public void onSelectionChanged(IItem item, boolean selected) {
                updateFab();
            }
        }
        );
        dragCallback = new SimpleDragCallback(new ItemTouchCallback() {
            public boolean itemTouchOnMove(int fromPosition, int toPosition) {
                // Returning true accepts each step of the drag, so itemAdapter is reordered as the
                // finger passes over positions.
                DragDropUtil.onMove(itemAdapter, fromPosition, toPosition);
                return true;
            }

            public void itemTouchDropped(int fromPosition, int toPosition) {
            }
        });
        itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // commitRemove does nothing, so a removal is stored only because the adapter observer sees
        // the list change.
        selectionHelper = new UndoHelper<>(adapter, new UndoHelper.UndoListener<AbstractWidgetItem>() {
            public void commitRemove(Set<Integer> selection, ArrayList<FastAdapter.RelativeInfo<AbstractWidgetItem>> selected) {
            }
        });
        // A saved list takes priority; null means nothing was saved, so the default types are
        // used, while an empty saved list gives an empty grid.
        if(itemStore != null) {
            ArrayList<Integer> items = itemStore.loadItemIds();
            if (items != null) {
                itemAdapter.clear();
                // prefs may still be null here if onServiceConnected has not run yet.
                WidgetItem.appInstance = prefs;
                for (int i : items) {
                    itemAdapter.add(WidgetItem.create(i));
                }
            } else {
                //set default items
                itemAdapter.clear();
                WidgetItem.appInstance = prefs;
                for (int type : defaultWidgetTypes) {
                    itemAdapter.add(WidgetItem.create(type));
                }
            }
        }
        // While registered, every kind of change, including moves and payload updates, saves the
        // whole type list again, so the store follows the grid order.
        adapterObserver = new RecyclerView.AdapterDataObserver() {
            public void onChanged() {
                super.onChanged();
                persistItems();
            }

            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                persistItems();
            }

            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                persistItems();
            }

            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                persistItems();
            }

            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
                persistItems();
            }

            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                persistItems();
            }
        };
    }

    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null)
        {
            // Runs after onViewCreated, so the saved list replaces the items loaded from the
            // store; selection is restored only after those items exist.
            restoreItems(itemAdapter,savedInstanceState,"state_items");
            adapter.withSavedInstanceState(savedInstanceState);
        }
    }

	@Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
    }

    private void saveItems(ItemAdapter itemAdapter, Bundle bundle, String prefix)
    {
        List items = itemAdapter.getAdapterItems();
        if(items.isEmpty()){ return;}
        ArrayList<Integer> savedItemIds = new ArrayList<>(items.size());
        for(AbstractItem item: (List<AbstractItem>) items)
        {
            // Example: a grid holding types 4, 5 and 3 in that order is saved as the list [4, 5,
            // 3].
            savedItemIds.add(item.getType());
        }
        bundle.putIntegerArrayList(prefix, savedItemIds);
    }

    /**
     * Called from onDestroyView; unbinds each visible holder before clearing the list, skips
     * positions with no holder (off screen), then empties the recycled pool so no old views are
     * reused.
     */
    private void releaseItems() {
        if(itemAdapter!=null && this.recyclerView!=null) {
            for(int i = 0; i < itemAdapter.getAdapterItemCount(); ++i) {
                RecyclerView.ViewHolder holder = this.recyclerView.findViewHolderForAdapterPosition(i);
                if(holder != null && holder instanceof FastAdapter.ViewHolder) {
                    ((FastAdapter.ViewHolder)holder).unbindView(this.itemAdapter.getAdapterItem(i));
                }
            }
            // onPause has already removed adapterObserver, so this clear does not overwrite the
            // stored list with an empty one.
            itemAdapter.clear();
            if(adapter!=null) adapter.notifyAdapterDataSetChanged();
            this.recyclerView.getRecycledViewPool().clear();
        }
    }

    /**
     * Does nothing without a service; otherwise refreshes WidgetItem.appInstance and posts a
     * RefreshEvent on the default EventBus.
     */
    private void requestStatusRefresh() {
        if (prefs == null) { return; }
        //update widget instance
        WidgetItem.appInstance = prefs;
        EventBus.getDefault().post(new AppEvents.RefreshEvent());
    }

    /**
     * Example: dragging the last of types 4, 5 and 3 to the top reorders the grid, and the store
     * then receives [3, 4, 5].
     */
    private void persistItems() {
        List<AbstractWidgetItem> items = this.itemAdapter.getAdapterItems();
        ArrayList<Integer> itemIds = new ArrayList<>(items.size());
        for(AbstractWidgetItem item:items){
            itemIds.add(item.getType());
        }
        if(itemStore != null) itemStore.saveItemIds(itemIds);
    }

    /**
     * loadItemIds returning null makes onViewCreated fall back to the default types.
     */
    interface ItemStore {
        void saveItemIds(ArrayList<Integer> items);
        ArrayList<Integer> loadItemIds();
    }


    @Override
    public void onServiceConnected(RemoteService service) {
        this.prefs = service;
        View view = getView();
        if (view != null) {
            // Posted to the view's queue; while the fragment is not added, the task posts itself
            // again every retryDelay ms (100 by default) as long as a view exists. After that it
            // tries the tour and asks for a refresh. If there is no view when this is called, only
            // prefs is stored.
            view.post(new Runnable() {
                public void run() {
                    View view = getView();
                    if (!isAdded()) {
                        if (view != null) {
                            //Try again
                            view.postDelayed(this, retryDelay);
                        }
                        return;
                    }
                    showOnboarding();
                    requestStatusRefresh();
                }
            });
        }
    }

    @Override
    public void onServiceDisconnected() {
        prefs = null;
    }

    public void setItemStore (ItemStore itemStore){
        this.itemStore = itemStore;
    }

    @Override
    public String getTitle() {
        return "FragmentStatus";
    }

    private void showAddMenu( final FloatingActionButton fab ) {
        // The dialog is built once and reused; its listener appends the chosen type at the end of
        // the grid, where the observer stores it, and logs the type to Firebase Analytics.
        if (addMenu == null) {
            addMenu = new FabMenuDialog(requireContext(), new FabMenuDialog.OptionListener() {
                @Override
                public void onOptionSelected(int type) {
                    //add new item at bottom (end)
                    WidgetItem.appInstance = prefs;
                    AbstractWidgetItem newItem = WidgetItem.create(type);
                    if (newItem != null) {
                        itemAdapter.add(itemAdapter.getAdapterItemCount(), newItem);
                    }

                    //log analytics
                    final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(fab.getContext());
                    Bundle options = new Bundle();
                    options.putInt("key_int_widget_type", type);
                    if (null != mFirebaseAnalytics) {
                        mFirebaseAnalytics.logEvent("status_fab_click_add", options);
                    }

                }
            });
        }
        // Stops repeated taps from opening the dialog while it is already on screen.
        if (!addMenu.isShowing()) {
            addMenu.show(fab);
        }
    }

    /**
     * Returns false and leaves the items as they are when the key is missing; otherwise replaces
     * every item with one built from each saved type.
     */
    private boolean restoreItems(ItemAdapter itemAdapter, Bundle bundle, String prefix) {
        if (!bundle.containsKey(prefix)) {
            return false;
        }
        ArrayList<Integer> itemIds = bundle.getIntegerArrayList(prefix);
        itemAdapter.clear();
        WidgetItem.appInstance = prefs;
        for(int savedItemId: itemIds){
            itemAdapter.add(WidgetItem.create(savedItemId));
        }
        return true;
    }

    /**
     * Shows a two-step tour, first the first grid cell and then the button, only when this page is
     * visible at position 0, no tour is running, the service is connected, the stored timestamp is
     * 0, and the grid has a first child.
     */
    private void showOnboarding() {
        // Each guard leaves onboardingShown unchanged, so a later call from setPosition or
        // onServiceConnected can still show the tour.
        if (!getUserVisible()) {
            return;
        }
        if (getPosition() != 0) {
            return;
        }
        if (onboardingShown) {
            return;
        }
        if (prefs == null) {
            return;
        }

        try {
            long tsSeenStatusFabHelper = prefs.getLong("pref_ts_seen_status_fab_helper", 0);
            // A nonzero timestamp means a finished tour was recorded; if the read throws
            // RemoteException this check is skipped and the tour can still show.
            if (tsSeenStatusFabHelper != 0) {
                return;
            }
        } catch (RemoteException exception) {
            //may occur is service is not available
        }
        if (fab == null) {
            return;
        }
        if (itemAdapter == null) {
            return;
        }
        // An empty grid has no first child for the tour to point at.
        if (recyclerView.getChildAt(0) == null) {
            return;
        }
        // Set before starting, so overlapping calls from setPosition and onServiceConnected cannot
        // start a second sequence.
        onboardingShown = true;

        TapTargetSequence tapTargetSequence = new TapTargetSequence(this.getActivity());
        TapTarget status1 = TapTarget.forView(recyclerView.getChildAt(0), getString(R.string.onboard_status_element1_title), getString(R.string.onboard_status_element1_subtext));
        //styling
        status1.outerCircleColor(R.color.colorAccent).outerCircleAlpha(0.96f).targetCircleColor(R.color.white).titleTextSize(24).descriptionTextSize(14).titleTextColor(R.color.white).descriptionTextColor(R.color.material_body_text1_color);
        status1.drawShadow(true).cancelable(false).tintTarget(false).transparentTarget(true).targetRadius(90);
        TapTarget fab2 = TapTarget.forView(fab, getString(R.string.onboard_status_fab_title), getString(R.string.onboard_status_fab_subtext));
        //styling
        fab2.outerCircleColor(R.color.colorAccent).outerCircleAlpha(0.96f).targetCircleColor(R.color.white).titleTextSize(24).descriptionTextSize(14).titleTextColor(R.color.white).descriptionTextColor(R.color.material_body_text1_color);
        fab2.drawShadow(true).cancelable(false).tintTarget(false).transparentTarget(false).targetRadius(60);
        tapTargetSequence.targets(status1, fab2);
        tapTargetSequence.listener(new TapTargetSequence.Listener() {

            @Override
            public void onSequenceFinish() {
                //finish
                markOnboardingSeen();
                // The timestamp saved just before makes the check above stop any later showing.
                onboardingShown = false;
                FirebaseAnalytics mFirebaseAnalytics1 = FirebaseAnalytics.getInstance(getActivity());
                if (null != mFirebaseAnalytics1) {
                    mFirebaseAnalytics1.logEvent("onboard_status_end", null);
                }
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
            }

            // Cancelling writes no timestamp, so the tour can show again on a later call.
            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                //when canceled
                onboardingShown = false;
            }
        });
        tapTargetSequence.start();
    }

    /**
     * Stores the current time as the seen timestamp and then calls applyEnabled(true); a
     * RemoteException or NullPointerException is only logged at DEBUG level.
     */
    private void markOnboardingSeen() {
        //mark as seen
        //if user exited early, will show again next time
        try {
            if (prefs == null) {return;}
            prefs.putLong("pref_ts_seen_status_fab_helper", System.currentTimeMillis());
            prefs.applyEnabled(true);
        } catch (RemoteException e) {
            logger.log(tag, Log.DEBUG, e);
        }catch (NullPointerException e) {
            logger.log(tag, Log.DEBUG, e);
        }
    }

    /**
     * With one or more items selected, the button shows a delete icon and removes those items
     * through UndoHelper with an undo prompt; otherwise it shows an add icon and opens the add
     * menu.
     */
    private void updateFab() {
        final SelectExtension selectExt = (SelectExtension) adapter.getExtension( SelectExtension.class);
        final boolean selected = selectExt.getSelectedItems().size()!=0;
        fab.setImageResource(selected ? R.drawable.ic_delete_white_24dp : R.drawable.ic_add_white_24dp);
        if(selected){
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //delete selection
                    selectionHelper.remove(getView(),getString(R.string.cntx_menu_delete), getString(R.string.button_ok), 0, selectExt.getSelections());
                    // Checked again after the removal so that the icon and click action follow the
                    // new selection.
                    updateFab();
                }
            });
        }else{
            //show add menu on click
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddMenu(fab);
                }
            });
        }
    }
}
