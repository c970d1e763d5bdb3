package com.selvavex.android.client;

/**
 * Manage the permissions to the app's activity and receivers
 * 
 */
public final class Manifest {
	/**
	 * Name of the custom permission guarding sync components.
	 */
	public static final class permission {
		public static final String SYNC = "com.selvavex.android.permissions.SYNC";
	}
}
