/*
 * Names the intent action strings the app uses for database updates, logout, the welcome screen,
 * log and message syncing and sync status. It also holds the system boot action, whose value
 * equals Android's Intent.ACTION_BOOT_COMPLETED. Intent actions match by exact string, so each
 * value here must stay unique.
 */
package com.selvavex.android.util;

public class SelvavexIntents {
    
    public static final String ACTION_DB_UPDATE = "com.selvavex.android.DB_UPDATE";
    public static final String ACTION_LOGOUT = "com.selvavex.android.LOGOUT";
    public static final String ACTION_SHOW_WELCOMESCREEN = "com.selvavex.android.SHOW_WELCOMESCREEN";

    public static final String ACTION_SYNC_LOGS = "com.selvavex.android.SYNC_LOGS";
    public static final String ACTION_SYNC_MESSAGES = "com.selvavex.android.SYNC_MESSAGES";
    public static final String ACTION_DELETE_LOGS = "com.selvavex.android.DELETE_LOGS";
    public static final String ACTION_PUSH_LOGS = "com.selvavex.android.PUSH_LOGS";
    public static final String ACTION_SYNC_LOGS_RUNNING = "com.selvavex.android.sync.RUNNING";
    public static final String SYNC_MESSAGES_RUNNING = "com.selvavex.android.sync.messages.RUNNING";
    public static final String ACTION_SYNC_PROFILE_RUNNING = "com.selvavex.android.sync.profile.RUNNING";
    
    // System actions
    public static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
}
