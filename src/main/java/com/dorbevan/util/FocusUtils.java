package com.dorbevan.util;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.dorbevan.aibase.common.AILog;

import java.util.ArrayList;

/**
 * Key focus inside a paged selector. Each page view of the pager is tagged with its position (the
 * adapters set it in instantiateItem), and its focusable views are the items of that page.
 * Moving past the first or last item of a page hands the neighbouring page to the FocusCallback,
 * which shows it (wrapping at the ends), and focus lands on that page's last or first item.
 */
public class FocusUtils {

    /** The page to show; a selector overrides one of the two names, onShowPage hands on to onPageFocused. */
    public interface FocusCallback {
        default void onShowPage(int index) {
            onPageFocused(index);
        }

        default void onPageFocused(int index) {
        }
    }

    private static View currentPage(ViewPager viewPager) {
        return viewPager.findViewWithTag(viewPager.getCurrentItem());
    }

    private static ArrayList<View> items(ViewPager viewPager) {
        ArrayList<View> list = new ArrayList<View>();
        View page = currentPage(viewPager);
        if (page != null) {
            page.addFocusables(list, View.FOCUS_FORWARD);
            list.remove(page);
        }
        return list;
    }

    /**
     * Index of the focused item on the current page, or -1 when none of them has focus.
     */
    public static int getFocusIndex(ViewPager viewPager) {
        ArrayList<View> list = items(viewPager);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isFocused()) {
                return i;
            }
        }
        return -1;
    }

    public static int getCurrentPageFocusIndex(ViewPager viewPager) {
        return getFocusIndex(viewPager);
    }

    public static void setCurrentPageFocus(ViewPager viewPager, int index) {
        setFocusIndex(viewPager, index);
    }

    public static void setFocusIndex(ViewPager viewPager, int index) {
        ArrayList<View> list = items(viewPager);
        if (index >= 0 && index < list.size()) {
            list.get(index).requestFocus();
        }
        AILog.d("FocusUtils", "setFocusIndex:" + index + " of " + list.size());
    }

    public static void initFocus(ViewPager viewPager) {
        setFocusIndex(viewPager, 0);
    }

    /**
     * Focuses the first item of the current page unless one of its items already has focus.
     */
    public static void requestPageFocus(ViewPager viewPager) {
        if (getFocusIndex(viewPager) == -1) {
            initFocus(viewPager);
        }
    }

    public static void moveToPage(ViewPager viewPager, int page) {
        viewPager.setCurrentItem(page);
        initFocus(viewPager);
    }

    /**
     * One item back. With no focused item the last item of the page takes focus.
     */
    public static void moveFocusLeft(ViewPager viewPager, FocusCallback callback) {
        int index = getFocusIndex(viewPager);
        if (index > 0) {
            setFocusIndex(viewPager, index - 1);
        } else if (index == -1) {
            setFocusIndex(viewPager, items(viewPager).size() - 1);
        } else {
            if (callback != null) {
                callback.onShowPage(viewPager.getCurrentItem() - 1);
            }
            setFocusIndex(viewPager, items(viewPager).size() - 1);
        }
    }

    /**
     * One item forward. With no focused item the first item of the page takes focus.
     */
    public static void moveFocusRight(ViewPager viewPager, FocusCallback callback) {
        int index = getFocusIndex(viewPager);
        int count = items(viewPager).size();
        if (index == -1) {
            initFocus(viewPager);
        } else if (index < count - 1) {
            setFocusIndex(viewPager, index + 1);
        } else {
            if (callback != null) {
                callback.onShowPage(viewPager.getCurrentItem() + 1);
            }
            initFocus(viewPager);
        }
    }

    /** Same as moveFocusLeft: past the page's first item the previous page shows. */
    public static void focusPreviousPage(ViewPager viewPager, FocusCallback callback) {
        moveFocusLeft(viewPager, callback);
    }

    /** Same as moveFocusRight: past the page's last item the next page shows. */
    public static void focusNextPage(ViewPager viewPager, FocusCallback callback) {
        moveFocusRight(viewPager, callback);
    }
}
