/*
 * Builds the main help prompt, a screen of clickable command cards, and keeps it current with
 * network state. The constructor subscribes to the status model for the network-changed topic, so
 * each non-null status update rebuilds the layout; destroy() unregisters it and resets the focus
 * state inherited from BasePrompt. showMainPromptLayout() hands off to the attached MusicPrompt
 * when music plays in the background. Otherwise it lays each help item into the left, center or
 * right column and registers it as a focus target. Clicks and doCommand() both send a command to
 * SdsBrain as a help or recognition request.
 */
package com.dorbevan.carrobot.ui.screen.prompt;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bean.CarStatus;
import com.dorbevan.carrobot.model.LocalMusicData;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.carrobot.monitor.TopicFilter;
import com.dorbevan.carrobot.monitor.UpdateListener;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.ui.fm.FmStateMachine;
import com.dorbevan.util.NetUtil;
import com.dorbevan.util.TagInfo;

public class MainPrompt extends BasePrompt implements UpdateListener<CarStatus> {

    /**
     * Set through setMusicPrompt, and must be set before showMainPromptLayout runs while music
     * plays in the background, because that path delegates to it.
     */
    private MusicPrompt musicPrompt;

    private ImageButton mButtonReturn;

    public MainPrompt(Context context) {
        super(context);
        // Only the network-state topic is subscribed, so update() fires on connectivity changes
        // and the offline covers on the navi, wechat and music items get re-evaluated.
        TopicFilter filter = new TopicFilter();
        filter.add("com.observer.action.ACTION_NETWORK_STATE_CHANGED");
        StatusModel.getInstance().register(this, filter);
    }

    @Override
    public void destroy() {
        super.destroy();
        StatusModel.getInstance().unregister(this);
        // Clearing the list and resetting the index means a later show starts with no focus
        // targets left over from the old layout.
        focusList.clear();
        focusIndex = 0;
    }

    public void setMusicPrompt(MusicPrompt musicPrompt){
        this.musicPrompt = musicPrompt;
    }


    @Override
    public void update(String pub_topic, CarStatus info) {
        // A null status is ignored; any non-null update rebuilds the whole layout instead of
        // patching one item.
        if (info != null) {
            showMainPromptLayout();
        }
    }

    /**
     * Reads the title view inside the clicked item and sends its text as if the user had spoken
     * it.
     */
    View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tipBarTV = (TextView) v.findViewById(R.id.title);
            String text = tipBarTV.getText().toString();
            SdsBrain.getInstance().handleHelpOrAsr(text);
        }
    };

    public void showMainPromptLayout(){
        // While music plays in the background, the music prompt replaces this layout entirely and
        // is passed true for its setting flag.
        if(FmStateMachine.getInstance().isMusicInBackground()){
            musicPrompt.showMusicPromptLayout(true);
        }else{
            commonPromptView.reset();
            // Reserves six focus slots; each help item below is registered at its own list index.
            initFocusList(6);


            int size = commonPromptView.mHelpListViews.size();
            for(int index = 0; index < size; index++){
                View helpItem = commonPromptView.mHelpListViews.get(index);
                helpItem.setOnClickListener(mItemClickListener);
                TagInfo tagInfo = (TagInfo) helpItem.getTag();
                String actionTag = tagInfo.getTag();
                ViewGroup headContainer = (ViewGroup)helpItem.findViewById(R.id.headContentContainer);
                TextView titleTV = (TextView) headContainer.findViewById(R.id.title);
                View titleCover = helpItem.findViewById(R.id.titleCoverView);
                TextView summaryTV = (TextView) headContainer.findViewById(R.id.summary);
                ViewGroup subContainer = (ViewGroup) helpItem.findViewById(R.id.subContentContainer);
                // Only navi, wechat and music items depend on the network. When offline, a cover
                // is shown over the title, but the music item stays uncovered if local music
                // exists.
                if("navi".equals(actionTag)
                        || "wechat".equals(actionTag)
                        || "music".equals(actionTag)){
                    if(!NetUtil.isNetworkAvailable()){
                        if("music".equals(actionTag)) {
                            titleCover.setVisibility(LocalMusicData.getInstance().hasMusics() ? View.GONE :View.VISIBLE);
                        } else {
                            titleCover.setVisibility(View.VISIBLE);
                        }
                    } else {
                        titleCover.setVisibility(View.GONE);
                    }
                }
                // Forces each item into the head-only form (title and summary visible,
                // sub-commands hidden), whatever visibility the item view had before.
                headContainer.setVisibility(View.VISIBLE);
                summaryTV.setVisibility(View.VISIBLE);
                subContainer.setVisibility(View.GONE);

                // Items are dealt round-robin into three columns: indices 0 and 3 go left, 1 and 4
                // go center, 2 and 5 go right.
                if(index % 3 == 0){
                    commonPromptView.fillLeftItem(helpItem);
                    setFocusView(index, helpItem, titleTV.getText().toString());
                }else if(index % 3 == 1){
                    commonPromptView.fillCenterItem(helpItem);
                    setFocusView(index, helpItem, titleTV.getText().toString());
                }else {
                    commonPromptView.fillRightItem(helpItem);
                    setFocusView(index, helpItem, titleTV.getText().toString());
                }
            }
            // After filling, every column child gets wrap-content height and the standard bottom
            // margin.
            mainPromptLayout();
        }
        // Focus is applied at the current index on both branches, so focusIndex carries over a
        // rebuild.
        setFocus(focusIndex);
        mButtonReturn = (ImageButton) commonPromptView.mRootView.findViewById(R.id.return_button);
        mButtonReturn.setOnClickListener(butReturnOnClickListener);

    }

    View.OnClickListener butReturnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SdsSampleMessages.onBackRecognized();
        }
    };

    private void mainPromptLayout(){
        resetNormalItem(commonPromptView.mItemLeftLayout);
        resetNormalItem(commonPromptView.mItemCenterLayout);
        resetNormalItem(commonPromptView.mItemRightLayout);
    }

    /**
     * Sets each child of the column to wrap its content and gives it the bottom margin from the
     * dimension resource. The cast requires the children to use LinearLayout.LayoutParams.
     */
    private void resetNormalItem(LinearLayout rootLayout){
        int itemCount = rootLayout.getChildCount();
        int bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.prompt_item_margin_bottom);
        for(int i = 0; i < itemCount; i++) {
            View v = rootLayout.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.bottomMargin = bottomMargin;
            v.setLayoutParams(lp);
        }
    }

    @Override
    public void doCommand() {
        // Sends the command stored for the focused slot to SdsBrain; this is the input-device
        // counterpart of a click.
        FocusBean bean = focusList.get(focusIndex);
        SdsBrain.getInstance().handleHelpOrAsr(bean.getCommand());
    }

    @Override
    public void refresh(boolean haveFocus) {
        // The base refresh runs first, then the layout is rebuilt from scratch.
        super.refresh(haveFocus);
        showMainPromptLayout();
    }
}
