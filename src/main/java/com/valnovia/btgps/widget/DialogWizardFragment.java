/*
 * Full-screen dialog that offers six device choices as icon-and-label buttons. A tap closes the
 * dialog and opens the dialog for that choice. onCreateView decorates the two chevron buttons,
 * builds the step listener, then wires each choice through addStep with a fixed step number. A
 * click runs dismiss and then listener.selected(step), which switches on the number to pick the
 * next dialog. The static show method adds an instance under the tag "DialogWizard".
 */
package com.valnovia.btgps.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.valnovia.btgps.R;
import com.valnovia.btgps.widget.pager.PairAndroidWizardDialog;
import com.valnovia.btgps.widget.pager.PairLinuxWizardDialog;
import com.valnovia.btgps.widget.pager.PairMethodDialog;
import com.valnovia.btgps.widget.pager.PairWinappWizardDialog;
import com.valnovia.btgps.widget.pager.WinappOpencpnPairDialog;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;

/**
 * DialogWizardFragment to guide user through providing gps / location data
 * for different devices to use.
 */
public class DialogWizardFragment extends DialogFragment {

    /**
     * Set in onCreateView before any button is wired, and read by every click handler that addStep
     * installs.
     */
    private OnStepSelectedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_dialog_wizard, container, false);

        // Either chevron button may be missing from the layout, so each one is decorated only when
        // found.
        ImageButton cancel_btn = inflate.findViewById(R.id.dwiz_cancel_btn);
        if (cancel_btn != null) {
            IconicsDrawable ic_cancel = new IconicsDrawable(cancel_btn.getContext());
            ic_cancel.icon(FontAwesome.Icon.faw_chevron_left);
            ic_cancel.color(Color.BLACK);
            ic_cancel.sizeDp(24);
            cancel_btn.setImageDrawable(ic_cancel);
        }

        ImageButton ok_btn = inflate.findViewById(R.id.dwiz_ok_btn);
        if (ok_btn != null) {
            IconicsDrawable ic_ok = new IconicsDrawable(ok_btn.getContext());
            ic_ok.icon(FontAwesome.Icon.faw_chevron_right);
            ic_ok.color(Color.BLACK);
            ic_ok.sizeDp(24);
            ok_btn.setImageDrawable(ic_ok);
        }

        listener = new OnStepSelectedListener() {
            @Override
            public void selected(int step) {
                // The numbers come from the addStep calls below. 1 opens the Android pairing
                // wizard, 3 the pair-method dialog, 4 the Windows app wizard, 5 the OpenCPN dialog
                // and 6 the Linux wizard. 2 and any other value show the feature-missing dialog.
                switch (step) {
                    case 1:
                        PairAndroidWizardDialog.show(getFragmentManager());
                        break;
                    case 3:
                        PairMethodDialog.showDialog(getFragmentManager());
                        break;
                    case 4:
                        PairWinappWizardDialog.show(getFragmentManager());
                        break;
                    case 5:
                        WinappOpencpnPairDialog.show(getFragmentManager());
                        break;
                    case 6:
                        PairLinuxWizardDialog.show(getFragmentManager());
                        break;
                    default:
                        FeatureMissingDialogFragment.show(getFragmentManager());
                        break;
                }
            }
        };
        // Each step number here pairs with a case in the listener's switch; a number with no case
        // falls to the feature-missing dialog.
        addStep(inflate, R.id.dwiz_btn_android, FontAwesome.Icon.faw_android, R.string.pair_opt_android, 1);
        addStep(inflate, R.id.dwiz_btn_ios, FontAwesome.Icon.faw_apple, R.string.pair_opt_ios, 2);
        addStep(inflate, R.id.dwiz_btn_winapp, FontAwesome.Icon.faw_windows, R.string.pair_opt_winapp, 3);
        addStep(inflate, R.id.dwiz_btn_cloud, FontAwesome.Icon.faw_cloud, R.string.cloud_services, 4);
        addStep(inflate, R.id.dwiz_btn_opencpn, FontAwesome.Icon.faw_ship, R.string.pair_opt_opencpn, 5);
        addStep(inflate, R.id.dwiz_btn_linux, FontAwesome.Icon.faw_linux, R.string.pair_opt_linux, 6);
        return inflate;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dia = getDialog();
        if (dia != null) {
            // Runs in onStart, once the dialog window exists, so the window can be stretched to
            // fill the screen.
            dia.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public static void show(FragmentManager m) {
        if (m == null) {
            return;
        }
        // The tag lookup keeps a second call from adding another wizard when one is already found.
        DialogWizardFragment dialog_existing = (DialogWizardFragment) m.findFragmentByTag("DialogWizard");
        if (dialog_existing == null) {
            DialogWizardFragment dialog = new DialogWizardFragment();

            FragmentTransaction ft = m.beginTransaction();
            ft.add(dialog, "DialogWizard");
            ft.commit();
        }
    }

    /**
     * Labels and decorates one choice button and binds its click to the given step, which is final
     * so the anonymous handler can capture it.
     */
    private void addStep(View view, int buttonId, IIcon icon, int titleString, final int step) {
        Context c = getContext();
        if (c == null) { //c might be null sometimes
            return;
        }
        IconButtonHolder stepButton = new IconButtonHolder(view.findViewById(buttonId));
        stepButton.setText(c.getString(titleString));
        IconicsDrawable d = new IconicsDrawable(c);
        d.icon(icon);
        d.color(Color.BLACK);
        d.sizeDp(24);
        stepButton.setIcon(d);
        stepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wizard closes before the chosen step's dialog is opened.
                dismiss();
                if (listener != null) {
                    listener.selected(step);
                }
            }
        });
    }

    public interface OnStepSelectedListener {
        public void selected(int step);
    }
}
