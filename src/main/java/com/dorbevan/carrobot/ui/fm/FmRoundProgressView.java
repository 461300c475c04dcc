package com.dorbevan.carrobot.ui.fm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dorbevan.carrobot.R;

/**
 * Play progress as a ring around the music icon of the status tips: the played part runs
 * clockwise from the top in the active colour over a ring in the inactive one.
 */
public class FmRoundProgressView extends View {
    private static final float RING_WIDTH_DP = 2f;

    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private float progress;

    public FmRoundProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float ringWidth = RING_WIDTH_DP * getResources().getDisplayMetrics().density;
        activePaint.setStyle(Paint.Style.STROKE);
        activePaint.setStrokeWidth(ringWidth);
        activePaint.setColor(getResources().getColor(R.color.fm_progress_act_color));
        inactivePaint.setStyle(Paint.Style.STROKE);
        inactivePaint.setStrokeWidth(ringWidth);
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
        float inset = activePaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        ring.set((getWidth() - size) / 2 + inset, (getHeight() - size) / 2 + inset,
                (getWidth() + size) / 2 - inset, (getHeight() + size) / 2 - inset);
        canvas.drawArc(ring, 0, 360, false, inactivePaint);
        canvas.drawArc(ring, -90, 360 * progress, false, activePaint);
    }
}
