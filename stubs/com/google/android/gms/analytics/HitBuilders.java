/*
 * Stand-in for the Google Analytics hit builders: an app-view hit is a plain map.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class AppViewBuilder {
		private final Map<String, String> values = new HashMap<String, String>();

		public AppViewBuilder set(String sName, String sValue) {
			values.put(sName, sValue);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(values);
		}
	}
}
