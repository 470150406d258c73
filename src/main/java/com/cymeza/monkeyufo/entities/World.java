package com.cymeza.monkeyufo.entities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.cymeza.monkeyufo.App;
import com.cymeza.monkeyufo.Bitmaps;
import com.cymeza.monkeyufo.SFX;
import com.cymeza.monkeyufo.engine.GameAudio;
import com.cymeza.monkeyufo.engine.ResourcesManager;
import com.cymeza.monkeyufo.engine.Sprite;
import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.engine.XMLSerializable;
import com.cymeza.monkeyufo.engine.physics.Point2D;
import com.cymeza.monkeyufo.engine.physics.Vector2D;
import com.cymeza.monkeyufo.logic.Constants;
import com.cymeza.monkeyufo.logic.FloatingScores;
import com.cymeza.monkeyufo.logic.Game;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

/**
 * The level! Contains everything required to display a level (lander, goodies,
 * obstacles etc) and collision resolver
 */
public class World implements XMLSerializable {
    /** Width of the level, in absolute units */
    float fAbsWidth;
    /** Height of the level, in absolute units */
    float fAbsHeight;
    /** Width of the level, in pixels */
    int nWidthInPixels;
    /** Height of the level, in pixels */
    int nHeightInPixels;
    /** Name of the level */
    String sName;

    /** The lander, which we control (only one for each level, singleplayer!) */
    Lander lander;
    /** All the goodies in the level */
    ArrayList<Goodie> goodies = new ArrayList<Goodie>();
    /** Landing platform (only one per level) */
    LandingPlatform platform;
    /** Obstacles in this level */
    ArrayList<Obstacle> obstacles = new ArrayList<Obstacle>();
    /** Mobs in this level */
    ArrayList<Mob> mobs = new ArrayList<Mob>();
    /** Scenery elements in this level */
    ArrayList<SceneryElement> sceneryElements = new ArrayList<SceneryElement>();
    /** Wallpaper tiles covering the level */
    ArrayList<Wallpaper> wallpaper = new ArrayList<Wallpaper>();
    /** Sprite type from which wallpaper was generated */
    private WallpaperType wallpaperSpriteType = null;

    /** Area effectors */
    ArrayList<AreaEffector> areaEffectors = new ArrayList<AreaEffector>();

    /** Background color of the level */
    public int nColorBG;
    /** Background color of the level, outside of the level */
    public int nColorBGOutside;

    /** Paint we use for the text around the border */
    private static Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** The time when the world was created */
    private long nLevelStartedTimestamp = System.currentTimeMillis();

    /**
     * Contains the timestamp of when Lander last collided with something. This
     * timestamp is used to decide whether or not to (e.g.) apply collision
     * penalty to the player.
     */
    private long nTimestampLastCollision = 0;

    /** Initializes the world's paint-related stuff */
    static {
        // Static initializers run when World is first used. App.fontCommon and App.fGlobalScaling
        // must already be set by then.
        paintText.setTypeface(App.fontCommon);
        paintText.setTextSize(14.0f * App.fGlobalScaling);
    }

    /** Element currently being parsed from XML, or null */
    private XMLSerializable parsedElement = null;

    /**
     * Number of platform-locking goodies remaining in this level (they must be
     * collected so platform starts flashing, inviting the user to land!
     */
    int nNumLockingGoodies;

    /** Screen width. */
    private int nScreenWidth;

    /** Screen height. */
    private int nScreenHeight;

    /** Paint used for the border */
    static Paint paintWorldBorder = new Paint();
    static {
        // Masking keeps blue and lowers alpha to 0x33, giving 0x330000ff.
        paintWorldBorder.setColor(Color.BLUE & 0x33ffffff);
        paintWorldBorder.setStrokeWidth(1);
        paintWorldBorder.setStyle(Paint.Style.STROKE);
    }

    /** Paint used for the outside of the border */
    static Paint paintOutsideWorld = new Paint();

    /** Initializes the level upon newly created */
    public World() {

    }

    /** Updates level internal state, performs collision resolution etc */
    public void update(long nMsecSinceLastUpdate) {
        // The lander is updated before the state checks, so it keeps animating during the start
        // delay, landing and the other frozen states.
        lander.update(nMsecSinceLastUpdate);

        // Right after the level starts, the rest of the world waits a bit
        if (lander.getState() == Lander.State.APPEARING) {
            // nLevelStartedTimestamp is set when the World object is built. Time spent loading the
            // level therefore counts toward these 1500 ms.
            if (System.currentTimeMillis() - nLevelStartedTimestamp < Constants.MSEC_WAIT_LANDER_APPEARING) {
                return;
            } else {
                lander.setState(Lander.State.IDLE);
            }
        }

        // In these states the world isn't updated
        if ((lander.getState() == Lander.State.GETTING_OUT)
                || (lander.getState() == Lander.State.CHEERING)) {
            return;
        }

        // A falling lander touching the border is dead
        if ((lander.getState() == Lander.State.FALLING_DOWN)
                && isLanderCollidingWithBorders(lander)) {
            lander.setState(Lander.State.DEAD);
            return;
        }

        // While time stop is active, nothing moves; only the platform's last
        // position is refreshed
        if (lander.hasBuffOfClass(LanderBuff_TimeStop.class)) {
            // The platform isn't updated during time stop. Copying its current position makes
            // "last" equal "now", so the crossing test in updateInteractionOfLanderWithPlatform
            // compares against a platform that stands still.
            platform.posAtLastUpdate.copyFrom(platform.getPivotAbsPos());
        } else {
            updateSceneryElements(nMsecSinceLastUpdate);
            updateWallpaper(nMsecSinceLastUpdate);
            if (lander.isFlying()) {
                updateAreaEffectors(nMsecSinceLastUpdate);
            }
            updateObstacles(nMsecSinceLastUpdate);
            updateMobs(nMsecSinceLastUpdate);
            updateGoodies(nMsecSinceLastUpdate);
            updateLandingPlatform(nMsecSinceLastUpdate);
        }

        // All collision checks run after every object has moved this frame, so they test final
        // positions.
        if (lander.isFlying()) {
            // Collision of lander with platform may silently end up in another
            // state (landed, dead etc)
            if (updateInteractionOfLanderWithPlatform() == true) {
                checkLanderCollisionWithWorldBorder();
                // Thin matter makes player pass through obstacles & mobs
                if (lander.hasBuffOfClass(LanderBuff_ThinMatter.class) == false) {
                    checkLanderCollisionsWithObstacles();
                    checkLanderCollisionsWithMobs();
                }
                checkWhatGoodiesWerePickedUp();
            }
        }

    }

