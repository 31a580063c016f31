package com.valnovia.btgps.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnovia.btgps.ApplicationMain;

public class FeatureMissingDialogFragment extends androidx.fragment.a.c_2 {
    static {
        boolean debug = ApplicationMain.DEBUG;
    }

    /**
     * Does nothing for a null manager. A new fragment is added under "dialogFeatureMissing" only
     * when fm.a with that tag returns null.
     */
    public static void show(androidx.fragment.a.i_2 fm) {
        if (fm == null)
            return;
        FeatureMissingDialogFragment fragment = (FeatureMissingDialogFragment) fm.a("dialogFeatureMissing");
        if (fragment == null) {
            fragment = new FeatureMissingDialogFragment();
            androidx.fragment.a.p ft = fm.a();
            ft.a(fragment, "dialogFeatureMissing");
            ft.b();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(2131427398, container, false);

        return v;
    }
}
