/*
 * Opens version 1 of streets.db through SQLiteOpenHelper. The helper calls onCreate the first time
 * the file is missing and onUpgrade when the stored version is lower; both calls go straight to
 * StreetsTable.
 */
package no.cyvaren.apps.taxi.taxibase.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local streets database; creating and upgrading the table is left to StreetsTable.
 */
public class StreetsDbHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "streets.db";
	private static final int DATABASE_VERSION = 1;

	public StreetsDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		StreetsTable.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		StreetsTable.onUpgrade(database, oldVersion, newVersion);
	}
}
