/*
 * Level editor built on Game: touches either drag sprites around the world or pan the camera.
 * Dropping a dragged sprite on the top-left bin deletes it. In waypoint mode a touch picks a
 * non-Lander sprite, whose movement path is then edited through a column of on-screen buttons.
 * Touch handling, rendering, mode switches and screenshots all lock on the editor instance, since
 * they share the dragged sprite, the selected waypoint and the static camera offset in Sprite. The
 * last touch position in nLastX/nLastY ties the parts together: it gives drag deltas, the spawn
 * point for addSprite, the cursor position and the pivot for zoomed rendering.
 */
package com.cymeza.monkeyufo.logic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.cymeza.monkeyufo.App;
import com.cymeza.monkeyufo.Bitmaps;
import com.cymeza.monkeyufo.R;
import com.cymeza.monkeyufo.ZoomedGameView;
import com.cymeza.monkeyufo.engine.GameView;
import com.cymeza.monkeyufo.engine.ResourcesManager;
import com.cymeza.monkeyufo.engine.Sprite;
import com.cymeza.monkeyufo.engine.SpriteType;
import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.engine.Waypoint;
import com.cymeza.monkeyufo.engine.physics.Point2D;
import com.cymeza.monkeyufo.engine.physics.Vector2D;
import com.cymeza.monkeyufo.entities.Lander;
import com.cymeza.monkeyufo.entities.World;

import java.io.InputStream;
import java.util.ArrayList;

public class GameEditor extends Game
{
	Sprite draggedSprite;
	Paint paintSprite;
	/**
	 * Drag threshold. In object mode it is compared with raw screen pixels, in waypoint mode with
	 * world units after zoom and scaling are divided out; movement below it is dropped, so a plain
	 * tap never nudges a sprite.
	 */
	private static final float MIN_DRAG_LENGTH = 10;
	private float dragLength;
	
	/**
	 * Callbacks fired from doOnTouchEvent under the editor lock: drag start on a DOWN that hits a
	 * sprite, drag end on UP before any deletion, and waypoint editing once a sprite is chosen.
	 */
	public interface EditorEventsListener {
		public void onSpriteDragStarted(Sprite draggedSprite);
		public void onSpriteDragEnded(Sprite draggedSprite);
		public void onStartedEditingWaypointsForSprite(Sprite spriteWithEditedWaypoints);
	}
	private EditorEventsListener editorEventsListener;
	
	/**
	 * Recycle bin hit area at the screen's top-left corner, sized to the delete bitmap; it is
	 * drawn only while a sprite is being dragged.
	 */
	final Rect rectRecycleBin = new Rect(0, 0,
											 Bitmaps.bmpDeleteSprite.getWidth(),
											 Bitmaps.bmpDeleteSprite.getHeight());
	
	/**
	 * Highlight paints for the dragged sprite's rectangle and the waypoint backdrop, ARGB with
	 * alpha 0x66 so the level stays visible underneath.
	 */
	private static Paint paintMoveSprite = new Paint();
	static { paintMoveSprite.setColor(0x660000FF); }
	private static Paint paintDeleteSprite;
	private static Paint paintEditSpriteMovement;
	static {
		paintDeleteSprite = new Paint();
		paintDeleteSprite.setColor(0x66FF0000);
		
		paintEditSpriteMovement = new Paint();
		paintEditSpriteMovement.setColor(0x66FFFF00);
	}
	
	final int nBtnWidth = Bitmaps.bmpButton_60_40.getWidth();
	final int nBtnHeight = Bitmaps.bmpButton_60_40.getHeight();

	/**
	 * Waypoint buttons stack in one column at the left edge, one button height each, in the order
	 * loop, add, delete, speed plus, speed minus; doOnTouchEvent tests these rects and doRender
	 * draws the bitmaps at the same places.
	 */
	final Rect rectLoop = new Rect(0, 0, nBtnWidth, nBtnHeight);
	final Rect rectAddWaypoint = new Rect(0, nBtnHeight, nBtnWidth, nBtnHeight * 2);
	final Rect rectDeleteWaypoint = new Rect(0, nBtnHeight * 2, nBtnWidth, nBtnHeight * 3);
	final Rect rectWaypointSpeedPlus = new Rect(0, nBtnHeight * 3, nBtnWidth, nBtnHeight * 4);
	final Rect rectWaypointSpeedMinus = new Rect(0, nBtnHeight * 4, nBtnWidth, nBtnHeight * 5);
	
