package com.quavador.util;

public class TextFormatHelper {

    private static final char CHAR_a = 'a';
    private static final char CHAR_z = 'z';
    private static final char CHAR_A = 'A';
    private static final char CHAR_0 = '0';
    private static final char CHAR_9 = '9';
    private static final char CHAR_Z = 'Z';
    private static final char CHAR_BLANK = ' ';
    private static String en_Empty = " ";
    private static String cn_Empty = "\u00a0";
    private static final String TAG = "TextFormatHelper";

    /**
     * Reused by formatTextTrimSpace on each call; only that synchronized method may touch it,
     * because concurrent appends would mix results.
     */
    private static StringBuffer result = new StringBuffer();

    public static String processName(String name) {
        String ret = "";
        ret = trimFullWidthSpace(name);
        ret = formatTextTrimSpace(ret);
        ret = ret.replace("\"", "\'");
        return ret;
    }


    /**
     * 将不换行空格替换为普通空格，并去掉首尾空白
     * @param content
     */
    public static String trimFullWidthSpace(String content) {
        // replaceAll takes a regex, but the non-breaking space has no special meaning there, so it
        // matches literally. trim() then strips the ends, including any leading or trailing spaces
        // produced by the replacement.
        return content.replaceAll(cn_Empty, en_Empty).trim();
    }


    /***
     * 不同类型字符（字母、数字、其他）之间插入填充字符
     */
    private static String formatDiffTypeTextFillChar(String content, String fillChar) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < content.length(); i++) {
            char charAt = content.charAt(i);
            // A fill is never inserted next to an ASCII space, and never at index 0. The letter
            // test is the char range 'A' to 'z', which also includes the six characters between
            // 'Z' and 'a'. For example, "abc12中" with "-" gives "abc-12-中".
            if (i > 0 && charAt != CHAR_BLANK && content.charAt(i - 1) != CHAR_BLANK) {
                char charPre = content.charAt(i - 1);
                if (charAt >= CHAR_A && charAt <= CHAR_z) {
                    if (!(charPre >= CHAR_A && charPre <= CHAR_z)) {
                        sb.append(fillChar).append(charAt);
                        continue;
                    }
                } else if (charAt >= CHAR_0 && charAt <= CHAR_9) {
                    if (!(charPre >= CHAR_0 && charPre <= CHAR_9)) {
                        sb.append(fillChar).append(charAt);
                        continue;
                    }
                } else if ((charPre >= CHAR_0 && charPre <= CHAR_9) || (charPre >= CHAR_A && charPre <= CHAR_z)) {
                    sb.append(fillChar).append(charAt);
                    continue;
                }
            }
            sb.append(charAt);
        }
        return sb.toString();
    }

    /**
     * Keeps every non-space char, and keeps a space only when both of its neighbours fall in
     * 'A'..'z'. For example, "a b" stays the same, "中 文" becomes "中文", and "ab  cd" becomes
     * "abcd", because each of the two spaces has a space as a neighbour.
     */
    private static synchronized String formatTextTrimSpace(String oldText) {
        result.setLength(0);
        int length = oldText.length();
        for (int i = 0; i < length; i++) {
            char charAt = oldText.charAt(i);

            if (charAt != CHAR_BLANK) {
                result.append(charAt);
            } else if (i != 0 && i != length - 1) {
                char charPre = oldText.charAt(i - 1);
                if (i < length - 1) {
                    char charNext = oldText.charAt(i + 1);
                    if (charPre >= CHAR_A && charPre <= CHAR_z && charNext >= CHAR_A && charNext <= CHAR_z) {
                        result.append(charAt);
                    }
                }
            }
        }
        return result.toString();
    }


}
