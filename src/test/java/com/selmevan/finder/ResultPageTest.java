/*
 * Robolectric tests drive the duplicate-result page the way a user does and check both the
 * ResultAdapter state and the files on disk. The base class writes files whose equal contents form
 * three duplicate groups, runs the real scan, and keeps the page and its ExpandableListView. Its
 * helpers find a file's group and child by name, force a layout so rows have views, and turn group
 * or child indexes into flat list positions for clicks and long presses. Each test then goes
 * through menus, dialogs and row buttons. Every helper reads the shared ResultAdapter singleton,
 * and the helpers that touch `list` work only after `scanStorage` has set it.
 */
package com.selmevan.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.selmevan.finder.adapter.ProgressState;
import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.data.entry.MenuItem;
import com.selmevan.finder.exif.ExifReader;
import com.selmevan.finder.folder.menu.DialogView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Fills the result page by a real duplicate scan and reaches it as the user does. */
abstract class ResultPageBase extends AppTestBase {
    /**
     * The three contents are 17, 25 and 19 bytes long, so each group has its own file size and
     * size orderings are fixed: a-group < c-group < b-group, which sortGroupsBySizeFromTheMainMenu
     * relies on.
     */
    static final String A = "first group bytes", B = "second group, three files", C = "third group of two!";
    DialogView page;
    ExpandableListView list;
    /**
     * The singleton the page shows, so a change made here (toggleChild, setGroupCheckedAt) is the
     * same state the menus and buttons act on.
     */
    protected final ResultAdapter results = ResultAdapter.getInstance();

    /** Three duplicate groups: A (2 files), B (3 files), C (2 files). */
    void scan() throws IOException {
        files();
        scanStorage();
    }

    /**
     * Download gets one file of every group, so a check-by-folder choice on a Download file spans
     * all groups, as moreSelectionForAFileChecksItsFolderAndExtension asserts.
     */
    void files() throws IOException {
        write("DCIM/a.txt", A);
        write("Download/a2.txt", A);
        write("Music/b.txt", B);
        write("Download/b2.txt", B);
        write("Download/b33.txt", B);
        write("Documents/c.txt", C);
        write("Download/c2.txt", C);
    }

    @Override
    protected void scanStorage() {
        super.scanStorage();
        // `page` and `list` are assigned only here, so helpers such as rowAt and flatGroup must
        // run after a scan.
        page = activity.getFilePage();
        list = page.findViewById(R.id.btt);
        // The scan must leave the pager on page 1, the result page, before any test touches the
        // list.
        assertEquals(1, ((ViewPager) page.getParent()).getCurrentItem());
    }

    void advance(long millis) {
        // Moves the main looper's clock forward so posted delayed work runs, then idles for the
        // work it posts in turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle(100);
    }

    /**
     * Linear search by bare file name, first match wins, -1 when no group holds it; the waitFor
     * conditions use -1 to detect removal, which works because names are unique in these tests.
     */
    int groupOf(String name) {
        for (int g = 0; g < results.getGroupCount(); g++)
            for (int c = 0; c < results.getChildrenCount(g); c++)
                if (name.equals(results.getFileEntry(g, c).name)) return g;
        return -1;
    }

    int childOf(String name) {
        // The name is searched only inside the group groupOf found, so a child index is only
        // meaningful together with that group.
        int g = groupOf(name);
        for (int c = 0; c < results.getChildrenCount(g); c++)
            if (name.equals(results.getFileEntry(g, c).name)) return c;
        return -1;
    }

    boolean checked(String name) {
        // Two searches per call, cheap for these few files.
        return results.getFileEntry(groupOf(name), childOf(name)).isChecked();
    }

