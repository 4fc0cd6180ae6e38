/*
 * Drives MainActivity under Robolectric with the Device shadows. It checks the camera permission
 * flow, the torch through the camera2 controller and through the old one below API 21, blinking,
 * the fallback to the White screen, the saved classic look and the brightness seek bar. Each test
 * calls Device.setUp first, mostly through start. The @After method pauses the activity so its
 * camera is released, and it resets the static blink amount. Torch state is read from Device's
 * recorded fields and polled with await, because the camera work finishes off the test thread.
 */
package com.lanrobex.android.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Camera.class, Device.Session.class})
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // The activity of the current test; leave() pauses it unless it is already finishing.
    private ActivityController<MainActivity> controller;

    @After
    public void leave() {
        // The field is static, so a blink level set by one test would carry into the next without
        // this reset.
        MainActivity.amountBlinkInitial = 0;
        if (controller != null && !controller.get().isFinishing()) {
            controller.pause();
        }
    }

    // The permission has to be granted before setup, because setup runs onCreate and onResume
    // right away; with granted false the activity asks for CAMERA.
    private MainActivity start(boolean flash, boolean granted) {
        Device.setUp(flash);
        if (granted) {
            shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    // Checks the condition every 2 ms and fails with "timed out" after 5 seconds.
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    // Gives the resource id that the button's drawable was made from, so tests can compare it with
    // R.drawable values.
    private static int image(MainActivity activity, int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(MainActivity activity, int id) {
        // Idling the main looper runs what the click posted, such as activity starts and view
        // changes.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startAsksForTheCameraAndOpensInTheSavedLook() {
        // With no permission, the first start has to request CAMERA.
        MainActivity activity = start(true, false);
        assertEquals(android.Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        controller.pause();

        // Once granted, with no saved "classic" value, a new activity shows the new look.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.drawable.btn_red_on, image(activity, R.id.btnOnOff));
        assertEquals(R.drawable.back_newneww, shadowOf(activity.findViewById(R.id.relativeLayout1).getBackground()).getCreatedFromResId());

        // commit, unlike apply, finishes before it returns, so the next setup reads true.
        app.getSharedPreferences((String) null, Context.MODE_PRIVATE).edit().putBoolean("classic", true).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(controller.get().classic);
        assertEquals(R.drawable.off, image(controller.get(), R.id.btnOnOff));
    }

    @Test
    public void permissionAnswerInitializesOrToasts() {
        MainActivity activity = start(true, false);
        int toasts = ShadowToast.shownToastCount();
        activity.onRequestPermissionsResult(6382, new String[] {android.Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial shows exactly one toast and leaves cameraController null.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("You denied camera permissions", ShadowToast.getTextOfLatestToast());
        assertEquals(null, activity.cameraController);

        // A grant arriving through the same callback creates the camera2 controller and enables
        // the white-screen button.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(6382, new String[] {android.Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.cameraController instanceof LollipopCameraController);
        assertEquals(R.drawable.btn_red_on, image(activity, R.id.btnOnOff));
        assertTrue(activity.findViewById(R.id.btnWhiteScreen).isEnabled());
    }

    @Test
    public void flashTurnsOnAndOffAndOffWhenLeaving() throws InterruptedException {
        MainActivity activity = start(true, true);
        // Waits until the app has asked for a capture session before the first click.
        await(() -> Device.openCamera != null);
        click(activity, R.id.btnOnOff);
        // The null check keeps the unboxing in the comparison from throwing before any request has
        // been sent; the later waits can skip it because flashMode is already set by then.
        await(() -> Device.flashMode != null && Device.flashMode == CaptureRequest.FLASH_MODE_TORCH);
        assertEquals(R.drawable.btn_redoff, image(activity, R.id.btnOnOff));

        click(activity, R.id.btnOnOff);
        await(() -> Device.flashMode == CaptureRequest.FLASH_MODE_OFF);
        assertEquals(R.drawable.btn_red_on, image(activity, R.id.btnOnOff));

        click(activity, R.id.btnOnOff);
        await(() -> Device.flashMode == CaptureRequest.FLASH_MODE_TORCH);
        // Pausing with the torch on has to send FLASH_MODE_OFF and close the camera.
        controller.pause();
        await(() -> Device.flashMode == CaptureRequest.FLASH_MODE_OFF && Device.openCamera == null);
    }

    @Test
    public void leavingBeforeTheSessionIsConfiguredClosesTheCamera() {
        // The camera2 controller is built directly with a main-looper handler, so each step of
        // opening can be run by hand.
        Device.setUp(true);
        CameraController flash = new LollipopCameraController(app, new Handler(Looper.getMainLooper()));
        flash.onResume();
        // One task gets as far as asking for a session; the session's configured callback is still
        // queued.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(Device.openCamera != null);
        // Pausing now has to close the camera right away, even though the session never became
        // usable.
        flash.onPause();
        assertEquals(null, Device.openCamera);
        // The queued session callback runs after the close, and then neither it nor turnFlashOn
        // may send a request, so flashMode stays null.
        shadowOf(Looper.getMainLooper()).idle();
        flash.turnFlashOn();
        assertEquals(null, Device.flashMode);
    }

    @Test
    public void blinkLevelTurnsTheTorchOnAndOff() throws InterruptedException {
        MainActivity activity = start(true, true);
        await(() -> Device.openCamera != null);
        // Set after the activity is up and before the click that starts blinking; leave() resets
        // it.
        MainActivity.amountBlinkInitial = 7;
        click(activity, R.id.btnOnOff);
        // Three on/off cycles in a row show that the blinking repeats and does not fire only once.
        for (int i = 0; i < 3; i++) {
            await(() -> Device.flashMode != null && Device.flashMode == CaptureRequest.FLASH_MODE_TORCH);
            await(() -> Device.flashMode == CaptureRequest.FLASH_MODE_OFF);
        }
    }

    @Test
    public void belowLollipopTheFactoryDrivesTheOldCamera() {
        Device.setUp(true);
        // SDK_INT is forced to 20 only around the factory call and restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        CameraController controller;
        try {
            controller = CameraControllerFactory.getController(app, null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertTrue(controller instanceof DeprecatedCameraController);
        controller.onResume();
        // The simulated camera reports no torch mode until its parameters are given one.
        assertFalse(controller.flashAvailable());
        // The private camera field is read by reflection so the shadow's supported modes can be
        // changed.
        Camera camera = ReflectionHelpers.getField(controller, "camera");
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        assertTrue(controller.flashAvailable());

        controller.turnFlashOn();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        controller.turnFlashOff();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        controller.onPause();
        // onPause has to release the camera, not only stop the preview.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void withoutFlashTheButtonOpensTheWhiteScreen() {
        // The camera has no flash, so the white-screen button is disabled and the on/off button
        // opens White.
        MainActivity activity = start(false, true);
        assertFalse(activity.findViewById(R.id.btnWhiteScreen).isEnabled());
        click(activity, R.id.btnOnOff);
        assertEquals(White.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whiteScreenShowsWhiteAtFullBrightness() {
        MainActivity activity = start(true, true);
        // Start leaves a write-settings request queued; clearing it makes White the next started
        // activity.
        shadowOf(app).clearNextStartedActivities();
        click(activity, R.id.btnWhiteScreen);
        Intent intent = shadowOf(app).getNextStartedActivity();
        White white = Robolectric.buildActivity(White.class, intent).setup().get();
        // BRIGHTNESS_OVERRIDE_FULL is 1.0f.
        assertEquals(1.0f, white.getWindow().getAttributes().screenBrightness, 0f);
        // 0xFFFFFFFF is opaque white, checked on the root view of White's layout.
        assertEquals(0xFFFFFFFF, ((android.graphics.drawable.ColorDrawable)
                ((android.view.ViewGroup) white.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void lookSwitchIsSavedAndReadBack() {
        MainActivity activity = start(true, true);
        // Switching the look takes effect at once and is saved.
        click(activity, R.id.btn_switchview);
        assertTrue(activity.classic);
        assertEquals(R.drawable.off, image(activity, R.id.btnOnOff));
        controller.pause();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A new activity reads the saved classic look back and shows the back background.
        assertEquals(R.drawable.back, shadowOf(controller.get().findViewById(R.id.relativeLayout1).getBackground()).getCreatedFromResId());
        click(controller.get(), R.id.btn_switchview);
        assertFalse(controller.get().classic);
        // The read defaults to true, so only a stored false passes.
        assertFalse(app.getSharedPreferences((String) null, Context.MODE_PRIVATE).getBoolean("classic", true));
    }

    @Test
    public void brightnessIsWrittenWithAccessAndAskedForWithout() {
        MainActivity activity = start(true, true);
        // Without write-settings access, the seek bar is hidden and the system's
        // manage-write-settings screen is asked for.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.seek_bar).getVisibility());
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Pause and resume act out leaving for that settings screen and coming back with access.
        controller.pause();
        Device.setWriteSettings(true);
        controller.resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seek_bar).getVisibility());
        controller.pause();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        SeekBar bar = controller.get().findViewById(R.id.seek_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar starts at the system brightness of 128 that Device.setUp stored.
        assertEquals(128, bar.getProgress());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Each pair is a drag value and the value expected in the setting; the window brightness
        // has to be that value over 255, for example 80 gives about 0.314, and a drag of 10 has to
        // write 20.
        for (int[] dragAndWritten : new int[][] {{10, 20}, {80, 80}, {255, 255}}) {
            listener.onStartTrackingTouch(bar);
            bar.setProgress(dragAndWritten[0]);
            listener.onStopTrackingTouch(bar);
            assertEquals(dragAndWritten[1], Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
            assertEquals(dragAndWritten[1] / 255f, controller.get().getWindow().getAttributes().screenBrightness, 1e-6f);
        }
        controller.pause();

        // Below API 23 the access comes with the install. (No camera: its thread would see API 22 too.)
        Device.setWriteSettings(false);
        // The camera is denied so that no camera thread starts, and only the brightness path runs
        // at API 22.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // 255 is what the last drag wrote; the bar shows it even though the write-settings app op
        // is refused.
        assertEquals(255, ((SeekBar) controller.get().findViewById(R.id.seek_bar)).getProgress());
    }
}