	/**
	 * Set by the first doRender that gets a canvas and cleared by getScreenshot; update waits for
	 * it before centring the camera.
	 */
	private boolean bIsScreenSizeKnown;
	public boolean bIsEditingWaypoints;
	private Sprite spriteWithEditedWaypoints;
	private Waypoint selectedWaypoint;
	private static Paint paintText;
	/**
	 * Speed given to new waypoints and to a freshly initialised movement pattern; each plus or
	 * minus tap overwrites it, so the next waypoint inherits the last speed set.
	 */
	private float fLastUsedWaypointSpeed = 4.f;
	
	static { // init
		paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setTypeface(App.fontCommon);
		paintText.setTextSize(14.f * App.fGlobalScaling);
	}
	
	/**
	 * Magnification of the zoomed view, from 1 to 4; drag deltas are divided by it so finger
	 * movement matches world movement under magnification.
	 */
	private float fZoom = 1.f;
	
	Resources resources = App.getContext().getResources();
	
	/**
	 * Screen position of the previous touch event, stored at the end of every event including
	 * DOWN, so the first MOVE delta is measured from the press point.
	 */
	private int nLastX = 0, nLastY = 0;
	Vector2D dragDistance = new Vector2D();
	private boolean bHasCenteredCameraOnLander = false;
	
	/**
	 * @param is InputStream of the level file to load
	 */
	public GameEditor(InputStream is) {
		super(is);
		bIsScreenSizeKnown = false;
		
		paintSprite = paintMoveSprite;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return doOnTouchEvent(event, event.getX(), event.getY());
	}
	
