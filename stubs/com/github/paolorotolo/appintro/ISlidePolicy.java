/*
 * Stand-in for AppIntro 5's ISlidePolicy (no registry serves AppIntro 5): a slide that can hold
 * the intro on itself until its policy is respected.
 */
package com.github.paolorotolo.appintro;

public interface ISlidePolicy {

    boolean isPolicyRespected();

    /** Called when Next or Done is pressed while the policy is not respected. */
    void onUserIllegallyRequestedNextPage();
}
