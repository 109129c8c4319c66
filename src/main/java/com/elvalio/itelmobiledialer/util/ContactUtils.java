/*
 * Each public lookup passes its PhoneLookup column to getContactColumn, which queries the filter
 * URI for that one number and reads that column from the first matching row, so the three lookups
 * differ only in which column they return.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

/**
 * Looks numbers up in the device's contacts; each lookup returns null when no contact matches or
 * the resolver gives no cursor.
 */
public final class ContactUtils {

	public static String getLookupKey(final Context context, final String number) {
		return getContactColumn(context, number, PhoneLookup.LOOKUP_KEY);
	}

	public static String getContactName(final Context context, final String number) {
		return getContactColumn(context, number, PhoneLookup.DISPLAY_NAME);
	}

	public static String getContactId(final Context context, final String number) {
		return getContactColumn(context, number, PhoneLookup._ID);
	}

	private static String getContactColumn(final Context context, final String number, final String column) {
		String result = null;
		Cursor cursor = null;
		try {
			// Uri.encode escapes the number, so characters such as '+' or '#' stay inside the
			// single path segment that the filter URI expects.
			final Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			cursor = context.getContentResolver().query(uri, new String[] {column}, null, null, null);
			// Only the first row is read, so a number that matches several contacts yields
			// whichever row the provider returns first.
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getString(0);
			}
		}
		finally {
			// Closing in finally releases the cursor even when the query or getString throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
}
