package com.cymeza.monkeyufo.engine.physics;

/**
 * Something that can be moved by an offset or placed at a position.
 */
public interface Movable
{
	void translate(Vector2D dist);

	void setPosition(Point2D newPos);
}
