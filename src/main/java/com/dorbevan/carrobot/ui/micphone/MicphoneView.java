/*
 * Wraps a SoundWaveView child with id sound_wave and sets it up after inflation as five SIRI-style
 * waves, hidden at first. The layout's own visibility is copied to the wave view, and volume
 * levels reach the wave only while it is visible. Inflation also builds, once, a shrink-and-slide
 * animation set and a 300 ms fade-in animation.
 */
package com.dorbevan.carrobot.ui.micphone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.dorbevan.carrobot.R;

public class MicphoneView extends RelativeLayout {

    private SoundWaveView soundWave;

    private AnimationSet animationSet;

    private Animation fadeAnimation;

    private boolean animating = false;

    public MicphoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MicphoneView(Context context) {
        this(context, null);
    }

    public MicphoneView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        // The layout must contain this child. If it is missing, findViewById returns null and the
        // next line throws.
        soundWave = (SoundWaveView) findViewById(R.id.sound_wave);
        soundWave.setWaves(5);
        soundWave.setWaveStyle(SoundWaveView.WaveStyle.SIRI);
        soundWave.setVisibility(GONE);

        // The null check builds the animations only once, even if inflation finishes again.
        if (animationSet == null) {
            animationSet = new AnimationSet(true);
            // Shrinks to half size around the view's own centre over one second.
            Animation scaleAnimation = new ScaleAnimation(1, 0.5f, 1, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(1000);
            scaleAnimation.setRepeatCount(0);

            // Slides left by 28% of the parent's width while slowing down. fillAfter keeps the
            // shrunk, shifted end state once the set finishes.
            Animation translateAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -0.28f,
                    Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
            translateAnimation.setDuration(1000);
            translateAnimation.setRepeatCount(0);
            translateAnimation.setInterpolator(new DecelerateInterpolator(1));

            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(translateAnimation);
            animationSet.setFillAfter(true);

            fadeAnimation = new AlphaAnimation(0, 1);
            fadeAnimation.setDuration(300);
            fadeAnimation.setFillBefore(false);
        }

        super.onFinishInflate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // soundWave is null until inflation finishes, so this guard covers setVisibility calls
        // made during construction.
        if (soundWave != null) {
            soundWave.setVisibility(visibility);
        }
    }

    public void setVolume(float volume) {
        // Levels sent while the wave is hidden are dropped, and the wave keeps its last volume.
        // SoundWaveView treats the value as a percentage of its usable half-height.
        if (soundWave != null && soundWave.getVisibility() == VISIBLE) {
            soundWave.setVolume(volume);
        }
    }

}
