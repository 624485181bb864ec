/*
 * Counts and deletes call-log entries by call type, and resets contact usage data, through the
 * ContentResolver. Each count method runs a typeProjection query with a Calls.TYPE selection and
 * returns the row count, and the delete methods use the same TYPE selection. A SecurityException,
 * raised when the app lacks call-log or contacts permission, is treated as nothing to count or do,
 * so callers never see permission failures.
 */
package com.gn.codebase.trashcleaner.privacy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.DataUsageFeedback;

public class CallLogCleaner {
	
	private static String[] callLogProjection = new String[] {Calls._ID, Calls.DATE, Calls.TYPE, Calls.DURATION};
	private static String[] callDetailProjection = new String[] {Calls.NUMBER, Calls.CACHED_NAME, Calls.DATE};
	private static String[] typeProjection = new String[] {Calls.TYPE};
	private static String[] contactProjection = new String[] {CommonDataKinds.Phone.CONTACT_ID, Contacts.DISPLAY_NAME, CommonDataKinds.Phone.NUMBER};
	
	/**
	 * Returns 0 when the provider gives no cursor or access is denied; otherwise the number of
	 * MISSED_TYPE rows.
	 */
	public static int countMissedCalls(Context ctx) {
		try {
			Cursor cursor = ctx.getContentResolver().query(Calls.CONTENT_URI, typeProjection, 
					Calls.TYPE + "=" + Calls.MISSED_TYPE, null, null);
			if (cursor == null) {
				return 0;
			}
			int count = cursor.getCount();
			cursor.close();
			return count;
		} catch (SecurityException e) {
			return 0;
		}
	}
	
	/**
	 * Same pattern as countMissedCalls, selecting INCOMING_TYPE.
	 */
	public static int countIncomingCalls(Context ctx) {
		try {
			Cursor cursor = ctx.getContentResolver().query(Calls.CONTENT_URI, typeProjection, 
					Calls.TYPE + "=" + Calls.INCOMING_TYPE, null, null);
			if (cursor == null) return 0;
			int count = cursor.getCount();
			cursor.close();
		  	return count;
		} catch (SecurityException e) {
			return 0;
		}
	}
	
	/**
	 * Same pattern, selecting OUTGOING_TYPE.
	 */
	public static int countOutgoingCalls(Context ctx) {
		try {
			Cursor cursor = ctx.getContentResolver().query(Calls.CONTENT_URI, typeProjection, 
				Calls.TYPE + "=" + Calls.OUTGOING_TYPE, null, null);
			if (cursor == null) return 0;
			int count = cursor.getCount();
			cursor.close();
			return count;
		} catch (SecurityException e) {
			return 0;
		}
	}
	
	public static int countUnstarredContacts(Context ctx) { // counts frequently contacted entries that are not starred
		Cursor cursor = null;
		int count = 0;
		try {
			// The STARRED=0 selection and the loop below both filter on the starred flag, so only
			// rows the provider returns as unstarred are counted. Any exception keeps the count
			// reached so far, and finally closes the cursor on every path.
			cursor = ctx.getContentResolver().query(Contacts.CONTENT_STREQUENT_URI, null, Contacts.STARRED + "=0", null, null);
			if (cursor == null) return 0;
			int starredColumn = cursor.getColumnIndex(Contacts.STARRED);
			while (cursor.moveToNext()) {
				if (cursor.getInt(starredColumn) == 0) {
					count ++;
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) cursor.close();
		}
		return count;
	}

	/**
	 * Removes all missed calls in one provider delete; a denied permission is ignored and nothing
	 * signals it.
	 */
	public static void deleteMissedCalls(Context ctx) {
		try {
			ctx.getContentResolver().delete(CallLog.Calls.CONTENT_URI, Calls.TYPE + "=" + Calls.MISSED_TYPE, null);
		} catch (SecurityException e) {
		}
	}
	
	public static void deleteIncomingCalls(Context ctx) {
		try {
			ctx.getContentResolver().delete(CallLog.Calls.CONTENT_URI, Calls.TYPE + "=" + Calls.INCOMING_TYPE, null);
		} catch (SecurityException e) {
		}
	}
	
	public static void deleteOutgoingCalls(Context ctx) {
		try {
			ctx.getContentResolver().delete(CallLog.Calls.CONTENT_URI, Calls.TYPE + "=" + Calls.OUTGOING_TYPE, null);
		} catch (SecurityException e) {
		}
	}
	
	/**
	 * A failure in either branch is swallowed, so the caller cannot tell whether usage data was
	 * reset.
	 */
	public static void clearUsageStats(Context ctx) {
		try {
			// Below API 18 the contacted counters are zeroed on each contact. From 18 on, one
			// delete on DataUsageFeedback.DELETE_USAGE_URI clears usage data, so that field is
			// only touched where it exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				ContentValues values = new ContentValues();
				values.put(Contacts.TIMES_CONTACTED, Integer.valueOf(0));
				values.put(Contacts.LAST_TIME_CONTACTED, Integer.valueOf(0));
				// Only contacts with a nonzero last-contacted time are updated.
				ctx.getContentResolver().update(Contacts.CONTENT_URI, values, Contacts.LAST_TIME_CONTACTED + " > 0", null);
			} else {
				ctx.getContentResolver().delete(DataUsageFeedback.DELETE_USAGE_URI, null, null);
			}
		} catch (Exception e) {
		}
	}
}
