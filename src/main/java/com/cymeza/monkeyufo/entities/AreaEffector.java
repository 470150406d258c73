package com.cymeza.monkeyufo.entities;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.cymeza.monkeyufo.App;
import com.cymeza.monkeyufo.engine.GameAudio;
import com.cymeza.monkeyufo.engine.Sprite;
import com.cymeza.monkeyufo.engine.SpriteType;
import com.cymeza.monkeyufo.engine.physics.Point2D;
import com.cymeza.monkeyufo.engine.physics.Vector2D;

/**
 * Acts on the lander while the lander's centre is within the type's radius of this sprite's
 * centre: a magnet pulls it towards the centre, a fan pushes it away, wind pushes it one way.
 * Its parameters all come from its AreaEffectorType.
 */
public class AreaEffector extends Sprite
{
	/** Whether the lander was inside the area at the last update, so the sound plays on entry. */
	private boolean bIsLanderInside = false;

	public AreaEffector() {
		super();
	}

	@Override
	protected Class<? extends SpriteType> getSpriteTypeClass() {
		return AreaEffectorType.class;
	}

	@Override
	protected String getTag() {
		return "area_effector";
	}

	/**
	 * Animates and moves the effector, then changes the lander's velocity if it is inside.
	 * World calls this only while the lander flies.
	 */
	public void update(long nMsecSinceLastUpdate, World world)
	{
		super.update(nMsecSinceLastUpdate);

		AreaEffectorType effectorType = (AreaEffectorType) type;
		Lander lander = world.getLander();
		Point2D center = getCenterAbsPos();
		Point2D landerCenter = lander.getCenterAbsPos();
		boolean bIsInside = center.euclidianDistFrom(landerCenter) <= effectorType.fRadius;
		if (bIsInside && !bIsLanderInside)
			GameAudio.playSound(effectorType.getSound());
		bIsLanderInside = bIsInside;
		if (!bIsInside)
			return;

		if (effectorType.nEffect == AreaEffectorType.WIND)
		{
			lander.velocity.add(effectorType.windPush);
			return;
		}
		Vector2D push = new Vector2D();
		if (effectorType.nEffect == AreaEffectorType.MAGNET)
			Point2D.subtract(center, landerCenter, push);
		else
			Point2D.subtract(landerCenter, center, push);
		lander.velocity.add(push.scaledToLength(effectorType.fForce));
	}

	/**
	 * Editor only: draws the area as a circle around the centre and, for wind, an arrow in the
	 * wind's direction.
	 */
	public void renderEffects(Canvas canvas, int nBgColor)
	{
		Paint paint = Sprite.isColorDark(nBgColor) ? Sprite.paintWaypointLight : Sprite.paintWaypointDark;
		AreaEffectorType effectorType = (AreaEffectorType) type;
		Point2D center = getCenterAbsPos();
		float fCenterX = (int) (center.x * App.fGlobalScaling) - Sprite.nCameraX;
		float fCenterY = (int) (center.y * App.fGlobalScaling) - Sprite.nCameraY;
		canvas.drawCircle(fCenterX, fCenterY, effectorType.fRadius * App.fGlobalScaling, paint);

		if (effectorType.nEffect == AreaEffectorType.WIND)
		{
			Vector2D arrow = effectorType.windPush.scaledToLength(effectorType.fRadius * App.fGlobalScaling);
			float fTipX = fCenterX + arrow.x;
			float fTipY = fCenterY + arrow.y;
			canvas.drawLine(fCenterX, fCenterY, fTipX, fTipY, paint);
			// arrow head: two strokes going back from the tip, to either side
			Vector2D back = arrow.scaledToLength(-12 * App.fGlobalScaling);
			canvas.drawLine(fTipX, fTipY, fTipX + back.x - back.y / 2, fTipY + back.y + back.x / 2, paint);
			canvas.drawLine(fTipX, fTipY, fTipX + back.x + back.y / 2, fTipY + back.y - back.x / 2, paint);
		}
	}
}
