/*
 * Adapts Jetty's Logger interface to Android's Log, writing every message under one fixed tag. A
 * single debug flag, off at start and switched by setDebugEnabled, gates the debug, info and warn
 * levels alike, so nothing reaches the Android log until it is turned on.
 */
package com.garmerex.android.sqzctrl.server;

import org.eclipse.jetty.util.log.Logger;

import android.util.Log;

/** A simple Logger implementation based on Android logging.
 */
public class AndroidLogger implements Logger {

	/**
	 * Tag used for every Android log call and returned by getName.
	 */
	private static final String name = "AndroidLogger";
	private boolean debug = false;

	/** Build log message.
	 * @param msg
	 * @param args
	 * @return The log message with appended args.
	 */
	private static String buildMsg(String msg, Object[] args) {
		// Example: msg "start" with args {1, "x"} gives "start 1 x"; null args give msg alone.
		StringBuffer mb = new StringBuffer();
		mb.append(msg);
		if (args != null) {
			for (int i = 0; i < args.length; i++)
				mb.append(" ").append(args[i]);
		}
		return mb.toString();
	}

	public void debug(String msg, Throwable th) {
		if (debug)
			Log.d(name, msg, th);
	}

	public void debug(String msg, Object... args) {
		if (debug)
			Log.d(name, buildMsg(msg, args));
	}

	public void debug(Throwable th) {
		if (debug)
			Log.d(name, "Thrown:", th);
	}

	/**
	 * Ignores the requested name and returns this same instance, so all callers share one tag and
	 * one debug flag.
	 */
	public Logger getLogger(String name) {
		return this;
	}

	public String getName() {
		return name;
	}

	public void ignore(Throwable th) {
	}

	public void info(String msg, Throwable th) {
		if (debug)
			Log.i(name, msg, th);
	}

	public void info(String msg, Object... args) {
		if (debug)
			Log.i(name, buildMsg(msg, args));
	}

	public void info(Throwable th) {
		if (debug)
			Log.i(name, "Thrown:", th);
	}

	public boolean isDebugEnabled() {
		return debug;
	}

	/** Set debug logging on/off.
	 * @param enabled
	 */
	public void setDebugEnabled(boolean enabled) {
		debug = enabled;
	}

	public void warn(String msg, Throwable th) {
		if (debug)
			Log.w(name, msg, th);
	}

	public void warn(String msg, Object... args) {
		if (debug)
			Log.w(name, buildMsg(msg, args));
	}

	public void warn(Throwable th) {
		if (debug)
			Log.w(name, "Thrown:", th);
	}

}
