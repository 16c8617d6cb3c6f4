/*
 * Hosts a two-page ViewPager, with the folder page at index 0 and the results page at index 1, and
 * drives scans by stopping and starting BackgroundService. One Handler carries integer message
 * codes from the pages and dialogs back to this activity, and it also runs each deferred step of a
 * scan restart or scan finish. State is shared through static AppConfig fields (mainActivity,
 * serviceRunning, searchType, the file and folder counts) and through the ResultAdapter and
 * FolderAdapter singletons. A restart clears the results and shows progress dialog 10 while the
 * service runs. onScanFinished fills ResultAdapter, starts hashing, stops the service, posts a
 * summary notification and moves to the results page. Each managed dialog is built by id in
 * onCreateDialog, and most builders return null when the adapter they read is empty.
 */
package com.selmevan.finder;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selmevan.finder.adapter.FolderAdapter;
import com.selmevan.finder.adapter.FolderBookmarks;
import com.selmevan.finder.adapter.FolderRecents;
import com.selmevan.finder.adapter.IndexedItem;
import com.selmevan.finder.adapter.PendingTask;
import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.adapter.RootDocumentManager;
import com.selmevan.finder.adapter.ViewOptions;
import com.selmevan.finder.data.entry.MenuItem;
import com.selmevan.finder.data.file.FileEntry;
import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.dialog.ActionMenuDialog;
import com.selmevan.finder.dialog.CompressDialog;
import com.selmevan.finder.dialog.FileTypeDialog;
import com.selmevan.finder.dialog.FilterDialog;
import com.selmevan.finder.dialog.GridSizeDialog;
import com.selmevan.finder.dialog.KeywordSearchDialog;
import com.selmevan.finder.dialog.MediaTypeDialog;
import com.selmevan.finder.dialog.MessageDialog;
import com.selmevan.finder.dialog.MessageDialog2;
import com.selmevan.finder.dialog.NoticeDialog;
import com.selmevan.finder.dialog.ProgressDialog;
import com.selmevan.finder.dialog.PathInputDialog;
import com.selmevan.finder.dialog.RenameDialog;
import com.selmevan.finder.dialog.ScanOptionsDialog;
import com.selmevan.finder.dialog.ScanProgressDialog;
import com.selmevan.finder.dialog.SearchFilterDialog2;
import com.selmevan.finder.dialog.SearchOptionsDialog;
import com.selmevan.finder.dialog.SettingsDialog;
import com.selmevan.finder.dialog.SizeLimitDialog;
import com.selmevan.finder.dialog.ToolsDialog;
import com.selmevan.finder.folder.menu.DialogView;
import com.selmevan.finder.folder.menu.FolderBookmarksView;
import com.selmevan.finder.tasks.FileHashTask;
import com.selmevan.finder.ui.task.PopupList;
import com.selmevan.finder.ui.task.ToastOverlay;
import com.selmevan.finder.util.FormatUtils;
import com.selmevan.finder.util.ImageLoader;
import com.selmevan.finder.util.IntentHelper;
import com.selmevan.finder.util.LongPressListener;
import com.selmevan.finder.util.PermissionUtils;
import com.selmevan.finder.util.StringUtils;
import com.selmevan.finder.util.UiUtils;

import java.util.ArrayList;

public final class MainActivity extends BaseActivity {
    /**
     * These three are created in initPages during onCreate and are null before that, which is why
     * nearly every method checks them for null first. The order in which initPages adds the two
     * pages fixes their pager index.
     */
    private FolderBookmarksView folderPage;
    private DialogView filePage;
    private ViewPager viewPager;

    /**
     * The single Handler shared by the activity, by both pages through setMainHandler, and by the
     * dialogs that receive it. They post integer codes back here, and every zero-delay runnable in
     * this class is queued on it. The no-argument constructor binds it to the Looper of the thread
     * that constructs the activity.
     */
    private final Handler handler = new MessageHandler();

    /**
     * Maps msg.what to an action. The tests run top to bottom and stop at the first match, so
     * their order matters: 352 is tested before the 351 to 359 range, so a message with what 352
     * restarts the service through restartServiceAndNotify, while 351 or 353 restarts the scan
     * through restartScanning(false). Codes 2510, 3510, 3550, 3560 and 3590 open dialogs 131, 132,
     * 133, 134 and 135. Codes 711 and 712 turn selection mode off and on. Any code that matches no
     * test is ignored.
     */
    private final class MessageHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            // A null message is dropped here instead of being dereferenced below.
            if(msg == null) return;

