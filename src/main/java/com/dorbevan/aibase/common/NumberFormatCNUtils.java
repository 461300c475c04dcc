package com.dorbevan.aibase.common;

/** Numbers as Chinese words, the way they are read out: 10 as 十, 105 as 一百零五, 100010 as 十万零一十. */
public class NumberFormatCNUtils {

	private static final String[] DIGITS = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
	private static final String[] POSITIONS = {"", "十", "百", "千"};
	private static final String[] SECTIONS = {"", "万", "亿"};

	public static String numberProcess(int number) {
		if (number == 0) {
			return DIGITS[0];
		}
		long n = number;
		String sign = "";
		if (n < 0) {
			sign = "负";
			n = -n;
		}
		int[] groups = new int[SECTIONS.length];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = (int) (n % 10000);
			n /= 10000;
		}
		StringBuilder sb = new StringBuilder();
		boolean zeroBefore = false;
		for (int i = groups.length - 1; i >= 0; i--) {
			int group = groups[i];
			if (group == 0) {
				zeroBefore = sb.length() > 0;
				continue;
			}
			// A gap (an empty group or leading zeros in this one) is read as one 零.
			if (sb.length() > 0 && (zeroBefore || group < 1000)) {
				sb.append(DIGITS[0]);
			}
			sb.append(section(group)).append(SECTIONS[i]);
			zeroBefore = false;
		}
		String words = sb.toString();
		if (words.startsWith("一十")) {
			words = words.substring(1);
		}
		return sign + words;
	}

	/** 1 to 9999 in words, one 零 for each run of zeros between digits. */
	private static String section(int value) {
		StringBuilder sb = new StringBuilder();
		boolean zero = false;
		for (int pos = 3; pos >= 0; pos--) {
			int digit = value / (int) Math.pow(10, pos) % 10;
			if (digit == 0) {
				zero = sb.length() > 0;
			} else {
				if (zero) {
					sb.append(DIGITS[0]);
					zero = false;
				}
				sb.append(DIGITS[digit]).append(POSITIONS[pos]);
			}
		}
		return sb.toString();
	}
}
