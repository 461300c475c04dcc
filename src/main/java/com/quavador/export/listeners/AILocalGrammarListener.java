package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * 本地语法编译引擎回调接口
 */
public interface AILocalGrammarListener {

    void onInit(int status);

    void onError(AIError error);

    /**
     * 语法编译完成
     *
     * @param recordId 本次请求的recordId
     * @param path     编译结果文件路径
     */
    void onUpdateCompleted(String recordId, String path);
}
