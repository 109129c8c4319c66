/*
 * Checks DialerDatabase against a real SQLite file under Robolectric: the version 3 schema, the
 * upgrade of version 1 and version 2 files, the singleton lifecycle, and the queries over call,
 * SMS, top-up and message rows. Tests get the instance through getInstance and write either
 * through its insert methods or straight into the helper's SQLiteDatabase, using the static row
 * builders at the bottom, two of which SubscriberTest imports. The @After reset keeps the static
 * instance and its open database from carrying over into the next test.
 */
package com.elvalio.itelmobiledialer.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialerDatabaseTest {
	/**
	 * The file is opened through this application's database path, and openUpgraded writes to the
	 * same path.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		DialerDatabase.reset();
	}

	@Test
	public void createsVersionThreeSchema() {
		// Opening the readable database runs the helper's create or upgrade, so the checks see the
		// schema as the app would.
		final SQLiteDatabase db = DialerDatabase.getInstance(context).dbHelper.getReadableDatabase();
		assertEquals("mobiledialer.db", new File(db.getPath()).getName());
		assertEquals(3, db.getVersion());
		// tables lists names from sqlite_master sorted by name and leaves out android_metadata and
		// sqlite_sequence, which Android and AUTOINCREMENT add.
		assertEquals("[log, messages, sms_log, subscriber, topuplog]", tables(db));
		assertEquals("[_id, number, type, date, duration]", columns(db, "log"));
		assertEquals("[_id, number, type, date, content]", columns(db, "sms_log"));
		assertEquals("[_id, topupid, number, amount, status, date]", columns(db, "topuplog"));
		// messages has callerid first as its text primary key and ends with received, a column
		// that the version 1 and version 2 tables below lack.
		assertEquals("[callerid, _id, number, messagetype, deliverystatus, date, messagecontent, notification, received]", columns(db, "messages"));
	}

	@Test
	public void upgradesVersionOneFileKeepingRows() {
		// Builds a version 1 file by hand: log, sms_log and topuplog use time instead of date,
		// sms_log has no type, subscriber has no name, messages has no received, and an extra
		// contacts table is present.
		final SQLiteDatabase db = openUpgraded(1,
				"create table log(_id integer primary key autoincrement, number text not null, type integer not null, time integer not null, duration integer not null)",
				"create table sms_log(_id integer primary key autoincrement, number text not null, time integer not null, content text not null)",
				"create table subscriber(s_id integer primary key autoincrement, _id integer, number text not null, lookup_key text not null, presencestate integer not null default 4, presencenote text)",
				"create table messages(callerid text primary key, _id integer default 100, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer)",
				"create table topuplog(_id integer primary key autoincrement, topupid integer not null, number text not null, amount text not null default 0, status integer not null, time integer not null)",
				"create table contacts(_id integer primary key, name text)",
				"insert into log(number, type, time, duration) values ('111', 1, 1000, 30)",
				"insert into sms_log(number, time, content) values ('222', 2000, 'hi')",
				"insert into subscriber(number, lookup_key) values ('333', 'key')",
				"insert into messages(callerid, number, date, messagecontent) values ('c1', '444', 4000, 'yo')",
				"insert into topuplog(topupid, number, amount, status, time) values (9, '555', '10', 2, 5000)",
				"insert into contacts(name) values ('Ann')");
		// After the upgrade, contacts is gone and the five app tables remain.
		assertEquals("[log, messages, sms_log, subscriber, topuplog]", tables(db));
		// The old time value 1000 now reads under date.
		assertEquals("[111|1|1000|30]", strings(db, "select number || '|' || type || '|' || date || '|' || duration from log").toString());
		// The SMS row had no type and reads 0 after the upgrade.
		assertEquals("[222|2000|hi|0]", strings(db, "select number || '|' || date || '|' || content || '|' || type from sms_log").toString());
		// The trailing empty field shows that name is an empty string and not null: in SQLite, ||
		// with a null operand gives null, which would have turned the whole value into null.
		assertEquals("[333|key|]", strings(db, "select number || '|' || lookup_key || '|' || name from subscriber").toString());
		// received is filled from date, so both read 4000.
		assertEquals("[444|4000|4000|yo]", strings(db, "select number || '|' || date || '|' || received || '|' || messagecontent from messages").toString());
		// amount stays the text '10', and time 5000 moves to date.
		assertEquals("[9|555|10|2|5000]", strings(db, "select topupid || '|' || number || '|' || amount || '|' || status || '|' || date from topuplog").toString());
	}

	@Test
	public void upgradesVersionTwoFileKeepingRows() {
		// A version 2 file already has date columns and sms_log.type; the checks show its rows
		// intact and messages gaining received.
		final SQLiteDatabase db = openUpgraded(2,
				"create table log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, duration integer not null)",
				"create table sms_log(_id integer primary key autoincrement, number text not null, date integer not null, content text not null, type integer not null)",
				"create table subscriber(s_id integer primary key autoincrement, _id integer, number text not null, lookup_key text not null, presencestate integer not null default 4, presencenote text)",
				"create table messages(callerid text primary key, _id integer default 100, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer)",
				"create table topuplog(_id integer primary key autoincrement, topupid integer not null, number text not null, amount text not null default 0, status integer not null, date integer not null)",
				"insert into log(number, type, date, duration) values ('111', 1, 1000, 30)",
				"insert into sms_log(number, date, content, type) values ('222', 2000, 'hi', 1)",
				"insert into messages(callerid, number, date, messagecontent) values ('c1', '444', 4000, 'yo')",
				"insert into topuplog(topupid, number, amount, status, date) values (9, '555', '10', 2, 5000)");
		assertEquals("[111|1|1000|30]", strings(db, "select number || '|' || type || '|' || date || '|' || duration from log").toString());
		// Here the stored type 1 survives, unlike the 0 seen after a version 1 upgrade.
		assertEquals("[222|2000|hi|1]", strings(db, "select number || '|' || date || '|' || content || '|' || type from sms_log").toString());
		assertEquals("[444|4000|4000|yo]", strings(db, "select number || '|' || date || '|' || received || '|' || messagecontent from messages").toString());
		assertEquals("[9|555|10|2|5000]", strings(db, "select topupid || '|' || number || '|' || amount || '|' || status || '|' || date from topuplog").toString());
	}

	@Test
	public void resetDropsTheInstanceAndReopensTheFile() {
		// getInstance keeps returning the same object until reset is called.
		final DialerDatabase first = DialerDatabase.getInstance(context);
		assertSame(first, DialerDatabase.getInstance(context));
		// The open database is kept so that the test can check that reset closes it.
		final SQLiteDatabase db = first.dbHelper.getWritableDatabase();
		// Presence state 1 is written directly, without going through DialerDatabase.
		subscriber(db, "+15551234", "key", 1, "Ann");

		DialerDatabase.reset();
		// reset closes the database the old instance opened as well as forgetting the instance.
		assertFalse(db.isOpen());
		final DialerDatabase second = DialerDatabase.getInstance(context);
		assertNotSame(first, second);
		// The new instance runs resetPresence over the row written before.
		assertEquals(4, second.getPresenceState("+15551234"));
	}

	@Test
	public void callLogNewestFirstWithinLimit() {
		final DialerDatabase database = DialerDatabase.getInstance(context);
		// With no calls logged, the last call number is the empty string, not null.
		assertEquals("", database.getLastCallNumber());
		database.insertCallLog(call("111", 1, 1000L, 5));
		database.insertCallLog(call("222", 2, 2000L, 7));

		// Limit 1 with newest-first order keeps only the call dated 2000.
		final Cursor cursor = database.getCallLogs(1);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("222", cursor.getString(cursor.getColumnIndex("number")));
		assertEquals(2, cursor.getInt(cursor.getColumnIndex("type")));
		assertEquals(2000L, cursor.getLong(cursor.getColumnIndex("date")));
		assertEquals(7, cursor.getInt(cursor.getColumnIndex("duration")));
		cursor.close();
		// The last call number matches the head of the log.
		assertEquals("222", database.getLastCallNumber());
	}

	@Test
	public void smsLogNewestFirstWithinLimit() {
		final DialerDatabase database = DialerDatabase.getInstance(context);
		database.insertSms(sms("111", 1000L, "first"));
		database.insertSms(sms("333", 3000L, "third"));
		// Rows go in out of date order, so the result shows sorting by date: 3000, then 2000, with
		// the 1000 row cut by the limit of 2.
		database.insertSms(sms("222", 2000L, "second"));

		final Cursor cursor = database.getSmsLogs(2);
		assertEquals("[third, second]", column(cursor, "content").toString());
		cursor.moveToFirst();
		// The sms builder sets no type, yet the stored row is expected to read 1.
		assertEquals(1, cursor.getInt(cursor.getColumnIndex("type")));
		assertEquals("333", cursor.getString(cursor.getColumnIndex("number")));
		cursor.close();
	}

	@Test
	public void topupsPendingOnlyForStatusTwoAndThree() {
		final DialerDatabase database = DialerDatabase.getInstance(context);
		database.insertTopup(topup(1, 1, 1000L));
		// A top-up with status 1 alone gives an empty array rather than null.
		assertArrayEquals(new String[0], database.getPendingTopupIds());
		database.insertTopup(topup(2, 2, 3000L));
		database.insertTopup(topup(3, 3, 2000L));
		database.insertTopup(topup(4, 4, 4000L));
		// Moving top-up 2 to status 1 leaves top-up 3, with status 3, as the only pending id;
		// top-up 4 has status 4 and is excluded.
		database.updateTopupStatus(2, 1);

		// Pending ids come back as strings.
		assertArrayEquals(new String[] {"3"}, database.getPendingTopupIds());
		final Cursor cursor = database.getTopupLogs();
		// Sorted by date, newest first: 4000, 3000, 2000, 1000 gives ids 4, 2, 3, 1.
		assertEquals("[4, 2, 3, 1]", column(cursor, "topupid").toString());
		// Top-up 2 now reads status 1 after the update.
		assertEquals("[4, 1, 3, 1]", column(cursor, "status").toString());
		cursor.close();
	}

	@Test
	public void messageQueries() {
		final DialerDatabase database = DialerDatabase.getInstance(context);
		final SQLiteDatabase db = database.dbHelper.getWritableDatabase();
		// The arguments are callerid, _id, number, messagetype, date, content and notification;
		// type 1 is used for incoming rows in the unread test below.
		message(db, "a1", 1, "+15551111", 1, 1000L, "hello there", 1);
		message(db, "b1", 2, "+15552222", 2, 2000L, "lunch?", 1);
		message(db, "a2", 3, "+15551111", 2, 3000L, "hello back", 1);
		message(db, "a3", 4, "+15551111", 1, 4000L, "bye", 1);

		// The test expects one row per number, each its newest message: bye at 4000 for the 1111
		// number and lunch? at 2000 for the 2222 number.
		Cursor cursor = database.getLatestMessagesPerNumber();
		assertEquals("[+15551111, +15552222]", column(cursor, "number").toString());
		assertEquals("[bye, lunch?]", column(cursor, "messagecontent").toString());
		cursor.close();

		// Two messages from one number contain hello, and the test expects that number once.
		cursor = database.searchMessages("hello");
		assertEquals("[+15551111]", column(cursor, "number").toString());
		cursor.close();
		// 2222 appears in no message text, only in a number, so the search must also match
		// numbers.
		cursor = database.searchMessages("2222");
		assertEquals("[lunch?]", column(cursor, "messagecontent").toString());
		cursor.close();

		// The 1111 number has three messages dated 1000, 3000 and 4000; limit 2 keeps the two
		// newest, which are expected oldest first.
		cursor = database.getMessagesForNumber("+15551111", 2);
		assertEquals("[hello back, bye]", column(cursor, "messagecontent").toString());
		cursor.close();
	}

	@Test
	public void unreadCountsOnlyIncomingWithNotificationZero() {
		final DialerDatabase database = DialerDatabase.getInstance(context);
		final SQLiteDatabase db = database.dbHelper.getWritableDatabase();
		// Only a1 and b1 are incoming (type 1) with notification 0: a2 is outgoing and a3 already
		// has notification 1.
		message(db, "a1", 1, "111", 1, 1000L, "in", 0);
		message(db, "a2", 2, "111", 2, 2000L, "out", 0);
		message(db, "a3", 3, "111", 1, 3000L, "seen", 1);
		message(db, "b1", 4, "222", 1, 4000L, "in", 0);

		assertEquals(2, database.getUnreadNotificationCount());
		assertEquals(1, database.getUnreadCount("111"));
		// Marking 111 as read clears only its own row, so the count for 222 stays at 1 and the
		// total drops from 2 to 1.
		database.markNotificationsRead("111");
		assertEquals(0, database.getUnreadCount("111"));
		assertEquals(1, database.getUnreadCount("222"));
		assertEquals(1, database.getUnreadNotificationCount());
	}

	/**
	 * Writes an old-schema file at the path DialerDatabase uses, sets its version and closes it,
	 * so that the next getInstance opens it and upgrades it to version 3.
	 */
	private SQLiteDatabase openUpgraded(final int version, final String... statements) {
		final File file = context.getDatabasePath("mobiledialer.db");
		// openOrCreateDatabase needs the databases directory, which may not exist yet in a fresh
		// application.
		file.getParentFile().mkdirs();
		final SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (final String statement : statements) {
			old.execSQL(statement);
		}
		// setVersion writes SQLite's user_version, which is how the helper sees 1 or 2 when it
		// opens the file.
		old.setVersion(version);
		// The file is closed before DialerDatabase opens it, so only one connection is working on
		// it during the upgrade.
		old.close();
		final SQLiteDatabase db = DialerDatabase.getInstance(context).dbHelper.getReadableDatabase();
		assertEquals(3, db.getVersion());
		return db;
	}

	/**
	 * Shared with SubscriberTest; insertOrThrow fails the test on a schema mismatch instead of
	 * returning -1.
	 */
	static void subscriber(final SQLiteDatabase db, final String number, final String lookupKey,
			final int presenceState, final String name) {
		final ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("lookup_key", lookupKey);
		values.put("presencestate", presenceState);
		values.put("name", name);
		db.insertOrThrow("subscriber", null, values);
	}

	private static void message(final SQLiteDatabase db, final String callerId, final int id,
			final String number, final int type, final long date, final String content, final int notification) {
		final ContentValues values = new ContentValues();
		values.put("callerid", callerId);
		values.put("_id", id);
		values.put("number", number);
		values.put("messagetype", type);
		values.put("date", date);
		// received is set equal to date, so each test message has both columns filled.
		values.put("received", date);
		values.put("messagecontent", content);
		values.put("notification", notification);
		db.insertOrThrow("messages", null, values);
	}

	private static CallLogEntry call(final String number, final int type, final long date, final long duration) {
		final CallLogEntry entry = new CallLogEntry();
		entry.number = number;
		entry.type = type;
		entry.date = date;
		entry.duration = duration;
		return entry;
	}

	private static SmsEntry sms(final String number, final long date, final String content) {
		final SmsEntry entry = new SmsEntry();
		entry.number = number;
		entry.date = date;
		entry.content = content;
		return entry;
	}

	private static TopupEntry topup(final int topupId, final int status, final long date) {
		final TopupEntry entry = new TopupEntry();
		entry.topupId = topupId;
		entry.status = status;
		entry.number = "555";
		entry.amount = "10";
		entry.date = date;
		return entry;
	}

	/**
	 * Every value is read with getString, so numbers come back as text and a null stays null; the
	 * loop leaves the cursor past the last row, so callers that read on must call moveToFirst
	 * again.
	 */
	static List<String> column(final Cursor cursor, final String name) {
		final List<String> values = new ArrayList<String>();
		final int index = cursor.getColumnIndexOrThrow(name);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			values.add(cursor.getString(index));
		}
		return values;
	}

	private static List<String> strings(final SQLiteDatabase db, final String query) {
		final Cursor cursor = db.rawQuery(query, null);
		// The query's single result column has a generated name, and getColumnName(0) lets column
		// find it.
		final List<String> values = column(cursor, cursor.getColumnName(0));
		cursor.close();
		return values;
	}

	private static String tables(final SQLiteDatabase db) {
		// Sorting by name keeps the expected string stable.
		return strings(db, "select name from sqlite_master where type='table' and name not in ('android_metadata', 'sqlite_sequence') order by name").toString();
	}

	private static String columns(final SQLiteDatabase db, final String table) {
		final Cursor cursor = db.rawQuery("pragma table_info(" + table + ")", null);
		final String names = column(cursor, "name").toString();
		cursor.close();
		return names;
	}
}