    View rowAt(int flat) {
        // The list creates row views only during layout, so a fixed 1080x4000 measure and layout
        // pass makes the needed rows exist before one is fetched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // getChildAt is indexed from the first visible row, so the flat position is shifted: if
        // rows start at 0 and flat is 3, child 3 is returned.
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    int flatGroup(int g) {
        // The flat position counts the expanded children above the group: with group 0 expanded to
        // 2 children, group 1 sits at flat 3.
        return list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
    }

    int flatChild(String name) {
        int g = groupOf(name);
        // A child of a collapsed group has no flat position, so its group is expanded first.
        list.expandGroup(g);
        return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, childOf(name)));
    }

    /** Long-presses a row, as the user opens the group menu (163) or the file menu (164). */
    Dialog longPress(int flat) {
        // Calls the listener directly with a real laid-out row view and id 0, then returns the
        // dialog that the press opened.
        list.getOnItemLongClickListener().onItemLongClick(list, rowAt(flat), flat, 0);
        return dialog();
    }

    void filterMenu(int key) {
        // Runs every item-menu entry whose key matches; the tests show key 1 keeps only the jpeg
        // group and -1 brings back all groups.
        for (MenuItem item : page.buildItemMenu()) if (item.key == key) item.execute();
        idle(200);
    }

    ArrayList<String> names(int g) {
        ArrayList<String> names = new ArrayList<>();
        // Children in adapter order, which the sort tests compare with expected lists.
        for (int c = 0; c < results.getChildrenCount(g); c++) names.add(results.getFileEntry(g, c).name);
        return names;
    }

    /** Gives each file its own age: the later a file is written here, the newer it is. */
    void age(String... paths) {
        long time = 1500000000000L;
        // `time` is raised before each use, so the first path gets base+60 s, the second base+120
        // s and so on; paths not listed keep the time they were written.
        for (String path : paths) new File(storage, path).setLastModified(time += 60000L);
    }

    /** A 1x1 JPEG whose EXIF holds ISO 100 and a GPS block at 48deg 30' S, 2deg 15' W. */
    static byte[] jpegWithGps() {
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        // Each int below stands for one 16-bit big-endian unit and is split into two bytes by the
        // loop.
        int[] words = {0x4d4d, 0x002a, 0, 8, 2, 0x8769, 4, 0, 1, 0, 38, 0x8825, 4, 0, 1, 0, 56, 0, 0, // IFD0
                1, 0x8827, 3, 0, 1, 100, 0, 0, 0, // Exif IFD: ISO
                4, 1, 2, 0, 2, 0x5300, 0, 2, 5, 0, 3, 0, 110, 3, 2, 0, 2, 0x5700, 0, 4, 5, 0, 3, 0, 134, 0, 0,
                0, 48, 0, 1, 0, 30, 0, 1, 0, 0, 0, 1, 0, 2, 0, 1, 0, 15, 0, 1, 0, 0, 0, 1};
        // High byte first, then low byte; write(int) keeps only the low 8 bits of each.
        for (int w : words) { tiff.write(w >> 8); tiff.write(w); }
        byte[] t = tiff.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xff); out.write(0xd8); out.write(0xff); out.write(0xe1);
        // The APP1 length counts its own 2 bytes plus the 6-byte Exif header plus the TIFF block:
        // for a 100-byte block it is 108.
        out.write((t.length + 8) >> 8); out.write(t.length + 8);
        out.write("Exif\0\0".getBytes(StandardCharsets.US_ASCII), 0, 6);
        out.write(t, 0, t.length);
        byte[] sof = {(byte) 0xff, (byte) 0xc0, 0, 17, 8, 0, 1, 0, 1, 3, 1, 0x11, 0, 2, 0x11, 0, 3, 0x11, 0,
                (byte) 0xff, (byte) 0xda, 0, 8, 1, 1, 0, 0, 0x3f, 0, 0, (byte) 0xff, (byte) 0xd9};
        // The fixed bytes after the Exif block complete the 1x1 image.
        out.write(sof, 0, sof.length);
        return out.toByteArray();
    }
}

/**
 * The result page (page 1), filled by a real duplicate scan (code 200) of files the test makes:
 * each job reached through the page's own menus, dialogs and rows.
 */
public class ResultPageTest extends ResultPageBase {

