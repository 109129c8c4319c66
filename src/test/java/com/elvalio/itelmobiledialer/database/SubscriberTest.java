/*
 * Checks how DialerDatabase matches subscriber rows against the contacts that ContactsProvider
 * serves; setUp registers three contacts, one of which has no display name. The first test inserts
 * rows into an instance that is already open and exercises the lookups. The second writes rows
 * through a bare DatabaseHelper before any DialerDatabase exists, so opening the instance updates
 * those rows from the contacts and resets their presence. tearDown resets the singleton so that
 * each test opens its own instance.
 */
package com.elvalio.itelmobiledialer.database;

import static com.elvalio.itelmobiledialer.database.DialerDatabaseTest.column;
import static com.elvalio.itelmobiledialer.database.DialerDatabaseTest.subscriber;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.stubs.ContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscriberTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		final ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		contacts.addContact(7, "key-ann", "Ann", "+15551234");
		contacts.addContact(8, "key-bob", "Bob", "+15557777");
		contacts.addContact(9, "key-nameless", null, "+15553333");
	}

	@After
	public void tearDown() {
		DialerDatabase.reset();
	}

	@Test
	public void matchesSubscribersByLookupKeyAndSuffix() {
		final DialerDatabase database = DialerDatabase.getInstance(context);
		final SQLiteDatabase db = database.dbHelper.getWritableDatabase();
		// The stored name Zed differs from the contact name Ann, and Bob's row carries a lookup
		// key that no contact has.
		subscriber(db, "+15551234", "key-ann", 2, "Zed");
		subscriber(db, "+15557777", "stale-key", 1, "Bob");
		subscriber(db, "+15550000", "key-none", 2, "Amy");

		// The suffix finds Ann's row, whose key matches a contact; Bob's row is not found even
		// though his number is in contacts, because its stored key is stale.
		assertTrue(database.hasSubscriber("5551234"));
		assertFalse(database.hasSubscriber("5557777"));
		// A matched suffix resolves to the stored full number, and an unmatched number comes back
		// unchanged.
		assertEquals("+15551234", database.resolveNumber("5551234"));
		assertEquals("5558888", database.resolveNumber("5558888"));
		// isSubscriber needs the exact stored number, so the suffix alone gives false.
		assertFalse(database.isSubscriber("5551234"));
		assertTrue(database.isSubscriber("+15551234"));

		final Cursor cursor = database.getSubscribers();
		// The names read are the stored ones, so Zed appears instead of the contact name Ann.
		assertEquals("[Bob, Amy, Zed]", column(cursor, "name").toString());
		cursor.close();

		// Deleting removes only the row for the given number.
		database.deleteSubscriber("+15551234");
		assertFalse(database.isSubscriber("+15551234"));
		assertTrue(database.isSubscriber("+15557777"));
	}

	@Test
	public void openingRefreshesContactDataAndResetsPresence() {
		// Writing through DatabaseHelper creates the file without building a DialerDatabase, so
		// these rows have not yet been updated from contacts.
		final DatabaseHelper helper = new DatabaseHelper(context, "mobiledialer.db");
		final SQLiteDatabase db = helper.getWritableDatabase();
		// The three cases are a number whose contact has a name, one whose contact has none, and
		// one with no contact at all.
		subscriber(db, "+15551234", "old-key", 1, null);
		subscriber(db, "+15553333", "old-key", 2, "Old");
		subscriber(db, "+15550000", "no-contact", 3, "Kept");
		helper.close();

		final DialerDatabase database = DialerDatabase.getInstance(context);
		final Cursor cursor = database.getSubscribers();
		// _id values 9 and 7 come from the matched contacts, while the row with no contact keeps a
		// null _id.
		assertEquals("[9, 7, null]", column(cursor, "_id").toString());
		// The nameless contact leaves an empty name instead of Old, and Kept survives because no
		// contact matched it.
		assertEquals("[, Ann, Kept]", column(cursor, "name").toString());
		assertEquals("[key-nameless, key-ann, no-contact]", column(cursor, "lookup_key").toString());
		// Stored presence states 1, 2 and 3 all read 4 after opening.
		assertEquals("[4, 4, 4]", column(cursor, "presencestate").toString());
		cursor.close();

		// hasPresence gives 1 for a known number and 0 for an unknown one, and getPresenceState
		// also gives 0 for an unknown number.
		assertEquals(1, database.hasPresence("+15551234"));
		assertEquals(4, database.getPresenceState("+15551234"));
		assertEquals(0, database.hasPresence("+15559999"));
		assertEquals(0, database.getPresenceState("+15559999"));
	}
}
