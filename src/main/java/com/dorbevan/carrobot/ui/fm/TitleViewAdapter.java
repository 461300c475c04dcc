/*
 * Feeds a looping title strip to a Gallery, with one styled TextView per tab. getCount reports
 * Integer.MAX_VALUE, so positions go on without end and getView maps each one back to a title by
 * taking the remainder. The selected tab gets the selected text style, and onItemSelected changes
 * it and redraws.
 */
package com.dorbevan.carrobot.ui.fm;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;

import java.util.List;

public class TitleViewAdapter extends BaseAdapter {
    private Context mContext;
    private Drawable mDrawable = LauncherApplication.getAppContext().getResources()
            .getDrawable(R.drawable.gesture_right_arrow1_icon);
    private List<String> mTitles;
    private int mSelectTab;
    private int mWidth;

    public TitleViewAdapter(Context context, List<String> titles) {
        mContext = context;
        TypedArray typedArray = mContext.obtainStyledAttributes(R.styleable.Gallery);
        typedArray.recycle();
        mTitles = titles;
        mSelectTab = 0;
    }

    /**
     * Near endless, so the gallery can scroll in either direction; any non-null list reports this,
     * even an empty one.
     */
    @Override
    public int getCount() {
        return mTitles == null ? 0:Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        return mTitles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectTab(int selectTab) {
        this.mSelectTab = selectTab;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Example: with 5 titles, position 12 gives index 2. The title list must not be empty,
        // since the remainder by zero throws.
        int index = position % getDataCount();

        TextView viewItem = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.view_fm_title_list_item, null);
            viewItem = (TextView) convertView.findViewById(R.id.title_text_view);
            Log.d("TitleViewAdapter", "getView(), index:" + index + ", selectTab:" + mSelectTab);
        } else {
            // The TextView was stored as the tag when the view was first built, so a reused view
            // skips findViewById.
            viewItem = (TextView) convertView.getTag();
        }
        // Every tab gets the same layout size; only the text style marks the selected one.
        if (index == mSelectTab) {
            viewItem.setTextAppearance(mContext, R.style.title_circle_text_sel_style);
            viewItem.setLayoutParams(new Gallery.LayoutParams(mWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            viewItem.setTextAppearance(mContext, R.style.title_circle_text_style);
            viewItem.setLayoutParams(new Gallery.LayoutParams(mWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        convertView.setTag(viewItem);

        viewItem.setText(mTitles.get(index));
        return convertView;
    }

    public void onItemSelected(int position) {
        setSelectTab(position);
        notifyDataSetChanged();
    }

    public int getDataCount() {
        return mTitles == null ? 0:mTitles.size();
    }

    /**
     * Must be called before views are built, or every tab gets a width of 0.
     */
    public void setWidth(int width) {
        this.mWidth = width;
    }
}
