/*
 * Holds a keyword search: a "|"-separated keyword list, an optional city and paging fixed at page
 * 0 with 10 items. PagedQuery works through the keywords one at a time via args. toString renders
 * the fields as JSON, writing "null" for an empty keyword or city.
 */
package com.dorbevan.ailbs.query2;

import android.text.TextUtils;

import com.dorbevan.ailbs.base.PagedQuery;

import org.json.JSONException;
import org.json.JSONObject;

public class KeywordQuery extends PagedQuery<String> {

    private String keyword;
    private String city;
    private int pageNum = 0;
    private int pageCapacity = 10;

    @Override
    public String[] args() {
        // Splits on every call, so the keyword must be set before nextItem or hasMore runs;
        // "cafe|tea" yields two items.
        return splitKeyword();
    }

    public KeywordQuery setKeyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    public KeywordQuery setCity(String city) {
        this.city = city;
        return this;
    }

    public String getKeyword() {
        return keyword;
    }

    @Override
    public String getCity() {
        return city;
    }

    public int getPageNum() {
        return pageNum;
    }

    public int getPageCapacity() {
        return pageCapacity;
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            if (TextUtils.isEmpty(keyword)) {
                object.put("keyword", "null");
            } else {
                object.put("keyword", keyword);
            }
            if (TextUtils.isEmpty(city)) {
                object.put("city", "null");
            } else {
                object.put("city", city);
            }
            object.put("pagenum", pageNum);
            object.put("pagecapacity", pageCapacity);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    /**
     * 关键词分隔符"|"
     */
    public String[] splitKeyword() {
        // The pipe is escaped because split takes a regular expression. Trailing empty pieces are
        // dropped, so "a|b|" gives two items.
        return getKeyword().split("\\|");
    }

}
