/*
 * An enemy sprite whose walking animation follows its movement velocity until a lander hits it.
 * onCollisionWithLander then moves it to the dying state that matches its current direction and
 * bumps it away from the lander. From then on it stops colliding, and each update applies gravity
 * and damping to fallVelocity instead of the facing logic.
 */
package com.cymeza.monkeyufo.entities;

import com.cymeza.monkeyufo.engine.Sprite;
import com.cymeza.monkeyufo.engine.SpriteType;
import com.cymeza.monkeyufo.engine.physics.Collidable;
import com.cymeza.monkeyufo.engine.physics.Vector2D;
import com.cymeza.monkeyufo.logic.Constants;

public class Mob extends Sprite
{
    
    public interface State {
        int FACING = 0;
        int MOVING_LEFT = 1;
        int MOVING_RIGHT = 2;
        int DYING_FACING = 3;
        int DYING_LEFT = 4;
        int DYING_RIGHT = 5;
        int NUM_OF = 6;

		String[] STR_NAMES = {
			"facing", "moving_left", "moving_right", "dying_facing", "dying_left", "dying_right"
		};
	}

	/**
	 * Displacement applied once per update while dying; bumpFromLander sets it and updateDyingFall
	 * changes it.
	 */
	private Vector2D fallVelocity = new Vector2D();

	@Override
	protected Class<? extends SpriteType> getSpriteTypeClass() {
		return MobType.class;
	}
	
	@Override
	protected String getTag() {
		return "mob";
	}

	@Override
	public boolean isCollidingWith(Collidable otherCollidable) {
		return this.isDying() ? false : super.isCollidingWith(otherCollidable);
	}

	private boolean isDying() {
		return (nState==State.DYING_FACING || nState==State.DYING_LEFT || nState==State.DYING_RIGHT);
	}
	
	public void onCollisionWithLander( Lander lander )
	{
        if (nState == Mob.State.FACING)
			this.setState(Mob.State.DYING_FACING);
		else if (Mob.State.MOVING_LEFT == nState)
			this.setState(Mob.State.DYING_LEFT);
		else if (Mob.State.MOVING_RIGHT == nState)
			this.setState(Mob.State.DYING_RIGHT);
		
		// Runs even if the mob was already dying, which restarts its bump.
		bumpFromLander(lander);
	}
	
	@Override
	public void update(long nMsecSinceLastUpdate) 
	{
		if (this.isDying())
			updateDyingFall();
		
		super.update(nMsecSinceLastUpdate);
		
		updateFacing();
	}

	private void updateFacing() 
	{
		if (this.movementPattern != null && !this.isDying()) {
			// A dead zone of 0.01 keeps tiny speeds, say x = 0.005, showing the facing animation.
			if (this.movementPattern.velocity.x > 0.01)
				this.setState(Mob.State.MOVING_RIGHT);
			else if (this.movementPattern.velocity.x < -0.01)
				this.setState(Mob.State.MOVING_LEFT);
			else
				this.setState(Mob.State.FACING);	
		}
	}

	@Override
	protected boolean isMovementAlongWaypointsAllowedNow() 
	{
		return !this.isDying();
	}

	private void bumpFromLander(Lander lander) 
	{
		fallVelocity.copyFrom(Constants.MOB_DYING_INITIAL_UPWARDS_THRUST);
		// if lander is to the right of mob, then change direction of the initial thrust:
		if (lander.getRectOnScreen().centerX() > this.getRectOnScreen().centerX())
			fallVelocity.x = -fallVelocity.x;
	}

	private void updateDyingFall() 
	{
		// Example: from the bump (1, -5), one update gives (1, -4.6), then (0.99, -4.554) after
		// damping; the step does not depend on elapsed milliseconds.
		fallVelocity.add(Constants.GRAVITATION_FORCE_FOR_DYING_FALL);
		fallVelocity.scale(0.99f); // slightly damps fall velocity
		this.translate(fallVelocity);
	}
}
