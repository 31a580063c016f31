/*
 * Shows a row with a title and an icon that opens a dialog when tapped. Which dialog opens depends
 * on PermissionHelper.isPremium and the service's mode. The title is read from the bound item at
 * bind time, and the click handler is read from the shared static service when tapped. Dialogs are
 * shown through view.post rather than inside the click callback. This constructor leaves enabled
 * untouched, and nothing in this file reads enabled or hidden.
 */
package com.valnovia.btgps.widget;

import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.valnovia.btgps.RemoteService;
import com.valnovia.btgps.util.PermissionHelper;
import com.mikepenz.fastadapter.FastAdapter;

import java.util.List;

public class SettingWidgetLocked extends AbstractTabItem {

    /**
     * Set once per item and shown by whichever holder binds that item.
     */
    private final String title;

    public SettingWidgetLocked(RemoteService appInstance, String title) {
        AbstractTabItem.appInstance = appInstance;
        this.title = title;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return new ViewHolderTestRow(view);
    }

    @Override
    public int getType() {
        // Returned to the adapter as this row's view type.
        return 201;
    }

    @Override
    public int getLayoutRes() {
        return 2131427471;
    }


    class ViewHolderTestRow extends FastAdapter.ViewHolder<AbstractTabItem> {

        ConstraintLayout ll;
        TextView tv;
        ImageView iv;

        public ViewHolderTestRow(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }


        @Override
        public void bindView(AbstractTabItem item, List<Object> payloads) {
            // The click handler is set on every bind and cleared in unbindView(), so a recycled holder
            // never keeps a previous handler.
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping before any widget has supplied a service only logs and returns.
                    if (appInstance == null) {
                        Log.d("SettingWidgetLocked", "service NULL");
                        return;
                    }
                    // Unpaid users get the wait dialog. A paid licence in mode 3 opens
                    // a dialog, and any other mode does nothing.
                    if (PermissionHelper.isPremium(view.getContext())) {
                        try {
                            // A RemoteException from getMode is printed, and no dialog opens.
                            if (appInstance.getMode() == 3) {
                                // Posting defers the dialog until after the click callback
                                // returns. The context is taken from the view when the runnable
                                // runs.
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        final LinkDialog dialog =
                                                new LinkDialog();
                                        dialog.show(view.getContext());
                                    }
                                });

                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Deferred in the same way as the mode-3 dialog.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                final WifiWaitDialog dialog = new WifiWaitDialog();
                                dialog.show(view.getContext());
                            }
                        });
                    }

                }
            });
            // The cast throws ClassCastException if an item of another type is bound to this
            // holder.
            tv.setText(((SettingWidgetLocked) item).title);
            // The icon is set on every bind, so a recycled holder always shows it.
            iv.setImageResource(2131165336);
        }

        @Override
        public void unbindView(AbstractTabItem item) {
            ll.setOnClickListener(null);
        }

    }

}
