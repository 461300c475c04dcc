/*
 * Hosts a HelpScreenView as the fragment's entire content and forwards the guarded lifecycle steps
 * from BaseFragment to it. The view is created in onCreate, prepared in onCreateView, and
 * destroyed after BaseFragment has finished onDestroyView.
 */
package com.dorbevan.carrobot.ui.screenfragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.ui.screen.HelpScreenView;

public class HelpScreenFragment extends BaseFragment {

    protected static final String TAG = HelpScreenFragment.class.getSimpleName();
    private HelpScreenView screenView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AILog.d(TAG, "onCreate");
        // Built once per onCreate; each onCreateView prepares this same instance again.
        screenView = new HelpScreenView(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Prepared before super so that page tracking starts on a ready view; the view itself is
        // returned as the root.
        screenView.onCreateView(getActivity());
        super.onCreateView(inflater, container, savedInstanceState);
        AILog.d(TAG, "onCreateView");

        return screenView;
    }

    @Override
    public void onRealStart() {
        AILog.d(TAG, "onStart");
        // The empty Bundle means the view receives no saved state on start.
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
        // super first, so the stop BaseFragment may deliver during teardown precedes the view's
        // onDestroy.
        super.onDestroyView();
        AILog.d(TAG, "onDestroyView");
        screenView.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go to the view only while mIsViewCreated is true.
        return !mIsViewCreated ? false : screenView.onKeyDown(keyCode, event);
    }

    @Override
    public String getPageName() {
        // Name used for the tracking events.
        return Page.Help.getPageDesc();
    }

}