    /**
     * Performs interaction between Lander and the landing platform, which may
     * make Lander bounce away or land. Returns false when interaction with
     * platform caused Lander to end up in another state (landed, dead, etc)
     */
    private boolean updateInteractionOfLanderWithPlatform() {
        // Platform doesn't interact with lander while still locked (INVISIBLE)
        // or while opening after a landing (LANDER_TOUCHED)
        if (platform.getState() == LandingPlatform.State.INVISIBLE
                || platform.getState() == LandingPlatform.State.LANDER_TOUCHED) {
            // Returning here skips both landing and bouncing, so in these states the lander passes
            // through the platform untouched.
            return true;
        }
        // Lander crossed the platform's top from above: it lands
        if (lander.getPivotAbsPos().y > platform.getPivotAbsPos().y
                && lander.posAtLastUpdate.y < platform.posAtLastUpdate.y
                && lander.getPivotAbsPos().x >= platform.getPivotAbsPos().x
                && lander.getPivotAbsPos().x <= (platform.getPivotAbsPos().x + platform
                .getAbsWidth())) {
            // Check if Lander crashed into the platform too hard
            float fLandingSpeedExceeded = lander.velocity.y
                    - Constants.GameDifficulty.MAX_SAFE_LANDING_SPEED[Game.nGameDifficulty];
            if (fLandingSpeedExceeded > 0) {
                // Player loses score and health proportionally to the excess
                // speed
                int nScorePenalty = (int) (Constants.GameDifficulty.PENALTY_SCORE_FOR_FAST_LANDING_PER_UNIT_SPEED[Game.nGameDifficulty] * fLandingSpeedExceeded);
                int nHPPenalty = (int) (Constants.GameDifficulty.PENALTY_HP_FOR_FAST_LANDING_PER_UNIT_SPEED[Game.nGameDifficulty] * fLandingSpeedExceeded);

                lander.owner.addScore(-nScorePenalty);
                lander.changeHPBy(-nHPPenalty);
                FloatingScores floatingScores = FloatingScores.getInstance();
                floatingScores.createMessage(FloatingScores.Icon.NONE,
                        FloatingScores.Operator.MINUS,
                        Math.abs(nScorePenalty), lander.getPivotAbsPos());
                // If we lost all health, Lander dies
                if (lander.getHP() == 0) {
                    // Returning false makes update() skip the border, obstacle, mob and goodie
                    // checks for this frame.
                    return false;
                }
            }
            // Lander survived, so it lands
            if (lander.getHP() > 0) {
                // To indicate that the user crashed, we do the
                // collision animation (shouldn't be done if went
                // smoothly)
                if (fLandingSpeedExceeded > 0) {
                    lander.onCollided();
                }
                // Just play landing sound
                else {
                    GameAudio.playSound(SFX.LANDER_LANDS);
                }
                lander.setPosition(new Point2D(lander.getPivotAbsPos().x,
                        platform.getPivotAbsPos().y));
                // Platform that we've just landed on starts opening
                platform.setState(LandingPlatform.State.LANDER_TOUCHED);

                // Now we want to do the landing procedure.
                lander.setState(Lander.State.GETTING_OUT);
                // GETTING_OUT makes the next update() return right after lander.update(), so
                // the world freezes during landing.
                return false;
            }
        } else if (lander.isCollidingWith(platform)) {
            lander.bounceFrom(platform);
            onLanderCollision();
        } else {
            // Platform flashes while lander hovers just above it
            float fDistToPlatform = platform.getPivotAbsPos().y
                    - lander.getPivotAbsPos().y;
            // A hover zone up to 80 absolute units above the platform's top, within its horizontal
            // span, turns on LANDER_ABOVE. Leaving the zone moves it to VISIBLE, but only if it was
            // LANDER_ABOVE.
            if (fDistToPlatform > 0 && fDistToPlatform < Constants.SHOW_PLATFORM_ANIMATION_WHEN_LANDER_AT_DISTANCE
                    && lander.getPivotAbsPos().x >= platform.getPivotAbsPos().x
                    && lander.getPivotAbsPos().x <= (platform.getPivotAbsPos().x + platform
                    .getAbsWidth())) {
                platform.setState(LandingPlatform.State.LANDER_ABOVE);
            } else if (platform.getState() == LandingPlatform.State.LANDER_ABOVE) {
                platform.setState(LandingPlatform.State.VISIBLE);
            }
        }
        // Default value (not landed, not dead yet)
        return true;
    }

    /**
     * Delegates responsibility to the lander checking whether or not specific
     * goodies were picked.
     */
    private void checkWhatGoodiesWerePickedUp() {
        if (lander.isFlying()) {
            for (Goodie g : goodies) {
                // Goodies already being picked up are skipped and never tested for pickup again.
                if (g.getState() == Goodie.State.BEING_PICKED_UP) {
                    continue;
                }
                if (g.isCollidingWith(lander)) {
                    g.onPickedBy(lander);
                    // Check if this goodie locked the platform. If it did,
                    // we need to subtract that.
                    if (lander.shouldGoodieUnlockPlatformForIt(g)) {
                        nNumLockingGoodies--;
                    }
                }
            }
        }
    }

    /** Checks collisions between lander and all the mobs on the level */
    private void checkLanderCollisionsWithMobs() {
        if (lander.isFlying()) {
            for (Mob m : mobs) {
                if (m.isCollidingWith(lander)) {
                    lander.bounceFrom(m);
                    m.onCollisionWithLander(lander);
                    onLanderCollision();
                }
            }
        }
    }

    /**
     * Checks collisions between lander and all the obstacles on the level
     */
    private void checkLanderCollisionsWithObstacles() {
        if (lander.isFlying()) {
            for (Obstacle o : obstacles) {
                if (lander.isCollidingWith(o)) {
                    lander.bounceFrom(o);
                    onLanderCollision();
                    // Only the first collision is handled per frame
                    break;
                }
            }
        }
    }

    /**
     * Checks if lander is leaving the game area and does something about
     * it
     */
    private void checkLanderCollisionWithWorldBorder() {
        if (lander.isFlying()) {
            if (isLanderCollidingWithBorders(lander)) {
                onLanderCollisionWithWorldBorder();
            }
        }
    }

    /** Called when lander collided with the border of the game area */
    private void onLanderCollisionWithWorldBorder() {
        dontLetLanderExitWorld();
    }

