/*
 * Unit test checking that RefTextSplitter.split returns an empty queue for null text.
 */
package com.quavador.tts;

import android.test.AndroidTestCase;

import java.util.Queue;

public class RefTextSplitterTest extends AndroidTestCase {
    RefTextSplitter mSpliter;

    @Override
    public void setUp() {
        mSpliter = new RefTextSplitter();
    }

    public void testSplitEmpty() {
        String text = null;
        // split returns before the type argument is used.
        Queue<DividedRefTextBean> ret = mSpliter.split(text, "native");
        assertTrue(ret.isEmpty());
    }

}
