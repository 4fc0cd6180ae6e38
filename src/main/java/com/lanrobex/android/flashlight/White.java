/*
 * Shows the white_screen layout full screen, overrides this window's brightness to full and loads
 * a banner ad.
 */
package com.lanrobex.android.flashlight;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Full-screen white light at full brightness, for devices without a flash.
 */
public class White extends Activity {

    private void startAdmob() {
        AdView mAdView = (AdView) findViewById(R.id.WhiteAd);

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asking for no title has to happen before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.white_screen);

        // The override applies only to this window while it is in front; the system brightness
        // setting stays as it is.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Forces full screen brightness so the white screen works as a light.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(lp);

        startAdmob();
    }
}