    /** Bounces Lander from the border of the area where it's allowed to fly */
    private void reboundLanderFromBorder() {
        Vector2D translate = new Vector2D();
        if (lander.topLeftWorldPos.x < 0) {
            // Collided with left border - move inside
            lander.velocity.x *= -Constants.BOUNCE_DAMPING_FACTOR;
            translate.x = -lander.topLeftWorldPos.x;
        } else if (lander.bottomRightWorldPos.x >= fAbsWidth) {
            // Collided with right border - move inside
            lander.velocity.x *= -Constants.BOUNCE_DAMPING_FACTOR;
            translate.x = fAbsWidth - lander.bottomRightWorldPos.x;
        }
        if (lander.topLeftWorldPos.y < 0) {
            // Collided with upper border - move inside
            lander.velocity.y *= -Constants.BOUNCE_DAMPING_FACTOR;
            translate.y = -lander.topLeftWorldPos.y;
        } else if (lander.bottomRightWorldPos.y >= fAbsHeight) {
            // Collided with bottom border - move inside
            lander.velocity.y *= -Constants.BOUNCE_DAMPING_FACTOR;
            translate.y = fAbsHeight - lander.bottomRightWorldPos.y;
        }
        lander.translate(translate);
    }

    /**
     * Call this if you don't want Lander to fly outside of the level. It damps
     * Lander's velocity when it moves outwards past a border, and clamps its
     * position once its center gets past the border.
     */
    private void dontLetLanderExitWorld() {
        // This is applied on every frame the lander is past a border and moving outward. Example:
        // velocity.x of -10 becomes about -2. Inward motion is never damped.
        final float VELOCITY_DAMPING_FACTOR = 1.0f - Constants.LANDER_SLOWDOWN_PER_UPDATE_OUTSIDE_WORLD;
        if (lander.topLeftWorldPos.x < 0 && lander.velocity.x < 0) {
            // Lander is going out to the left, so try to cancel that.
            lander.velocity.x *= VELOCITY_DAMPING_FACTOR;
            // Only once the center passes the border is the position clamped and the outward
            // velocity zeroed.
            if (lander.getCenterAbsPos().x < 0) {
                lander.setPosition(new Point2D(0, lander.getPivotAbsPos().y));
                lander.velocity.x = 0;
            }
        } else if (lander.bottomRightWorldPos.x >= fAbsWidth
                && lander.velocity.x > 0) {
            // Lander is going out to the right, so try to cancel that.
            lander.velocity.x *= VELOCITY_DAMPING_FACTOR;
            if (lander.getCenterAbsPos().x >= fAbsWidth) {
                lander.setPosition(new Point2D(fAbsWidth, lander
                        .getPivotAbsPos().y));
                lander.velocity.x = 0;
            }
        }

        if (lander.topLeftWorldPos.y < 0 && lander.velocity.y < 0) {
            // Lander is going up, so try to cancel that.
            lander.velocity.y *= VELOCITY_DAMPING_FACTOR;
            if (lander.getCenterAbsPos().y < 0) {
                // The pivot is set to half the lander's height, so its center sits on the top
                // border.
                lander.setPosition(new Point2D(lander.getPivotAbsPos().x,
                        lander.getAbsHeight() * 0.5f));
                lander.velocity.y = 0;
            }
        } else if (lander.bottomRightWorldPos.y >= fAbsHeight
                && lander.velocity.y > 0) {
            // Lander is going down, so try to cancel that.
            lander.velocity.y *= VELOCITY_DAMPING_FACTOR;
            if (lander.getCenterAbsPos().y > fAbsHeight) {
                // Clamp lander's position at the bottom border
                lander.setPosition(new Point2D(lander.getPivotAbsPos().x,
                        fAbsHeight + lander.getAbsHeight() * 0.5f));
                lander.velocity.y = 0;
            }
        }
    }

    /** Returns true if given lander is colliding with game area's borders */
    public boolean isLanderCollidingWithBorders(Lander lander) {

        // Left and top use < 0, while right and bottom use >= the size. A lander whose right edge
        // is exactly at fAbsWidth already counts as touching.
        return (lander.topLeftWorldPos.x < 0) || (lander.topLeftWorldPos.y < 0)
                || (lander.bottomRightWorldPos.x >= fAbsWidth)
                || (lander.bottomRightWorldPos.y >= fAbsHeight);
    }

    /**
     * Updates landing platform state and position, and unlocks it once all
     * the locking goodies are collected.
     */
    private void updateLandingPlatform(long nMsecSinceLastUpdate) {
        // Let the platform update itself
        platform.update(nMsecSinceLastUpdate);

        // Notify user that next goal is the platform, once all the locking
        // goodies are collected
        if (platform.getState() == LandingPlatform.State.INVISIBLE
                && nNumLockingGoodies == 0) {
            platform.setState(LandingPlatform.State.APPEARING);
            GameAudio.playSound(SFX.PLATFORM_APPEARING);
        }
    }

    /**
     * Updates mobs - their positions/visibility/good with the maneuvers etc
     */
    private void updateMobs(long nMsecSinceLastUpdate) {
        for (Mob m : mobs) {
            m.update(nMsecSinceLastUpdate);
        }
    }

    /**
     * Updates obstacles - their positions/visibility/good with the maneuvers
     * etc
     */
    private void updateObstacles(long nMsecSinceLastUpdate) {
        for (Obstacle o : obstacles) {
            o.update(nMsecSinceLastUpdate);
        }
    }

    /**
     * Updates scenery elements - their positions/visibility/good with the
     * maneuvers etc
     */
    private void updateSceneryElements(long nMsecSinceLastUpdate) {
        for (SceneryElement s : sceneryElements) {
            s.update(nMsecSinceLastUpdate);
        }
    }

    /**
     * Updates wallpaper - their positions/visibility/good with the maneuvers
     * etc
     */
    private void updateWallpaper(long nMsecSinceLastUpdate) {
        for (Wallpaper w : wallpaper) {
            w.update(nMsecSinceLastUpdate);
        }
    }

    /** Updates area effectors */
    public void updateAreaEffectors(long nMsecSinceLastUpdate) {
        for (AreaEffector e : areaEffectors) {
            e.update(nMsecSinceLastUpdate, this);
        }
    }

    /**
     * Updates goodies and removes the dead ones
     */
    private void updateGoodies(long nMsecSinceLastUpdate) {
        for (Goodie g : goodies) {
            g.update(nMsecSinceLastUpdate);
        }
        cleanUpDeadGoodies();
    }

    /** Called when Lander collides with anything */
    private void onLanderCollision() {
        long nCurTime = System.currentTimeMillis();
        // Apply collision penalty to user no more than once in a while.
        if (nCurTime - nTimestampLastCollision > Constants.MSEC_GRACE_PERIOD_BTW_COLLISIONS) {
            nTimestampLastCollision = nCurTime;
            // Subtract score from the player and show a flying label for this
            int nScorePenalty = -Constants.GameDifficulty.PENALTY_SCORE_FOR_COLLISION[Game.nGameDifficulty];
            int nHPPenalty = -Constants.GameDifficulty.PENALTY_HP_FOR_COLLISION[Game.nGameDifficulty];
            FloatingScores floatingScores = FloatingScores.getInstance();
            floatingScores.createMessage(FloatingScores.Icon.NONE,
                    FloatingScores.Operator.MINUS, -nScorePenalty,
                    lander.getPivotAbsPos());
            lander.owner.addScore(nScorePenalty);
            lander.onCollided();
            // Subtract any health from the player
            lander.changeHPBy(nHPPenalty);
        }
    }

