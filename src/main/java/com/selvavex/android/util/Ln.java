/*
 * Static entry point for logging: each call forwards to one shared LnInterface and returns its
 * result.
 */
package com.selvavex.android.util;

import com.selvavex.android.client.SelvavexApplication_;

/**
 * Static logging calls, handed on to one LnImpl_ made at first use.
 */
public class Ln {

	/**
	 * Created once, when Ln is first initialised, from SelvavexApplication_.getInstance().
	 */
	private static final LnInterface ln = LnImpl_.getInstance_(SelvavexApplication_.getInstance());

	/**
	 * Private, so Ln cannot be instantiated.
	 */
	private Ln() {
	}

	public static int v(Object message, Object... args) {
		return ln.v(message, args);
	}

	public static int d(Object message, Object... args) {
		return ln.d(message, args);
	}

	public static int i(Object message, Object... args) {
		return ln.i(message, args);
	}

	public static int w(Object message, Object... args) {
		return ln.w(message, args);
	}

	public static int e(Object message, Object... args) {
		return ln.e(message, args);
	}

	public static int e(Throwable throwable) {
		return ln.e(throwable);
	}

	public static int e(Throwable throwable, Object message, Object... args) {
		return ln.e(throwable, message, args);
	}
}
