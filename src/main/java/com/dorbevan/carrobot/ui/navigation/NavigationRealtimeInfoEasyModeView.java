/*
 * Drives the simplified navigation panel: turn icons, next road name and distance, current speed,
 * heading, OBD fuel and engine readings, camera distance, lane view and cross image. Callbacks
 * from NavigationRealtimeInfoBaseView fill individual widgets. The lane, cross, limit-speed,
 * camera, whole-path and setVisibility paths then call refreshUI, which recomputes every widget's
 * visibility from base-class flags (showCross, wholePathShown, laneInfoShow, limitSpeed,
 * cameraShown). Speed and vehicle data arrive through update, which forwards to updateSpeedInfo.
 * The last icon resource ids are cached so drawables are reloaded only when they change, and the
 * cache is cleared on detach.
 */
package com.dorbevan.carrobot.ui.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.UnitConversionUtil;
import com.dorbevan.ailbs.bean.GeoPoint;
import com.dorbevan.ailbs.navi.bean.NaviInfo;
import com.dorbevan.ailbs.navi.widget.DriveWayView;
import com.dorbevan.ailbs.navi.widget.NaviCrossImageView;
import com.dorbevan.carrobot.MapEnv;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bean.CarStatus;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.ui.navigation.vitualmap.VirtualMapView;
import com.dorbevan.carrobot.ui.systembar.CarryUnitTextView;
import com.dorbevan.util.DirectionUtil;

import java.text.DecimalFormat;

public class NavigationRealtimeInfoEasyModeView extends NavigationRealtimeInfoBaseView {
	private static final String TAG = NavigationRealtimeInfoEasyModeView.class.getSimpleName();

	/**
	 * Small turn icons indexed directly by NaviInfo.getIconType(), so the icon type must lie in
	 * 0..23; unlisted maneuvers fall back to the straight arrow, and only this set has roundabout
	 * icons (indices 11 and 12).
	 */
	public static final int[] GUIDE_ICONS_EASY_S = {
			R.drawable.ic_nav_guide_straight_easymode_s,
			R.drawable.ic_nav_guide_straight_easymode_s,
			R.drawable.ic_nav_guide_left_easymode_s,
			R.drawable.ic_nav_guide_right_easymode_s,
			R.drawable.ic_nav_guide_leftfront_easymode_s,
			R.drawable.ic_nav_guide_rightfront_easymode_s,
			R.drawable.ic_nav_guide_leftback_easymode_s,
			R.drawable.ic_nav_guide_rightback_easymode_s,
			R.drawable.ic_nav_guide_leftandaround_easymode_s,
			R.drawable.ic_nav_guide_straight_easymode_s,
			R.drawable.ic_nav_guide_straight_easymode_s,
			R.drawable.ic_nav_guide_entercircle_easymode_s,
			R.drawable.ic_nav_guide_exitcircle_easymode_s,
			R.drawable.ic_nav_guide_straight_easymode_s,
			R.drawable.ic_nav_guide_straight_easymode_s,
			R.drawable.ic_nav_guide_straight_easymode_s,
			R.drawable.ic_nav_guide_straight_easymode_s,
			R.drawable.ic_nav_guide_straight_easymode_s,
			R.drawable.ic_nav_guide_straight_easymode_s,
			R.drawable.ic_nav_guide_straight_easymode_s,
			R.drawable.ic_nav_guide_straight_easymode_s,
			R.drawable.ic_nav_guide_straight_easymode_s,
			R.drawable.ic_nav_guide_straight_easymode_s,
			R.drawable.ic_nav_guide_straight_easymode_s };

