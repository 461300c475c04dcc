/*
 * Runs the navigation screen, a NavigationScreenView that onCreate wires to the map view from the
 * base map fragment. setNodeFragmentBundleArguments turns the incoming "uiaction" object into a
 * pending Bundle holding a "domainChange" flag. onRealResume hands that bundle to the view once
 * and then drops it. The activity-level onPause and onResume call the view's activity callbacks,
 * and the onReal* hooks drive its start, resume, pause and stop.
 */
package com.dorbevan.carrobot.ui.screenfragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.stack.NodeFragmentBundle;
import com.dorbevan.carrobot.ui.screen.NavigationScreenView;

public class NaviScreenFragment extends BaseMapFragment {
    protected static final String TAG = NaviScreenFragment.class.getSimpleName();

    private NavigationScreenView screenView=null;
    private FrameLayout mLayout=null;
    /**
     * Pending resume data built from the arguments; null once onRealResume has used it, so a later
     * resume passes null unless new arguments arrive.
     */
    private Bundle bundle=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AILog.d(TAG, "onCreate");
        screenView = new NavigationScreenView(getActivity());
        // The map view is attached before the view is created, so onCreateView already finds it in
        // place.
        screenView.setMapView(this.getMapView());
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
    public void setNodeFragmentBundleArguments(NodeFragmentBundle arguments) {
        super.setNodeFragmentBundleArguments(arguments);
        UIAction action = null;
        boolean domainChange = false;
        if(arguments != null) {
            Object object = arguments.getObject("uiaction");
            // Anything that is not a UIAction is ignored and leaves action null, which counts as
            // no domain change.
            if(object != null && object instanceof UIAction) {
                action = (UIAction) object;
            }
        }
        // Example: an action whose view type is VIEW_NAVI gives false, an action of any other type
        // gives true, and missing arguments give false.
        if(action != null && action.getViewType() != UIAction.ViewType.VIEW_NAVI)
            domainChange = true;
        // A new bundle replaces any that was not yet used, so only the latest arguments reach the
        // view.
        bundle = new Bundle();
        bundle.putBoolean("domainChange", domainChange);
    }

    @Override
    public void onPause() {
        super.onPause();
        screenView.onActivityPaused();
        AILog.d(TAG, "Activity onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        AILog.d(TAG, "onResume");
        screenView.onActivityResume();
        screenView.onRusmeSetSRA();
    }

    @Override
    public void onRealStart() {
        AILog.d(TAG, "onStart");
        screenView.onStart(new Bundle());
    }

    @Override
    public void onRealResume() {
        AILog.d(TAG, "onResume bundle:" + bundle);
        // Hands the view the pending bundle, which may be null, and then clears it so the same
        // flag is not applied twice.
        screenView.onResume(bundle);
        bundle = null;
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
        // Unlike the main screen, a key the view does not consume is simply reported back as
        // unhandled.
        return this.screenView.onKeyDown(keyCode, event);
    }

    @Override
    public String getPageName() {
        return Page.Navi.getPageDesc();
    }

	@Override
	public void notifyViewFocus(boolean hasFocus) {
		super.notifyViewFocus(hasFocus);
		if (screenView != null) {
			screenView.notifyViewFocus(hasFocus);
		}
	}
}
