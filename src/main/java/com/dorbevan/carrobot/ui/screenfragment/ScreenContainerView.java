/*
 * Switches the app's screen pages, each a NodeFragment in a FragmentContainer, in response to
 * UIAction objects and hardware keys. onUIAction routes most actions by view type to the anonymous
 * ViewNavigator. Its handlers ask the matching manager whether to change page and then call
 * navigate, which pushes or removes fragments, reports a transition event and updates mPrevPage
 * and mCurrentPage. mScreenFragmentLists records which pages are pushed so later switches can
 * remove them. Keys go to the top fragment through a 300 ms reject window, with up presses split
 * into single and double presses. init must run before any action or key, and destroy tears the
 * managers down.
 */
package com.dorbevan.carrobot.ui.screenfragment;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.PageConstants;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.dialog.widget.CallPresenter;
import com.dorbevan.carrobot.dialog.widget.WeChatPresenter;
import com.dorbevan.carrobot.dialog.widget.WidgetManager;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.sds.uiaction.UIActionListener;
import com.dorbevan.carrobot.stack.FragmentContainer;
import com.dorbevan.carrobot.stack.NodeFragment;
import com.dorbevan.carrobot.stack.NodeFragmentBundle;
import com.dorbevan.carrobot.ui.fm.FmStateMachine;
import com.dorbevan.carrobot.ui.screen.manager.CallManager;
import com.dorbevan.carrobot.ui.screen.manager.ErrTipManager;
import com.dorbevan.carrobot.ui.screen.manager.FmManager;
import com.dorbevan.carrobot.ui.screen.manager.MainManager;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager;
import com.dorbevan.carrobot.ui.screen.manager.PromptManager;
import com.dorbevan.carrobot.ui.screen.manager.SettingManager;
import com.dorbevan.carrobot.ui.screen.manager.TrafficManager;
import com.dorbevan.carrobot.ui.screen.manager.WeChatManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.HashedMap;

/**
 * Acts both as the UIActionListener that receives actions and as the host that exposes the
 * FragmentContainer found in its inflated layout. mCurrentPage and mPrevPage are the only record
 * here of which page is showing and which came before.
 */
public class ScreenContainerView extends FrameLayout implements UIActionListener, FragmentContainer.FragmentContainerHost {
    protected static final String TAG = ScreenContainerView.class.getSimpleName();
    /**
     * Passed to setOffscreenPageLimit so that up to this many fragments stay cached in the
     * container.
     */
    private static final int MAX_FRAGMENT_CACHE_COUNT = 100;

    /**
     * Returns null until init has run initFragmentContainer.
     */
    @Override
    public FragmentContainer getFragmentContainer() {
        return mFragmentContainer;
    }

    /**
     * Page-switching contract handed to each screen manager through setJumper and implemented by
     * mViewNavigator below. Each on...Action handler that changes page does so through navigate,
     * with mCurrentPage as the origin.
     */
    public interface ViewNavigator {
        void navigate(Page prev, Page next, UIAction action);

        void onMainAction(UIAction action);

        void onSettingAction(UIAction action);

        void onPromptAction(UIAction action);

        void onErrorTipAction(UIAction action);

        void onFmAction(UIAction action);

        void onWeChatAction(UIAction action);

        void onCallAction(UIAction action);

        void onNaviAction(UIAction action);

        void onTrafficAction(UIAction action);

        void onHelpAction(UIAction action);

        void onPageBack();

        boolean currentIsNaviPage();
    }

    /**
     * Page shown before the last completed navigate. onPageBack returns to it, and onFmAction uses
     * it to decide where to go when leaving the prompt page.
     */
    private Page mPrevPage = Page.Main;

    private WidgetManager mWidgetManager;
    private FragmentActivity activity;
    private Handler mHandler;
    private DoubleClickRunnable mDoubleClickRunnable;
    /**
     * Pages currently pushed into the container, keyed by page so that a page appears at most
     * once. Overlay navigations add to it and showPageRemovingOthers prunes it.
     */
    private Map<Page, Class<? extends NodeFragment>> mScreenFragmentLists;
    private ViewGroup mViewContainer;
    private FragmentContainer mFragmentContainer;
    private Page mCurrentPage = Page.Main;

    /**
     * Gate for key events: Reject is set after each forwarded key and reverts to Accept after
     * REJECT_KEYCODE_TIME.
     */
    private enum KeycodeEventAccept {
        Accept,
        Reject
    }

