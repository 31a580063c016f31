/*
 * Stand-in for AppIntro 5's model.SliderPage (no registry serves AppIntro 5): the content of a
 * plain intro slide, with only the parts this app sets.
 */
package com.github.paolorotolo.appintro.model;

public class SliderPage {

    private CharSequence description;
    private int imageDrawable;
    private int bgColor;

    public CharSequence getDescription() {
        return description;
    }

    public void setDescription(CharSequence description) {
        this.description = description;
    }

    public int getImageDrawable() {
        return imageDrawable;
    }

    public void setImageDrawable(int imageDrawable) {
        this.imageDrawable = imageDrawable;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }
}
