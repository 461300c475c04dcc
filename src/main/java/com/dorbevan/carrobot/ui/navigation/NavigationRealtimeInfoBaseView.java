/*
 * Drives a navigation info panel that sits over a virtual map. It listens to car-status topics
 * through StatusModel to pick which speed to show. It draws the route coloured by traffic, the
 * travelled part and a car marker on a VirtualMapView, and relays navigation callbacks to subclass
 * hooks. setVirtualMapView must run before any navigation state arrives, because its overlays are
 * used from then on. Each navigation callback compares the new value with the stored one and, only
 * on a change, posts the matching abstract hook to the UI thread; lane, cross-image and route data
 * are cached so getters can hand them out.
 */
package com.dorbevan.carrobot.ui.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.amap.api.maps.MapView;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.bean.GeoPoint;
import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.bean.RouteInfo.RouteStep;
import com.dorbevan.ailbs.bean.TilePoint;
import com.dorbevan.ailbs.bean.TrafficStatus;
import com.dorbevan.ailbs.navi.bean.NaviInfo;
import com.dorbevan.ailbs.navi.widget.DriveWayView;
import com.dorbevan.ailbs.navi.widget.NaviCrossImageView;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.amap.geometry.GeoUtils;
import com.dorbevan.carrobot.bean.CarStatus;
import com.dorbevan.carrobot.map.route.BaseRouteOverlay;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.carrobot.monitor.TopicFilter;
import com.dorbevan.carrobot.monitor.UpdateListener;
import com.dorbevan.carrobot.ui.navigation.vitualmap.MarkerOverlay;
import com.dorbevan.carrobot.ui.navigation.vitualmap.PolylineData;
import com.dorbevan.carrobot.ui.navigation.vitualmap.PolylineOverlay;
import com.dorbevan.carrobot.ui.navigation.vitualmap.VirtualMapView;
import com.dorbevan.carrobot.ui.statusbar.NaviStatusTipView;
import com.dorbevan.jetcast.views.DriveWayView4JC;
import com.dorbevan.jetcast.views.NaviStatusTipView4JC;
import com.dorbevan.jetcast.views.NavigationRealtimeInfoEasyModeView4JC;

import java.util.ArrayList;
import java.util.List;

public abstract class NavigationRealtimeInfoBaseView extends RelativeLayout implements UpdateListener, NaviCallback{
	
	private static final String logTag=NavigationRealtimeInfoBaseView.class.getSimpleName();
	
	//默认样式的全局tip
	protected NaviStatusTipView globalNaviStatusTipView;
	
	//简单模式的全局tip
	protected NaviStatusTipView4JC globalNaviStatusTipView4JC;

	/**
	 * True when the last setRouteAndTraffic call asked to keep the travelled-path lines; read back
	 * through getOnlyUpdateTraffic.
	 */
	protected boolean onlyUpdateTraffic;
	protected boolean showCross;
	protected boolean laneInfoShow;
	/**
	 * Starts false and becomes true only when a status carries OBD data; only the disconnect topic
	 * sets it back to false.
	 */
	protected boolean obdConnected=false;
	protected boolean obdStateChanged=true;
	
	protected Bitmap showCrossBitmap;
	protected RouteInfo routeInfo;
	protected List<TrafficStatus> trafficList;
	protected float currentSpeed=0;
	protected float limitSpeed=0;
	protected MapView mapView;
	//记录是否正在显示全貌界面
	protected boolean wholePathShown=false;
	//记录前方是否有电子眼
	protected boolean cameraShown=false;
	//记录到电子眼的距离
	private int cameraDistance=0;
	//记录地图的当前角度
	private float mapAngle=0;
	
	/**
	 * Null until setVirtualMapView runs; while null, updateTrafficOverlay and updateStepOverlay
	 * draw nothing.
	 */
	private VirtualMapView virtualMapView;
	private MarkerOverlay carIconOverlay;
	private PolylineOverlay routeOverlay;
	private PolylineOverlay stepOverlay;
	/**
	 * Last position drawn by onNaviStateChanged, compared by reference so a repeat callback with
	 * the same object is skipped.
	 */
	private GeoPoint lastStepPoint;
	private NaviInfo naviInfo;
	/**
	 * Latest lane images passed to showLaneInfo or showLaneInfoJC, kept even when no view was
	 * given.
	 */
	private byte[] laneBackgroundData;
	private byte[] laneFrontData;
	
