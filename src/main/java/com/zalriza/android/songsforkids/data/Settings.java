/*
 * Wraps the settings table, whose rows are key and value text pairs with a numeric id, on top of
 * the DbTable and TableRow base classes. getAllSettings reads every row in one query, get finds a
 * single row through the base class's find, and Row.save inserts or updates depending on whether
 * the row already has an id.
 */
package com.zalriza.android.songsforkids.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalriza.android.helpers.Debug;
import com.zalriza.android.songsforkids.db.DbTable;

public class Settings extends DbTable {
	
	/**********************************************************************
	 * 
	 *                       Public Static Members
	 * 
	 **********************************************************************/
	
	public static final String TABLE_NAME = "settings";
	public static final String COL_ID = "id";
	public static final String COL_KEY = "key";
	public static final String COL_VALUE = "value";
	public static final int TIMEOUT = 3000;

	public static final String COLUMNS[] = new String [] {
		
		COL_ID,
		COL_KEY,
		COL_VALUE
		
	};
	
	/**********************************************************************
	 * 
	 *                            Constructor
	 * 
	 **********************************************************************/
	
	public Settings(Context context) {
		super(context);
	}
	
	/**********************************************************************
	 * 
	 *                       Public Manipulation Methods
	 *
	 **********************************************************************/
	public Row get(String where) {
		Row row = new Row();

		// The where string is handed to the base class's find on a fresh blank Row, and its result
		// is cast to this class's Row.
		return (Row)row.find(where);
	}

	public Row[] getAllSettings () {
		
		Row [] results = null;
		
	   	Debug.log("About to openReadable");
		
		openReadable();
		Cursor c = db.query(TABLE_NAME, COLUMNS, null, null, null, null, null);
        int limit = c.getCount();
        
        // An empty table yields null, not an empty array, which is why AppSettings checks for null
        // before looping.
        if (limit > 0) {

            results = new Row [limit];
            c.moveToFirst();
        	
    		for (int i=0; i<limit; i++) {
    			
    			int iId = c.getColumnIndex(COL_ID);
    			int iKey = c.getColumnIndex(COL_KEY);
    			int iValue = c.getColumnIndex(COL_VALUE);
    			
    			results[i] = new Row(
    				c.getInt(iId)		,
    				c.getString(iKey)	,
    				c.getString(iValue)	
    				);

    			c.moveToNext();
    		}

    	}

        // Both the cursor and the database are closed before returning, so the rows hold copied
        // values only.
        c.close();
        close();

        return results;
		
	}
	
	public class Row extends TableRow {
		
		public int id;	
		public String key;
		public String value;
		
		public Row (int id, String key, String strValue) {
			
			super(TABLE_NAME, COLUMNS, COL_ID);
			
			this.id = id;
			this.key = key;
			this.value = strValue;
			
			// A row built with id 0 counts as new, so save inserts it instead of updating.
			isNewRecord = (id == 0); 
		}

		public Row() {
			super(TABLE_NAME, COLUMNS, COL_ID);
		}

		@Override
		public boolean save() {
			
			boolean success = false;
			
			// Only key and value are written; the id comes back from the insert and is then stored
			// in the row.
			ContentValues cv = new ContentValues();
			cv.put(COL_KEY, key);
			cv.put(COL_VALUE, value);

			if (isNewRecord) {
				int id = insert(cv);
				// A non-positive insert result leaves the row marked new and save returns false,
				// so a later save tries inserting again.
				if (id > 0) {
					this.id = id;
					isNewRecord = false;
					success = true;
				}
			} else {
				success = update(cv, this.id);
			}

			return success;
		}

		@Override
		public boolean delete() {
			// Deleting is refused: it always returns false and touches no data.
			return false;
		}
		
		public String toString() {
			
			String retVal = "";
			
			retVal += "id: " + this.id + " \n"; 
			retVal += "key: "+ this.key + " \n"; 
			retVal += "value: "+ this.value + " \n"; 
			
			return retVal;
		}
		
		@Override
		protected Settings.Row[] populateRows(Cursor c) {
	        Settings.Row[] results = null;
	        int limit = c.getCount();
	        
	        // As in getAllSettings, an empty cursor gives null; the cursor is closed here in
	        // either case.
	        if (limit > 0) {
	        	results = new Settings.Row [limit];
	            c.moveToFirst();
	            
	    		for (int i=0; i<limit; i++) {
	    			results[i] = populateRow(c);
	    			c.moveToNext();
	    		}
	    	}

	        c.close();

	        return results;
		}
		
		/**
		 * Reads the row at the cursor's current position without moving it; populateRows does the
		 * advancing.
		 */
		protected Settings.Row populateRow(Cursor c) {
			
			int iId = c.getColumnIndex(COL_ID);
			int iKey = c.getColumnIndex(COL_KEY);
			int iValue = c.getColumnIndex(COL_VALUE);

			Settings.Row row =  new Settings.Row (
					c.getInt(iId)		,
					c.getString(iKey)	,
					c.getString(iValue)	
			);

			return row;
		}
		
	}
	
}
