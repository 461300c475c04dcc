/*
 * Holds synthesized output as a byte array; setData casts its argument, so a non-null argument of
 * another type throws ClassCastException.
 */
package com.quavador.tts;

public class SynthesizedBytesBlock extends SynthesizedBlock {
    private byte[] data;

    public SynthesizedBytesBlock(DividedRefTextBean textBean,byte[] data) {
        super(textBean);
        this.data = data;
    }

    @Override
    public void setData(Object data) {
        this.data = (byte[]) data;
    }

    @Override
    public Object getData() {
        return data;
    }
}
