/*
 * Defines the message ids exchanged by the sds tasks. Each id is bound to an explicit int, so ids
 * can be mapped to and from numbers without relying on declaration order.
 */
package com.dorbevan.carrobot.sds.task;

public enum SdsMsgId {
	MSG_SYS_INI(0),
	MSG_SYS_START(1),
	
	// sync
	MSG_SYNC_CALLLOG(2),
	MSG_SYNC_CONTACT(3),
	MSG_SYNC_MUSIC(4),
	
	// asr
	MSG_ASR_RESULT(5),
	MSG_SEMANTIC_RESULT(6),

	// wakeup
	MSG_WAKEUP_RESULT(7),
	MSG_GESTURE_RESULT(8),

	// tts
	MSG_TTS_COMPLETE(9),
	
	// incoming call
	MSG_INCOMING_CALL_STARTED(10),
	MSG_INCOMING_CALL_OFFHOOK(11),
	MSG_INCOMING_CALL_END(12),
	MSG_INCOMING_CALL_MISSED(13),
	
	// outcoming call
	MSG_OUTCOMING_CALL_STARTED(14),
	MSG_OUTCOMING_CALL_OFFHOOK(15),
	MSG_OUTCOMING_CALL_END(16),
	
	// sms
	MSG_SMS_CONTENT(17),
	MSG_SMS_IN(18),
    MSG_SMS_SEND(19),
    
    //POI agent
    MSG_POI_RESULT(20),
    MSG_DOMAIN_CHANGE(21), 
    
    // UI
    MSG_UI_INPUT(22),
    MSG_ITEM_SEL(23),
    
    // state change
    MSG_BT_STATE(24),
    MSG_NETWORK_STATE(25),
    
    // navi state
    MSG_NAVI_START(26),
    MSG_NAVI_END(27),
    MSG_RESUME_POI_RESULT(28),
    MSG_NAVI_ROUTE_SELECT(29),
    MSG_NAVIAVAILABLE_STATE(30),

    // weixin
    MSG_WX_SCAN(31),
    MSG_WX_LOGIN(32),
    MSG_WX_SYNC_CONTACT(33),
    MSG_WX_CONTENT(34),
    
    MSG_WX_SENDED(35),
    MSG_WX_IN(36),
    MSG_INCOMING_WX(37),
    MSG_WX_LOGIN_CHECK(38),
    
    MSG_WX_RECENT_CONTACT(39),
    MSG_WX_DIRECT_SELCONTACT(40),
    MSG_WX_CHAT_CHANGE(41),
    
    MSG_ERR(42),
    MSG_INVALID(43),
    
    MSG_NAVI_NEARBY_PARK(44),

    MSG_WX_RESPEAK_COMPLETE(45),

    MSG_FM_TX(46),
    MSG_FM_START(47),
    MSG_WX_SESSION_TIMEOUT(48),
    MSG_SYNC_CONTACT_STATE(49),
    MSG_RECALCULATE_RESULT(50),
    MSG_PUSH_INFO(51),
    MSG_UPGRADE_DOWNLOAD(52),
    MSG_CHAT_RESULT(53),
    MSG_TRAFFIC_RESULT(54),
    /**
     * Up to MSG_TRAFFIC_RESULT each value equals the ordinal, but from here it does not (ordinal
     * 55 holds 60), so use getValue, not ordinal, for the number.
     */
    MSG_HISTORY_SEL(60),
    MSG_MAX(100),
    ;

    SdsMsgId(int val) {
        this.val = val;
    }

    public int getValue() {
        return val;
    }

    /**
     * Maps a number back to its id by scanning every constant. Numbers with no constant, such as
     * 55 or -1, give MSG_INVALID rather than null, so callers need no null check.
     */
    public static SdsMsgId valueOf(int val) {
        for (SdsMsgId mid : SdsMsgId.values()) {
            if (mid.getValue() == val) {
                return mid;
            }
        }
        return MSG_INVALID;
    }

    /**
     * Explicit numeric value; no two constants share one, so the scan in valueOf finds at most one
     * match.
     */
    private int val;
}
