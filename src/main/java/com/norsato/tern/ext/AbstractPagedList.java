/*
 * Base for a paged list that is also its own iterator. setPage picks a 1-based page and places a
 * shared cursor at its start, and hasNext/next walk to the page end, fetching items through the
 * subclass get(index). The page count is worked out lazily from getCount and pageSize. Changing
 * the page size resets paging, so a page must be chosen again. toList copies the first n items of
 * any PagedList, page by page.
 */
package com.norsato.tern.ext;

import com.norsato.tern.PagedList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 分页列表抽象类，标准的Iterator迭代器实现需要覆盖get方法。
 */
public abstract class AbstractPagedList implements PagedList {
    protected int pageSize;
    protected int cursor;
    protected int pageCount;
    protected int currentPage;
    protected int pageStart;
    protected int pageEnd;

    protected AbstractPagedList() {
        this.pageSize = 10;
        this.pageCount = -1;
    }

    /**
     * With 25 items and size 10 there are 3 pages; setPage(3) gives start 20 and end 30, clamped
     * to 25. Asking for the page that is already current resets the cursor to its start but keeps
     * the earlier end.
     */
    public final boolean setPage(final int currentPage) {
        if (currentPage <= 0) {
            return false;
        }
        if (-1 == this.pageCount) {
            this.recalculatePages();
        }
        if (currentPage > this.pageCount) {
            return false;
        }
        this.cursor = (this.pageStart = (currentPage - 1) * this.pageSize);
        if (currentPage != this.currentPage) {
            this.pageEnd = this.cursor + this.pageSize;
            if( this.pageEnd > this.getCount() )
                this.pageEnd = this.getCount();
        }
        this.currentPage = currentPage;
        return true;
    }

    public final void setPageSize(final int newSize) {
        if (this.pageSize != newSize) {
            this.pageSize = newSize;
            // A size of -1 means a single page that holds every item; with no items the size is
            // 1, which gives no pages.
            if (-1 == this.pageSize) {
                this.pageSize = Math.max(1, this.getCount());
            }
            this.recalculatePages();
        }
    }

    public boolean hasNext() {
        return this.cursor < this.pageEnd;
    }

    public Object next() {
        return this.hasNext() ? this.get(this.cursor++) : null;
    }

    public void remove() {
        throw AbstractPagedList.UNSUPPORTED;
    }

    /**
     * Returns this object, so every loop shares one cursor, and two loops over it at once
     * interfere with each other.
     */
    public Iterator iterator() {
        return this;
    }

    /**
     * Pages are rounded up, so 25 items at size 10 give 3. Start and end go to 0, so hasNext stays
     * false until setPage runs.
     */
    private void recalculatePages() {
        this.pageCount = this.getCount() / this.pageSize;
        if (this.getCount() % this.pageSize > 0) {
            ++this.pageCount;
        }
        this.currentPage = 0;
        this.pageEnd = (this.pageStart = (this.cursor = 0));
    }

    protected abstract Object get(final int index);

    /**
     * An n at or below zero, or above the count, means all items. For n = 300 the page size is
     * 128, and pages 1 to 3 are read, stopping 44 items into the third.
     */
    public static final List toList(final PagedList list, int n) {
        if (list == null || list.getCount() == 0) {
            return Collections.EMPTY_LIST;
        }
        if (n <= 0 || (n > list.getCount() && list.getCount() > 0)) {
            n = list.getCount();
        }
        if (List.class.isInstance(list)) {
            final List asList = (List)list;
            return (asList.size() == n) ? asList : asList.subList(0, n);
        }
        final ArrayList copy = new ArrayList(n);
        int page = 0;
        int remaining = n;
        list.setPageSize((n <= 128) ? n : 128);
        while (remaining > 0 && list.setPage(++page)) {
            for (final Object next : list) {
                copy.add(next);
                if (--remaining <= 0) {
                    break;
                }
            }
        }
        return copy;
    }
}
