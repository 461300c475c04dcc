/*
 * Shows the candidate routes as a row of tabs and turns taps on them into route-choice or
 * start-navigation commands. setData stores the list and resets the selection to the first route.
 * getView creates a RouteItemView or reuses one, then binds it to one route, which sets its title,
 * formatted length and formatted time. Each view's click listener compares the view's position
 * with selectedIndex to decide what a tap means. setTabSelected(true) restyles a view and records
 * it in selectedView, which is the view setCountdownText writes to.
 */
package com.dorbevan.carrobot.ui.navigation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.UnitConversionUtil;
import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.route.base.RouteStrategy;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.model.MapRouteInfo;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.ui.systembar.CarryUnitTextView;
import com.dorbevan.widget.tabview.TabContainerView;

import java.util.List;

public class RouteDetailAdapter extends BaseAdapter {

    /**
     * Stays null until setData is called. getCount reports 0 in that case, but getRouteTitle and
     * getView call get on the list directly.
     */
    private List<MapRouteInfo> routes;
    /**
     * Position of the route last chosen by a tap. Only setData (reset to 0) and the click listener
     * change it; setTabSelected does not.
     */
    private int selectedIndex = 0;
    /**
     * Holds the last view that received setTabSelected(true). Deselecting a view does not clear
     * it, so countdown text keeps going to that view until another one is selected.
     */
    private RouteItemView selectedView;
    private String fastestLabel = "最快";
    private Context context;

    public RouteDetailAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list is stored as given. The selection returns to the first route before the views are
     * refreshed.
     */
    public void setData(List<MapRouteInfo> result) {
        this.routes = result;
        selectedIndex = 0;
        AILog.d("sds", "setData , mCurrentSelected = " + selectedIndex);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return routes == null ? 0 : routes.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the tab title string, not the route. bind reads the title back through
        // String.valueOf(getItem(...)).
        return getRouteTitle(position);
    }

    /**
     * Example: if route 0 uses any strategy other than AvoidCongestionAndNoExpressways, its title
     * is fastestLabel. If route 0 uses that strategy, and for every later route, the title is
     * getStragegyTitle().
     */
    public String getRouteTitle(int position) {
        RouteInfo routeData = routes.get(position);
        boolean isAvoidCongest = routeData.getStrategy() == RouteStrategy.AvoidCongestionAndNoExpressways;
        String title;
        if (position == 0 && !isAvoidCongest) {
            title = fastestLabel;
        } else {
            title = routeData.getStragegyTitle();
        }
        return title;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is only rebound. bind resets the text styles, padding and texts each
        // time, so no values from an earlier position remain.
        if (convertView == null) {
            convertView = new RouteItemView(context);
        }
        ((RouteItemView) convertView).bind(position, routes.get(position));
        return convertView;
    }

    public void setCountdownText(String text) {
        if (selectedView != null) {
            selectedView.countdownView.setText(text);
        }
    }
    
    private class RouteItemView extends TabContainerView.TabView {
        private int position;
        private RouteInfo routeInfo;
        private LinearLayout timeLayout;
        private CarryUnitTextView lengthView;
        private CarryUnitTextView timeView;
        private TextView titleView;
        private TextView countdownView;
        private LinearLayout itemLayout;
        private View focusView;
        private LinearLayout dataLayout;
        private View splitLine;
        
        public RouteItemView(Context context) {
            super(context);
            inflate(context, R.layout.navigation_path_strategy_item_view, this);
            itemLayout = (LinearLayout) findViewById(R.id.item_layout);
            dataLayout = (LinearLayout) findViewById(R.id.navigation_data_layout);
            timeLayout = (LinearLayout) findViewById(R.id.navigation_path_time_length_layout);

            titleView = (TextView) this.findViewById(R.id.strategyTitleTextView);
            countdownView = (TextView) this.findViewById(R.id.navigation_countdown_textview);
            focusView = findViewById(R.id.strategyFocusView);

            lengthView = (CarryUnitTextView) findViewById(R.id.navigation_path_length_carryunit_textview);
            timeView = (CarryUnitTextView) findViewById(R.id.navigation_path_time_carryunit_textview);
            splitLine = findViewById(R.id.splitLine);
            // clickListener is a field initializer, so it has already run by the time this line
            // executes and the listener is not null here.
            setOnClickListener(clickListener);
        }

