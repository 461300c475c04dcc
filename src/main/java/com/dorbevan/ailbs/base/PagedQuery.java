/*
 * Walks a fixed item array with a cursor: nextItem returns the item at the cursor and advances it,
 * and hasMore checks whether one remains.
 */
package com.dorbevan.ailbs.base;

public abstract class PagedQuery<T> extends QueryOption {

    volatile int index = 0;

    //拿到目标参数集合
    public abstract T[] args();

    public String getCity() {
        return null;
    }

    /**
     * 取出下一个选项
     */
    public synchronized T nextItem() {
        // Past the end, this returns null and leaves the cursor unchanged.
        T item = null;
        try {
            //拿到下一个选项
            item = args()[index];
            index++;
        } catch(IndexOutOfBoundsException e) {

        }
        return item;
    }

    public T getCurrent() {
        T item = null;
        try {
            //拿到当前选项
            item = args()[index - 1];
        } catch(IndexOutOfBoundsException e) {
            // Before any nextItem call, index is 0, so index - 1 is out of range and the first
            // item is returned.
            item = args()[0];
        }
        return item;
    }

    //是否还有选项
    public boolean hasMore() {
        boolean more = false;
        try {
            //拿到下一个选项
            T item = args()[index];
            more = true;
        } catch(IndexOutOfBoundsException e) {
            more = false;
        }
        return more;
    }
}
