/*
 * Checks the rules the scan modes and filters apply, either by writing files into storage, running
 * a scanner and comparing the groups and checked names it reports, or by calling filter, signature
 * and hash methods directly on hand-made input. The cases cover duplicate grouping, inclusive size
 * and date bounds, keyword matching, type and extension filters, header and trailer byte
 * signatures, cut-off images, perceptual hash distance and numbered series. The private helpers
 * fill MediaFilter's long positional argument list, so each test sets only the arguments it
 * exercises and leaves every other option off.
 */
package com.selmevan.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.data.file.DirEntry;
import com.selmevan.finder.data.file.FileEntry;
import com.selmevan.finder.data.file.FolderList;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.export.DuplicateScanner;
import com.selmevan.finder.export.FileScanner;
import com.selmevan.finder.filter.MediaTypeSearchTask;
import com.selmevan.finder.filter2.AcceptAllFilter;
import com.selmevan.finder.filter2.FileAttributeFilter;
import com.selmevan.finder.filter2.MediaFilter;
import com.selmevan.finder.phash.ImageHashUtils;
import com.selmevan.finder.util.FileSignature;
import com.selmevan.finder.util.StringUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The rules the scan modes rest on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanRulesTest extends AppTestBase {

    @Test
    public void duplicatesNeedTheSameSizeAndDigestAndEmptyFilesTheSameName() throws Exception {
        // The three text files share size and content, and their modification times rise from a to
        // c, so the newest-first rule has exactly one file to leave unchecked.
        write("H/a.txt", "xxxx").setLastModified(1_000_000_000_000L);
        write("H/b.txt", "xxxx").setLastModified(1_100_000_000_000L);
        write("H/c.txt", "xxxx").setLastModified(1_200_000_000_000L);
        // Same size as the others but different content, so it must stay out of every group.
        write("H/d.txt", "yyyy");
        write("H/E1/empty.log", "").setLastModified(1_000_000_000_000L);
        write("H/E2/empty.log", "").setLastModified(1_100_000_000_000L);
        // Empty like the two empty.log files, but its name differs, so it forms no group: empty
        // files are paired by name, not by their identical zero-byte content.
        write("H/E3/other.log", "");
        startApp();
        run(new DuplicateScanner(folder("H"), new AcceptAllFilter(), "PERFERENCES_CHECKED_NEWEST"));
        assertEquals("[[empty.log, empty.log], [a.txt, b.txt, c.txt]]", ScanModesTest.groups());
        // Under the newest rule each group leaves its newest member unchecked: c.txt in the triple
        // and the E2 copy of empty.log in the pair.
        assertEquals("[a.txt, b.txt, empty.log]", ScanModesTest.checked());
    }

    @Test
    public void emptyFilesWithTheSameNameMatchInATurkishLocale() throws Exception {
        write("H/E1/INFO.log", "");
        write("H/E2/info.log", "");
        startApp();
        Locale saved = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR")); // where "I" lowercases to a dotless "ı"
        try {
            run(new DuplicateScanner(folder("H"), new AcceptAllFilter(), "PERFERENCES_CHECKED_NEWEST"));
        } finally {
            Locale.setDefault(saved);
        }
        // The names differ only in case and still group while the Turkish locale is the default,
        // so the name match holds even though locale-sensitive lowercasing of "INFO" would not
        // give "info".
        assertEquals("[[INFO.log, info.log]]", ScanModesTest.groups());
    }

    @Test
    public void sizeAndDateLimitsIncludeTheirBounds() {
        // The bounds 10 and 5 are passed in this order; both ends are accepted and 4 and 11 are
        // not.
        FileAttributeFilter sizes = new FileAttributeFilter(false, true, 10, 5, false, true, false);
        assertTrue(sizes.acceptsFile(null, "/d", "a.txt", 5, 0) && sizes.acceptsFile(null, "/d", "a.txt", 10, 0));
        assertFalse(sizes.acceptsFile(null, "/d", "a.txt", 4, 0) || sizes.acceptsFile(null, "/d", "a.txt", 11, 0));
        // Size 7 lies inside the range, so the rejection comes from the dot-prefixed name alone.
        assertFalse(sizes.acceptsFile(null, "/d", ".hidden", 7, 0));

        // parseTimeOr falls back to -1 when the text does not parse.
        long from = StringUtils.parseTimeOr("2024-01-10", -1), to = StringUtils.parseTimeOr("2024-01-12", -1);
        // Size bounds 200 and 100 and the date bounds to and from are passed upper first, each
        // after its enabling flag.
        MediaFilter dates = new MediaFilter(null, false, false, false, false, false, false, false, false, false, false,
                null, null, true, 200, 100, true, to, from, false, null, null, 0, 0);
        long hour = 3_600_000L;
        assertTrue(dates.acceptsFile(null, "/d", "a", 150, from));
        // The upper date bound covers its whole day: to plus 23 hours passes, while to plus 24
        // hours, the next day, fails.
        assertTrue(dates.acceptsFile(null, "/d", "a", 200, to + 23 * hour));
        assertFalse(dates.acceptsFile(null, "/d", "a", 150, to + 24 * hour));
        assertFalse(dates.acceptsFile(null, "/d", "a", 150, from - 1));
        // Size 99 falls below the lower bound of 100 and is rejected even on a valid date.
        assertFalse(dates.acceptsFile(null, "/d", "a", 99, from));
    }

    @Test
    public void keywordByCaseRegexAndFullPath() {
        // Without case sensitivity "IMG" finds "img_1.jpg"; with it on, the same name fails.
        assertTrue(keyword("IMG", false, false, false).acceptsFile(null, "/s/DCIM", "img_1.jpg", 1, 1));
        assertFalse(keyword("IMG", false, false, true).acceptsFile(null, "/s/DCIM", "img_1.jpg", 1, 1));
        // Without regex the dot is literal, so "a.c" is a substring of "xa.cx" but not of "abc".
        assertTrue(keyword("a.c", false, false, false).acceptsFile(null, "/s", "xa.cx", 1, 1));
        assertFalse(keyword("a.c", false, false, false).acceptsFile(null, "/s", "abc", 1, 1));
        // As a regex the dot matches any character and the anchors bind the whole name, so "ABC"
        // passes case-insensitively and "abcd" fails on the end anchor.
        assertTrue(keyword("^a.c$", false, true, false).acceptsFile(null, "/s", "ABC", 1, 1));
        assertFalse(keyword("^a.c$", false, true, false).acceptsFile(null, "/s", "abcd", 1, 1));
        // With the path flag on, the keyword is found in the folder path joined to the name,
        // case-insensitively; with it off, only the name "x.jpg" is searched and the match fails.
        assertTrue(keyword("dcim/camera/", true, false, false).acceptsFile(null, "/s/DCIM/Camera", "x.jpg", 1, 1));
        assertFalse(keyword("dcim/camera/", false, false, false).acceptsFile(null, "/s/DCIM/Camera", "x.jpg", 1, 1));
        // An empty keyword accepts every name, even with regex and case sensitivity on.
        assertTrue(keyword("", false, true, true).acceptsFile(null, "/s", "anything", 1, 1));
    }

    @Test
    public void typesAndTheNameFilter() {
        // Image type only: the extension compares without case, and a name with no extension is
        // rejected.
        MediaFilter images = types(true, false, false, null, null);
        assertTrue(images.acceptsFile(null, "/s", "a.JPG", 1, 1));
        assertFalse(images.acceptsFile(null, "/s", "a.mp3", 1, 1));
        assertFalse(images.acceptsFile(null, "/s", "noextension", 1, 1));
        // The custom include list is split on "; ", so txt and log are added while images stay on,
        // which is why a.png still passes and a.doc does not.
        MediaFilter custom = types(true, false, true, "txt; log", null);
        assertTrue(custom.acceptsFile(null, "/s", "a.txt", 1, 1) && custom.acceptsFile(null, "/s", "a.LOG", 1, 1));
        assertTrue(custom.acceptsFile(null, "/s", "a.png", 1, 1));
        assertFalse(custom.acceptsFile(null, "/s", "a.doc", 1, 1));
        // Custom on with no include list and "tmp" excluded accepts every other extension.
        MediaFilter allBut = types(false, false, true, null, "tmp");
        assertTrue(allBut.acceptsFile(null, "/s", "a.dat", 1, 1));
        assertFalse(allBut.acceptsFile(null, "/s", "a.tmp", 1, 1));
        // A "*" in the include list acts as a wildcard: "t*" takes txt but not dat.
        MediaFilter wildcard = types(false, false, true, "t*", null);
        assertTrue(wildcard.acceptsFile(null, "/s", "a.txt", 1, 1));
        assertFalse(wildcard.acceptsFile(null, "/s", "a.dat", 1, 1));
    }

    @Test
    public void headerAndTrailerSignatures() throws Exception {
        File png = write("P/a.png", ScanModesTest.image(40, 40, Bitmap.CompressFormat.PNG, 0));
        // Header bytes are compared from the start of the file by default.
        assertTrue(signature("89 50 4E 47", null, 0, 0).acceptsFile(png, "/s", "a.png", png.length(), 1));
        // "??" matches any byte, and lowercase hex is read the same as uppercase.
        assertTrue(signature("?? 50 4e 47", null, 0, 0).acceptsFile(png, "/s", "a.png", png.length(), 1));
        // The header offset shifts the comparison: 4E 47 0D are bytes 2 to 4 of the PNG signature.
        assertTrue(signature("4E 47 0D", null, 2, 0).acceptsFile(png, "/s", "a.png", png.length(), 1));
        assertFalse(signature("FF D8 FF", null, 0, 0).acceptsFile(png, "/s", "a.png", png.length(), 1));
        // A PNG ends with the IEND chunk type followed by a four-byte CRC, so the trailer matches
        // only when offset 4 from the end skips that CRC; at offset 0 the CRC bytes are compared
        // instead and the check fails.
        assertTrue(signature(null, "49 45 4E 44", 0, 4).acceptsFile(png, "/s", "a.png", png.length(), 1));
        assertFalse(signature(null, "49 45 4E 44", 0, 0).acceptsFile(png, "/s", "a.png", png.length(), 1));
    }

    @Test
    public void contentSignaturesAndCompleteImages() throws Exception {
        byte[] png = ScanModesTest.image(40, 40, Bitmap.CompressFormat.PNG, 0);
        byte[] jpeg = ScanModesTest.image(40, 40, Bitmap.CompressFormat.JPEG, 0);
        assertTrue(FileSignature.isImageData(png, 16) && FileSignature.isImageData(jpeg, 16));
        // A ZIP header is not taken as an image but is recognised by isZipData.
        assertFalse(FileSignature.isImageData(ScanModesTest.header("PK\3\4", 16), 16));
        assertTrue(FileSignature.isZipData(ScanModesTest.header("PK\3\4", 16), 16));
        assertTrue(FileSignature.isAudioData(ScanModesTest.header("ID3", 16), 16));
        // A RIFF container with the WAVE form counts as audio and not as video.
        assertTrue(FileSignature.isAudioData(ScanModesTest.header("RIFF\0\0\0\0WAVE", 16), 16));
        assertFalse(FileSignature.isVideoData(ScanModesTest.header("RIFF\0\0\0\0WAVE", 16), 16));
        // An ftyp box after a four-byte box size counts as video.
        assertTrue(FileSignature.isVideoData(ScanModesTest.header("\0\0\0\u0018ftypmp42", 16), 16));
        // Given a length of 8, the same PNG bytes are not reported as image data.
        assertFalse(FileSignature.isImageData(png, 8));
        assertTrue(complete(write("C/full.png", png)) && complete(write("C/full.jpg", jpeg)));
        // Dropping the last 10 bytes of the PNG makes it incomplete, as does halving the JPEG.
        assertFalse(complete(write("C/cut.png", Arrays.copyOf(png, png.length - 10))));
        assertFalse(complete(write("C/cut.jpg", Arrays.copyOf(jpeg, jpeg.length / 2))));
        // A file that is not an image at all counts as complete, so only cut-off images are
        // rejected.
        assertTrue(complete(write("C/notes.txt", "not a picture at all, just some text")));
    }

    @Test
    public void perceptualHashDistance() throws Exception {
        // The distance counts differing bits: 1011 XOR 0001 is 1010, two bits set.
        assertEquals(2, ImageHashUtils.hammingDistance(0b1011L, 0b0001L));
        // All 64 bits differ between all-ones and zero.
        assertEquals(64, ImageHashUtils.hammingDistance(-1L, 0L));
        File a = write("P/a.png", ScanModesTest.image(128, 128, Bitmap.CompressFormat.PNG, 0));
        File b = write("P/b.png", ScanModesTest.image(128, 128, Bitmap.CompressFormat.PNG, 6));
        File c = write("P/c.png", ScanModesTest.image(128, 128, Bitmap.CompressFormat.PNG, -1));
        // computeHash returns a DirEntry whose modifiedTime field carries the hash compared below.
        DirEntry ha = ImageHashUtils.computeHash(a.getPath(), 0, ImageHashUtils.loadPixels(a.getPath(), 400));
        DirEntry hb = ImageHashUtils.computeHash(b.getPath(), 0, ImageHashUtils.loadPixels(b.getPath(), 400));
        DirEntry hc = ImageHashUtils.computeHash(c.getPath(), 0, ImageHashUtils.loadPixels(c.getPath(), 400));
        // The variant 6 image hashes within one bit of the plain one, while the variant -1 image
        // differs in more than 14 bits.
        assertTrue(ImageHashUtils.hammingDistance(ha.modifiedTime, hb.modifiedTime) <= 1);
        assertTrue(ImageHashUtils.hammingDistance(ha.modifiedTime, hc.modifiedTime) > 14);
        assertNull(ImageHashUtils.loadPixels(a.getPath(), 128 * 128 + 1)); // below the minimum area
        // An array of only 100 pixels yields no hash.
        assertNull(ImageHashUtils.computeHash(a.getPath(), 0, new int[100]));
        // Exactly 128 by 128 passes, so the minimum area is inclusive.
        assertNotNull(ImageHashUtils.loadPixels(a.getPath(), 128 * 128));
    }

    @Test
    public void numberedSeriesReadEveryKindOfNumber() throws Exception {
        // The names number their files with CJK numerals, full-width digits, Roman numeral
        // characters and circled digits, while only3.doc, 123.doc and 456.doc are expected to form
        // no series.
        for (String name : new String[] {"第一集.mp4", "第二集.mp4", "第十集.mp4", "第十三集.mp4", "part１.txt", "part２.txt",
                "vol Ⅰ.pdf", "vol Ⅱ.pdf", "track①.mp3", "track②.mp3", "only3.doc", "123.doc", "456.doc"}) {
            write("N/" + name, name);
        }
        startApp();
        // A null filter is passed to the series scan.
        run(new MediaTypeSearchTask(folder("N"), null));
        assertEquals("[[track①.mp3, track②.mp3], [第一集.mp4, 第二集.mp4, 第十三集.mp4, 第十集.mp4], "
                + "[vol Ⅰ.pdf, vol Ⅱ.pdf], [part１.txt, part２.txt]]", ScanModesTest.groups());
        // 十 reads as 10 and 十三 as 13, so the series keeps its numeric order
        List<String> series = new ArrayList<>();
        // groups() lists 第十三集 before 第十集, while the visible group read here must keep them in
        // numeric order.
        for (FileEntry entry : ResultAdapter.getInstance().getVisibleGroups().get(1)) series.add(entry.name);
        assertEquals("[第一集.mp4, 第二集.mp4, 第十集.mp4, 第十三集.mp4]", series.toString());
    }

    // ---- helpers ----

    /** The storage folder as a checked root of the folder page. */
    private ArrayList<FolderList> folder(String path) {
        // rootChecked marks the folder as a checked root so the scanner descends into it.
        FolderList list = new FolderList(2, new SizedFile(new File(storage, path).getPath(), 0), 0);
        list.rootChecked = true;
        ArrayList<FolderList> lists = new ArrayList<>();
        lists.add(list);
        return lists;
    }

    /** Runs a scan on this thread; its groups reach the result page through MainActivity. */
    private static void run(FileScanner scan) {
        // run is called directly, so the scan completes on the test thread before idle is called.
        scan.run();
        idle(200);
    }

    private static MediaFilter keyword(String text, boolean filePath, boolean regex, boolean caseSensitive) {
        // Only the keyword text and its three flags are set; every type, size, date and signature
        // option stays off.
        return new MediaFilter(text, filePath, regex, caseSensitive, false, false, false, false, false, false, false,
                null, null, false, 0, 0, false, 0, 0, false, null, null, 0, 0);
    }

    private static MediaFilter types(boolean image, boolean document, boolean custom, String include, String exclude) {
        // The fifth flag turns type filtering on, and the image, document and custom flags plus
        // the include and exclude lists select what passes.
        return new MediaFilter(null, false, false, false, true, image, false, false, document, false, custom,
                include, exclude, false, 0, 0, false, 0, 0, false, null, null, 0, 0);
    }

    private static MediaFilter signature(String head, String tail, int headOffset, int tailOffset) {
        // The signature flag enables header and trailer matching with the given hex strings and
        // offsets.
        return new MediaFilter(null, false, false, false, false, false, false, false, false, false, false,
                null, null, false, 0, 0, false, 0, 0, true, head, tail, headOffset, tailOffset);
    }

    private static boolean complete(File file) throws Exception {
        // The file is opened read-only and closed by try-with-resources even if the check throws.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            return FileSignature.isStaticImage(raf);
        }
    }
}
