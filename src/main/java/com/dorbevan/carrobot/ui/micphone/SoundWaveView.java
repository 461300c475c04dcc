/*
 * Draws animated sine waves into an offscreen bitmap, which onDraw copies onto the view. Once the
 * view is attached, a runnable redraws about every 40 ms and moves the phase each frame. On
 * detach, stopWaves removes the runnable and drops the bitmap. Wave height is volume as a
 * percentage of half the content height less 4 px, tapered to zero at both edges. NORMAL draws all
 * waves segment by segment as scaled copies of one curve. SIRI and ACCIDENTAL draw each wave in
 * its own pass with a phase offset, each later wave fainter.
 */
package com.dorbevan.carrobot.ui.micphone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.dorbevan.carrobot.R;

/**
 * This is a view that can draw waves.
 *
 */
public class SoundWaveView extends View {

    public enum WaveStyle {
        NORMAL, SIRI, ACCIDENTAL
    }

    private Paint wavePaint;

    private Paint backgroundPaint;

    private Bitmap waveBitmap;

    private Canvas waveCanvas;

    /**
     * A percentage of the usable half-height. At 100, peak amplitude is halfHeight − 4, and larger
     * values go beyond that.
     */
    private float volume;

    /**
     * The horizontal step in pixels between plotted points. A smaller value draws more, shorter
     * segments.
     */
    private float waveDensity = 8;

    /**
     * The number of full sine periods across the content width.
     */
    private float waveCycles = 1f;

    /**
     * Held as a float but used as a wave count; setWaves stores an int here.
     */
    private float waveCount = 4;

    private float phase = 0;

    /**
     * The phase change per frame in radians. At 40 ms frames this is −8.75 rad per second.
     */
    private float phaseStep = -0.35f;

    private WaveStyle style = WaveStyle.NORMAL;

    /*
     * Redraws the waves roughly every 40 ms and reschedules itself.
     */
    private final Runnable animationRunnable = new Runnable() {
        public void run() {
            try {
                long frameStart = System.currentTimeMillis();
                drawWaves();
                phase += phaseStep;
                invalidate();
                // The delay is 40 ms less the drawing time, but at least 1 ms. A 15 ms frame waits
                // 25 ms, and a 50 ms frame waits 1 ms.
                long frameTime = Math.max(1, 40 - (System.currentTimeMillis() - frameStart));
                postDelayed(this, frameTime);
            } catch (Exception e) {
                // If drawing throws, postDelayed is never reached, so the animation stops until
                // the view is attached again.
                e.printStackTrace();
            }
        }
    };

