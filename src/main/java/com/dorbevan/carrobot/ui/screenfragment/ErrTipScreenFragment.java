/*
 * Hosts an ErrorTipScreenView as the fragment's entire content and forwards the guarded lifecycle
 * steps from BaseFragment to it. The view is created in onCreate, prepared in onCreateView, and
 * destroyed after BaseFragment finishes onDestroyView. Key presses reach it only while the
 * fragment's view exists.
 */
package com.dorbevan.carrobot.ui.screenfragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.ui.screen.ErrorTipScreenView;

public class ErrTipScreenFragment extends BaseFragment {

    protected static final String TAG = ErrTipScreenFragment.class.getSimpleName();
    private ErrorTipScreenView screenView = null;
    private FrameLayout mLayout = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AILog.d(TAG, "onCreate");
        // Built once per fragment creation; onCreateView reuses it each time the view is rebuilt.
        screenView = new ErrorTipScreenView(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Prepared before super, so BaseFragment's page-start tracking happens on a ready view;
        // the view is returned as the root.
        screenView.onCreateView(getActivity());
        super.onCreateView(inflater, container, savedInstanceState);
        AILog.d(TAG, "onCreateView");

        return screenView;
    }

    @Override
    public void onPause() {
        // Log only; super.onPause decides whether onRealPause runs.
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
        // A fresh empty Bundle is passed, so no saved state reaches the view.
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
        // After super, so the stop delivered during BaseFragment's teardown comes before the
        // view's onDestroy.
        super.onDestroyView();
        AILog.d(TAG, "onDestroyView");
        screenView.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // false while no view exists, otherwise the view's own answer.
        return !mIsViewCreated ? false : screenView.onKeyDown(keyCode, event);
    }

    @Override
    public String getPageName() {
        // Name sent with the page tracking events.
        return Page.ErrorTip.getPageDesc();
    }
}
