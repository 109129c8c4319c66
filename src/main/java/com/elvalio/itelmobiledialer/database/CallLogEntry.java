package com.elvalio.itelmobiledialer.database;

/**
 * Plain holder for one log row; date is in milliseconds.
 */
public final class CallLogEntry {
	public String number;
	public int type;
	/**
	 * Sort key for the log: getCallLogs returns the newest date first.
	 */
	public long date;
	public long duration;
}
