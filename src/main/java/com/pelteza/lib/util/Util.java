/*
 * Static helpers that convert between integers, hex text, byte arrays and dotted IPv4 strings, and
 * that read the wlan0 IPv4 address and the Wi-Fi hotspot state. The methods keep no shared state.
 * hexStr2Bytes first validates its input with checkHexStr, and isApEnabled reads its state from
 * getWifiApState. Byte order differs between helpers: intToBytes and longToBytes write the most
 * significant byte first, while getShort reads the low byte first.
 */
package com.pelteza.lib.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

public class Util {
	private static final String TAG = "Hominlinx==>Util";
	
    public static final int MSG_ID1 = 0x221; 
    public static final int MSG_ID2 = 0x222; 
    public static final int MSG_ID3 = 0x223; 
    public static final int MSG_ID4 = 0x224; 
    public static final int MSG_ID5 = 0x225; 
    public static final int MSG_ID6 = 0x226; 
	
    // wifi ap state
    public static final int WIFI_AP_STATE_DISABLING = 10; 
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12; 
    public static final int WIFI_AP_STATE_ENABLED = 13; 
    public static final int WIFI_AP_STATE_FAILED = 14; 
    
    public enum SecurityType { OPEN, WPA2_PSK } 
    
    /** 
     * long转为bytes
     */
	public static byte[] longToBytes(long values) {
		// Big-endian: arr[0] takes the top eight bits, so 0x0102L gives six zero bytes followed by
		// 0x01, 0x02.
		byte[] arr = new byte[8];
		arr[7] = (byte) (values & 0xFF);
		arr[6] = (byte) (values >> 8 & 0xFF);
		arr[5] = (byte) (values >> 16 & 0xFF);
		arr[4] = (byte) (values >> 24 & 0xFF);
		arr[3] = (byte) (values >> 32 & 0xFF);
		arr[2] = (byte) (values >> 40 & 0xFF);
		arr[1] = (byte) (values >> 48 & 0xFF);
		arr[0] = (byte) (values >> 56 & 0xFF);
		return arr;
	}

	/**
	 * int转为bytes
	 */
	public static byte[] intToBytes(int values) {
		// Big-endian, like longToBytes; 0x01020304 gives {0x01, 0x02, 0x03, 0x04}.
		byte[] arr = new byte[4];
		arr[3] = (byte) (values & 0xFF);
		arr[2] = (byte) (values >> 8 & 0xFF);
		arr[1] = (byte) (values >> 16 & 0xFF);
		arr[0] = (byte) (values >> 24 & 0xFF);
		return arr;
	}
	
	/**
	 * 从 byte列表中获取 short型
	 */
	public static short getShort(ArrayList arrList, int pos) {
        // Little-endian: pos holds the low byte and pos+1 the high byte, so [0x34, 0x12] gives
        // 0x1234. Both elements must be Byte objects. The high byte keeps its sign, so a high byte
        // of 0x80 or more gives a negative short.
        int highByte = ((Byte) arrList.get(pos + 1)).byteValue();
        int value = (highByte << 8)
                | (((Byte) arrList.get(pos)).byteValue() & 0xFF);
        return (short) value;
    }
    
	/**
	 * 判断是否是合法的 16进制 字符串
	 */
    public static boolean checkHexStr(String hexString) {
        boolean flag = false;
        String hexStr = hexString.toUpperCase(Locale.US);
        int len = hexStr.length();
        // Only even lengths of two or more pass, so the empty string and "A" both return false.
        // Checking is case-insensitive because the text is upper-cased first.
        if (len > 1 && (len % 2 == 0)) {
            final String HEX_EXT = "0123456789ABCDEF";
            for (int i = 0; i < len; i++) {
                String need = hexStr.substring(i, i + 1);
                if (!HEX_EXT.contains(need)) {
                    return flag;
                }
            }
            flag = true;
        }
        return flag;
    }
    
