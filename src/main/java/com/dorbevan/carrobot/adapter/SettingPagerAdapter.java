/*
 * Groups setting items into pages of three, each page a view inflated once with three
 * SettingItemView slots. Each item goes through addItem, which appends it, inflates a new page
 * when the item starts a new group of three, and fills the matching slot's icon, red point and
 * toggle. instantiateItem later rewrites a slot's title, content, state and click handling only
 * when they differ from its item, then reattaches the cached page to the pager. Pages, holders and
 * items are kept side by side, so page p and holder p cover items 3p to 3p + 2.
 */
package com.dorbevan.carrobot.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bean.SettingItem;
import com.dorbevan.carrobot.ui.main.SettingItemView;
import com.dorbevan.util.FocusHelper;

import java.util.ArrayList;
import java.util.List;

public class SettingPagerAdapter extends PagerAdapter {
    private List<SettingItem> items = new ArrayList<SettingItem>();
    /**
     * Page views are kept for the adapter's whole life and reused, never inflated again.
     */
    private List<View> pageViews = new ArrayList<View>();
    /**
     * Holds one holder per page view, in the same order.
     */
    private List<ItemHolder> holders = new ArrayList<>();
    private Context context;
    private SettingPageListener listener;

    public SettingPagerAdapter(Context context) {
        this.context = context;
    }

