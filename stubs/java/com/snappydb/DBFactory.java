// Stand-in for SnappyDB's DBFactory (the served snappydb-lib needs an Android-only native
// library): opens the small key-value store of DB.
package com.snappydb;

import android.content.Context;

import java.io.File;

public class DBFactory {

    /**
     * Opens the database of that name in the app's files folder, creating it when absent.
     */
    public static DB open(Context context, String name) throws SnappydbException {
        return new DB(new File(context.getFilesDir(), name + ".snappydb.json"));
    }
}
