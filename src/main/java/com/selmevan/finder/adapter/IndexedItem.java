package com.selmevan.finder.adapter;

/**
 * Holds two int values and an attached object.
 */
public final class IndexedItem {
    public final int start;
    public final int end;
    public Object value;

    public IndexedItem(int start, int end, Object value) {
        this.start = start;
        this.end = end;
        this.value = value;
    }
}
