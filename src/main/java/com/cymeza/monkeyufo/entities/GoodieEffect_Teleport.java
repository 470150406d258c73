package com.cymeza.monkeyufo.entities;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.cymeza.monkeyufo.App;
import com.cymeza.monkeyufo.R;
import com.cymeza.monkeyufo.SFX;
import com.cymeza.monkeyufo.engine.Sprite;
import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.engine.physics.Point2D;
import com.cymeza.monkeyufo.engine.physics.Vector2D;

import org.xml.sax.Attributes;

/**
 * Instantly teleports the lander to a new location, translating it
 * by a given vector.
 */
public class GoodieEffect_Teleport extends GoodieEffect {
	
	/** designates this goodie's direction to where lander will teleport its
	 * pivot.*/
	Vector2D teleportDirection = new Vector2D(0.0f, 0.0f);

	GoodieEffect_Teleport(Attributes atts, GoodieType goodieType) {
		super();
		float x = Float.valueOf(Utils.getAttribute(atts, "x",
				getClass().getName(), goodieType.getName()));
		float y = Float.valueOf(Utils.getAttribute(atts, "y",
				getClass().getName(), goodieType.getName()));
		teleportDirection = new Vector2D(x, y);
	}

	@Override
	public void apply(Lander lander) {
		// The offset is relative to the lander's current position, not an absolute target point.
		lander.translate(teleportDirection);
	}

	@Override
	public String getShortDescription(Resources r) {
		return r.getString(R.string.STR_EFFECT_TELEPORT).replace(
				"$DISTANCE", teleportDirection.toString());
	}
	
	/**
	 * Renders a "ghost" oval at the teleport destination and a line
	 * linking it to the host goodie.
	 *
	 * @param	canvas	to render teleport information on.
	 * @param	hostGoodie underlying goodie that serves as the anchor point.
	 * @param	nBackgroundColor will be used for choosing right 
	 *			color for waypoints and stuff.
	 */
	@Override
	public void render(Canvas canvas, Goodie hostGoodie,
			int nBackgroundColor) {
		// choosing right color
		boolean bUseLightColors = Sprite.isColorDark(nBackgroundColor);
		// Light paint on dark backgrounds, dark paint otherwise.
		Paint paintWaypoint;
		if (bUseLightColors)
			paintWaypoint = Sprite.paintWaypointLight;
		else
			paintWaypoint = Sprite.paintWaypointDark;
		
		// The preview measures the offset from the goodie's pivot, not the lander's, and reuses
		// the goodie's on-screen size for the ghost.
		RectF rectGoodie = new RectF(hostGoodie.getRectOnScreen());
		// find where it would be teleported to
		Point2D absTeleportDest = Point2D.add(
				hostGoodie.getPivotAbsPos(), teleportDirection);
		// now calculate new screen position
		int teleportDestScrX =
				(int) (absTeleportDest.x * App.fGlobalScaling) -
				Sprite.nCameraX;
		int teleportDestScrY =
				(int) (absTeleportDest.y * App.fGlobalScaling) -
				Sprite.nCameraY;
		// create "ghost" rect
		RectF rectTeleportDst = new RectF(
				teleportDestScrX,
				teleportDestScrY,
				teleportDestScrX + rectGoodie.width(),
				teleportDestScrY + rectGoodie.height());
		
		// rendering:
		
		// anchor line
		canvas.drawLine(
				rectGoodie.centerX(), rectGoodie.centerY(), 
				rectTeleportDst.centerX(), rectTeleportDst.centerY(),
				paintWaypoint);
		
		// "ghost" rect itself
		canvas.drawOval(rectTeleportDst, paintWaypoint);
	}

	@Override
	public int getSoundOnPickedUp() {
		return SFX.TELEPORT;
	}

}