	/**
	 * 
	 * @param event
	 * @param touchX
	 * @param touchY
	 */
	private boolean doOnTouchEvent(MotionEvent event, float touchX, float touchY) {
	    // The camera, dragged sprite and selected waypoint are also read by render, so the whole
	    // event is handled under the same lock.
	    synchronized(this) {
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		
		int x = (int) touchX;
		int y = (int) touchY;
		
		if (!bIsEditingWaypoints) {
			switch (actionCode) {
			case MotionEvent.ACTION_DOWN: {
				draggedSprite = world.getSpriteAtPixel(x, y);
				// Restart the length count so the threshold is measured from this press.
				dragLength = 0.f;
				if (draggedSprite != null && editorEventsListener != null)
					editorEventsListener.onSpriteDragStarted(draggedSprite);

				break;
			}
			case MotionEvent.ACTION_UP: {
				// The listener sees the sprite before it may be removed from the world below.
				if (draggedSprite != null && editorEventsListener != null)
					editorEventsListener.onSpriteDragEnded(draggedSprite);

				// Deletion is decided at the position where the finger lifts, after a drag.
				if (draggedSprite!=null && dragLength>MIN_DRAG_LENGTH && Utils.isPixelInsideRect(rectRecycleBin, x, y)) {
					world.deleteSprite(draggedSprite);
				}
				
				draggedSprite = null;
				dragLength = 0.f;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Delta since the previous event in screen pixels. Example: with fZoom 2 and
				// fGlobalScaling 1.5, a 12 pixel move past the threshold shifts the sprite by 12 /
				// 2 / 1.5 = 4 world units.
				int nDragX = x - nLastX;
				int nDragY = y - nLastY;

				dragDistance.x = nDragX; dragDistance.y = nDragY;
				dragLength += dragDistance.getLength();
				
				if (dragLength>MIN_DRAG_LENGTH) {
					dragDistance.scale(1.f/fZoom);
					dragDistance.scale(1.f/App.fGlobalScaling);
					if (draggedSprite != null) {
						draggedSprite.translateInEditor(dragDistance);
						// Raised to the top while dragged; the paint turns red while the finger is
						// over the bin, previewing the deletion that happens on release.
						world.makeSpriteTopmost(draggedSprite);
						if (Utils.isPixelInsideRect(rectRecycleBin, x, y))
							paintSprite = paintDeleteSprite;
						else
							paintSprite = paintMoveSprite;
					} else {
						// No sprite under the press, so the drag pans the camera in raw pixels,
						// opposite to the finger so the world follows it.
						Sprite.nCameraX -= nDragX;
						Sprite.nCameraY -= nDragY;
					}
				}
				break;
			}
			}
		} else { // bIsEditingWaypoints

			if (spriteWithEditedWaypoints == null) { // select a sprite
				switch (actionCode) {
				case MotionEvent.ACTION_DOWN: {
					spriteWithEditedWaypoints = world.getSpriteAtPixel(x, y);
					// Landers cannot get waypoints; only an object whose runtime class is exactly
					// Lander is rejected.
					if (spriteWithEditedWaypoints!=null && spriteWithEditedWaypoints.getClass().equals(Lander.class))
						spriteWithEditedWaypoints = null;
					if (spriteWithEditedWaypoints != null) {
						spriteWithEditedWaypoints.initMovementPattern(fLastUsedWaypointSpeed);
						if (editorEventsListener!=null)
							editorEventsListener.onStartedEditingWaypointsForSprite(spriteWithEditedWaypoints);
					}
					dragLength = 0.f;
					break;
				}
				// Until a sprite is picked, moving pans the camera with no threshold.
				case MotionEvent.ACTION_MOVE: {
					// Move camera
					int nDragX = x - nLastX;
					int nDragY = y - nLastY;
					Sprite.nCameraX -= nDragX;
					Sprite.nCameraY -= nDragY;
					break;
				}
				}
			} else { // manage waypoints

				switch (actionCode) {
				case MotionEvent.ACTION_DOWN: {
					// Buttons are checked first in column order; delete and speed buttons only
					// count with a waypoint selected, matching doRender which draws them only
					// then. A tap anywhere else selects a waypoint.
					if (Utils.isPixelInsideRect(rectLoop, x, y)) {
						spriteWithEditedWaypoints.getMovementPattern().isLoop = !spriteWithEditedWaypoints.getMovementPattern().isLoop;
					}
					else if (Utils.isPixelInsideRect(rectAddWaypoint, x, y)) {
						addNewWaypointAndSelectIt();
					}
					else if (selectedWaypoint != null && Utils.isPixelInsideRect(rectDeleteWaypoint, x, y)) {
						spriteWithEditedWaypoints.deleteWaypoint(selectedWaypoint);
						selectedWaypoint = null;
					}
					else if (selectedWaypoint != null && Utils.isPixelInsideRect(rectWaypointSpeedPlus, x, y)) {
						// Speed plus steps by 0.5 up to 15, then goes to infinity, then wraps to
						// 0.5. Example: 14.5 becomes 15, then infinity, then 0.5.
						if (selectedWaypoint.fSpeed == Float.POSITIVE_INFINITY)
							selectedWaypoint.fSpeed = 0.5f;
						else if (selectedWaypoint.fSpeed >= 15.f)
							selectedWaypoint.fSpeed = Float.POSITIVE_INFINITY;
						else
							selectedWaypoint.fSpeed += 0.5f;
						fLastUsedWaypointSpeed = selectedWaypoint.fSpeed;
					}
					else if (selectedWaypoint != null && Utils.isPixelInsideRect(rectWaypointSpeedMinus, x, y)) {
						// Speed minus runs the same cycle backwards: infinity to 15, down by 0.5
						// to 0.5, then from 0.5 back to infinity.
						if (selectedWaypoint.fSpeed == Float.POSITIVE_INFINITY)
							selectedWaypoint.fSpeed = 15.f;
						else if (selectedWaypoint.fSpeed <= 0.5f)
							selectedWaypoint.fSpeed = Float.POSITIVE_INFINITY;
						else
							selectedWaypoint.fSpeed = Math.max(0.5f, selectedWaypoint.fSpeed - 0.5f);
						fLastUsedWaypointSpeed = selectedWaypoint.fSpeed;
					}

					else
						selectWaypointUnderTap(x, y);
					dragLength = 0.f;
					break;
				}
				case MotionEvent.ACTION_UP: {
					dragLength = 0.f;
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					int nDragX = x - nLastX;
					int nDragY = y - nLastY;

					// Unlike object mode, the length is summed after scaling, so here the
					// threshold is in world units, the same units the waypoint moves in.
					dragDistance.x = nDragX; dragDistance.y = nDragY;
					dragDistance.scale(1.f/fZoom);
					dragDistance.scale(1.f/App.fGlobalScaling);
					dragLength += dragDistance.getLength();

					if (dragLength > MIN_DRAG_LENGTH) {
						if (selectedWaypoint != null) {
							selectedWaypoint.pos.translate(dragDistance);
						} else {
							Sprite.nCameraX -= nDragX;
							Sprite.nCameraY -= nDragY;
						}
					}
				} break;


				}
			
				} // manage waypoints
			}
			nLastX = x;
			nLastY = y;
			return true; // we've handled the event
	    } // synchronized(this)
	}


