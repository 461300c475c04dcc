/*
 * Builds the call help prompt in one of two modes and routes taps and focused-item activation to
 * call commands. In navigation mode it hides the main prompt, shows the compact tip bar and lays
 * at most four command chips from the call entry's first sub row. Otherwise it places the call
 * entry's sub rows in the left column and the other entries in the center and right columns. Each
 * placed view fills a focus slot, so doCommand can run the focused slot's text through
 * handleCallPrompt, passing it to SdsBrain when no call command matches.
 */
package com.dorbevan.carrobot.ui.screen.prompt;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.ui.micphone.RecorderTipView;
import com.dorbevan.carrobot.ui.screen.manager.CallManager;
import com.dorbevan.util.TagInfo;

import java.util.ArrayList;

public class CallPrompt extends BasePrompt {

	/**
	 * Remembered so refresh can rebuild the same mode.
	 */
	private boolean isNavigating = false;
	private ImageButton mButtonReturn;

	public CallPrompt(Context context) {
		super(context);
	}

	public void showCallPromptLayout(boolean isNavigating) {
		this.isNavigating = isNavigating;
		commonPromptView.reset();
		// Ten empty slots let setFocusView write by index. Rows skipped below leave gaps that
		// focus navigation passes over.
		initFocusList(10);

		View mNavTipBarView = commonPromptView.mScreenView.findViewById(R.id.navigation_prompt_bar_view);
		if (isNavigating) {
			commonPromptView.mRootView.setVisibility(View.GONE);
			mNavTipBarView.setVisibility(View.VISIBLE);
			RecorderTipView recordTipView = (RecorderTipView) mNavTipBarView.findViewById(R.id.micView);
			recordTipView.setTtsVisible(false);
			// While navigating, the shared mic view reference points to the tip bar's copy instead
			// of the main screen's.
			commonPromptView.mCommRecordTipView = recordTipView;

			ViewGroup itemTop = (ViewGroup) mNavTipBarView.findViewById(R.id.itemTop);
			ViewGroup itemBottom = (ViewGroup) mNavTipBarView.findViewById(R.id.itemBottom);

			// Cleared first because every refresh adds the chips again.
			itemTop.removeAllViews();
			itemBottom.removeAllViews();

			for (int i = 0; i < commonPromptView.mHelpDataLists.size(); i++) {
				TagInfo tagInfo = commonPromptView.mHelpDataLists.get(i);
				String tag = tagInfo.getTag();
				if (CommonPromptView.TAG_CALL.equals(tag)) {
					int rawIndex=0;
					// Only the first sub row feeds the tip bar.
					ArrayList<TagInfo.SubBean> raw = tagInfo.getSubRaw(rawIndex);
					for (int k = 0; k < raw.size(); k++) {
						TagInfo.SubBean bean = raw.get(k);

						// Recall is offered only while the call state is off-hook and reply only
						// after a missed call. Skipped entries leave their focus slot empty.
						if ("recall".equals(bean.getPayload())) {
							if (!isNeedRecall()) {
								continue;
							}
						} else if ("reply".equals(bean.getPayload())) {
							if (!isNeedReply()) {
								continue;
							}
						}
						// Stops once four chips are placed.
						if (itemTop.getChildCount() >= 4) {
							break;
						}
						// end is true for the fourth chip (three already placed) or for the row's
						// last entry, so the loop stops right after adding it. For example, with
						// six visible entries only the first four become chips.
						boolean end = itemTop.getChildCount() == 3 || k == raw.size() - 1;
						TextView T_title = commonPromptView.createTipBarPromptTextView(context, bean.getText());
						TextView T_line = commonPromptView.createTipBarPromptTextView(context, commonPromptView.SPLIT_LINE);
						T_title.setOnClickListener(subItemClickListener);
						// Each chip pairs the title with a separator text, so the chips read as a
						// slash-separated list.
						LinearLayout layout = new LinearLayout(context);
						layout.setOrientation(LinearLayout.HORIZONTAL);
						layout.addView(T_title);
						layout.addView(T_line);
						itemTop.addView(layout);
						// The slot index is the row position k, not the chip count. A skipped
						// recall entry at k=1 therefore leaves slot 1 empty.
						setFocusView(k, T_title, T_title.getText().toString());
						if (end) {
							break;
						}
					}
					// Hides the separator of the last chip so the bar does not end with a slash.
					commonPromptView.removeLastSplitLineText(itemTop, itemBottom);
				}
			}

		} else {
			commonPromptView.mRootView.setVisibility(View.VISIBLE);
			if (mNavTipBarView != null) {
				mNavTipBarView.setVisibility(View.GONE);
			}

			for (int i = 0; i < commonPromptView.mHelpListViews.size(); i++) {
				View itemView = commonPromptView.mHelpListViews.get(i);
				TagInfo tagInfo = commonPromptView.mHelpDataLists.get(i);
				String tag = tagInfo.getTag();

				ViewGroup headContentContainer = (ViewGroup) itemView
						.findViewById(R.id.headContentContainer);
				TextView title = (TextView) headContentContainer
						.findViewById(R.id.title);
				TextView summary = (TextView) headContentContainer
						.findViewById(R.id.summary);
				ViewGroup subContentContainer = (ViewGroup) itemView
						.findViewById(R.id.subContentContainer);
				summary.setVisibility(View.GONE);
				subContentContainer.setVisibility(View.GONE);
				if (CommonPromptView.TAG_CALL.equals(tag)) {
					commonPromptView.fillLeftItem(itemView);

					for (int j = 0; j < tagInfo.getSubRawCount(); j++) {
						ArrayList<TagInfo.SubBean> raw = tagInfo.getSubRaw(j);
						for (int k = 0; k < raw.size(); k++) {
							TextView subTitle = (TextView) subContentContainer
									.getChildAt(k)
									.findViewById(R.id.title);
							// Visibility is set both ways because the same views are reused across
							// rebuilds and the call state may have changed since the last one.
							if ("recall".equals(raw.get(k).getPayload())) {
								if (!isNeedRecall()) {
									subTitle.setVisibility(View.GONE);
									continue;
								} else {
									subTitle.setVisibility(View.VISIBLE);
								}
							} else if ("reply".equals(raw.get(k).getPayload())) {
								if (!isNeedReply()) {
									subTitle.setVisibility(View.GONE);
									continue;
								} else {
									subTitle.setVisibility(View.VISIBLE);
								}
							}
							subTitle.setOnClickListener(subItemClickListener);
							// Sub rows take focus slots by their position k within the row.
							setFocusView(k, subTitle, subTitle.getText().toString());
						}
					}
					subContentContainer.setVisibility(View.VISIBLE);
				} else {
					// Even entries go to the center column with slot i/2+5; for example, entry 4
					// takes slot 7. Odd entries go to the right column.
					if (i % 2 == 0) {
						headContentContainer.setVisibility(View.VISIBLE);
						commonPromptView.fillCenterItem(itemView);
						itemView.setOnClickListener(mItemClickListener);
						setFocusView(i / 2 + 5, itemView, title.getText().toString());
					} else {
						headContentContainer.setVisibility(View.VISIBLE);
						commonPromptView.fillRightItem(itemView);
						itemView.setOnClickListener(mItemClickListener);
						setFocusView(i / 5 + 8, itemView, title.getText().toString());
					}
				}
			}
			commonPromptView.adjustLeftRightItemHeight();
		}
		// Highlights the slot at the index kept from before the rebuild, if that slot holds a
		// view.
		setFocus(focusIndex);
		// Looked up under the main root view in both modes.
		mButtonReturn = (ImageButton) commonPromptView.mRootView.findViewById(R.id.return_button);
		mButtonReturn.setOnClickListener(butReturnOnClickListener);
	}

