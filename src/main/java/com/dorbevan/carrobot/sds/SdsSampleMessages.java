/*
 * Builds fixed JSON payloads in the shapes of semantic, speech-recognition and wakeup results and
 * pushes each one into the SdsBrain singleton. Several entry points are used: sendSemanticResult
 * for intent payloads, sendAsrResult for recognizer payloads, sendWakeupResult, sendUiInput for
 * plain text, sendBackPress, sendMessage with a parsed JSONObject, and dispatchMessage with a
 * built SdsMessage. The class holds no fields, so methods can be called in any order, and each
 * makes at most one call on SdsBrain. Only the methods that take a parameter splice text into a
 * payload, and they always pass it through escapeJson first so the concatenated string stays valid
 * JSON.
 */
package com.dorbevan.carrobot.sds;

import com.dorbevan.carrobot.sds.task.SdsMsgId;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Canned semantic and speech recognition results that are fed into {@link SdsBrain}.
 */
public class SdsSampleMessages {
    // Escapes a value for use inside a JSON string literal built by concatenation.
    private static String escapeJson(String value) {
        // JSONObject.quote escapes quotes, backslashes and control characters and wraps the result
        // in double quotes. String.valueOf turns a null argument into the four letters null
        // instead of throwing, so callers without their own null check still build valid JSON.
        String quoted = JSONObject.quote(String.valueOf(value));
        // Dropping the first and last characters removes the wrapping quotes so the caller can
        // place the text inside its own quoted literal. For the input a"b, quote yields "a\"b" and
        // this returns a\"b.
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Sends a navigation-by-name intent in which the dst_name slot and the input text both carry
     * the escaped name, plus a fixed onlypoi slot. The slotcount of 2 matches those two param
     * entries.
     */
    public static void navigateToPoiName(String poiName) {
        // A null or zero-length name sends nothing at all, so no call reaches SdsBrain. A name
        // made only of spaces still passes this check and is sent.
        if (poiName!=null && poiName.length()>0) {
            // The two numbers after the name in the dst_name array are constants; they do not
            // change with the length of the name.
            String semantics = "{\"semantics\":{\"request\":{\"action\":\"navi\",\"domain\":\"navi\",\"param\":{\"dst_name\":[\"" +
                    escapeJson(poiName) + "\",0,2],\"onlypoi\":[\"1\",-1,-1]},\"slotcount\":2}},\"input\":\"" + escapeJson(poiName) + "\"}";
            SdsBrain.getInstance().sendSemanticResult(semantics);
        }
    }

    /**
     * Has the same shape as navigateToPoiName but fills a dst_type slot instead of dst_name, with
     * one slot and no onlypoi entry.
     */
    public static void navigateToPoiType(String poiName) {
        // There is no null or empty check here, so a null argument becomes the text null in both
        // the slot and the input through escapeJson.
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"navi\",\"domain\":\"navi\",\"param\":{\"dst_type\":[\"" +
                escapeJson(poiName) + "\",0,1]},\"slotcount\":1}},\"input\":\"" + escapeJson(poiName) + "\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * Sends a navi-domain command slot together with an __act__ slot of negate. The slotcount of 2
     * counts both entries.
     */
    public static void goBack() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"navi\",\"domain\":\"navi\",\"param\":{\"command\":[\"返回\",0,1],\"__act__\":[\"negate\",-1,-1]},\"slotcount\":2}},\"input\":\"返回\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * Builds a payload character-for-character equal to the one in goBack, so SdsBrain receives
     * the same input from either method.
     */
    public static void goBackCommand() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"navi\",\"domain\":\"navi\",\"param\":{\"command\":[\"返回\",0,1],\"__act__\":[\"negate\",-1,-1]},\"slotcount\":2}},\"input\":\"返回\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * The input key comes first and a space precedes the command key; the slotcount of 1 covers
     * the single command entry.
     */
    public static void thirdPartyCommand() {
        String semantics = "{\"input\":\"第三方\",\"semantics\":{\"request\":{\"param\":{ \"command\":[\"第三方\",0,2]},\"action\":\"navi\",\"domain\":\"navi\",\"slotcount\":1}}}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * Sends the smallest recognizer shape in this class, holding only result.rec with no post,
     * pinyin or confidence fields. The text has no spaces between characters, unlike the longer
     * recognizer payloads further down.
     */
    public static void onBackRecognized() {
        String asrResult = "{\"result\":{\"rec\":\"返回\"}}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    /**
     * Sends exactly the same payload as onBackRecognized.
     */
    public static void onBackRecognizedAgain() {
        String asrResult = "{\"result\":{\"rec\":\"返回\"}}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    /**
     * The series slot value is the digit as a string, "1", not a JSON number. selectSecondSeries
     * and selectThirdSeries change only that digit and the input text.
     */
    public static void selectFirstSeries() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"navi\",\"domain\":\"navi\",\"param\":{\"series\":[\"1\",0,2]},\"slotcount\":1}},\"input\":\"第一个\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    public static void selectSecondSeries() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"navi\",\"domain\":\"navi\",\"param\":{\"series\":[\"2\",0,2]},\"slotcount\":1}},\"input\":\"第二个\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    public static void selectThirdSeries() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"navi\",\"domain\":\"navi\",\"param\":{\"series\":[\"3\",0,2]},\"slotcount\":1}},\"input\":\"第三个\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * Matches the series selectors except that the param key is page. Its input text equals the
     * one in selectFirstSeries, so only the param key tells the two payloads apart.
     */
    public static void selectFirstPage() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"navi\",\"domain\":\"navi\",\"param\":{\"page\":[\"1\",0,2]},\"slotcount\":1}},\"input\":\"第一个\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    public static void selectSecondPage() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"navi\",\"domain\":\"navi\",\"param\":{\"page\":[\"2\",0,2]},\"slotcount\":1}},\"input\":\"第二个\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    public static void selectThirdPage() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"navi\",\"domain\":\"navi\",\"param\":{\"page\":[\"3\",0,2]},\"slotcount\":1}},\"input\":\"第三个\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * The jumpdomain slot names navi alongside the command slot, and the slotcount of 2 counts
     * both entries.
     */
    public static void startNavigation() {
        String semantics = "{\"input\":\"开始导航\",\"semantics\":{\"request\":{\"slotcount\":2,\"domain\":\"navi\",\"action\":\"navi\",\"param\":{\"jumpdomain\":[\"navi\",0,3],\"command\":[\"开始导航\",0,3]}}}}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    public static void showOverview() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"navi\",\"domain\":\"navi\",\"param\":{\"command\":[\"全览图\",0,2]},\"slotcount\":1}},\"input\":\"全览图\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * The command slot text differs from the input text here, so a handler that reads the slot and
     * one that reads input would see different phrases.
     */
    public static void changeDestination() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"navi\",\"domain\":\"navi\",\"param\":{\"command\":[\"重新导航\",0,4]},\"slotcount\":1}},\"input\":\"更换目的地\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    public static void switchRoute() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"navi\",\"domain\":\"navi\",\"param\":{\"command\":[\"切换路线\",0,3]},\"slotcount\":1}},\"input\":\"切换路线\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * Unlike the navi commands above, both action and domain are set to command.
     */
    public static void openTrafficInfo() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"command\",\"domain\":\"command\",\"param\":{\"command\":[\"打开路况\",0,3]},\"slotcount\":1}},\"input\":\"打开路况\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * Uses the same command domain as openTrafficInfo, but lists input first and puts slotcount
     * ahead of domain inside request.
     */
    public static void closeTrafficInfo() {
        String semantics = "{\"input\":\"关闭路况\",\"semantics\":{\"request\":{\"slotcount\":1,\"domain\":\"command\",\"action\":\"command\",\"param\":{\"command\":[\"关闭路况\",0,3]}}}}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    public static void continueNavigation() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"navi\",\"domain\":\"navi\",\"param\":{\"command\":[\"继续导航\",0,3]},\"slotcount\":1}},\"input\":\"继续导航\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * The byname slot holds a named place rather than a search term. Its number pair is 1,1 here,
     * while navigateToCompany uses 1,2.
     */
    public static void navigateHome() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"navi\",\"domain\":\"navi\",\"param\":{\"byname\":[\"家\",1,1]},\"slotcount\":1}},\"input\":\"回家\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    public static void navigateToCompany() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"navi\",\"domain\":\"navi\",\"param\":{\"byname\":[\"公司\",1,2]},\"slotcount\":1}},\"input\":\"去公司\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * Sends a generic navi command by escaping commandText into both the command slot and input,
     * so any phrase can be sent without a dedicated method. A null argument becomes the text null.
     */
    public static void sendNaviCommand(String commandText) {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"navi\",\"domain\":\"navi\",\"param\":{\"command\":[\"" + escapeJson(commandText) +
                "\",0,2]},\"slotcount\":1}},\"input\":\"" + escapeJson(commandText) + "\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }


    /**
     * Carries an __act__ slot of bye alongside the command slot, and the slotcount of 2 counts
     * both.
     */
    public static void exitNavigation() {
        String semantics = "{\"input\":\"退出导航\",\"semantics\":{\"request\":{\"slotcount\":2,\"domain\":\"navi\",\"action\":\"navi\",\"param\":{\"__act__\":[\"bye\",-1,-1],\"command\":[\"退出导航\",0,3]}}}}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * A short recognizer payload that sets post.sem.domain to other. Its rec text has a space
     * between each character.
     */
    public static void onExitTrafficRecognized() {
        String asrResult = "{\"result\":{\"post\":{\"sem\":{\"domain\":\"other\"}},\"rec\":\"退 出 路 况\"}}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    /**
     * Map display commands use road for both action and domain. setNorthUp, restoreDefaultScale,
     * zoomInMap and zoomOutMap share this shape and change only the command text, its end number
     * and the input.
     */
    public static void setVehicleHeadingUp() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"road\",\"domain\":\"road\",\"param\":{\"command\":[\"车头朝上\",0,3]},\"slotcount\":1}},\"input\":\"车头朝上\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    public static void setNorthUp() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"road\",\"domain\":\"road\",\"param\":{\"command\":[\"北朝上\",0,2]},\"slotcount\":1}},\"input\":\"北朝上\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    public static void restoreDefaultScale() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"road\",\"domain\":\"road\",\"param\":{\"command\":[\"恢复默认比例\",0,5]},\"slotcount\":1}},\"input\":\"恢复默认比例\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    public static void zoomInMap() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"road\",\"domain\":\"road\",\"param\":{\"command\":[\"放大地图\",0,3]},\"slotcount\":1}},\"input\":\"放大地图\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    public static void zoomOutMap() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"road\",\"domain\":\"road\",\"param\":{\"command\":[\"缩小地图\",0,3]},\"slotcount\":1}},\"input\":\"缩小地图\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * Pairs a dst_name slot with a road_type slot given as the string "3". It sits in the road
     * domain, not navi, even though it names a destination.
     */
    public static void queryTiananmenCongestion() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"road\",\"domain\":\"road\",\"param\":{\"dst_name\":[\"天安门\",1,3],\"road_type\":[\"3\",-1,-1]},\"slotcount\":3}},\"input\":\"去天安门堵不堵\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * Switches to the domain used by the channel and playback methods below, where action and
     * domain share one value. The command slot text differs from the input here.
     */
    public static void goHomePage() {
        String semantics = "{\"input\":\"回首页\",\"semantics\":{\"request\":{\"slotcount\":1,\"domain\":\"kaolafm\",\"action\":\"kaolafm\",\"param\":{\"command\":[\"主页\",0,2]}}}}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * Channel requests carry four slots: phoneme and pinyin spellings of the name, a fixed channel
     * command and the name itself. The slotcount of 4 matches them.
     */
    public static void playFunnyChannel() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"kaolafm\",\"domain\":\"kaolafm\",\"param\":{\"name_phoneme\":[\"g ao x iao\",-1,-1],\"name_pinyin\":[\"gao xiao\",-1,-1],\"command\":[\"channel\",-1,-1],\"name\":[\"搞笑\",2,5]},\"slotcount\":4}},\"input\":\"播放搞笑频道\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    public static void playMusicChannel() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"kaolafm\",\"domain\":\"kaolafm\",\"param\":{\"name_phoneme\":[\"y i n y ue\",-1,-1],\"name_pinyin\":[\"yin yue\",-1,-1],\"command\":[\"channel\",-1,-1],\"name\":[\"音乐\",2,5]},\"slotcount\":4}},\"input\":\"播放音乐频道\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * The name slot here has -1,-1, while the other channel payloads use 2,5 for the same slot.
     */
    public static void playTalkShowChannel() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"kaolafm\",\"domain\":\"kaolafm\",\"param\":{\"name_phoneme\":[\"t uo k ou x iu\",-1,-1],\"name_pinyin\":[\"tuo kou xiu\",-1,-1],\"command\":[\"channel\",-1,-1],\"name\":[\"脱口秀\",-1,-1]},\"slotcount\":4}},\"input\":\"播放脱口秀频道\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    public static void playNewsChannel() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"kaolafm\",\"domain\":\"kaolafm\",\"param\":{\"name_phoneme\":[\"x i n w e n\",-1,-1],\"name_pinyin\":[\"xin wen\",-1,-1],\"command\":[\"channel\",-1,-1],\"name\":[\"新闻\",2,5]},\"slotcount\":4}},\"input\":\"播放新闻频道\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    public static void playLocalChannel() {
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"kaolafm\",\"domain\":\"kaolafm\",\"param\":{\"name_phoneme\":[\"b en d i\",-1,-1],\"name_pinyin\":[\"ben di\",-1,-1],\"command\":[\"channel\",-1,-1],\"name\":[\"本地\",2,5]},\"slotcount\":4}},\"input\":\"播放本地频道\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * Playback commands in this domain put an English keyword in the command slot while input
     * keeps the spoken phrase.
     */
    public static void playNextSong() {
        String semantics = "{\"input\":\"下一首\",\"semantics\":{\"request\":{\"slotcount\":1,\"domain\":\"kaolafm\",\"action\":\"kaolafm\",\"param\":{\"command\":[\"nextmusic\",0,2]}}}}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    public static void pauseAudio() {
        String semantics = "{\"input\":\"暂停\",\"semantics\":{\"request\":{\"slotcount\":1,\"domain\":\"kaolafm\",\"action\":\"kaolafm\",\"param\":{\"command\":[\"pause\",0,1]}}}}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * The resume slot carries -1,-1, whereas the pause payload above uses 0,1.
     */
    public static void resumeAudio() {
        String semantics = "{\"input\":\"继续\",\"semantics\":{\"request\":{\"slotcount\":1,\"domain\":\"kaolafm\",\"action\":\"kaolafm\",\"param\":{\"command\":[\"resume\",-1,-1]}}}}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    public static void changeChannel() {
        // The keyword changechannel is what the command slot carries, while input holds the spoken
        // phrase.
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"kaolafm\",\"domain\":\"kaolafm\",\"param\":{\"command\":[\"changechannel\",0,1]},\"slotcount\":1}},\"input\":\"换台\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    public static void exitMusic() {
        // The command slot holds a shorter phrase than the input text and carries -1,-1 for its
        // numbers.
        String semantics = "{\"semantics\":{\"request\":{\"action\":\"kaolafm\",\"domain\":\"kaolafm\",\"param\":{\"command\":[\"退出\",-1,-1]},\"slotcount\":1}},\"input\":\"退出音乐\"}";
        SdsBrain.getInstance().sendSemanticResult(semantics);
    }

    /**
     * A full-form recognizer payload: besides rec it carries pinyin, conf, timing fields and
     * post.sem.domain. The long payloads that follow keep this layout and vary mainly rec, pinyin,
     * conf, the timings and recordId.
     */
    public static void onLuoBoRecognized() {
        String asrResult = "{\"version\":\"2.6.6\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"58631a35332793289900000e\",\"result\":{\"vadtime\":1080,\"eof\":1,\"rectime\":6636,\"delaytime\":169,\"res\":\"aicar.0.0.10\",\"post\":{\"sem\":{\"domain\":\"other\"}},\"rec\":\"萝 卜\",\"wavetime\":1080,\"pinyin\":\"luo bo\",\"dualgram\":1,\"delayframe\":70,\"version\":\"0.0.42.2015.12.10.11:08:05\",\"conf\":0.697814,\"sestime\":6636,\"systime\":13273,\"vite_vad\":0,\"prutime\":0},\"luabin\":\"0.4.9\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    /**
     * Carries the same rec text as onExitCommandRecognized but in the short form, without pinyin,
     * confidence or post fields.
     */
    public static void onExitResultRecognized() {
        String asrResult = "{\"result\":{\"rec\":\"退 出\"}}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    /**
     * Shares its rec phrase with the semantic payload in openTrafficInfo, but arrives through
     * sendAsrResult as raw recognizer output.
     */
    public static void onOpenTrafficRecognized() {
        String asrResult = "{\"version\":\"2.6.6\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"58631ea83327932899000071\",\"result\":{\"vadtime\":1600,\"eof\":1,\"rectime\":2702,\"delaytime\":198,\"res\":\"aicar.0.0.10\",\"post\":{\"sem\":{\"domain\":\"other\"}},\"rec\":\"打 开 路 况\",\"wavetime\":1600,\"pinyin\":\"da kai lu kuang\",\"dualgram\":1,\"delayframe\":68,\"version\":\"0.0.42.2015.12.10.11:08:05\",\"conf\":0.804771,\"sestime\":2702,\"systime\":5405,\"vite_vad\":0,\"prutime\":0},\"luabin\":\"0.4.9\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    /**
     * The recognizer counterpart of closeTrafficInfo, with a different recordId, confidence and
     * timings.
     */
    public static void onCloseTrafficRecognized() {
        String asrResult = "{\"version\":\"2.6.6\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"58631ed2332793289900007c\",\"result\":{\"vadtime\":1520,\"eof\":1,\"rectime\":7951,\"delaytime\":159,\"res\":\"aicar.0.0.10\",\"post\":{\"sem\":{\"domain\":\"other\"}},\"rec\":\"关 闭 路 况\",\"wavetime\":1520,\"pinyin\":\"guan bi lu kuang\",\"dualgram\":1,\"delayframe\":69,\"version\":\"0.0.42.2015.12.10.11:08:05\",\"conf\":0.845453,\"sestime\":7951,\"systime\":15903,\"vite_vad\":0,\"prutime\":0},\"luabin\":\"0.4.9\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    /**
     * onOpenElectronicDogRecognized below has the same layout and differs only in rec, pinyin,
     * recordId, confidence and timings.
     */
    public static void onCloseElectronicDogRecognized() {
        String asrResult = "{\"version\":\"2.6.6\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"58631f133327932899000084\",\"result\":{\"vadtime\":1820,\"eof\":1,\"rectime\":5547,\"delaytime\":173,\"res\":\"aicar.0.0.10\",\"post\":{\"sem\":{\"domain\":\"other\"}},\"rec\":\"关 闭 电 子 狗\",\"wavetime\":1820,\"pinyin\":\"guan bi dian zi gou\",\"dualgram\":1,\"delayframe\":69,\"version\":\"0.0.42.2015.12.10.11:08:05\",\"conf\":0.860273,\"sestime\":5547,\"systime\":11094,\"vite_vad\":0,\"prutime\":0},\"luabin\":\"0.4.9\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    public static void onOpenElectronicDogRecognized() {
        String asrResult = "{\"version\":\"2.6.6\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"58631ef13327932899000080\",\"result\":{\"vadtime\":1780,\"eof\":1,\"rectime\":11592,\"delaytime\":172,\"res\":\"aicar.0.0.10\",\"post\":{\"sem\":{\"domain\":\"other\"}},\"rec\":\"打 开 电 子 狗\",\"wavetime\":1780,\"pinyin\":\"da kai dian zi gou\",\"dualgram\":1,\"delayframe\":68,\"version\":\"0.0.42.2015.12.10.11:08:05\",\"conf\":0.886709,\"sestime\":11592,\"systime\":23185,\"vite_vad\":0,\"prutime\":0},\"luabin\":\"0.4.9\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    /**
     * The four payloads starting here use a different key order and res value and have no dualgram
     * field, unlike the earlier long payloads.
     */
    public static void onSimpleModeRecognized() {
        String asrResult = "{\"version\":\"2.6.5\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"58846a3233279303ea00003f\",\"result\":{\"post\":{\"sem\":{\"domain\":\"other\"}},\"delayframe\":69,\"rec\":\"使 用 简 洁 模 式\",\"conf\":0.712442,\"vadtime\":1700,\"wavetime\":1700,\"systime\":5790,\"vite_vad\":0,\"rectime\":2895,\"prutime\":0,\"version\":\"0.0.42.2017.1.19.10:50:31\",\"delaytime\":177,\"sestime\":2895,\"res\":\"aicar.0.0.5l\",\"pinyin\":\"shi yong jian jie mo shi\",\"eof\":1},\"luabin\":\"0.4.5\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    public static void onMapModeRecognized() {
        String asrResult = "{\"version\":\"2.6.5\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"58846a7933279303ea000047\",\"result\":{\"post\":{\"sem\":{\"domain\":\"other\"}},\"delayframe\":68,\"rec\":\"使 用 地 图 模 式\",\"conf\":0.713898,\"vadtime\":1660,\"wavetime\":1660,\"systime\":19229,\"vite_vad\":0,\"rectime\":9614,\"prutime\":0,\"version\":\"0.0.42.2017.1.19.10:50:31\",\"delaytime\":166,\"sestime\":9614,\"res\":\"aicar.0.0.5l\",\"pinyin\":\"shi yong di tu mo shi\",\"eof\":1},\"luabin\":\"0.4.5\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    public static void onOpenAutoUpdateRecognized() {
        String asrResult = "{\"version\":\"2.6.5\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"58846aa733279303ea00004c\",\"result\":{\"post\":{\"sem\":{\"domain\":\"other\"}},\"delayframe\":68,\"rec\":\"打 开 自 动 更 新\",\"conf\":0.724965,\"vadtime\":1360,\"wavetime\":1360,\"systime\":18943,\"vite_vad\":0,\"rectime\":9471,\"prutime\":0,\"version\":\"0.0.42.2017.1.19.10:50:31\",\"delaytime\":179,\"sestime\":9472,\"res\":\"aicar.0.0.5l\",\"pinyin\":\"da kai zi dong geng xin\",\"eof\":1},\"luabin\":\"0.4.5\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    public static void onCloseAutoUpdateRecognized() {
        String asrResult = "{\"version\":\"2.6.5\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"58846ad433279303ea000051\",\"result\":{\"post\":{\"sem\":{\"domain\":\"other\"}},\"delayframe\":68,\"rec\":\"关 闭 自 动 更 新\",\"conf\":0.726043,\"vadtime\":1300,\"wavetime\":1300,\"systime\":9573,\"vite_vad\":0,\"rectime\":4786,\"prutime\":0,\"version\":\"0.0.42.2017.1.19.10:50:31\",\"delaytime\":163,\"sestime\":4786,\"res\":\"aicar.0.0.5l\",\"pinyin\":\"guan bi zi dong geng xin\",\"eof\":1},\"luabin\":\"0.4.5\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    /**
     * The five payloads starting here share one recordId, one set of timings and one confidence
     * value and differ only in rec and pinyin. Their post.sem.domain is not other.
     */
    public static void onIgnoreRecognized() {
        String asrResult = "{\"version\":\"2.6.6\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"58512a6d3327931848000009\",\"result\":{\"vadtime\":1160,\"eof\":1,\"rectime\":3331,\"delaytime\":172,\"res\":\"aicar.0.0.10\",\"post\":{\"sem\":{\"domain\":\"wechat\"}},\"rec\":\"忽 略\",\"wavetime\":1160,\"pinyin\":\"hu lue\",\"dualgram\":1,\"delayframe\":69,\"version\":\"0.0.42.2015.12.10.11:08:05\",\"conf\":0.815357,\"sestime\":3331,\"systime\":6662,\"vite_vad\":0,\"prutime\":0},\"luabin\":\"0.4.9\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    public static void onBroadcastRecognized() {
        String asrResult = "{\"version\":\"2.6.6\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"58512a6d3327931848000009\",\"result\":{\"vadtime\":1160,\"eof\":1,\"rectime\":3331,\"delaytime\":172,\"res\":\"aicar.0.0.10\",\"post\":{\"sem\":{\"domain\":\"wechat\"}},\"rec\":\"播 报\",\"wavetime\":1160,\"pinyin\":\"bo bao\",\"dualgram\":1,\"delayframe\":69,\"version\":\"0.0.42.2015.12.10.11:08:05\",\"conf\":0.815357,\"sestime\":3331,\"systime\":6662,\"vite_vad\":0,\"prutime\":0},\"luabin\":\"0.4.9\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    public static void onSendRecognized() {
        String asrResult = "{\"version\":\"2.6.6\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"58512a6d3327931848000009\",\"result\":{\"vadtime\":1160,\"eof\":1,\"rectime\":3331,\"delaytime\":172,\"res\":\"aicar.0.0.10\",\"post\":{\"sem\":{\"domain\":\"wechat\"}},\"rec\":\"发 送\",\"wavetime\":1160,\"pinyin\":\"fa song\",\"dualgram\":1,\"delayframe\":69,\"version\":\"0.0.42.2015.12.10.11:08:05\",\"conf\":0.815357,\"sestime\":3331,\"systime\":6662,\"vite_vad\":0,\"prutime\":0},\"luabin\":\"0.4.9\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    public static void onReplyRecognized() {
        String asrResult = "{\"version\":\"2.6.6\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"58512a6d3327931848000009\",\"result\":{\"vadtime\":1160,\"eof\":1,\"rectime\":3331,\"delaytime\":172,\"res\":\"aicar.0.0.10\",\"post\":{\"sem\":{\"domain\":\"wechat\"}},\"rec\":\"回 复\",\"wavetime\":1160,\"pinyin\":\"hui fu\",\"dualgram\":1,\"delayframe\":69,\"version\":\"0.0.42.2015.12.10.11:08:05\",\"conf\":0.815357,\"sestime\":3331,\"systime\":6662,\"vite_vad\":0,\"prutime\":0},\"luabin\":\"0.4.9\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    public static void onRepeatRecognized() {
        String asrResult = "{\"version\":\"2.6.6\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"58512a6d3327931848000009\",\"result\":{\"vadtime\":1160,\"eof\":1,\"rectime\":3331,\"delaytime\":172,\"res\":\"aicar.0.0.10\",\"post\":{\"sem\":{\"domain\":\"wechat\"}},\"rec\":\"重 说\",\"wavetime\":1160,\"pinyin\":\"chong shuo\",\"dualgram\":1,\"delayframe\":69,\"version\":\"0.0.42.2015.12.10.11:08:05\",\"conf\":0.815357,\"sestime\":3331,\"systime\":6662,\"vite_vad\":0,\"prutime\":0},\"luabin\":\"0.4.9\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    /**
     * phoneName is escaped into rec, and post.sem.domain is phone. The pinyin field stays fixed
     * whatever name is passed, so only rec follows the argument.
     */
    public static void onPhoneRecognized(String phoneName) {
        String asrResult = "{\"version\":\"2.6.6\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"586faf1733279305c5000058\",\"result\":{\"vadtime\":1520,\"eof\":1,\"rectime\":4908,\"delaytime\":176,\"res\":\"aicar.0.0.10\",\"post\":{\"sem\":{\"domain\":\"phone\"}},\"rec\":\"" + escapeJson(phoneName) + "\",\"wavetime\":1520,\"pinyin\":\"yao\",\"dualgram\":1,\"delayframe\":69,\"version\":\"0.0.42.2015.12.10.11:08:05\",\"conf\":0.81256,\"sestime\":4908,\"systime\":9816,\"vite_vad\":0,\"prutime\":0},\"luabin\":\"0.4.9\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    /**
     * The long-form counterpart of onExitResultRecognized, with the same spaced rec text.
     */
    public static void onExitCommandRecognized() {
        String asrResult = "{\"version\":\"2.6.6\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"5870e9f733279306bf000047\",\"result\":{\"vadtime\":1180,\"eof\":1,\"rectime\":2245,\"delaytime\":150,\"res\":\"aicar.0.0.10\",\"post\":{\"sem\":{\"domain\":\"other\"}},\"rec\":\"退 出\",\"wavetime\":1180,\"pinyin\":\"tui chu\",\"dualgram\":1,\"delayframe\":68,\"version\":\"0.0.42.2015.12.10.11:08:05\",\"conf\":0.903258,\"sestime\":2245,\"systime\":4491,\"vite_vad\":0,\"prutime\":0},\"luabin\":\"0.4.9\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    public static void onCallRecognized() {
        String asrResult = "{\"version\":\"2.6.6\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"5870ea8433279306bf000050\",\"result\":{\"vadtime\":1280,\"eof\":1,\"rectime\":3170,\"delaytime\":1067,\"res\":\"aicar.0.0.10\",\"post\":{\"sem\":{\"domain\":\"other\"}},\"rec\":\"呼 叫\",\"wavetime\":1280,\"pinyin\":\"hu jiao\",\"dualgram\":1,\"delayframe\":69,\"version\":\"0.0.42.2015.12.10.11:08:05\",\"conf\":0.842167,\"sestime\":3170,\"systime\":6341,\"vite_vad\":0,\"prutime\":0},\"luabin\":\"0.4.9\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    /**
     * Its recordId, timings and confidence are reused unchanged by onCallBackRecognized, which
     * differs only in rec and pinyin.
     */
    public static void onRedialRecognized() {
        String asrResult = "{\"version\":\"2.6.6\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"5870eb1a33279306bf00006a\",\"result\":{\"vadtime\":1260,\"eof\":1,\"rectime\":2493,\"delaytime\":208,\"res\":\"aicar.0.0.10\",\"post\":{\"sem\":{\"domain\":\"other\"}},\"rec\":\"重 拨\",\"wavetime\":1260,\"pinyin\":\"chong bo\",\"dualgram\":1,\"delayframe\":70,\"version\":\"0.0.42.2015.12.10.11:08:05\",\"conf\":0.806454,\"sestime\":2493,\"systime\":4987,\"vite_vad\":0,\"prutime\":0},\"luabin\":\"0.4.9\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    public static void onCallBackRecognized() {
        String asrResult = "{\"version\":\"2.6.6\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"5870eb1a33279306bf00006a\",\"result\":{\"vadtime\":1260,\"eof\":1,\"rectime\":2493,\"delaytime\":208,\"res\":\"aicar.0.0.10\",\"post\":{\"sem\":{\"domain\":\"other\"}},\"rec\":\"回 拨\",\"wavetime\":1260,\"pinyin\":\"hui bo\",\"dualgram\":1,\"delayframe\":70,\"version\":\"0.0.42.2015.12.10.11:08:05\",\"conf\":0.806454,\"sestime\":2493,\"systime\":4987,\"vite_vad\":0,\"prutime\":0},\"luabin\":\"0.4.9\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    /**
     * Sends plain text rather than JSON through sendUiInput. enableVoicePrompt does the same with
     * a different phrase.
     */
    public static void disableVoicePrompt() {
        SdsBrain.getInstance().sendUiInput("关闭语音");
    }

    public static void enableVoicePrompt() {
        SdsBrain.getInstance().sendUiInput("恢复语音");
    }

    /**
     * The wakeup payload holds only rec, with the characters not spaced apart, unlike the
     * recognizer form in onLuoBoRecognized.
     */
    public static void sendLuoBoResult() {
        String wakeUpResult = "{\"rec\":\"萝卜\"}";
        SdsBrain.getInstance().sendWakeupResult(wakeUpResult);
    }

    /**
     * Builds no payload at all and only calls sendBackPress.
     */
    public static void sendDefaultResult() {
        SdsBrain.getInstance().sendBackPress();
    }

    /**
     * Parses a fixed task-list document and hands the resulting JSONObject, together with the
     * constant 2, to sendMessage instead of one of the string entry points used elsewhere.
     */
    public static void sendCommonTaskList() {
        try {
            // result.task_list is an array of two arrays. The first holds four task entries (tts,
            // asr, wakeup and volume), each with an on or off state. The second holds a single
            // view task with action INI and empty dbdata.
            String dead = "{\"version\":\"2.6.5\",\"applicationId\":\"YOUR_OTHER_APP_ID\",\"recordId\":\"58a27de8332793191600009a\",\"result\":{\"domain\":\"common\",\"task_list\":[[{\"state\":\"off\",\"name\":\"task_tts\",\"data\":{\"output\":\"\",\"res\":\"TTS_COMMON\"}},{\"state\":\"off\",\"name\":\"task_asr\",\"data\":{\"output\":\"\",\"res\":\"ASR_LOCAL_PHONE\"}},{\"state\":\"on\",\"name\":\"task_wakeup\",\"data\":{\"output\":\"\",\"res\":\"ASR_WAKEUP_COMMON\"}},{\"state\":\"on\",\"name\":\"task_volume\",\"data\":{}}],[{\"state\":\"on\",\"name\":\"task_view\",\"data\":{\"action\":\"INI\",\"dbdata\":[],\"seltgt\":\"\",\"domain\":\"DOMAIN_COMMON\",\"output\":\"\"}}]]},\"luabin\":\"0.4.5\"}";
            // The literal is fixed, so parsing only fails if it is edited into invalid JSON. In
            // that case the stack trace is printed and sendMessage is never called.
            JSONObject taskJson = new JSONObject(dead);
            SdsBrain.getInstance().sendMessage(2, taskJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A long-form recognizer payload whose post.sem.domain is other, like most of those above.
     */
    public static void onCancelRecognized() {
        String asrResult = "{\"version\":\"2.6.6\",\"applicationId\":\"YOUR_APP_ID\",\"recordId\":\"5870e97933279306bf00003a\",\"result\":{\"vadtime\":1320,\"eof\":1,\"rectime\":2253,\"delaytime\":191,\"res\":\"aicar.0.0.10\",\"post\":{\"sem\":{\"domain\":\"other\"}},\"rec\":\"取 消\",\"wavetime\":1320,\"pinyin\":\"qv xiao\",\"dualgram\":1,\"delayframe\":70,\"version\":\"0.0.42.2015.12.10.11:08:05\",\"conf\":0.821856,\"sestime\":2254,\"systime\":4508,\"vite_vad\":0,\"prutime\":0},\"luabin\":\"0.4.9\"}";
        SdsBrain.getInstance().sendAsrResult(asrResult);
    }

    /**
     * Skips JSON text entirely: it builds an SdsMessage with MSG_ITEM_SEL and data holding the
     * given index, then passes it to dispatchMessage. The index is not range-checked, so a
     * negative or out-of-range value reaches SdsBrain unchanged.
     */
    public static void selectItem(int index) {
        SdsMessage sdsMessage = new SdsMessage();
        sdsMessage.setMsgId(SdsMsgId.MSG_ITEM_SEL);
        JSONObject data = new JSONObject();
        try {
            // The key is a non-null literal. If put threw anyway, the stack trace is printed and
            // the message is still dispatched with an empty data object.
            data.put("index", index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sdsMessage.setData(data);
        SdsBrain.getInstance().dispatchMessage(sdsMessage);
    }

    /**
     * Unlike the other semantic payloads, the request here has no action key, and a top-level
     * systime number sits beside input and semantics.
     */
    public static void forceExit() {
        SdsBrain.getInstance().sendSemanticResult("{\"input\":\"force_exit\",\"semantics\":{\"request\":{\"param\":{\"command\":[\"force_exit\",0,2]},\"domain\":\"navi\",\"slotcount\":1}},\"systime\":1.340820}");
    }
}
