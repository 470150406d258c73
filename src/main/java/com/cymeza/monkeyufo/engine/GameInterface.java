/*
 * Contract the engine drives a game through: tilt and touch input, screen resizes, per-frame
 * updates with elapsed milliseconds, canvas rendering, end detection and saving or loading state
 * over streams.
 */
package com.cymeza.monkeyufo.engine;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.io.InputStream;
import java.io.OutputStream;

public interface GameInterface
{
    void onDeviceTilted(float fAccelX, float fAccelY);
    boolean onTouchEvent(MotionEvent event);
    void onScreenResized(int nWidth, int nHeight);
    void render(Canvas canvas);
    void update(long nDiffFromPrevFrameMsec);
    boolean hasEnded();
    void onGameEnded();
    void loadState(final InputStream is) throws Exception;
    void saveState(final OutputStream os) throws Exception;
}
