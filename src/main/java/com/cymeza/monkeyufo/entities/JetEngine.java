package com.cymeza.monkeyufo.entities;

import com.cymeza.monkeyufo.engine.Sprite;
import com.cymeza.monkeyufo.engine.SpriteType;
import com.cymeza.monkeyufo.engine.physics.Point2D;
import com.cymeza.monkeyufo.engine.physics.Vector2D;
import com.cymeza.monkeyufo.logic.EngineControlButton;

/**
 * A sharp-cut, non-relative jet engine. It has constant neutral position
 * relative to its lander, and constant facing.
 */
public class JetEngine extends Sprite {

	/**
	 * Describes constant attributes of a jet engine.
	 */
	static public class Params {
		/** may not be null! */
		public JetEngineType jetEngineType;
		/** relative to pivot point, in virtual coordinates. */
		public Vector2D relativePos; 
		/** direction of the engine; it gets normalized, and force points in an
		 * opposite direction of powering the engine. */
		public Vector2D facing;
		/** maximum possible thrust (force, measured in Newtons = [kg * m/s^2]),
		 * to be multiplied by a given power in range [0.0 .. 1.0]. */
		public float fMaxForce;
		
		/** control button's touch region width */
		public int nControlButtonTouchAreaWidth;
		/** like width */
		public int nControlButtonTouchAreaHeight;
		/** how far should control area be from edges of screen */
		public int nControlButtonTouchAreaMarginX;
		/** how far should control area be from edges of screen */
		public int nControlButtonTouchAreaMarginY;
		/** gravity of touch area (Gravity.LEFT, Gravity.TOP, etc.). */
		public int nControlButtonTouchAreaGravity;

		/**
		 * Placement of the visible control button, separate from its touch area above.
		 */
		public EngineControlButton.Type controlButtonType;
		public int nControlButtonGravity;
		public int nControlButtonMarginX, nControlButtonMarginY;
	}
	
	/**
	 * The constants index STR_NAMES. STARTING and SMOKING are transitional states that end when
	 * their animation completes.
	 */
	interface State {
		int OFF			= 0;
		int ON			= 1;
		int SMOKING		= 2; // engine's shutting down
		int STARTING	= 3; // engine's starting up

		int NUM_OF		= 4;

		String[] STR_NAMES = new String[] {
				"off",
				"on",
				"smoking",
				"starting",
		};
	}
	
	EngineControlButton controlButton;
	// normalized facing of this engine
	private	Vector2D facing;
	private Vector2D force;
	private float fPower;
	/**
	 * Actual force equals fMaxForce multiplied by fPower.
	 */
	private final float fMaxForce; // multiplied by fPower yields actual force.
	private Vector2D relativePos;

	public JetEngine(Point2D referencePoint, Params params) {
		super();

		initialize(params.jetEngineType,
				Point2D.add(referencePoint, params.relativePos));

		// This holds the same vector object as params.facing, so that vector is shared with
		// Params.
		facing = params.facing;
		facing.normalize();
		// Allocated before setPower, which writes into it.
		force = new Vector2D();
		fMaxForce = params.fMaxForce;

		// Power already starts at 0, so this sets a zero force without changing the animation
		// state.
		setPower(0.0f);
		// A new vector, so later changes to params.relativePos do not move this engine.
		this.relativePos = new Vector2D(params.relativePos);
		
		// Built last, once power and position are set.
		controlButton = new EngineControlButton(params, this);
	}
	
	/** sets position of this jet engine basing on a given one,
	 * using the relative displacement from its Params. */
	public void alignToReferencePoint(Point2D referencePoint) {
		// The resulting position is the reference point plus relativePos.
		setPosition(referencePoint);
		translate(relativePos);
	}

	/**
	 * @param	fPower in range [0.0f ... 1.0f].
	 */
	public void setPower(float fPower) {
		// Only negatives are rejected, so a power above 1 yields more than fMaxForce.
		if (fPower < 0.0f) {
			throw new RuntimeException("Power must be >= 0.0. Invalid value passed: " + fPower);
		}
		
		// updating anim
		if (this.fPower == 0.0f && fPower != 0.0f) {
			setState(State.STARTING);
		} else if (this.fPower != 0.0f && fPower == 0.0f) {
			setState(State.SMOKING);
		}

		this.fPower = fPower;

		// Force equals -facing times fMaxForce times power. Example: facing (0,1), max 100, power
		// 0.5 gives (0,-50).
		force.copyFrom(facing);
		// -1.0f and fPower because force must be on the other side
		force.scale(-fMaxForce * this.fPower);
	}

	public void turnOff() {
		setPower(0.0f);
	}

	/**
	 * Returns the internal vector, which setPower recomputes in place.
	 */
	public Vector2D getForce() {
		return force;
	}

	public Vector2D getFacing() {
		return facing;
	}

	public float getPower() {
		return fPower;
	}
	
	public EngineControlButton getControlButton() {
		return controlButton;
	}

	@Override
	protected void onAnimationComplete() {
		// fire finished starting - moving further to burning
		if (nState == State.STARTING) {
			setState(State.ON);
		} else 
		// smoke finished going off
		if (nState == State.SMOKING) {
			setState(State.OFF);
		}
	}

	@Override
	protected Class<? extends SpriteType> getSpriteTypeClass() {
		return JetEngineType.class;
	}

	@Override
	protected String getTag() {
		return "jet_engine";
	}

}
