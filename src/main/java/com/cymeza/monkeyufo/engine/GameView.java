/*
 * SurfaceView that redraws the current game on its own thread. surfaceCreated sets the usable flag
 * and starts the thread. That thread locks the canvas, lets the hosting AbstractGameActivity's
 * game render, posts the frame and sleeps until the next scheduled time. surfaceDestroyed clears
 * the flag and joins the thread. The repaint interval comes from GAME_PREFS, 50 ms by default. The
 * view must live in an AbstractGameActivity, since both the loop and surfaceChanged cast its
 * context to that type.
 */
package com.cymeza.monkeyufo.engine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GameView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * The repaint loop runs while this is true; surfaceCreated sets it and surfaceDestroyed clears
     * it.
     */
    boolean bIsGameViewUsable;
    private Paint mPaint = new Paint();
    private Paint textScore, textAlerts;
    private int nFPS, nFramesCounter;
    private long nFramesCounterResetTimestamp;
    /**
     * Target gap between frame starts; the 50 ms default means at most about 20 frames per second.
     */
    private long nDesiredMsecBtwRepaints;

    Thread repaintThread;
    private Runnable repaintLoop;

    public GameView(Context context, AttributeSet atts)
    {
        super(context, atts);

        getHolder().addCallback(this);

        mPaint.setColor(Color.WHITE);
        mPaint.setFakeBoldText(false);
        mPaint.setTextSize(15);

        textScore = new Paint(Paint.ANTI_ALIAS_FLAG);
        textScore.setTextSize(20);
        textScore.setColor(Color.parseColor("#FFFFFF"));

        textAlerts = new Paint(Paint.ANTI_ALIAS_FLAG);
        textAlerts.setTextSize(16);
        textAlerts.setColor(Color.CYAN);

        SharedPreferences prefs = context.getSharedPreferences("GAME_PREFS", Activity.MODE_PRIVATE);
        nDesiredMsecBtwRepaints = prefs.getLong("nDesiredMsecBtwRepaints", 50);

        repaintLoop = new Runnable() {
            // The schedule advances in fixed steps from this start time rather than from the end
            // of each frame, so render time comes out of the wait.
            private long nNextScheduledRepaintAt = System.currentTimeMillis();

            @Override
            public void run() {
                while( bIsGameViewUsable )
                {
                    Canvas canvas = null;
                    SurfaceHolder surfaceHolder = getHolder();
                    try {
                        // lockCanvas gives null when the surface is not ready; the frame is then
                        // skipped but the loop still sleeps.
                        canvas = surfaceHolder.lockCanvas(null);

                        if (canvas != null) {
                            synchronized (surfaceHolder) {
                                try {
                                    GameInterface game = ((AbstractGameActivity)getContext()).game;
                                    if (game != null)
                                        game.render(canvas);
                                } catch (Throwable e) {
                                    // Errors from render are printed and swallowed so one bad
                                    // frame does not end the loop.
                                    if (e != null)
                                        e.printStackTrace();
                                }
                            }
                        }
                    } finally {
                        if (canvas != null) {
                            // Unlocking in finally keeps the surface from staying locked if
                            // anything throws after lockCanvas.
                            surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }

                    // wait till next repaint
                    nNextScheduledRepaintAt += nDesiredMsecBtwRepaints;
                    long nCurTime = System.currentTimeMillis();
                    // Example with 50 ms: the schedule moves from 1000 to 1050. If the frame ended
                    // at 1020, the loop sleeps 30 ms. If it ended late at 1080, the schedule
                    // clamps to 1080 and sleeps 0, so missed frames are not replayed in a burst.
                    nNextScheduledRepaintAt = Math.max(nNextScheduledRepaintAt, nCurTime);
                    try {
                        // An interrupt from surfaceDestroyed cuts the sleep short so the loop can
                        // see the cleared flag.
                        Thread.sleep(nNextScheduledRepaintAt - nCurTime);
                    } catch (InterruptedException e) {
                        // nothing to do
                    }
                }
            }
        };
        repaintThread = new Thread(repaintLoop);
    }

    protected void drawFPS(Canvas canvas)
    {
        if (null != canvas)
        {
            // Once more than a second has passed, the frame count is shown and restarted; 18 calls
            // in one second display "18 fps" during the next.
            if (System.currentTimeMillis() - nFramesCounterResetTimestamp > 1000)
            {
                nFramesCounterResetTimestamp = System.currentTimeMillis();
                nFPS = nFramesCounter;
                nFramesCounter = 0;
            }

            ++ nFramesCounter;

            // draw text
            canvas.drawText(nFPS + " fps", 100.0f, 20.0f, mPaint);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        ((AbstractGameActivity)getContext()).onScreenResized(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        bIsGameViewUsable = true;
        // A Thread can be started only once, so the one that ended with the last surface is
        // replaced by a new thread running the same loop.
        if (repaintThread.getState() == Thread.State.TERMINATED)
            repaintThread = new Thread(repaintLoop);
        try {
            // If the thread is already running, start throws and the exception is ignored, leaving
            // the running loop in place.
            repaintThread.start();
        } catch (Exception e) {

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        bIsGameViewUsable = false;
        repaintThread.interrupt();
        boolean retry = true;
        // The join is retried until it succeeds, so this returns only after the loop has stopped
        // touching the surface.
        while (retry) {
            try {
                repaintThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }
}
