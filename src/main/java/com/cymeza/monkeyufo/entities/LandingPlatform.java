package com.cymeza.monkeyufo.entities;

import com.cymeza.monkeyufo.engine.Sprite;
import com.cymeza.monkeyufo.engine.SpriteType;
import com.cymeza.monkeyufo.engine.physics.Collidable;
import com.cymeza.monkeyufo.engine.physics.Point2D;

public class LandingPlatform extends Sprite
{
    /**
     * Codes index STR_NAMES and the sprite type's animation list, so codes, names and NUM_OF must
     * stay in step.
     */
    public interface State {
        int INVISIBLE = 0; /**< Platform exists, but you cannot see it */
        int APPEARING = 1; /**< Platform is appearing, you see its appearance animation */
        int VISIBLE = 2; /**< Platform is completely visible */
        int LANDER_ABOVE = 3; /**< Player's lander is above this platform */
        int LANDER_TOUCHED = 4; /**< Player's lander has landed on this platform */
        int NUM_OF = 5;

		String[] STR_NAMES = {
			"invisible", "appearing", "visible", "lander_above", "lander_touched"
		};
	};
	
	/**
	 * Pivot position as it was before the latest super.update moved the platform.
	 */
	Point2D posAtLastUpdate = new Point2D();
	
	@Override
	protected void onAnimationComplete() 
	{
		// Only the appearing animation leads to another state. Any other finished animation leaves
		// the state unchanged.
		switch( nState ) {
			case State.APPEARING:
				setState(State.VISIBLE);
				break;
		}				
	}
	
	@Override
	public boolean isCollidingWith(Collidable otherObject) {
		// An invisible platform collides with nothing.
		return (this.nState == State.INVISIBLE) ? false : super.isCollidingWith(otherObject);
	}
	
	@Override
	protected Class<? extends SpriteType> getSpriteTypeClass() {
		return LandingPlatformType.class;
	}
	
	@Override
	protected String getTag() {
		return "landing_platform";
	}

	@Override
	public void update( long nMsecSinceLastUpdate )
	{		
		/// Remember position at last update
		posAtLastUpdate.copyFrom(this.pivotAbsPos);
		
		// The position must be copied before super.update, or posAtLastUpdate would hold the new
		// position.
		super.update(nMsecSinceLastUpdate);
	}
}
