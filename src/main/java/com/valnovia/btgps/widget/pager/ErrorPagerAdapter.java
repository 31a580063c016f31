/*
 * Supplies the four pages of an error-recovery sequence for a ViewPager: an error page with a
 * warning-triangle icon, a device info page (this mobile, an arrow, the GPS device), a page whose
 * button starts the remote service and marks the wizard done, and a closing page with a
 * check-circle icon. instantiateItem builds each page on demand, attaches it and returns the view
 * as its key; destroyItem detaches it by that key. The device info page reuses the detailed wizard
 * layout, while the other pages use layouts of their own. The RemoteService handle is read only
 * when the start button is clicked.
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
import com.valnovia.btgps.widget.IconButtonHolder;

public class ErrorPagerAdapter extends PagerAdapter {

    /**
     * Service handle used by the connect page's button; a null value turns that click into a
     * no-op.
     */
    private final RemoteService service;

    public ErrorPagerAdapter(androidx.fragment.app.DialogFragment fragment, RemoteService service) {
        this.service = service;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key given back to ViewPager was the page view, so it can be cast and removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        switch (position) {
            case 0:
                // ERROR
                view = createErrorPage(container);
                break;
            case 1:
                // DEVICE INFO
                view = createDeviceInfoPage(container);
                break;
            case 2:
                // CONNECT
                view = createConnectPage(container);
                break;
            case 3:
                // DONE
                view = createDonePage(container);
                break;
        }
        // Layouts are inflated detached, so the page is added here; ViewPager requires
        // instantiateItem to do this.
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        // Must match the cases in instantiateItem, which cover positions 0 to 3.
        return 4;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the view itself as the key.
        return view == object;
    }

    // INFO PAGE
    private View createDeviceInfoPage(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.detailed_wizard_pager_item_device_info, container, false);
        // The items are bound in layout order, and only the arrow item in the middle has its icon
        // cleared, leaving just its text.
        bindItem(view, R.id.main_wizard_header_ll_gps, FontAwesome.Icon.faw_mobile_alt, R.string.this_device_mobile, false);
        bindItem(view, R.id.main_wizard_header_ll_arrow, FontAwesome.Icon.faw_long_arrow_alt_right, R.string.wizard_header_action_description, true);
        bindItem(view, R.id.main_wizard_header_ll_laptop, FontAwesome.Icon.faw_laptop, R.string.this_device_gps_device, false);
        return view;
    }


    private View createConnectPage(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.error_pager_item_connect, container, false);
        // bind start button
        ImageButton btnStart = view.findViewById(R.id.main_wizard_body_btn_start);
        com.mikepenz.iconics.IconicsDrawable icon = new com.mikepenz.iconics.IconicsDrawable(view.getContext());
        icon.icon(FontAwesome.Icon.faw_handshake);
        icon.color(Color.BLACK);
        icon.sizeDp(36);
        btnStart.setImageDrawable(icon);
        // The click is ignored when the service is null. setWizardDone(true) follows start inside
        // the same try, so a RemoteException from start skips it and is only printed.
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service == null) return;
                try {
                    service.start();
                    service.setWizardDone(true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    private View createDonePage(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.error_pager_item_done, container, false);
        // bind icon
        ImageView img = view.findViewById(R.id.status_img);
        com.mikepenz.iconics.IconicsDrawable icon = new com.mikepenz.iconics.IconicsDrawable(view.getContext());
        icon.icon(FontAwesome.Icon.faw_check_circle);
        icon.color(Color.BLACK);
        icon.sizeDp(72);
        img.setImageDrawable(icon);
        return view;
    }


    private View createErrorPage(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.error_pager_item_error, container, false);
        // bind icon
        ImageView img = view.findViewById(R.id.status_img);
        com.mikepenz.iconics.IconicsDrawable icon = new com.mikepenz.iconics.IconicsDrawable(view.getContext());
        icon.icon(FontAwesome.Icon.faw_exclamation_triangle);
        icon.color(Color.BLACK);
        icon.sizeDp(72);
        img.setImageDrawable(icon);
        return view;
    }


    /**
     * Binds one header item through IconButtonHolder: text from a string resource, a black 36dp
     * icon, an icon size of 64 by 64 and a null click listener. When clear_icon is true, clearIcon
     * is called after setIcon.
     */
    private void bindItem(View view, int resId, com.mikepenz.iconics.typeface.IIcon icon, int textResId, boolean clear_icon) {
        IconButtonHolder ib = new IconButtonHolder(view.findViewById(resId));
        ib.setText(view.getContext().getString(textResId));
        com.mikepenz.iconics.IconicsDrawable d = new com.mikepenz.iconics.IconicsDrawable(view.getContext());
        d.icon(icon);
        d.color(Color.BLACK);
        d.sizeDp(36);
        ib.setIcon(d);
        ib.setIconSize(64, 64);
        ib.setOnClickListener(null);
        if (clear_icon) ib.clearIcon();
    }

}