    public void updateSize(Canvas canvas) {
        if (canvas != null) {
            // With a null canvas the previous screen size is kept.
            nScreenWidth = canvas.getWidth();
            nScreenHeight = canvas.getHeight();
        }
    }

    /** Draws the level on canvas */
    public void render(Canvas canvas, boolean bRenderLander,
                       boolean bRenderShadow) {
        if (canvas != null) {
            renderBackground(canvas);

            // Render scenery elements
            for (SceneryElement s : sceneryElements) {
                if (s != null) {
                    s.render(canvas);
                }
            }

            // Draw area effectors
            for (AreaEffector e : areaEffectors) {
                if (e != null) {
                    e.render(canvas);
                }
            }

            // Render obstacles
            for (Obstacle o : obstacles) {
                if (o != null) {
                    o.render(canvas);
                }
            }
            for (Mob m : mobs) {
                if (m != null) {
                    m.render(canvas);
                }
            }
            // Shadow has to be rendered before Lander
            if (bRenderShadow) {
                if (lander != null) {
                    lander.renderShadow(canvas);
                }
            }
            if (bRenderLander) {
                if (lander != null) {
                    lander.render(canvas);
                }
            }
            if (platform != null) {
                platform.render(canvas);
            }
            for (Goodie g : goodies) {
                if (g != null) {
                    g.render(canvas);
                }
            }
        }
    }

    // Preallocated rects as optimizations
    private Rect rectBuffSecsLeftSrc = new Rect();
    private Rect rectBuffSecsLeftDst = new Rect();

    /**
     * Draws level's background
     */
    public void renderBackground(Canvas canvas) {
        // Draw the base color of the background.
        canvas.drawColor(nColorBG);

        // Draw any wallpaper...
        for (Wallpaper w : wallpaper) {
            w.render(canvas);
        }
    }

    private Rect rectBorder = new Rect(), rectOverlay = new Rect();

    public void renderBorder(Canvas canvas) {
        if (canvas != null) {
            // rectBorder is in screen pixels and is only as current as the last updateBorder()
            // call. It must run after the camera moves.
            canvas.drawRect(rectBorder, paintWorldBorder);
        }
    }

    /**
     * Renders the area outside of the game world, which overlays everything in
     * the screen if game world's edges reside on the screen
     */
    public void renderOutsideWorld(Canvas canvas, boolean bOpaque) {
        if (canvas != null) {
            // In the translucent case the RGB is kept and alpha is forced to 0xcc (204 of 255).
            // Example: 0xff292f46 becomes 0xcc292f46.
            paintOutsideWorld.setColor(bOpaque ? nColorBGOutside
                    : ((nColorBGOutside & 0xffffff) | (0xcc << 24)));

            // Left border
            if (rectBorder.left > 0) {
                rectOverlay.left = 0;
                rectOverlay.top = 0;
                rectOverlay.right = rectBorder.left;
                rectOverlay.bottom = nScreenHeight;
                canvas.drawRect(rectOverlay, paintOutsideWorld);
            }
            // Top border
            if (rectBorder.top > 0) {
                // The top and bottom strips span only the border's x range, while the left and
                // right strips take the full screen height. Corners are therefore drawn once,
                // which matters because overlapping translucent strips would look darker.
                rectOverlay.left = rectBorder.left;
                rectOverlay.top = 0;
                rectOverlay.right = rectBorder.right;
                rectOverlay.bottom = rectBorder.top;
                canvas.drawRect(rectOverlay, paintOutsideWorld);
            }
            // Right border
            if (rectBorder.right < nScreenWidth) {
                rectOverlay.left = rectBorder.right;
                rectOverlay.top = 0;
                rectOverlay.right = nScreenWidth;
                rectOverlay.bottom = nScreenHeight;
                canvas.drawRect(rectOverlay, paintOutsideWorld);
            }
            // Bottom border
            if (rectBorder.bottom < nScreenHeight) {
                rectOverlay.left = rectBorder.left;
                rectOverlay.top = rectBorder.bottom;
                rectOverlay.right = rectBorder.right;
                rectOverlay.bottom = nScreenHeight;
                canvas.drawRect(rectOverlay, paintOutsideWorld);
            }
        }
    }

    /**
     * Draws the info about how many more platform-locking items must be
     * collected before you can land
     */
    public void renderPlatformLockStatus(Canvas canvas) {
        if (canvas != null) {
            int nMargin = (int) (4.0f * App.fGlobalScaling);
            int nTankBitmapHeight = Bitmaps.bmpFuelEmpty.getHeight();
            int nLeft = canvas.getWidth() - Bitmaps.bmpShouldLand.getWidth()
                    - nMargin;
            // The icon goes below the fuel tank, which starts one margin from the top. That gives
            // margin, tank height, margin.
            int nTop = nMargin + nMargin + nTankBitmapHeight;
            // All flags collected!
            if (nNumLockingGoodies == 0) {
                canvas.drawBitmap(Bitmaps.bmpShouldLand, nLeft, nTop,
                        Bitmaps.paint);
            } else {
                loadRemainingLockingGoodiesImageIfNeeded();
                canvas.drawBitmap(bmpLockingGoodie, nLeft, nTop, Bitmaps.paint);
                Bitmaps.drawSmallInt(nNumLockingGoodies, canvas, nLeft
                                + bmpLockingGoodie.getWidth() + nMargin,
                        nTop);
            }
        }
    }

    // Sprite of goodie that locks the platform. Cached to avoid recreation.
    Bitmap bmpLockingGoodie;

    private void loadRemainingLockingGoodiesImageIfNeeded() {
        if (bmpLockingGoodie == null) {
            // The thumbnail is built once, 20 scaled px in size. It is never rebuilt, even if the
            // lander's unlocking goodie type changes.
            bmpLockingGoodie = lander.getGoodieTypeUnlockingPlatform()
                    .getThumbnail((int) (20.0f * App.fGlobalScaling));
        }
    }

