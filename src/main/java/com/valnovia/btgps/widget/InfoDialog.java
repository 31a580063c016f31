/*
 * Shows a title, body text and one button that closes the dialog and opens a web address, read
 * from a string resource, with an ACTION_VIEW intent. The dialog is built on the first show with a
 * non-null context and then kept; later calls only show it again if it is hidden, and their
 * context is ignored.
 */
package com.valnovia.btgps.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valnovia.btgps.R;
import com.valnovia.btgps.util.DialogUtils;

public class InfoDialog {

    private Dialog dialog;


    public void show(final Context context) {
        if (context == null)
            return;
        // Reuse path: the views, and the context captured by the click handler, stay those of the
        // first call.
        if (dialog != null) {
            if (!dialog.isShowing())
                dialog.show();
            return;
        }

        // gen views
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(2131427430, null);

        // Title
        TextView title_tv = v.findViewById(R.id.dialog_title_tv);
        title_tv.setText(context.getString(2131558509));

        // content
        TextView content_tv = v.findViewById(R.id.dialog_content);
        content_tv.setText(context.getString(2131558508));

        // bottom button
        Button button = v.findViewById(R.id.dialog_link_button);
        button.setText(context.getString(2131558697));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v_) {
                // Dismissed before the activity starts, so the dialog is not left open behind it.
                DialogUtils.dismissDialog(dialog);
                context.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(2131558826))));
            }
        });


        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        dialog.setContentView(v);
        dialog.show();


    }
}
