/*
 * Renders a simplified navigation overlay: turn icons, the next road and its distance, speed
 * coloured against the limit, heading, fuel and trip readings, lane guidance and junction images.
 * Base-class callbacks (onNaviInfoUpdate, updateSpeedInfo, onLimitSpeedUpdate, onCameraUpdate,
 * onAngleUpdate) write text and icons into the child views. showCrossImage, updateLaneInfo,
 * setVisibility and the limit and camera callbacks then call refreshUI, which sets every child's
 * visibility from the base-class fields showCross, wholePathShown, laneInfoShow, limitSpeed and
 * cameraShown. The constructor binds all children, and the callbacks use them without null checks.
 * Icon resource ids are cached so a drawable reloads only when its id changes, and detaching
 * clears that cache.
 */
package com.dorbevan.jetcast.views;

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
import com.dorbevan.ailbs.navi.widget.NaviCrossImageView;
import com.dorbevan.carrobot.MapEnv;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bean.CarStatus;
import com.dorbevan.carrobot.ui.navigation.ExtendsAMapView;
import com.dorbevan.carrobot.ui.navigation.NavigationRealtimeInfoBaseView;
import com.dorbevan.carrobot.ui.navigation.vitualmap.VirtualMapView;
import com.dorbevan.util.DirectionUtil;

import java.text.DecimalFormat;

public class NavigationRealtimeInfoEasyModeView4JC extends NavigationRealtimeInfoBaseView {
	private static final String TAG = NavigationRealtimeInfoEasyModeView4JC.class.getSimpleName();
	
	/**
	 * Indexed directly by NaviInfo.getIconType(), so its 24 entries define the accepted icon
	 * types; a type outside 0..23 throws ArrayIndexOutOfBoundsException. Most slots repeat the
	 * straight icon, and slots 11 and 12 carry the roundabout art.
	 */
	public static final int [] smallIcons = new int[] {
		R.drawable.navigation_guide_straight_icon_easymode_s_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_s_4jc,
		R.drawable.navigation_guide_left_icon_easymode_s_4jc,
		R.drawable.navigation_guide_right_icon_easymode_s_4jc,
		R.drawable.navigation_guide_leftfront_icon_easymode_s_4jc,
		R.drawable.navigation_guide_rightfront_icon_easymode_s_4jc,
		R.drawable.navigation_guide_leftback_icon_easymode_s_4jc,
		R.drawable.navigation_guide_rightback_icon_easymode_s_4jc,
		R.drawable.navigation_guide_leftandaround_icon_easymode_s_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_s_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_s_4jc,
		R.drawable.navigation_guide_entercircle_icon_easymode_s_4jc,
		R.drawable.navigation_guide_exitcircle_icon_easymode_s_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_s_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_s_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_s_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_s_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_s_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_s_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_s_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_s_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_s_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_s_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_s_4jc,};
	
	/**
	 * Indexed the same way as smallIcons, but used only when the step is within
	 * iconDistanceThreshold; farther out, entry 0 is shown. Unlike smallIcons, slot 16 carries the
	 * tunnel art here.
	 */
	public static final int [] largeIcons = new int[] {
		R.drawable.navigation_guide_straight_icon_easymode_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_4jc,
		R.drawable.navigation_guide_left_icon_easymode_4jc,
		R.drawable.navigation_guide_right_icon_easymode_4jc,
		R.drawable.navigation_guide_leftfront_icon_easymode_4jc,
		R.drawable.navigation_guide_rightfront_icon_easymode_4jc,
		R.drawable.navigation_guide_leftback_icon_easymode_4jc,
		R.drawable.navigation_guide_rightback_icon_easymode_4jc,
		R.drawable.navigation_guide_leftandaround_icon_easymode_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_4jc,
		R.drawable.navigation_guide_entertunnel_icon_easymode_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_4jc,
		R.drawable.navigation_guide_straight_icon_easymode_4jc,};
	
