/*
 * Maps Chinese characters to their pinyin readings and expands text into every possible pinyin
 * spelling. load reads a tab-separated asset into a map from character to readings; getPinyins and
 * clear use that map, which stays null until load has run. getPinyinSegments strips punctuation,
 * turns each character above code 128 into a segment of its distinct readings, and merges runs of
 * ASCII letters and digits into one segment. expandCombinations then picks one entry per segment
 * in every possible way and joins them with spaces.
 */
package com.dorbevan.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PinYinHelper {
    private static PinYinHelper instance = null;

    /**
     * Keys are one-character strings; values are that character's readings in file order.
     */
    private HashMap<String, LinkedList<String>> pinyinMap = null;

    private PinYinHelper() {
    }

    public static synchronized PinYinHelper getInstance() {
        if (instance == null) {
            instance = new PinYinHelper();
        }
        return instance;
    }

    public void load() {
        // Replaces the whole map, so calling load again rereads the asset.
        pinyinMap = readDict(LauncherApplication.getContext(), "hz2py.resv2");
    }

    public void clear() {
        pinyinMap.clear();
    }

    /**
     * Each line is split on tabs, the first field being the key and the rest its readings, so
     * "X\ta\tb" maps "X" to [a, b]. A repeated key keeps only its last line; on an exception the
     * error is printed and the entries read so far are returned.
     */
    private HashMap<String, LinkedList<String>> readDict(Context context, String assetsName) {
        InputStream inputStream = null;
        BufferedReader reader = null;
        HashMap<String, LinkedList<String>> pyDictMap = new HashMap<String, LinkedList<String>>();
        try {
            long startTime = System.currentTimeMillis();
            AssetManager assManager = context.getAssets();
            inputStream = assManager.open(assetsName);
            reader = new BufferedReader(new InputStreamReader(
                    inputStream));
            String line;
            if (reader != null) {
                while ((line = reader.readLine()) != null) {
                    String[] charPinyins = line.split("\t");
                    LinkedList<String> pyList = new LinkedList<String>();
                    pyList.addAll(Arrays.asList(charPinyins));
                    String character = pyList.removeFirst();
                    pyDictMap.put(character, pyList);
                }
            }
            long costTime = System.currentTimeMillis() - startTime;
            AILog.d("AIPinYinHelper", "cost time:" + costTime + " , mapSize:" + pyDictMap.size());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return pyDictMap;
    }


    /**
     * Returns null for a character not in the dictionary; the list returned is the one stored in
     * the map.
     */
    public List<String> getPinyins(char c) {
        return pinyinMap.get(String.valueOf(c));
    }

    /**
     * Removes the listed ASCII and full-width punctuation, the hyphen and every whitespace
     * character.
     */
    public static String stripPunctuation(String s) {
        return s.replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）+|{}【】‘；：”“’。，、？\\-\\s]", "");
    }

    public static ArrayList<ArrayList<String>> getPinyinSegments(String text) {
        text = stripPunctuation(text);
        if (text == null) {
            return null;
        }

        boolean lastCharIsChinese = false;
        char[] chars = text.toCharArray();
        ArrayList<ArrayList<String>> segments = new ArrayList<ArrayList<String>>(
                chars.length);
        for (int i = 0; i < chars.length; i++) {
            // Any code above 128 is looked up; one with no readings adds no segment but still sets
            // the flag, so following ASCII starts a new segment.
            if (chars[i] > 128) {
                lastCharIsChinese = true;
                List<String> list = PinYinHelper.getInstance().getPinyins(
                        chars[i]);
                if (list != null && list.size() > 0) {
                    ArrayList<String> segment = new ArrayList<String>(
                            list.size());
                    segments.add(segment);

                    for (String pinyin : list) {
                        // Duplicate readings in the dictionary are dropped so each appears once in
                        // the segment.
                        if (!segment.contains(pinyin)) {
                            segment.add(pinyin);
                        }
                    }
                }
            } else if (chars[i] >= 48 && chars[i] <= 122) {
                ArrayList<String> segment = null;
                // A new ASCII segment starts after a Chinese character or at the very start;
                // otherwise the character joins the previous ASCII segment.
                if (lastCharIsChinese || segments.isEmpty()) {
                    segment = new ArrayList<String>(1);
                    segments.add(segment);
                } else {
                    segment = segments.get(segments.size() - 1);
                }
                lastCharIsChinese = false;
                if (segment.isEmpty()) {
                    segment.add(String.valueOf(chars[i]));
                } else {
                    // An ASCII run is kept as one string: "a1" followed by a character with
                    // readings p and q gives [["a1"], ["p", "q"]].
                    segment.add(segment.remove(0) + chars[i]);
                }
            }
        }

        return segments;
    }

    /**
     * Get all string combinations of the split of words. So, every pinyin string is the pinyin string of
     * a segment of the speech text.
     * <p/>
     * The sub pinyin string of a segment of the speech text will be exchanged to make up all possible combinations.
     * The total combinations is the product of number of candidate pinyin strings of every segment.
     */
    public static String[] expandCombinations(
            List<ArrayList<String>> segments) {
        // The count is the product of segment sizes, so sizes [2, 3] give 6 strings, an empty
        // segment gives none, and an empty segment list gives one string " ".
        int[] sizes = new int[segments.size()];
        int totalCombos = 1;
        // calculate the number of all combinations
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = segments.get(i).size();
            totalCombos *= sizes[i];
        }

        int[] indices = new int[sizes.length];
        String[] combos = new String[totalCombos];
        for (int i = 0; i < combos.length; i++) {
            StringBuffer buffer = new StringBuffer();
            // Each result begins and ends with a space and separates segments with single spaces,
            // such as " a1 p ".
            buffer.append(' ');
            for (int m = 0; m < sizes.length; m++) {
                buffer.append(segments.get(m).get(indices[m]));
                buffer.append(' ');
            }
            combos[i] = buffer.toString();

            // Advances like an odometer with the first segment turning fastest: the lowest index
            // that can still grow is raised and every lower one reset, so sizes [2, 3] run (0,0),
            // (1,0), (0,1), (1,1), (0,2), (1,2).
            for (int m = 0; m < sizes.length; m++) {
                if (indices[m] + 1 < sizes[m]) {
                    indices[m]++;
                    for (int n = 0; n < m; n++) {
                        indices[n] = 0;
                    }
                    break;
                }
            }
        }

        return combos;
    }

}
