package com.cymeza.monkeyufo.engine.physics;

/**
 * Something that can tell whether it touches another Collidable.
 */
public interface Collidable
{
	boolean isCollidingWith(Collidable other);
}
