package com.valnovia.btgps.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.valnovia.btgps.ApplicationMain;
import com.valnovia.btgps.R;
import com.valnovia.btgps.util.DialogUtils;
import com.valnovia.btgps.util.Logger;

/**
 * Dialog that loads a page from a string resource and lets back move through the page history.
 */
public class WebContentDialog {


    public final String tag = WebContentDialog.class.getName();
    private Logger log = ApplicationMain.getLogger();
    private Dialog dialog;

    private View.OnClickListener clickListener;

    public WebContentDialog() {
    }

    /**
     * Builds a new dialog on every call. With a null context nothing is shown, but this is still
     * returned.
     */
    public WebContentDialog show(Context context) {
        create(context);
        if (dialog != null)
            dialog.show();
        return this;
    }


    /**
     * Returns null rather than this when the context is null, so the result needs a null check
     * before chaining.
     */
    public WebContentDialog create(Context context) {

        if (context == null) {
            log.log(tag, Log.DEBUG, "context NULL");
            return null;
        }
        // gen views
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(2131427403, null);

        // webview
        WebView webView = v.findViewById(R.id.webview_webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // open external links in external browser
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    return false;
                }
            }
        });
        webView.loadUrl(context.getString(2131558455));
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v_, int keyCode, KeyEvent event) {
                // Back steps through page history while there is one. Otherwise false is returned,
                // and because the dialog is not cancelable, back then does not close it.
                if (keyCode == KeyEvent.KEYCODE_BACK && v_ instanceof WebView) {
                    WebView webView_ = (WebView) v_;
                    if (webView_.canGoBack()) {
                        webView_.goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        // bottom button
        Button button = v.findViewById(R.id.button_dismiss);
        button.setText(context.getString(2131558465));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only forwards to the caller's listener. Closing is left to that
                // listener, e.g. via dismiss().
                if (clickListener != null)
                    clickListener.onClick(v);
            }
        });


        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so only dismiss() closes it.
        dialog.setCancelable(false);

        // resize
        Rect displayRectangle = new Rect();
        Window window = dialog.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // Minimum size is 90% of the visible frame, e.g. a 1000 x 2000 px frame gives 900 x 1800.
        v.setMinimumHeight((int) (displayRectangle.height() * 0.9f));
        v.setMinimumWidth((int) (displayRectangle.width() * 0.9f));


        dialog.setContentView(v);


        return this;
    }


    public void dismiss() {
        DialogUtils.dismissDialog(dialog);
    }

    public WebContentDialog setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }
}