        private void bind(int aPosition, RouteInfo aRouteInfo) {
            position = aPosition;
            routeInfo = aRouteInfo;

            timeLayout.setOrientation(LinearLayout.VERTICAL);
            lengthView.setTextAppearance(getContext(), R.style.DistTextStyle);
            timeView.setTextAppearance(getContext(), R.style.TimeTextStyle);

            lengthView.setUnitStyleId(getContext(), R.style.NaviUnitTextStyle);
            timeView.setUnitStyleId(getContext(), R.style.NaviUnitTextStyle);

            // Padding depends on the total route count, so it is recomputed on every bind rather
            // than once in the constructor.
            updatePadding(aPosition);
            
            String title = String.valueOf(getItem(aPosition));
            float strategyLength = aRouteInfo.getAllLength();
            int strategyTime = aRouteInfo.getAllTime();
            
            titleView.setText(title);
            lengthView.setDistanceTextUnitCN(UnitConversionUtil.formatMeter(strategyLength));
            timeView.setTimeText(UnitConversionUtil.formatSecond(strategyTime));
        }

        private void updatePadding(int aPosition) {
            // Example: with 3 routes every tab uses navi_pathdetail_3_tab_padding. With 1 or 2
            // routes they use navi_pathdetail_2_tab_padding. Only the left and right padding
            // change.
            boolean threeMode = getCount() > 2;
            AILog.d("NavigationPathDetailTabAdapter", "updateMultiItemUISize, position:" + aPosition + ", is threeItem:" + threeMode);
            int horizontalPadding = threeMode ?
            getResources().getDimensionPixelSize(R.dimen.navi_pathdetail_3_tab_padding) :
                getResources().getDimensionPixelSize(R.dimen.navi_pathdetail_2_tab_padding);
            setPadding(horizontalPadding, getPaddingTop(), horizontalPadding, getPaddingBottom());
        }


        /**
         * Each view registers its own listener, so v is this view, and routeInfo is the route last
         * bound to it.
         */
        private OnClickListener clickListener = new OnClickListener() {

            public void onClick(View v) {
                if (v instanceof RouteItemView) {
                    AILog.d("NavigationPathDetailTabAdapter", "onClick 1, mCurrentSelected = " + selectedIndex + ",position:" + ((RouteItemView) v).position);
                    // Example: selectedIndex is 0 and the user taps tab 2. The index becomes 2,
                    // navi speech stops, and a navi command is sent with route 2's strategy title.
                    // Tapping tab 2 again stops speech and starts navigation.
                    if (selectedIndex != ((RouteItemView) v).position) {
                        // routeInfo is null only before the first bind, so a tap on an unbound
                        // view does nothing.
                        if (routeInfo != null) {
                            selectedIndex = ((RouteItemView) v).position;
                            TTSManager.getInstance().stop(TTSInfo.TTSType.NaviType);
                            SdsSampleMessages.sendNaviCommand(routeInfo.getStragegyTitle());
                            AILog.d("NavigationPathDetailTabAdapter", "onClick 2, mCurrentSelected = " + selectedIndex);
                        }
                    } else {//相同的元素再次点击时，开启导航
                        if (routeInfo != null) {
                            TTSManager.getInstance().stop(TTSInfo.TTSType.NaviType);
                            SdsSampleMessages.startNavigation();
                            AILog.d("NavigationPathDetailTabAdapter", "onClick 3, sdsNaviStart...");
                        }
                    }
                }
            }
        };

        @Override
        public void setTabSelected(boolean select) {
            // The log reads routeInfo, so a view has to be bound before the tab container selects
            // or deselects it.
            AILog.d("NavigationPathDetailTabAdapter", "onSelected , select:" + select + " ,position:" + position + " ,title:" + routeInfo.getStragegyTitle());
            if (select) {
                selectedView = RouteItemView.this;
                titleView.setTextAppearance(getContext(), R.style.SmallBlueTextStyle);
                focusView.setVisibility(View.VISIBLE);
                countdownView.setVisibility(View.VISIBLE);
                splitLine.setVisibility(View.VISIBLE);
                dataLayout.setBackgroundDrawable(null);
            } else {
                titleView.setTextAppearance(getContext(), R.style.SmallWhiteTextStyle);
                focusView.setVisibility(View.GONE);
                // INVISIBLE keeps the countdown's space in the layout. focusView and splitLine are
                // set to GONE and give up their space.
                countdownView.setVisibility(View.INVISIBLE);
                splitLine.setVisibility(View.GONE);
                dataLayout.setBackgroundResource(R.drawable.rectangle_shape_gray_background);
            }
            titleView.setVisibility(View.VISIBLE);
        }
    }
}
