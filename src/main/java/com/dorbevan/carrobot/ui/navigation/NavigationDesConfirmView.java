/*
 * Shows one place as a name line and an address line, with both text views bound once the layout
 * is inflated.
 */
package com.dorbevan.carrobot.ui.navigation;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.carrobot.R;

public class NavigationDesConfirmView extends LinearLayout {

    private TextView nameText;
    private TextView detailText;

    public NavigationDesConfirmView(Context context) {
        this(context, null);
    }

    public NavigationDesConfirmView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    private void bindViews() {
        nameText = (TextView) findViewById(R.id.navigation_item_name_textview);
        detailText = (TextView) findViewById(R.id.navigation_item_detail_textview);
    }

    /**
     * item must not be null. An address that is empty or the literal "[]" hides the detail line;
     * any other address is written into it.
     */
    public void setData(PoiInfo item) {
        nameText.setText(item.getName());
        if (TextUtils.isEmpty(item.getAddress()) || TextUtils.equals("[]", item.getAddress())) {
            detailText.setVisibility(GONE);
        } else {
            detailText.setText(item.getAddress());
        }
    }
}
