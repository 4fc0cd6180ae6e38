/*
 * Drives the torch through the old android.hardware.Camera API. onResume opens the default camera
 * and starts a preview on an offscreen texture, turnFlashOn and turnFlashOff rewrite the flash
 * mode in its parameters, and onPause stops the preview and releases it. While no camera is held,
 * the flash calls do nothing and flashAvailable reports false.
 */
package com.lanrobex.android.flashlight;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.List;

/**
 * Camera controller for api below 21, through android.hardware.Camera. The camera is held between
 * onResume and onPause, and the torch is its flash mode.
 */
@SuppressWarnings("deprecation")
class DeprecatedCameraController extends CameraController {

    private Camera camera;

    DeprecatedCameraController(Context context) {
    }

    @Override
    public void turnFlashOn() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public void turnFlashOff() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * The parameters are read, changed and written back as a whole; the new mode takes effect only
     * through setParameters.
     */
    private void setFlashMode(String flashMode) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        }
    }

    @Override
    public void onPause() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // With the field cleared, flash calls do nothing until the next onResume.
            camera = null;
        }
    }

    @Override
    public void onResume() {
        camera = Camera.open();
        if (camera != null) {
            try {
                // Many devices light the torch only while a preview runs; an offscreen texture is
                // its target.
                camera.setPreviewTexture(new SurfaceTexture(0));
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean flashAvailable() {
        if (camera == null) {
            return false;
        }
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        // A null list counts as no torch, and so does a list without the torch mode.
        return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }
}
