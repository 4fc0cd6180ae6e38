/*
 * Main flashlight screen: it applies one of two saved looks (classic or yellow), drives the camera
 * flash through a CameraController on a background handler thread, and lets the user set the
 * system screen brightness with a seek bar. onResume creates the handler thread and, once the
 * CAMERA permission is held, calls initialize, which builds the controller, picks the look and
 * wires the buttons. onPause stops blinking, quits that thread and switches off the flash through
 * the controller when one exists. The on/off button flips the volatile toggleOnOff flag and posts
 * a BlinkTask, which keeps the flash lit or blinking until the flag clears. Permission results
 * come back through onRequestPermissionsResult, whose request code decides between initializing
 * and toggling.
 */
package com.lanrobex.android.flashlight;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.dexprotector.annotations.ClassEncryption;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

@ClassEncryption
public class MainActivity extends AppCompatActivity{
    private ImageButton btnOnOff;
    private ImageButton btnOptions;
    private ImageButton btnWhiteScreen;
    private ImageButton viewButton;
    public String myPreference;
    public boolean classic;
    public SharedPreferences viewPref;
    /**
     * Built in initialize from flashHandler; it stays null until the CAMERA permission is held and
     * initialize has run, which onPause checks before using it.
     */
    public CameraController cameraController;
    private InterstitialAd mInterstitialAd;
    private static final int MY_PERMISSIONS_REQUEST = 0;
    /**
     * The two request codes tell onRequestPermissionsResult whether a grant should run initialize
     * or toggle the flash straight away.
     */
    private static final int REQUEST_CAMERA_PERMISSION_REQUEST_CODE_AND_INITIALIZE = 6382;
    private static final int REQUEST_CAMERA_PERMISSION_REQUEST_CODE_AND_TURN_ON = 892;
    private boolean status = true;
    private boolean isFlashAvailable = false;
    /**
     * Written on the UI thread (toggleFlash, onPause) and polled by BlinkTask on the flash thread,
     * hence volatile; clearing it ends the blink loop after its current cycle.
     */
    private volatile boolean toggleOnOff;
    private ContentResolver contentResolver;
    private Button btnMoreApps;
    private LinearLayout tableLayout;
    private RelativeLayout l;
    private ImageButton btn_switchview;
    public static Typeface tf;

    /* blink variables */
    public static int amountBlinkFinal;
    /**
     * Requested blink rate; BlinkTask re-reads it on every cycle and clamps it to 0..7, where 0
     * means steady light.
     */
    public static int amountBlinkInitial;
    /**
     * Half-periods in milliseconds, indexed by rate minus one: rate 1 gives 1280 ms on then 1280
     * ms off, each step halves it, and rate 7 gives 20 ms.
     */
    long[] timeBlink = {1280, 640, 320, 160, 80, 40, 20, 1};

    /* seekbar variables */
    private static final int REQUEST_WRITE_SETTINGS = 0;
    /**
     * Brightness last chosen on the bar, 20..255 once the user drags; before that it holds the
     * system value read in initializeSeekBar.
     */
    private int brightness;
    public SeekBar seekBarDim;
    boolean hasWritePermissions = false;
    public static float screenWidth;
    public static float screenHeight;

    /**
     * True while a BlinkTask is inside its loop; another BlinkTask that starts meanwhile, for
     * example on the next resume's new thread, returns without touching the flash.
     */
    boolean runningThread;
    /**
     * Handler on the HandlerThread made in each onResume; BlinkTask runs on it so its sleeps never
     * block the UI, and it is handed to the camera controller.
     */
    private Handler flashHandler;
    private Looper looper;
    private Window window;
    private RelativeLayout relativeLayout1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features and flags are set before setContentView, since requestWindowFeature must
		// come first; the screen is also kept on while this window is visible.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        viewPref = getSharedPreferences(myPreference, Context.MODE_PRIVATE);
        // The stored look, false (yellow) if it was never saved; it decides which look is applied
        // below and the seek bar colours.
        classic = viewPref.getBoolean("classic", false);
        setContentView(R.layout.activity_test);
        viewButton = (ImageButton) findViewById(R.id.btn_switchview);
        relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
        btnOnOff = (ImageButton) findViewById(R.id.btnOnOff);
		btnOptions = (ImageButton) findViewById(R.id.btnOptions);
		btnWhiteScreen = (ImageButton) findViewById(R.id.btnWhiteScreen);
		tableLayout = (LinearLayout) findViewById(R.id.tableLayout);
		btn_switchview = (ImageButton) findViewById(R.id.btn_switchview);
		
        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        screenWidth = d.getWidth();
        screenHeight = d.getHeight();
        tf = Typeface.createFromAsset(getAssets(), "font/Roboto-Bold.ttf");