	/**
	 * Cycles through waypoints stacked under the tap. An empty hit list clears the selection,
	 * otherwise the one after the current selection is taken, wrapping around. Example: with three
	 * hits and the third selected, index 2 + 1 = 3 and 3 % 3 = 0 picks the first again. A
	 * selection not in the list restarts at the first.
	 */
	private void selectWaypointUnderTap(int x, int y) {
		ArrayList<Waypoint> waypointsUnderTap = spriteWithEditedWaypoints.getWaypointsAtPixel(x,y);
		if (waypointsUnderTap.size()==0) {
			selectedWaypoint = null;
		} else if (selectedWaypoint == null){
			selectedWaypoint = waypointsUnderTap.get(0);
		} else { // pick next waypoint after the one currently selected
			int selectedIndex = waypointsUnderTap.indexOf(selectedWaypoint);
			if (-1 == selectedIndex)
				selectedWaypoint = waypointsUnderTap.get(0);
			else {
				selectedIndex++;
				selectedIndex %= waypointsUnderTap.size();
				selectedWaypoint = waypointsUnderTap.get(selectedIndex);
			}
		}
		
	}
	
	@Override
	public void onDeviceTilted(float fAngleX, float fAngleY) { } // no tilt compensation for editor

	@Override
	public void render(Canvas canvas)
	{
	    synchronized(this) {
                // Size is refreshed from each canvas before drawing, because getScreenshot and the
                // zoomed view draw onto canvases of other sizes.
                world.updateSize(canvas);
                doRender(canvas, true);
	    } // synchronized(this)
	}
	
	/**
	 * Draws the world layers, then the current mode's overlay. bRenderButtons is false for the
	 * zoomed view, so buttons and the bin appear only in the unscaled view, where their rects line
	 * up with touch coordinates.
	 */
	private void doRender(Canvas canvas, boolean bRenderButtons) {
		if (canvas != null) {
                        world.render(canvas, true, false);
                        world.updateBorder();
                        world.renderOutsideWorld(canvas, false);
                        world.renderBorder(canvas);
                        world.renderMovementPaths(canvas);
                        world.renderGoodieEffects(canvas);
                        world.renderAreaEffectorEffects(canvas);
			
			// Render Waypoint mode UI?
	    if (bIsEditingWaypoints) {
	    	if (spriteWithEditedWaypoints != null) {
	    		// Draw backdrop
	    		canvas.drawRect(spriteWithEditedWaypoints.getRectOnScreen(), paintEditSpriteMovement);
	    		// The selected waypoint is passed in so it is drawn distinct from the others.
	    		spriteWithEditedWaypoints.renderMovementPattern(canvas, selectedWaypoint, true, world.nColorBG);


                    if (bRenderButtons) {
                        canvas.drawBitmap(Bitmaps.bmpButton_60_40, rectLoop.left, rectLoop.top, Bitmaps.paint);
                        // The loop button's label shows the current loop state, which a tap on
                        // rectLoop toggles.
                        String sIsLoop = resources.getString(spriteWithEditedWaypoints.getMovementPattern().isLoop ? R.string.STR_MOVEMENT_PATH_LOOP : R.string.STR_MOVEMENT_PATH_NO_LOOP);
                        canvas.drawText(sIsLoop, 5 + rectLoop.left, nBtnHeight/2 + rectLoop.top, paintText);

                        canvas.drawBitmap(Bitmaps.bmpButton_60_40, rectAddWaypoint.left, rectAddWaypoint.top, Bitmaps.paint);
                        canvas.drawText( resources.getString(R.string.STR_START_ADDING_WAYPOINTS), 5 + rectAddWaypoint.left, nBtnHeight / 2 + rectAddWaypoint.top, paintText);

                        if (selectedWaypoint != null) {
                            canvas.drawBitmap(Bitmaps.bmpButton_60_40, rectDeleteWaypoint.left, rectDeleteWaypoint.top, Bitmaps.paint);
                            canvas.drawText( resources.getString(R.string.STR_DELETE_WAYPOINT), 5 + rectDeleteWaypoint.left, nBtnHeight / 2 + rectDeleteWaypoint.top, paintText);
                            canvas.drawBitmap(Bitmaps.bmpButton_60_40, rectWaypointSpeedPlus.left, rectWaypointSpeedPlus.top, Bitmaps.paint);
                            canvas.drawText( resources.getString(R.string.STR_WAYPOINT_SPEED_PLUS), 5 + rectWaypointSpeedPlus.left, nBtnHeight / 2 + rectWaypointSpeedPlus.top, paintText);
                            canvas.drawBitmap(Bitmaps.bmpButton_60_40, rectWaypointSpeedMinus.left, rectWaypointSpeedMinus.top, Bitmaps.paint);
                            canvas.drawText( resources.getString(R.string.STR_WAYPOINT_SPEED_MINUS), 5 + rectWaypointSpeedMinus.left, nBtnHeight / 2 + rectWaypointSpeedMinus.top, paintText);
                        }
                    }
            }
	    	
	    } else { // Render Objects Editing Mode UI

			// Draw cursor
			if (draggedSprite == null)
				canvas.drawBitmap(Bitmaps.bmpBrackets, nLastX-Bitmaps.bmpBrackets.getWidth()/2, nLastY-Bitmaps.bmpBrackets.getHeight()/2, Bitmaps.paint);

			// dragged sprite?
			if (draggedSprite != null) {
				draggedSprite.renderBindingRect(canvas, paintSprite);
				if (bRenderButtons)
                    canvas.drawBitmap(Bitmaps.bmpDeleteSprite, rectRecycleBin.left, rectRecycleBin.top, Bitmaps.paint);
			}
			
		}
	    
		// Marks that a real canvas has been drawn, letting update centre the camera.
		bIsScreenSizeKnown = true;
		} // != null

	}
		
