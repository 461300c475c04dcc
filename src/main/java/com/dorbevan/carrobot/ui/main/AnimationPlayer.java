/*
 * Plays three animators together as one set; setAnimators must run before play, which bumps a
 * static play counter shared by all instances.
 */
package com.dorbevan.carrobot.ui.main;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;

/**
 * 动画管理类
 * 
 */
public class AnimationPlayer {
    /**
     * Starts at 1, so isFirstPlay is true until any instance calls play.
     */
    private static int playCount = 1; //当前播放次数
    
    private AnimatorSet animatorSet = null;
    
    public boolean isFirstPlay() {
        return playCount <= 1;
    }
    
    /**
     * 设置动画组
     * @param firstAnimator
     * @param secondAnimator
     * @param valueAnimator
     */
    public void setAnimators(ObjectAnimator firstAnimator, ObjectAnimator secondAnimator, ValueAnimator valueAnimator) {
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(firstAnimator, secondAnimator, valueAnimator);
    }
    
    /**
     * 播放动画
     */
    public void play() {
        playCount++;
        animatorSet.start();
    }
}
