/*
 * Maps the songs table to Java objects. Song runs table-level lookups and inserts, each by making
 * a throwaway Row and calling the query helpers it inherits from TableRow. Reads go through
 * getRows, and populateRows turns the resulting cursor into a Row array, or null when nothing
 * matched. A Row with id 0 is new: save inserts it and stores the generated key, while any other
 * id makes save update that row by primary key.
 */
package com.zalriza.android.songsforkids.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.zalriza.android.songsforkids.db.DbTable;
import com.zalriza.android.songsforkids.db.QueryCriteria;

public class Song extends DbTable{
	public static final String TABLE_NAME = "songs";
	public static final String COL_ID = "id";
	public static final String COL_SC_ID = "sc_id";
	public static final String COL_TITLE = "title";
	public static final String COL_DESCRIPTION = "description";
	public static final String COL_DURATION = "duration";
	public static final String COL_RELEASE = "release";
	public static final String COL_SIZE = "size";
	public static final String COL_LANGUAGE = "language";
	public static final String COL_STATUS = "status";
	/**
	 * A song starts as pending; the DbHelper upgrade marks every song that existed before the
	 * status column as downloaded.
	 */
	public static final String STATUS_PENDING = "pending";
	public static final String STATUS_DOWNLOADED= "downloaded";
	
	public static final String[] COLUMNS = {COL_ID,
											COL_SC_ID,
											COL_TITLE,
											COL_DESCRIPTION,
											COL_DURATION,
											COL_RELEASE,
											COL_SIZE,
											COL_LANGUAGE,
											COL_STATUS
	};
	

	public Song(Context context){
		super(context);
	}
	
	/**
	 * Returns null rather than an empty array when the table is empty, because populateRows only
	 * allocates for a non-empty cursor.
	 */
	public Row[] getAll(){
		Row row = new Row();
		Row rows[] = (Row[])row.findAll();
		return rows;
	}
	
