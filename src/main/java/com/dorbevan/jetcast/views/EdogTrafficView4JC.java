/*
 * Shows a distance readout frame and a speed-limit frame, arranged side by side or stacked.
 * onFinishInflate looks up the child views by id, so updateView works only after inflation. Each
 * updateView call sets the margins and orientations for the layout, writes the distance and limit
 * text, and then fades each frame in or hides it. Each frame's view tag holds its fade animator
 * and doubles as the marker that the frame is currently shown.
 */
package com.dorbevan.jetcast.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dorbevan.aibase.common.UnitConversionUtil;
import com.dorbevan.carrobot.R;

public class EdogTrafficView4JC extends LinearLayout {
	private LinearLayout edogFrame;
	private CarryUnitTextView4JC edogText;
	private LimitSpeedTextView4JC limitSpeedText;
	private View limitSpeedFrame;

	Drawable backgroundDrawable = null;

	/**
	 * Fade-in length in milliseconds.
	 */
	private int animDuration = 450;

	public EdogTrafficView4JC(Context context) {
		this(context, null);
	}

	public EdogTrafficView4JC(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		edogFrame = (LinearLayout) findViewById(R.id.jc_edog_frame);
		edogText = (CarryUnitTextView4JC) edogFrame.findViewById(R.id.jc_edog_textview);
		edogText.setTextAppearance(getContext(), R.style.CarryUnitTextStylejc);
		edogText.setUnitTextAppearance(getContext(),
				R.style.SmallChartTextStylejc);
		limitSpeedText = (LimitSpeedTextView4JC) findViewById(R.id.jc_screen_main_limit_speed_view);
		limitSpeedFrame = findViewById(R.id.jc_screen_main_limit_speed_frame);
	}

	/**
	 * The limit frame shows only for limitSpeed > 0 and the distance frame only when showEdog is
	 * set and the distance is positive; a limit of 0 still writes "0" but hides its frame.
	 */
	public void updateView(boolean isHorizontal, boolean showEdog,
			float eDogDistance, int limitSpeed) {
		updateMargins(isHorizontal, eDogDistance);

		if (isHorizontal) {
			setOrientation(HORIZONTAL);
			edogFrame.setOrientation(VERTICAL);
		} else {
			setOrientation(VERTICAL);
			edogFrame.setOrientation(HORIZONTAL);
		}

		// 更新距离及单位显示
		edogText.setDistanceTextUnitEN(UnitConversionUtil
				.formatMeter(eDogDistance));

		limitSpeedText.setLimitSpeed(limitSpeed);
		
		setFadeVisible(limitSpeedFrame, limitSpeed > 0);
		setFadeVisible(edogFrame,
				showEdog && eDogDistance > 0);
	}

	/**
	 * Each view's params are written back only when a margin actually changed, which avoids a
	 * layout request on every update. Both casts need the parent to hand out
	 * LinearLayout.LayoutParams.
	 */
	private void updateMargins(boolean isHorizontal, float eDogDistance) {
		boolean changed = false;
		LayoutParams params = (LayoutParams) edogText.getLayoutParams();
		int topMargin = 0;
		int leftMargin = 0;
		if (isHorizontal) {
			topMargin = getResources().getDimensionPixelSize(R.dimen.jcx2);
			leftMargin = 0; 
		} else {
			leftMargin = getResources().getDimensionPixelSize(R.dimen.jcx6);
			topMargin = 0; 
		}

		if (params.topMargin != topMargin) {
			params.topMargin = topMargin;
			changed = true;
		}

		if (params.leftMargin != leftMargin) {
			params.leftMargin = leftMargin;
			changed = true;
		}

		if (changed) {
			edogText.setLayoutParams(params);
		}

		changed = false;
		// The frame's top margin is the same in both layouts; only the left margin differs.
		params = (LayoutParams) edogFrame.getLayoutParams();
		if (isHorizontal) {
			topMargin = getResources().getDimensionPixelSize(R.dimen.jcx10);
			leftMargin = getResources().getDimensionPixelSize(R.dimen.jcx20);
		} else {
			topMargin = getResources().getDimensionPixelSize(R.dimen.jcx10);
			leftMargin = getResources().getDimensionPixelSize(R.dimen.jcx10);
		}

		if (params.topMargin != topMargin) {
			params.topMargin = topMargin;
			changed = true;
		}

		if (params.leftMargin != leftMargin) {
			params.leftMargin = leftMargin;
			changed = true;
		}

		if (changed) {
			edogFrame.setLayoutParams(params);
		}
	}

	private ObjectAnimator createFadeInAnimator(View target) {
		// Alpha is zeroed before the animator exists so the view never shows at full opacity
		// before the fade starts.
		target.setAlpha(0);
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(target, "alpha", 0f, 1f);
		fadeIn.setDuration(animDuration);
		return fadeIn;
	}

	/**
	 * A null tag means hidden, so the fade runs only on a hidden-to-visible change, and repeated
	 * updates while visible do not restart it. Hiding uses INVISIBLE, which keeps the frame's
	 * space, then cancels the animator and clears the tag.
	 */
	private void setFadeVisible(View v, boolean visible) {
		Object obj = v.getTag();
		if (visible) {
			v.setVisibility(VISIBLE);
			if (obj == null) { // 之前隐藏
				ObjectAnimator objectAnimator = createFadeInAnimator(v);
				v.setTag(objectAnimator);
				objectAnimator.start();
			}
		} else {
			v.setVisibility(INVISIBLE);
			if (obj != null) { // 之前显示
				v.setTag(null);
				((ObjectAnimator) obj).cancel();
			}
		}
	}

}
