package com.selmevan.finder.data.entry;

/**
 * Represents a file entry for display in a menu or list.
 * Contains both visible information (title, summary) and the underlying file path and name.
 *
 */
public final class FileItem extends MenuItem {
	/**
	 * The file path.
	 */
	public final String path;
	
	/**
	 * The file name.
	 */
	public final String name;
	
	/**
	 * Create a new FileItem instance.
	 */
	public FileItem(CharSequence title, CharSequence summary, String path, String name) {
		// A file item carries no action; path and name are stored as given and may be null.
		super(0, 0, 0, title, summary, null);
		this.path = path;
		this.name = name;
	}
}
