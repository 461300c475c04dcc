/*
 * Maps MusicInfo entities to rows of MusicInfoTable for greenDAO. createTable and dropTable manage
 * the table, and bindEntity writes an entity's fields into an insert or update statement. readRow
 * and fillEntity rebuild an entity from a cursor, and setIdAfterInsert copies the generated row id
 * back. Every column except the autoincrement ID key is nullable. Column positions follow the
 * Properties ordinals, so binding, reading and the CREATE statement must keep the same order.
 */
package com.dorbevan.commons.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dorbevan.commons.db.entity.MusicInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class MusicInfoDao extends AbstractDao<MusicInfo, Long> {

    public static final String TABLENAME = "MusicInfoTable";

    public static class Properties {
        /**
         * Ordinals 0 to 9 are the column positions that readRow and fillEntity read relative to
         * the cursor offset; bind positions are one higher because SQLite parameters start at 1.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "ID");
        public final static Property serverId = new Property(1, String.class, "serverId", false, "SERVER_ID");
        public final static Property orderInList = new Property(2, Integer.class, "orderInList", false, "ORDER_IN_LIST");
        public final static Property channelName = new Property(3, String.class, "channelName", false, "CHANNEL_NAME");
        public final static Property duration = new Property(4, Integer.class, "duration", false, "DURATION");
        public final static Property songName = new Property(5, String.class, "songname", false, "SONGNAME");
        public final static Property artist = new Property(6, String.class, "artist", false, "ARTIST");
        public final static Property musicUrl = new Property(7, String.class, "musicurl", false, "MUSICURL");
        public final static Property imageUrl = new Property(8, String.class, "imageurl", false, "IMAGEURL");
        public final static Property isFav = new Property(9, Boolean.class, "isfav", false, "ISFAV");
    }


    public MusicInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'MusicInfoTable' (" + //
                "'ID' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SERVER_ID' TEXT," + // 1: serverId
                "'ORDER_IN_LIST' INTEGER," + // 2: orderInList
                "'CHANNEL_NAME' TEXT," + // 3: channelName
                "'DURATION' INTEGER," + // 4: duration
                "'SONGNAME' TEXT," + // 5: songname
                "'ARTIST' TEXT," + // 6: artist
                "'MUSICURL' TEXT," + // 7: musicurl
                "'IMAGEURL' TEXT," + // 8: imageurl
                "'ISFAV' INTEGER);"); // 9: isfav
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MusicInfoTable'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MusicInfo entity) {
        bindEntity(stmt, entity);
    }

    protected void bindEntity(SQLiteStatement stmt, MusicInfo entity) {
        // Clearing first means any field skipped below because it is null is bound as NULL, rather
        // than keeping a value bound for an earlier entity on the same statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // With a null id nothing is bound, so the AUTOINCREMENT column assigns a new key,
            // which updateKeyAfterInsert then writes back.
            stmt.bindLong(1, id);
        }

        // SERVER_ID is filled from getTitle and read back through setTitle. The other columns
        // below likewise pair with getters and setters whose names differ from the column names,
        // so a change on one side must keep both pairs in step.
        String serverId = entity.getTitle();
        if (serverId != null) {
            stmt.bindString(2, serverId);
        }

        Integer orderInList = entity.getOrder();
        if (orderInList != null) {
            stmt.bindLong(3, orderInList);
        }

        String channelName = entity.getGroupKey();
        if (channelName != null) {
            stmt.bindString(4, channelName);
        }
        Integer duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(5, duration);
        }

        String songname = entity.getOwner();
        if (songname != null) {
            stmt.bindString(6, songname);
        }

        String artist = entity.getCategory();
        if (artist != null) {
            stmt.bindString(7, artist);
        }

        String musicUrl = entity.getUrl();
        if (musicUrl != null) {
            stmt.bindString(8, musicUrl);
        }

        String imageUrl = entity.getAlbum();
        if (imageUrl != null) {
            stmt.bindString(9, imageUrl);
        }

        Boolean isFav = entity.getSelected();
        if (isFav != null) {
            // Booleans are stored as INTEGER 1 or 0; readRow and fillEntity turn any nonzero value
            // back into true.
            stmt.bindLong(10, isFav ? 1L : 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return readLongKey(cursor, offset);
    }

    public Long readLongKey(Cursor cursor, int offset) {
        // Returns null for a NULL key column instead of reading it as a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public MusicInfo readEntity(Cursor cursor, int offset) {
        return readRow(cursor, offset);
    }

    public MusicInfo readRow(Cursor cursor, int offset) {
        // Argument order must match the MusicInfo constructor's parameter order. Each nullable
        // column maps NULL to null, so Integer and Boolean fields are not forced to 0 or false.
        MusicInfo entity = new MusicInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // serverID
                cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // orderInList
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // channelName
                cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // duration
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // songname
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // artist
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // musicUrl
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // imageUrl
                cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0 // isFav
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MusicInfo entity, int offset) {
        fillEntity(cursor, entity, offset);
    }

    public void fillEntity(Cursor cursor, MusicInfo entity, int offset) {
        // Overwrites every field of an existing entity, setting absent values to null, so no data
        // from a previous row remains.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOrder(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setGroupKey(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDuration(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setOwner(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCategory(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUrl(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAlbum(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSelected(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MusicInfo entity, long rowId) {
        return setIdAfterInsert(entity, rowId);
    }

    /** @inheritdoc */
    @Override
    public Long getKey(MusicInfo entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO issue updates for existing MusicInfo rows.
        return true;
    }

    protected Long setIdAfterInsert(MusicInfo entity, long rowId) {
        // The generated row id becomes the entity's key, so later updates and deletes can find the
        // row.
        entity.setId(rowId);
        return rowId;
    }


}
