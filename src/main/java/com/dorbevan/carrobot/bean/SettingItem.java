package com.dorbevan.carrobot.bean;

import android.text.TextUtils;
import android.util.Log;

/**
 * One settings row. Equality is decided by its label alone.
 */
public class SettingItem {
    public interface ItemClickListener {
        void onSetItemClicked(final SettingItem item);
    }

    private int index;
    private String title;
    private String subtitle;
    private boolean dirty = false;
    private boolean enabled = false;
    private boolean hidden = false;
    private boolean selected = false;
    private ItemClickListener listener;

    /**
     * Each of these setters calls refresh(), which does nothing here. setSelected and setListener
     * do not call it.
     */
    public void setIndex(final int index) {
        this.index = index;
        refresh();
    }

    public int getIndex() {
        return index;
    }

    public void setTitle(final String title) {
        this.title = title;
        refresh();
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(final String subtitle) {
        this.subtitle = subtitle;
        refresh();
    }

    public String getSubtitle() {
        return subtitle;
    }

    /** The row's heading; setTitle holds the text under it. */
    private String label;

    public void setLabel(final String label) {
        this.label = label;
        refresh();
    }

    public String getLabel() {
        return label;
    }

    /** The text under the heading, as setTitle set it. */
    public String getContent() {
        return title;
    }

    /** The toggle's state, as setEnabled set it. */
    public boolean getShowState() {
        return getEnabled();
    }

    /**
     * There is no way to clear the flag: once marked, getDirty stays true for this item.
     */
    public void markDirty() {
        dirty = true;
    }

    public boolean getDirty() {
        return dirty;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        refresh();
    }

    public boolean getEnabled() {
    	// Logs every read.
    	Log.i("SettingPagerAdapter", "isEable: " + enabled);
    	return enabled;
    }
    
    private void refresh() {
        // nothing to do
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(final boolean _selected) {
        this.selected = _selected;
    }

    public void setListener(final ItemClickListener listener) {
        this.listener = listener;
    }

    public ItemClickListener getListener() {
        return listener;
    }

    @Override
    public boolean equals(final Object o) {
        // Items with the same label are equal even if index or state differ. Two null labels also
        // count as equal.
        return this == o
                || (o != null && o instanceof SettingItem && TextUtils.equals(label, ((SettingItem) o).label));
    }
}
