package com.cymeza.monkeyufo.engine;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.cymeza.monkeyufo.App;
import com.cymeza.monkeyufo.engine.physics.Collidable;
import com.cymeza.monkeyufo.engine.physics.Movable;
import com.cymeza.monkeyufo.engine.physics.Point2D;
import com.cymeza.monkeyufo.engine.physics.Vector2D;

import java.util.ArrayList;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

/**
 * Class representing a general 2D sprite that moves and is animated.
 *
 * Only constructed by its subclasses.
 */
abstract public class Sprite implements XMLSerializable, Collidable, Movable {

    /** Counter used to give each sprite a default name */
    static private int nSpritesCounter = 0;
    /** Name of sprite as specified in the level's .xml file. For identification purposes only. */
    protected String sName;
    /** Whether sName came from a name attribute, which serialize then writes back. */
    private boolean bHasNameAttribute;

    /* Sprite position and rectangles handling */

    public static int nCameraX; /* Global to all levels and all sprites, so static */
    public static int nCameraY; /* Global to all levels and all sprites, so static */
    protected Rect screenRect;
    protected Rect rectDst;
    protected Rect rectSrc;
    protected Point2D pivotAbsPos;

    /* Sprite type and animation handling */

    /** Paint used to draw sprites. */
    public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Current state in the animation of the sprite. As in, "which animation to use", not "which frame within the animation to draw". */
    protected int nState;
    /** Pointer to current animation of the sprite */
    protected Animation curAnimation;
    /** Currently displayed frame within the current animation of the sprite */
    protected int nCurFrame;
    /** Milliseconds for which the current frame of the current animation has already been displayed */
    long nMsecCurFrameAlreadyDisplayed;
    /** Pointer to static sprite type, shared by all instances of this sprite */
    protected SpriteType type;
    /** Pointer to movement pattern, if the sprite has one */
    protected MovementPattern movementPattern;

    /**
     * Protected constructor - sprites of this class can only be constructed by its subclasses.
     */
    protected Sprite() {
        // The counter is shared by every subclass, so default names run "Sprite 1", "Sprite 2",
        // and so on across all sprite kinds.
        this.sName = "Sprite " + (++nSpritesCounter);

        this.screenRect = new Rect();
        this.rectDst = new Rect();
        this.rectSrc = new Rect();
        this.pivotAbsPos = new Point2D();
    }

    /**
     * Override that enables collision detection for sprite instances.
     *
     * @param o
     * @return
     */
    @Override
    public boolean isCollidingWith(Collidable o) {
        assert(o != null);

        // Only Sprite instances can be compared; any other Collidable fails this cast.
        Sprite sprite2 = (Sprite)o;

        /* First check if bounding rectangles intersect.
         * This can quickly rule out the more costly pixel-by-pixel collision detection that follows.
         */
        int nIntersectionLeft = Math.max(screenRect.left, sprite2.screenRect.left);
        int nIntersectionRight = Math.min(screenRect.right, sprite2.screenRect.right);
        if (nIntersectionLeft < nIntersectionRight) {
            int nIntersectionTop = Math.max(screenRect.top, sprite2.screenRect.top);
            int nIntersectionBottom = Math.min(screenRect.bottom, sprite2.screenRect.bottom);
            if (nIntersectionTop < nIntersectionBottom) {

                // The pixel test uses the bitmaps of each sprite's current frame. Both screenRects
                // are untranslated world-pixel rects, so the camera position does not affect the
                // result.
                Bitmap bitmap1 = curAnimation.getFrames()[nCurFrame];
                Bitmap bitmap2 = sprite2.curAnimation.getFrames()[sprite2.nCurFrame];
                if (!bitmap1.hasAlpha() && !bitmap2.hasAlpha()) {
                    return true; //if no transparency in sprites, and bounding rects collide, declare it a full collision
                }

                /* For the collision check, first determine the part that's inside the bounding rectangles of both sprites. */

                /* Coordinates local to bitmaps of first animation frames */
                int nX1 = nIntersectionLeft - screenRect.left;
                // nX1/nY1 index into bitmap1 and nX2/nY2 into bitmap2: each is the overlap's
                // top-left corner relative to that sprite's own screenRect. The overlap has the
                // same size in both.
                int nX2 = nIntersectionLeft - sprite2.screenRect.left;
                int nX1End = nX1 + (nIntersectionRight-nIntersectionLeft);
                int nY1 = nIntersectionTop - screenRect.top;
                int nY2 = nIntersectionTop - sprite2.screenRect.top;
                int nY1End = nY1 + (nIntersectionBottom-nIntersectionTop);

                /* Pixel colors keep their last read values if reading a pixel fails */
                int nPixelColor1 = 0;
                int nPixelColor2 = 0;

                /* Now go over all pixels in the so-far not-disproved collision, but test for collision in this inner rectangle */
                for (int nY1Cur = nY1, nY2Cur = nY2;
                     nY1Cur < nY1End; /* no need to check for y1cur<endy1 && y2cur<endy2, as the two rectangles are asserted to be same size */
                     ++nY1Cur, ++nY2Cur) {

                    for (int nX1Cur = nX1, nX2Cur = nX2;
                         nX1Cur < nX1End; /* no need to check for x1cur<endx1 && x2cur<endx2, as the two rectangles are asserted to be same size */
                         ++nX1Cur, ++nX2Cur) {

                        /* As soon as we encounter two pixels in the same location
                         * such that they're both >50% opaque, there's collision.
                         */
                        try {
                            nPixelColor1 = bitmap1.getPixel(nX1Cur, nY1Cur);
                            nPixelColor2 = bitmap2.getPixel(nX2Cur, nY2Cur);
                        } catch(Exception e) {
                            Log.w("Sprite.isCollidingWith", e.getMessage());
                        }
                        // Bits 24 to 31 of an ARGB color hold alpha. The mask strips the sign
                        // extension of the right shift.
                        int nPixel1Alpha = (nPixelColor1 >> 24) & 0xff;
                        int nPixel2Alpha = (nPixelColor2 >> 24) & 0xff;
                        // Both pixels must be at least half opaque (alpha 128 to 255).
                        // isPixelInside() counts any nonzero alpha instead.
                        if (nPixel1Alpha >= 128 && nPixel2Alpha >= 128) {
                            return true;
                        }
                    }
                }

                /* If we got here, intersection between both sprites can be found only in transparent pixels, so no collision. */
                return false;
            }
        }

        /* If we got here, bounding rectangles of the two sprites don't intersect, so no collision. */
        return false;
    }