            int what = msg.what;
            // Only code 701 reads msg.obj, which is handed to handleMessageObject. Every other
            // branch ignores the payload.
            if(what == 701)
                MainActivity.this.handleMessageObject(msg.obj);
            else if(what == 999)
                MainActivity.this.exitApp();
            else if(what == 2510)
                UiUtils.showDialogSafe(MainActivity.this, 131);
            else if(what == 3510)
                UiUtils.showDialogSafe(MainActivity.this, 132);
            else if(what == 3550)
                UiUtils.showDialogSafe(MainActivity.this, 133);
            else if(what == 3560)
                UiUtils.showDialogSafe(MainActivity.this, 134);
            else if(what == 3590)
                UiUtils.showDialogSafe(MainActivity.this, 135);
            else if(what == 711)
                MainActivity.this.applySelectionMode(false);
            else if(what == 712)
                MainActivity.this.applySelectionMode(true);
            else if(what == 352 || what == 502 || what == 503)
                MainActivity.this.restartServiceAndNotify();
            else if((what >= 200 && what <= 205) || what == 251 || what == 255 || what == 256
                    || (what >= 301 && what <= 303) || what == 305
                    || (what >= 351 && what <= 359) || what == 501)
                MainActivity.this.restartScanning(false);
        }
    }

    /**
     * Registers the instance, runs the base creation, inflates the layout and builds the pages, in
     * that order.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Registers this instance before super.onCreate, so anything reached during base-class
        // creation already sees AppConfig.mainActivity set to this instance.
        registerAppInstance();
        super.onCreate(savedInstanceState);
        // setContentView has to come before initPages, because initPages finds the pager with
        // findViewById(R.id.k) in this layout and calls methods on it without a null check.
        setContentView(R.layout.a);
        initPages(this);
    }

    /**
     * Points the static AppConfig references at this instance every time. The one-time loading
     * runs only when no earlier instance was registered. A second onCreate in the same process
     * finds the earlier instance in AppConfig.mainActivity and skips reloading settings, roots and
     * folder lists.
     */
    private void registerAppInstance() {
        MainActivity oldInstance = AppConfig.mainActivity;
        AppConfig.mainActivity = this;
        AppConfig.appKey = this;
        if (oldInstance == null) {
            // The storage permission check with true runs only on the first registration. A later
            // grant arrives through onRequestPermissionsResult.
            PermissionUtils.checkStoragePermission(this, true);

            // The settings load as a chain. Java evaluates the inner calls first, so
            // loadSearchSettings(this, null) runs before loadGlobalSettings, and the result of
            // each call becomes an argument of the next, ending in ensureSearchTypeDefaults.
            FinderPreferences.ensureSearchTypeDefaults(this,
                    FinderPreferences.loadGlobalSettings(this, FinderPreferences.loadSearchSettings(this, null)));

            // Root documents are loaded before any scan can start. onActivityResult later adds to
            // this same list and saves it.
            RootDocumentManager.getInstance().loadRootDocuments(this);

            // The FolderBookmarks list under "PERFERENCES_FOLDER_LOCKED" is loaded first because
            // it is an argument. Its return value is then passed to FolderRecents.loadFolders
            // together with "PERFERENCES_FOLDER_MARKED".
            FolderRecents.getInstance().loadFolders(this,
                    FolderBookmarks.getInstance().loadFolders(this, null, "PERFERENCES_FOLDER_LOCKED"),
                    "PERFERENCES_FOLDER_MARKED");
        }
    }

    /**
     * The serviceRunning flag stops a second start while the service is marked as running. The
     * flag is set only after the start call returns without an exception. When the start throws,
     * the flag stays false, so restartScanning and restartServiceAndNotify skip the status dialog.
     */
    private void startBackgroundService(){
        if(AppConfig.serviceRunning) return;
        Intent intent = new Intent(this,BackgroundService.class);
        try {
            // isAboveApi25 picks startForegroundService, the call that exists from API 26 on.
            // Older devices use startService.
            if(IntentHelper.isAboveApi25()) this.startForegroundService(intent);
            else this.startService(intent);
            AppConfig.serviceRunning = true;
        } catch (Exception e) { AppConfig.serviceRunning = false; }
    }

    /**
     * The flag is cleared whether stopService returns or throws. A following
     * startBackgroundService therefore never meets a stale true flag and skips its start.
     */
    private void stopBackgroundService(){
        if(! AppConfig.serviceRunning) return;
        Intent intent = new Intent(this,BackgroundService.class);
        try {
            this.stopService(intent);
            AppConfig.serviceRunning = false;
        } catch (Exception e) { AppConfig.serviceRunning = false; }
    }

    /**
     * Opens dialog 10, which buildServiceStateDialog creates, and cancels notification 129002, the
     * scan summary that updateNotification posts. The summary from an earlier run then does not
     * stay visible beside a new run.
     */
    private void showStatusNotification() {
        UiUtils.showDialogSafe(this, 10);
        UiUtils.cancelNotificationSafe(this, 129002);
    }

    /**
     * The stop has to come before the start: startBackgroundService returns at once while
     * serviceRunning is true, so stopping first clears the flag and forces a fresh start. The zero
     * delay defers the work on handler until the current callback has returned. Unlike
     * restartScanning, this method never asks for confirmation and leaves ResultAdapter as it is.
     */
    public final void restartServiceAndNotify() {
        handler.postDelayed(new Runnable() {
            @Override public final void run() {
                MainActivity.this.stopBackgroundService();
                MainActivity.this.startBackgroundService();
                if(AppConfig.serviceRunning) MainActivity.this.showStatusNotification();
            }
        }, 0L);
    }

    /**
     * Removes the dialogs with ids 10, 268 and 131 to 135, so none of them stays open after the
     * service stops. Notification 129002 is not touched here.
     */
    private void cancelNotifications() {
        UiUtils.removeDialogSafe(this, 10);
        UiUtils.removeDialogSafe(this, 268);
        UiUtils.removeDialogSafe(this, 131);
        UiUtils.removeDialogSafe(this, 132);
        UiUtils.removeDialogSafe(this, 133);
        UiUtils.removeDialogSafe(this, 134);
        UiUtils.removeDialogSafe(this, 135);
    }

    /**
     * Runs the same two steps as onScanFinished and the confirm button of dialog 268, stopping the
     * service and then removing its dialogs, but deferred on handler.
     */
    public final void dismissNotificationsDelayed() {
        handler.postDelayed(new Runnable() {
            @Override public final void run() {
                MainActivity.this.stopBackgroundService();
                MainActivity.this.cancelNotifications();
            }
        }, 0L);
    }

    /**
     * Builds the summary text from R.string.lc with four arguments in order: group count,
     * formatted duration, file count and folder count. For example, 12 groups, 3.7 s elapsed, 480
     * files and a folder count of -1 give 12, a 3-second duration (integer division drops the 0.7
     * s), 480 and 0.
     */
    private void updateNotification() {
        int groupCount = ResultAdapter.getInstance().getAllGroupCount();
        // The elapsed time is measured from AppConfig.startNanos in nanoseconds and converted to
        // whole seconds. The duration is clamped to at least one second, so a 0.4 s scan shows as
        // 1 s, and negative counts are shown as 0.
        long durationSeconds = ((System.nanoTime()-AppConfig.startNanos)/1000000000L);
        int totalFiles = AppConfig.fileCount;
        int totalFolders = AppConfig.dirCount;

        Class<?> activityCls = MainActivity.class;
        CharSequence durationText = FormatUtils.formatDuration(this,durationSeconds<1L?1L:durationSeconds);
        String title = this.getString(R.string.p);
        String text = FormatUtils.formatSafe(this.getString(R.string.lc), new Object[]{
                groupCount<0?0:groupCount, durationText, totalFiles<0?0:totalFiles,
                (totalFolders)<0?0:(totalFolders)});

        // The notification is posted under the same id 129002 that showStatusNotification cancels.
        // Each finished scan therefore replaces the previous summary and does not stack a new one.
        UiUtils.notifySafe(this, 129002, UiUtils.buildNotification(this, activityCls,
                R.drawable.qn, text, title, text, true));
    }

    /**
     * Handles only request 1314 with RESULT_OK, and a missing intent or URI ends without any
     * action. The returned tree URI is wrapped as a DocumentFile. Only when
     * RootDocumentManager.attachDocument accepts it are the roots saved, the URI permission made
     * persistable, dialog 273 removed, and the task held by PendingTask handed to requestAccess so
     * it can go on. When the document is rejected, nothing is saved or persisted.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1314 && resultCode == Activity.RESULT_OK) {
            if(data == null) return ;
            Uri result = data.getData();
            if(result == null) return ;
            this.grantUriPermission(this.getPackageName(), result, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            DocumentFile documentFile = DocumentFile.fromTreeUri(this, result);
            if(RootDocumentManager.getInstance().attachDocument(documentFile)) {
                RootDocumentManager.getInstance().saveRootDocuments(this);
                // Masks the result intent's flags down to the read and write grant bits, as
                // takePersistableUriPermission expects. For example, flags holding read, write and
                // unrelated bits give only read|write.
                int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                ContentResolver resolver = this.getContentResolver();
                if(resolver != null) resolver.takePersistableUriPermission(result, takeFlags);

                UiUtils.removeDialogSafe(this, 273);
                RootDocumentManager.getInstance().requestAccess(this, PendingTask.getInstance().getTask());
            }
        }
    }

    /**
     * The order in which the pages are added is their pager index, and isFolderPageShown depends
     * on the folder page being index 0. Both pages get the shared handler before they are shown,
     * so any code they post already reaches MessageHandler.
     */
    private void initPages(Context context) {
        folderPage = new FolderBookmarksView(this);
        folderPage.setMainHandler(handler);
        filePage = new DialogView(this);
        filePage.setMainHandler(handler);

        ArrayList<View> pageList = new ArrayList<View>(2);
        pageList.add(folderPage);
        pageList.add(filePage);

        viewPager = findViewById(R.id.k);
        // An offscreen limit of 2 with only two pages keeps both views attached, so swiping
        // between them does not rebuild either page.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new FilePagerAdapter(pageList));
        viewPager.addOnPageChangeListener(new PageChangeListener());
        // The pager is told to draw pages in reverse order, and PageTransformer sets each page's
        // alpha from its position.
        viewPager.setPageTransformer(true, new PageTransformer());

        // Refreshes the page shown at startup, which is index 0, the folder page.
        refreshCurrentPage();
    }

    /**
     * Closes any open popup and starts a scan on the folder page with true.
     * onRequestPermissionsResult calls this after the permission is confirmed, and because it is
     * public other classes can call it too.
     */
    public final void onStoragePermissionGranted() {
        PopupList.dismiss();
        if(folderPage != null) folderPage.startScan(true);
    }

    /**
     * Returns whether the back key was consumed. A showing ToastOverlay is checked first, so back
     * only dismisses it. On the folder page the result of highlightNextGroup decides, and false
     * (or a missing page) lets onKeyDown fall through to the default back handling. On the results
     * page the pager moves back one page and the key is consumed.
     */
    private boolean handleBackKey() {
        if(ToastOverlay.isShowing()) {
            ToastOverlay.scheduleDismiss();
            return true;
        }
        if(isFolderPageShown()) {
            return (folderPage == null) ? false : folderPage.highlightNextGroup();
        }
        goToPreviousPage();
        return true;
    }

    /**
     * Runs on the menu key: the folder page opens its folder menu and the results page opens its
     * main menu, each given this activity.
     */
    private void openCurrentItem() {
        if(isFolderPageShown()) {
            if(folderPage != null) folderPage.showFolderMenu(this);
        }
        else if(filePage != null) filePage.showMainMenu(this);
    }

    /**
     * A non-forced call while results exist and foldersFirst is off only opens dialog 267. The
     * confirm button of that dialog calls this method again with force true, so existing results
     * are cleared only after confirmation unless foldersFirst is set. Otherwise the service
     * restarts, and only if it is running afterwards does dialog 10 open and the results get
     * cleared with setGroups(null, null). When the start fails, the old results stay.
     */
    public final void restartScanning(final boolean force) {
        handler.postDelayed(new Runnable() {
            @Override public final void run() {
                if((force == false) && (ResultAdapter.getInstance().isEmpty() == false)
                        && (ResultAdapter.getInstance().options.foldersFirst == false)) {
                    UiUtils.showDialogSafe(MainActivity.this, 267);
                }
                else {
                    MainActivity.this.stopBackgroundService();
                    MainActivity.this.startBackgroundService();
                    if(AppConfig.serviceRunning) {
                        MainActivity.this.showStatusNotification();
                        ResultAdapter.getInstance().setGroups(null, null).notifyDataSetChanged();
                    }
                }
            }
        }, 0L);
    }

    /**
     * Refreshes only the page in view. It runs at startup and again on each page selection through
     * PageChangeListener.
     */
    private void refreshCurrentPage() {
        if(isFolderPageShown()) {
            if(folderPage != null) folderPage.refreshList();
        }
        else if(filePage != null) filePage.refreshList();
    }

    /**
     * Posts the work to handler, so the adapter is updated on the handler's thread. The new groups
     * are set first, then hashing starts on AsyncTask.THREAD_POOL_EXECUTOR, which lets it run
     * beside other AsyncTasks and not on the serial default executor. The service is then stopped,
     * its dialogs removed and the summary notification posted. With options null or foldersFirst
     * off, advanceAfterCheck(true) decides the page change. With foldersFirst on, the pager moves
     * straight to the next page.
     */
    public final void onScanFinished(Exception e, final ArrayList<FolderEntry> folders, final ViewOptions options) {
        handler.postDelayed(new Runnable() {
            @Override public final void run() {
                ResultAdapter.getInstance().setGroups(folders, options).notifyDataSetChanged();
                ImageLoader.getInstance().init(MainActivity.this);
                (new FileHashTask(options)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                MainActivity.this.stopBackgroundService();
                MainActivity.this.cancelNotifications();
                MainActivity.this.updateNotification();
                if((options == null) || (options.foldersFirst == false)) {
                    MainActivity.this.advanceAfterCheck(true);
                }
                else MainActivity.this.goToNextPage();
            }
        }, 0L);
    }

    /**
     * ViewPager clamps an out-of-range index, so calling this on page 0 leaves the pager at 0.
     * goToNextPage behaves the same way at the end: with two pages, a call from index 1 stays at
     * 1.
     */
    private void goToPreviousPage() {
        if(viewPager == null) return ;
        viewPager.setCurrentItem(viewPager.getCurrentItem()-1, true);
    }

    private void goToNextPage() {
        if(viewPager == null) return ;
        viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
    }

    /**
     * A null pager counts as the folder page, so before initPages runs, callers take their
     * folder-page branch.
     */
    private boolean isFolderPageShown() {
        return(viewPager == null) ? true : (viewPager.getCurrentItem() == 0);
    }

    /**
     * Only page selection is handled. The page coming into view is refreshed, and the toast
     * overlay is dismissed so it does not linger over the other page. The scroll callbacks are
     * left empty.
     */
    private final class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public final void onPageSelected(int position) {
            refreshCurrentPage();
            ToastOverlay.scheduleDismiss();
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public final void onPageScrollStateChanged(int state) {}
    }

    /**
     * Position 0 is the centred page, -1 is one page to the left and 1 is one page to the right.
     * Pages on the left stay fully opaque up to -1, while pages on the right fade linearly. For
     * example, position 0.25 gives alpha 0.75 and position 1 gives 0. Beyond either edge the page
     * is hidden.
     */
    private final class PageTransformer implements ViewPager.PageTransformer {
        @Override
        public final void transformPage(View page, float position) {
            if(position < -1) page.setAlpha(0);
            else if(position <= 0) page.setAlpha(1);
            else if(position <= 1) page.setAlpha(1-position);
            else page.setAlpha(0);
        }
    }

    /**
     * Serves a fixed list of views that were built beforehand. A null list becomes an empty one,
     * so getCount returns 0 and does not throw.
     */
    private final class FilePagerAdapter extends PagerAdapter {
        private final ArrayList<View> pages;

        private FilePagerAdapter(ArrayList<View> pages) {
            this.pages = (pages != null) ? pages : (new ArrayList<View>(2));
        }

        @Override
        public final int getCount() {
            return pages.size();
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so the key and the view are
            // the same object and an identity comparison is enough.
            return view == object;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            View page = pages.get(position);
            container.addView(page, 0);
            return page;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view stored at that position, which is the same instance that
            // instantiateItem added.
            container.removeView(pages.get(position));
        }
    }

    /**
     * Message codes 711 and 712 reach this method with false and true, and the flag is passed to
     * both pages.
     */
    private void applySelectionMode(boolean enabled) {
        if(folderPage != null) folderPage.setActionsEnabled(enabled);
        if(filePage != null) filePage.refreshActionButtons(enabled);
    }

    /**
     * FinderPreferences.toggleResultPage, given advance and isPaused(), chooses the branch. When
     * it returns true: with advance the pager moves forward and results are saved later; without
     * advance it moves forward and loads results later, but only if the results are empty. When it
     * returns false: with advance the pager moves forward; without advance it goes back only when
     * the results are empty and nothing is selected. For example, a resume with empty results and
     * no selection returns to the folder page.
     */
    private void advanceAfterCheck(boolean advance) {
        if(filePage == null) return ;

        if(FinderPreferences.toggleResultPage(this, advance, isPaused())) {
            if(advance == true) {
                goToNextPage();
                filePage.saveResultsLater();
            }
            else if(ResultAdapter.getInstance().isEmpty()) {
                goToNextPage();
                filePage.loadResultsLater();
            }
        }
        else if(advance) goToNextPage();
        else if((ResultAdapter.getInstance().isEmpty()) && (ResultAdapter.getInstance().hasSelection == false)) {
            goToPreviousPage();
        }
    }

    /**
     * Saves the highlight state of each page. onPause calls this, and so does exitApp before the
     * process is killed.
     */
    private void pausePages() {
        if(folderPage != null) folderPage.saveHighlightState();
        if(filePage != null) filePage.saveHighlight();
    }

    /**
     * onResume calls this after advanceAfterCheck, so a page change triggered on resume happens
     * before the pages reapply their state.
     */
    private void resumePages() {
        if(folderPage != null) folderPage.checkPackage();
        if(filePage != null) filePage.applyGroupSettings();
    }

    /**
     * Returns null while no service is running, so dialog 10 exists only during a scan. Every
     * branch builds a ScanProgressDialog with handler and differs only in the two click listeners.
     * For example, searchType 355 adds a button that opens dialog 133, while 511, which the
     * flagged-folder picker sets, falls to the last branch without extra buttons.
     */
    private Dialog buildServiceStateDialog() {
        if(AppConfig.serviceRunning == false) return null;

        Dialog dialog;
        // AppConfig.searchType chooses which extra buttons the progress dialog gets. Code 200
        // adds two external links, and 251, 351, 355, 356 and 359 each add a button that reopens
        // the matching setting dialog. Any other code gives a dialog without extra buttons.
        int pending = AppConfig.searchType;
        if(pending == 200) {
            dialog = new ScanProgressDialog(this, handler,
                    new View.OnClickListener() {
                        @Override public final void onClick(View view) {
                            IntentHelper.openYoutubePlaylist(MainActivity.this);
                        }
                    },
                    new View.OnClickListener() {
                        @Override public final void onClick(View view) {
                            IntentHelper.openSettings(MainActivity.this);
                        }
                    });
        }
        else if(pending == 251) {
            dialog = new ScanProgressDialog(this, handler, null, new View.OnClickListener() {
                @Override public final void onClick(View view) {
                    UiUtils.showDialogSafe(MainActivity.this, 131);
                }
            });
        }
        else if(pending == 351) {
            dialog = new ScanProgressDialog(this, handler, null, new View.OnClickListener() {
                @Override public final void onClick(View view) {
                    UiUtils.showDialogSafe(MainActivity.this, 132);
                }
            });
        }
        else if(pending == 359) {
            dialog = new ScanProgressDialog(this, handler, null, new View.OnClickListener() {
                @Override public final void onClick(View view) {
                    UiUtils.showDialogSafe(MainActivity.this, 135);
                }
            });
        }
        else if(pending == 355) {
            dialog = new ScanProgressDialog(this, handler, null, new View.OnClickListener() {
                @Override public final void onClick(View view) {
                    UiUtils.showDialogSafe(MainActivity.this, 133);
                }
            });
        }
        else if(pending == 356) {
            dialog = new ScanProgressDialog(this, handler, null, new View.OnClickListener() {
                @Override public final void onClick(View view) {
                    UiUtils.showDialogSafe(MainActivity.this, 134);
                }
            });
        }
        else dialog = new ScanProgressDialog(this, handler, null, null);

        return dialog;
    }

    @Override
    public final Dialog onCreateDialog(int id) {
        // The toast overlay is dismissed first, so it does not sit over the dialog being built.
        ToastOverlay.scheduleDismiss();
        Dialog dialog = null;

        // Each id reaches exactly one builder. An id without a case, or a builder that declines,
        // leaves the dialog null.
        switch (id) {
            case 10:
                dialog = buildServiceStateDialog();
                break;
            case 21:
                dialog = buildClearDialog();
                break;
            case 22:
                dialog = buildFirstConfirmDialog();
                break;
            case 23:
                dialog = buildSecondConfirmDialog();
                break;
            case 31:
                dialog = UiUtils.createSimpleDialog(this);
                break;
            case 32:
                dialog = UiUtils.createProgressDialog(this);
                break;
            case 110:
                dialog = buildLockFolderDialog();
                break;
            case 111:
                dialog = buildMarkedListDialog();
                break;
            case 112:
                dialog = buildLockedListDialog();
                break;
            case 121:
                dialog = buildFolderListDialog();
                break;
            case 122:
                dialog = buildChildOptionsDialog();
                break;
            case 123:
                dialog = buildRootOptionsDialog();
                break;
            case 127:
                dialog = buildFolderPickerDialog();
                break;
            case 128:
                dialog = buildLockedFolderPickerDialog();
                break;
            case 131:
                dialog = buildUnmarkFileDialog();
                break;
            case 132:
                dialog = buildLockFileDialog();
                break;
            case 133:
                dialog = buildMarkFileDialog();
                break;
            case 134:
                dialog = buildUnlockFileDialog();
                break;
            case 135:
                dialog = buildRenameDialog();
                break;
            case 136:
                dialog = buildDeleteConfirmDialog();
                break;
            case 163:
                dialog = buildSortListDialog();
                break;
            case 164:
                dialog = buildGroupListDialog();
                break;
            case 165:
                dialog = buildMarkCheckDialog();
                break;
            case 166:
                dialog = buildUnmarkCheckDialog();
                break;
            case 167:
                dialog = buildShareListDialog();
                break;
            case 168:
                dialog = buildExitDialog();
                break;
            case 169:
                dialog = buildOpenDialog();
                break;
            case 170:
                dialog = buildShareDialog();
                break;
            case 171:
                dialog = buildAboutDialog();
                break;
            case 251:
                dialog = buildFileInfoDialog();
                break;
            case 252:
                dialog = buildFolderInfoDialog();
                break;
            case 253:
                dialog = buildEntryInfoDialog();
                break;
            case 254:
                dialog = buildTotalInfoDialog();
                break;
            case 255:
                dialog = buildFileSortDialog();
                break;
            case 256:
                dialog = buildFolderSortDialog();
                break;
            case 257:
                dialog = buildEntrySortDialog();
                break;
            case 258:
                dialog = buildTotalSortDialog();
                break;
            case 261:
                dialog = buildRescanDialog();
                break;
            case 262:
                dialog = buildReloadDialog();
                break;
            case 267:
                dialog = buildPermissionDialog();
                break;
            case 268:
                dialog = buildServiceDialog();
                break;
            case 271:
                dialog = buildHideDialog();
                break;
            case 273:
                dialog = buildRootAccessDialog();
                break;
            case 281:
                dialog = buildFilterDialog();
                break;
            case 282:
                dialog = buildSortOptionsDialog();
                break;
            case 291:
                dialog = buildStorageDialog();
                break;
        }
        return dialog;
    }

    /**
     * Ids 21, 22 and 23 build the same ProgressDialog type and differ only in their id and message
     * string. Each needs a non-empty ResultAdapter and gets handler so it can post codes back.
     */
    private Dialog buildClearDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;
        return new ProgressDialog(this, 21, R.string.ke, handler);
    }

    private Dialog buildFirstConfirmDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;
        return new ProgressDialog(this, 22, R.string.ie, handler);
    }

    private Dialog buildSecondConfirmDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;
        return new ProgressDialog(this, 23, R.string.he, handler);
    }

    /**
     * Id 110 returns an ActionMenuDialog bound to the folder page, built only when FolderAdapter
     * has entries.
     */
    private Dialog buildLockFolderDialog() {
        if(FolderAdapter.getInstance().isEmpty()) return null;
        return new ActionMenuDialog(this, folderPage);
    }

    /**
     * A local copy of the field is null-checked once and then used. The items come from
     * folderPage.buildFileMenu, and a null menu means no dialog. The id 121 is passed on to
     * createListDialog.
     */
    private Dialog buildFolderListDialog() {
        if(FolderAdapter.getInstance().isEmpty()) return null;

        FolderBookmarksView folderPage = this.folderPage;
        if(folderPage == null) return null;

        ArrayList<MenuItem> items = folderPage.buildFileMenu();
        if(items == null) return null;

        return UiUtils.createListDialog(this, 121,
                this.getString(R.string.cd), items, null);
    }

    /**
     * Ids 122 and 123 give a FileTypeDialog and a MediaTypeDialog, both wired to handler and both
     * needing a non-empty FolderAdapter.
     */
    private Dialog buildChildOptionsDialog() {
        if(FolderAdapter.getInstance().isEmpty()) return null;
        return new FileTypeDialog(this, handler);
    }

    private Dialog buildRootOptionsDialog() {
        if(FolderAdapter.getInstance().isEmpty()) return null;
        return new MediaTypeDialog(this, handler);
    }

    /**
     * The entry behind FolderAdapter.clickPosition supplies parentPath and name, which SizedFile
     * joins into the path whose children FolderRecents lists. A missing click position, a missing
     * entry or a blank part gives no dialog.
     */
    private Dialog buildFolderPickerDialog() {
        if(FolderAdapter.getInstance().isEmpty()) return null;

        final FolderBookmarksView folderPage = this.folderPage;
        if(folderPage == null) return null;

        IndexedItem group = FolderAdapter.getInstance().clickPosition;
        if(group == null) return null;

        FileEntry entry = FolderAdapter.getInstance().getChildItem(group);
        if((entry == null) || (StringUtils.isBlank(entry.parentPath)) || (StringUtils.isBlank(entry.name))) return null;

        ArrayList<MenuItem> items = FolderRecents.getInstance().listChildren(
                new SizedFile(entry.parentPath, entry.name, -1).getPath(), R.drawable.zu);
        if(items == null) return null;

        // The id 127 given to MessageDialog is the same id the negative button removes below.
        final MessageDialog dialog = new MessageDialog(this, 127, null);
        dialog.setTitle(folderPage.getFlaggedFolderString());
        // The bounds and type checks ignore clicks that do not land on a MenuItem. The item's
        // summary is read as the parent path and its title as the name, and both are joined again
        // with SizedFile (size -1) to form the path removed from the flagged folders. The title is
        // then recomputed and the row removed, so the list and the count agree.
        dialog.setListItems(items, -1, new AdapterView.OnItemClickListener() {
            @Override public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(parent == null) return ;
                if((position <= -1) || (position >= parent.getCount())) return ;
                Object data = parent.getItemAtPosition(position);
                if(! (data instanceof MenuItem)){ return ;}
                MenuItem menuItem = (MenuItem) data;

                if((StringUtils.isBlankText(menuItem.summary))
                        || (StringUtils.isBlankText(menuItem.title))) return ;
                folderPage.removeFlaggedFolder(
                        new SizedFile(menuItem.summary.toString(), menuItem.title.toString(), -1).getPath());
                dialog.setTitle(folderPage.getFlaggedFolderString());
                dialog.removeListItem(menuItem);
            }
        });
        // The negative button closes this dialog and requests a non-forced rescan. That rescan
        // opens confirmation dialog 267 first when results exist and foldersFirst is off.
        dialog.setNegativeButton(this.getString(R.string.sb), new View.OnClickListener() {
            @Override public final void onClick(View v) {
                UiUtils.removeDialogSafe(MainActivity.this, 127);
                // AppConfig.searchType is set before the rescan is requested, so a dialog built later for
                // this scan reads the new value.
                AppConfig.searchType = 511;
                MainActivity.this.restartScanning(false);
            }
        });
        dialog.setPositiveButton(this.getString(R.string.fe), null);

        return dialog;
    }

    /**
     * Ids 131 to 135 map to GridSizeDialog, SearchFilterDialog2, SettingsDialog, SizeLimitDialog
     * and ScanOptionsDialog, each built with handler. These are the ids that cancelNotifications
     * removes and that MessageHandler opens.
     */
    private Dialog buildMarkFileDialog() {
        if(FolderAdapter.getInstance().isEmpty()) return null;
        return new SettingsDialog(this, handler);
    }

    private Dialog buildUnmarkFileDialog() {
        if(FolderAdapter.getInstance().isEmpty()) return null;
        return new GridSizeDialog(this, handler);
    }

    private Dialog buildLockFileDialog() {
        if(FolderAdapter.getInstance().isEmpty()) return null;
        return new SearchFilterDialog2(this, handler);
    }

    private Dialog buildUnlockFileDialog() {
        if(FolderAdapter.getInstance().isEmpty()) return null;
        return new SizeLimitDialog(this, handler);
    }

    private Dialog buildRenameDialog() {
        if(FolderAdapter.getInstance().isEmpty()) return null;
        return new ScanOptionsDialog(this, handler);
    }

    /**
     * Works the same way as buildFolderPickerDialog, but lists from FolderBookmarks, removes
     * locked folders, uses id 128, and sets search type 512 before the rescan.
     */
    private Dialog buildLockedFolderPickerDialog() {
        if(FolderAdapter.getInstance().isEmpty()) return null;

        final FolderBookmarksView folderPage = this.folderPage;
        if(folderPage == null) return null;

        IndexedItem group = FolderAdapter.getInstance().clickPosition;
        if(group == null) return null;

        FileEntry entry = FolderAdapter.getInstance().getChildItem(group);
        if((entry == null) || (StringUtils.isBlank(entry.parentPath)) || (StringUtils.isBlank(entry.name))) return null;

        ArrayList<MenuItem> items = FolderBookmarks.getInstance().listChildren(
                new SizedFile(entry.parentPath, entry.name, -1).getPath(), R.drawable.iu);
        if(items == null) return null;

        final MessageDialog dialog = new MessageDialog(this, 128, null);
        dialog.setTitle(folderPage.getLockedFolderString());
        dialog.setListItems(items, -1, new AdapterView.OnItemClickListener() {
            @Override public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(parent == null) return ;
                if((position <= -1) || (position >= parent.getCount())) return ;
                Object data = parent.getItemAtPosition(position);
                if(! (data instanceof MenuItem)){ return ;}
                MenuItem menuItem = (MenuItem) data;

                if((StringUtils.isBlankText(menuItem.summary))
                        || (StringUtils.isBlankText(menuItem.title))) return ;
                folderPage.removeLockedFolder(
                        new SizedFile(menuItem.summary.toString(), menuItem.title.toString(), -1).getPath());
                dialog.setTitle(folderPage.getLockedFolderString());
                dialog.removeListItem(menuItem);
            }
        });
        dialog.setNegativeButton(this.getString(R.string.sb), new View.OnClickListener() {
            @Override public final void onClick(View v) {
                UiUtils.removeDialogSafe(MainActivity.this, 128);
                AppConfig.searchType = 512;
                MainActivity.this.restartScanning(false);
            }
        });
        dialog.setPositiveButton(this.getString(R.string.fe), null);

        return dialog;
    }

    /**
     * Id 136 gives a PathInputDialog, wired to handler, built only when FolderAdapter has entries.
     */
    private Dialog buildDeleteConfirmDialog() {
        if(FolderAdapter.getInstance().isEmpty()) return null;
        return new PathInputDialog(this, handler);
    }

    /**
     * The list dialogs for ids 111, 112, 163, 164 and 167 share one pattern: a non-empty
     * ResultAdapter, a results page, and a menu from one of its builders. A null menu cancels the
     * dialog.
     */
    private Dialog buildMarkedListDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        DialogView filePage = this.filePage;
        if(filePage == null) return null;

        ArrayList<MenuItem> items = filePage.buildSelectMenu();
        if(items == null) return null;

        return UiUtils.createListDialog(this, 111,
                this.getString(R.string.eo), items, null);
    }

    private Dialog buildLockedListDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        DialogView filePage = this.filePage;
        if(filePage == null) return null;

        ArrayList<MenuItem> items = filePage.buildRuleAllMenu();
        if(items == null) return null;

        return UiUtils.createListDialog(this, 112,
                this.getString(R.string.fo), items, null);
    }

    private Dialog buildSortListDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        DialogView filePage = this.filePage;
        if(filePage == null) return null;

        ArrayList<MenuItem> items = filePage.buildGroupMenu();
        if(items == null) return null;

        return UiUtils.createListDialog(this, 163,
                this.getString(R.string.vg), items, null);
    }

    private Dialog buildGroupListDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        DialogView filePage = this.filePage;
        if(filePage == null) return null;

        ArrayList<MenuItem> items = filePage.buildEntryActionMenu();
        if(items == null) return null;

        return UiUtils.createListDialog(this, 164,
                this.getString(R.string.hg), items, null);
    }

    /**
     * Inflates R.layout.gj without a parent and finds the R.id.zkt checkbox. The checkbox goes to
     * filePage.buildRuleMenu, and the whole view is given to createListDialog as an extra view. A
     * missing view, checkbox or menu returns null.
     */
    private Dialog buildMarkCheckDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        if(filePage == null) return null;

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.gj, null, false);
        if(view == null) return null;
        LongPressListener.attach(view);

        CheckBox checkBox = view.findViewById(R.id.zkt);
        if(checkBox == null) return null;

        ArrayList<MenuItem> items = filePage.buildRuleMenu(checkBox);
        if(items == null) return null;

        return UiUtils.createListDialog(this, 165,
                this.getString(R.string.vd), items, view);
    }

    /**
     * Works like buildMarkCheckDialog, with the same layout and title, but the menu comes from
     * buildEntryMenu and the id is 166.
     */
    private Dialog buildUnmarkCheckDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        if(filePage == null) return null;

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.gj, null, false);
        if(view == null) return null;
        LongPressListener.attach(view);

        CheckBox checkBox = view.findViewById(R.id.zkt);
        if(checkBox == null) return null;

        ArrayList<MenuItem> items = filePage.buildEntryMenu(checkBox);
        if(items == null) return null;

        return UiUtils.createListDialog(this, 166,
                this.getString(R.string.vd), items, view);
    }

    private Dialog buildShareListDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        DialogView filePage = this.filePage;
        if(filePage == null) return null;

        ArrayList<MenuItem> items = filePage.buildOpenAsMenu();
        if(items == null) return null;

        return UiUtils.createListDialog(this, 167,
                this.getString(R.string.mm), items, null);
    }

    /**
     * Ids 168 to 171 give a RenameDialog, a FilterDialog or ToolsDialog bound to the results page,
     * and a CompressDialog, each built only when results exist.
     */
    private Dialog buildExitDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        return new RenameDialog(this);
    }

    private Dialog buildOpenDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        return new FilterDialog(this, filePage);
    }

    private Dialog buildShareDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        return new ToolsDialog(this, filePage);
    }

    private Dialog buildAboutDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        return new CompressDialog(this);
    }

    /**
     * selectedChildTag.start is a zero-based group index, shown one-based: start 2 out of 9 groups
     * reads "3 / 9". The child count and the group size fill the other fields. The confirm button
     * removes dialog 251 before calling deleteGroup(true).
     */
    private Dialog buildFileInfoDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        IndexedItem group = ResultAdapter.getInstance().selectedChildTag;
        if(group == null) return null;

        String title = this.getString(R.string.le);
        CharSequence pageText = FormatUtils.formatRange(null, group.start+1,
                ResultAdapter.getInstance().getGroupCount(), " / ");
        String countText = Integer.toString(ResultAdapter.getInstance().getChildrenCount(group.start));
        CharSequence sizeText = FormatUtils.formatSizeSimple(ResultAdapter.getInstance().getGroupSize(group.start));

        // The true flag, the R.string.ue button and the buildShareOptions text set ids 251 to 254
        // apart from 255 to 258, which pass false, R.string.er and null.
        return new MessageDialog2(this, 251, true, R.string.ue,
                title, pageText, countText, sizeText, buildShareOptions(), new View.OnClickListener() {
            @Override public final void onClick(View view) {
                UiUtils.removeDialogSafe(MainActivity.this, 251);
                if(filePage != null) filePage.deleteGroup(true);
            }
        });
    }

    /**
     * The count shows checked out of total children, for example "2 / 7", and the size counts only
     * the checked files in the group.
     */
    private Dialog buildFolderInfoDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        IndexedItem group = ResultAdapter.getInstance().selectedChildTag;
        if(group == null) return null;

        String title = this.getString(R.string.ae);
        CharSequence pageText = FormatUtils.formatRange(null, group.start+1,
                ResultAdapter.getInstance().getGroupCount(), " / ");
        CharSequence countText = FormatUtils.formatRange(null,
                ResultAdapter.getInstance().getCheckedCount(group.start),
                ResultAdapter.getInstance().getChildrenCount(group.start), " / ");
        CharSequence sizeText = FormatUtils.formatSizeSimple(ResultAdapter.getInstance().getCheckedSize(group.start));

        return new MessageDialog2(this, 252, true, R.string.ue,
                title, pageText, countText, sizeText, buildShareOptions(), new View.OnClickListener() {
            @Override public final void onClick(View view) {
                UiUtils.removeDialogSafe(MainActivity.this, 252);
                if(filePage != null) filePage.deleteChecked(true);
            }
        });
    }

    /**
     * start selects the group and end selects one child in it, so the name and size belong to that
     * single entry.
     */
    private Dialog buildEntryInfoDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        IndexedItem group = ResultAdapter.getInstance().selectedChildTag;
        if(group == null) return null;

        String title = this.getString(R.string.pr);
        CharSequence pageText = FormatUtils.formatRange(null, group.start+1,
                ResultAdapter.getInstance().getGroupCount(), " / ");
        String entryNameText = ResultAdapter.getInstance().getChildName(group.start, group.end);
        CharSequence sizeText = FormatUtils.formatSizeSimple(ResultAdapter.getInstance().getChildSize(group.start, group.end));

        return new MessageDialog2(this, 253, true, R.string.ue,
                title, pageText, entryNameText, sizeText, buildShareOptions(), new View.OnClickListener() {
            @Override public final void onClick(View view) {
                UiUtils.removeDialogSafe(MainActivity.this, 253);
                if(filePage != null) filePage.deleteChild(true);
            }
        });
    }

    /**
     * Reads the running totals that ResultAdapter keeps, so this dialog does not need
     * selectedChildTag.
     */
    private Dialog buildTotalInfoDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        String title = this.getString(R.string.wr);
        String foldersText = Integer.toString(ResultAdapter.getInstance().checkedGroups);
        String filesText = Integer.toString(ResultAdapter.getInstance().checkedFiles);
        CharSequence sizeText = FormatUtils.formatSizeSimple(ResultAdapter.getInstance().checkedSize);

        return new MessageDialog2(this, 254, true, R.string.ue,
                title, foldersText, filesText, sizeText, buildShareOptions(), new View.OnClickListener() {
            @Override public final void onClick(View view) {
                UiUtils.removeDialogSafe(MainActivity.this, 254);
                if(filePage != null) filePage.deleteAll(true);
            }
        });
    }

    /**
     * Picks the lines from the results mode and from fullyCheckedGroups. Below mode 2, R.string.tc
     * is added before R.string.br only when some group is fully checked. From mode 2 on,
     * R.string.dr is always appended. For example, mode 2 with no fully checked group gives
     * R.string.br and R.string.dr joined on separate lines.
     */
    private CharSequence buildShareOptions() {
        CharSequence[] options;
        if(ResultAdapter.getInstance().options.mode < 2) {
            if(ResultAdapter.getInstance().fullyCheckedGroups > 0) {
                options = new CharSequence[]{
                        this.getString(R.string.tc),
                        this.getString(R.string.br)};
                return FormatUtils.joinLines(options);
            }
            else return this.getString(R.string.br);
        }
        else if(ResultAdapter.getInstance().fullyCheckedGroups > 0) {
            options = new CharSequence[] {
                    this.getString(R.string.tc),
                    this.getString(R.string.br),
                    this.getString(R.string.dr)};
            return FormatUtils.joinLines(options);
        }
        else {
            options = new CharSequence[] {
                    this.getString(R.string.br),
                    this.getString(R.string.dr)};
            return FormatUtils.joinLines(options);
        }
    }

    /**
     * Ids 255 to 258 repeat the layout of 251 to 254 with their own titles, but call the same
     * delete methods with false.
     */
    private Dialog buildFileSortDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        IndexedItem group = ResultAdapter.getInstance().selectedChildTag;
        if(group == null) return null;

        String title = this.getString(R.string.rr);
        CharSequence pageText = FormatUtils.formatRange(null, group.start+1,
                ResultAdapter.getInstance().getGroupCount(), " / ");
        String countText = Integer.toString(ResultAdapter.getInstance().getChildrenCount(group.start));
        CharSequence sizeText = FormatUtils.formatSizeSimple(ResultAdapter.getInstance().getGroupSize(group.start));

        return new MessageDialog2(this, 255, false, R.string.er,
                title, pageText, countText, sizeText, null, new View.OnClickListener() {
            @Override public final void onClick(View view) {
                UiUtils.removeDialogSafe(MainActivity.this, 255);
                if(filePage != null) filePage.deleteGroup(false);
            }
        });
    }

    private Dialog buildFolderSortDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        IndexedItem group = ResultAdapter.getInstance().selectedChildTag;
        if(group == null) return null;

        String title = this.getString(R.string.fr);
        CharSequence pageText = FormatUtils.formatRange(null, group.start+1,
                ResultAdapter.getInstance().getGroupCount(), " / ");
        CharSequence countText = FormatUtils.formatRange(null,
                ResultAdapter.getInstance().getCheckedCount(group.start),
                ResultAdapter.getInstance().getChildrenCount(group.start), " / ");
        CharSequence sizeText = FormatUtils.formatSizeSimple(ResultAdapter.getInstance().getCheckedSize(group.start));

        return new MessageDialog2(this, 256, false, R.string.er,
                title, pageText, countText, sizeText, null, new View.OnClickListener() {
            @Override public final void onClick(View view) {
                UiUtils.removeDialogSafe(MainActivity.this, 256);
                if(filePage != null) filePage.deleteChecked(false);
            }
        });
    }

    private Dialog buildEntrySortDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        IndexedItem group = ResultAdapter.getInstance().selectedChildTag;
        if(group == null) return null;

        String title = this.getString(R.string.qr);
        CharSequence pageText = FormatUtils.formatRange(null, group.start+1,
                ResultAdapter.getInstance().getGroupCount(), " / ");
        String entryNameText = ResultAdapter.getInstance().getChildName(group.start, group.end);
        CharSequence sizeText = FormatUtils.formatSizeSimple(ResultAdapter.getInstance().getChildSize(group.start, group.end));

        return new MessageDialog2(this, 257, false, R.string.er,
                title, pageText, entryNameText, sizeText, null, new View.OnClickListener() {
            @Override public final void onClick(View view) {
                UiUtils.removeDialogSafe(MainActivity.this, 257);
                if(filePage != null) filePage.deleteChild(false);
            }
        });
    }

    private Dialog buildTotalSortDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        String title = this.getString(R.string.jr);
        String foldersText = Integer.toString(ResultAdapter.getInstance().checkedGroups);
        String filesText = Integer.toString(ResultAdapter.getInstance().checkedFiles);
        CharSequence sizeText = FormatUtils.formatSizeSimple(ResultAdapter.getInstance().checkedSize);

        return new MessageDialog2(this, 258, false, R.string.er,
                title, foldersText, filesText, sizeText, null, new View.OnClickListener() {
            @Override public final void onClick(View view) {
                UiUtils.removeDialogSafe(MainActivity.this, 258);
                if(filePage != null) filePage.deleteAll(false);
            }
        });
    }

    /**
     * The confirm button of check dialog 261 runs processGroup on the results page. Dialog 262
     * below is identical except for its message and its call to processChecked.
     */
    private Dialog buildRescanDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        return UiUtils.createCheckDialog(this, 261, R.string.ur,
                this.getString(R.string.xr),
                this.getString(R.string.yr),
                true, new View.OnClickListener() {
                    @Override public final void onClick(View v) {
                        UiUtils.removeDialogSafe(MainActivity.this, 261);
                        if(filePage != null) filePage.processGroup();
                    }
                }, null);
    }

    private Dialog buildReloadDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        return UiUtils.createCheckDialog(this, 262, R.string.ur,
                this.getString(R.string.lr),
                this.getString(R.string.yr),
                true, new View.OnClickListener() {
                    @Override public final void onClick(View v) {
                        UiUtils.removeDialogSafe(MainActivity.this, 262);
                        if(filePage != null) filePage.processChecked();
                    }
                }, null);
    }

    /**
     * The confirm button restarts the scan with force true, which skips the test that opened this
     * dialog, so it cannot reopen itself. It returns null without results, but restartScanning
     * opens it only when results exist.
     */
    private Dialog buildPermissionDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        return UiUtils.createTwoButtonDialog(this, 267, R.string.kr,
                FormatUtils.joinLines(new CharSequence[]{
                        getString(R.string.vr), getString(R.string.cr)}),
                new View.OnClickListener() {
                    @Override public final void onClick(View v) {
                        UiUtils.removeDialogSafe(MainActivity.this, 267);
                        MainActivity.this.restartScanning(true);
                    }
                }, null);
    }

    /**
     * Built only while the service is marked as running. The confirm button stops the service and
     * removes its dialogs at once, the same steps dismissNotificationsDelayed defers.
     */
    private Dialog buildServiceDialog() {
        if(AppConfig.serviceRunning == false) return null;

        return UiUtils.createTwoButtonDialog(this, 268,
                R.string.zr, getString(R.string.nf),
                new View.OnClickListener() {
                    @Override public final void onClick(View v) {
                        UiUtils.removeDialogSafe(MainActivity.this, 268);
                        MainActivity.this.stopBackgroundService();
                        MainActivity.this.cancelNotifications();
                    }
                }, null);
    }

    /**
     * The confirm button of dialog 271 calls loadResults(true) on the results page.
     */
    private Dialog buildHideDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;

        return UiUtils.createTwoButtonDialog(this, 271,
                R.string.wf, getString(R.string.bf),
                new View.OnClickListener() {
                    @Override public final void onClick(View v) {
                        UiUtils.removeDialogSafe(MainActivity.this, 271);
                        if(filePage != null) filePage.loadResults(true);
                    }
                }, null);
    }

    /**
     * Built without any state check, unlike most builders. The confirm button closes the dialog
     * and calls IntentHelper.openAppStoreListing.
     */
    private Dialog buildStorageDialog() {
        return UiUtils.createCheckDialog(this, 291, R.string.uf,
                this.getString(R.string.af),
                FormatUtils.joinLines(new CharSequence[]{getString(R.string.xf), getString(R.string.yf)}),
                false,
                new View.OnClickListener() {
                    @Override public final void onClick(View v) {
                        UiUtils.removeDialogSafe(MainActivity.this, 291);
                        IntentHelper.openAppStoreListing(MainActivity.this);
                    }
                }, null);
    }

    /**
     * Dialog 273 is built without any check, and onActivityResult removes it once a document tree
     * is attached.
     */
    private Dialog buildRootAccessDialog() {
        return new NoticeDialog(this);
    }

    /**
     * Ids 281 and 282 give a KeywordSearchDialog and a SearchOptionsDialog, both only when results
     * exist.
     */
    private Dialog buildFilterDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;
        return new KeywordSearchDialog(this);
    }

    private Dialog buildSortOptionsDialog() {
        if(ResultAdapter.getInstance().isEmpty()) return null;
        return new SearchOptionsDialog(this);
    }

    // A null object or a folder path located on the folder page switches back to that page.
    private void handleMessageObject(Object obj) {
        FolderBookmarksView folderPage = this.folderPage;
        if(folderPage == null) return ;
        // The instanceof test runs first, so highlightPath only ever receives strings. A non-null
        // object that is not a String, or a path it cannot highlight, leaves the pager where it
        // is.
        if((obj == null) || ((obj instanceof String) && folderPage.highlightPath((String) obj, true))) {
            goToPreviousPage();
        }
    }

    /**
     * Runs on message code 999. Highlight state is saved and the summary notification cancelled
     * before the service stops. The activity then finishes and its own process is killed. An
     * exception inside the try is caught and ignored, which skips the steps after it.
     */
    private void exitApp() {
        pausePages();

        UiUtils.cancelNotificationSafe(this, 129002);

        try{
            stopBackgroundService();

            this.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }catch(Exception e){}
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key acts only on the initial press, so a held key does not reopen the menu. It
        // is consumed even while a PopupList is already showing.
        if(UiUtils.isMenuKey(keyCode) && UiUtils.isInitialKeyPress(event)) {
            if(PopupList.isShowing() == false) openCurrentItem();
            return true;
        }
        // Back is consumed only when handleBackKey reports it handled. Otherwise the base class
        // applies its default handling.
        if(UiUtils.isBackKey(keyCode) && handleBackKey()) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 101 the permission is checked again with PermissionUtils, not read from
        // grantResults, before the folder scan starts.
        if((requestCode == 101)
                && PermissionUtils.checkStoragePermission(this, false)) {
            onStoragePermissionGranted();
        }
    }

    @Override
    public final void onPause() {
        // Page state is saved before super.onPause, and the toast overlay is dismissed so it does
        // not remain over the paused activity.
        pausePages();
        ToastOverlay.scheduleDismiss();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // advanceAfterCheck runs with false on each resume, so a return with empty results and no
        // selection can move the pager back to the folder page.
        advanceAfterCheck(false);
        resumePages();
    }

    @Override
    public final void onDestroy() {
        ImageLoader.getInstance().init(this);
        super.onDestroy();
    }

    /**
     * Both getters return null until initPages has run in onCreate.
     */
    public final FolderBookmarksView getFolderPage() {
        return this.folderPage;
    }

    public final DialogView getFilePage() {
        return this.filePage;
    }
}