    /**
     * Draws the icons of active buffs and bars showing their remaining time
     */
    public void renderLanderBuffs(Canvas canvas) {
        int left = canvas.getWidth()
                - (int) (30.0f * App.fGlobalScaling);
        int top = (int) (50 * App.fGlobalScaling);
        for (LanderBuff b : lander.buffs) {
            canvas.drawBitmap(b.getIcon(), left, top, Bitmaps.paint);

            int nBarBitmapWidth = Bitmaps.bmpBarBuffSecsLeft.getWidth();
            int nBarBitmapHeight = Bitmaps.bmpBarBuffSecsLeft.getHeight();
            int nBarLeft = left - nBarBitmapWidth;
            int nBarBottom = top + b.getIcon().getHeight();
            // Example: 25 of 100 ticks left with a 40 px bar gives a 10 px bar. The source is
            // taken from the bitmap's bottom, so the bar drains from the top.
            float fDurationLeft = (float) b.nRemainingTicks
                    / b.nDurationTicks;
            int nBarHeight = (int) (nBarBitmapHeight * fDurationLeft);
            rectBuffSecsLeftSrc.left = 0;
            rectBuffSecsLeftSrc.top = nBarBitmapHeight - nBarHeight;
            rectBuffSecsLeftSrc.right = nBarBitmapWidth;
            rectBuffSecsLeftSrc.bottom = nBarBitmapHeight;
            rectBuffSecsLeftDst.left = nBarLeft;
            rectBuffSecsLeftDst.top = nBarBottom - nBarHeight;
            rectBuffSecsLeftDst.right = nBarLeft + nBarBitmapWidth;
            rectBuffSecsLeftDst.bottom = nBarBottom;
            canvas.drawBitmap(Bitmaps.bmpBarBuffSecsLeft,
                    rectBuffSecsLeftSrc, rectBuffSecsLeftDst, Bitmaps.paint);

            // Icons stack downward from 50 scaled px, each below the previous one.
            top += b.getIcon().getHeight();
        }
    }

    // Preallocated rects used by renderFuel
    private Rect rectFuelFullSrc = new Rect(), rectFuelFullDst = new Rect();

    /** Draws a progress bar indicating the amount of fuel remaining */
    public void renderFuel(Canvas canvas) {
        if (canvas != null) {
            int nMargin = (int) (4.0f * App.fGlobalScaling);
            int nTankBitmapWidth = Bitmaps.bmpFuelEmpty.getWidth();
            int nTankBitmapHeight = Bitmaps.bmpFuelEmpty.getHeight();
            int nTankLeft = canvas.getWidth() - Bitmaps.bmpFuelEmpty.getWidth()
                    - nMargin;
            int nTankTop = nMargin;
            // Example: 30 of 100 fuel in a 50 px tank leaves 35 px empty on the left. The full
            // bitmap is drawn only from x = 35 onward, so the bar drains from the left.
            int nEmptyWidth = (int) ((1.0 - lander.getFuelRemaining()
                    / lander.getFuelTankVolume()) * nTankBitmapWidth);
            canvas.drawBitmap(Bitmaps.bmpFuelEmpty, nTankLeft, nTankTop,
                    Bitmaps.paint);

            rectFuelFullSrc.left = nEmptyWidth;
            rectFuelFullSrc.top = 0;
            rectFuelFullSrc.right = nTankBitmapWidth;
            rectFuelFullSrc.bottom = nTankBitmapHeight;
            rectFuelFullDst.left = nTankLeft + nEmptyWidth;
            rectFuelFullDst.top = nTankTop;
            rectFuelFullDst.right = nTankLeft + nTankBitmapWidth;
            rectFuelFullDst.bottom = nTankTop + nTankBitmapHeight;
            canvas.drawBitmap(Bitmaps.bmpFuelFull, rectFuelFullSrc,
                    rectFuelFullDst, Bitmaps.paint);
        }
    }

    // Preallocated rects used by renderHP
    private Rect rectHPFullSrc = new Rect(), rectHPFullDst = new Rect();

    /** Draws a progress bar indicating current health */
    public void renderHP(Canvas canvas) {
        if (canvas != null) {
            int nMargin = (int) (4.0f * App.fGlobalScaling);
            int nHPBitmapWidth = Bitmaps.bmpHPEmpty.getWidth();
            int nHPBitmapHeight = Bitmaps.bmpHPEmpty.getHeight();
            // The HP bar sits left of the fuel tank, with one margin between them and one at the
            // screen edge.
            int nHPLeft = canvas.getWidth() - Bitmaps.bmpFuelEmpty.getWidth()
                    - 2 * nMargin - Bitmaps.bmpHPEmpty.getWidth();
            int nHPTop = nMargin;
            // HP is read on a 0 to 100 scale. Example: HP 75 with a 40 px bitmap leaves 10 px
            // empty at the top.
            float fHPFraction = lander.getHP()
                    / (float) Constants.FULL_HP;
            int nEmptyHeight = (int) ((1.0f - fHPFraction) * nHPBitmapHeight);
            canvas.drawBitmap(Bitmaps.bmpHPEmpty, nHPLeft, nHPTop,
                    Bitmaps.paint);

            rectHPFullSrc.left = 0;
            rectHPFullSrc.top = nEmptyHeight;
            rectHPFullSrc.right = nHPBitmapWidth;
            rectHPFullSrc.bottom = nHPBitmapHeight;
            rectHPFullDst.left = nHPLeft;
            rectHPFullDst.top = nHPTop + nEmptyHeight;
            rectHPFullDst.right = nHPLeft + nHPBitmapWidth;
            rectHPFullDst.bottom = nHPTop + nHPBitmapHeight;
            canvas.drawBitmap(Bitmaps.bmpHPFull, rectHPFullSrc, rectHPFullDst,
                    Bitmaps.paint);
        }
    }

    /** Returns world's height in absolute units */
    public float getAbsHeight() {
        return fAbsHeight;
    }

    /** Returns world's width in absolute units */
    public float getAbsWidth() {
        return fAbsWidth;
    }

    /** Returns world's width in pixels */
    public int getWidthInPixels() {
        return nWidthInPixels;
    }

    /** Returns world's height in pixels */
    public int getHeightInPixels() {
        return nHeightInPixels;
    }

    /** Returns this world's lander */
    public Lander getLander() {
        return lander;
    }

