/*
 * A SurfaceView that redraws the level editor's zoomed world on its own thread about every 100 ms
 * while its surface exists. The constructor builds the repaint loop and its thread. surfaceCreated
 * sets bIsGameViewUsable and starts the thread, and surfaceDestroyed clears the flag, then
 * interrupts and joins the thread before returning. The view's context must be an EditorActivity,
 * whose GameEditor does the drawing.
 */
package com.cymeza.monkeyufo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cymeza.monkeyufo.logic.GameEditor;

public class ZoomedGameView extends SurfaceView implements SurfaceHolder.Callback {
    public ZoomedGameView(Context context, AttributeSet atts) {
        super(context, atts);
        getHolder().addCallback(this);

        repaintThread = new Thread(
            repaintLoop = new java.lang.Runnable() {
                // Lives in the runnable, so a thread created again after a restart keeps the old
                // value; the clamp to the current time below absorbs that stale value.
                private long nNextScheduledRepaintAt = System.currentTimeMillis();

                public void run() {
                    while (bIsGameViewUsable) {
                        Canvas canvas = null;
                        SurfaceHolder surfaceHolder = getHolder();
                        try {
                            canvas = surfaceHolder.lockCanvas(null);
                            if (canvas != null) {
                                // draw the zoomed editor world
                                synchronized (surfaceHolder) {
                                    try {
                                        GameEditor gameEditor = ((EditorActivity)(getContext())).getGameEditor();
                                        if (gameEditor != null) {
                                            gameEditor.renderZoomedWorld(canvas);
                                        }
                                    } catch (Throwable e) {
                                        if (e != null) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } finally {
                            if (canvas != null) {
                                surfaceHolder.unlockCanvasAndPost(canvas);
                            }
                        }

                        // repaints not faster than once every nDesiredMsecBtwRepaints
                        nNextScheduledRepaintAt += nDesiredMsecBtwRepaints;
                        long nCurTime = System.currentTimeMillis();
                        // Advances the schedule by one period but never into the past. At 1000 ms
                        // the next target is 1100: a 30 ms frame then sleeps 70 ms, while a 150 ms
                        // frame moves the target to 1150 and sleeps 0, so late frames are not made
                        // up in a burst.
                        nNextScheduledRepaintAt = Math.max(nNextScheduledRepaintAt, nCurTime);
                        try {
                            Thread.sleep(nNextScheduledRepaintAt - nCurTime);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        );
    }

    long nDesiredMsecBtwRepaints = 100; // msec
    boolean bIsGameViewUsable;
    Thread repaintThread;
    // Kept so that a surface created again gets a new thread: a finished thread can't start again.
    final Runnable repaintLoop;
    public static Paint paint = new Paint();

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
        bIsGameViewUsable = true;
        // A thread that ended after an earlier surfaceDestroyed is replaced, since a Thread can be
        // started only once; starting one that is already running throws, and that is ignored.
        if (repaintThread.getState() == Thread.State.TERMINATED)
            repaintThread = new Thread(repaintLoop);
        try {
            repaintThread.start();
        } catch (java.lang.Exception e) { /* never mind */ }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        bIsGameViewUsable = false;
        // The interrupt wakes the loop from its sleep so it sees the cleared flag at once; join
        // then waits until the last frame is posted, so nothing draws after the surface is gone.
        repaintThread.interrupt();
        boolean retry = true;
        while (retry) {
            try {
                repaintThread.join();
                retry = false;
            }
            catch (InterruptedException e) {
                // we will try it again and again...
            }
        }
    }
}
