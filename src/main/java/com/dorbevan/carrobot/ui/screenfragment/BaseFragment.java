/*
 * Base for full-screen fragments in the stack; it turns platform lifecycle callbacks into guarded
 * onRealStart, onRealResume, onRealPause and onRealStop calls for subclasses. mState keeps the
 * last delivered step, so duplicate or out-of-order callbacks are only logged. Each step is also
 * skipped while LauncherApplication reports the matching trigger state. setUserVisibleHint shares
 * the resume and pause path with the platform callbacks. onCreateView and onDestroyView send
 * CountlyTracker page start and end events named by getPageName.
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
import com.dorbevan.carrobot.stack.NodeFragment;
import com.dorbevan.carrobot.stack.StackContracts;

/**
 * Fragment基类
 *
 * @see NodeFragment
 */
public abstract class BaseFragment extends NodeFragment implements KeyEvent.Callback, StackContracts.Marker {
    protected static final String TAG = BaseFragment.class.getSimpleName();
    /**
     * Null before onCreate, then create; becomes destory in onDestroyView whether or not a stop
     * was delivered.
     */
    protected State mState;
    /**
     * Set in onCreate and never reset; setUserVisibleHint does nothing until it is true.
     */
    private boolean mIsCreated = false;
    /**
     * Tracks whether the last delivered step was a resume (true) or a pause (false); starts false,
     * so an initial false visibility hint causes no pause.
     */
    private boolean mCurrentIsVisibleToUser;

    /**
     * Cleared in onDestroyView; screen subclasses return false from onKeyDown while it is false.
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

        // Calls the abstract getPageName during view creation, so subclasses cannot depend on
        // their view for the name.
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

        // A skip here keeps mState as it was; resume() later retries the start if the state is
        // still create.
        if (getTriggerFragmentLifeCycleState() == LauncherApplication.TraggerState.Start) {
            AILog.w(TAG, "onActivityStart, ignore " + this);
            return;
        }

        // Moves to start from any other state, so a fragment stopped and started again gets
        // onRealStart each cycle.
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
        // Covers an onStart that was skipped. Example: mState is create when onResume arrives;
        // __start sets start and calls onRealStart, then the check below delivers onRealResume. If
        // the start is skipped again, the state stays create and the resume is logged as invalid.
        if (mState == State.create) {
            AILog.w(TAG, "resume, attach callback start() " + this);
            __start();
        }

        // Resume is allowed only from start or pause, which keeps onRealResume and onRealPause
        // strictly alternating.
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
        // Pause is delivered only after a resume; from any other state it is logged and nothing
        // changes.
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

        // Only a repeated stop is filtered; destory also leads to onRealStop.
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
        // Delivers a stop that onStop did not, so subclasses can release resources before the view
        // goes; __stop's trigger check can still skip it.
        if (mState != State.stop && mState != State.destory) {
            AILog.w(TAG, "ondestoryview, attach callback stop() " + this);
            __stop();
        }
        AILog.d(TAG, "onDestroyView " + this);
        // Set without regard to whether the stop above ran, so resume and pause are rejected after
        // this point.
        mState = State.destory;
        mIsViewCreated = false;

        CountlyTracker.pageEnd(getContext(), getPageName());
    }


    private LauncherApplication.TraggerState getTriggerFragmentLifeCycleState() {
        // Goes to the application singleton each time, so the guards always see its latest trigger
        // state.
        return LauncherApplication.getInstance().getTriggerState();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Needs onCreate done, a live view and a changed value. A true hint resumes and a false
        // hint pauses through the same guarded methods as onResume and onPause.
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
        // Unhandled by default; the screen subclasses override only onKeyDown.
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
     * States are compared only for equality; their declaration order plays no part.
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
