/*
 * Drives the map-mode navigation panel: it shows speed, turn guidance, lane and junction images,
 * OBD readings and compass heading in one inflated layout. onNaviInfoUpdate fills the road name
 * and distance, then picks the warning or normal turn icon by comparing the remaining step
 * distance with a speed-based threshold, and that choice also starts or stops the blink animation.
 * refreshUI decides which parts are visible from the base-class flags showCross, wholePathShown
 * and laneInfoShow. It runs again after setCrossImage, setLaneImages, setVisibility and
 * onWholePathShow. Car status reaches the view through update and updateSpeedInfo, which set the
 * speed colour and the rotate-speed and oil texts.
 */
package com.dorbevan.carrobot.ui.navigation;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.dorbevan.carrobot.navigation.logic.BlinkAnimator;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.ui.navigation.vitualmap.VirtualMapView;
import com.dorbevan.util.DirectionUtil;

import java.text.DecimalFormat;

public class NavigationRealtimeInfoMapModeView extends NavigationRealtimeInfoBaseView {
	private static final String logTag = NavigationRealtimeInfoMapModeView.class.getSimpleName();


    /**
     * Resource id of the turn icon last set on guideImageView, so the drawable is reloaded only
     * when the id changes; 0 means no icon has been set yet.
     */
    private int currentIconRes = 0;
	/**
	 * The "#.#" pattern gives at most one fractional digit and drops a zero fraction, so 12.0
	 * formats as "12"; it is shared by the rotate-speed and oil formatting.
	 */
	private DecimalFormat speedFormat = new DecimalFormat("#.#");


	/**
	 * Created lazily on the first warning; guideAnimating records whether it is running so
	 * repeated updates neither restart nor re-stop it.
	 */
	private BlinkAnimator guideAnimator;
	private boolean guideAnimating = false;


    /**
     * Loaded from resources on first use in onAngleUpdate.
     */
    private String[] hudDirectionNames = null;

	/// 以 NaviInfo 的图标类型为下标的转向图标（临近路口时的警示版）
	public static final int[] warnIconRes = {
			R.drawable.ic_nav_guide_straight_warn,
			R.drawable.ic_nav_guide_straight_warn,
			R.drawable.ic_nav_guide_left_warn,
			R.drawable.ic_nav_guide_right_warn,
			R.drawable.ic_nav_guide_leftfront_warn,
			R.drawable.ic_nav_guide_rightfront_warn,
			R.drawable.ic_nav_guide_leftback_warn,
			R.drawable.ic_nav_guide_rightback_warn,
			R.drawable.ic_nav_guide_leftandaround_warn,
			R.drawable.ic_nav_guide_straight_warn,
			R.drawable.ic_nav_guide_straight_warn,
			R.drawable.ic_nav_guide_entercircle_warn,
			R.drawable.ic_nav_guide_exitcircle_warn,
			R.drawable.ic_nav_guide_straight_warn,
			R.drawable.ic_nav_guide_straight_warn,
			R.drawable.ic_nav_guide_straight_warn,
			R.drawable.ic_nav_guide_straight_warn,
			R.drawable.ic_nav_guide_straight_warn,
			R.drawable.ic_nav_guide_straight_warn,
			R.drawable.ic_nav_guide_straight_warn,
			R.drawable.ic_nav_guide_straight_warn,
			R.drawable.ic_nav_guide_straight_warn,
			R.drawable.ic_nav_guide_straight_warn,
			R.drawable.ic_nav_guide_straight_warn,
	};

	/// 以 NaviInfo 的图标类型为下标的转向图标
	public static final int[] normalIconRes = {
			R.drawable.ic_nav_guide_straight,
			R.drawable.ic_nav_guide_straight,
			R.drawable.ic_nav_guide_left,
			R.drawable.ic_nav_guide_right,
			R.drawable.ic_nav_guide_leftfront,
			R.drawable.ic_nav_guide_rightfront,
			R.drawable.ic_nav_guide_leftback,
			R.drawable.ic_nav_guide_rightback,
			R.drawable.ic_nav_guide_leftandaround,
			R.drawable.ic_nav_guide_straight,
			R.drawable.ic_nav_guide_straight,
			R.drawable.ic_nav_guide_entercircle,
			R.drawable.ic_nav_guide_exitcircle,
			R.drawable.ic_nav_guide_straight,
			R.drawable.ic_nav_guide_straight,
			R.drawable.ic_nav_guide_straight,
			R.drawable.ic_nav_guide_straight,
			R.drawable.ic_nav_guide_straight,
			R.drawable.ic_nav_guide_straight,
			R.drawable.ic_nav_guide_straight,
			R.drawable.ic_nav_guide_straight,
			R.drawable.ic_nav_guide_straight,
			R.drawable.ic_nav_guide_straight,
			R.drawable.ic_nav_guide_straight,
	};


