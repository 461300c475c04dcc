/*
 * Mutable record of one piece of text ready for synthesis, together with the range it covers in
 * the source text; RefTextSplitter builds a queue of these.
 */
package com.quavador.tts;

/**
 * 用于记录已经分好句的合成文本，以及对应的原始文本范围
 *
 * LinkedList<DividedRefTextBean>
 */
public class DividedRefTextBean {
    // 合成文本
    private String refText;
    /**
     * Start index of this piece within orginalText.
     */
    private int beginPos;
    /**
     * Inclusive end index: a piece covering all of a 10-character text has beginPos 0 and endPos
     * 9.
     */
    private int endPos;
    private String orginalText;

    public DividedRefTextBean(String refText, int beginPos, int endPos, String orginalText) {
        this.refText = refText;
        this.beginPos = beginPos;
        this.endPos = endPos;
        this.orginalText = orginalText;
    }

    public String getRefText() {
        return refText;
    }

    public void setRefText(String refText) {
        this.refText = refText;
    }

    public int getBeginPos() {
        return beginPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public void setEndPos(int endPos) {
        this.endPos = endPos;
    }

    public void setBeginPos(int beginPos) {
        this.beginPos = beginPos;
    }

    public String getOrginalText() {
        return orginalText;
    }

    public void setOrginalText(String orginalText) {
        this.orginalText = orginalText;
    }

}
