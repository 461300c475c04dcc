/*
 * Manual test screen for audio. One button plays and stops a local mp3 under audio focus taken
 * through AudioAgent. Five seconds after creation, the entries of texts are spoken one after
 * another through TTSManager. Focus changes reported to AudioFocusListener pause or resume the
 * player, and the completion of one TTS item triggers the next.
 */
package com.dorbevan.carrobot.activity;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.tts.AudioAgent;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.CommTTSInfo;
import com.dorbevan.carrobot.tts.bean.TTSInfo;

import java.io.IOException;

public class TestActivity extends Activity {

    private AudioAgent ttsPlayer;
    /**
     * Created once and reused. preparePlayback resets it before every new play, and onDestroy
     * releases it.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Set only when reset, setDataSource and prepare all succeed. The play button checks it before
     * asking for focus.
     */
    private boolean playbackPrepared;
    /**
     * Spoken in array order; textIndex points at the next entry to speak.
     */
    String[] texts = {
            "Alice来电，是否接听？",
            "有什么可以帮您的？",
            "好的，导航去Alice家",
            "请选择路径",
            "最快路线",
            "开始导航",
            "Grace发来微信，是否播报？",
            "是否回复？",
            "好的，东大桥第几号？",
            "好的开始导航",
            "在呢在呢",
            "是的是的，你已经成功的不要不要的了",
            "你简直帅爆了",
            "哪个jenny？北京的？上海的？还是杭州的？",
            "我突然发现你的女性朋友好多啊",
            "好的，请稍后",
            "正在拨通电话",
            "你有一条来自Nina的微信，是否播报？",
            "我在这里",
            "没事，一切都会好的",
            "爱情只会让我们互相伤害",
            "月亮代表我的心",
            "我的声线不好，还是让我为你放首歌吧",
            "我是风儿你是沙，滚滚长江东逝水",
            "啊我跑调了",
            "就把方向盘当作我的肩膀，来吧男人哭吧不是罪 ",
            "风景不错的地方有几个，你想去哪里",
            "夜已深，梦未眠，该回家了",
            "你在哪里，我就在哪里，你是想吃15伏的电，还是先喝点开胃的机油？",
            "你家亲爱的给你发微信了，要不要我给你读一下？",
            "兄弟，你说这话就见外了",
            "我深爱着你",
    };
    int textIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        ttsPlayer = new AudioAgent(am, new AudioFocusListener());
        LinearLayout linearLayout = new LinearLayout(this);

        final Button playButton = new Button(this);
        playButton.setText("播放音乐");
        final Button ttsButton = new Button(this);
        ttsButton.setText("播放TTS");

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the player is playing, it is stopped and focus is given back. Otherwise it is
                // prepared anew and started only when preparation worked and focus was granted. A
                // failed prepare puts the label back to "播放音乐".
                if (mediaPlayer.isPlaying()) {
                    playButton.setText("播放音乐");
                    mediaPlayer.stop();
                    ttsPlayer.abandonFocus();
                } else {
                    playButton.setText("暂停音乐");
                    preparePlayback();
                    if (!playbackPrepared) {
                        playButton.setText("播放音乐");
                    } else if (ttsPlayer.requestFocus()) {
                        mediaPlayer.start();
                    }

                }
            }
        });
        ttsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        // TTSManager is initialized here, before the delayed speakNextText call uses it.
        TTSManager.getInstance().init(this);
        linearLayout.addView(playButton);
        linearLayout.addView(ttsButton);
        setContentView(linearLayout);

        new Handler().postDelayed(new Runnable() {
            public void run() {
            }

        }, 2000);
        logScreenMetrics();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                speakNextText();
            }

        }, 5000);


    }

    private void speakNextText() {
        // Stops after the last entry. With the 32 strings above, speaking ends once textIndex
        // reaches 32.
        if (textIndex < texts.length) {
            // The index advances before speaking, so the next call picks up the following entry.
            String string = texts[textIndex++];
            AILog.d("TestActivity", string);
            TTSManager.getInstance().speak(new CommTTSInfo(null, string, new TTSInfo.Listener() {
                @Override
                public void onError() {

                }

                @Override
                public void onComplete() {
                    // The chain continues only on completion. onError does nothing, so an error
                    // ends the sequence.
                    speakNextText();
                }
            }));

        }
    }


    @Override
    protected void onDestroy() {
        // Focus is given back before the player is released.
        ttsPlayer.abandonFocus();
        mediaPlayer.release();
        super.onDestroy();
    }

    private void logScreenMetrics() {

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;     // 屏幕宽度（像素）
        int height = metric.heightPixels;   // 屏幕高度（像素）
        float density = metric.density;      // 屏幕密度（像素比例：0.75/1.0/1.5/2.0）
        int densityDpi = metric.densityDpi;  // 屏幕密度（每寸像素：120/160/240/320）

        // screenWidth and screenHeight are pixel counts multiplied by density. For example, 1080
        // px at density 3.0 logs 3240.
        AILog.e("TestActivity", "density:" + density + " ,densityDpi:" + densityDpi + " ,screenWidth:" + width * density + " ,screenHeight:" + height * density + " ,widthPixels:" + width + " ,heightPixels:" + height);

    }

    private class AudioFocusListener implements AudioAgent.AudioFocusCallback {
        @Override
        public void onFocusLost() {
            AILog.d("TestActivity", "onAudioFocusLoss");
            // Only an active player is paused, so losing focus while stopped changes nothing.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }

        @Override
        public void onFocusGained() {
            if (mediaPlayer == null) {
                preparePlayback();
            } else if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }
    }

    private void preparePlayback() {
        try {
            // reset returns the player to idle, so setDataSource is allowed again after an earlier
            // stop. Errors below are printed and leave playbackPrepared false.
            playbackPrepared = false;
            mediaPlayer.reset();
            // Relative path to a fixed test file. A missing file raises IOException, which is
            // caught below.
            mediaPlayer.setDataSource("mnt/sdcard/test.mp3");
            mediaPlayer.prepare();
            playbackPrepared = true;
            // The stream type and completion listener are set after prepare. When the track ends,
            // audio focus is handed back.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    ttsPlayer.abandonFocus();
                }
            });

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