    public void addItem(final SettingItem item) {
        items.add(item);
        // A remainder of 1 means the new item opens a page, as for the 1st, 4th and 7th items.
        if (items.size() % 3 == 1) {
            View v = View.inflate(context, R.layout.setting_page_view, null);
            pageViews.add(v);
        }

        ItemHolder holder = null;
        // Takes the holder of the newest page. The lookup only fails right after a page was added,
        // and the new holder appended then keeps holders the same length as pageViews.
        try {
            holder = holders.get(pageViews.size() - 1);
        } catch (IndexOutOfBoundsException e) {
            holder = new ItemHolder();
            holders.add(holder);
        }

        // Item n goes to page (n - 1) / 3 and slot (n - 1) % 3, e.g. the 5th item gives page 1 and
        // the second slot.
        if ((items.size() - 1) % 3 == 0) {
            holder.firstItem = (SettingItemView) pageViews.get((items.size() - 1) / 3).findViewById(
                    R.id.set_position_1);
            holder.firstItem.setVisibility(View.VISIBLE);
            holder.firstItem.setIcon(item.getIndex());
            holder.firstItem.setRedpointVisible(item.getSelected());
            // A dirty item has its toggle hidden. Nothing here shows it again.
            if (item.getDirty()) {
                holder.firstItem.hideToggle();
            }
        }
        if ((items.size() - 1) % 3 == 1) {
            holder.secondItem = (SettingItemView) pageViews.get((items.size() - 1) / 3).findViewById(
                    R.id.set_position_2);
            holder.secondItem.setVisibility(View.VISIBLE);
            holder.secondItem.setIcon(item.getIndex());
            holder.secondItem.setRedpointVisible(item.getSelected());

            if (item.getDirty()) {
                holder.secondItem.hideToggle();
            }
        }
        if ((items.size() - 1) % 3 == 2) {
            holder.thirdItem = (SettingItemView) pageViews.get((items.size() - 1) / 3).findViewById(
                    R.id.set_position_3);
            holder.thirdItem.setVisibility(View.VISIBLE);
            holder.thirdItem.setIcon(item.getIndex());
            holder.thirdItem.setRedpointVisible(item.getSelected());

            if (item.getDirty()) {
                holder.thirdItem.hideToggle();
            }

        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getCount() {
        // Rounds up to pages of three, e.g. 7 items give 6 / 3 + 1 = 3.
        return (items.size() - 1) / 3 + 1;
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces the pager to re-instantiate pages on notifyDataSetChanged, which reruns the slot
        // refresh checks in instantiateItem.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The modulo maps the position onto a cached page. For positions below getCount it equals
        // the position.
        int index = position % pageViews.size();
        View v = pageViews.get(index);
        final ItemHolder holder = holders.get(index);

        v.setTag(position);
        Log.i("SettingPagerAdapter", "instantiateItem position:" + index);
        if (index * 3 + 0 < this.items.size()) {
            // A slot is rewritten when its item has no content, or when the content, show state or
            // red point differs from what the slot shows. Otherwise the slot is left as it is,
            // title included.
            if (this.items.get(index * 3 + 0).getContent() == null
                    || !this.items.get(index * 3 + 0).getContent()
                    .equals(holder.firstItem.getContent())
                    || this.items.get(index * 3 + 0).getShowState() != holder.firstItem
                    .getShowState()
                    || this.items.get(index * 3 + 0).getSelected() != holder.firstItem
                    .getRedpointVisible()) {
                Log.i("SettingPagerAdapter", "refresh item 1");
                final SettingItem item = this.items.get(index * 3 + 0);
                holder.firstItem.setTitle(item.getLabel());
                holder.firstItem.setContent(item.getContent());
                holder.firstItem.setShowState(item.getShowState());
                holder.firstItem.setRedpointVisible(item.getSelected());
                holder.firstItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.getListener() != null) {
                            item.getListener().onSetItemClicked(item);
                        }
                    }
                });
                // bindItem sets up focus and installs its own click listener in place of the one
                // just set; both forward to the item's listener.
                bindItem(holder.firstItem, item);
            }
        }
        // The second slot is refreshed by the same test as the first, for item 3p + 1.
        if (index * 3 + 1 < this.items.size()) {
            if (this.items.get(index * 3 + 1).getContent() == null
                    || !this.items.get(index * 3 + 1).getContent()
                    .equals(holder.secondItem.getContent())
                    || this.items.get(index * 3 + 1).getShowState() != holder.secondItem
                    .getShowState()
                    || this.items.get(index * 3 + 1).getSelected() != holder.secondItem
                    .getRedpointVisible()) {
                Log.i("SettingPagerAdapter", "refresh item 2");
                final SettingItem item = this.items.get(index * 3 + 1);
                holder.secondItem.setTitle(item.getLabel());
                holder.secondItem.setContent(item.getContent());
                holder.secondItem.setShowState(item.getShowState());
                holder.secondItem.setRedpointVisible(item.getSelected());
                holder.secondItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.getListener() != null) {
                            item.getListener().onSetItemClicked(item);
                        }
                    }
                });
                bindItem(holder.secondItem, item);
            }
        }
        // Likewise for the third slot and item 3p + 2. Slots past the end of the list are not
        // touched.
        if (index * 3 + 2 < this.items.size()) {
            if (this.items.get(index * 3 + 2).getContent() == null
                    || !this.items.get(index * 3 + 2).getContent()
                    .equals(holder.thirdItem.getContent())
                    || this.items.get(index * 3 + 2).getShowState() != holder.thirdItem
                    .getShowState()
                    || this.items.get(index * 3 + 2).getSelected() != holder.thirdItem
                    .getRedpointVisible()) {
                Log.i("SettingPagerAdapter", "refresh item 3");
                final SettingItem item = this.items.get(index * 3 + 2);
                holder.thirdItem.setTitle(item.getLabel());
                holder.thirdItem.setContent(item.getContent());
                holder.thirdItem.setShowState(item.getShowState());
                holder.thirdItem.setRedpointVisible(item.getSelected());
                holder.thirdItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.getListener() != null) {
                            item.getListener().onSetItemClicked(item);
                        }
                    }
                });
                bindItem(holder.thirdItem, item);
            }
        }

        // A cached page may still be attached to a parent, and adding a view that already has a
        // parent throws, so it is detached first.
        ViewParent parent = v.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(v);
        }
        container.addView(v);
        return v;
    }

    public int getPageCount() {
        // Equals the number of pages addItem has created.
        return holders.size();
    }

    public int getPageIndexOf(SettingItem item) {
        // If the same item was added more than once, its last position decides the page, e.g.
        // index 4 gives page 1. An absent item gives -1.
        int index = items.lastIndexOf(item);
        if (index != -1) {
            return index / 3;
        }
        return -1;
    }

    /**
     * Holds the three slot views of one page, set by addItem as items reach each slot. Slots not
     * yet reached stay null.
     */
    static class ItemHolder {
        private SettingItemView firstItem;
        private SettingItemView secondItem;
        private SettingItemView thirdItem;
    }

    public void setListener(SettingPageListener listener) {
        this.listener = listener;
    }

    public interface SettingPageListener {

    }

    /**
     * Shared by all three slots: sets up focus, then forwards clicks to the item's own listener
     * when it has one.
     */
    private void bindItem(View item, final SettingItem data) {
        FocusHelper.setupFocus(item);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (data.getListener() != null) {
                    data.getListener().onSetItemClicked(data);
                }
            }
        });
    }
}
