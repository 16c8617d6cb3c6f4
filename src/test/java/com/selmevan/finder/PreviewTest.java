/*
 * Robolectric tests of the result page's info card and what it leads to: viewers, audio and video
 * players, open with and open as, sharing, opening the parent folder, zipping and translating
 * dialog text. Each test writes identical bytes into DCIM and Download through pair, so a
 * duplicate scan lists the two copies as one group, and tap then clicks a copy through the list's
 * own click handler. The card and players appear as views in a separate window that card() finds
 * through the window manager. Surfaces exist only as holders here, so controller() and callbacks()
 * call the SurfaceHolder callbacks by hand; shown collects the controllers so the After hook can
 * destroy their surfaces. Share and open choices are read back through the latest dialog (asking,
 * answer) and the activities the app started.
 */
package com.selmevan.finder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selmevan.finder.adapter.ProgressState;
import com.selmevan.finder.adapter.ResultAdapter;
import com.selmevan.finder.image.png.Frame;
import com.selmevan.finder.ui.widget.HistogramDrawable;
import com.selmevan.finder.util.PreviewController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/**
 * The info card of a result file and everything it opens: viewers, players, open with / as,
 * share, open folder, zip. Files are made here, found by a real duplicate scan, and reached
 * through the result page's own tap handler, menus and dialogs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest extends AppTestBase {
    /**
     * Authority that content URIs handed to other apps are expected to carry.
     */
    static final String PROVIDER = "com.selmevan.finder.share.provider";

    /**
     * Every PreviewController whose surface a test created, in order.
     */
    private final List<PreviewController> shown = new ArrayList<>();

    /** The overlay's surfaces go when the test ends, as when the user closes it. */
    @After
    public void destroyTheSurfaces() {
        // Calls surfaceDestroyed on each, so work started on a surface does not run into the next
        // test.
        for (PreviewController preview : shown) preview.surfaceDestroyed(null);
    }

    @Test
    public void infoCardShowsImageDetailsThumbnailExifAndAnimation() throws Exception {
        pair("a.png", png(Color.RED));
        pair("b.jpg", DecodersTest.exifJpeg(jpeg(Color.BLUE)));
        pair("anim.gif", DecodersTest.gif());
        pair("anim.png", DecodersTest.apng(DecodersTest.RED, DecodersTest.GREEN));
        // The app's own packaged APK, so the card can show a real label, package name and version.
        pair("app.apk", Files.readAllBytes(ownApk().toPath()));
        scanStorage();

        View card = tap("a.png");
        assertEquals("a.png", text(card, R.id.tt));
        assertEquals("image/png", text(card, R.id.gt));
        // The size field must show 40 and 30 separated by non-digits, the size of the bitmaps
        // compress encodes.
        assertTrue(text(card, R.id.pt), text(card, R.id.pt).matches("40\\D*30"));
        assertEquals(".PNG....", text(card, R.id.dt));
        ImageView thumbnail = card.findViewById(R.id.mt);
        ImageView histogram = card.findViewById(R.id.bb);
        // The histogram is filled in later than the card, so the test polls until its drawable
        // appears.
        waitFor(() -> histogram.getDrawable() instanceof HistogramDrawable);
        // The thumbnail holds the image at its full 40 px width.
        assertEquals(40, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        card = tap("b.jpg");
        assertEquals("image/jpeg", text(card, R.id.gt));
        // eb and gb show values from the EXIF block that DecodersTest.exifJpeg adds to the JPEG.
        assertTrue(text(card, R.id.eb), text(card, R.id.eb).contains("Canon  EOS"));
        assertTrue(text(card, R.id.gb), text(card, R.id.gb).contains("52") && text(card, R.id.gb).contains("13"));

        card = tap("app.apk");
        // For an APK, eb, jb and gb show the app label, the package name and the version name.
        assertEquals(activity.getString(R.string.app_name), text(card, R.id.eb));
        assertEquals("com.selmevan.finder", text(card, R.id.jb));
        assertEquals("1.0", text(card, R.id.gb));

        for (String animated : new String[] {"anim.gif", "anim.png"}) {
            PreviewController preview = controller(tap(animated).findViewById(R.id.jt));
            // Each animation must count two frames and draw a frame whose first pixel is not
            // DecodersTest.RED.
            waitFor(() -> preview.maxIndex == 2 && preview.lastFrame != null
                    && preview.lastFrame.pixels[0] != DecodersTest.RED);
        }
    }

    @Test
    public void imageViewerShowsStillAndAnimatedPictures() throws Exception {
        pair("a.png", png(Color.RED));
        byte[] gif = DecodersTest.gif();
        pair("anim.gif", gif);
        // The same GIF with its last six bytes dropped.
        pair("cut.gif", java.util.Arrays.copyOf(gif, gif.length - 6));
        scanStorage();

        // zb opens the full viewer from the card.
        click(tap("a.png"), R.id.zb);
        // A still picture is shown in the cover ImageView, not on a SurfaceView.
        ImageView cover = (ImageView) surfaceOrCover(card());
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());

        click(tap("anim.gif"), R.id.zb);
        PreviewController viewer = controller(card());
        // Waits for both frames to be counted and for a frame whose first pixel is
        // DecodersTest.BLUE.
        waitFor(() -> viewer.frameCount == 2 && viewer.lastFrame.pixels[0] == DecodersTest.BLUE);
        click(card(), R.id.ly);     // pause
        // ly toggles playback: while paused the last drawn frame stays the same object for 300 ms,
        // and after the second click a new frame replaces it.
        Frame paused = viewer.lastFrame;
        idle(300);
        assertSame(paused, viewer.lastFrame);
        click(card(), R.id.ly);     // play
        waitFor(() -> viewer.lastFrame != paused);

        // A second frame cut short: the viewer stops and says so.
        click(tap("cut.gif"), R.id.zb);
        // Creating the surface starts decoding; the error text ky only appears once decoding
        // reaches the cut frame.
        controller(card());
        waitFor(() -> card().findViewById(R.id.ky) != null);
        // ky must read R.string.uc.
        assertEquals(activity.getString(R.string.uc), text(card(), R.id.ky));
    }

    @Test
    public void slideShowPlaysTheGroupOrItsCheckedPictures() throws Exception {
        pair("a.png", png(Color.RED));
        scanStorage();
        tap("a.png");
        // Menu 163 is the group menu; the hm item shows both copies, so maxIndex is 2 and the red
        // picture is drawn.
        runMenuItem(show(163), R.string.hm);
        PreviewController all = controller(card());
        waitFor(() -> all.maxIndex == 2);
        assertEquals(Color.RED, all.lastFrame.pixels[0]);

        // lm shows only the checked copy, so maxIndex stays at 1 even after idling.
        runMenuItem(show(163), R.string.lm);      // the scan checked the newer copy
        PreviewController checked = controller(card());
        waitFor(() -> checked.lastFrame != null);
        idle(500);
        assertEquals(1, checked.maxIndex);
    }

    @Test
    public void audioPlayerPlaysWithAWaveformThatFollowsSeekAndStopsOnRelease() throws Exception {
        byte[] wav = DecodersTest.wav();
        pair("tone.wav", wav);
        for (String folder : new String[] {"DCIM", "Download"}) {
            String path = new File(storage, folder + "/tone.wav").getPath();
            // The shadows answer by path, so the metadata, player info and track are registered
            // for both copies.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/x-wav");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
            // The track's samples are the bytes after the 44-byte WAV header, declared as raw
            // audio at 8000 Hz mono.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                    MediaFormat.createAudioFormat("audio/raw", 8000, 1), java.util.Arrays.copyOfRange(wav, 44, wav.length));
        }
        // A decoder for that type with 1600-byte buffers that copies input to output unchanged.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(1600, 1600, (in, out) -> out.put(in)));
        scanStorage();

        View card = tap("tone.wav");
        assertEquals("audio/x-wav", text(card, R.id.gt));
        assertEquals("Tester", text(card, R.id.eb));
        click(card, R.id.zb);
        View player = card();
        SurfaceView surface = (SurfaceView) surfaceOrCover(player);
        // A 300 by 100 bitmap the waveform is drawn into; its unlock count shows how many frames
        // were posted.
        BitmapHolder screen = new BitmapHolder(300, 100);
        SurfaceHolder.Callback callback = callbacks(surface).get(0);
        // Hands the holder to the player's first surface callback and reports its size, as the
        // system would once the view is shown.
        callback.surfaceCreated(screen);
        callback.surfaceChanged(screen, PixelFormat.RGBA_8888, 300, 100);
        waitFor(() -> screen.posts.get() >= 2);
        // More than one colour along the bottom row means bars were drawn, not just a cleared
        // background.
        assertTrue("waveform bars are drawn", screen.bottomRowColors() > 1);

        SeekBar bar = player.findViewById(R.id.ny);
        // Seeks to 500 as a user drag would: start tracking, a change from the user, then stop.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        seek.onProgressChanged(bar, 500, true);
        seek.onStopTrackingTouch(bar);
        // 10 windows of 0.1 s and the closing frame: the waveform goes on to the end after the seek.
        waitFor(() -> screen.posts.get() >= 11);
        // The renderer thread is still running after the seek.
        assertTrue(rendererRunning());

        // Destroying the surface must end the renderer thread.
        callback.surfaceDestroyed(screen);
        waitFor(() -> !rendererRunning());
    }

    @Test
    public void videoCardShowsSizeAndThePlayerStarts() throws Exception {
        // The file begins with an MP4 ftyp box; its size, duration and track come from the shadows
        // registered below.
        pair("clip.mp4", "\0\0\0\u0018ftypisom clip".getBytes());
        for (String folder : new String[] {"DCIM", "Download"}) {
            String path = new File(storage, folder + "/clip.mp4").getPath();
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
            MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
            // MediaFormat durations are in microseconds: 2000000 is 2 s, matching the 2000 ms
            // metadata.
            video.setLong(MediaFormat.KEY_DURATION, 2000000L);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[16]);
        }
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created, so the last one can be checked.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        scanStorage();

        View card = tap("clip.mp4");
        assertEquals("video/mp4", text(card, R.id.gt));
        assertTrue(text(card, R.id.pt), text(card, R.id.pt).matches("320\\D*240"));
        click(card, R.id.zb);
        View player = card();
        SurfaceView surface = (SurfaceView) surfaceOrCover(player);
        // Uses the SurfaceView's own holder to create the surface.
        callbacks(surface).get(0).surfaceCreated(shadowOf(surface).getFakeSurfaceHolder());
        // 600 ms on the main looper is enough for the player to be started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        // The time field uy ends with "02", the 2 s duration.
        assertTrue(text(player, R.id.uy), text(player, R.id.uy).endsWith("02"));
    }

    @Test
    public void openWithAndOpenAsStartAViewIntent() throws Exception {
        pair("b.jpg", jpeg(Color.BLUE));
        scanStorage();
        // The first listed copy of the only group; the plain open-with intent must point at it.
        File file = new File(ResultAdapter.getInstance().getFileEntry(0, 0).parentPath, "b.jpg");

        tap("b.jpg");
        // Menu 164 is the file menu; mm leads to menu 167, whose ag item shows the share-or-open
        // question.
        runMenuItem(show(164), R.string.mm);
        runMenuItem(show(167), R.string.ag);
        Intent chooser = answer(R.id.er);
        // er sends a chooser; the view intent it wraps sits in EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(PROVIDER, view.getData().getAuthority());
        // The receiving app needs the read grant to open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Open with: the plain choice, kept without asking once the box is cleared.
        runMenuItem(show(164), R.string.om);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) findFirst(ask.getWindow().getDecorView(), android.widget.CheckBox.class)).setChecked(false);
        // hr is the plain choice: a view intent on the file URI itself.
        view = answer(R.id.hr);
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("image/*", view.getType());
        runMenuItem(show(164), R.string.om);
        // The second open with starts the activity at once, with no question shown.
        assertEquals(Uri.fromFile(file), shadowOf(app).getNextStartedActivity().getData());
        assertFalse("not asked again", asking());
    }

    @Test
    public void shareOneFileAGroupOrItsCheckedFiles() throws Exception {
        pair("a.png", png(Color.RED));
        scanStorage();

        tap("a.png");
        // Sharing one file sends a single stream through the app's provider.
        runMenuItem(show(164), R.string.rm);
        Intent send = answer(R.id.er).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(PROVIDER, stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/a.png"));

        // The group's share sends both copies.
        runMenuItem(show(163), R.string.rm);
        send = answer(R.id.er).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // ym shares only the checked copies, which is one here.
        runMenuItem(show(163), R.string.ym);      // the scan checked the newer copy
        send = answer(R.id.er).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void openFolderStartsAFileManagerOnTheParent() throws Exception {
        pair("a.png", png(Color.RED));
        // Registers an activity for viewing folders so the app finds a file manager to start.
        Intent folders = new Intent(Intent.ACTION_VIEW).setType("resource/folder");
        ResolveInfo manager = new ResolveInfo();
        manager.activityInfo = new ActivityInfo();
        manager.activityInfo.packageName = "com.example.files";
        manager.activityInfo.name = "Browse";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(folders, manager);
        scanStorage();

        tap("a.png");
        runMenuItem(show(164), R.string.qm);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("resource/folder", open.getType());
        File parent = new File(ResultAdapter.getInstance().getFileEntry(0, 0).parentPath);
        // The data path is the copy's parent folder.
        assertEquals(parent.getPath(), open.getData().getPath());
    }

    @Test
    public void zipOfTheCheckedFilesIsSharedAndStopsOnAFailureUnlessSkipped() throws Exception {
        byte[] red = png(Color.RED);
        pair("a.png", red);
        pair("b.jpg", jpeg(Color.BLUE));
        // Plenty of free space reported for the storage, so the zip is not stopped for lack of
        // room.
        ShadowStatFs.registerStats(storage, 1000000, 1000000, 1000000);
        scanStorage();
        ResultAdapter results = ResultAdapter.getInstance();
        for (int g = 0; g < results.getGroupCount(); g++) {
            for (int c = 0; c < results.getChildrenCount(g); c++) {
                // Deletes the checked b.jpg copy, so zipping it must fail.
                if (results.getFileEntry(g, c).isChecked() && results.getChildName(g, c).equals("b.jpg")) {
                    assertTrue(results.getChildFile(g, c).delete());    // one checked file is gone
                }
            }
        }

        // Cleared first so the wait below sees the finish of this zip.
        ProgressState.getInstance().finished = false;
        zip();      // only the checked files (the scan checks the newer copies), stop on a failure
        waitFor(() -> ProgressState.getInstance().finished);
        idle(200);
        assertFalse(asking());
        // With a failure and no skipping, no share question appears and no zip file is left in the
        // external cache.
        assertEquals(0, app.getExternalCacheDir().listFiles((dir, name) -> name.endsWith(".zip")).length);

        ShadowDialog.getLatestDialog().dismiss();     // the progress is left open; the user closes it
        // oe is the option row that skips files that fail.
        zip(R.id.oe);      // skip the files that fail
        waitFor(this::asking);
        Intent send = answer(R.id.er).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(PROVIDER, stream.getAuthority());
        // The shared URI's last segment names the archive in the external cache.
        try (ZipFile archive = new ZipFile(new File(app.getExternalCacheDir(), stream.getLastPathSegment()))) {
            // Only the a.png copy is packed, byte for byte as written.
            assertEquals(1, archive.size());
            ZipEntry entry = archive.entries().nextElement();
            assertTrue(entry.getName(), entry.getName().endsWith("a.png"));
            assertArrayEquals(red, archive.getInputStream(entry).readAllBytes());
        }
    }

    /** Main menu "Zip files": ticks the given option rows and starts. */
    private void zip(int... rows) {
        // zm is the file page's main-menu item; each given row is clicked before er starts the
        // zip.
        runMenuItem(activity.getFilePage().buildMainMenu(), R.string.zm);
        Dialog compress = dialog();
        for (int row : rows) compress.findViewById(row).performClick();
        compress.findViewById(R.id.er).performClick();
    }

    @Test
    public void longPressOnADialogRowTranslatesItsText() throws Exception {
        pair("a.png", png(Color.RED));
        ResolveInfo translator = new ResolveInfo();
        translator.activityInfo = new ActivityInfo();
        translator.activityInfo.packageName = "com.google.android.apps.translate";
        translator.activityInfo.name = "Translate";
        // Registers an activity for PROCESS_TEXT on plain text so the long press has a target to
        // start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.intent.action.PROCESS_TEXT").setType("text/plain"), translator);
        scanStorage();

        // Dialog 171 has the row ne whose text is sent.
        activity.showDialog(171);
        idle(50);
        View row = ShadowDialog.getLatestDialog().findViewById(R.id.ne);
        assertTrue(row.performLongClick());
        Intent translate = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.apps.translate", translate.getComponent().getPackageName());
        assertEquals("android.intent.action.PROCESS_TEXT", translate.getAction());
        // The intent carries the row's text, which contains R.string.compress_only_checked.
        assertTrue(translate.getStringExtra("android.intent.extra.PROCESS_TEXT")
                .contains(activity.getString(R.string.compress_only_checked)));
    }

    // ---- the way the user goes

    private void pair(String name, byte[] data) throws IOException {
        // The same bytes in two folders make the scan list the two copies as duplicates.
        write("DCIM/" + name, data);
        write("Download/" + name, data);
    }

    /** Taps the first listed copy of the named file on the result page and returns its info card. */
    private View tap(String name) {
        // Searches the adapter's groups in order for the first entry with that name.
        ResultAdapter adapter = ResultAdapter.getInstance();
        ExpandableListView list = activity.getFilePage().findViewById(R.id.btt);
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (!name.equals(adapter.getFileEntry(g, c).name)) continue;
                // Expands the group first, since a child in a collapsed group has no flat position
                // to click.
                list.expandGroup(g);
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                // The card opens after the click; 300 ms lets it show.
                idle(300);
                return card();
            }
        }
        throw new AssertionError("not listed: " + name);
    }

    /** Whether the share-or-open question is shown. */
    private boolean asking() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, or one not showing, counts as no question.
        View recommended = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.er);
        // The question is recognised by its er button showing R.string.gt.
        return recommended instanceof TextView
                && activity.getString(R.string.gt).equals(((TextView) recommended).getText().toString());
    }

    /** Clicks a button of the share-or-open question and returns the activity it started. */
    private Intent answer(int button) {
        assertTrue("the share-or-open question is shown", asking());
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Lets the click start its activity before reading the next started one.
        idle(50);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        // 300 ms lets the click's result, a new window or frame, show.
        idle(300);
    }

    /** The view shown in the overlay window: the info card or a player. */
    private View card() {
        WindowManager wm = activity.getWindowManager();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // Goes from the newest window back, skipping the activity's own decor view, and returns
        // the first child of the first non-empty window.
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i);
            if (v != activity.getWindow().getDecorView() && v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
                return ((ViewGroup) v).getChildAt(0);
            }
        }
        throw new AssertionError("no overlay shown");
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** The player's picture: the first child of its frame (a SurfaceView or the cover). */
    private static View surfaceOrCover(View player) {
        // Prefers a SurfaceView and falls back to the CoverImageView when the player shows a still
        // cover.
        View found = findFirst(player, SurfaceView.class);
        return found != null ? found : findFirst(player, com.selmevan.finder.ui.widget.CoverImageView.class);
    }

    private static View findFirst(View view, Class<?> type) {
        // Depth-first search: returns the view itself when it matches, or the first match among
        // its children in order.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findFirst(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<SurfaceHolder.Callback> callbacks(SurfaceView surface) {
        // A copy of the holder's callbacks, so a callback can add or remove callbacks while the
        // list is walked.
        return new ArrayList<>(((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder().getCallbacks());
    }

    /** Creates the surface of the animation's SurfaceView, as the system does once it is shown. */
    private PreviewController controller(View root) {
        // Requires a SurfaceView with a PreviewController among its callbacks; then creates and
        // sizes its surface at 200 by 100 and records the controller for the After hook.
        SurfaceView surface = (SurfaceView) findFirst(root, SurfaceView.class);
        assertNotNull("an animated surface", surface);
        for (SurfaceHolder.Callback callback : callbacks(surface)) {
            if (callback instanceof PreviewController) {
                SurfaceHolder holder = surface.getHolder();
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 200, 100);
                shown.add((PreviewController) callback);
                return (PreviewController) callback;
            }
        }
        throw new AssertionError("no PreviewController on the surface");
    }

    /** The app's own package (aapt's output), an APK that the host can read. */
    private File ownApk() throws IOException {
        java.util.Properties config = new java.util.Properties();
        // Robolectric's test_config.properties names the packaged resource APK under
        // android_resource_apk.
        config.load(getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties"));
        return new File(config.getProperty("android_resource_apk"));
    }

    private static boolean rendererRunning() {
        // True while any live thread has the waveform SurfaceRenderer class on its stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("audio.waveform.SurfaceRenderer")) return true;
            }
        }
        return false;
    }

    static byte[] png(int color) {
        return compress(color, Bitmap.CompressFormat.PNG);
    }

    static byte[] jpeg(int color) {
        return compress(color, Bitmap.CompressFormat.JPEG);
    }

    private static byte[] compress(int color, Bitmap.CompressFormat format) {
        // A 40 by 30 bitmap of one colour; quality 90 only affects JPEG, since PNG is lossless.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /** A surface the system would hand to the player, drawn into a bitmap. */
    private static final class BitmapHolder implements SurfaceHolder {
        final Bitmap bitmap;
        /**
         * Counted from any thread the renderer draws on, hence atomic.
         */
        final AtomicInteger posts = new AtomicInteger();

        BitmapHolder(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        int bottomRowColors() {
            java.util.Set<Integer> colors = new java.util.HashSet<>();
            // Set of colours along the bottom pixel row.
            for (int x = 0; x < bitmap.getWidth(); x++) colors.add(bitmap.getPixel(x, bitmap.getHeight() - 1));
            return colors.size();
        }

        /**
         * Each lock hands out a new Canvas over the same bitmap, so each post draws over the last.
         */
        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        /**
         * Counts only real posts, with a non-null canvas.
         */
        @Override public void unlockCanvasAndPost(Canvas canvas) { if (canvas != null) posts.incrementAndGet(); }
        @Override public void addCallback(Callback callback) {}
        @Override public void removeCallback(Callback callback) {}
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) {}
        @Override public void setFixedSize(int width, int height) {}
        @Override public void setSizeFromLayout() {}
        @Override public void setFormat(int format) {}
        @Override public void setKeepScreenOn(boolean screenOn) {}
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        /**
         * No real Surface exists behind this holder.
         */
        @Override public Surface getSurface() { return null; }
    }
}
