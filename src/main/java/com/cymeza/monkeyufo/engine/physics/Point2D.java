package com.cymeza.monkeyufo.engine.physics;

/**
 * A position in absolute world units. Instance methods change only this point, never their
 * arguments; add() returns a new point and subtract() writes into its out parameter.
 */
public class Point2D
{
	public float x, y;

	public Point2D() {}

	public Point2D(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	public Point2D(Point2D other)
	{
		copyFrom(other);
	}

	public void copyFrom(Point2D src)
	{
		x = src.x;
		y = src.y;
	}

	public void setPosition(Point2D src)
	{
		copyFrom(src);
	}

	public void translate(Vector2D d)
	{
		x += d.x;
		y += d.y;
	}

	public void scale(float f)
	{
		x *= f;
		y *= f;
	}

	public float euclidianDistFrom(Point2D p)
	{
		float dx = x - p.x;
		float dy = y - p.y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/** @return a new point p+v; p is left unchanged. */
	public static Point2D add(Point2D p, Vector2D v)
	{
		return new Point2D(p.x + v.x, p.y + v.y);
	}

	/** Writes a-b into out. */
	public static void subtract(Point2D a, Point2D b, Vector2D out)
	{
		out.x = a.x - b.x;
		out.y = a.y - b.y;
	}
}
