/*
 * Plain holder for a message's number, content, type and notification flag.
 */
package com.elvalio.itelmobiledialer.database;

public final class MessageEntry {
	public String number;
	public String content;
	public int messageType;
	public int notification;
}
