/*
 * Plain-JVM tests that feed hand-built GIF, PNG/APNG and JPEG bytes to the frame decoders and the
 * EXIF reader. decode wires a decoder to a FrameThread subclass that records frames instead of
 * showing them. It runs the decoder and then the player on the test thread, and returns the frames
 * together with the decoder's error code. The byte builders at the end write just enough of each
 * format for the assertions, and pixels are compared with the ARGB constants.
 */
package com.selmevan.finder;

import static org.junit.Assert.*;

import com.selmevan.finder.exif.ExifReader;
import com.selmevan.finder.image.png.Frame;
import com.selmevan.finder.image.png.FrameFilter;
import com.selmevan.finder.image.png.FrameListener;
import com.selmevan.finder.image.png.FrameThread;
import com.selmevan.finder.image.png.NegativeFilter;
import com.selmevan.finder.image.png.PngDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

/**
 * Plain-JVM tests of the frame decoders (GIF, APNG, PNG) and of the EXIF reader, fed with bytes
 * made here.
 */
public class DecodersTest {
    /**
     * Opaque ARGB colours; apng writes them as RGBA bytes and the decoders must give them back in
     * this int form.
     */
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;

    /** Runs a decoder the way FrameEncoder does and plays what it queued, as the player thread does. */
    private static List<Frame> decode(Function<FrameListener, FrameFilter> decoder, byte[] data, int[] error)
            throws IOException {
        List<Frame> frames = new ArrayList<>();
        boolean[] done = {false};
        // The end callback, called with keep, fixed and paused, only records that the player
        // reached its end.
        FrameThread player = new FrameThread((keep, fixed, paused) -> done[0] = true, false, false, false) {
            @Override
            public boolean onFrame(Frame frame, int total, int current, boolean submitted) {
                // Frames are collected in the order the player hands them over.
                frames.add(frame);
                return false;
            }
        };
        // Error code 0 means success, and only then is the player run. Because run() executes on
        // this thread, not start(), every queued frame is delivered before decode returns.
        error[0] = decoder.apply(new FrameListener(player, false)).decode(new ByteArrayInputStream(data));
        if (error[0] == 0) {
            player.run();
            assertTrue("the player reports the end", done[0]);
        }
        return frames;
    }

    @Test
    public void gifFramesAreDecodedInOrder() throws IOException {
        int[] error = {-1};
        List<Frame> frames = decode(NegativeFilter::new, gif(), error);
        assertEquals(0, error[0]);
        assertEquals(2, frames.size());
        assertEquals(2, frames.get(0).width);
        // Each frame is one flat colour, so index 3 (the last of four pixels) and index 0 stand
        // for the whole frame.
        assertEquals(RED, frames.get(0).pixels[3]);
        assertEquals(BLUE, frames.get(1).pixels[0]);
        // gif() gives each frame a delay of 10 hundredths of a second, read back as 100 ms.
        assertEquals(100, frames.get(1).delay);
        // A cut file ends with an error and no frames.
        byte[] cut = java.util.Arrays.copyOf(gif(), 20);
        // Twenty bytes keep the 6-byte signature, the 7-byte screen descriptor, the 6-byte colour
        // table and only the 0x21 introducer of the first extension.
        assertTrue(decode(NegativeFilter::new, cut, error).isEmpty());
        assertNotEquals(0, error[0]);
    }

    @Test
    public void gifGraphicControlAppliesOnlyToTheNextFrame() throws IOException {
        // Frame 1 has a 500 ms graphic control block, frame 2 none at all.
        int[] error = {-1};
        // The asserted 100 ms of frame 2 is what the decoder uses with no control block, not frame
        // 1's 500 ms carried over.
        List<Frame> frames = decode(NegativeFilter::new, gif(50, -1), error);
        assertEquals(0, error[0]);
        assertEquals(2, frames.size());
        assertEquals(500, frames.get(0).delay);
        assertEquals(100, frames.get(1).delay);
    }

    @Test
    public void apngFramesAndPlainPngAreDecoded() throws IOException {
        int[] error = {-1};
        // Three colours give an APNG with acTL and three fcTL frames: the first frame's data in
        // IDAT, the others in fdAT.
        List<Frame> frames = decode(PngDecoder::new, apng(RED, GREEN, BLUE), error);
        assertEquals(0, error[0]);
        assertEquals(3, frames.size());
        assertEquals(GREEN, frames.get(1).pixels[0]);
        assertEquals(BLUE, frames.get(2).pixels[3]);
        assertEquals(100, frames.get(0).delay);
        // A PNG without acTL is one frame.
        frames = decode(PngDecoder::new, apng(GREEN), error);
        assertEquals(0, error[0]);
        assertEquals(1, frames.size());
        assertEquals(GREEN, frames.get(0).pixels[2]);
        // Not a PNG at all.
        assertTrue(decode(PngDecoder::new, gif(), error).isEmpty());
        assertNotEquals(0, error[0]);
    }

