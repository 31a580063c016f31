/*
 * Shows the sky view widget: a GpsSkyView that plots satellites and follows the compass heading,
 * plus a button that toggles whether its orientation is locked. The holder registers on the
 * default EventBus in bindView and leaves it in unbindView. While registered, satellite and
 * compass events go straight to the sky view. A RefreshEvent reloads the saved lock from
 * appInstance, redraws the button icon and installs the toggle. Each toggle flips the lock, saves
 * it as 1 or 0 and redraws the icon.
 */
package com.valnovia.btgps.widget;

import android.os.RemoteException;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.valnovia.btgps.util.AppEvents;
import com.valnovia.btgps.widget.gpstest.GpsSkyView;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * sat widget that display the sky view
 */
public class SatView extends WidgetItem {

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public int getType() {
        // Type 12, set apart from SatList's 11.
        return 12;
    }

    @Override
    public int getLayoutRes() {
        return 2131427489; // layout resource
    }


    @Override
    public int getSpanSize() {
        return 4;
    }


    public class ViewHolder extends FastAdapter.ViewHolder<SatView> {
        ImageButton ibSkyViewLock;
        GpsSkyView skyView;
        /**
         * Set in bindView before onServiceBound runs, since updateLockIcon tints both icons with
         * it.
         */
        private int iconColor;

        /**
         * Draws a closed lock when the sky view is locked and an open lock otherwise. The icon is
         * 20 dp, tinted with iconColor, and set as the button's background rather than its image.
         */
        private void updateLockIcon() {
            if (skyView == null) return;
            boolean isLock = skyView.isOrientationLocked();
            if (isLock) {
                IconicsDrawable iconDrawable = new IconicsDrawable(ibSkyViewLock.getContext());
                iconDrawable.icon(FontAwesome.Icon.faw_lock);
                iconDrawable.color(iconColor);
                iconDrawable.sizeDp(20);
                ibSkyViewLock.setBackground(iconDrawable);

            } else {
                IconicsDrawable iconDrawable = new IconicsDrawable(ibSkyViewLock.getContext());
                iconDrawable.icon(FontAwesome.Icon.faw_lock_open);
                iconDrawable.color(iconColor);
                iconDrawable.sizeDp(20);
                ibSkyViewLock.setBackground(iconDrawable);
            }
        }

        /**
         * Stores the lock as 1 or 0. Nothing is saved without appInstance, and a RemoteException
         * from either service call is printed and dropped.
         */
        private void saveRotationLock(boolean isLock) {
            if (appInstance == null) return;
            try {
                appInstance.putInt("prefs_ui_widget_skyview_rotlock", (isLock ? 1 : 0));
                appInstance.applyEnabled(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventCompass(AppEvents.CompassEvent event) {
            if (skyView == null) return;
            if (event.bundle.containsKey("m_compass_hdt")) {
                // Only the heading key is read, and the second argument is always 0.0.
                skyView.setHeading(event.bundle.getFloat("m_compass_hdt"), 0.0);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onSatelliteUpdate(AppEvents.SatelliteEvent event) {
            if (skyView == null) return;
            if (event.bundle.containsKey("m_loc_sat")) {
                ArrayList sats = event.bundle.getParcelableArrayList("m_loc_sat");
                skyView.setSatellites(sats);
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onServiceBound(AppEvents.RefreshEvent event) {
            if (appInstance == null) return;
            try {
                // A missing setting reads as 0, so the sky view starts unlocked. The catch takes
                // any exception and leaves the earlier lock state in place.
                skyView.setOrientationLock(appInstance.getInt("prefs_ui_widget_skyview_rotlock", 0) == 1);
                updateLockIcon();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Replaced on every refresh, so only one click listener is active. The click reads the
            // new state back from the sky view before saving, so the stored value matches what is
            // drawn.
            ibSkyViewLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    skyView.setOrientationLock(!skyView.isOrientationLocked());
                    saveRotationLock(skyView.isOrientationLocked());
                    updateLockIcon();
                }
            });
        }


        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }


        @Override
        public void bindView(SatView item, List<Object> payloads) {
            if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
            // do binding
            iconColor = ContextCompat.getColor(ibSkyViewLock.getContext(), 2131034163);
            // When appInstance is already set, the lock state and button are set up now instead of
            // waiting for a RefreshEvent. Passing null works because onServiceBound never reads
            // its argument.
            if (appInstance != null)
                onServiceBound(null);
        }

        @Override
        public void unbindView(SatView item) {
            if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        }
    }
}