    /** Updates camera position to be centered on lander */
    public void updateCamera() {
        Rect landerScrRect = lander.getUntranslatedRectOnScreen();
        // The pivot is the horizontal center and the bottom of the lander's screen rect.
        int nLanderPivotX = (landerScrRect.left + landerScrRect.right) / 2;
        int nLanderPivotY = landerScrRect.bottom;

        if (nScreenWidth > nWidthInPixels) {
            // Center the level horizontally, if it's smaller than the screen
            // (no scrolling).
            Sprite.nCameraX = nWidthInPixels / 2 - nScreenWidth / 2;
        } else {
            // Center the screen on lander (scrolling enabled)
            Sprite.nCameraX = nLanderPivotX - nScreenWidth / 2;
            // Keep the camera within the level, with a small margin
            Sprite.nCameraX = Math.max(Sprite.nCameraX, -Constants.RESERVED_FRAME_AROUND_WORLD);
            Sprite.nCameraX = Math.min(Sprite.nCameraX, nWidthInPixels
                    - nScreenWidth + Constants.RESERVED_FRAME_AROUND_WORLD);
        }

        // Same for Y; without the accelerometer, 160 pixels of the screen
        // aren't available for the game contents.
        int nVisibleScreenHeight = nScreenHeight;
        if (App.bUseAccelerometer == false) {
            // Without the accelerometer, the 160 px band is left out of the centering test. The
            // upper clamp below adds 160 back, so the level's bottom can still scroll above that
            // band.
            nVisibleScreenHeight -= Constants.RESERVED_SPACE_AT_SCREEN_BOTTOM;
        }

        if (nVisibleScreenHeight > nHeightInPixels) {
            // Center the level vertically if it's smaller than the screen (no
            // scrolling)
            Sprite.nCameraY = nHeightInPixels / 2 - nVisibleScreenHeight / 2;
        } else {
            // Center the screen on lander vertically (scrolling enabled)
            Sprite.nCameraY = nLanderPivotY - nScreenHeight / 2;
            // Keep the camera within the level, with a small margin
            Sprite.nCameraY = Math.max(Sprite.nCameraY, -Constants.RESERVED_FRAME_AROUND_WORLD);
            Sprite.nCameraY = Math.min(Sprite.nCameraY, nHeightInPixels
                    - nScreenHeight + (App.bUseAccelerometer == true ? 0 : Constants.RESERVED_SPACE_AT_SCREEN_BOTTOM)
                    + Constants.RESERVED_FRAME_AROUND_WORLD);
        }
    }

    /**
     * Centers the camera on the lander's shadow.
     */
    public void centerCameraOnShadow() {
        Point2D shadowPos = lander.getShadowPivotPos();
        if (shadowPos != null) {
            // If level is too small, center it horizontally
            if (nScreenWidth > nWidthInPixels) {
                Sprite.nCameraX = nWidthInPixels / 2 - nScreenWidth / 2;
            }
            // Level is bigger than screen, center on shadow horizontally
            else {
                // The shadow position is in absolute units and is scaled to pixels here. Unlike
                // updateCamera, the result is not clamped to the level.
                Sprite.nCameraX = (int) (shadowPos.x * App.fGlobalScaling)
                        - nScreenWidth / 2;
            }

            int nVisibleScreenHeight = nScreenHeight - Constants.RESERVED_SPACE_AT_SCREEN_BOTTOM;
            // If level is too small, center it vertically
            if (nVisibleScreenHeight > nHeightInPixels) {
                Sprite.nCameraY = nHeightInPixels / 2 - nVisibleScreenHeight
                        / 2;
            }
            // Level is bigger than screen, center on shadow vertically
            else {
                Sprite.nCameraY = (int) (shadowPos.y * App.fGlobalScaling)
                        - nScreenHeight / 2;
            }
        }
    }

    /** Updates position of world border based on a camera position */
    public void updateBorder() {
        // Update border rect
        rectBorder.left = -Sprite.nCameraX;
        rectBorder.top = -Sprite.nCameraY;
        rectBorder.right = -Sprite.nCameraX + nWidthInPixels;
        rectBorder.bottom = -Sprite.nCameraY + nHeightInPixels;
    }

    /** Removes all the goodies flagged as dead */
    private void cleanUpDeadGoodies() {
        // Count the amount of remaining goodies
        int nLivingGoodies = 0;
        for (Goodie g : goodies) {
            if (g.bIsDead == false) {
                nLivingGoodies++;
            }
        }
        // Rebuild the list only if some goodies died
        if (nLivingGoodies != goodies.size()) {
            // A new list replaces the old one instead of removing in place, so any loop still
            // holding the old list is not disturbed. The two passes mean nothing is allocated on
            // frames with no dead goodies.
            ArrayList<Goodie> remainingGoodies = new ArrayList<Goodie>(
                    nLivingGoodies);
            for (Goodie g : goodies) {
                if (g.bIsDead == false) {
                    remainingGoodies.add(g);
                }
            }
            goodies = remainingGoodies;
        }
    }

    // From XMLSerializable interface
    @Override
    public String getName() {
        return sName;
    }

    // From XMLSerializable interface
    @Override
    public void initialize(Attributes atts) {
        sName = Utils.getAttribute(atts, "name", "level", null);
        fAbsWidth = Float.valueOf(Utils.getAttribute(atts, "width", "level",
                null));
        fAbsHeight = Float.valueOf(Utils.getAttribute(atts, "height", "level",
                null));
        String sColorBg = atts.getValue("color_bg");
        if (sColorBg == null) {
            nColorBG = Constants.COLOR_BG;
        } else {
            // Color.parseColor accepts #RRGGBB, #AARRGGBB and color names, and throws
            // IllegalArgumentException on anything else.
            nColorBG = Color.parseColor(sColorBg);
        }

        String sColorBgOutside = atts.getValue("color_bg_outside");
        if (sColorBgOutside == null) {
            nColorBGOutside = Constants.COLOR_BG_OUTSIDE;
        } else {
            nColorBGOutside = Color.parseColor(sColorBgOutside);
        }

        // Calculate level dimensions in pixels
        onSizeSet();

        // This runs after sName is set, so its error message can name the level.
        setWallpaper(atts.getValue("wallpaper"));
    }

    /**
     * Called when the screen is resized.
     */
    public void onScreenResized(int nNewWidth, int nNewHeight) {
        // Nothing to do at the moment
    }

    /** Adjusts pixel size of the level. Call it after changing the abs size. */
    private void onSizeSet() {
        // These pixel sizes drive the camera and border, so they must be recomputed after any
        // change to the absolute size.
        nWidthInPixels = (int) (fAbsWidth * App.fGlobalScaling);
        nHeightInPixels = (int) (fAbsHeight * App.fGlobalScaling);
    }

