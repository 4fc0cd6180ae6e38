package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener. The stand-in ads never show, so it is never called.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
