/*
 * Shared focus and layout logic for the prompt screens. Subclasses fill a list of focus slots,
 * each pairing a view with a command string. The prev and next methods step an index through that
 * list, skipping slots that hold no view, and setFocus restyles every slot before highlighting
 * one. showPromptByTag lays a CommonPromptView's prebuilt items into its left and right columns.
 * setCommonPromptView must be called with an inflated view before any layout method runs.
 */
package com.dorbevan.carrobot.ui.screen.prompt;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbevan.carrobot.R;
import com.dorbevan.util.FocusHelper;

import java.util.ArrayList;
import java.util.List;

public class BasePrompt {

	/**
	 * Slots are replaced in place by setFocusView, so initFocusList must first size the list past
	 * every index a subclass will set.
	 */
	protected List<FocusBean> focusList = new ArrayList<BasePrompt.FocusBean>();
	/**
	 * The shown layout methods do not reset this, so the previous position carries over a rebuild.
	 */
	protected int focusIndex = 0;
	protected CommonPromptView commonPromptView;
	protected Context context;

	public BasePrompt(Context context) {
		this.context = context;
	}

	public void setCommonPromptView(CommonPromptView view) {
		commonPromptView = view;
	}

	protected void showPromptByTag(String tag) {
		// The item whose tag matches goes to the left column with its sub rows shown. Every other
		// item goes to the right column with only its header. Summaries are hidden in both.
		commonPromptView.reset();
		for (int i = 0; i < commonPromptView.mHelpListViews.size(); i++) {
			View itemView = commonPromptView.mHelpListViews.get(i);
			String itemTag = commonPromptView.mHelpDataLists.get(i).getTag();

			ViewGroup headContentContainer = (ViewGroup) itemView
					.findViewById(R.id.headContentContainer);
			TextView summary = (TextView) headContentContainer
					.findViewById(R.id.summary);
			ViewGroup subContentContainer = (ViewGroup) itemView
					.findViewById(R.id.subContentContainer);
			summary.setVisibility(View.GONE);
			subContentContainer.setVisibility(View.GONE);
			if (tag.equals(itemTag)) {
				commonPromptView.fillLeftItem(itemView);
				subContentContainer.setVisibility(View.VISIBLE);
			} else {
				headContentContainer.setVisibility(View.VISIBLE);
				commonPromptView.fillRightItem(itemView);
			}
		}
		commonPromptView.adjustLeftRightItemHeight();
	}

	public void destroy() {

	}

	protected void initFocusList(int size) {
		focusList.clear();
		for (int i = 0; i < size; i++) {
			// Empty slots are gaps that prevFocus and nextFocus step over.
			focusList.add(new FocusBean(null, null));
		}
	}

	public void prevFocus() {
		int size = focusList.size();
		if (size > 0) {
			// Wraps around: with 10 slots, index 0 goes to 9, or to 8 if slot 9 has no view. The
			// loop needs at least one slot with a view to stop.
			do {
				focusIndex--;
				if (focusIndex < 0)
					focusIndex = size - 1;
			} while (focusList.size() > 0
					&& focusList.get(focusIndex).getView() == null);
			setFocus(focusIndex);
		}
	}

	public void nextFocus() {
		int size = focusList.size();
		if (size > 0) {
			do {
				focusIndex++;
				if (focusIndex > focusList.size() - 1)
					focusIndex = 0;
			} while (focusList.size() > 0
					&& focusList.get(focusIndex).getView() == null);
			setFocus(focusIndex);
		}
	}

	public void doCommand() {
	}

	protected void setFocusView(int location, View view, String command) {
		// location must already exist in the list, because set does not grow it.
		focusList.set(location, new FocusBean(view, command));
	}

	protected void addFocusView(View view, String command) {
		focusList.add(new FocusBean(view, command));
	}

	protected void setFocus(int location) {
		// Resetting every slot first leaves only the chosen view highlighted.
		clearListFocus();
		if (focusList.size() > 0) {
			View focusView = focusList.get(location).getView();
			if (focusView != null) {
				FocusHelper.highlightFocus(focusView);
			}
		}
	}

	private void clearListFocus() {
		for (FocusBean fb : focusList) {
			View focusView = fb.getView();
			if (focusView != null) {
				FocusHelper.resetFocusStyle(focusView);
			}
		}
	}

	public void refresh(boolean haveFocus) {

	}

	/**
	 * Pairs a focusable view with the text run when that slot is activated; both are null for an
	 * empty slot.
	 */
	public static class FocusBean {
		View view;
		String command;

		public FocusBean(View view, String command) {
			this.view = view;
			this.command = command;
		}

		public View getView() {
			return view;
		}

		public String getCommand() {
			return command;
		}

	}
}
