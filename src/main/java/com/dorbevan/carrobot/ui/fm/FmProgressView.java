package com.dorbevan.carrobot.ui.fm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dorbevan.carrobot.R;

/**
 * Play progress of the current song card: a bar whose played part, from the left, has the active
 * colour and whose rest has the inactive one.
 */
public class FmProgressView extends View {
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public FmProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activePaint.setColor(getResources().getColor(R.color.fm_progress_act_color));
        inactivePaint.setColor(getResources().getColor(R.color.fm_progress_inact_color));
    }

    /**
     * @param progress the played fraction of the song, 0 to 1
     */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float played = getWidth() * progress;
        canvas.drawRect(played, 0, getWidth(), getHeight(), inactivePaint);
        canvas.drawRect(0, 0, played, getHeight(), activePaint);
    }
}
