/*
 * Avatar image with an overlaid message-count badge, inflated from its own layout. The count is
 * stored so that refreshBadgeVisibility can apply the same rule again after hideBadge: the badge
 * shows only for counts above one.
 */
package com.dorbevan.carrobot.ui.wechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;

/**
 * 
 * <p>
 * Title:微信头像显示+消息计数显示
 */
public class WcHeaderImageView extends FrameLayout {
    private TextView badgeTextView;
    /**
     * Holds 0 whenever setBadgeCount hid the badge, since counts of one or less are reset.
     */
    private int badgeCount = 0;
    private ImageView headerImageView;

    public WcHeaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.wc_header_view, this);

        headerImageView = (ImageView) findViewById(R.id.header_imageview);
        badgeTextView = (TextView) findViewById(R.id.count_textview);

        // 设置初始默认的微信图标 默认情况下badge是隐藏状态
        headerImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.wx_default_head));
        // Running the count rule with 0 hides the badge from the start.
        setBadgeCount(badgeCount);
    }

    public WcHeaderImageView(Context context) {
        this(context, null);
    }

    public void setImage(Bitmap bm) {
        headerImageView.setImageBitmap(bm);
    }

    public void setImageResource(int resId) {
        headerImageView.setImageResource(resId);
    }

    /**
     * 设置微信头像的尺寸
     * 
     * @param imageWidth
     */
    public void setImageWidth(int imageWidth) {
        // The cast needs the image's parent in the inflated layout to be a FrameLayout; setting
        // width and height to the same value makes the image square.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) headerImageView.getLayoutParams();
        lp.height = imageWidth;
        lp.width = imageWidth;
        headerImageView.setLayoutParams(lp);
    }

    /**
     * 该方法与图像的宽度有关
     * 
     * @param badgeWidth
     */
    public void setBadgeWidth(int badgeWidth) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) badgeTextView.getLayoutParams();
        lp.width = badgeWidth;
        lp.height = badgeWidth;
        // The badge is square and shifted right by half its width; for example, a width of 20
        // gives a left margin of 10.
        lp.setMargins(badgeWidth / 2, 0, 0, 0);
        badgeTextView.setLayoutParams(lp);
    }

    /**
     * 设置微信消息的数量
     * 
     * @param count
     */
    public void setBadgeCount(int count) {
        badgeCount = count;
        AILog.d("WcHeaderImageView", "msg count:" + count);
        if (badgeCount > 1) {
            badgeTextView.setVisibility(View.VISIBLE);
        } else {
            // Counts of 1 or less, negatives included, are stored and written as 0 while hidden; a
            // count of 5 shows the text 5.
            badgeCount = 0;
            badgeTextView.setVisibility(View.INVISIBLE);
        }

        badgeTextView.setText(String.valueOf(badgeCount));
    }

    public void hideBadge() {
        // Hides the badge without changing the stored count, so refreshBadgeVisibility can show it
        // again.
        badgeTextView.setVisibility(View.INVISIBLE);
    }

    public void refreshBadgeVisibility() {
        if (badgeCount > 1) {
            badgeTextView.setVisibility(View.VISIBLE);
        } else {
            badgeTextView.setVisibility(View.INVISIBLE);
        }
    }
}
