/*
 * Keeps one process-wide SQLite connection to the database that holds the Download table. getDb
 * builds a helper at schema version 1 and calls open, which puts the writable database into the
 * static db field, and every later getDb returns that same connection. close releases the
 * connection and clears the field, so the next getDb opens a new one. A version upgrade drops the
 * table and recreates it, so every stored row is lost.
 */
package com.telvolix.eng.DB;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, VOALearningEnglish_DB.DB_NAME, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Storing the database here lets the connection passed in during creation become the
        // shared one at once.
        this.db = db;
        db.execSQL(VOALearningEnglish_DB.T_download);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("DatabaseHelper", "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        db.execSQL(VOALearningEnglish_DB.DROP_TABLES);
        onCreate(db);
    }

    /** Opens the shared writable database if it is not open yet. */
    public DatabaseHelper open() throws SQLException {
        if (db == null) {
            db = this.getWritableDatabase();
        }
        return this;
    }

    /** Closes the shared database. */
    @Override
    public void close() {
        db.close();
        db = null;
    }

    protected static SQLiteDatabase db;

    public static SQLiteDatabase getDb(Context context) {
        if (db == null) {
            // Only the static field that open fills is kept; the helper instance itself is
            // dropped.
            new DatabaseHelper(context, null, 1).open();
        }
        return db;
    }
}
