/*
 * Holds one UI action decoded from JSON. fromJson maps the "domain" and "action" strings onto
 * ViewType and ViewAction through their getType lookups, copies the remaining keys as raw values,
 * and logs the result through toString. Each of the three enums pairs a constant with its wire
 * string, and each lookup falls back to a default constant instead of failing. Consumers then turn
 * the stored index string into a list position with resolveIndex, resolveFlatIndex or parseIndex.
 * These three differ in the index forms they accept and in whether counting starts at one.
 */
package com.dorbevan.carrobot.sds.uiaction;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UIAction {
    public enum InputType {
        INPUT_CLICK("INPUT_CLICK"),
        INPUT_VOICE("INPUT_VOICE"),
        INPUT_INVALID("INPUT_INVALID");

        private String mVal = null;

        InputType(String val) {
            mVal = val;
        }

        public String getName() {
            return mVal;
        }

        /**
         * Matches val exactly against each constant's wire string. Unknown or null input returns
         * INPUT_VOICE, not INPUT_INVALID, so a missing value is treated as voice input.
         */
        public static InputType getType(String val) {
            for (InputType type : values()) {
                if (type.getName().equals(val)) {
                    return type;
                }
            }
            return INPUT_VOICE;
        }
    }

    /**
     * <div class="zh-cn">
     * UI视图类型
     * </div>
     *
     * <div class="en">
     * View type
     * </div>
     */
    public enum ViewType {
        /**
         * Wire strings differ from constant names: "DOMAIN_COMMON" resolves to VIEW_COMM and
         * "DOMAIN_WEIXIN" to VIEW_WECHAT. Lookups by wire string must go through getType, because
         * valueOf would throw IllegalArgumentException for these strings.
         */
        VIEW_CALLOUT("DOMAIN_CALLOUT"),
        VIEW_CALLIN("DOMAIN_CALLIN"),
        VIEW_MISSCALL("DOMAIN_MISSCALL"),
        VIEW_SMSOUT("DOMAIN_SMSOUT"),
        VIEW_SMSIN("DOMAIN_SMSIN"),
        VIEW_NAVI("DOMAIN_NAVI"),
        VIEW_MUSIC("DOMAIN_MUSIC"),
        VIEW_FM("DOMAIN_KAOLAFM"),
        VIEW_WECHAT("DOMAIN_WEIXIN"),
        VIEW_COMM("DOMAIN_COMMON"),
        VIEW_SETTING("DOMAIN_SETTING"),
        VIEW_TRAFFIC("DOMAIN_TRAFFIC"),
        VIEW_MIC("DOMAIN_MIC"),
        VIEW_INVALID("DOMAIN_INVALID"),
        VIEW_HELP("DOMAIN_HELP"),
        VIEW_BACK("DOMAIN_BACK");

        private String mVal = null;

        ViewType(String val) {
            mVal = val;
        }

        public String getName() {
            return mVal;
        }

        /**
         * Linear scan over values(). Any string not listed, including what fromJson passes for a
         * missing "domain" key, yields VIEW_INVALID, so the result is never null.
         */
        public static ViewType getType(String val) {
            for (ViewType type : values()) {
                if (type.getName().equals(val)) {
                    return type;
                }
            }
            return VIEW_INVALID;
        }
    }

    /**
     * <div class="zh-cn">
     * UI动作
     * </div>
     *
     * <div class="en">
     * View action
     * </div>
     */
    public enum ViewAction {
        /** <div class="zh-cn">初始</div> */
        VIEW_ACTION_INI("INI"),
        /** <div class="zh-cn">显示列表</div> */
        VIEW_ACTION_DIS("DIS"),
        /** <div class="zh-cn">选择列表项</div> */
        VIEW_ACTION_SEL("SEL"),
        /** <div class="zh-cn">选择列表项</div> */
        VIEW_ACTION_SEL_INDEX("INDEX"),
        /** <div class="zh-cn">拨号</div> */
        VIEW_ACTION_DIAL("DIAL"),
        /** <div class="zh-cn">开始通话</div> */
        VIEW_ACTION_CALL_START("CALL_STARTED"),
        /** <div class="zh-cn">摘机</div> */
        VIEW_ACTION_CALL_OFFHOOK("CALL_OFFHOOK"),
        /** <div class="zh-cn">结束通话</div> */
        VIEW_ACTION_CALL_END("CALL_END"),
        /** <div class="zh-cn">重拨</div> */
        VIEW_ACTION_REDIAL("REDIAL"),
        /** <div class="zh-cn">来电确认</div> */
        VIEW_ACTION_CALLIN_CONFIRM("CONFIRM"),
        /** <div class="zh-cn">正在加载</div> */
        VIEW_ACTION_LOADING("LOADING"),
        /** <div class="zh-cn">倒计时</div> */
        VIEW_ACTION_COUNTDOWN("COUNT_DOWN"),
        /** <div class="zh-cn">呼叫联系人</div> */
        VIEW_ACTION_CALL_DIRECT("CALL_DIRECT"),
        /** <div class="zh-cn">取消本次通话</div> */
        VIEW_ACTION_CALL_CANCEL("CALL_CANCEL"),
        /** <div class="zh-cn">结束通话</div> */
        VIEW_ACTION_CALL_TERMINATE("CALL_TERMINATE"),
        /** <div class="zh-cn">接听</div> */
        VIEW_ACTION_CALLIN_ANSWERING("ANSWERING"),
        /** <div class="zh-cn">拒接来电</div> */
        VIEW_ACTION_CALLIN_REJECT("CALL_REJECT"),
        /** <div class="zh-cn">销毁界面</div> */
        VIEW_ACTION_DIE("DIE"),
        /** <div class="zh-cn">退出当前场景</div> */
        VIEW_ACTION_EXIT("EXIT"),
        /** <div class="zh-cn">文本转语音</div> */
        VIEW_ACTION_TTS("TTS"),
        /** <div class="zh-cn">音量</div> */
        VIEW_ACTION_RMS("RMS"),
        /** <div class="zh-cn">准备接收语音</div> */
        VIEW_ACTION_READY_FOR_SPEECH("READY_FOR_SPEECH"),
        /** <div class="zh-cn">VAD检测认为用户开始说话</div> */
        VIEW_ACTION_VAD_BEGIN_OF_SPEECH("VAD_BEGIN_OF_SPEECH"),
        /** <div class="zh-cn">录音机停止</div> */
        VIEW_ACTION_RECORDER_STOPPED("RECORDER_STOPPED"),
        /** <div class="zh-cn">录音机错误</div> */
        VIEW_ACTION_RECORDER_ERR("RECORDER_ERR"),
        /** <div class="zh-cn">录音机开始录音</div> */
        VIEW_ACTION_RECORDER_REC("RECORDER_REC"),
        VIEW_ACTION_REALBACK_TEMP_RESULT("VIEW_ACTION_REALBACK_TEMP_RESULT"),
        /** <div class="zh-cn">设置常用地址</div> */
        VIEW_ACTION_NAVI_SETCOMMSITE("COMMSITE"),
        /** <div class="zh-cn">导航确认退出</div> */
        VIEW_ACTION_NAVI_EXIT_CONFIRM("NAVI_EXIT_CONFIRM"),
        /** <div class="zh-cn">确认目的地</div> */
        VIEW_ACTION_DESTINATION_CONFIRMED("DESTINATION_CONFIRM"),
        /** <div class="zh-cn">目的地确认完成</div> */
        VIEW_ACTION_DESTINATION_CONFIRM_COMPLETE("DESTINATION_CONFIRM_COMPLETE"),
        /** <div class="zh-cn">导航确认开始</div> */
        VIEW_ACTION_NAVI_START_CONFIRM("NAVI_START_CONFIRM"),
        /** <div class="zh-cn">搜索附近停车场</div> */
        VIEW_ACTION_NAVI_NEARBY_PARK("NAVI_NEARBY_PARK"),
        /** <div class="zh-cn">显示全览</div> */
        VIEW_ACTION_NAVI_SHOW_OVERALL_MAP("NAVI_SHOW_OVERALL_MAP"),
        /** <div class="zh-cn">多路线方案选择</div> */
        VIEW_ACTION_STRATEGY_SELECT("STRATEGY_SELECT"),
        /** <div class="zh-cn">翻页</div> */
        VIEW_ACTION_PAGE("PAGE"),
        /** <div class="zh-cn">播放音乐歌曲</div> */
        VIEW_ACTION_PLAYMUSIC("PLAYMUSIC"),
        /** <div class="zh-cn">播放歌曲</div> */
        VIEW_ACTION_PLAY("PLAY"),
        /** <div class="zh-cn">暂停歌曲</div> */
        VIEW_ACTION_PAUSE("PAUSE"),
        /** <div class="zh-cn">继续播放</div> */
        VIEW_ACTION_RESUME("RESUME"),
        /** <div class="zh-cn">播放相邻歌曲</div> */
        VIEW_ACTION_NEXT("NEXT"),
        /** <div class="zh-cn">设置FM频道</div> */
        VIEW_ACTION_SET_CHANNEL("SET_CHANNEL"),
        /** <div class="zh-cn">切换Fm频道</div> */
        VIEW_ACTION_CHANGE_CHANNEL("CHANGE_CHANNEL"),
        /** <div class="zh-cn">调大音量</div> */
        VIEW_ACTION_VOLUME_UP("VOLUME_UP"),
        /** <div class="zh-cn">调小音量</div> */
        VIEW_ACTION_VOLUME_DOWN("VOLUME_DOWN"),
        /** <div class="zh-cn">主页</div> */
        VIEW_ACTION_MAINPAGE("MAINPAGE"),
        /** <div class="zh-cn">音乐错误页面</div> */
        VIEW_ACTION_ERROR_MUSICPAGE("ERR_MUSICPAGE"),
        /** <div class="zh-cn">导航错误页面</div> */
        VIEW_ACTION_ERROR_NAVIPAGE("ERR_NAVIPAGE"),
        /** <div class="zh-cn">通话错误页面</div> */
        VIEW_ACTION_ERROR_CALLPAGE("ERR_CALLPAGE"),
        /** <div class="zh-cn">微信登录初始化</div> */
        VIEW_ACTION_WX_LOGIN_INI("WX_LOGIN_INI"),
        /** <div class="zh-cn">微信扫码</div> */
        VIEW_ACTION_WX_SCANNED("WX_SCANNED"),
        /** <div class="zh-cn">微信登录完成</div> */
        VIEW_ACTION_WX_LOGIN_DONE("WX_LOGIN_DONE"),
        /** <div class="zh-cn">微信TTS播报</div> */
        VIEW_ACTION_WX_TTS_CONFIRM("WX_TTS_CONFIRM"),
        /** <div class="zh-cn">微信导航</div> */
        VIEW_ACTION_WX_NAVI_CONFIRM("WX_NAVI_CONFIRM"),
        /** <div class="zh-cn">回复消息</div> */
        VIEW_ACTION_WX_REPLY_CONFIRM("WX_REPLY_CONFIRM"),
        /** <div class="zh-cn">忽略播报</div> */
        VIEW_ACTION_WX_TTS_IGNORE("WX_TTS_IGNORE"),
        /** <div class="zh-cn">忽略消息</div> */
        VIEW_ACTION_WX_REPLY_IGNORE("WX_REPLY_IGNORE"),
        /** <div class="zh-cn">不进行导航</div> */
        VIEW_ACTION_WX_NAVI_IGNORE("WX_NAVI_IGNORE"),
        /** <div class="zh-cn">输入消息内容</div> */
        VIEW_ACTION_WX_CONTENT_IN("WX_CONTENT_IN"),
        /** <div class="zh-cn">发送消息</div> */
        VIEW_ACTION_WX_SEND("WX_SEND"),
        /** <div class="zh-cn">选择消息</div> */
        VIEW_ACTION_WX_SEL("WX_ACTION_SEL"),
        /** <div class="zh-cn">读全部消息</div> */
        VIEW_ACTION_NEXT_ALL("WX_ACTION_NEXT_ALL"),
        /** <div class="zh-cn">返回消息首页</div> */
        VIEW_ACTION_NEXT_BACK("WX_ACTION_NEXT_BACK"),
        /** <div class="zh-cn">显示</div> */
        VIEW_ACTION_SHOW("SHOW"),
        /** <div class="zh-cn">微信手动进入对话</div> */
        VIEW_ACTION_WX_INPUT_ORDER("WX_INPUT_ORDER"),
        /** <div class="zh-cn">切换微信通知的联系人</div> */
        VIEW_ACTION_WX_CHAT_CHANGE("WX_CHAT_CHANGE"),
        /** <div class="zh-cn">无效</div> */
        VIEW_ACTION_INVALID("VIEW_ACTION_INVAILD"),
        /** <div class="zh-cn">收藏</div> */
        VIEW_ACTION_MUSIC_FAV("FAVORITE"),
        /** <div class="zh-cn">删除</div> */
        VIEW_ACTION_MUSIC_DEL("REMOVE"),
        /** <div class="zh-cn">开启FM发射</div> */
        VIEW_ACTION_FMTX_ENABLE("FM_TX_ENABLE"),
        /** <div class="zh-cn">关闭FM发射</div> */
        VIEW_ACTION_FMTX_DISABLE("FM_TX_DISABLE"),
        /** <div class="zh-cn">开始FM发射</div> */
        VIEW_ACTION_FMTX_START("FM_TX_START"),
        /** <div class="zh-cn">停止FM发射</div> */
        VIEW_ACTION_FMTX_STOP("FM_TX_STOP"),
        /** <div class="zh-cn">设置频率</div> */
        VIEW_ACTION_FMTX_CONFIRM("FM_TX_CONFIRM"),
        VIEW_ACTION_OPENROAD("OPENROAD"),
        VIEW_ACTION_CLOSEROAD("CLOSEROAD"),
        /** <div class="zh-cn">设置</div> */
        VIEW_ACTION_SET_INI("SETTING"),
        /** <div class="zh-cn">首页提示</div> */
        VIEW_ACTION_TIPS_MAINPAGE("TIPS_MAINPAGE"),
        /** <div class="zh-cn">升级提示</div> */
        VIEW_ACTION_TIPS_UPGRADE("TIPS_UPGRADE"),
        /** <div class="zh-cn">音乐提示</div> */
        VIEW_ACTION_TIPS_MUSICPAGE("TIPS_MUSICPAGE"),
        /** <div class="zh-cn">导航提示</div> */
        VIEW_ACTION_TIPS_NAVIPAGE("TIPS_NAVIPAGE"),
        /** <div class="zh-cn">拨打电话提示</div> */
        VIEW_ACTION_TIPS_CALLOUTPAGE("TIPS_CALLOUTPAGE"),
        /** <div class="zh-cn">未接来电提示</div> */
        VIEW_ACTION_TIPS_MISSCALLPAGE("TIPS_MISSCALLPAGE"),
        /** <div class="zh-cn">导航多结果提示</div> */
        VIEW_ACTION_TIPS_NAVIDLGPAGE("TIPS_NAVIDLGPAGE"),
        /** <div class="zh-cn">微信提示</div> */
        VIEW_ACTION_TIPS_WEIXINPAGE("TIPS_WEIXINPAGE"),
        /** <div class="zh-cn">设置提示</div> */
        VIEW_ACTION_TIPS_SETPAGE("TIPS_SETTINGPAGE"),
        /** <div class="zh-cn">重新计算路线</div> */
        VIEW_ACTION_NAVIING_RECALCULATE("RECALCULATE"),
        /** <div class="zh-cn">快速导航</div> */
        VIEW_ACTION_FASTNAVI("FASTNAVI"),
        /** <div class="zh-cn">推送导航确认</div> */
        VIEW_ACTION_PUSH_NAVI_CONFIRM("PUSH_NAVI_CONFIRM"),
        /** <div class="zh-cn">推送导航忽略</div> */
        VIEW_ACTION_PUSH_NAVI_IGNORE("PUSH_NAVI_IGNORE"),
        /** <div class="zh-cn">地图模式</div> */
        VIEW_ACTION_NAVIMODE_MAP("MAPNAVIMODE"),
        /** <div class="zh-cn">简洁模式</div> */
        VIEW_ACTION_NAVIMODE_EASY("EASYNAVIMODE"),
        /** <div class="zh-cn">恢复正常导航模式</div> */
        VIEW_ACTION_NAVI_RESUME("NAVIRESUME"),
        /** <div class="zh-cn">路况提示</div> */
        VIEW_ACTION_TIPS_TRAFFICPAGE("TIPS_TRAFFICPAGE"),
        /** <div class="zh-cn">路况多结果提示</div> */
        VIEW_ACTION_TIPS_TRAFFICDLGPAGE("TIPS_TRAFFICDLGPAGE"),
        /** <div class="zh-cn">路况播报</div> */
        VIEW_ACTION_TRAFFIC_DIS("TRAFFIC_DIS"),
        /** <div class="zh-cn">车头向上</div> */
        VIEW_ACTION_TRAFFIC_HEADUP("HEADUP"),
        /** <div class="zh-cn">北向上</div> */
        VIEW_ACTION_TRAFFIC_NORTHUP("NORTHUP"),
        /** <div class="zh-cn">放大</div> */
        VIEW_ACTION_TRAFFIC_MAP_PLUS("MAPENLARGE"),
        /** <div class="zh-cn">缩小</div> */
        VIEW_ACTION_TRAFFIC_MAP_MINUS("MAPREDUCE"),
        /** <div class="zh-cn">默认</div> */
        VIEW_ACTION_TRAFFIC_MAP_DEFAULT("MAPDEFAULT"),
        /** <div class="zh-cn">路况退出</div> */
        VIEW_ACTION_TRAFFIC_EXIT_CONFIRM("TRAFFIC_EXIT_CONFIRM"),
        /** <div class="zh-cn">路况搜索</div> */
        VIEW_ACTION_TRAFFIC_SEARCH("TRAFFIC_SEARCH"),
        /** <div class="zh-cn">路况</div> */
        VIEW_ACTION_TRAFFIC("TRAFFIC"),
        /** <div class="zh-cn">ROM</div> */
        VIEW_ACTION_ROM("ROM"),
        /** <div class="zh-cn">历史记录选择</div> */
        VIEW_ACTION_HISTORY_SEL_INDEX("HISTORYINDEX"),
        /** <div class="zh-cn">历史记录分页</div> */
        VIEW_ACTION_HISTROY_PAGE("HISTORYPAGE");

        /**
         * Holds the wire string that getType compares against. Several constants use a short
         * string unrelated to their name, e.g. VIEW_ACTION_SEL_INDEX is "INDEX" and
         * VIEW_ACTION_SET_INI is "SETTING".
         */
        private String mVal = null;

        ViewAction(String val) {
            mVal = val;
        }

        public String getName() {
            return mVal;
        }

        /**
         * Identity comparison. Enum constants are singletons, so this answers the same as == and
         * returns false for null.
         */
        public boolean isEqual(ViewAction viewAction) {
            return this == viewAction;
        }

        /**
         * The first constant in declaration order whose wire string equals val wins. Unmatched or
         * null input yields VIEW_ACTION_INVALID, so callers switching on the result always get a
         * non-null constant.
         */
        public static ViewAction getType(String val) {
            for (ViewAction action : values()) {
                if (action.getName().equals(val)) {
                    return action;
                }
            }
            return VIEW_ACTION_INVALID;
        }
    }

    // UI输入方式，包括点击、语音输入
    InputType inputType = InputType.INPUT_VOICE;

    // the view type
    ViewType viewType;

    // the view action type
    ViewAction viewAction = ViewAction.VIEW_ACTION_INVALID;

    // 数据库数据
    JSONArray dbData;

    // 输出
    Object output;

    // Select target
    String seltgt;

    // select by index
    String index;

    // rmsDb db
    float rmsDb;

    //extra
    JSONObject extra;

    //类型
    String type;

    //翻页
    String page;

    /**
     * A new instance is voice input with an invalid view action and a null view type. fromJson
     * replaces the view type and action but never sets inputType or rmsDb, so those keep
     * INPUT_VOICE and 0 unless their setters are called.
     */
    public UIAction() {

    }

    public ViewType getViewType() {
        return viewType;
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public InputType getInputType() {
        return inputType;
    }

    public void setInputType(InputType inputType) {
        this.inputType = inputType;
    }

    public ViewAction getViewAction() {
        return viewAction;
    }

    public void setViewAction(ViewAction action) {
        this.viewAction = action;
    }

    public JSONArray getDbData() {
        return dbData;
    }

    public void setDbData(JSONArray data) {
        this.dbData = data;
    }

    public Object getOutput() {
        return output;
    }

    public void setOutput(Object output) {
        this.output = output;
    }

    public void setSeltgt(String key) {

        this.seltgt = key;
    }

    /**
     * Converts the index string into a zero-based position in a list of listSize items. It accepts
     * "last", "mid", a relative step "+N" or "-N" applied to currentPage, or a one-based absolute
     * number. A listSize of zero or less turns off wrapping and bounds for the relative forms. A
     * negative currentPage makes both relative forms return -1.
     */
    public int resolveIndex(int listSize, int currentPage) {
        // -1 means no selection. It is returned whenever the form does not apply or the position
        // is out of range.
        int nIsSel = -1;
        if ("last".equals(index)) {
            if (listSize > 0)
                nIsSel = listSize - 1;
            return nIsSel;

        } else if ("mid".equals(index)) {
            if (listSize > 0)
                nIsSel = (listSize + 1) / 2 - 1;
            return nIsSel;
        }
        else if (this.index.matches("\\+[0-9]+")) {
            // +[0-9]+  (+1，...)
            if (currentPage >= 0) {
                // String.matches needs the whole string to fit the pattern, so by this point index
                // is a plus sign followed by digits only. Stripping the plus leaves a parseable
                // number.
                String str = index.replace("+", "");
                str = str.replace(" ", "");
                if (listSize > 0) {
                    // Steps forward from currentPage and wraps past the end. For "+1" with
                    // currentPage 4 and listSize 5, (1+4)%5 = 0, back to the first item. Digit
                    // strings beyond int range make parseInt throw NumberFormatException.
                    nIsSel = (Integer.parseInt(str) + currentPage) % (listSize);
                }else{
                    // With no usable list size the step is not wrapped: "+2" from 3 gives 5.
                    nIsSel = Integer.parseInt(str) + currentPage;
                }
            }

        } else if (this.index.matches("-[0-9]+")) {
            // -[0-9]+ (-1，。。。)
            if (currentPage >= 0) {
                // parseInt keeps the minus sign, so this adds listSize to stay positive before
                // wrapping. For "-1", currentPage 0 and listSize 5: (5+0-1)%5 = 4, the last item.
                // If N exceeds listSize+currentPage the sum is negative, and Java's % keeps the
                // sign. For example, "-7" with page 0 and size 5 gives -2.
                if (listSize > 0)
                    nIsSel = (listSize+currentPage + Integer.parseInt(this.index))
                            % (listSize);
                else
                    nIsSel = Integer.parseInt(this.index)+currentPage;
            }

        } else if (this.index.matches("[0-9]+")) {
            // [0-9]+ (1，2，3...)
            if (listSize == -1 || Integer.parseInt(this.index) - 1 < listSize) {
                // Converts one-based speech numbering to zero-based. "3" becomes 2 when listSize
                // is at least 3 or is -1, which means unbounded. "0" yields -1.
                nIsSel = Integer.parseInt(this.index) - 1;
            }
        }
        // An index matching none of the forms, such as the empty string fromJson stores for a
        // missing key, falls through to -1.
        return nIsSel;
    }

    /**
     * <div class="zh-cn">
     * 返回加载的项的序列
     * </div>
     *
     * <div class="en">
     * Return the sequence number of the loaded item
     * </div>
     */
    public int resolveFlatIndex(int rows, int cols, int itemNum) {
        // Passing -1 as currentPage turns off the relative "+N" and "-N" forms. Only "last", "mid"
        // and absolute numbers produce a position here, bounded by itemNum.
        int col = resolveIndex(itemNum, -1);
        if (col >= 0) {
            // Offsets the position by rows*cols items. With rows 2, cols 4 and index "3" in a
            // four-item list, the result is 2*4 + 2 = 10.
            return rows * cols + col;
        }
        // Also returned when the index names no valid item, so callers must check for a negative
        // value before using the result.
        return -1;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    /**
     * Reads index as a plain integer with no one-based adjustment, so "3" returns 3 here but 2
     * from resolveIndex. Null or empty input returns -1 without parsing.
     */
    public int parseIndex() {
        int pos = -1;
        try {
            if (!TextUtils.isEmpty(index)) {
                pos = Integer.valueOf(index);
            }
        } catch (Exception e) {
            // Non-numeric forms such as "last" or "mid" land here. The exception is printed and
            // the method still returns -1.
            e.printStackTrace();
        }
        return pos;
    }

    public JSONObject getExtra() {
        return extra;
    }

    public void setExtra(JSONObject extra) {
        this.extra = extra;
    }

    public float getRmsDb() {
        return rmsDb;
    }

    public void setRmsDb(float rmsDb) {
        this.rmsDb = rmsDb;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPage(String page) {
        this.page = page;
    }


    public String getPage() {
        return this.page;
    }

    /**
     * Missing string keys become empty strings through optString. Because of this, an absent
     * "domain" or "action" resolves to VIEW_INVALID or VIEW_ACTION_INVALID rather than null.
     */
    public static UIAction fromJson(JSONObject jsonObject) {
        UIAction action = new UIAction();
        String domain = jsonObject.optString("domain");
        String output = jsonObject.optString("output");
        String actionString = jsonObject.optString("action");
        String seltgt = jsonObject.optString("seltgt");
        String index = jsonObject.optString("index");
        String type = jsonObject.optString("type");
        String page = jsonObject.optString("page");
        // optJSONArray and optJSONObject return null when the key is absent or holds another type,
        // so dbData and extra may be null.
        JSONArray dbdata = jsonObject.optJSONArray("dbdata");
        JSONObject extra = jsonObject.optJSONObject("extra");

        action.setViewType(ViewType.getType(domain));
        action.setViewAction(ViewAction.getType(actionString));
        // output is stored as the optString result, so getOutput returns a String here, empty when
        // the key is missing, even though the field is typed Object.
        action.setOutput(output);
        action.setSeltgt(seltgt);
        action.setDbData(dbdata);
        action.setIndex(index);
        action.setExtra(extra);
        action.setType(type);
        action.setPage(page);


        // Logs every parsed action with its full dbData dump, built by toString.
        AILog.d("UIAction", action.toString());

        return action;
    }

    @Override
    public String toString() {
        // Includes domain, action, output, seltgt, index, rmsDb and dbData. inputType, extra, type
        // and page are not printed.
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append("domain:").append(viewType).append(", ");
        sb.append("action:").append(viewAction).append(", ");
        sb.append("output:").append(output).append(", ");
        sb.append("seltgt:").append(seltgt).append(", ");
        sb.append("index:").append(index).append(", ");
        sb.append("rmsDb").append(rmsDb).append(", ");
        sb.append("dbData:");
        if (dbData != null) {
            try {
                // Pretty-prints the array with four-space indentation. If serialization throws,
                // the dbData value is left out and the closing parenthesis is still appended.
                sb.append(dbData.toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sb.append(")");
        return sb.toString();
    }
}
