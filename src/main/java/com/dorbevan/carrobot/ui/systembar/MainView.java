/*
 * Shows a driving speed dial and, while OBD data is present, a second dial for engine rotate speed
 * plus oil-wear and fault views, sliding the speed dial between a centred and a left position.
 * Once attached, it listens to StatusModel topics and to the HUD preferences. Every status update
 * flows through onObdUpdate, which works out the connection state and runs the show or hide
 * animation only when that state changes. It then refreshes speed, e-dog traffic, rotate speed,
 * oil and faults from the same CarStatus. The OBD views come from ViewStubs inflated lazily on
 * first need, so several fields stay null until OBD has connected once.
 */
package com.dorbevan.carrobot.ui.systembar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.phone.DeviceUtil;
import com.dorbevan.aicar.obd.data.AIObdErrorData;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.amap.LocationManager2;
import com.dorbevan.carrobot.bean.CarStatus;
import com.dorbevan.carrobot.ObdErrorTipState;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.carrobot.monitor.TopicFilter;
import com.dorbevan.carrobot.monitor.UpdateListener;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TipTTSInfo;
import com.dorbevan.carrobot.ui.main.ColoredSpeedChartWheel;
import com.dorbevan.carrobot.ui.main.CurrentSpeedView;
import com.dorbevan.carrobot.ui.main.EdogTrafficView;
import com.dorbevan.carrobot.ui.main.ObdErrorView;
import com.dorbevan.carrobot.ui.main.OilView;
import com.dorbevan.util.PrefHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Two listener roles: HUD preference changes drive watchDogEnabled, and StatusModel updates drive
 * everything else; both are registered only between attach and detach.
 */
public class MainView extends LinearLayout implements SharedPreferences.OnSharedPreferenceChangeListener, UpdateListener {
    protected static final String logTag = MainView.class.getSimpleName();


    private View speedView;
    private ColoredSpeedChartWheel speedChartWheel;
    private CurrentSpeedView currentSpeedView;
    private EdogTrafficView edogTrafficView;
    private boolean watchDogEnabled = false;

    private ViewStub rotateViewStub;
    private View obdRotateView;
    private CurrentSpeedView obdRotateSpeedView;
    private ColoredSpeedChartWheel obdRotateChartWheel;

    private ViewStub oilViewStub;
    private OilView oilView;

    private ObdErrorView obdErrorView;
    private ViewStub errorViewStub;
    /**
     * Fault types parsed from the latest alert strings, without duplicates; updateObdErrors clears
     * the list before every rebuild.
     */
    private List<AIObdErrorData.ErrType> errTypes = new ArrayList<AIObdErrorData.ErrType>();
    /**
     * Formats rotate speed in thousands with one decimal: 2340 becomes 2.34 and shows as "2.3".
     */
    private DecimalFormat speedFormat = new DecimalFormat("0.0");

    /**
     * Set from CarStatus.hasObdData() or cleared by the disconnect topic; the speed, layout and
     * e-dog code read it to choose OBD or non-OBD behaviour.
     */
    private boolean obdConnected = false;
    private float currentSpeed = 0;
    /**
     * Both dials use this 288-degree arc starting at 126 degrees, leaving a 72-degree gap (360 −
     * 288).
     */
    private float sweepAngle = 288;
    private float startAngle = 126;
    /**
     * Upper end of the rotate dial, whose value is the rotate speed divided by 1000 and truncated
     * to int.
     */
    private int maxRotateValue = 8;

    /**
     * Left margins of speedView for the centred single-dial layout and for the row of three dial
     * widths; initViews recomputes both from the real screen size.
     */
    private int singleCircleMarginLeft = 0;
    private int doubleCircleMarginLeft = 0;
    private long createTime = 0;