	/**
	 * Large turn icons with the same indexing as GUIDE_ICONS_EASY_S, except that indices 11 and 12
	 * show straight and index 16 shows tunnel entry.
	 */
	public static final int[] GUIDE_ICONS_EASY = {
			R.drawable.ic_nav_guide_straight_easymode,
			R.drawable.ic_nav_guide_straight_easymode,
			R.drawable.ic_nav_guide_left_easymode,
			R.drawable.ic_nav_guide_right_easymode,
			R.drawable.ic_nav_guide_leftfront_easymode,
			R.drawable.ic_nav_guide_rightfront_easymode,
			R.drawable.ic_nav_guide_leftback_easymode,
			R.drawable.ic_nav_guide_rightback_easymode,
			R.drawable.ic_nav_guide_leftandaround_easymode,
			R.drawable.ic_nav_guide_straight_easymode,
			R.drawable.ic_nav_guide_straight_easymode,
			R.drawable.ic_nav_guide_straight_easymode,
			R.drawable.ic_nav_guide_straight_easymode,
			R.drawable.ic_nav_guide_straight_easymode,
			R.drawable.ic_nav_guide_straight_easymode,
			R.drawable.ic_nav_guide_straight_easymode,
			R.drawable.ic_nav_guide_entertunnel_easymode,
			R.drawable.ic_nav_guide_straight_easymode,
			R.drawable.ic_nav_guide_straight_easymode,
			R.drawable.ic_nav_guide_straight_easymode,
			R.drawable.ic_nav_guide_straight_easymode,
			R.drawable.ic_nav_guide_straight_easymode,
			R.drawable.ic_nav_guide_straight_easymode,
			R.drawable.ic_nav_guide_straight_easymode };

	private TextView limitSpeedTextView;
	private TextView speedTextView;
	private TextView directionTextView;
	private TextView nextRoadTextView;
	private TextView nextRoadDistanceTextView;
	private TextView averageOilTextView;
	private TextView currentOilTextView;
	private TextView rotateTextView;

	private LinearLayout speedFrame;
	private View guideFrame;
	private View limitSpeedFrame;
	private View obdInfoView;
	private View realtimeInfoFrame;
	private NaviCrossImageView crossImageView;
	private ImageView largeGuideImageView;
	private ImageView smallGuideImageView;
	private ImageView crossCoverImageView;
	private ImageView carImageView;
	private DriveWayView driveWayView;
	private CarryUnitTextView edogTextView;
	private LinearLayout cameraDistanceView;
	private VirtualMapView virtualMapView2;
	/**
	 * Resource ids currently shown in the small and large guide views; 0 means none yet, which
	 * forces the next update to load a drawable.
	 */
	private int lastSmallIconRes = 0;
	private int lastLargeIconRes = 0;
	private boolean hasPendingUpdate = false;
	/**
	 * Meters to the next maneuver above which the large icon shows straight ahead instead of the
	 * turn.
	 */
	private final int iconSwitchDistance = 500;
	/**
	 * At most one decimal with no trailing zero, rounding half-even: 2.0 gives "2", 1.25 gives
	 * "1.2".
	 */
	private DecimalFormat distanceFormat = new DecimalFormat("0.#");
	/**
	 * Largest size the large guide icon has reported; it only grows and sizes the cross image.
	 */
	private int maxLargeIconWidth = 0;
	private int maxLargeIconHeight = 0;
	/**
	 * Loaded lazily by onAngleUpdate and then reused.
	 */
	private String[] hudDirections = null;
	public NavigationRealtimeInfoEasyModeView(Context context) {
		this(context, null);
	}

	public NavigationRealtimeInfoEasyModeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// With this view as root, inflate attaches the layout's children here and returns this
		// view, so the click listener below covers the whole panel.
		View rootView = LayoutInflater.from(getContext()).inflate(
				R.layout.navigation_realtime_easymode_info_view, this);
		guideFrame = findViewById(R.id.navigation_easymode_guide_frame);
		rootView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SdsSampleMessages.sendLuoBoResult();
			}
		});

		realtimeInfoFrame = findViewById(R.id.navi_realtime_info_frame);
		cameraDistanceView = (LinearLayout) findViewById(R.id.camera_distance_view);
		// Camera and limit-speed frames start hidden; refreshUI shows them once the base-class
		// flags say so.
		cameraDistanceView.setVisibility(View.GONE);
		edogTextView = (CarryUnitTextView) cameraDistanceView
				.findViewById(R.id.navigation_easy_edog_text_image_view);
		edogTextView.setTextAppearance(getContext(),
				R.style.CarryUnitTextStyle);
		edogTextView.setUnitStyleId(getContext(),
				R.style.XSmallChartTextStyle);
		
		limitSpeedFrame = findViewById(R.id.limitSpeedFrame);
		limitSpeedTextView = (TextView) limitSpeedFrame
				.findViewById(R.id.limitSpeedTextView);
		limitSpeedFrame.setVisibility(View.GONE);
		smallGuideImageView = (ImageView) this
				.findViewById(R.id.navigation_realtime_guide_small_imageview);
		nextRoadTextView = (TextView) this
				.findViewById(R.id.navigation_realtime_nextroad_textview);
		nextRoadDistanceTextView = (TextView) this
				.findViewById(R.id.navigation_realtime_nextroad_distance_textview);
		largeGuideImageView = (ImageView) this
				.findViewById(R.id.navigation_realtime_guide_large_imageview);
		speedFrame = (LinearLayout) findViewById(R.id.navigation_speed_frame);
		directionTextView = (TextView) this
				.findViewById(R.id.navigation_direction_textview);
		speedTextView = (TextView) this
				.findViewById(R.id.navigation_speed_view);
		carImageView = (ImageView) this.findViewById(R.id.car_imageview);
		virtualMapView2 = (VirtualMapView) this
				.findViewById(R.id.navigation_realtime_virtualMapView);
		// Passes the virtual map view to the base class.
		setVirtualMapView(virtualMapView2);
		obdInfoView = this.findViewById(R.id.obdInfo);
		averageOilTextView = (TextView) obdInfoView
				.findViewById(R.id.obd_average_oil_text);
		currentOilTextView = (TextView) obdInfoView
				.findViewById(R.id.obd_current_oil_text);
		rotateTextView = (TextView) obdInfoView
				.findViewById(R.id.obd_rotate_text);
		driveWayView = (DriveWayView) this
				.findViewById(R.id.navigation_realtime_drive_way_view);
		crossImageView = (NaviCrossImageView) this
				.findViewById(R.id.navigation_realtime_cross_imageview);
		crossCoverImageView = (ImageView) this
				.findViewById(R.id.navigation_crossimage_coverImageView);
	}

	/**
	 * Divides by 1000 and forces one decimal: 2000 gives "2", then "2.0"; 2500 gives "2.5". A
	 * rotate speed of zero or below leaves the previous text on screen.
	 */
	private void updateRotateSpeed(CarStatus carStatus) {
		float rotateSpeed = carStatus.getRotateSpeed();
		if (rotateSpeed > 0) {
			String rotateString = distanceFormat.format(rotateSpeed / 1000);
			if (!rotateString.contains(".")) {
				rotateString += ".0";
			}
			rotateTextView.setText(rotateString);
		}
	}

	/**
	 * Shown as "current/average". The text is rewritten only when at least one reading is
	 * positive, so two zeros keep the last values.
	 */
	private void updateOilInfo(CarStatus carStatus) {
		float averageOil = carStatus.getOilWearRate();
		float currentOil = carStatus.getOilWear();
		if (averageOil > 0.0f || currentOil > 0.0f) {
			currentOilTextView.setText(formatNumber(currentOil));
			averageOilTextView.setText("/" + formatNumber(averageOil));
		}
	}

	/**
	 * Values of 10 or more are truncated to whole numbers (12.7 gives "12"). Smaller ones keep one
	 * decimal (7.25 gives "7.2").
	 */
	private String formatNumber(float number) {
		if (number >= 10) {
			return distanceFormat.format((int) number);
		}
		return distanceFormat.format(number);
	}

	@Override
	public boolean onNaviInfoUpdate(NaviInfo naviInfo) {
		super.onNaviInfoUpdate(naviInfo);
		AILog.d(TAG, "onNaviInfoUpdate");
		if (naviInfo == null) {
			return false;
		}
		boolean isShowSpeedTips = false;
		float distanceRest = naviInfo.getPathRetainDistance();
		int timeRest = naviInfo.getPathRetainTime();
		globalNaviStatusTipView.updateDestinationProgress(distanceRest, timeRest);
		String nextRoadName = naviInfo.getNextRoadName();
		if (nextRoadName != null) {
			nextRoadName = nextRoadName.trim();
		}
		// Trimmed so surrounding whitespace in the road name does not shift the text.
		nextRoadTextView.setText(nextRoadName);
		int distance = naviInfo.getCurStepRetainDistance();
		String distanceStr = UnitConversionUtil.formatMeterToCnStr(distance);
		// An empty formatted distance leaves the previous distance text in place.
		if (!TextUtils.isEmpty(distanceStr)) {
			nextRoadDistanceTextView.setText(distanceStr);
		}
		// Example: at 800 m the large icon stays straight ahead; at 300 m with icon type 2 it
		// switches to the left-turn icon. The small icon below always shows the real maneuver.
		if (distance > iconSwitchDistance) {
			int guideImageResourceLarge = GUIDE_ICONS_EASY[0];
			if (lastLargeIconRes != guideImageResourceLarge) {
				lastLargeIconRes = guideImageResourceLarge;
				if (lastLargeIconRes != 0) {
					largeGuideImageView.setImageDrawable(getResources().getDrawable(lastLargeIconRes));
				}
			}
		} else {
			int guideImageResourceLarge = GUIDE_ICONS_EASY[naviInfo.getIconType()];
			if (lastLargeIconRes != guideImageResourceLarge) {
				lastLargeIconRes = guideImageResourceLarge;
				if (lastLargeIconRes != 0) {
					largeGuideImageView.setImageDrawable(getResources().getDrawable(lastLargeIconRes));
				}
			}
		}
		int guideImageResourceSmall = GUIDE_ICONS_EASY_S[naviInfo.getIconType()];
		if (lastSmallIconRes != guideImageResourceSmall) {
			lastSmallIconRes = guideImageResourceSmall;
			if (lastSmallIconRes != 0) {
				smallGuideImageView.setImageDrawable(getResources().getDrawable(lastSmallIconRes));
			}
		}
		AILog.d(TAG, "iconType:" + naviInfo.getIconType());
		// The threshold comes from ExtendsAMapView.scaleForZoom at the current speed and is
		// compared against the same step distance shown above.
		int intersectionDistanceThreshold = ExtendsAMapView.scaleForZoom(this.getCurrentSpeed());
		isShowSpeedTips = distance <= intersectionDistanceThreshold ? true : false;
		if (isShowSpeedTips) {
			AILog.d(TAG, "speed:" + this.getCurrentSpeed() + " ,intersectionDistance:" + distance + " ,Threshold:" + intersectionDistanceThreshold);
		}
		return isShowSpeedTips;
	}

	// 按引导图出现过的最大尺寸显示路口放大图
	public void updateCrossImage(boolean show, Bitmap bitmap) {
		// getWidth and getHeight return 0 before the first layout, so taking the max keeps the
		// largest size seen. refreshUI hides the guide icon as INVISIBLE rather than GONE during
		// cross display, which keeps its size measurable.
		maxLargeIconWidth = Math.max(maxLargeIconWidth, largeGuideImageView.getWidth());
		maxLargeIconHeight = Math.max(maxLargeIconHeight, largeGuideImageView.getHeight());
		super.showCrossImage(maxLargeIconWidth, maxLargeIconHeight, crossImageView, show, bitmap, true);
		refreshUI();
	}

	public void updateDriveWay(boolean show, byte[] backgroundData, byte[] frontData) {
		// The base class stores the lane state; refreshUI then reads laneInfoShow to show or hide
		// driveWayView.
		super.showLaneInfo(driveWayView, show, backgroundData, frontData);
		refreshUI();
	}

	@Override
	public void setVisibility(int visibility) {
		// refreshUI shows the status tip view only while this view is VISIBLE, so both OBD state
		// and layout are re-evaluated on every visibility change.
		super.setVisibility(visibility);
		onObdConnChanged();
		refreshUI();
	}

	@Override
	protected void onAngleUpdate(float angle) {
		// 计算朝向
		int dir = (int) (angle + 720) % 360;
		// The direction names are loaded once, on the first angle update.
		if (hudDirections == null) {
			hudDirections = getResources().getStringArray(R.array.hud_directions);
		}
		final String direction = DirectionUtil.getDirectionName(hudDirections, dir);
		directionTextView.setText(direction);
	}

	@Override
	protected void onNaviStepUpdate(GeoPoint carPosition, int heading, NaviInfo naviInfo) {
		// 简易模式下不处理
	}

	@Override
	protected void onLimitSpeedUpdate(float limitSpeed) {

		// Truncated, not rounded: 59.9 is shown as "59".
		limitSpeedTextView.setText(String.valueOf((int) limitSpeed));
		refreshUI();
	}

	@Override
	protected void onCameraUpdate(boolean hasCamera, boolean added, int cameraDist) {
		// The meter value is split into the number and unit form that CarryUnitTextView expects.
		int[] distText = UnitConversionUtil.formatMeter(cameraDist);
		edogTextView.setDistanceTextUnitCN(distText);
		refreshUI();
	}

	@Override
	protected void onWholePathShow(MapView mapView, boolean show) {
		// Visibility is written only when it differs, which avoids a layout pass on every repeated
		// call.
		if (mapView != null) {
			if (show) {
				if (mapView.getVisibility() != View.VISIBLE) {
					mapView.setVisibility(View.VISIBLE);
				}
			} else {
				if (mapView.getVisibility() != View.GONE) {
					mapView.setVisibility(View.GONE);
				}
			}
		}
		refreshUI();
	}

	/**
	 * Rebuilds all widget visibility from state rather than toggling, so callers can invoke it
	 * after any single change. Whole-path mode hides the realtime widgets; otherwise each optional
	 * widget follows its own flag.
	 */
	private void refreshUI() {
		boolean showCross = this.showCross;
		boolean showWholePath = wholePathShown;
		boolean showLaneInfo = laneInfoShow;
		boolean showLimitSpeedInfo = limitSpeed > 0;
		boolean showCameraInfo = cameraShown;
		AILog.d(TAG, "refreshUI, showCross:" + showCross + " ,showWholePath:" + showWholePath + " ,showLaneInfo:" + showLaneInfo + " ,showLimitSpeedInfo:" + showLimitSpeedInfo + " ,showCameraInfo:" + showCameraInfo);
		if (showWholePath == true) {
			speedFrame.setVisibility(View.GONE);
			speedTextView.setVisibility(View.GONE);
			realtimeInfoFrame.setVisibility(View.GONE);
			virtualMapView2.setVisibility(View.GONE);
			driveWayView.setVisibility(View.GONE);
			obdInfoView.setVisibility(View.GONE);
			limitSpeedFrame.setVisibility(View.GONE);
			cameraDistanceView.setVisibility(View.GONE);
			crossImageView.setVisibility(View.GONE);
			crossCoverImageView.setVisibility(View.GONE);
			// INVISIBLE keeps the guide icon's layout size for updateCrossImage.
			largeGuideImageView.setVisibility(View.INVISIBLE);
			if (globalNaviStatusTipView != null) {
				globalNaviStatusTipView.setVisibility(View.GONE);
			}
		} else {
			speedFrame.setVisibility(View.VISIBLE);
			speedTextView.setVisibility(View.VISIBLE);
			realtimeInfoFrame.setVisibility(View.VISIBLE);
			applyObdVisibility(obdInfoView);
			// The virtual map is shown only when the map source is AutoNavi.
			if(MapEnv.getMapSource(getContext())==MapEnv.MapSource.AutoNavi){
				virtualMapView2.setVisibility(View.VISIBLE);
			}else{
				virtualMapView2.setVisibility(View.GONE);
			}
			
			if (showLaneInfo == true) {
				driveWayView.setVisibility(View.VISIBLE);
			} else {
				driveWayView.setVisibility(View.GONE);
				
			}
			if (showLimitSpeedInfo == true) {
				if(limitSpeed>0){
					limitSpeedFrame.setVisibility(View.VISIBLE);
				}else{
					limitSpeedFrame.setVisibility(View.GONE);
				}
			} else {
				limitSpeedFrame.setVisibility(View.GONE);
			}
			if (showCameraInfo == true) {
				cameraDistanceView.setVisibility(View.VISIBLE);
			} else {
				cameraDistanceView.setVisibility(View.GONE);
			}
			if (showCross == true) { // 路口放大的时候去做
				crossImageView.setVisibility(View.VISIBLE);
				crossCoverImageView.setVisibility(View.VISIBLE);
				// The cross image takes the large guide icon's place, so the icon is hidden
				// without giving up its space.
				largeGuideImageView.setVisibility(View.INVISIBLE);
			} else {
				crossImageView.setVisibility(View.GONE);
				crossCoverImageView.setVisibility(View.GONE);
				largeGuideImageView.setVisibility(View.VISIBLE);
			}
			globalNaviStatusTipView.setDestinationLayoutVisibility(VISIBLE);
			// The tip view follows this panel's visibility and stays hidden while the panel is not
			// visible.
			if (getVisibility() == View.VISIBLE) {
				globalNaviStatusTipView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Clearing the icon cache makes a reattached view load both guide drawables again on the
		// next navigation update.
		driveWayView.recycleBitmaps();
		lastLargeIconRes = 0;
		lastSmallIconRes = 0;
	}

	@Override
	public void updateSpeedInfo(String type, CarStatus carStatus) {
		super.updateSpeedInfo(type, carStatus);
		// The speed turns the limit color only when limitSpeed is positive and the current speed
		// exceeds it.
		if (currentSpeed > limitSpeed && limitSpeed > 0) {
			speedTextView.setTextColor(getResources().getColor(R.color.speed_wheel_limit_scale_color));
			speedTextView.setText(String.valueOf((int) currentSpeed));
		} else {
			speedTextView.setTextColor(getResources().getColor(R.color.navigation_normal_speed_color));
			speedTextView.setText(String.valueOf((int) currentSpeed));
		}
		// With null car status only the speed text changes, and the rotate and oil readings keep
		// their old text.
		if (carStatus != null) {
			updateRotateSpeed(carStatus);
			updateOilInfo(carStatus);
		}
		// The base-class flag is cleared after handling, so each OBD connection change runs
		// onObdConnChanged once.
		if (obdStateChanged) {
			onObdConnChanged();
			obdStateChanged = false;
		}
	}
	
	/**
	 * Refreshes the destination layouts and the OBD panel's visibility after a connection change
	 * or a visibility change.
	 */
	private void onObdConnChanged() {
		AILog.d(TAG, "obdConnChange:" + obdStateChanged + " ,hasObdInfo:" + obdConnected);
		showDestinationLayouts();
		applyObdVisibility(obdInfoView);
	}

	@Override
	public void update(String type, Object obj) {
		// obj is cast to CarStatus, so any other type throws ClassCastException; null passes
		// through and skips the rotate speed and oil updates.
		updateSpeedInfo(type, (CarStatus) obj);
	}

}