	private NaviStatusTipView4JC naviStatusTipView;
	
	private VirtualMapView virtualMapView;
	
	private View guideFrame;
	
	private View realtimeInfoFrame;
	
	private LinearLayout cameraDistanceView;
	
	private View limitSpeedFrame;
	
	private LimitSpeedTextView4JC limitSpeedView;
	
	private ImageView guideSmallImage;
	
	private TextView nextRoadText;
	
	private TextView nextRoadDistanceText;
	
	private ImageView guideLargeImage;
	
	private LinearLayout speedFrame;
	
	private TextView directionText;
	
	private CarryUnitTextView4JC edogTextView;
	
	private ImageView carImage;
	
	private TextView speedText;
	
	private LinearLayout obdInfoFrame;
	
	private TextView averageOilText;
	
	private TextView currentOilText;
	
	private TextView rotateText;
	
	private ImageView crossCoverImage;
	
	private DriveWayView4JC driveWayView;
	
	private NaviCrossImageView crossImageView;
	
	/**
	 * Distance in metres for switching the large icon: at 800 m the large image shows
	 * largeIcons[0], and at 300 m it shows the turn-specific icon.
	 */
	private final int iconDistanceThreshold = 500;
	
	/**
	 * Last drawable id applied to guideSmallImage; 0 means none, so the first update after
	 * construction or detach always sets an image.
	 */
	private int smallIconResId = 0;
	
	/**
	 * Last drawable id applied to guideLargeImage; reset to 0 on detach, like smallIconResId.
	 */
	private int largeIconResId = 0;
	
	/**
	 * Keeps at most one decimal and drops a trailing zero, e.g. 12.34 becomes "12.3" and 5.0
	 * becomes "5".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.#");
	
	/**
	 * Running maximum of guideLargeImage's size, so a smaller or zero reading on a later call
	 * never shrinks the cross image passed to the base class.
	 */
	private int maxImageWidth = 0;

	private int maxImageHeight = 0;
	
	public NavigationRealtimeInfoEasyModeView4JC(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Inflates with this view as parent, so the findViewById calls below search the inflated
		// children.
		LayoutInflater.from(getContext()).inflate(R.layout.jc_navigation_realtime_easymode_info_view, this);
		
		guideFrame = findViewById(R.id.jc_navigation_easymode_guide_frame);
		
		naviStatusTipView = (NaviStatusTipView4JC) findViewById(R.id.global_status_tip);
		
		// Registers the tip view with the base class; setVirtualMapView below does the same for
		// the virtual map.
		setGlobalNaviStatusTipView4JC(naviStatusTipView);
		
		realtimeInfoFrame = findViewById(R.id.jc_navi_realtime_info_frame);
		
		cameraDistanceView = (LinearLayout) findViewById(R.id.jc_camera_distance_view);
		
		// Starts hidden; refreshUI reveals it only while cameraShown is set.
		cameraDistanceView.setVisibility(View.INVISIBLE);
		
		edogTextView = (CarryUnitTextView4JC) cameraDistanceView.findViewById(R.id.jc_navigation_easy_edog_text_image_view);
		
		edogTextView.setTextAppearance(getContext(), R.style.CarryUnitTextStylejc);

		edogTextView.setUnitTextAppearance(getContext(), R.style.SmallChartTextStylejc);
		
		limitSpeedFrame = findViewById(R.id.jc_limitSpeedFrame);
		
		limitSpeedView = (LimitSpeedTextView4JC) limitSpeedFrame.findViewById(R.id.jc_limitSpeedTextView);
		
		limitSpeedFrame.setVisibility(View.INVISIBLE);
		
		// Placeholder value on the badge until onLimitSpeedUpdate supplies one; the frame is
		// invisible, so it is not seen.
		limitSpeedView.setLimitSpeed(120);
		
		guideSmallImage = (ImageView) findViewById(R.id.jc_navigation_realtime_guide_small_imageview);
		
		nextRoadText = (TextView) findViewById(R.id.jc_navigation_realtime_nextroad_textview);
		
		nextRoadDistanceText = (TextView) findViewById(R.id.jc_navigation_realtime_nextroad_distance_textview);
		
		guideLargeImage = (ImageView) findViewById(R.id.jc_navigation_realtime_guide_large_imageview);
		
		
		speedFrame = (LinearLayout) findViewById(R.id.jc_navigation_speed_frame);
		
		directionText = (TextView) findViewById(R.id.jc_navigation_direction_textview);
	
		speedText = (TextView) findViewById(R.id.jc_navigation_speed_view);
		
		carImage = (ImageView) findViewById(R.id.jc_car_imageview);
		
		virtualMapView = (VirtualMapView) findViewById(R.id.jc_navigation_realtime_virtualMapView);
		
		setVirtualMapView(virtualMapView);
		
		obdInfoFrame = (LinearLayout) findViewById(R.id.jc_obdInfo);
		
		averageOilText = (TextView)obdInfoFrame.findViewById(R.id.jc_obd_average_oil_text);

		currentOilText = (TextView)obdInfoFrame.findViewById(R.id.jc_obd_current_oil_text);
		
		rotateText = (TextView)obdInfoFrame.findViewById(R.id.jc_obd_rotate_text);
		
		driveWayView = (DriveWayView4JC) findViewById(R.id.jc_navigation_realtime_drive_way_view);
		
		crossImageView = (NaviCrossImageView) findViewById(R.id.jc_navigation_realtime_cross_imageview);
		
		crossCoverImage = (ImageView) findViewById(R.id.jc_navigation_crossimage_coverImageView);

	}
	
