/*
 * Path data made of an ordered waypoint list, optionally looping, with runtime fields for current
 * index, velocity and cached progress.
 */
package com.cymeza.monkeyufo.engine;

import com.cymeza.monkeyufo.engine.physics.Vector2D;

import java.util.ArrayList;

public class MovementPattern {
    public ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>();
    public boolean isLoop = true;

    // runtime
    int nCurWaypointIndex = -1;
    public Vector2D velocity = new Vector2D();

    // cached data (runtime)
    int nUpdatesTillWaypointReached;
    Waypoint parsedWaypoint;
}