    /**
     * Translate and set current frame, based on elapsed msec since last update.
     *
     * @param nMsecSinceLastUpdate Amount of virtual time elapsed since the last sprite update
     */
    public void update(long nMsecSinceLastUpdate) {
        // The subclass check runs first; a sprite without a pattern never moves here.
        if (this.isMovementAlongWaypointsAllowedNow() && movementPattern != null) {
            updateMovementAlongWaypoints();
        }

        if (curAnimation != null) {
            updateCurrentAnimation(nMsecSinceLastUpdate);
        }
    }

    /**
     * Subroutine called as part of update() to update movement along waypoints, if appropriate.
     */
    private void updateMovementAlongWaypoints() {
        /* Update sprite position */
        if (movementPattern.nCurWaypointIndex != -1 &&
            --movementPattern.nUpdatesTillWaypointReached > 0) {
            // The counter is pre-decremented, so after being set to N the sprite translates on N-1
            // updates and the Nth update snaps onto the waypoint. With N = 25 it covers 96 of the
            // 100 units by velocity and the last step by the snap.
            translate(movementPattern.velocity);
        } else {
            // An index of -1 means no waypoint has been targeted yet, so there is nothing to snap
            // to and the first target is set up right away.
            if (movementPattern.nCurWaypointIndex != -1) {
                /* We just reached the target waypoint. Align precisely with it, to avoid divergence. */
                setPosition(movementPattern.waypoints.get(movementPattern.nCurWaypointIndex).pos);
            }

            movementPattern.nCurWaypointIndex++;
            if (movementPattern.nCurWaypointIndex >= movementPattern.waypoints.size()) {
                if (movementPattern.isLoop) {
                    movementPattern.nCurWaypointIndex = 0;
                } else {
                    // A non-looping pattern keeps targeting its last waypoint, so every later
                    // update lands here again and re-snaps the sprite onto it.
                    movementPattern.nCurWaypointIndex = movementPattern.waypoints.size()-1;
                }
            }

            Waypoint waypoint = movementPattern.waypoints.get(movementPattern.nCurWaypointIndex);
            if (waypoint.fSpeed == Float.POSITIVE_INFINITY) {
                /* Teleport immediately to the next waypoint */
                setPosition(waypoint.pos);
                // Zero makes the next update's pre-decrement fail at once, so after a teleport the
                // following update already advances to the next waypoint.
                movementPattern.nUpdatesTillWaypointReached = 0;
            } else {
                /* Prepare to move towards the next waypoint */
                float fDistToWaypoint = waypoint.pos.euclidianDistFrom(pivotAbsPos);
                // Speed is world units per update call, not per millisecond, so waypoint movement
                // ignores nMsecSinceLastUpdate. Example: distance 100 at speed 4 gives 25 updates,
                // and velocity is one 25th of the offset.
                movementPattern.nUpdatesTillWaypointReached = (int) (fDistToWaypoint / waypoint.fSpeed);
                Point2D.subtract(waypoint.pos, pivotAbsPos, movementPattern.velocity);
                // Velocity is the whole offset to the target divided by the update count, so that
                // many steps reach the target.
                movementPattern.velocity.scale(1.0f / movementPattern.nUpdatesTillWaypointReached);
            }
        }
    }

    /**
     * Update current animation frame, based on time elapsed since last sprite update.
     *
     * @param nMsecSinceLastUpdate Amount of virtual time elapsed since the last sprite update
     */
    private void updateCurrentAnimation(long nMsecSinceLastUpdate) {
        /* Update animation frame (if appropriate) */
        long nCurFrameDuration = curAnimation.nFrameDuration[nCurFrame];
        nMsecCurFrameAlreadyDisplayed += nMsecSinceLastUpdate;
        // At most one frame is advanced per update, and the overshoot carries into the next frame.
        // Example: duration 100, already 90, plus 30 gives 120, so the frame advances and 20
        // carries over. The strict comparison means a frame stays shown while exactly at its
        // duration.
        if (nMsecCurFrameAlreadyDisplayed > nCurFrameDuration) {
            nCurFrame++;
            nMsecCurFrameAlreadyDisplayed -= nCurFrameDuration;
        }
        if (nCurFrame >= curAnimation.nNumFrames) {
            if (curAnimation.bIsLooping) {
                // The frame only ever grows by one, so for a looping animation this wraps to 0.
                nCurFrame %= curAnimation.nNumFrames;
            } else {
                // A non-looping animation restarts at frame 0 unless onAnimationComplete()
                // switches state.
                nCurFrame = 0;
                onAnimationComplete();
            }
        }
    }