	@Override
	public void update(long nMsecSinceLastUpdate)
	{
		// Center view on lander when we have a better screen size estimate
		if (bIsScreenSizeKnown && !bHasCenteredCameraOnLander) {
			// Done once per editor; later frames keep whatever camera the user has panned to.
			world.updateCamera();
			bHasCenteredCameraOnLander = true;
		}
	}

	/**
	 * Spawns a sprite of the given class at the last touch point. Screen point plus camera offset
	 * is divided by fGlobalScaling to get world units: camera 200, touch 100 and scaling 2 give
	 * 150. The class is created reflectively, so it needs an accessible no-argument constructor;
	 * any exception during creation or initialisation is printed and nothing is added.
	 */
	public void addSprite(String sSpriteTypeName, Class<? extends Sprite> spriteClass, Class<? extends SpriteType> spriteTypeClass) {
		if (world != null) {
			ResourcesManager r = ResourcesManager.getInstance();
			SpriteType spriteType = (SpriteType) r.getCustomResource(spriteTypeClass, sSpriteTypeName);
			
			final float fScaling = App.fGlobalScaling;
			int nPosX = Sprite.nCameraX + nLastX;
			int nPosY = Sprite.nCameraY + nLastY;
			Point2D pivotWorldPos = new Point2D(nPosX / fScaling, nPosY / fScaling);
			Sprite sprite = null;
			
			// Spawn instance of specified Sprite subclass
			try {
				sprite = spriteClass.newInstance();
				sprite.initialize(spriteType, pivotWorldPos);
			} 
			catch (Exception e) { if (e!=null) e.printStackTrace(); sprite = null; } 
			
			if (sprite != null) {
				sprite.setPositionInEditor(pivotWorldPos);
				world.addSprite(sprite);
			}
		}
	}

	

