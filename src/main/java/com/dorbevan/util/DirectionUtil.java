/*
 * Maps a degree heading to one of eight 45° sectors: 90 gives (113%360)/45 = 2.
 */
package com.dorbevan.util;

public class DirectionUtil {
	public static String getDirectionName(String[] dirs, int degree){
		return dirs[getDirectionIndex(degree)];
	}
	
	public static int getDirectionIndex(int degree){
		return (Math.abs((degree + 23) % 360 / 45)) % 8;
	}
}