    /**
     * Returns whether movement along waypoints is allowed when the sprite's update() function is called.
     *
     * Default implementation always returns true.
     * Override this method in subclasses that may want to selectively disallow movement along waypoints.
     *
     * @return True if update() should move the sprite along any waypoints it may have.
     */
    protected boolean isMovementAlongWaypointsAllowedNow() {
        /* Default implementation. */
        return true;
    }

    /**
     * Draw the current sprite frame to canvas, if it is inside the viewport.
     * @param canvas Render each frame of the animation to canvas.
     */
    public void render(Canvas canvas) {
        if (canvas == null) return; //don't draw if no canvas!
        // rectDst is refreshed on every render call, even when nothing is drawn.
        // getRectOnScreen(), isPixelInside() and the editor waypoint code all read the rect from
        // the last render or renderBindingRect call.
        rectDst.left = screenRect.left - Sprite.nCameraX;
        rectDst.top = screenRect.top - Sprite.nCameraY;
        rectDst.right = rectDst.left + this.getWidthInPixels();
        rectDst.bottom = rectDst.top + this.getHeightInPixels();

        /* Only draw if at least one pixel is inside the viewport */
        if (rectDst.left < canvas.getWidth() && rectDst.right >= 0 &&
            rectDst.top < canvas.getHeight() && rectDst.bottom >= 0) {
            // The test passes when right or bottom is exactly 0, so a sprite just touching the top
            // or left edge is still drawn.
            this.doRender(canvas);
        }
    }

    /**
     * Draw sprite's binding rectangle, translated to current viewport position.
     * Useful for collision profiling.
     * @param canvas Render each frame of the animation to canvas.
     * @param paint Use this paint for drawing the binding rectangle.
     */
    public void renderBindingRect(Canvas canvas, Paint paint) {
        if (canvas == null) return; //don't draw if no canvas!
        rectDst.left = screenRect.left - Sprite.nCameraX;
        rectDst.top = screenRect.top - Sprite.nCameraY;
        rectDst.right = rectDst.left + this.getWidthInPixels();
        rectDst.bottom = rectDst.top + this.getHeightInPixels();
        canvas.drawRect(rectDst, paint);
    }

    /**
     * Subroutine that contains the actual drawing of the sprite frame to canvas.
     * @param canvas Render each frame of the animation to canvas
     */
    final protected void doRender(Canvas canvas) {
        if (canvas == null) return; //don't draw if no canvas!

        /* Draw current frame of the current animation and then quit. */
        rectSrc.left = 0;
        // The source is the whole current frame and rectDst has the frame's size, so the bitmap is
        // drawn unscaled.
        rectSrc.right = this.getWidthInPixels();
        rectSrc.top = 0;
        rectSrc.bottom = this.getHeightInPixels();
        canvas.drawBitmap(curAnimation.getFrames()[nCurFrame], rectSrc, rectDst, Sprite.paint);
    }

    /**
     * Set current state of sprite (e.g. STAND_LEFT, DUCK_LEFT, etc).
     * @param nState New sprite state.
     */
    public void setState(int nState) {
        // Setting the same state again returns early, so the running animation is not restarted
        // from frame 0.
        if (this.nState == nState) return;

        nCurFrame = 0;
        this.nState = nState;
        curAnimation = type.animations[this.nState];
        // The new animation's frame may have a different size, so screenRect's right and bottom
        // must be recomputed.
        updatePos();
    }

    /**
     * Get sprite state.
     * @return Sprite state, as passed to setState().
     */
    public int getState() {
        return nState;
    }

    /**
     * Called when animation #nState (as previously set by setState()) has completed a passing of frames through it, when it is not looping.
     * Default implementation does nothing. Override for customizations.
     */
    protected void onAnimationComplete()
    {
    }

    /**
     * Move sprite by a desired dx and dy.
     *
     * Overridden translate() from Movable interface
     *
     * @param dist Distance by which to move the sprite
     */
    @Override
    public void translate(Vector2D dist) {
        pivotAbsPos.translate(dist);
        updatePos();
    }

    /**
     * Set sprite to a new location.
     *
     * Overridden setPosition() from the Movable interface.
     *
     * @param newPos New location of sprite
     */
    @Override
    public void setPosition(Point2D newPos) {
        this.pivotAbsPos.setPosition(newPos);
        updatePos();
    }

    /**
     * Set sprite to a new location, only for use within the level editor.
     *
     * Subclasses can override this method if they want to align the desired position in the editor with grids, etc.
     * Default implementation does the equivalent of setPosition(), no alignment or anything.
     *
     * @param newPos
     */
    public void setPositionInEditor(Point2D newPos) {
        setPosition(newPos);
    }

