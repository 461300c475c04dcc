/*
 * Shows the navigation help prompt in one of two forms, chosen by showNaviPromptLayout. While
 * navigating, the full prompt is hidden and a compact bar is filled with newly created buttons:
 * navigation sub-commands on the top row and, when music plays in the background, music
 * sub-commands on the bottom row. Otherwise, the full prompt shows one block of the navi item's
 * sub-commands in the left column, picked from the action in the extra JSON, with other items in
 * the center and right columns. Button clicks and doCommand() both end in doViewCommand, which
 * matches button text against fixed labels and calls SdsSampleMessages.
 */
package com.dorbevan.carrobot.ui.screen.prompt;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.MapEnv;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.ui.fm.FmStateMachine;
import com.dorbevan.carrobot.ui.micphone.RecorderTipView;
import com.dorbevan.jetcast.CastManager;
import com.dorbevan.util.PrefHelper;
import com.dorbevan.util.TagInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class NaviPrompt extends BasePrompt{

    public NaviPrompt(Context context) {
        super(context);
    }

    /**
     * These hold the last arguments to showNaviPromptLayout, which refresh() replays.
     */
    private boolean navigating = false;
    private JSONObject mExtra = new JSONObject();

    /**
     * Action names compared with the actionPre value of the extra to choose which sub-row block to
     * show.
     */
    private static final String NAVI_INI = UIAction.ViewAction.VIEW_ACTION_INI.getName();
    private static final String NAVI_ROUTE = UIAction.ViewAction.VIEW_ACTION_COUNTDOWN.getName();
    private static final String NAVI_SEL = UIAction.ViewAction.VIEW_ACTION_SEL.getName();
    private static final String NAVI_NEARBY_PARK = UIAction.ViewAction.VIEW_ACTION_NAVI_NEARBY_PARK.getName();

    public void showNaviPromptLayout(boolean navigating, JSONObject extra){
        this.navigating = navigating;
        this.mExtra = extra;
        commonPromptView.reset();
        boolean isInBackground = FmStateMachine.getInstance().isMusicInBackground();

        String actionTag = null;
        String actionPre = null;
        // optString returns an empty string for a missing key, so a non-null extra gives non-null
        // tags. A null extra leaves both null, and none of the equals checks below match null.
        if(extra != null){
            actionTag = extra.optString("actionPre");
            actionPre = extra.optString("extraPre");
        }

        View barView = commonPromptView.mScreenView.findViewById(R.id.navigation_prompt_bar_view);
        if(navigating){
            commonPromptView.mRootView.setVisibility(View.GONE);
            barView.setVisibility(View.VISIBLE);
            View splitLineTv = commonPromptView.mScreenView.findViewById(R.id.screen_prompt_traffic);
            splitLineTv.setOnClickListener(itemOnClickListener);
            RecorderTipView recorderTipView = (RecorderTipView)barView.findViewById(R.id.micView);
            recorderTipView.setTtsVisible(false);
            // While navigating, the bar's recorder view becomes the prompt's active recorder tip.
            commonPromptView.mCommRecordTipView = recorderTipView;
            ViewGroup itemTop = (ViewGroup) barView.findViewById(R.id.itemTop);
            ViewGroup itemBottom = (ViewGroup) barView.findViewById(R.id.itemBottom);
            // Both rows are emptied first because buttons are created anew on every call.
            itemTop.removeAllViews();
            itemBottom.removeAllViews();


            // Nearby-park prompts use sub-row 2 of the navi item; all other navigating prompts use
            // sub-row 4.
            int fromIndex = NAVI_NEARBY_PARK.equals(actionTag) ? 2 : 4;

            // Ten focus slots when music buttons are added (navigation from 0, music from 5), five
            // otherwise.
            if (isInBackground) {
                initFocusList(10);
            } else {
                initFocusList(5);
            }

            boolean isMapModeShow = PrefHelper.isNaviMapMode(LauncherApplication.getAppContext());

            boolean isMapModeWhole = PrefHelper.isNaviMapWholeMode(LauncherApplication.getAppContext());
            for (int i = 0; i < commonPromptView.mHelpDataLists.size(); i++) {
                TagInfo data = commonPromptView.mHelpDataLists.get(i);
                String itemTag = data.getTag();
                if ("navi".equals(itemTag)) {
                    ArrayList<TagInfo.SubBean> key = data.getSubRaw(fromIndex);
                    for (int k = 0; k < key.size(); k++) {
                        TagInfo.SubBean bean = key.get(k);

                        // Caps the top row at five buttons: the check runs before adding, so a
                        // sixth is never created.
                        if (itemTop.getChildCount() > 4) {
                            break;
                        }
                        // the traffic toggle is only offered in map mode outside the whole-map view
                        if (!(isMapModeShow && !isMapModeWhole) && "traffic".equals(bean.getPayload()) ) {
                            continue;
                        }
                        // Traffic gets a label that depends on its current state; other payloads
                        // fall back to the bean's own text.
                        String text = changeNaviString(context, bean.getPayload());
                        if(TextUtils.isEmpty(text)) {
                            text = bean.getText();
                        }
                        // True when four buttons are already present or this is the last bean, so
                        // the loop ends right after adding it. For example, with seven beans and
                        // none skipped, k=4 adds the fifth button and stops.
                        boolean bLast = itemTop.getChildCount() != 4 && k != key.size() - 1 ? false : true;
                        TextView btn = commonPromptView.createTipBarPromptTextView(context, text);
                        // Each button is paired with a split-line text view in a horizontal
                        // layout; removeLastSplitLineText trims the trailing separators
                        // afterwards.
                        TextView line = commonPromptView.createTipBarPromptTextView(context, commonPromptView.SPLIT_LINE);
                        btn.setOnClickListener(itemOnClickListener);
                        LinearLayout layout = new LinearLayout(context);
                        layout.setOrientation(LinearLayout.HORIZONTAL);
                        layout.addView(btn);
                        layout.addView(line);
                        itemTop.addView(layout);
                        // The focus slot is the bean index k, so slots follow source order rather
                        // than the on-screen position.
                        setFocusView(k, btn, btn.getText().toString());
                        if (bLast) {
                            break;
                        }
                    }
                }

                // Music buttons come from the music item's first sub-row and are capped at four,
                // using the same last-button rule with three prior children. Their focus slots
                // start at 5.
                if (isInBackground && "music".equals(itemTag)) {
                    ArrayList<TagInfo.SubBean> key = data.getSubRaw(0);
                    for (int k = 0; k < key.size(); k++) {
                        TagInfo.SubBean bean = key.get(k);
                        String text = MusicPrompt.changeMusicString(context, bean.getPayload());
                        if(TextUtils.isEmpty(text)) {
                            text = bean.getText();
                        }
                        if (itemBottom.getChildCount() > 3) {
                            break;
                        }
                        boolean bLast = itemBottom.getChildCount() != 3 && k != key.size() - 1 ? false : true;
                        TextView btn = commonPromptView.createTipBarPromptTextView(context, text);
                        TextView line = commonPromptView.createTipBarPromptTextView(context, commonPromptView.SPLIT_LINE);
                        btn.setOnClickListener(itemOnClickListener);
                        LinearLayout layout = new LinearLayout(context);
                        layout.setOrientation(LinearLayout.HORIZONTAL);
                        layout.addView(btn);
                        layout.addView(line);
                        itemBottom.addView(layout);
                        setFocusView(k + 5, btn, btn.getText().toString());

                        if (bLast) {
                            break;
                        }
                    }
                }
            }
            // An empty bottom row is hidden so the bar collapses to one row.
            if(itemBottom.getChildCount() <= 0){
                itemBottom.setVisibility(View.GONE);
            } else {
                itemBottom.setVisibility(View.VISIBLE);
            }

            commonPromptView.removeLastSplitLineText(itemTop, itemBottom);

        }else{
            commonPromptView.mRootView.setVisibility(View.VISIBLE);
            if (barView != null) {
                barView.setVisibility(View.GONE);
            }
            // Block choice outside navigation: countdown gives 1, selection 3, and initial gives 0
            // with an empty extraPre or 2 with one. Anything else, including a null extra, gives
            // 2.
            int fromIndex = 0;

            if (NAVI_ROUTE.equals(actionTag)) {
                fromIndex = 1;
            } else if(NAVI_SEL.equals(actionTag)) {
                fromIndex = 3;
            } else if (NAVI_INI.equals(actionTag)) {
                if (TextUtils.isEmpty(actionPre))
                    fromIndex = 0;
                else
                    fromIndex = 2;
            } else {
                fromIndex = 2;
            }

            for(int i = 0; i < commonPromptView.mHelpListViews.size(); i++) {
                View helpItem = commonPromptView.mHelpListViews.get(i);
                TagInfo data = commonPromptView.mHelpDataLists.get(i);

                String itemTag = data.getTag();

                ViewGroup headContainer = (ViewGroup)helpItem.findViewById(R.id.headContentContainer);
                TextView summaryTV = (TextView) headContainer.findViewById(R.id.summary);
                ViewGroup subContainer = (ViewGroup) helpItem.findViewById(R.id.subContentContainer);
                summaryTV.setVisibility(View.GONE);
                subContainer.setVisibility(View.GONE);

                // Only the navi item shows sub-commands. Block 0 goes through showIniPrompt, which
                // also hides entries whose saved data is missing.
                if("navi".equals(itemTag)) {
                    if (fromIndex == 0) {
                        showIniPrompt(fromIndex, data,  subContainer);
                    } else {
                        showRoutePrompt(fromIndex, data,  subContainer);
                    }
                    subContainer.setVisibility(View.VISIBLE);
                    commonPromptView.fillLeftItem(helpItem);
                } else {
                    // Other items alternate between center and right by index parity; this form
                    // registers no focus views.
                    if(i % 2 == 0){
                        headContainer.setVisibility(View.VISIBLE);
                        commonPromptView.fillCenterItem(helpItem);
                    }else {
                        headContainer.setVisibility(View.VISIBLE);
                        commonPromptView.fillRightItem(helpItem);
                    }
                }
            }
        }
        // Applies focus at the stored index in both forms.
        setFocus(focusIndex);
    }

    /**
     * Treats the sub container's children as all sub-rows laid out in order, so the chosen block
     * starts after the preceding rows' sizes. For example, with row sizes 3, 2, 4 and fromIndex 2,
     * head is 5, children 5–8 are shown and the rest hidden. An out-of-range fromIndex returns
     * without touching visibility.
     */
    private void showIniPrompt(int fromIndex, TagInfo data,  ViewGroup subContainer) {
        if (fromIndex > data.getSubRawCount() -1) {
            return;
        }
        int head = 0;
        for(int j = 0; j < fromIndex; j++){
            ArrayList<TagInfo.SubBean> head_data = data.getSubRaw(j);
            head += head_data.size();
        }

        ArrayList<TagInfo.SubBean> data_temp = data.getSubRaw(fromIndex);
        int length = data_temp.size();

        for(int k = 0; k < subContainer.getChildCount(); k++){
            View textView = subContainer.getChildAt(k);
            if(k < head){
                textView.setVisibility(View.GONE);
            }else{
                if (k - head < length) {
                    // Within the block, continue shows only when an unfinished navigation is
                    // saved, and changeaddr only when a home address is saved.
                    if("continue".equals(data_temp.get(k - head).getPayload())){
                        if(PrefHelper.getLatestNoFinishNaviInfo(LauncherApplication.getInstance())==null){
                            textView.setVisibility(View.GONE);
                        }else{
                            textView.setVisibility(View.VISIBLE);
                        }

                    }else if("changeaddr".equals(data_temp.get(k - head).getPayload())){
                        if(PrefHelper.getHomeAddress(LauncherApplication.getInstance())==null){
                            textView.setVisibility(View.GONE);
                        }else{
                            textView.setVisibility(View.VISIBLE);
                        }
                    }else{
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Same offset and visibility logic as showIniPrompt, without the saved-data checks.
     */
    private void showRoutePrompt(int fromIndex, TagInfo data,  ViewGroup subContainer) {
        if (fromIndex > data.getSubRawCount() -1) {
            return;
        }
        int head = 0;
        for(int j = 0; j < fromIndex; j++){
            ArrayList<TagInfo.SubBean> head_data = data.getSubRaw(j);
            head += head_data.size();
        }

        ArrayList<TagInfo.SubBean> data_temp = data.getSubRaw(fromIndex);
        int length = data_temp.size();

        for(int k = 0; k < subContainer.getChildCount(); k++){
            View textView = subContainer.getChildAt(k);
            if(k < head){
                textView.setVisibility(View.GONE);
            }else{
                if (k - head < length) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Same visibility logic as showRoutePrompt, preceded by MapEnv.init with the application
     * context.
     */
    private void enableNaviShowWholeMap(int fromIndex, TagInfo data,  ViewGroup subContainer) {
        if (fromIndex > data.getSubRawCount() -1) {
            return;
        }
        int head = 0;
        for(int j = 0; j < fromIndex; j++){
            ArrayList<TagInfo.SubBean> head_data = data.getSubRaw(j);
            head += head_data.size();
        }

        ArrayList<TagInfo.SubBean> data_temp = data.getSubRaw(fromIndex);
        int length = data_temp.size();

        MapEnv.init(LauncherApplication.getAppContext());
        for(int k = 0; k < subContainer.getChildCount(); k++){
            View textView = subContainer.getChildAt(k);
            if(k < head){
                textView.setVisibility(View.GONE);
            }else{
                if (k - head < length) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns the first of two fixed labels when traffic display is enabled and the second
     * otherwise, or null for any other key so callers use the bean's text.
     */
    public static String changeNaviString(Context context, String key){
        String value = null;
        if("traffic".equals(key)){
            boolean mapTrafficEnable = PrefHelper.isNaviTrafficShow(context);
            value = mapTrafficEnable ? "关闭路况" : "打开路况";
        }
        return value;
    }

    View.OnClickListener itemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Button text views run their command; any other clicked view goes back and unmutes
            // cast audio.
            if (v instanceof TextView) {
                doViewCommand(v);
            } else {
                SdsSampleMessages.goBack();
                CastManager.getInstance(v.getContext()).setMuted(false);
            }
        }
    };

    private void doViewCommand(View v) {
        String s = ((TextView) v).getText().toString();
        // Separator text is stripped so a label still matches if a split line was added to it.
        s = s.replaceAll(commonPromptView.SPLIT_LINE, "");
        // Cast audio is unmuted before every command; only the overview command mutes it again
        // afterwards.
        CastManager.getInstance(v.getContext()).setMuted(false);
        // Labels are compared exactly and without quotes, unlike MusicPrompt's table, and unknown
        // text does nothing.
        if (s.compareTo("全览图") == 0) {
            SdsSampleMessages.showOverview();
            CastManager.getInstance(v.getContext()).setMuted(true);
        } else if (s.compareTo("更换目的地") == 0) {
            SdsSampleMessages.changeDestination();
        } else if (s.compareTo("退出导航") == 0) {
            SdsSampleMessages.exitNavigation();
        } else if (s.compareTo("切换路线") == 0) {
            SdsSampleMessages.switchRoute();
        } else if (s.compareTo("打开路况") == 0) {
            SdsSampleMessages.openTrafficInfo();
        } else if (s.compareTo("关闭路况") == 0) {
            SdsSampleMessages.closeTrafficInfo();
        } else if (s.compareTo("下一首") == 0) {
            SdsSampleMessages.playNextSong();
        } else if (s.compareTo("播放新闻频道") == 0) {
            SdsSampleMessages.playNewsChannel();
        } else if (s.compareTo("暂停") == 0) {
            SdsSampleMessages.pauseAudio();
        } else if (s.compareTo("继续") == 0) {
            SdsSampleMessages.resumeAudio();
        } else if(s.compareTo("播放音乐频道") == 0){
            SdsSampleMessages.playMusicChannel();
        } else if(s.compareTo("关闭电台") == 0){
            SdsSampleMessages.exitMusic();
        }
    }

    @Override
    public void doCommand() {
        FocusBean bean = focusList.get(focusIndex);
        // Acts only when a view is registered at the focused slot; that view's current text, not a
        // stored command, decides the action.
        if(bean.getView() != null){
            doViewCommand(bean.getView());
        }
    }

    @Override
    public void refresh(boolean haveFocus) {
        // Rebuilds with the last navigating flag and extra.
        super.refresh(haveFocus);
        showNaviPromptLayout(navigating, mExtra);
    }
}
