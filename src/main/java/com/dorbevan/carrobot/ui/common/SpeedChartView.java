/*
 * TextView that shows an integer progress value and colors it by a threshold. Both setters
 * recompute the color through getCurrentColor, and updateProgress rewrites the text only when the
 * value actually changes.
 */
package com.dorbevan.carrobot.ui.common;

import android.content.Context;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;

public class SpeedChartView extends TextView {
    protected int max;
    protected int progress;
    protected int threshold;

    private int normalColor;
    private int highlightColor;

    private String text;

    protected SpeedChartView(Context context) {
        super(context);
        normalColor = getResources().getColor(R.color.speed_normal_text_color);
        highlightColor = getResources().getColor(R.color.speed_wheel_limit_scale_color);
    }

    /**
     * The highlight applies only when a positive threshold is reached: with threshold 80, progress
     * 85 highlights, while progress 79 stays normal, as does any progress when the threshold is 0.
     */
    private int getCurrentColor() {
        return progress < threshold || threshold <= 0 ? normalColor : highlightColor;
    }

    public float getMax() {
        return max;
    }

    /**
     * Clamped to at least 1, so zero or negative input stores 1.
     */
    public void setMax(int max) {
        final int newMax = Math.max(max, 1);
        if (newMax != this.max) {
            this.max = newMax;
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        updateProgress(progress);
    }

    public void setThresholdProgress(int thresholdProgress) {
        if (threshold != thresholdProgress) {
            threshold = thresholdProgress;
            AILog.d("SpeedChartView", "thresholdProgress:" + threshold);
            setTextColor(getCurrentColor());
        }
    }

    /**
     * Sets the current progress to the specified value.
     */
    protected boolean updateProgress(int progress) {
        boolean needUpdate = false;
        if (progress != this.progress) {
            this.progress = progress;
            this.text = String.valueOf(this.progress);
            setTextColor(getCurrentColor());
            setText(text);
            needUpdate = true;
        }
        return needUpdate;
    }
}