    /**
     * Translate sprite, only for use within the level editor.
     *
     * @param dist Distance by which to move the sprite
     */
    final public void translateInEditor(Vector2D dist) {
        pivotAbsPos.translate(dist);
        // The argument is the sprite's own pivot object, so an override that keeps or edits it
        // changes the sprite's position directly.
        setPositionInEditor(pivotAbsPos);
    }

    /**
     * Returns the live pivot. Changing it directly leaves screenRect stale until the next
     * translate, setPosition or setState.
     */
    public Point2D getPivotAbsPos() {
        return pivotAbsPos;
    }

    /**
     * Get sprite width in absolute world coordinates, i.e. before multiplying by the global scaling factor.
     * @return
     */
    public float getAbsWidth() {
        return this.getWidthInPixels() / App.fGlobalScaling;
    }

    /**
     * Get sprite height in absolute world coordinates, i.e. before multiplying by the global scaling factor.
     * @return
     */
    public float getAbsHeight() {
        return this.getHeightInPixels() / App.fGlobalScaling;
    }

    /**
     * Get sprite center in absolute world coordinates, i.e. before multiplying by the global scaling factor.
     * @return Point2D containing the absolute world position of the sprite's center point
     */
    public Point2D getCenterAbsPos() {
        // A new Point2D on each call, so callers may change it freely.
        return new Point2D(pivotAbsPos.x + (0.5f * getAbsWidth()), pivotAbsPos.y + (0.5f * getAbsHeight()));
    }

    /**
     * Update sprite's screen rect, after some translation has happened.
     */
    protected void updatePos() {
        // Pixel position is rounded to nearest. Example: x 10.3 at scaling 2 is 20.6, which
        // becomes pixel 21.
        screenRect.left = Math.round(pivotAbsPos.x * App.fGlobalScaling);
        screenRect.top = Math.round(pivotAbsPos.y * App.fGlobalScaling);
        screenRect.right = screenRect.left + this.getWidthInPixels();
        screenRect.bottom = screenRect.top + this.getHeightInPixels();
    }

    /**
     * Get sprite's binding rectangle, as it is instantiated on screen with no camera movement.
     *
     * @return Sprite's binding rectangle on screen
     */
    public Rect getUntranslatedRectOnScreen() {
        // Returns the live rect that updatePos() rewrites, not a snapshot.
        return screenRect;
    }

    /**
     * Get sprite width based on its current rendered frame.
     *
     * @return Width in pixels
     */
    public int getWidthInPixels() {
        return curAnimation.getFrames()[nCurFrame].getWidth();
    }

    /**
     * Get sprite height based on its current rendered frame.
     *
     * @return Height in pixels
     */
    public int getHeightInPixels() {
        return curAnimation.getFrames()[nCurFrame].getHeight();
    }

    /**
     * Get sprite's binding rectangle, as it is instantiated on screen at current camera location and zoom.
     * @return Sprite's binding rectangle on screen
     */
    public Rect getRectOnScreen() {
        return rectDst;
    }

    /**
     * Is the given pixel within this sprite. Calculation based on position of sprite drawn at current location and zoom of screen.
     * @param nPixelX Pixel's x coordinate
     * @param nPixelY Pixel's y coordinate
     * @return True if pixel is within sprite on screen. If sprite has no transparent pixels, true if pixel is within sprite's bounding rectangle.
     */
    public boolean isPixelInside(int nPixelX, int nPixelY) {
        /* First check with whole sprite's bounding rectangle, to rule out ones not in rectangle even without taking transparency into account */
        if (nPixelX < rectDst.left || nPixelX >= rectDst.right) return false;
        if (nPixelY < rectDst.top || nPixelY >= rectDst.bottom) return false;

        /* In case sprite has no transparency, the in-bounding-rectangle result alone is definitive */
        if (!curAnimation.getFrames()[nCurFrame].hasAlpha()) return true;

        /* Get pixel color within sprite, based on sprite positioning within screen and sprite's rendered bitmap */
        int nPixelInSpriteX = nPixelX - rectDst.left;
        int nPixelInSpriteY = nPixelY - rectDst.top;
        int nPixelColor = curAnimation.getFrames()[nCurFrame].getPixel(nPixelInSpriteX, nPixelInSpriteY);
        // Clearing the low 24 bits leaves only the alpha byte in place, so this is nonzero exactly
        // when alpha is nonzero.
        int nPixelAlpha = nPixelColor & ~0xffffff;

        /* So long as pixel is not fully transparent, this means pixel is within sprite */
        return (nPixelAlpha != 0);
    }

    /**
     * Prepare sprite for use, __for use within editor only__.
     *
     * Must be called before setting absolute position etc.
     *
     * @param type
     * @param pivotWorldPos
     */
    public void initialize(SpriteType type, Point2D pivotWorldPos) {
        this.type = type;
        type.registerInstance();
        this.nState = type.getDefaultState();
        this.curAnimation = type.animations[this.nState];
        this.nCurFrame = 0;

        // Position must come after curAnimation is set, because updatePos() reads the current
        // frame's size.
        setPosition(pivotWorldPos);
    }

