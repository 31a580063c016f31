/*
 * Stand-in for AppIntro 5's AppIntro (no registry serves AppIntro 5), with only the members this
 * app calls: slides added with addSlide are shown one at a time, the progress button pages
 * forward and on the last slide reads Done and calls onDonePressed. A slide that implements
 * ISlidePolicy holds the button back while its policy is not respected and is told so through
 * onUserIllegallyRequestedNextPage. There is no Skip button.
 */
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {

    /** Fixed, so that a recreated activity finds the slide that its fragment manager restored. */
    private static final int SLIDE_FRAME_ID = 0x00a1b1;

    private final List<Fragment> slides = new ArrayList<>();
    private Button progressButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In this stub, slides change only through the button. AppIntro 5 also pages them by
        // swiping in a ViewPager and shows a page indicator.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(SLIDE_FRAME_ID);
        root.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        progressButton = new Button(this);
        progressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProgressPressed();
            }
        });
        root.addView(progressButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public void addSlide(Fragment slide) {
        slides.add(slide);
        // the first slide is shown unless the fragment manager restored one
        if (getCurrentSlide() == null) showSlide(0);
        updateProgressButton();
    }

    /** The app turns Skip off; this stand-in has no Skip button to show. */
    public void showSkipButton(boolean show) {
    }

    /** Shows or hides the Next/Done button. */
    public void setProgressButtonEnabled(boolean enabled) {
        progressButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /** Called by Done on the last slide; the app overrides it. */
    public void onDonePressed(Fragment currentFragment) {
    }

    private Fragment getCurrentSlide() {
        return getSupportFragmentManager().findFragmentById(SLIDE_FRAME_ID);
    }

    private int getCurrentIndex() {
        Fragment current = getCurrentSlide();
        return current == null ? 0 : Integer.parseInt(current.getTag());
    }

    private void showSlide(int index) {
        getSupportFragmentManager().beginTransaction()
                .replace(SLIDE_FRAME_ID, slides.get(index), String.valueOf(index)).commitNow();
    }

    private void updateProgressButton() {
        progressButton.setText(getCurrentIndex() + 1 < slides.size() ? "Next" : "Done");
    }

    private void onProgressPressed() {
        Fragment current = getCurrentSlide();
        if (current instanceof ISlidePolicy && !((ISlidePolicy) current).isPolicyRespected()) {
            ((ISlidePolicy) current).onUserIllegallyRequestedNextPage();
            return;
        }
        int next = getCurrentIndex() + 1;
        if (next < slides.size()) {
            showSlide(next);
            updateProgressButton();
        } else {
            onDonePressed(current);
        }
    }
}
