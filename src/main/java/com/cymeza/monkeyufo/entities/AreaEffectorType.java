package com.cymeza.monkeyufo.entities;

import com.cymeza.monkeyufo.SFX;
import com.cymeza.monkeyufo.engine.SpriteType;
import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.engine.physics.Vector2D;

import org.xml.sax.Attributes;

/**
 * Area effector definition read from XML: one idle animation plus the effect it has on the lander
 * while the lander is inside the area (a circle around the effector's centre).
 * Attributes: effect="magnet|fan|wind", force (velocity change per tick, world units),
 * radius (world units), and for wind only direction_x, direction_y.
 */
public class AreaEffectorType extends SpriteType
{
	static final int MAGNET = 0;
	static final int FAN = 1;
	static final int WIND = 2;
	/** Values of the effect attribute, indexed like the constants above. */
	static final String[] STR_EFFECTS = {"magnet", "fan", "wind"};
	/** Sound played when the lander enters the area, indexed like the constants above. */
	private static final int[] SFX_OF_EFFECT = {SFX.MAGNET, SFX.FAN, SFX.WIND};

	int nEffect;
	float fForce;
	float fRadius;
	/** Wind only: the push per tick, the direction scaled to fForce. */
	Vector2D windPush = new Vector2D();

	public AreaEffectorType() {
		super();
	}

	@Override
	public void initialize(Attributes atts)
	{
		super.initialize(atts);
		String sEffect = Utils.getAttribute(atts, "effect", getClass().getName(), getName());
		nEffect = Utils.getIndexIn(STR_EFFECTS, sEffect);
		if (nEffect < 0)
			throw new RuntimeException("Unknown effect '" + sEffect + "' in area effector type " + getName());
		fForce = Float.valueOf(Utils.getAttribute(atts, "force", getClass().getName(), getName()));
		fRadius = Float.valueOf(Utils.getAttribute(atts, "radius", getClass().getName(), getName()));
		if (nEffect == WIND)
		{
			float fDirectionX = Float.valueOf(Utils.getAttribute(atts, "direction_x", getClass().getName(), getName()));
			float fDirectionY = Float.valueOf(Utils.getAttribute(atts, "direction_y", getClass().getName(), getName()));
			windPush = new Vector2D(fDirectionX, fDirectionY).scaledToLength(fForce);
		}
	}

	int getSound()
	{
		return SFX_OF_EFFECT[nEffect];
	}
}
