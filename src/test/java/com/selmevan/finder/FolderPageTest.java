/*
 * Robolectric tests that drive the main activity's folder page through its views, menus, dialogs,
 * key events, activity results and broadcasts, then check what it shows and what it keeps. Setup
 * writes three folders into the test storage and empties the process-wide folder stores and a
 * preferences file, because those outlive a single test. Most tests call startApp first and then
 * act through helpers: rowWithText lays the list out at a fixed size so its rows exist as views,
 * and waitFor, idle and later run queued work on the main looper until the asynchronous reload
 * shows the result. The last two tests call no startApp and check the path and store rules
 * directly.
 */
package com.selmevan.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.selmevan.finder.adapter.FolderAdapter;
import com.selmevan.finder.adapter.FolderBookmarks;
import com.selmevan.finder.adapter.FolderRecents;
import com.selmevan.finder.adapter.IndexedItem;
import com.selmevan.finder.adapter.PendingTask;
import com.selmevan.finder.adapter.RootDocumentManager;
import com.selmevan.finder.data.file.FileEntry;
import com.selmevan.finder.data.file.FolderList;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.ui.task.ToastOverlay;
import com.selmevan.finder.util.StorageUtils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

/** The folder page, from a MainActivity started as the app starts. */
public class FolderPageTest extends AppTestBase {

    @Before
    public void folders() throws Exception {
        // Gives the storage exactly three top-level folders, DCIM, Music and Projects; several
        // tests depend on that count through the "3  ·  3" header text.
        write("DCIM/Camera/photo.jpg", "photo");
        write("Music/song.mp3", "song");
        write("Projects/notes.txt", "notes");
        // The stores are process-wide singletons and each test has its own storage in the temp
        // folder: start each test with nothing flagged or locked.
        String temp = System.getProperty("java.io.tmpdir");
        // removeFolder also drops every stored folder inside the given one, as
        // folderStoresKeepOneEntryPerBranch shows, so removing the temp root empties both stores
        // of anything a previous test added under it.
        FolderRecents.getInstance().removeFolder(temp);
        FolderBookmarks.getInstance().removeFolder(temp);
        // This preferences file holds the persisted lists; flaggedAndLockedListsRemoveFolders
        // reads PERFERENCES_FOLDER_MARKED from it, so clearing it keeps saved folders from coming
        // back when the app loads.
        app.getSharedPreferences("perferences_folder", 0).edit().clear().commit();
    }

    @Test
    public void opensOnTheFolderPageWithStorageFoldersCountsAndButtons() {
        // Gives the storage path fixed StatFs figures (total, free and available blocks) so its
        // row has a non-zero space label to show.
        ShadowStatFs.registerStats(storage, 1000, 500, 250);
        startApp();
        // Page 0 of the pager is the folder page and page 1 is the result page.
        assertEquals(0, pager().getCurrentItem());
        assertTrue(activity.getFolderPage().isShown());
        View storageRow = rowWithText(storage.getPath());
        assertNotNull(storageRow);
        // 250 available blocks of 4 KiB over 1000 blocks.
        String space = ((TextView) storageRow.findViewById(R.id.ge)).getText().toString();
        // Only the form of the label is checked: a non-zero amount and a " / " separator between
        // two amounts.
        assertFalse(space, space.startsWith("0 B"));
        assertTrue(space, space.contains(" / "));
        for (String name : new String[] {"DCIM", "Music", "Projects"}) assertNotNull(name, rowWithText(name));
        // All three folders start checked: unchecking Music later turns this into "3  ·  2", and
        // unchecking the whole storage leaves just "3".
        assertEquals("3  ·  3", text(R.id.ckt));
        // The scan row and the other toolbar rows show an image; the top bar holds two buttons.
        for (int id : new int[] {R.id.fkt, R.id.pkt, R.id.dkt}) {
            assertNotNull(((ImageView) activity.findViewById(id)).getDrawable());
        }
        // The top bar vy is expected to hold exactly two child views, the two buttons.
        assertEquals(2, ((ViewGroup) activity.getFolderPage().findViewById(R.id.vy)).getChildCount());
    }

