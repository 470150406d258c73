/*
 * Simulates a flying craft. On each tick in a flying state it records its path, burns fuel in
 * proportion to engine power, and combines engine thrust, gravity, air friction and buff limits
 * into a velocity that moves the craft and its attached engines together. Hit points and fuel are
 * clamped to their ranges. Reaching zero HP while flying starts an exploding animation, and when
 * that animation finishes the craft falls. Fuel, HP, velocity, spawn point and buffs are read from
 * and written to XML attributes and nested buff elements. A recorded path can be saved, and a
 * loaded one drives a shadow drawn next to the craft.
 */
package com.cymeza.monkeyufo.entities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.cymeza.monkeyufo.App;
import com.cymeza.monkeyufo.SFX;
import com.cymeza.monkeyufo.engine.GameAudio;
import com.cymeza.monkeyufo.engine.Sprite;
import com.cymeza.monkeyufo.engine.SpriteType;
import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.engine.physics.Point2D;
import com.cymeza.monkeyufo.engine.physics.Vector2D;
import com.cymeza.monkeyufo.logic.Constants;
import com.cymeza.monkeyufo.logic.FloatingScores;
import com.cymeza.monkeyufo.logic.Game;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Scanner;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

public class Lander extends Sprite {
    /**
     * The values index STR_NAMES, so they must stay contiguous from 0 to NUM_OF - 1 and in the
     * same order as the names.
     */
    public interface State {
        int IDLE = 0;
        int MOVING_LEFT = 1;
        int MOVING_RIGHT = 2;
        int CHEERING = 3;
        int EXPLODING = 4;
        int FALLING_DOWN = 5;
        int DEAD = 6;
        int APPEARING = 7;
        int GETTING_OUT = 8;

        int NUM_OF = 9;
        String[] STR_NAMES = {"idle", "moving_left", "moving_right", "cheering", "exploding", "falling_down", "dead", "appearing", "getting_out"};
    }

    /**
     * Holds the pivot position as it was at the start of the latest update, before that tick's
     * movement.
     */
    Point2D posAtLastUpdate;
    private float fFuelRemaining;

    /**
     * Built in initialize, with one engine per entry in the type's engine parameters. setPosition
     * allows null here, but update, translate and render loop over it directly, so initialize must
     * run before them.
     */
    JetEngine engines[]; //each engine attaches to lander and may be turned on or off independently of other engines
    Vector2D velocity;
    Point2D spawnPoint;
    Player owner;

    private int nHP;

    /**
     * Buffs that are currently active. removeExpiredBuffs replaces this list with a new one rather
     * than removing entries in place.
     */
    ArrayList<LanderBuff> buffs;
    /**
     * The buff whose XML element is open. It is non-null only between that element's start and end
     * tags, which is how nesting is rejected.
     */
    private LanderBuff parsedBuff;

    //Lander shadow-related
    ArrayList<Point2D> pathHistory;
    /**
     * Positions loaded by loadShadowPath, indexed by nHistoryStep to place the shadow. pathHistory
     * holds the positions recorded during this flight.
     */
    ArrayList<Point2D> shadowPath;
    /**
     * Counts the flying ticks recorded so far. It grows together with pathHistory and selects the
     * shadow point for the current tick.
     */
    private int nHistoryStep;

    /**
     * The source rect covers the whole shadow bitmap and is set in initialize. The destination
     * rect is reused and recomputed on every renderShadow.
     */
    private Rect rectShadowSrc;
    private Rect rectShadowDst;

    /**
     * World-space corners recomputed in updatePos from the pivot, which sits at the bottom centre
     * of the sprite.
     */
    protected Point2D topLeftWorldPos;
    protected Point2D bottomRightWorldPos;

    public Lander() {
        super();
        posAtLastUpdate = new Point2D();
        buffs = new ArrayList<>();
        rectShadowDst = new Rect();

        topLeftWorldPos = new Point2D();
        bottomRightWorldPos = new Point2D();

        pathHistory = new ArrayList<>();
        shadowPath = new ArrayList<>();
        nHistoryStep = 0;
    }

