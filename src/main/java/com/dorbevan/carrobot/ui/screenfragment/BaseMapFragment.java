/*
 * Base for screen fragments that show the host activity's shared map view, reached through the
 * IMapProvider the activity implements. Attaching shows the map and detaching hides it. The resume
 * and pause steps from BaseFragment resume and pause the map. Hiding and pausing are both skipped
 * while CastManager reports the map as active.
 */
package com.dorbevan.carrobot.ui.screenfragment;

import android.content.Context;
import android.view.View;

import com.amap.api.maps.MapView;
import com.dorbevan.carrobot.ui.navigation.ExtendsAMapView;
import com.dorbevan.jetcast.CastManager;

public abstract class BaseMapFragment extends BaseFragment {
    /**
     * BaseFragment's own log calls still use BaseFragment.TAG, because static fields are chosen by
     * the declaring class and not overridden.
     */
    protected static final String TAG = BaseMapFragment.class.getSimpleName();

    /**
     * The cast throws ClassCastException if the host does not implement IMapProvider. All gestures
     * are re-enabled on every call when map and UI settings exist, and the returned view may be
     * null.
     */
    protected ExtendsAMapView getMapView(){
        ExtendsAMapView mapView = ((IMapProvider) getActivity()).getMapView();
        if(mapView != null && mapView.getMap() != null && mapView.getMap().getUiSettings() != null) {
            mapView.getMap().getUiSettings().setAllGesturesEnabled(true);
        }
        return mapView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        IMapProvider mapProvider = ((IMapProvider) getActivity());
        if (mapProvider != null) {
            MapView mapView = mapProvider.getMapView();
            if (mapView != null) {
                mapView.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        IMapProvider mapProvider = ((IMapProvider) getActivity());
        if (mapProvider != null) {
            MapView mapView = mapProvider.getMapView();
            if (mapView != null && !CastManager.getInstance(null).isMapActive()) {
                mapView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRealResume() {
        // onRealStart, onRealStop and getPageName stay abstract; only resume and pause act on the
        // map, and each is delivered at most once per cycle by BaseFragment.
        IMapProvider mapProvider = (IMapProvider) getActivity();
        if (mapProvider != null) {
            ExtendsAMapView mapView = mapProvider.getMapView();
            if (mapView != null) {
                mapView.resumeMap();
            }
        }
    }

    @Override
    public void onRealPause() {
        IMapProvider mapProvider = (IMapProvider) getActivity();
        if (mapProvider != null) {
            ExtendsAMapView mapView = mapProvider.getMapView();
            if (mapView != null && !CastManager.getInstance(null).isMapActive()) {
                mapView.pauseMap();
            }
        }
    }
}
