/*
 * Shows a road name in a marker with a connector line and holds a step number set by its caller.
 */
package com.dorbevan.carrobot.ui.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;

public class NavigationMarkRoadView extends LinearLayout {
    private TextView roadNameView;
    private View roadLayout;
    private View lineLayout;

    /**
     * Stays -1 until setCurrentStep is called.
     */
    private int currentStep = -1;

    public NavigationMarkRoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationMarkRoadView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private void initViews() {
        this.roadLayout = findViewById(R.id.road_layout);
        this.lineLayout = findViewById(R.id.line_layout);
        this.roadNameView = (TextView) findViewById(R.id.road_name_textview);
    }

    /**
     * Measures the whole view unconstrained after setting the text, so the width includes the new
     * name. The line is then shifted by (0.3 - 0.5) of that width; e.g. width 200 gives leftMargin
     * -40. Returns the fixed ratio.
     */
    public float updateRoadName(String name) {
        float ratio = 0.3f;

        roadNameView.setText(name);
        measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = getMeasuredWidth();
        AILog.d("NavigationMarkRoadView", "width:" + width);
        LinearLayout.LayoutParams lineParams = (LayoutParams) lineLayout.getLayoutParams();
        lineParams.leftMargin = (int) (width * (ratio - 0.5f));
        lineLayout.setLayoutParams(lineParams);
        return ratio;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }


    public int getCurrentStep() {
        return currentStep;
    }
}
