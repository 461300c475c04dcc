/*
 * Keeps a short navigation history through the NaviHistoryDao of DaoManager's shared session.
 * saveHistory removes an earlier entry for the same nameAddress, trims the table when it holds
 * exactly six rows, then inserts the new entry; queryHistories lists rows highest id first.
 */
package com.dorbevan.commons.db.helper;

import android.content.Context;

import com.dorbevan.commons.db.DaoSession;
import com.dorbevan.commons.db.NaviHistoryDao;
import com.dorbevan.commons.db.entity.NaviHistory;

import java.util.List;

public class NaviHistoryHelper {

    private static NaviHistoryHelper instance;

    private NaviHistoryDao naviHistoryDao;

    private NaviHistoryHelper(Context context) {
        DaoSession daoSession = DaoManager.getDaoSession(context.getApplicationContext());
        this.naviHistoryDao = daoSession.getNaviHistoryDao();
    }

    public static synchronized NaviHistoryHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NaviHistoryHelper(context);
        }
        return instance;
    }

    public void saveHistory(String nameAddress, String poi) {
        NaviHistory naviHistory = new NaviHistory();
        naviHistory.setDestination(nameAddress);
        naviHistory.setName(poi);
        //判断是否已经存在，若存在则先删除
        List<NaviHistory> naviHistories = naviHistoryDao.queryBuilder()
                .where(NaviHistoryDao.Properties.nameAddress.eq(nameAddress)).build().list();
        if (naviHistories != null && naviHistories.size() > 0) {
            naviHistoryDao.delete(naviHistories.get(0));
        }
        naviHistories = queryHistories();
        // Example: six stored rows, none for "A": saving "A" deletes the rows for the destination
        // of the first row of an unordered query and inserts "A", leaving six when that
        // destination had one row. If "A" was stored, its row is deleted first, five remain and no
        // trim runs.
        if (naviHistories != null && naviHistories.size() == 6) {
            List<NaviHistory> list = naviHistoryDao.queryBuilder().list();
            deleteHistory(list.get(0).getDestination());
        }
        naviHistoryDao.insert(naviHistory);
    }

    public void deleteHistory(String nameAddress) {
        naviHistoryDao.queryBuilder()
                .where(NaviHistoryDao.Properties.nameAddress.eq(nameAddress)).buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    public List<NaviHistory> queryHistories() {
        return naviHistoryDao.queryBuilder().orderDesc(NaviHistoryDao.Properties.id).list();
    }

}
