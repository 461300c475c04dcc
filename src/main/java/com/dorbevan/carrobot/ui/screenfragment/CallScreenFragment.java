/*
 * Hosts a CallScreenView as the fragment's entire content and forwards each guarded lifecycle step
 * from BaseFragment to it. The view is built in onCreate and prepared in onCreateView. It is
 * destroyed after BaseFragment has finished onDestroyView. Key presses and focus changes are
 * passed to it too.
 */
package com.dorbevan.carrobot.ui.screenfragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.ui.screen.CallScreenView;

public class CallScreenFragment extends BaseFragment {

    protected static final String TAG = CallScreenFragment.class.getSimpleName();
    private CallScreenView screenView = null;
    private FrameLayout mLayout = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AILog.d(TAG, "onCreate");
        // One instance per onCreate; each later onCreateView prepares this same instance again.
        screenView = new CallScreenView(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Prepared before super runs, so it is ready when page tracking starts; the view itself
        // becomes the fragment's root.
        screenView.onCreateView(getActivity());
        super.onCreateView(inflater, container, savedInstanceState);
        AILog.d(TAG, "onCreateView");

        return screenView;
    }

    @Override
    public void onPause() {
        // Only logs; the state checks and the onRealPause call happen inside super.onPause.
        super.onPause();
        AILog.d(TAG, "Activity onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        AILog.d(TAG, "Activity onResume");
    }

    @Override
    public void onRealStart() {
        AILog.d(TAG, "onStart");
        // Each step passes a new empty Bundle, so the view gets no saved state from this fragment.
        screenView.onStart(new Bundle());
    }

    @Override
    public void onRealResume() {
        AILog.d(TAG, "onResume");
        screenView.onResume(new Bundle());
    }

    @Override
    public void onRealPause() {
        AILog.d(TAG, "onPause");
        screenView.onPause();
    }

    @Override
    public void onRealStop() {
        AILog.d(TAG, "onStop");
        screenView.onStop();

    }

    @Override
    public void onDestroyView() {
        // super runs first, so any onRealStop that BaseFragment still delivers reaches the view
        // before onDestroy.
        super.onDestroyView();
        AILog.d(TAG, "onDestroyView");
        screenView.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Gives false once mIsViewCreated is cleared, so a destroyed view never gets key events.
        return !mIsViewCreated ? false : screenView.onKeyDown(keyCode, event);
    }

    @Override
    public String getPageName() {
        // This name labels the CountlyTracker page start and end events sent by BaseFragment.
        return Page.Call.getPageDesc();
    }

    @Override
    public void notifyViewFocus(boolean isFocus) {
        super.notifyViewFocus(isFocus);
        // The null check covers notices before onCreate; super is informed either way.
        if (screenView != null) {
            screenView.notifyViewFocus(isFocus);
        }
    }
}
