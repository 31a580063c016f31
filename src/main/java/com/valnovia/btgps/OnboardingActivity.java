/*
 * Runs a two-slide intro: a welcome page, then the location permission slide. Skipping is turned
 * off, and an analytics event is logged at the start and at the end. Pressing done starts
 * MainActivity and finishes this activity.
 */
package com.valnovia.btgps;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;
import com.google.firebase.analytics.FirebaseAnalytics;

public class OnboardingActivity extends AppIntro{

    /**
     * Added after the welcome page, so it is the last slide.
     */
    private LocationPermissionSlide slide;

    static {
        // touch the shared logger before the activity is used
        ApplicationMain.getLogger();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //hide actionbar
        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        // Prefers the support action bar and falls back to the platform one.
        if(supportActionBar != null){
            supportActionBar.hide();
        }else{
            android.app.ActionBar actionBar = getActionBar();
            if ( actionBar != null ){
                actionBar.hide();
            }
        }

        //disable skip button
        showSkipButton(false);

        //enable next button for welcome screen
        setProgressButtonEnabled(true);

        SliderPage sliderPage = new SliderPage();
        sliderPage.setDescription(getString(2131558696));
        sliderPage.setImageDrawable(2131165369);
        sliderPage.setBgColor(Color.parseColor("#757576"));
        addSlide(AppIntroFragment.newInstance(sliderPage));

        slide = new LocationPermissionSlide();
        addSlide(slide);


        ////////////////// analytics
        FirebaseAnalytics mFA = FirebaseAnalytics.getInstance(this);
        if(mFA!=null) mFA.logEvent("onboard_begin", null);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDonePressed(androidx.fragment.app.Fragment currentFragment) {
        // finish() removes the intro from the back stack once MainActivity starts.
        super.onDonePressed(currentFragment);
        ////////////////// analytics
        FirebaseAnalytics mFA = FirebaseAnalytics.getInstance(this);
        if(mFA!=null) mFA.logEvent("onboard_end", null);
        Intent intent1 = new Intent(this, MainActivity.class);
        startActivity(intent1);
        finish();
    }
}
