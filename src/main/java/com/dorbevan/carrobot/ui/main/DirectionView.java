/*
 * Shows the current heading as a compass word in a TextSwitcher and slides the text left or right
 * depending on which way the heading index moved. When listening is on, the view registers with
 * OrientationManager. Each callback uses the GPS bearing once LocationManager2 confirms movement
 * and the sensor azimuth otherwise, maps it to a name and an index through DirectionUtil, and
 * passes both to showDirection. createSlideInAnimator returns an unstarted animator that lifts the
 * whole view from one screen height below, after moveOffScreen has parked it there, and bounces
 * the arrow image once during the overshoot.
 */
package com.dorbevan.carrobot.ui.main;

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
import com.dorbevan.util.DirectionUtil;
import com.dorbevan.util.ValueHolder;

public class DirectionView extends FrameLayout implements OrientationManager.OrientationListener {

    private static final String TAG = DirectionView.class.getSimpleName();

    private String currentText;

    /**
     * Slide animations are loaded once in loadAnimations and reused for every text switch.
     */
    private Animation slideInRightAnim, slideOutLeftAnim;
    private Animation slideInLeftAnim, slideOutRightAnim;


    private ValueHolder<Integer> directionHistory = new ValueHolder<Integer>();
    /**
     * Index of the heading now shown; showDirection compares the next index with it to choose the
     * slide direction.
     */
    private int currentDirection = 0;

    private TextSwitcher textSwitcher;
    private ImageView arrowImage;
    private String[] directionNames;

    int index = 0;
    int count = 0;

    /**
     * Loads everything showDirection needs, including the text factory, the names array and the
     * animations, so the view is ready before listening starts.
     */
    public DirectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        long begin = System.currentTimeMillis();
        inflate(context, R.layout.main_direction_view, this);
        long end = System.currentTimeMillis();

        AILog.d(TAG, "inflate view cost: " + (end - begin));