    /**
     * Kept in fields so showObdViews and hideObdViews can cancel the opposite animation before
     * starting their own.
     */
    private AnimatorSet showAnimSet = null;
    private AnimatorSet hideAnimSet = null;
    @Override
    public void update(String type, Object obj) {
        // obj must be a CarStatus or null; any other type throws ClassCastException here.
        onObdUpdate(type,  (CarStatus)obj);
    }

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createTime = System.currentTimeMillis();
    }

    public MainView(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation finishes, so the lookups and the first status
        // render happen here rather than in the constructor.
        initViews();
    }

    private void registerPrefListener() {
        PrefHelper.getHudPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
    }

    private void unregisterPrefListener() {
        PrefHelper.getHudPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with onDetachedFromWindow, so a detached view gets no preference or status
        // callbacks; re-attaching registers again with a fresh filter.
        registerPrefListener();
        // Topics this view reacts to. Each is delivered to update() with a CarStatus, and
        // onObdUpdate treats them all alike except the OBD-disconnect topic.
        TopicFilter filter = new TopicFilter();
        filter.add("com.observer.action.CURRENT_SPEED_CHANGED");
        filter.add("com.observer.action.LIMIT_SPEED_CHANGED");
        filter.add("com.observer.action.MAX_SPEED_CHANGED");
        filter.add("com.observer.action.CAMERA_MONITOR_CHANGED");
        filter.add("com.observer.action_OBD_DISCONNECED");
        filter.add("com.observer.action_OBD_CONNECTED");
        filter.add("com.observer.action_OBD_ERROR_CHANGED");
        filter.add("com.observer.action_OBD_SPEED_CHANGED");
        filter.add("com.observer.action.OIL_WEAR_CHANGED");
        filter.add("com.observer.action.ROTATE_SPEED_CHANGED");
        StatusModel.getInstance().register(this, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterPrefListener();
        StatusModel.getInstance().unregister(this);
    }

    private void initViews() {
        singleCircleMarginLeft = getResources().getDimensionPixelSize(R.dimen.main_speed_single_circle_margin_left);
        doubleCircleMarginLeft = getResources().getDimensionPixelSize(R.dimen.main_speed_double_circle_margin_left);
        int circleWidth = getResources().getDimensionPixelSize(R.dimen.main_speed_circle_width);

        // The context is cast to Activity, so this view must be inflated in an Activity. The
        // larger of the two returned dimensions is used as the width, which makes the result
        // independent of orientation.
        int[] densityWidth = DeviceUtil.getScreenRealResolution((Activity) getContext());
        int maxDenstyWidth = 0;
        if (densityWidth != null && densityWidth.length > 0) {
            if (densityWidth[0] >= densityWidth[1]) {
                maxDenstyWidth = densityWidth[0];
            } else {
                maxDenstyWidth = densityWidth[1];
            }
            // Worked example: width 1280 and circleWidth 300 give single = (1280 − 300) / 2 = 490
            // and double = (1280 − 900) / 2 = 190, centring one dial or a row of three.
            singleCircleMarginLeft = (maxDenstyWidth - circleWidth)/2;
            doubleCircleMarginLeft = (maxDenstyWidth - circleWidth*3)/2;
            AILog.e(logTag, "circleWidth:" + circleWidth + ",densityWidth:" + maxDenstyWidth + ",singleCirclePaddingLeft:" + singleCircleMarginLeft);
        }
        speedView = findViewById(R.id.screen_main_speed);
        speedChartWheel = (ColoredSpeedChartWheel)speedView.findViewById(R.id.progress_view);
        currentSpeedView = (CurrentSpeedView)speedView.findViewById(R.id.show_text_view);
        TextView unitTextView = (TextView)speedView.findViewById(R.id.show_unit_text_view);
        unitTextView.setText(R.string.speed_unit);
        speedChartWheel.setStartAngel(startAngle);
        speedChartWheel.setSweepAngle(sweepAngle);

        edogTrafficView = (EdogTrafficView)findViewById(R.id.edog_traffic_view);

        // Read before the first render, so the updateEdogTraffic call below sees the current
        // preference.
        watchDogEnabled = PrefHelper.isWatchDogStateOn(getContext());
        updateLayoutMargin();
        // Renders the current StatusModel state at once instead of waiting for the first topic
        // after attach.
        onObdUpdate("com.observer.action.CURRENT_SPEED_CHANGED", StatusModel.getInstance().getStatusBean());
    }

    private void loadRotateViewStub() {
        // The stub field doubles as the loaded flag. A ViewStub removes itself on inflate and
        // cannot be inflated twice, so this body may run only once.
        if (rotateViewStub ==  null) {
            rotateViewStub = (ViewStub)findViewById(R.id.screen_main_obd_rotate_viewstub);
            obdRotateView = rotateViewStub.inflate();
            obdRotateChartWheel = (ColoredSpeedChartWheel)obdRotateView.findViewById(R.id.progress_view);
            obdRotateSpeedView = (CurrentSpeedView)obdRotateView.findViewById(R.id.show_text_view);
            // Placeholder text shown until the first non-negative rotate speed arrives.
            obdRotateSpeedView.setCurrentFormatedText("--");
            TextView unitTextView = (TextView)obdRotateView.findViewById(R.id.show_unit_text_view);
            unitTextView.setText(R.string.rotate_unit);
            obdRotateChartWheel.setStartAngel(startAngle);
            obdRotateChartWheel.setSweepAngle(sweepAngle);
            obdRotateChartWheel.setMaxValue(maxRotateValue);
            AILog.d(logTag, "loadOdbRotateViewStub");
        }
    }

    private void loadOilViewStub() {
        if (oilViewStub ==  null) {
            oilViewStub = (ViewStub)findViewById(R.id.screen_main_obd_oil_viewstub);
            // The stub's inflated root must be an OilView, or this cast throws.
            oilView = (OilView)oilViewStub.inflate();
            AILog.d(logTag, "loadOdbOilViewStub");
        }
    }

    private void loadErrorViewStub() {
        if (errorViewStub ==  null) {
            errorViewStub = (ViewStub)findViewById(R.id.screen_main_obd_error_viewstub);
            obdErrorView = (ObdErrorView)errorViewStub.inflate();
            AILog.d(logTag, "loadObdErrorViewStub");
        }
    }

    public void onObdUpdate(String action, CarStatus status) {
        // Disconnect is handled here only if OBD was connected. Otherwise the topic falls through
        // to the normal path below, where hasObdData() decides.
        if ("com.observer.action_OBD_DISCONNECED".equals(action) && obdConnected) {
            obdConnected = false;
            showObdDisconnected();
        } else {
            if (status != null) {
                boolean changed = obdConnected;
                // hasObdData() is what marks OBD as connected here. `changed` is true only on
                // a transition, so show/hide animate once per switch, not on every update.
                obdConnected = status.hasObdData();
                changed = changed != obdConnected;
                if (obdConnected) {
                    showObdViews(changed);
                } else {
                    hideObdViews(changed);
                }
                // These refreshes run on every update regardless of the action, each reading its
                // own fields from the same status.
                updateSpeed(status);
                updateEdogTraffic(status);
                updateRotateSpeed(status);
                updateOilView(status);

                // updateObdErrors decides from status.getAlerts(); it does not read the action
                // argument.
                updateObdErrors(action, status);
            }
        }
    }

    /**
     * Hides the OBD views with animation and falls back to the speed from LocationManager2, since
     * no status is available on this path. The e-dog, rotate, oil and fault views are left as they
     * are.
     */
    private void showObdDisconnected() {
        hideObdViews(true);

        currentSpeed = LocationManager2.getInstance().getSpeed();
        // A negative speed shows as 0, and the (int) cast truncates, so 59.9 shows as 59.
        if(currentSpeed < 0) {
            currentSpeedView.setCurrentValue(0);
        } else {
            currentSpeedView.setCurrentValue((int) currentSpeed);
        }
        if(currentSpeed > 0) {
            speedChartWheel.setCurValue((int) currentSpeed);
        } else  {
            speedChartWheel.setCurValue(0);
        }
    }

    private void updateSpeed(CarStatus carStatus) {
        float speed = carStatus.getCurrentSpeed();
        float limitSpeed = carStatus.getLimitSpeed();
        float obdSpeed = carStatus.getObdSpeed();
        AILog.d("OBDShow", "speed=" + carStatus.getCurrentSpeed(), LogLevel.RELEASE);
        // OBD speed wins only while connected and non-negative. Otherwise the location speed in
        // getCurrentSpeed() is used.
        if (obdConnected && obdSpeed >= 0) {
            currentSpeed = obdSpeed;
        } else {
            currentSpeed = speed;
        }
        // The text is clamped for negative values and the wheel for values of 0 or less, so both
        // show 0 for any non-positive speed.
        if (currentSpeed < 0) {
            currentSpeedView.setCurrentValue(0);
        } else {
            currentSpeedView.setCurrentValue((int) currentSpeed);
        }
        // A limit of 0 or less leaves the wheel's previous limit in place rather than clearing it.
        if (limitSpeed > 0) {
            speedChartWheel.setLimitValue((int) limitSpeed);
        }
        if (currentSpeed > 0) {
            speedChartWheel.setCurValue((int) currentSpeed);
        } else {
            speedChartWheel.setCurValue(0);
        }
    }

    private void updateEdogTraffic(CarStatus carStatus) {
        // When the e-dog preference is on, the limit speed also becomes the text view's threshold.
        // When it is off, the layout is reset with no camera and a threshold of 0.
        if(watchDogEnabled) {
            int limitSpeed = carStatus.getLimitSpeed();
            float trafficDistance = carStatus.getCameraDistance();
            boolean showTraffic = carStatus.isCameraMonitor();
            edogTrafficView.updateLayout(obdConnected, showTraffic, trafficDistance, limitSpeed);
            currentSpeedView.setThresholdValue(limitSpeed);
        } else {
            resetEdogTraffic();
        }
    }

    private void resetEdogTraffic() {
        // obdConnected is still passed through; only the camera flag, the distance and the limit
        // are zeroed.
        edogTrafficView.updateLayout(obdConnected, false, 0, 0);
        currentSpeedView.setThresholdValue(0);
    }

    private void updateRotateSpeed(CarStatus carStatus) {
        //////////// 转速
        AILog.d("OBDShow", "rotate=" + carStatus.getRotateSpeed(), LogLevel.RELEASE);
        float rotateSpeed = carStatus.getRotateSpeed();
        // Negative values leave the dial unchanged. The dial exists only after the rotate stub is
        // inflated on the first OBD connection, so earlier updates are dropped.
        if( rotateSpeed >= 0) {
            // Worked example: 2340 becomes 2.34, shown as "2.3" and drawn on the wheel as (int)
            // 2.34 = 2 out of maxRotateValue 8.
            rotateSpeed = rotateSpeed/1000;
            String formatSpeed = speedFormat.format(rotateSpeed);
            if (obdRotateSpeedView != null) {
                obdRotateSpeedView.setCurrentFormatedText(formatSpeed);
                obdRotateChartWheel.setCurValue((int) rotateSpeed);
            }
        }
    }

    private void updateOilView(CarStatus carStatus) {
        float averageOilWear = carStatus.getOilWearRate();
        float currentOilWear = carStatus.getOilWear();
        // Updates only when the average or current oil wear is positive. oilView stays null until
        // OBD has first connected.
        if (averageOilWear > 0 || currentOilWear > 0) {
            if (oilView != null) {
                oilView.updateOil(currentOilWear, averageOilWear);
            }
        }
    }

    private void updateObdErrors(String action, CarStatus carStatus) {
        // Once a fault tip has been spoken, ObdErrorTipState stops all further fault handling
        // here, including hiding the view when the alerts clear.
        if (ObdErrorTipState.isTipShown()) {
            return;
        }
        String[] errArray = carStatus.getAlerts();
        errTypes.clear();
        // No alerts: the fault view is hidden and cleared, but only if it was ever inflated.
        if (errArray == null) {
            if( obdErrorView != null) {
                obdErrorView.setVisibility(View.GONE);
                obdErrorView.showErrors(null);
            }
        } else {
            //obd发出的故障信息
            if (obdErrorView == null) {
                loadErrorViewStub();
            }
            // If any alert parses to a fault type, the tip is spoken and marked as shown, so later
            // updates return at the top of this method.
            showObdErrors(errArray);
            obdErrorView.showErrors(errArray);
            obdErrorView.setVisibility(View.VISIBLE);
        }
    }

    private void showObdErrors(String[] errArray) {
        if (errArray != null) {
            // Alerts that parse to a null type and repeated types are skipped, so two alerts of
            // the same type are spoken once.
            for (String str : errArray) {
                AIObdErrorData.ErrType errType = AIObdErrorData.parserErrType(str);
                if (errType != null && !errTypes.contains(errType)) {
                    errTypes.add(errType);
                }
            }
        }

        // Joins the type values with a separator after each one. An empty result means no
        // recognised fault, and then nothing is spoken or marked.
        StringBuffer sb = new StringBuffer();
        for (AIObdErrorData.ErrType err : errTypes) {
            sb.append(err.getValue()).append("，");
        }
        if (sb.length() > 0) {
            AILog.d(logTag, "obd error desc: " + sb.toString());
            // The spoken text comes from the obd_error_tips_format string resource, with the
            // joined list as its argument.
            TTSManager.getInstance().speak(new TipTTSInfo(getResources().getString(R.string.obd_error_tips_format, sb.toString())));
            ObdErrorTipState.markTipShown();
        }
    }

    private void showObdViews(boolean animated) {
        // Stops a running hide first: cancelling ends it, and its end callbacks set the views GONE.
        if (hideAnimSet != null) {
            hideAnimSet.cancel();
            hideAnimSet = null;
        }
        // Both OBD stubs are inflated on the first connection; after that the views are reused and
        // only made visible again.
        if (obdRotateView == null) {
            loadRotateViewStub();
        }
        obdRotateView.setVisibility(View.VISIBLE);
        if (oilView == null) {
            loadOilViewStub();
        }
        oilView.setVisibility(View.VISIBLE);

        // Only a state change animates; repeated updates while connected just keep the views
        // visible and the margin set.
        if (animated) {
            showAnimSet = createShowObdAnim();
            showAnimSet.start();
        }

        // The show animation starts speedView translated by the margin difference, so the new
        // margin plus that translation keeps the dial at its old place when the slide begins.
        updateLayoutMargin();
    }

    private void hideObdViews(boolean animated) {
        if (showAnimSet != null) {
            showAnimSet.cancel();
            showAnimSet = null;
        }
        // Without animation the views keep their current visibility; only the hide animation's end
        // callbacks set them GONE.
        if (animated) {
            hideAnimSet = createHideObdAnim();
            hideAnimSet.start();
        }

        updateLayoutMargin();
    }

    /**
     * Writes leftMargin on the existing LayoutParams object, choosing between the two margins
     * computed in initViews.
     */
    private void updateLayoutMargin() {
        LayoutParams layoutParams = (LayoutParams)speedView.getLayoutParams();
        if (obdConnected) {
            layoutParams.leftMargin = doubleCircleMarginLeft;
        } else {
            layoutParams.leftMargin = singleCircleMarginLeft;
        }
    }

    /**
     * The OBD dial and the oil view animate only when connected; by then showObdViews has inflated
     * their stubs.
     */
    private void updateSpeedProgress(int animatedSpeed) {
        speedChartWheel.playEntryAnimation(animatedSpeed);
        if (obdConnected) {
            oilView.startAnimation();
            obdRotateChartWheel.playEntryAnimation(animatedSpeed);
        }
    }

    /**
     * Sets alpha to 0, which is the start value of the fade built by createCenterLayoutAnim.
     */
    public void makeTransparent() {
        setAlpha(0);
    }

    /**
     * Returns an unstarted fade-in of the whole view for the caller to start. When it starts,
     * after the 200 ms delay, its start callback also runs the dial entry animations with the
     * argument 800.
     */
    public ObjectAnimator createCenterLayoutAnim() {
        ObjectAnimator moveAnim = ObjectAnimator.ofFloat(this, "alpha", 0, 1);
        moveAnim.setStartDelay(200);
        moveAnim.setDuration(800);
        moveAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                AILog.d(logTag, "startCenterLayoutAnim onAnimationStart");
                updateSpeedProgress(800);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                AILog.d(logTag, "startCenterLayoutAnim onAnimationEnd");
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                AILog.d(logTag, "startCenterLayoutAnim onAnimationCancel");
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        return moveAnim;
    }

    private AnimatorSet createShowObdAnim() {
        AnimatorSet animatorSet;
        // With margins 490 and 190 the offset is 300: the speed dial starts 300 px to the right,
        // at its old centred place, and the rotate dial 300 px to the left, both sliding to 0 in
        // 750 ms.
        int offset = singleCircleMarginLeft - doubleCircleMarginLeft;
        ObjectAnimator speedAnim = ObjectAnimator.ofFloat(speedView, "translationX", offset, 0);
        speedAnim.setDuration(750);

        // Undoes the shrink and fade of the hide animation, so the rotate dial comes back at full
        // size on reconnect.
        obdRotateView.setScaleX(1f);
        obdRotateView.setScaleY(1f);
        obdRotateView.setAlpha(1f);
        ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(obdRotateView, "translationX", -offset, 0);
        rotateAnim.setDuration(750);

        // The oil and fault views fade in during the slide. obdRotateView and oilView must already
        // be inflated, which showObdViews ensures before calling this.
        ObjectAnimator oilAnim = ObjectAnimator.ofFloat(oilView, "alpha", 0, 1);
        oilAnim.setDuration(750);

        ObjectAnimator obdErrorAnim = null;
        if (obdErrorView != null) {
            obdErrorAnim = ObjectAnimator.ofFloat(obdErrorView, "alpha", 0, 1);
            obdErrorAnim.setDuration(750);
        }

        animatorSet = new AnimatorSet();
        List<Animator> animators = new ArrayList<>(1);
        animators.add(speedAnim);
        animators.add(rotateAnim);
        animators.add(oilAnim);
        if (obdErrorAnim != null) {
            animators.add(obdErrorAnim);
        }
        animatorSet.playTogether(animators);
        AILog.d(logTag, "createShowObdAnim");
        return animatorSet;
    }

    private AnimatorSet createHideObdAnim() {
        // Mirror of the show offset: with margins 190 and 490 it is −300, so the dial starts at
        // its old left position and slides to the centred margin in 500 ms.
        int centerOffset = doubleCircleMarginLeft - singleCircleMarginLeft;
        AnimatorSet animatorSet;

        ObjectAnimator speedAnim = ObjectAnimator.ofFloat(speedView, "translationX", centerOffset, 0);
        speedAnim.setDuration(500);

        ValueAnimator rotateAnim = null;
        // Each OBD view is animated only if its stub was inflated, since a disconnect can arrive
        // before the first connection.
        if (obdRotateView != null) {
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 0f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 0f);
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
            // The dial shrinks to zero size and full transparency, then its end callback removes
            // it from layout; createShowObdAnim resets scale and alpha for reuse.
            rotateAnim = ObjectAnimator.ofPropertyValuesHolder(obdRotateView, scaleX, scaleY, alpha);
            rotateAnim.setDuration(500);
            rotateAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (obdRotateView != null) {
                        obdRotateView.setVisibility(GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        ObjectAnimator oilAnim = null;
        if (oilView != null) {
            oilAnim = ObjectAnimator.ofFloat(oilView, "alpha", 1, 0);
            oilAnim.setDuration(500);
            oilAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (oilView != null) {
                        oilView.setVisibility(GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        ObjectAnimator obdErrorAnim = null;
        if (obdErrorView != null) {
            obdErrorAnim = ObjectAnimator.ofFloat(obdErrorView, "alpha", 1, 0);
            obdErrorAnim.setDuration(500);
            obdErrorAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The fault view ends GONE even if alerts are still present. After a tip has
                    // been marked as shown, updateObdErrors returns early and no longer makes it
                    // visible again.
                    if (obdErrorView != null) {
                        obdErrorView.setVisibility(GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        List<Animator> animators = new ArrayList<>(1);
        animators.add(speedAnim);
        if (rotateAnim != null) {
            animators.add(rotateAnim);
        }
        if (oilAnim != null) {
            animators.add(oilAnim);
        }
        if (obdErrorAnim != null) {
            animators.add(obdErrorAnim);
        }
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        AILog.d(logTag, "createHideObdAnim");
        return animatorSet;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String changedKey) {
        // Only the e-dog key is handled. Switching it on takes effect at the next status update,
        // while switching it off clears the e-dog display at once.
        if(TextUtils.equals("WatchDogStateOn", changedKey)) {
            watchDogEnabled = PrefHelper.isWatchDogStateOn(getContext());
            if (!watchDogEnabled) {
                AILog.d(logTag, "observer close watch dog.", LogLevel.RELEASE);
                resetEdogTraffic();
            }
        }
    }
}