    @Test
    public void apngBlendOverMixesBySourceAlpha() throws IOException {
        int[] error = {-1};
        // The second frame is blue at alpha 0x80 with blend_op 1 (OVER), drawn on the opaque red
        // first frame.
        List<Frame> frames = decode(PngDecoder::new, apng(true, RED, 0x800000FF), error);
        assertEquals(0, error[0]);
        assertEquals(2, frames.size());
        // Half-transparent blue over opaque red: 0xFF7F0080, give or take one per channel.
        int p = frames.get(1).pixels[0];
        // Alpha stays 0xFF because the destination is opaque.
        assertEquals(Integer.toHexString(p), 0xFF, p >>> 24);
        // Red gives 255*(1-128/255) = 127 (0x7F) and blue gives 255*128/255 = 128 (0x80); the
        // delta of 1 allows either rounding.
        assertEquals(Integer.toHexString(p), 0x7F, (p >> 16) & 255, 1);
        assertEquals(Integer.toHexString(p), 0x00, (p >> 8) & 255, 1);
        assertEquals(Integer.toHexString(p), 0x80, p & 255, 1);
    }

    @Test
    public void playerKeepingFramesEndsWhenThereAreNoFrames() throws InterruptedException {
        // The first boolean is true here, unlike in decode, which is the keeping-frames case the
        // test name refers to.
        FrameThread player = new FrameThread((keep, fixed, paused) -> { }, true, false, false) {
            @Override
            public boolean onFrame(Frame frame, int total, int current, boolean submitted) {
                return false;
            }
        };
        // Input is closed before the thread starts, so it has no frame at all to play.
        player.finishInput();
        player.start();
        try {
            // join waits at most one second; a thread still alive fails the test, and finally
            // cancels it so it does not outlive the test.
            player.join(1000);
            assertFalse("the player thread ends", player.isAlive());
        } finally {
            if (player.isAlive()) player.cancel();
        }
    }

