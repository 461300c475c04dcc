/*
 * Forwards error-tip and exit UI actions to registered ErrTipListeners. onUIAction runs
 * BaseManager's handling first, which caches the action when no listener is registered or
 * dispatches its recorder and TTS parts. It then fans the error-page and exit actions out to the
 * listeners. Because it always returns true and never removes anything from the cache, every
 * cached action is replayed once a listener registers.
 */
package com.dorbevan.carrobot.ui.screen.manager;

import com.dorbevan.carrobot.sds.uiaction.UIAction;

import java.util.Iterator;

public class ErrTipManager extends BaseManager {
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static ErrTipManager mErrTipManager;

    /**
     * Listeners registered on this manager must implement this interface, since every fan-out
     * casts each listener to it.
     */
    public interface ErrTipListener extends BaseListener {
        void onErrCallPage(String tipText);

        void onErrMusicPage(UIAction uiAction);

        void onErrNaviPage(String tipText);

        void onExit(UIAction uiAction);
    }

    private ErrTipManager() {
    }

    /**
     * Both the method modifier and the block lock on the class object, so creation and return
     * happen under a single lock.
     */
    public static synchronized ErrTipManager getInstance() {
        synchronized (ErrTipManager.class) {
            if (mErrTipManager == null) {
                mErrTipManager = new ErrTipManager();
            }
            return mErrTipManager;
        }
    }

    @Override
    public boolean onUIAction(UIAction uiAction) {
        super.onUIAction(uiAction);
        switch (uiAction.getViewAction()) {
            case VIEW_ACTION_ERROR_CALLPAGE:
                onErrCallPage(uiAction);
                break;
            case VIEW_ACTION_ERROR_NAVIPAGE:
                onErrNaviPage(uiAction);
                break;
            case VIEW_ACTION_ERROR_MUSICPAGE:
                onErrMusicPage(uiAction);
                break;
            case VIEW_ACTION_EXIT:
                onExit(uiAction);
                break;
        }
        return true;
    }

    /**
     * The action's output is converted to a String; the navigation error page gets the same
     * treatment, while the music error page and exit receive the whole action.
     */
    private void onErrCallPage(UIAction uiAction) {
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((ErrTipListener) listener).onErrCallPage(String.valueOf(uiAction.getOutput()));
            }
        }
    }

    private void onErrNaviPage(UIAction uiAction) {
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((ErrTipListener) listener).onErrNaviPage(String.valueOf(uiAction.getOutput()));
            }
        }
    }

    private void onExit(UIAction uiAction) {
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((ErrTipListener) listener).onExit(uiAction);
            }
        }
    }

    private void onErrMusicPage(UIAction uiAction) {
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((ErrTipListener) listener).onErrMusicPage(uiAction);
            }
        }
    }

    /**
     * Clears listeners before the base drops the navigator; the base cache is left as it is.
     */
    @Override
    public void destroy() {
        this.mListeners.clear();
        super.destroy();
    }
}
