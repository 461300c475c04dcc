package com.dorbevan.util;

import java.util.regex.Pattern;

/**
 * Checks mainland licence plates of the ordinary 7-character form: a province abbreviation, the
 * letter of the issuing city, then five letters or digits. Plates use no I and no O.
 */
public class CarNumberUtils {

    private static final Pattern PLATE = Pattern.compile(
            "^[京沪粤浙津冀晋蒙辽吉黑苏闽皖赣鲁豫鄂湘桂琼渝川贵云藏陕甘青宁新][A-HJ-NP-Z][A-HJ-NP-Z0-9]{5}$");

    public static boolean isCarNumber(String number) {
        return number != null && PLATE.matcher(number).matches();
    }
}
