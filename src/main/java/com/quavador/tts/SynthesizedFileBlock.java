/*
 * Holds synthesized output as a File; setData casts its argument to File, so a non-null argument
 * of another type throws ClassCastException.
 */
package com.quavador.tts;

import java.io.File;

public class SynthesizedFileBlock extends SynthesizedBlock {

    private File data;

    public SynthesizedFileBlock(DividedRefTextBean textBean,File data) {
        super(textBean);
        this.data = data;
    }

    @Override
    public void setData(Object data) {
        this.data = (File) data;
    }

    @Override
    public Object getData() {
        return data;
    }

}