    public SoundWaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context, attrs, defStyle);
    }

    public SoundWaveView(Context context) {
        this(context, null);
    }

    public SoundWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (waveBitmap != null) {
            canvas.drawBitmap(waveBitmap, 0, 0, null);
        }
    }

    @SuppressLint("NewApi")
    private void initPaints(Context context, AttributeSet attrs, int defStyle) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SoundWaveView, defStyle,
                R.style.SoundWaveStyle);
        // Reads the first styleable attribute, defaulting to opaque white.
        int waveColor = arr.getColor(0, 0xFFFFFFFF);
        arr.recycle();

        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);
        wavePaint.setColor(waveColor);

        // Sets a 1.2 dp stroke in pixels, so density 2 gives 2.4 px.
        float waveWidth = getResources().getDisplayMetrics().density * 1.2f;
        wavePaint.setStrokeWidth(waveWidth);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(getResources().getColor(android.R.color.transparent));

        setClickable(false);
    }

    public synchronized void stopWaves() {
        removeCallbacks(animationRunnable);

        releaseBitmap();
        clearCanvas();
        // onDraw then finds no bitmap and draws nothing. The next drawWaves builds a new bitmap at
        // the current size.
        invalidate();
    }

    public void setVolume(float level) {
        volume = level;
    }

    public void setWaveDensity(float density) {
        waveDensity = density;
    }

    private void clearCanvas() {
        if (waveCanvas != null) {
            waveCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    synchronized void releaseBitmap() {
        if (waveBitmap != null) {
            waveBitmap = null;
            waveCanvas = null;
        }
    }

    void drawWaves() {

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout the size is zero, so nothing is allocated or drawn.
        if (width <= 0 || height <= 0) {
            return;
        }

        if (waveBitmap == null) {
            // The bitmap is made once at the full view size. A later resize keeps the old bitmap
            // unless releaseBitmap runs first.
            waveBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
            waveCanvas = new Canvas(waveBitmap);
        }

        Canvas c = waveCanvas;
        float control = volume;
        // The canvas is cleared every frame, so last frame's lines do not build up.
        clearCanvas();

        // Draw wave lines
        final float[] dx = new float[(int) waveCount];
        for (int i = 0; i < waveCount; i++) {
            // Sets each wave's height scale, mirrored when negative. With 5 waves the scales are
            // 1.0, 0.7, 0.4, 0.1 and −0.2.
            dx[i] = 1.5f * (1f - (i / waveCount)) - 0.5f;
        }

        // height / 2 is integer division, so a height of 101 gives 50.
        final float halfHeight = height / 2;
        final float centerX = width / 2;
        // Radians per pixel. With one cycle over 200 px this is 2π/200 ≈ 0.0314.
        final float widthPerCycle = 2f * (float) Math.PI * waveCycles / width;
        // With height 100 and volume 50, the amplitude is (50 − 4) · 50 / 100 = 23 px.
        final float heightPerCount = ((halfHeight - 4.0f) * control) / 100;
        // normFactor = 1 − ((tx − centerX) / centerX)². It is 1 at the centre, 0.75 at a quarter
        // of the width and 0 at the edges.
        final float p = 1f / centerX;

        c.translate(getPaddingLeft(), getPaddingTop());
        // Running past width lets the last step clamp to exactly width, so the curve reaches the
        // right edge.
        float xLimit = width + waveDensity;
        if (style == WaveStyle.NORMAL) {
            float px = 0.0f;
            float py = 0.0f;
            float x = 0.0f;
            while (x < xLimit) {
                final float tx = Math.min(width, x);
                final float normFactor = 1F - (float) Math.pow((tx - centerX) * p, 2);
                final float maxWave = heightPerCount * normFactor;
                final float y = (float) (maxWave * Math.sin(widthPerCycle * tx + phase));

                // Alpha resets at each x step, so the fading in this style repeats across the
                // waves of every segment.
                wavePaint.setAlpha(255);

                for (int wave = 0; wave < waveCount; wave++) {
                    // In NORMAL every wave scales the same y at the same phase. Segments start
                    // from halfHeight because px and py start at 0.
                    float ny = (py * dx[wave]) + halfHeight;
                    float cy = (y * dx[wave]) + halfHeight;
                    c.drawLine(px, ny, tx, cy, wavePaint);
                    wavePaint.setAlpha(applyAlpha(wave, wavePaint.getAlpha()));
                }
                x = tx + waveDensity;
                px = tx;
                py = y;
            }
        } else if (style == WaveStyle.SIRI) {
            wavePaint.setAlpha(255);
            // This local shadows the field and sets each wave's phase offset to 1.2π / waveCount,
            // about 0.754 rad for 5 waves.
            final float phaseStep = (float) (Math.PI / waveCount * (float) 1.2);

            for (int wave = 0; wave < waveCount; wave++) {
                float px = 0.0f, py = 0.0f, x = 0.0f;
                while (x < xLimit) {
                    final float tx = Math.min(width, x);
                    final float normFactor = 1F - (float) Math.pow((tx - centerX) * p, 2);
                    final float maxWave = heightPerCount * normFactor;
                    final float y = (float) (maxWave * Math.sin((widthPerCycle * tx) + phase + (wave * phaseStep)));

                    final float ny = (py * dx[wave]) + halfHeight;
                    final float cy = (y * dx[wave]) + halfHeight;
                    c.drawLine(px, ny, tx, cy, wavePaint);

                    x = tx + waveDensity;
                    px = tx;
                    py = y;
                }
                // Here alpha drops only after a whole wave is drawn, since this style draws one
                // wave at a time.
                wavePaint.setAlpha(applyAlpha(wave, wavePaint.getAlpha()));
            }
        } else {
            wavePaint.setAlpha(255);
            for (int wave = 0; wave < waveCount; wave++) {
                float x = 0.0f, y, py = 0.0f, ny, px = 0.0f;
                while (x < xLimit) {
                    final float tx = Math.min(width, x);
                    final float normFactor = 1F - (float) Math.pow((tx - centerX) * p, 2);
                    final float maxWave = heightPerCount * normFactor;
                    y = (float) (maxWave * Math.sin((widthPerCycle * tx) + phase + (phaseStep * wave)));

                    // The start point uses the unscaled py while the end point scales y by dx.
                    // Segments join up only when dx is 1.
                    ny = py + halfHeight;
                    float cy = (y * dx[wave]) + halfHeight;
                    c.drawLine(px, ny, tx, cy, wavePaint);

                    x = tx + waveDensity;
                    px = tx;
                    py = y;
                }

                wavePaint.setAlpha(applyAlpha(wave, wavePaint.getAlpha()));
            }
        }
        // Undoing the padding translation stops the offset from adding up over later frames.
        c.translate(-getPaddingLeft(), -getPaddingTop());
    }

    private int applyAlpha(final int waveIndex, final int alpha) {
        // Each following wave is drawn fainter than the previous one
        final float factor = waveIndex == 0 ? 0.4f : 0.6f;
        return (int) (factor * alpha);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the self-posting runnable; it stops when the view is detached.
        post(animationRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopWaves();
        super.onDetachedFromWindow();
    }

    /**
     * Sets the number of Waves to be drawn.
     *
     * @param waves
     *        The number of waves to be drawn
     */
    public void setWaves(int waves) {
        // Takes effect on the next frame, because the dx array is sized from waveCount on each
        // draw.
        waveCount = waves;
    }

    public int getWaves() {
        return (int) waveCount;
    }

    public void setWaveStyle(final WaveStyle style) {
        this.style = style;
    }

    public void setWaveWidth(float width) {
        if (wavePaint != null) {
            wavePaint.setStrokeWidth(width);
        }
    }

    public void setWaveColor(int color) {
        if (wavePaint != null) {
            wavePaint.setColor(color);
        }
    }
}
