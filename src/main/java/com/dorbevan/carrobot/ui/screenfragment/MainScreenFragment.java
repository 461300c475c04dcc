/*
 * Runs the main screen: onCreate builds a MainScreenView, onCreateView prepares it and returns it
 * as the fragment's view, and the base class's onReal* hooks, key presses and focus changes are
 * then passed on to it. The fragment's own onStart and onStop also call handleMainScreenData, with
 * false on start and with true on stop, but the stop call happens only when the CastManager
 * singleton reports it is stopped. Methods without a null check assume onCreate has already run.
 */
package com.dorbevan.carrobot.ui.screenfragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.ui.screen.MainScreenView;
import com.dorbevan.jetcast.CastManager;

public class MainScreenFragment extends BaseFragment {
    protected static final String TAG = MainScreenFragment.class.getSimpleName();

    /**
     * Created in onCreate and null until then; the same instance is returned from every
     * onCreateView.
     */
    private MainScreenView screenView=null;
    private FrameLayout mLayout=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AILog.d(TAG, "onCreate");
        // The view is built here rather than in onCreateView, so one instance serves all later
        // callbacks; onCreateView only prepares it.
        screenView = new MainScreenView(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is prepared before the base class's onCreateView runs, and the prepared
        // instance itself becomes the fragment's view.
        screenView.onCreateView(getActivity());
        super.onCreateView(inflater, container, savedInstanceState);
        AILog.d(TAG, "onCreateView");
        return screenView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (screenView != null) {
            screenView.handleMainScreenData(false);
        }
    }

    @Override
    public void onRealStart() {
        AILog.d(TAG, "onStart");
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
    public void onStop() {
        super.onStop();
        // Both conditions must hold: if casting is not stopped, the main screen data is left
        // untouched on stop.
        if (screenView != null && CastManager.getInstance(null).isStopped()) {
            screenView.handleMainScreenData(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AILog.d(TAG, "onDestroyView");
        screenView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reads screenView without a null check, so this needs onCreate to have run; the size is
        // only logged.
        AILog.d(TAG, "Activity onPause, h=" + screenView.getHeight() + ", w=" + screenView.getWidth());
    }

    @Override
    public void onResume() {
        super.onResume();
        AILog.d(TAG, "Activity onResume, h=" + screenView.getHeight() + ", w=" + screenView.getWidth());
        // Focus is requested only for a visible view; a view that is GONE or INVISIBLE is skipped.
        if (screenView != null && screenView.getVisibility() == View.VISIBLE) {
            screenView.requestFocus();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before the base class marks the view as created, keys are reported as unhandled.
        if (!mIsViewCreated)
            return false;
        boolean ret = this.screenView.onKeyDown(keyCode, event);
        // Only this screen closes the activity on a key its view does not consume; for example,
        // any key for which screenView.onKeyDown returns false finishes the host activity.
        if (!ret) {
            this.getActivity().finish();
        }
        return ret;
    }


    @Override
    public String getPageName() {
        return Page.Main.getPageDesc();
    }

	@Override
	public void notifyViewFocus(boolean hasFocus) {
		super.notifyViewFocus(hasFocus);
		if (screenView != null) {
			screenView.notifyViewFocus(hasFocus);
		}
	}
}
