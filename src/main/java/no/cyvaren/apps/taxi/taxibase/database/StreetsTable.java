/*
 * Holds the streets table name, its column names and its create statement, and offers create and
 * upgrade steps that act on an already open database. An upgrade drops the table and recreates it
 * empty, whatever the two version numbers are.
 */
package no.cyvaren.apps.taxi.taxibase.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class StreetsTable {
	//Android loaders needs _id
    public static final String COLUMN_ID = "_id";
    public static final String TABLE_STREETS = "streets";
    public static final String COLUMN_AREANAME = "areaname";
    /**
     * fromnumber, tonumber and zone are declared with no type and no not-null rule, so SQLite
     * accepts any bound value and stores null when none is bound, while the three text columns
     * reject null.
     */
    public static final String COLUMN_FROMNR ="fromnumber";
    public static final String COLUMN_TONR ="tonumber";
    public static final String COLUMN_MUNICIPALITY ="municipality";
    public static final String COLUMN_STREETNAME ="streetname";
    public static final String COLUMN_ZONE ="zone";
    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
        + TABLE_STREETS + "( " 
        + COLUMN_ID + " integer primary key autoincrement, " 
        + COLUMN_STREETNAME + " text not null, "
        + COLUMN_AREANAME + " text not null, "
        + COLUMN_MUNICIPALITY + " text not null, "
        + COLUMN_FROMNR + " , "
        + COLUMN_TONR + " , "
        + COLUMN_ZONE
        + ");";
    
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }
    
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        Log.w("STREETS TABLE HELPER",
            "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // IF EXISTS keeps the drop from failing when the table is absent, and the drop must come
        // first because the create statement has no IF NOT EXISTS and would fail on an existing
        // table.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_STREETS);
        onCreate(database);
    }

}
