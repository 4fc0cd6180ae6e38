/*
 * Draws two stacked images, an "on" bitmap and an "off" bitmap, and swaps them every frameTime
 * milliseconds. The draw thread repaints continuously from the firstFrame flag, which a separate
 * HornTask toggles. Surface creation calls resume, which starts both threads, and destruction
 * calls pause, which clears running and runningThread and joins only the draw thread. HornTask
 * instances share runningThread and hornTask, so one task keeps toggling while any others return
 * or stop.
 */
package com.lanrobex.android.flashlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.TimeUnit;

public class HornSurface extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    float xMultiplier, yMultiplier;
    Thread mThread = null;
    SurfaceHolder mSurfaceHolder;
    volatile boolean running = false;
    Bitmap hornOnBitmap, hornOffBitmap;
    float hornX, hornTopY, hornTopY2;
    long frameTime = 500L;
    boolean runningThread, firstFrame = false;
    HornTask hornTask;

    public HornSurface(Context context) {
        super(context);
        setZOrderOnTop(true);
        mSurfaceHolder = getHolder();
        mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        mSurfaceHolder.addCallback(this);

        Matrix matrix = new Matrix();

        // Scales the images by screen height / 1000; a 2000-pixel-high screen gives a factor of
        // 2.0 on both axes.
        yMultiplier =  MainActivity.screenHeight / 2.0f / 5.0f / 100.0f;
        matrix.setScale(yMultiplier, yMultiplier);

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inPurgeable = true;
        options.inInputShareable = true;
        // ARGB_8888 keeps the images' alpha, so their transparent parts show the black background.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        if(hornOffBitmap == null){
            hornOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bal_off, options);
            hornOffBitmap = Bitmap.createBitmap ( hornOffBitmap,  0, 0,  hornOffBitmap.getWidth(),  hornOffBitmap.getHeight(), matrix, true );
        }

        if(hornOnBitmap == null) {
            hornOnBitmap= BitmapFactory.decodeResource(getResources(), R.drawable.bal_on, options);
            hornOnBitmap =  Bitmap.createBitmap ( hornOnBitmap,  0, 0,  hornOnBitmap.getWidth(),  hornOnBitmap.getHeight(), matrix, true );
        }

        // Both positions use the off bitmap's size, so the on bitmap is assumed to have the same
        // dimensions.
        hornX = MainActivity.screenWidth / 2.0f - hornOffBitmap.getWidth()/2;
        hornTopY = MainActivity.screenHeight / 2.0f - hornOffBitmap.getHeight();
        hornTopY2 = MainActivity.screenHeight / 2.0f;

        runningThread = false;
        Thread thread = new Thread(new HornTask());
        thread.start();
    }

    public void resume(){
        running = true;
        mThread = new Thread(this);
        mThread.start();

        // While another HornTask is still running, this one returns at once; after a pause it
        // takes over instead.
        Thread thread = new Thread(new HornTask());
        thread.start();
    }

    public void pause(){
        boolean retry = true;
        running = false;
        runningThread = false;
        while(retry){
            try{
                mThread.join();
                retry = false;
            } catch (InterruptedException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        // Redraws without any delay; the picture only changes when HornTask flips firstFrame.
        while(running){
            if(mSurfaceHolder.getSurface().isValid()){
                Canvas canvas = mSurfaceHolder.lockCanvas();
                canvas.drawColor(Color.BLACK);

                // When firstFrame is true the off image is drawn on top and the on image below;
                // otherwise they swap places.
                if(firstFrame) {
                    canvas.drawBitmap(hornOffBitmap, hornX, hornTopY, null);
                    canvas.drawBitmap(hornOnBitmap, hornX, hornTopY2, null);
                } else {
                    canvas.drawBitmap(hornOnBitmap, hornX, hornTopY, null);
                    canvas.drawBitmap(hornOffBitmap, hornX, hornTopY2, null);
                }

                mSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        resume();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Waits for the draw thread to exit, as the surface must not be drawn on after this returns.
        pause();
    }

    class HornTask implements Runnable {

        @Override
        public void run() {

            // A task that finds runningThread already set returns without toggling anything.
            if(!runningThread) {
                runningThread = true;
                hornTask = this;
                do{
                    // Each state is held for frameTime, so one on-off cycle takes 1000 ms at 500
                    // ms per state.
                    firstFrame = true;
                    try {
                        TimeUnit.MILLISECONDS.sleep(frameTime);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    firstFrame = false;
                    try {
                        TimeUnit.MILLISECONDS.sleep(frameTime);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // A task started by a later resume takes over from this one.
                }while(runningThread && hornTask == this);
            }
        }
    }
}
