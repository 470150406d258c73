package com.cymeza.monkeyufo.engine.physics;

import com.cymeza.monkeyufo.engine.Utils;

/**
 * A velocity, force or offset in world units per update tick. Instance methods change only this
 * vector, never their arguments, since shared constants are passed in.
 */
public class Vector2D
{
	public float x, y;

	public Vector2D() {}

	public Vector2D(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	public Vector2D(Vector2D other)
	{
		copyFrom(other);
	}

	public void copyFrom(Vector2D src)
	{
		x = src.x;
		y = src.y;
	}

	public void add(Vector2D v)
	{
		x += v.x;
		y += v.y;
	}

	public void scale(float f)
	{
		x *= f;
		y *= f;
	}

	/** Scales this vector to unit length; a zero vector stays zero. */
	public void normalize()
	{
		float fLength = getLength();
		if (fLength > 0)
			scale(1.0f / fLength);
	}

	public float getLength()
	{
		return (float) Math.sqrt(x * x + y * y);
	}

	/** @return the larger of |x| and |y|. */
	public float getMaxLength()
	{
		return Math.max(Math.abs(x), Math.abs(y));
	}

	/** @return a new vector of this direction and length fLength; zero if this vector is zero. */
	public Vector2D scaledToLength(float fLength)
	{
		Vector2D result = new Vector2D(this);
		float fCurLength = getLength();
		result.scale(fCurLength > 0 ? fLength / fCurLength : 0);
		return result;
	}

	public static float dotProduct(Vector2D a, Vector2D b)
	{
		return a.x * b.x + a.y * b.y;
	}

	/** Shown to the player in goodie descriptions, e.g. "(0, -3)". */
	@Override
	public String toString()
	{
		return "(" + Utils.printFloatNice(x) + ", " + Utils.printFloatNice(y) + ")";
	}
}
