/*
 * Runs the app end to end under Robolectric. It registers ContactsProvider with one contact,
 * starts VoiceMailActivity and prints the layout and class of its content view, then writes a call
 * through DialerDatabase and prints the logged rows and the last call number. The closing reset
 * drops the database singleton so that later tests start without it.
 */
package com.elvalio.itelmobiledialer;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.ViewGroup;

import com.elvalio.itelmobiledialer.database.CallLogEntry;
import com.elvalio.itelmobiledialer.database.DialerDatabase;
import com.elvalio.itelmobiledialer.dialer.VoiceMailActivity;
import com.elvalio.itelmobiledialer.stubs.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts the app, the contacts stand-in serves one contact, and the
 * voicemail screen and the call log are shown as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() {
		// Registering under ContactsContract.AUTHORITY routes PhoneLookup filter queries,
		// including those made by ContactUtils, to ContactsProvider.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)
				.addContact(1, "ann", "Ann", "+15551234");
		final VoiceMailActivity activity = Robolectric.buildActivity(VoiceMailActivity.class).setup().get();
		final ViewGroup content = activity.findViewById(android.R.id.content);
		final ViewGroup screen = (ViewGroup) content.getChildAt(0);
		System.out.println("Screen: " + activity.getResources().getResourceName(screen.getSourceLayoutResId())
				+ " shown as " + screen.getClass().getSimpleName() + " with " + screen.getChildCount() + " child views");

		// getInstance opens the database file in the activity's context.
		final DialerDatabase database = DialerDatabase.getInstance(activity);
		final CallLogEntry call = new CallLogEntry();
		call.number = "+15551234";
		call.type = 1;
		call.date = System.currentTimeMillis();
		call.duration = 42;
		database.insertCallLog(call);

		// Positions 1 to 4 assume the cursor keeps the log table's column order, with _id at 0,
		// followed by number, type, date and duration.
		final Cursor logs = database.getCallLogs(10);
		while (logs.moveToNext()) {
			System.out.println("Call log: number " + logs.getString(1) + ", type " + logs.getInt(2) + ", date " + logs.getLong(3) + ", duration " + logs.getInt(4));
		}
		logs.close();
		System.out.println("Last call number: " + database.getLastCallNumber());
		// Besides dropping the instance, reset closes its database, as DialerDatabaseTest checks.
		DialerDatabase.reset();
	}
}
