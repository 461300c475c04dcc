/*
 * Builds the navigation start panel, which shows one of two layouts: home and company shortcuts
 * with traffic plus a paged list of past destinations, or a grid of nearby-search categories. The
 * showNaviHistory flag picks the mode. showNaviHistory, updateFavorSites and setVisibility rebuild
 * the matching focus list, and showSites swaps the layouts. Prev and next keys walk focusViews and
 * then hand off to the history pager once the index runs past the shortcuts, and selectFocused
 * acts on the current entry. Taps either open an installed external map app, chosen by the saved
 * navigation source, or send a sample voice message. Destinations are saved to the history
 * database and to preferences as the latest unfinished trip.
 */
package com.dorbevan.carrobot.ui.navigation;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.phone.DeviceUtil;
import com.dorbevan.ailbs.bean.BaseInfo;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.bean.TrafficStatus;
import com.dorbevan.ailbs.navi.bean.NaviInfo;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.adapter.NaviHistoryPagerAdapter;
import com.dorbevan.carrobot.bluetoothsync.le.BtLeCommServiceConnector;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.navigation.logic.HomeCompanyTrafficManager;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsMessage;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.sds.task.SdsMsgId;
import com.dorbevan.carrobot.ui.common.CommonSelectorLinearView;
import com.dorbevan.carrobot.ui.common.CommonSelectorView;
import com.dorbevan.commons.db.entity.NaviHistory;
import com.dorbevan.commons.db.helper.NaviHistoryHelper;
import com.dorbevan.util.FocusHelper;
import com.dorbevan.util.MapLauncher;
import com.dorbevan.util.PrefHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives home and company traffic callbacks from HomeCompanyTrafficManager, which is given only
 * a WeakReference to this view.
 */
public class NavigationInitView extends FrameLayout implements HomeCompanyTrafficManager.TrafficListener {
    private static final String TAG = "NavigationInitView";

    /**
     * Values for focusedSiteType.
     */
    private static int SITE_NONE = 0;
    private static int SITE_HOME = 1;
    private static int SITE_COMPANY = 2;

    private View naviInitView;
    private LinearLayout nearInitView;
    private NavigationCommSiteView homeSiteView, companySiteView;

    private CommonSelectorView historySelectorView;
    private NaviHistoryPagerAdapter historyAdapter;
    /**
     * True for the site shortcuts and history pages, false for the nearby grid; it also changes
     * how focusPrevious and focusNext wrap around.
     */
    private boolean showNaviHistory = true;

    /**
     * latestPoiInfo mirrors the unfinished-trip entry in preferences; destPoiInfo is the
     * destination last passed to setDestNaviInfo.
     */
    private PoiInfo latestPoiInfo;
    private PoiInfo destPoiInfo;

    /**
     * Key focus order. In site mode it holds only the visible home and company views; in nearby
     * mode it holds the first-row items, then the second-row items. focusIndex may leave 0..size-1
     * while focus is inside the history pager.
     */
    private List<View> focusViews = new ArrayList<>();
    private int focusIndex = 0;

    /**
     * Set in onSiteClick when home or company is tapped with no saved address, and read by
     * itemSelectListener to store the next picked history entry as that address.
     */
    private int focusedSiteType = SITE_NONE;

    public NavigationInitView(Context context) {
        this(context, null);
    }


