/*
 * Holds fixed lookup tables, filled once in the static initializer, that map short province and
 * municipality names to numeric ids, full names and map package file names, and status codes to
 * labels. It also holds one mutable string store. Every getter returns a fallback for an unknown
 * key: -1 for ids, an empty string for full names, null for file names and stored values, and
 * "UNKNOWING" for status codes.
 */
package com.dorbevan.ailbs.util;

import java.util.HashMap;

public class RegionCodes {
	// name to id
	private final static HashMap<String, Integer> provinceIds;
    /**
     * Has the same 34 keys as provinceIds, each mapped to the full administrative name; for
     * several autonomous regions the full name adds a suffix to the short key.
     */
    private final static HashMap<String, String> provinceNames;
	/**
	 * Has entries for the overview key and for each province except the six city-level keys listed
	 * in cityIds, so getPackageFile returns null for those six.
	 */
	private final static HashMap<String, String> packageFiles;
    
	/**
	 * The only table that changes after class loading: it starts empty, putValue writes to it and
	 * getValue reads from it.
	 */
	private final static HashMap<String, String> values;
	
	/**
	 * Uses a subset of provinceIds' keys with the same ids: the overview entry plus the six
	 * city-level regions.
	 */
	private final static HashMap<String, Integer> cityIds;	
	/**
	 * Labels for numeric status codes, covering -1, 0 through 7, the 101 to 103 exception codes
	 * and 1002; any other code falls back in getStatusName.
	 */
	private final static HashMap<Integer, String> statusNames;

