/*
 * Turns reference text into a queue of DividedRefTextBean pieces for synthesis. split returns at
 * most one piece, which spans the whole input. splitv2 moves the next chunk of at most
 * mSpliteLength characters from the front of mUnProcessedSb into the reused mHandlingSb buffer.
 */
package com.quavador.tts;

import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Pattern;

public class RefTextSplitter {
    public final static String TAG = "RefTextSplitter";
    private final static String SPLITE_REGX = "[，。；？?;!]|(\\.\\s)|(\\,\\s)";
    private final static String SPLITE_REGXV2 = "([，。！？：；!?;]|([…]{1,2})|([\\.]{3,6}))";
    private final static int SPLIT_LENGTH_CLOUD = 50;
    private final static int SPLIT_LENGTH_LOCAL = 50;
    private Pattern mPattern = Pattern.compile(SPLITE_REGXV2);
    // 限定分句的最大长度
    private int mSpliteLength = SPLIT_LENGTH_CLOUD;
    // 处理过程中的buffer
    private StringBuilder mHandlingSb = new StringBuilder();

    private StringBuilder mUnProcessedSb = new StringBuilder();

    public Queue<DividedRefTextBean> split(String refText, String synthesizerType) {
        Queue<DividedRefTextBean> result = new LinkedList<DividedRefTextBean>();
        if (refText == null) {
            return result;
        }
        // The whole text becomes one piece with inclusive end index length - 1, so an empty string
        // gives the range 0 to -1.
        result.add(new DividedRefTextBean(refText, 0, refText.length() - 1, refText));
        return result;
    }

    /**
     * Returns the shared mHandlingSb, so callers must copy its contents before the next call
     * clears and refills it.
     */
    private StringBuilder splitv2() {
        mHandlingSb.delete(0, mHandlingSb.length());
        if (mUnProcessedSb.length() > 0) {
            String tmpString;
            // Example: with 120 pending characters and a limit of 50, the first 50 move to
            // mHandlingSb and 70 remain.
            if (mUnProcessedSb.length() < mSpliteLength) {
                tmpString = mUnProcessedSb.toString();

            } else {
                tmpString = mUnProcessedSb.substring(0, mSpliteLength);
            }
            mUnProcessedSb.delete(0, tmpString.length());
            mHandlingSb.append(tmpString);
        }
        return mHandlingSb;

    }

}
