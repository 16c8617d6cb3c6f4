/*
 * Drives the app's result page under Robolectric. Each test fills the storage and scans it through
 * helpers from ResultPageBase, then acts through dialogs and menus (show, runMenuItem, press,
 * longPress) and polls with waitFor until the page's adapter reaches the expected state. The tests
 * share the base's activity, page, results and list fields, so every assertion reads the same
 * adapter the UI changes. overlayText is the one local helper: it reads error and info-card text
 * from the views ToastOverlay attaches to the window manager.
 */
package com.selmevan.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selmevan.finder.adapter.FolderBookmarks;
import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.data.file.SizedEntry;
import com.selmevan.finder.ui.task.ToastOverlay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The rules the result page's jobs rest on: which file each selection rule keeps, what a delete
 * leaves in place, the result.xml round trip, and the error and info-card paths.
 */
public class ResultRulesTest extends ResultPageBase {

    /** The text view with the given id in the tip or card the page shows over its window. */
    private TextView overlayText(int id) {
        // The shadow lists every view added through the window manager, so overlays shown as their
        // own windows can be found here.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // Only views whose class is nested in ToastOverlay count, so dialogs and other windows
            // are skipped.
            if (view.getClass().getEnclosingClass() != ToastOverlay.class) continue;
            View text = view.findViewById(id);
            if (text instanceof TextView) return (TextView) text;
        }
        // Null means no such overlay is attached yet, which is the condition the waitFor callers
        // poll on.
        return null;
    }

    @Test
    public void eachRuleOfBothAutoSelectMenusKeepsItsOwnFile() throws Exception {
        // The seven files differ in name length, folder depth and age, and all share content B, so
        // they form one group.
        String[] paths = {"Movies/oldest_one.txt", "Movies/app_copy.apk", "DCIM/s.txt", "DCIM/the_very_longest_name_of_all.txt",
                "A/mid_name.txt", "Download/x/y/z/deep_name.txt", "Pictures/newest.txt"};
        for (String path : paths) write(path, B);
        age(paths);
        // Copies s.txt's modification time onto the .apk, so two files in the group have equal
        // times.
        new File(storage, "Movies/app_copy.apk").setLastModified(new File(storage, "DCIM/s.txt").lastModified());
        scanStorage();
        assertEquals(7, results.getChildrenCount(0));
        // labels[i] pairs with kept[i]: the rule at index i must leave kept[i] as the only
        // unchecked file. For example, R.string.ui keeps app_copy.apk.
        int[] labels = {R.string.ui, R.string.li, R.string.zi, R.string.wv, R.string.mv, R.string.gv, R.string.rv};
        String[] kept = {"app_copy.apk", "oldest_one.txt", "newest.txt", "s.txt", "the_very_longest_name_of_all.txt",
                "mid_name.txt", "deep_name.txt"};
        for (int i = 0; i < labels.length; i++) {
            String keep = kept[i];
            // Each rule runs twice, once from dialog 112 and once from the group's long-press
            // menu, and R.string.db is run before each pass.
            runMenuItem(show(111), R.string.db);
            runMenuItem(show(112), labels[i]);
            // Six of seven checked with the kept file unchecked means the rule checked every other
            // file.
            waitFor(() -> results.getCheckedCount(0) == 6 && !checked(keep));

            runMenuItem(show(111), R.string.db);
            // Flat position 0 is the group row. Its menu entry R.string.vd opens a dialog that
            // holds the same rule labels.
            runMenuItem(longPress(flatGroup(0)), R.string.vd);
            runMenuItem(ShadowDialog.getLatestDialog(), labels[i]);
            waitFor(() -> results.getCheckedCount(0) == 6 && !checked(keep));
        }
    }

    @Test
    public void deleteLeavesLockedAndChangedFilesAndListsTheFailures() throws Exception {
        scan();
        runMenuItem(show(111), R.string.db);
        results.setGroupCheckedAt(groupOf("b.txt"), true);
        page.refreshActionButtons(true);
        // Grows b2.txt after the scan, so its size no longer matches the scanned entry.
        write("Download/b2.txt", B + " grown since the scan");
        // FolderBookmarks is a singleton, so the bookmark on Music is removed in finally to keep
        // it from reaching other tests.
        FolderBookmarks.getInstance().addFolder(new File(storage, "Music").getPath());
        try {
            press(show(254), R.id.er);
            waitFor(() -> !new File(storage, "Download/b33.txt").exists());
            // Two children remain: the bookmarked Music/b.txt and the changed b2.txt.
            waitFor(() -> results.getChildrenCount(groupOf("b.txt")) == 2);
        } finally {
            FolderBookmarks.getInstance().removeFolder(new File(storage, "Music").getPath());
        }
        assertTrue(new File(storage, "Music/b.txt").exists() && new File(storage, "Download/b2.txt").exists());
        assertEquals(groupOf("b.txt"), groupOf("b2.txt"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Advances 500 ms so the progress dialog's log has been filled.
        advance(500);
        String log = ((EditText) progress.findViewById(R.id.debug_logs)).getText().toString();
        assertTrue(log, log.contains(new File(storage, "Download/b2.txt").getPath()));
        // "b2.txt" does not contain "b.txt", so this shows the bookmarked Music/b.txt is not
        // listed as a failure.
        assertFalse(log, log.contains("b.txt"));
    }

    @Test
    public void resultXmlRoundTripKeepsOddNamesChecksAndOptions() throws Exception {
        // The name holds &, < and double quotes, which XML has to escape.
        String odd = "Download/Tom & Jerry <1> \"best\".txt";
        write("DCIM/plain.txt", A);
        write(odd, A);
        write("Music/b.txt", B);
        write("Download/b2.txt", B);
        scanStorage();
        // Unchecks the whole group, then toggles the one file, so only that file is checked.
        results.setGroupCheckedAt(groupOf("plain.txt"), false);
        results.toggleChild(groupOf("plain.txt"), childOf("Tom & Jerry <1> \"best\".txt"));
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        results.writeXml(xml);

        ResultAdapter.ParsedResult read = results.readXml(new ByteArrayInputStream(xml.toByteArray()));
        // Two groups: the A-content pair and the B-content pair.
        assertEquals(2, read.groups.size());
        assertEquals(results.options.mode, read.options.mode);
        assertEquals(results.options.reversed, read.options.reversed);
        for (int g = 0; g < 2; g++) {
            FolderEntry group = read.groups.get(g);
            for (int c = 0; c < group.size(); c++) {
                SizedEntry entry = (SizedEntry) group.get(c);
                // Each parsed entry is matched to the scanned one by name, then compared on
                // folder, check state and size.
                SizedEntry scanned = results.getFileEntry(groupOf(entry.name), childOf(entry.name));
                assertNotNull(entry.parentPath + entry.name, scanned);
                assertEquals(scanned.parentPath, entry.parentPath);
                assertEquals(scanned.isChecked(), entry.isChecked());
                assertEquals(scanned.rawSize, entry.rawSize);
            }
        }
        // readXml returned a separate parsed result, and the page's own check states are unchanged
        // by it.
        assertTrue(checked("Tom & Jerry <1> \"best\".txt") && !checked("plain.txt"));

        new File(storage, odd).delete();
        AppConfig.ignoreInaccessible = true;
        // With the odd file gone and ignoreInaccessible set, the A group is dropped and only the B
        // group is read back.
        assertEquals(1, results.readXml(new ByteArrayInputStream(xml.toByteArray())).groups.size());
        // AppConfig is static and shared, so the flag is reset before the next read and for later
        // tests.
        AppConfig.ignoreInaccessible = false;
        read = results.readXml(new ByteArrayInputStream(xml.toByteArray()));
        assertEquals(2, read.groups.size());
    }

    @Test
    public void loadingABrokenResultFileKeepsTheResultsAndSaysSo() throws Exception {
        scan();
        // Writes a truncated XML document into the app's private result.xml.
        try (java.io.FileOutputStream out = activity.openFileOutput("result.xml", Context.MODE_PRIVATE)) {
            out.write("<result gm=\"2\"><g l=\"3\"><f p=".getBytes("UTF-8"));
        }
        runMenuItem(show(111), R.string.db);
        // R.string.co from the main menu opens a dialog whose hr button loads the file.
        runMenuItem(page.buildMainMenu(), R.string.co);
        press(ShadowDialog.getLatestDialog(), R.id.hr);
        waitFor(() -> overlayText(R.id.ky) != null);
        assertEquals(activity.getString(R.string.tu), overlayText(R.id.ky).getText().toString());
        // The three groups from the earlier scan are still there after the failed load.
        assertEquals(3, results.getGroupCount());
    }

    @Test
    public void infoCardShowsIsoAndASouthWestPosition() throws Exception {
        // Both copies of one GPS-tagged JPEG, so they form a group and p2.jpg has a row to tap.
        write("DCIM/p1.jpg", jpegWithGps());
        write("Pictures/p2.jpg", jpegWithGps());
        scanStorage();
        int flat = flatChild("p2.jpg");
        list.performItemClick(rowAt(flat), flat, 0);
        idle(200);
        waitFor(() -> overlayText(R.id.gb) != null);
        assertEquals("p2.jpg", overlayText(R.id.tt).getText().toString());
        assertEquals("ISO 100", overlayText(R.id.jb).getText().toString());
        // The southern latitude and the western longitude both come out negative.
        assertEquals("-48.5  -2.25", overlayText(R.id.gb).getText().toString());
    }
}
