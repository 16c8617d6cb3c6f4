/*
 * Keeps one static list of checkable groups, shared by every subclass instance, and answers the
 * expandable-list queries from it. Lookups with a bad index or a null group return null or 0
 * instead of throwing. View methods hand back convertView for subclasses to override. The bulk and
 * single-item toggles change check state through the group, and each ends with saveSelection on
 * every group it changed; an IndexedItem's start picks the group and its end picks the child.
 */
package com.selmevan.finder.adapter;

import com.selmevan.finder.data.file.CheckableList;

// Base expandable list adapter over a shared static list of checkable groups
abstract class BaseFolderAdapter extends android.widget.BaseExpandableListAdapter {
	/**
	 * Static, so all adapters built on this class see and replace the same groups; the wildcard
	 * type lets a subclass assign a list of a narrower group type, but nothing can be added
	 * through this reference.
	 */
	protected static java.util.ArrayList<? extends com.selmevan.finder.data.file.CheckableList> groups = new java.util.ArrayList<com.selmevan.finder.data.file.CheckableList>(2);
	
	@Override
	final public boolean hasStableIds() {
		return false;
	}

	@Override
	final public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		return true;
	}
	
	@Override
	final public Object getChild(final int groupPosition, final int childPosition) {
		// Any exception, from an out-of-range position or a null group, turns into a null child.
		try {
			return groups.get(groupPosition).get(childPosition);
		} catch(java.lang.Exception e) {
			return null;
		}
	}

	/**
	 * Ids are just positions, which matches hasStableIds returning false: they shift when items
	 * are removed.
	 */
	@Override
	final public long getChildId(final int groupPosition, final int childPosition) {
		return childPosition;
	}

	@Override
	public android.view.View getChildView(int groupPosition, int childPosition, boolean isLastChild, android.view.View convertView, android.view.ViewGroup parent) {
		return convertView;
	}

	@Override
	final public int getChildrenCount(int groupPosition) {
		try {
			return groups.get(groupPosition).size();
		} catch(java.lang.Exception e) {
			return 0;
		}
	}

	@Override
	final public Object getGroup(final int groupPosition) {
		try {
			return groups.get(groupPosition);
		} catch(java.lang.Exception e) {
			return null;
		}
	}

	@Override
	final public int getGroupCount() {
		try {
			return groups.size();
		} catch(java.lang.Exception e) {
			return 0;
		}
	}

	@Override
	final public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public android.view.View getGroupView(int groupPosition, boolean isExpanded, android.view.View convertView, android.view.ViewGroup parent) {
		return convertView;
	}
	
	/**
	 * Sets each non-null group's check state directly and clears its path, then persists it;
	 * children are not visited one by one here.
	 */
	final public void checkAll(final boolean toCheck) {
		final int groupCount = groups.size();
		for (int x = 0; x < groupCount; ++x) {
			final com.selmevan.finder.data.file.CheckableList group = groups.get(x);
			if (group != null) {
				group.setChecked(toCheck);
				group.clearPath();
				group.saveSelection();
			}
		}
	}

	/**
	 * Flips every non-null child one at a time and reports each to its group, then refreshState
	 * recomputes the group's own state from the children before the selection is saved.
	 */
	final public void toggleAllItems() {
		final int groupCount = groups.size();
		for (int x = 0; x < groupCount; ++x) {
			final com.selmevan.finder.data.file.CheckableList group = groups.get(x);
			if (group != null) {
				final int childCount = group.size();
				for (int i = 0; i < childCount; ++i) {
					final com.selmevan.finder.data.file.FileEntry child = group.get(i);
					if (child != null) {
						child.toggle();
						group.onItemUnchecked(child);
					}
				}
				group.refreshState();
				group.saveSelection();
			}
		}
	}
	
	final public void toggleGroup(final IndexedItem item) {
		if (item == null) return;
		// A start outside 0..size-1 makes this a no-op rather than an error.
		if (-1 < item.start && item.start < groups.size()) {
			CheckableList group = groups.get(item.start);
			if (group == null) return;
			group.toggle();
			group.clearPath();
			group.saveSelection();
		}
	}

	final public void toggleChild(final IndexedItem item) {
		if (item == null) return;
		if (-1 < item.start && item.start < groups.size()) {
			CheckableList group = groups.get(item.start);
			if (group == null) return;
			// end must be a valid child index inside the chosen group, otherwise nothing changes.
			if (-1 < item.end && item.end < group.size()) {
				com.selmevan.finder.data.file.FileEntry child = group.get(item.end);
				if (child == null) return;
				child.toggle();
				group.onItemUnchecked(child);
				group.refreshState();
				group.saveSelection();
			}
		}
	}

	/**
	 * Returns null for a null item, an out-of-range position or a child that is not a FileEntry,
	 * since getChild swallows lookup errors.
	 */
	final public com.selmevan.finder.data.file.FileEntry getChildItem(final IndexedItem item) {
		if (item == null) return null;
		final Object obj = getChild(item.start, item.end);
		if (obj instanceof com.selmevan.finder.data.file.FileEntry)
			return (com.selmevan.finder.data.file.FileEntry)obj;
		return null;
	}
}
