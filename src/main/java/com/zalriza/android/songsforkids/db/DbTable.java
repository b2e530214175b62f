package com.zalriza.android.songsforkids.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalriza.android.helpers.Debug;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every row operation opens a fresh helper, runs one statement and closes it again.
 */
public abstract class   DbTable{
	protected SQLiteDatabase db;
	protected Context context;
	protected DbHelper dbHelper;
	private boolean isReadOnlyOpen = false;
	private boolean isWritableOpen = false;
	/**
	 * Static, so it is shared by all tables. Each operation spins until it can set it from false to
	 * true in one step, then holds it while it runs.
	 */
	private static final AtomicBoolean dbProcessing = new AtomicBoolean(false);

	public static String TABLE_NAME = "";// hidden by the derived classes with their own table name
	public static String[] COLUMNS = null;

	public DbTable(Context context) {
		Debug.log("In DbTable Constructor");
		this.context = context;
	}
	

	public void openReadable() {
		// readable access goes through the writable database
		openWritable();
	}

	public void openWritable() {
		Debug.log("In openWritable");
		// Repeated calls reuse the open database until close() clears the flag.
		if (!isWritableOpen) {
			dbHelper = new DbHelper(context);
			db = dbHelper.getWritableDatabase();
			isWritableOpen = true;
		}
	}

	/**
	 * openWritable must run first. Until then dbHelper is null.
	 */
	public void close() {
		dbHelper.close();
		dbHelper = null;
		isReadOnlyOpen = false;
		isWritableOpen = false;
	}

	//
	// BEGIN Inner  ROW CLASS
	//
	public abstract class TableRow {
		String tableName;
		String tableColumns[];	
		String primaryKey = ""; //derived table's primary key column
		public boolean isNewRecord = true;

		public TableRow(String tableName,String[] tableColumns, String primaryKey) {
			this.primaryKey = primaryKey;
			this.tableName = tableName;
			this.tableColumns = tableColumns;
		}

		public abstract boolean save();
		protected abstract TableRow[] populateRows(Cursor c);
		
		/**
		 * SQLiteDatabase.insert returns the new row id, or -1 on failure. Here it is narrowed to
		 * int.
		 */
		protected int insert(ContentValues cv){
			while(!dbProcessing.compareAndSet(false, true)){
				// busy-wait until the running db operation finishes
			}
			int id=0;
			openWritable();
			id = (int) db.insert(tableName, null, cv);
			close();
			dbProcessing.set(false);
			return id;
		}
		
		protected boolean update( ContentValues cv, long pkValue){
			boolean ok = true;
			int rowsUpdated;
			while(!dbProcessing.compareAndSet(false, true)){
				// busy-wait until the running db operation finishes
			}
			openWritable();
			// The numeric key value is concatenated into the WHERE clause, so it needs no quoting.
			rowsUpdated = db.update(tableName, cv, primaryKey + "=" + pkValue, null);			
			close();
			dbProcessing.set(false);
			ok = ( rowsUpdated > 0  ) ? true : false;
			return ok;
		}
		
		public boolean delete(long pk){
			String where = this.primaryKey+ "=" + pk;
			boolean ok = false;
			ok = delete(where);
			return ok;
		}
		
		/**
		 * where is used verbatim. A null where deletes every row of the table.
		 */
		public boolean delete(String where){
			boolean ok = true;
			while(!dbProcessing.compareAndSet(false, true)){
				// busy-wait until the running db operation finishes
			}
			openWritable();
			int affectedRows = 0;
			try {
				affectedRows = db.delete(tableName, where, null);
			} finally {
				// also when the where clause is invalid, so later operations do not spin forever
				close();
				dbProcessing.set(false);
			}
			ok = ( affectedRows > 0  )? true : false;
			return ok;
		}
			
		public abstract boolean delete();

		public TableRow[] findAll(){
			QueryCriteria qc = new QueryCriteria();
			return findAll(qc);
		}
		/**
		 * A null where applies no filter.
		 */
		public TableRow[] findAll(String where){
			QueryCriteria qc = new QueryCriteria();
			qc.where = where;
			Cursor c = getRows(qc);					
			return populateRows(c);
		}
		public TableRow[] findAll(QueryCriteria qc){
			Cursor c = getRows(qc);					
			return populateRows(c);
		}
		
		/**
		 * Takes the first match. Null when there is none.
		 */
		public TableRow findByPk(long pk){
			TableRow rows[] = null;
			String where = primaryKey + "=" + pk;
			QueryCriteria qc = new QueryCriteria();
			qc.where = where;
			Cursor c = getRows(qc);					
			rows = populateRows(c);
			return (rows != null) ?  rows[0] : null;
		}
		
		public TableRow find(String where){
			TableRow rows[] = null;
			QueryCriteria qc = new QueryCriteria();
			qc.where = where;
			Cursor c = getRows(qc);					
			rows = populateRows(c);
			return (rows != null) ?  rows[0] : null;
		}	
		
		/**
		 * The projection is replaced by count(*), so the cursor holds exactly one row.
		 */
		public int countRecords(String where){
			Cursor c;
			int count =0;
			String[] columns = new String[]{"count(*) as cnt"};
			QueryCriteria qc= new QueryCriteria();
			qc.columns = columns;
			qc.where = where;
			c = getRows(qc);
			c.moveToFirst();
			if(c.getCount() > 0){
				count = c.getInt(0);
			}
			c.close();
			return count;
		}
		
		/**
		 * Needs at least one matching row, and colName must be among tableColumns.
		 */
		public String getColumn(String colName, String where){
			QueryCriteria qc= new QueryCriteria();
			qc.where = where;
			Cursor c = getRows(qc);
			c.moveToFirst();
			String columnValue =  c.getString(c.getColumnIndex(colName)); 
			c.close();
			return columnValue;
		}

		public Cursor getRows(QueryCriteria qc) {
			
			while(!dbProcessing.compareAndSet(false, true)){
				// busy-wait until the running db operation finishes
			}
			String[] columns;
			openReadable();		

			// With no explicit columns, the row's own column list is used.
			if (qc.columns == null) {
				columns = tableColumns;
			} else {
				columns = qc.columns;
			}
			Cursor c;
			try {
				c = db.query(tableName, columns, qc.where, qc.whereArgs, qc.groupBy, qc.having, qc.orderBy);
				Debug.log(""+c.getCount());
			} finally {
				// also when the where clause is invalid, so later operations do not spin forever
				close();
				dbProcessing.set(false);
			}
			return c;
		}
		
		
	
	}
	// END Inner Class
}