    /**
     * Prepare sprite for use, in response to a 'deserialize' signal from XML parser.
     *
     * Must be called BEFORE setting absolute position etc.
     *
     * @param atts XML attributes of the parsed tag for this sprite
     */
    @Override
    public void initialize(Attributes atts) {
        ResourcesManager r = ResourcesManager.getInstance();
        String sNameAttributeValue = atts.getValue("name");
        // Without a name attribute the sprite keeps its counter-based default name.
        if (sNameAttributeValue != null) {
            sName = sNameAttributeValue;
            bHasNameAttribute = true;
        }

        /* Initialize this.type */
        String sSpriteTypeName = Utils.getAttribute(atts, "type", this.getName(), this.getName());
        // The type is looked up first by name; the alias scan below only runs when that lookup
        // fails.
        this.type = (SpriteType) r.getCustomResource(this.getSpriteTypeClass(), sSpriteTypeName);

        // If sprite type referenced via alias, it won't be found in the tree.
        // In such case, go over all types of this sprite type, to find it by alias.
        if (this.type == null) {
            // The first type whose alias matches wins, and a null alias never matches.
            TreeMap<String, XMLSerializable> allSpriteTypesOfClass = r.getResourcesOfType(this.getSpriteTypeClass());
            for (XMLSerializable st : allSpriteTypesOfClass.values()) {
                SpriteType spriteType = (SpriteType)st;
                String spriteTypeAlias = spriteType.getAlias();
                if (spriteTypeAlias != null && spriteTypeAlias.equals(sSpriteTypeName)) {
                    this.type = spriteType;
                    break;
                }
            }
        }

        // If still not initialized, that means caller didn't have the sprite type initialized yet
        if (this.type == null) {
            // Unlike a missing alias, an unknown type is fatal here, so types must be loaded
            // before any sprite that refers to them.
            throw new RuntimeException("Sprite type '" + sSpriteTypeName + "' for " + this.getClass().getName() + " not initialized! Make sure type is loaded before super.initialized() is called");
        }

        // Each registration is balanced by unregisterInstance() in finalize().
        this.type.registerInstance();
        this.nState = this.type.getDefaultState();
        this.curAnimation = this.type.animations[this.nState];
        this.nCurFrame = 0;

        /* Use x,y attributes to set new absolute world position to sprite */
        float x = Float.valueOf(Utils.getAttribute(atts, "x", this.getName(), this.getName()));
        // Float.valueOf throws NumberFormatException on non-numeric x or y text.
        float y = Float.valueOf(Utils.getAttribute(atts, "y", this.getName(), this.getName()));
        // Placed last for the same reason as in the editor initializer: updatePos() needs
        // curAnimation.
        setPosition(new Point2D(x, y));
    }


    /**
     * Called when a new child XML element of the currently parsed XML element is started.
     *
     * @param sName
     * @param atts
     */
    @Override
    public void onXMLElementStarted(String sName, Attributes atts) {
        if (sName.equals("movement_pattern")) {
            if (movementPattern != null) {
                // A sprite may hold at most one movement_pattern.
                throw new RuntimeException("Duplicate tag 'movement_pattern' in sprite " + getName());
            }
            movementPattern = new MovementPattern();

            // Prepare movement pattern for looping...
            String sIsLoop = atts.getValue("is_loop");
            if (sIsLoop != null) {
                // Boolean.valueOf yields true only for "true", ignoring case; any other value
                // means no loop. A missing attribute means loop.
                movementPattern.isLoop = Boolean.valueOf(sIsLoop);
            } else {
                movementPattern.isLoop = true;
            }
        }
        else {
            // Any tag other than movement_pattern must come after one. Unknown tags inside a
            // pattern pass here but are rejected when they close.
            if (movementPattern == null) {
                throw new RuntimeException("Unrecognized tag '" + sName + "' inside sprite " + getName());
            }

            if (sName.equals("waypoint")) {
                // parsedWaypoint is set while a waypoint tag is open, so a second opening tag
                // before its close counts as nesting.
                if (movementPattern.parsedWaypoint != null) {
                    throw new RuntimeException("Unexpected nested 'waypoint' tag in sprite " + getName());
                }
                Waypoint waypoint = new Waypoint();

                float x = Float.valueOf(Utils.getAttribute(atts, "x", getName(), getName()));
                float y = Float.valueOf(Utils.getAttribute(atts, "y", getName(), getName()));
                waypoint.pos = new Point2D(x, y);

                String sSpeed = Utils.getAttribute(atts, "speed", getName(), getName());
                // "instant" is stored as positive infinity, which update() treats as a teleport
                // and serialize() writes back as "instant".
                if (sSpeed.equals("instant")) {
                    waypoint.fSpeed = Float.POSITIVE_INFINITY;
                } else {
                    waypoint.fSpeed = Float.valueOf(sSpeed);
                }

                movementPattern.waypoints.add(waypoint);
                movementPattern.parsedWaypoint = waypoint;
            }
        }
    }

    /**
     * Called when an XML element is ended in the XML stream.
     *
     * Mostly used for resetting anything which assumed a specific child tag's presence.
     */
    @Override
    public void onXMLElementEnded(String sName) {
        if (sName.equals("movement_pattern")) {
            if (movementPattern == null) {
                throw new RuntimeException("Unexpected closing tag 'movement_pattern' in sprite " + getName());
            }
        }
        else if (sName.equals("waypoint")) {
            if (movementPattern == null || movementPattern.parsedWaypoint == null) {
                throw new RuntimeException("Unexpected closing tag 'waypoint' in sprite " + getName());
            }
            // Clearing this lets the next waypoint tag open.
            movementPattern.parsedWaypoint = null;
        }
        else {
            // Only movement_pattern and waypoint may close inside a sprite.
            throw new RuntimeException("Unrecognized closing tag '" + sName + "' in sprite " + getName());
        }
    }

