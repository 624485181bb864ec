/*
 * Helpers for reading asset data: splitting text on a delimiter outside double quotes, opening the
 * first entry of a zip stream, and copying or reading whole streams. Failures are rethrown
 * unchecked through sneakyThrow rather than declared.
 */
package com.gn.codebase.trashcleaner.util.db;

import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class StreamUtils {

	/**
	 * Logs under SQLiteAssetHelper's tag, so these messages sit with that library's output.
	 */
	private static final String tag = SQLiteAssetHelper.class.getSimpleName();
		
	/**
	 * Quotes stay in tokens and only toggle whether delimiters count; empty tokens are dropped.
	 * With ';', a;"b;c";;d yields a, "b;c" and d.
	 */
	public static List<String> splitQuoted(String s, char delimiter) {
		List<String> result = new ArrayList<String>();
		StringBuilder nextToken = new StringBuilder();
		char[] chars = s.toCharArray();
		boolean inString = false;
		for (int i=0; i < s.length(); i++) {
			if (chars[i] == '"') {
				inString = ! inString;
			}
			if (chars[i] == delimiter && !inString) {
				if (nextToken.length() > 0) {
					result.add(nextToken.toString().trim());
					nextToken = new StringBuilder();
				}
			} else {
				nextToken.append(chars[i]);
			}
		}
		if (nextToken.length() > 0) {
			result.add(nextToken.toString().trim());
		}
		return result;
	}
	
	public static ZipInputStream openZip(InputStream is) {
		try {
			ZipInputStream in = new ZipInputStream(is);
			ZipEntry ze = in.getNextEntry();
			// Returns the stream positioned at the first entry's data, or null for an archive with
			// no entries.
			if (ze != null) {
				Log.w(tag, "extracting file: '" + ze.getName() + "'...");
				return in;
			}
		} catch (Throwable t) {
			sneakyThrow(t);
		}
		return null;
	}

	public static void copyStream(InputStream in, OutputStream out) {
		try {
			byte[] buffer = new byte[1024];
			int read;
			while((read = in.read(buffer)) > 0){
				out.write(buffer, 0, read);
			}
			out.flush();
			out.close();
			in.close();
		} catch (Throwable t) {
			sneakyThrow(t);
		}
	}

	public static String readAll(InputStream is) {
		// The \A delimiter matches only at the start of input, so next returns the whole stream;
		// an empty stream makes next throw NoSuchElementException.
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.next();
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T)t;
	}
	
}
