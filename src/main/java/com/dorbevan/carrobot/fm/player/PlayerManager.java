/*
 * Process-wide singleton that routes playback to one active BasePlayer. play stops the current
 * player, then selectPlayer keeps it or swaps in a NetPlayer, LocalPlayer or XmlyPlayer by the
 * item's type, and forwards the item. init must run before the first play, because every player
 * built later receives the context and listener it stores. After a start or release, a delayed
 * main-thread task stops the Ximalaya XmPlayerManager if it is still playing, so that it does not
 * keep sounding alongside the newly started player.
 */
package com.dorbevan.carrobot.fm.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.fm.bean.LocalMusicInfo;
import com.dorbevan.carrobot.fm.bean.RemoteMusicInfo;
import com.dorbevan.carrobot.fm.bean.XmlyMusicInfo;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

public class PlayerManager {
    private static PlayerManager instance = new PlayerManager();
    private BasePlayer player;
    private BasePlayer.PlayerListener listener;
    private Context context;
    /**
     * Bound to the main looper, so the delayed checks in start and release run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private PlayerManager() {


    }

    public static PlayerManager getInstance() {
        return instance;
    }

    public void play(BaseMusicInfo info) {
        AILog.d("PlayerManager","=====play==info:"+info, LogLevel.RELEASE);
        // Stopping first ends the old track even when selectPlayer goes on to reuse the same
        // player.
        stop();
        selectPlayer(info).play(info);
    }

    public void start() {
        if (player != null) {
            player.start();
            AILog.d("PlayerManager","=====start===player:"+player.toString(),LogLevel.RELEASE);
            // The name is captured now because player may be replaced or set to null before the
            // delayed task runs.
            final String playerName=player.toString();
            if(handler!=null){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // XmlyPlayer plays through XmPlayerManager itself, so stopping the manager
                        // here would stop the track that was just started.
                        if(XmlyPlayer.class.getSimpleName().equalsIgnoreCase(playerName)){
                        }else{
                            if(XmPlayerManager.getInstance(LauncherApplication.getContext()).isPlaying()){
                                XmPlayerManager.getInstance(LauncherApplication.getContext()).stop();
                                AILog.d("PlayerManager","=====start player:"+playerName+",due to xmly playing stop xmly player...",LogLevel.RELEASE);
                            }else{
                                AILog.d("PlayerManager","=====start player:"+playerName+",xmly player stop sucess...",LogLevel.RELEASE);
                            }
                        }
                    }
                }, 100);
            }
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void resume() {
        if (player != null) {
            player.resume();
        }
    }

    public void stop() {
        if (player != null) {
            player.stop();
            AILog.d("PlayerManager","=====stop===player:"+player.toString(),LogLevel.RELEASE);
        }
    }

    public void init(Context context, BasePlayer.PlayerListener listener) {
        this.listener = listener;
        this.context = context;
    }

    public void release() {
        if (player != null) {
            player.release();
            AILog.d("PlayerManager","=====release===player:"+player.toString(),LogLevel.RELEASE);
            final String playerName=player.toString();
            if(handler!=null){
                // Unlike start, this runs after 500 ms and stops XmPlayerManager whichever player
                // was released.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(XmPlayerManager.getInstance(LauncherApplication.getContext()).isPlaying()){
                            XmPlayerManager.getInstance(LauncherApplication.getContext()).stop();
                            AILog.d("PlayerManager","=====release stop player:"+playerName+",due to xmly playing stop xmly player...",LogLevel.RELEASE);
                        }else{
                            AILog.d("PlayerManager","=====release stop xmly and "+playerName+" player sucess.",LogLevel.RELEASE);
                        }
                    }
                }, 500);
            }
            // With player null, the next selectPlayer call builds a new player, because no
            // instanceof test matches null.
            player = null;
        }
    }

    /**
     * A branch replaces the player only when its type differs. Two RemoteMusicInfo items in a row
     * reuse one NetPlayer. A remote item followed by a local one releases the NetPlayer, which
     * unregisters it from EventBus and frees its MediaPlayer, and then builds a LocalPlayer.
     */
    private BasePlayer selectPlayer(BaseMusicInfo info) {
        if (info instanceof RemoteMusicInfo && !(player instanceof NetPlayer)) {
            //音乐频道在线音乐，使用特定播放器
            if (player != null) {
                player.release();
            }
            player = new NetPlayer(context, listener);
            AILog.d("PlayerManager","音乐频道 播放器：NetSelfPlayer",LogLevel.RELEASE);
        }
        if (info instanceof LocalMusicInfo && !(player instanceof LocalPlayer)) {
            if (player != null) {
                player.release();
            }
            player = new LocalPlayer(context, listener);
            AILog.d("PlayerManager","本地频道 播放器：LocalSelfPlayer",LogLevel.RELEASE);
        }
        if (info instanceof XmlyMusicInfo && !(player instanceof XmlyPlayer)) {
            if (player != null) {
                player.release();
            }
            player = new XmlyPlayer(context, listener);
            AILog.d("PlayerManager","（搞笑、新闻、脱口秀） 播放器：XmlyPlayer",LogLevel.RELEASE);
        }
        AILog.d("PlayerManager","=====getPlayer===player:"+player.toString(),LogLevel.RELEASE);
        return player;
    }

    /**
     * fade is passed through as the balance. With gain 0.8, fade 0 gives 0.8 on both channels,
     * fade 1 mutes the left channel, and any fade above 1 is clamped to 1.
     */
    public void setVolume(float gain, int fade) {
        if (player != null) {
            player.setVolume(gain, fade);
        }
    }

}
