/*
 * Splits up to nine contacts or places into ViewPager pages of three, with at most three pages.
 * updateItems trims the list, redraws the pages and posts the page count as a CountEvent on the
 * default EventBus. instantiateItem builds a fresh page, fills it with its three-entry slice, then
 * pads it so the items sit centred in the measured container. getItemInfo turns a 1-based choice
 * on a page into an entry with the same three-per-page arithmetic.
 */
package com.dorbevan.carrobot.adapter;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.bean.BaseInfo;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bean.ContactInfo;
import com.dorbevan.carrobot.event.CountEvent;
import com.dorbevan.carrobot.ui.common.CommonSelectorLinearView;
import com.dorbevan.carrobot.ui.common.SelectorBasePageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SelectorPagerAdapter extends PagerAdapter {

    // 所有页面内容来自的数据
    private List<BaseInfo> items;

    /**
     * Handed to every page in instantiateItem, so it has to be set before the pages are built.
     */
    protected CommonSelectorLinearView.ItemClickListener itemClickListener;
    private Context context;

    public SelectorPagerAdapter(Context mContext) {
        context = mContext;
    }

    public void setItemClickListener(CommonSelectorLinearView.ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void updateItems(List<BaseInfo> items) {
        this.items = items;

        // Removes from the end of the caller's list itself, e.g. 11 entries become the first 9.
        while (this.items.size() > 9) {
            this.items.remove(this.items.size() - 1);
        }

        notifyDataSetChanged();
        EventBus.getDefault().post(new CountEvent(getCount()));
    }

    @Override
    public int getCount() {
        if (items == null || items.size() == 0) {
            return 0;
        }

        int totalCount = getTotalCount();
        // Rounds up to whole pages of three, e.g. 7 entries give 2 + 1 = 3, and 10 contact numbers
        // give 4, which is capped to 3.
        int count = totalCount % 3 == 0 ? totalCount / 3 :
                (totalCount / 3 + 1);
        return (count > 3) ? 3 : count;
    }

    public BaseInfo getItemInfo(int selectIndex, int pageIndex) {
        BaseInfo info = null;
        if (selectIndex >= 1 && selectIndex <= 3) {
            if (items != null && items.size() > 0) {
                // E.g. the third choice on page 2 gives 3 * 2 + 2 = 8, the last of nine entries.
                int index = getPageSize() * pageIndex + (selectIndex - 1);
                if ((getTotalCount() - 1) >= index) {
                    info = items.get(index);
                } else {
                    AILog.e("SelectorPagerAdapter", "select index out of boundary!");
                }
            }
        } else {
            AILog.e("SelectorPagerAdapter", "invalid select index: " + selectIndex + "!");
        }
        return info;
    }

    public int getTotalCount() {
        int count = 0;
        if (items == null || items.size() == 0) {
            return 0;
        } else {
            count = items.size();
        }

        // Only when the first entry is a contact are the extra phone numbers of every contact
        // entry added, one per number past the first.
        if (items.get(0) != null && items.get(0) instanceof ContactInfo) {
            for (BaseInfo baseInfo : items) {
                if (baseInfo instanceof ContactInfo) {
                    List<ContactInfo.PhoneInfo> phoneInfos =
                            ((ContactInfo) baseInfo).getPhoneInfos();
                    if (phoneInfos != null && phoneInfos.size() > 1) {
                        count += (phoneInfos.size() - 1);
                    }
                }
            }
        }

        return count;
    }

    public int getPageSize() {
        return 3;
    }

    public int getPageItemCount(int position) {
        if (items != null && items.size() > 0) {
            if (position < getCount() - 1) {
                return getPageSize();
            } else {
                // The last page holds what is left of items.size(), e.g. 7 entries at position 2
                // give 7 - 6 = 1.
                return items.size() - getPageSize() * position;
            }
        } else {
            return getPageSize();
        }
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        AILog.i("SelectorPagerAdapter", "destroyItem invoked");
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page counts as changed, so each notifyDataSetChanged rebuilds all pages, including
        // their padding.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SelectorBasePageView v = null;
        // The first entry decides the type. Anything other than a contact or a place logs an error
        // and yields null.
        if (items.get(0) instanceof ContactInfo) {
            v = (SelectorBasePageView) View
                    .inflate(context, R.layout.view_common_selector_base_page_view, null);
            v.setTag(position);
        } else if (items.get(0) instanceof PoiInfo) {
            v = (SelectorBasePageView) View
                    .inflate(context, R.layout.view_common_selector_base_page_view, null);
            v.setTag(position);
        } else {
            AILog.e("SelectorPagerAdapter", "=====invalid Data type=====");
            return v;
        }

        v.setOnItemInfoClickListener(itemClickListener);

        int startIndex = position * 3;
        int itemCount = 0;

        List<BaseInfo> data = new ArrayList<BaseInfo>();
        // Copies entries 3p to 3p + 2, stopping early at the list end, so the last page may hold
        // fewer.
        for (int i = startIndex; i < items.size() && itemCount < 3; i++, itemCount++) {
            data.add(items.get(i));
        }

        // populateItems returns one item's width and height, which the padding below is based on.
        Point itemSize = v.populateItems(data);
        int itemWidth = itemSize.x;
        int itemHeight = itemSize.y;
        int containerWidth = container.getMeasuredWidth();
        int containerHeight = container.getMeasuredHeight();
        AILog.d("SelectorPagerAdapter", "itemWidth:" + itemWidth + " ,containerWidth:"
                + containerWidth);

        // 内容放得下时居中，否则保留原有内边距
        int paddingLeft = 0;
        int paddingTop = 0;
        // Centres horizontally, e.g. an 800 px container and a 600 px item give 100 px on each
        // side. When the item is wider, the view's current left padding is kept, with negatives
        // replaced by 0.
        if ((containerWidth - itemWidth) / 2 >= 0) {
            paddingLeft = (containerWidth - itemWidth) / 2;
        } else {
            if (v.getPaddingLeft() >= 0) {
                paddingLeft = v.getPaddingLeft();
            } else {
                paddingLeft = 0;
            }
        }

        // Splits the height left after three item heights into thirds for the top padding, e.g.
        // 480 - 3 * 120 = 120 gives 40. Three items are assumed even on a shorter last page. The
        // container sizes are 0 before it has been measured.
        if ((containerHeight - itemHeight * 3) / 3 >= 0) {
            paddingTop = (containerHeight - itemHeight * 3) / 3;
        } else {
            if (v.getPaddingTop() >= 0) {
                paddingTop = v.getPaddingTop();
            } else {
                paddingTop = 0;
            }
        }
        // Left and right get the same padding and the bottom keeps its current value.
        v.setPadding(paddingLeft, paddingTop, paddingLeft, v.getPaddingBottom());

        container.addView(v);
        return v;
    }

}
