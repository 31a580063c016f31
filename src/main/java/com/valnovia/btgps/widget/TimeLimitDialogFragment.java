package com.valnovia.btgps.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnovia.btgps.ApplicationMain;

/**
 * Dialog fragment shown under the tag "dialogTimeLimit".
 */
public class TimeLimitDialogFragment extends androidx.fragment.a.c_2 {
    static {
        boolean debug = ApplicationMain.DEBUG;
    }

    /**
     * Does nothing for a null manager. A new fragment is added only when fm.a with
     * "dialogTimeLimit" returns null.
     */
    public static void show(androidx.fragment.a.i_2 fm) {
        if (fm == null)
            return;
        TimeLimitDialogFragment fragment = (TimeLimitDialogFragment) fm.a("dialogTimeLimit");
        if (fragment == null) {
            fragment = new TimeLimitDialogFragment();
            androidx.fragment.a.p ft = fm.a();
            ft.a(fragment, "dialogTimeLimit");
            ft.b();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(2131427400, container, false);

        return v;
    }
}
