/*
 * Shows a full-screen view at maximum brightness whose colour follows the vertical position of a
 * touch. The touch's y coordinate is scaled against the screen height to a hue, and the hue is
 * turned into a saturated RGB colour. A banner ad is also loaded at creation.
 */
package com.lanrobex.android.flashlight;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * this class provides a full-screen color picker; the touch height selects the background hue
 */
public class ColorPick extends Activity {

    private ImageView imgColorChanger;

    private void startAdmob() {
        AdView mAdView = (AdView) findViewById(R.id.WhiteAd);

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.color_screen);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The brightness override applies to this window only.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(lp);


        imgColorChanger = (ImageView) findViewById(R.id.imgColorPicker);
        // A light grey shows until the first touch.
        imgColorChanger.setBackgroundColor(Color.rgb(200, 200, 200));
        startAdmob();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int Y = (int) event.getY();
        setColorBackground(Y);

        // Returning false reports the touch as not consumed; the colour has already been applied
        // by then.
        return false;
    }


    private void setColorBackground(int Y) {
        int R = 0;
        int G = 0;
        int B = 0;

        // Divides the touch height by the screen height, scales the result by 360 and truncates it
        // to a whole number of degrees.
        int hue = (int) (Y / MainActivity.screenHeight * 360.0f);

        // Each channel is full over a 120-degree arc: red around 0 and 360, green from 60 to 180,
        // and blue from 180 to 300.
        if (hue >= 0 && hue <= 60 || hue >= 300 && hue <= 360)
            R = 255;
        if (hue >= 60 && hue <= 180)
            G = 255;
        if (hue >= 180 && hue <= 300)
            B = 255;

        // Within each 60-degree sector the one channel that is not full is ramped up or down with
        // Lerp.lerp, so neighbouring sectors blend into each other; at shared boundaries such as
        // 60, the later statement sets the value.
        if (hue >= 0 && hue <= 60)
            G = (int) Lerp.lerp(0.0f, 255.0f, 1.0f, hue / 60.0f);
        if (hue >= 60 && hue <= 120)
            R = (int) Lerp.lerp(255.0f, 0.0f, 1.0f, (hue - 60.0f) / 60.0f);
        if (hue >= 120 && hue <= 180)
            B = (int) Lerp.lerp(0.0f, 255.0f, 1.0f, (hue - 120.0f) / 60.0f);
        if (hue >= 180 && hue <= 240)
            G = (int) Lerp.lerp(255.0f, 0.0f, 1.0f, (hue - 180.0f) / 60.0f);
        if (hue >= 240 && hue <= 300)
            R = (int) Lerp.lerp(0.0f, 255.0f, 1.0f, (hue - 240.0f) / 60.0f);
        if (hue >= 300 && hue <= 360)
            B = (int) Lerp.lerp(255.0f, 0.0f, 1.0f, (hue - 300.0f) / 60.0f);


        imgColorChanger.setBackgroundColor(Color.rgb(R, G, B));
    }

}
