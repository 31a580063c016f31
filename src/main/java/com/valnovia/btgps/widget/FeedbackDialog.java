/*
 * Builds a feedback dialog with a text field and a submit button, and reports results through a
 * FeedbackListener. create inflates the layout and adds a text watcher that enables submit only
 * once the text has at least 6 characters. It then builds a cancelable Dialog with no title and a
 * minimum size of about 90% of the visible frame, and show calls create and then shows the result.
 * The setters for hint, button text, enabled state and text each post their change to the target
 * view, and each returns early if create has not run yet. Dismissing the dialog in any way ends in
 * the listener's onCancel.
 */
package com.valnovia.btgps.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valnovia.btgps.ApplicationMain;
import com.valnovia.btgps.R;
import com.valnovia.btgps.util.DialogUtils;
import com.valnovia.btgps.util.Logger;

public class FeedbackDialog {


    public final String tag = FeedbackDialog.class.getName();
    private Logger log = ApplicationMain.getLogger();
    private Dialog dialog;

    private EditText editText;
    private Button submitButton;

    /**
     * Gets onSubmit when the submit button is pressed and onCancel on every dismissal; when null,
     * both calls are skipped.
     */
    private FeedbackListener listener;

    public FeedbackDialog() {
    }

    /**
     * Each call runs create again, so a new Dialog and new views replace any from an earlier call;
     * with a null context create builds nothing, and a dialog kept from an earlier call is shown
     * again.
     */
    public FeedbackDialog show(Context context) {
        create(context);
        if (dialog != null)
            dialog.show();
        return this;
    }


    /**
     * Returns null without building anything for a null context, otherwise this instance for
     * chaining.
     */
    public FeedbackDialog create(Context context) {
        if (context == null) {
            log.log(tag, Log.DEBUG, "context NULL");
            return null;
        }
        // gen views
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v_content = inflater.inflate(2131427401, null);

        // title
        ((TextView) v_content.findViewById(R.id.dialog_title_tv)).setText(context.getString(2131558819));
        // tv
        ((TextView) v_content.findViewById(R.id.dialog_content)).setText(context.getString(2131558513));


        // edit text
        editText = v_content.findViewById(R.id.dialog_feedback_et);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The threshold is 6 characters: typing "hello" (5) keeps submit disabled,
                // "hello!" (6) enables it, and deleting back below 6 disables it again; the change
                // is posted to the button rather than applied inside the watcher.
                if (s.length() >= 6) {
                    if (submitButton != null)
                        submitButton.post(new Runnable() {
                            @Override
                            public void run() {
                                if (submitButton == null) return;
                                submitButton.setEnabled(true);
                            }
                        });
                } else {
                    if (submitButton != null)
                        submitButton.post(new Runnable() {
                            @Override
                            public void run() {
                                if (submitButton == null) return;
                                submitButton.setEnabled(false);
                            }
                        });
                }

            }
        });

        // bottom button - Submit
        submitButton = v_content.findViewById(2131230806);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is locked before the listener runs, so the text cannot change and submit
                // cannot be pressed again while the caller handles it; setInputEnabled(true) turns
                // both back on.
                setInputEnabled(false);
                if (listener != null && editText != null)
                    listener.onSubmit(editText.getText().toString());
            }
        });
        // Starts disabled until the watcher sees at least 6 characters.
        submitButton.setEnabled(false);


        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // resize
        Rect displayRectangle = new Rect();
        Window window = dialog.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // Minimum size is 90% of the visible display frame, truncated to int: a 1080 x 2160 frame
        // gives 972 x 1944.
        v_content.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
        v_content.setMinimumHeight((int) (displayRectangle.height() * 0.9f));


        dialog.setContentView(v_content);
        // Runs for every dismissal, including dismiss() below, so a caller that dismisses after
        // onSubmit also gets onCancel.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null)
                    listener.onCancel();
            }
        });
        return this;
    }

    /**
     * Drops the dialog reference after dismissing; editText and submitButton are kept, so later
     * setters still act on the old views.
     */
    public void dismiss() {
        DialogUtils.dismissDialog(dialog);
        dialog = null;
    }

    /**
     * Codes 0, 1 and 2 each pick a fixed hint string; any other value is ignored and the current
     * hint stays.
     */
    public void setHintResource(final int hintResource) {
        if (editText == null) return;
        editText.post(new Runnable() {
            @Override
            public void run() {
                if (editText == null) return;
                switch (hintResource) {
                    case 0:
                        editText.setHint(2131558820);
                        break;
                    case 1:
                        editText.setHint(2131558606);
                        break;
                    case 2:
                        editText.setHint(2131558605);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Setting null empties the field, which also triggers the text watcher and so disables submit,
     * since length 0 is below 6.
     */
    public void clearText() {
        if (editText == null) return;
        editText.post(new Runnable() {
            @Override
            public void run() {
                if (editText == null) return;
                editText.setText(null);
            }
        });
    }

    /**
     * Codes 0 and 1 pick a fixed label; any other value leaves the label as it is.
     */
    public void setButtonTextResource(final int buttonTextResource) {
        if (submitButton == null) return;
        submitButton.post(new Runnable() {
            @Override
            public void run() {
                if (submitButton == null) return;
                switch (buttonTextResource) {
                    case 0:
                        submitButton.setText(2131558809);
                        break;
                    case 1:
                        submitButton.setText(2131558708);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public FeedbackDialog setListener(FeedbackListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Both changes are posted to the views' queues rather than applied at once. The method returns
     * before touching the text field when the button is null.
     */
    public void setInputEnabled(final boolean set) {
        if (submitButton == null) return;
        submitButton.post(new Runnable() {
            @Override
            public void run() {
                submitButton.setEnabled(set);
            }
        });
        if (editText == null) return;
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.setEnabled(set);
            }
        });
    }

    /**
     * onSubmit gets the field's text as a String; onCancel carries no data.
     */
    public interface FeedbackListener {
        void onCancel();

        void onSubmit(String text);
    }
}
