/*
 * Turns internal event identifiers into readable Chinese labels and composes "[2]"-prefixed event
 * name pairs for CountlyTracker. A static lookup table is filled once when the class loads and is
 * only read afterwards. buildEvent yields [English, translated] arrays, while buildEventPair joins
 * the English forms of two events.
 */
package com.dorbevan.carrobot.countly;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.MapEnv;

import java.util.HashMap;
import java.util.Map;

public class EventNameMapper {

	/**
	 * Maps identifiers to display labels. It is filled by an instance initializer of an anonymous
	 * HashMap subclass and has no code path that writes to it after class initialization.
	 */
	private static Map<String, String> labels = new HashMap<String, String>() {
		{
			put("Error", "错误码");
			put("UIInput", "手势/遥控器/倒计时等非语音指令");
			put("DlgWakeup", "交互中唤醒");
			put("GestureWakeup", "手势唤醒");
			put("AsrResult", "识别结果");
			put("VersionUpgradeOk", "确认更新");
			put("VersionUpgradeCancel", "取消更新");
			put("WifiDisplay", "无线投屏");
			put("gohome", "回家");
			put("goCompany", "去公司");
			put("continueNavi", "继续导航");
			put("selectRoute", "路径规划选择每条路径次数");
			put("naviRouteDirect", "倒计时还没有结束开始导航");
			put("navingWakeup", "导航中唤醒次数");
			// This key is the string "useCount-" followed by the value's toString, so the lookup
			// must use exactly that concatenation.
			put("useCount-" + MapEnv.MapSource.AutoNavi, "高德导航次数");
			put("showOverallMap-" + MapEnv.MapSource.AutoNavi, "高德导航全览图");
			put("naviExit", "选择退出导航次数");
			put("naviSucessful", "成功导航");
			put("cancelDest", "在目的地和路径选择页面退出到导航主页次数");
			put("navingChangeDest", "导航中更换地点／重新导航次数");
			put("naviExitConfirm", "导航退出前确认");
			put("poiQuery", "poi搜索");
			put("reCalculateRoute", "导航中切换路线");
			put("toParkTipCount", "导航中提示去附近停车场总次数");
            put("toParkOK", "导航中选择去附近停车场次数");
			put("contactCancel", "选择联系人之后取消的次数");
			put("dial", "拨号");
			put("answer", "接听");
			put("hangup", "挂断");
			put("offhookedHangup.speech", "通话中语音挂断次数");
			put("offhookedHangup.gesture", "通话中手势/遥控器挂断次数");
			put("reDial", "拨号失败");
			put("outCallConfirm", "准备拨打");
			put("outCallDialing", "呼叫中");
			put("inCallConfirm", "来电");
			put("missCall", "未接来电");
			put("openroad", "打开路况");
			put("closeroad", "关闭路况");
			put("openwatchdog", "打开电子狗");
			put("closewatchdog", "关闭电子狗");
			put("baidumap", "使用百度地图");
			put("amap", "使用高德地图");
			put("openhotpot", "打开热点");
			put("closehotpot", "关闭热点");
			put("openwifi", "打开wifi");
			put("closewifi", "关闭wifi");
			put("modifyhotpot", "修改热点密码");
			put("closeGesture", "关闭手势");
			put("openGesture", "打开手势");
			put("closeAutoUpdate", "关闭自动更新");
			put("openAutoUpdate", "打开自动更新");
			put("setBright", "设置亮度");
			put("setBrightHigh", "调高亮度");
			put("setBrightLow", "调低亮度");
			put("setSpeed", "设置车速");
			put("setSpeedOk", "确定");
			put("delayPowerOff", "延迟断电");
			put("fm.uiaction.nextsong", "语音下一首");
			put("fm.uiaction.nextradio", "语音下一个电台");
			put("fm.uiaction.fav", "收藏");
			put("fm.uiaction.del", "删除");
			put("fm.uiaction.fmtxstart", "打开FM投射");
			put("fmInNaviUseCount", "导航中开启音乐");
			put("fmPlayMusicSucessful", "成功播报歌曲次数");
			put("wc.login.count", "微信登录次数");
			put("wc.login.suc_count", "登录成功次数");
			put("wc.login.back_count", "进入到扫码页面之后主动退出次数");
			put("wc.login.timeout.count", "进入到扫码页面之后超时退出次数");
			put("wc.session.timeout", "会话超时次数");
			put("wc.chat.count", "选择联系人之后进入到聊天页面次数");
			put("wc.contact.change.count", "多个联系人聊天,切换翻页次数");
			put("wc.main.recv.wc.count", "导航和主页收到微信次数");
			put("wc.speak.count", "播报");
			put("wc.respeak.count", "重说");
			put("wc.reply.count", "回复");
			put("wc.nodisturb.count", "免打扰");
			put("ttsConfirm", "播报/忽略");
			put("replyConfirm", "回复/忽略");
			put("sendConfirm", "发送/重说");
			put("fromFriendsNaviConfirm", "导航/忽略");
			put("friendsAddressCount", "微信朋友发送位置次数");
			put("officialAccountAddressCount", "微信公众号发送位置次数");
			put("fromOfficialAccountNaviConfirm", "微信公众号发送位置确认导航/忽略");
			put("open_help", "开启微信消息提示人数");
			put("msg_count", "接收信息数量");
			put("Navi", "导航");
			put("Main", "主页");
			put("Call", "通讯");
			put("Setting", "设置");
			put("Fm", "电台");
			put("WeChat", "微信");
			put("Traffic", "路况");
			put("ErrorTip", "错误");
			put("Prompt", "唤醒");
			put("remoteController", "蓝牙遥控器");
			put("okKey", "蓝牙遥控器_确定键");
			put("leftKey", "蓝牙遥控器_左键");
			put("rightKey", "蓝牙遥控器_右键");
			put("backKey", "蓝牙遥控器_返回键");
			put("minutesOff", "蓝牙遥控器_1分钟断开");
			put("1_30Sec", "蓝牙遥控器_隔1-30s点击");
			put("31_60Sec", "蓝牙遥控器_隔31-60s点击");
			put("61_90Sec", "蓝牙遥控器_隔61-90s点击");
			put("91_120Sec", "蓝牙遥控器_隔91-120s点击");
			put("afer120Sec", "蓝牙遥控器_隔120s以上点击");
			put("updateGuide", "更新指引");
			put("mainOK", "唤醒页－我知道了");
			put("settingOK", "设置－我知道了");

			// This group holds search categories, brightness levels and feature names. They are
			// looked up through translate in the same way as event ids.
			put("nearby", "附近");
			put("bank", "银行");
			put("food", "美食");
			put("hotel", "酒店");
			put("park", "停车场");
			put("station", "加油站");
			put("wc","卫生间");
			put("bright_1","亮度1");
			put("bright_2","亮度2");
			put("bright_3","亮度3");
			put("bright_4","亮度4");
			put("bright_5","亮度5");
			put("bright_6","亮度6");
			put("rom_update","车萝卜固件升级");
			put("rom_update_ok","车萝卜固件升级成功");
			put("car_limit","小客车避开限行");
			put("car_limit_save_sucess","小客车避开限行－保存");
			put("car_limit_modify_sucess","小客车避开限行－修改");
			put("car_limit_open","小客车避开限行－开启");
			put("car_limit_close","小客车避开限行－关闭");
			put("presentation","分屏功能");
			put("presentation_usb","有线方式分屏");
			
			
		}
	};

