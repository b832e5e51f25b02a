/*
 * Keeps control set configurations in SQLite: one table of configuration rows (parent, type,
 * description, icon) and one of name/value parameters tied to a configuration. The constructor
 * opens the writable database and begins a transaction. insert, update, delete and query all run
 * on that handle, inside that transaction. close() marks the transaction successful and ends it,
 * so nothing written through an instance is committed until it is closed. Callers must therefore
 * close each instance when done.
 */
package com.velvalio.ucl.host;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VelvalioDb extends SQLiteOpenHelper {

	public static final String DB_TABLE_CONFIGURATION = "configuration";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PARENT_ID = "parent";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_RESERVED = "reserved";
	public static final String COLUMN_ICON = "icon";
	
	/**
	 * Rows here belong to a configuration through configuration_id; the key is (configuration_id,
	 * name), so each configuration holds at most one value per name.
	 */
	public static final String DB_TABLE_PARAMETER= "parameter";
	public static final String COLUMN_CONF_ID = "configuration_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_VALUE = "value";
	
	private static final String DB_NAME = "velvalio_db";
	private static final int DB_VERSION = 1;

	
	Context ctx;
	SQLiteDatabase database;
    
	
	public VelvalioDb(Context context){
    	// onCreate runs only when the database file does not exist yet. With DB_VERSION at 1 and
    	// the empty onUpgrade, an existing schema is never altered.
    	super(context, DB_NAME, null, DB_VERSION);
    	this.ctx = context;
    	
    	// a single transaction stays open until close()
    	this.database = this.getWritableDatabase();
    	// getWritableDatabase comes first because it may trigger onCreate; the tables then exist
    	// before the transaction starts.
    	this.database.beginTransaction();
    }



	@Override
	public void onCreate(SQLiteDatabase db) {
		String table = "CREATE TABLE " + DB_TABLE_CONFIGURATION + " (" 
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ COLUMN_PARENT_ID + " INTEGER," 
			+ COLUMN_TYPE + " INTEGER," 
			+ COLUMN_DESCRIPTION + " TEXT,"
			+ COLUMN_ICON + " BLOB,"
			+ COLUMN_RESERVED + " TEXT);";
		
		VelvalioActivity.debug("ON CREATE: "+ table);
    	db.execSQL(table);
    	
    	// A second insert of the same name for the same configuration breaks the composite key, so
    	// SQLiteDatabase.insert returns -1 for it.
    	table = "CREATE TABLE " + DB_TABLE_PARAMETER + " ("
    		+ COLUMN_CONF_ID + " INTEGER NOT NULL,"
    		+ COLUMN_NAME + " TEXT NOT NULL,"
    		+ COLUMN_VALUE + " TEXT,"
    		+ COLUMN_TYPE + " INTEGER NOT NULL,"
    		+ "PRIMARY KEY (" + COLUMN_CONF_ID +"," + COLUMN_NAME + "));";
		
		VelvalioActivity.debug("ON CREATE: "+ table);
    	db.execSQL(table);
	}	


	@Override	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public long insert(String table, ContentValues values){
		return this.database.insert(table, null, values);
	}
	
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs){
		return this.database.update(table, values, whereClause, whereArgs);
	}
	
	public int delete(String table, String whereClause, String[] whereArgs){
		return this.database.delete(table, whereClause, whereArgs);
	}
	
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy){
		return this.database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	
	
	@Override 
	public synchronized void close(){
    	// Without setTransactionSuccessful, endTransaction would roll back every write made
    	// through this instance. The inTransaction check skips both calls when no transaction is
    	// open.
    	if(this.database.inTransaction()){
			this.database.setTransactionSuccessful();
			this.database.endTransaction();
    	}
    	this.database.close();

    	super.close();
	}

}
