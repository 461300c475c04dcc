/*
 * Stores NaviHistory entities in NaviHistoryTable, a three-column table with an autoincrement ID
 * and two required text columns, NAME_ADDRESS and POI. bindEntity writes an entity into a greenDAO
 * statement. readRow and fillEntity rebuild one from a cursor at a given offset, and
 * setIdAfterInsert copies the generated key back after an insert.
 */
package com.dorbevan.commons.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dorbevan.commons.db.entity.NaviHistory;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class NaviHistoryDao extends AbstractDao<NaviHistory, Long> {
    public static final String TABLENAME = "NaviHistoryTable";

    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "ID");
        public final static Property nameAddress = new Property(1, String.class, "nameAddress", false, "NAME_ADDRESS");
        public final static Property poi = new Property(2, String.class, "poi", false, "POI");
    }


    public NaviHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NOT NULL on both text columns means an insert fails when either value is missing.
        db.execSQL("CREATE TABLE " + constraint + "'NaviHistoryTable' (" + //
                "'ID' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME_ADDRESS' TEXT NOT NULL ," + // 1: nameAddress
                "'POI' TEXT NOT NULL );"); // 2: poi
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NaviHistoryTable'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, NaviHistory entity) {
        bindEntity(stmt, entity);
    }

    protected void bindEntity(SQLiteStatement stmt, NaviHistory entity) {
        stmt.clearBindings();
 
        // A null id is left unbound so SQLite assigns the next key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // NAME_ADDRESS comes from getDestination and POI from getName. bindString has no null
        // check here, and Android's bindString rejects null, so both getters must return non-null
        // values.
        stmt.bindString(2, entity.getDestination());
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
    public NaviHistory readEntity(Cursor cursor, int offset) {
        return readRow(cursor, offset);
    }

    public NaviHistory readRow(Cursor cursor, int offset) {
        // Only the id is null-checked because the two text columns are NOT NULL in the schema.
        NaviHistory entity = new NaviHistory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // nameAddress
            cursor.getString(offset + 2) // poi
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NaviHistory entity, int offset) {
        fillEntity(cursor, entity, offset);
    }

    public void fillEntity(Cursor cursor, NaviHistory entity, int offset) {
        // Reads the same three positions as readRow but into an existing entity, pairing
        // NAME_ADDRESS with setDestination and POI with setName.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDestination(cursor.getString(offset + 1));
        entity.setName(cursor.getString(offset + 2));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(NaviHistory entity, long rowId) {
        return setIdAfterInsert(entity, rowId);
    }

    /** @inheritdoc */
    @Override
    public Long getKey(NaviHistory entity) {
        // A null entity gives a null key.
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

    protected Long setIdAfterInsert(NaviHistory entity, long rowId) {
        // Writes the row id SQLite generated into the entity, so it can be updated or deleted by
        // key later.
        entity.setId(rowId);
        return rowId;
    }
    
}
