/*
 * Stand-in for the Google Analytics tracker: keeps the hits it is sent in a list
 * and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public void enableAutoActivityTracking(boolean bEnabled) {}

	public void send(Map<String, String> hit) {
		hits.add(hit);
	}
}
