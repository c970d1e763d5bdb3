/*
 * Enum of SQL WHERE fragments; each constant carries its condition text.
 */
package com.selvavex.android;

public enum MessageFilter {
	IS_HIGH_PRIORITY("PRIORITY_HIGH = 1");
	
	public final String whereClauseFragment;
	
	MessageFilter(String whereClause) {
		this.whereClauseFragment = whereClause;
	}
}
