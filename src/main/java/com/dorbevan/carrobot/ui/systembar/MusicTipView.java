/*
 * Base class for a music tip panel: after inflation it looks up the shared child views by id into
 * protected fields, and subclasses fill them through showMusicInfo. updateNavi and
 * updateMusicProcess are the public entry points. Both rely on onFinishInflate having run, because
 * the fields are null before that.
 */
package com.dorbevan.carrobot.ui.systembar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.kaola.fm.RotateImage;
import com.dorbevan.carrobot.ui.fm.FmRoundProgressView;
import com.dorbevan.carrobot.ui.fm.FmStateMachine;

public abstract class MusicTipView extends RelativeLayout {
    protected RotateImage musicIcon;
    protected TextView channelTextView;
    protected TextView musicNameTextView;
    protected FmRoundProgressView processView;

    protected ProgressBar loadingBar;
    protected View musicContentView;

    public MusicTipView(Context context) {
        super(context);
    }

    public MusicTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

    /**
     * The layout must contain these ids with the cast types shown; a missing id leaves its field
     * null and fails later, at first use.
     */
    protected void findViews() {
        musicIcon = (RotateImage) findViewById(R.id.music_icon);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        musicContentView = findViewById(R.id.music_content);

        channelTextView = (TextView) findViewById(R.id.musicChannelTextView);
        musicNameTextView = (TextView) findViewById(R.id.musicNameTextView);
        processView = (FmRoundProgressView) findViewById(R.id.music_process);
    }

    public void updateNavi(String type) {
        Log.i("MusicTipView", "navi update,state is "+ FmStateMachine.getInstance().getState());
        // The type string is passed as the first (url) argument, with null channel and name, so a
        // subclass receives no text to display.
        showMusicInfo(type, null, null);
    }



    public void updateMusicProcess(float progress) {
        Log.i("MusicTipView", "upDateMusicProcess"+progress);

        // processView is assigned in findViews, so calling this before inflation finishes throws
        // NullPointerException.
        processView.setProgress(progress);
    }

    public abstract void showMusicInfo(String url, String channel, String name);
}
