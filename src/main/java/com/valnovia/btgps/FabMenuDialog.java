/*
 * Shows a full-screen, title-less menu dialog of twelve option rows: nine with font icons and
 * three with drawable icons. Clicking a row dismisses the menu and reports that row's integer
 * index to the OptionListener. On API 21 and later, opening plays a circular reveal centred near
 * the floating action button, and the back key plays the reverse before dismissing. show() builds
 * a new view and dialog on each call; dismiss() and isShowing() act on the most recent one.
 */
package com.valnovia.btgps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valnovia.btgps.util.DialogUtils;
import com.valnovia.btgps.widget.IconButtonHolder;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

/**
 * Provides a standalone fab menu
 */

public class FabMenuDialog {

    /**
     * The listener is called on every row click without a null check, so it must be non-null.
     */
    Context context;
    OptionListener listener;
    private View dialogView;
    private Dialog dialog;

    FabMenuDialog(Context context, OptionListener listener){
        this.context = context;
        this.listener = listener;
    }

    public boolean isShowing(){
        // Reports false before the first show().
        return dialog == null ? false : dialog.isShowing();
    }

    public void show(final FloatingActionButton fab){

        //inflate and create the dialog
        dialogView = View.inflate(context, 2131427431, null);
        dialog = new Dialog(context, 2131624140);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);


        //handle circular reveal and hide animations
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Opens with the grow animation. No dialog is passed, because nothing is dismissed
                // when showing.
                animateReveal(dialogView, true, null, fab);
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key, so the default immediate dismissal does
                // not happen; the dialog closes at the end of the hide animation instead.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // the dialog is dismissed once the hide animation ends
                    animateReveal(dialogView, false, FabMenuDialog.this.dialog, fab);
                    return true;
                }
                return false;
            }
        });


        //////////////////////////////// create menu option view holders
        createIconItem(R.id.dialog_fabmenu_layout_top,
                FontAwesome.Icon.faw_arrows_alt_v,
                2131558610,
                4);

        // Each row pairs a layout id, a label and the index the listener receives. Indices do not
        // follow layout order; for example, the gyro calibration row reports 13.
        createIconItem(R.id.dialog_fabmenu_layout_side,
                FontAwesome.Icon.faw_arrows_alt_h, //left-right arrow
                2131558673,
                5);

        createIconItem(R.id.dialog_fabmenu_layout_cal_mag_simple,
                FontAwesome.Icon.faw_compass,
                2131558601,
                2);

        createIconItem(R.id.dialog_fabmenu_layout_cal_mag_full,
                FontAwesome.Icon.faw_compass,
                2131558602,
                3);

        createIconItem(R.id.dialog_fabmenu_layout_calibrate_gyro,
                FontAwesome.Icon.faw_compass,
                2131558677,
                13);

        createIconItem(R.id.dialog_fabmenu_layout_map_units,
                FontAwesome.Icon.faw_ruler_vertical,
                2131558446,
                6);

        createIconItem(R.id.dialog_fabmenu_layout_gps_dev,
                FontAwesome.Icon.faw_bullseye,
                2131558439,
                7);

        createIconItem(R.id.dialog_fabmenu_layout_map_dev,
                FontAwesome.Icon.faw_tachometer_alt,
                2131558807,
                8);

        createIconItem(R.id.dialog_fabmenu_layout_dev_view,
                FontAwesome.Icon.faw_bullseye,
                2131558585,
                9);

        // The three text rows use a drawable resource instead of a font icon, and all three share
        // the same drawable.
        createTextItem(R.id.dialog_fabmenu_layout_map_ver_l,
                2131165342,
                2131558712,
                10);

        createTextItem(R.id.dialog_fabmenu_layout_map_ver_h,
                2131165342,
                2131558719,
                11);

        createTextItem(R.id.dialog_fabmenu_layout_rtk_offline,
                2131165342,
                2131558721,
                12);

        // A transparent window background keeps the window from drawing its own background behind
        // the revealed layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * The radius is the diagonal of the revealed view, the greatest distance between two points
     * inside it, so the circle covers the view from any centre within it. For a 300×400 view, the
     * radius is 500.
     */
    private void animateReveal(View root, boolean showing, final Dialog dialogToDismiss, final FloatingActionButton fab) {
        final View rcv = root.findViewById(2131230912);
        int w = rcv.getWidth();
        int h = rcv.getHeight();
        int radius = (int) Math.hypot(w, h);
        // The centre x is the middle of the FAB (integer halving of its width). The centre y is 56
        // px below its bottom edge; for example, a FAB at y 1000 with height 56 gives fy 1112.
        int fx = (int) (fab.getX() + fab.getWidth() / 2);
        int fy = (int) fab.getY() + fab.getHeight() + 56;

        if (showing) {
            // Circular reveal exists only from Lollipop, so older devices just toggle visibility.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Animator anim = ViewAnimationUtils.createCircularReveal(rcv, fx, fy, 0, radius);
                rcv.setVisibility(View.VISIBLE);
                anim.setDuration(300);
                anim.start();
            } else {
                rcv.setVisibility(View.VISIBLE);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Animator anim =
                        ViewAnimationUtils.createCircularReveal(rcv, fx, fy, radius, 0);
                // Dismissal waits for the shrink to finish so it stays visible; the content is
                // then hidden for the next reveal.
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        DialogUtils.dismissDialog(dialogToDismiss);
                        rcv.setVisibility(View.INVISIBLE);
                    }
                });
                anim.setDuration(300);
                anim.start();
            } else {
                DialogUtils.dismissDialog(dialogToDismiss);
                rcv.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Simply set the text and drawable for this mode and hook it up so
    // it will notify for the content click
    private IconButtonHolder createTextItem(int viewId, int drawableId, int textRId, final int menuIndex) {
        // Reads from dialogView, so it only works after show() has inflated it. The click path
        // dismisses without the hide animation, then notifies the listener.
        final View root;
        root = dialogView.findViewById(viewId);
        IconButtonHolder holder;
        holder = new IconButtonHolder(root);
        holder.setText(context.getString(textRId));
        holder.setIconResource(drawableId);
        //hook the button up
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FabMenuDialog.this.dismiss();
                listener.onOptionSelected(menuIndex);
            }
        });
        return holder;
    }

    /**
     * Uses the same DialogUtils call as the animated back-key path.
     */
    public void dismiss() {
        DialogUtils.dismissDialog(dialog);
    }

    /**
     * Same wiring as createTextItem, but the icon is drawn from the font as a 24dp black glyph.
     */
    private IconButtonHolder createIconItem(int viewId, IIcon fontIcon, int textRId, final int menuIndex) {
        final View root;
        root = dialogView.findViewById(viewId);
        IconButtonHolder holder;
        holder = new IconButtonHolder(root);
        holder.setText(context.getString(textRId));
        IconicsDrawable icon = new IconicsDrawable(context);
        icon.icon(fontIcon);
        icon.color(android.graphics.Color.BLACK);
        icon.sizeDp(24);
        holder.setIcon(icon);
        //hook the button up
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FabMenuDialog.this.dismiss();
                listener.onOptionSelected(menuIndex);
            }
        });
        return holder;
    }

    /**
     * Receives the menuIndex given to the row that was clicked.
     */
    public interface OptionListener {
        void onOptionSelected(int id);
    }
}
