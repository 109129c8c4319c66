/*
 * Keeps one SQLite store for the call log, SMS log, messages, subscribers and top-ups, opened
 * through a shared instance from getInstance. Building that instance opens the helper and runs
 * resetPresence, which refreshes subscriber contact data before it overwrites presence states.
 * Each insert or update writes through the helper and then calls notifyChange on the matching URI
 * so that registered observers can requery. Methods that return a Cursor leave it open for the
 * caller to close and return null if the query throws, while the lookup methods close their own
 * cursors and fall back to a default value.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.ContactUtils;

public final class DialerDatabase {
	/**
	 * Shared instance made by getInstance; reset closes it and clears it so that the next
	 * getInstance builds a new one.
	 */
	private static DialerDatabase instance = null;
	/**
	 * These URIs serve here only as keys for ContentResolver.notifyChange, so observers registered
	 * on them hear about writes to the matching table.
	 */
	public static final Uri LOG_URI = Uri.parse("sqlite://com.elvalio.itelmobiledialer/log");
	public static final Uri SMS_LOG_URI = Uri.parse("sqlite://com.elvalio.itelmobiledialer/sms_log");
	public static final Uri SUBSCRIBER_URI = Uri.parse("sqlite://com.elvalio.itelmobiledialer/subscriber");
	public static final Uri MESSAGES_URI = Uri.parse("sqlite://com.elvalio.itelmobiledialer/messages");
	public static final Uri TOPUP_URI = Uri.parse("sqlite://com.elvalio.itelmobiledialer/topuplog");
	DatabaseHelper dbHelper;
	private Context context;

	private DialerDatabase(final Context context) {
		// Holds the application context rather than the caller's, because the singleton can
		// outlive any single Activity.
		this.context = context.getApplicationContext();
		dbHelper = new DatabaseHelper(context, "mobiledialer.db");
		// Runs on every construction, so the first getInstance call, and the first call after
		// reset, also refreshes contacts and rewrites presence.
		resetPresence();
	}

	/**
	 * Synchronized, so two threads racing on the first call share one instance.
	 */
	public static synchronized DialerDatabase getInstance(final Context context) {
		if (instance == null) {
			instance = new DialerDatabase(context);
		}
		return instance;
	}

	/**
	 * Closes the helper before dropping the reference, so a later getInstance reopens the file and
	 * runs resetPresence again.
	 */
	public static void reset() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	/**
	 * Returns up to limit SMS rows, newest first, as an open cursor the caller must close; it
	 * returns null if the query throws.
	 */
	public final Cursor getSmsLogs(final int limit) {
		Cursor cursor = null;
		try {
			final SQLiteDatabase dbs = dbHelper.getWritableDatabase();
			cursor = dbs.query("sms_log", new String[] {"_id", "number", "date", "type", "content"}, null, null, null, null, "date desc", String.valueOf(limit));
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				// Calling getCount makes the cursor run its query and fill its window here, so the
				// caller receives a cursor that has already executed.
				cursor.getCount();
			}
		}
		return cursor;
	}

	/**
	 * Matches key as a substring of either the number or the content, then groups by number so
	 * that each number appears once, with its highest _id and latest date.
	 */
	public final Cursor searchMessages(final String key) {
		Cursor cursor =null;
		String query = "SELECT Max(_id) as _id, number, messagecontent, messagetype, Max(date) as date FROM messages where messages.number like ? OR messages.messagecontent like ?";
		query +=  " GROUP BY number ORDER BY date DESC";
		try {
			final SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(query, new String[] {"%" + key + "%", "%" + key + "%"});
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.getCount();
			}
		}
		return cursor;
	}

	public final Cursor getMessagesForNumber(final String number, final int limit) {
		Cursor cursor = null;
		try {
			final SQLiteDatabase dbs = dbHelper.getReadableDatabase();
			// The inner query picks the newest limit rows for the number, and the outer query puts
			// them back in ascending received order; with limit 20 that gives the last 20
			// messages, oldest first.
			final String query = "select * from (select * from messages where number=? order by date desc limit "+ limit + ") as t order by received asc";
			cursor = dbs.rawQuery(query, new String[] {String.valueOf(number)});
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.getCount();
			}
		}
		return cursor;
	}

	public final void close() {
		dbHelper.close();
	}

	public final void updateTopupStatus(final int topupId, final int status) {
		try {
			final ContentValues values = new ContentValues();
			values.put("topupid", topupId);
			values.put("status", status);
			// Changes only the row whose topupid matches, then notifies TOPUP_URI; putting topupid
			// into the values writes back the same value.
			dbHelper.getWritableDatabase().update("topuplog", values, "topupid=" + topupId, null);
			context.getContentResolver().notifyChange(TOPUP_URI, null);
		} catch(final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each insert method copies the entry's fields into columns of the same names, then notifies
	 * the URI for that table.
	 */
	public final void insertCallLog(final CallLogEntry mCallLog) {
		try {
			final ContentValues values = new ContentValues();
			values.put("number", mCallLog.number);
			values.put("type", mCallLog.type);
			values.put("date", mCallLog.date);
			values.put("duration", mCallLog.duration);
			dbHelper.getWritableDatabase().insert("log", null, values);
			context.getContentResolver().notifyChange(LOG_URI, null);
		} catch(final Exception e) {
			e.printStackTrace();
		}
	}

	public final void insertSms(final SmsEntry mSmsLog) {
		try {
			final ContentValues values = new ContentValues();
			values.put("number", mSmsLog.number);
			values.put("date", mSmsLog.date);
			values.put("type", mSmsLog.type);
			values.put("content", mSmsLog.content);
			dbHelper.getWritableDatabase().insert("sms_log", null, values);
			context.getContentResolver().notifyChange(SMS_LOG_URI, null);
		} catch(final Exception e) {
			e.printStackTrace();
		}
	}

	public final void insertTopup(final TopupEntry mTopupLog) {
		try {
			final ContentValues values = new ContentValues();
			values.put("topupid", mTopupLog.topupId);
			values.put("number", mTopupLog.number);
			values.put("amount", mTopupLog.amount);
			values.put("date", mTopupLog.date);
			values.put("status", mTopupLog.status);
			dbHelper.getWritableDatabase().insert("topuplog", null, values);
			context.getContentResolver().notifyChange(TOPUP_URI, null);
		} catch(final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as getSmsLogs, applied to the call log table: up to limit rows, newest first.
	 */
	public final Cursor getCallLogs(final int limit) {
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			cursor = db.query("log", new String[] {"_id", "number", "type", "date", "duration"}, "1=1", null, null, null, "date desc", String.valueOf(limit));
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.getCount();
			}
		}
		return cursor;
	}

	/**
	 * A row counts only if its lookup_key equals the contact lookup key for number and its stored
	 * number ends with number.
	 */
	public final boolean hasSubscriber(final String number) {
		boolean result = false;
		Cursor cursor = null;
		final String lookupKey = ContactUtils.getLookupKey(context, number);
		try {
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The leading % makes this a suffix match; for example, "5551234" becomes "%5551234",
			// which matches a stored "+15551234".
			cursor = db.query("subscriber", new String[]{"_id"}, "lookup_key =? and number like ?", new String[] {String.valueOf(lookupKey), "%" + number}, null, null, null);
			result = cursor.getCount() > 0;
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Rows are ordered by presencestate and then by name, and the open cursor belongs to the
	 * caller.
	 */
	public final Cursor getSubscribers() {
		Cursor cursor = null;
			try {
				final SQLiteDatabase db = dbHelper.getReadableDatabase();

				String query = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber ORDER BY presencestate ASC, name ASC";
				cursor = db.rawQuery(query, null);

			} catch (final Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.getCount();
				}
			}

		return cursor;
	}

	/**
	 * Uses the same suffix match as hasSubscriber and returns the full stored number if one is
	 * found; otherwise it returns bnumber unchanged, and bnumber also comes back when the query
	 * fails.
	 */
	public final String resolveNumber(final String bnumber) {
		String number = null;
		Cursor cursor = null;
		final String lookupKey = ContactUtils.getLookupKey(context, bnumber);

		try {
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			cursor = db.query("subscriber", new String[]{"_id", "number"}, "lookup_key =? and number like ?", new String[] {String.valueOf(lookupKey), "%" + bnumber}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					number = cursor.getString(cursor.getColumnIndex("number"));
				}
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return number != null ? number : bnumber;
	}

	/**
	 * For each subscriber row, reads _id, name and lookup_key again from contacts and writes them
	 * back to the row.
	 */
	public final void refreshSubscribers() {
		final Cursor subcr = getSubscribers();
		ContentValues values;
		if (subcr != null) {
			if (subcr.moveToFirst()) {
				do {
					final String number = subcr.getString(subcr.getColumnIndex("number"));

					final String currentName = subcr.getString(subcr.getColumnIndex("name"));
					final String name = ContactUtils.getContactName(context, number);
					if (currentName != null) {
						currentName.equalsIgnoreCase(name);
					}
					// The try sits inside the loop, so a failure on one row is logged and the loop
					// goes on to the remaining rows.
					try {
						values = new ContentValues();
						values.put("_id", ContactUtils.getContactId(context, number));
						final String contactName = ContactUtils.getContactName(context, number);
						// Stores an empty string when no contact name is found, which keeps the
						// column non-null for the name sort in getSubscribers.
						values.put("name", contactName == null ? "" : contactName);
						values.put("lookup_key", ContactUtils.getLookupKey(context, number));
						// The update is keyed by number, so every row holding this number gets the
						// refreshed contact fields.
						dbHelper.getWritableDatabase().update("subscriber", values, "number=?", new String[] {String.valueOf(number)});
						context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
						context.getContentResolver().notifyChange(MESSAGES_URI, null);
					} catch(final Exception e) {
						e.printStackTrace();
					}
				} while (subcr.moveToNext());
			}
			subcr.close();
		}
	}

	/**
	 * Unlike hasSubscriber, this needs an exact number match and does not check the lookup key.
	 */
	public final boolean isSubscriber(final String number) {
		Cursor cursor = null;
		boolean result = false;
		try {
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			cursor = db.query("subscriber", new String[]{"_id"}, "number =?", new String[] {String.valueOf(number)}, null, null, null);
			result = cursor.getCount() > 0;
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns 1 when a subscriber row exists for number and 0 otherwise, whatever presencestate
	 * that row holds.
	 */
	public final int hasPresence(final String number) {
		int result = 0;
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery("select presencestate from subscriber where number=?" , new String[] {String.valueOf(number)});
			result = cursor.getCount() > 0 && cursor.moveToFirst()?1:0;
		}
		catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Groups messages by number and keeps, for each number, the highest _id and the latest date,
	 * ordered newest first.
	 */
	public final Cursor getLatestMessagesPerNumber() {
		Cursor cursor =null;
		String query = "SELECT Max(_id) as _id, number, messagecontent, messagetype, Max(date) as date FROM messages GROUP BY number HAVING messages.date = max(messages.date)";
		query +=  " ORDER BY date DESC";
		try {
			final SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(query, null);
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.getCount();
			}
		}
		return cursor;
	}

	/**
	 * Returns the stored presencestate of the first matching row, or 0 when no row matches or the
	 * query fails.
	 */
	public final int getPresenceState(final String number) {
		int result = 0;
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery("select presencestate from subscriber where number=?" , new String[] {String.valueOf(number)});
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				result = cursor.getInt(cursor.getColumnIndex("presencestate"));
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns the number of the most recent call-log entry, or "" if the log is empty; unlike the
	 * other methods it has no catch block, so exceptions reach the caller.
	 */
	public final String getLastCallNumber() {
		String result = "";
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The limit travels inside the orderBy argument, because the limit parameter of this
			// query overload is not used.
			cursor = db.query("log", new String[] {"number"}, null, null, null, null, "date desc limit 1");
			if (cursor != null) {
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					result = cursor.getString(0);
				}
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	// Refreshes subscriber contact data, then sets every subscriber's presence state to 4
	public final void resetPresence() {
		Log.i("database", "hello there");
		// The refresh must run first, because the bulk update below then sets presence on the rows
		// as they stand after refreshing.
		refreshSubscribers();
		ContentValues values = new ContentValues();
		try {
			values.put("presencestate", 4);
			int num = dbHelper.getWritableDatabase().update("subscriber", values, "1=1", null);
			Log.i("database", "hello there"+num);
			context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
		} catch(final Exception e) {
			e.printStackTrace();
		}
	}

	public final void deleteSubscriber(final String number) {
		try {
			SQLiteDatabase dbase = dbHelper.getWritableDatabase();
			Cursor c = getSubscribers();
			// The counts before and after the delete are not used.
			int sizeBefore = c.getCount();
			c.close();
			dbase.delete("subscriber", "number = ?", new String[] {String.valueOf(number)});
			c = getSubscribers();
			int sizeAfter = c.getCount();
			c.close();
			context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
		} catch(final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts messages with messagetype 1 and notification 0 across all numbers; an aggregate query
	 * returns one row, so the count is 0 when nothing matches.
	 */
	public final int getUnreadNotificationCount() {
		final String notificationCount = "select count(notification) as cnt from messages where messagetype =1 and notification =0";
		int result = 0;
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(notificationCount, null);
			result = cursor.getCount() > 0 && cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("cnt")) : 0;
		}
		catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;

	}

	/**
	 * Sets notification to 1 on every message for bnumber, so getUnreadCount for that number then
	 * returns 0.
	 */
	public final void markNotificationsRead(final String bnumber) {
		try {
			final ContentValues values = new ContentValues();
			values.put("notification", (short) 1);
			dbHelper.getWritableDatabase().update("messages", values, "number=?", new String[] {String.valueOf(bnumber)});
			context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
			context.getContentResolver().notifyChange(MESSAGES_URI, null);
		} catch(final Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The same count as getUnreadNotificationCount, limited to a single number.
	 */
	public final int getUnreadCount(final String bnumber) {
		final String notificationCount = "select count(notification) as cnt from messages where number=? and messagetype =1 and notification =0";
		int result = 0;
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(notificationCount, new String[] {String.valueOf(bnumber)});
			result = cursor.getCount() > 0 && cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("cnt")) : 0;
		}
		catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns all top-up rows, newest first, with no limit, as an open cursor the caller must
	 * close.
	 */
	public final Cursor getTopupLogs() {
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			cursor = db.query("topuplog", new String[] {"_id", "topupid", "number", "amount", "status", "date"}, null, null, null, null, "date desc");
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.getCount();
			}
		}
		return cursor;
	}

	/**
	 * Collects the topupid of every row whose status is 2 or 3; it returns an empty array when
	 * none match and null if the query throws.
	 */
	public final String[] getPendingTopupIds() {
		String[] results = null;
		Cursor cursor = null;
		try {
			int i = 0;
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String query = "SELECT topupid from topuplog WHERE status=2 or status=3";
			cursor = db.rawQuery(query, null);
			// The array is sized from the row count, so the index i stays within bounds while the
			// loop walks each row once.
			results = new String[cursor.getCount()];
			if (cursor.moveToFirst()) {
				do {
					results[i++] = cursor.getString(0);
				} while(cursor.moveToNext());
			}
		} catch(final Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return results;
	}
}