	public Row[] getAll(String status){
		Row row = new Row();
		QueryCriteria qc = new QueryCriteria();
		// String.valueOf turns a null status into the text null, so a null status matches only
		// rows holding that word, not SQL NULL.
		qc.where = COL_STATUS + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(status));
		Row rows[] = (Row[])row.findAll(qc);
		return rows;
	}
	
	/**
	 * The Row gets id 0 and status pending, so save takes the insert path; row.id stays 0 if the
	 * insert failed.
	 */
	public Row add(String serverID, String title, String description, int duration, long release_time, int size, String language){
		Row row = new Row(serverID, title, description, duration, release_time, size, language);
		row.save();
		return row;
	}
	
	public Row get(long songDbId){
		Row row = new Row();
		return (Row)row.findByPk(songDbId);
	}
	
	/**
	 * The where text is passed as is, so callers must quote values themselves; only the first
	 * matching row is returned, or null.
	 */
	public Row get(String where){
		Row row = new Row();
		return (Row)row.find(where);
	}
	
	/**
	 * Reads only the cursor's current position; it neither moves nor closes the cursor.
	 */
	public Row get(Cursor c){
		Row row = new Row();
		return row.populateRow(c);
	}
	
	public boolean songExists(String serverId){
		Row row = new Row();		
		String where = COL_SC_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(serverId)); 
		int count = row.countRecords(where);
		// Uses a count(*) projection instead of loading rows; any count above zero, such as 2 for
		// a duplicated sc_id, gives true.
		return (count > 0) ? true : false;
	}
	

	public class Row extends TableRow{
		/**
		 * Zero marks a row not yet in the table, which is how save chooses insert over update.
		 */
		public int id =0;
		public String sc_id;
		public String title;
		public String description;
		public int duration;
		public long release;
		public int size;
		public String language;
		public String status = STATUS_PENDING;
		
		
		public Row(){
			super(TABLE_NAME, COLUMNS, COL_ID);
		}
		
		public Row(int id, String sc_id, String title, String description, int duration, long release, int size, String language){
			super(TABLE_NAME, COLUMNS, COL_ID);
			initializeRow(id, sc_id , title, description,  duration, release, size, language, Song.STATUS_PENDING);
		}
		public Row(int id, String sc_id, String title, String description, int duration, long release, int size, String language, String status){
			super(TABLE_NAME, COLUMNS, COL_ID);
			initializeRow(id, sc_id , title, description,  duration, release, size, language, status);
		}
		public Row(String sc_id, String title, String description, int duration, long release, int size, String language){
			super(TABLE_NAME, COLUMNS, COL_ID);
			initializeRow(0, sc_id, title, description,  duration, release, size, language, Song.STATUS_PENDING);
		}
		
		
		private void initializeRow(int id, String sc_id, String title, String description, int duration, long release, int size, String language, String status){
			this.id = id;
			this.sc_id = sc_id;
			this.title = title;
			this.description = description;
			this.duration = duration;
			this.release = release;
			this.size = size;
			this.language = language;
			this.status = status;
		}
		
		public String toString(){
			String text="";
			text += "sc_id: " + sc_id + " \n";
			text += "name: " + title + " \n";
			return text;
		}
		
		protected Row populateRow(Cursor c){
			int _id;
			int _sc_id;
			int _title;
			int _description;
			int _duration;
			int _release;
			int _size;
			int _language;
			int _status;
			
			// Indexes are looked up by name, so the cursor must include every column in COLUMNS,
			// as the default projection of getRows does.
			_id = c.getColumnIndex(COL_ID);
			_sc_id = c.getColumnIndex(COL_SC_ID);
			_title = c.getColumnIndex(COL_TITLE);
			_description = c.getColumnIndex(COL_DESCRIPTION);
			_duration = c.getColumnIndex(COL_DURATION);
			_release = c.getColumnIndex(COL_RELEASE);
			_size = c.getColumnIndex(COL_SIZE);
			_language = c.getColumnIndex(COL_LANGUAGE);
			_status = c.getColumnIndex(COL_STATUS);
			
			return new Row(c.getInt(_id), c.getString(_sc_id), c.getString(_title), c.getString(_description), c.getInt(_duration), c.getLong(_release), c.getInt(_size), c.getString(_language), c.getString(_status));					
		}
		
		
		protected Row[] populateRows(Cursor c){
			int _id;
			int _sc_id;
			int _title;
			int _description;
			int _duration;
			int _release;
			int _size;
			int _language;
			int _status;
			
			Row[] results = null;
			
			_id = c.getColumnIndex(COL_ID);
			_sc_id = c.getColumnIndex(COL_SC_ID);
			_title = c.getColumnIndex(COL_TITLE);
			_description = c.getColumnIndex(COL_DESCRIPTION);
			_duration = c.getColumnIndex(COL_DURATION);
			_release = c.getColumnIndex(COL_RELEASE);
			_size = c.getColumnIndex(COL_SIZE);
			_language = c.getColumnIndex(COL_LANGUAGE);
			_status = c.getColumnIndex(COL_STATUS);
			
			// An empty cursor leaves results null, and the cursor is closed either way, so the
			// caller must not reuse it.
			int limit = c.getCount();
			if(limit > 0){
				results = new Row[limit];
				c.moveToFirst();
				for(int i=0; i<limit; i++){
					results[i] = new Row(c.getInt(_id), c.getString(_sc_id), c.getString(_title), c.getString(_description), c.getInt(_duration), c.getLong(_release), c.getInt(_size), c.getString(_language), c.getString(_status));					
					c.moveToNext();
				}
			}
			c.close();
			return results;
		}

		public boolean save(){
			boolean saved = false;
			ContentValues cv = new ContentValues();
			cv.put(COL_SC_ID, sc_id);
			cv.put(COL_TITLE, title);
			cv.put(COL_DESCRIPTION, description);
			cv.put(COL_DURATION, duration);
			cv.put(COL_RELEASE, release);
			cv.put(COL_SIZE, size);
			cv.put(COL_LANGUAGE, language);
			cv.put(COL_STATUS, status);
			// SQLiteDatabase.insert reports failure as -1, which fails the id > 0 test, leaving
			// the row new and saved false.
			if (id == 0) {
				int id = insert(cv);
				if (id > 0) {
					this.id = id;
					isNewRecord = false;
					saved = true;
				}
			} else {
				// True only when at least one row with this id changed, so a row already deleted
				// gives false.
				saved = update(cv, this.id);
			}
			return saved;
		}
		
		/**
		 * A row never saved has id 0, which no AUTOINCREMENT key matches, so this returns false.
		 */
		public boolean delete(){
			return delete(id);
		}
		
	
	}

}
