/*
 * Keeps a per-city usage counter in the SQLite table navi_behavior and sums those counters.
 * getInstance hands out one shared helper. updateCityUsage either inserts a row with count 1 for a
 * city it has not seen or adds one to the stored count. getTotalUsedCount adds up the counts of
 * every row. Each public method opens the database itself and closes its cursor and the database
 * in a finally block, so calls do not depend on one another's state.
 */
package com.dorbevan.carrobot.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;

public class NaviDBHelper extends SQLiteOpenHelper {
    /**
     * Set once by the first getInstance call; later calls ignore their context and reuse the
     * helper built from the first one.
     */
    private static NaviDBHelper instance = null;

    private NaviDBHelper(final Context context) {
        super(context, "navi_data.db", null, 1);
    }

    /**
     * Synchronized so two threads racing on the first call cannot build two helpers.
     */
    public static synchronized NaviDBHelper getInstance(final Context context) {
        if (instance == null) {
            instance = new NaviDBHelper(context);
        }
        return instance;
    }

    /**
     * A null or empty city returns false without opening the database; an exception is printed and
     * also leaves the result false.
     */
    public boolean updateCityUsage(final String currentCity) {
        boolean flag = false;
        if (!TextUtils.isEmpty(currentCity)) {
            final SQLiteDatabase writableDatabase = this.getWritableDatabase();
            Cursor cursor = null;
            try {
                // Matches the exact city text; a null or empty cursor means this city is new.
                cursor = writableDatabase.query("navi_behavior", new String[] { "_id", "currentCity", "usedCount" }, "currentCity=?", new String[] { currentCity }, null, null, null);
                if (cursor == null || cursor.getCount() == 0) {
                    final ContentValues values = new ContentValues();
                    values.put("currentCity", currentCity);
                    values.put("usedCount", 1);
                    if (writableDatabase.insert("navi_behavior", "currentCity", values) != -1L) {
                        flag = true;
                    }
                    // Returning inside try still runs the finally block, so the cursor and
                    // database are closed on this path too.
                    return flag;
                }
                // Reads the count from the first matching row only, while the update below writes
                // every row with this city; for example, a stored 3 becomes 4.
                cursor.moveToFirst();
                final int usedCount = cursor.getInt(cursor.getColumnIndex("usedCount"));
                final ContentValues updateValues = new ContentValues();
                AILog.d("NaviDBHelper", "usedCount:" + usedCount);
                updateValues.put("usedCount", usedCount + 1);
                if (writableDatabase.update("navi_behavior", updateValues, "currentCity=?", new String[] { currentCity }) != -1) {
                    flag = true;
                }
                return flag;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (cursor != null) {
                    this.closeCursor(cursor);
                }
                writableDatabase.close();
            }
        }
        return flag;
    }

    private void closeCursor(final Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Returns the sum of usedCount over every row, for example rows of 3 and 5 give 8; it returns
     * 0 for an empty table.
     */
    public int getTotalUsedCount() {
        int total = 0;
        final SQLiteDatabase readableDatabase = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = readableDatabase.query("navi_behavior", new String[] { "_id", "usedCount" }, null, null, null, null, null);
            if (cursor != null) {
                // The do-while below reads before advancing, so an empty result must leave early
                // rather than read a row that does not exist.
                if (cursor.getCount() == 0) {
                    return 0;
                }
                cursor.moveToFirst();
                do {
                    total += cursor.getInt(cursor.getColumnIndex("usedCount"));
                } while (cursor.moveToNext());
                return total;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // An exception partway through returns whatever had been summed so far.
            return total;
        }
        finally {
            if (cursor != null) {
                this.closeCursor(cursor);
            }
            readableDatabase.close();
        }
        return total;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Runs only when the database file has no schema yet; _id is auto-assigned, and a city is
        // matched by its text, not its id.
        db.execSQL("CREATE TABLE IF NOT EXISTS navi_behavior(_id INTEGER PRIMARY KEY AUTOINCREMENT,currentCity TEXT,usedCount INTEGER)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
    }
}
