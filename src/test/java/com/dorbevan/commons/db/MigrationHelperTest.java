/*
 * Builds a version-1 database file by hand, with two tables and one row each, and marks it version
 * 1. It then opens the file through DaoManager.CarrobotOpenHelper so the upgrade runs. Each old
 * row should survive, the new columns should exist with their expected values, and no table should
 * be left whose name ends in TEMP.
 */
package com.dorbevan.commons.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbevan.commons.db.helper.DaoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A version-1 database opened by the app keeps its rows in the version-2 tables. */
@RunWith(RobolectricTestRunner.class)
public class MigrationHelperTest {

	@Test
	public void schemaBumpKeepsRowsAndAddsNewColumns() {
		Context context = RuntimeEnvironment.getApplication();
		File file = context.getDatabasePath("migrate.db");
		// openOrCreateDatabase needs the databases directory to exist first.
		file.getParentFile().mkdirs();
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
		v1.execSQL("CREATE TABLE 'MusicInfoTable' ('ID' INTEGER PRIMARY KEY AUTOINCREMENT, 'SERVER_ID' TEXT, 'SONGNAME' TEXT)");
		v1.execSQL("INSERT INTO MusicInfoTable (SERVER_ID, SONGNAME) VALUES (?, ?)", new Object[] {"s-7", "晴天"});
		v1.execSQL("CREATE TABLE 'WxResIDTable' ('ID' INTEGER PRIMARY KEY AUTOINCREMENT, 'RES_ID' TEXT NOT NULL)");
		v1.execSQL("INSERT INTO WxResIDTable (RES_ID) VALUES (?)", new Object[] {"com.tencent.mm:id/a"});
		// Version 1 makes the helper's open run its upgrade from 1 to 2.
		v1.setVersion(1);
		v1.close();

		SQLiteDatabase v2 = new DaoManager.CarrobotOpenHelper(context, "migrate.db", null).getWritableDatabase();
		try {
			assertEquals(2, v2.getVersion());
			Cursor music = v2.rawQuery("SELECT SERVER_ID, SONGNAME, ISFAV FROM MusicInfoTable", null);
			assertTrue(music.moveToFirst());
			assertEquals("s-7", music.getString(0));
			assertEquals("晴天", music.getString(1));
			// ISFAV is added by the upgrade and is null for the row carried over.
			assertTrue(music.isNull(2));
			assertEquals(1, music.getCount());
			music.close();

			Cursor wx = v2.rawQuery("SELECT RES_ID, VERSION_CODE FROM WxResIDTable", null);
			assertTrue(wx.moveToFirst());
			assertEquals("com.tencent.mm:id/a", wx.getString(0));
			// VERSION_CODE is new too, and getInt reads 0 for the carried row.
			assertEquals(0, wx.getInt(1));
			wx.close();

			// In LIKE the underscore matches any single character, so this counts every name that
			// ends in TEMP after at least one character.
			Cursor temp = v2.rawQuery("SELECT name FROM sqlite_master WHERE name LIKE '%_TEMP'", null);
			assertEquals(0, temp.getCount());
			temp.close();
		} finally {
			v2.close();
		}
	}
}
