/*
 * Lays out a panel holding a distance readout frame and a speed-limit frame, arranged for portrait
 * or landscape. updateLayout first sets margins and padding from the orientation and the distance,
 * then sets the layout orientations, fills in the distance text and limit speed, and fades each
 * frame in or hides it. Each frame's tag holds its fade-in animator and marks it as already shown.
 */
package com.dorbevan.carrobot.ui.main;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dorbevan.aibase.common.UnitConversionUtil;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.ui.navigation.LimitSpeedTextView;
import com.dorbevan.carrobot.ui.systembar.CarryUnitTextView;

public class EdogTrafficView extends LinearLayout {

    private LinearLayout frameLayout;
    private CarryUnitTextView edogText;
    private LimitSpeedTextView limitSpeedView;
    private View limitSpeedFrame;

    Drawable  background=null;

    /**
     * Fade-in length in milliseconds for frames shown through setViewVisible.
     */
    private int animDuration = 450;

    public EdogTrafficView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EdogTrafficView(Context context) {
        this(context, null);
    }

    /**
     * Looks up the children once inflation is done; updateLayout uses these fields, so it must not
     * run before this.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        frameLayout = (LinearLayout) findViewById(R.id.main_edog_frame);
        edogText = (CarryUnitTextView) frameLayout.findViewById(R.id.main_edog_text_image_view);
        edogText.setTextAppearance(getContext(), R.style.CarryUnitTextStyle);
        edogText.setUnitStyleId(getContext(), R.style.XSmallChartTextStyle);

        limitSpeedView = (LimitSpeedTextView) findViewById(R.id.screen_main_limit_speed_view);
        limitSpeedFrame = findViewById(R.id.screen_main_limit_speed_frame);
    }

    /**
     * In portrait the two frames sit side by side and the distance frame stacks its own content
     * vertically; landscape swaps both orientations. The limit frame shows only for a positive
     * limit, and the distance frame only when validLimitSpeed is true and the distance is
     * positive.
     */
    public void updateLayout(boolean portrait,
                             boolean validLimitSpeed,
                             float distance, int limitSpeed) {
        adjustMargins(portrait,  distance);
        if (portrait) {
            setOrientation(HORIZONTAL);
            frameLayout.setOrientation(VERTICAL);
        } else {
            setOrientation(VERTICAL);
            frameLayout.setOrientation(HORIZONTAL);
        }

        edogText.setDistanceTextUnitEN(UnitConversionUtil.formatMeter(distance));
        limitSpeedView.setLimitSpeed(limitSpeed);

        setViewVisible(limitSpeedFrame, limitSpeed > 0);
        setViewVisible(frameLayout, validLimitSpeed && distance > 0);
    }

    /**
     * Layout params are replaced only when a margin actually differs, so repeated calls with the
     * same input request no new layout.
     */
    private void adjustMargins(boolean portrait,  float distance) {
        boolean changed = false;

        int paddingTop = 0;

        LayoutParams layoutParams = (LayoutParams) edogText.getLayoutParams();

        if (portrait) {
            int emerLeftMargin = 10;
            if (layoutParams.topMargin != 10) {
                layoutParams.topMargin = 10;
                changed = true;
            }

            // Left margin of the distance text in pixels by distance band: 1100 and above gives 2,
            // 1000 up to 1100 gives 10, above 100 up to 1000 gives 0, and 100 or less gives 8; a
            // distance of 1050 gives 10.
            if (distance >= 1100) {
                emerLeftMargin = 2;
            } else if (distance >= 1000) {
                emerLeftMargin = 10;
            } else if (distance > 100) {
                emerLeftMargin = 0;
            } else {
                emerLeftMargin = 8;
            }

            if (layoutParams.leftMargin != emerLeftMargin) {
                layoutParams.leftMargin = emerLeftMargin;
                changed = true;
            }
        } else {
            if (layoutParams.topMargin != 0) {
                layoutParams.topMargin = 0;
                changed = true;
            }

            if (layoutParams.leftMargin != 10) {
                layoutParams.leftMargin = 10;
                changed = true;
            }

            // Landscape also pads the whole panel 40 pixels from the top; portrait sets that
            // padding back to 0.
            paddingTop = 40;
        }

        if (getPaddingTop() != paddingTop) {
            setPadding(getPaddingLeft(), paddingTop,
                    getPaddingRight(), getPaddingBottom());
        }

        if (changed) {
            edogText.setLayoutParams(layoutParams);
        }

        // Second pass for the distance frame's own margins, taken from dimension resources; only
        // the left margin differs by orientation.
        changed = false;
        layoutParams = (LayoutParams) frameLayout.getLayoutParams();

        int marginTop = 0;
        int marginLeft = 0;
        if (portrait) {
            marginTop = getResources().getDimensionPixelSize(R.dimen.main_camera_margin_top);
            marginLeft = getResources().getDimensionPixelSize(R.dimen.main_camera_margin_left_20);
        } else {
            marginTop = getResources().getDimensionPixelSize(R.dimen.main_camera_margin_top);
            marginLeft = getResources().getDimensionPixelSize(R.dimen.main_camera_margin_left_10);
        }

        if (layoutParams.topMargin != marginTop) {
            layoutParams.topMargin = marginTop;
            changed = true;
        }
        if (layoutParams.leftMargin != marginLeft) {
            layoutParams.leftMargin = marginLeft;
            changed = true;
        }
        if (changed) {
            frameLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Alpha is set to 0 before the animator starts, so the view does not appear at full opacity
     * first.
     */
    private ObjectAnimator createFadeIn(View view) {
        view.setAlpha(0);
        ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        fadeInAnimator.setDuration(animDuration);
        return fadeInAnimator;
    }

    /**
     * The tag acts as a shown marker: a view with no tag fades in and stores its animator as the
     * tag, while a view already tagged just stays visible. Hiding uses INVISIBLE, so the view
     * keeps its space, and clears the tag and cancels the fade so the next show fades in again.
     * The tag must be null or an ObjectAnimator for the cast below.
     */
    private void setViewVisible(View view, boolean show) {
        Object animator = view.getTag();
        if (show) {
            view.setVisibility(View.VISIBLE);
            if (animator == null) {
                ObjectAnimator fadeInAnimator = createFadeIn(view);
                view.setTag(fadeInAnimator);
                fadeInAnimator.start();
            }
        } else {
            view.setVisibility(View.INVISIBLE);
            if (animator != null) {
                view.setTag(null);
                ObjectAnimator fadeInAnimator = (ObjectAnimator) animator;
                fadeInAnimator.cancel();
            }
        }
    }
}
