/*
 * Builds and drives a folder-browsing panel: it inflates the layout, wires click handlers into the
 * shared FolderAdapter singleton, and turns taps into background tasks on
 * AsyncTask.THREAD_POOL_EXECUTOR or into message codes for showMessage and sendMessage. Navigation
 * state lives in each FolderList's pathSegments plus the adapter's selectedPath and clickPosition,
 * which the handlers set just before starting a LoadItemsTask, FilterTask or SortTask. Popup menus
 * are rebuilt on each request from the current adapter, bookmark and recents state, and bookmark
 * or recents changes are saved to preferences at once. The open group is stored as an int with an
 * expanded flag in bit 24 and read back by startScan.
 */
package com.selmevan.finder.folder.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.FinderPreferences;
import com.selmevan.finder.R;
import com.selmevan.finder.adapter.FolderAdapter;
import com.selmevan.finder.adapter.FolderBookmarks;
import com.selmevan.finder.adapter.FolderRecents;
import com.selmevan.finder.adapter.IndexedItem;
import com.selmevan.finder.adapter.SystemFolderCollector;
import com.selmevan.finder.data.entry.MenuItem;
import com.selmevan.finder.data.file.FileEntry;
import com.selmevan.finder.data.file.FolderList;
import com.selmevan.finder.tasks.ClearTask;
import com.selmevan.finder.tasks.FilterTask;
import com.selmevan.finder.tasks.LoadItemsTask;
import com.selmevan.finder.tasks.RefreshFilesTask;
import com.selmevan.finder.tasks.RefreshTask;
import com.selmevan.finder.tasks.ReloadTask;
import com.selmevan.finder.tasks.ResetTask;
import com.selmevan.finder.tasks.SortTask;
import com.selmevan.finder.ui.task.TooltipBinder;
import com.selmevan.finder.ui.widget.ScaledStyleSpan;
import com.selmevan.finder.ui.widget.SingleExpandListener;
import com.selmevan.finder.util.FormatUtils;
import com.selmevan.finder.util.IntentHelper;
import com.selmevan.finder.util.PermissionUtils;
import com.selmevan.finder.util.StorageUtils;
import com.selmevan.finder.util.StringUtils;
import com.selmevan.finder.util.UiUtils;

import java.io.File;
import java.util.ArrayList;

public final class FolderBookmarksView extends BaseLayout {
	/**
	 * Shown only while the adapter has content; updateActionVisibility switches it.
	 */
	private View firstActionButton;
	/**
	 * Count labels and their dividers, filled by updateCounts; all seven must exist or
	 * updateCounts does nothing.
	 */
	private TextView totalCountText;
	private TextView firstCountText;
	private TextView secondCountText;
	private TextView thirdCountText;
	private View firstCountDivider;
	private View secondCountDivider;
	private View thirdCountDivider;
	private View secondActionButton;
	private ExpandableListView groupList;
	/**
	 * Kept so scrollToGroup can expand a group and saveHighlightState can read which group is
	 * open.
	 */
	private SingleExpandListener groupClickListener;
	/**
	 * The three action rows, enabled and disabled together by setActionsEnabled.
	 */
	private View markFolderRow;
	private View sortRow;
	private View fileActionRow;

	/**
	 * Views are built first because updateActionVisibility needs firstActionButton;
	 * startScan(false) then either starts a full load for an empty adapter or reopens the saved
	 * group.
	 */
	public FolderBookmarksView(final Context context) {
		super(context);
		initViews(context);	// 初始化界面控件
		updateActionVisibility();	// 更新操作按钮显示状态
		startScan(false);
	}

	// 开始操作
	public final void startAction(int messageType) {
		// An empty adapter only shows a toast; the action goes ahead only when some folder is
		// selected.
		if (FolderAdapter.getInstance().isEmpty()) {
			showToast(R.string.du, false);
		} else if (FolderAdapter.getInstance().hasSavedSelections()) {
			// Under restriction the requested action is replaced by 999 and AppConfig.searchType is left
			// unchanged.
			if (IntentHelper.readFlag()) {
				messageType = 999;
			} else {
				AppConfig.searchType = messageType;
			}
			// The code sent is the possibly replaced one, so a restricted run sends 999; for
			// example startAction(200) from the sort row sends 200 and stores it in
			// AppConfig.searchType only when unrestricted.
			sendMessage(messageType, null);
		} else {
			// Adapter has content but no saved selections: only a toast is shown and no message is
			// sent.
			showToast(R.string.i, true);
		}
	}

