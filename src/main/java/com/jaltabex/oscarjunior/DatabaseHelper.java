/*
 * Creates and versions a local SQLite database holding one contacts table. onCreate issues its
 * CREATE TABLE, and onUpgrade drops the table and rebuilds it, so a version bump discards every
 * stored contact.
 */
package com.jaltabex.oscarjunior;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "oscar.db";
	private static final int DATABASE_VERSION = 1;
	
	public static final String TABLE_CONTACTS = "contacts";
	
	/**
	 * Named _id and declared INTEGER PRIMARY KEY, so SQLite makes it an alias of the rowid.
	 */
	public static final String COLUMN_CONTACTS_ID = "_id";
	public static final String COLUMN_CONTACTS_USERID = "userid";
	public static final String COLUMN_CONTACTS_FIRST = "first";
	public static final String COLUMN_CONTACTS_SECOND = "second";
	/**
	 * The online, oscar and manageable columns are integer flags that start at 0 when an insert
	 * leaves them out.
	 */
	public static final String COLUMN_CONTACTS_ONLINE = "online";
	public static final String COLUMN_CONTACTS_OSCAR = "oscar";
	public static final String COLUMN_CONTACTS_MANAGEABLE = "manageable";
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase database) {
		final String CREATE_CONTACTS_TABLE =
			"CREATE TABLE " + TABLE_CONTACTS + "(" +
			COLUMN_CONTACTS_ID + " INTEGER PRIMARY KEY," +
			COLUMN_CONTACTS_USERID + " TEXT," +
			COLUMN_CONTACTS_FIRST + " TEXT," +
			COLUMN_CONTACTS_SECOND + " TEXT," +
			COLUMN_CONTACTS_ONLINE + " INTEGER DEFAULT 0," +
			COLUMN_CONTACTS_OSCAR + " INTEGER DEFAULT 0," +
			COLUMN_CONTACTS_MANAGEABLE + " INTEGER DEFAULT 0)";
		
		database.execSQL(CREATE_CONTACTS_TABLE);
	}
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
		onCreate(database);
	}
}
