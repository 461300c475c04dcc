/*
 * Lays out the music help prompt: the music item's sub-commands go in the left column, and the
 * other help items alternate between center and right. Each one is registered as a focus target.
 * Play/pause and channel labels are swapped at build time to match the player state through
 * changeMusicString, which NaviPrompt also uses. Sub-command clicks and doCommand() first try
 * handleMusicPrompt's fixed table, which calls SdsSampleMessages directly; doCommand sends
 * unmatched commands to SdsBrain. refresh() rebuilds with the last isCanSetting value.
 */
package com.dorbevan.carrobot.ui.screen.prompt;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.fm.FmPreferences;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.ui.fm.FmStateMachine;
import com.dorbevan.util.FocusHelper;
import com.dorbevan.util.TagInfo;

import java.util.ArrayList;

public class MusicPrompt extends BasePrompt {

    public MusicPrompt(Context context) {
        super(context);
    }

    private ImageButton mButtonReturn;

    /**
     * Remembered from the last showMusicPromptLayout call so refresh() can rebuild with the same
     * value; nothing else here reads it.
     */
    private boolean isCanSetting = false;

    View.OnClickListener subItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only TextView clicks are handled. The text must match handleMusicPrompt's table,
            // because the return value is ignored here and unmatched text has no fallback.
            if (v instanceof TextView) {
                String s = ((TextView) v).getText().toString();
                handleMusicPrompt(s);
            }
        }
    };
    /**
     * Head-item clicks send the title held in the item's TagInfo tag, not the text shown on
     * screen.
     */
    View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TagInfo tag = (TagInfo) v.getTag();
            String text = tag.getTitle();
            SdsBrain.getInstance().handleHelpOrAsr(text);
        }
    };

    public void showMusicPromptLayout(boolean isCanSetting) {
        this.isCanSetting = isCanSetting;
        commonPromptView.reset();
        // Eleven focus slots: 0 for the music title, 1 upward for its sub-commands, and 6 upward
        // for the other items, as computed below.
        initFocusList(11);
        int size = commonPromptView.mHelpListViews.size();
        for (int i = 0; i < size; i++) {
            View helpItem = commonPromptView.mHelpListViews.get(i);
            TagInfo data = commonPromptView.mHelpDataLists.get(i);
            String actionTag = data.getTag();
            ViewGroup headContainer = (ViewGroup)helpItem.findViewById(R.id.headContentContainer);
            TextView titleTV = (TextView) headContainer.findViewById(R.id.title);
            TextView summaryTV = (TextView) headContainer.findViewById(R.id.summary);
            ViewGroup subContainer = (ViewGroup) helpItem.findViewById(R.id.subContentContainer);
            // Summaries and sub-commands start hidden; only the music item shows its sub container
            // again.
            summaryTV.setVisibility(View.GONE);
            subContainer.setVisibility(View.GONE);
            if ("music".equals(actionTag)) {
                commonPromptView.fillLeftItem(helpItem);
                titleTV.setOnClickListener(subItemClickListener);
                setFocusView(0, titleTV, titleTV.getText().toString());
                // The k-th entry of each sub-row is written into the k-th child of the sub
                // container. With several rows, later rows reuse the same children and focus
                // slots.
                for (int j = 0; j < data.getSubRawCount(); j++) {
                    ArrayList<TagInfo.SubBean> key = data.getSubRaw(j);
                    for (int k = 0; k < key.size(); k++) {
                        TextView tv = (TextView) subContainer.getChildAt(k).findViewById(R.id.title);
                        // A null label, returned for any payload other than musicstate or
                        // musicchannel, keeps the text already in the layout.
                        String text = changeMusicString(context, key.get(k).getPayload());
                        if (!TextUtils.isEmpty(text)) {
                            tv.setText(text);
                        }
                        tv.setOnClickListener(subItemClickListener);
                        setFocusView(k + 1, tv, tv.getText().toString());
                    }
                }
                subContainer.setVisibility(View.VISIBLE);
            } else {
                // Non-music items are split by index parity. Even indices go center at slot 6 +
                // i/2, odd indices go right at slot 9 + i/4; for example i=2 gives slot 7, i=3
                // gives 9, i=5 gives 10.
                if (i % 2 == 0) {
                    headContainer.setVisibility(View.VISIBLE);
                    commonPromptView.fillCenterItem(helpItem);
                    helpItem.setOnClickListener(mItemClickListener);
                    setFocusView(6 + i/2, helpItem, titleTV.getText().toString());
                } else {
                    headContainer.setVisibility(View.VISIBLE);
                    commonPromptView.fillRightItem(helpItem);
                    helpItem.setOnClickListener(mItemClickListener);
                    setFocusView(9 + i/4 , helpItem, titleTV.getText().toString());
                }
            }
        }
        // Focus is drawn only when an input device is connected, unlike MainPrompt, which always
        // applies it.
        if (FocusHelper.isInputDeviceConnected()) {
            setFocus(focusIndex);
        }
        commonPromptView.adjustLeftRightItemHeight();
        mButtonReturn = (ImageButton) commonPromptView.mRootView.findViewById(R.id.return_button);
        mButtonReturn.setOnClickListener(butReturnOnClickListener);

    }

    View.OnClickListener butReturnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SdsSampleMessages.onBackRecognized();
        }
    };

    /**
     * Returns a label based on live state for the two toggle payloads, or null for any other key
     * so callers keep their default text. musicstate gives the continue string while the user has
     * paused and the pause string otherwise; musicchannel gives the news-channel string when the
     * channel is fm_music and the music-channel string otherwise.
     */
    public static String changeMusicString(Context context, String key){
        String value = null;

        if("musicstate".equals(key)){
            if(FmStateMachine.getInstance().isUserPause){
                value = context.getResources().getString(R.string.fm_continue);
            }else{
                value = context.getResources().getString(R.string.fm_pause);
            }
        }else if("musicchannel".equals(key)){
            String ch = FmPreferences.getChannel();
            if("fm_music".equals(ch)){
                value = context.getResources().getString(R.string.prompt_news_channel);
            }else{
                value = context.getResources().getString(R.string.prompt_music_channel);
            }
        }

        return value;
    }

    /**
     * Matches exact strings, and most entries include surrounding double-quote characters, so the
     * text must equal the literal with its quotes. Only the unquoted entry is forwarded to
     * SdsBrain. Returns false when nothing matches so doCommand can fall back.
     */
    private boolean handleMusicPrompt(String command){
        boolean haveHandle = true;
        if (TextUtils.equals(command, "\"下一首\"")) {
            SdsSampleMessages.playNextSong();
        } else if (TextUtils.equals(command, "\"新闻频道\"") || TextUtils.equals(command, "\"播放新闻频道\"")) {
            SdsSampleMessages.playNewsChannel();
        } else if (TextUtils.equals(command, "\"音乐频道\"") || TextUtils.equals(command, "\"播放音乐频道\"")) {
            SdsSampleMessages.playMusicChannel();
        } else if (TextUtils.equals(command, "\"暂停\"")) {
            SdsSampleMessages.pauseAudio();
        } else if (TextUtils.equals(command, "\"继续\"")) {
            SdsSampleMessages.resumeAudio();
        } else if (TextUtils.equals(command, "\"关闭电台\"")){
            SdsSampleMessages.exitMusic();
        } else if (TextUtils.equals(command, "\"回主页\"")) {
            SdsSampleMessages.goHomePage();
        } else if(TextUtils.equals(command, "电台")){
            SdsBrain.getInstance().handleHelpOrAsr(command);
        }else{
            haveHandle = false;
        }
        return haveHandle;
    }

    @Override
    public void doCommand() {
        // Tries the direct command table first; unmatched commands go to SdsBrain as a help or
        // recognition request.
        FocusBean bean = focusList.get(focusIndex);
        if(!handleMusicPrompt(bean.getCommand())){
            SdsBrain.getInstance().handleHelpOrAsr(bean.getCommand());
        }
    }

    @Override
    public void refresh(boolean haveFocus) {
        super.refresh(haveFocus);
        showMusicPromptLayout(isCanSetting);
    }
}
