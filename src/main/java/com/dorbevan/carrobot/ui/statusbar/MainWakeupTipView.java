/*
 * Shows the main-screen wakeup tip as either the record or the no-record string resource. The
 * recorded state is a static flag, so once markRecorded runs on any instance, instances inflated
 * later start with the record text. The record text is built by formatting a fixed literal into a
 * resource string and parsing it as HTML.
 */
package com.dorbevan.carrobot.ui.statusbar;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbevan.carrobot.R;

public class MainWakeupTipView extends RelativeLayout {

    private TextView tipText;
    /**
     * Static, so the flag is shared by all instances and lasts for the life of the process.
     */
    private static boolean wakeupRecorded = false;

    public MainWakeupTipView(Context context) {
        this(context, null);
    }

    public MainWakeupTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindTipText(getContext());
    }

    private void bindTipText(Context context) {
        tipText = (TextView) findViewById(R.id.wakeup_tip_textview);

        if (wakeupRecorded) {
            // The literal has two characters, so the first branch is the one taken.
            if ("萝卜".length() <= 2) {
                tipText.setText(Html.fromHtml(String.format(
                        getResources().getString(
                                R.string.main_screen_tip_record_text), "萝卜")));
            } else {
                tipText.setText(Html.fromHtml(String.format(
                        getResources().getString(
                                R.string.main_screen_tip_record_text_simple),"萝卜")));
            }
        } else {
            tipText.setText(R.string.main_screen_tip_norecord_text);
        }
    }

    /**
     * Only the first call changes anything; later calls, and other instances already bound, are
     * left as they are.
     */
    public void markRecorded() {
        if (!wakeupRecorded) {
            wakeupRecorded = true;
            if ("萝卜".length() <= 2) {
                tipText.setText(Html.fromHtml(String.format(
                        getResources().getString(
                                R.string.main_screen_tip_record_text), "萝卜")));
            } else {
                tipText.setText(Html.fromHtml(String.format(
                        getResources().getString(
                                R.string.main_screen_tip_record_text_simple),"萝卜")));
            }
        }
    }
}
