package com.lanrobex.android.flashlight;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

/**
 * Factory class that will load the best camera depending on sdk version.
 */

class CameraControllerFactory {
    /**
     * On API 21 and above this returns the camera2 controller, which delivers callbacks on
     * flashHandler. Older devices get a controller that takes no handler.
     */
    static CameraController getController(Context context, Handler flashHandler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new LollipopCameraController(context, flashHandler);
        }
        return new DeprecatedCameraController(context);
    }
}
