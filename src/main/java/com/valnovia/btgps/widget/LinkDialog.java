/*
 * Shows a themed dialog whose button opens a web address, read from a string resource, with an
 * ACTION_VIEW intent. The dialog is built lazily on the first show with a non-null context and
 * reused after that.
 */
package com.valnovia.btgps.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.valnovia.btgps.R;

public class LinkDialog {

    private Dialog dialog;

    /**
     * Leaves dialog null for a null context, so the null check in show skips showing it.
     */
    private void createDialog(Context context) {
        if (context == null)
            return;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(2131427397, null);


        // Button
        Button button = v.findViewById(R.id.dialog_link_button);
        // The button opens the link but does not dismiss the dialog, so the dialog stays under the
        // launched activity.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(view.getContext().getString(2131558824)));
                v.getContext().startActivity(i);
            }
        });


        dialog = new Dialog(context, com.google.android.material.R.style.Theme_AppCompat_Light_Dialog_Alert);
        dialog.setContentView(v);
    }

    public void show(Context context) {
        if (dialog == null) {
            createDialog(context);
        }
        if (dialog != null)
            dialog.show();
    }

}
