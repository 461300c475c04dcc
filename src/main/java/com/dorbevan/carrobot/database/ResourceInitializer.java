package com.dorbevan.carrobot.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.bean.ContactInfo;

/**
 * The phone-number location data behind the contacts' caller location and operator: phone_loc.db,
 * table area_code(code, location) of the long-distance area codes. init (MainActivity, before the
 * resource update reads the contacts) creates and fills it; insert completes a contact's number with
 * the location of its area code and, through PhoneInfo.updateLocation, the operator of its prefix.
 */
public class ResourceInitializer extends SQLiteOpenHelper {

    private static final String TAG = "ResourceInitializer";
    private static ResourceInitializer instance = null;

    private static final String[][] AREA_CODES = {
            {"010", "北京"}, {"021", "上海"}, {"022", "天津"}, {"023", "重庆"},
            {"020", "广州"}, {"024", "沈阳"}, {"025", "南京"}, {"027", "武汉"},
            {"028", "成都"}, {"029", "西安"}, {"0311", "石家庄"}, {"0351", "太原"},
            {"0371", "郑州"}, {"0411", "大连"}, {"0431", "长春"}, {"0451", "哈尔滨"},
            {"0471", "呼和浩特"}, {"0512", "苏州"}, {"0531", "济南"}, {"0532", "青岛"},
            {"0551", "合肥"}, {"0571", "杭州"}, {"0574", "宁波"}, {"0591", "福州"},
            {"0592", "厦门"}, {"0731", "长沙"}, {"0755", "深圳"}, {"0757", "佛山"},
            {"0769", "东莞"}, {"0771", "南宁"}, {"0791", "南昌"}, {"0851", "贵阳"},
            {"0871", "昆明"}, {"0891", "拉萨"}, {"0898", "海口"}, {"0931", "兰州"},
            {"0951", "银川"}, {"0971", "西宁"}, {"0991", "乌鲁木齐"},
    };

    private ResourceInitializer(Context context) {
        super(context, "phone_loc.db", null, 1);
    }

    public static synchronized ResourceInitializer getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceInitializer(context);
        }
        return instance;
    }

    /**
     * Opens the database once, so it is created and filled before the first contact is read.
     */
    public static void init(Context context) {
        try {
            getInstance(context).getReadableDatabase();
        } catch (Exception e) {
            AILog.e(TAG, "init failed: " + e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE area_code (code TEXT PRIMARY KEY, location TEXT)");
        ContentValues values = new ContentValues();
        for (String[] row : AREA_CODES) {
            values.put("code", row[0]);
            values.put("location", row[1]);
            db.insert("area_code", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A number starting with 0 gets the location of its 3- or 4-digit area code ("01012345678" is
     * 北京); every number of 3 digits or more gets the operator of its prefix. A location not found
     * keeps the one the number had.
     */
    public void insert(ContactInfo.PhoneInfo phoneInfo) {
        String number = phoneInfo.getNumber();
        if (number == null || number.length() < 3) {
            return;
        }
        phoneInfo.updateLocation(number.startsWith("0") ? findLocation(number) : null);
    }

    private String findLocation(String number) {
        Cursor cursor = null;
        try {
            String code3 = number.substring(0, 3);
            String code4 = number.length() >= 4 ? number.substring(0, 4) : code3;
            cursor = getReadableDatabase().query("area_code", new String[]{"code", "location"},
                    "code=? OR code=?", new String[]{code3, code4}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(1);
            }
        } catch (Exception e) {
            AILog.e(TAG, "findLocation failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
