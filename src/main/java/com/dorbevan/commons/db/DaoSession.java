/*
 * Builds one greenDAO session over an open SQLiteDatabase that owns a DAO for navigation history,
 * WxResId and music info entities. The constructor clones each DAO's config from the supplied map,
 * sets the requested identity scope on the clone, builds the DAO on it and registers it under its
 * entity class. The getters then return those same instances for the life of the session.
 */
package com.dorbevan.commons.db;

import android.database.sqlite.SQLiteDatabase;

import com.dorbevan.commons.db.entity.MusicInfo;
import com.dorbevan.commons.db.entity.NaviHistory;
import com.dorbevan.commons.db.entity.WxResId;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig naviHistoryDaoConfig;
    private final DaoConfig wxResIdDaoConfig;
    private final DaoConfig musicInfoDaoConfig;

    private final NaviHistoryDao naviHistoryDao;
    private final WxResIDDao wxResIdDao;
    private final MusicInfoDao musicInfoDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map needs an entry for each DAO class, or clone is called on null; the clone keeps
        // the identity scope set on the next line out of the shared map entry.
        naviHistoryDaoConfig = daoConfigMap.get(NaviHistoryDao.class).clone();
        naviHistoryDaoConfig.initIdentityScope(type);

        wxResIdDaoConfig = daoConfigMap.get(WxResIDDao.class).clone();
        wxResIdDaoConfig.initIdentityScope(type);

        musicInfoDaoConfig = daoConfigMap.get(MusicInfoDao.class).clone();
        musicInfoDaoConfig.initIdentityScope(type);

        naviHistoryDao = new NaviHistoryDao(naviHistoryDaoConfig, this);
        wxResIdDao = new WxResIDDao(wxResIdDaoConfig, this);
        musicInfoDao = new MusicInfoDao(musicInfoDaoConfig, this);

        // Registering by entity class lets the base session's generic entity methods find each
        // DAO.
        registerDao(NaviHistory.class, naviHistoryDao);
        registerDao(WxResId.class, wxResIdDao);
        registerDao(MusicInfo.class, musicInfoDao);
    }

    public NaviHistoryDao getNaviHistoryDao() {
        return naviHistoryDao;
    }

    public WxResIDDao getWxResIdDao() {
        return wxResIdDao;
    }

    public MusicInfoDao getMusicInfoDao() {
        return musicInfoDao;
    }

}