	/// 以下为 UI Views
	private LinearLayout speedFrame;
	private TextView speedTextView;

	private View infoFrame;

	private ImageView guideImageView;

	private TextView nextRoadTextView;
	private TextView nextRoadDistanceTextView;
    private TextView directionTextView;

	private DriveWayView driveWayView;

	private View crossFrame;
	private NaviCrossImageView crossImageView;
	private TextView crossDistanceTextView;

	/**
	 * Mini map; refreshUI shows it only when MapEnv reports one particular map source, and never
	 * in whole-path mode.
	 */
	private VirtualMapView  virtualMapView3;

	private View obdInfoView;
	private TextView curOilTextView;
	private TextView avgOilTextView;
	private TextView rotateTextView;

	public NavigationRealtimeInfoMapModeView(Context context) {
		this(context, null);
	}

	/**
	 * Inflates the layout into this view and binds every child field; all update methods
	 * dereference these fields, so they must not run before this finishes.
	 */
	public NavigationRealtimeInfoMapModeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(getContext()).inflate(R.layout.navigation_realtime_mapmode_info_view, this);

		// Tapping anywhere on the panel root calls SdsSampleMessages.sendLuoBoResult.
		findViewById(R.id.navi_realtime_root).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SdsSampleMessages.sendLuoBoResult();
			}
		});


		infoFrame = findViewById(R.id.navi_realtime_info_frame);

		guideImageView = (ImageView) findViewById(R.id.navigation_realtime_guide_imageview);

		nextRoadTextView = (TextView) findViewById(R.id.navigation_realtime_nextroad_textview);
		nextRoadDistanceTextView = (TextView) findViewById(R.id.navigation_realtime_nextroad_distance_textview);

        speedFrame = (LinearLayout) findViewById(R.id.navigation_speed_frame);
        directionTextView = (TextView) findViewById(R.id.navigation_direction_textview);
		speedTextView = (TextView) findViewById(R.id.navigation_speed_view);

		virtualMapView3 = (VirtualMapView) findViewById(R.id.navigation_realtime_virtualMapView);
		setVirtualMapView(virtualMapView3);

		obdInfoView = findViewById(R.id.obdInfo);
		// The three OBD text views are looked up inside obdInfoView, so the layout must nest them
		// under the obdInfo view.
		avgOilTextView = (TextView) obdInfoView.findViewById(R.id.obd_average_oil_text);
		curOilTextView = (TextView) obdInfoView.findViewById(R.id.obd_current_oil_text);
		rotateTextView = (TextView) obdInfoView.findViewById(R.id.obd_rotate_text);

		driveWayView = (DriveWayView) findViewById(R.id.navigation_realtime_drive_way_view);
		
		crossFrame = findViewById(R.id.navi_imagecross_frame);
		crossImageView = (NaviCrossImageView) findViewById(R.id.navigation_realtime_cross_imageview);
		crossDistanceTextView = (TextView) findViewById(R.id.navigation_realtime_imagecross_nextroad_distance_textview);

    }
	
	@Override
    public void update(String key, Object obj) {
        // obj must be a CarStatus or null; anything else throws ClassCastException. null still
        // updates the speed but skips rotate speed and oil.
        updateSpeedInfo(key, (CarStatus)obj);
    }

	/** 更新转速**/
	private void updateRotateSpeed(CarStatus carStatus) {
		// The value from getRotateSpeed is shown as rotate speed divided by 1000 with one decimal: 12345
		// shows "12.3", 12000 shows "12.0". Zero or negative values leave the old text.
		float rotateSpeed = carStatus.getRotateSpeed();
		if (rotateSpeed > 0) {
			String rotateString = speedFormat.format(rotateSpeed / 1000f);
			// The pattern drops a zero fraction, for example 12000 / 1000 formats as "12", so ".0"
			// is appended to keep one decimal.
			if (!rotateString.contains(".")) {
				rotateString = rotateString + ".0";
			}
			rotateTextView.setText(rotateString);
		}
	}
    
    /**
     * Both texts are updated when either value is positive, so a zero in one is shown while the
     * other is positive; the average gets a "/" prefix to read as current/average.
     */
    private void updateOilInfo(CarStatus carStatus){
        float averageOil = carStatus.getOilWearRate();
        float currentOil = carStatus.getOilWear();
    	if(averageOil > 0 || currentOil > 0){
    		curOilTextView.setText(formatValue(currentOil));
    		avgOilTextView.setText("/" + formatValue(averageOil));
    	}
    }

    /**
     * Values of 10 or more are truncated to whole numbers (12.7 gives "12"); smaller values keep
     * one decimal (7.36 gives "7.4").
     */
    private String formatValue(float value) {
		if (value >= 10)
    		return speedFormat.format((int)value);
    	else 	
    		return speedFormat.format(value);
    }
    
    //更新转向信息
    @Override
    public boolean onNaviInfoUpdate(NaviInfo naviInfo) {
        // Returns whether the warning icon is in use; a null naviInfo changes nothing after the
        // super call and returns false.
        super.onNaviInfoUpdate(naviInfo);
        boolean showOrangeIcon = false;
        if (naviInfo != null) {
            float distanceRest = naviInfo.getPathRetainDistance();
            int timeRest = naviInfo.getPathRetainTime();
            globalNaviStatusTipView.updateDestinationProgress(distanceRest, timeRest);

			/// 转向信息上的路名更新
			String nextRoadName = naviInfo.getNextRoadName();
			// A null road name is passed to setText unchanged, which leaves the label empty.
			if (nextRoadName != null)
				nextRoadName = nextRoadName.trim();
			nextRoadTextView.setText(nextRoadName);

			/// 转向信息上的距离更新
			int stepRetainDistance = naviInfo.getCurStepRetainDistance();
			String intervalStr = UnitConversionUtil.formatMeterToCnStr(stepRetainDistance);
			nextRoadDistanceTextView.setText(intervalStr);

			/// 枢纽图上的距离更新
			if (crossImageView.getVisibility() == View.VISIBLE)
				crossDistanceTextView.setText(intervalStr);
			else
				crossDistanceTextView.setText(null);

			int currentSpeed = getCurrentSpeed();
			// The warning threshold depends on speed through ExtendsAMapView.scaleForZoom; the
			// icon turns to the warning version once the remaining step distance is at or below
			// it.
			int scaleForSpeed = ExtendsAMapView.scaleForZoom(currentSpeed);
			showOrangeIcon = stepRetainDistance <= scaleForSpeed;

			int icon = 0;
			if (showOrangeIcon) {
				int warnIconType = naviInfo.getIconType();
				// The icon type indexes both 24-entry tables directly, so any type outside 0 to 23
				// throws ArrayIndexOutOfBoundsException.
				icon = warnIconRes[warnIconType];
				AILog.d(logTag
				, "speed:" + currentSpeed + " ,intersectionDistance:" + stepRetainDistance + " ,Threshold:" + scaleForSpeed
				);
			} else {
                icon = normalIconRes[naviInfo.getIconType()];
            }
            // Skips the drawable load when the icon is unchanged.
            if(currentIconRes != icon){
                currentIconRes = icon;
                if(currentIconRes != 0){
                    guideImageView.setImageDrawable(getResources().getDrawable(currentIconRes));
                }
            }
            updateGuideAnimation(showOrangeIcon);
        }
        return showOrangeIcon;
    }


	/**
	 * True starts blinking on guideImageView only if it is not already running; false stops it
	 * only if running, so false before any warning does nothing.
	 */
	private void updateGuideAnimation(boolean isApproachWrongRoad) {
		if (guideAnimator == null && isApproachWrongRoad) {
			guideAnimator = new BlinkAnimator(getContext());
		}

		if (isApproachWrongRoad) {
			if (!guideAnimating) {
				guideAnimating = true;
				guideAnimator.start(guideImageView);
			}
		} else {
			if (guideAnimating) {
				guideAnimating = false;
				guideAnimator.stop();
			}
		}
	}
	
	/**
	 * Hands the bitmap to the base class, then refreshUI reads the base-class flags to show or
	 * hide the junction frame.
	 */
	public void setCrossImage(boolean show, Bitmap bitmap) {
		super.showCrossImageDefault(crossImageView, show, bitmap,false);
		refreshUI();
	}

	/**
	 * navi_realtime_info_frame 的显示控制
	 * @param visible 为 true 时隐藏 infoFrame，为 false 时显示
	 */
	private void setInfoFrameVisible(boolean visible) {
		// 隐藏 infoFrame 时同时停止转向图标的闪烁动画
		if (visible)
			updateGuideAnimation(false);
		infoFrame.setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	/**
	 * Priority order: whole-path mode hides almost everything, otherwise the junction image
	 * replaces turn info, lanes and OBD, otherwise the normal turn info layout is shown.
	 */
	private void refreshUI() {
		boolean showCross = this.showCross;
		boolean showWholePath = this.wholePathShown;
		boolean showLaneInfo = this.laneInfoShow;
		AILog.d(logTag, "refreshUI, showCross:" + showCross + " ,showWholePath:" + showWholePath
				+ " ,showLaneInfo:" + showLaneInfo
		);
		// In whole-path mode the info frame, speed, mini map, lanes, OBD, junction frame and
		// status tip are all hidden.
		if (showWholePath) {
			setInfoFrameVisible(true);
			speedFrame.setVisibility(View.GONE);
			speedTextView.setVisibility(View.GONE);

			virtualMapView3.setVisibility(View.GONE);
			driveWayView.setVisibility(View.GONE);
			obdInfoView.setVisibility(View.GONE);
			crossFrame.setVisibility(View.GONE);

			if (globalNaviStatusTipView != null)
				globalNaviStatusTipView.setVisibility(View.GONE);
		} else {
			/// 速度显示
			speedFrame.setVisibility(View.VISIBLE);
			speedTextView.setVisibility(View.VISIBLE);

			// 小地图显示
			if (MapEnv.getMapSource(getContext()) == MapEnv.MapSource.AutoNavi) {
				virtualMapView3.setVisibility(View.VISIBLE);
			} else {
				virtualMapView3.setVisibility(View.GONE);
			}

			if (showCross) {
				setInfoFrameVisible(true);
				/// 车道显示
				driveWayView.setVisibility(View.GONE);
				/// obd 盒子显示
				obdInfoView.setVisibility(View.GONE);
				/// 枢纽图显示
				crossFrame.setVisibility(View.VISIBLE);
			} else {
				/// 转向信息显示
				setInfoFrameVisible(false);
				/// 车道显示
				driveWayView.setVisibility(showLaneInfo ? View.VISIBLE : View.GONE);
				/// 枢纽图显示
				crossFrame.setVisibility(View.GONE);
				/// obd 盒子显示
				applyObdVisibility(obdInfoView);
			}

			// 显示距离目的地
			showDestinationLayouts();
			// The status tip is shown again only while this panel itself is visible.
			if (getVisibility() == View.VISIBLE)
				globalNaviStatusTipView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Passes the lane image data to the base class and relayouts so driveWayView follows
	 * laneInfoShow.
	 */
	public void setLaneImages(boolean show, byte[] backMapData, byte[] frontIconData) {
		super.showLaneInfo(driveWayView, show, backMapData, frontIconData);
		refreshUI();
	}

	/**
	 * Refreshes OBD state and layout on every visibility change so hidden parts stay consistent
	 * when the panel returns.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		refreshObdState();
		refreshUI();
	}

	/**
	 * Frees lane bitmaps, clears the icon cache so the next update reloads the drawable, and stops
	 * any blinking.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		driveWayView.recycleBitmaps();
		currentIconRes = 0;
		updateGuideAnimation(false);
	}
	
	@Override
	public void updateSpeedInfo(String key, CarStatus carStatus) {
		super.updateSpeedInfo(key, carStatus);
		// The limit colour is used only when limitSpeed is positive and the speed is above it. With
		// limitSpeed 60 and speed 65 the text turns to the limit colour. A limitSpeed of 0 or less never
		// triggers it.
		if (currentSpeed > limitSpeed && limitSpeed > 0) {
			speedTextView.setTextColor(getResources().getColor(R.color.speed_wheel_limit_scale_color));
			// The speed is cast to int, so 65.9 shows as "65".
			speedTextView.setText(String.valueOf((int) currentSpeed));
		} else {
			speedTextView.setTextColor(getResources().getColor(R.color.navigation_normal_speed_color));
			speedTextView.setText(String.valueOf((int) currentSpeed));
		}

        if (carStatus != null) {
            updateRotateSpeed(carStatus);
            updateOilInfo(carStatus);
        }

		// The base-class change flag is consumed here, so the OBD refresh runs once per change.
		if (obdStateChanged) {
			refreshObdState();
			obdStateChanged = false;
		}
	}

	private void refreshObdState() {
		AILog.d(logTag, "obdConnChange:" + obdStateChanged + " ,hasObdInfo:" + obdConnected);
		showDestinationLayouts();
		applyObdVisibility(obdInfoView);
	}

	/**
	 * The arguments are ignored; refreshUI reads wholePathShown instead.
	 */
	@Override
	protected void onWholePathShow(MapView mapView, boolean show) {
		refreshUI();
	}

	/**
	 * Limit-speed, camera and step updates have no effect in this view.
	 */
	@Override
	protected void onLimitSpeedUpdate(float limitSpeed) {
	}

	@Override
	protected void onCameraUpdate(boolean hasCamera, boolean added, int distance) {
	}

	@Override
	protected void onNaviStepUpdate(GeoPoint curPosition, int heading, NaviInfo naviInfo) {
	}


	// 角度归一化到 0~359 后取对应的方向名
	@Override
	protected void onAngleUpdate(float angle) {
		// Adding 720 makes angles down to -720 non-negative before the modulo, so -90 gives 630
		// and then 270, and 370.5 gives 1090 and then 10; the int cast happens before the modulo.
		angle += 720;
		angle = (int) angle % 360;
		if (hudDirectionNames == null) {
			hudDirectionNames = getResources().getStringArray(R.array.hud_directions);
		}
		directionTextView.setText(DirectionUtil.getDirectionName(hudDirectionNames, (int) angle));
	}
}