    @Test
    public void exifTagsAreReadAndGpsIsZeroedInPlace() throws IOException {
        File file = File.createTempFile("exif", ".jpg");
        file.deleteOnExit();
        // A bare SOI+EOI JPEG, into which exifJpeg inserts the Exif segment after the SOI.
        byte[] original = exifJpeg(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        Files.write(file.toPath(), original);
        // The false flag only reads, while the true flag used below rewrites the GPS values in the
        // file.
        ExifReader exif = new ExifReader(file, false);
        // Tags 271, 272 and 306 are the TIFF Make, Model and DateTime tags; 1, 2 and 4 are
        // GPSLatitudeRef, GPSLatitude and GPSLongitude.
        assertEquals("Canon", exif.getString(271));
        assertEquals("EOS", exif.getString(272));
        assertEquals("2024:01:02 03:04:05", exif.getString(306));
        assertEquals("N", exif.getString(1));
        // Rationals come back as num/den joined by commas, so 1234/100 is 12.34 seconds.
        assertEquals("52/1,30/1,1234/100", exif.getString(2));
        assertEquals("13/1,24/1,0/1", exif.getString(4));

        new ExifReader(file, true);
        exif = new ExifReader(file, false);
        // Every rational becomes 0/1, including the 1234/100 seconds, while Make is left as it
        // was.
        assertEquals("0/1,0/1,0/1", exif.getString(2));
        assertEquals("0/1,0/1,0/1", exif.getString(4));
        assertEquals("Canon", exif.getString(271));
        // The file length is unchanged, so the rewrite overwrites bytes in place.
        assertEquals(original.length, file.length());
    }

    @Test
    public void xmpGpsTextIsZeroedWhenThereIsNoExifHeader() throws IOException {
        File file = File.createTempFile("xmp", ".jpg");
        file.deleteOnExit();
        // An XMP packet (namespace identifier, a NUL, then XML) whose GPS values are text
        // attributes, with no Exif header.
        String xmp = "http://ns.adobe.com/xap/1.0/\0<rdf exif:GPSLatitude=\"52,30.20N\" exif:GPSLongitude=\"13,24.5E\"/>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1});
        // The segment length is big-endian and counts its own two bytes, hence xmp.length() + 2.
        out.write((xmp.length() + 2) >> 8);
        out.write(xmp.length() + 2);
        out.write(xmp.getBytes("ISO-8859-1"));
        // Forty zero bytes of padding follow, with no EOI marker.
        out.write(new byte[40]);
        Files.write(file.toPath(), out.toByteArray());
        new ExifReader(file, true);
        String after = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        // Each digit becomes 0 while punctuation, hemisphere letters and length stay, so 52,30.20N
        // becomes 00,00.00N.
        assertTrue(after, after.contains("exif:GPSLatitude=\"00,00.00N\" exif:GPSLongitude=\"00,00.0E\""));
        // The same segment followed directly by the end of image, with no bytes to spare.
        byte[] tight = java.util.Arrays.copyOf(out.toByteArray(), out.size() - 38);
        tight[tight.length - 2] = (byte) 0xFF;
        tight[tight.length - 1] = (byte) 0xD9;
        Files.write(file.toPath(), tight);
        new ExifReader(file, true);
        after = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        assertTrue(after, after.contains("exif:GPSLatitude=\"00,00.00N\" exif:GPSLongitude=\"00,00.0E\""));
        // The EOI must still be the last two bytes after the rewrite.
        assertTrue(after.endsWith("\u00FF\u00D9"));
    }

    // ---- bytes

    /** A 2x2 GIF of two frames: red, then blue, 100 ms each. */
    static byte[] gif() {
        return gif(10, 10);
    }

    /** The same GIF with each frame's delay in 1/100 s; a negative delay leaves out its graphic control block. */
    static byte[] gif(int... delays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("GIF89a".getBytes());
        // The screen is 2x2 (little-endian) with flags 0x80: a global table of 2 colours, then
        // background index and aspect ratio 0.
        out.writeBytes(new byte[] {2, 0, 2, 0, (byte) 0x80, 0, 0});
        // Global colour table: index 0 is red, index 1 is blue.
        out.writeBytes(new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255});
        for (int color = 0; color < 2; color++) {
            // Graphic control extension: block size 4, packed 4 (disposal method 1), delay as a
            // little-endian count of hundredths, transparent index 0, terminator.
            if (delays[color] >= 0) out.writeBytes(new byte[] {0x21, (byte) 0xF9, 4, 4, (byte) delays[color], 0, 0, 0});
            // Image descriptor at 0,0 of size 2x2 with no local table, followed by LZW minimum
            // code size 2.
            out.writeBytes(new byte[] {0x2C, 0, 0, 0, 0, 2, 0, 2, 0, 0, 2});
            // 3-bit codes, a clear code (4) before each pixel keeps the code size, then the end (5).
            long bits = 0;
            int count = 0;
            for (int i = 0; i < 4; i++) {
                bits |= (long) 4 << count;
                // Each colour index goes into the 3 bits after its clear code, so each pixel costs
                // 6 bits, packed LSB-first.
                bits |= (long) color << (count + 3);
                count += 6;
            }
            bits |= (long) 5 << count;
            count += 3;
            // 4*6+3 = 27 bits round up to 4 bytes, written as one length-prefixed sub-block and
            // then a 0 terminator.
            int bytes = (count + 7) / 8;
            out.write(bytes);
            for (int i = 0; i < bytes; i++) out.write((int) (bits >>> (8 * i)));
            out.write(0);
        }
        // 0x3B is the GIF trailer.
        out.write(0x3B);
        return out.toByteArray();
    }

    /** A 2x2 RGBA PNG; with more than one colour an APNG of one frame per colour, 100 ms each. */
    static byte[] apng(int... colors) throws IOException {
        return apng(false, colors);
    }

