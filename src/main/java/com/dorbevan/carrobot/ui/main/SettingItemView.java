/*
 * One row of a settings list that inflates its own layout and exposes an icon, a title, a summary,
 * a toggle and a red badge dot. The toggle only displays the state set through setShowState and
 * ignores taps. Both showState and redPointVisible mirror what was last set, so the getters can
 * report it without reading the views.
 */
package com.dorbevan.carrobot.ui.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorbevan.carrobot.R;

public class SettingItemView extends RelativeLayout {
	private ToggleButton stateToggle;
	private TextView titleView, summaryView;
	private ImageView iconView;
	
	private ImageView redPoint;
	
	private boolean showState = false;
	private boolean redPointVisible = false;

	public SettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout is inflated straight into this RelativeLayout, so the findViewById calls
		// below search its children.
		View.inflate(context, R.layout.setting_item_layout, this);
		stateToggle = (ToggleButton) findViewById(R.id.state_togglebutton);
		redPoint    = (ImageView) findViewById(R.id.iv_red_point);
		iconView = (ImageView) findViewById(R.id.icon);

		titleView = (TextView) findViewById(R.id.title);
		summaryView = (TextView) findViewById(R.id.summary);

		// The toggle takes no clicks, so taps fall through to the row, and the checked state
		// changes only through setShowState.
		stateToggle.setClickable(false);
	}

	public SettingItemView(Context context) {
		this(context, null);
	}
	
	public void setRedpointVisible(boolean visible){
		// The red dot drawable is applied again on every call, whether it is being shown or
		// hidden.
		redPoint.setBackgroundResource(R.drawable.ic_red_point);
		if (visible) {
			redPointVisible = true; 
			redPoint.setVisibility(VISIBLE);
		} else {
			redPointVisible = false;
			// Invisible rather than gone, so the row's layout does not shift when the badge
			// toggles.
			redPoint.setVisibility(INVISIBLE);
		}
	}
	
	public boolean getRedpointVisible(){
		return redPointVisible;
	}
	
	public void setIcon(int resId) {
		iconView.setImageResource(resId);
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setContent(CharSequence content) {
		summaryView.setText(content);
	}
	
	public String getContent(){
		return summaryView.getText().toString();
	}

	public void hideToggle() {
		// Invisible keeps the toggle's space, so the text columns stay aligned with rows that show
		// a toggle.
		stateToggle.setVisibility(View.INVISIBLE);
	}

	public void setShowState(boolean showState) {
		stateToggle.setChecked(showState);
		this.showState = showState;
	}

	public boolean getShowState() {
		return showState;
	}
}
