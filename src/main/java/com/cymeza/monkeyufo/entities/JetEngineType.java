/*
 * Describes the jet engine sprite type by taking its state count, animation names and default
 * state from JetEngine.State, with OFF as the default.
 */
package com.cymeza.monkeyufo.entities;

import com.cymeza.monkeyufo.engine.SpriteType;

public class JetEngineType extends SpriteType {
    @Override
    protected int getNumStates() {
        return JetEngine.State.NUM_OF;
    }

    @Override
    protected String[] getAnimationsNames() {
        return JetEngine.State.STR_NAMES;
    }

    @Override
    protected int getDefaultState() {
        return JetEngine.State.OFF;
    }
}
