/*
 * Singleton that stores and lists WxResId rows through the WxResIDDao of DaoManager's shared
 * session.
 */
package com.dorbevan.commons.db.helper;

import android.content.Context;

import com.dorbevan.commons.db.DaoSession;
import com.dorbevan.commons.db.WxResIDDao;
import com.dorbevan.commons.db.entity.WxResId;

import java.util.List;

public class WxResIdHelper {

    private static WxResIdHelper instance;

    private WxResIDDao wxResIdDao;

    private WxResIdHelper(Context context) {
        DaoSession daoSession = DaoManager.getDaoSession(context.getApplicationContext());
        this.wxResIdDao = daoSession.getWxResIdDao();
    }

    public static synchronized WxResIdHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WxResIdHelper(context);
        }
        return instance;
    }

    public void saveWxResId(long resId, String name) {
        WxResId wxResId = new WxResId();
        wxResId.setName(name);
        wxResId.setResId(resId);
        // Each call inserts a new row with the id left unset; an existing resId or name is not
        // checked, so repeated calls add duplicate rows.
        wxResIdDao.insert(wxResId);
    }

    public List<WxResId> queryWxResIds() {
        // Returns every row; the query sets no order.
        return wxResIdDao.queryBuilder().list();
    }

}