    /**
     * Do any sanity checks on the correctness of this sprite's children, if any.
     */
    @Override
    public void verifyContents() {
        /* If movement pattern exists but is empty, simply eliminate it. */
        if (movementPattern != null && movementPattern.waypoints.isEmpty()) {
            // Without this, update() would call get() on an empty waypoint list and throw
            // IndexOutOfBoundsException.
            movementPattern = null;
        }
    }

    /**
     *  Get value of name attribute
     * @return Value in name attribute
     */
    @Override
    public String getName() {
        return sName;
    }

    /**
     * Called when serializing the level to XML.
     * @param xs Serializer to write this sprite's tags to.
     * @throws Exception
     */
    @Override
    public final void serialize(XmlSerializer xs) throws Exception {
        /* Description:
            <sprite type="sky_vertical_scroll_a" x="0" y="0"/>
        */
        xs.startTag(null, this.getTag());
        xs.attribute(null, "type", type.sName);
        if (bHasNameAttribute)
            xs.attribute(null, "name", sName);
        // Coordinates are cast to int, which truncates toward zero, so fractions are lost on
        // reload. Example: 12.7 becomes 12 and -3.5 becomes -3.
        xs.attribute(null, "x", "" + (int) pivotAbsPos.x);
        xs.attribute(null, "y", "" + (int) pivotAbsPos.y);

        // Subclass tags go inside the sprite tag, before any movement_pattern.
        doSerialize(xs);

        if (movementPattern != null) {
            xs.startTag(null, "movement_pattern");
            xs.attribute(null, "is_loop", "" + movementPattern.isLoop);

            for (Waypoint waypoint : movementPattern.waypoints) {
                xs.startTag(null, "waypoint");
                xs.attribute(null, "x", "" + (int) waypoint.pos.x);
                xs.attribute(null, "y", "" + (int) waypoint.pos.y);
                // Finite speeds are written as float text, which the parser reads back with
                // Float.valueOf.
                xs.attribute(null, "speed", waypoint.fSpeed == Float.POSITIVE_INFINITY ? "instant" : "" + waypoint.fSpeed);
                xs.endTag(null, "waypoint");
            }

            xs.endTag(null, "movement_pattern");
        }

        xs.endTag(null, this.getTag());
    }

    /**
     * To be overridden by subclasses, to write additional tags as part of their sprite serialization.
     *
     * Default implementation does nothing.
     *
     * @param xs
     * @throws Exception
     */
    protected void doSerialize(XmlSerializer xs) throws Exception { }

    /*
        Methods having to do with movement patterns and waypoints, for use within the level editor.
     */

    /**
     * Return pointer to movement pattern, for use within the level editor.
     * @return Null if no movement pattern
     */
    public MovementPattern getMovementPattern() {
        return movementPattern;
    }

    /**
     * The level editor wants to set this sprite's movement pattern.
     * @param pattern New movement pattern of the sprite
     */
    public void setMovementPattern(MovementPattern pattern) {
        movementPattern = pattern;
    }

    /**
     * This initializer runs before the static block below, which relies on it already existing.
     */
    static public Paint paintWaypointLight = new Paint();
    static public Paint paintWaypointDark;
    static public Paint paintSelectedWaypointLight;
    static public Paint paintSelectedWaypointDark;

    static private Paint paintHighlightedWaypointLight;
    static private Paint paintHighlightedWaypointDark;
    static private Paint paintTextWaypointLight;
    static private Paint paintTextWaypointDark;

    /** Minimal size of waypoint rect, in pixels by default */
    static private final int WAYPOINT_RECT_RADIUS = 40;

    /**
     * Some hardcoded paint constants, used for rendering the movement pattern mark for the level editor.
     */
    static {
        paintWaypointLight.setColor(0x99FFFFFF);
        paintWaypointLight.setStrokeWidth(2);
        paintWaypointLight.setStyle(Paint.Style.STROKE);

        paintWaypointDark = new Paint();
        paintWaypointDark.setColor(0x66000000);
        paintWaypointDark.setStrokeWidth(2);
        paintWaypointDark.setStyle(Paint.Style.STROKE);

        paintSelectedWaypointLight = new Paint();
        paintSelectedWaypointLight.setColor(0x99FFFF33);
        paintSelectedWaypointLight.setStrokeWidth(2);
        paintSelectedWaypointLight.setStyle(Paint.Style.STROKE);

        paintSelectedWaypointDark = new Paint();
        paintSelectedWaypointDark.setColor(0x990000FF);
        paintSelectedWaypointDark.setStrokeWidth(2);
        paintSelectedWaypointDark.setStyle(Paint.Style.STROKE);

        paintHighlightedWaypointLight = new Paint();
        paintHighlightedWaypointLight.setColor(0x99FF3333);
        paintHighlightedWaypointLight.setStrokeWidth(2);
        paintHighlightedWaypointLight.setStyle(Paint.Style.STROKE);

        paintHighlightedWaypointDark = new Paint();
        paintHighlightedWaypointDark.setColor(0x99FF0000);
        paintHighlightedWaypointDark.setStrokeWidth(2);
        paintHighlightedWaypointDark.setStyle(Paint.Style.STROKE);

        paintTextWaypointLight = new Paint();
        paintTextWaypointLight.setColor(0x99FFFFFF);
        paintTextWaypointLight.setFakeBoldText(false);

        paintTextWaypointDark = new Paint();
        paintTextWaypointDark.setColor(0x99000000);
        paintTextWaypointDark.setFakeBoldText(false);
    }