    @Override
    public void update(long nMsecSinceLastUpdate) {
        // Taken before super.update and before any movement, so it holds where the previous tick
        // ended.
        posAtLastUpdate.copyFrom(pivotAbsPos);

        super.update(nMsecSinceLastUpdate); //updates animation internally

        // Only IDLE, MOVING_LEFT and MOVING_RIGHT run the physics. The order matters: fuel is
        // spent and empty engines are turned off before their forces are summed. Thrust, gravity
        // and friction shape the velocity, and facing is picked from the result. Forbidding buffs
        // then clamp the velocity just before the move, so a forbidden direction never produces
        // movement. Of the other states only FALLING_DOWN moves; the rest just animate.
        if (isFlying()) {
            recordPositionForHistory();

            consumeFuel();

            updateAnimationOfEngines(nMsecSinceLastUpdate);
            updateVelocityWithEnginesForce(getTotalEnginesForce());
            updateGravitation();
            applyAirFriction();
            updateFacing();
            updateMovementForbiddingBuffs();
            updatePosition();
            updateBuffs(nMsecSinceLastUpdate);
        } else if (State.FALLING_DOWN == nState) {
            updateFallDown();
        }
    }

    /**
     * The fuel used this tick is the sum of each engine's power times the per-tick full-power
     * cost. That sum is scaled by the difficulty factor, and also by an extra coefficient under
     * accelerometer control. For example, engines at powers 0.5 and 1 with a cost of 0.1 give 0.15
     * before scaling. FuelSaver buffs then reduce the deduction inside changeFuelBy, but the sound
     * choice uses the amount before buffs.
     */
    private void consumeFuel() {
        float fConsumedFuel = 0;

        for (JetEngine engine : engines) {
            fConsumedFuel += engine.getPower() * Constants.FUEL_FOR_FULL_POWER_PER_TICK;
        }

        fConsumedFuel *= Constants.GameDifficulty.FUEL_CONSUMPTION_FACTOR[Game.nGameDifficulty];

        if (App.bUseAccelerometer) {
            fConsumedFuel *= Constants.FUEL_CONSUMPTION_COEFF_AT_ACCELEROMETER_CONTROL;
        }

        changeFuelBy(-fConsumedFuel);

        turnOffEnginesIfNoFuel();

        updateEnginesSound(fConsumedFuel);
    }

    /**
     * Clamps the tank at zero and turns off every engine. Nothing here turns them back on.
     */
    private void turnOffEnginesIfNoFuel() {
        if (fFuelRemaining <= 0) {
            fFuelRemaining = 0;
            for (JetEngine engine : engines) {
                engine.turnOff();
            }
        }
    }

    /**
     * The sound follows whether the engines asked for fuel this tick. The working loop plays while
     * fuel remains, the no-fuel loop plays once the tank is empty, and both stop at zero power.
     * Stopping the other loop first keeps at most one of the two playing.
     */
    private void updateEnginesSound(float fConsumedFuel) {
        if (fConsumedFuel > 0) {
            if (fFuelRemaining > 0) {
                GameAudio.stopLoopingSound(SFX.ENGINE_NO_FUEL);
                GameAudio.loopSound(SFX.ENGINE_WORKING);
            } else {
                GameAudio.stopLoopingSound(SFX.ENGINE_WORKING);
                GameAudio.loopSound(SFX.ENGINE_NO_FUEL);
            }
        } else {
            GameAudio.stopLoopingSound(SFX.ENGINE_WORKING);
            GameAudio.stopLoopingSound(SFX.ENGINE_NO_FUEL);
        }
    }