    /** The same, with blend_op OVER instead of SOURCE on the frames after the first when over is set. */
    static byte[] apng(boolean over, int... colors) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // IHDR: 2x2, bit depth 8, colour type 6 (RGBA), then compression, filter and interlace all
        // 0.
        chunk(out, "IHDR", ints(2, 2), new byte[] {8, 6, 0, 0, 0});
        // acTL: the frame count, then 0 plays, which means loop forever.
        if (colors.length > 1) chunk(out, "acTL", ints(colors.length, 0));
        // One sequence counter runs across all fcTL and fdAT chunks.
        int seq = 0;
        for (int i = 0; i < colors.length; i++) {
            if (colors.length > 1) {
                // fcTL: sequence, 2x2 at 0,0, delay 1/10 s (100 ms), dispose 0, and blend 1 (OVER)
                // only after the first frame when over is set.
                chunk(out, "fcTL", ints(seq++, 2, 2, 0, 0), new byte[] {0, 1, 0, 10, 0, (byte) (over && i > 0 ? 1 : 0)});
            }
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int row = 0; row < 2; row++) {
                    // Filter type 0 (None) opens each scanline.
                    z.write(0);
                    for (int x = 0; x < 2; x++) {
                        // The ARGB int is written as R, G, B, A bytes.
                        z.write(colors[i] >> 16);
                        z.write(colors[i] >> 8);
                        z.write(colors[i]);
                        z.write(colors[i] >>> 24);
                    }
                }
            }
            // The first frame's data goes in IDAT, so it is also the default image; later frames
            // go in fdAT behind their sequence number.
            if (i == 0) chunk(out, "IDAT", raw.toByteArray());
            else chunk(out, "fdAT", ints(seq++), raw.toByteArray());
        }
        chunk(out, "IEND");
        return out.toByteArray();
    }

    /** One second of a 440 Hz tone, 8 kHz mono 16-bit PCM. */
    static byte[] wav() throws IOException {
        int samples = 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        // The RIFF size counts the 36 header bytes after this field plus 2 bytes per sample.
        out.writeBytes(le(36 + samples * 2, 4));
        out.writeBytes("WAVEfmt ".getBytes());
        out.writeBytes(le(16, 4));
        // PCM format 1 and one channel, then 8000 Hz, byte rate 16000 (8000*2), block align 2 and
        // 16 bits per sample.
        out.writeBytes(le(1, 2));
        out.writeBytes(le(1, 2));
        out.writeBytes(le(8000, 4));
        out.writeBytes(le(16000, 4));
        out.writeBytes(le(2, 2));
        out.writeBytes(le(16, 2));
        out.writeBytes("data".getBytes());
        out.writeBytes(le(samples * 2, 4));
        // Amplitude 8000 of a possible 32767, each sample stored as 2 little-endian bytes.
        for (int i = 0; i < samples; i++) out.writeBytes(le((int) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000)), 2));
        return out.toByteArray();
    }

    /**
     * The JPEG with an APP1 Exif segment after its SOI: IFD0 with Make "Canon", Model "EOS",
     * DateTime, and a GPS IFD at 52 deg 30' 12.34" N, 13 deg 24' 0" E (big-endian TIFF).
     */
    static byte[] exifJpeg(byte[] jpeg) throws IOException {
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(tiff);
        t.writeBytes("MM");
        t.writeShort(42);
        // Offsets count from the start of the TIFF header; an IFD of 4 entries takes 2+4*12+4 = 54
        // bytes.
        t.writeInt(8);
        t.writeShort(4);                                        // IFD0 at 8, ends at 62
        entry(t, 0x010F, 2, 6, 62);                             // Make at 62
        // Values of at most 4 bytes sit left-justified in the entry itself: 'E', 'O', 'S', 0.
        entry(t, 0x0110, 2, 4, 0x454F5300);                     // Model "EOS" inline
        entry(t, 0x0132, 2, 20, 68);                            // DateTime at 68
        entry(t, 0x8825, 4, 1, 88);                             // GPS IFD at 88
        t.writeInt(0);
        t.writeBytes("Canon\0");
        t.writeBytes("2024:01:02 03:04:05\0");
        t.writeShort(4);                                        // GPS IFD, ends at 142
        entry(t, 1, 2, 2, 0x4E000000);                          // "N"
        // Latitude is 3 rationals (24 bytes) at 142, so longitude starts at 166.
        entry(t, 2, 5, 3, 142);
        entry(t, 3, 2, 2, 0x45000000);                          // "E"
        entry(t, 4, 5, 3, 166);
        t.writeInt(0);
        for (int v : new int[] {52, 1, 30, 1, 1234, 100, 13, 1, 24, 1, 0, 1}) t.writeInt(v);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(jpeg, 0, 2);
        out.write(new byte[] {(byte) 0xFF, (byte) 0xE1});
        // The APP1 length counts its own 2 bytes, the 6-byte Exif header and the TIFF data.
        int length = 2 + 6 + tiff.size();
        out.write(length >> 8);
        out.write(length);
        out.write("Exif\0\0".getBytes());
        out.write(tiff.toByteArray());
        // The rest of the given JPEG after its 2-byte SOI.
        out.write(jpeg, 2, jpeg.length - 2);
        return out.toByteArray();
    }

    private static void entry(DataOutputStream t, int tag, int type, int count, int value) throws IOException {
        t.writeShort(tag);
        t.writeShort(type);
        t.writeInt(count);
        t.writeInt(value);
    }

    /**
     * Each value is written as 4 big-endian bytes, the byte order of PNG fields.
     */
    private static byte[] ints(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : values) out.writeBytes(new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
        return out.toByteArray();
    }

    /**
     * Writes the low `bytes` bytes of value, least significant first, as RIFF fields need.
     */
    private static byte[] le(int value, int bytes) {
        byte[] b = new byte[bytes];
        for (int i = 0; i < bytes; i++) b[i] = (byte) (value >> (8 * i));
        return b;
    }

    /**
     * A PNG chunk: big-endian data length, type, data, then a CRC32 over the type and data only.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] p : parts) data.write(p);
        byte[] body = data.toByteArray();
        out.write(ints(body.length));
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(body);
        out.write(type.getBytes());
        out.write(body);
        out.write(ints((int) crc.getValue()));
    }
}