	public NavigationRealtimeInfoEasyModeView4JC(Context context) {
		this(context, null);
	}
	
	/**
	 * Shows getRotateSpeed() divided by 1000 with at least one decimal: 12000 formats as "12" and
	 * gets ".0" appended, giving "12.0", while 12345 gives "12.3". Zero or negative values leave
	 * the previous text in place.
	 */
	private void updateTripDistance(CarStatus carStatus) {
		
		float cumulantMileage = carStatus.getRotateSpeed();

		if (cumulantMileage > 0) {
			
			String str = decimalFormat.format(cumulantMileage / 1000f);
			
			if (!str.contains(".")) {
			
				str = str + ".0";
			}
			
			rotateText.setText(str);
		}

		
		
	}
	
	/**
	 * Updates only when either reading is positive, so a status with both at zero keeps the last
	 * shown values. For example, current 7.5 and average 12.7 display as "7.5" and "/12".
	 */
	private void updateOilText(CarStatus carStatus) {
		
		float averageOilValue = carStatus.getOilWearRate();

		float currentOilValue = carStatus.getOilWear();
		
		if(averageOilValue>0 || currentOilValue>0){

			currentOilText.setText(formatValue(currentOilValue));

			averageOilText.setText("/" + formatValue(averageOilValue));
		}
		
	}
	
	/**
	 * Values of 10 or more are truncated to an integer before formatting (12.7 becomes "12");
	 * smaller values keep one decimal (7.56 becomes "7.6").
	 */
	private String formatValue(float value) {
		if (value >= 10) {
			return decimalFormat.format((int) value);
		} else {
			return decimalFormat.format(value);
		}
	}

