/*
 * Music tip view that shows a cover image in place of the inherited music icon. It picks between
 * the cover and a loading bar by the FM state machine's current state. findViews must run before
 * showMusicInfo because it assigns coverIcon, which showMusicInfo then toggles.
 */
package com.dorbevan.carrobot.ui.systembar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.ui.fm.FmStateMachine;
import com.dorbevan.carrobot.ui.fm.FmStateMachine.FMState;

public class MainMusicTipView extends MusicTipView {



	protected ImageView coverIcon;

	public MainMusicTipView(Context context) {
		super(context);
	}

	public MainMusicTipView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainMusicTipView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void findViews() {
		super.findViews();
		// super.findViews runs first so the inherited views such as musicIcon are assigned before
		// they are hidden here.
		coverIcon = (ImageView) findViewById(R.id.music_cover_icon);
		musicIcon.setVisibility(View.INVISIBLE);
		coverIcon.setVisibility(View.VISIBLE);
	}

	@Override
	public void showMusicInfo(String info, String title, String name) {
		// The info argument is only logged. The title and name are what get displayed.
		AILog.d("MainMusicTipView", "showMusicInfo " + info + " ,channelTitle:" + title + " ,musicName:" + name);

		processView.setVisibility(View.INVISIBLE);



		channelTextView.setText(title);
		musicNameTextView.setText(name);


		// Playing or paused shows the cover and hides the loading bar. Any other FM state shows
		// the loading bar instead.
		if(FMState.FM_PLAYING.equals(FmStateMachine.getInstance().getState()) || FMState.FM_PAUSE.equals(FmStateMachine.getInstance().getState())) {
			loadingBar.setVisibility(View.INVISIBLE);
			coverIcon.setVisibility(View.VISIBLE);

		} else {
			loadingBar.setVisibility(View.VISIBLE);
			coverIcon.setVisibility(View.INVISIBLE);
		}
	}

}
