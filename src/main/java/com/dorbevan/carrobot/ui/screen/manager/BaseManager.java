/*
 * Routes UI actions to registered listeners, and queues them while no listener is registered.
 * onUIAction either caches the action (when there are no listeners) or maps recorder and TTS view
 * actions to the matching BaseListener callbacks. Subclasses override it, call super first and
 * then handle their own actions. registerListener replays the queue through that override when a
 * new listener arrives, then empties it. The navigator set with setJumper is shared state that
 * destroy clears, so getJumper returns null after destroy.
 */
package com.dorbevan.carrobot.ui.screen.manager;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.ui.screenfragment.ScreenContainerView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseManager {
    private static final String TAG = "BaseManager";
    /**
     * Actions received while the listener list was empty, in arrival order; every access locks on
     * this list itself.
     */
    private List<UIAction> mCachedUIAction = new LinkedList();
    /**
     * Copy-on-write, so each dispatch loop iterates a snapshot, and a callback that registers or
     * unregisters a listener does not disturb the loop in progress.
     */
    protected CopyOnWriteArrayList<BaseListener> mListeners = new CopyOnWriteArrayList();
    /**
     * Last recognized text, stored by onRecorderRec before listeners are told.
     */
    public String mRecStr;
    /**
     * Last speech-output text, stored by onTTSContent before listeners are told.
     */
    public String mRefTextStr;
    private ScreenContainerView.ViewNavigator mViewNavigator;

    /**
     * Only drops the navigator; subclasses clear their own listeners and state before calling
     * this.
     */
    public void destroy() {
        this.mViewNavigator = null;
    }

    public void setJumper(ScreenContainerView.ViewNavigator viewNavigator) {
        this.mViewNavigator = viewNavigator;
    }

    public ScreenContainerView.ViewNavigator getJumper() {
        return this.mViewNavigator;
    }

    /**
     * List.remove drops the first entry equal to the action, and does nothing if it is absent.
     */
    protected void removeCachedUIAction(UIAction action) {
        synchronized (this.mCachedUIAction) {
            this.mCachedUIAction.remove(action);
        }
    }

    /**
     * Adds a listener at most once. When it is new, the cached actions are replayed through the
     * subclass onUIAction, which now sees a listener and dispatches them instead of caching them
     * again.
     */
    public void registerListener(BaseListener listener) {
        if (!this.mListeners.contains(listener)) {
            this.mListeners.add(listener);
            AILog.d(TAG, this + " . registered Listener, disable cache uiaction, " + "cachesQueue: " + this.mCachedUIAction, LogLevel.RELEASE);
            synchronized (this.mCachedUIAction) {
                // Replays a copy: a subclass's onUIAction removes handled actions from the cache.
                List<UIAction> cached = new LinkedList<UIAction>(this.mCachedUIAction);
                for (int i = 0; i < cached.size(); i++) {
                    UIAction cachedAction = cached.get(i);
                    // Mic view-type actions are still replayed, just not logged.
                    if (!UIAction.ViewType.VIEW_MIC.equals(cachedAction.getViewType())) {
                        AILog.d(TAG, this + " . use cache uiaction: " + cachedAction, LogLevel.RELEASE);
                    }
                    onUIAction(cachedAction);
                }
                // Whatever the replay left in the cache is dropped here, so each cached action is
                // replayed at most once.
                this.mCachedUIAction.clear();
            }
        }
    }

    /**
     * Once the last listener is removed, onUIAction goes back to caching new actions.
     */
    public void unRegisterListener(BaseListener listener) {
        if (this.mListeners.contains(listener)) {
            this.mListeners.remove(listener);
            AILog.d(TAG, this + " . unregistered Listener, enable cache uiaction");
        }
    }

    /**
     * Returns false when the action was cached for lack of listeners. Returns true when listeners
     * exist, including for view actions this switch does not map.
     */
    public boolean onUIAction(UIAction uiAction) {
        boolean used = false;
        // Null-safe, and only used to keep mic actions out of the logs.
        boolean isMic = uiAction != null && UIAction.ViewType.VIEW_MIC.equals(uiAction.getViewType());
        if (this.mListeners.size() == 0) {
            // No listener yet: keep the action until one registers
            synchronized (this.mCachedUIAction) {
                if (!isMic) {
                    AILog.d(TAG, this + " . add uiaction (" + uiAction + ") to cache queue " + "(" + this.mCachedUIAction + ")", LogLevel.RELEASE);
                }
                this.mCachedUIAction.add(uiAction);
            }
        } else {
            if (!isMic) {
                AILog.d(TAG, this + " . action:" + uiAction + " ," + "cachesQueue: " + this.mCachedUIAction);
            }
            // Recorder start and stop go to the listeners first, then to the MicManager singleton.
            switch (uiAction.getViewAction()) {
                case VIEW_ACTION_VAD_BEGIN_OF_SPEECH:
                    onRecorderDetectVoice();
                    break;
                case VIEW_ACTION_READY_FOR_SPEECH:
                    onRecorderStart();
                    MicManager.getInstance().onRecorderStart();
                    break;
                case VIEW_ACTION_RECORDER_STOPPED:
                    onRecorderStop();
                    MicManager.getInstance().onRecorderStop();
                    break;
                case VIEW_ACTION_RMS:
                    onRecorderRms(uiAction.getRmsDb());
                    break;
                case VIEW_ACTION_RECORDER_ERR:
                    // The output is parsed as an integer, and errID stays 0 when parsing fails.
                    // For example, output "1001" gives 1001 and "abc" gives 0.
                    int errID = 0;
                    try {
                        errID = Integer.valueOf(String.valueOf(uiAction.getOutput())).intValue();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    onRecorderError(errID);
                    break;
                case VIEW_ACTION_RECORDER_REC:
                    onRecorderRec(String.valueOf(uiAction.getOutput()));
                    break;
                case VIEW_ACTION_TTS:
                    onTTSContent(String.valueOf(uiAction.getOutput()));
                    break;
                default:
                    break;
            }
            used = true;
        }
        return used;
    }

    /**
     * Each of these fan-outs calls every element of the listener snapshot in registration order.
     */
    protected void onRecorderDetectVoice() {
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            ((BaseListener) iterator.next()).onRecorderDetectVoice();
        }
    }

    protected void onRecorderStop() {
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            ((BaseListener) iterator.next()).onRecorderStop();
        }
    }

    protected void onRecorderStart() {
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            ((BaseListener) iterator.next()).onRecorderStart();
        }
    }

    protected void onRecorderRms(float rmsDb) {
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            ((BaseListener) iterator.next()).onRecorderRms(rmsDb);
        }
    }

    protected void onRecorderError(int errID) {
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            ((BaseListener) iterator.next()).onRecorderError(errID);
        }
    }

    protected void onRecorderRec(String recText) {
        this.mRecStr = recText;
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            ((BaseListener) iterator.next()).onRecorderResult(this.mRecStr);
        }
    }

    protected void onTTSContent(String refText) {
        this.mRefTextStr = refText;
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            ((BaseListener) iterator.next()).onTTSContent(this.mRefTextStr);
        }
    }

    /**
     * Returns true unless the action's extra holds "tomainpage" with a value other than 1. A null
     * action, a null extra or a missing key all count as 1, so {"tomainpage":0} is the only kind
     * of case that gives false.
     */
    public static boolean goToMainPageWhenExit(UIAction uiAction) {
        if (uiAction == null || uiAction.getExtra() == null || uiAction.getExtra().optInt("tomainpage", 1) == 1) {
            return true;
        }
        return false;
    }
}
