/*
 * Abstract torch control: checks flash support, switches the flash, and follows the host's pause
 * and resume.
 */
package com.lanrobex.android.flashlight;

public abstract class CameraController {

    public abstract boolean flashAvailable();

    public abstract void turnFlashOn();

    public abstract void turnFlashOff();

    public abstract void onPause();

    public abstract void onResume();
}
