/*
 * Runs each scan mode end to end under Robolectric, with native graphics so Bitmap encoding and
 * decoding produce real image bytes. Each test writes a small tree, starts the app, and picks a
 * mode from the scan menu or the folder item menu. Where a settings dialog appears, the test
 * presses its er button, and then runStartedService runs the service the app started. Results are
 * read back from the ResultAdapter singleton through groups() and checked(), as sorted name lists.
 * A second scan within one test goes through confirmRescan first, because results are already
 * shown.
 */
package com.selmevan.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.selmevan.finder.adapter.FolderAdapter;
import com.selmevan.finder.adapter.IndexedItem;
import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.data.file.FileEntry;
import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.data.file.MatchEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Each scan mode, started from the folder page as the user does (scan row, scan menu 110, the
 * settings dialogs 131-135, the folder item menu), run by the app's own service, on a small tree.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanModesTest extends AppTestBase {

    @Test
    public void duplicatesFromTheScanRowKeepTheOldestUnchecked() throws Exception {
        // The fixed times (1_000_000_000_000 and 1_500_000_000_000 ms) make one.txt the older
        // file, so it stays unchecked.
        write("A/one.txt", "same content").setLastModified(1_000_000_000_000L);
        write("B/copy-of-one.txt", "same content").setLastModified(1_500_000_000_000L);
        // "same length!" has the same 12 bytes of length as "same content" but different bytes,
        // and it stays out of the group.
        write("B/other.txt", "same length!");
        startApp();
        activity.findViewById(R.id.pkt).performClick();
        runStartedService();
        assertEquals("[[copy-of-one.txt, one.txt]]", groups());
        assertEquals("[copy-of-one.txt]", checked());
    }

    @Test
    public void duplicatesOfOneCategory() throws Exception {
        // The text pair has equal content too, yet only the image pair is listed in this mode.
        byte[] jpeg = image(40, 40, Bitmap.CompressFormat.JPEG, 0);
        write("A/a.jpg", jpeg);
        write("B/b.jpg", jpeg);
        write("A/a.txt", "same text");
        write("B/b.txt", "same text");
        startApp();
        menu(R.id.tz); // 201 images
        runStartedService();
        assertEquals("[[a.jpg, b.jpg]]", groups());
    }

    @Test
    public void similarImagesWithTheGridSizeDialog() throws Exception {
        write("P/a.png", image(128, 128, Bitmap.CompressFormat.PNG, 0));
        // b is a's gradient brightened by 6, and c is a checkerboard. Only a and b end up grouped.
        write("P/b.png", image(128, 128, Bitmap.CompressFormat.PNG, 6));
        write("P/c.png", image(128, 128, Bitmap.CompressFormat.PNG, -1));
        startApp();
        menu(R.id.cz); // 2510 -> dialog 131
        Dialog dialog = dialog();
        ((SeekBar) dialog.findViewById(R.id.mh)).setProgress(0); // smallest picture size
        press(dialog, R.id.er);
        runStartedService();
        assertEquals(251, AppConfig.searchType);
        assertEquals("[[a.png, b.png]]", groups());
    }

    @Test
    public void sameNames() throws Exception {
        // The names are equal when case is ignored, and the two files differ in size.
        write("A/Report.doc", "1");
        write("B/report.DOC", "22");
        write("B/other.doc", "3");
        startApp();
        menu(R.id.ez); // 256
        runStartedService();
        assertEquals("[[Report.doc, report.DOC]]", groups());
    }

    @Test
    public void imageContentUnderAnotherExtension() throws Exception {
        byte[] png = image(40, 40, Bitmap.CompressFormat.PNG, 0);
        write("A/picture.dat", png);
        // The PNG under its own extension is not listed, and the .dat text file is not read as a
        // picture.
        write("A/picture.png", png);
        write("A/notes.dat", "not a picture, but long enough to be read as one.........................");
        startApp();
        menu(R.id.az); // 301
        runStartedService();
        assertEquals("[[picture.dat]]", groups());
    }

    @Test
    public void audioAndVideoContentUnderAnotherExtension() throws Exception {
        // Both media files are mostly zeros behind a short header. Their MIME types come from the
        // shadow retriever's metadata.
        File song = write("A/song.bin", header("ID3", 300));
        write("A/song.mp3", header("ID3", 300));
        File clip = write("V/clip.bin", header("\0\0\0\u0018ftypmp42", 9000));
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mpeg");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        startApp();
        menu(R.id.vz); // 302
        runStartedService();
        assertEquals("[[song.bin]]", groups());
        menu(R.id.xz); // 303
        confirmRescan();
        runStartedService();
        assertEquals("[[clip.bin]]", groups());
    }

    @Test
    public void apksByPackageAndApksUnderAnotherExtension() throws Exception {
        byte[] old = apk("com.example.demo", 1);
        write("Apps/demo-1.apk", old);
        write("Apps/demo-2.apk", apk("com.example.demo", 2));
        write("Apps/other.apk", apk("com.example.other", 1));
        // renamed.zip holds the same bytes as demo-1.apk under another extension.
        write("Apps/renamed.zip", old);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.demo";
        installed.versionCode = 2;
        // Registers com.example.demo at version code 2 as installed with the shadow package
        // manager.
        shadowOf(app.getPackageManager()).installPackage(installed);
        startApp();
        menu(R.id.qz); // 255
        runStartedService();
        assertEquals("[[demo-1.apk, demo-2.apk, renamed.zip]]", groups());
        // demo-2.apk, whose version code matches the installed one, stays unchecked, while
        // demo-1.apk and renamed.zip are checked.
        assertEquals("[demo-1.apk, renamed.zip]", checked());
        for (FileEntry entry : ResultAdapter.getInstance().getVisibleGroups().get(0)) {
            // Only demo-2.apk is highlighted.
            assertEquals(entry.name, entry.name.equals("demo-2.apk"), ((MatchEntry) entry).highlighted);
        }
        menu(R.id.fz); // 305
        confirmRescan();
        runStartedService();
        // The 305 mode lists only the package that sits under another extension.
        assertEquals("[[renamed.zip]]", groups());
    }

    @Test
    public void searchByRegexAndByFullPath() throws Exception {
        write("DCIM/Camera/IMG_001.jpg", "1");
        write("DCIM/Camera/IMG_x.jpg", "2");
        write("Download/IMG_002.jpg", "3");
        write("Download/notes.txt", "4");
        startApp();
        menu(R.id.yu); // 3510 -> dialog 132
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.dh)).setText("^img_\\d+\\.JPG$");
        ((CheckBox) dialog.findViewById(R.id.zl)).setChecked(true); // regular expression
        press(dialog, R.id.er);
        runStartedService();
        assertEquals("[[IMG_001.jpg], [IMG_002.jpg]]", groups());

        menu(R.id.yu);
        dialog = dialog();
        ((EditText) dialog.findViewById(R.id.dh)).setText("camera/img");
        ((CheckBox) dialog.findViewById(R.id.yl)).setChecked(true); // match the full path
        ((CheckBox) dialog.findViewById(R.id.zl)).setChecked(false);
        press(dialog, R.id.er);
        runStartedService();
        assertEquals("[[IMG_001.jpg, IMG_x.jpg]]", groups());
    }

    @Test
    public void emptyFoldersAreDeleted() throws Exception {
        new File(storage, "Empty").mkdirs();
        // Outer holds only the empty Inner, so both go. Full keeps keep.txt but loses Hollow.
        new File(storage, "Outer/Inner").mkdirs();
        write("Full/keep.txt", "x");
        new File(storage, "Full/Hollow").mkdirs();
        startApp();
        menu(R.id.ru); // 352, through the root document access check
        runStartedService();
        assertFalse(new File(storage, "Empty").exists());
        assertFalse(new File(storage, "Outer").exists());
        assertFalse(new File(storage, "Full/Hollow").exists());
        assertTrue(new File(storage, "Full/keep.txt").exists());
    }

    @Test
    public void numberedSeries() throws Exception {
        // ep1, ep2 and ep10 share a stem with a number. single7.txt has no partner and plain.txt
        // has no number.
        write("S/ep1.mp4", "1");
        write("S/ep2.mp4", "2");
        write("S/ep10.mp4", "3");
        write("S/single7.txt", "4");
        write("S/plain.txt", "5");
        startApp();
        menu(R.id.nu); // 353
        runStartedService();
        // String sorting puts ep10 before ep2.
        assertEquals("[[ep1.mp4, ep10.mp4, ep2.mp4]]", groups());
    }

    @Test
    public void randomLookingNames() throws Exception {
        write("R/a1b2c3.jpg", "1");
        write("R/x9k2m7.png", "2");
        write("R/holiday2020.jpg", "3");
        write("R/IMG_1234.jpg", "4");
        startApp();
        menu(R.id.uu); // 354
        runStartedService();
        assertEquals("[[a1b2c3.jpg, x9k2m7.png]]", groups());
    }

    @Test
    public void audioByDurationAndTags() throws Exception {
        File song = write("M/song.mp3", header("ID3", 300));
        File jingle = write("M/jingle.mp3", header("ID3", 300));
        // Both files carry the artist "The Band", which the dialog's "Band" matches. The 4000 ms
        // jingle is left out while the 120000 ms song stays.
        tags(song, "audio/mpeg", "120000");
        tags(jingle, "audio/mpeg", "4000");
        startApp();
        menu(R.id.su); // 3550 -> dialog 133
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.mo)).setText("Band"); // artist
        press(dialog, R.id.er);
        runStartedService();
        assertEquals("[[song.mp3]]", groups());
    }

    @Test
    public void videoByDurationAndSize() throws Exception {
        // Both clips last 60000 ms, and only the frame size, 640x480 against 64x48, sets them
        // apart under dialog 134's settings.
        File movie = write("V/movie.mp4", header("\0\0\0\u0018ftypmp42", 9000));
        File tiny = write("V/tiny.mp4", header("\0\0\0\u0018ftypmp42", 9000));
        ShadowMediaMetadataRetriever.addMetadata(movie.getPath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(movie.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        ShadowMediaMetadataRetriever.addMetadata(movie.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(movie.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        ShadowMediaMetadataRetriever.addMetadata(tiny.getPath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(tiny.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        ShadowMediaMetadataRetriever.addMetadata(tiny.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(tiny.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        startApp();
        menu(R.id.lu); // 3560 -> dialog 134
        press(dialog(), R.id.er);
        runStartedService();
        assertEquals("[[movie.mp4]]", groups());
    }

    @Test
    public void imagesWithExifAndDamagedImages() throws Exception {
        byte[] jpeg = image(300, 300, Bitmap.CompressFormat.JPEG, 0);
        // Same 300x300 JPEG three times: one given a Make tag, one plain, and one cut to half its
        // bytes.
        File tagged = write("E/tagged.jpg", jpeg);
        ExifInterface exif = new ExifInterface(tagged.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Finder");
        exif.saveAttributes();
        write("E/plain.jpg", jpeg);
        write("E/cut.jpg", Arrays.copyOf(jpeg, jpeg.length / 2));
        startApp();
        menu(R.id.cu); // 357
        runStartedService();
        assertEquals("[[tagged.jpg]]", groups());
        menu(R.id.qu); // 358
        confirmRescan();
        runStartedService();
        assertEquals("[[cut.jpg]]", groups());
    }

    @Test
    public void imagesBySizeAndFormat() throws Exception {
        // An 800 px and a 100 px PNG. Dialog 134's settings as confirmed keep only the large one.
        write("I/big.png", image(800, 800, Bitmap.CompressFormat.PNG, 0));
        write("I/small.png", image(100, 100, Bitmap.CompressFormat.PNG, 0));
        startApp();
        menu(R.id.eu); // 3590 -> dialog 135
        press(dialog(), R.id.er);
        runStartedService();
        assertEquals("[[big.png]]", groups());
    }

    @Test
    public void allFilesOfOneFolder() throws Exception {
        write("Docs/a.txt", "a");
        write("Docs/Sub/b.txt", "b");
        write("Other/c.txt", "c");
        startApp();
        pickFolder("Docs");
        runMenuItem(activity.getFolderPage().buildFileMenu(), R.string.sb); // 501
        runStartedService();
        // Sub's b.txt gets its own group, one group per folder, and Other is not scanned.
        assertEquals("[[a.txt], [b.txt]]", groups());
    }

    @Test
    public void allFilesOfTheFlaggedAndOfTheLockedFolders() throws Exception {
        write("Docs/a.txt", "a");
        write("Music/m.mp3", "m");
        write("Other/c.txt", "c");
        startApp();
        pickFolder("Docs");
        runMenuItem(activity.getFolderPage().buildFileMenu(), R.string.kb); // flag Docs
        // Dialog 127 confirms the scan of the flagged folders, and the second part uses dialog 128
        // for the locked ones.
        press(show(127), R.id.er); // 511
        runStartedService();
        assertEquals("[[a.txt]]", groups());

        pickFolder("Music");
        runMenuItem(activity.getFolderPage().buildFileMenu(), R.string.hb); // lock Music
        press(show(128), R.id.er); // 512
        runStartedService();
        assertEquals("[[m.mp3]]", groups());
    }

    @Test
    public void checksumReportAndFileTree() throws Exception {
        write("Docs/a.txt", "abc");
        write("Docs/Sub/b.txt", "b");
        startApp();
        pickFolder("Docs");
        runMenuItem(activity.getFolderPage().buildFileMenu(), R.string.tb); // 122 -> 502
        press(dialog(), R.id.er);
        runStartedService();
        String report = read(new File(app.getExternalCacheDir(), "checksum.txt"));
        // A9993E36...D89D is the standard SHA-1 of "abc". The report uses \r\n line ends.
        assertTrue(report, report.contains("a.txt\r\nSHA1     : A9993E364706816ABA3E25717850C26C9CD0D89D"));
        // Sub's b.txt is not in the checksum report, while the file tree lists it.
        assertFalse(report, report.contains("b.txt"));

        pickFolder("Docs");
        runMenuItem(activity.getFolderPage().buildFileMenu(), R.string.jb); // 123 -> 503
        press(dialog(), R.id.er);
        runStartedService();
        String tree = read(new File(app.getExternalCacheDir(), "filetree.txt"));
        assertTrue(tree, tree.contains("a.txt") && tree.contains("Sub") && tree.contains("b.txt"));
    }

    // ---- the user's moves ----

    /** Opens the scan menu (dialog 110) and taps one of its rows. */
    private void menu(int rowId) {
        press(show(110), rowId);
    }

    /** Answers the "replace the results?" question (dialog 267) when earlier results are shown. */
    private void confirmRescan() {
        // Lets pending UI work settle, then calls restartScanning(true) directly in place of
        // answering the dialog.
        idle(200);
        activity.restartScanning(true);
    }

    /** Points the folder page at one folder of the storage, as tapping its item button does. */
    private void pickFolder(String name) {
        FolderAdapter adapter = FolderAdapter.getInstance();
        // Searches only group 0, the storage's top level, and sets clickPosition as a tap would.
        // It fails the test if no entry has that name.
        for (int c = 0; c < adapter.getChildrenCount(0); c++) {
            FileEntry entry = adapter.getChildItem(new IndexedItem(0, c, null));
            if (entry != null && name.equals(entry.name)) {
                adapter.clickPosition = new IndexedItem(0, c, null);
                return;
            }
        }
        fail("no folder " + name);
    }

    // ---- what the result page shows ----

    /** The groups the result page holds, each as its sorted file names. */
    static String groups() {
        // groups() tolerates a null group list, giving "[]", while checked() does not.
        List<List<String>> all = new ArrayList<>();
        ArrayList<FolderEntry> groups = ResultAdapter.getInstance().getVisibleGroups();
        if (groups != null) for (FolderEntry group : groups) {
            List<String> names = new ArrayList<>();
            for (FileEntry entry : group) names.add(entry.name);
            // Names are sorted within each group, but the groups stay in the adapter's order.
            Collections.sort(names);
            all.add(names);
        }
        return all.toString();
    }

    static String checked() {
        // The TreeSet sorts the checked names across all groups.
        TreeSet<String> names = new TreeSet<>();
        for (FolderEntry group : ResultAdapter.getInstance().getVisibleGroups()) {
            for (FileEntry entry : group) if (entry.isChecked()) names.add(entry.name);
        }
        return names.toString();
    }

    // ---- test files ----

    /** A picture: a diagonal gradient, brightened by shift, or a checkerboard when shift is -1. */
    static byte[] image(int w, int h, Bitmap.CompressFormat format, int shift) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Checkerboard: x*8/w gives an 8 by 8 grid of cells, 16 px each at w = 128, and
                // cell parity picks 0 or 255. Gradient: at the bottom-right corner of a 128x128
                // image, (127+127)*200/256 = 198, plus shift 6 gives 204, capped at 255.
                int v = shift < 0 ? (((x * 8 / w) + (y * 8 / h)) % 2) * 255
                        : Math.min(255, (x + y) * 200 / (w + h) + shift);
                // Writes an opaque gray pixel with the same value in red, green and blue.
                bitmap.setPixel(x, y, 0xFF000000 | (v << 16) | (v << 8) | v);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 applies to JPEG. PNG is lossless and ignores it.
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /**
     * An installable package built by the SDK's aapt (the tool the build makes R with), padded with
     * an incompressible asset to the 8 KiB the APK scans ask for.
     */
    static byte[] apk(String packageName, int versionCode) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File assets = new File(dir, "assets");
        assets.mkdirs();
        // 9000 random bytes seeded by versionCode do not compress, so the package stays above 8
        // KiB.
        byte[] padding = new byte[9000];
        new Random(versionCode).nextBytes(padding);
        Files.write(new File(assets, "padding.bin").toPath(), padding);
        Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"" + packageName
                + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionCode
                + ".0\"><application/></manifest>").getBytes(StandardCharsets.UTF_8));
        File out = new File(dir, "app.apk");
        // Runs aapt from the PATH against the framework resources at this fixed path, so both must
        // exist on the test machine.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-A", "assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getName())
                .directory(dir).inheritIO().start();
        // A nonzero exit from aapt fails the test before a missing package file could be read.
        assertEquals(0, aapt.waitFor());
        return Files.readAllBytes(out.toPath());
    }

    /** A file of the given length that starts with the given signature. */
    static byte[] header(String signature, int length) {
        byte[] data = new byte[length];
        byte[] head = signature.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(head, 0, data, 0, head.length);
        return data;
    }

    /**
     * Gives the shadow retriever the MIME type and duration, plus the same artist, album and title
     * for every file.
     */
    private static void tags(File file, String mime, String millis) {
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mime);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
