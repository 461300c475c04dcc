/*
 * Message text panel, inflated from its own layout, that shows either incoming chat messages or
 * live speech recognition text in one text view. Incoming text, unsupported and face messages pass
 * through the emoji formatter, sized to the view's current text size. Once sender names are
 * enabled, group messages get a name prefix.
 */
package com.dorbevan.carrobot.ui.wechat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bean.WeChatAsrRealBackInfo;
import com.dorbevan.carrobot.bean.WeChatIncomingMsgInfo;
import com.dorbevan.carrobot.wechat.utils.FaceEmojiFormatter;

public class WcMsgContentView extends FrameLayout {
    private TextView contentTextView;
    /**
     * Set only by enableSenderName and never cleared here, so it stays on for the view's lifetime.
     */
    private boolean showSenderName;

    public WcMsgContentView(Context context) {
        this(context, null);
    }

    public WcMsgContentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View.inflate(context, R.layout.wx_msg_content_view, this);
        contentTextView = (TextView) findViewById(R.id.wechat_content_textview);
    }

    public void enableSenderName() {
        showSenderName = true;
        // formatWithFace reads the text size at call time, so emoji are sized for whatever this
        // appearance sets.
        contentTextView.setTextAppearance(getContext(), R.style.WcMainMsgTextStyle);
    }

    private String formatSenderPrefix(String senderName, String content) {
        StringBuilder sb = new StringBuilder();

        // Joins name, colon, space and content; for example, A and hi give A: hi.
        return sb.append(senderName).append(": ").append(content).toString();
    }

    public void showIncomingMsg(WeChatIncomingMsgInfo msgInfo) {
        // Other message kinds keep the previous text and visibility; only the background is
        // cleared.
        if (msgInfo.isText() || msgInfo.isUnsupported() || msgInfo.isFace()) {
            String content;

            if (msgInfo.isGroup() && showSenderName) { // 群消息才显示发送者的昵称
                String senderName = msgInfo.getGroupMember().getName();
                content = formatSenderPrefix(senderName, msgInfo.getContent());
            } else {
                content = msgInfo.getContent();
            }

            CharSequence sp = FaceEmojiFormatter.getInstance().formatWithFace(getContext(), content, (int)contentTextView.getTextSize());
            contentTextView.setText(sp);
            contentTextView.setVisibility(View.VISIBLE);
        }

        // Resource id 0 removes any background; both display paths end this way.
        setBackgroundResource(0);
    }

    public void showAsrResult(WeChatAsrRealBackInfo asrInfo) {
        contentTextView.setVisibility(View.VISIBLE);
        contentTextView.setText(asrInfo.getRecText());

        setBackgroundResource(0);
    }

    public TextView getWeChatContentTextView() {
        return contentTextView;
    }
}