    /**
     * Each ForbidMovement buff removes the velocity component pointing its way. Since y grows
     * downward, "up" removes negative y and "down" removes positive y. Several buffs can combine,
     * so forbidding both left and right leaves x at zero.
     */
    private void updateMovementForbiddingBuffs() {
        for (LanderBuff buff : buffs) {
            if (buff instanceof LanderBuff_ForbidMovement) {
                switch (((LanderBuff_ForbidMovement) buff).direction) {
                    case left:
                        velocity.x = Math.max(0, velocity.x);
                        break;
                    case right:
                        velocity.x = Math.min(0, velocity.x);
                        break;
                    case up:
                        velocity.y = Math.max(0, velocity.y);
                        break;
                    case down:
                        velocity.y = Math.min(0, velocity.y);
                        break;
                }
            }
        }
    }

    /**
     * Moves with getMaxLength at or below 0.01 are skipped, so the craft and its engines stay put
     * when almost at rest.
     */
    private void updatePosition() {
        if (velocity.getMaxLength() > 0.01f) {
            translate(velocity);
        }
    }

    /**
     * Runs on every flying tick. A horizontal speed beyond the idle threshold in either direction
     * selects the matching moving animation; anything within it selects IDLE.
     */
    private void updateFacing() {
        int nProperLanderState = Lander.State.IDLE;

        if (velocity.x < -Constants.MAX_X_SPEED_FOR_IDLE_LANDER_ANIMATION) {
            nProperLanderState = Lander.State.MOVING_LEFT;
        } else if (velocity.x > Constants.MAX_X_SPEED_FOR_IDLE_LANDER_ANIMATION) {
            nProperLanderState = Lander.State.MOVING_RIGHT;
        }

        setState(nProperLanderState);
    }

    private void updateVelocityWithEnginesForce(Vector2D totalForce) {
        velocity.add(totalForce);
    }

    /**
     * Gravity is built in a fresh vector so buff scaling never touches the shared constant.
     * Several GravityMult buffs multiply together: factors 0.5 and 2 give back normal gravity.
     */
    private void updateGravitation() {
        Vector2D gravForce = new Vector2D();
        gravForce.copyFrom(Constants.GRAVITATION_FORCE);

        for (LanderBuff buff : buffs) {
            if (buff instanceof LanderBuff_GravityMult) {
                gravForce.scale(((LanderBuff_GravityMult) buff).factor);
            }
        }

        velocity.add(gravForce);
    }

    /**
     * Keeps a fixed fraction of the velocity each tick. For example, an AIR_FRICTION of 0.02
     * leaves 98% of both components.
     */
    private void applyAirFriction() {
        velocity.scale(1.0f - Constants.AIR_FRICTION);
    }

    /**
     * Sums the engine forces and divides by mass to get this tick's change in velocity. When the
     * thrust opposes the current motion on an axis (the product of the two is negative), that
     * velocity component is first multiplied by the difficulty inertia factor. For example, a
     * thrust x of -0.2 against a velocity x of 3 multiplies 3 by the factor before the thrust is
     * added.
     */
    private Vector2D getTotalEnginesForce() {
        Vector2D totalForce = new Vector2D();

        for (JetEngine engine : engines) {
            totalForce.add(engine.getForce());
        }

        totalForce.scale(1.0f/getMass());

        if (totalForce.x * velocity.x < 0) {
            velocity.x *= Constants.GameDifficulty.UFO_INERTION[Game.nGameDifficulty];
        }

        if (totalForce.y * velocity.y < 0) {
            velocity.y *= Constants.GameDifficulty.UFO_INERTION[Game.nGameDifficulty];
        }

        return totalForce;
    }

    /**
     * Starts from the type's base mass and multiplies in every MassMult buff factor, so two buffs
     * of 2 give four times the mass.
     */
    public float getMass() {
        float mass = ((LanderType)type).fMass;

        for (LanderBuff buff : buffs) {
            if (buff instanceof LanderBuff_MassMult) {
                mass *= ((LanderBuff_MassMult)buff).factor;
            }
        }

        return mass;
    }

