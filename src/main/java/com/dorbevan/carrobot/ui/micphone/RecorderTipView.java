/*
 * Inflates the recorder tip layout and switches between a state image, a volume meter and a text
 * line with loading dots as a recording moves through its phases. startRecording shows the meter
 * and the current tip. stopRecording clears the text, starts the dots and switches back to the
 * state image. onRecorderResult shows recognised text and stores it, so showRecognizedText can
 * later make it the tip. onTtsContent restores the stored tip.
 */
package com.dorbevan.carrobot.ui.micphone;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.ui.common.ReactMikeView;

public class RecorderTipView extends FrameLayout {
    private final String tag = "RecorderTipView";

    private ImageView stateImage;
    private LoadingAbleTextView ttsText;
    private ReactMikeView volumeView;
    /**
     * The tip restored by startRecording and onTtsContent. It is null until a setTextTips call,
     * and setString(null) then clears the text.
     */
    private String tipText = null;
    /**
     * The last non-empty result passed to onRecorderResult.
     */
    private String recognizedText = null;

    public RecorderTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.common_recorder_tip_view, this);
        stateImage = (ImageView) findViewById(R.id.comm_state_imageview);
        ttsText = (LoadingAbleTextView) findViewById(R.id.comm_tts_textview);
        volumeView = (ReactMikeView) findViewById(R.id.comm_record_volume_view);
        // The meter starts hidden, and only showVolumeView(true) shows it.
        volumeView.setVisibility(View.GONE);
    }

    public RecorderTipView(Context context) {
        this(context, null);
    }

    public void setTtsVisible(boolean visible) {
        if (ttsText != null) {
            ttsText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void showStateImage() {
        stateImage.setVisibility(View.VISIBLE);
        volumeView.setVisibility(View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void setEditBackground(int res) {
        ttsText.setBackgroundResource(res);
        // Sets 2 px side padding, a minimum width from the search-box dimension and centred text.
        // clearEditBackground undoes the background, width and alignment, but not this padding.
        ttsText.setPadding(2, 0, 2, 0);
        int width = (int) getResources().getDimension(R.dimen.navi_search_box_width);
        ttsText.setMinWidth(width);
        ttsText.setTextAlignment(TEXT_ALIGNMENT_CENTER);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void clearEditBackground() {
        ttsText.setBackground(null);
        ttsText.setMinWidth(0);
        ttsText.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
    }

    /**
     * The state image is hidden either way, so passing false hides both the image and the meter.
     */
    private void showVolumeView(boolean isUseWaveView) {
        if (isUseWaveView) {
            volumeView.setVisibility(View.VISIBLE);
        } else {
            volumeView.setVisibility(View.GONE);
        }
        stateImage.setVisibility(View.GONE);
    }

    private void setText(String txt) {
        // Stopping first hides the dots and restores the wrap-content width before the new text
        // appears.
        ttsText.stopLoading();
        ttsText.setString(txt);
        AILog.d(tag, "setText: " + tipText);
    }

    public void setTextTips(int strId) {
        Resources res = getResources();
        tipText = res.getString(strId);
        setText(tipText);
    }

    public void setTextTips(String textTip) {
        AILog.d(tag, "setTextTips:" + textTip);
        this.tipText = textTip;
        setText(tipText);
    }

    public void startRecording(boolean isUseWaveView) {
        AILog.d(tag, "startRecording preText:" + tipText);
        showVolumeView(isUseWaveView);
        ttsText.stopLoading();
        ttsText.setString(tipText);
    }

    public void stopRecording() {
        AILog.d(tag, "stopRecording");
        // The text is cleared so only the dots show. startLoading relies on ttsText having layout
        // params from the inflated layout.
        ttsText.setText(null);
        ttsText.startLoading();
        showStateImage();
    }

    public void showRecognizedText() {
        AILog.d(tag, "showRec recText:" + recognizedText);
        if (!TextUtils.isEmpty(recognizedText)) {
            // Going through setTextTips makes the recognised text the new tipText, so a later
            // startRecording or onTtsContent shows it again.
            setTextTips(recognizedText);
        }
    }

    public void onRecorderResult(String rec) {
        AILog.d(tag, "onRecorderResult rec:" + rec);
        // A null or empty result leaves the text, the views and recognizedText unchanged.
        if (!TextUtils.isEmpty(rec)) {
            setText(rec);
            showStateImage();
            recognizedText = rec;
        }
    }

    public void onRecorderError(int err) {
        AILog.d(tag, "onRecorderError errId:" + err);
    }

    public void setVolumeLevel(float volume) {
        if (volumeView != null) {
            // The level is cut to an int, so 37.9 becomes 37.
            volumeView.setVolumn((int) volume);
        }
    }

    public void onTtsContent(String content) {
        AILog.d(tag, "onTTSContent " + content);
        // The content argument is only logged. The view shows the stored tipText instead.
        setText(tipText);
        showStateImage();
    }
}