    @Test
    public void browseExpandAndCheckFilesAndGroups() throws Exception {
        // Seven files make three groups: a (2), b (3), c (2).
        scan();
        assertEquals(3, results.getGroupCount());
        int g = groupOf("b.txt");
        assertEquals(3, results.getChildrenCount(g));

        int flat = flatGroup(g);
        list.performItemClick(rowAt(flat), flat, g);
        assertTrue(list.isGroupExpanded(g));

        // the scan's auto-check rule left one file of each group unchecked
        assertEquals(2, results.getCheckedCount(g));
        // Flat positions change once a group is expanded, so each row is looked up again right
        // before use.
        View row = rowAt(flatChild("b2.txt"));
        boolean before = checked("b2.txt");
        // Two clicks on a file's button must restore its original state, whatever that state was.
        row.findViewById(R.id.mp).performClick();
        assertEquals(!before, checked("b2.txt"));
        row.findViewById(R.id.mp).performClick();
        assertEquals(before, checked("b2.txt"));

        // The first click on the group's button checks all three files, the second unchecks all,
        // and other groups keep their state (group a stays at 1).
        rowAt(flatGroup(g)).findViewById(R.id.mp).performClick();
        assertEquals(3, results.getCheckedCount(g));
        rowAt(flatGroup(g)).findViewById(R.id.mp).performClick();
        assertEquals(0, results.getCheckedCount(g));
        assertEquals(1, results.getCheckedCount(groupOf("a.txt")));
        runMenuItem(show(111), R.string.db);
        // With nothing checked, the qtt button must be disabled.
        assertFalse(page.findViewById(R.id.qtt).isEnabled());

        flat = flatGroup(g);
        list.performItemClick(rowAt(flat), flat, g);
        assertFalse(list.isGroupExpanded(g));
    }

    @Test
    public void selectMenuChecksUnchecksInvertsAndFillsTheRange() throws Exception {
        scan();
        // bb brings the count to 7, every file; db brings it to 0.
        runMenuItem(show(111), R.string.bb);
        assertEquals(7, results.checkedFiles);
        runMenuItem(show(111), R.string.db);
        assertEquals(0, results.checkedFiles);

        results.toggleChild(groupOf("b.txt"), childOf("b.txt"));
        // With only b.txt checked, gb must flip every file: b.txt off and the other six on.
        runMenuItem(show(111), R.string.gb);
        assertFalse(checked("b.txt"));
        assertTrue(checked("b2.txt") && checked("a.txt") && checked("c2.txt"));

        runMenuItem(show(111), R.string.db);
        results.setGroupCheckedAt(0, true);
        results.setGroupCheckedAt(2, true);
        // With the first and last groups checked, rb must end at 7 files, so the middle group is
        // checked as well.
        runMenuItem(show(111), R.string.rb);
        assertEquals(7, results.checkedFiles);
    }

    @Test
    public void moreSelectionForAFileChecksItsFolderAndExtension() throws Exception {
        // d.bin has the third group's bytes, so group c holds three files here, two of them .txt.
        write("Download/d.bin", C);
        scan();
        runMenuItem(show(111), R.string.db);
        runMenuItem(longPress(flatChild("b2.txt")), R.string.vd);
        Dialog more = ShadowDialog.getLatestDialog();
        ((CheckBox) more.findViewById(R.id.zkt)).setChecked(true);
        runMenuItem(more, R.string.ug);
        // Exactly the five files in Download are checked, d.bin included, across all groups.
        assertTrue(checked("a2.txt") && checked("b2.txt") && checked("b33.txt") && checked("c2.txt") && checked("d.bin"));
        assertEquals(5, results.checkedFiles);

        runMenuItem(show(111), R.string.db);
        runMenuItem(longPress(flatChild("c.txt")), R.string.vd);
        runMenuItem(ShadowDialog.getLatestDialog(), R.string.xg);
        // c.txt and c2.txt checked while d.bin stays off: the choice follows the .txt extension.
        assertTrue(checked("c.txt") && checked("c2.txt") && !checked("d.bin"));
        assertEquals(2, results.checkedFiles);

        Dialog keyword = show(281);
        ((EditText) keyword.findViewById(R.id.keyword_pattern)).setText("2");
        press(keyword, R.id.er);
        // The keyword filter "2" must be active before the selection; afterwards only the three
        // files whose names contain "2" are checked.
        waitFor(() -> results.activeFilter != null);
        runMenuItem(show(111), R.string.db);
        runMenuItem(longPress(flatChild("b.txt")), R.string.vd);
        more = ShadowDialog.getLatestDialog();
        ((CheckBox) more.findViewById(R.id.zkt)).setChecked(true);
        runMenuItem(more, R.string.lg);
        assertTrue(checked("a2.txt") && checked("b2.txt") && checked("c2.txt"));
        assertEquals(3, results.checkedFiles);
    }

