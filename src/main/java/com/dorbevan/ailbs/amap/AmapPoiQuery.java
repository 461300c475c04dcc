/*
 * Runs POI searches through the AMap search SDK for keyword and nearby options, working through
 * the option's "|"-separated keywords one at a time. startQuery picks the search type, and each
 * search arms a single-try timeout through AbstractQuery before firing an asynchronous request.
 * The SDK callback hands off to onResultFound or onNoResult. Both call startQuery again while the
 * option has keywords left, carrying earlier keywords' found lists in pcResults, and report to the
 * listener only after the last keyword. The shared finished flag marks a search as settled, so a
 * response that arrives while it is set is dropped.
 */
package com.dorbevan.ailbs.amap;

import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.LbsManager;
import com.dorbevan.ailbs.base.Cancelable;
import com.dorbevan.ailbs.base.PagedQuery;
import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QueryResult;
import com.dorbevan.ailbs.base.callback.ResultCallback;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.query.poi.PoiQueryBase;
import com.dorbevan.ailbs.query2.KeywordQuery;
import com.dorbevan.ailbs.query2.NearbyQuery;
import com.dorbevan.ailbs.result.PoiInfoList;

import java.util.ArrayList;
import java.util.List;

public class AmapPoiQuery extends PoiQueryBase {

    /**
     * The request object of the most recent keyword search; the callback compares against it so
     * that a response to an earlier keyword is dropped once a newer search has started.
     */
    private PoiSearch.Query currentKeywordQuery;

    @Override
    public Cancelable startQuery(final QueryOption query, final ResultCallback listener, final List<QueryResult> pcResults) {
        // Reopens the shared flag: onNoResult and onResultFound re-enter here for the next
        // keyword, so each keyword search starts unsettled.
        finished = false;

        if (query instanceof KeywordQuery) {
            AILog.d("AIQuery", "amap poi query");
            searchKeyword((KeywordQuery)query, listener, pcResults);
        } else if (query instanceof NearbyQuery) {
            AILog.d("AIQuery", "amap nearby query");
            searchNearby((NearbyQuery)query, listener, pcResults);
        } else {
            // Only KeywordQuery and NearbyQuery are handled; any other option type throws before a
            // timer or request starts.
            throw new IllegalArgumentException("error query option");
        }

        // The same instance serves every keyword in the chain, so cancelling it stops whichever
        // search is running.
        return this;
    }

    @Override
    public void cancel() {
        AILog.d("AIQuery", "amap query cancel");
        // Stopping the timer prevents a later onTimeout, and setting finished makes a response
        // still in flight return early.
        cancelTimer();
        finished = true;
    }

    @Override
    public void onTimeout(final QueryOption query, final ResultCallback listener, final List<QueryResult> pcResults) {
        AILog.d("AIQuery", "amap query timeout");

        // Settles the search so its late response is dropped, then treats the timeout as an empty
        // result with code 1000. With keywords left, this moves on to the next one; otherwise it
        // reports merged earlier results or a failure.
        finished = true;
        onNoResult((PagedQuery)query, 1000, listener, pcResults);
    }