	View.OnClickListener butReturnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SdsSampleMessages.onBackRecognized();
		}
	};

	private boolean isNeedRecall() {
		return CallManager.getInstance().getCurrentState() == CallManager.ScreenState.OFFHOOKED;
	}

	private boolean isNeedReply() {
		return CallManager.getInstance().getCurrentState() == CallManager.ScreenState.MISSCALL;
	}

	View.OnClickListener mItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Header items carry their TagInfo as the view tag, set in
			// CommonPromptView.initLayout. That entry's title is passed to
			// SdsBrain.handleHelpOrAsr.
			TagInfo tagInfo = (TagInfo) v.getTag();
			String text = tagInfo.getTitle();
			SdsBrain.getInstance().handleHelpOrAsr(text);
		}
	};

	View.OnClickListener subItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tap acts only when the text is one of the call commands. Unlike doCommand, other
			// text is ignored here.
			if (v instanceof TextView) {
				TextView txV = (TextView) v;
				String text = txV.getText().toString();
				if (handleCallPrompt(txV, text)) {
					return;
				}
			}
		}
	};

	/**
	 * Returns true when the text, quoted or not, is one of the five call commands and has been
	 * dispatched.
	 * Returns false so the caller can pass the text on elsewhere.
	 */
	private boolean handleCallPrompt(TextView v, String text) {
		boolean res = true;
		// Straight double quotes are stripped first, so a quoted label still matches.
		text = text.replaceAll("\"", "");

		if (TextUtils.equals(text, "退出")) {
			SdsSampleMessages.onExitCommandRecognized();
		} else if (TextUtils.equals(text, "重拨")) {
			SdsSampleMessages.onRedialRecognized();
		} else if (TextUtils.equals(text, "回拨")) {
			SdsSampleMessages.onCallBackRecognized();
		} else if (TextUtils.equals(text, "取消")) {
			SdsSampleMessages.onCancelRecognized();
		} else if (TextUtils.equals(text, "呼叫")) {
			SdsSampleMessages.onCallRecognized();
		} else {
			res = false;
		}
		return res;
	}

	@Override
	public void doCommand() {
		// Uses the command stored in the slot, which is the view's text captured when the slot was
		// filled.
		FocusBean fb = focusList.get(focusIndex);
		TextView txV = (TextView) fb.getView();
		String text = fb.getCommand();
		if (handleCallPrompt(txV, text)) {
			return;
		}
		// Text that is not a call command goes to the same handler used for header taps.
		SdsBrain.getInstance().handleHelpOrAsr(text);
	}

	@Override
	public void refresh(boolean haveFocus) {
		super.refresh(haveFocus);
		// Rebuilds the whole layout, so the recall and reply rows follow the current call state.
		showCallPromptLayout(isNavigating);
	}

}