    @Test
    public void deleteFromDiskOneFileAGroupItsCheckedAndAllChecked() throws Exception {
        scan();
        runMenuItem(show(111), R.string.db);

        runMenuItem(longPress(flatChild("b.txt")), R.string.jm);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // For one file the confirm dialog shows its name.
        assertEquals("b.txt", ((TextView) confirm.findViewById(R.id.ve)).getText().toString());
        press(confirm, R.id.er);
        // Deletion finishes later, so the test waits until the adapter drops the file.
        waitFor(() -> groupOf("b.txt") < 0);
        assertFalse(new File(storage, "Music/b.txt").exists());
        assertEquals(2, results.getChildrenCount(groupOf("b2.txt")));

        runMenuItem(longPress(flatGroup(groupOf("c.txt"))), R.string.jm);
        confirm = ShadowDialog.getLatestDialog();
        // For a group the confirm dialog shows the file count instead of a name.
        assertEquals("2", ((TextView) confirm.findViewById(R.id.ve)).getText().toString());
        press(confirm, R.id.er);
        waitFor(() -> groupOf("c.txt") < 0);
        assertFalse(new File(storage, "Documents/c.txt").exists() || new File(storage, "Download/c2.txt").exists());
        assertEquals(2, results.getGroupCount());

        results.toggleChild(groupOf("b2.txt"), childOf("b2.txt"));
        runMenuItem(longPress(flatGroup(groupOf("b2.txt"))), R.string.um);
        press(ShadowDialog.getLatestDialog(), R.id.er);
        // Deleting the checked b2.txt leaves b33.txt alone in its group, and the whole group
        // leaves the list although that file stays on disk.
        waitFor(() -> groupOf("b33.txt") < 0);
        assertFalse(new File(storage, "Download/b2.txt").exists());
        assertTrue(new File(storage, "Download/b33.txt").exists());

        results.toggleChild(groupOf("a2.txt"), childOf("a2.txt"));
        // The action buttons are refreshed so qtt follows the newly checked file.
        page.refreshActionButtons(true);
        page.findViewById(R.id.qtt).performClick();
        idle(100);
        confirm = ShadowDialog.getLatestDialog();
        assertEquals("1", ((TextView) confirm.findViewById(R.id.ve)).getText().toString());
        press(confirm, R.id.er);
        waitFor(() -> !new File(storage, "Download/a2.txt").exists());
        waitFor(() -> results.isEmpty());
        // a.txt was not checked and survives; with its twin gone no group is left.
        assertTrue(new File(storage, "DCIM/a.txt").exists());
    }

    @Test
    public void progressDialogShowsZeroPercentBeforeTheTaskHasATotal() throws Exception {
        scan();
        // After reset the progress state has no total, and the dialog must still show 0.00 %
        // instead of failing on a missing total.
        ProgressState.getInstance().reset();
        Dialog progress = show(21);
        advance(200);
        assertEquals("0.00 %", ((TextView) progress.findViewById(R.id.percent)).getText().toString());
    }