    private void searchKeyword(final KeywordQuery query, final ResultCallback listener, final List<QueryResult> pcResults) {
        // nextItem advances the option's cursor, so each call searches the next keyword; the empty
        // second argument passes no category.
        final PoiSearch.Query amapQuery = new PoiSearch.Query(query.nextItem(), "", query.getCity());
        // Recorded before the request is sent, so the callback can tell whether it belongs to the
        // newest keyword search.
        currentKeywordQuery = amapQuery;
        // KeywordQuery has no setters for paging, so every search asks for page 0 with 10 items.
        amapQuery.setPageSize(query.getPageCapacity());
        amapQuery.setPageNum(query.getPageNum());

        final PoiSearch poiSearch = new PoiSearch(LbsManager.getInstance().getContext(), amapQuery);

        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int code) {
                // A response to an earlier keyword's search is ignored without touching the timer.
                if (amapQuery != currentKeywordQuery) {
                    return;
                }
                // A response to the current search, even one that is later ignored, stops the timer.
                cancelTimer();
                // A timeout or cancel has already settled this search, so its response is ignored.
                if (finished) {
                    return;
                }
                // Settles the search before handling, so a second delivery for it is ignored.
                finished = true;

                // Only code 1000 counts as success; any other code falls through to onNoResult,
                // which passes that code on.
                if (code == 1000) {
                    if (poiResult != null && poiResult.getQuery() != null) {
                        if (poiResult.getQuery().equals(amapQuery)) {
                            List<PoiItem> pois = poiResult.getPois();
                            // An empty or missing POI list is handled like a failure and reaches
                            // onNoResult with code 1000.
                            if (pois != null && pois.size() > 0) {
                                AILog.d("AIQuery", "handle result");
                                onResultFound(query, poiResult, listener, pcResults);
                                return;
                            } else {
                                AILog.d("AIQuery", "poi list is null");
                            }
                        } else {
                            //不是本次查询的结果, 忽略
                            return;
                        }
                    } else {
                        AILog.d("AIQuery", "poi result is null");
                    }
                } else {
                    AILog.d("AIQuery", "errcode = "+code);
                }
                // Reached for an error code, a missing result or an empty list; onNoResult decides
                // between trying the next keyword and reporting failure.
                onNoResult(query, code, listener, pcResults);
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {
            }
        });

        // Arms a 20000 ms timeout with maxTries 1, so on expiry TimeoutTask calls onTimeout rather
        // than retrying. The timer starts before the request, so the response's cancelTimer finds
        // it armed.
        startTimer(query, listener, pcResults, 1);//设置超时
        poiSearch.searchPOIAsyn();
    }

    /**
     * Same flow as searchKeyword, but it limits the search to a circle around the option's
     * location and keeps no current-request field.
     */
    private void searchNearby(final NearbyQuery query, final ResultCallback listener, final List<QueryResult> pcResults) {
        final PoiSearch.Query amapQuery = new PoiSearch.Query(query.nextItem(), "", query.getCity());
        amapQuery.setPageSize(query.getPageCapacity());
        amapQuery.setPageNum(query.getPageNum());

        final PoiSearch poiSearch = new PoiSearch(LbsManager.getInstance().getContext(), amapQuery);
        // The circle is centred on the option's location with its radius, 50000 by default; the
        // location must be set, since its coordinates are read here.
        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(query.getLocation().getLatitude(), query.getLocation().getLongitude()), query.getRadius()));

        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int code) {
                cancelTimer();
                if (finished) {
                    return;
                }
                finished = true;

                if (code == 1000) {
                    if (poiResult != null && poiResult.getQuery() != null) {
                        if (poiResult.getQuery().equals(amapQuery)) {
                            List<PoiItem> pois = poiResult.getPois();
                            if (pois != null && pois.size() > 0) {
                                AILog.d("AIQuery", "handle result");
                                onResultFound(query, poiResult, listener, pcResults);
                                return;
                            } else {
                                AILog.d("AIQuery", "poi list is null");
                            }
                        } else {
                            //不是本次查询的结果, 忽略
                            return;
                        }
                    } else {
                        AILog.d("AIQuery", "poi result is null");
                    }
                } else {
                    AILog.d("AIQuery", "errcode = "+code);
                }
                onNoResult(query, code, listener, pcResults);
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {
            }
        });

        startTimer(query, listener, pcResults, 1);//设置超时
        poiSearch.searchPOIAsyn();
    }

    /**
     * 回调处理查询无结果
     */
    private void onNoResult(final PagedQuery query, final int resultCode, final ResultCallback listener, final List<QueryResult> pcResults) {
        // Example with keyword "a|b|c": "a" finds POIs and "b" is empty, so the chain moves on to
        // "c". If "c" is also empty, pcResults holds only a's list, and the merged list is
        // reported as success if it has any POI. If no keyword found anything, the listener gets
        // failure code 31.
        AILog.d("AIQuery", "amap no result");
        if (!query.hasMore()) {//没有更多
            AILog.d("AIQuery", "no more query");
            // pcResults exists only once an earlier keyword found results, so a non-empty list
            // means this last keyword is not the only source.
            if (pcResults != null && pcResults.size() != 0) {//有联合查询
                PoiInfoList results = mergeResults(pcResults);

                if (results != null && results.getCount() != 0) {
                    AILog.d("AIQuery", "has merge back success");
                    listener.onSuccess(query, results);
                } else {
                    //回调失败
                    AILog.d("AIQuery", "merge result is null back error");
                    // Failure code 31 with no reason text when merging yields no POI.
                    listener.onFailure(query, 31, String.format("查询失败,%s", ""));
                }
            } else {//非联合查询
                if (listener != null) {
                    AILog.d("AIQuery", "no result back error");
                    // With no earlier results, the message carries this search's code, for example
                    // 1000 after a timeout or an empty list.
                    listener.onFailure(query, 31, String.format("查询失败,%s", resultCode+""));
                }
            }
        } else {
            // The option still has keywords, so re-entering startQuery pulls the next one and
            // keeps the same pcResults.
            AILog.d("AIQuery", "got more query");
            //位于中间的结果无结果时, 尝试结果集中的下一个关键词
            startQuery(query, listener, pcResults);
        }
    }

    /**
     * 处理查询获得结果
     */
    private void onResultFound(final PagedQuery query, final PoiResult poiResult, final ResultCallback listener, List<QueryResult> pcResults) {
        // Converts this keyword's POIs into a PoiInfoList. On the last keyword it reports them,
        // merged with earlier lists when pcResults exists; otherwise it stores them and searches
        // the next keyword.
        AILog.d("AIQuery", "amap has result");
        ArrayList<PoiItem> pois = poiResult.getPois();
        List<PoiInfo> infos = convertPois(query.getCity(), pois);
        PoiInfoList results = new PoiInfoList();
        results.addPois(infos);

        if (!query.hasMore()) {//没有更多查询
            if (listener != null) {
                // pcResults is null when no earlier keyword found anything, so on the last keyword
                // this list alone is reported.
                if (pcResults == null) {//单一查询
                    listener.onSuccess(query, results);
                } else {//联合查询
                    pcResults.add(results);//将当前结果加入到结果集中
                    results = mergeResults(pcResults);
                    if (results != null && results.getCount() != 0) {
                        listener.onSuccess(query, results);
                    } else {
                        //回调失败
                        listener.onFailure(query, 31, String.format("查询失败,%s", ""));
                    }
                }
            }
        } else {//当前还有更多, 尝试下一次查询
            //结果集, 用于结果合并
            if (pcResults == null) {
                // The list is created by the first keyword that finds results and is passed to
                // every later search.
                pcResults = new ArrayList<>();
                pcResults.add(results);
            } else {
                pcResults.add(results);
            }
            // Re-enters with the next keyword; the collected lists are merged only after the last
            // one.
            startQuery(query, listener, pcResults);
        }
    }

    /**
     * Skips POIs with an empty title, a title of "[]" or no coordinates, so the output can be
     * shorter than the input or empty. The name joins the query city, the POI's city and the
     * title, and the processed name is derived from that joined name.
     */
    private List<PoiInfo> convertPois(String queryCity, List<PoiItem> pois) {
        List<PoiInfo> results = new ArrayList<>();
        if (pois != null) {
            for (PoiItem poi : pois) {
                String title = poi.getTitle();
                String snippet = poi.getSnippet();
                if (TextUtils.isEmpty(title) || TextUtils.equals("[]", title)) {
                    continue;
                }
                LatLonPoint location = poi.getLatLonPoint();
                if (location == null) {
                    continue;
                }

                PoiInfo info = new PoiInfo();
                String name = joinWithDash(queryCity, poi.getCityName(), title);
                info.setName(name);
                info.setProcessedName(normalizeKeyword(name));
                info.setAddress(snippet);
                info.setCityName(poi.getCityName());
                info.setLatitude(location.getLatitude());
                info.setLongitude(location.getLongitude());
                results.add(info);
            }
        }

        return results;
    }
}
