/*
 * Hosts the result screen as a layout: a toolbar, a summary row and an expandable list backed by
 * the shared ResultAdapter singleton, plus the menus and file-info popups opened from it. Clicks
 * on list rows store the touched position in the adapter's selectedGroupTag and selectedChildTag,
 * and the menu builders and delete or process methods later read selectedChildTag to decide which
 * group or entry they act on, so those tags must be set before such a menu runs. Most work is
 * handed off through showMessage or sendMessage codes or by starting AsyncTasks on the thread
 * pool. After any change to selection or contents, refreshActionButtons re-reads adapter stats to
 * update buttons, summary and sort icon, and the file-info popup reads a file's first bytes to
 * choose an image, package, audio, video or plain layout.
 */
package com.selmevan.finder.folder.menu;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.FinderPreferences;
import com.selmevan.finder.R;
import com.selmevan.finder.adapter.ApkInfo;
import com.selmevan.finder.adapter.FolderAdapter;
import com.selmevan.finder.adapter.ImageInfo;
import com.selmevan.finder.adapter.IndexedItem;
import com.selmevan.finder.adapter.ProgressState;
import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.adapter.RootDocumentManager;
import com.selmevan.finder.adapter.Selections;
import com.selmevan.finder.comparator.MeasureTitleComparator;
import com.selmevan.finder.comparator.MeasureTitleDescComparator;
import com.selmevan.finder.comparator.NormalizedTitleComparator;
import com.selmevan.finder.comparator.NormalizedTitleDescComparator;
import com.selmevan.finder.comparator.RankTitleComparator;
import com.selmevan.finder.comparator.RankTitleDescComparator;
import com.selmevan.finder.comparator.TitleComparator;
import com.selmevan.finder.comparator.TitleDescComparator;
import com.selmevan.finder.data.entry.MenuItem;
import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.filter2.BaseFilter;
import com.selmevan.finder.filter2.TypeFilter;
import com.selmevan.finder.tasks.ClearItemFlagTask;
import com.selmevan.finder.tasks.CompressTask;
import com.selmevan.finder.tasks.CopyItemTask;
import com.selmevan.finder.tasks.DeleteAllTask;
import com.selmevan.finder.tasks.DeleteTask;
import com.selmevan.finder.tasks.ExportAllTask;
import com.selmevan.finder.tasks.ExportItemTask;
import com.selmevan.finder.tasks.HideTask;
import com.selmevan.finder.tasks.LoadListTask;
import com.selmevan.finder.tasks.MoveItemTask;
import com.selmevan.finder.tasks.MoveTask;
import com.selmevan.finder.tasks.PreviewItemTask;
import com.selmevan.finder.tasks.QueryTask;
import com.selmevan.finder.tasks.RefreshTask2;
import com.selmevan.finder.tasks.RemoveItemTask;
import com.selmevan.finder.tasks.RenameItemTask;
import com.selmevan.finder.tasks.ScanTask;
import com.selmevan.finder.tasks.SearchAllTask;
import com.selmevan.finder.tasks.SearchOnceTask;
import com.selmevan.finder.tasks.SearchTask;
import com.selmevan.finder.tasks.SetItemFlagTask;
import com.selmevan.finder.tasks.ShareItemTask;
import com.selmevan.finder.tasks.ShareTask;
import com.selmevan.finder.tasks.SortItemTask;
import com.selmevan.finder.tasks.SortListTask;
import com.selmevan.finder.folder.menu.task.WriteReportTask;
import com.selmevan.finder.player.MediaPlayerView;
import com.selmevan.finder.player.MixedPlayerView;
import com.selmevan.finder.player.VideoPlayer;
import com.selmevan.finder.ui.task.ToastOverlay;
import com.selmevan.finder.ui.task.TooltipBinder;
import com.selmevan.finder.ui.widget.ExpansionState;
import com.selmevan.finder.ui.widget.SingleExpandListener;
import com.selmevan.finder.util.FileShareHelper;
import com.selmevan.finder.util.FileSignature;
import com.selmevan.finder.util.FileTypes;
import com.selmevan.finder.util.FormatUtils;
import com.selmevan.finder.util.ImageLoader;
import com.selmevan.finder.util.IntentHelper;
import com.selmevan.finder.util.PreviewController;
import com.selmevan.finder.util.StorageUtils;
import com.selmevan.finder.util.StringUtils;
import com.selmevan.finder.util.ThumbnailHelper;
import com.selmevan.finder.util.UiUtils;
import com.selmevan.finder.exif.ExifReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

public final class DialogView extends BaseLayout {
	
	/**
	 * First toolbar button, shown by updateToolbarVisibility only while the result set is
	 * non-empty.
	 */
	private View actionBar;
	
	/**
	 * Second toolbar button, shown only when results exist and the adapter's options.reversed flag
	 * is set.
	 */
	private View groupActionsView;
	
	private View mainMenuButton;
	
	private View selectAllButton;
	
	private View clearButton;
	
	private View moreButton;
	
	private TextView sizeText;
	
	private ImageView summaryIcon;
	
	private TextView summaryText;
	
	private ImageView summaryIconAlt;
	
	private TextView countText;
	
	private ExpandableListView resultList;
	
	/**
	 * The list's group click handler, kept so restoreHighlight can expand a saved group and
	 * applyGroupSettings can push new settings into it.
	 */
	private SingleExpandListener highlighter;
	
	private ImageView sortIcon;
	
	/**
	 * Player for the most recent animated preview; bindPreviewLayout replaces it each time it
	 * builds one.
	 */
	private PreviewController videoPlayer;
	
	// 复制长按事件监听
	private final CopyLongClickListener copyListener = new CopyLongClickListener();
	
	// 关闭信息监听
	private final DismissClickListener dismissListener = new DismissClickListener();

	/**
	 * Construction order matters: views and fields are created first, then toolbar visibility is
	 * set from the adapter, and finally restoreHighlight refreshes the buttons and re-expands and
	 * selects the group saved by saveHighlight.
	 */
	public DialogView(Context context) {
		super(context);

        initViews(context);
        updateToolbarVisibility();
		
		restoreHighlight();
	}
	
	/**
	 * Returns the position of the menu item whose key equals the filter's type, using -1 when
	 * there is no filter, so with no active filter the item built with key -1 in buildItemMenu is
	 * the one marked. Returns -1 for a null list or when no key matches, for example a type of 9
	 * against the keys 1 to 7 and -1.
	 */
	private final int findGroupIndex(ArrayList<MenuItem> items, BaseFilter filter) {
		if(items == null) return -1;
		int key = filter == null ? -1 : filter.type;
		for(int index = 0, size = items.size(); index < size; ++index) {
			MenuItem item = items.get(index);
			if(item != null && item.key == key) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Needs at least 19 characters; null or shorter input gives an empty string and anything after
	 * the 19th character is dropped. The digits stay where they are and only the five separator
	 * slots are overwritten, so a value shaped yyyy:MM:dd HH:mm:ss comes out with dashes in the
	 * date part and colons in the time part.
	 */
	private final CharSequence formatDateTime(String value) {
        if(value == null) return "";
        
		char[] chars = value.toCharArray();
		if(19 > chars.length) return "";
		
		// separators of yyyy-MM-dd HH:mm:ss
		chars[ 4] = '-';
		chars[ 7] = '-';
		chars[10] = ' ';
		chars[13] = ':';
		chars[16] = ':';
		return new String(chars, 0, 19);
	}
	
	/**
	 * Converts a rational degrees, minutes, seconds string into signed decimal degrees: each comma
	 * closes one num/den part, the first part is whole degrees, the second is divided by 60 and
	 * the part after the last comma by 3600. Trace for "40/1, 26/1, 4620/100" with ref "N": 40 +
	 * 26/60 + 46.2/3600 gives about 40.446167. Any parse failure, a null string included, yields
	 * an empty string.
	 */
	private final CharSequence formatCoordinates(String dms, String ref) {
		try{
			// d, m and s act as flags that drop to zero once the degrees, minutes or seconds part
			// has been consumed at a comma; start marks where the next number begins.
			int dot1 = dms.length(),
				d = 1, m = 1, s = 1,
				start = 0;
			double whole = 0.0, num = 0.0,
				degrees = 0.0, minutes = 0.0, seconds = 0.0;
			char c;
			for(int at = 0; at < dot1; at++) {
				c = dms.charAt(at);
				if(c == ',') {
					if(d != 0) {
						// Whole degrees are the numerator read before the slash divided by the
						// denominator read between the slash and this comma.
						whole = num / Double.parseDouble(dms.substring(start, at).trim());
						d = 0;
					} else if(m != 0) {
						minutes = num / Double.parseDouble(dms.substring(start, at).trim()) / 60;
						m = 0;
					} else if(s != 0) {
						seconds = num / Double.parseDouble(dms.substring(start, at).trim()) / 3600;
						s = 0;
					}
					start = at + 1;
				} else if(c == '/') {
					// A slash ends a numerator; its denominator is parsed later, when the next
					// comma or the end of the string is reached.
					num = Double.parseDouble(dms.substring(start, at).trim());
					start = at + 1;
				}
			}//loop
			// With only two commas the trailing part is still pending and is read as seconds here;
			// if a third comma already consumed seconds, that value is used and any trailing text
			// is ignored.
			if(s != 0) {
				degrees = num / Double.parseDouble(dms.substring(start, dot1).trim()) / 3600;
			} else {
				degrees = seconds;
			}
			double sum = whole + minutes + degrees;
			// A reference of "S" or "W" makes the value negative; any other reference, null
			// included, keeps it positive. Float.toString rounds the double sum to float
			// precision.
			return Float.toString(!"S".equals(ref) && !"W".equals(ref) ? (float)sum : -(float)sum);
		} catch(Exception e) {
			return "";
		}
	}
	
	/**
	 * Joins the non-empty parts with two spaces, formatting the third as a timestamp through
	 * formatDateTime; for example "A", an empty second part and a 19-character timestamp give "A",
	 * two spaces and the reformatted time. When only the third part is present its formatted form
	 * alone is returned, which is empty if it is shorter than 19 characters.
	 */
	private final CharSequence joinInfoLine(String p1, String p2, String p3) {
		if(StringUtils.isEmpty(p1)) {
			if(StringUtils.isEmpty(p2)) {
				return formatDateTime(p3);
			} else {
				if(!StringUtils.isEmpty(p3)) {
					return new StringBuilder().append(p2).append("  ").append(formatDateTime(p3));
				} else {
					return p2;
				}
			}
		} else {
			if(StringUtils.isEmpty(p2)) {
				if(!StringUtils.isEmpty(p3)) {
					return new StringBuilder().append(p1).append("  ").append(formatDateTime(p3));
				} else {
					return p1;
				}
			} else {
				if(StringUtils.isEmpty(p3)) {
					return new StringBuilder().append(p1).append("  ").append(p2);
				} else {
					return new StringBuilder().append(p1).append("  ").append(p2).append("  ").append(formatDateTime(p3));
				}
			}
		}
	}
	
	/**
	 * Builds latitude, two spaces, longitude from the two rational coordinate strings; returns
	 * null as soon as either one fails to convert, so the caller hides the third info row when no
	 * usable position exists.
	 */
	private final CharSequence joinTwoInfoLines(String lat, String lon, String latRef, String lonRef) {
		CharSequence coordinates1 = formatCoordinates(lat, latRef);
		if(StringUtils.isEmpty(coordinates1)) return null;
		CharSequence coordinates2 = formatCoordinates(lon, lonRef);
		if(StringUtils.isEmpty(coordinates2)) return null;
		return new StringBuilder().append(coordinates1).append("  ").append(coordinates2);
	}
	
	/**
	 * Shared long-click handler for info texts: copies the view's text through UiUtils and shows a
	 * long toast with a heading string above the copied text. Returning false when nothing was
	 * copied, or on any exception, leaves the long press unconsumed.
	 */
	private final class CopyLongClickListener implements View.OnLongClickListener {
		
		@Override
		public final boolean onLongClick(View text){
			try {
				CharSequence report = UiUtils.copyTextToClipboard((TextView)text);
				if(StringUtils.isBlank(report)) return false;
				Toast.makeText(DialogView.this.getContext(), FormatUtils.joinLines(new CharSequence[]{ DialogView.this.getString(R.string.ac), report }), Toast.LENGTH_LONG).show();
				return true;
			} catch(Exception e) {
				return false;
			}
		}
		
	}
	
	/**
	 * Shared click handler that asks ToastOverlay to dismiss the info popup, so a tap on any bound
	 * text closes it.
	 */
	private final class DismissClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View text) {
			ToastOverlay.scheduleDismiss();
		}
	}
	
