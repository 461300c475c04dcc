package com.quavador.tts;

import java.util.LinkedList;

/**
 * Synthesized blocks waiting for the player, in the order they were added. A block with neither
 * text nor data marks the end of an utterance's audio.
 */
public class SynthesizedBlockQueue {

    private final LinkedList<SynthesizedBlock> mBlocks = new LinkedList<SynthesizedBlock>();

    public synchronized void addBlock(SynthesizedBlock block) {
        mBlocks.add(block);
    }

    /**
     * @return the oldest block, or null when the queue is empty
     */
    public synchronized SynthesizedBlock pollBlock() {
        return mBlocks.poll();
    }

    public synchronized void clear() {
        mBlocks.clear();
    }

    static boolean isEndBlock(SynthesizedBlock block) {
        return block.getTextBean() == null && block.getData() == null;
    }
}
