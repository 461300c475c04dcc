/*
 * Holds a parsed JSON document whose "market" array lists resource entries, and keeps a parallel
 * list of ResourceItem objects built from those entries. The constructor parses the text once.
 * addItem and removeItem change the JSON array and the item list together, so index i names the
 * same entry in both. The set methods write only into the JSON entry at an index, so the matching
 * ResourceItem keeps its old value until the text is parsed again. toString returns the JSON text
 * for saving.
 */
package com.dorbevan.carrobot.operation;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint API-level check for the whole class; JSONArray.remove, used by removeItem, was
 * added in API level 19.
 */
@SuppressLint("NewApi")
public class OperationConf {
    /**
     * Root object built from the constructor text; it stays null when that text is empty or fails
     * to parse.
     */
    private JSONObject json;
    /**
     * One item per "market" entry, in array order, so its indices match the JSON array.
     */
    private List<ResourceItem> items = new ArrayList<>();

    public OperationConf(String jsonStr) {
        parse(jsonStr);
    }

    /**
     * Stores the count as a string, which parseItem reads back with Integer.valueOf; for example 3
     * is stored as "3".
     */
    public void setShowCount(int index, int showCount) {
        putString(index, "showCount", "" + showCount);
    }

    public void setImgDone(int index, boolean done) {
        putBoolean(index, "imgDone", done);
    }

    public void setAudioDone(int index, boolean done) {
        putBoolean(index, "audioDone", done);
    }

    /**
     * Returns null only when the list is empty; any other out-of-range index throws from List.get.
     */
    public ResourceItem getItem(int index) {
        return items.size() > 0 ? items.get(index) : null;
    }

    /**
     * Returns the live JSON entry, so edits to it change what toString later emits; opt gives null
     * past the end of the array.
     */
    public JSONObject getMarketJson(int index) {
        return (JSONObject) json.optJSONArray("market").opt(index);
    }

    /**
     * Appends to the JSON array first and the item list second, keeping both the same length; a
     * null argument changes nothing.
     */
    public void addItem(JSONObject itemJson) {
        if (itemJson != null) {
            JSONArray array = json.optJSONArray("market");
            try {
                array.put(array.length(), itemJson);
                ResourceItem item = parseItem(itemJson);
                items.add(items.size(), item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the same index from both structures, so every later entry shifts down by one in
     * step.
     */
    public void removeItem(int index) {
        json.optJSONArray("market").remove(index);
        items.remove(index);
    }

    @Override
    public String toString() {
        // Returns an empty string when parsing left json null.
        return null != json ? json.toString() : "";
    }

    public int size() {
        return items.size();
    }

    /**
     * Empty text leaves json null and items empty; clearing items before the loop keeps the list
     * equal to the freshly parsed array.
     */
    private void parse(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                json = new JSONObject(jsonStr);
                items.clear();
                JSONArray array = json.optJSONArray("market");
                // A missing "market" key gives a null array, and the null test ends the loop at
                // once, leaving items empty.
                for (int i = 0; null != array && i < array.length(); i++) {
                    JSONObject itemJson = (JSONObject) array.opt(i);
                    ResourceItem item = parseItem(itemJson);
                    items.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * optString turns missing keys into empty strings, so id, version and the times are never null
     * here. Numeric fields arrive as strings and are converted only when non-empty, otherwise they
     * stay 0.
     */
    private ResourceItem parseItem(JSONObject json) {
        ResourceItem item = new ResourceItem();
        item.setId(json.optString("id"));
        item.setVersion(json.optString("version"));
        item.setStartTime(json.optString("startTime"));
        item.setEndTime(json.optString("endTime"));
        String lastSeconds = json.optString("lastSeconds");
        if (!TextUtils.isEmpty(lastSeconds)) {
            item.setLastSeconds(Integer.valueOf(lastSeconds));
        }
        // The key is all lowercase "showtimes"; the value is the display limit that
        // getOperationRes compares with showCount.
        String showTimes = json.optString("showtimes");
        if (!TextUtils.isEmpty(showTimes)) {
            item.setShowTimes(Integer.valueOf(showTimes));
        }
        // The null fallback makes an absent key yield null, which isEmpty treats like an empty
        // string, so showCount stays 0.
        String showCount = json.optString("showCount", null);
        if (!TextUtils.isEmpty(showCount)) {
            item.setShowCount(Integer.valueOf(showCount));
        }
        // Download flags default to false when absent, so a fresh entry counts as not yet
        // downloaded.
        item.setImgDone(json.optBoolean("imgDone", false));
        item.setAudioDone(json.optBoolean("audioDone", false));

        // Each "src" element is routed by its "type"; a later element of the same type overwrites
        // an earlier one, and other types are ignored.
        JSONArray srcs = json.optJSONArray("src");
        for (int i = 0; null != srcs && i < srcs.length(); i++) {
            JSONObject srcItem = (JSONObject) srcs.opt(i);
            String srcUrl = srcItem.optString("srcUrl");
            String type = srcItem.optString("type");
            if (TextUtils.equals(type, "image")) {
                item.setImgUrl(srcUrl);
            } else if (TextUtils.equals(type, "audio")) {
                item.setAudioUrl(srcUrl);
            }
        }

        return item;
    }

    /**
     * Changes only the JSON entry; an index past the array end finds no entry, and nothing
     * changes.
     */
    private void putString(int index, String key, String value) {
        JSONObject jsonItem = getMarketJson(index);
        if (null != jsonItem) {
            try {
                if (jsonItem.has(key)) {
                    jsonItem.remove(key);
                }
                jsonItem.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as putString but stores a JSON boolean, which parseItem reads back with
     * optBoolean.
     */
    private void putBoolean(int index, String key, boolean value) {
        JSONObject jsonItem = getMarketJson(index);
        if (null != jsonItem) {
            try {
                if (jsonItem.has(key)) {
                    jsonItem.remove(key);
                }
                jsonItem.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plain value holder for one entry; lastSeconds, showTimes and showCount are 0 and both done
     * flags false when the JSON omits them.
     */
    class ResourceItem {
        private String id;
        private String version;
        private String imgUrl;
        private String audioUrl;
        private String startTime;
        private String endTime;
        private int lastSeconds;
        private int showTimes;
        private int showCount;
        private boolean imgDone;
        private boolean audioDone;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public int getShowCount() {
            return showCount;
        }

        public void setShowCount(int showCount) {
            this.showCount = showCount;
        }

        public int getShowTimes() {
            return showTimes;
        }

        public void setShowTimes(int showTimes) {
            this.showTimes = showTimes;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public boolean isImgDone() {
            return imgDone;
        }

        public void setImgDone(boolean imgDone) {
            this.imgDone = imgDone;
        }

        public String getAudioUrl() {
            return audioUrl;
        }

        public void setAudioUrl(String audioUrl) {
            this.audioUrl = audioUrl;
        }

        public boolean isAudioDone() {
            return audioDone;
        }

        public void setAudioDone(boolean audioDone) {
            this.audioDone = audioDone;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public int getLastSeconds() {
            return lastSeconds;
        }

        public void setLastSeconds(int lastSeconds) {
            this.lastSeconds = lastSeconds;
        }

        @Override
        public String toString() {
            // The log text labels showTimes as showTimeLimit.
            return "imgUrl:" + imgUrl + ", imgDone:" + imgDone + ", audioUrl:" + audioUrl + ", audioDone:" + audioDone
                    + ", showTimeLimit:" + showTimes + ", showCount:" + showCount;
        }
    }
}
