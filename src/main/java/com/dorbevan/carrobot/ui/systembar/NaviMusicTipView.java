/*
 * Fills the music tip panel from an image url, a channel and a track name. It then sets the
 * rotating icon, the loading bar and the progress ring from the FmStateMachine state at the time
 * of the call.
 */
package com.dorbevan.carrobot.ui.systembar;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.kaola.fm.MusicImageLoader;
import com.dorbevan.carrobot.ui.fm.FmStateMachine;

public class NaviMusicTipView extends MusicTipView {

    public NaviMusicTipView(Context context) {
        super(context);
    }

    public NaviMusicTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NaviMusicTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void showMusicInfo(String url, String channel, String name) {
        AILog.d("NaviMusicTipView", "showMusicInfo " + url + " ,channelTitle:" + channel + " ,musicName:" + name);
        // A null or empty url shows the default icon; otherwise the image is loaded at the
        // fm_image_icon_size pixel size.
        if (TextUtils.isEmpty(url)) {
            musicIcon.setImageDrawable(LauncherApplication.getInstance(). getResources().getDrawable(R.drawable.ic_music_default));
        } else {
            MusicImageLoader.getInstance().loadImage(musicIcon, url, getResources().getDimensionPixelSize(R.dimen.fm_image_icon_size));
        }
        // A null channel or name shows empty text, which is what updateNavi passes.
        channelTextView.setText(channel);
        musicNameTextView.setText(name);
        // The icon rotates only while playing; pausing stops it, but the branch below keeps it
        // visible.
        if (FmStateMachine.FMState.FM_PLAYING.equals(FmStateMachine.getInstance().getState())) {
            musicIcon.start();
        } else {
            musicIcon.stop();
        }
        // Playing or paused counts as ready, so the icon and progress ring show and the loading
        // bar hides. Any other state shows only the loading bar, with the others INVISIBLE so
        // their space is kept.
        if (FmStateMachine.FMState.FM_PLAYING.equals(FmStateMachine.getInstance().getState()) || FmStateMachine.FMState.FM_PAUSE.equals(FmStateMachine.getInstance().getState())) {
            loadingBar.setVisibility(View.INVISIBLE);
            musicIcon.setVisibility(View.VISIBLE);
            processView.setVisibility(View.VISIBLE);

        } else {
            loadingBar.setVisibility(View.VISIBLE);
            musicIcon.setVisibility(View.INVISIBLE);
            processView.setVisibility(View.INVISIBLE);

        }
    }


}
