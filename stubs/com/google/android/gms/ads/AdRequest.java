package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request: nothing is served here, so a request carries nothing.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
