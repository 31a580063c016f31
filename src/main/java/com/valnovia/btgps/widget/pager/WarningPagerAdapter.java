/*
 * Supplies the three pages of a warning sequence for a ViewPager: a warning page with a
 * warning-triangle icon, a page whose button starts the remote service, and a closing page with a
 * check-circle icon. instantiateItem inflates each page on demand, attaches it and returns the
 * view itself as the page key, which isViewFromObject compares and destroyItem removes. The
 * RemoteService handle is the only shared state and is read only when the start button is clicked.
 */
package com.valnovia.btgps.widget.pager;

import android.graphics.Color;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.valnovia.btgps.R;
import com.valnovia.btgps.RemoteService;

public class WarningPagerAdapter extends PagerAdapter {

    /**
     * Handle used by the connect page's button; if it is null, clicks on that button do nothing.
     */
    private final RemoteService service;

    public WarningPagerAdapter(androidx.fragment.app.DialogFragment fragment, RemoteService service) {
        this.service = service;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key given to ViewPager is the view itself, so the cast holds and removing it
        // reverses the addView.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        switch (position) {
            case 0:
                // WARNING
                view = createWarningPage(container);
                break;
            case 1:
                // CONNECT
                view = createConnectPage(container);
                break;
            case 2:
                // DONE
                view = createDonePage(container);
                break;
        }
        // Pages are inflated detached and are attached here; the same view is then returned as the
        // key.
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        // Must match the cases in instantiateItem, which cover positions 0 to 2.
        return 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity comparison is valid because each page's key and its view are the same
        // object.
        return view == object;
    }


    private View createConnectPage(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.warning_pager_item_connect, container, false);
        // bind start button
        ImageButton btnStart = view.findViewById(R.id.main_wizard_body_btn_start);
        com.mikepenz.iconics.IconicsDrawable icon = new com.mikepenz.iconics.IconicsDrawable(view.getContext());
        icon.icon(FontAwesome.Icon.faw_handshake);
        icon.color(Color.BLACK);
        icon.sizeDp(36);
        btnStart.setImageDrawable(icon);
        // A null service turns the click into a no-op, and a RemoteException from start is printed
        // and not rethrown. Only start is called here; the wizard-done flag is not set.
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service == null) return;
                try {
                    service.start();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    private View createDonePage(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.warning_pager_item_done, container, false);
        // bind icon
        ImageView img = view.findViewById(R.id.status_img);
        com.mikepenz.iconics.IconicsDrawable icon = new com.mikepenz.iconics.IconicsDrawable(view.getContext());
        icon.icon(FontAwesome.Icon.faw_check_circle);
        icon.color(Color.BLACK);
        icon.sizeDp(72);
        img.setImageDrawable(icon);
        return view;
    }


    private View createWarningPage(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.warning_pager_item_warning, container, false);
        // bind icon
        ImageView img = view.findViewById(R.id.status_img);
        com.mikepenz.iconics.IconicsDrawable icon = new com.mikepenz.iconics.IconicsDrawable(view.getContext());
        icon.icon(FontAwesome.Icon.faw_exclamation_triangle);
        icon.color(Color.BLACK);
        icon.sizeDp(72);
        img.setImageDrawable(icon);
        return view;
    }

}