	/**
	 * 导航信息回调，看是否在缩放阈值范围内
	 */
	@Override
	public boolean onNaviInfoUpdate(NaviInfo naviInfo) {
		
		// Becomes true when the distance left in the current step is within the speed-dependent
		// threshold from ExtendsAMapView.scaleForZoom; it stays false for null info.
		boolean result = false;
		
		// The base class receives the info first, even when it is null.
		super.onNaviInfoUpdate(naviInfo);
		
		if (naviInfo == null) return result;
		
		float retainDistance = naviInfo.getPathRetainDistance();
		int retainTime = naviInfo.getPathRetainTime();
		// Passes the whole route's remaining distance and time, not the current step's.
		naviStatusTipView.updateDestinationInfo(retainDistance, retainTime);
				
		AILog.d(TAG, "onNaviInfoUpdate retainDistance:" + retainDistance + ",retainTime:" + retainTime);
		
		String name = naviInfo.getNextRoadName();
		
		// A null name reaches setText unchanged, which shows empty text.
		if (name != null) name = name.trim();
		
		nextRoadText.setText(name);
		
		int distance = naviInfo.getCurStepRetainDistance();
		
		String cnDistance = UnitConversionUtil.formatMeterToCnStr(distance);
		
		// An empty formatted string keeps the previous distance text.
		if (!TextUtils.isEmpty(cnDistance)) {
			nextRoadDistanceText.setText(cnDistance);
		}
		
		// Beyond 500 m the generic entry 0 is used, so the turn-specific large icon appears only
		// as the turn nears.
		int largeIconId = distance > iconDistanceThreshold ? largeIcons[0] : largeIcons[naviInfo.getIconType()];
		
		// Comparing ids avoids decoding the same drawable on every navigation update.
		if (largeIconResId != largeIconId) {
			
			largeIconResId = largeIconId;
			
			if (largeIconResId != 0) {
				
				guideLargeImage.setImageDrawable(getResources().getDrawable(largeIconResId));
			}
		}

		// The small icon always follows the icon type, whatever the distance.
		int smallIconId = smallIcons[naviInfo.getIconType()];
		
		if (smallIconResId != smallIconId) {
			
			smallIconResId = smallIconId;
			
			if (smallIconResId != 0) {
				
				guideSmallImage.setImageDrawable(getResources().getDrawable(smallIconResId));
			}
		}
		
		// Threshold in metres derived from current speed; if it returns 300, a step distance of
		// 250 m makes the result true.
		int intersectionDistanceThreshold = ExtendsAMapView.scaleForZoom(this.getCurrentSpeed());
		
		result = distance <= intersectionDistanceThreshold;
		
		if (result) {
			
			AILog.d(TAG, "speed:" + this.getCurrentSpeed() + " ,intersectionDistance:" + distance
					+ " ,Threshold:" + intersectionDistanceThreshold);
		}
		
		return result;
	}
	
	/**
	 * Updates the running maximum size before delegating, then recomputes visibility from the
	 * base-class flags.
	 */
	public void showCrossImage(boolean showCross, Bitmap bitmap) {
		
		maxImageWidth = Math.max(maxImageWidth, guideLargeImage.getWidth());
		
		maxImageHeight = Math.max(maxImageHeight, guideLargeImage.getHeight());
		
		super.showCrossImage(maxImageWidth, maxImageHeight, crossImageView, showCross, bitmap, true);
		
		refreshUI();
	}
	
	/**
	 * The base class draws lanes from the two byte arrays; refreshUI then shows or hides
	 * driveWayView from laneInfoShow.
	 */
	public void updateLaneInfo(boolean showLaneInfo, byte[] backgroundInfo, byte[] frontInfo) {
		
		super.showLaneInfoJC(driveWayView, showLaneInfo, backgroundInfo, frontInfo);
		
		
		refreshUI();
	}
	
