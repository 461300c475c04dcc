/*
 * A RecyclerView adapter that shows songs as cards, each filled from a BaseMusicInfo in
 * showListData. Every bound card is also kept in viewList, and the id set through setCurViewItemId
 * picks which card the loading, play, pause, progress, favourite and rotation calls change in
 * place, without a rebind. Binding adds a card to viewList; recycling and removeFirstView take it
 * out. Each card also has a play-mode button that cycles the mode stored in FmPreferences and
 * sends an event to FmStateMachine.
 */
package com.dorbevan.carrobot.ui.fm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.phone.MemoryRecycleUtils;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.fm.bean.BaseMusicInfo;
import com.dorbevan.carrobot.fm.FmPreferences;
import com.dorbevan.carrobot.kaola.fm.RotateImage;
import com.dorbevan.carrobot.kaola.fm.MusicImageLoader;
import com.dorbevan.carrobot.sds.SdsSampleMessages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SongViewRecycleAdapter extends RecyclerView.Adapter<SongViewRecycleAdapter.SongViewHolder> {

    /**
     * Cards that are bound now; the state methods search it by song id, so a card missing from it
     * can't be updated in place.
     */
    private List<ViewItem> viewList;

    /**
     * Backs getItemCount and binding; setShowListData replaces this reference with the caller's
     * list.
     */
    private List<BaseMusicInfo> showListData;



    private Context mContext;
    /**
     * Song id of the current card; the state methods act only on a listed card whose id equals
     * this value.
     */
    private String curViewItemId = "notSet";

    public SongViewRecycleAdapter(Context context) {
        this.mContext = context;
        viewList = new ArrayList<ViewItem>();
        showListData = new ArrayList<BaseMusicInfo>();
    }


    /**
     * Bit 1 shows the play-state icon and bit 4 shows the progress bar; a clear bit hides that
     * view. So 4 gives loading (bar only), 1 gives paused (icon only) and 0 gives playing (both
     * hidden).
     */
    private void setViewItem(ViewItem viewItem, int what) {

        if ((what & 1) > 0) {
            viewItem.getPlayState().setVisibility(View.VISIBLE);
        } else {
            viewItem.getPlayState().setVisibility(View.INVISIBLE);
        }

        if ((what & 4) > 0) {
            viewItem.getProgressBar().setVisibility(View.VISIBLE);
        } else {
            viewItem.getProgressBar().setVisibility(View.INVISIBLE);
        }
    }

    private void setViewLoadingState(ViewItem viewItem) {
        Log.d("SongViewAdapter", "setViewLoadingState()");
        if (viewItem != null) {
            setViewItem(viewItem, 4);
        }
    }

    /**
     * Linear search that returns the first listed card whose id equals curViewItemId, or null when
     * none is bound, for example after clear or before the current song is on screen.
     */
    private ViewItem getCurViewItem() {
        ViewItem curItem = null;
        Iterator<ViewItem> iterator = viewList.iterator();
        ViewItem curViewItem;
        while (iterator.hasNext()) {
            curViewItem = iterator.next();
            if (curViewItemId.equals(curViewItem.getId())) {
                curItem = curViewItem;
                break;
            }
        }

        return curItem;
    }

    @Override
    public int getItemCount() {
        return showListData.size();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i("SongViewAdapter", "onCreateViewHolder");
        View view = View.inflate(mContext, R.layout.view_fm_song_list, null);

        return new SongViewHolder(view);
    }

    @Override
    public void onViewRecycled(SongViewHolder holder) {

        // List.remove uses ViewItem.equals, which compares song ids, so this drops the first
        // listed card with the same id, not always this exact holder's card.
        viewList.remove(holder.mViewItem);
        AILog.d("SongViewAdapter", "onViewRecycled");
        super.onViewRecycled(holder);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Fills the holder's card from the data at position and lists it, so later state calls can
     * find it by the song id that loadData sets.
     */
    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        Log.i("SongViewAdapter", "getView start"+ " position:" + position + ";");
        if (holder == null) {
            Log.i("SongViewAdapter", "get null holder;");
            return;
        }
        if (holder.mViewItem == null) {
            Log.i("SongViewAdapter", "get holder,but mViewItem is null;");
            View view = View.inflate(mContext, R.layout.view_fm_song_list, null);
            holder.mViewItem = new ViewItem(view);
        }

        ViewItem viewItem = holder.mViewItem;
        // A holder bound again without being recycled is still listed; drop that same item first.
        Iterator<ViewItem> boundIterator = viewList.iterator();
        while (boundIterator.hasNext()) {
            // Uses == and not equals, so other cards that show the same song id stay listed.
            if (boundIterator.next() == viewItem) {
                boundIterator.remove();
            }
        }
        // The card's id changes here, before it is listed again, so getCurViewItem matches it
        // under its new song from then on.
        viewItem.loadData(showListData.get(position));

        viewList.add(viewItem);

        Log.i("SongViewAdapter", "getView end");

    }

    /**
     * Builds its ViewItem from the inflated card view, so each holder owns exactly one set of card
     * views.
     */
    class SongViewHolder extends RecyclerView.ViewHolder {
        private ViewItem mViewItem;
        public SongViewHolder(View itemView) {
            super(itemView);
            mViewItem = new ViewItem(itemView);
        }
    }

    /**
     * Does nothing when no listed card matches the current id.
     */
    public void setLoadingState() {
        ViewItem viewItem = getCurViewItem();
        setViewLoadingState(viewItem);
    }

    /**
     * Hides the icon and the progress bar, then starts the cover rotating; only the view changes,
     * not the data bean.
     */
    public void setPlayState() {

        ViewItem viewItem = getCurViewItem();

        if (viewItem != null) {

            Log.d("SongViewAdapter", "setPlayState()" + viewItem.getSongName().getText());
            setViewItem(viewItem, 0);
            // startRoted
            viewItem.startCoverRoted();
        } else {
            Log.d("SongViewAdapter", "setPlayState() curViewItem is null");
        }
    }

    /**
     * Shows the play icon, whose click listener resumes audio while it is visible, and stops the
     * cover rotating.
     */
    public void setPauseState() {

        ViewItem curItem = getCurViewItem();
        if (curItem != null) {
            setViewItem(curItem, 1);
            // pause
            curItem.endCoverRoted();
        }
    }

    /**
     * Applies rate to the progress view of the card found by curViewItemId.
     */
    public void setProgress(String songID, float rate) {
        ViewItem curItem = getCurViewItem();
        if (curItem != null) {
            curItem.getFmProgressView().setProgress(rate);
        }
    }

    /**
     * Empties only the bound-card list; showListData and the item count stay the same, so state
     * calls find no card until views are bound again.
     */
    public void clear() {
        viewList.clear();
        MemoryRecycleUtils.gc();
    }

    /**
     * Changes only the view; loadData redraws the heart from the bean's own flag, so this icon
     * lasts until the card is bound again unless that flag is set.
     */
    public void setFav() {

        ViewItem viewItem = getCurViewItem();

        if (viewItem != null) {
            viewItem.setFav();
        }
    }

    public void stopRoted() {
        ViewItem curItem = getCurViewItem();
        if (curItem != null) {
            curItem.endCoverRoted();
        }
    }

    /**
     * The views of one song card plus the id of the song bound to it; the id is "-1" until
     * loadData runs.
     */
    private class ViewItem {
        private String id;
        private RotateImage mImage;
        private TextView mSongName;

        private TextView mArtist;
        private ImageView mPlayState;
        private ProgressBar mProgressBar;
        private View mMusicRootView;
        private View mMusicContentFrame;
        private LinearLayout mLinearLayout;
        private FmProgressView mFmProgressView;
        private ImageView mPlayMode;
        /**
         * The visibilities the layout gives these views, read in init so that a NONE or missing
         * state can restore them.
         */
        private int mDefaultPlayStateVisibility;
        private int mDefaultProgressBarVisibility;

        public RotateImage getImage() {
            return mImage;
        }

        public TextView getSongName() {
            return mSongName;
        }

        public FmProgressView getFmProgressView() {
            return mFmProgressView;
        }

        public ImageView getPlayState() {
            return mPlayState;
        }

        public ProgressBar getProgressBar() {
            return mProgressBar;
        }

        public String getId() {
            return id;
        }

        public ViewItem(View rootView) {
            init(rootView);
        }

        public void init(View rootView) {
            this.id = "-1";
            mMusicRootView = rootView.findViewById(R.id.music_root_view);
            mImage = (RotateImage) rootView.findViewById(R.id.song_img);
            mSongName = (TextView) rootView.findViewById(R.id.song_name);
            mPlayState = (ImageView) rootView.findViewById(R.id.play_st_img);
            mPlayState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resumes only while the icon is visible, that is in the paused state, as
                    // setViewItem shows it only with bit 1.
                    if(mPlayState.getVisibility()==View.VISIBLE){
                        SdsSampleMessages.resumeAudio();
                    }
                    AILog.d("SongViewAdapter","onPlayState Click visible:"+mPlayState.getVisibility());
                }
            });
            mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            mDefaultPlayStateVisibility = mPlayState.getVisibility();
            mDefaultProgressBarVisibility = mProgressBar.getVisibility();

            mLinearLayout = (LinearLayout) rootView.findViewById(R.id.top_view);
            mFmProgressView = (FmProgressView) rootView.findViewById(R.id.play_progress_rate);
            mArtist = (TextView) rootView.findViewById(R.id.artist_name);
            mMusicContentFrame = rootView.findViewById(R.id.music_content_frame);
            mPlayMode = (ImageView)rootView.findViewById(R.id.play_mode);
            // 设置播放模式
            String playMode = FmPreferences.getPlayMode();
            // A stored mode that matches none of the three strings leaves the layout's icon as it
            // is.
            if ("orede_play".equalsIgnoreCase(playMode)) {
                mPlayMode.setImageResource(R.drawable.ic_music_sequent);
            } else if ("single_play".equalsIgnoreCase(playMode)) {
                mPlayMode.setImageResource(R.drawable.ic_music_single);
            } else if ("random_play".equalsIgnoreCase(playMode)) {
                mPlayMode.setImageResource(R.drawable.ic_music_random);
            }
            AILog.d("SongViewAdapter","init play mode:"+playMode);
            // Cycles orede_play to single_play, to random_play, back to orede_play, saving the
            // mode and updating the icon; an unknown stored mode changes nothing, but the change
            // event is still sent.
            mPlayMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String lastPlayMode = FmPreferences.getPlayMode();
                    AILog.d("SongViewAdapter","setPlayMode lastPlayMode:"+lastPlayMode);
                    if ("orede_play".equalsIgnoreCase(lastPlayMode)) {
                        FmPreferences.setPlayMode("single_play");
                        mPlayMode.setImageResource(R.drawable.ic_music_single);
                    } else if ("single_play".equalsIgnoreCase(lastPlayMode)) {
                        FmPreferences.setPlayMode("random_play");
                        mPlayMode.setImageResource(R.drawable.ic_music_random);
                    } else if ("random_play".equalsIgnoreCase(lastPlayMode)) {
                        FmPreferences.setPlayMode("orede_play");
                        mPlayMode.setImageResource(R.drawable.ic_music_sequent);
                    }
                    // notify the play mode change
                    FmStateMachine.getInstance().sendEvent(FmStateMachine.FMEvent.FM_CHANGE_PLAY_MODE, null);
                }
            });
        }

        /**
         * A null bean leaves the card showing its earlier song and id.
         */
        public void loadData(BaseMusicInfo musicInfo) {
            if (musicInfo == null) {
                Log.w("SongViewAdapter", "loadData(), no viewItemBean in queue(bean==null)");
                return;
            }
            Log.i("SongViewAdapter",musicInfo.toString());
            this.id = musicInfo.getId();
            // A new listener is set on each bind and replaces the one before; a tap on the card
            // calls sendLuoBoResult.
            mMusicRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SdsSampleMessages.sendLuoBoResult();
                    AILog.d("SongViewAdapter","MusicRootView click...");
                }
            });

            mSongName.setText(musicInfo.getmSongName());
            // A card bound again shows the heart only for a favourite.
            mSongName.setCompoundDrawablesWithIntrinsicBounds(0, 0, musicInfo.ismIsFav() ? R.drawable.ic_music_ilike : 0, 0);
            MusicImageLoader.getInstance().loadImage(getImage(), musicInfo.getmImageUrl(),
                    mContext.getResources().getDimensionPixelSize(R.dimen.fm_image_icon_size));
            //设置艺术家的名字
            if ("".equals(musicInfo.getmArtist())) {
                // Only an empty string gets the default artist text.
                mArtist.setText(mContext.getResources().getText(R.string.fm_default_artist_name));
            } else {
                mArtist.setText(musicInfo.getmArtist());
            }
            // Only PLAY keeps the cover rotating. No state or NONE restores the layout's icon and
            // progress bar.
            if (!BaseMusicInfo.ItemState.PLAY.equals(musicInfo.getmState())) {
                endCoverRoted();
            }
            if (musicInfo.getmState() == null || BaseMusicInfo.ItemState.NONE.equals(musicInfo.getmState())) {
                mPlayState.setVisibility(mDefaultPlayStateVisibility);
                mProgressBar.setVisibility(mDefaultProgressBarVisibility);
            } else {
                // Example: a PAUS bean stops rotation, then shows the icon and hides the bar
                // through flag 1; a PLAY bean hides both through flag 0 and starts rotation.
                if (BaseMusicInfo.ItemState.LOAD.equals(musicInfo.getmState())) {
                    setViewItem(this, 4);
                } else if (BaseMusicInfo.ItemState.PAUS.equals(musicInfo.getmState())) {
                    setViewItem(this, 1);
                } else if (BaseMusicInfo.ItemState.PLAY.equals(musicInfo.getmState())) {
                    setViewItem(this, 0);
                    startCoverRoted();
                }
            }
            // 设置播放模式
            String playMode = FmPreferences.getPlayMode();
            if ("orede_play".equalsIgnoreCase(playMode)) {
                mPlayMode.setImageResource(R.drawable.ic_music_sequent);
            } else if ("single_play".equalsIgnoreCase(playMode)) {
                mPlayMode.setImageResource(R.drawable.ic_music_single);
            } else if ("random_play".equalsIgnoreCase(playMode)) {
                mPlayMode.setImageResource(R.drawable.ic_music_random);
            }
            AILog.d("SongViewAdapter","loadData play mode:"+playMode);
        }

        public void startCoverRoted() {
            mImage.start();
        }

        public void endCoverRoted() {
            mImage.stop();
        }

        /** The favourite's heart after the title. */
        public void setFav() {
            mSongName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_music_ilike, 0);
        }

        /**
         * Two cards are equal when their song ids are equal, so List.remove and similar lookups on
         * viewList match by song, not by object.
         */
        @Override
        public boolean equals(Object o) {
            //如果对象是ViewItem的实例，其ID相等的时候返回true
            if (o instanceof ViewItem) {
                return this.id.equals(((ViewItem) o).getId());
            }

            return super.equals(o);
        }
    }

    public void setCurViewItemId(String curViewItemId){
        this.curViewItemId = curViewItemId;
    }

    /**
     * Removes the first song from the data and its bound card, then has the RecyclerView animate
     * the removal; the data list must not be empty, or get(0) throws.
     */
    public void removeFirstView(){
        int position = 0;
        removeView(position);
        notifyItemRemoved(position);
    }

    /**
     * Finds the first listed card with the removed song's id; when no such card is bound, curView
     * stays null and removing null from viewList removes nothing.
     */
    private void removeView(int position) {
        BaseMusicInfo removeInfo= showListData.get(position);
        ViewItem curView = null;
        Iterator<ViewItem> iterator = viewList.iterator();
        ViewItem curViewItem;
        while (iterator.hasNext()) {
            curViewItem = iterator.next();
            if (removeInfo.getId().equals(curViewItem.getId())) {
                curView = curViewItem;
                break;
            }
        }
        viewList.remove(curView);
        showListData.remove(position);
        AILog.d("SongViewAdapter","removeView musicInfo:"+removeInfo+",position:"+position);
    }

    /**
     * Kept by reference with no notify call, so the caller must notify the adapter, and
     * removeFirstView also removes from the caller's list.
     */
    public void setShowListData(List<BaseMusicInfo> showListData) {
        this.showListData = showListData;
    }

}