    @Override
    public void onXMLElementStarted(String localName, Attributes atts) {
        // If some element's already parsed, delegate
        if (parsedElement != null) {
            parsedElement.onXMLElementStarted(localName, atts);
        } else {
            // Top-level tags not listed here are ignored and leave parsedElement null. Their
            // closing tag then reaches onXMLElementEnded with nothing being parsed, and that
            // throws.
            if (localName.equals("lander")) {
                if (lander != null) {
                    throw new RuntimeException("Duplicate lander in "
                            + getName());
                }
                lander = new Lander();
                lander.initialize(atts);
                parsedElement = lander;

            } else if (localName.equals("goodie")) {
                Goodie g = new Goodie();
                g.initialize(atts);
                goodies.add(g);
                parsedElement = g;

            } else if (localName.equals("landing_platform")) {
                if (platform != null) {
                    throw new RuntimeException(
                            "Duplicate landing platform in " + getName());
                }
                platform = new LandingPlatform();
                platform.initialize(atts);
                parsedElement = platform;

            } else if (localName.equals("obstacle")) {
                // An "obstacle" that can't be read as one is loaded as a mob
                try {
                    // The obstacle is added only after initialize() succeeds, so a failed one
                    // never lands in the list. If the Mob fallback also throws, the exception
                    // propagates to the caller.
                    Obstacle o = new Obstacle();
                    o.initialize(atts);
                    obstacles.add(o);
                    parsedElement = o;
                } catch (Exception e) {
                    Mob m = new Mob();
                    m.initialize(atts);
                    mobs.add(m);
                    parsedElement = m;
                }
            } else if (localName.equals("mob")) {
                Mob m = new Mob();
                m.initialize(atts);
                mobs.add(m);
                parsedElement = m;

            } else if (localName.equals("scenery_element")) {
                SceneryElement o = new SceneryElement();
                o.initialize(atts);
                sceneryElements.add(o);
                parsedElement = o;
            }

            else if (localName.equals("area_effector")) {
                AreaEffector o = new AreaEffector();
                o.initialize(atts);
                areaEffectors.add(o);
                parsedElement = o;
            }
        }
    }

    @Override
    public void onXMLElementEnded(String localName) {
        // Any closing tag must belong to an element being parsed
        if (parsedElement == null) {
            throw new RuntimeException("Unexpected closing tag " + localName
                    + " in " + getName());
        }

        // Any closing tag with one of these names ends the current top-level element, even if it
        // closes a nested child. Child elements therefore must not reuse these tag names, or
        // parsing of their parent ends early.
        if (localName.equals("lander") || localName.equals("goodie")
                || localName.equals("landing_platform")
                || localName.equals("obstacle") || localName.equals("mob")
                || localName.equals("scenery_element")
                || localName.equals("area_effector")) {
            parsedElement = null;

        } else {
            // Pass the closing tag on to our parsed element
            parsedElement.onXMLElementEnded(localName);
        }
    }

    @Override
    public void verifyContents() {
        // Make sure world size is positive
        if (fAbsWidth <= 0) {
            throw new RuntimeException("Width of level '" + getName() + "' ("
                    + fAbsWidth + ") must be >0");
        }

        if (fAbsHeight <= 0) {
            throw new RuntimeException("Height of level '" + getName() + "' ("
                    + fAbsHeight + ") must be >0");
        }

        if (lander == null) {
            throw new RuntimeException("No lander found in level '" + getName()
                    + "'");
        }
        if (platform == null) {
            throw new RuntimeException("No landing platform found in level '"
                    + getName() + "'");
        }
        // Verify each component in the level
        lander.verifyContents();
        platform.verifyContents();
        for (Goodie g : goodies) {
            g.verifyContents();
        }
        for (Obstacle o : obstacles) {
            o.verifyContents();
        }
        for (Mob m : mobs) {
            m.verifyContents();
        }
        for (SceneryElement s : sceneryElements) {
            s.verifyContents();
        }
        // Verify each area effector in the level
        for (AreaEffector a : areaEffectors) {
            a.verifyContents();
        }
        // Calculate the amount of platform-locking goodies in the level
        nNumLockingGoodies = 0;
        for (Goodie g : goodies) {
            if (lander.shouldGoodieUnlockPlatformForIt(g)) {
                nNumLockingGoodies++;
            }
        }
    }

    /** Returns the topmost sprite at the given pixel, or null */
    public Sprite getSpriteAtPixel(int x, int y) {
        // Goodies is at top
        Sprite result = null;
        // Within each list the last match wins, which is the sprite drawn last and so on top.
        // Across kinds the priority is goodies, platform, obstacles, mobs, lander, scenery, then
        // area effectors.
        for (Goodie g : goodies) {
            if (g.isPixelInside(x, y)) {
                result = g;
            }
        }

        if (result != null) {
            return result;
        }

        // Then there's landing platform
        if ((platform != null) && (platform.isPixelInside(x, y))) {
            return platform;
        }

        // Then obstacles
        for (Obstacle o : obstacles) {
            if (o.isPixelInside(x, y)) {
                result = o;
            }
        }

        if (result != null) {
            return result;
        }

        // Then mobs
        for (Mob m : mobs) {
            if (m.isPixelInside(x, y)) {
                result = m;
            }
        }

        if (result != null) {
            return result;
        }

        // Then Lander
        if (lander.isPixelInside(x, y)) {
            return lander;
        }

        // Then scenery elements
        for (SceneryElement s : sceneryElements) {
            if (s.isPixelInside(x, y)) {
                result = s;
            }
        }

        if (result != null) {
            return result;
        }
        // Then area effectors
        for (AreaEffector e : areaEffectors) {
            if (e.isPixelInside(x, y)) {
                result = e;
            }
        }

        return result;
    }

    /** Adds new sprite to the level. Will fail if sprite is of unknown type. */
    public void addSprite(Sprite sprite) {
        if (sprite instanceof Goodie) {
            Goodie g = (Goodie) sprite;
            goodies.add(g);
            // This keeps the locking count consistent for goodies added after verifyContents()
            // ran.
            if (lander.shouldGoodieUnlockPlatformForIt(g)) {
                nNumLockingGoodies++;
            }
        } else if (sprite instanceof Obstacle) {
            obstacles.add((Obstacle) sprite);
        } else if (sprite instanceof SceneryElement) {
            sceneryElements.add((SceneryElement) sprite);
        } else if (sprite instanceof Mob) {
            mobs.add((Mob) sprite);
        } else if (sprite instanceof AreaEffector) {
            areaEffectors.add((AreaEffector) sprite);
        } else {
            // The lander and the platform aren't accepted here. Each level has exactly one of
            // each, set only while parsing XML.
            throw new RuntimeException("Attempting to add sprite '"
                    + sprite.getName() + "' of unknown type '"
                    + sprite.getClass().getName());
        }
    }

    /** Removes the specified sprite from the level */
    public void deleteSprite(Sprite sprite) {
        if (sprite instanceof Goodie) {
            if (goodies.remove(sprite) && lander.shouldGoodieUnlockPlatformForIt((Goodie) sprite)) {
                nNumLockingGoodies--;
            }
        } else if (sprite instanceof Obstacle) {
            obstacles.remove(sprite);
        } else if (sprite instanceof Mob) {
            mobs.remove(sprite);
        } else if (sprite instanceof SceneryElement) {
            sceneryElements.remove(sprite);
        } else if (sprite instanceof AreaEffector) {
            areaEffectors.remove(sprite);
        }

    }