	@Override
	public void setVisibility(int visibility) {
		
		// Must run before refreshUI, which checks getVisibility() before revealing the tip view.
		super.setVisibility(visibility);
			
		refreshObdInfo();
		
		refreshUI();
	}

	
	/**
	 * Snapshots the base-class flags, then applies one of two layouts: whole-path mode hides all
	 * realtime parts, while guidance mode shows speed and info, shows OBD data per the base rule,
	 * shows the virtual map only for the AutoNavi map source, and toggles lanes, limit, camera and
	 * cross image from the flags.
	 */
	private void refreshUI() {
		
		boolean showCross = this.showCross;
		
		boolean showWholePath = this.wholePathShown;
		
		boolean showLaneInfo = this.laneInfoShow;
		
		boolean showLimitSpeedInfo = this.limitSpeed > 0f;
		
		boolean showCameraInfo = this.cameraShown;
		
		
		AILog.d(TAG, "refreshUI, showCross:" + showCross + " ,showWholePath:" + showWholePath 
				+ " ,showLaneInfo:" + showLaneInfo + " ,showLimitSpeedInfo:" + showLimitSpeedInfo
				+ " ,showCameraInfo:" + showCameraInfo);
		
		
		if (showWholePath) {
			
			speedFrame.setVisibility(View.GONE);
			
			speedText.setVisibility(View.GONE);
			
			realtimeInfoFrame.setVisibility(View.GONE);
			
			virtualMapView.setVisibility(View.GONE);
			
			// INVISIBLE rather than GONE keeps these views' space in the layout, unlike the GONE
			// frames above.
			driveWayView.setVisibility(View.INVISIBLE);
			
			obdInfoFrame.setVisibility(View.INVISIBLE);
			
			limitSpeedFrame.setVisibility(View.INVISIBLE);
			
			cameraDistanceView.setVisibility(View.INVISIBLE);
			
			crossImageView.setVisibility(View.GONE);
			
			crossCoverImage.setVisibility(View.GONE);
			
			guideLargeImage.setVisibility(View.INVISIBLE);
			
			if (naviStatusTipView != null) naviStatusTipView.setVisibility(View.GONE);
			
		} else {
			
			speedFrame.setVisibility(View.VISIBLE);
			
			speedText.setVisibility(View.VISIBLE);
			
			realtimeInfoFrame.setVisibility(View.VISIBLE);
			
			applyObdVisibility(obdInfoFrame);
			
			MapEnv.MapSource source = MapEnv.getMapSource(getContext());
			
			if (source == MapEnv.MapSource.AutoNavi) {
				
				virtualMapView.setVisibility(View.VISIBLE);
				
			} else  {
				
				virtualMapView.setVisibility(View.GONE);
			}
			
			driveWayView.setVisibility(showLaneInfo ? View.VISIBLE : View.INVISIBLE);
			
			if (showLimitSpeedInfo) {
				
				limitSpeedFrame.setVisibility(limitSpeed > 0 ? View.VISIBLE : View.INVISIBLE);
				
			} else {
				
				limitSpeedFrame.setVisibility(View.INVISIBLE);
			}
			
			cameraDistanceView.setVisibility(showCameraInfo ? View.VISIBLE : View.INVISIBLE);
			
			
			// The cross image and its cover replace the large icon, which stays INVISIBLE so it
			// keeps the laid-out size that showCrossImage reads.
			if (showCross) {
				
				crossImageView.setVisibility(View.VISIBLE);
				
				crossCoverImage.setVisibility(View.VISIBLE);
				
				guideLargeImage.setVisibility(View.INVISIBLE);
				
			} else {
				
				crossImageView.setVisibility(View.GONE);
				
				crossCoverImage.setVisibility(View.GONE);
				
				guideLargeImage.setVisibility(View.VISIBLE);
			}
			
			
			naviStatusTipView.setDestinationLayoutVisibility(View.VISIBLE);
			// The tip view is revealed only while this view is itself visible, so refreshUI on a
			// hidden view does not expose it.
			if(getVisibility()==View.VISIBLE){
				naviStatusTipView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		
		super.onAttachedToWindow();
		
		AILog.d(TAG, "===onAttachedToWindow===");
	}

	@Override
	protected void onDetachedFromWindow() {

		super.onDetachedFromWindow();
		
		AILog.d(TAG, "===onDetachedFromWindow===");
		
		// 回收图片资源
		driveWayView.recycleBitmaps();
		
		// Zeroing both cached ids forces the next navigation update after reattachment to reload
		// both icons.
		largeIconResId = 0;
		
		smallIconResId = 0;
	}


	

	/**
	 * 速度及obd数据更新
	 */
	@Override
	public void updateSpeedInfo(String type, CarStatus carStatus) {
		
		
		// Runs before currentSpeed, limitSpeed and obdStateChanged are read below.
		super.updateSpeedInfo(type, carStatus);
		
		//更新车速超过道路速度时的显示颜色
		if(this.currentSpeed > this.limitSpeed && this.limitSpeed > 0){
			
			// Speed above a positive limit uses the warning colour; a limit of 0 means none is
			// known, so the normal colour applies. For example, 85 with limit 80 is a warning, and
			// 85 with limit 0 is normal. The speed is truncated: 85.9 shows "85".
			speedText.setTextColor(getResources().getColor(R.color.speed_wheel_limit_scale_color));
			speedText.setText(String.valueOf((int)this.currentSpeed));
		}else{
			
			speedText.setTextColor(getResources().getColor(R.color.navigation_normal_speed_color));
			speedText.setText(String.valueOf((int)this.currentSpeed));
		}
		if(carStatus != null){
			
			updateTripDistance(carStatus);
			
			updateOilText(carStatus);
		}
		
		// Clearing the flag after handling makes the OBD refresh run once per change.
		if (obdStateChanged) {
			
			refreshObdInfo();
			
			obdStateChanged = false;
		}
		
		AILog.d(TAG, "update filter:" + type);
	}
	
	@Override
	public void update(String type, Object info) {
		// Any non-CarStatus info throws ClassCastException; null passes through and only skips the
		// OBD text updates.
		this.updateSpeedInfo(type, (CarStatus) info);
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		AILog.d(TAG, "onMeasure widthMeasureSpec:" + widthMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);
		
		AILog.d(TAG, "onLayout changed:" + changed);
	}

	/**
	 * Re-shows destination layouts and reapplies the base-class OBD visibility rule to
	 * obdInfoFrame.
	 */
	private void refreshObdInfo() {
		
		AILog.d(TAG, "obdConnChange:" + obdStateChanged + " ,hasObdInfo:" + obdConnected);
		
		showDestinationLayouts();
		
		applyObdVisibility(obdInfoFrame);
		
	}
	
	/**
	 * No-op here; refreshUI handles whole-path layout from wholePathShown.
	 */
	@Override
	protected void onWholePathShow(MapView mapView, boolean isOverView) {
		
	}

	@Override
	protected void onNaviStepUpdate(GeoPoint geoPoint, int heading, NaviInfo info) {
		
	}
	
	@Override
	protected void onLimitSpeedUpdate(float limitSpeed) {
		
		// The badge gets the limit truncated, e.g. 60.8 becomes 60; refreshUI shows the frame only
		// while the limitSpeed field is positive.
		limitSpeedView.setLimitSpeed((int) limitSpeed);
			
		refreshUI();
	}

	/**
	 * 电子眼摄像头提示
	 */
	@Override
	protected void onCameraUpdate(boolean hasCamera, boolean added, int distance) {
			
			// Only the distance text changes here; visibility comes from cameraShown in refreshUI.
			edogTextView.setDistanceTextUnitCN(UnitConversionUtil.formatMeter(distance));
			
		refreshUI();
	}
	
	/**
	 * Loaded on the first angle update and reused afterwards.
	 */
	private String [] directionNames = null;

	@Override
	protected void onAngleUpdate(float angle) {
		// The cast applies before the modulo, and adding 720 wraps negative angles down to -720
		// into 0..359: -90 gives 630 % 360 = 270, -90.5 gives 629 % 360 = 269, and 370 gives 10.
		int direction = (int) (720f + angle) % 360;
		if (directionNames == null) {
			directionNames = getResources().getStringArray(R.array.hud_directions);
		}
		directionText.setText(DirectionUtil.getDirectionName(directionNames, direction));
	}
}
