package com.quavador;

/**
 * 本地与云端识别结果的选取策略
 */
public interface IMergeRule {

    /**
     * @param local 本地识别结果，可能为null
     * @param cloud 云端识别结果，可能为null
     * @return 选中的结果
     */
    AIResult mergeResult(AIResult local, AIResult cloud);
}
