/*
 * Makes an ImageView pulse by alternating two alpha animations: one dims it from full opacity to
 * 0.4 and the other brings it back. Each animation's end listener starts the other on the stored
 * view, so after start() the loop keeps itself going. Once stop() clears the view, the listeners
 * find nothing to animate and the loop ends.
 */
package com.dorbevan.carrobot.navigation.logic;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;

public class BlinkAnimator {
    /**
     * Each phase runs 208 ms after a 42 ms start offset, so one dim-and-brighten cycle takes about
     * 2 × (42 + 208) = 500 ms.
     */
    private final int fadeDuration = 208;
    private AlphaAnimation fadeIn;
    /**
     * When brightening ends, this hands back to the dimming phase; the null check ends the loop
     * once stop() has cleared the view.
     */
    private AnimationListener fadeInListener = new AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            if (BlinkAnimator.this.imageView != null) {
                BlinkAnimator.this.imageView.setAnimation(BlinkAnimator.this.fadeOut);
                BlinkAnimator.this.fadeOut.start();
            }
        }
    };
    private AnimationListener fadeOutListener = new AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            if (BlinkAnimator.this.imageView != null) {
                BlinkAnimator.this.imageView.setAnimation(BlinkAnimator.this.fadeIn);
                BlinkAnimator.this.fadeIn.start();
            }
        }
    };
    private AlphaAnimation fadeOut;
    private ImageView imageView;
    private final int startOffset = 42;

    /**
     * Field initializers run before this body, so both listeners already exist when they are
     * attached here.
     */
    public BlinkAnimator(Context context) {
        this.fadeOut = new AlphaAnimation(1.0f, 0.4f);
        this.fadeIn = new AlphaAnimation(0.4f, 1.0f);
        this.fadeOut.setInterpolator(context, android.R.anim.accelerate_interpolator);
        this.fadeIn.setInterpolator(context, android.R.anim.decelerate_interpolator);
        this.fadeOut.setAnimationListener(this.fadeOutListener);
        this.fadeIn.setAnimationListener(this.fadeInListener);
        this.fadeOut.setStartOffset(startOffset);
        this.fadeIn.setStartOffset(startOffset);
        this.fadeOut.setDuration(fadeDuration);
        this.fadeIn.setDuration(fadeDuration);
        // Fill-after holds the view at each phase's end alpha, so it does not jump back to full
        // opacity during the start-offset gap before the next phase.
        this.fadeOut.setFillAfter(true);
        this.fadeIn.setFillAfter(true);
    }

    /**
     * Resetting both animations first lets start() be called again, on the same or a new view, and
     * always begin with the dimming phase; a null view only resets them.
     */
    public void start(ImageView imageView) {
        this.imageView = imageView;
        this.fadeOut.reset();
        this.fadeIn.reset();
        if (this.imageView != null) {
            this.imageView.setAnimation(this.fadeOut);
            this.fadeOut.start();
        }
    }

    /**
     * Clearing the view reference is what stops the end listeners from restarting the cycle.
     */
    public void stop() {
        this.fadeIn.cancel();
        this.fadeOut.cancel();
        if (this.imageView != null) {
            this.imageView.setAnimation(null);
            this.imageView = null;
        }
    }
}