	/**
	 * Opens the filter popup anchored to the button, with the entry matching the adapter's active
	 * filter marked through findGroupIndex; an empty result set shows the eu toast instead of a
	 * menu.
	 */
	private final void showActionMenu(View button) {
		if(button == null) return;
		if(ResultAdapter.getInstance().isEmpty()) {
			showToast(R.string.eu, false);
			return;
		}
		
		ArrayList<MenuItem> items = buildItemMenu();
		UiUtils.showListPopupAnimated(getContext(), button, items, findGroupIndex(items, ResultAdapter.getInstance().activeFilter));
	}

	/**
	 * Inflates the layout into this view and wires every child; a null context returns early and
	 * leaves all view fields null, which later methods check before use. The list adapter is the
	 * ResultAdapter singleton, handed the four row listeners and two colours before it is
	 * attached.
	 */
	private final void initViews(Context context) {
		if(context == null) return;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.kj, this, true);

        findViewById(R.id.sy).setBackgroundResource(AppConfig.darkTheme ? R.drawable.s : R.drawable.w);
        findViewById(R.id.ytt).setBackgroundResource(AppConfig.darkTheme ? R.drawable.s : R.drawable.w);

        TextView titleText = findViewById(R.id.jy);
		if(null != titleText) titleText.setText(R.string.mn);
		
		View infoButton = findViewById(R.id.iy);
		if(null != infoButton) infoButton.setVisibility(View.VISIBLE);
		