	// clears the app key after a delay when the package name does not match
	public final void checkPackage() {
		final Context context = getContext();
		if (context == null) {
			return;
		}
		final String packageName = context.getPackageName();
		if (packageName == null) {
			return;
		}
		final char[] correctName = new char[] {
			'c', 'o', 'm', '.', 'n', 'e', 'e', 'd', 'j', 'a', 'v', 'a', '.', 'f', 'i', 'n', 'd', 'e', 'r'
		};
		// The fixed 19-character name is compared from the last character to the first; the first
		// difference schedules the clear and ends the method, and a name of any other length takes
		// the same clear path.
		if (19 == packageName.length()) {
			for (int i = 18; i > -1; --i) {
				if (correctName[i] != packageName.charAt(i)) {
					// The clear is posted to this view's message queue and runs 10 seconds later,
					// so AppConfig.appKey keeps its value until then.
					postDelayed(new Runnable() {
						@Override
						public final void run() {
							AppConfig.appKey = null;
						}
					}, 10000);
					return;
				}
			}
		} else {
			postDelayed(new Runnable() {
				@Override
				public final void run() {
					AppConfig.appKey = null;
				}
			}, 10000);
		}
	}

	/**
	 * With a null context nothing is inflated and every view field stays null, so the public
	 * methods below check their fields before use.
	 */
	private final void initViews(final Context context) {
		if (context == null) {
			return;
		}
		( (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ).inflate(R.layout.uj, this, true);

		// Both panels take the dark or light background from AppConfig.darkTheme when the view is
		// built; later theme changes are not applied here.
		findViewById(R.id.sy).setBackgroundResource(AppConfig.darkTheme ? R.drawable.s : R.drawable.w);
		findViewById(R.id.hkt).setBackgroundResource(AppConfig.darkTheme ? R.drawable.s : R.drawable.w);

		final TextView titleText = findViewById(R.id.jy);
		if (null != titleText) {
			titleText.setText(R.string.w);
		}

		final View closeButton = findViewById(R.id.iy);
		if (null != closeButton) {
			closeButton.setVisibility(View.GONE);
		}
		final View dividerView = findViewById(R.id.wy);
		if (null != dividerView) {
			dividerView.setFocusable(false);
			dividerView.setEnabled(false);
		}

		final View actionButtonContainer = findViewById(R.id.vy);
		// Both image buttons are added to the same container; the first posts message 110, the
		// second opens the folder popup anchored on itself.
		firstActionButton = UiUtils.addImageButton(actionButtonContainer, true, R.drawable.nb, R.string.mo, new View.OnClickListener() {
			@Override
			public final void onClick(final View view) {
				showMessage(110);
			}
		});
		TooltipBinder.bindLongClickTooltip(firstActionButton, true);
		secondActionButton = UiUtils.addImageButton(actionButtonContainer, true, R.drawable.mn, R.string.qo, new View.OnClickListener() {
			@Override
			public final void onClick(final View view) {
				showFolderMenu(getContext());
			}
		});
		TooltipBinder.bindLongClickTooltip(secondActionButton, true);

		markFolderRow = findViewById(R.id.fkt);
		TooltipBinder.bindTooltip(markFolderRow, getString(R.string.q), false);
		markFolderRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View view) {
				// A rescan runs only when PermissionUtils.hasAccess accepts AppConfig.appKey, the
				// field that checkPackage may set to null.
				if (PermissionUtils.hasAccess(AppConfig.appKey, true)) {
					startScan(true);
				}
			}
		});

		sortRow = findViewById(R.id.pkt);
		TooltipBinder.bindTooltip(sortRow, getString(R.string.t), false);
		sortRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View view) {
				// Routed through startAction, so an empty adapter or one without saved selections
				// gets a toast instead of a message.
				startAction(200);
			}
		});

		fileActionRow = findViewById(R.id.dkt);
		TooltipBinder.bindTooltip(fileActionRow, getString(R.string.k), false);
		fileActionRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View view) {
				// The tapped row is passed on as the popup anchor.
				showFileMenu(view);
			}
		});

		totalCountText = findViewById(R.id.ckt);
		firstCountText = findViewById(R.id.wkt);
		secondCountText = findViewById(R.id.jkt);
		thirdCountText = findViewById(R.id.xkt);
		firstCountDivider = findViewById(R.id.ekt);
		secondCountDivider = findViewById(R.id.ikt);
		thirdCountDivider = findViewById(R.id.mkt);

		groupList = findViewById(R.id.skt);
		groupList.setEmptyView(findViewById(R.id.ukt));
		// setClickListeners takes the five handlers by position and its return value becomes the
		// list adapter, so handlers and adapter are wired together in this single call.
		groupList.setAdapter(FolderAdapter.getInstance().setClickListeners(new OpenItemClickListener(), new ScanItemClickListener(), new ClearGroupClickListener(), new TrimGroupClickListener(), new ItemTagClickListener()));
		groupList.setOnGroupClickListener(groupClickListener = new SingleExpandListener(true, true));
		groupList.setOnChildClickListener(new ChildClickListener());
		// Long presses on both group and child rows go through ItemLongClickListener.
		groupList.setOnItemLongClickListener(new ItemLongClickListener());
	}

	/**
	 * Runs SortTask on the tapped view's IndexedItem tag; views without such a tag are ignored.
	 * The toggle entry in buildFileMenu starts the same task.
	 */
	private final class OpenItemClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View view) {
			if (view == null) {
				return;
			}
			final Object tag = view.getTag();
			if (tag instanceof IndexedItem) {
				final IndexedItem indexedItem = (IndexedItem) tag;
				(new SortTask(indexedItem)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Cuts the group's path back to the level named in the tag, where start is the group index and
	 * end is the last segment index kept. With five segments and end 1, indices 4, 3 and 2 are
	 * removed, leaving two. selectedPath is built from all segments before the cut, so it holds
	 * the deepest path that was shown, and the group is then reloaded at its position.
	 */
	private final class TrimGroupClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View view) {
			if (view == null) {
				return;
			}
			final Object tag = view.getTag();
			if (tag instanceof IndexedItem) {
				final IndexedItem indexedItem = (IndexedItem) tag;
				final Object groupObject = FolderAdapter.getInstance().getGroup(indexedItem.start);
				if (groupObject instanceof FolderList) {
					final FolderList group = (FolderList) groupObject;
					final int keptChildCount = indexedItem.end;
					FolderAdapter.getInstance().selectedPath = group.buildPath(group.pathSegments.size(), null);
					for (int i = group.pathSegments.size() - 1; i > keptChildCount; --i) {
						group.pathSegments.remove(i);
					}
					(new LoadItemsTask(false, false, indexedItem.start, true)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	}

	/**
	 * Like the trim handler, but it empties pathSegments so the group goes back to its root level,
	 * after recording the deepest path shown in selectedPath.
	 */
	private final class ClearGroupClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View view) {
			if (view == null) {
				return;
			}
			final Object tag = view.getTag();
			if (tag instanceof IndexedItem) {
				final IndexedItem indexedItem = (IndexedItem) tag;
				final Object groupObject = FolderAdapter.getInstance().getGroup(indexedItem.start);
				if (groupObject instanceof FolderList) {
					final FolderList group = (FolderList) groupObject;
					FolderAdapter.getInstance().selectedPath = group.buildPath(group.pathSegments.size(), null);
					group.pathSegments.clear();
					(new LoadItemsTask(false, false, indexedItem.start, true)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	}

	/**
	 * Starts FilterTask on the tapped item's IndexedItem tag, the same task a long press on a
	 * group row starts.
	 */
	private final class ScanItemClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View view) {
			if (view == null) {
				return;
			}
			final Object tag = view.getTag();
			if (tag instanceof IndexedItem) {
				final IndexedItem indexedItem = (IndexedItem) tag;
				(new FilterTask(indexedItem)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * When enabling, markFolderRow is always enabled, but the sort and file rows only when the
	 * adapter has content; disabling turns all three off. Both paths then refresh the first action
	 * button and the count texts. Nothing changes if any of the rows was never found.
	 */
	public final void setActionsEnabled(final boolean enabled) {
		if ( (null == markFolderRow) || (null == sortRow) || (null == fileActionRow) ) {
			return;
		}
		if (enabled) {
			final boolean emptyFolder = FolderAdapter.getInstance().isEmpty();

			markFolderRow.setEnabled(true);
			sortRow.setEnabled( ! emptyFolder );
			fileActionRow.setEnabled( ! emptyFolder ); // 文件可选
		} else {
			markFolderRow.setEnabled(false);
			sortRow.setEnabled(false);
			fileActionRow.setEnabled(false);
		}
		updateActionVisibility();
		updateCounts();
	}

	/**
	 * Updates the in-memory bookmarks, redraws the visible rows, then saves under the
	 * locked-folder key that addLockedFolder also uses.
	 */
	public final void removeLockedFolder(final String path) {
		FolderBookmarks.getInstance().removeFolder(path);
		refreshList();
		FolderBookmarks.getInstance().saveFolders(getContext(), "PERFERENCES_FOLDER_LOCKED");
	}

	// 刷新列表
	public final void refreshList() {
		if (null != groupList) {
			// invalidateViews only redraws the rows on screen; it does not tell the adapter that
			// its data changed.
			groupList.invalidateViews();
		}
	}

	/**
	 * Goes up one level in the first expanded FolderList group whose path is not empty:
	 * selectedPath gets the current full path, the last segment is dropped and the group reloads.
	 * Returns true only when that happened; expanded groups already at their root are skipped, and
	 * false means no group could go up.
	 */
	public final boolean highlightNextGroup() {
		if (null == groupList) {
			return false;
		}
		final ArrayList<?> groups = FolderAdapter.getInstance().getFolders();
		if (null == groups) {
			return false;
		}
		final int groupCount = groups.size();

		for (int i = 0; i < groupCount; ++i) {
			final Object groupObject = groups.get(i);

			if ( (groupObject instanceof FolderList) && groupList.isGroupExpanded(i) ) { // find group which is expand currently.
				final FolderList group = (FolderList) groupObject;
				final int pathDepth = group.pathSegments.size();

				if (pathDepth > 0) {
					FolderAdapter.getInstance().selectedPath = group.buildPath(pathDepth, null);
					group.pathSegments.remove(pathDepth - 1);
					( new LoadItemsTask(false, false, i, true) ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					return true;
				}
			}
		}
		return false;
	}

	// 更新数量显示
	public final void updateCounts() {
		if ( (null == totalCountText) || (null == firstCountText) || (null == secondCountText) || (null == thirdCountText) || (null == firstCountDivider) || (null == secondCountDivider) || (null == thirdCountDivider) ) {
			return;
		}
		final ArrayList<?> groups = FolderAdapter.getInstance().getFolders();
		if (null == groups) {
			return;
		}
		final int accentColor = UiUtils.getColorSafe(getContext(), R.color.u);
		final int groupCount = groups.size();

		// Slots: a group with maxDepth 0 fills the first slot (a later one overwrites it), the
		// first other group fills the second, the next the third, and further groups only add to
		// the totals.
		int firstVisibleCount = 0;
		int secondVisibleCount = 0;
		int thirdVisibleCount = 0;
		int totalVisibleCount = 0;

		int firstCheckedCount = 0;
		int secondCheckedCount = 0;
		int thirdCheckedCount = 0;
		int totalCheckedCount = 0;

		boolean hasFirstGroup = false;
		boolean hasSecondGroup = false;
		boolean hasAdditionalGroup = false;

		// Example: groups with maxDepth 0, 2, 5, 1 and sizes 10, 4, 6, 3 show 10, 4 and 6 in the
		// three slots and 23 as the total.
		for (int i = 0; i < groupCount; ++i) {
			final Object groupObject = groups.get(i);
			if (groupObject instanceof FolderList) {
				final FolderList group = (FolderList) groupObject;
				if (0 == group.maxDepth) {
					hasFirstGroup = true;
					firstVisibleCount = group.size();
					totalVisibleCount += firstVisibleCount;

					firstCheckedCount = group.getCheckedCount();
					totalCheckedCount += firstCheckedCount;
				} else if (hasAdditionalGroup) {
					totalVisibleCount += group.size();
					totalCheckedCount += group.getCheckedCount();
				} else if (hasSecondGroup) {
					hasAdditionalGroup = true;
					thirdVisibleCount = group.size();
					totalVisibleCount += thirdVisibleCount;

					thirdCheckedCount = group.getCheckedCount();
					totalCheckedCount += thirdCheckedCount;
				} else {
					hasSecondGroup = true;
					secondVisibleCount = group.size();
					totalVisibleCount += secondVisibleCount;

					secondCheckedCount = group.getCheckedCount();
					totalCheckedCount += secondCheckedCount;
				}
			}
		}
		// The first count is shown only next to another count; a single maxDepth-0 group shows
		// just the total.
		final boolean showMultipleHighlightCounts = hasFirstGroup && (hasSecondGroup || hasAdditionalGroup);
		firstCountText.setVisibility(showMultipleHighlightCounts ? View.VISIBLE : View.GONE);
		firstCountDivider.setVisibility(showMultipleHighlightCounts ? View.VISIBLE : View.GONE);
		// Each label is the visible count alone, or, when something is checked, the visible count,
		// a spaced middle dot and the checked count in the accent colour; 10 visible with 3
		// checked reads 10  ·  3 with the 3 coloured.
		firstCountText.setText(firstCheckedCount > 0 ? UiUtils.appendSpan( (new SpannableStringBuilder()).append( Integer.toString(firstVisibleCount) ).append("  ·  "), Integer.toString(firstCheckedCount), new ForegroundColorSpan(accentColor) ) : Integer.toString(firstVisibleCount) );

		secondCountText.setVisibility(hasSecondGroup ? View.VISIBLE : View.GONE);
		secondCountDivider.setVisibility(hasSecondGroup ? View.VISIBLE : View.GONE);
		secondCountText.setText(secondCheckedCount > 0 ? UiUtils.appendSpan( (new SpannableStringBuilder()).append( Integer.toString(secondVisibleCount) ).append("  ·  "), Integer.toString(secondCheckedCount), new ForegroundColorSpan(accentColor) ) : Integer.toString(secondVisibleCount) );

		thirdCountText.setVisibility(hasAdditionalGroup ? View.VISIBLE : View.GONE);
		thirdCountDivider.setVisibility(hasAdditionalGroup ? View.VISIBLE : View.GONE);
		thirdCountText.setText(thirdCheckedCount > 0 ? UiUtils.appendSpan( (new SpannableStringBuilder()).append( Integer.toString(thirdVisibleCount) ).append("  ·  "), Integer.toString(thirdCheckedCount), new ForegroundColorSpan(accentColor) ) : Integer.toString(thirdVisibleCount) );

		// The total stays blank when the list holds no FolderList group.
		totalCountText.setText( (hasFirstGroup || hasSecondGroup || hasAdditionalGroup) ? (totalCheckedCount > 0 ? UiUtils.appendSpan( (new SpannableStringBuilder()).append( Integer.toString(totalVisibleCount) ).append("  ·  "), Integer.toString(totalCheckedCount), new ForegroundColorSpan(accentColor) ) : Integer.toString(totalVisibleCount) ) : "");
	}

	public final void updateActionVisibility() {
		// Read on every call, so callers must invoke this again after the adapter content changes;
		// setActionsEnabled does so.
		final boolean emptyFolder = FolderAdapter.getInstance().isEmpty();

		if (null != firstActionButton) {
			firstActionButton.setVisibility(emptyFolder ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Stores the tag as clickPosition, which buildFileMenu later reads, then posts message 121,
	 * the same steps as a long press on a child row.
	 */
	private final class ItemTagClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View view) {
			if (view == null) {
				return;
			}
			final Object tag = view.getTag();
			if (tag instanceof IndexedItem) {
				final IndexedItem indexedItem = (IndexedItem) tag;
				FolderAdapter.getInstance().clickPosition = indexedItem;
				showMessage(121);
			}
		}
	}

	/**
	 * Despite the name, the popup shows buildMainMenu's five task entries, anchored to the given
	 * view; an empty adapter gets a toast instead.
	 */
	public final void showFileMenu(final View view) {
		if (view == null) {
			return;
		}
		if ( FolderAdapter.getInstance().isEmpty() ) {
			showToast(R.string.du, false);
			return;
		}
		UiUtils.showListPopupAnimated(getContext(), view, buildMainMenu(), -1);
	}

	/**
	 * Five fixed entries, each starting one task; the first two both run RefreshTask and differ
	 * only in its boolean argument.
	 */
	public final ArrayList<MenuItem> buildMainMenu() {
		final ArrayList<MenuItem> menuItems = new ArrayList<>(2);
		menuItems.add( new MenuItem(R.drawable.oa, getString(R.string.bb), new Runnable() {
					public final void run() {
						(new RefreshTask(true)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}) );

		menuItems.add( new MenuItem(R.drawable.vu, getString(R.string.db), new Runnable() {
					public final void run() {
						(new RefreshTask(false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}) );
		menuItems.add( new MenuItem(R.drawable.dl, getString(R.string.gb), new Runnable() {
					public final void run() {
						(new ResetTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}) );
		menuItems.add( new MenuItem(R.drawable.qa, getString(R.string.yd), new Runnable() {
					public final void run() {
						(new ClearTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}) );
		menuItems.add( new MenuItem(R.drawable.pa, getString(R.string.ad), new Runnable() {
					public final void run() {
						(new RefreshFilesTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}) );
		return menuItems;
	}

	public final void showFolderMenu(final Context context) {
		final ArrayList<MenuItem> menuItems = buildFolderMenu();
		// The popup is always anchored on secondActionButton, whatever view started the request.
		UiUtils.showListPopup(context, secondActionButton, menuItems, -1);
	}

	/**
	 * Entries depend on three checks made once while the menu is built: whether folder.xml exists
	 * in storage, whether selections are saved, and whether the adapter is empty. The settings and
	 * 999 entries are always added, so an empty adapter gives a two-entry menu. The 999 entry
	 * sends directly and does not pass through startAction.
	 */
	public final ArrayList<MenuItem> buildFolderMenu() {

		final boolean lockExported = StorageUtils.fileExists(getContext(), "folder.xml", false);
		final boolean allChecked = FolderAdapter.getInstance().hasSavedSelections();
		final boolean emptyFolder = FolderAdapter.getInstance().isEmpty();

		final ArrayList<MenuItem> menuItems = new ArrayList<>(2);

		if ( ( ! emptyFolder) && lockExported ) {
			menuItems.add( new MenuItem(R.drawable.sl, getString(R.string.vo), new Runnable() {
						public final void run() {
							// selectedPath is cleared before this load, so no earlier path carries
							// into it.
							FolderAdapter.getInstance().selectedPath = null;
							(new LoadItemsTask(true, false, -1, false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}) );
		}
		if ( ( ! emptyFolder) && allChecked ) {
			menuItems.add( new MenuItem(R.drawable.ea, getString(R.string.io), new Runnable() {
						public final void run() {
							(new ReloadTask(false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}) );
		}
		if ( ! emptyFolder ) {
			menuItems.add( new MenuItem(R.drawable.al, getString(R.string.sm), new Runnable() {
						public final void run() {
							showMessage(136);
						}
					}) );
		}
		menuItems.add( new MenuItem(R.drawable.ka, getString(R.string.wb), new Runnable() {
					public final void run() {
						IntentHelper.openSettings( getContext() );
					}
				}) );
		menuItems.add( new MenuItem(R.drawable.ga, getString(R.string.ob), new Runnable() {
					public final void run() {
						sendMessage(999, null);
					}
				}) );
		return menuItems;
	}

	/**
	 * Acts on the row stored in clickPosition by the tag or long-click listeners. Returns null
	 * when the adapter is empty, nothing was clicked, or the child lacks a parent path or name.
	 * The first entry's icon and label follow the file's checked state, but both choices run
	 * SortTask, the same action as tapping the item.
	 */
	public final ArrayList<MenuItem> buildFileMenu() {
		if ( FolderAdapter.getInstance().isEmpty() ) {
			return null;
		}
		final IndexedItem sourceItem = FolderAdapter.getInstance().clickPosition;
		if (null == sourceItem) {
			return null;
		}
		final FileEntry targetFile = FolderAdapter.getInstance().getChildItem(sourceItem);
		if ( (targetFile == null) || StringUtils.isEmpty(targetFile.parentPath) || StringUtils.isEmpty(targetFile.name) ) {
			return null;
		}
		// This joined path string is the key checked against recents, system folders and bookmarks
		// below.
		final File file = new File(targetFile.parentPath, targetFile.name);
		final String filePath = file.getPath();
		final ArrayList<MenuItem> menuItems = new ArrayList<>(2);

		menuItems.add( targetFile.isChecked() ? (new MenuItem(R.drawable.tu, getString(R.string.yb), new Runnable() {
							public final void run() {
								(new SortTask(sourceItem)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}) ) : (new MenuItem(R.drawable.ua, getString(R.string.lb), new Runnable() {
								public final void run() {
									(new SortTask(sourceItem)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}) ) );

		// Stores the file as selectedChild and sets AppConfig.searchType before sending 501;
		// unlike startAction, nothing here replaces the code with 999.
		menuItems.add( new MenuItem(R.drawable.ge, getString(R.string.sb), new Runnable() {
					public final void run() {
						FolderAdapter.getInstance().selectedChild = targetFile;
						AppConfig.searchType = 501;
						sendMessage(501, null);
					}
				}) );

		if ( IntentHelper.canOpenFolder( getContext() ) ) {
			menuItems.add( new MenuItem(R.drawable.cl, getString(R.string.qm), new Runnable() {
						public final void run() {
							IntentHelper.openFile(getContext(), file);
						}
					}) );
		}
		menuItems.add( new MenuItem(R.drawable.ce, getString(R.string.tb), new Runnable() {
					public final void run() {
						showMessage(122);
					}
				}) );
		menuItems.add( new MenuItem(R.drawable.gl, getString(R.string.jb), new Runnable() {
					public final void run() {
						showMessage(123);
					}
				}) );

		// Counts are read once while the menu is built, so the menu does not follow later changes
		// until it is rebuilt.
		final int flaggedFolderCount = FolderRecents.getInstance().getFolderCount();
		final int maxFlaggedFolderCount = FolderRecents.getInstance().getMaxFolders();

		// The recents entry appears only when the path is neither an exact recents match nor a
		// system-collector path. Then a containsPath match offers removal, and otherwise adding is
		// offered only below the maximum; at 5 of 5 the add entry is hidden.
		if ( ( ! FolderRecents.getInstance().containsExactPath(filePath) ) && ( ! SystemFolderCollector.getInstance().containsPath(filePath) ) ) {
			if ( FolderRecents.getInstance().containsPath(filePath) ) {
				menuItems.add( new MenuItem(R.drawable.zu, getString(R.string.vb), new Runnable() {
							public final void run() {
								removeFlaggedFolder(filePath);
							}
						}) );
			} else if (flaggedFolderCount < maxFlaggedFolderCount) {
				menuItems.add( new MenuItem(R.drawable.el, getString(R.string.kb), new Runnable() {
							public final void run() {
								addFlaggedFolder(filePath);
							}
						}) );
			}
		}

		// The entry listing recents appears whenever at least one exists, even when no add or
		// remove entry was added above.
		if (flaggedFolderCount > 0) {
			menuItems.add( new MenuItem(R.drawable.ye, getFlaggedFolderString(), new Runnable() {
						public final void run() {
							showMessage(127);
						}
					}) );
		}

		final int lockedFolderCount = FolderBookmarks.getInstance().getFolderCount();
		final int maxLockedFolderCount = FolderBookmarks.getInstance().getMaxFolders();

		// Bookmarks follow the same rules without the system-folder check; an exact match shows
		// neither add nor remove.
		if ( ! FolderBookmarks.getInstance().containsExactPath(filePath) ) {
			if ( FolderBookmarks.getInstance().containsPath(filePath) ) {
				menuItems.add( new MenuItem(R.drawable.iu, getString(R.string.ub), new Runnable() {
							public final void run() {
								removeLockedFolder(filePath);
							}
						}) );
			} else if (lockedFolderCount < maxLockedFolderCount) {
				menuItems.add( new MenuItem(R.drawable.wl, getString(R.string.hb), new Runnable() {
							public final void run() {
								addLockedFolder(filePath);
							}
						}) );
			}
		}

		if (lockedFolderCount > 0) {
			menuItems.add( new MenuItem(R.drawable.le, getLockedFolderString(), new Runnable() {
						public final void run() {
							showMessage(128);
						}
					}) );
		}
		return menuItems;
	}

	/**
	 * Recents changes are saved under the marked-folder key and bookmark changes under the
	 * locked-folder key; in each case the list is redrawn before saving.
	 */
	public final void addFlaggedFolder(final String path) {
		FolderRecents.getInstance().addFolder(path);
		refreshList();
		FolderRecents.getInstance().saveFolders(getContext(), "PERFERENCES_FOLDER_MARKED");
	}

	public final void addLockedFolder(final String path) {
		FolderBookmarks.getInstance().addFolder(path);
		refreshList();
		FolderBookmarks.getInstance().saveFolders(getContext(), "PERFERENCES_FOLDER_LOCKED");
	}

	/**
	 * Reverse of addFlaggedFolder, with the same redraw and save under the marked-folder key.
	 */
	public final void removeFlaggedFolder(final String path) {
		FolderRecents.getInstance().removeFolder(path);
		refreshList();
		FolderRecents.getInstance().saveFolders(getContext(), "PERFERENCES_FOLDER_MARKED");
	}

	/**
	 * Label, two spaces, then the count and maximum passed to FormatUtils.formatRange with a " / "
	 * separator, in a bold accent-coloured span scaled to 0.9.
	 */
	public final CharSequence getFlaggedFolderString() {
		return UiUtils.appendSpan( (new SpannableStringBuilder()).append( getString(R.string.xd) ).append("  "), FormatUtils.formatRange(null, FolderRecents.getInstance().getFolderCount(), FolderRecents.getInstance().getMaxFolders(), " / "), new ScaledStyleSpan(Typeface.BOLD, UiUtils.getColorSafe(getContext(), R.color.u), 0.9f) );
	}

	/**
	 * Same layout as getFlaggedFolderString, with the bookmark count, maximum and label.
	 */
	public final CharSequence getLockedFolderString() {
		return UiUtils.appendSpan( (new SpannableStringBuilder()).append( getString(R.string.ld) ).append("  "), FormatUtils.formatRange(null, FolderBookmarks.getInstance().getFolderCount(), FolderBookmarks.getInstance().getMaxFolders(), " / "), new ScaledStyleSpan(Typeface.BOLD, UiUtils.getColorSafe(getContext(), R.color.u), 0.9f) );
	}

	/**
	 * Goes down into a child: its name is appended to the group's path, selectedPath is cleared
	 * and the group reloads at its position. Every path returns false, so the list still runs its
	 * own click handling.
	 */
	private final class ChildClickListener implements ExpandableListView.OnChildClickListener {
		@Override
		public final boolean onChildClick(final ExpandableListView parent, final View view, final int groupPosition, final int childPosition, final long id) {
			final Object groupObject = FolderAdapter.getInstance().getGroup(groupPosition);
			final Object childObject = FolderAdapter.getInstance().getChild(groupPosition, childPosition);

			if ( ( ! (groupObject instanceof FolderList) ) || ( ! (childObject instanceof FileEntry) ) ) {
				return false;
			}
			final FolderList group = (FolderList) groupObject;

			final FileEntry targetFile = (FileEntry) childObject;
			if ( StringUtils.isEmpty(targetFile.parentPath) || StringUtils.isEmpty(targetFile.name) ) {
				return false;
			}

			group.pathSegments.add(targetFile.name);
			FolderAdapter.getInstance().selectedPath = null;
			(new LoadItemsTask(false, false, groupPosition, true)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return false;
		}
	}

	/**
	 * A long press on a child row records its position and posts message 121; on a group row it
	 * records the position, where the packed child index is -1, and runs FilterTask. Both consume
	 * the event; any other row type returns false.
	 */
	private final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public final boolean onItemLongClick(final AdapterView<?> parent, final View view, final int rawPosition, final long id) {
			if (parent instanceof ExpandableListView) {
				final long packedPosition = ( (ExpandableListView) parent).getExpandableListPosition(rawPosition);
				final int packedPositionType = ExpandableListView.getPackedPositionType(packedPosition);

				final int groupIndex = ExpandableListView.getPackedPositionGroup(packedPosition);
				final int childIndex = ExpandableListView.getPackedPositionChild(packedPosition);

				if (packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) { // 文件
					FolderAdapter.getInstance().clickPosition = new IndexedItem(groupIndex, childIndex, view);
					showMessage(121);
					return true;
				} else if (packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) { // 目录
					FolderAdapter.getInstance().clickPosition = new IndexedItem(groupIndex, childIndex, view);
					( new FilterTask(FolderAdapter.getInstance().clickPosition) ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Re-enables the actions first, even when the list is missing. The requested index is clamped
	 * down to the last group; asking for 7 with 3 groups opens group 2. A negative index, or zero
	 * groups, opens nothing.
	 */
	public final void scrollToGroup(final int group, final boolean highlight) {
		setActionsEnabled(true);

		if ( (null == groupList) || (null == groupClickListener) ) {
			return;
		}
		final int groupCount = FolderAdapter.getInstance().getGroupCount();

		int groupIndex = group;
		if (groupCount - 1 < group) {
			groupIndex = groupCount - 1;
		}
		if (groupIndex > -1) {
			groupClickListener.expandAt(groupList, groupIndex);
		}
		// Selection needs the adapter to confirm that the clamped index exists.
		if ( highlight && FolderAdapter.getInstance().hasGroup(groupIndex) ) {
			groupList.setSelectedGroup(groupIndex);
		}
	}

	/**
	 * Saves the open group index: open group 3 while expanded saves 0x1000003, while collapsed
	 * saves 3, and no open group saves -1.
	 */
	public final void saveHighlightState() {
		if ( (null == groupList) || (null == groupClickListener) ) {
			return;
		}
		int groupIndex = groupClickListener.getOpenGroup();
		if (groupIndex > -1) {
			// bit 24 marks the group as expanded
			if ( groupList.isGroupExpanded(groupIndex) ) {
				groupIndex |= 0x1000000;
			}
		} else {
			groupIndex = -1;
		}
		FinderPreferences.putSharedInt( getContext(), "perferences_fast", "PERFERENCES_FAST_FOLDER_HIGHLIGHT_GROUP", groupIndex);
		// The adapter contents are also saved, but only when automatic folder restore is on.
		if (AppConfig.autoRestoreFolder) {
			FolderAdapter.getInstance().saveFolders( getContext(), true);
		}
	}

	/**
	 * Empty adapter: a full load is posted with zero delay, so it runs after the current UI-thread
	 * work such as the constructor. forceScan: a plain reload, delayed 300 ms on API levels above
	 * 22. Otherwise the saved group is reopened.
	 */
	public final void startScan(final boolean forceScan) {
		final boolean emptyFolder = FolderAdapter.getInstance().isEmpty();

		if (emptyFolder) {
			postDelayed(new Runnable() {
					@Override
					public final void run() {
						FolderAdapter.getInstance().selectedPath = null;
						(new LoadItemsTask(AppConfig.autoRestoreFolder, true, Integer.MAX_VALUE, false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}, 0);
			return;
		}
		if (forceScan) {
			postDelayed(new Runnable() {
					@Override
					public final void run() {
						FolderAdapter.getInstance().selectedPath = null;
						(new LoadItemsTask(false, false, -1, false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}, IntentHelper.isAboveApi22() ? 300 : 0);
			return;
		}
		final int previousHighlight = FinderPreferences.getSharedInt( getContext(), "perferences_fast", "PERFERENCES_FAST_FOLDER_HIGHLIGHT_GROUP", -1);
		// Only an index saved with bit 24 set is restored: 0x1000003 gives group 3, while 3 or -1
		// gives -1, which opens no group.
		final int actualScrollGroup = ( (previousHighlight > -1) && ( (previousHighlight & 0x1000000) > 0) ) ? (previousHighlight & 0xffffff) : -1;
		scrollToGroup(actualScrollGroup, true);
	}

	/**
	 * Finds the first group whose root directory contains path, rebuilds its segments from the
	 * part after the root, sets selectedPath to the full path and reloads; with findParentOnly the
	 * last segment is dropped so the parent level loads. A group where path gives no segments is
	 * passed over. Returns false only when the adapter has no folder list; a null path and a path
	 * with no matching group both return true.
	 */
	public final boolean highlightPath(final String path, final boolean findParentOnly) {
		if (null == path) {
			return true;
		}
		final ArrayList<?> groups = FolderAdapter.getInstance().getFolders();
		if (null == groups) {
			return false;
		}
		final int groupCount = groups.size();

		for (int i = 0; i < groupCount; ++i) {
			final Object groupObject = groups.get(i);
			if ( ! (groupObject instanceof FolderList) ) {
				continue;
			}
			final FolderList group = (FolderList) groupObject;
			if (null == group.rootDir) {
				continue;
			}
			final String rootPath = group.rootDir.getPath();
			final boolean startsWithRoot = StorageUtils.isSubPath(rootPath, path);

			if ( ! startsWithRoot) {
				continue;
			}
			// The old segments are discarded before StorageUtils.splitPath fills the list from the
			// path, starting after the root's length.
			group.pathSegments.clear();
			StorageUtils.splitPath(group.pathSegments, path, rootPath.length());
			final int totalLength = group.pathSegments.size();
			if (totalLength <= 0) {
				continue;
			}
			FolderAdapter.getInstance().selectedPath = group.buildPath(totalLength, null);
			if (findParentOnly) {
				group.pathSegments.remove(totalLength - 1);
			}
			( new LoadItemsTask(false, false, i, true) ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return true;
	}
}
