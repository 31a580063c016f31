/*
 * Draws satellites in polar form from the view's size at each frame. setSatellites, setHeading and
 * setOrientationLock only store state and request a redraw. onDraw turns the whole canvas by the
 * heading before drawing the grid, letters and satellites, so all of them rotate together, and
 * restores it afterwards.
 */
package com.valnovia.btgps.widget.gpstest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.valnovia.btgps.service.GpsSatelliteInfo;
import com.valnovia.btgps.service.NmeaFormatter;

import java.util.ArrayList;

/**
 * Polar sky plot of the satellites: the centre is the zenith, the outer ring the horizon, and
 * azimuth runs clockwise from north. Unless the orientation is locked, the plot turns with the
 * heading so that north points where it lies from the device.
 */
public class GpsSkyView extends View {

    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint usedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unusedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Never null, since setSatellites replaces null with an empty list; the list passed in is
     * kept, not copied, so later changes to it show on the next draw.
     */
    private ArrayList<GpsSatelliteInfo> satellites = new ArrayList<>();
    private float heading;
    private double headingOffset;
    private boolean orientationLocked;

    public GpsSkyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(density);
        gridPaint.setColor(Color.GRAY);
        textPaint.setColor(Color.DKGRAY);
        // 12 dp scaled by density, like the stroke width, so the plot keeps its proportions on
        // every screen.
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        usedPaint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
        unusedPaint.setColor(Color.rgb(0xC6, 0x28, 0x28));
    }

    public boolean isOrientationLocked() {
        return orientationLocked;
    }

    /**
     * Locked, the plot keeps north up whatever the heading.
     */
    public void setOrientationLock(boolean locked) {
        orientationLocked = locked;
        invalidate();
    }

    /**
     * @param heading device heading in degrees from north
     * @param offset  degrees added to the heading
     */
    public void setHeading(float heading, double offset) {
        this.heading = heading;
        this.headingOffset = offset;
        // While locked the heading does not affect the drawing, so no redraw is needed;
        // setOrientationLock redraws on unlock and picks up the stored heading.
        if (!orientationLocked) invalidate();
    }

    public void setSatellites(ArrayList<GpsSatelliteInfo> satellites) {
        this.satellites = satellites != null ? satellites : new ArrayList<GpsSatelliteInfo>();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float textSize = textPaint.getTextSize();
        // Leaves 1.5 text heights on the shorter side for the letters, e.g. a 300 by 400 px view
        // with 18 px text gives cx 150 and radius 150 - 27 = 123.
        float radius = Math.min(cx, cy) - textSize * 1.5f;
        // A view too small for the letters draws nothing.
        if (radius <= 0) return;
        canvas.save();
        // Canvas.rotate turns clockwise for positive angles, so heading 90 with offset 0 turns the
        // plot 90 degrees counter-clockwise and north points left, where it lies from a device
        // facing east.
        if (!orientationLocked) canvas.rotate((float) -(heading + headingOffset), cx, cy);
        // horizon, 30 and 60 degrees of elevation, and the north-south and east-west lines
        for (int elevation = 0; elevation < 90; elevation += 30) {
            // Elevations 0, 30 and 60 give the full radius, two thirds and one third of it; 90
            // would be the centre point, so the loop stops before it.
            canvas.drawCircle(cx, cy, radius * (90 - elevation) / 90f, gridPaint);
        }
        canvas.drawLine(cx, cy - radius, cx, cy + radius, gridPaint);
        canvas.drawLine(cx - radius, cy, cx + radius, cy, gridPaint);
        // drawText's y is the baseline, so N sits a third of a text height above the ring, S a
        // full text height below it, and E and W are shifted down a third to sit roughly centred
        // on the horizontal line.
        canvas.drawText("N", cx, cy - radius - textSize / 3, textPaint);
        canvas.drawText("S", cx, cy + radius + textSize, textPaint);
        canvas.drawText("E", cx + radius + textSize * 0.75f, cy + textSize / 3, textPaint);
        canvas.drawText("W", cx - radius - textSize * 0.75f, cy + textSize / 3, textPaint);
        float dot = textSize * 0.6f;
        for (GpsSatelliteInfo sat : satellites) {
            // 90 degrees of elevation is the centre, 0 the horizon ring
            float distance = radius * (90 - sat.getElevation()) / 90f;
            // Screen y grows downwards, hence y = cy - cos; e.g. elevation 0 at azimuth 90 lands
            // at (cx + radius, cy), on the E mark.
            double azimuth = Math.toRadians(sat.getAzimuth());
            float x = cx + (float) (distance * Math.sin(azimuth));
            float y = cy - (float) (distance * Math.cos(azimuth));
            // Each dot is 0.6 text heights in radius and is painted with usedPaint when the
            // satellite is used in the fix, unusedPaint otherwise.
            canvas.drawCircle(x, y, dot, sat.isUsedInFix() ? usedPaint : unusedPaint);
            // The number sits 2 px above the top of the dot.
            canvas.drawText(String.valueOf(NmeaFormatter.getSvid(sat)), x, y - dot - 2, textPaint);
        }
        // Undoes the rotation so drawing after this view is not turned.
        canvas.restore();
    }
}
