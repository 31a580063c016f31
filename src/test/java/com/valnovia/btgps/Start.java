/*
 * Walks the app's start-up under Robolectric and reports what the user ends up seeing. A loop
 * resolves each intent to an activity class, creates it, lets startServices create any services
 * that creation asked for, then drives it through resume and window focus. The next intent is
 * whatever that activity started, or what a tap on a visible Next or Done button produces. The
 * last activity shown is then laid out, its texts printed and a PNG written by snapshot, and each
 * other page of a ViewPager backed by a FragmentPagerAdapter is selected and captured in turn.
 */
package com.valnovia.btgps;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.Predicate;

/**
 * Starts the app in Robolectric as a phone would: the launcher intent, then each activity that
 * the shown one starts, and the services that they start or bind. Prints the texts of the
 * resumed screen and of each of its pages, with a PNG of each under target/. Run with `mvn test-compile exec:exec@start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Runs through JUnitCore so the Robolectric runner sets up the environment; failure traces are
     * printed and the exit status is 0 only on success.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The tip banner animates without end: frames come at their own pace, not at every idle.
        ShadowChoreographer.setPaused(true);
        // The phone: GPS and Bluetooth hardware, location on, and a user who grants location.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        // The GPS provider is enabled so that location-gated screens let the walk continue.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Stays null if the first activity class cannot be loaded, in which case nothing is
        // captured.
        Activity shown = null;
        while (intent != null) {
            // Names that do not load as Activity classes end the walk below with a message.
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            String name = info != null ? info.activityInfo.name : String.valueOf(intent.getComponent());
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println(name + " is not in the build yet; the start ends here.");
                break;
            }
            System.out.println("starting " + name);
            // Only create runs here, so the services it asked for exist and have binders
            // registered before onStart and onResume try to bind.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            startServices(app);
            controller.start().postCreate(null).resume().visible();
            // Focus is given only when the decor view is attached to a window.
            if (controller.get().getWindow().getDecorView().isAttachedToWindow()) controller.windowFocusChanged(true);
            idle();
            shown = controller.get();
            intent = shadowOf(shown).getNextStartedActivity();
            // The user taps through an intro: Next, then Done.
            Button next;
            // Keeps tapping while nothing has been started and a visible Next or Done button
            // remains; the first started activity becomes the next step.
            while (intent == null && (next = (Button) findView(shown.getWindow().getDecorView(), Start::isNextOrDone)) != null) {
                System.out.println("tap " + next.getText());
                next.performClick();
                idle();
                intent = shadowOf(shown).getNextStartedActivity();
            }
        }
        // Any screen the walk passed through leaves shown set to the last activity that was built.
        if (shown == null) return;
        System.out.println("resumed: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        snapshot(root, "screen");
        // The other pages, as a user who taps each tab sees them.
        ViewPager pager = (ViewPager) findView(root, v -> v instanceof ViewPager);
        if (pager != null && pager.getAdapter() instanceof FragmentPagerAdapter) {
            FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
            // The current page was already captured as "screen", so the loop below skips it.
            int first = pager.getCurrentItem();
            for (int i = 0; i < pages.getCount(); i++) {
                System.out.println("tab " + (i + 1) + ": " + pages.getItem(i).getClass().getSimpleName()
                        + (i == first ? " (shown)" : ""));
            }
            for (int i = 0; i < pages.getCount(); i++) {
                if (i == first) continue;
                // Switches page without animation so the idle that follows is enough to settle it.
                pager.setCurrentItem(i, false);
                idle();
                System.out.println("-- tab " + (i + 1));
                snapshot(root, "page-" + (i + 1));
            }
        }
    }

    /** Prints the texts on the screen and writes a PNG of it under target/. */
    private static void snapshot(View root, String name) throws Exception {
        // The phone's frame: lays out what changed since the last one.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        // Measures and lays out at the current size and bounds, so changes since the last frame
        // are placed before drawing.
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
        endItemAnimations(root);
        printTexts(root, "");
        // Bitmap.createBitmap rejects a zero width or height, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is why the run is started from the
        // project root.
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** Lets list rows finish fading in, as the frames that the phone draws would. */
    private static void endItemAnimations(View v) {
        // Jumps running add and change animations to their end so rows are drawn fully shown.
        if (v instanceof RecyclerView && ((RecyclerView) v).getItemAnimator() != null) {
            ((RecyclerView) v).getItemAnimator().endAnimations();
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) endItemAnimations(g.getChildAt(i));
        }
    }

    /** The first view, depth first, that matches. */
    private static View findView(View v, Predicate<View> match) {
        // Tests the parent before its children, so an outer match wins over one nested inside it.
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findView(g.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Does the phone's part for each service the app started: creates it and hands out its binder. */
    private static void startServices(Application app) {
        ShadowApplication shadowApp = shadowOf(app);
        Intent started;
        // Keeps draining, so services started while another is being created are handled too.
        while ((started = shadowApp.getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(started.getComponent().getClassName())
                        .asSubclass(Service.class);
                Service service = Robolectric.buildService(cls, started).create().startCommand(0, 1).get();
                // Registers the service's binder for its component so later bindService calls
                // receive it.
                shadowApp.setComponentNameAndServiceForBindService(started.getComponent(),
                        service.onBind(started));
                System.out.println("service started: " + cls.getName());
            } catch (ClassNotFoundException e) {
                System.out.println(started.getComponent() + " is not in the build yet.");
            }
        }
        // Lets connection callbacks and other posted work run before the activity continues.
        idle();
    }

    private static void idle() {
        // Advances the looper's clock by 500 ms, running delayed posts due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static boolean isNextOrDone(View v) {
        // Only visible Buttons whose text is exactly "Next" or "Done" match.
        if (!(v instanceof Button) || v.getVisibility() != View.VISIBLE) return false;
        String text = ((Button) v).getText().toString();
        return text.equals("Next") || text.equals("Done");
    }

    private static void printTexts(View v, String indent) {
        // Skips a hidden view or one clipped entirely off screen, together with everything inside
        // it.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return;
        // A TextView with text prints that text; any other view with a content description prints
        // it in brackets; the indent stays the same at every depth.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        } else if (v.getContentDescription() != null) {
            System.out.println(indent + "[" + v.getContentDescription() + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i), indent);
        }
    }
}
