package com.gn.codebase.trashcleaner.privacy;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BrowserCleaner {
	
	private static String[] bookmarkProjection = new String[] {"bookmark"};
	private static String[] searchProjection = new String[] {"search"};
	
	/**
	 * Sum of history rows and saved searches; for example, 12 history rows and 3 searches give 15.
	 */
	public static int countItems(Context ctx) {
		return countBookmarks(ctx) + countSearches(ctx);
	}
	
	public static void clearBrowserData(Context ctx) {
		// Both methods are looked up before either is invoked, so a missing clearSearches leaves
		// history untouched too; if clearHistory itself throws, clearSearches is skipped.
		try {
			// the Browser provider methods are invoked via reflection
			Method clearHistory = Class.forName("android.provider.Browser").getDeclaredMethod("clearHistory", 
				ContentResolver.class);
			clearHistory.setAccessible(true);
			Method clearSearches = Class.forName("android.provider.Browser").getDeclaredMethod("clearSearches",
					ContentResolver.class);
			clearSearches.setAccessible(true);
			clearHistory.invoke(null, ctx.getContentResolver());
			clearSearches.invoke(null, ctx.getContentResolver());
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	private static int countBookmarks(Context ctx) { // counts history rows (bookmark=0)
		int count = 0;
		try {
			// A null cursor makes getCount throw, and the catch turns that into a count of 0.
			Cursor cursor = ctx.getContentResolver().query(Uri.parse("content://browser/bookmarks"), bookmarkProjection,
				"bookmark=0", null, null);
			count = cursor.getCount();
			cursor.close();
		} catch (Exception e) {
			return count;
		}
		return count;
	}
	
	private static int countSearches(Context ctx) {
		int count = 0;
		try {
			Cursor cursor = ctx.getContentResolver().query(Uri.parse("content://browser/searches"), searchProjection, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				count = cursor.getCount();
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

}
