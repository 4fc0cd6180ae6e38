/*
 * Animates a candle flame on a surface using two cooperating threads. The draw thread redraws the
 * current frame for as long as running is set. A separate flicker task steps frameCounter through
 * framePositions every frameTime milliseconds. Surface creation calls resume, which starts both
 * threads, and surface destruction calls pause, which clears both flags and joins the draw thread.
 * Flicker tasks share runningThread and flickerTask, so at most one keeps stepping the counter
 * while the other tasks return or stop.
 */
package com.lanrobex.android.flashlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.TimeUnit;

public class CandleSurface extends SurfaceView implements SurfaceHolder.Callback, Runnable {


    float xMultiplier, yMultiplier;
    Thread mThread = null;
    SurfaceHolder mSurfaceHolder;
    volatile boolean running = false;
    Bitmap[] candleBitmap = new Bitmap[3];
    float candleX, candleY;
    long frameTime = 150L;
    boolean runningThread;
    int frameCounter = 0;
    CandleFlickerTask flickerTask;

    /**
     * The frame order is 0,1,2,1, so the flame swings back through the middle image instead of
     * jumping from the last image to the first.
     */
    int[] framePositions = {0,1,2,1};

    public CandleSurface(Context context) {
        super(context);
        setZOrderOnTop(true);
        mSurfaceHolder = getHolder();
        mSurfaceHolder.setFormat(PixelFormat.OPAQUE);
        mSurfaceHolder.addCallback(this);

        Matrix matrix = new Matrix();

        // One scale factor is used for both axes, which keeps the images' aspect ratio; for
        // example, a 1920-pixel-high screen gives 1920 / 12.8 / 100 = 1.5.
        yMultiplier = MainActivity.screenHeight / 12.8f / 100.0f;
        matrix.setScale(yMultiplier, yMultiplier);

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        if(candleBitmap[0] == null){
            candleBitmap[0] = BitmapFactory.decodeResource(getResources(), R.drawable.fire11, options);
            // The decoded image is replaced by a copy scaled through the matrix, with filtering
            // on; each of the three frames gets the same treatment.
            candleBitmap[0] =  Bitmap.createBitmap ( candleBitmap[0],  0, 0,  candleBitmap[0].getWidth(),  candleBitmap[0].getHeight(), matrix, true );
            candleBitmap[1] = BitmapFactory.decodeResource(getResources(), R.drawable.fire22, options);
            candleBitmap[1] =  Bitmap.createBitmap ( candleBitmap[1],  0, 0,  candleBitmap[1].getWidth(),  candleBitmap[1].getHeight(), matrix, true );
            candleBitmap[2] = BitmapFactory.decodeResource(getResources(), R.drawable.fire33, options);
            candleBitmap[2] =  Bitmap.createBitmap ( candleBitmap[2],  0, 0,  candleBitmap[2].getWidth(),  candleBitmap[2].getHeight(), matrix, true );
        }

        // Centres the flame horizontally and rests it on the bottom edge, using frame 0's size for
        // every frame.
        candleX = MainActivity.screenWidth / 2.0f - (candleBitmap[0].getWidth()/2);
        candleY = MainActivity.screenHeight-candleBitmap[0].getHeight();

        runningThread = false;
        // Starts a flicker task at construction; when the surface is created, the task started by
        // resume returns at once while this one is still running.
        Thread thread = new Thread(new CandleFlickerTask());
        thread.start();
    }

    public void resume(){
        // The flag is set before the thread starts so the draw loop does not exit on its first
        // check.
        running = true;
        mThread = new Thread(this);
        mThread.start();
        Thread thread = new Thread(new CandleFlickerTask());
        thread.start();
    }

    public void pause(){
        boolean retry = true;
        running = false;
        runningThread = false;
        // Retries the join after an interrupt until the draw thread has really ended; the flicker
        // task is not joined and stops after its current sleep.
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
        // Draws with no delay between frames, so the picture only changes when the flicker task
        // moves frameCounter.
        while(running){
            if(mSurfaceHolder.getSurface().isValid()){
                Canvas canvas = mSurfaceHolder.lockCanvas();
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // frameCounter stays between 0 and 3 because the flicker task wraps it before it
                // could reach framePositions.length.
                canvas.drawBitmap(candleBitmap[framePositions[frameCounter]], candleX, candleY, null);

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

    private class CandleFlickerTask implements Runnable {

        @Override
        public void run() {

            // A task that finds another already running returns at once without touching the
            // counter.
            if(!runningThread) {
                runningThread = true;
                flickerTask = this;
                do{
                    // Wraps at the end of the sequence: from 3 the counter goes to 0, so the
                    // images cycle 0,1,2,1,0.
                    if(frameCounter + 1 >= framePositions.length) {
                        frameCounter = 0;
                    } else {
                        frameCounter++;
                    }

                    try {
                        // At 150 ms per step, one full cycle of four steps takes 600 ms.
                        TimeUnit.MILLISECONDS.sleep(frameTime);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // A task started by a later resume takes over from this one.
                }while(runningThread && flickerTask == this);
            }
        }
    }
}