    static {
    	provinceIds = new HashMap<String, Integer>();
    	provinceNames = new HashMap<String, String>();
    	packageFiles = new HashMap<String, String>();
    	values = new HashMap<String, String>();
    	cityIds = new HashMap<String, Integer>();
    	statusNames = new HashMap<Integer, String>();
    	
    	// province
    	provinceIds.put("全国概要图", 0);
    	
		// Ids 0 and 2 through 34 are each assigned once, and no name maps to 1, so getProvinceId
		// never returns 1.
		provinceIds.put("北京市", 2);
		
		provinceIds.put("上海市", 3);
		
		provinceIds.put("广东省", 4);
		
		provinceIds.put("重庆市", 5);
		
		provinceIds.put("天津市", 6);
		
		provinceIds.put("安徽省", 7);
		
		provinceIds.put("福建省", 8);
		
		provinceIds.put("甘肃省", 9);
		
		provinceIds.put("广西", 10);
		
		provinceIds.put("贵州省", 11);
		
		provinceIds.put("海南省", 12);
		
		provinceIds.put("河北省", 13);
		
		provinceIds.put("黑龙江", 14);
		
		provinceIds.put("河南省", 15);
		
		provinceIds.put("湖北省", 16);
		
		provinceIds.put("湖南省", 17);
		
		provinceIds.put("江苏省", 18);
		
		provinceIds.put("江西省", 19);

		provinceIds.put("吉林省", 20);
		
		provinceIds.put("辽宁省", 21);
		
		provinceIds.put("内蒙古", 22);
		
		provinceIds.put("宁夏", 23);
		
		provinceIds.put("青海省", 24);
		
		provinceIds.put("陕西省", 25);
		
		provinceIds.put("山东省", 26);
		
		provinceIds.put("山西省", 27);
		
		provinceIds.put("四川省", 28);
		
		provinceIds.put("新疆", 29);
		
		provinceIds.put("西藏", 30);
		
		provinceIds.put("云南省", 31);
		
		provinceIds.put("浙江省", 32);

		provinceIds.put("香港特别行政区", 33);
		
		provinceIds.put("澳门特别行政区", 34);
		
		provinceNames.put("全国概要图", "全国基础包");
		provinceNames.put("北京市", "北京市");
		provinceNames.put("上海市", "上海市");
		provinceNames.put("广东省", "广东省");
		provinceNames.put("重庆市", "重庆市");
		provinceNames.put("天津市", "天津市");
		provinceNames.put("安徽省", "安徽省");
		provinceNames.put("福建省", "福建省");
		provinceNames.put("甘肃省", "甘肃省");
		provinceNames.put("广西", "广西壮族自治区");
		provinceNames.put("贵州省", "贵州省");
		provinceNames.put("海南省", "海南省");
		provinceNames.put("河北省", "河北省");
		provinceNames.put("黑龙江", "黑龙江省");
		provinceNames.put("河南省", "河南省");
		provinceNames.put("湖北省", "湖北省");
		provinceNames.put("湖南省", "湖南省");
		provinceNames.put("江苏省", "江苏省");
		provinceNames.put("江西省", "江西省");
		provinceNames.put("吉林省", "吉林省");
		provinceNames.put("辽宁省", "辽宁省");
		provinceNames.put("内蒙古", "内蒙古自治区");
		provinceNames.put("宁夏", "宁夏回族自治区");
		provinceNames.put("青海省", "青海省");
		provinceNames.put("陕西省", "陕西省");
		provinceNames.put("山东省", "山东省");
		provinceNames.put("山西省", "山西省");
		provinceNames.put("四川省", "四川省");
		provinceNames.put("新疆", "新疆维吾尔自治区");
		provinceNames.put("西藏", "西藏自治区");
		provinceNames.put("云南省", "云南省");
		provinceNames.put("浙江省", "浙江省");
		provinceNames.put("香港特别行政区", "香港特别行政区");
		provinceNames.put("澳门特别行政区", "澳门特别行政区");
		
		// package file
		packageFiles.put("全国概要图", "quanguogaiyaotu.zip.tmp.dt");
		packageFiles.put("广东省", "guangdongsheng.zip.tmp.dt");
		packageFiles.put("安徽省", "anhuisheng.zip.tmp.dt");
		packageFiles.put("福建省", "fujiansheng.zip.tmp.dt");
		packageFiles.put("甘肃省", "gansusheng.zip.tmp.dt");
		packageFiles.put("广西", "guangxi.zip.tmp.dt");
		packageFiles.put("贵州省", "guizhousheng.zip.tmp.dt");
		packageFiles.put("海南省", "hainansheng.zip.tmp.dt");
		packageFiles.put("河北省", "hebeisheng.zip.tmp.dt");
		packageFiles.put("黑龙江", "heilongjiang.zip.tmp.dt");
		packageFiles.put("河南省", "henansheng.zip.tmp.dt");
		packageFiles.put("湖北省", "hubiesheng.zip.tmp.dt");
		packageFiles.put("湖南省", "hunansheng.zip.tmp.dt");
		packageFiles.put("江苏省", "jiangsusheng.zip.tmp.dt");
		packageFiles.put("江西省", "jiangxisheng.zip.tmp.dt");
		packageFiles.put("吉林省", "jilinsheng.zip.tmp.dt");
		packageFiles.put("辽宁省", "liaoningsheng.zip.tmp.dt");
		packageFiles.put("内蒙古", "neimenggu.zip.tmp.dt");
		packageFiles.put("宁夏", "ningxia.zip.tmp.dt");
		packageFiles.put("青海省", "qinghaisheng.zip.tmp.dt");
		packageFiles.put("陕西省", "shaanxisheng.zip.tmp.dt");
		packageFiles.put("山东省", "shandongsheng.zip.tmp.dt");
		packageFiles.put("山西省", "shanxisheng.zip.tmp.dt");
		packageFiles.put("四川省", "sichuangsheng.zip.tmp.dt");
		packageFiles.put("新疆", "xinjiang.zip.tmp.dt");
		packageFiles.put("西藏", "xizang.zip.tmp.dt");
		packageFiles.put("云南省", "yunnansheng.zip.tmp.dt");
		packageFiles.put("浙江省", "zhejiangsheng.zip.tmp.dt");
		
		
		// city-level regions
		cityIds.put("全国概要图", 0);
		
		cityIds.put("北京市", 2);
		
		cityIds.put("上海市", 3);
		
		cityIds.put("重庆市", 5);
		
		cityIds.put("天津市", 6);
		
		cityIds.put("香港特别行政区", 33);
		
		cityIds.put("澳门特别行政区", 34);
		
		
		// status
		statusNames.put(6, "checkUpdates");
		
		statusNames.put(-1, "error");
		
		statusNames.put(5, "stop");
		
		statusNames.put(0, "loading");
		
		statusNames.put(1, "unzip");
		
		statusNames.put(2, "waiting");
		
		statusNames.put(3, "pause");
		
		statusNames.put(4, "sucess");
		
		statusNames.put(7, "new_version");
		
		statusNames.put(101, "exception_network_loading");
		
		statusNames.put(102, "exception_amap");
		
		statusNames.put(103, "exception_sdcard");
		
		statusNames.put(1002, "start_download_failed");
    }
    
    public static int getProvinceId(String name) {
    	// containsKey is checked first because get returns a null Integer for a missing name, and
    	// unboxing that into the int return would throw NullPointerException. A null name also
    	// yields -1.
    	return provinceIds.containsKey(name) ? provinceIds.get(name) : -1;
    }
    
    public static String getProvinceFullName(String name) {
    	return provinceNames.containsKey(name) ? provinceNames.get(name) : "";
    }
    
    public static String getPackageFile(String name) {
    	return packageFiles.containsKey(name) ? packageFiles.get(name) : null;
    }
    
    public static int getCityId(String name) {
    	return cityIds.containsKey(name) ? cityIds.get(name) : -1; 
    }
    
    /**
     * Overwrites any previous value for the key. Because getValue returns null both for a missing
     * key and for a stored null, the two cases look the same to callers.
     */
    public static void putValue(String key, String value) {
    	values.put(key, value);
    }
    
    public static String getValue(String key) {
    	return values.containsKey(key) ? values.get(key) : null;
    }
    
    public static String getStatusName(int status) {
    	// Example: status 4 gives "sucess" as spelled in the table, while status 8 has no entry
    	// and gives "UNKNOWING".
    	return statusNames.containsKey(status) ? statusNames.get(status) : "UNKNOWING";
    }
}
