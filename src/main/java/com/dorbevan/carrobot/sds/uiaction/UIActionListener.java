package com.dorbevan.carrobot.sds.uiaction;

/**
 * UIActionDispatcher calls this on the main thread and ignores the returned boolean.
 */
public interface UIActionListener {

    /**
     * <div class="zh-cn">当UI动作被触发</div>
     *
     * <div class="en">When the respond action is triggered</div>
     *
     * @param action <div class="zh-cn">UI动作</div> 
     * <div class="en">UI action</div>
     * @return true 表示消费了动作<br>false 表示没有消费动作
     */
	boolean onUIAction(UIAction action);
}
