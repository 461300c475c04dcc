/*
 * Shows a compass heading as text in a TextSwitcher that slides left or right depending on which
 * way the heading turned. While attached, it registers with OrientationManager. Each callback
 * takes either the confirmed-movement bearing or the sensor azimuth, normalizes it to 0–359, maps
 * it to one of eight 45° sectors, and shows the matching hud_directions entry. createEnterAnimator
 * slides the whole view up from below the screen. Once the slide enters its overshoot, a short
 * image bounce starts, and the text stays hidden until the slide ends.
 */
package com.dorbevan.jetcast.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.amap.LocationManager2;
import com.dorbevan.carrobot.amap.OrientationManager;
import com.dorbevan.carrobot.ui.main.DirectionView;

public class DirectionView4JC extends FrameLayout implements OrientationManager.OrientationListener {

	private static final String TAG = DirectionView.class.getSimpleName();

	private Animation inAnim;
	private Animation outAnim;
	private Animation systemInAnim;
	private Animation systemOutAnim;
	/**
	 * Text equal to this is ignored by showDirection, so repeated callbacks within one sector
	 * cause no animation.
	 */
	private String currentText; // 防止抖动
	/**
	 * Sector index 0–7 of the text shown now, compared with the new index to pick the slide
	 * direction.
	 */
	private int directionIndex = 0;
	private TextSwitcher directionSwitcher;
	private ImageView directionImage;
	private String[] directions;
	/**
	 * Set false when the enter animation starts the image bounce, so the bounce runs once per
	 * pass; reset when the enter animation ends.
	 */
	private boolean translationDone = true;

	public DirectionView4JC(Context context) {
		this(context, null);
	}

	public DirectionView4JC(Context context, AttributeSet attrs) {
		super(context, attrs);
		View.inflate(context, R.layout.jc_main_direction_view, this);
		directionSwitcher = (TextSwitcher) findViewById(R.id.jc_direction_text_switcher);
		directionImage = (ImageView) findViewById(R.id.jc_direction_imageview);
		directionSwitcher.setFactory(new TextViewFactory());
		directions = getResources().getStringArray(R.array.hud_directions);
		// Runs before initAnimations, so the first text appears without a transition.
		showDirection(getDirectionText(directions, 0), getDirectionIndex(0));
		initAnimations();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		OrientationManager.getInstance().startListening(1);
		OrientationManager.getInstance().addListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removed before stopListening, the reverse of the attach order.
		OrientationManager.getInstance().removeListener(this);
		OrientationManager.getInstance().stopListening();
		super.onDetachedFromWindow();
	}

