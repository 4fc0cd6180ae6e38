/*
 * Checks the secondary screens under Robolectric: the options screen's look and the screens it
 * opens, the colour picked by touch height, and the timing of the police and candle animations.
 * startMainScreen runs before each test. The animation tests lay a screen out and announce its
 * surface through Device, then sample a frame field from the test thread with changes and judge
 * the gaps between changes with assertPeriod. After a pause they check that the frames stop.
 */
package com.lanrobex.android.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Camera.class, Device.Session.class})
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The main screen sets the screen size that the other screens use. */
    @Before
    public void startMainScreen() {
        Device.setUp(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        // Drops whatever the main screen started, such as the write-settings request, so opened()
        // sees only what the test's click starts.
        shadowOf(app).clearNextStartedActivities();
    }

    private <T extends Activity> ActivityController<T> opened(Class<T> screen) {
        // Runs the click's posted work before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is built from the intent the app really started, so a wrong target fails
        // the class check below.
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(screen, controller.get().getClass());
        return controller;
    }

    @Test
    public void optionsFollowTheLookAndOpenTheScreens() {
        // Classic is stored first, so both the main screen and options are built with it.
        app.getSharedPreferences((String) null, Context.MODE_PRIVATE).edit().putBoolean("classic", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.btnOptions).performClick();
        Options options = opened(Options.class).get();
        // Under the classic look, options shows the back background.
        assertEquals(R.drawable.back, shadowOf(((ViewGroup) options.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getCreatedFromResId());
        options.findViewById(R.id.btnColor).performClick();
        opened(ColorPick.class);
        options.findViewById(R.id.btnPolice).performClick();
        opened(Police.class);
        options.findViewById(R.id.btnCandle).performClick();
        opened(Candle.class);

        app.getSharedPreferences((String) null, Context.MODE_PRIVATE).edit().putBoolean("classic", false).commit();
        options = Robolectric.buildActivity(Options.class).setup().get();
        // With classic false, options shows back_newneww.
        assertEquals(R.drawable.back_newneww, shadowOf(((ViewGroup) options.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getCreatedFromResId());
    }

    @Test
    public void touchHeightPicksTheHue() {
        ColorPick picker = Robolectric.buildActivity(ColorPick.class).setup().get();
        // Touches are placed at fractions of this height.
        float height = MainActivity.screenHeight;
        // Each pair is a touch at a fraction of the height and the colour shown: 0 gives red, a
        // third green, two thirds blue, and 1.5, below the screen, black.
        float[][] touchAndColour = {{0, Color.RED}, {1 / 3f, Color.GREEN}, {2 / 3f, Color.BLUE}, {1.5f, Color.BLACK}};
        for (float[] pair : touchAndColour) {
            // ceil puts the touch on a whole pixel at or past the exact fraction, for example a
            // third of 1000 is 333.3, which becomes 334.
            picker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, (float) Math.ceil(height * pair[0]), 0));
            assertEquals((int) pair[1], ((ColorDrawable) picker.findViewById(R.id.imgColorPicker).getBackground()).getColor());
        }
    }

    /** Lays the screen out, tells its surface's callbacks that the surface exists (the host's part) and returns the surface. */
    private static <T extends SurfaceView> T surfaceOf(Activity screen, int container, Class<T> type) {
        // Idling runs the layout pass; for Candle the surface is added there, once the container
        // has a height.
        shadowOf(Looper.getMainLooper()).idle();
        T surface = type.cast(((ViewGroup) screen.findViewById(container)).getChildAt(0));
        Device.surfaceCreated(surface);
        return surface;
    }

    /** Samples a frame value for the given time and returns each value it changed to, with its time in ms. */
    private static List<long[]> changes(IntSupplier frame, long millis) throws InterruptedException {
        // Polls about every millisecond and records only changes, so the starting value is not in
        // the list.
        List<long[]> changes = new ArrayList<>();
        long start = System.nanoTime();
        int last = frame.getAsInt();
        while (System.nanoTime() - start < millis * 1_000_000) {
            int now = frame.getAsInt();
            if (now != last) {
                // The time is counted from the start of sampling, in whole ms.
                changes.add(new long[] {now, (System.nanoTime() - start) / 1_000_000});
                last = now;
            }
            Thread.sleep(1);
        }
        return changes;
    }

    private static void assertPeriod(List<long[]> changes, long period) {
        // At least three changes are needed to give two gaps.
        assertTrue(changes.size() >= 3);
        for (int i = 1; i < changes.size(); i++) {
            long gap = changes.get(i)[1] - changes.get(i - 1)[1];
            // Each gap has to be over 60% and under twice the period: for 500 ms, between 300 and
            // 1000 ms, both excluded.
            assertTrue("gap " + gap, gap > period * 6 / 10 && gap < period * 2);
        }
    }

    @Test
    public void policeLightsSwapEveryHalfSecondUntilLeft() throws InterruptedException {
        ActivityController<Police> police = Robolectric.buildActivity(Police.class).setup();
        HornSurface surface = surfaceOf(police.get(), R.id.surfacePolice, HornSurface.class);
        // 2100 ms at a 500 ms swap gives about four changes.
        assertPeriod(changes(() -> surface.firstFrame ? 1 : 0, 2100), 500);
        police.pause();
        // Waits past a swap that may still be running, so a change from before the pause is not
        // counted.
        Thread.sleep(1100);
        assertEquals(0, changes(() -> surface.firstFrame ? 1 : 0, 700).size());
    }

    @Test
    public void candleFlickersThroughItsFramesUntilLeft() throws InterruptedException {
        ActivityController<Candle> candle = Robolectric.buildActivity(Candle.class).setup();
        CandleSurface surface = surfaceOf(candle.get(), R.id.surfaceCandle, CandleSurface.class);
        // Records the frame shown rather than the counter, so the order of shown frames can be
        // checked.
        List<long[]> changes = changes(() -> surface.framePositions[surface.frameCounter], 1000);
        assertPeriod(changes, 150);
        StringBuilder shown = new StringBuilder();
        for (long[] change : changes) {
            shown.append(change[0]);
        }
        // The shown frames have to run 0, 1, 2, 1 over and over; contains accepts a run that
        // starts anywhere in the cycle, so "2101" passes.
        assertTrue(shown.toString(), "01210121012101210121".contains(shown));
        candle.pause();
        Thread.sleep(300);
        // After the pause the counter itself must not move.
        assertEquals(0, changes(() -> surface.frameCounter, 400).size());
    }
}
