/*
 * Wraps an inflated view that holds an image button and a text label, with setters for the icon,
 * its size and the label. Clicks on the icon button go through one listener fixed in the
 * constructor, which forwards to whichever listener was set last, so the target can be replaced,
 * or cleared with null, at any time.
 */
package com.valnovia.btgps.widget;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valnovia.btgps.R;
import com.valnovia.btgps.util.DialogUtils;

// Button with image and text

public class IconButtonHolder {


    private final ImageButton iconButton;
    private final TextView textView;

    private View.OnClickListener clickListener;

    public IconButtonHolder(View v) {
        iconButton = v.findViewById(R.id.button_icon_button);
        textView = v.findViewById(R.id.button_icon_text);

        iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onClick(v);
            }
        });


    }

    /**
     * Converts both dp values to pixels through DialogUtils, then sets the layout params again so
     * the new size takes effect.
     */
    public void setIconSize(int widthDp, int heightDp) {
        ViewGroup.LayoutParams lp = iconButton.getLayoutParams();
        lp.width = DialogUtils.dpToPx(iconButton.getContext(), widthDp);
        lp.height = DialogUtils.dpToPx(iconButton.getContext(), heightDp);
        iconButton.setLayoutParams(lp);
    }

    public void setOnClickListener(View.OnClickListener l) {
        this.clickListener = l;
    }

    public void setText(String str) {
        textView.setText(str);
    }

    public void setIcon(Drawable drawable) {
        iconButton.setImageDrawable(drawable);
    }

    public void setIconResource(int resource) {
        iconButton.setImageResource(resource);
    }

    /**
     * Clears only the background; an image set by setIcon or setIconResource stays.
     */
    public void clearIcon() {
        iconButton.setBackground(null);
    }
}
