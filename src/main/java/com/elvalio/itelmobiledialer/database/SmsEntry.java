/*
 * Holder for an SMS log row; insertSms copies each of its fields into the table.
 */
package com.elvalio.itelmobiledialer.database;

public final class SmsEntry {
    public short type = 1;
    public String number;
    public long date;
	public String content;
}
