/*
 * A card for a common destination, either home or company, first shows the saved address name or a
 * placeholder icon and later switches to a live traffic summary. Child views are looked up when
 * inflation finishes, so showGoHome, showGoCompany and updateTraffic may only be called after
 * that. The show methods read the saved address from PrefHelper and hide the traffic line.
 * updateTraffic then hides the address text and fills in the travel time and the traffic line.
 */
package com.dorbevan.carrobot.ui.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.UnitConversionUtil;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.bean.TrafficStatus;
import com.dorbevan.carrobot.R;
import com.dorbevan.util.PrefHelper;

import java.util.Map;

public class NavigationCommSiteView extends RelativeLayout {
    private ImageView icon;
    private TextView title;
    private TextView totalTimes;
    private TextView summary;
    private TrafficLineView trafficView;

    public NavigationCommSiteView(Context context) {
        this(context, null);
    }

    public NavigationCommSiteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        icon = (ImageView) findViewById(R.id.icon);
        title = (TextView) findViewById(R.id.title);
        totalTimes = (TextView) findViewById(R.id.totalTimes);
        summary = (TextView) findViewById(R.id.summary);
        trafficView = (TrafficLineView) findViewById(R.id.trafficView);
    }

    /**
     * Resets the card to the home entry, clearing any earlier travel time and hiding the traffic
     * line.
     */
    public void showGoHome() {
        icon.setImageResource(R.drawable.ic_navi_main_gohome);
        title.setText(R.string.navigation_gohome);
        totalTimes.setText(null);
        // 显示地址或者图标
        PoiInfo home = PrefHelper.getHomeAddress(getContext());
        // A saved address replaces the icon with its name; with none, the summary is emptied and
        // the icon stays as the cue.
        if (home != null) {
            summary.setVisibility(VISIBLE);
            summary.setText(home.getName());
            icon.setVisibility(GONE);
        } else {
            summary.setText(null);
            icon.setVisibility(VISIBLE);
        }
        trafficView.setVisibility(GONE);
    }

    /**
     * Follows the same flow as showGoHome, but reads the saved company address and uses the
     * company icon and title.
     */
    public void showGoCompany() {
        icon.setImageResource(R.drawable.ic_navi_main_gocomany);
        title.setText(R.string.navigation_gocompany);
        totalTimes.setText(null);
        // 显示地址或者图标
        PoiInfo company = PrefHelper.getCompanyAddress(getContext());
        if (company != null) {
            summary.setVisibility(VISIBLE);
            summary.setText(company.getName());
            icon.setVisibility(GONE);
        } else {
            summary.setText(null);
            icon.setVisibility(VISIBLE);
        }
        trafficView.setVisibility(GONE);
    }

    /**
     * Visibility changes only where it differs, leaving the card in traffic mode: summary gone,
     * time and traffic line visible.
     */
    public void updateTraffic(int distance, int time, Map<Integer, TrafficStatus.Status> trafficList) {
        if (summary.getVisibility() != GONE) {
            summary.setVisibility(GONE);
        }
        if (trafficView.getVisibility() != VISIBLE) {
            trafficView.setVisibility(VISIBLE);
        }
        if (totalTimes.getVisibility() != VISIBLE) {
            totalTimes.setVisibility(VISIBLE);
        }
        // A time of zero or less leaves the time label blank, but the distance, time and traffic
        // map still go to the traffic line.
        if (time > 0) {
            totalTimes.setText(UnitConversionUtil.formatSecondToCnStr(time));
        } else {
            totalTimes.setText(null);
        }
        trafficView.setData(distance, time, trafficList);
    }
}