    private void updateAnimationOfEngines(long nMsecSinceLastUpdate) {
        for (JetEngine engine : engines) {
            engine.update(nMsecSinceLastUpdate);
        }
    }

    /**
     * Appends one point per flying tick and advances the step counter in the same call, keeping
     * the shadow step in line with the recorded path length.
     */
    private void recordPositionForHistory() {
        if (isFlying()) {
            ++nHistoryStep;
            pathHistory.add(new Point2D(pivotAbsPos));
        }
    }

    /**
     * Velocity is zeroed so the fall starts from rest; updateFallDown then accelerates it.
     */
    private void startFallingDown() {
        setState(State.FALLING_DOWN);
        velocity.scale(0);
        GameAudio.playSound(SFX.LEVEL_LOST);
    }

    /**
     * Each tick adds the dying-fall gravity and then keeps 99% of the speed. This means the speed
     * approaches a limit instead of growing forever: solving v = 0.99 * (v + g) gives a limit of
     * 99 times the per-tick gravity.
     */
    private void updateFallDown() {
        velocity.add(Constants.GRAVITATION_FORCE_FOR_DYING_FALL);
        velocity.scale(0.99f);
        translate(velocity);
    }

    /**
     * Uses the overlap between this craft's screen rect and the other sprite's untranslated rect.
     * An overlap taller than it is wide means side contact, so x is affected; otherwise y is.
     * Velocity heading toward the other sprite's centre is reversed and damped, while velocity
     * already heading away is boosted by 1.2. For example, with the craft on the left, an x of 2
     * becomes -2 times the damping and an x of -2 becomes -2.4. Edges that only touch (zero
     * overlap) still bounce; only negative overlap returns early.
     */
    public void bounceFrom(Sprite spr) {
        int nLanderCenterX = (screenRect.left + screenRect.right) >> 1;
        int nLanderCenterY = (screenRect.top + screenRect.bottom) >> 1;

        Rect rectSprite = spr.getUntranslatedRectOnScreen();

        int nSpriteCenterX = (rectSprite.left + rectSprite.right) >> 1;
        int nSpriteCenterY = (rectSprite.top + rectSprite.bottom) >> 1;

        int nIntersectionLeft = Math.max(screenRect.left, rectSprite.left);
        int nIntersectionRight = Math.min(screenRect.right, rectSprite.right);

        int nIntersectionTop = Math.max(screenRect.top, rectSprite.top);
        int nIntersectionBottom = Math.min(screenRect.bottom, rectSprite.bottom);

        int nIntersectionWidth = nIntersectionRight - nIntersectionLeft;
        int nIntersectionHeight = nIntersectionBottom - nIntersectionTop;

        if (nIntersectionWidth < 0 || nIntersectionHeight < 0)
        {
            return;
        }

        boolean bBounceHorizontally = false;

        if (nIntersectionHeight > nIntersectionWidth) {
            bBounceHorizontally = true;
        }

        if (bBounceHorizontally) {
            if (nLanderCenterX < nSpriteCenterX) {
                if (velocity.x > 0) {
                    velocity.x *= -Constants.BOUNCE_DAMPING_FACTOR;
                } else {
                    velocity.x *= 1.2f; //acceleration
                }
            } else {
                if (velocity.x < 0) {
                    velocity.x *= -Constants.BOUNCE_DAMPING_FACTOR;
                } else {
                    velocity.x *= 1.2f;
                }
            }
        } else {
            if (nLanderCenterY < nSpriteCenterY) {
                if (velocity.y > 0) {
                    velocity.y *= -Constants.BOUNCE_DAMPING_FACTOR;
                } else {
                    velocity.y *= 1.2f;
                }
            } else {
                if (velocity.y < 0) {
                    velocity.y *= -Constants.BOUNCE_DAMPING_FACTOR;
                } else {
                    velocity.y *= 1.2f;
                }
            }
        }
    }

