package com.valnovia.btgps.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FeatureMissingDialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Does nothing for a null manager. A new fragment is added under "dialogFeatureMissing" only
     * when findFragmentByTag with that tag returns null.
     */
    public static void show(androidx.fragment.app.FragmentManager fm) {
        if (fm == null)
            return;
        FeatureMissingDialogFragment fragment = (FeatureMissingDialogFragment) fm.findFragmentByTag("dialogFeatureMissing");
        if (fragment == null) {
            fragment = new FeatureMissingDialogFragment();
            androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
            ft.add(fragment, "dialogFeatureMissing");
            ft.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131427398, container, false);
    }
}
