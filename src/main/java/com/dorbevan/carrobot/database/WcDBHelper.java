/*
 * Stores contact ids, each with an integer type, in the SQLite table wc_contacts.
 * updateContactType adds a contact or changes its type. loadContacts splits the stored ids by type
 * into two lists the caller supplies. clearContacts deletes all rows. getInstance hands out one
 * shared helper, and each method opens and closes the database on its own.
 */
package com.dorbevan.carrobot.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;

import java.util.List;

/**
 * 微信联系人相关的数据存储容器
 */
public class WcDBHelper extends SQLiteOpenHelper {

    private static WcDBHelper instance = null;

    private WcDBHelper(Context context) {
        super(context, "wc_data.db", null, 1);
    }

    public static synchronized WcDBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WcDBHelper(context);
        }
        return instance;
    }

    /**
     * Returns true only when a row is inserted or a changed type is written; an existing contact
     * with the same type returns false, and an empty id returns false without opening the
     * database.
     */
    public boolean updateContactType(String contactId, int type) {
        boolean success = false;
        if (TextUtils.isEmpty(contactId)) {
            return success;
        }

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        try {
            final String table = "wc_contacts";
            //按contact_id查询，来确定该联系人是否已存在
            cursor = db.query(table, new String[]{"_id", "wc_contact_id", "wc_contact_type"}, "wc_contact_id=?",
                    new String[]{contactId}, null, null, null);
            // A null or empty cursor falls through to the insert branch.
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                int savedType = cursor.getInt(cursor.getColumnIndex("wc_contact_type"));
                ContentValues values = new ContentValues();
                // For example, a saved 1 with a new 0 writes 0, while a saved 0 with a new 0
                // writes nothing and leaves success false.
                if (type != savedType) {
                    //只有type不相同的时候才进行更新
                    values.put("wc_contact_type", type);
                    // The where clause rewrites every row carrying this id, not just the first one
                    // read.
                    if (db.update(table, values, "wc_contact_id=?", new String[]{contactId}) != -1) {
                        success = true;
                    }
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("wc_contact_id", contactId);
                values.put("wc_contact_type", type);
                if (db.insert(table, null, values) != -1L) {
                    success = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on both branches and after exceptions; the database is closed before the
            // cursor.
            db.close();
            if (cursor != null) {
                closeCursor(cursor);
            }
        }
        return success;
    }

    /**
     * 将两类联系人列表从数据库中读取出来
     * @param loveList  保存类型为0的联系人的列表
     * @param normalList  保存类型为1的联系人的列表
     */
    public void loadContacts(List<String> loveList, List<String> normalList) {
        AILog.d("WcDBHelper", "loadContactList()");

        // Exceptions here are not caught and reach the caller; there is no order clause, so ids
        // arrive in whatever order SQLite returns.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("wc_contacts", new String[]{"wc_contact_id", "wc_contact_type"},
                null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String id = cursor.getString(cursor.getColumnIndex("wc_contact_id"));
                    int type = cursor.getInt(cursor.getColumnIndex("wc_contact_type"));
                    // Types other than 0 and 1 are skipped; the lists are appended to, not
                    // cleared, so passing the same lists twice duplicates ids.
                    if (type == 0) {
                        loveList.add(id);
                    } else if (type == 1) {
                        normalList.add(id);
                    }
                } while (cursor.moveToNext());
            }
            closeCursor(cursor);
        }

        db.close();
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public void clearContacts() {
        AILog.d("WcDBHelper", "clear()");
        SQLiteDatabase db = getReadableDatabase();
        // Removes every row but keeps the table, so the next updateContactType inserts fresh rows.
        db.execSQL(" DELETE FROM wc_contacts");
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AILog.d("WcDBHelper", "onCreate()");
        // The type is stored as an integer; loadContacts reads 0 into the first list and 1 into
        // the second.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "wc_contacts" + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "wc_contact_id TEXT," + "wc_contact_type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