    /**
     * Sounds play only when entering EXPLODING or GETTING_OUT, not when the same state is set
     * again. This matters because updateFacing calls setState on every tick. The engine loops are
     * checked after super.setState, so they stop as soon as the new state is not a flying one.
     */
    @Override
    public void setState(int nNewState) {
        if (nState != State.EXPLODING && nNewState == State.EXPLODING) {
            GameAudio.playSound(SFX.LANDER_CRASH);
        }

        if (nState != State.GETTING_OUT && nNewState == State.GETTING_OUT) {
            GameAudio.playSound(((LanderType) type).nSfxVictory);
        }

        super.setState(nNewState);

        if (!isFlying()) {
            GameAudio.stopLoopingSound(SFX.ENGINE_WORKING);
            GameAudio.stopLoopingSound(SFX.ENGINE_NO_FUEL);
        }
    }

    /**
     * Realigns each engine to the new pivot. The null check lets this run before initialize has
     * built the engines.
     */
    @Override
    public void setPosition(Point2D newPos) {
        super.setPosition(newPos);

        if (engines != null) {
            for (JetEngine jetEngine : engines) {
                jetEngine.alignToReferencePoint(newPos);
            }
        }
    }

    /**
     * Moves every engine by the same distance so they stay attached to the body.
     */
    @Override
    public void translate(Vector2D dist) {
        super.translate(dist);

        for (JetEngine jetEngine : engines) {
            jetEngine.translate(dist);
        }
    }

    /**
     * Engines are drawn first, and only while flying, so the body covers them. An Invisibility
     * buff hides only the body; the engines still show.
     */
    @Override
    public void render(Canvas canvas) {
        if (canvas != null) {
            if (isFlying()) {
                for (JetEngine jetEngine : engines) {
                    jetEngine.render(canvas);
                }
            }

            if (!hasBuffOfClass(LanderBuff_Invisibility.class)) {
                super.render(canvas);
            }
        }
    }

    /**
     * Draws the shadow at the loaded point for the current step, using that point as the bottom
     * centre in the same way as the craft's pivot. The point is scaled to pixels and offset by the
     * camera. For example, x 100, scaling 2, width 40 and camera 50 give left = 200 - 20 - 50 =
     * 130. Nothing is drawn when the rect lies entirely off the canvas.
     */
    public void renderShadow(Canvas canvas) {
        if (canvas != null && !hasHistoryEnded()) {
            Point2D posShadow = shadowPath.get(nHistoryStep);

            Bitmap bmpShadow = getShadowBitmap();

            rectShadowDst.left = (int)(posShadow.x * App.fGlobalScaling) - bmpShadow.getWidth() / 2 - Sprite.nCameraX;
            rectShadowDst.top = (int)(posShadow.y * App.fGlobalScaling) - bmpShadow.getHeight() - Sprite.nCameraY;
            rectShadowDst.right = rectShadowDst.left + bmpShadow.getWidth();
            rectShadowDst.bottom = rectShadowDst.top + bmpShadow.getHeight();

            if (rectShadowDst.left < canvas.getWidth() && rectShadowDst.right >= 0 &&
                    rectShadowDst.top < canvas.getHeight() && rectShadowDst.bottom >= 0) {
                canvas.drawBitmap(bmpShadow, rectShadowSrc, rectShadowDst, paint);
            }
        }
    }

