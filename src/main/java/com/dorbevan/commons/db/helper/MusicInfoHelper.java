/*
 * Process-wide singleton that reads and writes music rows through the MusicInfoDao of DaoManager's
 * shared session. Rows are grouped by the channelName column: callers insert a batch, list one
 * channel ordered by orderInList, or delete a channel, while updateOrder copies a selected flag
 * onto rows matched by songName and artist.
 */
package com.dorbevan.commons.db.helper;

import android.content.Context;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.commons.db.DaoSession;
import com.dorbevan.commons.db.MusicInfoDao;
import com.dorbevan.commons.db.entity.MusicInfo;

import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

public class MusicInfoHelper {

    private static MusicInfoHelper instance;
    private MusicInfoDao musicInfoDao;

    private MusicInfoHelper(Context context) {
        // The application context keeps the singleton from holding on to whichever context first
        // asked for it.
        DaoSession daoSession = DaoManager.getDaoSession(context.getApplicationContext());
        this.musicInfoDao = daoSession.getMusicInfoDao();
    }

    public static synchronized MusicInfoHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MusicInfoHelper(context);
        }
        return instance;
    }

    public List<MusicInfo> queryMusicInfos(String channelName) {
        return musicInfoDao.queryBuilder()
                .where(MusicInfoDao.Properties.channelName.eq(channelName))
                .orderAsc(MusicInfoDao.Properties.orderInList).build().list();
    }

    public void insertMusicInfos(List<MusicInfo> musicInfos) {
        // insertInTx writes the whole list inside one transaction rather than one per row.
        musicInfoDao.insertInTx(musicInfos);
    }

    public void updateOrder(MusicInfo musicInfo) {
        // songName is compared with the argument's owner and artist with its category; a row must
        // match both.
        WhereCondition andCondition = musicInfoDao.queryBuilder().and(MusicInfoDao.Properties.songName.eq(musicInfo
                .getOwner()), MusicInfoDao.Properties.artist.eq(musicInfo.getCategory()));
        List<MusicInfo> list = musicInfoDao.queryBuilder().where(andCondition).build().list();
        if (list == null || list.size() == 0)
            return;
        for (MusicInfo info : list) {
            AILog.i("MusicnfoDataHelper", "order:" + info.getOrder());
            info.setSelected(musicInfo.getSelected());
            musicInfoDao.update(info);
        }
    }

    public void deleteMusicInfos(String channelName) {
        musicInfoDao.queryBuilder().where(MusicInfoDao.Properties.channelName.eq(channelName))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }
}
