/*
 * Holds the optional parts of a query that getRows passes to SQLiteDatabase.query; a null field
 * leaves that clause out.
 */
package com.zalriza.android.songsforkids.db;

import android.util.Log;

import java.util.Arrays;

public class QueryCriteria{
	public String where = null;
	public String groupBy = null;
	public String having = null;
	public String orderBy = null;
	public String[] whereArgs = null;
	/**
	 * Null makes getRows use the table's full column list.
	 */
	public String[] columns = null;
	
	public void log(){
		String TAG = "QueryCriteria";
		Log.d(TAG, "where: " + where);
		Log.d(TAG, "groupBy: " + groupBy);
		Log.d(TAG, "having: " + having);
		Log.d(TAG, "orderBy: " + orderBy);
		Log.d(TAG, "columns: " + Arrays.toString(columns));
		Log.d(TAG, "whereArgs: " + Arrays.toString(whereArgs));
	}
}
