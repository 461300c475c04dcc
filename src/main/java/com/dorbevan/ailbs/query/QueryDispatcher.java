/*
 * Routes a POI query option to a provider-backed query and returns the handle for cancelling it.
 * createQuery picks the keyword or nearby path by the option's runtime type. Both paths get a
 * provider from getProvider and start the query with the caller's callback. Every method is static
 * synchronized, so calls serialize on the class lock.
 */
package com.dorbevan.ailbs.query;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.amap.AmapPoiQuery;
import com.dorbevan.ailbs.base.AbstractQuery;
import com.dorbevan.ailbs.base.Cancelable;
import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QuerySource;
import com.dorbevan.ailbs.base.callback.ResultCallback;
import com.dorbevan.ailbs.query2.KeywordQuery;
import com.dorbevan.ailbs.query2.NearbyQuery;
import com.dorbevan.carrobot.sds.SdsSampleMessages;

/**
 * describe: 分发查询类
 */
public class QueryDispatcher {
    /**
     * 创建poi查询实例
     */
    public static synchronized Cancelable createQuery(QueryOption queryOption, ResultCallback callback, QuerySource source) {
        Cancelable cancelable = null;

        // An option that is neither KeywordQuery nor NearbyQuery, null included, falls through and
        // returns null without reaching a provider or the callback.
        if (queryOption instanceof KeywordQuery) {
            cancelable = createKeywordsQuery((KeywordQuery) queryOption, callback, source);
        } else if (queryOption instanceof NearbyQuery) {
            cancelable = createNearbyQuery((NearbyQuery) queryOption, callback, source);
        }

        return cancelable;
    }

    /**
     * 关键字查询接口
     *
     * @param callback     查询回调
     * @return 取消接口
     */
    public static synchronized Cancelable createKeywordsQuery(KeywordQuery keywordQuery, ResultCallback callback, QuerySource source) {
        Cancelable cancelable = null;
        // getProvider throws IllegalArgumentException for any source other than AMAP, null
        // included, and that exception propagates out of this method.
        AbstractQuery query = getProvider(source);
        if (query != null) {
            cancelable = query.startQuery(keywordQuery, callback, null);
        } else {
            SdsSampleMessages.sendDefaultResult();
            AILog.d("AIQuery", "poiQuery keywordsQuery object is null.", LogLevel.RELEASE);
        }

        return cancelable;
    }

    /**
     * 周边查询接口
     *
     * @param callback    查询回调
     * @return 取消接口
     */
    public static synchronized Cancelable createNearbyQuery(NearbyQuery nearbyQuery, ResultCallback callback, QuerySource source) {
        Cancelable cancelable = null;
        AbstractQuery query = getProvider(source);
        if (query != null) {
            cancelable = query.startQuery(nearbyQuery, callback, null);
        } else {
            SdsSampleMessages.sendDefaultResult();
            AILog.d("AIQuery", "poiQuery nearbyQuery object is null.", LogLevel.RELEASE);
        }

        return cancelable;
    }

    /**
     * Builds a fresh AmapPoiQuery on every call, so no provider is shared between queries.
     */
    private static synchronized AbstractQuery getProvider(QuerySource source) {
        if (source != QuerySource.AMAP) {
            throw new IllegalArgumentException("illegal query source");
        }
        return new AmapPoiQuery();
    }
}
