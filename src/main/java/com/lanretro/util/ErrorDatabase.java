/*
 * Stores error reports in an SQLite table, one row per distinct error, with a hit counter for
 * repeats. A single shared instance is made by init and returned by getInstance, so init must run
 * before any report is stored, or getInstance returns null. findId scans every row for one
 * matching four columns, insertError adds a new row, and incrementHits reads and rewrites its HITS
 * value.
 */
package com.lanretro.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

public class ErrorDatabase extends SQLiteOpenHelper{

	/**
	 * Each constant's name is used directly as an SQL column name; only HITS overrides getType to
	 * be NUMERIC, and the rest are TEXT.
	 */
	public enum Column {
		VERSION,
		PRODUCT,
		LANGUAGE,
		ERROR,
		A, //Source
		B, //Category
		C, //Code
		D, //Component
		E, //Build
		F, //Locale
		G, //SessionId
		H, //User
		I, //Message1
		J, //Message2
		K, //Message3
		UPGRADE,
		BUILD,
		MID,
		OS,
		SKU,
		HITS{
			@Override
			public String getType() {
				return "NUMERIC";
			}
		};

		public static Column[] all() {
			return new Column[] {VERSION, PRODUCT, LANGUAGE, ERROR, A, B, C , D, E , F, G, H, I, J, K, UPGRADE, BUILD, MID, OS, SKU, HITS};
		}

		public String getType() {
			return "TEXT";
		}

		/**
		 * Builds "VERSION TEXT,PRODUCT TEXT,...,HITS NUMERIC" from the enum's declaration order.
		 */
		public static String schema() {
			StringBuilder schema = new StringBuilder();
			for (Column c : Column.values()) {
				schema.append(c.name()).append(" ").append(c.getType()).append(",");
			}
			
			// Drops the trailing comma left by the loop.
			schema.deleteCharAt(schema.length()-1);
			return schema.toString();
		}
	}
	
	private static final String TABLE = "error";
	private static final String DATABASE = "Error.db";
	/**
	 * Raising this value makes onUpgrade drop the table, which erases every stored row.
	 */
	private static final int VERSION=2;

	public ErrorDatabase(Context context) {
		super(context, DATABASE, null, VERSION);
	}

	public static ErrorDatabase instance;
	
	/**
	 * Returns true when both are null or equal; null against non-null is false.
	 */
	public static boolean equalsNullable(Object o1, Object o2) {
		return (o1 == o2 || o1 != null && o1.equals(o2));
	}

	public static ErrorDatabase getInstance() {
		return instance;
	}
	
	public static void init(Context context) {
		if ( instance == null) {
			instance = new ErrorDatabase(context);
		}
	}

	/**
	 * Returns 0 when no row has this id.
	 */
	public int getHits(int id) {
		SQLiteDatabase db =  getReadableDatabase();
		int result=0;
		Cursor data = db.query(TABLE, new String[] { String.valueOf(Column.HITS.name() )}, "_ID = " + id, null, null, null, " _id desc");
		try {
			if(data.moveToNext()) { 
				result = data.getInt(data.getColumnIndex(Column.HITS.name()));
			}
		} finally {
			data.close();
		}
		return result;
	}

	/**
	 * Returns the _id of the first match in HITS-descending order, or -1 when nothing matches or
	 * reading throws; null values match only null values.
	 */
	public synchronized int findId(String category, String component, String message1, String code) {
		Cursor data = queryAll();
		int id=-1;
		try {
			while (data.moveToNext()) {
				if (equalsNullable(data.getString(data.getColumnIndex(Column.B.name() )), (category)) && 
						equalsNullable(data.getString(data.getColumnIndex(Column.C.name() )), (code))&&
						equalsNullable(data.getString(data.getColumnIndex(Column.D.name() )), (component))&&
						equalsNullable(data.getString(data.getColumnIndex(Column.I.name() )), (message1))) {
					id = data.getInt(data.getColumnIndex("_id"));
					break;
				}
			}	

		} catch(Exception e) {
			// treated as not found
		} finally {
			data.close();
		}	

		return id;
	}


	/**
	 * Map keys become column names, and columns absent from the map stay NULL. Returns the new row
	 * id, or -1 when opening or inserting fails.
	 */
	public synchronized long insertError(Map<Column, String> values) {	
		SQLiteDatabase db = null;
		long result = -1;
		try {
			db = getReadableDatabase();
			if (db != null) {
				ContentValues content =  new ContentValues();		
				
				for (Map.Entry<Column, String> entry : values.entrySet()) {
					content.put(entry.getKey().name(), entry.getValue());
				}
				
				result = db.insert(TABLE, null, content);
			}
		} catch (SQLiteCantOpenDatabaseException exception) {
			// result stays -1
		} catch (SQLiteException exception) {
			// result stays -1
		} finally {
			if (db != null) db.close();
		}

		return result;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor queryAll() {
		SQLiteDatabase db = getReadableDatabase();
		if (db == null) return null;
		return db.query(TABLE, null, null, null, null, null,  Column.HITS.name() + "  desc");
	}

	public synchronized void updateHits(int id, int hits) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			if (db != null) {

				String str[] = {Integer.toString(id)};
				ContentValues content =  new ContentValues();
				content.put(Column.HITS.name(), Integer.toString(hits));
				db.update(TABLE, content, "_id=?", str);

			}
		} catch (SQLiteCantOpenDatabaseException exception) {
			// update is skipped
		} catch (SQLiteException exception) {
			// update is skipped
		} finally {
			if (db != null) db.close();
		}
	}

	/**
	 * Holding this object's lock across the read and the write keeps concurrent increments through
	 * the instance from losing counts.
	 */
	public synchronized void incrementHits(int id) {
		int hits = getHits(id)+1;
		updateHits(id, hits);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Adds an autoincrementing _id primary key ahead of the enum columns.
		String result = "Create table error(_id integer primary key autoincrement," + Column.schema() + ") ";
		db.execSQL(result);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(" DROP TABLE IF EXISTS " + ErrorDatabase.TABLE);
		onCreate(db);
	}
}
