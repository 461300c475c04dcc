/*
 * Owns the prompt screen's views and the help entries parsed from the assets help.xml, and
 * provides the layout helpers the prompt classes use. inflate must run first: it inflates the
 * screen and parses the entries. initLayout then builds one header item per entry with one sub
 * view per sub entry, and refreshUI fills in icons, titles, summaries and sub texts. Prompt
 * classes clear the three columns with reset, add items with the fill methods and finish with
 * adjustLeftRightItemHeight, which trims or stretches rows to fit the frame. The tip bar helpers
 * build and tidy the chips used in navigation mode.
 */
package com.dorbevan.carrobot.ui.screen.prompt;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.ui.micphone.RecorderTipView;
import com.dorbevan.util.ItemXmlParser;
import com.dorbevan.util.PrefHelper;
import com.dorbevan.util.TagInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CommonPromptView {

	private static final String ASSETS_HELP_XML = "help.xml";
	private static final String TAG = "CommonPromptView";
	public static final String TAG_CALL = "call";
	public static final String TAG_NAVI = "navi";
	public static final String TAG_MUSIC = "music";
	public static final String TAG_WECHAT = "wechat";
	public static final String TAG_TRAFFIC = "traffic";
	public static final String TAG_SETTING = "setting";

	public FrameLayout mCenterLayout;
	public LinearLayout mItemLeftLayout;
	public LinearLayout mItemCenterLayout;
	public LinearLayout mItemRightLayout;

	public RecorderTipView mCommRecordTipView;

	/**
	 * Parallel to mHelpListViews: index i in each list describes the same entry.
	 */
	public List<TagInfo> mHelpDataLists;
	public List<View> mHelpListViews;
	/**
	 * Separator placed after each tip bar chip. removeLastSplitLineText cuts by its length, which
	 * is 3.
	 */
	public String SPLIT_LINE = " / ";
	public View mScreenView;
	public View mRootView;

	private Context mContext;

	public CommonPromptView(Context context) {
		this.mContext = context;
	}

	public void inflate(int screenLayoutId, ViewGroup container) {
		// Descendants are blocked from taking focus, so focus is shown only by restyling views
		// through the prompts' focus lists.
		mScreenView = View.inflate(mContext, screenLayoutId, container);
		((ViewGroup) mScreenView)
				.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mRootView = mScreenView.findViewById(R.id.prompt_root_view);
		mCommRecordTipView = (RecorderTipView) mScreenView
				.findViewById(R.id.commRecordTipView);
		mCommRecordTipView.setTextTips(R.string.prompt_tip_txt);

		mCenterLayout = (FrameLayout) mScreenView
				.findViewById(R.id.centerLayout);

		mItemLeftLayout = (LinearLayout) mCenterLayout
				.findViewById(R.id.itemLeft);
		mItemCenterLayout = (LinearLayout) mCenterLayout
				.findViewById(R.id.itemCenter);
		mItemRightLayout = (LinearLayout) mCenterLayout
				.findViewById(R.id.itemRight);

		// On IOException mHelpDataLists stays null, and initLayout then returns early, leaving
		// mHelpListViews null as well.
		try {
			long t1 = System.currentTimeMillis();
			mHelpDataLists = ItemXmlParser.parse(mContext.getResources()
					.getAssets().open(ASSETS_HELP_XML));
			long t2 = System.currentTimeMillis();
			AILog.d(TAG, "load data cost:" + (t2 - t1));
		} catch (IOException e) {
			e.printStackTrace();
		}
		initLayout();
	}

	public void initLayout() {
		if (mHelpDataLists == null) {
			return;
		}
		mHelpListViews = new ArrayList<View>();
		for (int i = 0; i < mHelpDataLists.size(); i++) {
			TagInfo tagInfo = mHelpDataLists.get(i);
			View item = View.inflate(mContext,
					R.layout.view_help_header_list_item, null);
			// The TagInfo set as the view tag lets click handlers read the entry back from the
			// view.
			item.setTag(tagInfo);
			ViewGroup subContentContainer = (ViewGroup) item
					.findViewById(R.id.subContentContainer);
			for (int j = 0; j < tagInfo.getSubRawCount(); j++) {
				ArrayList<TagInfo.SubBean> raw = tagInfo.getSubRaw(j);
				// One sub view per sub entry across all sub rows, in order. refreshUI walks them
				// with a flat counter in the same order.
				for (int k = 0; k < raw.size(); k++) {
					View suView = View.inflate(mContext,
							R.layout.view_help_subcontent_list_item, null);
					subContentContainer.addView(suView);
				}
			}
			mHelpListViews.add(item);
		}
		refreshUI();
	}

	public void fillLeftItem(View itemView) {
		mItemLeftLayout.addView(itemView);
	}

	public void fillRightItem(View itemView) {
		mItemRightLayout.addView(itemView);
	}

	public void fillCenterItem(View itemView) {
		mItemCenterLayout.addView(itemView);
	}

	public void reset() {
		mItemLeftLayout.removeAllViews();
		mItemCenterLayout.removeAllViews();
		mItemRightLayout.removeAllViews();
	}

	public TextView createTipBarPromptTextView(Context context, String text) {
		TextView textView = new TextView(context);
		textView.setSingleLine(true);
		textView.setTextAppearance(context, R.style.MiddleWhiteTextStyle);
		// Both straight and left curly double quotes are removed from the label.
		textView.setText(text.replaceAll("\"", "").replaceAll("“", ""));
		return textView;
	}

	/**
	 * Handles either shape of chip. A plain TextView loses its last SPLIT_LINE-length characters
	 * when it contains the separator; for example, "A / " becomes "A". For a LinearLayout chip,
	 * its last child, the separator, is hidden.
	 */
	public void removeLastSplitLineText(ViewGroup itemTop, ViewGroup itemBottom) {
		if (itemTop != null && itemTop.getChildCount() > 0) {
			if(itemTop.getChildAt(itemTop.getChildCount() - 1) instanceof TextView){
				TextView last = (TextView) itemTop.getChildAt(itemTop
						.getChildCount() - 1);
				String text = last.getText() + "";
				if (text.contains(SPLIT_LINE)) {
					last.setText(text.subSequence(0, text.length()
							- SPLIT_LINE.length()));
				}
			}else if(itemTop.getChildAt(itemTop.getChildCount() - 1) instanceof LinearLayout){
				LinearLayout last = (LinearLayout) itemTop.getChildAt(itemTop.getChildCount() -1);
				if(last!=null &&last.getChildCount() >0 ){
					TextView lastText = (TextView) last.getChildAt(last.getChildCount() - 1);
					lastText.setVisibility(View.GONE);
				}
			}
		}
		// Same handling for the bottom row.
		if (itemBottom != null && itemBottom.getChildCount() > 0) {
			if(itemBottom.getChildAt(itemBottom.getChildCount() - 1) instanceof TextView){
				TextView last = (TextView) itemBottom.getChildAt(itemBottom
						.getChildCount() - 1);
				String text = last.getText() + "";
				if (text.contains(SPLIT_LINE)) {
					last.setText(text.subSequence(0, text.length()
							- SPLIT_LINE.length()));
				}
			}else if(itemBottom.getChildAt(itemBottom.getChildCount() - 1) instanceof LinearLayout){
				LinearLayout last = (LinearLayout) itemBottom.getChildAt(itemBottom.getChildCount() -1);
				if(last!=null &&last.getChildCount() >0 ){
					TextView lastText = (TextView) last.getChildAt(last.getChildCount() - 1);
					lastText.setVisibility(View.GONE);
				}
			}
		}
	}

	public void adjustLeftRightItemHeight() {
		adjustLeftSubContainerHeight(mItemLeftLayout);
		adjustRightTitleItemHeight(mItemCenterLayout);
		adjustRightTitleItemHeight(mItemRightLayout);
	}

	/**
	 * The base height applies to up to four items. Beyond four, the items share four items' worth;
	 * for example, base 90 px with 6 items gives 90*4/6 = 60 px each, with integer division.
	 */
	public void adjustRightTitleItemHeight(LinearLayout container) {
		int childCount = container.getChildCount();
		int height = mContext.getResources().getDimensionPixelSize(
				R.dimen.prompt_right_item_height);
		if (childCount > 4) {
			height = height * 4 / childCount;
		}
		for (int i = 0; i < childCount; i++) {
			View child = container.getChildAt(i);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child
					.getLayoutParams();
			lp.height = height;
			// Margins are zeroed so the shared heights add up without gaps.
			lp.bottomMargin = 0;
			child.setLayoutParams(lp);
		}
	}

	/**
	 * Fits the left column into the frame height. Each item is measured, and sub rows are hidden
	 * from the bottom while the item is at least the per-item average; the last item takes
	 * whatever height the column has left. Needs at least one child, since the average divides by
	 * the count.
	 */
	public void adjustLeftSubContainerHeight(LinearLayout mItemLeftLayout) {
		int frameLayoutHeight = mContext.getResources().getDimensionPixelSize(
				R.dimen.prompt_frame_height);

		int itemCount = mItemLeftLayout.getChildCount();
		// For example, a 600 px frame with 2 items gives 300 px. An item measuring 380 px with 50
		// px rows then loses two rows, dropping to 280 px.
		int avageHeight = frameLayoutHeight / itemCount;
		int preHeights = 0;
		for (int i = 0; i < itemCount; i++) {
			View child = mItemLeftLayout.getChildAt(i);
			child.measure(View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
					.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int height = child.getMeasuredHeight();

			ViewGroup subContainer = (ViewGroup) child
					.findViewById(R.id.subContentContainer);
			int subCount = subContainer.getChildCount();
			// Restores rows hidden as INVISIBLE by an earlier pass, while rows set to GONE, such
			// as an unneeded recall or reply, stay hidden.
			for (int k = 0; k < subCount; k++) {
				View subChild = subContainer.getChildAt(k);
				if (subChild.getVisibility() != View.GONE) {
					subChild.setVisibility(View.VISIBLE);
				}
			}
			if (height >= avageHeight
					&& subContainer.getVisibility() == View.VISIBLE) {
				for (int k = subCount - 1; k >= 0 && height >= avageHeight; k--) {
					View subChild = subContainer.getChildAt(k);
					if (subChild.getVisibility() != View.GONE) {
						height -= subChild.getMeasuredHeight();
						// The reduced height set below no longer counts these rows.
						subChild.setVisibility(View.INVISIBLE);
					}
				}
			}
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child
					.getLayoutParams();
			// The last item stretches to fill what remains of the column's measured height after
			// the earlier items, using the column's last measured size.
			if (i == itemCount - 1 && preHeights < mItemLeftLayout.getMeasuredHeight()) {
				height = mItemLeftLayout.getMeasuredHeight() - preHeights;
			}
			lp.height = height;
			child.setLayoutParams(lp);
			preHeights += height;
		}
	}

	/**
	 * Re-reads preference values on each call, so calling it again updates contact and music names
	 * and the settings red point.
	 */
	public void refreshUI() {
		if (mHelpListViews != null) {
			Log.d(TAG, "refreshUI--------");
			for (int i = 0; i < mHelpListViews.size(); i++) {
				View item = mHelpListViews.get(i);
				TagInfo tagInfo = mHelpDataLists.get(i);
				String tag = tagInfo.getTag();
				String titleName = tagInfo.getTitle();
				String summaryName = tagInfo.getSubTitle();
				Integer resId = tagInfo.getIcon();

				ImageView icon = (ImageView) item.findViewById(R.id.icon);
				icon.setImageResource(resId);

				TextView title = (TextView) item.findViewById(R.id.title);
				title.setText(titleName);

				TextView summary = (TextView) item.findViewById(R.id.summary);
				ImageView redPoint = (ImageView) item
						.findViewById(R.id.iv_prompt_red_point);
				if (TAG_CALL.equals(tag)) {
					// Call and wechat summaries are format strings filled with the first grammar
					// contact name; music uses the first music name.
					summary.setText(String.format(summaryName, PrefHelper
							.getFirstGrammarContactName(mContext)));
				} else if (TAG_NAVI.equals(tag)) {
					summary.setText(summaryName);
				} else if (TAG_MUSIC.equals(tag)) {
					summary.setText(String.format(summaryName, PrefHelper
							.getFirstMusicName(mContext)));
				} else if (TAG_WECHAT.equals(tag)) {
					summary.setText(String.format(summaryName, PrefHelper
							.getFirstGrammarContactName(mContext)));
				} else if (TAG_SETTING.equals(tag)) {
					summary.setText(summaryName);
					// The settings red point shows when either preference flag is set and is
					// hidden, while keeping its space, otherwise.
					if (PrefHelper.isLimitRedPoint(mContext)
							|| PrefHelper.isOfflineMapRedPoint(mContext)) {
						redPoint.setVisibility(View.VISIBLE);
					} else {
						redPoint.setVisibility(View.INVISIBLE);
					}
				} else if (TAG_TRAFFIC.equals(tag)) {
					summary.setText(summaryName);
				} else {
					summary.setText(summaryName);
				}
				ViewGroup subContentContainer = (ViewGroup) item
						.findViewById(R.id.subContentContainer);
				// k counts sub views across all sub rows, matching the order in which initLayout
				// added them.
				int k = 0;
				for (int j = 0; j < tagInfo.getSubRawCount(); j++) {
					ArrayList<TagInfo.SubBean> raw = tagInfo.getSubRaw(j);
					for (int m = 0; m < raw.size(); m++, k++) {
						TextView subTitle = (TextView) subContentContainer
								.getChildAt(k).findViewById(R.id.title);
						String subText = raw.get(m).getText();
						if (TAG_CALL.equals(tag)) {
							subTitle.setText(subText);
						} else if (TAG_NAVI.equals(tag)) {
							subTitle.setText(subText);
						} else if (TAG_MUSIC.equals(tag)) {
							// Music sub texts are also format strings filled with the first music
							// name.
							subTitle.setText(String.format(subText, PrefHelper
									.getFirstMusicName(mContext)));
						} else if (TAG_WECHAT.equals(tag)) {
							subTitle.setText(subText);
						} else if (TAG_SETTING.equals(tag)) {
							subTitle.setText(subText);
						} else if (TAG_TRAFFIC.equals(tag)) {
							subTitle.setText(subText);
						} else {
							subTitle.setText(subText);
						}
					}
				}
			}
		}
	}
}
