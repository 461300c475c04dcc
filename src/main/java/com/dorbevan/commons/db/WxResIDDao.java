/*
 * Stores WxResId entities in WxResIDTable, whose rows hold an autoincrement ID, a required integer
 * VERSION_CODE and a required text RES_ID. bindEntity fills a greenDAO statement from an entity.
 * readRow and fillEntity rebuild entities from a cursor at a given offset, and setIdAfterInsert
 * copies the generated key back after an insert.
 */
package com.dorbevan.commons.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dorbevan.commons.db.entity.WxResId;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class WxResIDDao extends AbstractDao<WxResId, Long> {
    public static final String TABLENAME = "WxResIDTable";

    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "ID");
        /**
         * Declared as primitive long, matching the NOT NULL column that readRow reads with getLong
         * without a null check.
         */
        public final static Property versionCode = new Property(1, long.class, "versionCode", false, "VERSION_CODE");
        public final static Property resId = new Property(2, String.class, "resID", false, "RES_ID");
    }


    public WxResIDDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Both data columns are NOT NULL, so an insert without either value fails.
        db.execSQL("CREATE TABLE " + constraint + "'WxResIDTable' (" + //
                "'ID' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'VERSION_CODE' INTEGER NOT NULL ," + // 1: versionCode
                "'RES_ID' TEXT NOT NULL );"); // 2: resID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'WxResIDTable'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, WxResId entity) {
        bindEntity(stmt, entity);
    }

    protected void bindEntity(SQLiteStatement stmt, WxResId entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound so the AUTOINCREMENT key is generated on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // VERSION_CODE is written from getResId and RES_ID from getName; bindString rejects null,
        // so getName must not return null here.
        stmt.bindLong(2, entity.getResId());
        stmt.bindString(3, entity.getName());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return readLongKey(cursor, offset);
    }
    
    public Long readLongKey(Cursor cursor, int offset) {
        // Returns null when the ID column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public WxResId readEntity(Cursor cursor, int offset) {
        return readRow(cursor, offset);
    }

    public WxResId readRow(Cursor cursor, int offset) {
        // Constructor arguments follow column order: the id, then the VERSION_CODE value, then the
        // RES_ID text.
        WxResId entity = new WxResId( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // versionCode
            cursor.getString(offset + 2) // resID
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, WxResId entity, int offset) {
        fillEntity(cursor, entity, offset);
    }

    public void fillEntity(Cursor cursor, WxResId entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // Same pairing as bindEntity: VERSION_CODE goes to setResId and RES_ID goes to setName.
        entity.setResId(cursor.getLong(offset + 1));
        entity.setName(cursor.getString(offset + 2));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(WxResId entity, long rowId) {
        return setIdAfterInsert(entity, rowId);
    }

    /** @inheritdoc */
    @Override
    public Long getKey(WxResId entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    protected Long setIdAfterInsert(WxResId entity, long rowId) {
        // The generated row id becomes the entity's key for later updates and deletes.
        entity.setId(rowId);
        return rowId;
    }
    
}
