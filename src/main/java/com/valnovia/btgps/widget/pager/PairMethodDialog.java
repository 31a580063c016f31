/*
 * Presents a full-screen chooser of pairing methods and, on a tap, closes itself and opens the
 * wizard tied to the chosen option. onCreateView inflates the layout, builds the listener that
 * maps option ids to dialogs, and then wires each button through addIconOption or
 * addDrawableOption with a fixed id. Each click handler dismisses this dialog before calling the
 * listener, which opens the next dialog through getFragmentManager(). showDialog is the entry
 * point and skips adding when a fragment with its tag is already present.
 */
package com.valnovia.btgps.widget.pager;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valnovia.btgps.ApplicationMain;
import com.valnovia.btgps.R;
import com.valnovia.btgps.widget.FeatureMissingDialogFragment;
import com.valnovia.btgps.widget.IconButtonHolder;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

public class PairMethodDialog extends DialogFragment {

    /**
     * Callback that receives the option id carried by the tapped button; ids 1 and 2 are the ones
     * wired in onCreateView.
     */
    public interface OptionSelectedListener {
        void onOptionSelected(int id);
    }

    static {
        ApplicationMain.getLogger();
    }

    private View contentView;
    private OptionSelectedListener optionListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_wizard_pair_type, container, false);

        // Assigned before the buttons are wired, so their click handlers find it set. Id 1 opens
        // Windows10PairDialog, id 2 opens Windows7PairDialog, and any other id falls back to
        // FeatureMissingDialogFragment.
        optionListener = new OptionSelectedListener(){ // implementation to launch selections
            @Override
            public void onOptionSelected(int selectionId) {
                switch (selectionId) {
                    case 1: Windows10PairDialog.show(getFragmentManager()); break;
                    case 2: Windows7PairDialog.show(getFragmentManager()); break;
                    default: FeatureMissingDialogFragment.show(getFragmentManager());
                }
            }
        };

        addIconOption(view, R.id.option_windows, FontAwesome.Icon.faw_windows, R.string.wiz_w_windows, 1);
        // This button passes id 2, so the listener above opens Windows7PairDialog for it.
        addDrawableOption(view, R.id.option_opencpn, R.drawable.ic_ocpn, R.string.wiz_w_other_dev, 2);

        return view;
    }

    @Override
    public void onDestroy() {
        if (contentView != null) contentView = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fill the entire dialog
        Dialog dialog = getDialog();
        // getDialog() can be null, for example when the fragment is not shown as a dialog; setting
        // both dimensions to MATCH_PARENT stretches the window over the screen.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    public static void showDialog(FragmentManager manager) {
        if (manager == null) return;
        // A dialog already registered under this tag is left as is, so repeated calls do not stack
        // copies.
        PairMethodDialog dialog = (PairMethodDialog) manager.findFragmentByTag("DialogWizardPairWindows");
        if (dialog == null) {
            dialog = new PairMethodDialog();
            FragmentTransaction ft = manager.beginTransaction();
            // Added without a container view, so the DialogFragment shows itself as a dialog once
            // started.
            ft.add(dialog, "DialogWizardPairWindows");
            ft.commit();
        }
    }

    private void addIconOption(View rootView, int viewId, IIcon iIcon, int labelId, final int optionId) {
        Context context = getContext();
        // Without a context no label or icon can be made, so the button is left unwired and taps
        // on it do nothing.
        if (context == null) return;
        IconButtonHolder buttonHolder = new IconButtonHolder(rootView.findViewById(viewId));
        buttonHolder.setText(context.getString(labelId));
        buttonHolder.setIcon(new IconicsDrawable(context)
                .icon(iIcon)
                .color(Color.BLACK)
                .sizeDp(24));
        // dismiss() runs first, and the listener then opens the chosen dialog through the fragment
        // manager.
        buttonHolder.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dismiss();
                if (optionListener != null) optionListener.onOptionSelected(optionId);
            }
        });
    }

    /**
     * Works like addIconOption, but the icon comes from a drawable resource id instead of an icon
     * font glyph.
     */
    private void addDrawableOption(View rootView, int viewId, int drawable, int labelId, final int optionId) {
        Context context = getContext();
        if (context == null) return;
        IconButtonHolder buttonHolder = new IconButtonHolder(rootView.findViewById(viewId));
        buttonHolder.setText(context.getString(labelId));
        buttonHolder.setIconResource(drawable);
        buttonHolder.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dismiss();
                if (optionListener != null) optionListener.onOptionSelected(optionId);
            }
        });
    }



}