        startAdmob();

        // seekBarDim is still null at this point, so these calls only restyle the buttons, or
        // request the permission, and leave the seek bar to the block below.
        if(classic ){
    		changeToClassic();

		}else if(!classic){
    		changeToYellow();
		}

        // Large Ad Variable
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        // Listener to Call Request a new Interstitial after finish and Add
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();

        // From API 23, writing SCREEN_BRIGHTNESS needs the user to grant write-settings access.
        // Without it the seek bar stays hidden and the settings screen is opened; onResume shows it
        // once access is given there. Below API 23 the access comes with the install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                hasWritePermissions = false;
                seekBarDim = (SeekBar) findViewById(R.id.seek_bar);
                seekBarDim.setVisibility(View.INVISIBLE);
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                if (Settings.System.canWrite(this)) {
                    hasWritePermissions = true;
                    seekBarDim.setVisibility(View.VISIBLE);
                    initializeSeekBar();
                }
            } else {
                hasWritePermissions = true;
                initializeSeekBar();
            }
        } else {
            hasWritePermissions = true;
            initializeSeekBar();
        }
    }
    //End of Life Cycle - OnCreate Method



    private void startAdmob() {
        AdView mAdView = (AdView) findViewById(R.id.adViewAdmob);
        AdRequest adRequest1 = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest1);
    }

    /*
    *
    * SEEK BAR */
    public void initializeSeekBar() {
        // Rebuilds the bar on each call, including from the look switches, and attaches a new
        // listener; contentResolver and window are cached for that listener.
        contentResolver = getContentResolver();
        window = getWindow();
        seekBarDim = (SeekBar) findViewById(R.id.seek_bar);
        // 255 matches the range of Settings.System.SCREEN_BRIGHTNESS, so progress and the system
        // value share one scale.
        seekBarDim.setMax(255);
        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.setIntrinsicHeight(40);
        shapeDrawable.setIntrinsicWidth(40);
        seekBarDim.setThumb(shapeDrawable);

        if (!classic){
            seekBarDim.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            // Seekbar Bolinha
            seekBarDim.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        } else if(classic){
            seekBarDim.getProgressDrawable().setColorFilter(Color.CYAN, PorterDuff.Mode.SRC_IN);
            seekBarDim.getThumb().setColorFilter(Color.CYAN, PorterDuff.Mode.SRC_IN);
        }
        seekBarDim.setKeyProgressIncrement(1);
        try {
            // If the setting is missing, the exception is logged and brightness keeps its earlier
            // value, which is 0 on a first call.
            brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            Log.e("Error", "Cannot access system brightness");
            e.printStackTrace();
        }
        // The bar runs over the system value's 0..255 scale.
        seekBarDim.setProgress(brightness);

        seekBarDim.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // The system value is written only when the finger lifts, and the window's own
            // brightness is set as a 0..1 fraction so this screen changes at once, e.g. 128
            // becomes 128/255 ≈ 0.50.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //Lets Update when touch stop on seek bar progress
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
                WindowManager.LayoutParams layoutpars = window.getAttributes();
                layoutpars.screenBrightness = (float) brightness / 255;
                window.setAttributes(layoutpars);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress at or below 20 is stored as 20, so the value written is always 20..255.
                if (progress <= 20) {
                    brightness = 20;
                } else {
                    brightness = progress;
                }
            }
        });
    }


    //Method For Toggling Classic Look
    public void changeToClassic() {
    	// Without CAMERA permission nothing is restyled; the request uses the initialize code, so
    	// a grant leads to initialize, which applies the saved look.
    	if(haveFlashPermission()) {

    		viewButton.setVisibility(View.VISIBLE);
    		viewButton.setImageResource(R.drawable.btn_switchview);
			relativeLayout1.setBackgroundResource(R.drawable.back);
			btnOnOff.setImageResource(R.drawable.off);
			btnOptions.setImageResource(R.drawable.more_off);
			btnWhiteScreen.setImageResource(R.drawable.btn_screen_off);
			tableLayout.setBackgroundResource(0);
			
           	// The choice is stored under "classic", the key that onCreate, initialize and Options
           	// read back.
           	viewPref = getSharedPreferences(this.myPreference, Context.MODE_PRIVATE);
           	classic = viewPref.edit().putBoolean("classic", true).commit();
           	classic = true;
           	// Only when the bar already exists: it is rebuilt, then its track is tinted light grey
           	// while the thumb stays cyan.
           	if(seekBarDim != null){
                initializeSeekBar();
                // Background of Seekbar
                seekBarDim.getProgressDrawable().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
                // Seekbar Bolinha
                seekBarDim.getThumb().setColorFilter(Color.CYAN, PorterDuff.Mode.SRC_IN);
            }
    	} else {
    		requestFlashPermissionAndInitialize();
    	}
    }

    //Method For Toggling New Yellow Look
    public void changeToYellow() {
    	// Same permission rule as changeToClassic: no restyling until CAMERA is granted.
    	if(haveFlashPermission()) {

			relativeLayout1.setBackgroundResource(R.drawable.back_newneww);
			btnOnOff.setImageResource(R.drawable.btn_red_on);
			btnOptions.setImageResource(R.drawable.btn_plus);
			btnWhiteScreen.setImageResource(R.drawable.btn_whitescreen);
			tableLayout.setBackgroundResource(R.drawable.buttonholder_dark);
           	// Stores false under "classic", the same key that changeToClassic sets to true.
           	viewPref = getSharedPreferences(this.myPreference, Context.MODE_PRIVATE);
           	classic = viewPref.edit().putBoolean("classic", false).commit();
           	classic = !classic;
           	
           	// With the bar present it is rebuilt, and both its track and its thumb are tinted red.
           	if(seekBarDim != null){
                initializeSeekBar();
                // Background of Seekbar
                seekBarDim.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                // Seekbar Bolinha
                seekBarDim.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            }
    	} else {
    		requestFlashPermissionAndInitialize();
    	}
    }

    /**
     * Method called by The Listeners ((on-Click))
     * */
    private void setButtonsConfigMain() {
        // The interstitial is shown only if one has finished loading; the Options screen opens
        // either way.
        btnOptions.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
				}
				Intent myIntent = new Intent(MainActivity.this, Options.class);
				startActivityForResult(myIntent, 0);
			}
		});

		// Switches to the other look; each change method stores the choice itself.
		viewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				if (!classic) {
					changeToClassic();
					classic = true;
				} else {
					changeToYellow();
				}
			}
		});
		
		btnOnOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without permission the turn-on request code is used, so
				// onRequestPermissionsResult calls toggleFlash after a grant and the single tap
				// still lights the flash.
				if(!haveFlashPermission()) {
					requestFlashPermissionAndTurnOn();
				} else {
					toggleFlash();
				}
			}

		});

		// Caso não tiver flash, desativa o botao pro usuario nao acessar tela 
		// toda branca
        if(!isFlashAvailable  || !haveFlashPermission()) {
			btnWhiteScreen.setEnabled(false);
        } else {
        	btnWhiteScreen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Going to white screen Activity \o/
					Intent myIntent = new Intent(MainActivity.this, White.class);
					startActivityForResult(myIntent, 0);
				}
			});
        }
    }

    /**
     * Starts loading the next interstitial; called once at start-up and again from the close
     * listener.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    // Method Call For Turn_on/Turn_off OnClick Button ;)
    private void toggleFlash() {
		// Turning off only clears the flag; the running BlinkTask notices at the end of its cycle,
		// turns the flash off and exits.
		if (toggleOnOff) {
			toggleOnOff = false;
			if (classic){
				btnOnOff.setImageResource(R.drawable.off);
			} else {
				// Background Yellow
				btnOnOff.setImageResource(R.drawable.btn_red_on);
			}

		} else if (isFlashAvailable) {
			// The flag is set before posting so that BlinkTask's do-while keeps looping; the task
			// runs on flashHandler's thread, not on the UI thread.
			toggleOnOff = true;
			if (classic){
				btnOnOff.setImageResource(R.drawable.on);
				flashHandler.post(new BlinkTask());
			} else {
				// Background Yellow
				btnOnOff.setImageResource(R.drawable.btn_redoff);
			}
			flashHandler.post(new BlinkTask());

		}
		// No flash: fall back to the white screen
        else {
			Intent myIntent = new Intent(this, White.class);
			startActivityForResult(myIntent, 0);
		}
	}

	private void requestFlashPermissionAndTurnOn() {
        // singletonList(...).toArray(new String[1]) yields a one-element array holding the CAMERA
        // permission.
        ActivityCompat.requestPermissions(this,
                Collections.singletonList(android.Manifest.permission.CAMERA)
                        .toArray(new String[1]), REQUEST_CAMERA_PERMISSION_REQUEST_CODE_AND_TURN_ON);
    }

    private void requestFlashPermissionAndInitialize() {
        ActivityCompat.requestPermissions(this,
                Collections.singletonList(android.Manifest.permission.CAMERA)
                        .toArray(new String[1]), REQUEST_CAMERA_PERMISSION_REQUEST_CODE_AND_INITIALIZE);
    }

	private boolean haveFlashPermission() {
        return ActivityCompat.checkSelfPermission(this.getApplicationContext(), android.Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED;
    }

	/**
	 * Must run after onResume has created flashHandler, because the controller is built with it;
	 * the controller's onResume is called before asking it whether a flash exists.
	 */
	private void initialize() {

    	viewPref = getSharedPreferences(this.myPreference, Context.MODE_PRIVATE);
    	classic = viewPref.getBoolean("classic", false);

        cameraController = CameraControllerFactory.getController(this, flashHandler);
        cameraController.onResume();

        isFlashAvailable = cameraController.flashAvailable();
        // With both a flash and the permission the saved look is applied; otherwise the
        // white-screen button is just made visible.
        if(haveFlashPermission() && isFlashAvailable) {
            if (classic & isFlashAvailable) {
                changeToClassic();
            } else if (isFlashAvailable && !classic) {
                changeToYellow();
            }
        } else {
            btnWhiteScreen.setVisibility(View.VISIBLE);
        }
        // Runs on every initialize; setOnClickListener replaces the listeners set on earlier
        // calls.
        setButtonsConfigMain();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permission is rechecked instead of reading grantResults, so any outcome that leaves
        // CAMERA granted counts as a grant.
        switch(requestCode) {
            case REQUEST_CAMERA_PERMISSION_REQUEST_CODE_AND_TURN_ON: {
                if(haveFlashPermission()) {
                    toggleFlash();
                } else {
                    Toast.makeText(this, "You denied camera permissions", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case REQUEST_CAMERA_PERMISSION_REQUEST_CODE_AND_INITIALIZE: {
                if(haveFlashPermission()) {
                    initialize();
                } else {
                    Toast.makeText(this, "You denied camera permissions", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		View decorView = getWindow().getDecorView();
		// Hide the status bar.
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);

        // A new HandlerThread on every resume; onPause quits its looper, so the flash thread lives
        // only while the activity is in the foreground.
        HandlerThread handlerThread = new HandlerThread("Flash Controller Thread");
        handlerThread.start();
        looper = handlerThread.getLooper();
        flashHandler = new Handler(looper);

        // flashHandler has to exist before initialize, which hands it to the camera controller.
        if(haveFlashPermission()) {
            initialize();
        } else {
            requestFlashPermissionAndInitialize();
        }

        // Back from the settings screen with write-settings access given there.
        if (!hasWritePermissions && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)) {
            hasWritePermissions = true;
            seekBarDim.setVisibility(View.VISIBLE);
            initializeSeekBar();
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag ends a running BlinkTask, and quitting the looper drops any tasks
		// still queued on the flash thread.
		toggleOnOff = false;
		btnOnOff.setImageResource(R.drawable.off);
		looper.quit();
        if(isFlashAvailable && haveFlashPermission() && cameraController != null) {
            cameraController.turnFlashOff();
            cameraController.onPause();
        }
        if(cameraController != null){
            cameraController.turnFlashOff();
            cameraController.onPause();
        }
	}

    /**
     * Runs on the flash thread: each pass re-reads the requested rate, clamps it to 0..7, and for
     * a rate k above 0 lights the flash for timeBlink[k-1] ms, then darkens it for the same time
     * (rate 3: 320 ms on, 320 ms off); rate 0 just keeps it on. It repeats until toggleOnOff is
     * cleared, then turns the flash off.
     */
    class BlinkTask implements Runnable {
        @Override
        public void run() {
            if(!runningThread){
                runningThread = true;
                do {

                    MainActivity.amountBlinkFinal = MainActivity.amountBlinkInitial;

                    // Out-of-range rates are clamped: -2 becomes 0 (steady) and 9 becomes 7 (20
                    // ms).
                    if (MainActivity.amountBlinkFinal < 0)
                        MainActivity.amountBlinkFinal = 0;
                    else if (MainActivity.amountBlinkFinal > 7)
                        MainActivity.amountBlinkFinal = 7;

                    if (MainActivity.amountBlinkFinal > 0) {
                        cameraController.turnFlashOn();
                        try {
                            // An interruption is only logged, and the cycle carries on.
                            TimeUnit.MILLISECONDS.sleep(timeBlink[MainActivity.amountBlinkFinal - 1]);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        cameraController.turnFlashOff();
                        try {
                            TimeUnit.MILLISECONDS.sleep(timeBlink[MainActivity.amountBlinkFinal - 1]);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else
                        cameraController.turnFlashOn();

                } while (toggleOnOff);

                // Reached only after the flag clears, so the light is left off whenever the loop
                // ends.
                cameraController.turnFlashOff();
                runningThread = false;
            }
        }
    }
}