	@Override
	public void update(String topic, Object obj) {
		// Every topic registered in onAttachedToWindow arrives here and is handed on with its
		// payload cast to CarStatus.
		updateSpeedInfo(topic,(CarStatus)obj);
	}
	
	public NavigationRealtimeInfoBaseView(Context context) {
		this(context,null);
	}
	public NavigationRealtimeInfoBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Going GONE leaves the whole-path view. It routes through onModeChanged, so the virtual map
		// is shown again.
		if(visibility==View.GONE){
			AILog.d(logTag,"reset");
			onModeChanged(mapView, false);
		}else{
			// Becoming visible pulls the latest status bean from StatusModel, so the speed is
			// current without waiting for the next speed topic.
			updateSpeedInfo("com.observer.action.CURRENT_SPEED_CHANGED", StatusModel.getInstance().getStatusBean());
		}
	}
	
	/**设置全局NavigationStatusTipView*/
	public void setGlobalNaviStatusTipView(NaviStatusTipView globalNaviStatusTipView) {
		this.globalNaviStatusTipView = globalNaviStatusTipView;
	}

	public void setGlobalNaviStatusTipView4JC(NaviStatusTipView4JC globalNaviStatusTipView4JC) {
		this.globalNaviStatusTipView4JC = globalNaviStatusTipView4JC;
	}

	/**获取全局NavigationStatusTipView*/
	public NaviStatusTipView getGlobalNaviStatusTipView() {
		return globalNaviStatusTipView;
	}

	/**获取全局NavigationStatusTipView*/
	public NaviStatusTipView4JC getGlobalNaviStatusTipView4JC() {
		return globalNaviStatusTipView4JC;
	}

	protected void showDestinationLayouts(){
		if(globalNaviStatusTipView!=null){
			globalNaviStatusTipView.setDestinationLayoutVisibility(VISIBLE);
		}
		if(globalNaviStatusTipView4JC!=null){
			globalNaviStatusTipView4JC.setDestinationLayoutVisibility(VISIBLE);
		}
	}
	
	/**
	 * Keeps v in the layout only while OBD is connected; otherwise it is set to GONE.
	 */
	protected void applyObdVisibility(View v){
		v.setVisibility(obdConnected ? View.VISIBLE:View.GONE);
	}
	public void setVirtualMapView(VirtualMapView virtualMapView){
		this.virtualMapView=virtualMapView;
		// Each map view gets a fresh marker and two polyline overlays: routeOverlay holds the
		// traffic-coloured path and stepOverlay the travelled part.
		carIconOverlay=new MarkerOverlay();
		routeOverlay=new PolylineOverlay(getContext(), this.virtualMapView);
		stepOverlay=new PolylineOverlay(getContext(), this.virtualMapView);
	}
	
	/**重置相关标记*/
	public void resetState(){
		// Clears flags only: views keep their visibility and the cached cross bitmap is not
		// recycled.
		showCross=false;
		wholePathShown=false;
		laneInfoShow=false;
	}
	
	protected boolean onNaviInfoUpdate(NaviInfo naviInfo){
		AILog.d(logTag, "onNaviInfoUpdate");
		this.naviInfo=naviInfo;
		// Returns false here; the NaviInfo is cached for getNaviInfo.
		return false;
	}
	
	public NaviInfo getNaviInfo(){
		return naviInfo;
	}
	
	protected void showCrossImage(int width,int heigth,NaviCrossImageView view, boolean shown, Bitmap bitmap,boolean showTraffic){
        showCross=shown;
		// A bitmap being replaced is recycled before the new reference is stored; passing the same
		// bitmap again keeps it alive.
		if(showCrossBitmap != bitmap){
			if(showCrossBitmap != null && !showCrossBitmap.isRecycled()){
				showCrossBitmap.recycle();
				showCrossBitmap = null;
			}
		}
		showCrossBitmap=bitmap;
        // With no view, the flag and bitmap are only stored.
        if(view!=null){
    		 if(shown&&bitmap!=null){
                 view.setCrossImage(width,heigth,bitmap,showTraffic);
                 view.setVisibility(VISIBLE);
             }else{
				 // Hiding also recycles the bitmap just passed in and clears the field, so
				 // getShowCrossBitmap returns null afterwards.
				 if(showCrossBitmap != null && !showCrossBitmap.isRecycled()){
					 showCrossBitmap.recycle();
					 showCrossBitmap = null;
				 }
                 view.setVisibility(GONE);
             }
        }
	}
	
	protected void showCrossImageDefault(NaviCrossImageView view, boolean shown, Bitmap bitmap,boolean showTraffic){
		// Both sizes go to setCrossImage as -1.
		showCrossImage(-1, -1, view, shown, bitmap, showTraffic);
	}
	
	public boolean getShowCross(){
		return showCross;
	}
	
	public Bitmap getShowCrossBitmap(){
		return showCrossBitmap;
	}

	protected void showLaneInfo(DriveWayView view, boolean shown, byte[] backgroundData, byte[] frontData){
		// State is stored before the view null check, so the getters reflect this call even when
		// no view was passed.
		laneInfoShow = shown;
		laneBackgroundData = backgroundData;
		laneFrontData = frontData;
		if (view != null) {
			AILog.d(logTag, "showLaneInfo: " + shown);
			if (shown) {
				view.loadDriveWay(backgroundData, frontData);
				view.invalidate();
				view.setVisibility(VISIBLE);
			} else {
				view.setVisibility(GONE);
			}
		}
	}

	/**
	 * Same flow as showLaneInfo for the JC view, which receives the data through setLaneInfo and
	 * is not invalidated here.
	 */
	protected void showLaneInfoJC(DriveWayView4JC view, boolean shown, byte[] backgroundData, byte[] frontData){
		laneInfoShow = shown;
		laneBackgroundData = backgroundData;
		laneFrontData = frontData;
		if (view != null) {
			AILog.d(logTag, "showLaneInfo: " + shown);
			if (shown) {
				view.setLaneInfo(backgroundData, frontData);
				view.setVisibility(VISIBLE);
			} else {
				view.setVisibility(GONE);
			}
		}
	}

	public boolean getLaneInfoshow(){
		return laneInfoShow;
	}
	
	public byte[] getLaneBackgroundData(){
		return laneBackgroundData;
	}
	
	public byte[] getLaneFrontData(){
		return laneFrontData;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Subscribes to the speed and OBD topics while attached; onDetachedFromWindow unregisters,
		// so no updates reach a detached view.
		TopicFilter filter=new TopicFilter();
		filter.add("com.observer.action.CURRENT_SPEED_CHANGED");
		filter.add("com.observer.action_OBD_SPEED_CHANGED");
		filter.add("com.observer.action_OBD_DISCONNECED");
		filter.add("com.observer.action_OBD_CONNECTED");
		StatusModel.getInstance().register(this,filter);
	}

	@Override
	protected void onDetachedFromWindow() {
		StatusModel.getInstance().unregister(this);
		super.onDetachedFromWindow();
	}
	
	/**更新速度信息*/
	public void updateSpeedInfo(String topic,CarStatus carStatus){
		 // A disconnect clears obdConnected without reading carStatus.
		 if("com.observer.action_OBD_DISCONNECED".equals(topic)){
			 if(obdConnected){
				 obdConnected=false;
				 obdStateChanged=true;
			 }
		 }else if(carStatus!=null){
			float defaultSpeed = carStatus.getCurrentSpeed();
			float obdSpeed = carStatus.getObdSpeed();
	    	 // hasObdData() is taken as the sign that OBD is connected. obdStateChanged is
	    	 // only ever set here, never cleared.
	    	 if(carStatus.hasObdData()&&!obdConnected){
	    		 //是否首次接入obd
	    		 obdConnected=true;
	    		 obdStateChanged=true;
	    	 }
	    	 //无论是从非OBD到OBD，还是OBD到非OBD，只要连接OBD，就优先显示OBD速度，否则显示定位提供的速度
	    	 if(obdConnected&&obdSpeed>=0){
	    		 currentSpeed=obdSpeed;
	    	 }else{
	    		 currentSpeed=defaultSpeed;
	    	 }
	     }
	}
	
	/**
	 * Truncates toward zero, so 59.9 is returned as 59.
	 */
	public int getCurrentSpeed(){
		return (int)currentSpeed;
	}
	
	/**设置路径和路况并更新路径的overlay*/
	public void setRouteAndTraffic(RouteInfo routeInfo,List<TrafficStatus> trafficList, boolean onlyUpdateTraffic){
		this.routeInfo=routeInfo;
		this.trafficList=trafficList;
		this.onlyUpdateTraffic=onlyUpdateTraffic;
		// Exceptions from building overlays are printed and swallowed; the route and traffic
		// fields are already stored by then.
		try {
			updateTrafficOverlay(routeInfo, trafficList, onlyUpdateTraffic);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public RouteInfo getNaviPath(){
		return this.routeInfo;
	}
	
	public List<TrafficStatus> getTrafficList(){
		return this.trafficList;
	}
	
	public boolean getOnlyUpdateTraffic(){
		return this.onlyUpdateTraffic;
	}
	
	/**
	 * Rebuilds the route overlay. The route's points are cut into consecutive pieces whose lengths
	 * follow the traffic segments, and each piece is coloured by its segment's status.
	 */
	private void updateTrafficOverlay(RouteInfo routeInfo, List<TrafficStatus> trafficList, boolean onlyUpdateTraffic){
		 if(routeInfo!=null&&virtualMapView!=null){
			 AILog.d("maptrix", "traffic status change");
			 List<GeoPoint> points=routeInfo.getLonlatList();
	    	 if(null!=points&&points.size()>0)
	    	 {
		    	 // Removes every overlay from the bundle; they are added back at the end in route,
		    	 // step, car order.
		    	 virtualMapView.getOverlayBundle().clearOverlays();
		    	 routeOverlay.clearLines();
				 // Travelled-path lines are kept when only traffic changed, so the passed part
				 // stays drawn until the next step update.
				 if(!onlyUpdateTraffic){
					 stepOverlay.clearLines();
				 }
				 if(trafficList!=null&&trafficList.size()!=0){
		    		  // i is shared across segments, so each segment resumes at the point where
		    		  // the previous one stopped.
		    		  int i=0;
			    	  for(int k=0;k<trafficList.size();k++){
		    			 TrafficStatus data=trafficList.get(k);
		    			 int color=BaseRouteOverlay.colorForStatus(data.getStatus().ordinal());
		    			 int length=data.getLength();
		    			 PolylineData line=new PolylineData();
		    			 line.color=color;
						 // The easy-mode JC subclass gets thinner route lines, 3 against 12.
						 if(this instanceof NavigationRealtimeInfoEasyModeView4JC){
							 line.width = 3;
						 }else{
							 line.width = 12;
						 }
						 List<TilePoint> list=new ArrayList<>();
				    	 int len=0;
		    			 // Distance is summed between consecutive points, and the first point of a
		    			 // piece adds 0. Example: points 100 m apart and a 250 m segment take
		    			 // points 0, 1, 2 at 0, 100 and 200 m; point 3 reaches 300 m and ends the
		    			 // loop.
		    			 for(;i<points.size();i++){
		    				 GeoPoint point=points.get(i);
		    				 len+=list.size()==0?0:GeoUtils.distanceMeters(
		    						 points.get(i-1),points.get(i));
		    				 if(len>length){
		    					 break;
		    				 }else{
		    					 list.add(point.toTilePoint());
		    				 }
		    			 }
		    			 // In the example diff is 50, so GeoUtils.retreatPoint adds a point
		    			 // between the last taken point and points[3] using that 50, and the next
		    			 // segment starts at points[3]. If the points run out first, diff is not
		    			 // positive and no point is added.
		    			 int diff=len-length;
		    			 if(diff>0){
		    				 TilePoint nextPoint=points.get(i).toTilePoint();
		    				 list.add(GeoUtils.retreatPoint(
		    						 list.get(list.size()-1).tileX,
		    						 list.get(list.size()-1).tileY,
		    						 nextPoint.tileX,nextPoint.tileY, diff));
		    			 }
		    			 line.points=new TilePoint[list.size()];
		    			 for(int j=0;j<list.size();j++){
		    				 line.points[j]=list.get(j);
		    			 }
		    			 routeOverlay.addLine(line);
		    		 }
		    	 }else{
					 // Without traffic data the whole route becomes one line in the colour for
					 // status 0.
					 PolylineData line=new PolylineData();
					 int color= BaseRouteOverlay.colorForStatus(0);
					 List<TilePoint> list=new ArrayList<>();
	    			 for(int k=0;k<points.size();k++){
	    				 list.add(points.get(k).toTilePoint());
	    			 }
					 if(this instanceof NavigationRealtimeInfoEasyModeView4JC){
						 line.width = 3;
					 }else{
						 line.width = 12;
					 }
	    			 line.color=color;
	    			 line.points=new TilePoint[list.size()];
	    			 for(int j=0;j<list.size();j++){
	    				 line.points[j]=list.get(j);
	    			 }
	    			 routeOverlay.addLine(line);
				 }
				 // The marker icon depends on the mode: the JC easy-mode view uses its own car
				 // drawable.
				 if(this instanceof NavigationRealtimeInfoEasyModeView4JC){
					 carIconOverlay.setIcon(getResources().getDrawable(R.drawable.navi_virtualmap_car_icon));
				 }else{
					 carIconOverlay.setIcon(getResources().getDrawable(R.drawable.ic_nav_virtualearth_current));
				 }
				 virtualMapView.getOverlayBundle().addOverlay(routeOverlay);
				 virtualMapView.getOverlayBundle().addOverlay(stepOverlay);
				 virtualMapView.getOverlayBundle().addOverlay(carIconOverlay);
				 // postInvalidate lets the redraw be requested from a thread other than the UI
				 // thread.
				 virtualMapView.postInvalidate();
	    	 }
		 }
	}
	
	/**
	 * Builds the travelled line from all points of the steps before curStep, then the first
	 * curPoint points of the current step, then the live position p, and recentres the map on p.
	 */
	private void updateStepOverlay(GeoPoint p,int rotation,NaviInfo naviInfo){
		 if(routeInfo!=null&&naviInfo!=null&&virtualMapView!=null){
			 List<GeoPoint> points=routeInfo.getLonlatList();
			 List<RouteStep> steps=routeInfo.getRouteSteps();
	    	 if(null!=points&&points.size()>0&&steps!=null&&steps.size()>0){
	    		 //在整条路经半分出已走过的路
	    		 int curStep=naviInfo.getCurStep();
	    		 // Skips the update when curStep is past the last step or curPoint is not an index
	    		 // into that step's points.
	    		 if(curStep<=steps.size()-1){
	    			 int curPoint=naviInfo.getCurPoint();
	    			 RouteStep step=steps.get(curStep);
	    			 if(step.getPoints()!=null&&step.getPoints().size()>0
	    					 &&step.getPoints().size()>curPoint){
	    				 //组成已经走过的路
	    				 List<TilePoint> firstList=new ArrayList<>();
	    				 // Example: steps of 3 and 4 points with curStep 1 and curPoint 2 give 3 +
	    				 // 2 points plus p, a 6-point line.
	    				 for(int i=0;i<curStep;i++){
	    					 RouteStep tempStep=steps.get(i);
	    					 for(int j=0;j<tempStep.getPoints().size();j++){
	    						 firstList.add(tempStep.getPoints().get(j).toTilePoint());
	    					 }
	    				 }
	    				 for(int i=0;i<curPoint;i++){
	    					 firstList.add(step.getPoints().get(i).toTilePoint());
	    				 }
	    				 TilePoint current=p.toTilePoint();
	    				 firstList.add(current);
	    				 stepOverlay.clearLines();
	    				 PolylineData line=new PolylineData();
						 if(this instanceof NavigationRealtimeInfoEasyModeView4JC){
							 line.width = 4;
						 }else{
							 line.width = 16;
						 }
						 line.color= BaseRouteOverlay.getColorPass();
	    				 line.points=new TilePoint[firstList.size()];
			 			 for(int i=0;i<firstList.size();i++){
			 				 line.points[i]=firstList.get(i);
			 			 }
			 			 stepOverlay.addLine(line);
			 			 // Fixed zoom 12, rotated by the given value, with p placed at the view's
			 			 // horizontal middle and 40 from its top.
			 			 virtualMapView.setMapLevel(12);
			 			 virtualMapView.setMapAngle(rotation);
			 			 virtualMapView.setMapCenter(current.tileX, current.tileY);
			 			 int overlayY=40;
			 			 virtualMapView.setCenterByScreen(virtualMapView.getWidth()/2, overlayY);
	    			 }
	    		 }
	    	 }
		 }
	}

	/**
	 * Called on the UI thread from onModeChanged with the mapView last passed there, which may be
	 * null.
	 */
	protected abstract void onWholePathShow(MapView mapView, boolean show);
	
	@Override
	public void onNaviStateChanged(final GeoPoint point,final int heading,final NaviInfo naviInfo){
		 // Reference comparison: a new GeoPoint object with equal coordinates still counts as a
		 // change.
		 if(lastStepPoint!=point){
			 lastStepPoint=point;
			 carIconOverlay.setLocation(point.toTilePoint());
			 // The marker and map rotate by naviInfo's direction; the heading argument only
			 // reaches onNaviStepUpdate.
			 carIconOverlay.setRotation(naviInfo.getDirection());
			 updateStepOverlay(point,naviInfo.getDirection(),naviInfo);
			 virtualMapView.postInvalidate();
			 // Overlay work runs on the caller's thread, while the subclass hook is posted to the
			 // UI thread.
			 post(new Runnable(){
				@Override
				public void run() {
					onNaviStepUpdate(point,heading,naviInfo);
				}	 
			 });
		 }
	}
	
	@Override
	public void onModeChanged(final MapView mapView, final boolean show) {
		// mapView is stored even when the mode is unchanged, so setVisibility(GONE) passes on the
		// latest one.
		this.mapView=mapView;
		if(wholePathShown!=show){
			wholePathShown=show;
			post(new Runnable(){
				@Override
				public void run() {
					if(virtualMapView!=null){
						// The virtual map is hidden while the whole path is shown and comes back
						// when it is left.
						virtualMapView.setVisibility(show?View.GONE:View.VISIBLE);
					}
					onWholePathShow(mapView,show);
					AILog.d(logTag,"onShowWholePath:"+show+(mapView==null?" ,map is NULL":""));
				}	 
			});
		}
	}
	
	public boolean isWholePathShown(){
		return wholePathShown;
	}
	
	/**
	 * Posted after the marker and travelled line have been moved to point.
	 */
	protected abstract void onNaviStepUpdate(GeoPoint point, int heading, NaviInfo naviInfo);
	
	@Override
	public void onLimitSpeedChanged(final float newLimitSpeed){
		// Exact float comparison; only a different value posts onLimitSpeedUpdate.
		if(limitSpeed!=newLimitSpeed){
			limitSpeed=newLimitSpeed;
			post(new Runnable(){
				@Override
				public void run() {
					onLimitSpeedUpdate(newLimitSpeed);
				}	 
			});
		}
	}
	
	protected abstract void onLimitSpeedUpdate(float limitSpeed);
	
	@Override
	public void onDistanceChanged(final boolean hasCamera,final boolean added,final int distance){
		// A change in `added` alone does not trigger an update. Only the camera flag or the
		// distance does.
		if(cameraShown!=hasCamera||cameraDistance!=distance){
			//更新
			cameraShown=hasCamera;
			cameraDistance=distance;
			// cameraDistance starts at 0 and cameraShown at false, so a first call with no camera
			// and distance 0 posts nothing.
			post(new Runnable(){
				@Override
				public void run() {
					onCameraUpdate(hasCamera, added, distance);
				}	 
			});
		}
	}
	
	protected abstract void onCameraUpdate(boolean hasCamera, boolean added, int distance);
	
	@Override
	public void onAngleChanged(final float angle){
		//记录新的角度数据
		if(mapAngle!=angle){
			// mapAngle starts at 0, so a first angle of 0 posts nothing.
			mapAngle=angle;
			post(new Runnable(){
				@Override
				public void run() {
					onAngleUpdate(angle);
				}	 
			});
		}
	}
	
	/**
	 * Receives the angle on the UI thread after it changed.
	 */
	protected abstract void onAngleUpdate(float angle);
}
