/*
 * Shows the remaining distance and travel time to the destination in two unit-aware text views.
 * The views are styled once after inflation and refreshed through updateInfo.
 */
package com.dorbevan.carrobot.ui.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dorbevan.aibase.common.UnitConversionUtil;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.ui.systembar.CarryUnitTextView;

public class NavigationDestInfoView extends LinearLayout {

    private CarryUnitTextView distanceText;
    private CarryUnitTextView costText;

    public NavigationDestInfoView(Context context) {
        this(context, null);
    }

    public NavigationDestInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    /**
     * Both labels get the same look: a middle white style for the number and an extra-small gray
     * style for its unit.
     */
    private void bindViews() {
        distanceText = (CarryUnitTextView) findViewById(R.id.navigation_realtime_destination_distance_textview);
        costText = (CarryUnitTextView) findViewById(R.id.navigation_realtime_destination_cost_textview);
        distanceText.setTextAppearance(getContext(), R.style.MiddleWhiteTextStyle);
        distanceText.setUnitStyleId(getContext(), R.style.XSmallGrayTextStyle);
        costText.setTextAppearance(getContext(), R.style.MiddleWhiteTextStyle);
        costText.setUnitStyleId(getContext(), R.style.XSmallGrayTextStyle);
    }

    /**
     * dis is in meters and second in seconds. Each is formatted by UnitConversionUtil and handed
     * to the matching distance or time setter.
     */
    public void updateInfo(float dis, int second) {
        distanceText.setDistanceTextUnitCN(UnitConversionUtil.formatMeter(dis));
        costText.setTimeText(UnitConversionUtil.formatSecond(second));
    }

}