    @Test
    public void removeFromListOneFileAGroupItsCheckedAndAllCheckedKeepsTheFiles() throws Exception {
        scan();
        runMenuItem(show(111), R.string.db);

        runMenuItem(longPress(flatChild("b.txt")), R.string.im);
        press(ShadowDialog.getLatestDialog(), R.id.er);
        // Removal of a single file is asserted with no wait, so it takes effect at once.
        assertEquals(-1, groupOf("b.txt"));
        assertEquals(2, results.getChildrenCount(groupOf("b2.txt")));

        runMenuItem(longPress(flatGroup(groupOf("c.txt"))), R.string.im);
        press(ShadowDialog.getLatestDialog(), R.id.er);
        // Removing a whole group is checked only after the clock moves on.
        advance(1000);
        assertEquals(-1, groupOf("c.txt"));

        results.toggleChild(groupOf("b2.txt"), childOf("b2.txt"));
        runMenuItem(longPress(flatGroup(groupOf("b2.txt"))), R.string.xm);
        press(ShadowDialog.getLatestDialog(), R.id.er);
        assertEquals(-1, groupOf("b33.txt"));

        results.toggleChild(groupOf("a2.txt"), childOf("a2.txt"));
        page.refreshActionButtons(true);
        page.findViewById(R.id.ctt).performClick();
        idle(100);
        press(ShadowDialog.getLatestDialog(), R.id.er);
        assertTrue(results.isEmpty());
        // Every file written by files() must still exist, since removal touches only the list.
        for (String path : new String[] {"DCIM/a.txt", "Download/a2.txt", "Music/b.txt", "Download/b2.txt",
                "Download/b33.txt", "Documents/c.txt", "Download/c2.txt"})
            assertTrue(path, new File(storage, path).exists());
    }

