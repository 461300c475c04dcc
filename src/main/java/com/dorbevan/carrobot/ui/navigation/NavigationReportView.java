/*
 * Shows a trip summary with three CarryUnitTextView children: setReport formats total distance
 * from meters, elapsed time from seconds and the overspeed count into them.
 */
package com.dorbevan.carrobot.ui.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.dorbevan.aibase.common.UnitConversionUtil;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.ui.systembar.CarryUnitTextView;

public class NavigationReportView extends FrameLayout {

    private CarryUnitTextView totalDistanceView;
    private CarryUnitTextView costTimeView;
    private CarryUnitTextView overspeedCountView;

    /**
     * Only the XML constructor exists, and it binds the children at once, so setReport may be
     * called any time after construction.
     */
    public NavigationReportView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context){
        View.inflate(context, R.layout.navigation_report_view, this);
        totalDistanceView = (CarryUnitTextView)findViewById(R.id.navigateion_report_total_distance_view);
        costTimeView = (CarryUnitTextView)findViewById(R.id.navigateion_report_cost_time_view);
        overspeedCountView = (CarryUnitTextView)findViewById(R.id.navigateion_report_overspeed_count_view);
    }

    public void setReport(float meter, int second, int overspeedCount){
        // The meter value is formatted by UnitConversionUtil.formatMeter and displayed with the
        // view's Chinese-unit setter.
        totalDistanceView.setDistanceTextUnitCN(UnitConversionUtil.formatMeter(meter));
        costTimeView.setTimeText(UnitConversionUtil.formatSecond(second));
        overspeedCountView.setCountText(overspeedCount);
    }
}
