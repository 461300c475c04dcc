/*
 * Ties three greenDAO DAOs to one SQLite schema at version 2. DatabaseOpenHelper creates their
 * tables when the database is first made. The constructor registers each DAO class so that its
 * config lands in daoConfigMap. createSession then builds DaoSession objects over that map with a
 * chosen identity scope.
 */
package com.dorbevan.commons.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class CommonDaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 2;

    public static abstract class DatabaseOpenHelper extends SQLiteOpenHelper {

        public DatabaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passes false, so CREATE TABLE fails rather than skipping if a table already exists.
            createAllTables(db, false);
        }
    }


    /**
     * ifNotExists is handed to each DAO so its statement becomes CREATE TABLE IF NOT EXISTS and
     * can be repeated without error; dropAllTables mirrors this with ifExists.
     */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        NaviHistoryDao.createTable(db, ifNotExists);
        WxResIDDao.createTable(db, ifNotExists);
		MusicInfoDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        NaviHistoryDao.dropTable(db, ifExists);
        WxResIDDao.dropTable(db, ifExists);
		MusicInfoDao.dropTable(db, ifExists);
    }


    public CommonDaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Registering a DAO puts its config into daoConfigMap. DaoSession builds its DAOs
        // from that map.
        registerDaoClass(NaviHistoryDao.class);
        registerDaoClass(WxResIDDao.class);
		registerDaoClass(MusicInfoDao.class);

    }

    public DaoSession createSession() {
        // Uses IdentityScopeType.Session by default, which is also the scope newSession() gets
        // through this method.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession createSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    @Override
    public AbstractDaoSession newSession() {
        return createSession();
    }

    @Override
    public AbstractDaoSession newSession(IdentityScopeType type) {
        return createSession(type);
    }
    
}