	private void initAnimations() {
		systemInAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
		systemInAnim.setDuration(200);
		systemOutAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right);
		systemOutAnim.setDuration(200);
		inAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
		inAnim.setDuration(200);
		outAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left);
		outAnim.setDuration(200);
	}

	/** 显示方向 */
	public void showDirection(String directionText, int directionIndex) {
		if (!TextUtils.equals(currentText, directionText)) {
			final Animation inAnim;
			final Animation outAnim;
			
			// A lower index normally uses the system left-to-right pair, and a higher index uses
			// the app's right-to-left pair. The wrap between 7 and 0 is flipped so crossing north
			// keeps moving the same way: 7 → 0 animates like 3 → 4.
			if (directionIndex < this.directionIndex) {
				if (this.directionIndex == 7 && directionIndex == 0) {
					inAnim = this.inAnim;
					outAnim = this.outAnim;
				} else {
					inAnim = systemInAnim;
					outAnim = systemOutAnim;	
				}
				
			} else {
				if (this.directionIndex == 0 && directionIndex == 7) {
					inAnim = systemInAnim;
					outAnim = systemOutAnim;
				} else {
					inAnim = this.inAnim;
					outAnim = this.outAnim;
				}

			}

			// The animation fields are still null during the constructor's call, so the switcher
			// keeps its defaults then.
			if (inAnim != null) {
				directionSwitcher.setInAnimation(inAnim);
			}
			if (outAnim != null) {
				directionSwitcher.setOutAnimation(outAnim);
			}

			this.directionIndex = directionIndex;
			this.currentText = directionText;
			directionSwitcher.setText(directionText);
		}
	}

	@Override
	public void onOrientationChanged(float azimuth, float pitch, float roll) {
		int index = 0;
		if (LocationManager2.getInstance().isMovingConfirmed()) {
			// With a valid location, the getBearing() value is used instead of the sensor
			// azimuth. Adding 720 makes inputs down to -720 non-negative before % 360, so -30
			// becomes 330. The cast truncates before the modulo.
			index = (int) (LocationManager2.getInstance().getBearing() + 720) % 360;
		} else {
			index = (int) (azimuth + 720) % 360;
		}
		showDirection(getDirectionText(directions, index), getDirectionIndex(index));
	}

	public static String getDirectionText(String[] directions, int azimuth) {
		return directions[getDirectionIndex(azimuth)];
	}

	/**
	 * Adding 23 centres each 45° sector on its heading. So 0–21 maps to 0, 22–66 maps to 1, and
	 * 337–359 wraps back to 0 through % 360.
	 */
	private static int getDirectionIndex(int azimuth) {
		return Math.abs((azimuth + 23) % 360 / 45) % 8;
	}

	private class TextViewFactory implements ViewSwitcher.ViewFactory {

		@Override
		public View makeView() {
			TextView textView = new TextView(getContext());
			// The switcher calls the factory for each of its children, so both TextViews get the
			// same style.
			textView.setTextAppearance(getContext(), R.style.DirectionTextStyle4jc);
			AILog.d(TAG, "makeview");
			return textView;
		}

	}

	public void moveBelowScreen() {
		// Parks the view one screen height down, so the enter animator starts off-screen.
		setTranslationY(getResources().getDisplayMetrics().heightPixels);
	}

	public ObjectAnimator createEnterAnimator() {
		// Runs from screen height to −50 and then to 0, overshooting 50 px above rest. The caller
		// must start the returned animator.
		ObjectAnimator anim = ObjectAnimator.ofFloat(this, "translationY", getResources().getDisplayMetrics().heightPixels, -50, 0);
		anim.setDuration(1000);
		anim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				AILog.d(TAG, "startDirectionAnim onAnimationStart");
				directionSwitcher.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				AILog.d(TAG, "startDirectionAnim onAnimationEnd");
				translationDone = true;
				directionSwitcher.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				AILog.d(TAG, "startDirectionAnim onAnimationCancel");
			}
		});
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = (Float) animation.getAnimatedValue("translationY");
				AILog.d(TAG, "onAnimationUpdate :" + f);
				// Triggers once the slide passes into the overshoot between 0 and −50;
				// translationDone blocks repeats on later frames.
				if (translationDone && f < 0 && f > -50) {
					translationDone = false;
					startImageAnimation();
				}
			}
		});
		return anim;
	}

	private void startImageAnimation() {
		AILog.d(TAG, "startDirectionImageAnim");
		float translationY = this.getTranslationY();
		// Starts the image from the parent's current translation and lifts it to −150 before
		// settling, on top of the parent's own motion.
		ObjectAnimator anim = ObjectAnimator.ofFloat(directionImage, "translationY", translationY, -150, 0);
		anim.setDuration(200);
		anim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				AILog.d(TAG, "startDirectionImageAnim onAnimationStart");
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				AILog.d(TAG, "startDirectionImageAnim onAnimationEnd");
				// The enter slide's end also sets the text visible, so whichever animation
				// finishes last leaves it shown.
				directionSwitcher.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				AILog.d(TAG, "startDirectionImageAnim onAnimationCancel");
			}
		});
		anim.start();
	}
}