	/**
	 * Enters waypoint mode with no sprite picked, so the next DOWN chooses the sprite;
	 * stopEditingWaypoints clears the same state when leaving.
	 */
	public void startEditingWaypoints() {

	    synchronized(this) {
		bIsEditingWaypoints = true;
		spriteWithEditedWaypoints = null;
		selectedWaypoint = null;
	    }
	}
	public void stopEditingWaypoints() {
	    synchronized(this) {
		bIsEditingWaypoints = false;
		spriteWithEditedWaypoints = null;
		selectedWaypoint = null;
	    }
	}
	/**
	 * Places a new waypoint 100 units beyond the last one, continuing the direction from the
	 * second-to-last waypoint to the last. Example: (0,0) then (30,40) gives a direction of length
	 * 50, scaled to (60,80), so the new point is (90,120). With fewer than two waypoints the
	 * direction is along x, starting from the last waypoint or, if there is none, from the
	 * sprite's pivot.
	 */
	private void addNewWaypointAndSelectIt()
	{
		// Get the vector going over the last two waypoints
		Point2D preLastPos = spriteWithEditedWaypoints.getPreLastWaypointPos();
		Point2D lastPos = spriteWithEditedWaypoints.getLastWaypointPos();
		Vector2D dir = new Vector2D();
		if (preLastPos!=null && lastPos!=null)
			Point2D.subtract(lastPos, preLastPos, dir);
		else
			dir.x = 100;

		// Scale vector to be 100 units in length
		dir = dir.scaledToLength(100);
		
		// Add the new direction vector to the position of the last waypoint
		Point2D posToPlaceAt = new Point2D();
		if (lastPos!=null)
			posToPlaceAt = Point2D.add(lastPos, dir);
		else
			posToPlaceAt = Point2D.add(spriteWithEditedWaypoints.getPivotAbsPos(), dir);
			
		
		// The new waypoint is selected so it can be dragged or its speed changed right away.
		selectedWaypoint = spriteWithEditedWaypoints.addWaypointAt( posToPlaceAt, fLastUsedWaypointSpeed );
	}
	
	/**
	 * Draws the whole world into a world-sized bitmap; returns null if the bitmap cannot be
	 * allocated.
	 */
	public Bitmap getScreenshot(boolean bRenderMovementPaths) {
		Bitmap bmpScreenshot = null;
		try {
			bmpScreenshot = Bitmap.createBitmap(world.getWidthInPixels(), world.getHeightInPixels(), Bitmap.Config.ARGB_8888);
		} catch (Throwable e) { return bmpScreenshot; }
		Canvas canvas = new Canvas(bmpScreenshot);
		
		synchronized (this) {
			// Render screenshot at 1x zoom offscreen
			world.updateSize(canvas);
			// The camera is moved to the origin so the world-sized bitmap shows the whole world,
			// and back afterwards.
			int nCameraX = Sprite.nCameraX, nCameraY = Sprite.nCameraY;
			Sprite.nCameraX = 0; Sprite.nCameraY = 0;
			world.render(canvas, true, false);
			// Force all sprites to render their movement paths and text
			if (bRenderMovementPaths)
				world.renderMovementPaths(canvas);
			Sprite.nCameraX = nCameraX; Sprite.nCameraY = nCameraY;
			
			// The next doRender sets the flag again after render has refreshed the world size from
			// a screen canvas.
			bIsScreenSizeKnown = false;
		}
		
		return bmpScreenshot;
	}
	
	public World getWorld() {return world;}
	
	/**
	 * Draws the editor magnified by fZoom around the last touch point, so the area under the
	 * finger stays in place; buttons are left out.
	 */
	public void renderZoomedWorld(Canvas canvas)
	{
	    synchronized(this) {
                canvas.save();
                canvas.scale(fZoom, fZoom, nLastX, nLastY);

                world.updateSize(canvas);
                doRender(canvas, false);
                canvas.restore();
	    } // synchronized(this)
	}


	/**
	 * Zoom steps by 1 within 1 to 4. resetZoom opens a zoomed view at 2, and onZoomClosed returns
	 * to 1 so drags in the normal view are no longer divided down.
	 */
	public void increaseZoom() {
		fZoom = Math.min(fZoom + 1.f, 4.f);		
	}

	public void decreaseZoom() {
		fZoom = Math.max(fZoom - 1.f, 1.f);		
	}

	public void resetZoom() {
		fZoom =  2.f;		
	}
	public void onZoomClosed() {
		fZoom = 1.f;
	}

	public boolean onTouchEventInZoomedView(MotionEvent event,
			GameView gameView, ZoomedGameView zoomedGameView) {
		
		float touchX = event.getX();
		float touchY = event.getY();
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;

			float dX = touchX - nLastX;
			float dY = touchY - nLastY;
			float zoomedX = nLastX + dX / fZoom;
			float zoomedY = nLastY + dY / fZoom;

    	return false; // false = don't swallow the event
	}

	/**
	 * Only one listener is kept; setting null silences all callbacks, because every call site
	 * checks for null.
	 */
	public void setEventsListener(EditorEventsListener listener) {
		this.editorEventsListener = listener;
	}

	
}
