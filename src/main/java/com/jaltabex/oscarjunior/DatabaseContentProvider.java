package com.jaltabex.oscarjunior;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Gives the app access to the local contacts table. Every write notifies observers of the URI.
 */
public class DatabaseContentProvider extends ContentProvider {

	public static final Uri CONTENT_URI_CONTACTS = Uri
			.parse("content://com.jaltabex.oscarjunior.provider/contacts");

	private DatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = dbHelper.getReadableDatabase().query(
				DatabaseHelper.TABLE_CONTACTS, projection, selection,
				selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * A contact already stored with the same userid is updated in place instead of added twice.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Uri result = uri;
		if (db.update(DatabaseHelper.TABLE_CONTACTS, values,
				DatabaseHelper.COLUMN_CONTACTS_USERID + " = ?",
				new String[] { values.getAsString(DatabaseHelper.COLUMN_CONTACTS_USERID) }) == 0) {
			result = ContentUris.withAppendedId(uri,
					db.insert(DatabaseHelper.TABLE_CONTACTS, null, values));
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().delete(
				DatabaseHelper.TABLE_CONTACTS, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().update(
				DatabaseHelper.TABLE_CONTACTS, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
