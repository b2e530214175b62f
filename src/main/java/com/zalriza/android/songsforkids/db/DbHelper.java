/*
 * Creates and upgrades the SQLite database behind the app's tables. SQLiteOpenHelper calls
 * onCreate when the database is first created, which builds the settings and songs tables and
 * seeds settings only when settings was newly made. It calls onUpgrade when the stored version is
 * lower than DATABASE_VERSION. Each block catches and logs its own exceptions, so a failed
 * statement skips the rest of that block without stopping the app.
 */
package com.zalriza.android.songsforkids.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalriza.android.helpers.Debug;
import com.zalriza.android.songsforkids.data.Song;

public class DbHelper extends SQLiteOpenHelper{
	private static final String DATABASE_NAME = "eslkids";
	private static final int DATABASE_VERSION = 2;
	
	/**
	 * Primary key values of rows in the settings table, matching the ids seeded by
	 * insertInitialData and the language row written by onUpgrade.
	 */
	public static class SettingsConstantIds{
		public static final int APPTYPE = 1;
		public static final int USERNAME = 2;
		public static final int PASSWORD = 3;
		public static final int VALIDTILL = 4;
		public static final int SUBSCRIBEDON = 7;
		public static final int FIRSTRUN = 6;
		public static final int SOUNDCLOUD_ID = 8;
		public static final int SOUNDCLOUD_SECRET = 9;
		public static final int LANGUAGE = 10;
	}
	
	
	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		boolean addSettings = false;		
		try{
			Debug.log("in oncreate of db helper");
			// Seeding depends on whether settings had to be created, so an existing settings table
			// never gets a second set of default rows.
			if(!doesTableExist(db, "settings")){
				db.execSQL("CREATE TABLE IF NOT EXISTS settings ( id INTEGER PRIMARY KEY AUTOINCREMENT, key text NOT NULL, value text NOT NULL);");
				addSettings = true; 
			}
			db.execSQL("CREATE TABLE IF NOT EXISTS songs ( id INTEGER PRIMARY KEY AUTOINCREMENT, sc_id text NOT NULL, title text NOT NULL, description text NOT NULL, duration INTEGER NOT NULL, release INTEGER NOT NULL, size INTEGER NOT NULL, language text NOT NULL, status text NOT NULL );");		
			
			if(addSettings ==  true){
				insertInitialData(db);
			}
		}catch(Exception e){
			Debug.log("Unable to create database");
		}		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Debug.log("In onUpgrade of dbHelper");
		Debug.log("oldVersion: " + oldVersion );
		Debug.log("newVersion: " + newVersion );
				
		// The two blocks test the old version separately, so an old version below 14 runs the
		// status block and then the language block, leaving existing songs downloaded and US.
		if(oldVersion < 15){
			try{
				
				String sql = "ALTER TABLE " + Song.TABLE_NAME + " ADD COLUMN " + Song.COL_STATUS + " TEXT;";
				Debug.log("alter sql: " +sql );
				db.execSQL(sql);
				
				sql = "UPDATE " + Song.TABLE_NAME + " SET " + Song.COL_STATUS + "='"+Song.STATUS_DOWNLOADED +"'";
				Debug.log("update sql: " +sql );
				db.execSQL(sql);
				
				
			}catch(Exception e ){
				Debug.log("Unable to update database");
			}
		}
		
		if(oldVersion < 14){
			try{
				
				// INSERT or replace overwrites any row already using id 10, so this works whether
				// or not the language setting was seeded.
				String sql = "INSERT or replace INTO settings" +
						" (id, key, value)" +
						" VALUES(" +
						SettingsConstantIds.LANGUAGE + ",'language','US'" +
						")";
				Debug.log("settings sql: " +sql );
				db.execSQL(sql);
				
				sql = "ALTER TABLE " + Song.TABLE_NAME + " ADD COLUMN " + Song.COL_LANGUAGE + " TEXT;";
				Debug.log("alter sql: " +sql );
				db.execSQL(sql);
				
				sql = "UPDATE " + Song.TABLE_NAME + " SET " + Song.COL_LANGUAGE + "='US'";
				Debug.log("update sql: " +sql );
				db.execSQL(sql);
				
				
			}catch(Exception e ){
				Debug.log("Unable to update database");
			}
		}
		
	}
	protected boolean doesTableExist(SQLiteDatabase db, String tableName){
		boolean result = false;
		
		if(tableName == null || db == null || !db.isOpen())
		{
			return result;
		}
		// The table name is bound as a parameter; null input or a closed database gives false
		// before any query runs.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] {"table", tableName});
		if(cursor.moveToFirst()){
			int count = cursor.getInt(0);
			cursor.close();
			result = (count > 0 ) ? true : false ; 
		}
		return result;
	}
	public void insertInitialData(SQLiteDatabase db){
		// Ids are written as text, which the INTEGER PRIMARY KEY column stores as integers; they
		// must line up with SettingsConstantIds.
		db.execSQL("INSERT INTO settings SELECT  '1' as id, 'app_type' as key,  'Free' as value " + 
    			"UNION SELECT '2', 'user_login',''  " + 
    			"UNION SELECT '3', 'user_password',''  " + 
    			"UNION SELECT '4', 'valid_till',''  " + 
    			"UNION SELECT '7', 'subscribed_on',''  " + 
    			"UNION SELECT '6', 'first_run','1'  " + 
    			"UNION SELECT '10', 'language','US'  " + 
    			"UNION SELECT '8', 'soundcloud_client_id','YOUR_SOUNDCLOUD_CLIENT_ID'  " + 
    			"UNION SELECT '9', 'soundcloud_secret','YOUR_SOUNDCLOUD_SECRET';");
	}

}
