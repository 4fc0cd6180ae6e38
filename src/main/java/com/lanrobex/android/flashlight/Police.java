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
 * Police screen: the HornSurface is created only after the container has been laid out, so its
 * available height is known.
 */
public class Police extends Activity {

    public static int policeSurfaceHeight;
    FrameLayout surface;
    HornSurface surfaceView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Screen Full Without Non System Bars
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //Layout Setting
        setContentView(R.layout.police_screen);

        WindowManager.LayoutParams lp = getWindow().getAttributes();

        getWindow().setAttributes(lp);

        //Loading Ads Google
        startAdmob();

        surface = (FrameLayout) findViewById(R.id.surfacePolice);
        //Adding GlobalLayoutListener to get the height of the surface container
        surface.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The global layout listener fires on every layout pass and is never
                        // removed. The null check creates the surface only once, and the height
                        // check skips passes before measurement.
                        if (surfaceView == null && surface.getHeight() > 0) {
                            //Value calculated by static int
                            policeSurfaceHeight = surface.getHeight() - surface.getPaddingBottom() - surface.getPaddingTop();
                            //Create the surface and add it to the container
                            surfaceView = new HornSurface(Police.this);
                            surface.addView(surfaceView);
                        }
                    }
                }
        );
    }

    private void startAdmob() {

        AdView mAdView = (AdView) findViewById(R.id.policeBanner);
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

    protected void onDestroy() {
        super.onDestroy();
    }
}
