/*
 * Plain holder for a subscriber's lookup key, number, name and presence fields.
 */
package com.elvalio.itelmobiledialer.database;

public final class Subscriber {
	public String lookupKey;
    public String number;
    public String presenceNote;
    public int presenceState;
    public String name;
}
