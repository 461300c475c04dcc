/*
 * Configuration for core type "cn.gram" with only the inherited base settings.
 */
package com.quavador.localservice;

public class LocalGrammarConfig extends BaseLocalConfig {

    public LocalGrammarConfig() {
        super();
        setCoreType("cn.gram");
    }

}
