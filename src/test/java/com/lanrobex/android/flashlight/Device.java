/*
 * setUp has to run before an activity is built, because it clears the recorded state, registers
 * the camera and sets the brightness and write-settings access that the app finds. The two shadow
 * classes extend Robolectric's camera shadows to feed the static fields. Camera sets openCamera
 * when the app asks for a capture session and clears it when that same camera closes. Session
 * stores the flash mode of each repeating request. Tests and the start read these fields from
 * their own thread while the app's camera work runs elsewhere, so the fields are volatile and are
 * read by polling.
 */
package com.lanrobex.android.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The device's side, for the start and the tests (not part of the app): camera "0" on Robolectric's
 * camera shadows, and two shadows that fill what those lack. A capture session asked for with no
 * handler is delivered on the caller's looper, as Android does; the flash mode of the last request
 * that the app sent the camera is recorded. A new install has no write-settings access.
 */
public class Device {

    /** FLASH_MODE of the last repeating request that the app sent the camera; null before any. */
    static volatile Integer flashMode;
    /** The camera that the app opened last with a capture session, until the app closes it. */
    static volatile CameraDeviceImpl openCamera;

    /**
     * The recorded state is cleared first, so a value left by an earlier test cannot satisfy a new
     * wait. The camera is then registered under id "0" on the application's CameraManager shadow.
     */
    static void setUp(boolean flash) {
        flashMode = null;
        openCamera = null;
        Context context = RuntimeEnvironment.getApplication();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        // With flash false, the characteristics report no flash unit.
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        // A device has a brightness setting; its default here is half of 255.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        // Every setup starts with access refused; setWriteSettings(true) gives it later.
        setWriteSettings(false);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this process's uid and package, to allowed or to errored.
     */
    static void setWriteSettings(boolean allowed) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The host's part for a SurfaceView: tells its holder's callbacks that its surface exists. */
    static void surfaceCreated(SurfaceView view) {
        // Robolectric's fake holder keeps the callbacks added to it; each one is given the view's
        // own holder, as a real host would pass.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Camera extends ShadowCameraDeviceImpl {
        @RealObject
        private CameraDeviceImpl camera;

        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                Handler handler) throws CameraAccessException {
            // Recorded before the session is created, so a test waiting on openCamera goes on as
            // soon as the app has asked for a session.
            openCamera = camera;
            // Looper.myLooper() is the looper of the thread calling createCaptureSession, so the
            // session's callbacks come back to that thread, and that thread must have a looper.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }

        @Implementation
        @Override
        protected void close() {
            // Cameras left open by earlier runs are closed by the collector too: only the last one counts.
            if (openCamera == camera) {
                openCamera = null;
            }
            super.close();
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener,
                Handler handler) throws CameraAccessException {
            // A request without FLASH_MODE set records null, which the tests never count as torch
            // on and Start prints as off.
            flashMode = request.get(CaptureRequest.FLASH_MODE);
            return super.setRepeatingRequest(request, listener, handler);
        }
    }
}
