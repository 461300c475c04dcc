/*
 * Runs the prompt screen as a dialog-style fragment around a PromptSceneView. The UIAction taken
 * from the node arguments is stored, handed to the view when it is created in onCreate, and
 * cleared in onDestroyView. So the arguments must be set before onCreate for the action to reach
 * the view. When the static USE_FLOAT_WINDOW switch is on, the view is placed in a
 * FloatWindowManager window: the fragment returns an empty placeholder view and shows or hides the
 * window view on resume and pause. performCreatePageView reshapes the first child of the page: it
 * is docked at the bottom for a partial prompt and stretched to fill the page for a full-screen
 * one.
 */
package com.dorbevan.carrobot.ui.screenfragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.stack.NodeFragmentBundle;
import com.dorbevan.carrobot.ui.floatwindow.FloatWindowManager;
import com.dorbevan.carrobot.ui.screen.PromptSceneView;

public class PromptScreenFragment extends BaseDialogFragment {
    protected static final String TAG = PromptScreenFragment.class.getSimpleName();
    /**
     * Static and non-final, so a change applies to every prompt fragment created afterwards.
     */
    private static boolean USE_FLOAT_WINDOW = false;
    private PromptSceneView screenView = null;
    private FrameLayout mLayout = null;
    /**
     * Set by setNodeFragmentBundleArguments, read by onCreate, and reset to null in onDestroyView.
     */
    private UIAction mCreateUIAction = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AILog.d(TAG, "onCreate");
        screenView = new PromptSceneView(getActivity());
        // Unlike the other screens, the view is fully created here in onCreate, because it needs
        // the stored action and may be added to the floating window right away.
        screenView.onCreateView(getActivity(), mCreateUIAction);
        AILog.d(TAG, "prompt oncreate action: " + mCreateUIAction);
        if (USE_FLOAT_WINDOW) {
            FloatWindowManager.getInstance().addView(getActivity(), this.screenView, -1, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        AILog.d(TAG, "onCreateView");
        if (USE_FLOAT_WINDOW) {
            // An Android view can have only one parent, so when the prompt view already sits in
            // the floating window the fragment returns an empty view in its place.
            return new View(getActivity());
        } else {
            return screenView;
        }
    }

    @Override
    protected View performCreatePageView(LayoutInflater inflater,
                                     ViewGroup container, Bundle savedInstanceState) {
        // Assumes the base class returns a ViewGroup whose first child sits in a FrameLayout,
        // because the casts below depend on it.
        View v = super.performCreatePageView(inflater, container, savedInstanceState);
        if (!this.screenView.isFullScreenView()) {
            if (((ViewGroup) v).getChildAt(0) != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((ViewGroup) v)
                        .getChildAt(0).getLayoutParams();
                // A prompt that is not full screen keeps its own size but is pinned to the bottom,
                // with margins and padding removed.
                params.gravity = Gravity.BOTTOM;
                params.setMargins(0, 0, 0, 0);
                ((ViewGroup) v).getChildAt(0).setPadding(0, 0, 0, 0);
                ((ViewGroup) v).getChildAt(0).setLayoutParams(params);
            }
        } else {
            if (((ViewGroup) v).getChildAt(0) != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((ViewGroup) v)
                        .getChildAt(0).getLayoutParams();
                // A full-screen prompt fills its parent in both directions, also with margins and
                // padding removed.
                params.width = LayoutParams.MATCH_PARENT;
                params.height = LayoutParams.MATCH_PARENT;
                params.setMargins(0, 0, 0, 0);
                ((ViewGroup) v).getChildAt(0).setPadding(0, 0, 0, 0);
                ((ViewGroup) v).getChildAt(0).setLayoutParams(params);
            }
        }
        return v;
    }

    @Override
    public View showBackground(boolean show) {
        View v = super.showBackground(show);
        if (v != null) {
            // Whatever background the base class set is replaced with a transparent one, so the
            // screen behind stays visible.
            v.setBackgroundColor(Color.TRANSPARENT);
        }
        return v;
    }

    @Override
    public void setNodeFragmentBundleArguments(
            NodeFragmentBundle mNodeFragmentArguments) {
        super.setNodeFragmentBundleArguments(mNodeFragmentArguments);
        // Cleared first so that arguments without an action do not leave an earlier action in
        // place.
        this.mCreateUIAction = null;
        if (mNodeFragmentArguments != null) {
            Object object = mNodeFragmentArguments.getObject("uiaction");
            if (object != null) {
                // Cast with no type check, so any object stored under "uiaction" must be a
                // UIAction.
                this.mCreateUIAction = (UIAction) object;
            }
        }

    }

    @Override
    public void onPause() {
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
        screenView.onStart(new Bundle());
    }

    @Override
    public void onRealResume() {
        AILog.d(TAG, "onResume");
        screenView.onResume(new Bundle());
        // In floating-window mode the view lives outside the fragment's own view, so it is shown
        // here and set to GONE in onRealPause.
        if (USE_FLOAT_WINDOW)
            this.screenView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRealPause() {
        AILog.d(TAG, "onPause");
        screenView.onPause();
        if (USE_FLOAT_WINDOW)
            this.screenView.setVisibility(View.GONE);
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
        mCreateUIAction = null;
        // The view is destroyed before it is removed from the floating window.
        screenView.onDestroy();
        if (USE_FLOAT_WINDOW)
            FloatWindowManager.getInstance().removeView(getActivity(), this.screenView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!mIsViewCreated)
            return false;
        return this.screenView.onKeyDown(keyCode, event);
    }

    @Override
    public String getPageName() {
        return Page.Prompt.getPageDesc();
    }

	@Override
	public void notifyViewFocus(boolean hasFocus) {
		super.notifyViewFocus(hasFocus);
		if (screenView != null) {
			screenView.notifyViewFocus(hasFocus);
		}
	}
}
