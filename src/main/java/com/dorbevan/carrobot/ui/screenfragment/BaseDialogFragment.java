/*
 * Base for dialog fragments that turns platform lifecycle callbacks into a guarded chain of
 * onRealStart, onRealResume, onRealPause and onRealStop calls for subclasses. mState records the
 * last step delivered, so repeated or out-of-order callbacks are dropped. Each step is also
 * skipped while LauncherApplication reports the matching trigger state. setUserVisibleHint drives
 * the same resume and pause path, so visibility changes and platform resume/pause share one state.
 * onCreateView and onDestroyView bracket the page with CountlyTracker start and end events keyed
 * by getPageName.
 */
package com.dorbevan.carrobot.ui.screenfragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.stack.NodeDialogFragment;
import com.dorbevan.carrobot.stack.StackContracts;

/**
 * 对话框形式的Fragment基类
 *
 * @see NodeDialogFragment
 */
public abstract class BaseDialogFragment extends NodeDialogFragment implements KeyEvent.Callback, StackContracts.Marker {
    protected static final String TAG = BaseDialogFragment.class.getSimpleName();
    /**
     * Last lifecycle step passed to subclasses: null until onCreate, then create, and destory once
     * the view is torn down.
     */
    protected State mState;
    /**
     * Set once in onCreate and never cleared; together with mIsViewCreated it gates
     * setUserVisibleHint.
     */
    private boolean mIsCreated = false;
    /**
     * True between a delivered onRealResume and the next onRealPause. setUserVisibleHint acts only
     * when the hint differs from it, so a false hint before any resume is ignored.
     */
    private boolean mCurrentIsVisibleToUser;

