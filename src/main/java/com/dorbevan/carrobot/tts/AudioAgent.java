/*
 * Tracks Android audio focus for one client and reports gains and losses through
 * AudioFocusCallback. requestFocus asks AudioManager for transient focus with focusListener, and
 * abandonFocus hands it back. The listener reacts to later focus changes. All three share the
 * focusGained flag, so a callback does not repeat while the state it reports is unchanged.
 */
package com.dorbevan.carrobot.tts;

import android.media.AudioManager;

import com.dorbevan.aibase.common.AILog;

public class AudioAgent {
	public interface AudioFocusCallback {
		public void onFocusLost();
		public void onFocusGained();
	}
	
	private AudioFocusCallback callback;
	private AudioManager audioManager;
	
	private int focusState = -1;
	/**
	 * True from a granted request or a regained focus until the next loss or abandon; while it is
	 * set, requestFocus returns true without asking again.
	 */
	private boolean focusGained = false;	
	private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		
		@Override
		public void onAudioFocusChange(int focusChange) {
			AILog.i("AudioAgent", "onAudioFocusChange(" + focusChange + "), mAudioFocusState=" + focusState + 
					", mAudioFocusGained=" + focusGained);
			focusState = focusChange;
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				AILog.v("AudioAgent", "AudioFocus: received AUDIOFOCUS_GAIN");
				// A grant from requestFocus already sets the flag, so onFocusGained fires only
				// when focus comes back after a loss.
				if(!focusGained) {
					focusGained = true;
					AudioAgent.this.callback.onFocusGained();
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Do nothing
				break;
			// No break here: a permanent loss falls through to the transient case and is reported
			// the same way.
			case AudioManager.AUDIOFOCUS_LOSS:
				AILog.v("AudioAgent", "AudioFocus: received AUDIOFOCUS_LOSS");
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				AILog.v("AudioAgent", "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
				if (focusGained) {
					focusGained = false;	
					AudioAgent.this.callback.onFocusLost();
				}
				break;
			default:
				AILog.e("AudioAgent", "Unknown audio focus change code" + focusChange);
			}
		}
	};
	
	public AudioAgent(AudioManager audioManager, AudioFocusCallback callback) {
		this.callback = callback;
		this.audioManager = audioManager;
	}
	
	
	public boolean requestFocus() {
		return requestFocus(AudioManager.STREAM_MUSIC);
	}

    public boolean requestFocus(int streamType) {
    	boolean ret;
        if(focusGained) {
            AILog.i("AudioAgent", "requestAudioFocus(), Audio Focus has been gained!");
        	ret =  focusGained;
        } else {
        	if(streamType == AudioManager.STREAM_VOICE_CALL) {
    			streamType = AudioManager.STREAM_MUSIC;
    		}
            int result = audioManager.requestAudioFocus(focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            // Focus counts as held only on AUDIOFOCUS_REQUEST_GRANTED; any other result leaves
            // focusGained false and returns false.
            ret =  focusGained = AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
            AILog.i("AudioAgent", "requestAudioFocus(), result=" + result);
            ret =  focusGained;
        }

        return ret;
    }

    public void abandonFocus() {
        int result = audioManager.abandonAudioFocus(focusListener);
        AILog.i("AudioAgent", "abandonAudioFocus(), result=" + result);
		// The flag is cleared whatever the abandon result was, and onFocusLost is not called.
		focusGained = false;    	
    }

}
