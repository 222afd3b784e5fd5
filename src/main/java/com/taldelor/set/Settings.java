/*
 * Holds the server host and ports as static values and reads two flags from the default shared
 * preferences. FEC stays off unless "fecflag" is set, and the background service stays on unless
 * "bgservice" is false.
 */
package com.taldelor.set;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings {
	public static String HOST = "chat-server.example";
	public static int HTTP_PORT = 8081;
	public static int HTTPS_PORT = 8443;
	private final SharedPreferences prefs;

	public Settings(Context ctx) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public boolean isAvailable() {
		return true;
	}

	public boolean isFecEnabled() {
		return this.prefs.getBoolean("fecflag", false);
	}

	public boolean isBackgroundServiceEnabled() {
		return this.prefs.getBoolean("bgservice", true);
	}
}