    /**
     * Render movement pattern marks for this sprite for the level editor.
     *
     * The code handles us being zoomed-out and thereby having a width below the minimum WAYPOINT_RECT_RADIUS.
     * It also "camera-translates" the drawing coordinates.
     *
     * @param canvas
     * @param highlightedWaypoint
     * @param bIsSelected
     * @param nBgColor
     */
    public void renderMovementPattern(Canvas canvas, Waypoint highlightedWaypoint, boolean bIsSelected, int nBgColor) {
        if (canvas == null) return; //don't draw if no canvas!
        if (movementPattern == null) return;

        // Light marks are used on dark backgrounds, dark marks on light ones.
        boolean bUseLightColors = isColorDark(nBgColor);
        Paint paint;

        if (bIsSelected) {
            paint = bUseLightColors ? paintSelectedWaypointLight : paintSelectedWaypointDark;
        } else {
            paint = bUseLightColors ? paintWaypointLight : paintWaypointDark;
        }

        // rectDst is the rect from the sprite's last render call.
        canvas.drawRect(rectDst, paint);

        ArrayList<Waypoint> waypoints = movementPattern.waypoints;
        final int nNumWaypoints = waypoints.size();

        Paint paintText = bUseLightColors ? paintTextWaypointLight : paintTextWaypointDark;
        // These text paints are static and shared, so the size set here stays on them after this
        // call.
        paintText.setTextSize(12f * App.fGlobalScaling);

        Rect rectWaypoint = new Rect();

        int nWaypointCount = 0;
        for (Waypoint w : waypoints) {
            Paint paintW = paint;
            if (highlightedWaypoint == w) {
                paintW = bUseLightColors ? paintHighlightedWaypointLight : paintHighlightedWaypointDark;
            }

            int nCenterX = (int)(w.pos.x * App.fGlobalScaling) - nCameraX;
            int nCenterY = (int)(w.pos.y * App.fGlobalScaling) - nCameraY;

            rectWaypoint.left = nCenterX;
            rectWaypoint.top = nCenterY;

            // Waypoint boxes start at the waypoint and grow right and down. Each side is the
            // larger of the radius scaled to pixels and the sprite's on-screen size.
            // getWaypointsAtPixel() uses the same box for hit tests.
            rectWaypoint.right = (int)Math.max(WAYPOINT_RECT_RADIUS * App.fGlobalScaling, rectDst.width()) + nCenterX;
            rectWaypoint.bottom = (int)Math.max(WAYPOINT_RECT_RADIUS * App.fGlobalScaling, rectDst.height()) + nCenterY;

            canvas.drawRect(rectWaypoint, paintW);

            /* Draw waypoint text */
            String sWaypointText = "" + (nWaypointCount+1) + "," + (w.fSpeed == Float.POSITIVE_INFINITY ? "teleport" : Math.round(w.fSpeed * 10));
            float textLeft = rectWaypoint.left+2;
            float textBaseline = rectWaypoint.top + 12f * App.fGlobalScaling;
            // The label is the 1-based index plus speed times 10, rounded. Example: the third
            // waypoint at speed 1.25 shows "3,13".
            canvas.drawText(sWaypointText, textLeft, textBaseline, paintText);

            /* Draw a line segment from this waypoint to the next one */
            if (nWaypointCount < (nNumWaypoints-1) || movementPattern.isLoop) {
                // The modulo links the last waypoint back to the first; this only happens for
                // looping patterns.
                Waypoint nextW = waypoints.get((nWaypointCount+1)%nNumWaypoints);
                int nNextCenterX = (int)(nextW.pos.x * App.fGlobalScaling) - nCameraX;
                int nNextCenterY = (int)(nextW.pos.y * App.fGlobalScaling) - nCameraY;

                canvas.drawLine(nCenterX, nCenterY, nNextCenterX, nNextCenterY, paint);
            }

            /* In case this is the first waypoint, also draw a line segment from subject to the this waypoint */
            if (nWaypointCount == 0) {
                float fPosX = pivotAbsPos.x * App.fGlobalScaling - nCameraX;
                float fPosY = pivotAbsPos.y * App.fGlobalScaling - nCameraY;

                // The first waypoint is also joined to the sprite's current pivot.
                canvas.drawLine(nCenterX, nCenterY, fPosX, fPosY, paint);
            }

            nWaypointCount++;
        }

    }

    /**
     * Heuristic to figure out whether we should paint in one color rather than another, based on background color.
     * @param nColor
     * @return
     */
    public static boolean isColorDark(int nColor) {
        int nRed = (nColor >> 16) & 0xff;
        int nGreen = (nColor >> 8) & 0xff;
        int nBlue = nColor & 0xff;

        // The sum of red, green and blue is compared with 382, and alpha is ignored. Example:
        // 0x7F7F7F (sum 381) is dark, 0x808080 (sum 384) is not.
        return (nRed+nGreen+nBlue) < 3*128-2;
    }