    @Override
    public void initialize(Attributes atts) {
        super.initialize(atts);

        LanderType type = (LanderType) this.type;
        String sFuel = Utils.getAttribute(atts, "fuel_remaining", getName(), getName());

        // "full" fills the tank to the type's volume. Any other value must parse as a float,
        // otherwise Float.valueOf throws NumberFormatException.
        if (sFuel.equals("full")) {
            fFuelRemaining = type.fFuelTankVolume;
        } else {
            fFuelRemaining = Float.valueOf(sFuel);
        }

        //initialize for spawning point
        float fSpawnX = Float.valueOf(Utils.getAttribute(atts, "spawn_point_x", getName(), getName()));
        float fSpawnY = Float.valueOf(Utils.getAttribute(atts, "spawn_point_y", getName(), getName()));
        spawnPoint = new Point2D(fSpawnX, fSpawnY);

        //initialize for initial speed
        float fSpeedX = Float.valueOf(Utils.getAttribute(atts, "speed_x", getName(), getName()));
        float fSpeedY = Float.valueOf(Utils.getAttribute(atts, "speed_y", getName(), getName()));

        velocity = new Vector2D(fSpeedX, fSpeedY);

        engines = new JetEngine[type.enginesParams.length];

        for (int nEngine = 0; nEngine < engines.length; ++nEngine) {
            JetEngine.Params params = type.enginesParams[nEngine];
            // Each engine gets the current pivot position along with its parameters, so it starts
            // aligned to the craft.
            engines[nEngine] = new JetEngine(pivotAbsPos, params);
        }

        rectShadowSrc = new Rect(0, 0, type.bmpShadow.getWidth(), type.bmpShadow.getHeight());

        // hp is optional and defaults to FULL_HP when the attribute is missing.
        String sHP = atts.getValue("hp");

        if (null == sHP) {
            nHP = Constants.FULL_HP;
        } else {
            nHP = Integer.valueOf(sHP);
        }
    }

    public void setOwner(Player player) {
        owner = player;
    }

    public float getFuelRemaining() {
        return fFuelRemaining;
    }

    public float getFuelTankVolume() {
        return ((LanderType)type).fFuelTankVolume;
    }

    public int getHP() {
        return nHP;
    }

    /**
     * EXPLODING leads to falling and GETTING_OUT leads to CHEERING. When other animations finish,
     * the state does not change.
     */
    @Override
    protected void onAnimationComplete() {
        switch (nState) {
            case State.EXPLODING:
                startFallingDown();
                break;
            case State.GETTING_OUT:
                setState(State.CHEERING);
                break;
        }
    }

    /**
     * The pivot is the bottom centre, so the rects span half the width on each side and the full
     * height above it. For example, pivot (50, 100), scaling 2 and a 40x60 px size give screen
     * left 80, top 140, right 120 and bottom 200.
     */
    @Override
    protected void updatePos() {
        //update rects on screen based on pivot world position
        float fWorldWidth = getAbsWidth();
        float fWorldHeight = getAbsHeight();

        //update pos on screen
        screenRect.left = (int)(pivotAbsPos.x * App.fGlobalScaling - getWidthInPixels() / 2);
        screenRect.top = (int)(pivotAbsPos.y * App.fGlobalScaling - getHeightInPixels());
        screenRect.right = screenRect.left + Math.round(getWidthInPixels());
        screenRect.bottom = screenRect.top + getHeightInPixels();

        //update pos in world
        topLeftWorldPos.x = pivotAbsPos.x - fWorldWidth / 2;
        topLeftWorldPos.y = pivotAbsPos.y - fWorldHeight;
        bottomRightWorldPos.x = topLeftWorldPos.x + fWorldWidth;
        bottomRightWorldPos.y = topLeftWorldPos.y + fWorldHeight;
    }

    public JetEngine[] getEngines() {
        return engines;
    }

    /**
     * APPEARING, GETTING_OUT and the crash states are not flying, so they get no physics, fuel use
     * or engine drawing.
     */
    public boolean isFlying() {
        return (nState == State.IDLE || nState == State.MOVING_LEFT ||
                nState == State.MOVING_RIGHT);
    }

    @Override
    protected Class<? extends SpriteType> getSpriteTypeClass() {
        return LanderType.class;
    }

    @Override
    protected String getTag() {
        return "lander";
    }