    @Test
    public void renameAFileFromItsMenu() throws Exception {
        scan();
        runMenuItem(longPress(flatChild("b2.txt")), R.string.gm);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.edit_message);
        assertEquals("b2.txt", name.getText().toString());
        // A space and an ampersand in the new name must reach the file system unchanged.
        name.setText("renamed & kept.txt");
        press(rename, R.id.er);
        waitFor(() -> new File(storage, "Download/renamed & kept.txt").exists());
        assertFalse(new File(storage, "Download/b2.txt").exists());
        // The renamed file keeps its place in b.txt's group.
        waitFor(() -> groupOf("renamed & kept.txt") == groupOf("b.txt"));
    }

    @Test
    public void stripGpsFromTheCheckedThenFromTheWholeGroup() throws Exception {
        write("DCIM/p1.jpg", jpegWithGps());
        write("DCIM/p2.jpg", jpegWithGps());
        write("Pictures/p3.jpg", jpegWithGps());
        // Three identical JPEGs form a single group, index 0.
        scanStorage();
        runMenuItem(show(111), R.string.db);
        results.toggleChild(0, childOf("p2.jpg"));
        longPress(flatGroup(0)).cancel();

        press(show(262), R.id.hr);
        // Only the checked p2.jpg loses its coordinates; p1.jpg keeps its original values.
        waitFor(() -> "0/1,0/1,0/1".equals(new ExifReader(new File(storage, "DCIM/p2.jpg"), false).getString(2)));
        assertEquals("48/1,30/1,0/1", new ExifReader(new File(storage, "DCIM/p1.jpg"), false).getString(2));

        press(show(261), R.id.hr);
        // After the whole-group action p1 and p3 are zeroed too, the value at index 1 keeps "S",
        // and all three files stay in the group.
        waitFor(() -> "0/1,0/1,0/1".equals(new ExifReader(new File(storage, "Pictures/p3.jpg"), false).getString(4)));
        assertEquals("0/1,0/1,0/1", new ExifReader(new File(storage, "DCIM/p1.jpg"), false).getString(2));
        assertEquals("S", new ExifReader(new File(storage, "DCIM/p1.jpg"), false).getString(1));
        assertEquals(3, results.getChildrenCount(0));
    }

    @Test
    public void sortFilesInAllGroupsThenInOneGroup() throws Exception {
        files();
        // b2.txt becomes the oldest and b33.txt the newest of the b group.
        age("Download/b2.txt", "Music/b.txt", "Download/b33.txt");
        scanStorage();
        Dialog sort = longPress(flatGroup(groupOf("b.txt")));
        runMenuItem(sort, R.string.am);
        sort = ShadowDialog.getLatestDialog();
        // The checkbox starts checked, and the c group is reordered along with b.
        assertTrue(((CheckBox) sort.findViewById(R.id.zkt)).isChecked());
        press(sort, R.id.lj);
        // The expected lists run by file name, descending.
        waitFor(() -> names(groupOf("b.txt")).equals(Arrays.asList("b33.txt", "b2.txt", "b.txt")));
        assertEquals(Arrays.asList("c2.txt", "c.txt"), names(groupOf("c.txt")));

        press(show(169), R.id.sj);
        waitFor(() -> names(groupOf("c.txt")).equals(Arrays.asList("c.txt", "c2.txt")));

        sort = longPress(flatGroup(groupOf("b.txt")));
        runMenuItem(sort, R.string.am);
        sort = ShadowDialog.getLatestDialog();
        ((CheckBox) sort.findViewById(R.id.zkt)).setChecked(false);
        press(sort, R.id.dj);
        // With the checkbox cleared only the b group changes; this list runs oldest to newest by
        // the times set in age().
        waitFor(() -> names(groupOf("b.txt")).equals(Arrays.asList("b2.txt", "b.txt", "b33.txt")));
        sort = show(169);
        ((CheckBox) sort.findViewById(R.id.zkt)).setChecked(false);
        press(sort, R.id.tv);
        // This list runs newest to oldest, and the c group keeps the order it had.
        waitFor(() -> names(groupOf("b.txt")).equals(Arrays.asList("b33.txt", "b.txt", "b2.txt")));
        assertEquals(Arrays.asList("c.txt", "c2.txt"), names(groupOf("c.txt")));
    }

    @Test
    public void sortGroupsBySizeFromTheMainMenu() throws Exception {
        scan();
        runMenuItem(page.buildMainMenu(), R.string.am);
        press(ShadowDialog.getLatestDialog(), R.id.wa);
        waitFor(() -> groupOf("b.txt") == 2);
        assertEquals(0, groupOf("a.txt"));
        runMenuItem(page.buildMainMenu(), R.string.am);
        press(ShadowDialog.getLatestDialog(), R.id.aa);
        waitFor(() -> groupOf("b.txt") == 0);
        assertEquals(1, groupOf("c.txt"));
    }

    @Test
    public void filterByTypeKeywordAndCountsThenShowAll() throws Exception {
        write("DCIM/p.jpg", jpegWithGps());
        write("Download/p2.jpg", jpegWithGps());
        scan();
        // The two identical JPEGs add a fourth group.
        filterMenu(1);
        waitFor(() -> results.getGroupCount() == 1);
        assertEquals(0, groupOf("p.jpg"));

        filterMenu(-1);
        waitFor(() -> results.getGroupCount() == 4);

        // Item 5 of the item menu opens the keyword dialog, item 6 the counts dialog.
        page.buildItemMenu().get(5).execute();
        idle(100);
        Dialog keyword = ShadowDialog.getLatestDialog();
        ((EditText) keyword.findViewById(R.id.keyword_pattern)).setText("b33");
        press(keyword, R.id.er);
        waitFor(() -> results.getGroupCount() == 1);
        assertEquals(0, groupOf("b.txt"));

        filterMenu(-1);
        waitFor(() -> results.getGroupCount() == 4);
        runMenuItem(show(111), R.string.db);
        // Only group c is checked before the counts filter, and it is the one left.
        results.setGroupCheckedAt(groupOf("c.txt"), true);
        page.buildItemMenu().get(6).execute();
        idle(100);
        Dialog counts = ShadowDialog.getLatestDialog();
        ((CheckBox) counts.findViewById(R.id.option_search_in_name)).setChecked(true);
        press(counts, R.id.er);
        waitFor(() -> results.getGroupCount() == 1);
        assertEquals(0, groupOf("c2.txt"));

        filterMenu(-1);
        waitFor(() -> results.getGroupCount() == 4);
    }

    @Test
    public void countsDialogWithOnlyABlankRangeCheckedStartsNoFilter() throws Exception {
        scan();
        page.buildItemMenu().get(6).execute();
        idle(100);
        Dialog counts = ShadowDialog.getLatestDialog();
        ((CheckBox) counts.findViewById(R.id.option_search_in_name)).setChecked(false);
        ((CheckBox) counts.findViewById(R.id.option_search_in_content)).setChecked(false);
        ((CheckBox) counts.findViewById(R.id.option_size_range)).setChecked(true);
        press(counts, R.id.er);
        // No filter task starts: it would open its busy dialog (32) over this one.
        assertSame(counts, ShadowDialog.getLatestDialog());
        // The list keeps all three groups.
        assertEquals(3, results.getGroupCount());
    }

    @Test
    public void saveResultsAndLoadThemBackAfterAsking() throws Exception {
        scan();
        runMenuItem(show(111), R.string.db);
        results.toggleChild(groupOf("b33.txt"), childOf("b33.txt"));
        runMenuItem(page.buildMainMenu(), R.string.ho);
        // getFileStreamPath points into the app's private files folder, not the scanned storage.
        File saved = activity.getFileStreamPath("result.xml");
        waitFor(() -> saved.exists() && saved.length() > 0);

        runMenuItem(show(111), R.string.bb);
        // Checking everything and dropping group c changes the state after the save, so the load
        // can be told apart from it.
        runMenuItem(longPress(flatGroup(groupOf("c.txt"))), R.string.im);
        press(ShadowDialog.getLatestDialog(), R.id.er);
        assertEquals(2, results.getGroupCount());

        runMenuItem(page.buildMainMenu(), R.string.co);
        press(ShadowDialog.getLatestDialog(), R.id.hr);
        waitFor(() -> results.getGroupCount() == 3);
        // The load replaces both list and checks: one checked file, and group c's b-sibling counts
        // are back to three.
        assertEquals(1, results.checkedFiles);
        assertTrue(checked("b33.txt") && !checked("b.txt"));
        assertEquals(3, results.getChildrenCount(groupOf("b.txt")));
    }

    @Test
    public void writeTheReportFromTheMainMenu() throws Exception {
        scan();
        runMenuItem(page.buildMainMenu(), R.string.r);
        File report = new File(storage, "duplicates.txt");
        waitFor(() -> report.length() > 0);
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        // "[X]" marks b2.txt, which the scan auto-checked, and "[ ]" marks a.txt, which it left
        // unchecked.
        assertTrue(text, text.contains("#[X] " + storage + "/Download/b2.txt"));
        assertTrue(text, text.contains("#[ ] " + storage + "/DCIM/a.txt"));
        assertTrue(text, text.contains("Group=3/3"));
    }

    @Test
    public void expandAndCollapseAllFromTheMainMenu() throws Exception {
        scan();
        runMenuItem(page.buildMainMenu(), R.string.xo);
        for (int g = 0; g < 3; g++) assertTrue(list.isGroupExpanded(g));
        runMenuItem(page.buildMainMenu(), R.string.lo);
        for (int g = 0; g < 3; g++) assertFalse(list.isGroupExpanded(g));
    }

    @Test
    public void settingsAndExitFromTheMainMenuAndBackToTheFolderPage() throws Exception {
        scan();
        runMenuItem(page.buildMainMenu(), R.string.wb);
        // The menu item starts SettingActivity through an intent that Robolectric records.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());

        page.findViewById(R.id.wy).performClick();
        idle(300);
        // The wy button moves the pager back to page 0.
        assertEquals(0, ((ViewPager) page.getParent()).getCurrentItem());

        runMenuItem(page.buildMainMenu(), R.string.ob);
        assertTrue(activity.isFinishing());
    }
}
