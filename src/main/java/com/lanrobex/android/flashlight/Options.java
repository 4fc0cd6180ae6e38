/*
 * Options screen offering colour-picker, police and candle modes, each started as its own activity
 * from a button. The layout follows the saved "classic" look that MainActivity writes. A top
 * banner and an interstitial are loaded when the screen is created, and the interstitial reloads
 * after each close.
 */
package com.lanrobex.android.flashlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Options extends Activity {
	private ImageButton btnColorPicker;
	private ImageButton btnPolice;
	private ImageButton btnCandle;
    public String myPreference;
	/**
	 * Boxed, but filled from getBoolean, so it holds the stored flag or false.
	 */
	public Boolean classic;
	public SharedPreferences viewPref;
    private InterstitialAd mInterstitialAd;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	viewPref = getSharedPreferences(this.myPreference, Context.MODE_PRIVATE);
    	classic = viewPref.getBoolean("classic", false);    	
    	// true selects options_screen; false, or a flag never saved, selects options_screen2. The
    	// buttons below are looked up in whichever layout was set.
    	if (classic) {
			setContentView(R.layout.options_screen);
		} else if (!classic) {
			setContentView(R.layout.options_screen2);
		}

		btnColorPicker = (ImageButton) findViewById(R.id.btnColor);
		btnPolice = (ImageButton) findViewById(R.id.btnPolice);
		btnCandle = (ImageButton) findViewById(R.id.btnCandle);

		startAdmob();

		// The close listener requests a new ad, so one is loading again after each is dismissed.
		mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Listener to Call Request a new Interstitial after finish and Add
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
		
		
		// Each button starts its mode screen for a result with request code 0.
		btnColorPicker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(Options.this, ColorPick.class);
				startActivityForResult(myIntent, 0);
			}
		});

		btnPolice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(Options.this, Police.class);
				startActivityForResult(myIntent, 0);
			}
		});
		
		btnCandle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(Options.this, Candle.class);
				startActivityForResult(myIntent, 0);
			}
		});
	}
	/**
	 * Only delegates to the base class; nothing of this screen is released here.
	 */
	protected void onDestroy() {
        super.onDestroy();
    }

	private void startAdmob() {

		AdView mAdView2 = (AdView) findViewById(R.id.adViewAdmobTop);
        AdRequest adRequest2 = new AdRequest.Builder().build();
        mAdView2.loadAd(adRequest2);
	}

    public void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
	}
}
