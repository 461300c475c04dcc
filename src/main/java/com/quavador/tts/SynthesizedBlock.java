/*
 * Pairs a DividedRefTextBean with synthesized output; each subclass decides the payload type
 * behind the untyped getData and setData pair.
 */
package com.quavador.tts;

public abstract class SynthesizedBlock {
    private DividedRefTextBean textBean;

    public SynthesizedBlock(DividedRefTextBean textBean){
        this.textBean = textBean;
    }

    public DividedRefTextBean getTextBean() {
        return textBean;
    }

    public void setTextBean(DividedRefTextBean textBean) {
        this.textBean = textBean;
    }

    public abstract Object getData();
    public abstract void setData(Object data);

}