    /**
     * A waypoint was added to a pixel location on the map by the user. Insert it into our GameObject's Sprite's waypoints list.
     *
     * @param nPixelX
     * @param nPixelY
     * @param afterWaypoint Newly added waypoint will be inserted in the waypoints list immediately after waypoint 'afterWaypoint'. If not found, new waypoint is inserted at the end.
     * @return Reference to the newly added waypoint.
     */
    public Waypoint insertWaypointAtPixelAfterWaypoint(int nPixelX, int nPixelY, Waypoint afterWaypoint, float fSpeed) {
        Waypoint newWaypoint = new Waypoint();
        newWaypoint.fSpeed = fSpeed;

        /* Calculate the world location of the new waypoint, taking camera movement and scaling into account. */
        newWaypoint.pos = new Point2D(nCameraX + nPixelX, nCameraY + nPixelY);
        // Screen pixel to world. Example: camera 100, pixel 50, scaling 2 gives world 75.
        newWaypoint.pos.scale(1.0f / App.fGlobalScaling);

        if (movementPattern == null) {
            movementPattern = new MovementPattern();
        }

        int nIndexToInsertAt = movementPattern.waypoints.size();
        // A null or absent afterWaypoint makes indexOf return -1, so the new waypoint is appended.
        int nIndexToInsertAfter = movementPattern.waypoints.indexOf(afterWaypoint);
        if (nIndexToInsertAfter != -1) {
            nIndexToInsertAt = nIndexToInsertAfter + 1;
        }
        movementPattern.waypoints.add(nIndexToInsertAt, newWaypoint);

        return newWaypoint;
    }

    /**
     * Return a list of all waypoints that contain a given pixel coordinate.
     * More than one waypoint can contain the same pixel coordinate.
     * @param nPixelX
     * @param nPixelY
     * @return
     */
    public ArrayList<Waypoint> getWaypointsAtPixel(int nPixelX, int nPixelY) {
        ArrayList<Waypoint> result = new ArrayList<Waypoint>();
        if (movementPattern != null) {
            /* Calculate the world location that corresponds to the pixel location, taking camera movement into account. */
            float fWorldX = (nCameraX + nPixelX) / App.fGlobalScaling;
            // The inverse of the mapping in insertWaypointAtPixelAfterWaypoint().
            float fWorldY = (nCameraY + nPixelY) / App.fGlobalScaling;

            for (Waypoint w : movementPattern.waypoints) {
                if (fWorldX >= w.pos.x && fWorldY >= w.pos.y) {
                    float dx = fWorldX - w.pos.x;
                    float dy = fWorldY - w.pos.y;

                    // Distances here are in world units, so the radius is compared unscaled and
                    // the sprite size is divided by the scaling. This matches the boxes drawn in
                    // renderMovementPattern().
                    if ((dx < WAYPOINT_RECT_RADIUS) || (dx < (rectDst.width() / App.fGlobalScaling))) {
                        if ((dy < WAYPOINT_RECT_RADIUS) || (dy < (rectDst.height() / App.fGlobalScaling))) {
                            result.add(w);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Get position of last existing waypoint.
     * @return Null if there are no waypoints
     */
    public Point2D getLastWaypointPos() {
        // Returns the waypoint's own position object, not a copy.
        return ((movementPattern == null || movementPattern.waypoints == null || movementPattern.waypoints.isEmpty()) ?
                null : movementPattern.waypoints.get(movementPattern.waypoints.size()-1).pos);
    }

    /**
     * Get position of waypoint before last existing waypoint.
     * @return Null if there are fewer than two waypoints
     */
    public Point2D getPreLastWaypointPos() {
        return ((movementPattern == null || movementPattern.waypoints == null || movementPattern.waypoints.size()<2) ?
                null : movementPattern.waypoints.get(movementPattern.waypoints.size()-2).pos);
    }

    /**
     * Sprite was added in the editor - now it needs a first waypoint.
     */
    public void initMovementPattern(float fSpeed) {
        if (movementPattern == null) {
            movementPattern = new MovementPattern();
            // Only a sprite with no pattern gets a first waypoint at a new Point2D from its pivot.
            // An existing pattern is left untouched.
            addWaypointAt(new Point2D(pivotAbsPos), fSpeed);
        }
     }

    public Waypoint addWaypointAt(Point2D pos, float fSpeed) {
        if (movementPattern == null) {
            movementPattern = new MovementPattern();
        }

        Waypoint waypoint = new Waypoint();
        // The given point is stored as it is, so later changes to it move the waypoint.
        waypoint.pos = pos;
        waypoint.fSpeed = fSpeed;
        movementPattern.waypoints.add(waypoint);
        return waypoint;
    }

    /**
     * Delete a waypoint from the list of waypoints.
     * @param waypoint
     */
    public void deleteWaypoint(Waypoint waypoint) {
        if (movementPattern != null) {
            movementPattern.waypoints.remove(waypoint);
        }
    }

    /**
     * When deleting sprite instance, no longer consider it an instance of type...
     */
    @Override
    public void finalize() {
        if (type != null) {
            // A sprite that was never initialized has no type and registered nothing.
            type.unregisterInstance();
        }
    }

    public SpriteType getType() {
        return type;
    }

    public String getTooltip(Resources r) {
        return type.getTooltip(r);
    }

    protected abstract Class<? extends SpriteType> getSpriteTypeClass();

    protected abstract String getTag();
}
