/*
 * Implemented by host activities so map fragments can fetch the shared ExtendsAMapView.
 */
package com.dorbevan.carrobot.ui.screenfragment;

import com.dorbevan.carrobot.ui.navigation.ExtendsAMapView;

public interface IMapProvider {
    ExtendsAMapView getMapView();
}