	/**
	 * 16进制转为byte[]
	 */
    public static byte[] hexStr2Bytes(String hexString) {
        byte[] bytes = null;
        // Returns null whenever checkHexStr rejects the text. Otherwise each two-character pair
        // becomes one byte, so "1AFF" gives {0x1A, (byte)0xFF}.
        if (checkHexStr(hexString)) {
            String hexStr = hexString.toUpperCase(Locale.US);
            int length = hexStr.length() / 2;
            bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = (byte) (Integer
                        .decode("0x" + hexStr.substring(i * 2, i * 2 + 1)
                                + hexStr.substring(i * 2 + 1, i * 2 + 2))
                        .intValue() & 0xFF);
            }
        }
        return bytes;
    }
    
    /**
     * 字符串转为 bytes
     */
    public static byte[] strTobytes(String str, int len) {
		Log.d(TAG, "strToBytes,str:" + str + "len:" + len);
		// The text must hold exactly two hex digits per requested byte; "0A1B" with len 2 gives
		// {0x0A, 0x1B}, and any other length returns null.
		if (str.length() != len * 2) {
			Log.d(TAG, "XXXXXXXXX====");
			return null;
		}
		byte[] b = str.getBytes();
		Log.d(TAG, "aa:" + b.length);
		byte[] ret = new byte[len];
		for (int i = 0; i < len; i++) {
			ret[i] = (byte) ((Character.digit(str.charAt(i * 2), 16) << 4)
					| (Character.digit(str.charAt(i * 2 + 1), 16) & 0xF));
		}
		return ret;
	}
    
    /**
     * byte[]转为 字符串
     */
	public static String bytesToHexString(byte[] src, int len) {   
        StringBuilder stringBuilder = new StringBuilder("");  
        // Null or empty input returns null rather than an empty string.
        if (src == null || src.length <= 0) {  
        	Log.d(TAG, "XXXXX" + src + ",len" + (src == null ? 0 : src.length));
            return null;  
        }     
        // Only the first len bytes are encoded, so len must not exceed src.length. Output is
        // lowercase, and single digits are zero-padded: {0x0A, (byte)0xFF} gives "0aff".
        for (int i = 0; i < len; i++) {  
            int v = src[i] & 0xFF;  
            String hv = Integer.toHexString(v);  
            if (hv.length() < 2) {  
                stringBuilder.append(0);  
            }    
            stringBuilder.append(hv);  
        }   
        return stringBuilder.toString();  
    }  
	
	/** 
	 * 获取 wlan0 接口的ipv4的ip
	 */
    public static String getLocalHostIp() {   
        // The empty string is returned when no matching address is found or when listing
        // interfaces fails.
        String localip = "";   
        String ipaddress = "";   
        try {     
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface   
                    .getNetworkInterfaces();     
            InetAddress inetAddress = null;
            while (netInterfaces.hasMoreElements()) {    
                NetworkInterface ni = netInterfaces.nextElement();    
                Enumeration<InetAddress> address = ni.getInetAddresses();   
                // Only the interface whose display name is exactly "wlan0" is examined. Its first
                // non-loopback IPv4 address is returned at once, and other interfaces are ignored.
                if (ni.getDisplayName().equals("wlan0")){ 
                    while(address.hasMoreElements()){
                        inetAddress = address.nextElement();   
                        if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress()))  
                        {     
                            ipaddress = inetAddress.getHostAddress().toString();   
                            return ipaddress;    
                        }  
                    }
                }  
            }   
        } catch (SocketException err) {   
            Log.e(TAG, "获取本地ip地址失败");    
            err.printStackTrace(); 
        }   
        return localip;    
    } 
    
    /** 
     * 地址转为byte
     */
    public static byte[] convertIpTobytes(String ip_addr) {
        if(ip_addr == null){  
            return null;  
        }else{  
            byte[] output = new byte[4];
            String[] parts = ip_addr.split("\\.");
            output[0] = (byte)Integer.parseInt(parts[0]);
            output[1] = (byte)Integer.parseInt(parts[1]);
            output[2] = (byte)Integer.parseInt(parts[2]);
            output[3] = (byte)Integer.parseInt(parts[3]);
            return output;  
        }  
    }
    
    /** 
     * 修改ip的最后一个Byte为0xff
     */
    public static String modifyIP(String ip){  
        if(ip == null){  
            return null;  
        } else {   
        	byte[] output = new byte[4];
            // Text shorter than four characters cannot be a dotted quad and returns null. Longer
            // text is split and its first three parts are kept.
            if(ip.length() >= 4){  
            	Log.d(TAG, "modifyIP, ip:" + ip);
            	String[] parts = ip.split("\\.");
            	output[0] = (byte)Integer.parseInt(parts[0]);
            	output[1] = (byte)Integer.parseInt(parts[1]);
            	output[2] = (byte)Integer.parseInt(parts[2]);
            	output[3] = (byte)0xff;		// 广播地址
            } else {
                return null;  
            }
            
            // bytes 转 string
            byte ip_address[] = output;
    		String ip_str = "";
    		if (output == null || output.length <= 0) {
    			return null;
    		}
    		for (int i = 0; i < ip_address.length; i++) {
    			String temp = Integer.toString(ip_address[i] & 0xFF);
    			if (i != 0) {
    				ip_str = ip_str + ".";
    			}
    			ip_str = ip_str + temp;
    		}
    		return ip_str;
        }  
    }
    
    /**  
     * 获取热点状态  
     */
    public static int getWifiApState(Context context) {   
        WifiManager wifi = (WifiManager) context   
                .getSystemService(Context.WIFI_SERVICE);   
        try {
            // The hotspot state is read by reflection through a public getWifiApState method on
            // the WifiManager instance. Any exception, including a missing method, is logged and
            // reported as WIFI_AP_STATE_FAILED (14).
            Method method = wifi.getClass().getMethod("getWifiApState");   
            int state = ((Integer) method.invoke(wifi)).intValue();  
            Log.i(TAG, "wifi state:  " + state); 
            return state;   
        } catch (Exception e) {  
            Log.e(TAG, "Cannot get WiFi AP state" + e);  
            return WIFI_AP_STATE_FAILED;   
        }  
    }   
    
    /**  
     * 判断wifi热点是否开启  
     */
    public static boolean isApEnabled(Context context) {   
        int wifistate = getWifiApState(context);   
        // Both ENABLING (12) and ENABLED (13) count as on, so a hotspot that is still starting
        // already reports true.
        if (WIFI_AP_STATE_ENABLING == wifistate   
                || WIFI_AP_STATE_ENABLED == wifistate) {   
            return true;   
        }   
        return false;   
    }  
}
