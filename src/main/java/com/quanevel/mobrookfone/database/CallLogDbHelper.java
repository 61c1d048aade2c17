/*
 * Creates the SQLite file call_logs.sqlite3.db at schema version 1, with a contacts table and a
 * call_logs table. Any version change drops both tables and recreates them.
 */
package com.quanevel.mobrookfone.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CallLogDbHelper extends SQLiteOpenHelper {

    public CallLogDbHelper(Context context) {
        super(context, "call_logs.sqlite3.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_CONTACT_TABLE = "CREATE TABLE contacts(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, number TEXT NOT NULL, type INTEGER NOT NULL DEFAULT 0, image_path TEXT NULL , contact_type TEXT NULL ,contact_id TEXT NULL  );";

        db.execSQL(CREATE_CONTACT_TABLE);

        // The column order must stay in step with CallLogDao.columns, because rows are read by
        // position. timestamp is TEXT and is parsed back into a long when read.
        String CREATE_CALL_LOG_TABLE = "CREATE TABLE call_logs(id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT NOT NULL, type TEXT NULL, timestamp TEXT NOT NULL, call_duration INTEGER NOT NULL DEFAULT 0, contact_foto_path TEXT NULL, contact_id TEXT NULL, username TEXT NULL, count INTEGER, date TEXT, phnumber_with_zeros TEXT, calltype INTEGER );";

        db.execSQL(CREATE_CALL_LOG_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(CallLogDbHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Both tables are dropped before onCreate runs, so every stored call log and contact is
        // lost on any upgrade.
        db.execSQL("DROP TABLE IF EXISTS call_logs");

        db.execSQL("DROP TABLE IF EXISTS contacts");

        onCreate(db);
    }
}
