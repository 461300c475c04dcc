/*
 * One shared holder, created lazily under the synchronized getInstance, keeps a label and a name
 * for other code.
 */
package com.dorbevan.util;

/**
 * 保持状态的单例.
 **/
public class StateHolder {
    static StateHolder instance;
    String label,name;
    private StateHolder() {

    }
    public static synchronized StateHolder getInstance() {
        if (instance == null) {
            instance = new StateHolder();
        }
        return instance;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    public String getName(){
        return name;
    }
}
