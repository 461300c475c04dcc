package com.dorbevan.ailbs.poi;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Tells a POI category word ("加油站", "美食", the nearby tiles' names) from a place name, by its
 * AMap POI type code.
 */
public class PoiTypeHelper {

    private static final Map<String, String> TYPE_CODES = new HashMap<String, String>();

    static {
        // 汽车服务
        put("010100", "加油站");
        put("010300", "加气站");
        put("010500", "洗车场", "洗车");
        put("011100", "充电站");
        // 餐饮服务
        put("050000", "美食", "餐厅", "饭店", "餐馆");
        put("050300", "快餐", "快餐厅");
        put("050500", "咖啡厅", "咖啡馆");
        // 购物服务
        put("060100", "商场", "购物中心");
        put("060200", "便利店");
        put("060400", "超市");
        // 体育休闲服务
        put("080601", "电影院");
        // 医疗保健服务
        put("090100", "医院");
        put("090601", "药店");
        // 住宿服务
        put("100000", "酒店", "住宿");
        put("100100", "宾馆");
        // 风景名胜
        put("110000", "景点", "风景名胜");
        put("110100", "公园");
        // 科教文化服务
        put("141200", "学校");
        // 交通设施服务
        put("150100", "机场");
        put("150200", "火车站");
        put("150500", "地铁站");
        put("150700", "公交站");
        put("150900", "停车场");
        // 金融保险服务
        put("160100", "银行");
        put("160300", "ATM", "取款机");
        // 公共设施
        put("200300", "卫生间", "厕所", "洗手间");
    }

    private static void put(String code, String... names) {
        for (String name : names) {
            TYPE_CODES.put(name.toUpperCase(Locale.ROOT), code);
        }
    }

    /**
     * The type code of a category word, or null for anything else (a place name). Latin letters
     * match in either case ("atm").
     */
    public static String getTypeCode(String keyword) {
        if (keyword == null) {
            return null;
        }
        return TYPE_CODES.get(keyword.trim().toUpperCase(Locale.ROOT));
    }
}
