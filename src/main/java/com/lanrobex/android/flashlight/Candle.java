/*
 * Shows the candle screen full screen with a banner ad and puts a CandleSurface into the
 * surfaceCandle container once that container has a measured height. onResume and onPause pass on
 * to the surface's resume and pause only after the surface exists. The first onResume runs before
 * the first layout pass, so it finds surfaceView null and skips the surface.
 */
package com.lanrobex.android.flashlight;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Candle screen: the CandleSurface is created only after the container has been laid out.
 */
public class Candle extends Activity {

    /**
     * The container from the layout; its height decides when the surface is created.
     */
    FrameLayout surface;
    /**
     * Null until the first layout pass with a non-zero height, which is why both lifecycle methods
     * check it.
     */
    CandleSurface surfaceView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Screen Full Without Non System Bars
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to run before setContentView, so both window calls come first.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //Layout Setting
        setContentView(R.layout.candle_screen);

        //Loading Ads Google
        startAdmob();

        surface = (FrameLayout) findViewById(R.id.surfaceCandle);
        // The listener stays registered and fires on every layout pass; the null check inside
        // keeps a second surface from being added.
        surface.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Creates the surface once, on the first pass that has measured the container.
                        if (surfaceView == null && surface.getHeight() > 0) {
                            surfaceView = new CandleSurface(Candle.this);
                            surface.addView(surfaceView);
                        }
                    }
                }
        );
    }

    private void startAdmob() {

        AdView mAdView = (AdView) findViewById(R.id.candleBanner);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Resume the surface
        if (surfaceView != null) {
            surfaceView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Pause the surface
        if (surfaceView != null) {
            surfaceView.pause();
        }
    }
}
