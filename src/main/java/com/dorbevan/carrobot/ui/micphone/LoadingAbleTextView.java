/*
 * Shows a text line that can also draw an animated row of dots after its left padding. While
 * loading, a self-resending Handler message steps the dot count from 0 up to 3 and back to 0 every
 * 650 ms and redraws each time. startLoading widens the view to fit the dots and starts this loop.
 * stopLoading restores a wrap-content width, resets the count and removes the pending message.
 * When the view, an ancestor or its window stops being visible, loading stops. setString puts
 * spaces inside two-character strings.
 */
package com.dorbevan.carrobot.ui.micphone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

public class LoadingAbleTextView extends TextView {
    private int dotCount = 3;
    private int minDotCount = 0;
    /**
     * The number of dots onDraw paints. It starts at minDotCount, so no dots appear before the
     * first tick.
     */
    private int currentDotCount = minDotCount;
    private boolean running = false;
    private int intervalMillis = 650;

    private int animateMessage = 1;

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each tick adds one dot and wraps to minDotCount after reaching dotCount. With 0 and
            // 3 the counts run 0,1,2,3,0,…, so one cycle is four ticks, or 2.6 s at 650 ms.
            if (currentDotCount >= dotCount) {
                currentDotCount = minDotCount;
            } else {
                currentDotCount++;
            }
            invalidate();

            // The chain of delayed messages lasts only while running is true. stopLoading clears
            // the flag and also removes the queued message, so no further tick fires.
            if (running) {
                handler.sendEmptyMessageDelayed(animateMessage, intervalMillis);
            }
            return false;
        }
    });

    private float dotRadius = 3;

    private float dotSpacing = 25;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int gravity;

    public LoadingAbleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(context, attrs, defStyle);
    }

    public LoadingAbleTextView(Context context) {
        this(context, null);
    }

    public LoadingAbleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initPaint(Context context, AttributeSet attrs, int defStyle) {
        paint.setStyle(Paint.Style.FILL);
        // The dot colour and size are copied once at construction, so a later setTextColor does
        // not change the dots.
        paint.setColor(super.getCurrentTextColor());
        paint.setTextSize(super.getTextSize());
    }

    public void startLoading() {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Width is left padding plus (25 + 2·3)·3 = 93 px of dots. getLayoutParams must be
        // non-null, so call this only once the view has layout params.
        params.width = (int) (getPaddingLeft() + (dotSpacing + 2 * dotRadius) * dotCount);
        setLayoutParams(params);

        running = true;
        // Removing first keeps a repeated startLoading from running two tick chains, which would
        // double the animation speed.
        handler.removeMessages(animateMessage);
        handler.sendEmptyMessage(animateMessage);
    }

    public void stopLoading() {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(params);

        running = false;
        currentDotCount = minDotCount;
        handler.removeMessages(animateMessage);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // GONE stops loading at once. Other hidden states reach stopLoading through
        // onVisibilityChanged and checkVisibility.
        if (GONE == visibility) {
            stopLoading();
        }
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        // onDraw needs this stored value to decide the vertical placement of the dots.
        this.gravity = gravity;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (running) {
            canvas.save();
            // This local shadows the field, so the dots drawn are the current animated count, not
            // the maximum.
            int dotCount = currentDotCount;

            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            // The first dot sits one spacing past the padding. With zero padding the dots fall at
            // x = 25, 50 and 75.
            float centerX = paddingLeft + dotSpacing;
            float centerY = paddingTop + dotRadius;
            // Only the exact CENTER_VERTICAL or CENTER value centres the dots vertically. A
            // combined value such as CENTER_VERTICAL|START leaves them at the top.
            if (gravity != Gravity.TOP
                    && (gravity == Gravity.CENTER_VERTICAL || gravity == Gravity.CENTER)) {
                centerY += getHeight() / 2 - dotRadius;
            }

            for (int i = 0; i < dotCount; i++) {
                canvas.drawCircle(centerX, centerY, dotRadius, paint);
                centerX += dotSpacing;
            }
            canvas.restore();
        }
    }

    private boolean shown;

    private void checkVisibility() {
        boolean newVisibility = getVisibility() == VISIBLE;
        if (newVisibility) {
            ViewParent parent = getParent();
            // Walks up to the root view. Any ancestor that is not VISIBLE counts as not shown.
            // Every parent below the root is cast to ViewGroup.
            while (parent != getRootView()) {
                int parentVisibility = ((ViewGroup) parent).getVisibility();
                if (parentVisibility != VISIBLE) {
                    newVisibility = false;
                    break;
                }
                parent = parent.getParent();
            }
        }
        shown = newVisibility;

        // Becoming visible again does not restart the dots, so callers must call startLoading
        // again.
        if (!shown) {
            stopLoading();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        checkVisibility();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        checkVisibility();
    }

    public void setString(String inputText) {
        if (!TextUtils.isEmpty(inputText)) {
            String text = inputText;
            // Two spaces go between the characters of a two-character string, so "AB" becomes "A
            // B". Null or empty text goes straight to setText.
            if (inputText.length() == 2) {
                text = inputText.substring(0, 1) + "  " + inputText.substring(1);
            }
            setText(text);
        } else {
            setText(inputText);
        }
    }
}