    /**
     * True from onCreateView until onDestroyView; subclasses read it to decide whether their view
     * can take key events.
     */
    protected boolean mIsViewCreated = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AILog.d(TAG, "onAttach " + this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AILog.d(TAG, "onCreate " + this);
        mState = State.create;
        mIsCreated = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AILog.d(TAG, "onCreateView " + this);
        mIsViewCreated = true;

        // getPageName is called here, so subclasses must be able to answer it before their view
        // exists; onDestroyView sends the matching end event with the same name.
        CountlyTracker.pageStart(getContext(), getPageName());

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onStart() {
        super.onStart();

        __start();
    }

    /**
     * 检测activity的对应生命周期，也就是托管的Fragment是否在该生命流程之上
     */
    private void __start() {

        // When skipped here, mState is left unchanged, so a later resume() still sees create and
        // retries the start.
        if (getTriggerFragmentLifeCycleState() == LauncherApplication.TraggerState.Start) {
            AILog.w(TAG, "onActivityStart, ignore " + this);
            return;
        }

        // Any state other than start moves to start, including stop after an earlier cycle; a
        // second onStart without a stop in between is only logged.
        if (mState != State.start) {
            AILog.d(TAG, "onStart " + this);
            mState = State.start;
            onRealStart();
        } else {
            AILog.w(TAG, "onStart ,Current State is " + mState + ", " + this, LogLevel.RELEASE);
        }
    }


    @Override
    public void onResume() {
        AILog.w(TAG, "fragment on resume");
        super.onResume();

        resume();
    }

    @Override
    public void onPause() {
        AILog.w(TAG, "fragment on pause");
        super.onPause();
        pause();
    }

    private void resume() {
        // Example: onStart came while the trigger state was Start, so mState stayed create.
        // onResume then runs __start first, and if that succeeds the block below resumes in the
        // same call. If __start is skipped again, mState is still create and the call ends in the
        // invalid-state log.
        if (mState == State.create) {
            AILog.w(TAG, "resume, attach callback start() " + this);
            __start();
        }

        // Only start or pause can move to resume. stop, destory and an existing resume are logged
        // and ignored, so onRealResume never runs twice without a pause between.
        if (mState == State.start || mState == State.pause) {
            /**如果当前不是主activity/fragment则直接返回 */
            if (getTriggerFragmentLifeCycleState() == LauncherApplication.TraggerState.Resume) {
                AILog.w(TAG, "onActivityResume, ignore " + this);
                return;
            }

            AILog.d(TAG, "onResume ,Current State is " + mState + ", " + this);
            mState = State.resume;
            mCurrentIsVisibleToUser = true;
            onRealResume();
        } else {
            AILog.w(TAG, "resume, invalid state:" + mState + ", ignore " + this, LogLevel.RELEASE);
        }
    }

    private void pause() {
        // Pause is delivered only from resume, so onRealPause always follows an onRealResume. A
        // skipped pause leaves mState at resume and mCurrentIsVisibleToUser true.
        if (mState == State.resume) {
            /**如果当前不是主activity/fragment则直接返回 */
            if (getTriggerFragmentLifeCycleState() == LauncherApplication.TraggerState.Pause) {
                AILog.w(TAG, "onActivityPause, ignore " + this);
                return;
            }

            AILog.d(TAG, "onPause " + this);
            mState = State.pause;
            mCurrentIsVisibleToUser = false;
            onRealPause();
        } else {
            AILog.w(TAG, "pause, invalid state:" + mState + ", ignore " + this, LogLevel.RELEASE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        __stop();
    }

    private void __stop() {

        /**如果当前不是主activity/fragment则直接返回 */
        if (getTriggerFragmentLifeCycleState() == LauncherApplication.TraggerState.Stop) {
            AILog.w(TAG, "onActivityStop, ignore " + this);
            return;
        }

        // Any state but stop leads to onRealStop, including destory; a repeated onStop is only
        // logged.
        if (mState != State.stop) {
            AILog.d(TAG, "onStop " + this);
            mState = State.stop;
            onRealStop();
        } else {
            AILog.w(TAG, "onStop ,Current State is " + mState + ", " + this, LogLevel.RELEASE);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Gives subclasses onRealStop before teardown when the platform onStop did not deliver it,
        // for example because the trigger state skipped it. __stop can still skip it again for the
        // same reason.
        if (mState != State.stop && mState != State.destory) {
            AILog.w(TAG, "ondestoryview, attach callback stop() " + this);
            __stop();
        }

        AILog.d(TAG, "onDestroyView " + this);
        // Set even if __stop was skipped, so pause and resume are ignored until onStart or
        // onCreate moves the state on.
        mState = State.destory;
        mIsViewCreated = false;

        CountlyTracker.pageEnd(getContext(), getPageName());
    }


    /**
     * Read on every call, so each guard compares against the application's current trigger state,
     * not one cached earlier.
     */
    private LauncherApplication.TraggerState getTriggerFragmentLifeCycleState() {
        return LauncherApplication.getInstance().getTriggerState();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only after onCreate, while a view exists, and on a real change. true goes through
        // resume() and false through pause(), with the same state and trigger-state checks as the
        // platform callbacks.
        if (mIsCreated && mIsViewCreated && mCurrentIsVisibleToUser != isVisibleToUser) {
            AILog.d(TAG, "setUserVisibleHint " + isVisibleToUser + ", " + this);
            if (isVisibleToUser) {
                resume();
            } else {
                pause();
            }
        }
    }

    /**
     * Start由Fragment的onStart触发
     */
    public abstract void onRealStart();

    /**
     * Resume由Fragment的onResume触发
     */
    public abstract void onRealResume();

    /**
     * Pause由Fragment的onPause触发
     */
    public abstract void onRealPause();

    /**
     * Stop由Fragment的onStop或onDestroyView触发
     */
    public abstract void onRealStop();


    /**
     * 页面名称
     *
     * @return String
     */
    public abstract String getPageName();


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves the key event unhandled unless a subclass overrides the callback.
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    /**
     * The guards compare states only by equality, so declaration order has no effect on
     * transitions.
     */
    enum State {
        create,
        start,
        pause,
        resume,
        stop,
        destory
    }
}