    private KeycodeEventAccept mKeycodeAcceptState = KeycodeEventAccept.Accept;
    /**
     * Length of the key reject window in milliseconds, as passed to postDelayed.
     */
    private final int REJECT_KEYCODE_TIME = 300;
    /**
     * Posted by tmpRejectKeycodeEvent to reopen the key gate once the window has passed.
     */
    private Runnable mKeycodeEventRunable = new Runnable() {
        @Override
        public void run() {
            acceptKeycodeEvent();
        }
    };

    public ScreenContainerView(Context context) {
        this(context, null);
    }

    /**
     * Inflates the layout that holds R.id.fragment_container. The container itself is looked up
     * only later, in init, so no actions or keys may be handled before init.
     */
    public ScreenContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScreenFragmentLists = new HashedMap<>();
        inflate(context, R.layout.fragment_container_layout, this);
        AILog.d(TAG, "load ffragment layout");
    }

    /**
     * Must run before any action arrives. It stores the activity and creates the Handler on the
     * calling thread's looper for double-click timing. It then builds the container, shows Main
     * and gives every manager mViewNavigator as its jumper. mViewNavigator is a field initializer,
     * so it is already assigned when this runs. The WidgetManager null check keeps a repeated init
     * from registering widgets twice.
     */
    public void init(FragmentActivity activity) {
        this.activity = activity;
        mHandler = new Handler();
        mDoubleClickRunnable = new DoubleClickRunnable();
        initFragmentContainer();
        setDefaultFragment();
        if (mWidgetManager == null) {
            mWidgetManager = new WidgetManager();
            mWidgetManager.registerAll();
        }
        MainManager.getInstance().create();
        MainManager.getInstance().setJumper(mViewNavigator);
        CallManager.getInstance().setJumper(mViewNavigator);
        NaviManager.getInstance().setJumper(mViewNavigator);
        FmManager.getInstance().setJumper(mViewNavigator);
        WeChatManager.getInstance(activity).setJumper(mViewNavigator);
        PromptManager.getInstance().setJumper(mViewNavigator);
        ErrTipManager.getInstance().setJumper(mViewNavigator);
        SettingManager.getInstance().setJumper(mViewNavigator);
        TrafficManager.getInstance().setJumper(mViewNavigator);
    }

    /**
     * Removes, in one transaction, every fragment the activity's support FragmentManager still
     * holds, such as ones restored after the activity was recreated. commit is asynchronous, so
     * the removals run after this method returns.
     */
    public void initFragmentContainer() {
        FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();
        List<Fragment> fragmentList = activity.getSupportFragmentManager().getFragments();
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                if (fragment != null) {
                    t.remove(fragment);
                }
            }
        }
        t.commit();

        // Must come before setDefaultFragment, which pushes Main through this container.
        mFragmentContainer = (FragmentContainer) findViewById(R.id.fragment_container);
        mFragmentContainer.setOffscreenPageLimit(MAX_FRAGMENT_CACHE_COUNT);
        mFragmentContainer.attachActivity(activity);
        mFragmentContainer.setHorizontalFadingEdgeEnabled(false);
        mFragmentContainer.setFadingEdgeLength(0);
    }

    /**
     * Pushes Main with no bundle, matching the initial values of mCurrentPage and mPrevPage.
     */
    private void setDefaultFragment() {
        showFragment(Page.Main, null);
    }

    /**
     * Implements all page switching. The handlers below read mCurrentPage and mPrevPage without
     * locking; only navigate holds the monitor.
     */
    private ViewNavigator mViewNavigator = new ViewNavigator() {
        // Prompt, ErrorTip and Setting are pushed on top of the current page rather than replacing
        // it.
        private boolean isOverlayPage(Page destPage) {
            return destPage == Page.Prompt || destPage == Page.ErrorTip || destPage == Page.Setting;
        }

        // Traffic and Navi are the only pages that survive page clears, and only while their
        // manager reports navigation.
        private boolean isNaviPage(Page destPage) {
            return Page.Traffic == destPage || Page.Navi == destPage;
        }

        // Traffic wins when both kinds of navigation are active. Null is returned when neither is,
        // so callers check isNavigating first.
        private Page getNavigatingPage() {
            if (isNavigating()) {
                return isPageNavigating(Page.Traffic) ? Page.Traffic : Page.Navi;
            }
            return null;
        }

        // True when either NaviManager or TrafficManager reports navigation; every call also logs
        // both flags.
        private boolean isNavigating() {
            boolean isNavi = NaviManager.getInstance().isNavigating();
            boolean isNoDestNavi = TrafficManager.getInstance().isNavigating();
            AILog.d(TAG, "isNavi:" + isNavi + " , isNoDestNavi:" + isNoDestNavi);
            return isNavi || isNoDestNavi;
        }

        // Only Traffic and Navi have a navigation state here. Any other page logs an error and
        // yields false.
        private boolean isPageNavigating(Page page) {
            boolean isNavi = false;
            if (page == Page.Traffic) {
                isNavi = TrafficManager.getInstance().isNavigating();
            } else if (page == Page.Navi) {
                isNavi = NaviManager.getInstance().isNavigating();
            } else {
                AILog.e(TAG, "invalid Navigating Page: " + page);
            }
            return isNavi;
        }

        // Core page switch, in this order: redirect Call or Fm to the navigating page, drop no-op
        // switches, change fragments, relabel for analytics, report the transition, then record
        // the pages. Example: with TrafficManager navigating, navigate(Main, Fm, a) becomes
        // navigate(Main, Traffic, a), so Traffic is shown and the event ends in Traffic.
        @Override
        public void navigate(Page fromPage, Page toPage, UIAction action) {
            // Serializes concurrent navigate calls so that the fragment changes and the page field
            // updates happen together.
            synchronized (mViewNavigator) {
                // While navigating, Call and Fm are not shown as full pages; the navigating page
                // takes their place.
                if (isNavigating() && (toPage == Page.Call || toPage == Page.Fm)) {
                    String supperMsg = "try toPage:" + toPage;
                    toPage = getNavigatingPage();
                    supperMsg += ", change toPage:" + toPage;
                    AILog.i(TAG, supperMsg);
                }

                // Returning here skips the fragment change, the event and the page update, so
                // mPrevPage keeps its old value. This also catches a redirect that lands on the
                // page already shown.
                if (fromPage == toPage) {
                    return;
                }

                AILog.i(TAG, "====>mPrevPage:" + mPrevPage + " ,mCurrentPage:" + mCurrentPage + " ," +
                        "fromPage:" + fromPage + ",toPage:" + toPage, LogLevel.RELEASE);

                // The action reaches the fragment under the key uiaction. It can be null, as
                // onPageBack and onFmAction pass.
                NodeFragmentBundle nodeFragmentBundle = new NodeFragmentBundle();
                nodeFragmentBundle.putObject("uiaction", action);
                // Overlay destination: stack it on whatever is showing. A prompt being left is
                // removed first so prompts do not pile up, while other overlays being left stay in
                // the stack.
                if (isOverlayPage(toPage)) {
                    if (fromPage == Page.Prompt) {
                        removeFragment(fromPage);
                    }
                    showFragment(toPage, nodeFragmentBundle);
                } else if (isOverlayPage(fromPage)) {
                    showPageRemovingOthers(toPage, nodeFragmentBundle);
                } else {
                    showPageRemovingOthers(toPage, nodeFragmentBundle);
                }

                // The relabel comes after the fragments change: the Navi fragment is shown, but
                // the event and mCurrentPage record Nearby. onMicAction routes Nearby to
                // NaviManager, and onPageBack maps it back to Navi.
                if (fromPage == Page.Prompt && toPage == Page.Navi && action != null
                        && "nearby".equalsIgnoreCase(action.getType())) {
                    toPage = Page.Nearby;
                }
                // Event names chain the page values. For example, if fromPage has value a and
                // toPage has value b, the event is a.to.b. The page descriptions are joined with
                // to and no spaces.
                String fromEvent = fromPage.getValue();
                String toEvent = fromEvent + ".to." + toPage.getValue();

                String fromPageDesc = fromPage.getPageDesc();
                String toPageDesc = fromPageDesc + "to" + toPage.getPageDesc();

                // The input type is attached as segmentation only when the action carries one;
                // null actions report the bare event.
                if (action != null && action.getInputType() != null) {
                    Map<String, String> segmentation = new HashMap<String, String>();
                    segmentation.put("inputType", action.getInputType().getName());
                    CountlyTracker.reportEventWithParams(EventNameMapper.buildEventPair(fromEvent,
                            toEvent, fromPageDesc, toPageDesc), segmentation);
                } else {
                    CountlyTracker.reportEvent(EventNameMapper.buildEventPair(fromEvent,
                            toEvent, fromPageDesc, toPageDesc));
                }
                // Updated last, so later handlers read the redirected or relabeled toPage as the
                // current page.
                mPrevPage = fromPage;
                mCurrentPage = toPage;
                AILog.i(TAG, "end: mPrevPage:" + mPrevPage + " ,mCurrentPage:" + mCurrentPage + " <=====\n" +
                        mScreenFragmentLists, LogLevel.RELEASE);
            }
        }

        // Walks the entries with an Iterator so they can be removed during the loop without a
        // ConcurrentModificationException. Each entry other than toPage is removed from the
        // container and the map, except Navi or Traffic while its own manager reports navigation.
        // Then toPage is pushed and recorded. Example: with map {Main, Navi, Setting}, Navi
        // navigating and toPage Main, only Setting is removed before Main is pushed.
        private void showPageRemovingOthers(Page toPage, NodeFragmentBundle nodeFragmentBundle) {
            Iterator<Map.Entry<Page, Class<? extends NodeFragment>>> it = mScreenFragmentLists.entrySet()
                    .iterator();
            while (it.hasNext()) {
                Map.Entry<Page, Class<? extends NodeFragment>> entry = it.next();
                Page page = entry.getKey();
                if (isNaviPage(page) && isPageNavigating(page)) {
                    AILog.w(TAG, "navigating , no destory " + page);
                    continue;
                }

                if (page != toPage) {
                    mFragmentContainer.removeFragmentOfClass(getPageClass(page));
                    it.remove();
                    AILog.d(TAG, "removeFragment: " + page);
                }
            }
            showFragment(toPage, nodeFragmentBundle);
        }

        // While navigating, general actions bring back the navigating page and are not given to
        // MainManager. Otherwise Main is shown only when MainManager's onUIAction returns true.
        @Override
        public void onMainAction(UIAction action) {
            if (isNavigating()) {
                Page page = getNavigatingPage();
                AILog.d(TAG, "onMainAction(), show " + page);
                mViewNavigator.navigate(mCurrentPage, page, action);
            } else if (MainManager.getInstance().onUIAction(action)) {
                mViewNavigator.navigate(mCurrentPage, Page.Main, action);
            }
        }

        // Shows Setting as an overlay only when SettingManager's onUIAction returns true.
        @Override
        public void onSettingAction(UIAction action) {
            if (SettingManager.getInstance().onUIAction(action)) {
                mViewNavigator.navigate(mCurrentPage, Page.Setting, action);
            }
        }

        // Shows Prompt as an overlay only when PromptManager's onUIAction returns true; a prompt
        // already showing is replaced.
        @Override
        public void onPromptAction(UIAction action) {
            if (PromptManager.getInstance().onUIAction(action)) {
                mViewNavigator.navigate(mCurrentPage, Page.Prompt, action);
            }
        }

        // Error tips are suppressed entirely while navigating, so ErrTipManager never sees the
        // action then.
        @Override
        public void onErrorTipAction(UIAction action) {
            if (!isNavigating()) {
                if (ErrTipManager.getInstance().onUIAction(action)) {
                    mViewNavigator.navigate(mCurrentPage, Page.ErrorTip, action);
                }
            }
        }

        // playStatus is read before FmManager handles the action, so it reflects the state before
        // this action. VIEW_ACTION_INI always opens Fm. Other accepted FM actions open Fm when
        // music is not in the background. With music in the background they act only on the prompt
        // page, returning to a previous Main, Navi, Traffic or Fm page, or else going to Fm.
        @Override
        public void onFmAction(UIAction action) {
            boolean playStatus = FmStateMachine.getInstance().isMusicInBackground();
            if (FmManager.getInstance().isValidUIAction(action)) {
                if (FmManager.getInstance().onUIAction(action)) {
                    switch (action.getViewAction()) {
                        case VIEW_ACTION_INI:
                            mViewNavigator.navigate(mCurrentPage, Page.Fm, action);
                            break;
                        default:
                            if (UIAction.ViewType.VIEW_FM.equals(action.getViewType())) {
                                // music in background: leave the prompt page for the previous page or the FM page
                                if (playStatus) {
                                    AILog.d(TAG, "music playing, Current: " + mCurrentPage
                                            + ", Prev: " + mPrevPage + " , " + action.getViewAction());
                                    if (mCurrentPage == Page.Prompt) {
                                        if (mPrevPage == Page.Main || isNaviPage(
                                                mPrevPage) || mPrevPage == Page.Fm) {
                                            mViewNavigator.navigate(mCurrentPage, mPrevPage, action);
                                        } else{
                                            mViewNavigator.navigate(mCurrentPage, Page.Fm, action);
                                        }
                                    }
                                } else {
                                    AILog.d(TAG, "music not in background, action: "
                                            + action.getViewAction());
                                    mViewNavigator.navigate(mCurrentPage, Page.Fm, action);
                                }
                            }
                            break;
                    }
                }
            } else {
                // Rejected action: return to a previous Navi or Traffic page only while still
                // navigating. Otherwise tell SdsBrain the domain is Main's and show Main with no
                // action.
                AILog.e(TAG, "Incorrect FM order. Current: " + mCurrentPage
                        + " Prev: " + mPrevPage + " , " + action.getViewAction());
                if (isNaviPage(mPrevPage)) {
                    if (isNavigating()) {
                        mViewNavigator.navigate(mCurrentPage, mPrevPage, null);
                    }
                } else {
                    SdsBrain.getInstance().sendDomainChange(getDomain(Page.Main));
                    mViewNavigator.navigate(mCurrentPage, Page.Main, null);
                }
            }
        }

        // When navigating and not already on WeChat, it first switches to the navigating page, so
        // mCurrentPage is updated before WeChatManager runs. A false result from WeChatManager
        // opens the WeChat page. A true result with widget holders shows the WeChat widget over
        // the current page. Before that it moves to Main when not navigating, not already on Main
        // and the action is not the WeChat-page tip, unless Navi is in its end state.
        @Override
        public void onWeChatAction(UIAction action) {
            if (isNavigating() && mCurrentPage != Page.WeChat) {
                Page page = getNavigatingPage();
                AILog.d(TAG, "onWeChatAction(), show " + page);
                mViewNavigator.navigate(mCurrentPage, page, action);
            }
            boolean wcUIActionIgnore = WeChatManager.getInstance(activity).onUIAction(action);
            boolean widgetEnable = WeChatPresenter.getInstance().hasHolders();
            AILog.d(TAG, "onWeChatAction(), wcUIActionIgnore ? " + wcUIActionIgnore + " ,widget " +
                    "enable ? " + widgetEnable);
            if (!wcUIActionIgnore) {
                mViewNavigator.navigate(mCurrentPage, Page.WeChat, action);
            } else if (widgetEnable) {
                boolean isNaviEndState = (mCurrentPage == Page.Navi) &&
                        NaviManager.getInstance().isNaviEndState();
                if (isNaviEndState) {
                    AILog.w(TAG, "onWeChatAction(), isNaviEndState. do nothing", LogLevel.RELEASE);
                } else if (!isNavigating() && (mCurrentPage != Page.Main) && action != null &&
                        action.getViewAction() != UIAction.ViewAction.VIEW_ACTION_TIPS_WEIXINPAGE) {
                    Page destPage = Page.Main;
                    AILog.d(TAG, "onWeChatAction(), action:" + action + " ,curPage:" + mCurrentPage
                            + " ,destPage:" + destPage, LogLevel.RELEASE);
                    mViewNavigator.navigate(mCurrentPage, destPage, action);
                }
                // The indicator follows the page after any switch above: Main, Navi and Traffic
                // each get their own, and any other page passes null.
                PageConstants.PageIndicator pageIndicator = null;
                if (mCurrentPage == Page.Main) {
                    pageIndicator = PageConstants.PageIndicator.main_wechat;
                } else if (mCurrentPage == Page.Navi) {
                    pageIndicator = PageConstants.PageIndicator.navi_wechat;
                } else if (mCurrentPage == Page.Traffic) {
                    pageIndicator = PageConstants.PageIndicator.traff_wechat;
                }
                WeChatPresenter.getInstance().show(getContext(), pageIndicator);
            }
        }

        // Like onWeChatAction, it first switches to the navigating page. A false result from
        // CallManager ends handling. Otherwise the call widget is shown when it has holders, else
        // the Call page, which navigate swaps for the navigating page while navigating.
        @Override
        public void onCallAction(UIAction action) {
            if (isNavigating() && mCurrentPage != Page.Call) {
                Page page = getNavigatingPage();
                AILog.d(TAG, "onCallAction(), show " + page);
                mViewNavigator.navigate(mCurrentPage, page, action);
            }
            boolean gotoCuttentPage = CallManager.getInstance().onUIAction(action);
            boolean widgetEnable = CallPresenter.getInstance().hasHolders();
            AILog.d(TAG, "onCallAction(), gotoCuttentPage ? " + gotoCuttentPage + " , widget " +
                    "enable ? " + widgetEnable);
            if (!gotoCuttentPage) {
                return;
            }
            if (widgetEnable) {
                // Only Navi and Traffic have a call indicator; Main and every other page pass
                // null.
                PageConstants.PageIndicator pageIndicator = null;
                if (mCurrentPage == Page.Navi) {
                    pageIndicator = PageConstants.PageIndicator.navi_call;
                } else if (mCurrentPage == Page.Traffic) {
                    pageIndicator = PageConstants.PageIndicator.traff_call;
                }
                CallPresenter.getInstance().show(getContext(), pageIndicator);
            } else {
                mViewNavigator.navigate(mCurrentPage, Page.Call, action);
            }
        }

        @Override
        public void onNaviAction(UIAction action) {
            if (NaviManager.getInstance().onUIAction(action)) {
                mViewNavigator.navigate(mCurrentPage, Page.Navi, action);
            }
        }

        @Override
        public void onTrafficAction(UIAction action) {
            if (TrafficManager.getInstance().onUIAction(action)) {
                mViewNavigator.navigate(mCurrentPage, Page.Traffic, action);
            }
        }

        // Help is shown without consulting any manager.
        @Override
        public void onHelpAction(UIAction action) {
            mViewNavigator.navigate(mCurrentPage, Page.Help, action);
        }

        @Override
        public boolean currentIsNaviPage() {
            return isNaviPage(mCurrentPage);
        }

        // Back goes to mPrevPage, with two remaps: after a prompt it first sends the default
        // result and goes to Main, and Nearby goes to Navi. Example: after navigate(Main,
        // Setting), back calls navigate(Setting, Main, null).
        @Override
        public void onPageBack() {
            if (mPrevPage == Page.Prompt) {
                SdsSampleMessages.sendDefaultResult();
                mViewNavigator.navigate(mCurrentPage, Page.Main, null);
            } else if (mPrevPage == Page.Nearby) {
                mViewNavigator.navigate(mCurrentPage, Page.Navi, null);
            } else {
                mViewNavigator.navigate(mCurrentPage, mPrevPage, null);
            }
        }
    };

    private boolean isAcceptKeycodeEvent() {
        return mKeycodeAcceptState == KeycodeEventAccept.Accept;
    }

    /**
     * Reopens the gate. Removing the callback also cancels a pending reopen when this is called
     * directly.
     */
    private void acceptKeycodeEvent() {
        mKeycodeAcceptState = KeycodeEventAccept.Accept;
        ScreenContainerView.this.removeCallbacks(mKeycodeEventRunable);
        AILog.d(TAG, "acceptKeycodeEvent");
    }

    /**
     * Closes the gate for REJECT_KEYCODE_TIME, first removing any pending reopen so the window
     * restarts rather than ending early. Example: a key at 0 ms is forwarded, one at 100 ms is
     * dropped and one at 350 ms is forwarded.
     */
    protected void tmpRejectKeycodeEvent() {
        mKeycodeAcceptState = KeycodeEventAccept.Reject;
        ScreenContainerView.this.removeCallbacks(mKeycodeEventRunable);
        ScreenContainerView.this.postDelayed(mKeycodeEventRunable, REJECT_KEYCODE_TIME);
        AILog.d(TAG, "tmpRejectKeycodeEvent");
    }

    /**
     * Forwards the key to the top fragment only when the gate is open, then closes the gate;
     * dropped keys do not extend the window.
     */
    private void appScreenViewKeyDown(int keyCode, KeyEvent event) {
        // key events arriving within REJECT_KEYCODE_TIME of a handled one are dropped
        boolean isAcceptKeycodeEvt = isAcceptKeycodeEvent();
        AILog.d(TAG, "onKeyDown keyCode:" + keyCode + " => page:" + mCurrentPage + " ," +
                        "isAcceptKeycodeEvent:" + isAcceptKeycodeEvt,
                LogLevel.RELEASE);
        if (isAcceptKeycodeEvt) {
            getActiveTopFragment().onKeyDown(keyCode, event);
            tmpRejectKeycodeEvent();
        }
    }

    /**
     * Set by the first up press and cleared either by a second press or by DoubleClickRunnable,
     * which is how the two cases are told apart.
     */
    private boolean hasFirstClickFlag = false;

    /**
     * Consumes left, right, up, down, enter and back by returning true. Down is swallowed without
     * forwarding, and other keys return false for default handling. Example for up: a press at 0
     * ms posts DoubleClickRunnable for 300 ms. A second press at 200 ms cancels it and forwards
     * the double-press code; with no second press, the runnable forwards a single up at 300 ms.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                result = true;
                appScreenViewKeyDown(keyCode, event);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                result = true;
                break;
            case KeyEvent.KEYCODE_DPAD_UP: {
                result = true;
                if (hasFirstClickFlag) {
                    hasFirstClickFlag = false;
                    mHandler.removeCallbacks(mDoubleClickRunnable);
                    // a double press of up is forwarded as key code 59
                    int toPageKeyCode = 59;
                    appScreenViewKeyDown(toPageKeyCode, event);
                } else {
                    hasFirstClickFlag = true;
                    mDoubleClickRunnable.setEvent(event);
                    mHandler.postDelayed(mDoubleClickRunnable, 300);
                }
                break;
            }
            case KeyEvent.KEYCODE_ENTER:
                result = true;
                appScreenViewKeyDown(keyCode, event);
                break;
            case KeyEvent.KEYCODE_BACK:
                result = true;
                appScreenViewKeyDown(keyCode, event);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Delivers a single up press once the double-press window passes without a second press,
     * reusing the first press's KeyEvent.
     */
    private class DoubleClickRunnable implements Runnable {
        private Object keyEvent;

        public void setEvent(Object event) {
            keyEvent = event;
        }

        @Override
        public void run() {
            hasFirstClickFlag = false;
            int toPageKeyCode = KeyEvent.KEYCODE_DPAD_UP;
            appScreenViewKeyDown(toPageKeyCode, (KeyEvent) keyEvent);
        }
    }

    /**
     * Forwards focus changes to the fragment on top of the container.
     */
    public void notifyViewFocus(boolean isScreenViewFocused) {
        getActiveTopFragment().notifyViewFocus(isScreenViewFocused);
    }

    /**
     * Dispatches by view type. Call, navi, FM, WeChat, common, setting, traffic and help actions
     * go to the navigator handlers, mic goes to the current page's manager, and back returns to
     * the previous page. Returns true for every listed type whether or not the page changed, and
     * false with an error log for any other.
     */
    @Override
    public boolean onUIAction(UIAction action) {
        UIAction.ViewType displayType = action.getViewType();
        switch (displayType) {
            case VIEW_CALLOUT:
            case VIEW_CALLIN:
            case VIEW_MISSCALL:
                onCallAction(action);
                break;
            case VIEW_NAVI:
                onNaviAction(action);
                break;
            case VIEW_FM:
                onFmAction(action);
                break;
            case VIEW_WECHAT:
                onWeChatAction(action);
                break;
            case VIEW_COMM:
                onMainAction(action);
                break;
            case VIEW_SETTING:
                onSettingAction(action);
                break;
            case VIEW_TRAFFIC:
                onTrafficAction(action);
                break;
            case VIEW_MIC:
                onMicAction(action);
                break;
            case VIEW_HELP:
                onHelpAction(action);
                break;
            case VIEW_BACK:
                onPageBack();
                break;

            default:
                AILog.e(TAG, "=================Invaild domain output in task_view!" +
                        "=================");
                return false;
        }

        return true;
    }

    private void onPageBack() {
        mViewNavigator.onPageBack();
    }

    private void onHelpAction(UIAction action) {
        mViewNavigator.onHelpAction(action);
    }

    private void onFmAction(UIAction action) {
        mViewNavigator.onFmAction(action);
    }

    private void onWeChatAction(UIAction action) {
        mViewNavigator.onWeChatAction(action);
    }

    private void onCallAction(UIAction action) {
        mViewNavigator.onCallAction(action);
    }

    private void onNaviAction(UIAction action) {
        mViewNavigator.onNaviAction(action);
    }

    private void onMainAction(UIAction action) {
        mViewNavigator.onMainAction(action);
    }

    private void onSettingAction(UIAction action) {
        mViewNavigator.onSettingAction(action);
    }

    private void onTrafficAction(UIAction action) {
        mViewNavigator.onTrafficAction(action);
    }

    /**
     * Gives a mic action to the manager of the page showing now, without navigating. Nearby shares
     * NaviManager with Navi, and Help or any other page without a case only logs an error.
     */
    private void onMicAction(UIAction action) {
        switch (mCurrentPage) {
            case Call:
                CallManager.getInstance().onUIAction(action);
                break;
            case WeChat:
                WeChatManager.getInstance(activity).onUIAction(action);
                break;
            case Prompt:
                PromptManager.getInstance().onUIAction(action);
                break;
            case ErrorTip:
                ErrTipManager.getInstance().onUIAction(action);
                break;
            case Nearby:
            case Navi:
                NaviManager.getInstance().onUIAction(action);
                break;
            case Main:
                MainManager.getInstance().onUIAction(action);
                break;
            case Setting:
                SettingManager.getInstance().onUIAction(action);
                break;
            case Fm:
                FmManager.getInstance().onUIAction(action);
                break;
            case Traffic:
                TrafficManager.getInstance().onUIAction(action);
                break;
            default:
                AILog.e(TAG, "ERROR MIC Action: invalid page (" + mCurrentPage + ")");
                break;
        }
    }

    /**
     * Pushes the page's fragment class with the bundle and records the page. A page already in the
     * map has its entry overwritten, so it is listed once even if pushed again.
     */
    private void showFragment(Page page, NodeFragmentBundle nodeFragmentBundle) {
        Class<? extends NodeFragment> pageClass = getPageClass(page);
        mFragmentContainer.pushFragment(pageClass, nodeFragmentBundle);
        mScreenFragmentLists.put(page, pageClass);
        AILog.d(TAG, "showFragment: " + page);
    }

    /**
     * Removes the page's fragment and map entry; because pages are map keys, at most one entry
     * matches.
     */
    private void removeFragment(Page page) {
        Iterator<Map.Entry<Page, Class<? extends NodeFragment>>> it = mScreenFragmentLists.entrySet
                ().iterator();
        while (it.hasNext()) {
            Map.Entry<Page, Class<? extends NodeFragment>> entry = it.next();
            Page fromPage = entry.getKey();
            if (fromPage == page) {
                mFragmentContainer.removeFragmentOfClass(getPageClass(fromPage));
                it.remove();
                AILog.d(TAG, "removeFragment: " + fromPage);
            }
        }
    }

    /**
     * Treats the container's last fragment as the one on screen, for keys and focus.
     */
    private NodeFragment getActiveTopFragment() {
        return mFragmentContainer.getLastFragment();
    }

    /**
     * Maps a page to the view type name sent to SdsBrain. Help and any page without a case fall
     * back to the common type, and Call uses the outgoing-call type.
     */
    private String getDomain(Page page) {
        String domain = "";
        switch (page) {
            case Call:
                domain = UIAction.ViewType.VIEW_CALLOUT.getName();
                break;
            case WeChat:
                domain = UIAction.ViewType.VIEW_WECHAT.getName();
                break;
            case Navi:
                domain = UIAction.ViewType.VIEW_NAVI.getName();
                break;
            case Main:
                domain = UIAction.ViewType.VIEW_COMM.getName();
                break;
            case Setting:
                domain = UIAction.ViewType.VIEW_SETTING.getName();
                break;
            case Fm:
                domain = UIAction.ViewType.VIEW_FM.getName();
                break;
            case Traffic:
                domain = UIAction.ViewType.VIEW_TRAFFIC.getName();
                break;
            case Help:
                domain = UIAction.ViewType.VIEW_COMM.getName();
                break;
            default:
                domain = UIAction.ViewType.VIEW_COMM.getName();
                break;
        }
        return domain;
    }

    /**
     * Fragment class for each page; a page without a case logs an error and yields null.
     */
    private Class<? extends NodeFragment> getPageClass(Page page) {
        Class<? extends NodeFragment> fragmentClass = null;
        switch (page) {
            case Call:
                fragmentClass = CallScreenFragment.class;
                break;
            case Prompt:
                fragmentClass = PromptScreenFragment.class;
                break;
            case ErrorTip:
                fragmentClass = ErrTipScreenFragment.class;
                break;
            case Navi:
                fragmentClass = NaviScreenFragment.class;
                break;
            case Main:
                fragmentClass = MainScreenFragment.class;
                break;
            case Setting:
                fragmentClass = SetScreenFragment.class;
                break;
            case Fm:
                fragmentClass = FmScreenFragment.class;
                break;
            case Traffic:
                fragmentClass = TrafficScreenFragment.class;
                break;
            case Help:
                fragmentClass = HelpScreenFragment.class;
                break;
            default:
                AILog.e(TAG, "ERROR getPageClass: invalid page (" + page + ")");
                break;
        }
        return fragmentClass;
    }

    /**
     * Unregisters widgets, tears down each manager and forgets the pushed pages. It passes the
     * activity stored by init to WeChatManager, so init must have run first.
     */
    public void destroy() {
        if (mWidgetManager != null) {
            mWidgetManager.unregisterAll();
            mWidgetManager = null;
        }
        WeChatManager.getInstance(activity).destroy();
        MainManager.getInstance().destroy();
        CallManager.getInstance().destroy();
        NaviManager.getInstance().destroy();
        FmManager.getInstance().destroy();
        PromptManager.getInstance().destroy();
        ErrTipManager.getInstance().destroy();
        TrafficManager.getInstance().destroy();
        SettingManager.getInstance().destroy();
        AILog.d(TAG, "destroy");
        mScreenFragmentLists.clear();
    }

    /**
     * Returns the value last set by navigate. It can be Nearby, which only labels a shown Navi
     * fragment.
     */
    public Page getCurrentPage() {
        return mCurrentPage;
    }
}
