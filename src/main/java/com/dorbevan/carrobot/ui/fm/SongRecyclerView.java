package com.dorbevan.carrobot.ui.fm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The music page's horizontal list of song cards (layout id song_listview).
 */
public class SongRecyclerView extends RecyclerView {

    public SongRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
