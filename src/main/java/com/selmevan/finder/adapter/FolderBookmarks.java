/*
 * Eagerly created FolderStore singleton; its private constructor leaves getInstance() as the only
 * way in.
 */
package com.selmevan.finder.adapter;

public final class FolderBookmarks extends FolderStore {
    private static FolderBookmarks instance;

    static {
        instance = new FolderBookmarks();
    }

    private FolderBookmarks() {
    }

    public static FolderBookmarks getInstance() {
        return instance;
    }
}
