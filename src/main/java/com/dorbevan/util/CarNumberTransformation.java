package com.dorbevan.util;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows the letters of a plate number in upper case while the typed text keeps its own case.
 */
public class CarNumberTransformation extends ReplacementTransformationMethod {

    private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    @Override
    protected char[] getOriginal() {
        return LOWER;
    }

    @Override
    protected char[] getReplacement() {
        return UPPER;
    }
}
