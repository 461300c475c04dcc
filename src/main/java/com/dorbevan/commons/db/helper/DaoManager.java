/*
 * Lazily opens the single "carrobot.db" database and hands out one DaoSession built on it for the
 * whole process. getDatabase creates the CommonDaoMaster once under double-checked locking;
 * getDaoSession, synchronized on the class, opens the database first if needed and then creates
 * the session. The nested open helper decides what happens to stored tables when the schema
 * version changes.
 */
package com.dorbevan.commons.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorbevan.commons.db.CommonDaoMaster;
import com.dorbevan.commons.db.DaoSession;
import com.dorbevan.commons.db.MusicInfoDao;
import com.dorbevan.commons.db.WxResIDDao;

import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoManager {

    /**
     * volatile so a thread that skips the lock in getDatabase sees a fully built master.
     */
    private static volatile CommonDaoMaster database = null;
    private static DaoSession daoSession = null;

    private static final Object lock = new Object();

    /**
     * 获取未加密的CommonDaoMaster
     */
    public static CommonDaoMaster getDatabase(Context context) {
        if (database == null) {
            synchronized (lock) {
                if (database == null) {
                    CommonDaoMaster.DatabaseOpenHelper helper = new CarrobotOpenHelper(context, "carrobot.db",
                            null);
                    database = new CommonDaoMaster(helper.getWritableDatabase());
                }
            }
        }
        return database;
    }

    /**
     * 获取未加密的DaoSession
     */
    public static synchronized DaoSession getDaoSession(Context context) {
        if (daoSession == null) {
            if (database == null) {
                database = getDatabase(context);
            }
            // With IdentityScopeType.None each query builds fresh entity objects instead of
            // reusing cached ones.
            daoSession = database.createSession(IdentityScopeType.None);
        }
        return daoSession;
    }

    public static class CarrobotOpenHelper extends CommonDaoMaster.DatabaseOpenHelper {

        public CarrobotOpenHelper(Context context, String name, SQLiteDatabase
                .CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by uppdating " +
                    "table");
            // Only the step from version 1 to 2 migrates anything; any other version pair does
            // nothing here beyond the log line.
            if (oldVersion == 1 && newVersion == 2) {
                MigrationHelper.getInstance().migrate(db, MusicInfoDao.class, WxResIDDao.class);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade drops and recreates every table, so all stored rows are lost.
            CommonDaoMaster.dropAllTables(db, true);
            CommonDaoMaster.createAllTables(db, true);
        }
    }
}
