/*
 * Pairs a position with a speed value; the constants hold speed bounds, a 0.5 step, and INSTANT,
 * which is positive infinity.
 */
package com.cymeza.monkeyufo.engine;

import com.cymeza.monkeyufo.engine.physics.Point2D;

public class Waypoint
{
	public static final float MAX_SPEED  = 15f;
	public static final float MIN_SPEED  = 0.5f;
	public static final float INSTANT    = Float.POSITIVE_INFINITY;
	public static final float SPEED_STEP = 0.5f;

	public Point2D pos;
	public float   fSpeed;
}
