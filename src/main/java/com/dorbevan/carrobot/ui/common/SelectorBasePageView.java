/*
 * Builds one page of selector rows from a list of BaseInfo and returns the size of a single row.
 * populateItems replaces all children, inflating a contact row for each ContactInfo and a
 * navigation row for each PoiInfo with a usable name. Each row gets the shared click listener and
 * focus setup, then the page measures itself without constraints. Other info types produce no row.
 */
package com.dorbevan.carrobot.ui.common;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dorbevan.ailbs.bean.BaseInfo;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bean.ContactInfo;
import com.dorbevan.carrobot.ui.navigation.NavigationSelectorPageItemView;
import com.dorbevan.util.FocusHelper;

import java.util.List;

public class SelectorBasePageView extends CommonSelectorLinearView {
    private static final String TAG = SelectorBasePageView.class.getName();

    public SelectorBasePageView(Context context) {
    	this(context,null);
    }
    
    public SelectorBasePageView(Context context,AttributeSet attrs) {
        super(context,attrs);
    }
    public Point populateItems(List<BaseInfo> infos){
    	// Stays 0,0 when the list is null or empty.
    	Point itemSize=new Point(0,0);
        // Rows are removed before the empty check, so an empty list clears the page.
        removeAllViews();
        if(infos == null || infos.size() == 0){
            return itemSize;
        }

        for(int i = 0; i < infos.size(); i++){
            BaseInfo info = infos.get(i);
            if(info instanceof ContactInfo){
                SelectorBasePageItemView v = (SelectorBasePageItemView)View.inflate(getContext(), R.layout.view_common_selector_base_page_item_view, null);
                // The margins copy the inflated row's vertical padding, adding the same space
                // outside the row.
                LayoutParams lp = new LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = v.getPaddingTop();
                lp.bottomMargin = v.getPaddingBottom();
                // i indexes the full list, so displayed numbers also count skipped entries.
                v.bind(info,i);
                // The listener is copied at creation time, so setting it later does not reach rows
                // already added.
                if(null != itemClickListener){
                    v.setOnItemInfoClickListener(itemClickListener);
                }

                addView(v, lp);
                FocusHelper.setupFocus(v);
            }else if (info instanceof PoiInfo) {
                // Names that are empty or exactly "[]" produce no row.
                if (!TextUtils.isEmpty(info.getName())
                        && !TextUtils.equals("[]", info.getName())) {

                    NavigationSelectorPageItemView v = (NavigationSelectorPageItemView) View.inflate(getContext(),
                            R.layout.navigation_selector_page_item_view, null);
                    v.setData((PoiInfo) info, i);
                    if (null != itemClickListener) {
                        v.setOnItemInfoClickListener(itemClickListener);
                    }

                    // Added without explicit layout params, unlike contact rows.
                    addView(v);
                    FocusHelper.setupFocus(v);
                }
            }
        }
        // UNSPECIFIED specs measure the natural size of all rows, independent of the parent.
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        		MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));  
        // Height is divided by the number of rows added; with no rows it falls back to infos.size.
        int rows = getChildCount() > 0 ? getChildCount() : infos.size();
        // For example, three rows measuring 450 px tall give an item height of 150, using integer
        // division.
        itemSize.set(getMeasuredWidth(), getMeasuredHeight()/rows);
        return itemSize;
    }

}
