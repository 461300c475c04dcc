/*
 * Text view that draws a thin grey rectangle over its whole measured area after the normal text
 * drawing, so each plate number appears boxed.
 */
package com.dorbevan.carrobot.ui.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * <p>
 * Title: 限行号外层为矩形文本显示控件
 */
public class LimitPlateTextView extends TextView {
    /** 描边画笔 */
    private Paint strokePaint = null;
    /**
     * Reused on every draw so onDraw allocates nothing.
     */
    private Rect boundsRect = null;

    public LimitPlateTextView(Context context) {
        this(context, null);
    }

    public LimitPlateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        boundsRect = new Rect();

        // 描边画笔
        strokePaint = new Paint();
        strokePaint.setStrokeWidth(1.0f);
        strokePaint.setColor(Color.parseColor("#666666"));
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Text is drawn first and the outline lands on top of it, spanning from (0,0) to the
        // measured width and height.
        super.onDraw(canvas);

        canvas.save();


        boundsRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        canvas.drawRect(boundsRect, strokePaint);

        canvas.restore();
    }


}
