/*
 * Builds the settings help screen from the shared prompt view's help lists and routes touch and
 * focus commands to settings actions or to SdsBrain. The entry tagged "setting" goes into the left
 * column, and its sub texts show toggle labels chosen from SettingManager's current traffic and
 * edog state. Every other entry goes alternately into the centre or the right column. Each
 * clickable view is also registered as a focus slot, so doCommand on the focused slot takes the
 * same path as a click. Clicking a toggle label flips its text and sends the matching open or
 * close message.
 */
package com.dorbevan.carrobot.ui.screen.prompt;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.ui.screen.manager.SettingManager;
import com.dorbevan.util.TagInfo;

import java.util.ArrayList;

public class SettingPrompt extends BasePrompt {

    /**
     * Handles clicks on centre and right cards. The view's tag is cast to TagInfo, so a view
     * tagged with anything else throws ClassCastException, and an untagged view fails on getTitle.
     */
    View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TagInfo tagData = (TagInfo) v.getTag();
            String command = tagData.getTitle();
            SdsBrain.getInstance().handleHelpOrAsr(command);
        }
    };


    /**
     * Handles clicks on the left-column texts. The result of handleSettPrompt is ignored, so a
     * clicked label that matches no setting does nothing, unlike doCommand, which falls back to
     * SdsBrain.
     */
    View.OnClickListener subItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof TextView) {
                TextView textView = (TextView) v;
                String command = textView.getText().toString();
                handleSettPrompt(textView, command);
            }
        }
    };


    View.OnClickListener butReturnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SdsSampleMessages.goBackCommand();
        }
    };

    private ImageButton mButtonReturn;

    public SettingPrompt(Context context) {
        super(context);
    }

    /**
     * initFocusList(9) must run before the setFocusView calls fill the slots. The setting title
     * takes slot 0 and its sub texts take slots 1 and up. Centre cards take slot i/2+4, so i=0
     * gives 4 and i=2 gives 5. Right cards take slot i/3+7, so i=1 gives 7 and i=3 gives 8.
     */
    public void showSettingPromptLayout() {
        initFocusList(9);
        commonPromptView.reset();
        // 遍历填充数据
        int helpListViewSize = commonPromptView.mHelpListViews.size();
        for (int i = 0; i < helpListViewSize; i++) {
            View mHelpListView = commonPromptView.mHelpListViews.get(i);
            TagInfo tagData = commonPromptView.mHelpDataLists.get(i);
            String tag = tagData.getTag();
            ViewGroup headContentContainer = (ViewGroup) mHelpListView.findViewById(R.id.headContentContainer);
            TextView title = (TextView) headContentContainer.findViewById(R.id.title);
            TextView summary = (TextView) headContentContainer.findViewById(R.id.summary);
            ViewGroup subContentContainer = (ViewGroup) mHelpListView.findViewById(R.id.subContentContainer);
            // Summary and sub container start hidden for every card; only the "setting" branch
            // shows the sub container again.
            summary.setVisibility(View.GONE);
            subContentContainer.setVisibility(View.GONE);
            if ("setting".equals(tag)) {
                commonPromptView.fillLeftItem(mHelpListView);
                title.setOnClickListener(subItemClickListener);
                setFocusView(0, title, title.getText().toString());
                subContentContainer.setVisibility(View.VISIBLE);
                ArrayList<TagInfo.SubBean> subRaw;
                // The child position is subIndex within the current row, so every sub row writes
                // into children starting at position 0.
                for (int index = 0; index < tagData.getSubRawCount(); index++) {
                    subRaw = tagData.getSubRaw(index);
                    for (int subIndex = 0; subIndex < subRaw.size(); subIndex++) {
                        View mItemView = subContentContainer.getChildAt(subIndex);
                        TextView textView = (TextView) mItemView.findViewById(R.id.title);
                        // The label names the opposite of the current state. With traffic open it
                        // shows the "off" text, so a click sends the close action.
                        if ("traffic".equals(subRaw.get(subIndex).getPayload())) {
                            textView.setText(SettingManager.getInstance().isTrafficOpen() ? context.getResources().getText(R.string.road_content_off) : context.getResources().getText(R.string.road_content_on));
                        } else if ("edog".equals(subRaw.get(subIndex).getPayload())) {
                            textView.setText(SettingManager.getInstance().isEdogOpen() ? context.getResources().getText(R.string.watchdog_content_off) : context.getResources().getText(R.string.watchdog_content_on));
                        }
                        textView.setOnClickListener(subItemClickListener);
                        setFocusView(subIndex + 1, textView, textView.getText().toString());
                    }
                }
            } else {
                // Even positions go to the centre column and odd positions to the right column.
                if (i % 2 == 0) {
                    headContentContainer.setVisibility(View.VISIBLE);
                    commonPromptView.fillCenterItem(mHelpListView);
                    mHelpListView.setOnClickListener(mItemClickListener);
                    setFocusView(i / 2 + 4, mHelpListView, title.getText().toString());
                } else {
                    headContentContainer.setVisibility(View.VISIBLE);
                    commonPromptView.fillRightItem(mHelpListView);
                    mHelpListView.setOnClickListener(mItemClickListener);
                    setFocusView(i / 3 + 7, mHelpListView, title.getText().toString());
                }
            }
        }

        // Focus is applied only after every slot has been registered, so focusIndex can point at
        // any of them.
        setFocus(focusIndex);
        commonPromptView.adjustLeftRightItemHeight();
        //返回键监听
        mButtonReturn = (ImageButton) commonPromptView.mRootView.findViewById(R.id.return_button);
        mButtonReturn.setOnClickListener(butReturnOnClickListener);
    }

    /**
     * 设置提示处理
     *
     * @param settingVoiceView 被点击或选中的提示文字
     * @param tagTextInfo      提示文字内容
     * @return 是否已作为设置指令处理
     */
    private boolean handleSettPrompt(TextView settingVoiceView, String tagTextInfo) {
        // Labels are matched with their quote characters included. After a click, the label is
        // swapped to the opposite action, so the next click sends the reverse message. "设置" is
        // forwarded to SdsBrain. Any other text returns false so the caller can decide what to do.
        boolean isSetting = true;
        if (TextUtils.equals(tagTextInfo, "\"退出\"")) {
            SdsSampleMessages.onExitResultRecognized();
        } else if (TextUtils.equals(tagTextInfo, "\"打开路况\"")) {
            settingVoiceView.setText("\"关闭路况\"");
            SdsSampleMessages.onOpenTrafficRecognized();
        } else if (TextUtils.equals(tagTextInfo, "\"关闭路况\"")) {
            settingVoiceView.setText("\"打开路况\"");
            SdsSampleMessages.onCloseTrafficRecognized();
        } else if (TextUtils.equals(tagTextInfo, "\"打开电子狗\"")) {
            settingVoiceView.setText("\"关闭电子狗\"");
            SdsSampleMessages.onOpenElectronicDogRecognized();
        } else if (TextUtils.equals(tagTextInfo, "\"关闭电子狗\"")) {
            settingVoiceView.setText("\"打开电子狗\"");
            SdsSampleMessages.onCloseElectronicDogRecognized();
        } else if (TextUtils.equals(tagTextInfo, "设置")) {
            SdsBrain.getInstance().handleHelpOrAsr(tagTextInfo);
        } else {
            isSetting = false;
        }
        return isSetting;
    }


    @Override
    public void doCommand() {
        // The focused view must be a TextView. Commands that are not settings are passed on as
        // help or ASR input.
        FocusBean focusBean = focusList.get(focusIndex);
        TextView itemText = (TextView) focusBean.getView();
        String command = focusBean.getCommand();
        if (!handleSettPrompt(itemText, command)) {
            SdsBrain.getInstance().handleHelpOrAsr(focusBean.getCommand());
        }
    }

    @Override
    public void refresh(boolean haveFocus) {
        // The layout is rebuilt after the base refresh so that toggle labels match the latest
        // SettingManager state.
        super.refresh(haveFocus);
        showSettingPromptLayout();
    }
}
