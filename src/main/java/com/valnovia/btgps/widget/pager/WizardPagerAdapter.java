/*
 * Supplies the six pages of a first-run wizard for a ViewPager: an intro page with a link button,
 * a device info page (this device, an arrow, another device), a link page whose button opens a
 * URI, a page whose button starts the remote service and marks the wizard done, a blank page, and
 * a closing page with a check-circle icon. instantiateItem builds and attaches each page on demand
 * and returns the view as its key; destroyItem removes it by that key. The RemoteService handle,
 * supplied by the only constructor, is the only shared state and is read only when the start
 * button is clicked.
 */
package com.valnovia.btgps.widget.pager;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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

public class WizardPagerAdapter extends PagerAdapter {

    /**
     * Handle used by the connect page's click handler; a null value makes that click do nothing.
     */
    private final RemoteService service;

    public WizardPagerAdapter(RemoteService service) {
        this.service = service;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view that instantiateItem returned as the key, so the cast holds.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        switch (position) {
            case 0:
                // INTRO
                view = createIntroPage(container);
                break;
            case 1:
                // DEVICE INFO
                view = createDeviceInfoPage(container);
                break;
            case 2:
                // LINK
                view = createLinkPage(container);
                break;
            case 3:
                // CONNECT
                view = createConnectPage(container);
                break;
            case 4:
                // BLANK
                view = createBlankPage(container);
                break;
            case 5:
                // DONE
                view = createDonePage(container);
                break;
        }
        // Inflation used attachToRoot false, so the page is attached here and the view is then
        // returned as its own key.
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        // Must equal the number of cases in instantiateItem, which covers positions 0 to 5; adding
        // a page means changing both.
        return 6;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key and the view are the same object, so an identity check is sufficient.
        return view == object;
    }

    // INTRO PAGE
    private View createIntroPage(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.wizard_pager_item_intro, container, false);
        // open link on click
        ImageButton btnGithub = view.findViewById(R.id.wizard_pager_intro_img_github);
        // The URI is read from a string resource at click time and passed to whichever activity
        // handles ACTION_VIEW, started through the button's context.
        btnGithub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(v.getContext().getString(R.string.wizard_pager_github)));
                v.getContext().startActivity(i);
            }
        });
        return view;
    }

    // DEVICE INFO PAGE
    private View createDeviceInfoPage(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.wizard_pager_item_device_info, container, false);
        // The labels here are this_device and another_device rather than the mobile and GPS-device
        // strings the other wizard adapters use. Only the middle arrow item has its icon cleared.
        bindItem(view, R.id.main_wizard_header_ll_gps, FontAwesome.Icon.faw_mobile_alt, R.string.this_device, false);
        bindItem(view, R.id.main_wizard_header_ll_arrow, FontAwesome.Icon.faw_long_arrow_alt_right, R.string.wizard_header_action_description, true);
        bindItem(view, R.id.main_wizard_header_ll_laptop, FontAwesome.Icon.faw_laptop, R.string.another_device, false);
        return view;
    }

    private View createLinkPage(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.wizard_pager_item_link, container, false);
        // open link on click
        View btnGithub = view.findViewById(R.id.wizard_pager_item_link_btn_github);
        btnGithub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(v.getContext().getString(R.string.wizard_pager_item_link_uri)));
                v.getContext().startActivity(i);
            }
        });
        return view;
    }

    private View createConnectPage(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.wizard_pager_item_connect, container, false);
        // bind start button
        ImageButton btnStart = view.findViewById(R.id.main_wizard_body_btn_start);
        com.mikepenz.iconics.IconicsDrawable icon = new com.mikepenz.iconics.IconicsDrawable(view.getContext());
        icon.icon(FontAwesome.Icon.faw_handshake);
        icon.color(Color.BLACK);
        icon.sizeDp(36);
        btnStart.setImageDrawable(icon);
        // A null service makes the click a no-op. setWizardDone(true) shares the try with start
        // and follows it, so it runs only when start returns normally; a RemoteException skips it
        // and is only printed.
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

    private View createBlankPage(ViewGroup container) {
        // This page has no bindings; it only inflates its layout.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.wizard_pager_item_blank, container, false);
        return view;
    }

    private View createDonePage(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.wizard_pager_item_done, container, false);
        // bind icon
        ImageView img = view.findViewById(R.id.status_img);
        com.mikepenz.iconics.IconicsDrawable icon = new com.mikepenz.iconics.IconicsDrawable(view.getContext());
        icon.icon(FontAwesome.Icon.faw_check_circle);
        icon.color(Color.BLACK);
        icon.sizeDp(72);
        img.setImageDrawable(icon);
        return view;
    }

    /**
     * Wraps the view found by resId in an IconButtonHolder and sets its text from textResId. It
     * then sets a black 36dp icon, sets the icon size to 64 by 64 and passes a null click
     * listener. When clear_icon is true, clearIcon runs last, after setIcon.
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