        textSwitcher = (TextSwitcher) findViewById(R.id.direction_text_switcher);
        arrowImage = (ImageView) findViewById(R.id.direction_imageview);
        textSwitcher.setFactory(new TextViewFactory());
        directionNames = getResources().getStringArray(R.array.hud_directions);
        loadAnimations();
        directionHistory.setValue(0);
    }

    public DirectionView(Context context) {
        this(context, null);
    }

    /**
     * Set to false while the arrow bounce runs during a slide-in, so each slide-in bounces the
     * arrow only once; reset when that slide-in ends.
     */
    private boolean canAnimate = true;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Turning listening on registers this view for the orientation callbacks that drive
     * showDirection; turning it off removes the view before the sensor is stopped.
     */
    public void setSensorListening(boolean listening) {
        if (listening) {
            OrientationManager.getInstance().startListening(1);
            OrientationManager.getInstance().addListener(this);
            AILog.d(TAG, "start oritation sensor...");
            if(currentText == null) {
            	textSwitcher.setText(currentText);
            	postInvalidate();
            }
        } else {
            OrientationManager.getInstance().removeListener(this);
            OrientationManager.getInstance().stopListening();
            AILog.d(TAG, "stop oritation sensor...");
        }
    }

    /**
     * Framework slide animations for left-to-right moves and app ones for right-to-left moves, all
     * set to 200 ms.
     */
    private void loadAnimations() {
        slideInLeftAnim = AnimationUtils.loadAnimation(
                getContext(), android.R.anim.slide_in_left);
        slideInLeftAnim.setDuration(200);


        slideOutRightAnim = AnimationUtils.loadAnimation(
                getContext(), android.R.anim.slide_out_right);
        slideOutRightAnim.setDuration(200);


        slideInRightAnim = AnimationUtils.loadAnimation(
                getContext(), R.anim.slide_in_right);

        slideInRightAnim.setDuration(200);

        slideOutLeftAnim = AnimationUtils.loadAnimation(
                getContext(), R.anim.slide_out_left);
        slideOutLeftAnim.setDuration(200);

    }

    /**
     * Empty text and repeats of the shown text are ignored, so the switcher animates only when the
     * name changes. A higher index slides the text right to left and a lower one left to right,
     * except across the wrap between 7 and 0: going from 7 to 0 slides like an increase, and going
     * from 0 to 7 like a decrease.
     */
    public void showDirection(String text, int direction) {
        if (TextUtils.equals(currentText, text) || TextUtils.isEmpty(text)) {
            return;
        }

        Animation inAnim, outAnim;

        if (direction < currentDirection) {
            //slide left to right
            if (currentDirection == 7 && direction == 0) {
                //slide right to left
                inAnim = slideInRightAnim;
                outAnim = slideOutLeftAnim;
            } else {
                //slide left to right
                inAnim = slideInLeftAnim;
                outAnim = slideOutRightAnim;
            }
        } else {
            //slide right to left
            if (currentDirection == 0 && direction == 7) {
                //slide left to right
                inAnim = slideInLeftAnim;
                outAnim = slideOutRightAnim;
            } else {
                //slide right to left
                inAnim = slideInRightAnim;
                outAnim = slideOutLeftAnim;
            }
        }

        if (inAnim != null) {
            textSwitcher.setInAnimation(inAnim);
        }

        if (outAnim != null) {
            textSwitcher.setOutAnimation(outAnim);
        }

        // Stored before setText so the next call compares against this heading.
        currentDirection = direction;
        currentText = text;
        textSwitcher.setText(text);

		// When CastManager reports that it is paused, a redraw is requested explicitly.
		if(com.dorbevan.jetcast.CastManager.getInstance(null).isPaused()) {
        	postInvalidate();
        }
        
        AILog.d(TAG, "setText text:" + text);
    }


    /**
     * Reduces the heading to whole degrees from 0 to 359; adding 720 before the int cast and the
     * modulo keeps negative headings positive, so an azimuth of -30.7 becomes 689 and then 329.
     */
    @Override
    public void onOrientationChanged(float azimuth, float pitch, float roll) {

        int mapDire = 0;
        if (LocationManager2.getInstance().isMovingConfirmed()) {
            mapDire = (int) (LocationManager2.getInstance().getBearing() + 360 * 2) % 360;
        } else {
            mapDire = (int) (azimuth + 360 * 2) % 360;
        }

        String direction = DirectionUtil.getDirectionName(directionNames, mapDire);
        int index = DirectionUtil.getDirectionIndex(mapDire);

        // An empty name reloads the names array from resources, and the heading is looked up once
        // more.
        if (TextUtils.isEmpty(direction)) {
            directionNames = getResources().getStringArray(R.array.hud_directions);
            direction = DirectionUtil.getDirectionName(directionNames, mapDire);
            index = DirectionUtil.getDirectionIndex(mapDire);
        }

        showDirection(direction, index);
    }

    /**
     * Puts the view one screen height below its place, the same start value the slide-in animator
     * uses.
     */
    public void moveOffScreen() {
        setTranslationY(getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * Returns an unstarted animator that moves the view from one screen height below, up past its
     * place to -50 and back to 0, over one second.
     */
    public ObjectAnimator createSlideInAnimator() {

        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY",
                getResources().getDisplayMetrics().heightPixels,
                -50, 0);

        animator.setDuration(1000);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                AILog.d(TAG, "startDirectionAnim onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                AILog.d(TAG, "startDirectionAnim onAnimationEnd");
                canAnimate = true;
                textSwitcher.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                AILog.d(TAG, "startDirectionAnim onAnimationCancel");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float translationY = (float) animation.getAnimatedValue("translationY");
                AILog.d(TAG, "onAnimationUpdate :" + translationY);
                // Values between 0 and -50 occur only during the overshoot, and canAnimate lets
                // the arrow bounce start only once within that range.
                if (canAnimate && (translationY < 0 && translationY > -50)) {
                    canAnimate = false;
                    animateDirectionImage();
                }
            }
        });

        return animator;
    }

    /**
     * Bounces the arrow from this view's current translation up to -150 and back to 0 in 200 ms,
     * then makes the text visible.
     */
    private void animateDirectionImage() {
        AILog.d(TAG, "startDirectionImageAnim");

        float start = getTranslationY();

        ObjectAnimator animator = ObjectAnimator.ofFloat(arrowImage, "translationY",
                start, -150, 0);

        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                AILog.d(TAG, "startDirectionImageAnim onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                AILog.d(TAG, "startDirectionImageAnim onAnimationEnd");
                textSwitcher.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                AILog.d(TAG, "startDirectionImageAnim onAnimationCancel");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }


    /**
     * Supplies the text views that the switcher alternates between, each styled with
     * DirectionTextStyle.
     */
    private class TextViewFactory implements ViewSwitcher.ViewFactory {

        @Override
        public View makeView() {

            TextView textView = new TextView(getContext());
            textView.setTextAppearance(getContext(), R.style.DirectionTextStyle);
            AILog.d(TAG, "makeview");
            return textView;
        }
    }
}
