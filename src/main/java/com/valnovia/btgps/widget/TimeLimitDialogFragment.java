/*
 * Dialog fragment with a fixed layout and no other behaviour. Its static show helper adds no
 * second instance while one with its tag can already be found in that manager.
 */
package com.valnovia.btgps.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnovia.btgps.ApplicationMain;

public class TimeLimitDialogFragment extends androidx.fragment.app.DialogFragment {
    static {
        boolean debug = ApplicationMain.DEBUG;
    }

    /**
     * Does nothing for a null manager. A new fragment is added only when findFragmentByTag
     * with "dialogTimeLimit" returns null.
     */
    public static void show(androidx.fragment.app.FragmentManager fm) {
        if (fm == null)
            return;
        TimeLimitDialogFragment fragment = (TimeLimitDialogFragment) fm.findFragmentByTag("dialogTimeLimit");
        if (fragment == null) {
            fragment = new TimeLimitDialogFragment();
            androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
            ft.add(fragment, "dialogTimeLimit");
            ft.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so attaching the view is left to the fragment.
        View v = inflater.inflate(2131427400, container, false);

        return v;
    }
}