	/**
	 * Falls back to the input unchanged when it has no label, so unknown ids pass through as-is.
	 * HashMap accepts a null key, so translate(null) returns null.
	 */
	public static String translate(String translateWord) {
		String translateCN = labels.get(translateWord);
		if (translateCN != null) {

			return translateCN;
		}
		return translateWord;
	}
	
	
	/**
	 * Both strings start with "[2]"; the parameter is joined with "-" only when it is non-null.
	 * For example, ("Navi", "poiQuery") gives ["[2]Navi-poiQuery", "[2]导航-poi搜索"], and ("UIInput",
	 * null) gives ["[2]UIInput", "[2]手势/遥控器/倒计时等非语音指令"]. A null eventName is appended by
	 * StringBuffer as the text "null".
	 */
	public static String[] buildEvent(String eventName, String eventParam) {
		StringBuffer event_en = new StringBuffer();
		StringBuffer event_cn = new StringBuffer();
		if (eventParam != null) {
			event_en.append("[2]").append(eventName).append("-").append(eventParam);
			event_cn.append("[2]").append(translate(eventName)).append("-").append(translate(eventParam));
		} else {
			event_en.append("[2]").append(eventName);
			event_cn.append("[2]").append(translate(eventName));
		}

		String en = event_en.toString();
		String cn = event_cn.toString();

		// Logs the inputs next to both results, which makes it possible to check translations
		// while debugging.
		AILog.d("AnalyseConst", "getEvent(): " + eventName + "->" + en + " , " + eventParam + "->" + cn);
		return new String[] { en, cn };
	}
	

	/**
	 * Builds both events but keeps only the untranslated form of each. The second element is
	 * therefore the second event's English string, not a label: ("Call", "dial", "Navi", null)
	 * gives ["[2]Call-dial", "[2]Navi"].
	 */
	public static String[] buildEventPair(String eventName, String eventParam,String eventName2,String eventParam2) {
		String[]eventPair0 = buildEvent(eventName, eventParam);
		String[]eventPair1 = buildEvent(eventName2, eventParam2);

		// The translated halves computed above are discarded, so translation has no effect on the
		// returned pair.
		return new String[] { eventPair0[0], eventPair1[0] };
	}

}