		View closeButton = findViewById(R.id.wy);
		// Closing sends message 701 with no path, while showInFolder sends the same code with a
		// folder path.
		if(null != closeButton) closeButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public final void onClick(View view){
						sendMessage(701, null);
					}

				});
		
		View buttonContainer = findViewById(R.id.vy);
		
        boolean textBackground = true;
		// The three toolbar buttons are created in code inside the container and each gets a
		// long-click tooltip drawn with the same background flag.
		actionBar = UiUtils.addImageButton(buttonContainer, textBackground, R.drawable.bb, R.string.eo, new View.OnClickListener(){

					@Override
					public final void onClick(View view){
						showMessage(111);
					}

				});
		TooltipBinder.bindLongClickTooltip(actionBar, textBackground);
		
		groupActionsView = (View)UiUtils.addImageButton(buttonContainer, textBackground, R.drawable.hb, R.string.fo, new View.OnClickListener(){

					@Override
					public final void onClick(View view){
						showMessage(112);
					}

				});
		TooltipBinder.bindLongClickTooltip(groupActionsView, textBackground);

        mainMenuButton = UiUtils.addImageButton(buttonContainer, textBackground, R.drawable.mn, R.string.qo, new View.OnClickListener(){

					@Override
					public final void onClick(View view){
						showMainMenu(getContext());
					}

				});
		TooltipBinder.bindLongClickTooltip(mainMenuButton, textBackground);
		
		// refreshActionButtons later enables and disables these three buttons from the adapter's
		// stats and emptiness.
		selectAllButton = findViewById(R.id.ctt);
		TooltipBinder.bindTooltip(selectAllButton, getString(R.string.tn), false);
		selectAllButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public final void onClick(View v) {
						onSelectAllClick();
					}
			
				});
		
		clearButton = findViewById(R.id.qtt);
		TooltipBinder.bindTooltip(clearButton, getString(R.string.kn), false);
		clearButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public final void onClick(View v) {
					onClearClick();
				}
				
			});
		
		moreButton = findViewById(R.id.wtt);
		TooltipBinder.bindTooltip(moreButton, getString(R.string.vn), false);
		moreButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public final void onClick(View button) {
					showActionMenu(button);
				}
				
			});
        
        sizeText = findViewById(R.id.rtt);
        summaryIcon = findViewById(R.id.ztt);
        summaryText = findViewById(R.id.utt);
        summaryIconAlt = findViewById(R.id.stt);
        countText = findViewById(R.id.htt);
		
		resultList = findViewById(R.id.btt);
		View emptyView = findViewById(R.id.ktt);
		// The list shows this view on its own whenever the adapter reports no groups.
		resultList.setEmptyView(emptyView);
		resultList.setAdapter(ResultAdapter.getInstance().setActionListeners(
				new ExpandClickListener(),
				new ActionClickListener(),
				new OpenClickListener(),
				new ShowDetailsClickListener(),
                UiUtils.getColorSafe(context, R.color.u),
				UiUtils.getColorSafe(context, R.color.p)
			));
		resultList.setOnChildClickListener(new ChildClickListener());
		// The click handler is also stored in highlighter; its collapse and scroll flags come from
		// AppConfig.autoCollapse and AppConfig.autoScroll at construction time.
		resultList.setOnGroupClickListener(
				highlighter = new GroupClickHandler(AppConfig.autoCollapse, AppConfig.autoScroll)
			);
		resultList.setOnItemLongClickListener(new ItemLongClickListener());
		resultList.setOnScrollListener(new ScrollStateListener());
		
		sortIcon = findViewById(R.id.itt);
	}
	
	/**
	 * Pauses the shared ImageLoader while the list is dragged or flung and resumes it once
	 * scrolling stops, so thumbnails are loaded only for rows that settle on screen.
	 */
	private final class ScrollStateListener implements AbsListView.OnScrollListener {

		@Override
		public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		
		@Override
		public final void onScrollStateChanged(AbsListView view, int scrollState) {
			ImageLoader imgload = ImageLoader.getInstance();
			if(AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
				imgload.resume();
			} else {
				imgload.pause();
			}
		}
		
	}
	
	/**
	 * Lets the base class expand or collapse the group, then records the group with child index -1
	 * and no view as the selected group and redraws rows so the highlight moves. The base result
	 * is returned, so whether the click is consumed stays the base class's decision.
	 */
	private final class GroupClickHandler extends SingleExpandListener {

		public GroupClickHandler(boolean collapseOthers, boolean instant) {
			super(collapseOthers, instant);
		}

		@Override
		public final boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
			boolean expanded = super.onGroupClick(parent, view, groupPosition, id);
			
			//保存组点击位置
			ResultAdapter.getInstance().selectedGroupTag = new IndexedItem(groupPosition, -1, null);
			DialogView.this.refreshList();
			return expanded;
		}
		
	}
	
	/**
	 * Records the tapped child in both selection tags and opens the file-info popup for that
	 * entry. The group tag is set and the rows redrawn before the child tag, and returning false
	 * leaves the click to the list's default processing.
	 */
	private final class ChildClickListener implements ExpandableListView.OnChildClickListener {

		@Override
		public final boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
			if(null == parent) return false;
		
			//保存子项点击位置
			IndexedItem item = new IndexedItem(groupPosition, childPosition, view);
			ResultAdapter.getInstance().selectedGroupTag = item;
			refreshList();
			ResultAdapter.getInstance().selectedChildTag = item;

			fillFileInfo(ResultAdapter.getInstance().getFileEntry(groupPosition, childPosition));
			return false;
		}
		
	}
	
	/**
	 * Row buttons carry an IndexedItem tag; this one selects the row and toggles the checked state
	 * of the child addressed by the tag's start and end. Views without such a tag are ignored.
	 */
	private final class ExpandClickListener implements View.OnClickListener {
		
		@Override
		public final void onClick(View view) {
			if(null == view) return;
			Object tag = view.getTag();
			if(tag instanceof IndexedItem) {
				IndexedItem item = (IndexedItem)tag;
				
				//保存组点击位置
				ResultAdapter.getInstance().selectedGroupTag = item;
				refreshList();
				toggleChildGroup(item);
			}
		}
		
	}
	
	/**
	 * Selects the tapped group row and toggles that group's flag through the adapter, showing the
	 * selection toast only when the adapter reports a change.
	 */
	private final class ActionClickListener implements View.OnClickListener {
		
		@Override
		public final void onClick(View view) {
			if(view == null) return;
			Object tag = view.getTag();
			if(tag instanceof IndexedItem) {
				IndexedItem item = (IndexedItem)tag;
				
				//保存组点击位置
				ResultAdapter.getInstance().selectedGroupTag = item;
				refreshList();
				toggleGroupFlag(item);
			}
		}
		
	}
	
	/**
	 * Sets both selection tags from the row's tag and then raises message 164, the same code a
	 * long press on a child row raises.
	 */
	private final class OpenClickListener implements View.OnClickListener {
		
		@Override
		public final void onClick(View view) {
			if(view == null) return;
			
			Object tag = view.getTag();
			if (tag instanceof IndexedItem) {
				IndexedItem item = (IndexedItem) tag;

				//保存组点击位置
				ResultAdapter.getInstance().selectedGroupTag = item;
				refreshList();
				
				//保存子项点击位置
				ResultAdapter.getInstance().selectedChildTag = item;
				
                showMessage(164);
			}
		}
		
	}
	
	/**
	 * Same steps as OpenClickListener, but raises 163, the code a long press on a group row uses.
	 */
	private final class ShowDetailsClickListener implements View.OnClickListener {
		
		@Override
		public final void onClick(View view) {
			if(view == null) return;
			Object tag = view.getTag();
			if (tag instanceof IndexedItem) {
				IndexedItem item = (IndexedItem) tag;

				//保存组点击位置
				ResultAdapter.getInstance().selectedGroupTag = item;
				refreshList();
				
				//保存子项点击位置
				ResultAdapter.getInstance().selectedChildTag = item;
				
                showMessage(163);
			}
		}
		
	}
	
	/**
	 * Builds and shows the file-info popup for one entry: name and folder texts are always filled,
	 * while size, modification time and digest are filled only when the file still exists, and the
	 * digest row is hidden when the entry has no digest. A null entry or a blank folder or name
	 * returns without showing anything. The lower pane is filled by bindPreviewButtons before the
	 * overlay is sized to UiUtils.computeMaxWidth and shown.
	 */
	private final void fillFileInfo(SizedEntry info){
		Context context = getContext();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View holder = inflater.inflate(R.layout.o, null, false);
		if(null == holder || null == info) return;
		if(StringUtils.isBlank(info.parentPath) || StringUtils.isBlank(info.name)) return;
		
		final File file = new File(info.parentPath, info.name);
		final boolean exists = file.exists();
		
		TextView fileNameText = holder.findViewById(R.id.tt);
		if(null != fileNameText) {
			fileNameText.setText(info.name);
			// Name, folder and digest texts copy on long press and close the popup on tap.
			bindClickListeners(fileNameText, copyListener, dismissListener);
		}
		
		TextView filePathText = holder.findViewById(R.id.yt);
		if(null != filePathText) {
			filePathText.setText(info.parentPath);
			bindClickListeners(filePathText, copyListener, dismissListener);
		}
		
		TextView fileSizeText = holder.findViewById(R.id.ut);
		if(null != fileSizeText && exists)
			fileSizeText.setText(FormatUtils.formatSize(info.rawSize, false));
		
		TextView fileModifiedText = holder.findViewById(R.id.lt);
		if(null != fileModifiedText && exists)
			fileModifiedText.setText(FormatUtils.formatDateTime(file.lastModified()));

		TextView fileDigestText = holder.findViewById(R.id.et);
		if(null != fileDigestText && exists){
			fileDigestText.setText(StringUtils.formatDigest(info.digest));
			bindClickListeners(fileDigestText, copyListener, dismissListener);
		}
		View fileDigestView = holder.findViewById(R.id.qt);
		if(null != fileDigestView)
			fileDigestView.setVisibility(null == info.digest ? View.GONE : View.VISIBLE);

		// init hidden pane
		bindPreviewButtons(exists, holder, info, file, file.getPath());
		
		ToastOverlay.configure(false, AppConfig.darkTheme ? R.drawable.gy : R.drawable.yy, 0, 0, UiUtils.computeMaxWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);
		ToastOverlay.show(context, holder, true);
	}
	
	/**
	 * Reads the start of the file to pick the detail layout: up to 16 bytes go into the buffer,
	 * the first 8 or fewer become the ASCII header text, and the data is tested as an image first
	 * and as a zip archive second. A recognised image or package that also parses is shown by its
	 * own binder, which ends this method; anything else, a failed parse included, falls through to
	 * bindMediaInfo.
	 */
	private final void	bindPreviewButtons(
			boolean exists,
			View view,
			SizedEntry info,
			File file,
			String path
		) {
		byte[] pipes = new byte[10240];
		FileInputStream stream = null;
		int bytes = 0, pipeSize = 8;
		try{
			stream = new FileInputStream(path);
		}catch(Exception e) {}
		// pipeSize + pipeSize asks for 16 bytes; bytes holds how many were actually read and is
		// passed to every signature check as the valid length.
		bytes = FileSignature.readStreamFully(stream, pipes, 0, pipeSize + pipeSize);
		// file header, at most the first 8 bytes
		String head = StringUtils.decodeAscii(pipes, 0, bytes < pipeSize ? bytes : pipeSize);
		if(FileSignature.isImageData(pipes, bytes)){
			// The still-open stream goes to parseImageInfo together with the bytes already read;
			// only the zip and other branches close it here.
			ImageInfo imgdata = FileSignature.parseImageInfo(file, stream, pipes, bytes, true, true, true);
			if(null != imgdata) {
				bindImageInfo(exists, view, info, file, path, head, imgdata);
				return;
			}
		} else if(FileSignature.isZipData(pipes, bytes)) {
			// The zip branch closes the stream first because the package is then loaded again by
			// its path.
			try {
				stream.close();
			} catch(Exception e) {}
			ApkInfo apkdata = FileSignature.loadResourceImage(getContext().getResources(), path);
			if(null != apkdata) {
				bindApkInfo(exists, view, info, file, path, head, apkdata);
				return;
			}
		} else {
			try {
				stream.close();
			} catch(Exception e) {}
		
		}
		// try as audio or video
		bindMediaInfo(exists, view, info, file, path, head);
	}
	
	/**
	 * Wires the popup's three action buttons: the first raises message 257, the second goes
	 * through confirmDelete for this file, and the third dismisses the popup and opens the viewer
	 * chosen by iconType. The same three bindings are applied for every file kind.
	 */
	private final void	bindPreviewActions(
			boolean exists,
			View view,
			SizedEntry info,
			File file,
			String path,
			int iconType,
			ImageInfo image
		) {
		if(view == null) return;
		
		bindClickListeners(view.findViewById(R.id.rb), null, new View.OnClickListener(){

					@Override
					public final void onClick(View buttonA) {
						showMessage(257);
					}

				});
		bindClickListeners(view.findViewById(R.id.ob), null, new View.OnClickListener(){

					@Override
					public final void onClick(View buttonB) {
						confirmDelete(file);
					}

				});
		bindClickListeners(view.findViewById(R.id.zb), null, new View.OnClickListener(){

					@Override
					public final void onClick(View buttonC) {
						ToastOverlay.scheduleDismiss();

						openMediaViewer(file, path, iconType, image);
					}

				});
	}
	
	/**
	 * Sizes the preview frame in quarters of the R.dimen.o size: rows 2 to 4 give a height of
	 * resSize / 4 * rows, any other row count gives half. With resSize 400 and rows 3 the frame is
	 * 400 by 300, and integer division makes 402 give 100 per quarter as well. A missing file in
	 * the 2 to 4 case returns before any size or image is set.
	 */
	private final void	bindPreviewLayout(
			boolean exists,
			View view,
			SizedEntry info,
			File file,
			String path,
			int iconType,
			String suffix,
			ImageInfo image,
			int rows
		) {
		if(view == null) return;
		
		FrameLayout layoutHolder = view.findViewById(R.id.jt);
		if(layoutHolder == null) return;
		
		ViewGroup.LayoutParams layoutParams = layoutHolder.getLayoutParams();
        if(layoutParams == null) return;
        
        int resSize = getResources().getDimensionPixelSize(R.dimen.o);

		if(rows == 2 || rows == 3 || rows == 4) {
			if(!exists) return;
			// init view quarter
			layoutParams.width = resSize;
			layoutParams.height = resSize / 4 * rows;
			layoutHolder.setLayoutParams(layoutParams);
			
			// The image view first shows a type icon and forwards taps to the zb button, so
			// tapping the preview opens the same viewer as the third action.
			ImageView imageView = view.findViewById(R.id.mt);
            int modedBackground = AppConfig.darkTheme ? R.color.l : R.color.b;
            imageView.setBackgroundResource(modedBackground);
			imageView.setVisibility(View.VISIBLE);
			imageView.setOnClickListener(new View.OnClickListener(){

						@Override
						public final void onClick(View clicked) {
							View button = view.findViewById(R.id.zb);
							if(null != button) button.performClick();
						}

					});
			imageView.setImageResource(FileTypes.thumbnailIconForType(iconType));

			// Non-image types and still images are drawn by ImageLoader and the method returns;
			// only image data flagged as GIF or APNG animation or as a slide show gets a live
			// player below.
			if(image == null || (!image.gifAnimated && !image.apngAnimated && !image.slideShow)) {
				ImageView bitmapView = view.findViewById(R.id.bb);
				bitmapView.setVisibility(View.VISIBLE);
                // The bitmap view is passed as a thumbnail target only for type 1, the code the
                // image binder uses; other types pass null.
                ImageView iconThumbnail = iconType == 1 ? bitmapView : null;
				ImageLoader.getInstance().display(imageView, iconThumbnail, path, iconType, 1);
				return;
			}
			
			// A new SurfaceView is added to the frame for each animated preview, and videoPlayer
			// is overwritten with the controller attached to it.
			SurfaceView surface = new SurfaceView(getContext());
			videoPlayer = new PreviewController(null, path,
					UiUtils.getColorSafe(getContext(), AppConfig.darkTheme ? R.color.l : R.color.b),
					image.onlyChecked, image.gifAnimated,
					image.apngAnimated, image.noFilter, image.slideShow);
			videoPlayer.attach(surface);
            int fillSize = FrameLayout.LayoutParams.MATCH_PARENT;
			FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(fillSize, fillSize, Gravity.CENTER);
            layoutHolder.addView(surface, surfaceParams);
		} else {
			layoutParams.width = resSize;
			layoutParams.height = resSize / 4 * 2;
			layoutHolder.setLayoutParams(layoutParams);
		}
	}
	
	/**
	 * Asks MediaMetadataRetriever for the MIME type and routes to the audio or video binder, which
	 * take over the retriever and release it; otherwise it is released here and the file is shown
	 * with the unknown layout. Any failure in opening the source or reading the type leaves
	 * mimeType null and leads to the unknown layout.
	 */
	private final void	bindMediaInfo(boolean exists, View view, SizedEntry info, File file, String path, String head) {
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
		String mimeType = null;

		try {
			metadata.setDataSource(path);
			mimeType = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE).trim();
        }catch(Exception e) {}

        if(!StringUtils.isBlank(mimeType)) {
			if(mimeType.startsWith("audio/")) {
				bindAudioMetadata(exists, view, info, file, path, head, metadata, mimeType);
				return;
			}
			if(mimeType.startsWith("video/")) {
				bindVideoMetadata(exists, view, info, file, path, head, metadata, mimeType);
				return;
			}
		}
		// neither audio nor video, only as unknown file
        try {
            metadata.release();
        } catch(Exception e) {}
		bindUnknownInfo(exists, view, info, file, path, head);
	}
	
	/**
	 * Reads duration in milliseconds and the frame width and height, each falling back to 0, then
	 * releases the retriever in finally so it is freed even if a read throws. Texts are filled
	 * only for an existing file, and the preview uses type 3 with four quarter rows.
	 */
	private final void bindVideoMetadata(boolean exists, View view, SizedEntry info, File file, String path, String head, MediaMetadataRetriever metadata, String mime) {
		if(view == null) return;

		int videoWidth = 0, videoHeight = 0;
		long duration = 0;

		try{
            duration = StringUtils.parseLongOrDefault(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0L);
            videoWidth = StringUtils.parseIntOrDefault(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), 0);
            videoHeight = StringUtils.parseIntOrDefault(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), 0);
        } catch(Exception e) {} finally {
			try {
				metadata.release();
			} catch(Exception e) {}
		}

		// The same view ids carry different facts per type: here pt holds the frame size, dt the
		// duration and kb the header, whereas the audio binder puts the duration in pt and the
		// header in dt.
		TextView videoMime = view.findViewById(R.id.gt);
        if(videoMime != null && exists) {
			videoMime.setVisibility(View.VISIBLE);
			videoMime.setText(mime);
			bindClickListeners(videoMime, null, dismissListener);
		}

		TextView videoRangeText = view.findViewById(R.id.pt);
		if(videoRangeText != null && exists) {
			videoRangeText.setVisibility(View.VISIBLE);
			videoRangeText.setText(FormatUtils.formatRange(null, videoWidth, videoHeight, " x "));
			bindClickListeners(videoRangeText, null, dismissListener);
		}

        TextView videoDurationText = view.findViewById(R.id.dt);
        if(videoDurationText != null && exists) {
			videoDurationText.setVisibility(View.VISIBLE);
			// Milliseconds become whole seconds for formatClock, so 125000 becomes 125.
			videoDurationText.setText(FormatUtils.formatClock(duration / 1000L));
			bindClickListeners(videoDurationText, null, dismissListener);
		}

        TextView fileHeadText = view.findViewById(R.id.kb);
        if(fileHeadText != null && exists) {
			fileHeadText.setVisibility(View.VISIBLE);
			fileHeadText.setText(head);
			bindClickListeners(fileHeadText, copyListener, dismissListener);
		}
		
		// Video shows no bottom info lines, so all three rows are hidden; the ImageInfo carries
		// the MIME type and frame size on to the viewer.
		bindPreviewLayout(exists, view, info, file, path, 3, mime, null, 4);
		setInfoRowVisibility(view, false, false, false);
		bindPreviewActions(exists, view, info, file, path, 3, new ImageInfo(mime, videoWidth, videoHeight));
    }
	
	/**
	 * Reads artist, album, title and duration and releases the retriever in finally; a throw part
	 * way leaves the later fields null. The three bottom rows show those values and each row is
	 * visible only when its value is non-empty; the preview uses type 2 with three quarter rows.
	 */
	private final void bindAudioMetadata(boolean exists, View view, SizedEntry info, File file, String path, String head, MediaMetadataRetriever metadata, String mime) {
		if(view == null) return;
		
		String artist = null, album = null, title = null;
		long duration = 0;
		
		try{
            artist = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            duration = StringUtils.parseLongOrDefault(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0L);
            album = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            title = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        }catch(Exception e) {} finally {
			try {
				metadata.release();
			} catch(Exception ex) {}
		}

		TextView audioMime = view.findViewById(R.id.gt);
        if(audioMime != null && exists){
			audioMime.setVisibility(View.VISIBLE);
			audioMime.setText(mime);
			bindClickListeners(audioMime, null, dismissListener);
		}
		
		TextView audioDurationText = view.findViewById(R.id.pt);
        if(audioDurationText != null && exists){
			audioDurationText.setVisibility(View.VISIBLE);
			audioDurationText.setText(FormatUtils.formatClock(duration / 1000L));
			bindClickListeners(audioDurationText, null, dismissListener);
		}
		
		TextView fileHeadText = view.findViewById(R.id.dt);
        if(fileHeadText != null && exists){
			fileHeadText.setVisibility(View.VISIBLE);
			fileHeadText.setText(head);
			bindClickListeners(fileHeadText, copyListener, dismissListener);
		}
		
		// Row labels are set even for a missing file; only the values depend on the file existing.
		TextView artistLabel = view.findViewById(R.id.cb);
        if(artistLabel != null)
			artistLabel.setText(R.string.hw);
		
		TextView albumLabel = view.findViewById(R.id.ib);
        if(albumLabel != null)
			albumLabel.setText(R.string.uw);
		
		TextView titleLabel = view.findViewById(R.id.mb);
        if(titleLabel != null)
			titleLabel.setText(R.string.lw);

		TextView artistText = view.findViewById(R.id.eb);
        if(artistText != null && exists){
			artistText.setText(artist);
			bindClickListeners(artistText, copyListener, dismissListener);
		}

		TextView albumText = view.findViewById(R.id.jb);
        if(albumText != null && exists){
			albumText.setText(album);
			bindClickListeners(albumText, copyListener, dismissListener);
		}

		TextView titleText = view.findViewById(R.id.gb);
        if(titleText != null && exists){
			titleText.setText(title);
			bindClickListeners(titleText, copyListener, dismissListener);
		}
		
		bindPreviewLayout(exists, view, info, file, path, 2, mime, null, 3);
		setInfoRowVisibility(view, !StringUtils.isEmpty(artist), !StringUtils.isEmpty(album), !StringUtils.isEmpty(title));
		bindPreviewActions(exists, view, info, file, path, 2, new ImageInfo(mime, -1, -1));
	}
	
	/**
	 * Shows the header bytes, application label, package name and version. The label comes from
	 * loading the archive's resources and resolving labelRes, and any failure there leaves it null
	 * and hides the first row. The preview uses type 5 with two quarter rows, so the frame is half
	 * height.
	 */
	private final void bindApkInfo(boolean exists, View view, SizedEntry info, File file, String path, String head, ApkInfo apkdata) {
		if(view == null) return;
		
		String package_name = (null == apkdata) ? null : apkdata.packageName;
		String package_version = (null == apkdata) ? null : apkdata.versionName;
		CharSequence package_label = null;
		
		try {
			Resources res = ThumbnailHelper.loadApkResources(getResources(), path);
			package_label = res.getText(apkdata.labelRes);
		} catch(Exception e) {}

		TextView apkchecked = view.findViewById(R.id.gt);
        if(apkchecked != null && exists){
			apkchecked.setVisibility(View.VISIBLE);
			apkchecked.setText(head);
			bindClickListeners(apkchecked, copyListener, dismissListener);
		}
		
		TextView checkedName = view.findViewById(R.id.cb);
        if(checkedName != null)
			checkedName.setText(R.string.ew);

		TextView checkedPackage = view.findViewById(R.id.ib);
        if(checkedPackage != null)
			checkedPackage.setText(R.string.qw);

		TextView checkedVersion = view.findViewById(R.id.mb);
        if(checkedVersion != null)
			checkedVersion.setText(R.string.fw);

		TextView nameText = view.findViewById(R.id.eb);
        if(nameText != null && exists){
			nameText.setText(package_label);
			bindClickListeners(nameText, copyListener, dismissListener);
		}

		TextView packageText = view.findViewById(R.id.jb);
        if(packageText != null && exists){
			packageText.setText(package_name);
			bindClickListeners(packageText, copyListener, dismissListener);
		}

		TextView versionText = view.findViewById(R.id.gb);
        if(versionText != null && exists){
			versionText.setText(package_version);
			bindClickListeners(versionText, copyListener, dismissListener);
		}
		
		bindPreviewLayout(exists, view, info, file, path, 5, "application/vnd.android.package-archive", null, 2);
		setInfoRowVisibility(view, !StringUtils.isEmpty(package_label), !StringUtils.isEmpty(package_name), !StringUtils.isEmpty(package_version));
		bindPreviewActions(exists, view, info, file, path, 5, new ImageInfo("application/vnd.android.package-archive", -1, -1));
	}
	
	/**
	 * For JPEG data reads ten EXIF values into strings, and any failure keeps the remaining ones
	 * null; other image types leave all ten null and so hide all three bottom rows. The rows then
	 * hold the maker, model and datetime line, the aperture, exposure and ISO line, and the
	 * coordinate line, each shown only when its joined text is non-empty.
	 */
	private final void bindImageInfo(boolean exists, View view, SizedEntry info, File file, String path, String head, ImageInfo imgdata) {
		if(view == null) return;
		
		String mime = (null == imgdata) ? null : imgdata.name;
		String maker = null, model = null, datetime = null;
		String f = null, exposure = null, iso = null;
		String lat = null, lon = null;
		String latRef = null, lonRef = null;
		if("image/jpeg".equals(mime)) {
			try{
				ExifReader exif = new ExifReader(file, false);
				maker = exif.getString(271);
				model = exif.getString(272);
				datetime = exif.getString(306);
				f = exif.getString(33437);
				exposure = exif.getString(33434);
				iso = exif.getString(34855);
				lat = exif.getString(2);
				lon = exif.getString(4);
				latRef = exif.getString(1);
				lonRef = exif.getString(3);
			}catch(Exception e) {}
		}
		
		TextView imgchecked = view.findViewById(R.id.gt);
        if(imgchecked != null && exists){
			imgchecked.setVisibility(View.VISIBLE);
			imgchecked.setText(mime);
			bindClickListeners(imgchecked, null, dismissListener);
		}
		
		TextView imgif = view.findViewById(R.id.pt);
        if(imgif != null && exists){
			imgif.setVisibility(View.VISIBLE);
			CharSequence imgrange = (null == imgdata) ? null : FormatUtils.formatRange(null, imgdata.width, imgdata.height, " x ");
			imgif.setText(imgrange);
			bindClickListeners(imgif, null, dismissListener);
		}
		
		TextView fileHeadText = view.findViewById(R.id.dt);
        if(fileHeadText != null && exists){
			fileHeadText.setVisibility(View.VISIBLE);
			fileHeadText.setText(head);
			bindClickListeners(fileHeadText, copyListener, dismissListener);
		}
		
		TextView checkedMaker = view.findViewById(R.id.cb);
        if(checkedMaker != null)
			checkedMaker.setText(R.string.aw);

		TextView checkedModel = view.findViewById(R.id.ib);
        if(checkedModel != null)
			checkedModel.setText(R.string.po);

		TextView checkedTimes = view.findViewById(R.id.mb);
        if(checkedTimes != null)
			checkedTimes.setText(R.string.wo);
		
		// The joined values are kept so setInfoRowVisibility can hide rows whose text came out
		// empty; for a missing file they stay null and every row is hidden.
		TextView whatText = null, woText = null, dayText = null;
		CharSequence what = null, wo = null, day = null;
		whatText = view.findViewById(R.id.eb);
        if(whatText != null && exists){
			what = joinInfoLine(maker, model, datetime);
			whatText.setText(what);
			bindClickListeners(whatText, copyListener, dismissListener);
		}
		
		woText = view.findViewById(R.id.jb);
        if(woText != null && exists){
			wo = joinExposureLine(f, exposure, iso);
			woText.setText(wo);
			bindClickListeners(woText, copyListener, dismissListener);
		}

		dayText = view.findViewById(R.id.gb);
        if(dayText != null && exists){
			day = joinTwoInfoLines(lat, lon, latRef, lonRef);
			dayText.setText(day);
			bindClickListeners(dayText, copyListener, dismissListener);
		}
		
		// imgdata is passed on so animated images get a live player and the viewer receives the
		// parsed image details.
		bindPreviewLayout(exists, view, info, file, path, 1, mime, imgdata, 4);
		setInfoRowVisibility(view, !StringUtils.isEmpty(what), !StringUtils.isEmpty(wo), !StringUtils.isEmpty(day));
		bindPreviewActions(exists, view, info, file, path, 1, imgdata);
	}

	/**
	 * Returns "ISO " followed by the run of digits at the start of value, stopping at the first
	 * non-digit: "200" gives "ISO 200", "100,200" gives "ISO 100", and null or a value without a
	 * leading digit gives "". The array already holds value from index 4, so the copy rewrites the
	 * same characters and only writeAt decides the result length.
	 */
	private final CharSequence extractDigits(String value) {
		if(value == null) return "";
		
		char[] chars = ("ISO " + value).toCharArray();
		char c;
		int rawLength = value.length(), writeAt = 4;

		for(int at = 0; at < rawLength; ++at) {
			c = value.charAt(at);
			if('0' <= c && c <= '9') {
				chars[writeAt] = c;
				++writeAt;
				continue;
			} else {
				break;
			}
		}
		return writeAt > 4 ? new String(chars, 0, writeAt) : "";
	}

	/**
	 * Turns a num/den string into a decimal, so "28/10" gives "2.8"; without a slash, or when
	 * either side totals zero, the input is returned unchanged. Each character on both sides is
	 * folded in through StringUtils.digitValue.
	 */
	private final CharSequence formatFraction(String value) {
		if(value == null) return "";
		int rawLength = value.length(),
			num = 0, den = 0,
			at = 0;
		boolean slash = false;
		for(; at < rawLength; ++at) {
			char c = value.charAt(at);
			if(c == '/') {
				slash = true;
				at++;
				break;
			}
			num = num * 10 + StringUtils.digitValue(c);
		}
		for(; at < rawLength; ++at) {
			den = den * 10 + StringUtils.digitValue(value.charAt(at));
		}
		return slash && num > 0 && den > 0 ? Float.toString((float)num / den) : value;
	}

	/**
	 * Formats an exposure fraction with integer division den / num: "1/250" gives "1/250", "10/20"
	 * gives "1/2", "10/25" also gives "1/2" because 2.5 rounds down, while "3/4" has a quotient of
	 * 1 and gives "0.75" and "2/1" gives "2.0". Input without a slash leaves den at 0 and is
	 * returned as is, as is a zero numerator or denominator.
	 */
	private final CharSequence formatExposure(String value) {
        if(value == null) {
            return "";
        }
		int rawLength = value.length(),
			num = 0, den = 0,
			at = 0;
		char c;
		boolean slash = false;
		for(; at < rawLength; ++at) {
			c = value.charAt(at);
			if(c == '/') {
				slash = true;
				at++;
				break;
			}
			num = num * 10 + StringUtils.digitValue(c);
        }
		if(num < 1) {
            return value;
        }
		for(; at < rawLength; ++at) {
			c = value.charAt(at);
			den = den * 10 + StringUtils.digitValue(c);
        }
		if(den < 1) {
            return value;
        }
		int avg = den / num;
		if(slash) {
			// like 1/n
			if(avg > 1) {
                return new StringBuilder().append("1/").append(avg);
            } else {
                return Float.toString((float)num/den);
            }
		}
		return value;
	}
	
	/**
	 * Joins aperture, exposure and ISO texts with two spaces, skipping empty inputs, each
	 * formatted by formatFraction, formatExposure or extractDigits. "28/10", "1/250" and "100"
	 * give "2.8  1/250  ISO 100"; an empty exposure with the other two present gives "2.8  ISO
	 * 100".
	 */
	private final CharSequence joinExposureLine(String f, String exposure, String iso) {
		if(StringUtils.isEmpty(f)) {
			if(StringUtils.isEmpty(exposure)) {
				return extractDigits(iso);
			} else {
				if(StringUtils.isEmpty(iso)) {
					return formatExposure(exposure);
				} else {
					return new StringBuilder().append(formatExposure(exposure)).append("  ").append(extractDigits(iso));
				}
			}
		} else {
            StringBuilder result = new StringBuilder().append("").append(formatFraction(f));
			if(StringUtils.isEmpty(exposure)) {
				if(!StringUtils.isEmpty(iso)) {
					result.append("  ").append(extractDigits(iso));
				}
			} else {
				result.append("  ").append(formatExposure(exposure));
				if(!StringUtils.isEmpty(iso)) {
					result.append("  ").append(extractDigits(iso));
				}
			}
			return result;
		}
	}
	
	private final void bindUnknownInfo(boolean exists, View view, SizedEntry info, File file, String path, String head) {
		TextView fileHeadText = view.findViewById(R.id.gt);
        if(fileHeadText != null && exists){
			fileHeadText.setVisibility(View.VISIBLE);
			fileHeadText.setText(head);
			bindClickListeners(fileHeadText, copyListener, dismissListener);
		}
		
		bindPreviewLayout(exists, view, info, file, path, -1, "*/*", null, 1);
		setInfoRowVisibility(view, false, false, false);
		bindPreviewActions(exists, view, info, file, path, -1, new ImageInfo("*/*", -1, -1));
	}
	
	private final void setInfoRowVisibility(
			View view, 
			boolean firstVisible, 
			boolean secondVisible, 
			boolean thirdVisible
		) {
		// The container row is hidden when none of the three lines is shown, so the popup keeps no
		// empty block.
		if(view == null) return;
        
        // bottom info lines(first, second and third)
		View lines = view.findViewById(R.id.hb);
        if(lines != null)
			lines.setVisibility(
						(!firstVisible && !secondVisible && !thirdVisible)
						? View.GONE : View.VISIBLE
					);
        // first info line
		View firstLine = view.findViewById(R.id.lb);
        if(firstLine != null)
			firstLine.setVisibility(firstVisible ? View.VISIBLE : View.GONE);
        // second info line
		View secondLine = view.findViewById(R.id.wb);
        if(secondLine != null)
			secondLine.setVisibility(secondVisible ? View.VISIBLE : View.GONE);
        // third info line
		View thirdLine = view.findViewById(R.id.vb);
        if(thirdLine != null)
			thirdLine.setVisibility(thirdVisible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * A null listener also clears the matching clickable or long-clickable flag, so views bound
	 * without a handler do not react to that kind of press.
	 */
	private final void bindClickListeners(View view, View.OnLongClickListener longClickListener, View.OnClickListener clickListener) {
		if(view == null) return;
		view.setLongClickable(longClickListener != null);
		view.setOnLongClickListener(longClickListener);
		view.setClickable(clickListener != null);
		view.setOnClickListener(clickListener);
	}

	/**
	 * A ticked checkbox calls the same-directory check over all visible groups with just the
	 * entry; unticked, the overload that also takes item.start is used. The toast appears only
	 * when Selections reports a change, while the list and buttons are refreshed either way.
	 */
	private final void checkSimilarEntries(CheckBox box, SizedEntry entry, IndexedItem item) {
		if(box != null && box.isChecked()
				? Selections.checkInSameDirectory(ResultAdapter.getInstance().getVisibleGroups(), entry)
				: Selections.checkInSameDirectory(ResultAdapter.getInstance().getVisibleGroups(), entry, item.start)) {
			showSelectionToast();
		}
		ResultAdapter.getInstance().notifyDataSetChanged();
		refreshActionButtons(true);
	}

	/**
	 * Same pattern as checkSimilarEntries but through Selections.checkByExtension; buildEntryMenu
	 * offers it only when the entry name has an extension.
	 */
	private final void checkRelatedEntries(CheckBox box, SizedEntry entry, IndexedItem item) {
		if(box != null && box.isChecked()
				? Selections.checkByExtension(ResultAdapter.getInstance().getVisibleGroups(), entry)
				: Selections.checkByExtension(ResultAdapter.getInstance().getVisibleGroups(), entry, item.start)) {
			showSelectionToast();
		}
		ResultAdapter.getInstance().notifyDataSetChanged();
		refreshActionButtons(true);
	}

	/**
	 * Same pattern, checked against the adapter's active filter; the ticked form does not pass the
	 * entry. buildEntryMenu offers it only when that filter is a text search.
	 */
	private final void checkFilteredEntries(CheckBox box, SizedEntry entry, IndexedItem item) {
		if(box != null && box.isChecked()
				? Selections.checkByFilter(ResultAdapter.getInstance().getVisibleGroups(), ResultAdapter.getInstance().activeFilter)
				: Selections.checkByFilter(ResultAdapter.getInstance().getVisibleGroups(), entry, item.start, ResultAdapter.getInstance().activeFilter)) {
			showSelectionToast();
		}
		ResultAdapter.getInstance().notifyDataSetChanged();
		refreshActionButtons(true);
	}

	/**
	 * Ignores a null item or a start outside 0 to group count minus one. The group is collapsed
	 * before it is selected, so the list lands on the group header rather than on its children.
	 */
	private final void scrollToGroup(IndexedItem item) {
		if(null == resultList || item == null || -1 >= item.start || item.start >= ResultAdapter.getInstance().getGroupCount()) return;

        // collapse group
		resultList.collapseGroup(item.start);
		//reset instead of expand
		resultList.setSelectedGroup(item.start);
	}

	/**
	 * The helpers from here on share one pattern: pass the group index, or -1 for a null item, to
	 * an adapter operation, show the selection toast only when it returns true, and refresh the
	 * buttons and summary either way.
	 */
	private final void toggleGroupCheck(IndexedItem item, boolean checked) {
		if(ResultAdapter.getInstance().setGroupCheckedAt(item == null ? -1 : item.start, checked)) {
			showSelectionToast();
        }
		refreshActionButtons(true);
	}

	private final void toggleGroupFlag(IndexedItem item) {
		if(ResultAdapter.getInstance().toggleGroupAt(item == null ? -1 : item.start)) {
			showSelectionToast();
        }
		
		refreshActionButtons(true);
	}

	/**
	 * Uses both start and end, so it addresses one child; end is -1 for a null item.
	 */
	private final void toggleChildGroup(IndexedItem item) {
		if(ResultAdapter.getInstance().toggleChild(item == null ? -1 : item.start, item != null ? item.end : -1)) {
			showSelectionToast();
        }
		refreshActionButtons(true);
	}

	private final void selectGroupItemSimple(IndexedItem item) {
		if(ResultAdapter.getInstance().selectGroup(item == null ? -1 : item.start)) {
			showSelectionToast();
        }
		refreshActionButtons(true);
	}

	private final void toggleGroupSelected(IndexedItem item) {
		if(ResultAdapter.getInstance().selectRange(item == null ? -1 : item.start)) {
			showSelectionToast();
        }
		
		refreshActionButtons(true);
	}

	/**
	 * Each of these three confirmation helpers raises its message code only while the file still
	 * exists; a vanished file shows the vc toast instead.
	 */
	private final void confirmFileAction(File file) {
		if(file == null) return;
		if(file.exists()) {
			showMessage(167);
			return;
		}
		showToast(R.string.vc, true);
	}

	private final void confirmDelete(File file) {
		if(file == null) return;
		if(file.exists()) {
			showMessage(253);
			return;
		}
		showToast(R.string.vc, true);
	}

	private final void confirmFileTransfer(File file) {
		if(file == null) return;
		if(file.exists()) {
			showMessage(168);
			return;
		}
		showToast(R.string.vc, true);
	}

	/**
	 * Dispatches on the type code the binders pass: 1 from the image binder goes to
	 * MixedPlayerView, 2 from the audio binder to MediaPlayerView, and 3 from the video binder to
	 * MediaPlayerView when FileSignature.isShortVideo is true and to VideoPlayer otherwise. Any
	 * other code opens the file externally through openOrShareFile with the MIME type carried in
	 * image.
	 */
	private final void openMediaViewer(File file, String path, int iconType, ImageInfo image) {
		if(file == null) return;
		if(file.exists()) {
			if(iconType == 1) {
				new MixedPlayerView(getContext(), file, path, iconType, image);
			} else if(iconType == 2) {
				new MediaPlayerView(getContext(), file, path, iconType, image);
			} else if(iconType == 3) {
				if(FileSignature.isShortVideo(path)) {
					// The short-video path passes no ImageInfo, so the frame size read by the
					// video binder is not handed on.
					new MediaPlayerView(getContext(), file, path, iconType, null);
				} else {
					new VideoPlayer(getContext(), file, path, iconType, image);
				}
			} else {
				openOrShareFile(file, image == null ? null : image.name, false);
			}
			return;
		}
		showToast(R.string.vc, true);
	}

	/**
	 * Fills a missing MIME type from the file name, then asks FileShareHelper to share with code
	 * 102 or open with code 101; a reported failure, or a file that no longer exists, shows the vc
	 * toast.
	 */
	private final void openOrShareFile(File file, String mime, boolean share) {
		if(file == null) return;
		if(file.exists()) {
			if(mime == null) {
				mime = FileTypes.getMimeType(file.getName());
			}
			if(share) {
				if(FileShareHelper.showShareOrOpen(getContext(), 102, file, mime, null)) return;
			} else if(FileShareHelper.showShareOrOpen(getContext(), 101, file, mime, null)) {
				return;
			}
			showToast(R.string.vc, true);
			return;
		}
		showToast(R.string.vc, true);
	}

	/**
	 * For a regular file the parent folder path is sent with message 701; a directory is sent as
	 * it is, and a path that no longer exists shows the vc toast.
	 */
	private final void showInFolder(File file) {
		if(file == null) return;
		if(file.isFile()) {
			file = file.getParentFile();
		}
		if(file.exists()) {
			sendMessage(701, file.getPath());
		} else {
			showToast(R.string.vc, true);
		}
	}

	/**
	 * Hands the parent directory to IntentHelper.openFile; buildEntryActionMenu shows this action
	 * only when IntentHelper.canOpenFolder is true. A missing parent folder or a refused open
	 * shows the vc toast.
	 */
	private final void openParentFolder(File file) {
		if(file == null) return;
		File parentFile = file.getParentFile();
		if(!parentFile.exists()) {
			showToast(R.string.vc, true);
			return;
		}
		if(!IntentHelper.openFile(getContext(), parentFile)) {
			showToast(R.string.vc, true);
		}
	}

	/**
	 * Each rule helper starts one of two tasks on the thread pool, chosen by the checkbox: here
	 * DeleteTask when ticked and PreviewItemTask otherwise. buildRuleMenu binds the seven helpers
	 * in this order, and buildRuleAllMenu starts the ticked variant of each directly.
	 */
	private final void applyFirstRule(CheckBox box) {
		if(box != null && box.isChecked()) {
			new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new PreviewItemTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private final void applySecondRule(CheckBox box) {
		if(box != null && box.isChecked()) {
			new CompressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new ShareItemTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private final void applyThirdRule(CheckBox box) {
		if(box != null && box.isChecked()) {
			new HideTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new CopyItemTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private final void applyFourthRule(CheckBox box) {
		if(box != null && box.isChecked()) {
			new ExportAllTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new RemoveItemTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private final void applyFifthRule(CheckBox box) {
		if(box != null && box.isChecked()) {
			new ShareTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new ExportItemTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private final void applySixthRule(CheckBox box) {
		if(box != null && box.isChecked()) {
			new DeleteAllTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new RenameItemTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private final void applySeventhRule(CheckBox box) {
		if(box != null && box.isChecked()) {
			new MoveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new MoveItemTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * invalidateViews redraws the visible rows without reloading adapter data, which is enough
	 * when only the selection tags changed.
	 */
	public final void refreshList() {
		if(null != resultList) resultList.invalidateViews();
	}
	
	/**
	 * Resolves the flat position into a packed group or child position. A group long press stores
	 * the group with the child index the packed position reports, -1 for a group, and raises 163;
	 * a child long press stores both indexes and raises 164. Returning true consumes the press so
	 * no click follows, and any other position type returns false.
	 */
	private final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if(!(parent instanceof ExpandableListView)) return false;
			long pos = ((ExpandableListView)parent).getExpandableListPosition(position);
			int type = ExpandableListView.getPackedPositionType(pos);
			
			//save clicked item postion
			if(ExpandableListView.PACKED_POSITION_TYPE_GROUP == type) {
				int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
				int childPosition = ExpandableListView.getPackedPositionChild(pos);
				
				//保存组点击位置
				IndexedItem groupItem = new IndexedItem(groupPosition, childPosition, view);
				ResultAdapter.getInstance().selectedGroupTag = groupItem;
				refreshList();
				//保存子项点击位置
				ResultAdapter.getInstance().selectedChildTag = groupItem;
				
                showMessage(163);
				return true;
			} else if(ExpandableListView.PACKED_POSITION_TYPE_CHILD == type) {
				int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
				int childPosition = ExpandableListView.getPackedPositionChild(pos);
				
				//保存组点击位置
				IndexedItem groupItem = new IndexedItem(groupPosition, childPosition, view);
				ResultAdapter.getInstance().selectedGroupTag = groupItem;
				refreshList();
				//保存子项点击位置
				ResultAdapter.getInstance().selectedChildTag = groupItem;
				
                showMessage(164);
				return true;
			} else {
				return false;
			}
		}
		
	}

	/**
	 * Runs when a row's exit animation ends: only then is the group at the captured index removed
	 * from the adapter and the buttons refreshed, so the row stays in the list while it animates.
	 */
	private final class CollapseAnimationListener implements Animation.AnimationListener {
		private final int position;

		public CollapseAnimationListener(int pos) {
			position = pos;
		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			ResultAdapter.getInstance().removeGroup(position);
			DialogView.this.refreshActionButtons(true);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {}

		@Override
		public final void onAnimationStart(Animation animation) {}

	}

	/**
	 * updateStats runs first so the enabled states and summary use fresh counts. With uiThread
	 * true, select-all and clear follow its result, the action button follows non-emptiness and
	 * the sort icon is updated; with false all three buttons are disabled and the sort icon is
	 * left as it was.
	 */
	public final void refreshActionButtons(boolean uiThread) {
		if(selectAllButton == null || clearButton == null || moreButton == null) return;
		boolean nowhitespace = ResultAdapter.getInstance().updateStats();
		boolean notasks = ResultAdapter.getInstance().isEmpty();
		
		if(uiThread) {
			selectAllButton.setEnabled(nowhitespace);
			clearButton.setEnabled(nowhitespace);
			moreButton.setEnabled(!notasks);
			
			updateToolbarVisibility();
			updateSummary();
			updateSortIcon(ResultAdapter.getInstance().activeFilter);
		} else {
			selectAllButton.setEnabled(false);
			clearButton.setEnabled(false);
			moreButton.setEnabled(false);

			updateToolbarVisibility();
			updateSummary();
		}
	}

	/**
	 * Both this and onClearClick show the eu toast on an empty result set and otherwise raise
	 * their message code, 258 or 254.
	 */
	private final void onSelectAllClick(){
		if(ResultAdapter.getInstance().isEmpty()) {
			showToast(R.string.eu, false);
			return;
		}
		showMessage(258);
	}

	private final void onClearClick() {
		if(ResultAdapter.getInstance().isEmpty()) {
			showToast(R.string.eu, false);
			return;
		}

        showMessage(254);
	}
	
	/**
	 * Buttons are refreshed before the early return so they are right even when the list is
	 * missing. A stored 16777221, which is 0x1000005, expands and selects group 5; -1, which is
	 * also the default when nothing was saved, restores nothing.
	 */
	private final void restoreHighlight() {
		refreshActionButtons(true);
		if(resultList == null || highlighter == null) return;

		int storedHighlight = FinderPreferences.getSharedInt(getContext(), "perferences_fast", "PERFERENCES_FAST_RESULT_HIGHLIGHT_GROUP", -1);

		if(storedHighlight > -1) {
			// low 24 bits hold the group, bit 24 marks it as expanded
			int groupIndex = storedHighlight & 0x00FFFFFF;
			boolean expanded = ((storedHighlight & 0x1000000) > 0);
			if(expanded) {
				highlighter.expandAt(resultList, groupIndex);
			}

			resultList.setSelectedGroup(groupIndex);
		}
	}

	/**
	 * Unchecks everything through the adapter; the toast appears only when something was actually
	 * unchecked.
	 */
	private final void applyFilterOne() {
		if(ResultAdapter.getInstance().uncheckAll()) {
			showSelectionToast();
        }
		
		refreshActionButtons(true);
	}

	/**
	 * Asks the adapter to select a group range and refreshes the buttons whether or not anything
	 * changed.
	 */
	private final void applyFilterTwo() {
		if(ResultAdapter.getInstance().selectGroupRange()) {
			showSelectionToast();
        }
		refreshActionButtons(true);
	}

	/**
	 * Each group from 0 to the current group count is expanded or collapsed in turn, and
	 * afterwards the remembered group is reselected only if it is still in range; -1 from an empty
	 * list skips the reselect.
	 */
	private final void setAllGroupsExpanding(boolean expand) {
		if(null == resultList) return;
		
		//一次性展开所有组时需要先记录列表中第一个组位置，展开完成后重新定位
		int position = ExpandableListView.getPackedPositionGroup(
				resultList.getExpandableListPosition(
						resultList.getFirstVisiblePosition()
					)
			);
		
		for(int group = 0, size = ResultAdapter.getInstance().getGroupCount(); group < size; ++group) {
			if(expand) {
				resultList.expandGroup(group);
			} else {
				resultList.collapseGroup(group);
			}
		}
		
		if(-1 < position) {
			if(position < ResultAdapter.getInstance().getGroupCount()) {
				resultList.setSelectedGroup(position);
			}
		}
	}

	/**
	 * Checks or unchecks every entry through the adapter, toasting only on change.
	 */
	private final void setAllGroupsSelection(boolean select) {
		if(ResultAdapter.getInstance().setAllChecked(select)) {
			showSelectionToast();
        }
		refreshActionButtons(true);
	}

	/**
	 * Returns null until a child has been selected; otherwise seven items, each passing the
	 * checkbox to its rule helper, so the box is read when an item runs rather than when the menu
	 * is built.
	 */
	public final ArrayList<MenuItem> buildRuleMenu(CheckBox box) {
		if(ResultAdapter.getInstance().selectedChildTag == null) return null;
		ArrayList<MenuItem> items = new ArrayList<>(2);
		items.add(new MenuItem(getString(R.string.ui), new Runnable(){
					@Override
					public final void run() {
						applyFirstRule(box);
					}
				}));
		items.add(new MenuItem(getString(R.string.li), new Runnable(){
					@Override
					public final void run() {
						applySecondRule(box);
					}
				}));
		items.add(new MenuItem(getString(R.string.zi), new Runnable(){
					@Override
					public final void run() {
						applyThirdRule(box);
					}
				}));
		items.add(new MenuItem(getString(R.string.wv), new Runnable(){
					@Override
					public final void run() {
						applyFourthRule(box);
					}
				}));
		items.add(new MenuItem(getString(R.string.mv), new Runnable(){
					@Override
					public final void run() {
						applyFifthRule(box);
					}
				}));
		items.add(new MenuItem(getString(R.string.gv), new Runnable(){
					@Override
					public final void run() {
						applySixthRule(box);
					}
				}));
		items.add(new MenuItem(getString(R.string.rv), new Runnable(){
					@Override
					public final void run() {
						applySeventhRule(box);
					}
				}));
		return items;
	}

	/**
	 * The four sort methods share one shape: pick the ascending or descending comparator of one
	 * family, then sort with SortListTask when the checkbox is ticked and SortItemTask otherwise,
	 * both on the thread pool.
	 */
	public final void sortByFirstOrder(CheckBox box, boolean ascending) {
		Comparator<SizedEntry> comparator;
		if(ascending) {
			comparator = new TitleComparator();
		} else {
			comparator = new TitleDescComparator();
		}
		if(box != null && box.isChecked()) {
			new SortListTask(comparator).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new SortItemTask(comparator).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public final void sortBySecondOrder(CheckBox box, boolean ascending) {
		Comparator<SizedEntry> comparator;
		if(ascending) {
			comparator = new NormalizedTitleComparator();
		} else {
			comparator = new NormalizedTitleDescComparator();
		}
		if(box != null && box.isChecked()) {
			new SortListTask(comparator).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new SortItemTask(comparator).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public final void sortByThirdOrder(CheckBox box, boolean ascending) {
		Comparator<SizedEntry> comparator;
		if(ascending) {
			comparator = new MeasureTitleComparator();
		} else {
			comparator = new MeasureTitleDescComparator();
		}
		if(box != null && box.isChecked()) {
			new SortListTask(comparator).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new SortItemTask(comparator).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public final void sortByFourthOrder(CheckBox box, boolean ascending) {
		Comparator<SizedEntry> comparator;
		if(ascending) {
			comparator = new RankTitleComparator();
		} else {
			comparator = new RankTitleDescComparator();
		}
		if(box != null && box.isChecked()) {
			new SortListTask(comparator).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new SortItemTask(comparator).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Filter types 1 to 7, the same keys buildItemMenu uses, each have an icon; no filter or any
	 * other type clears the image.
	 */
	public final void updateSortIcon(BaseFilter filter) {
		if(sortIcon == null) return;
		int icon;
		switch(filter == null ? -1 : filter.type) {
			case 1:
				icon = R.drawable.ph;
				break;
			case 2:
				icon = R.drawable.sh;
				break;
			case 3:
				icon = R.drawable.ny;
				break;
			case 4:
				icon = R.drawable.ch;
				break;
			case 5:
				icon = R.drawable.vh;
				break;
			case 6:
				icon = R.drawable.mh;
				break;
			case 7:
				icon = R.drawable.kh;
				break;
			default:
				sortIcon.setImageDrawable(null);
				return;
		}
		sortIcon.setImageResource(icon);
	}

	/**
	 * Shows the xc toast only for filter types 1 to 7; a null filter or any other type shows
	 * nothing.
	 */
	public final void showFilterToast(BaseFilter filter) {
		switch(filter == null ? -1 : filter.type) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				showToast(R.string.xc, true);
				break;
			default:
				break;
		}
	}

	/**
	 * With finished set and more than one group, the row's view, taken from item.value when it is
	 * a View, plays an exit animation and the group is removed when it ends; with one group left
	 * it is removed at once. Without finished the group is removed immediately and the hc toast
	 * shown when asked. A null item removes nothing.
	 */
	public final void onGroupRemoved(boolean showToast, IndexedItem item, boolean finished) {
		if(finished) {
			if(item != null) {
				//组数量只剩一个时没必要显示动画
				if(ResultAdapter.getInstance().getGroupCount() > 1) {
					UiUtils.playExitAnimation(
							item.value instanceof View ? (View)item.value : null,
							new CollapseAnimationListener(item.start)
						);
				} else {
					ResultAdapter.getInstance().removeGroup(item.start);
					refreshActionButtons(true);
				}
			}
		} else {
			if(item != null) {
				ResultAdapter.getInstance().removeGroup(item.start);
				refreshActionButtons(true);
			}
			if(showToast) {
                showToast(R.string.hc, true);
            }
		}
	}

	/**
	 * Unlike onGroupRemoved, removal here is always immediate; finished only decides whether the
	 * hc toast may be shown.
	 */
	public final void onCheckedRemoved(boolean showToast, IndexedItem item, boolean finished) {
		if(finished) {
			if(item != null) {
				ResultAdapter.getInstance().removeGroup(item.start);
				refreshActionButtons(true);
			}
		} else {
			if(item != null) {
				ResultAdapter.getInstance().removeGroup(item.start);
				refreshActionButtons(true);
			}
			if(showToast) {
                showToast(R.string.hc, true);
            }
		}
	}

	/**
	 * Same branching as onGroupRemoved; removal goes through removeGroup with item.start, and
	 * item.end is not used here.
	 */
	public final void onChildRemoved(boolean showToast, IndexedItem item, boolean finished) {
		if(finished) {
			if(item != null) {
				if(ResultAdapter.getInstance().getGroupCount() > 1) {
					UiUtils.playExitAnimation(
							item.value instanceof View ? (View)item.value : null,
							new CollapseAnimationListener(item.start)
						);
				} else {
					ResultAdapter.getInstance().removeGroup(item.start);
					refreshActionButtons(true);
				}
			}
		} else {
			if(item != null) {
				ResultAdapter.getInstance().removeGroup(item.start);
				refreshActionButtons(true);
			}
			if(showToast) {
                showToast(R.string.hc, true);
            }
		}
	}

	/**
	 * Both branches remove the adapter's small groups and refresh; finished only suppresses the
	 * optional toast.
	 */
	public final void clearAllResults(boolean showToast, boolean finished) {
		if(finished) {
			ResultAdapter.getInstance().removeAllSmallGroups();
			refreshActionButtons(true);
		} else {
			ResultAdapter.getInstance().removeAllSmallGroups();
			refreshActionButtons(true);
			if(showToast) {
                showToast(R.string.hc, true);
            }
		}
	}

	/**
	 * Needs a selected child whose entry can still be found, otherwise returns null. The
	 * same-directory item is always present; each item captures the checkbox, entry and item at
	 * build time.
	 */
	public final ArrayList<MenuItem> buildEntryMenu(CheckBox box) {
		IndexedItem item = ResultAdapter.getInstance().selectedChildTag;
		if(item == null) return null;
		SizedEntry entry = ResultAdapter.getInstance().getFileEntry(item.start, item.end);
		if(entry == null) return null;
		String name = entry.name;
		// related is true only when StorageUtils finds an extension in the name, which gates the
		// extension item below.
		boolean related = StorageUtils.getExtensionWithDot(name, false) != null;
		boolean filtered = false;
		if(ResultAdapter.getInstance().activeFilter != null) {
			filtered = ResultAdapter.getInstance().activeFilter.isTextSearch();
		}
		ArrayList<MenuItem> items = new ArrayList<>(2);
		items.add(new MenuItem(getString(R.string.ug), new Runnable(){
					@Override
					public final void run() {
						checkSimilarEntries(box, entry, item);
					}
				}));
		if(related) {
			items.add(new MenuItem(getString(R.string.xg), new Runnable(){
						@Override
						public final void run() {
							checkRelatedEntries(box, entry, item);
						}
					}));
		}
		if(filtered) {
			items.add(new MenuItem(getString(R.string.lg), new Runnable(){
						@Override
						public final void run() {
							checkFilteredEntries(box, entry, item);
						}
					}));
		}
		return items;
	}

	/**
	 * The async path queues the checked items with RootDocumentManager and hands ScanTask to
	 * requestAccess; the direct path removes them through ProgressState and passes its result to
	 * clearAllResults as the finished flag.
	 */
	public final void deleteAll(boolean async) {
		if(async) {
			RootDocumentManager.getInstance().addCheckedItems();
			RootDocumentManager.getInstance().requestAccess(getActivity(), new ScanTask());
		} else {
			clearAllResults(false, ProgressState.getInstance().removeItems(false));
		}
	}

	/**
	 * All five summary views must be present or nothing is updated. A non-empty set shows total
	 * size, the file count with the checked count appended in the highlight colour when above
	 * zero, and the group count; an empty set blanks and hides them, except sizeText, which is
	 * only blanked.
	 */
	public final void updateSummary() {
		if(sizeText == null || summaryIcon == null || summaryText == null || summaryIconAlt == null || countText == null) return;
		ResultAdapter adapter = ResultAdapter.getInstance();
		boolean empty = adapter.isEmpty();
		sizeText.setText(empty ? "" : FormatUtils.formatSizeSimple(adapter.totalSize));
		summaryText.setText(empty ? ""
				: adapter.checkedFiles > 0
				? UiUtils.appendSpan(new SpannableStringBuilder().append(Integer.toString(adapter.totalFiles)).append(""),
						Integer.toString(adapter.checkedFiles), new ForegroundColorSpan(UiUtils.getColorSafe(getContext(), R.color.u)))
				: Integer.toString(adapter.totalFiles));
		countText.setText(!empty ? Integer.toString(adapter.getGroupCount()) : "");
		summaryIcon.setVisibility(empty ? View.GONE : View.VISIBLE);
		summaryText.setVisibility(empty ? View.GONE : View.VISIBLE);
		summaryIconAlt.setVisibility(empty ? View.GONE : View.VISIBLE);
		countText.setVisibility(!empty ? View.VISIBLE : View.GONE);
	}

	/**
	 * Acts on the group of the selected child; async registers the folder and hands SearchOnceTask
	 * to requestAccess, while the direct path deletes its children through ProgressState with the
	 * last flag false and reports through onGroupRemoved.
	 */
	public final void deleteGroup(boolean async) {
		IndexedItem item = ResultAdapter.getInstance().selectedChildTag;
		if(item == null) return;
		if(async) {
			RootDocumentManager.getInstance().addFolderAt(item.start);
			RootDocumentManager.getInstance().requestAccess(getActivity(), new SearchOnceTask(item));
		} else {
			onGroupRemoved(false, item, ProgressState.getInstance().deleteChildren(false, item.start, false));
		}
	}

	/**
	 * Stores the selected group with 0x1000000 added when it is expanded, so group 5 expanded
	 * becomes 16777221, and a negative start stores -1. Nothing is written when no group has been
	 * selected, so the earlier value stays.
	 */
	public final void saveHighlight() {
		if(resultList == null || ResultAdapter.getInstance().selectedGroupTag == null) return;
		int value = ResultAdapter.getInstance().selectedGroupTag.start;
		if(value > -1) {
			if(resultList.isGroupExpanded(value)) {
				value |= 0x1000000;
			}
		} else {
			value = -1;
		}
		FinderPreferences.putSharedInt(getContext(), "perferences_fast", "PERFERENCES_FAST_RESULT_HIGHLIGHT_GROUP", value);
	}

	/**
	 * Like deleteGroup but for checked children: deleteChildren gets true as its last flag and its
	 * result goes to onCheckedRemoved.
	 */
	public final void deleteChecked(boolean async) {
		IndexedItem item = ResultAdapter.getInstance().selectedChildTag;
		if(item == null) return;
		if(async) {
			RootDocumentManager.getInstance().addCheckedFolder(item.start);
			RootDocumentManager.getInstance().requestAccess(getActivity(), new SearchAllTask(item));
		} else {
			onCheckedRemoved(false, item, ProgressState.getInstance().deleteChildren(false, item.start, true));
		}
	}

	/**
	 * Pushes the current AppConfig collapse and scroll settings into the existing listener, so a
	 * settings change takes effect without rebuilding the list.
	 */
	public final void applyGroupSettings() {
		SingleExpandListener highlighter = this.highlighter;
		if(highlighter == null) return;
		highlighter.setCollapseOthers(AppConfig.autoCollapse);
		this.highlighter.setInstant(AppConfig.autoScroll);
		refreshList();
	}

	/**
	 * Works on a single child and passes both start and end; the async path hands SearchTask to
	 * requestAccess.
	 */
	public final void deleteChild(boolean async) {
		IndexedItem item = ResultAdapter.getInstance().selectedChildTag;
		if(item == null) return;
		if(async) {
			RootDocumentManager.getInstance().addItemAt(item.start, item.end);
			RootDocumentManager.getInstance().requestAccess(getActivity(), new SearchTask(item));
		} else {
			onChildRemoved(false, item, ProgressState.getInstance().deleteItem(false, item.start, item.end));
		}
	}

	/**
	 * Builds the overflow menu from current state: loading needs a non-empty FolderAdapter and a
	 * saved result.xml, saving needs those folders, results and foldersFirst false, and expand or
	 * collapse depend on the ExpansionState code, 3 allowing both, 2 only expand and 1 only
	 * collapse. Three more items need results, while the settings item and the 999 message are
	 * always last.
	 */
	public final ArrayList<MenuItem> buildMainMenu() {
		Resources resources = getResources();
		if(resources == null) return null;
		int state = ExpansionState.getExpansionState(resultList);
		Context context = getContext();
		boolean saved = StorageUtils.fileExists(context, "result.xml", true);
		boolean canExpand = state == 3 || state == 2;
		boolean canCollapse = state == 3 || state == 1;
		// readOnly mirrors options.foldersFirst; when it is true the save item is left out.
		boolean readOnly = ResultAdapter.getInstance().options.foldersFirst;
		boolean noHistory = FolderAdapter.getInstance().isEmpty();
		boolean empty = ResultAdapter.getInstance().isEmpty();
		ArrayList<MenuItem> items = new ArrayList<>(7);
		if(!noHistory && saved) {
			items.add(new MenuItem(R.drawable.sl, getString(R.string.co), new Runnable(){
						@Override
						public final void run() {
							loadResults(false);
						}
					}));
		}
		if(!noHistory && !empty && !readOnly) {
			items.add(new MenuItem(R.drawable.ea, getString(R.string.ho), new Runnable(){
						@Override
						public final void run() {
							saveResults(false);
						}
					}));
		}
		if(!empty && canExpand) {
			items.add(new MenuItem(R.drawable.ze, getString(R.string.xo), new Runnable(){
						@Override
						public final void run() {
							setAllGroupsExpanding(true);
						}
					}));
		}
		if(!empty && canCollapse) {
			items.add(new MenuItem(R.drawable.qy, getString(R.string.lo), new Runnable(){
						@Override
						public final void run() {
							setAllGroupsExpanding(false);
						}
					}));
		}
		if(!empty) {
			items.add(new MenuItem(R.drawable.py, getString(R.string.am), new Runnable(){
						@Override
						public final void run() {
							showMessage(170);
						}
					}));
		}
		if(!empty) {
			items.add(new MenuItem(R.drawable.ky, getString(R.string.zm), new Runnable(){
						@Override
						public final void run() {
							showMessage(171);
						}
					}));
		}
		if(!empty) {
			items.add(new MenuItem(R.drawable.hg, getString(R.string.r), new Runnable(){
						@Override
						public final void run() {
							new WriteReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}));
		}
		items.add(new MenuItem(R.drawable.ka, resources.getString(R.string.wb), new Runnable(){
					@Override
					public final void run() {
						IntentHelper.openSettings(getContext());
					}
				}));
		items.add(new MenuItem(R.drawable.ga, resources.getString(R.string.ob), new Runnable(){
					@Override
					public final void run() {
						sendMessage(999, null);
					}
				}));
		return items;
	}

	/**
	 * Writes the adapter XML to the name plus ".tmp" and renames it over the target only after
	 * writeXml and close succeed, so a failed write keeps the previous file. silent picks
	 * silent_result.xml and suppresses the su toast; finally deletes any leftover temp file, which
	 * after a successful rename no longer exists.
	 */
	public final void writeResultFile(boolean silent) {
		String name = silent ? "silent_result.xml" : "result.xml";
		BufferedOutputStream stream = null;
		File tmp = null;
		try {
			ResultAdapter adapter = ResultAdapter.getInstance();
			// Written to a temp file that replaces the previous one only after a complete write.
			tmp = getContext().getFileStreamPath(name + ".tmp");
			stream = new BufferedOutputStream(getContext().openFileOutput(tmp.getName(), Context.MODE_PRIVATE));
			adapter.writeXml(stream);
			stream.close();
			if(!tmp.renameTo(getContext().getFileStreamPath(name))) throw new IOException(name);
		} catch(Exception e) {
			if(!silent) showToast(R.string.su, true);
		} finally {
			try {
				stream.close();
			} catch(Exception e) {}
			if(tmp != null) tmp.delete();
		}
	}

	/**
	 * Reads the XML from result.xml or silent_result.xml; any failure, a missing file included,
	 * returns null and shows the tu toast unless silent.
	 */
	public final ResultAdapter.ParsedResult readResultFile(boolean silent) {
		String name = silent ? "silent_result.xml" : "result.xml";
		BufferedInputStream stream = null;
		ResultAdapter.ParsedResult snapshot;
		try {
			ResultAdapter adapter = ResultAdapter.getInstance();
			stream = new BufferedInputStream(getContext().openFileInput(name));
			snapshot = adapter.readXml(stream);
		} catch(Exception e) {
			if(!silent) showToast(R.string.tu, true);
			return null;
		} finally {
			try {
				stream.close();
			} catch(Exception e) {}
		}
		return snapshot;
	}

	/**
	 * Null for an empty set. Keys 1 to 5 and -1 start LoadListTask with that TypeFilter, -1 being
	 * the unfiltered entry that findGroupIndex marks when no filter is active; keys 6 and 7 raise
	 * messages 281 and 282 instead.
	 */
	public final ArrayList<MenuItem> buildItemMenu() {
		if(ResultAdapter.getInstance().isEmpty()) return null;
		ArrayList<MenuItem> items = new ArrayList<>(8);
		items.add(new MenuItem(1, R.drawable.ke, getString(R.string.pg), new Runnable(){
					@Override
					public final void run() {
						new LoadListTask(new TypeFilter(1)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}));
		items.add(new MenuItem(2, R.drawable.oe, getString(R.string.ng), new Runnable(){
					@Override
					public final void run() {
						new LoadListTask(new TypeFilter(2)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}));
		items.add(new MenuItem(3, R.drawable.hl, getString(R.string.og), new Runnable(){
					@Override
					public final void run() {
						new LoadListTask(new TypeFilter(3)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}));
		items.add(new MenuItem(4, R.drawable.qe, getString(R.string.mg), new Runnable(){
					@Override
					public final void run() {
						new LoadListTask(new TypeFilter(4)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}));
		items.add(new MenuItem(5, R.drawable.ve, getString(R.string.gg), new Runnable(){
					@Override
					public final void run() {
						new LoadListTask(new TypeFilter(5)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}));
		items.add(new MenuItem(6, R.drawable.bl, getString(R.string.rg), new Runnable(){
					@Override
					public final void run() {
						showMessage(281);
					}
				}));
		items.add(new MenuItem(7, R.drawable.rl, getString(R.string.sg), new Runnable(){
					@Override
					public final void run() {
						showMessage(282);
					}
				}));
		items.add(new MenuItem(-1, R.drawable.me, getString(R.string.kg), new Runnable(){
					@Override
					public final void run() {
						new LoadListTask(new TypeFilter(-1)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}));
		return items;
	}

	/**
	 * Four fixed entries: check all, uncheck all and the two adapter selection filters, each
	 * toasting only on change.
	 */
	public final ArrayList<MenuItem> buildSelectMenu() {
		ArrayList<MenuItem> items = new ArrayList<>(4);
		items.add(new MenuItem(R.drawable.oa, getString(R.string.bb), new Runnable(){
					@Override
					public final void run() {
						setAllGroupsSelection(true);
					}
				}));
		items.add(new MenuItem(R.drawable.vu, getString(R.string.db), new Runnable(){
					@Override
					public final void run() {
						setAllGroupsSelection(false);
					}
				}));
		items.add(new MenuItem(R.drawable.dl, getString(R.string.gb), new Runnable(){
					@Override
					public final void run() {
						applyFilterOne();
					}
				}));
		items.add(new MenuItem(R.drawable.ca, getString(R.string.rb), new Runnable(){
					@Override
					public final void run() {
						applyFilterTwo();
					}
				}));
		return items;
	}

	/**
	 * Saving is refused with the ru toast when there is nothing to save or skip is set; otherwise
	 * RefreshTask2 with false runs on the thread pool.
	 */
	public final void saveResults(boolean skip) {
		if(!ResultAdapter.getInstance().isEmpty() && !skip) {
			new RefreshTask2(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			showToast(R.string.ru, true);
		}
	}

	/**
	 * Same seven labels as buildRuleMenu, each starting the task that a ticked checkbox would
	 * pick; it needs no selection.
	 */
	public final ArrayList<MenuItem> buildRuleAllMenu() {
		ArrayList<MenuItem> items = new ArrayList<>(7);
		items.add(new MenuItem(getString(R.string.ui), new Runnable(){
					@Override
					public final void run() {
						new DeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}));
		items.add(new MenuItem(getString(R.string.li), new Runnable(){
					@Override
					public final void run() {
						new CompressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}));
		items.add(new MenuItem(getString(R.string.zi), new Runnable(){
					@Override
					public final void run() {
						new HideTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}));
		items.add(new MenuItem(getString(R.string.wv), new Runnable(){
					@Override
					public final void run() {
						new ExportAllTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}));
		items.add(new MenuItem(getString(R.string.mv), new Runnable(){
					@Override
					public final void run() {
						new ShareTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}));
		items.add(new MenuItem(getString(R.string.gv), new Runnable(){
					@Override
					public final void run() {
						new DeleteAllTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}));
		items.add(new MenuItem(getString(R.string.rv), new Runnable(){
					@Override
					public final void run() {
						new MoveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}));
		return items;
	}

	/**
	 * With results on screen and no force, raises 271 rather than replacing them; otherwise
	 * QueryTask with false runs on the thread pool.
	 */
	public final void loadResults(boolean force) {
		if(!ResultAdapter.getInstance().isEmpty() && !force) {
			showMessage(271);
		} else {
			new QueryTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Items follow the group's checked count: with 10 children and 3 checked, someChecked and
	 * manyChecked hold, so the check, uncheck, select and range items all appear. A group with no
	 * children makes all four flags false. Share items appear only below 512 files, the 261 and
	 * 262 items only in mode 1, and the 165 item only with options.reversed.
	 */
	public final ArrayList<MenuItem> buildGroupMenu() {
		IndexedItem item = ResultAdapter.getInstance().selectedChildTag;
		if(item == null) return null;
		FolderEntry folder = ResultAdapter.getInstance().getGroupAt(item.start);
		if(folder == null) return null;
		int checked = ResultAdapter.getInstance().getCheckedCount(item.start);
		int children = ResultAdapter.getInstance().getChildrenCount(item.start);
		boolean advanced = ResultAdapter.getInstance().options.reversed;
		boolean singleMode = ResultAdapter.getInstance().options.mode == 1;
		// noneChecked needs at least one child, and allChecked needs every child checked with at
		// least one present.
		boolean noneChecked = checked == 0 && children > 0;
		boolean someChecked = checked > 0 && checked < children;
		boolean allChecked = checked > 0 && checked == children;
		// manyChecked needs more than 8 children and a checked count strictly between 1 and the
		// child count.
		boolean manyChecked = 8 < children && 1 < checked && checked < children;
		ArrayList<MenuItem> items = new ArrayList<>(13);
		if(someChecked || noneChecked) {
			items.add(new MenuItem(R.drawable.ua, getString(R.string.lb), new Runnable(){
						@Override
						public final void run() {
							toggleGroupCheck(item, true);
						}
					}));
		}
		if(someChecked || allChecked) {
			items.add(new MenuItem(R.drawable.tu, getString(R.string.yb), new Runnable(){
						@Override
						public final void run() {
							toggleGroupCheck(item, false);
						}
					}));
		}
		if(someChecked) {
			items.add(new MenuItem(R.drawable.il, getString(R.string.ab), new Runnable(){
						@Override
						public final void run() {
							selectGroupItemSimple(item);
						}
					}));
		}
		if(manyChecked) {
			items.add(new MenuItem(R.drawable.zl, getString(R.string.pm), new Runnable(){
						@Override
						public final void run() {
							toggleGroupSelected(item);
						}
					}));
		}
		items.add(new MenuItem(R.drawable.re, getString(R.string.jm), new Runnable(){
					@Override
					public final void run() {
						showMessage(251);
					}
				}));
		items.add(new MenuItem(R.drawable.ue, getString(R.string.im), new Runnable(){
					@Override
					public final void run() {
						showMessage(255);
					}
				}));
		if(children < 512) {
			items.add(new MenuItem(R.drawable.ma, getString(R.string.rm), new Runnable(){
						@Override
						public final void run() {
							FileShareHelper.showShareOrOpen(getContext(), 201, null, null, folder);
						}
					}));
		}
		if(singleMode) {
			items.add(new MenuItem(R.drawable.ae, getString(R.string.td), new Runnable(){
						@Override
						public final void run() {
							showMessage(261);
						}
					}));
		}
		items.add(new MenuItem(R.drawable.wy, getString(R.string.hm), new Runnable(){
					@Override
					public final void run() {
						// Starts MixedPlayerView with no file or path and type -1; this item and
						// the later checked-only one differ only in onlyChecked.
						ImageInfo info = new ImageInfo(null, 3, 2);
						info.onlyChecked = false;
						info.slideShow = true;
						new MixedPlayerView(getContext(), null, null, -1, info);
					}
				}));
		if(someChecked) {
			items.add(new MenuItem(R.drawable.re, getString(R.string.um), new Runnable(){
						@Override
						public final void run() {
							showMessage(252);
						}
					}));
		}
		if(someChecked) {
			items.add(new MenuItem(R.drawable.ue, getString(R.string.xm), new Runnable(){
						@Override
						public final void run() {
							showMessage(256);
						}
					}));
		}
		if(someChecked && checked < 512) {
			items.add(new MenuItem(R.drawable.ma, getString(R.string.ym), new Runnable(){
						@Override
						public final void run() {
							FileShareHelper.showShareOrOpen(getContext(), 202, null, null, folder);
						}
					}));
		}
		if(someChecked && singleMode) {
			items.add(new MenuItem(R.drawable.ae, getString(R.string.kd), new Runnable(){
						@Override
						public final void run() {
							showMessage(262);
						}
					}));
		}
		if(someChecked) {
			items.add(new MenuItem(R.drawable.wy, getString(R.string.lm), new Runnable(){
						@Override
						public final void run() {
							ImageInfo info = new ImageInfo(null, 3, 2);
							info.onlyChecked = true;
							info.slideShow = true;
							new MixedPlayerView(getContext(), null, null, -1, info);
						}
					}));
		}
		items.add(new MenuItem(R.drawable.py, getString(R.string.am), new Runnable(){
					@Override
					public final void run() {
						showMessage(169);
					}
				}));
		if(advanced) {
			items.add(new MenuItem(R.drawable.da, getString(R.string.vd), new Runnable(){
						@Override
						public final void run() {
							showMessage(165);
						}
					}));
		}
		return items;
	}

	/**
	 * Needs a selected child with an entry. file is null when folder or name is blank, and each
	 * helper then returns at once. The first item's icon and label follow the entry's checked
	 * state, and the open-folder item appears only when IntentHelper.canOpenFolder allows it.
	 */
	public final ArrayList<MenuItem> buildEntryActionMenu() {
		IndexedItem item = ResultAdapter.getInstance().selectedChildTag;
		if(item == null) return null;
		SizedEntry entry = ResultAdapter.getInstance().getFileEntry(item.start, item.end);
		if(entry == null) return null;
		File file = !StringUtils.isBlank(entry.parentPath) && !StringUtils.isBlank(entry.name) ? new File(entry.parentPath, entry.name) : null;
		ArrayList<MenuItem> items = new ArrayList<>(11);
		items.add(new MenuItem(entry.isChecked() ? R.drawable.tu : R.drawable.ua,
				getString(entry.isChecked() ? R.string.yb : R.string.lb), new Runnable(){
					@Override
					public final void run() {
						toggleChildGroup(item);
					}
				}));
		items.add(new MenuItem(R.drawable.qy, getString(R.string.wm), new Runnable(){
					@Override
					public final void run() {
						scrollToGroup(item);
					}
				}));
		items.add(new MenuItem(R.drawable.ra, getString(R.string.om), new Runnable(){
					@Override
					public final void run() {
						openOrShareFile(file, FileTypes.mimeTypeForType(entry.kind), false);
					}
				}));
		items.add(new MenuItem(R.drawable.ba, getString(R.string.mm), new Runnable(){
					@Override
					public final void run() {
						confirmFileAction(file);
					}
				}));
		items.add(new MenuItem(R.drawable.re, getString(R.string.jm), new Runnable(){
					@Override
					public final void run() {
						confirmDelete(file);
					}
				}));
		items.add(new MenuItem(R.drawable.ue, getString(R.string.im), new Runnable(){
					@Override
					public final void run() {
						showMessage(257);
					}
				}));
		items.add(new MenuItem(R.drawable.bl, getString(R.string.gm), new Runnable(){
					@Override
					public final void run() {
						confirmFileTransfer(file);
					}
				}));
		items.add(new MenuItem(R.drawable.ma, getString(R.string.rm), new Runnable(){
					@Override
					public final void run() {
						openOrShareFile(file, FileTypes.mimeTypeForType(entry.kind), true);
					}
				}));
		items.add(new MenuItem(R.drawable.al, getString(R.string.sm), new Runnable(){
					@Override
					public final void run() {
						showInFolder(file);
					}
				}));
		if(IntentHelper.canOpenFolder(getContext())) {
			items.add(new MenuItem(R.drawable.cl, getString(R.string.qm), new Runnable(){
						@Override
						public final void run() {
							openParentFolder(file);
						}
					}));
		}
		items.add(new MenuItem(R.drawable.da, getString(R.string.vd), new Runnable(){
					@Override
					public final void run() {
						showMessage(166);
					}
				}));
		return items;
	}

	/**
	 * Opens the selected entry with a forced MIME type, so the user can pick image, audio, video,
	 * text or package handling whatever the entry's own type is.
	 */
	public final ArrayList<MenuItem> buildOpenAsMenu() {
		IndexedItem item = ResultAdapter.getInstance().selectedChildTag;
		if(item == null) return null;
		SizedEntry entry = ResultAdapter.getInstance().getFileEntry(item.start, item.end);
		if(entry == null) return null;
		File file = new File(entry.parentPath, entry.name);
		ArrayList<MenuItem> items = new ArrayList<>(5);
		items.add(new MenuItem(R.drawable.ke, getString(R.string.ag), new Runnable(){
					@Override
					public final void run() {
						openOrShareFile(file, "image/*", false);
					}
				}));
		items.add(new MenuItem(R.drawable.oe, getString(R.string.pe), new Runnable(){
					@Override
					public final void run() {
						openOrShareFile(file, "audio/*", false);
					}
				}));
		items.add(new MenuItem(R.drawable.hl, getString(R.string.we), new Runnable(){
					@Override
					public final void run() {
						openOrShareFile(file, "video/*", false);
					}
				}));
		items.add(new MenuItem(R.drawable.qe, getString(R.string.be), new Runnable(){
					@Override
					public final void run() {
						openOrShareFile(file, "text/plain", false);
					}
				}));
		items.add(new MenuItem(R.drawable.ve, getString(R.string.me), new Runnable(){
					@Override
					public final void run() {
						openOrShareFile(file, "application/vnd.android.package-archive", false);
					}
				}));
		return items;
	}

	/**
	 * With options.reversed the toast joins three strings on separate lines; otherwise it shows tc
	 * alone.
	 */
	public final void showSelectionToast() {
		if(ResultAdapter.getInstance().options.reversed) {
			showToast(FormatUtils.joinLines(new CharSequence[]{ getString(R.string.tc), getString(R.string.jc), getString(R.string.ic) }), false);
		} else {
			showToast(R.string.tc, false);
		}
	}

	/**
	 * Both methods register the selected group, or its checked folder, with RootDocumentManager
	 * and then hand the matching flag task to requestAccess.
	 */
	public final void processGroup() {
		IndexedItem item = ResultAdapter.getInstance().selectedChildTag;
		if(item == null) return;
		RootDocumentManager.getInstance().addFolderAt(item.start);
		RootDocumentManager.getInstance().requestAccess(getActivity(), new ClearItemFlagTask(item));
	}

	public final void processChecked() {
		IndexedItem item = ResultAdapter.getInstance().selectedChildTag;
		if(item == null) return;
		RootDocumentManager.getInstance().addCheckedFolder(item.start);
		RootDocumentManager.getInstance().requestAccess(getActivity(), new SetItemFlagTask(item));
	}

	/**
	 * Rewrites duplicates.txt in external storage only when it already exists, replacing its
	 * contents with the adapter's script in UTF-8; errors are swallowed and the writer is closed
	 * in finally.
	 */
	public final void writeDuplicatesFile() {
		File file = new File(StorageUtils.getExternalStoragePath(), "duplicates.txt");
		if(!file.exists()) return;
		BufferedWriter writer = null;
		try {
			ResultAdapter adapter = ResultAdapter.getInstance();
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			adapter.writeScript(writer);
		} catch(Exception e) {
		} finally {
			try {
				writer.close();
			} catch(Exception e) {}
		}
	}

	/**
	 * Posting with zero delay starts the task from the view's message queue after the current call
	 * returns, not inside it; loadResultsLater does the same for QueryTask with true.
	 */
	public final void saveResultsLater() {
		postDelayed(new Runnable(){
					@Override
					public final void run() {
						new RefreshTask2(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}, 0L);
	}

	public final void loadResultsLater() {
		postDelayed(new Runnable(){
					@Override
					public final void run() {
						new QueryTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}, 0L);
	}
	
	/**
	 * Anchored to the toolbar's main-menu button with no preselected entry; the menu is rebuilt on
	 * each open so it reflects current state.
	 */
	public final void showMainMenu(Context context) {
		UiUtils.showListPopup(context, mainMenuButton, buildMainMenu(), -1);
	}

	/**
	 * The first toolbar button shows whenever results exist; the second also needs
	 * options.reversed.
	 */
	public final void updateToolbarVisibility() {
		boolean notasks = ResultAdapter.getInstance().isEmpty();
		if(actionBar != null)
			actionBar.setVisibility(!notasks ? View.VISIBLE : View.GONE);
		if(groupActionsView != null)
			groupActionsView.setVisibility(!notasks && ResultAdapter.getInstance().options.reversed ? View.VISIBLE : View.GONE);
	}

}
