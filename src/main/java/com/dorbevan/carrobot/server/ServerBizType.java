/*
 * Numeric codes for kinds of server request; findByValue maps a code back to its constant and
 * returns OTHER for any code outside 1 to 3, such as 0 or 7.
 */
package com.dorbevan.carrobot.server;

public enum ServerBizType {
	DEVICE_GENERATE(1),
	BAIDU_BIND(2),
    HUD_SETUP(3),
	OTHER(0);
	private final int value;  
	
	private ServerBizType(int value){  
	    this.value = value;  
	}  
	
	public int getValue(){  
	    return value;  
	}  
	
	public static ServerBizType findByValue (int value){  
		ServerBizType result = OTHER;
		switch (value) {
		case 1:
			result = DEVICE_GENERATE;
			break;
		case 2:
			result = BAIDU_BIND;
			break;
        case 3:
            result = HUD_SETUP;
            break;
		default:
			result = OTHER;
			break;
		}
		return result;  
	}  
}
