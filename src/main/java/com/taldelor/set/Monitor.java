/*
 * Keeps named value holders in a static map, and get creates the one for a name on first use.
 * setValue only changes the value between start and stop; otherwise it logs an error and keeps the
 * old value.
 */
package com.taldelor.set;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Monitor {
	public static Monitor get(String name) {
		Monitor monitor = monitors.get(name);
		if (monitor == null) {
			monitor = new Monitor();
			monitors.put(name, monitor);
		}
		return monitor;
	}

	public void start(Object defaultValue) {
		this.value = defaultValue;
		this.started = true;
	}

	public void stop() {
		this.started = false;
	}

	public void setValue(Object value) {
		if (!this.started) {
			Log.e("Monitor", "monitor has been stopped");
			return;
		}
		this.value = value;
	}

	public Object getValue() {
		return this.value;
	}

	private static Map<String, Monitor> monitors = new HashMap<String, Monitor>();
	private Object value;
	private boolean started;
}