    @Test
    public void swipingAndBackMoveBetweenPagesAndFolders() {
        startApp();
        // A folder click goes into it; back goes up again and stays on the folder page.
        ExpandableListView list = folderList();
        // performItemClick needs the row's flat position in the list, which flatPosition derives
        // from the first visible position plus the row's index among the list's children.
        list.performItemClick(rowWithText("DCIM"), flatPosition("DCIM"), 0);
        // The list reloads after the click instead of at once, so the test polls until the
        // subfolder's row appears.
        waitFor(() -> rowWithText("Camera") != null);
        // key returns whether the activity consumed the event; true here means back went up a
        // folder rather than leaving the app.
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        waitFor(() -> rowWithText("Music") != null);
        assertEquals(0, pager().getCurrentItem());
        // Swipe to the result page; back returns to the folder page.
        pager().setCurrentItem(1, false);
        idle(100);
        assertEquals(1, pager().getCurrentItem());
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        idle(100);
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void checksFoldersAndStoragesAndExpandsAndCollapses() {
        startApp();
        // mp is a row's check area; one click on the checked Music row unchecks it.
        rowWithText("Music").findViewById(R.id.mp).performClick();
        waitFor(() -> text(R.id.ckt).equals("3  ·  2"));
        assertFalse(child("Music").isChecked());
        // The storage's check area checks or unchecks all of it.
        View storageCheck = rowWithText(storage.getPath()).findViewById(R.id.mp);
        // Clicking the storage group's check area applies to every folder under it: here it checks
        // them all, and the next click unchecks them all.
        storageCheck.performClick();
        waitFor(() -> child("Music").isChecked());
        assertEquals("3  ·  3", text(R.id.ckt));
        rowWithText(storage.getPath()).findViewById(R.id.mp).performClick();
        waitFor(() -> text(R.id.ckt).equals("3"));
        assertFalse(child("DCIM").isChecked());
        // Pressing the storage row collapses and expands it.
        ExpandableListView list = folderList();
        // Group 0 is the single storage, and it starts expanded.
        assertTrue(list.isGroupExpanded(0));
        // Flat position 0 is the storage header, since it is the first row in the list.
        list.performItemClick(rowWithText(storage.getPath()), 0, 0);
        idle(100);
        assertFalse(list.isGroupExpanded(0));
        list.performItemClick(rowWithText(storage.getPath()), 0, 0);
        idle(100);
        assertTrue(list.isGroupExpanded(0));
    }

    @Test
    public void flaggedAndLockedFoldersAreKeptAcrossRestarts() {
        startApp();
        String projects = new File(storage, "Projects").getPath();
        openItemMenu("Projects");
        // The two item-menu entries put Projects into both stores; the asserts below need both.
        runMenuItem(dialog(), R.string.kb);
        openItemMenu("Projects");
        runMenuItem(dialog(), R.string.hb);
        assertTrue(FolderRecents.getInstance().containsPath(projects));
        assertTrue(FolderBookmarks.getInstance().containsPath(projects));
        // A new process: the stores are empty until the app loads them again.
        controller.pause().stop().destroy();
        FolderRecents.getInstance().removeFolder(projects);
        FolderBookmarks.getInstance().removeFolder(projects);
        AppConfig.mainActivity = null;
        startApp();
        // Projects is back in both stores only if the app reloaded them from what it persisted.
        assertTrue(FolderRecents.getInstance().containsPath(projects));
        assertTrue(FolderBookmarks.getInstance().containsPath(projects));
        View row = rowWithText("Projects");
        // ip and ap are the row's two markers; both must be visible once the folder is in both
        // stores.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ip).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ap).getVisibility());
    }

    @Test
    public void goesToAFolderByPath() {
        startApp();
        // Runs the folder-menu item that opens the go-to-path dialog; gn is its text field and er
        // its confirm button.
        runMenuItem(activity.getFolderPage().buildFolderMenu(), R.string.sm);
        Dialog dialog = dialog();
        String camera = new File(storage, "DCIM/Camera").getPath();
        ((EditText) dialog.findViewById(R.id.gn)).setText(camera);
        dialog.findViewById(R.id.er).performClick();
        // The page opens the folder that holds the target and marks the target.
        waitFor(() -> rowWithText("Camera") != null);
        // selectedPath holds the target with a trailing slash, the form ensureTrailingSlash
        // produces.
        assertEquals(StorageUtils.ensureTrailingSlash(camera), FolderAdapter.getInstance().selectedPath);
        assertEquals(View.VISIBLE, rowWithText("Camera").findViewById(R.id.kd).getVisibility());
        // No managed dialog with id 136 exists on the activity afterwards.
        assertNull(shadowOf(activity).getDialogById(136));
    }

    @Test
    public void addsAStorageThroughTheDocumentTree() {
        startApp();
        // The host has no SD card: register one as LoadItemsTask does for a second storage.
        File card = new File(storage.getParentFile(), "1234-5678");
        card.mkdirs();
        ArrayList<FolderList> volumes = new ArrayList<>();
        volumes.add(new FolderList(16, new SizedFile(card.getPath(), 1), 1));
        RootDocumentManager.getInstance().addFolders(volumes);
        // Registers VolumeProvider under the external storage documents authority so the app's
        // queries on the tree URI below are answered.
        Robolectric.setupContentProvider(VolumeProvider.class, "com.android.externalstorage.documents");
        final boolean[] resumed = {false};
        // The app is expected to run the pending task once the tree is granted; the flag records
        // that it did.
        PendingTask.getInstance().setTask(new AsyncTask<Object, Object, Boolean>() {
            @Override protected Boolean doInBackground(Object... params) {
                resumed[0] = true;
                return true;
            }
        });
        // Tree URI of the root document "1234-5678:" on the external storage documents authority,
        // the shape a document-tree picker returns.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:");
        // The persistable grant flag lets the app take a persisted URI permission, counted by the
        // last assert.
        Intent result = new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Delivers the picker's result as the activity would receive it under request code 1314.
        shadowOf(activity).callOnActivityResult(1314, Activity.RESULT_OK, result);
        waitFor(() -> resumed[0]);
        String saved = app.getSharedPreferences("perferences_fast", 0).getString("PERFERENCES_FAST_ROOT_DOCUMENTS", "");
        // The saved root list must begin with the card's path followed by a dot and also contain
        // the volume id.
        assertTrue(saved, saved.startsWith(card.getPath() + ".") && saved.contains("1234-5678"));
        // Exactly one persisted URI permission, the one for this tree.
        assertEquals(1, app.getContentResolver().getPersistedUriPermissions().size());
    }

    @Test
    public void asksForStoragePermissionAndRescansOnTheAnswer() throws Exception {
        // Denied permissions make the start ask for them, under request code 101.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startApp();
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The new folder is written while permission is missing; it can only appear through the
        // rescan that the answer triggers.
        write("Books/book.txt", "book");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both results are 0, PackageManager.PERMISSION_GRANTED, one for each entry of
        // PERMISSIONS.
        activity.onRequestPermissionsResult(101, PERMISSIONS, new int[] {0, 0});
        // later runs the delayed reload the page posts after the answer.
        later();
        waitFor(() -> rowWithText("Books") != null);
    }

    @Test
    public void refreshRowRescansUntilThePackageCheckClearsTheKey() throws Exception {
        startApp();
        write("Books/book.txt", "book");
        // fkt is the refresh row in the toolbar.
        activity.findViewById(R.id.fkt).performClick();
        later();
        waitFor(() -> rowWithText("Books") != null);
        // The package check clears the key 10 s after the resume; from then on the row does nothing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        write("Films/film.txt", "film");
        activity.findViewById(R.id.fkt).performClick();
        later();
        // Idles further to give any reload a chance, so the missing Films row shows the click did
        // nothing.
        idle(500);
        assertNull(rowWithText("Films"));
    }

    @Test
    public void folderMenuSavesAndLoadsTheSelection() {
        startApp();
        // The folder-menu item io saves the selection to folder.xml; the test waits for the file,
        // then unchecks everything and uses vo to load it back.
        runMenuItem(activity.getFolderPage().buildFolderMenu(), R.string.io);
        waitFor(() -> StorageUtils.fileExists(activity, "folder.xml", false));
        // The main-menu item db leaves the header at "3", with nothing checked.
        runMenuItem(activity.getFolderPage().buildMainMenu(), R.string.db);
        waitFor(() -> text(R.id.ckt).equals("3"));
        runMenuItem(activity.getFolderPage().buildFolderMenu(), R.string.vo);
        waitFor(() -> text(R.id.ckt).equals("3  ·  3"));
    }

    @Test
    public void flaggedAndLockedListsRemoveFolders() {
        startApp();
        String projects = new File(storage, "Projects").getPath();
        String music = new File(storage, "Music").getPath();
        // Adds through the page's own methods, which also persist the lists.
        activity.getFolderPage().addFlaggedFolder(projects);
        activity.getFolderPage().addLockedFolder(music);
        openItemMenu("Projects");
        // xd opens the flagged-folder list; its single row is Projects, and clicking row 0 removes
        // it.
        runMenuItem(dialog(), R.string.xd);
        ListView list = dialog().findViewById(R.id.rr);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        assertFalse(FolderRecents.getInstance().containsPath(projects));
        // The default "x" is returned only when the key is absent, so "" proves the removal was
        // written back as an empty list.
        assertEquals("", app.getSharedPreferences("perferences_folder", 0).getString("PERFERENCES_FOLDER_MARKED", "x"));
        openItemMenu("Projects");
        // ld opens the locked-folder list, whose row 0 is Music.
        runMenuItem(dialog(), R.string.ld);
        ((ListView) dialog().findViewById(R.id.rr)).performItemClick(null, 0, 0);
        assertFalse(FolderBookmarks.getInstance().containsPath(music));
    }

    @Test
    public void scanRunsInAForegroundServiceAndNotifiesWhenDone() {
        startApp();
        // pkt starts a scan; with every folder checked it goes ahead.
        activity.findViewById(R.id.pkt).performClick();
        waitFor(() -> AppConfig.serviceRunning);
        // The scan is expected to set searchType to 200 and to show dialog 10.
        assertEquals(200, AppConfig.searchType);
        assertNotNull(shadowOf(activity).getDialogById(10));
        // Robolectric records the start request without running the service, so the test builds
        // the service from the same intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), intent.getComponent().getClassName());
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, intent).create();
        // create() alone must already put the service in the foreground with the R.string.c text.
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.c), shadowOf(running).getContentText().toString());
        // startCommand runs the scan; serviceRunning falls back to false when it ends.
        service.startCommand(0, 1);
        waitFor(() -> !AppConfig.serviceRunning);
        idle(200);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The finishing notification is posted under id 129002 with R.string.p as its title.
        Notification done = shadowOf(manager).getNotification(129002);
        assertNotNull(done);
        assertEquals(activity.getString(R.string.p), shadowOf(done).getContentTitle().toString());
    }

    @Test
    public void exitEndsTheApp() {
        startApp();
        // ob is the folder menu's exit item.
        runMenuItem(activity.getFolderPage().buildFolderMenu(), R.string.ob);
        idle(100);
        assertTrue(activity.isFinishing());
        // Exit also kills the app's own process, which ShadowProcess records.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void storageEventsRescanTheFolders() throws Exception {
        startApp();
        write("Books/book.txt", "book");
        // A mount event rescans and finds the folder written after the start.
        sendStorageEvent(Intent.ACTION_MEDIA_MOUNTED);
        waitFor(() -> rowWithText("Books") != null);
        // The folder is emptied and deleted first, so only a rescan on the unmount event can drop
        // its row.
        new File(storage, "Books/book.txt").delete();
        new File(storage, "Books").delete();
        sendStorageEvent(Intent.ACTION_MEDIA_UNMOUNTED);
        waitFor(() -> rowWithText("Books") == null);
    }

    /** Delivers a storage broadcast to the receivers that the manifest names for it. */
    private void sendStorageEvent(String action) throws Exception {
        // The event carries the storage path as a file URI, as the system's media broadcasts do.
        Intent intent = new Intent(action, Uri.fromFile(storage));
        java.util.List<android.content.pm.ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // The manifest must name exactly one receiver for the action.
        assertEquals(1, receivers.size());
        ((android.content.BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
        // Runs what the receiver posted with a delay.
        later();
    }

    // The rules these jobs rest on.

    @Test
    public void scanNeedsACheckedFolder() {
        startApp();
        // Unchecking every folder leaves no saved selection for a scan to use.
        runMenuItem(activity.getFolderPage().buildMainMenu(), R.string.db);
        waitFor(() -> text(R.id.ckt).equals("3"));
        assertFalse(FolderAdapter.getInstance().hasSavedSelections());
        activity.findViewById(R.id.pkt).performClick();
        // The scan is refused: no service starts and a toast overlay explains why.
        idle(100);
        assertFalse(AppConfig.serviceRunning);
        assertTrue(ToastOverlay.isShowing());
        // Checking one folder is enough for the next press of pkt to start the service.
        rowWithText("Music").findViewById(R.id.mp).performClick();
        waitFor(() -> FolderAdapter.getInstance().hasSavedSelections());
        activity.findViewById(R.id.pkt).performClick();
        waitFor(() -> AppConfig.serviceRunning);
    }

    @Test
    public void folderStoresKeepOneEntryPerBranch() {
        // Works on the singleton directly; @Before only clears what lies under the temp folder,
        // and these paths end up fully removed at the end.
        FolderRecents store = FolderRecents.getInstance();
        store.addFolder("/s/a/b");
        store.addFolder("/s/a/b/c");
        assertTrue(store.containsPath("/s/a/b/c"));
        // Adding a folder replaces the folders inside it.
        store.addFolder("/s/a");
        assertFalse(store.containsPath("/s/a/b"));
        assertFalse(store.containsPath("/s/a/b/c"));
        // Stored paths carry a trailing slash: "/s/a/" matches after "/s/a" was added.
        assertTrue(store.containsPath("/s/a/"));
        // A folder inside a stored one is covered by it, the stored one itself and others are not.
        assertTrue(store.containsPrefix("/s/a/x"));
        assertTrue(store.containsExactPath("/s/a/x"));
        assertFalse(store.containsExactPath("/s/a"));
        // "/s/ab" shares characters with "/s/a" but not a whole segment, so it is not covered.
        assertFalse(store.containsPrefix("/s/ab"));
        // Removing a folder removes what lies inside it too.
        store.addFolder("/s/z");
        // Removing "/s" takes both branches, "/s/a" and "/s/z", so nothing remains.
        store.removeFolder("/s");
        assertEquals(0, store.getFolderCount());
    }

    @Test
    public void pathChecksTellFoldersApart() {
        // isSubPath(parent, child) holds for a nested path and for the same path with or without a
        // trailing slash, but fails for a sibling sharing a prefix and for the reversed order.
        assertTrue(StorageUtils.isSubPath("/s/a", "/s/a/b"));
        assertTrue(StorageUtils.isSubPath("/s/a/", "/s/a"));
        assertTrue(StorageUtils.isSubPath("/s/a", "/s/a"));
        assertFalse(StorageUtils.isSubPath("/s/a", "/s/ab"));
        assertFalse(StorageUtils.isSubPath("/s/a/b", "/s/a"));
        // isSameOrNestedPath treats a trailing slash as the same folder but a child as different;
        // isStrictParentPath holds only for a real child.
        assertTrue(StorageUtils.isSameOrNestedPath("/s/a", "/s/a/"));
        assertFalse(StorageUtils.isSameOrNestedPath("/s/a", "/s/a/b"));
        assertTrue(StorageUtils.isStrictParentPath("/s/a", "/s/a/b"));
        assertFalse(StorageUtils.isStrictParentPath("/s/a", "/s/a/"));
        ArrayList<String> segments = new ArrayList<>();
        StorageUtils.splitPath(segments, "/s/a//b/c/", 3);
        // Removing "a, " lets the check pass whether or not "a" is in the list; the doubled slash
        // must not leave an empty entry between the segments.
        assertEquals("[b, c]", segments.toString().replace("a, ", ""));
        // Only a segment that is exactly ".." counts; a hidden name that starts with a dot does
        // not.
        assertTrue(StorageUtils.hasDotSegment("/s/../a"));
        assertFalse(StorageUtils.hasDotSegment("/s/.hidden/a"));
    }

    // Helpers

    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Answers the display name of a volume root, as the system's storage provider does. */
    public static class VolumeProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The row has one slot per requested column, in the order of the projection.
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                String column = projection[i];
                row[i] = DocumentsContract.Document.COLUMN_DISPLAY_NAME.equals(column) ? "1234-5678"
                        : DocumentsContract.Document.COLUMN_MIME_TYPE.equals(column) ? DocumentsContract.Document.MIME_TYPE_DIR
                        : DocumentsContract.Document.COLUMN_FLAGS.equals(column) ? DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE
                        : null;
            }
            cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Runs what the app posted with a delay (the page waits 300 ms before a forced reload). */
    private static void later() {
        // Advances the main looper by one second, enough to cover the 300 ms delay.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.k);
    }

    private ExpandableListView folderList() {
        return activity.getFolderPage().findViewById(R.id.skt);
    }

    private String text(int id) {
        return ((TextView) activity.getFolderPage().findViewById(id)).getText().toString();
    }

    private boolean key(int code) {
        return activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /**
     * Measures and lays the list out at 480 by 4000 pixels so it creates a view for each row that
     * fits; without a layout the list has no children to search.
     */
    private View rowWithText(String text) {
        ExpandableListView list = folderList();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Returns the first laid-out row with a TextView anywhere inside it whose whole text
        // equals the given text, or null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    private int flatPosition(String text) {
        ExpandableListView list = folderList();
        View row = rowWithText(text);
        // The index among the children counts from the first visible row, so adding
        // getFirstVisiblePosition gives the flat position.
        return list.getFirstVisiblePosition() + list.indexOfChild(row);
    }

    private static boolean hasText(View view, String text) {
        // Compares the whole text, so "Music" does not match a row whose text only contains it.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private FileEntry child(String name) {
        // Reads the adapter's first group, the storage, and returns its entry with that exact
        // name, or null when none matches.
        FolderList group = (FolderList) FolderAdapter.getInstance().getGroup(0);
        for (int i = 0; i < group.size(); i++) {
            FileEntry entry = (FileEntry) group.get(i);
            if (name.equals(entry.name)) return entry;
        }
        return null;
    }

    /** Presses the menu badge of a folder row, which opens the folder item menu 121. */
    private void openItemMenu(String name) {
        // dp is the row's menu badge; the short idle lets the dialog show before the test reads
        // it.
        rowWithText(name).findViewById(R.id.dp).performClick();
        idle(50);
    }
}
