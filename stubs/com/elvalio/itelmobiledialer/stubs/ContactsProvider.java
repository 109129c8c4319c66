/*
 * Stand-in for the device's contacts provider, which Robolectric does not have. It answers
 * PhoneLookup filter queries from the contacts that the start or a test adds to it. Register it
 * with Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package com.elvalio.itelmobiledialer.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public final class ContactsProvider extends ContentProvider {
	private final List<ContentValues> contacts = new ArrayList<ContentValues>();

	public final void addContact(final long id, final String lookupKey, final String name, final String number) {
		final ContentValues contact = new ContentValues();
		contact.put(PhoneLookup._ID, id);
		contact.put(PhoneLookup.LOOKUP_KEY, lookupKey);
		contact.put(PhoneLookup.DISPLAY_NAME, name);
		contact.put(PhoneLookup.NUMBER, number);
		contacts.add(contact);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * The last path segment of a PhoneLookup.CONTENT_FILTER_URI is the number; each contact whose
	 * number compares equal to it gives one row of the asked columns.
	 */
	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		final String[] columns = projection != null ? projection : new String[] {
				PhoneLookup._ID, PhoneLookup.LOOKUP_KEY, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER};
		final MatrixCursor cursor = new MatrixCursor(columns);
		final String number = uri.getLastPathSegment();
		for (final ContentValues contact : contacts) {
			if (PhoneNumberUtils.compare(getContext(), number, contact.getAsString(PhoneLookup.NUMBER))) {
				final Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					row[i] = contact.get(columns[i]);
				}
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		return null;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection,
			final String[] selectionArgs) {
		return 0;
	}
}
