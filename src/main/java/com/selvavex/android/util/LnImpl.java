/*
 * Each logging method passes its Log priority, a throwable or null, and the message and args to
 * println. println drops lines below minimumLogLevel, builds the text and writes it with
 * Log.println under TAG. The level can be read and changed at run time, and isDebugEnabled and
 * isVerboseEnabled compare against it.
 */
package com.selvavex.android.util;

import android.content.Context;
import android.util.Log;

/**
 * Writes the app's log lines to android.util.Log under one tag, skipping those below the logging
 * level. LnImpl_ builds it and sets its context.
 */
public class LnImpl implements LnInterface {

	protected static final String TAG = "Teldroid";

	/**
	 * Set by LnImpl_ to the application.
	 */
	protected Context context;

	/**
	 * VERBOSE is Android's lowest priority, so nothing is dropped until setLoggingLevel raises the
	 * level. Example: at Log.INFO (4), a d call (DEBUG, 3) returns 0 without writing.
	 */
	protected int minimumLogLevel = Log.VERBOSE;

	@Override
	public int v(Object message, Object... args) {
		return println(Log.VERBOSE, null, message, args);
	}

	@Override
	public int v(Throwable throwable) {
		// Throwable-only calls pass a null message and null args, so println writes just the stack
		// trace.
		return println(Log.VERBOSE, throwable, null, null);
	}

	@Override
	public int v(Throwable throwable, Object message, Object[] args) {
		return println(Log.VERBOSE, throwable, message, args);
	}

	@Override
	public int d(Object message, Object... args) {
		return println(Log.DEBUG, null, message, args);
	}

	@Override
	public int d(Throwable throwable) {
		return println(Log.DEBUG, throwable, null, null);
	}

	@Override
	public int d(Throwable throwable, Object message, Object... args) {
		return println(Log.DEBUG, throwable, message, args);
	}

	@Override
	public int i(Object message, Object... args) {
		return println(Log.INFO, null, message, args);
	}

	@Override
	public int i(Throwable throwable) {
		return println(Log.INFO, throwable, null, null);
	}

	@Override
	public int i(Throwable throwable, Object message, Object... args) {
		return println(Log.INFO, throwable, message, args);
	}

	@Override
	public int w(Object message, Object... args) {
		return println(Log.WARN, null, message, args);
	}

	@Override
	public int w(Throwable throwable) {
		return println(Log.WARN, throwable, null, null);
	}

	@Override
	public int w(Throwable throwable, Object message, Object... args) {
		return println(Log.WARN, throwable, message, args);
	}

	@Override
	public int e(Object message, Object... args) {
		return println(Log.ERROR, null, message, args);
	}

	@Override
	public int e(Throwable throwable) {
		return println(Log.ERROR, throwable, null, null);
	}

	@Override
	public int e(Throwable throwable, Object message, Object... args) {
		return println(Log.ERROR, throwable, message, args);
	}

	@Override
	public int getLoggingLevel() {
		return minimumLogLevel;
	}

	@Override
	public void setLoggingLevel(int level) {
		minimumLogLevel = level;
	}

	@Override
	public boolean isDebugEnabled() {
		// Only the VERBOSE (2) and DEBUG (3) levels are at or below DEBUG.
		return minimumLogLevel <= Log.DEBUG;
	}

	@Override
	public boolean isVerboseEnabled() {
		return minimumLogLevel <= Log.VERBOSE;
	}

	@Override
	public String logLevelToString(int level) {
		switch (level) {
		case Log.VERBOSE:
			return "VERBOSE";
		case Log.DEBUG:
			return "DEBUG";
		case Log.INFO:
			return "INFO";
		case Log.WARN:
			return "WARN";
		case Log.ERROR:
			return "ERROR";
		case Log.ASSERT:
			return "ASSERT";
		// Any value outside Log's six priorities gives UNKNOWN.
		default:
			return "UNKNOWN";
		}
	}

	/**
	 * Returns 0 without writing when the priority is below the logging level. The message is
	 * formatted with its args only when there are any, so a lone message may hold a '%'.
	 */
	private int println(int priority, Throwable throwable, Object message, Object[] args) {
		if (priority < minimumLogLevel) {
			return 0;
		}
		String text = "";
		// With neither a message nor a throwable, String.valueOf gives the text "null".
		if (message != null || throwable == null) {
			// Example: d("%d items", 3) writes "3 items", while d("100%") with no args is written
			// as is.
			text = (args != null && args.length > 0) ? String.format(String.valueOf(message), args)
					: String.valueOf(message);
		}
		if (throwable != null) {
			// A newline separates the message from the stack trace; with only a throwable, the
			// trace stands alone.
			text = text.length() > 0 ? text + '\n' + Log.getStackTraceString(throwable)
					: Log.getStackTraceString(throwable);
		}
		// The result is Log.println's return value, the number of bytes written.
		return Log.println(priority, TAG, text);
	}
}
