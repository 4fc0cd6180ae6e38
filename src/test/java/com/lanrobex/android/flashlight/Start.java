/*
 * Runs the app as an interactive program. main runs run() as a single JUnit test under Robolectric
 * and exits with its result. run sets up Device, launches the launcher activity and reads
 * commands; each command acts on the activity at the top of the screens stack. follow then pushes
 * any activities the app started and prints the front screen's view ids with their state, any new
 * toast, the torch, both brightness values and the look. The stack works like a task's back stack:
 * back pops and brings the screen beneath to the front, and restart tears everything down and
 * launches again.
 */
package com.lanrobex.android.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (not a test): runs the app under Robolectric, its host here, from the manifest's
 * launcher intent, then does the host's part for the commands that it reads from standard input,
 * one a line (see README), and prints the screen in front after each.
 * -Dflash=false gives a camera without flash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Camera.class, Device.Session.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    // Activities in back-stack order with the front on top; empty means the app has been left.
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    // SurfaceViews already announced, so each surface's callbacks get surfaceCreated only once.
    private final Set<SurfaceView> surfaces = new HashSet<>();
    // The last permission request answered, so the same request is not answered twice.
    private ShadowActivity.PermissionsRequest answered;
    // The toast count already reported; follow prints a toast only when the count has grown past
    // it.
    private int toasts;
    private final Context app = RuntimeEnvironment.getApplication();

    public static void main(String[] args) {
        // Running the class through JUnit lets the Robolectric runner set up the Android
        // environment that run needs.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The app's flash thread would keep the JVM open.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Any value other than exactly "false", or no property at all, gives a camera with flash.
        Device.setUp(!"false".equals(System.getProperty("flash")));
        launch();
        follow();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // The added space makes split always return two parts, so a command without an
            // argument gets an empty arg; for example "seek 80" gives "seek" and "80", and "back"
            // gives "back" and "".
            String[] words = (line.trim() + " ").split(" ", 2);
            String arg = words[1].trim();
            Activity front = screens.peek().get();
            switch (words[0]) {
                case "grant":
                case "deny":
                    answer(front, words[0].equals("grant"));
                    break;
                case "click":
                    // The argument is a resource entry name such as btnOnOff, looked up as an id
                    // in the app's package; an unknown name finds no view.
                    View view = front.findViewById(app.getResources().getIdentifier(arg, "id", app.getPackageName()));
                    if (view == null) {
                        System.out.println("no view " + arg + " on this screen");
                        // continue skips follow, because nothing has changed.
                        continue;
                    }
                    view.performClick();
                    break;
                case "touch":
                    // Only the y coordinate is given; x is fixed at 1.
                    front.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, Float.parseFloat(arg), 0));
                    break;
                case "seek":
                    seek(front, Integer.parseInt(arg));
                    break;
                case "writesettings":
                    // Given on the system's screen, in front of this one while it is open.
                    screens.peek().pause();
                    Device.setWriteSettings(true);
                    // Resuming lets the activity find the new access, as it would when it comes
                    // back.
                    screens.peek().resume();
                    break;
                case "restart":
                    // Only the front screen is running, so only it is paused and stopped; the
                    // screens beneath were stopped when they were covered.
                    screens.pop().pause().stop().destroy();
                    while (!screens.isEmpty()) {
                        screens.pop().destroy();
                    }
                    launch();
                    break;
                case "back":
                    screens.pop().pause().stop().destroy();
                    // Backing out of the last screen ends run, and with it the program.
                    if (screens.isEmpty()) {
                        return;
                    }
                    // A covered activity comes back to the front through restart and then resume.
                    screens.peek().restart().resume();
                    break;
                case "wait":
                    // The app's own threads keep running during the sleep; follow idles the main
                    // looper afterwards.
                    Thread.sleep(Long.parseLong(arg));
                    break;
                case "shot":
                    shot(front, arg);
                    break;
                case "":
                    continue;
                default:
                    System.out.println("unknown: " + line + "; commands: grant, deny, click ID, touch Y, seek N, writesettings, restart, back, wait MS, shot FILE");
                    continue;
            }
            // Every handled command ends here; the continue statements above skip it where there
            // is nothing new to print.
            follow();
        }
    }

    private void launch() throws Exception {
        // The same launcher intent a home screen sends, limited to this package so that it
        // resolves to the manifest's launcher activity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setClassName gives the launched activity an explicit component, as a launch by the
        // system would.
        screens.push(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                intent.setClassName(app, name)).setup());
    }

    /** Brings each activity that the app started to the front, as a device does, then prints it. */
    private void follow() throws Exception {
        // Idling first runs what the command posted, so the activities it started are in the
        // queue.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            ComponentName component = next.getComponent();
            // An implicit intent, such as the write-settings screen, or one for another package is
            // only reported, because no screen here stands for it.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                System.out.println("asked the system for: " + next.getAction());
                continue;
            }
            // The covered screen is paused and stopped but not destroyed, so back can bring it to
            // the front again.
            screens.peek().pause().stop();
            screens.push(Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), next).setup());
            // Idling after each push lets a new screen start another one before the loop reads on.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Activity front = screens.peek().get();
        StringBuilder out = new StringBuilder(front.getClass().getSimpleName());
        walk(front.findViewById(android.R.id.content), out);
        // Read once into a local, because another thread may change the field between the null
        // check and the comparison.
        Integer flashMode = Device.flashMode;
        // Only a toast shown since the last print is reported.
        String toast = ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : "none";
        toasts = ShadowToast.shownToastCount();
        System.out.println(out + "\n  toast: " + toast
                + " | torch: " + (flashMode != null && flashMode == CaptureRequest.FLASH_MODE_TORCH ? "on" : "off")
                + " | window brightness: " + front.getWindow().getAttributes().screenBrightness
                + " | system brightness: " + Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1)
                + " | classic: " + app.getSharedPreferences((String) null, Context.MODE_PRIVATE).getBoolean("classic", false));
    }

    /** Lists the app's views with their state; tells each new SurfaceView's callbacks that its surface exists. */
    private void walk(View view, StringBuilder out) {
        // add returns false for a view seen before, so its callbacks are told only once during the
        // whole run.
        if (view instanceof SurfaceView && surfaces.add((SurfaceView) view)) {
            Device.surfaceCreated((SurfaceView) view);
        }
        // Only views with ids from the app's package are listed, which skips framework ids such as
        // the content frame.
        if (view.getId() != View.NO_ID && app.getPackageName().equals(view.getResources().getResourcePackageName(view.getId()))) {
            // Each listed view shows its entry name, with :gone or :invisible and :disabled added
            // when they apply, for example " seek_bar:invisible".
            out.append(' ').append(view.getResources().getResourceEntryName(view.getId()))
                    .append(view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? ":gone" : ":invisible")
                    .append(view.isEnabled() ? "" : ":disabled");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Answers the pending permission request, as the system dialog would. */
    private void answer(Activity front, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(front).getLastRequestedPermission();
        // A request already answered counts as not pending.
        if (request == null || request == answered) {
            System.out.println("no permission request is pending");
            return;
        }
        answered = request;
        if (grant) {
            // Granting in the shadow before the callback means a permission check made inside the
            // callback already sees the grant.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        front.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Drags the seek bar to the value and lets go. */
    private void seek(Activity front, int progress) {
        SeekBar bar = front.findViewById(R.id.seek_bar);
        // setProgress alone calls neither onStartTrackingTouch nor onStopTrackingTouch, so the
        // drag is wrapped in them by hand.
        SeekBar.OnSeekBarChangeListener listener = bar == null ? null : shadowOf(bar).getOnSeekBarChangeListener();
        // A hidden bar counts as missing, since it could not be dragged on a device.
        if (listener == null || bar.getVisibility() != View.VISIBLE) {
            System.out.println("no seek bar to drag");
            return;
        }
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    private void shot(Activity front, String file) throws Exception {
        View root = front.getWindow().getDecorView();
        // createBitmap throws for a width or height of 0, so the screen has to be laid out
        // already.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the decor view captures everything in the window; with GraphicsMode NATIVE the
        // canvas draws real pixels.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
