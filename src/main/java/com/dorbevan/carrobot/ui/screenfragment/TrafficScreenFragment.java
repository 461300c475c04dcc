/*
 * Runs the traffic screen with a TrafficScreenView tied to the map view from the base map
 * fragment. It follows the same pattern as the navigation screen: the incoming "uiaction" becomes
 * a pending "domainChange" bundle, and onRealResume passes it to the view once. The activity-level
 * onPause and onResume only log here. The onReal* hooks drive the view's lifecycle.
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
import com.dorbevan.carrobot.ui.screen.TrafficScreenView;

public class TrafficScreenFragment extends BaseMapFragment {
	protected static final String TAG = TrafficScreenFragment.class
			.getSimpleName();

	private TrafficScreenView screenView = null;
	private FrameLayout mLayout = null;
	/**
	 * Pending resume data; null after onRealResume has passed it on.
	 */
	private Bundle bundle = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AILog.d(TAG, "onCreate");
		screenView = new TrafficScreenView(getActivity());
		screenView.setMapView(this.getMapView());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The map view is set again before each view creation, so a view rebuilt after
		// onDestroyView gets whatever map view the base class returns at that point.
		screenView.setMapView(this.getMapView());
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
		if (arguments != null) {
			Object object = arguments.getObject("uiaction");
			if (object != null && object instanceof UIAction) {
				action = (UIAction) object;
			}
		}
		// Example: an action of type VIEW_TRAFFIC gives false, any other type gives true, and no
		// action or a non-UIAction object gives false.
		if (action != null
				&& action.getViewType() != UIAction.ViewType.VIEW_TRAFFIC)
			domainChange = true;
		// A new bundle replaces any pending one that was not yet used.
		bundle = new Bundle();
		bundle.putBoolean("domainChange", domainChange);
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
		AILog.d(TAG, "onResume bundle:" + bundle);
		// The bundle may be null here; it is cleared after use so a later resume does not apply
		// the same flag again.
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
		return this.screenView.onKeyDown(keyCode, event);
	}

	@Override
	public String getPageName() {
		return Page.Traffic.getPageDesc();
	}
}
