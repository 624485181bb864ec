package com.gn.codebase.trashcleaner.privacy;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SmsCleaner {
	
	private static String[] idProjection = new String[] {"_id"};
	
	/**
	 * Type 0 is sent, 1 inbox, 2 draft and 3 failed; a null cursor means nothing is deleted.
	 */
	public static void deleteSms(Context ctx, int type) {
		Cursor cursor = querySmsCursor(ctx, type);
		if (cursor == null) return;
		while (cursor.moveToNext()){
			// Column 0 is _id, the only projected column.
			String uri = "content://sms/" + cursor.getString(0);
			ctx.getContentResolver().delete(Uri.parse(uri), null, null);
		}
		cursor.close();		
	}
	
	/**
	 * Type 0 is sent, 1 inbox and 2 drafts; there is no MMS case for type 3.
	 */
	public static void deleteMms(Context ctx, int type) {
		Cursor cursor = queryMmsCursor(ctx, type);
		if (cursor == null) return;
		while (cursor.moveToNext()){
			String uri = "content://mms/" + cursor.getString(0);
			ctx.getContentResolver().delete(Uri.parse(uri), null, null);
		}
		cursor.close();	
	}
	
	private static Cursor querySmsCursor(Context ctx, int type){
		Uri uri = Uri.parse("");
		switch (type) {
			case 0:
				uri = Uri.parse("content://sms/sent");
				break;
			case 1:
				uri = Uri.parse("content://sms/inbox");
				break;
			case 2: 
				uri = Uri.parse("content://sms/draft");
				break;
			case 3: 
				uri = Uri.parse("content://sms/failed");
				break;
		}
		return ctx.getContentResolver().query(uri, idProjection, null, null, null);
	}
	
	private static Cursor queryMmsCursor(Context ctx, int type){
		Uri uri = Uri.parse("");
		switch (type){
		 	case 0:
		 		uri = Uri.parse("content://mms/sent");
		 		break;
		 	case 1:
		 		uri = Uri.parse("content://mms/inbox");
		 		break;
		 	case 2:
		 		uri = Uri.parse("content://mms/drafts");
		 		break;
		 	default:
		 		break;
		}
		return ctx.getContentResolver().query(uri, idProjection, null, null, null);
	}

}