    /**
     * Writes the same attribute names that initialize reads, with the spawn point truncated to
     * whole numbers. Each buff then serializes itself, and that output is read back through the
     * XML element callbacks.
     */
    @Override
    protected void doSerialize(XmlSerializer xs) throws Exception {
        xs.attribute(null, "speed_x", "" + velocity.x);
        xs.attribute(null, "speed_y", "" + velocity.y);

        xs.attribute(null, "spawn_point_x", "" + (int)spawnPoint.x);
        xs.attribute(null, "spawn_point_y", "" + (int)spawnPoint.y);

        xs.attribute(null, "fuel_remaining", "" + fFuelRemaining);

        xs.attribute(null, "hp", "" + nHP);

        for (LanderBuff buff : buffs) {
            buff.serialize(xs);
        }
    }

    /**
     * Dragging the craft in the editor stops it and makes the new position its spawn point.
     */
    @Override
    public void setPositionInEditor(Point2D newPos) {
        super.setPositionInEditor(newPos);
        velocity.scale(0);
        spawnPoint.setPosition(newPos);
    }

    public Bitmap getShadowBitmap() {
        return ((LanderType)type).bmpShadow;
    }

    /**
     * Reads whitespace-separated x y pairs and appends them to shadowPath. A trailing lone x makes
     * the second next() throw NoSuchElementException. Closing the Scanner also closes the stream.
     */
    public void loadShadowPath(InputStream is) {
        Scanner s = new Scanner(is);

        while (s.hasNext()) {
            float x = Float.parseFloat(s.next());
            float y = Float.parseFloat(s.next());

            shadowPath.add(new Point2D(x, y));
        }

        s.close();
    }

    /**
     * Writes one "x y" line per recorded point, truncated to int, in the format loadShadowPath
     * reads. Closing the writer flushes it and closes the stream.
     */
    public void savePathHistory(OutputStream os) {
        PrintWriter pw = new PrintWriter(os);

        for (Point2D pos : pathHistory) {
            pw.print((int) pos.x);
            pw.print(' ');
            pw.println((int) pos.y);
        }

        pw.close();
    }

    /**
     * The history counts as ended once the step falls outside the loaded shadow path, which is
     * immediately true when no path was loaded.
     */
    public boolean hasHistoryEnded() {
        return nHistoryStep < 0 || nHistoryStep >= shadowPath.size();
    }

    public Point2D getShadowPivotPos() {
        return hasHistoryEnded() ? null : shadowPath.get(nHistoryStep);
    }

    /**
     * The centre lies half the height above the bottom-centre pivot.
     */
    @Override
    public Point2D getCenterAbsPos() {
        return new Point2D(pivotAbsPos.x, pivotAbsPos.y - getAbsHeight() * 0.5f);
    }

    public GoodieType getGoodieTypeUnlockingPlatform() {
        return ((LanderType)type).goodieTypeUnlockingPlatform;
    }

    /**
     * Compares goodie types by reference.
     */
    public boolean shouldGoodieUnlockPlatformForIt(Goodie goodie) {
        return goodie.getType() == getGoodieTypeUnlockingPlatform();
    }

    public void onCollided() {
        GameAudio.playSound(SFX.LANDER_CRASH);
    }

    public void removeBuff(LanderBuff buff) {
        buffs.remove(buff);
    }

