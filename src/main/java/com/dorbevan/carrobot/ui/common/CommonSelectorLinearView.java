/*
 * Base LinearLayout for selector rows and pages that stores a click listener and an integer index
 * for subclasses. Subclasses read the protected listener to report which BaseInfo and position
 * were clicked; the index is only stored and returned here.
 */
package com.dorbevan.carrobot.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dorbevan.ailbs.bean.BaseInfo;

public class CommonSelectorLinearView extends LinearLayout {

    /**
     * Subclasses copy this onto child rows when they create them, so it must be set before rows
     * are populated.
     */
    protected ItemClickListener itemClickListener;
    protected int index =0;

    public CommonSelectorLinearView(Context context) {
        super(context);
    }

    public CommonSelectorLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonSelectorLinearView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemInfoClickListener(ItemClickListener itemListener){
        itemClickListener = itemListener;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public interface ItemClickListener {

        void onItemInfoClick(BaseInfo info, int position);

    }
}
