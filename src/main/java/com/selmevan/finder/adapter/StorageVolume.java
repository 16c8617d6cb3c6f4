package com.selmevan.finder.adapter;

/**
 * A storage volume with its mount path and human-readable description.
 */
public final class StorageVolume {
    public final String path;
    public final String description;

    public StorageVolume(String path, String description) {
        this.path = path;
        this.description = description;
    }
}
