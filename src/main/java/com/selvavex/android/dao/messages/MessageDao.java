/*
 * Holds an SQLite database handle and closes it on request, skipping a handle that is null or
 * already closed.
 */
package com.selvavex.android.dao.messages;

import android.database.sqlite.SQLiteDatabase;

public class MessageDao {

    protected static final String MESSAGES_CREATE_SQL = "";
    static int VERSION = 1;
    SQLiteDatabase db;

    public void close(){
        if(db != null && db.isOpen()){
            db.close();
        }
    }
}
