/*
 * Looks up names for paths, hashed entries and aliases in the bundled "cleaner_master.db" asset
 * database. Lookups read table t or a with SQLiteQueryBuilder and compare against keys transformed
 * by CryptoUtils. They decrypt the stored name columns and return null when nothing matches or a
 * decrypt fails.
 */
package com.gn.codebase.trashcleaner.util.db;

import com.gn.codebase.storage.CryptoUtils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class CleanerDatabase extends SQLiteAssetHelper {

	public CleanerDatabase(Context context) {
		// Version 4 with a forced upgrade makes SQLiteAssetHelper replace an older installed copy
		// with the asset copy instead of running upgrade scripts.
		super(context, "cleaner_master.db", null, 4);
		setForcedUpgrade(4);
	}
	
	public String findName(String path) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String[] cols = {"_id","n"};
		String name = null;
		qb.setTables("t");
		Cursor c;
		try{
			// Column p is matched against the encrypted path, so the lookup is exact; a failing
			// query or encrypt returns null.
			c = qb.query(db, cols, "p=?", new String[] { CryptoUtils.encrypt(path) }, null, null, null);
		}catch(Exception e){
			return null;
		}
		c.moveToFirst();
		if (c.getCount() > 0 && !c.isAfterLast()) {
			name = c.getString(1);
		}
		c.close();
		if (name != null) {
			try {
				return  CryptoUtils.decrypt(name);
			} catch (Exception e) {
			}
		}
		return null;
	}
	
	public RuleMatch findEntry(String entryToFind) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String[] cols = {"_id", "n", "p", "f"};
		qb.setTables("t");
		// Column f is searched for the sha1 hash of the entry plus a fixed suffix as a substring,
		// so one row can list several hashed entries. Only the first matching row is used, and its
		// n and p are decrypted into the RuleMatch.
		Cursor c = qb.query(db, cols, "f LIKE ?", new String[] { "%" + CryptoUtils.sha1(entryToFind + "gun") + "%" }, null, null, null);
		RuleMatch result = null;
		if (c != null && c.moveToFirst()) {
			try {
				result = new RuleMatch(CryptoUtils.decrypt(c.getString(1)), CryptoUtils.decrypt(c.getString(2)));
			} catch (Exception e) {
			}
		} 
		if (c != null) {
			c.close();
		}
		return result;
	}
	
	public String findAlias(String alias) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String[] cols = {"_id", "n", "a"};
		String name = null;
		qb.setTables("a");
		Cursor c = qb.query(db, cols, "a LIKE ?", new String[] { "%" + CryptoUtils.sha1(alias + "gun") + "%" }, null, null, null);
		if (c != null && c.moveToFirst()) {
			try {
				name = CryptoUtils.decrypt(c.getString(1));
			} catch (Exception e) {
			}
		} 
		if (c != null) {
			c.close();
		}
		return name;
	}
}
