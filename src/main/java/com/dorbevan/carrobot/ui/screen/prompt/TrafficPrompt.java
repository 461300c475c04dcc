/*
 * Shows the traffic help in one of two modes chosen by a navigation flag. When navigating, the
 * main root is hidden and a navigation bar is filled. Its top row holds up to four map commands,
 * and its bottom row holds up to four music commands while music plays in the background.
 * Otherwise the shared column layout is filled, and the left traffic entry shows one sub row
 * picked by TrafficManager's state. Direction and zoom labels are read from preferences, and a
 * preference listener rebuilds the layout when the zoom key changes. Clicks and doCommand both go
 * through doViewCommand, which maps a label's text to an SdsSampleMessages call.
 */
package com.dorbevan.carrobot.ui.screen.prompt;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.ui.fm.FmStateMachine;
import com.dorbevan.carrobot.ui.micphone.RecorderTipView;
import com.dorbevan.carrobot.ui.screen.manager.TrafficManager;
import com.dorbevan.jetcast.CastManager;
import com.dorbevan.util.PrefHelper;
import com.dorbevan.util.TagInfo;

import java.util.ArrayList;

public class TrafficPrompt extends BasePrompt implements SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Remembered so that refresh and preference changes rebuild in the same mode as the last
     * explicit call.
     */
    private boolean mIsNavigating;


    public TrafficPrompt(Context context) {
        super(context);
        // The listener is registered at construction and stays registered until destroy is called.
        registerSharedPref();
    }

    View.OnClickListener itemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Bar texts run their own label as a command; any other clicked view makes the prompt
            // go back.
            if (v instanceof TextView) {
                doViewCommand(v);
            } else {
                SdsSampleMessages.goBack();
            }
        }
    };


    public void showTrafficPromptLayout(boolean isNavigating) {

        this.mIsNavigating = isNavigating;

        commonPromptView.reset();
        View naviView = commonPromptView.mScreenView.findViewById(R.id.navigation_prompt_bar_view);
        if (isNavigating) {
            commonPromptView.mRootView.setVisibility(View.GONE);
            naviView.setVisibility(View.VISIBLE);
            // This view shares the bar listener: if it is not a TextView, clicking it goes back.
            commonPromptView.mScreenView.findViewById(R.id.screen_prompt_traffic).setOnClickListener(itemOnClickListener);
            RecorderTipView recorderTipView = (RecorderTipView) naviView.findViewById(R.id.micView);
            recorderTipView.setTtsVisible(false);
            // The common record tip is pointed at the navigation bar's mic view while navigating.
            commonPromptView.mCommRecordTipView = recorderTipView;

            ViewGroup itemTop = (ViewGroup) naviView.findViewById(R.id.itemTop);
            ViewGroup itemBottom = (ViewGroup) naviView.findViewById(R.id.itemBottom);
            // Both rows are emptied on every rebuild, so repeated calls do not stack items.
            itemTop.removeAllViews();
            itemBottom.removeAllViews();


            //是否在后台播放
            boolean isBg = FmStateMachine.getInstance().isMusicInBackground();
            //如果在后台播放,导航上显示的数据=9
            if (isBg) {
                //在导航状态指令还是9
                initFocusList(9);
            }else {
                // Without background music only the four map slots are needed. With it, nine slots
                // allow music items at slots 5 to 8.
                initFocusList(4);
            }


            for (int i = 0; i < commonPromptView.mHelpDataLists.size(); i++) {
                TagInfo tagData = commonPromptView.mHelpDataLists.get(i);
                String tag = tagData.getTag();



                //初始化"traffic"类型数据
                //地图方向与缩放
                if ("traffic".equals(tag)) {
                    ArrayList<TagInfo.SubBean> subRaw = tagData.getSubRaw(0);
                    for (int subItemIndex = 0; subItemIndex < subRaw.size(); subItemIndex++) {
                        TagInfo.SubBean subBean = subRaw.get(subItemIndex);
                        // The restore entry is skipped when zoom is already 15. Labels from
                        // changeTrafficString replace the raw text unless they are null or empty.
                        if (enableMapRestore(context, subBean.getPayload())) {
                            String txt = changeTrafficString(context, subBean.getPayload());
                            String text = TextUtils.isEmpty(txt) ? subBean.getText() : txt;
                            // At most four items per row. isLast is set on the fourth child or on
                            // the last sub item, and the loop then stops. With six enabled items,
                            // children 0 to 3 are added and the loop breaks after the fourth. The
                            // focus slot is subItemIndex, not the child count.
                            if (itemTop.getChildCount() < 4) {
                                TextView tv;
                                boolean isLast = false;

                                if (itemTop.getChildCount() == 3 || subItemIndex == subRaw.size() - 1) {
                                    isLast = true;
                                }
                                tv = commonPromptView.createTipBarPromptTextView(context, text);
                                // Each text is paired with a split-line text in a horizontal
                                // LinearLayout. The trailing separators are trimmed later by
                                // removeLastSplitLineText.
                                TextView scrTv = commonPromptView.createTipBarPromptTextView(context, commonPromptView.SPLIT_LINE);
                                tv.setOnClickListener(itemOnClickListener);
                                LinearLayout ll = new LinearLayout(context);
                                ll.setOrientation(LinearLayout.HORIZONTAL);
                                ll.addView(tv);
                                ll.addView(scrTv);
                                itemTop.addView(ll);

                                setFocusView(subItemIndex, tv, tv.getText().toString());
                                if (isLast) break;

                            }
                        }
                    }
                }


                //在导航状态,"music"类型指令
                if (isBg && "music".equals(tag)) {
                    ArrayList<TagInfo.SubBean> subRaw = tagData.getSubRaw(0);
                    for (int subItemIndex = 0; subItemIndex < subRaw.size(); subItemIndex++) {
                        TagInfo.SubBean subBean = subRaw.get(subItemIndex);
                        String txt = MusicPrompt.changeMusicString(context, subBean.getPayload());
                        String text = TextUtils.isEmpty(txt) ? subBean.getText() : txt;
                        if (itemBottom.getChildCount() < 4) {
                            TextView tv;
                            boolean isLast = false;

                            if (itemBottom.getChildCount() == 3 || subItemIndex == subRaw.size() - 1) {
                                isLast = true;
                            }
                            tv = commonPromptView.createTipBarPromptTextView(context, text);
                            TextView scrTv = commonPromptView.createTipBarPromptTextView(context, commonPromptView.SPLIT_LINE);
                            tv.setOnClickListener(itemOnClickListener);
                            LinearLayout ll = new LinearLayout(context);
                            ll.setOrientation(LinearLayout.HORIZONTAL);
                            ll.addView(tv);
                            ll.addView(scrTv);
                            itemBottom.addView(ll);

                            // Music items take slots 5 and up: sub item 0 gets slot 5, and sub
                            // item 3 gets slot 8.
                            setFocusView(subItemIndex+5, tv, tv.getText().toString());
                            if (isLast) break;

                        }
                    }
                }
            }
            commonPromptView.removeLastSplitLineText(itemTop, itemBottom);
        } else {
            commonPromptView.mRootView.setVisibility(View.VISIBLE);
            if (naviView != null){
                naviView.setVisibility(View.GONE);
            }
            // The SEL state shows sub row 1; every other state shows sub row 2.
            int subIndex = TrafficManager.getInstance().getTrafficState() == TrafficManager.TrafficState.SEL ? 1 : 2;
            int size = commonPromptView.mHelpListViews.size();
            for (int index = 0; index < size; index++) {
                View mHelpListView = commonPromptView.mHelpListViews.get(index);
                TagInfo tagData = commonPromptView.mHelpDataLists.get(index);

                String tag = tagData.getTag();
                ViewGroup headContentContainer = (ViewGroup) mHelpListView.findViewById(R.id.headContentContainer);
                TextView summary = (TextView) headContentContainer.findViewById(R.id.summary);
                ViewGroup subContentContainer = (ViewGroup) mHelpListView.findViewById(R.id.subContentContainer);
                summary.setVisibility(View.GONE);
                subContentContainer.setVisibility(View.GONE);
                if ("traffic".equals(tag)) {

                    showIndexPrompt(subIndex, tagData, subContentContainer);
                    commonPromptView.fillLeftItem(mHelpListView);

                    subContentContainer.setVisibility(View.VISIBLE);

                } else {
                    if (index % 2 == 0) {
                        headContentContainer.setVisibility(View.VISIBLE);
                        commonPromptView.fillCenterItem(mHelpListView);
                    } else {
                        headContentContainer.setVisibility(View.VISIBLE);
                        commonPromptView.fillRightItem(mHelpListView);
                    }
                }
            }
            commonPromptView.adjustLeftRightItemHeight();
        }

        setFocus(focusIndex);
    }

    @Override
    public void destroy() {
        unregisterSharedPref();
    }

    //地图方向与缩放级别的提示文字
    public static String changeTrafficString(Context context, String str) {
        String title = null;
        if ("direction".equals(str)) {
            boolean isUp = PrefHelper.isTrafficDirection(context);
            title = isUp ? "北朝上" : "车头朝上";
        } else if ("maplevelscale".equals(str)) {
            float zoom = PrefHelper.getTrafficMapZoom(context);
            if (zoom > 10 && zoom < 19) {
                title = "放大地图";
            } else if (zoom == 19.0f) {
                title = "缩小地图";
            } else if (zoom == 10.0f) {
                title = "放大地图";
            }
        }
        return title;
    }

    //导航状态下,不显示 "恢复默认比例" ,默认比例在这里时zoom=15
    public static boolean enableMapRestore(Context context, String str) {
        // True for every payload except "maplevelrestore", which is true only when the stored zoom
        // is not exactly 15.
        return !"maplevelrestore".equals(str) || PrefHelper.getTrafficMapZoom(context) != 15.0f;
    }

    /**
     * The children hold every sub row end to end, and only row index is shown. Example: with row
     * sizes 3, 4 and 2 and index 2, showStart is 7 and showLength is 2, so only children 7 and 8 are
     * visible. An index past the last row changes nothing.
     */
    private void showIndexPrompt(int index, TagInfo tagData, ViewGroup parent) {
        int lastRowIndex = tagData.getSubRawCount() - 1;
        if (index > lastRowIndex)
            return;

        int showStart = 0;
        int showLength;
        //遍历求 显示的范围
        for (int i = 0; i < index; i++) {
            showStart += tagData.getSubRaw(i).size();
        }
        showLength = tagData.getSubRaw(index).size();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View childView = parent.getChildAt(i);
            if (i < showStart) {
                childView.setVisibility(View.GONE);
            } else {
                if (i - showStart < showLength) {
                    childView.setVisibility(View.VISIBLE);
                } else {
                    childView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Only the zoom key triggers a rebuild; other keys are ignored.
        if ("TrafficMapZoom".equals(s)) {
            showTrafficPromptLayout(mIsNavigating);
        }
    }

    private void registerSharedPref() {
        PrefHelper.getHudPreferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    private void unregisterSharedPref() {
        PrefHelper.getHudPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
    }


    private void doViewCommand(View v) {
        // Separator characters are stripped before matching. Only exact text matches act, and an
        // unknown label does nothing.
        String command = ((TextView) v).getText().toString().replaceAll(commonPromptView.SPLIT_LINE, "");
        AILog.i("sds", "============== " + command);
        if (command.compareTo("退出路况") == 0) {
            SdsSampleMessages.onExitTrafficRecognized();
            // Cast output is unmuted after the exit message is sent.
            CastManager.getInstance(null).setMuted(false);
        } else if (command.compareTo("车头朝上") == 0) {
            SdsSampleMessages.setVehicleHeadingUp();
        } else if (command.compareTo("北朝上") == 0) {
            SdsSampleMessages.setNorthUp();
        } else if (command.compareTo("缩小地图") == 0) {
            SdsSampleMessages.zoomOutMap();
        } else if (command.compareTo("放大地图") == 0) {
            SdsSampleMessages.zoomInMap();
        } else if (command.compareTo("恢复默认比例") == 0) {
            SdsSampleMessages.restoreDefaultScale();
            // Focus is reset to slot 0 before the rebuild, because the chosen entry can disappear
            // once enableMapRestore hides it.
            focusIndex = 0;
            showTrafficPromptLayout(mIsNavigating);
        } else if (command.compareTo("下一首") == 0) {
            SdsSampleMessages.playNextSong();
        } else if (command.compareTo("播放新闻频道") == 0) {
            SdsSampleMessages.playNewsChannel();
        } else if (command.compareTo("暂停") == 0) {
            SdsSampleMessages.pauseAudio();
        } else if (command.compareTo("继续") == 0) {
            SdsSampleMessages.resumeAudio();
        } else if (command.compareTo("播放音乐频道") == 0) {
            SdsSampleMessages.playMusicChannel();
        } else if (command.compareTo("关闭电台") == 0) {
            SdsSampleMessages.exitMusic();
        } else if (command.compareTo("去天安门堵不堵") == 0) {
            SdsSampleMessages.queryTiananmenCongestion();
        }
    }


    @Override
    public void doCommand() {
        FocusBean focusBean = focusList.get(focusIndex);
        // A slot with no view is skipped. Otherwise doViewCommand casts the view to TextView.
        if (focusBean.getView() != null) {
            doViewCommand(focusBean.getView());
        }
    }

    @Override
    public void refresh(boolean haveFocus) {
        super.refresh(haveFocus);
        // Rebuilt in the remembered mode so that labels follow the latest preferences.
        showTrafficPromptLayout(mIsNavigating);
    }
}
