/*
 * Migrates greenDAO tables one DAO class at a time, in the order given. For each class,
 * tableExists decides whether there are rows to keep, and createTable runs the DAO's own static
 * table creation by reflection. copyRows then compares the column lists that columns() reads from
 * both tables and moves the rows with a single INSERT … SELECT. The instance holds no state, so
 * the singleton only gives callers one shared object.
 */
package com.dorbevan.commons.db.helper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Brings tables to the current schema without losing rows: each old table is renamed aside, the
 * table is created anew by its DAO, the columns both versions share are copied over, and the old
 * copy is dropped. A new NOT NULL column without a default gets 0 or an empty string in the kept
 * rows. A table that does not exist yet is simply created.
 */
public class MigrationHelper {

    private static final String TAG = "MigrationHelper";
    private static MigrationHelper instance;

    /**
     * Lazily created under the class lock, so concurrent first calls get the same object.
     */
    public static synchronized MigrationHelper getInstance() {
        if (instance == null) {
            instance = new MigrationHelper();
        }
        return instance;
    }

    private MigrationHelper() {
    }

    @SafeVarargs
    public final void migrate(SQLiteDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            String table = new DaoConfig(db, daoClass).tablename;
            String temp = table + "_TEMP";
            boolean existed = tableExists(db, table);
            if (existed) {
                // For example, NOTE is moved to NOTE_TEMP, and a NOTE_TEMP left over from an
                // earlier run is dropped first so the rename cannot clash with it.
                db.execSQL("DROP TABLE IF EXISTS \"" + temp + "\"");
                db.execSQL("ALTER TABLE \"" + table + "\" RENAME TO \"" + temp + "\"");
            }
            // The rename has to come first: the DAO is asked to create only if the table does not
            // exist, so with the old table still under its name no new table would be made.
            createTable(db, daoClass);
            if (existed) {
                // The temp copy is dropped only after the INSERT has run, so the kept rows exist
                // in one of the two tables at every step.
                copyRows(db, temp, table);
                db.execSQL("DROP TABLE \"" + temp + "\"");
            }
            Log.i(TAG, "migrated " + table + (existed ? "" : " (new)"));
        }
    }

    private static boolean tableExists(SQLiteDatabase db, String table) {
        // The name is bound as a parameter, and any matching row in sqlite_master means the table
        // exists.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private static void createTable(SQLiteDatabase db, Class<? extends AbstractDao<?, ?>> daoClass) {
        try {
            // The DAO class needs a public static createTable(SQLiteDatabase, boolean), and true
            // asks it to create only if not exists. Any reflection failure or exception from the
            // method surfaces as IllegalStateException carrying the cause.
            Method m = daoClass.getMethod("createTable", SQLiteDatabase.class, boolean.class);
            m.invoke(null, db, true);
        } catch (Exception e) {
            throw new IllegalStateException("cannot create table of " + daoClass.getName(), e);
        }
    }

    /** column name to {type, notnull, default} */
    private static Map<String, String[]> columns(SQLiteDatabase db, String table) {
        // LinkedHashMap keeps the columns in table order, so copyRows lists them as the new table
        // declares them.
        Map<String, String[]> cols = new LinkedHashMap<String, String[]>();
        Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            int name = c.getColumnIndex("name");
            int type = c.getColumnIndex("type");
            int notnull = c.getColumnIndex("notnull");
            int dflt = c.getColumnIndex("dflt_value");
            while (c.moveToNext()) {
                // notnull comes back as "1" or "0", and dflt_value is null when the column has no
                // default.
                cols.put(c.getString(name), new String[]{c.getString(type), c.getString(notnull), c.getString(dflt)});
            }
        } finally {
            c.close();
        }
        return cols;
    }

    private static void copyRows(SQLiteDatabase db, String from, String to) {
        Map<String, String[]> oldCols = columns(db, from);
        Map<String, String[]> newCols = columns(db, to);
        List<String> targets = new ArrayList<String>();
        List<String> sources = new ArrayList<String>();
        for (Map.Entry<String, String[]> col : newCols.entrySet()) {
            String name = col.getKey();
            String[] info = col.getValue();
            // Columns found only in the old table are dropped, while shared ones keep their values
            // by name.
            if (oldCols.containsKey(name)) {
                targets.add("\"" + name + "\"");
                sources.add("\"" + name + "\"");
            } else if ("1".equals(info[1]) && info[2] == null) {
                targets.add("\"" + name + "\"");
                String type = info[0] == null ? "" : info[0].toUpperCase();
                sources.add(type.contains("INT") || type.contains("REAL") ? "0" : "''");
            }
        }
        // With no columns to fill, the INSERT would have an empty column list, so no rows are
        // copied.
        if (targets.isEmpty()) {
            return;
        }
        // With old columns (_id, TITLE) and new ones (_id, TITLE, COUNT INTEGER NOT NULL), this
        // runs INSERT INTO "T" ("_id","TITLE","COUNT") SELECT "_id","TITLE",0 FROM "T_TEMP".
        db.execSQL("INSERT INTO \"" + to + "\" (" + join(targets) + ") SELECT " + join(sources)
                + " FROM \"" + from + "\"");
    }

    /**
     * Joins with bare commas and no spaces; an empty list gives an empty string.
     */
    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(p);
        }
        return sb.toString();
    }
}
