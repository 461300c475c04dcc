/*
 * Represents one row of a POI selection page. setData fills the name, address, distance and
 * 1-based number and keeps the PoiInfo. A click then reports that PoiInfo and getIndex() to the
 * base class's itemClickListener. Child views are bound in onFinishInflate, so the row must come
 * from XML inflation before setData is called.
 */
package com.dorbevan.carrobot.ui.navigation;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dorbevan.aibase.common.UnitConversionUtil;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.ui.common.CommonSelectorLinearView;

public class NavigationSelectorPageItemView extends CommonSelectorLinearView {

    private TextView indexView;
    private TextView nameView;
    private TextView detailView;
    private TextView distanceView;

    private PoiInfo poiInfo;

    public NavigationSelectorPageItemView(Context context) {
        this(context, null);
    }

    public NavigationSelectorPageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private void initViews(){
        nameView = (TextView)findViewById(R.id.navigation_item_name_textview);
        detailView = (TextView)findViewById(R.id.navigation_item_detail_textview);
        distanceView = (TextView)findViewById(R.id.navigation_item_distance_textview);
        indexView = (TextView) findViewById(R.id.selector_base_page_item_index);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored when no listener is set; before setData the reported PoiInfo
                // is null.
                if(itemClickListener != null) {
                    itemClickListener.onItemInfoClick(poiInfo, getIndex());
                }
            }
        });
    }

    public void setData(PoiInfo poiInfo, int index) {
        nameView.setText(poiInfo.getName());

        //地址为空或为 "[]" 则设置为不可见
        if(TextUtils.isEmpty(poiInfo.getAddress()) || TextUtils.equals("[]", poiInfo.getAddress())) {
            detailView.setVisibility(View.INVISIBLE);
        }else{
            detailView.setText(poiInfo.getAddress());
        }

        distanceView.setText(UnitConversionUtil.formatMeterToCnStr(poiInfo.getDistance()));
        // The index is 0-based but shown from 1, so index 0 displays "1".
        indexView.setText(String.valueOf(index + 1));
        this.poiInfo = poiInfo;
        setIndex(index);
    }
}
