/*
 * Holder for a top-up row; insertTopup copies each of its fields into topuplog.
 */
package com.elvalio.itelmobiledialer.database;

public final class TopupEntry {
	public int topupId;
	public int status;
	public String number;
	public String amount;
	public long date;
}
