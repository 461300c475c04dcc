/*
 * Shared helpers for POI query providers: keyword normalization before a search, and
 * post-processing of results by joining nested place names and merging several result lists. The
 * methods keep no state and do not call one another.
 */
package com.dorbevan.ailbs.query.poi;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.NumberFormatCNUtils;
import com.dorbevan.ailbs.base.AbstractQuery;
import com.dorbevan.ailbs.base.QueryResult;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.result.PoiInfoList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * describe: POI查询基础类
 */
public abstract class PoiQueryBase extends AbstractQuery {

    /**
     * 标准化关键字
     */
    protected String normalizeKeyword(String keyword) {
        String output = keyword;

        // Null is returned unchanged.
        if (keyword == null) {
            return keyword;
        }
        //转大写
        output = keyword.toUpperCase(Locale.US);
        //只保留汉字、字母、数字和括号
        output = output.replaceAll("[^\u4e00-\u9fa5A-Z0-9\\(\\)]|_", "");
        //转阿拉伯数字为汉字
        String cleaned = output;
        // Each digit run goes through Integer.valueOf, so a run beyond int range is left as
        // digits. Runs are replaced in order of appearance, each at its first
        // occurrence in the current output.
        Pattern p = Pattern.compile("[0-9]+");
        // Matches run over cleaned, a snapshot taken before any replacement, so match offsets
        // refer to the text before numbers were converted.
        Matcher m = p.matcher(cleaned.toString());
        while (m.find()) {
            String num_keyword;
            try {
                num_keyword = NumberFormatCNUtils.numberProcess(Integer.valueOf(m.group()));
            } catch (NumberFormatException e) {
                continue;
            }
            output = output.replaceFirst(cleaned.substring(m.start(), m.end()), num_keyword);
        }

        return output;
    }

    /**
     * 拼接有层次关系的字符
     *
     * @param name1 外层
     * @param name2 内层中间环节
     * @param name3 内层末端
     * @return new name3
     */
    protected String joinWithDash(String name1, String name2, String name3) {
        String name = name3;
        // Example: ("City", "District", "Mall") gives "District-Mall". A middle name that is empty
        // or equals either neighbour yields name3 alone.
        if (!TextUtils.isEmpty(name2) && !TextUtils.equals(name1, name2) && !TextUtils.equals(name3, name2)) {
            name = name2 + "-" + name3;
        }

        return name;
    }

    /**
     * 合并查询结果并去重
     *
     * @param results 结果集合
     * @return 合并后的结果
     */
    protected PoiInfoList mergeResults(List<QueryResult> results) {
        // Null results produce a PoiInfoList built from a null list; an empty results list
        // produces an empty one.
        List<PoiInfo> poiInfos = null;
        if (results != null) {
            poiInfos = new ArrayList<>();

            // Round-robin merge: round i takes the i-th POI from each list in turn and skips
            // duplicates by equals. Example: [A,B], [A,C] and [D] merge to A, D, B, C.
            boolean goon = results.size() > 0;
            int maxIndex = 0;
            int i = 0;
            while (goon) {
                for (int j = 0; j < results.size(); j++) {
                    // Each entry must be a PoiInfoList, or the cast throws ClassCastException.
                    PoiInfoList poiResult = (PoiInfoList) results.get(j);

                    List<PoiInfo> pois = poiResult.getPois();
                    maxIndex = Math.max(maxIndex, pois.size());
                    if (pois.size() > i) {
                        PoiInfo poiInfo = pois.get(i);
                        // 去重
                        if (!poiInfos.contains(poiInfo)) {
                            // The cap is checked before adding, so at most 11 POIs are kept. Once
                            // the list is full, each round breaks on its first new POI.
                            if (poiInfos.size() > 10) {
                                break;
                            }
                            poiInfos.add(poiInfo);
                        }
                    } else if (j == results.size() - 1 && maxIndex == i) {
                        goon = false;
                        break;
                    }
                }
                i++;
            }
        }
        AILog.d("AIQuery", "merge Result, after: " + poiInfos);
        PoiInfoList poiResult = new PoiInfoList();

        poiResult.addPois(poiInfos);
        return poiResult;
    }
}