    /**
     * The layout is inflated into this frame before initViews, because initViews looks up the
     * child views by id.
     */
    public NavigationInitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_navi_near_init, this);
        naviInitView = findViewById(R.id.naviInitView);
        nearInitView = (LinearLayout) findViewById(R.id.nearInitView);

        initViews(context);
    }

    /**
     * Both shortcuts are put into their unavailable look before the listener is registered, so
     * they show the plain go-home and go-company state until traffic callbacks arrive. The history
     * pager is wired and filled last.
     */
    private void initViews(Context context) {

        homeSiteView = (NavigationCommSiteView) findViewById(R.id.goHome);
        companySiteView = (NavigationCommSiteView) findViewById(R.id.goCompany);

        FocusHelper.setupFocus(homeSiteView);
        FocusHelper.setupFocus(companySiteView);

        // Restores the unfinished trip from preferences, so saveDestNaviInfo can tell whether a
        // destination is new.
        latestPoiInfo = PrefHelper.getLatestNoFinishNaviInfo(context);


        onHomeUnavailable();
        onCompanyUnavailable();
        HomeCompanyTrafficManager.getInstance().setListener(context, new WeakReference<HomeCompanyTrafficManager.TrafficListener>(this));

        homeSiteView.setOnClickListener(siteClickListener);
        companySiteView.setOnClickListener(siteClickListener);

        historySelectorView = (CommonSelectorView) findViewById(R.id.navigation_history_selector_view);
        historyAdapter = new NaviHistoryPagerAdapter(getContext());
        historySelectorView.setAdapter(historyAdapter);
        historyAdapter.setItemClickListener(itemSelectListener);
        historySelectorView.getSelectViewPager().addOnPageChangeListener(pageChangeListener);
        loadHistory();
    }

    /**
     * Rebuilds the history pages from the database by parsing each record's getName() as PoiInfo
     * JSON. A record that fails to parse is logged and skipped, so the list can be shorter than
     * the query result. A null or empty query still resets the pager to an empty first page.
     */
    private void loadHistory() {
        List<NaviHistory> naviHistories = NaviHistoryHelper.getInstance(getContext()).queryHistories();
        List<BaseInfo> infoList = new ArrayList<>();
        if (naviHistories != null && naviHistories.size() > 0) {
            for (int i = 0; i < naviHistories.size(); i++) {
                NaviHistory history = naviHistories.get(i);
                PoiInfo info = new PoiInfo();
                String name = history.getName();
                try {
                    info.fromJson(name);
                    infoList.add(info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AILog.d(TAG, "saveHistoryNaviInfo query nameAddress:"
                        + (history != null ? history.getDestination() : "null"));
            }
        }
        // reset drops the old pages before the new items go in, and showPage(0) returns to the
        // first page after every reload.
        historySelectorView.reset();
        historyAdapter.updateItems(infoList);
        historySelectorView.showPage(0);
    }

    /**
     * Site mode only. Focus is cleared from the old entries before the list is rebuilt. Only
     * VISIBLE shortcuts are added, home before company, and the first one gets focus. Example:
     * with company hidden the list is [home] and focusIndex 0 points at it.
     */
    private void buildFocusList() {
        clearFocusViews();
        focusViews.clear();
        focusIndex = 0;

        if (homeSiteView.getVisibility() == VISIBLE) {
            focusViews.add(homeSiteView);
        }
        if (companySiteView.getVisibility() == VISIBLE) {
            focusViews.add(companySiteView);
        }
        if (focusViews.size() > 0) {
            focusCurrent();
        }
    }

    private void focusCurrent() {
        requestFocusAt(focusIndex);
    }

    private void clearFocusViews() {
        if (null != focusViews && focusViews.size() > 0) {
            for (int i = 0; i < focusViews.size(); i++) {
                View view = focusViews.get(i);
                if (view.hasFocus())
                    view.clearFocus();
            }
        }
    }

    /**
     * Callers must pass an index within 0..size-1; the size check covers only the empty list.
     */
    private void requestFocusAt(int index) {
        if (focusViews.size() > 0) {
            View view = focusViews.get(index);
            AILog.d(TAG, "requestFocus, index:" + index);
            if (null != view)
                view.requestFocus();
        }
    }

    /**
     * Moves focus one step back. In nearby mode it simply wraps: from index 0 of six entries it
     * goes to 5. In site mode, stepping before the first shortcut wraps to the last shortcut when
     * the pager sits on item 0 of page 0 or history is empty. Otherwise it moves left inside the
     * history pager and leaves focusIndex negative.
     */
    private void focusPrevious() {
        if (showNaviHistory) {
            focusIndex--;
            if (focusIndex < 0) {
                int currentPageIndex = historySelectorView.getCurrentItem();
                historyAdapter.getPageItemCount(currentPageIndex);
                int focusIndexThisPage = historySelectorView.getCurrentPageFocusIndex();
                AILog.d(TAG, "pre currentPageIndex:" + currentPageIndex + ",focusIndexThisPage:" + focusIndexThisPage);

                // Backward focus returns to the last shortcut only from the very first history
                // item.
                if (0 == currentPageIndex && 0 == focusIndexThisPage) {
                    focusIndex = focusViews.size() - 1;
                    requestFocusAt(focusIndex);
                } else {
                    if (historyAdapter.getCount() > 0) {
                        historySelectorView.onKeyLeft(true);
                    } else {
                        focusIndex = focusViews.size() - 1;
                        requestFocusAt(focusIndex);
                    }
                }
            } else if (focusIndex > focusViews.size() - 1) {
                // An index past the shortcuts means focus is still in the pager, so the key moves
                // left there.
                historySelectorView.onKeyLeft(true);
            } else {
                requestFocusAt(focusIndex);
            }
        } else {
            focusIndex--;
            if (focusIndex < 0) {
                focusIndex = focusViews.size() - 1;
            }
            requestFocusAt(focusIndex);
        }
    }

    /**
     * Mirror of focusPrevious. In site mode, stepping past the last shortcut moves right into the
     * history pager, unless the pager is already on the last item of its last page; then it
     * rewinds to page 0 and the first shortcut. Example: two shortcuts and three pages, with page
     * 2 on item 3 of 4. focusIndex goes from 1 to 2, the end test matches, page 0 is shown and
     * home gets focus.
     */
    private void focusNext() {
        if (showNaviHistory) {
            focusIndex++;
            if (focusIndex > focusViews.size() - 1) {
                int currentPageIndex = historySelectorView.getCurrentItem();
                int totalSizeThisPage = historyAdapter.getPageItemCount(currentPageIndex);
                int focusIndexThisPage = historySelectorView.getCurrentPageFocusIndex();
                AILog.d(TAG, "next 1 currentPageIndex:" + currentPageIndex
                        + ",totalCount:" + historySelectorView.getTotalCount()
                        + ",focusIndexThisPage:" + focusIndexThisPage
                        + ",totalSizeThisPage:" + totalSizeThisPage);

                // getTotalCount is compared with a page index here, as in selectHistoryStep, so it
                // is treated as the number of pages.
                if (currentPageIndex == historySelectorView.getTotalCount() - 1
                        && focusIndexThisPage == totalSizeThisPage - 1) {
                    historySelectorView.showPage(0);
                    focusIndex = 0;
                    requestFocusAt(focusIndex);
                } else {
                    if (historyAdapter.getCount() > 0) {
                        historySelectorView.onKeyRight(true);
                    } else {
                        focusIndex = 0;
                        requestFocusAt(focusIndex);
                    }
                }
            } else if (focusIndex < 0) {
                // Repeated backward presses inside the pager push focusIndex below -1; while it
                // stays negative, forward keys keep moving right within the pager.
                historySelectorView.onKeyRight(true);
            } else {
                // Back in the shortcut range, the same end-of-history check runs; on a match the
                // pager is also rewound to page 0 before the shortcut is focused.
                int currentPageIndex = historySelectorView.getCurrentItem();
                int totalSizeThisPage = historyAdapter.getPageItemCount(currentPageIndex);
                int focusIndexThisPage = historySelectorView.getCurrentPageFocusIndex();
                AILog.d(TAG, "next 2 currentPageIndex:" + currentPageIndex
                        + ",totalCount:" + historySelectorView.getTotalCount()
                        + ",focusIndexThisPage:" + focusIndexThisPage
                        + ",totalSizeThisPage:" + totalSizeThisPage);

                if (currentPageIndex == historySelectorView.getTotalCount() - 1
                        && focusIndexThisPage == totalSizeThisPage - 1) {
                    historySelectorView.showPage(0);
                    focusIndex = 0;
                }
                requestFocusAt(focusIndex);
            }
            AILog.d(TAG, "next foucusIndex:" + focusIndex);
        } else {
            // Nearby mode wraps plainly, e.g. from the last of six items back to 0.
            focusIndex++;
            if (focusIndex > focusViews.size() - 1) {
                focusIndex = 0;
            }
            requestFocusAt(focusIndex);
        }
    }

    /**
     * Traffic callbacks pass length, time and the per-segment status map straight to the matching
     * shortcut view.
     */
    @Override
    public void onHomeTraffic(int length, int time, Map<Integer, TrafficStatus.Status> status) {

        homeSiteView.updateTraffic(length, time, status);
    }

    @Override
    public void onCompanyTraffic(int length, int time, Map<Integer, TrafficStatus.Status> status) {
        companySiteView.updateTraffic(length, time, status);
    }

    /**
     * Switches the shortcut back to its plain go-home look; initViews also calls this to set the
     * starting state.
     */
    @Override
    public void onHomeUnavailable() {
        homeSiteView.showGoHome();
    }

    @Override
    public void onCompanyUnavailable() {
        companySiteView.showGoCompany();
    }


    /**
     * Hiding with GONE cancels any pending route calculation for the shortcuts, while INVISIBLE
     * does not. Any other value reloads history and focus in site mode, or rebuilds the nearby
     * grid, so every show refreshes the content.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (View.GONE == visibility) {
            HomeCompanyTrafficManager.getInstance().cancelCalculateRouteTask();
        } else {
            if (showNaviHistory) {
                loadHistory();
                buildFocusList();
            } else
                initNearbyView();

        }
        AILog.d(TAG, "setVisibility visible:" + visibility);
    }

    /**
     * Switches mode and refreshes it. Site mode asks the traffic manager to refresh and rebuilds
     * focus; nearby mode rebuilds the grid. The layouts are swapped last by showSites.
     */
    public void showNaviHistory(boolean showSiteView) {
        this.showNaviHistory = showSiteView;

        if (showSiteView) {
            HomeCompanyTrafficManager.getInstance().refresh();
            buildFocusList();
        } else
            initNearbyView();

        showSites(showSiteView);
        AILog.d(TAG, "show mLatestNoFinishPoiInfo :" + latestPoiInfo + ",isNaviHistory:" + showSiteView);
    }

    /**
     * Records a new destination and persists it at once.
     */
    public void setDestNaviInfo(PoiInfo poiInfo) {
        destPoiInfo = poiInfo;
        saveDestNaviInfo();
    }

    /**
     * Writes destPoiInfo to the history database under a name_address key with its JSON, but only
     * when its name is non-empty; a JSON error skips that write without stopping the rest. It then
     * stores the destination as the latest unfinished trip if it differs from latestPoiInfo by
     * equals, and returns true only then. Example: saving the same destination twice calls
     * saveHistory both times but writes preferences once.
     */
    private boolean saveDestNaviInfo() {
        boolean insertFlag = false;
        try {
            if (destPoiInfo != null) {
                String name = destPoiInfo.getName();
                String address = destPoiInfo.getAddress();

                if (!TextUtils.isEmpty(name)) {
                    NaviHistoryHelper.getInstance(getContext()).saveHistory(
                            name + "_" + address, destPoiInfo.toJson().toString()
                    );

                    AILog.i(TAG, "saveHistoryNaviInfo insert success , poiInfo:" + destPoiInfo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (null != destPoiInfo && !destPoiInfo.equals(latestPoiInfo)) {
            latestPoiInfo = destPoiInfo;
            PrefHelper.setLatestNoFinishNaviInfo(getContext(), latestPoiInfo);
            AILog.i(TAG, "saveLatestNaviInfo success , poiInfo:" + latestPoiInfo);

            insertFlag = true;
        }

        return insertFlag;
    }

    /**
     * Acts only when remaining distance is below the total route length. Example with length 5000:
     * remaining 1200 re-saves the destination, remaining 800 clears the unfinished-trip record,
     * and remaining 5000 does nothing.
     */
    public void onNaviInfoUpdate(NaviInfo naviInfo) {

        int pathRetainDistance = naviInfo.getPathRetainDistance();

        if (pathRetainDistance < naviInfo.getAllLength()) {

            //当前导航剩余距离大于1000
            if (pathRetainDistance > 1000) {

                saveDestNaviInfo();

            } else {
                // 导航距离小于1000
                if (null != latestPoiInfo) {
                    clearLatestNaviInfo();
                }
                AILog.w(TAG, "pathRetainDistance is " + pathRetainDistance + " , less than 1000");
            }
        }
    }

    /**
     * Clears both the preference entry and the in-memory copy, so the next saveDestNaviInfo stores
     * any destination again.
     */
    public void clearLatestNaviInfo() {

        PrefHelper.clearLatestNoFinishNaviInfo(getContext());
        latestPoiInfo = null;
        AILog.w(TAG, "clearLatestNaviInfo");
    }

    /**
     * Same flow as showNaviHistory, except the traffic manager is refreshed through
     * refreshRoutes(false) instead of refresh().
     */
    public void updateFavorSites(boolean showSiteView) {
        this.showNaviHistory = showSiteView;

        if (showSiteView) {
            HomeCompanyTrafficManager.getInstance().refreshRoutes(false);
            buildFocusList();
        } else
            initNearbyView();

        showSites(showSiteView);
        AILog.d(TAG, "updateFavorSiteInfo mLatestNoFinishPoiInfo :" + latestPoiInfo + ",isNaviHistory:" + showSiteView);
    }

    private OnClickListener siteClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            onSiteClick(v);
        }
    };

    /**
     * Handles shortcut taps and entries chosen with selectFocused. A shortcut resolves its saved
     * PoiInfo from preferences. If one exists and the navigation source is 1 or 2 with the
     * matching map app installed, that app is launched and the method returns. Otherwise a voice
     * sample message is sent. focusedSiteType is reset on every call.
     */
    private void onSiteClick(View v) {
        PoiInfo poiInfo = null;
        focusedSiteType = SITE_NONE;

        switch (v.getId()) {
            case R.id.continueNaviOpt:
                poiInfo = PrefHelper.getLatestNoFinishNaviInfo(getContext());
                break;
            case R.id.goHome:
                poiInfo = PrefHelper.getHomeAddress(getContext());
                break;
            case R.id.goCompany:
                poiInfo = PrefHelper.getCompanyAddress(getContext());
                break;
            default:
                break;
        }

        // Navigation sources 1 and 2 each map to one external app, checked by package name. Any
        // other source, or an app that is not installed, falls through to the voice messages
        // below.
        if (null != poiInfo) {
            switch (PrefHelper.getNaviSource(LauncherApplication.getAppContext())) {
                case 1:
                    if (DeviceUtil.isAPKAvilible(LauncherApplication.getAppContext(), "com.autonavi.minimap")) {
                        MapLauncher.startAmapRoute(poiInfo, getContext());
                        SdsSampleMessages.thirdPartyCommand();
                        return;
                    }
                    break;

                case 2:
                    if (DeviceUtil.isAPKAvilible(LauncherApplication.getAppContext(), "com.baidu.BaiduMap")) {
                        MapLauncher.startBaiduNavigation(poiInfo, getContext());
                        SdsSampleMessages.thirdPartyCommand();
                        return;
                    }
                    break;

                default:
                    break;
            }
        }
        switch (v.getId()) {

            case R.id.continueNaviOpt:
                SdsSampleMessages.continueNavigation();
                break;
            case R.id.goHome:
                // No saved home yet: remember that, so the history entry picked next can be stored
                // as home.
                if (poiInfo == null)
                    focusedSiteType = SITE_HOME;
                SdsSampleMessages.navigateHome();
                break;
            case R.id.goCompany:
                if (poiInfo == null)
                    focusedSiteType = SITE_COMPANY;
                SdsSampleMessages.navigateToCompany();
                break;
            default:
                // Nearby items carry their label as tag. Only the six known labels are reported to
                // analytics and sent on; any other tag is dropped.
                Object tag = v.getTag();
                if (null != tag) {
                    if (reportNearbyClick(tag.toString()))
                        SdsSampleMessages.navigateToPoiType(tag.toString());
                }
                break;
        }
    }

    /**
     * Keys move focus only while an input device is connected and the BLE link is down; otherwise
     * they are ignored.
     */
    public void handlePrevKey() {
        if (FocusHelper.isInputDeviceConnected() && !BtLeCommServiceConnector.getInstance().isConnected())
            focusPrevious();
    }

    public void handleNextKey() {
        if (FocusHelper.isInputDeviceConnected() && !BtLeCommServiceConnector.getInstance().isConnected())
            focusNext();
    }

    /**
     * Does nothing while the BLE link is connected. With focusIndex on a shortcut or nearby item,
     * that entry is handled as a click and the index resets to 0. An out-of-range index means
     * focus is in the history pager, so the call goes to the pager through requestPageFocus(true).
     */
    public void selectFocused() {
        if (!BtLeCommServiceConnector.getInstance().isConnected())
            if (focusViews.size() > focusIndex && focusIndex >= 0) {
                View view = focusViews.get(focusIndex);
                if (null != view)
                    onSiteClick(view);
                focusIndex = 0;
            } else {
                if (null != historySelectorView) {
                    historySelectorView.requestPageFocus(true);
                }
            }
    }

    /**
     * True only after a home tap that found no saved address, until the next onSiteClick resets
     * it.
     */
    public boolean isHomeSelected() {
        return focusedSiteType == SITE_HOME;
    }

    public boolean isCompanySelected() {
        return focusedSiteType == SITE_COMPANY;
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        int scrollPosition = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            scrollPosition = position;
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * A tapped history entry opens the configured external map app when it is installed. If home
     * or company was just tapped without an address, the entry is first saved as that address; for
     * source 1 it is also stored as the latest unfinished trip. Without an app, only positions 0
     * and 1 lead to a history selection message.
     */
    private CommonSelectorLinearView.ItemClickListener itemSelectListener = new CommonSelectorLinearView.ItemClickListener() {
        @Override
        public void onItemInfoClick(BaseInfo baseInfo, int position) {
            PoiInfo info = (PoiInfo) baseInfo;
            switch (PrefHelper.getNaviSource(LauncherApplication.getAppContext())) {
                case 1:
                    if (DeviceUtil.isAPKAvilible(LauncherApplication.getAppContext(), "com.autonavi.minimap")) {
                        if (isHomeSelected()) {
                            PrefHelper.setHomeAddress(getContext(), info);
                        } else if (isCompanySelected()) {
                            PrefHelper.setCompanyAddress(getContext(), info);
                        }
                        MapLauncher.startAmapRoute(info, getContext());
                        PrefHelper.setLatestNoFinishNaviInfo(getContext(), info);
                        SdsSampleMessages.thirdPartyCommand();

                        return;
                    }
                    break;

                case 2:
                    if (DeviceUtil.isAPKAvilible(LauncherApplication.getAppContext(), "com.baidu.BaiduMap")) {
                        if (isHomeSelected()) {
                            PrefHelper.setHomeAddress(getContext(), info);
                        } else if (isCompanySelected()) {
                            PrefHelper.setCompanyAddress(getContext(), info);
                        }
                        MapLauncher.startBaiduNavigation(info, getContext());
                        SdsSampleMessages.thirdPartyCommand();
                        return;
                    }
                    break;

                default:
                    break;
            }

            // Converts the 0-based position to the 1-based selection number passed to
            // sendHistorySelect.
            if (position == 0) {
                sendHistorySelect(1);
            } else if (1 == position) {
                sendHistorySelect(2);
            }
        }
    };

    /**
     * Exactly one of the two layouts is visible at a time.
     */
    private void showSites(boolean visible) {

        if (visible) {
            naviInitView.setVisibility(View.VISIBLE);
            nearInitView.setVisibility(View.GONE);
        } else {
            naviInitView.setVisibility(View.GONE);
            nearInitView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the nearby grid from near_text_list each time, replacing earlier rows. Items
     * alternate between two weighted rows, even indexes in the first and odd in the second. Six
     * labels give row 1 items 0, 2, 4 and row 2 items 1, 3, 5, so focusViews becomes 0, 2, 4, 1,
     * 3, 5 and the first gets focus.
     */
    private void initNearbyView() {
        if (null != nearInitView) {
            clearFocusViews();
            focusViews.clear();
            focusIndex = 0;

            LinearLayout idLlRow = (LinearLayout) nearInitView.findViewById(R.id.id_ll_row);
            idLlRow.removeAllViews();

            LinearLayout llRow1 = new LinearLayout(getContext());
            LinearLayout.LayoutParams lParam1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lParam1.weight = 1;
            lParam1.gravity = Gravity.CENTER_VERTICAL;
            llRow1.setOrientation(LinearLayout.HORIZONTAL);
            // A weight sum of 3 with weight 1 per item gives each item a third of the row width.
            llRow1.setWeightSum(3);
            llRow1.setLayoutParams(lParam1);

            LinearLayout llRow2 = new LinearLayout(getContext());
            LinearLayout.LayoutParams lParam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lParam2.weight = 1;
            lParam2.gravity = Gravity.CENTER_VERTICAL;
            llRow2.setOrientation(LinearLayout.HORIZONTAL);
            llRow2.setWeightSum(3);
            llRow2.setLayoutParams(lParam2);

            String[] names = getResources().getStringArray(R.array.near_text_list);

            for (int i = 0; null != names && i < names.length; i++) {
                String name = names[i];

                View nearView = LayoutInflater.from(getContext()).inflate(R.layout.view_near_item, null);

                ((TextView) nearView.findViewById(R.id.title)).setText(name);
                ((ImageView) nearView.findViewById(R.id.icon)).setImageResource(getNearbyIconRes(name));
                nearView.setTag(name);

                if (i % 2 == 0)
                    llRow1.addView(nearView);
                else
                    llRow2.addView(nearView);

                // Touch taps send the label directly; the analytics report in onSiteClick applies
                // when an item is chosen with selectFocused.
                nearView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SdsSampleMessages.navigateToPoiType(v.getTag().toString());
                    }
                });

                LinearLayout.LayoutParams lParam3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lParam3.gravity = Gravity.CENTER_VERTICAL;
                lParam3.weight = 1;
                nearView.setLayoutParams(lParam3);

                FocusHelper.setupFocus(nearView);
            }

            idLlRow.addView(llRow1);
            idLlRow.addView(llRow2);

            for (int i = 0; i < llRow1.getChildCount(); i++) {
                View childView = llRow1.getChildAt(i);
                focusViews.add(childView);
            }

            for (int i = 0; i < llRow2.getChildCount(); i++) {
                View childView = llRow2.getChildAt(i);
                focusViews.add(childView);
            }

            if (focusViews.size() > 0) {
                focusCurrent();
            }
            AILog.d(TAG, "initNearbyView");
        }
    }

    /**
     * Picks an icon by exact label match against six fixed labels; any other label gets the
     * fallback drawable.
     */
    private int getNearbyIconRes(String name) {
        return "美食".equalsIgnoreCase(name) ? R.drawable.ic_nearby_food :
                "加油站".equalsIgnoreCase(name) ? R.drawable.ic_nearby_station :
                        "酒店".equalsIgnoreCase(name) ? R.drawable.ic_nearby_hotel :
                                "停车场".equalsIgnoreCase(name) ? R.drawable.ic_nearby_park :
                                        "银行".equalsIgnoreCase(name) ? R.drawable.ic_nearby_bank :
                                                "卫生间".equalsIgnoreCase(name) ? R.drawable.ic_nearby_wc :
                                                        R.drawable.ic_set_bri;
    }

    /**
     * Reports one analytics event for each known label and returns true. For any other label it
     * reports nothing and returns false, which stops onSiteClick from sending the request.
     */
    private boolean reportNearbyClick(String tagNearby) {
        boolean result = true;

        if ("美食".equalsIgnoreCase(tagNearby)) {
            CountlyTracker.reportEvent(
                    EventNameMapper.buildEvent("nearby", "food"));
        } else if ("加油站".equalsIgnoreCase(tagNearby)) {
            CountlyTracker.reportEvent(
                    EventNameMapper.buildEvent("nearby", "station"));
        } else if ("酒店".equalsIgnoreCase(tagNearby)) {
            CountlyTracker.reportEvent(
                    EventNameMapper.buildEvent("nearby", "hotel"));
        } else if ("停车场".equalsIgnoreCase(tagNearby)) {
            CountlyTracker.reportEvent(
                    EventNameMapper.buildEvent("nearby", "park"));
        } else if ("银行".equalsIgnoreCase(tagNearby)) {
            CountlyTracker.reportEvent(
                    EventNameMapper.buildEvent("nearby", "bank"));
        } else if ("卫生间".equalsIgnoreCase(tagNearby)) {
            CountlyTracker.reportEvent(
                    EventNameMapper.buildEvent("nearby", "wc"));
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Dispatches MSG_HISTORY_SEL to SdsBrain. The message carries state 1 and a one-element pois
     * array when getHistoryPoi finds an entry, or state 0 when it does not.
     */
    public void sendHistorySelect(int selectIndex) {
        SdsMessage message = new SdsMessage();
        message.setMsgId(SdsMsgId.MSG_HISTORY_SEL);
        JSONObject object = new JSONObject();
        PoiInfo poiInfo = getHistoryPoi(selectIndex);
        if (poiInfo != null) {
            try {
                object.put("state", 1);
                JSONArray array = new JSONArray();
                array.put(poiInfo.toJson());
                object.put("pois", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                object.put("state", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        message.setData(object);
        SdsBrain.getInstance().dispatchMessage(message);
        AILog.d(TAG, "==onActionHistroySel==poiInfo:" + poiInfo);
    }

    /**
     * Looks up the entry on the pager's current page; position must lie in 1..item count of that
     * page, otherwise null is returned. Example: with 3 items, positions 1 to 3 are looked up,
     * while 0 and 4 return null.
     */
    private PoiInfo getHistoryPoi(int position) {
        int currentPageIndex = historySelectorView.getCurrentItem();
        int totalCount = historyAdapter.getPageItemCount(currentPageIndex);
        PoiInfo poiInfo = null;
        if (position > 0 && position <= totalCount) {
            poiInfo = (PoiInfo) historyAdapter.getItemInfo(position, currentPageIndex);
        }
        return poiInfo;
    }

    /**
     * Pages through history by a text step. "+1" and "-1" move one page with wrap-around, and any
     * other text is read as a 1-based page number. Example with 4 pages on index 3: "+1" shows
     * page 0, "2" shows index 1, and "0", "9" or non-numeric text changes nothing. With no pages
     * nothing happens.
     */
    public void selectHistoryStep(String step) {
        int index = historySelectorView.getCurrentItem();
        int totalCount = historySelectorView.getTotalCount();
        if (totalCount > 0) {
            if ("+1".equalsIgnoreCase(step)) {
                index += 1;
                if (index < totalCount) {
                    historySelectorView.showPage(index);
                } else {
                    historySelectorView.showPage(0);
                }

            } else if ("-1".equalsIgnoreCase(step)) {
                index -= 1;
                if (index >= 0) {
                    historySelectorView.showPage(index);
                } else {
                    historySelectorView.showPage(totalCount - 1);
                }
            } else {
                try {
                    index = Integer.valueOf(step);
                } catch (Exception e) {
                    e.printStackTrace();
                    index = -1;
                }
                if (index > 0 && index <= totalCount) {
                    historySelectorView.showPage(index - 1);
                }
            }
        }
    }
}