    /**
     * Requires an exact class match, so subclasses of buffClass do not count. This differs from
     * the instanceof checks used elsewhere in this class.
     */
    public boolean hasBuffOfClass(Class<? extends LanderBuff> buffClass) {
        for (LanderBuff buff : buffs) {
            if (buff.getClass() == buffClass) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each lander_buff element creates a buff, adds it and calls onPlaced as soon as the start tag
     * is read. Nesting one inside another throws. Every other tag goes to the superclass.
     */
    @Override
    public void onXMLElementStarted(String localName, Attributes atts) {
        if (localName.equals("lander_buff")) {
            if (parsedBuff != null) {
                throw new RuntimeException("Unexpected nested 'lander_buff' tag");
            }

            parsedBuff = parseBuff(atts);
            buffs.add(parsedBuff);
            parsedBuff.onPlaced(this);
        } else {
            super.onXMLElementStarted(localName, atts);
        }
    }

    @Override
    public void onXMLElementEnded(String localName) {
        if (localName.equals("lander_buff")) {
            if (parsedBuff == null) {
                throw new RuntimeException("Unexpected closing 'lander_buff' tag");
            } else {
                parsedBuff = null;
            }
        } else {
            super.onXMLElementEnded(localName);
        }
    }

    /**
     * The type attribute is looked up in TAGS_BUFFS. An unknown type, or a failed reflective
     * creation such as a missing public no-argument constructor, throws a RuntimeException.
     */
    private LanderBuff parseBuff(Attributes atts) {
        String sType = Utils.getAttribute(atts, "type", "lander_buff", "lander");
        Class<? extends LanderBuff> buffClass = LanderBuff.TAGS_BUFFS.get(sType);

        if (null == buffClass) {
            throw new RuntimeException("No buff class was found for type '" + sType +"'!");
        }

        LanderBuff buff = null;

        try {
            buff = buffClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }

        if (buff != null) {
            buff.initialize(atts);
        }

        return buff;
    }

    /**
     * Every buff updates first, and expired ones are removed afterwards in one pass, so the list
     * is not changed while it is being iterated.
     */
    private void updateBuffs(long nMsecSinceLastUpdate) {
        boolean hasExpiredBuffs = false;

        for (LanderBuff buff : buffs) {
            buff.update(nMsecSinceLastUpdate, this);
            if (buff.bIsExpired) {
                hasExpiredBuffs = true;
            }
        }

        if (hasExpiredBuffs) {
            removeExpiredBuffs();
        }
    }

    private void removeExpiredBuffs() {
        ArrayList<LanderBuff> newBuffs = new ArrayList<>();

        for (LanderBuff buff : buffs) {
            if (!buff.bIsExpired) {
                newBuffs.add(buff);
            }
        }

        buffs = newBuffs;
    }

    /**
     * Armor reduces only losses. Each buff multiplies the loss by (1 - defenseFactor), the effects
     * compound, and the compound assignment truncates to int. For example, -10 with one 0.3 buff
     * becomes -7, and with two it becomes -7 then -4.9, which truncates to -4. The floating
     * message shows the reduced amount, and a change of zero shows none.
     */
    public void changeHPBy(int changeAmount) {
        if (changeAmount < 0) {
            for (LanderBuff buff : buffs) {
                if (buff instanceof LanderBuff_Armor) {
                    changeAmount *= (1 - ((LanderBuff_Armor) buff).defenseFactor);
                }
            }
        }

        FloatingScores floatingScores = FloatingScores.getInstance();

        if (changeAmount > 0) {
            floatingScores.createMessage(FloatingScores.Icon.HP,
                    FloatingScores.Operator.PLUS,
                    Math.abs(changeAmount), getPivotAbsPos());
        } else if (changeAmount < 0) {
            floatingScores.createMessage(FloatingScores.Icon.HP,
                    FloatingScores.Operator.MINUS,
                    Math.abs(changeAmount), getPivotAbsPos());
        }

        // Clamps HP to the range 0 to FULL_HP. Because the explosion starts only while flying,
        // further hits at zero HP do not start it again.
        nHP = Math.max(0, Math.min(Constants.FULL_HP, nHP + changeAmount));

        if (0 == nHP && isFlying()) {
            setState(Lander.State.EXPLODING);
        }
    }

    /**
     * FuelSaver factors apply only to consumption and multiply together. For example, using 2 fuel
     * with a factor of 0.5 removes 1. The result is clamped between 0 and the tank volume, so
     * refuelling beyond a full tank is discarded.
     */
    public void changeFuelBy(float amount) {
        if (amount < 0) {
            for (LanderBuff buff : buffs) {
                if (buff instanceof LanderBuff_FuelSaver) {
                    amount *= ((LanderBuff_FuelSaver) buff).factor;
                }
            }
        }

        fFuelRemaining = Math.max(0, Math.min(getFuelTankVolume(), fFuelRemaining + amount));
    }
}