    /**
     * Moves the sprite to the end of its list, so it is rendered on top of
     * the others of its kind.
     */
    public void makeSpriteTopmost(Sprite sprite) {
        if (sprite instanceof Goodie) {
            // ArrayList.remove returns false when the sprite isn't present, and the add still
            // runs. A sprite from outside the level gets appended, without changing
            // nNumLockingGoodies.
            goodies.remove(sprite);
            goodies.add((Goodie) sprite);
        } else if (sprite instanceof Obstacle) {
            obstacles.remove(sprite);
            obstacles.add((Obstacle) sprite);
        } else if (sprite instanceof Mob) {
            mobs.remove(sprite);
            mobs.add((Mob) sprite);
        } else if (sprite instanceof SceneryElement) {
            sceneryElements.remove(sprite);
            sceneryElements.add((SceneryElement) sprite);
        } else if (sprite instanceof AreaEffector) {
            areaEffectors.remove(sprite);
            areaEffectors.add((AreaEffector) sprite);
        }
    }

    // From the XMLSerializable interface
    @Override
    public void serialize(XmlSerializer xs) throws Exception {
        xs.startTag(null, "world");

        xs.attribute(null, "name", sName);
        // Width and height are truncated to int, so fractional sizes don't survive a save and
        // reload.
        xs.attribute(null, "width", "" + (int) fAbsWidth);
        xs.attribute(null, "height", "" + (int) fAbsHeight);
        // Integer.toHexString writes the ARGB value without leading zeros. Example: 0xff49527b is
        // written as "#ff49527b".
        xs.attribute(null, "color_bg", "#" + Integer.toHexString(nColorBG));
        xs.attribute(null, "color_bg_outside",
                "#" + Integer.toHexString(nColorBGOutside));
        if (wallpaperSpriteType != null) {
            xs.attribute(null, "wallpaper", wallpaperSpriteType.getName());
        }

        // The write order here has no effect on loading, since onXMLElementStarted accepts the
        // elements in any order.
        lander.serialize(xs);
        for (Goodie g : goodies) {
            g.serialize(xs);
        }
        platform.serialize(xs);
        for (Obstacle o : obstacles) {
            o.serialize(xs);
        }
        for (Mob m : mobs) {
            m.serialize(xs);
        }
        for (SceneryElement s : sceneryElements) {
            s.serialize(xs);
        }
        for (AreaEffector a : areaEffectors) {
            a.serialize(xs);
        }
        xs.endTag(null, "world");
    }

    /** Renders movement paths of all the moving objects on the level */
    public void renderMovementPaths(Canvas canvas) {
        if (canvas != null) {
            for (Goodie g : goodies) {
                g.renderMovementPattern(canvas, null, false, nColorBG);
            }
            platform.renderMovementPattern(canvas, null, false, nColorBG);
            for (Obstacle o : obstacles) {
                o.renderMovementPattern(canvas, null, false, nColorBG);
            }
            for (Mob m : mobs) {
                m.renderMovementPattern(canvas, null, false, nColorBG);
            }
            for (SceneryElement s : sceneryElements) {
                s.renderMovementPattern(canvas, null, false, nColorBG);
            }
            for (AreaEffector a : areaEffectors) {
                a.renderMovementPattern(canvas, null, false, nColorBG);
            }
        }
    }

    /** Renders all goodie-related special effects */
    public void renderGoodieEffects(Canvas canvas) {
        if (canvas != null) {
            for (Goodie g : goodies) {
                g.renderEffects(canvas, nColorBG);
            }
        }
    }

    /**
     * Renders all area-effector-related special effects
     */
    public void renderAreaEffectorEffects(Canvas canvas) {
        if (canvas != null) {
            for (AreaEffector e : areaEffectors) {
                e.renderEffects(canvas, nColorBG);
            }
        }
    }

    /** Returns wallpaper that is being used in this world */
    public WallpaperType getWallpaper() {
        return wallpaperSpriteType;
    }

    /** Sets a new wallpaper for this world */
    public void setWallpaper(String sWallpaperSprite) {
        // First get the wallpaper sprite type (it's actually a type, since it's
        // used to generate a wallpaper sprite which is reused for other actual
        // wallpaper sprites)
        if (sWallpaperSprite != null) {
            wallpaperSpriteType = (WallpaperType) ResourcesManager
                    .getInstance().getCustomResource(WallpaperType.class,
                            sWallpaperSprite);
            if (wallpaperSpriteType == null) {
                // The lookup is checked before the old tiles are cleared, so the throw happens
                // with the previous tiles still in the list.
                throw new RuntimeException("Wallpaper '" + sWallpaperSprite
                        + "' specified in level '" + sName
                        + "' wasn't found!");
            }
        }
        // Null means no wallpaper
        else {
            wallpaperSpriteType = null;
        }

        // Erase the old wallpaper
        wallpaper.clear();

        // Generate new wallpaper if not null given (tiles it up to level's
        // size)
        if (sWallpaperSprite != null) {
            // Get sprite's size so we can reuse it optimally...
            Wallpaper tempWallpaperSprite = new Wallpaper();
            tempWallpaperSprite.initialize(wallpaperSpriteType, new Point2D(0,
                    0));
            float fSpriteWidth = tempWallpaperSprite.getAbsWidth();
            float fSpriteHeight = tempWallpaperSprite.getAbsHeight();
            // The +1 covers any remainder. Example: width 500 with 128-unit tiles gives 3 + 1 = 4
            // columns, reaching 512. An exact multiple still adds one tile past the edge.
            int nNumX = (int) (getAbsWidth() / fSpriteWidth) + 1;
            int nNumY = (int) (getAbsHeight() / fSpriteHeight) + 1;
            for (int y = 0; y < nNumY; y++) {
                for (int x = 0; x < nNumX; x++) {
                    Wallpaper wallpaperSprite = new Wallpaper();
                    wallpaperSprite.initialize(wallpaperSpriteType,
                            new Point2D(x * fSpriteWidth, y * fSpriteHeight));
                    wallpaper.add(wallpaperSprite);
                }
            }
        }
    }

    /** Sets a new size to this world, and adjusts wallpaper to it */
    public void setNewSize(float fNewWidth, float fNewHeight) {
        fAbsWidth = fNewWidth;
        fAbsHeight = fNewHeight;
        onSizeSet();

        // Regenerate the wallpaper tiles to cover the new size
        if (wallpaperSpriteType != null) {
            // Tiles are regenerated by name lookup, so the wallpaper type must still be registered
            // with ResourcesManager.
            setWallpaper(wallpaperSpriteType.getName());
        }
    }
}
