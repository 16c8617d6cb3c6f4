package com.selmevan.finder.data.entry;

/**
 * Represents a single logical entry in a menu or list.
 * Each item may include optional text and an associated action that will be executed when triggered.
 *
 */
public class MenuItem {
	/**
	 * An identifier for this entry.
	 */
	public final int key;
	
	/**
	 * A resource ID for an icon representing this item.
	 */
	public final int iconRes;
	
	/**
	 * A resource ID for a secondary action icon associated with this item.
	 */
	public final int actionRes;
	
	/**
	 * The title of the item.
	 */
	public final CharSequence title;
	
	/**
	 * An optional secondary textual summary shown near the primary title.
	 */
	public final CharSequence summary;
	
	/**
	 * The callback to be executed when this item is triggered. Null indicates no action.
	 */
	public final Runnable action;
	
	/**
	 * Creates a new item with the specified properties.
	 */
	public MenuItem(int key, int iconRes, int actionRes,
	CharSequence title, CharSequence summary, Runnable action) {
		// Fields are assigned as given, with no null checks; title, summary and action may all be
		// null.
		this.key = key;
		this.iconRes = iconRes;
		this.actionRes = actionRes;
		this.title = title;
		this.summary = summary;
		this.action = action;
	}
	
	/** Creates a new item without an action icon. */
	public MenuItem(int key, int iconRes,
	CharSequence title, CharSequence summary, Runnable action) {
		// Passing 0 as actionRes means the adapter shows the action icon only while this row is
		// selected.
		this(key, iconRes, 0, title, summary, action);
	}

	/** Creates a new item without an action icon and summary. */
	public MenuItem(int key, int iconRes,
	CharSequence title, Runnable action) {
		this(key, iconRes, 0, title, null, action);
	}
	
	/** Creates a new item without a key, action icon, and summary. */
	public MenuItem(int iconRes,
	CharSequence title, Runnable action) {
		// Key 0 is shared by every item built without a key, so key cannot tell such items apart.
		this(0, iconRes, 0, title, null, action);
	}
	
	/** Creates a new item without a key, icon res, action icon, and summary. */
	public MenuItem(CharSequence title, Runnable action) {
		this(0, 0, 0, title, null, action);
	}
	
	/** Executes the item's callback if it is not {@code null}. */
	public final void execute() {
		// Runs on the caller's thread; an exception thrown by the callback propagates to the
		// caller.
		if (action != null) action.run();
	}
	
    @Override
    public final String toString() {
        // Returns null rather than an empty string when there is no title, so callers of toString
        // must handle null.
        return title != null ? title.toString() : null;
    }
}
