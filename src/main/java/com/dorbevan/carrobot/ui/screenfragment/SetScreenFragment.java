/*
 * Runs the settings screen around a SetScreenView that is created in onCreate and returned from
 * onCreateView. onRealStart reads the UIAction from the node arguments and passes only the name of
 * its view action to the view's onStart, under the key "uiaction". The fragment's own onResume
 * calls the view's onResume with no arguments. The onRealResume hook calls its Bundle-taking
 * onResume with an empty Bundle.
 */
package com.dorbevan.carrobot.ui.screenfragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.ui.screen.SetScreenView;

public class SetScreenFragment extends BaseFragment {
    protected static final String TAG = SetScreenFragment.class.getSimpleName();

    private SetScreenView screenView=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AILog.d(TAG, "onCreate");
        screenView = new SetScreenView(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every fragment resume with no null check, so onCreate must have created the view
        // first.
        screenView.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        screenView.onCreateView(getActivity());
        super.onCreateView(inflater, container, savedInstanceState);
        AILog.d(TAG, "onCreateView");
        return screenView;
    }

    @Override
    public void onRealStart() {
        AILog.d(TAG, "onStart");

        // The node arguments must exist and must hold a UIAction with a view action under
        // "uiaction"; otherwise this throws instead of starting the view.
        UIAction uiAction = (UIAction) getNodeFragmentArguments()
                .getObject("uiaction");
        Bundle mBundle = new Bundle();
        // Only the action's name crosses into the view, not the UIAction object itself.
        mBundle.putString("uiaction", uiAction.getViewAction().getName());
        screenView.onStart(mBundle);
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
        super.onDestroyView();
        AILog.d(TAG, "onDestroyView");
        screenView.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!mIsViewCreated)
            return false;
        // A key the view does not consume is reported back as unhandled, and the activity stays
        // open.
        return this.screenView.onKeyDown(keyCode, event);
    }
    @Override
    public String getPageName() {
        return Page.Setting.getPageDesc();
    }

	@Override
	public void notifyViewFocus(boolean hasFocus) {
		super.notifyViewFocus(hasFocus);
		if (screenView != null) {
			screenView.notifyViewFocus(hasFocus);
		}
	}
}
