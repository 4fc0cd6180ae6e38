/*
 * Controls the torch through camera2. onResume opens camera "0" if it reports a flash. The device
 * callback then builds a preview request that targets an off-screen texture at the smallest output
 * size and creates a capture session. When the session is configured, it is stored and a repeating
 * request starts. turnFlashOn and turnFlashOff replace that repeating request with a new
 * FLASH_MODE, and both do nothing until builder and session are set. onPause clears builder and
 * closes the session and device, and a session configured after the pause closes itself.
 */
package com.lanrobex.android.flashlight;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera controller for api 21 and above
 */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopCameraController extends CameraController {

    private CameraManager cameraManager;
    private CameraCaptureSession session;
    private CaptureRequest.Builder builder;
    /**
     * The handler receives the camera-open callbacks and the repeating requests sent by the flash
     * methods.
     */
    private final Handler handler;
    private CameraDevice cameraDevice;

    LollipopCameraController(Context context, Handler flashHandler) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        handler = flashHandler;
    }

    @Override
    public void turnFlashOn() {
        if (builder != null && session != null) {
            try {
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                // Replaces the running repeating request, so the new flash mode applies to every
                // frame after this call.
                session.setRepeatingRequest(builder.build(), null, handler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void turnFlashOff() {
        if (builder != null && session != null) {
            try {
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                session.setRepeatingRequest(builder.build(), null, handler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        // The builder is cleared first so flash calls become no-ops at once. An open device is
        // closed with its session, if one is configured yet.
        builder = null;
        // The session is only closed together with the device; when no device has opened yet there
        // is nothing to release.
        if(cameraDevice != null) {
            if (session != null) {
                session.close();
            }
            cameraDevice.close();
            cameraDevice = null;
            session = null;
        }
    }

    @Override
    public void onResume() {
        try {
            if (flashAvailable()) {
                // Opening is asynchronous: the device arrives later in
                // CameraDeviceStateCallback.onOpened, so the flash cannot be switched on straight
                // after this call.
                cameraManager.openCamera("0", new CameraDeviceStateCallback(), handler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean flashAvailable() {
        boolean result = false;
        if (cameraManager != null) {
            CameraCharacteristics cameraCharacteristics = null;
            try {
                cameraCharacteristics = cameraManager.getCameraCharacteristics("0");
                // An access error leaves the result false.
                result = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private class CameraDeviceStateCallback extends CameraDevice.StateCallback {
        private SurfaceTexture surfaceTexture;

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // The device is stored so onPause can close it.
            cameraDevice = camera;
            try {
                builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // Automatic exposure is turned on because camera2 honours FLASH_MODE only when the
                // AE mode is ON or OFF.
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                List<Surface> list = new ArrayList<>();
                // The off-screen texture gives the session an output surface without needing a
                // visible preview.
                surfaceTexture = new SurfaceTexture(1);
                // The smallest supported size keeps the buffers for this unseen output as cheap as
                // possible.
                Size size = getSmallestSize(cameraDevice.getId());
                // With no stream configuration map, the size is null and no session is created, so
                // the flash methods stay no-ops.
                if (size != null) {
                    surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
                    Surface mSurface = new Surface(surfaceTexture);
                    list.add(mSurface);
                    builder.addTarget(mSurface);
                    camera.createCaptureSession(list, new CameraCaptureSessionCallback(), null);
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            camera.close();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
        }
    }

    private Size getSmallestSize(String cameraId) throws CameraAccessException {
        Size[] outputSizes;
        Size outputSize = null;

        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map != null) {
            outputSizes = map.getOutputSizes(SurfaceTexture.class);

            if (outputSizes == null || outputSizes.length == 0) {
                throw new IllegalStateException(
                        "Camera " + cameraId + "doesn't support any output size.");
            }
            // Keeps the smallest size so far and replaces it with each size that is no larger in
            // both width and height. For example, 1920x1080, 640x480, 320x240 ends at 320x240. A
            // size that is smaller in only one dimension does not replace the current one.
            outputSize = outputSizes[0];
            for (Size size : outputSizes) {
                if (outputSize.getWidth() >= size.getWidth()
                        && outputSize.getHeight() >= size.getHeight()) {
                    outputSize = size;
                }
            }
        }
        return outputSize;
    }

    private class CameraCaptureSessionCallback extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            // Paused while the session was configured: onPause cleared the builder, so close it.
            if (builder == null) {
                session.close();
                return;
            }
            // Storing the session is what enables turnFlashOn and turnFlashOff; calls made before
            // this point were ignored and must be repeated.
            LollipopCameraController.this.session = session;
            try {
                // Starts the repeating request with the builder's current settings, including the
                // AE mode set in onOpened.
                LollipopCameraController.this.session.setRepeatingRequest(builder.build(), null, null);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
        }
    }
}
