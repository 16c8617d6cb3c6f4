/*
 * Decodes a PNG or APNG byte stream into 32-bit ARGB frames and hands each finished frame to the
 * inherited submitter. decode reads the stream through an 8192-byte window and splits it into
 * chunks. Small chunks are buffered for processChunk, while IDAT and fdAT data stream through one
 * Inflater into compressedBuffer. When a frame's zlib stream ends, composeFrame unfilters and
 * converts the pixels with decodePixels or decodeInterlaced, applies the previous frame's dispose
 * and the current blend against the kept canvas, and submits the result. Header, palette,
 * transparency and frame-control fields set by processChunk are shared state read by later steps,
 * so IHDR must precede image data, and PLTE must precede tRNS for palette alpha to apply.
 */
package com.selmevan.finder.image.png;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;

/**
 * PNG/APNG 디코더
 * Adam7(인터레이스) 디코딩, tRNS 읽기 구현
 */

public final class PngDecoder extends FrameFilter {

    /** PNG 시그니처 */
	  private static final byte[] signature = {
	    (byte)0x89, 80, 78, 71, 13, 10, 26, 10
	  };

    /** 청크 타입 (4바이트 빅 엔디안) */
    private static final int CHUNK_IHDR = 0x49484452;
    /**
     * Each constant matches the int that readInt builds from a chunk's four type bytes, so a chunk
     * type is compared with a single int test.
     */
    private static final int CHUNK_PLTE = 0x504C5445;
    private static final int CHUNK_TRNS = 0x74524E53;
    private static final int CHUNK_ACTL = 0x6163544C;
    private static final int CHUNK_FCTL = 0x6663544C;
    private static final int CHUNK_IDAT = 0x49444154;
    private static final int CHUNK_FDAT = 0x66644154;
    private static final int CHUNK_IEND = 0x49454E44;

    /** 팔레트 상수 (그레이스케일 1/2/4비트: 불투명 색과 투명 키 색) */
	  private static final int[] grayPalette1 = { 0xff000000, 0xffffffff };
	  /**
	   * Entry n of an alpha palette is gray entry n with alpha cleared; it is used when a
	   * low-depth gray sample equals the tRNS key, so at bit depth 1, sample 1 becomes 0x00ffffff
	   * instead of 0xffffffff.
	   */
	  private static final int[] alphaPalette1 = { 0x0, 0xffffff };
	  private static final int[] grayPalette2 = { 0xff000000, 0xff555555, 0xffaaaaaa, 0xffffffff };
	  private static final int[] alphaPalette2 = { 0x0, 0x555555, 0xaaaaaa, 0xffffff };
	  private static final int[] grayPalette4 = { 0xff000000, 0xff111111, 0xff222222, 0xff333333, 0xff444444, 0xff555555, 0xff666666, 0xff777777, 0xff888888, 0xff999999, 0xffaaaaaa, 0xffbbbbbb, 0xffcccccc, 0xffdddddd, 0xffeeeeee, 0xffffffff };
	  private static final int[] alphaPalette4 = { 0x0, 0x111111, 0x222222, 0x333333, 0x444444, 0x555555, 0x666666, 0x777777, 0x888888, 0x999999, 0xaaaaaa, 0xbbbbbb, 0xcccccc, 0xdddddd, 0xeeeeee, 0xffffff };
      /**
       * Adam7 tables indexed by pass 0 to 6: a pass takes rows startY, startY+stepY, ... and
       * columns startX, startX+stepX, ...; pass 1, for example, takes every eighth row from row 0
       * and every eighth column from column 4.
       */
      private static final int[] interlaceStartY = {0, 0, 4, 0, 2, 0, 1};
      private static final int[] interlaceStartX = {0, 4, 0, 2, 0, 1, 0};
      private static final int[] interlaceStepY = {8, 8, 8, 4, 4, 2, 2};
      private static final int[] interlaceStepX = {8, 8, 4, 4, 2, 2, 1};

    /** 전역 상태 */
	private final Inflater inflater = new Inflater();
	/**
	 * Holds the inflated, still-filtered scanlines of the current frame; decodedLength marks how
	 * much is valid, and inflate grows the array when fewer than 1024 bytes are free.
	 */
	private byte[] compressedBuffer = new byte[10240];
    /**
     * IHDR fields; colorType and bitDepth select the conversion branch in decodePixels and the
     * count returned by channelCount.
     */
    private byte colorType;
    private byte compressionMethod;
    private byte filterMethod;
    /**
     * A value of 1 selects Adam7 decoding in composeFrame and the per-pass size sum in dataSize;
     * processChunk flags any value other than 0 or 1 as an error.
     */
    private byte interlaceMethod;
    private int numFrames;	// acTL: 프레임 수
    private int numPlays;	// acTL: 반복 횟수

    /** 프레임 상태 (fcTL, 없으면 IHDR 값) */
	private int sequenceNumber;
    /**
     * IHDR sets width and height to the full image; an fcTL overwrites them along with offset,
     * delay and ops, and the values stay in force for later frames until the next fcTL.
     */
    private int frameWidth;
    private int frameHeight;
    private int frameX;
    private int frameY;
    /**
     * Delay from toMillis, passed with each submitted frame.
     */
    private int frameDelayMillis;
    private byte disposeOp;
    private byte blendOp;

    /** 직전 프레임 상태 (dispose 처리용) */
	private int prevFrameWidth;
    /**
     * Copied from the frame fields after each submit, so the next composeFrame can clear the
     * previous frame's rectangle when its dispose op was 1.
     */
    private int prevFrameHeight;
    private int prevFrameX;
    private int prevFrameY;
    private byte prevDisposeOp;
    private byte prevBlendOp;
    /**
     * Number of frames submitted; decode resets it, reports it to finish and uses it for the
     * return value.
     */
    private int frameCount;

	/**
	 * Valid bytes in compressedBuffer for the current frame; it is reset to 0 after each composed
	 * frame, so the next frame's data starts at index 0.
	 */
	private int decodedLength;
    /**
     * Image-sized ARGB array that the next frame is composed onto; it is null until a frame has
     * been kept, and a frame whose dispose op is 2 does not replace it.
     */
    private int[] canvas;
    /**
     * 256 ARGB entries built from PLTE, with alpha later lowered by tRNS; having 256 entries means
     * any 8-bit index stays in range.
     */
    private int[] palette;
    /**
     * Two raw key bytes, high byte first, compared with gray samples in decodePixels.
     */
    private byte[] grayTransparency;	// tRNS: 회색 투명 키
    /**
     * Six raw key bytes: the high and low bytes of red, green and blue in turn.
     */
    private byte[] rgbTransparency;	// tRNS: RGB 투명 키 (6바이트)

    /** 이미지 크기 및 비트 심도 */
    private int imageWidth;
    private int imageHeight;
    private byte bitDepth;

    /**
     * 생성자
     * @param listener Listener 객체
     */
	public PngDecoder(FrameListener listener) {
		// The listener goes straight to the superclass; decoding state comes from field
		// initialisers and from decode.
		super(listener);
	}

    /*▩▩▩▩▩ 메서드 ▩▩▩▩▩*/

    /**
     * 딜레이 분자 / 분모로 딜레이(밀리초)를 계산한다
     */
	private final int toMillis(int num, int fps) {
		// Numerators below 1 count as zero, and a denominator below 1 is taken as 100, so num 5
		// with fps 0 gives 5 * 1000 / 100 = 50 ms, and num 1 with fps 30 gives 33 ms after integer
		// division.
		if (num < 1) num = 0;
		if (fps < 1) fps = 100;
		return num * 1000 / fps;
	}

    /**
     * 파에스 예측자
     */
    private final int paethPredictor(int a, int b, int c) {
        // p is the linear estimate from left a, up b and upper-left c; the neighbour closest to p
        // wins, with ties going to a and then b. Example: a=10, b=20, c=15 gives p=15 and
        // distances 5, 5 and 0, so c is returned.
        int p = a + b - c;
        int pa = p > a ? p - a : a - p;
        int pb = p > b ? p - b : b - p;
        int pc = p > c ? p - c : c - p;

        if (pc >= pb) {
            if (pb >= pa) {
                return a;
            }
            return b;
        }
        if (pc >= pa) {
            return a;
        }
        return c;
    }

    /**
     * 4바이트 -> int
     */
    public static int readInt(byte[] buf, int offset) {
        // Bytes are big-endian and masked to 0..255 before shifting, so bytes 00 00 01 00 give
        // 256; a first byte of 0x80 or more lands in the sign bit and yields a negative int, which
        // decode treats as an invalid chunk length.
        return ((buf[offset++] & 255) << 24) + ((buf[offset++] & 255) << 16) + ((buf[offset++] & 255) << 8) + (buf[offset++] & 255);
	}

    /**
     * 행 필터를 역변환한다
     */
	private final void unfilterRow(byte pt, int bpp, int rowSize, byte[] buf, int offset, int end, boolean firstRow) {
		// prev is the first index with a full pixel to its left, and the bpp bytes before it use 0
		// as their left neighbour. rowSize here is the stride between row starts including the
		// filter byte, because callers pass len. The byte above is taken as 0 when firstRow is set
		// or when the absolute index is below one stride, which covers the first row of a buffer
		// that starts at 0.
		int prev = offset + bpp;
		// Filter types 0 to 4 are none, sub, up, average and paeth, and an unknown type leaves
		// bytes unchanged. Each case adds its predictor in place, so later bytes see
		// already-restored neighbours, and byte arithmetic wraps modulo 256.
		switch (pt) {
		case 0:
			break;
		case 1:
			while (offset < end) {
				buf[offset] += offset < prev ? 0 : buf[offset - bpp] & 255;
                offset++;
			}
			break;
		case 2:
			while (offset < end) {
				buf[offset] += offset < rowSize || firstRow ? 0 : buf[offset - rowSize] & 255;
                offset++;
			}
			break;
		case 3:
			while (offset < end) {
				// Average adds the floor of (left + up) / 2; for example, left 200 and up 101 give
				// 150.
				buf[offset] += ((offset < prev ? 0 : buf[offset - bpp] & 255) +
					(offset < rowSize || firstRow ? 0 : buf[offset - rowSize] & 255)) / 2 & 255;
				offset++;
			}
			break;
		case 4:
			while (offset < end) {
				// The upper-left neighbour is zero whenever either the left or the up neighbour is
				// missing.
				int p1 = offset < prev ? 0: buf[offset - bpp] & 255;
				int p2 = offset < rowSize || firstRow ? 0 : buf[offset - rowSize] & 255;
				int p3 = offset < prev || offset < rowSize || firstRow ? 0 : buf[offset - bpp - rowSize] & 255;
				buf[offset] += paethPredictor(p1, p2, p3) & 255;
				offset++;
			}
			break;
		}
	}

    /**
     * 팔레트 읽기
     */
	private final void readPalette(byte[] buf, int size, int[] palette) {
		// Reads size / 3 whole RGB triples as opaque colours, at most 256 of them; a 9-byte chunk
		// fills entries 0 to 2, and later entries keep their prior value.
		if (buf == null || size < 0 || palette == null) return;
		int len = size / 3;
		if (len >= palette.length) len = palette.length;
		for (int i = 0, j = 0; i < len; i++) {
			palette[i] = (255 << 24) | (buf[j++] & 255) << 16 |
                (buf[j++] & 255) << 8 | (buf[j++] & 255);
		}
	}

    /**
     * 이미지 데이터 디코딩
     * 각 행은 필터 타입 1바이트 + 데이터로 이루어진다
     */
	private final void decodePixels(byte[] buf, int offset, int[] img, int imgSize,
        int width, int height, int channelQty, boolean interlaced) {
		// Rows are read from offset in steps of len (one filter byte plus rowSize data bytes), and
		// pixels go to img from index 0 until imgSize pixels exist. A failed guard, or a colour
		// type and bit depth pair with no case here, writes nothing.
		if (buf == null || offset < 0 || offset >= buf.length ||
            img == null || imgSize < 0 || imgSize > img.length ||
            width < 1 || height < 1) return;
		int rowSize = rowBytes(channelQty, width);
		int len = rowSize + 1;
        switch (colorType) {
        case 0: // 그레이스케일
            {
                // A gray key needs both tRNS bytes; low depths compare only against the low key
                // byte, while 16-bit compares against both.
                boolean keyed = grayTransparency != null && grayTransparency.length >= 2;
                byte keyHigh = keyed ? grayTransparency[0] : 0;
                byte keyLow = keyed ? grayTransparency[1] : 0;
                switch (bitDepth) {
                case 1:
                    // Eight samples per byte, highest bit first; max stops at width so the padding
                    // bits at the end of a row are skipped. The firstRow flag is raised only for
                    // the first row of an interlaced pass, whose offset inside buf is not zero.
                    for (int row = offset, t = 0; t < imgSize; row += len) {
                        int i = row + 1, max = t + width;
                        unfilterRow(buf[row], 1, len, buf, i, i + rowSize, interlaced && row == offset);
                        while (t < max) {
                            int b = buf[i++];
                            for (int shift = 7; shift >= 0 && t < max; shift--) {
                                int n = b >>> shift & 1;
                                img[t++] = keyed && n == keyLow ? alphaPalette1[n] : grayPalette1[n];
                            }
                        }
                    }
                    break;
                case 2:
                    for (int row = offset, t = 0; t < imgSize; row += len) {
                        int i = row + 1, max = t + width;
                        unfilterRow(buf[row], 1, len, buf, i, i + rowSize, interlaced && row == offset);
                        while (t < max) {
                            int b = buf[i++];
                            // Four 2-bit samples per byte at shifts 6, 4, 2, 0: byte 0xD2 gives
                            // samples 3, 1, 0, 2, which are white, 0x555555, black and 0xaaaaaa,
                            // all opaque unless keyed.
                            for (int shift = 6; shift >= 0 && t < max; shift -= 2) {
                                int n = b >>> shift & 3;
                                img[t++] = keyed && n == keyLow ? alphaPalette2[n] : grayPalette2[n];
                            }
                        }
                    }
                    break;
                case 4:
                    for (int row = offset, t = 0; t < imgSize; row += len) {
                        int i = row + 1, max = t + width;
                        unfilterRow(buf[row], 1, len, buf, i, i + rowSize, interlaced && row == offset);
                        while (t < max) {
                            int b = buf[i++];
                            for (int shift = 4; shift >= 0 && t < max; shift -= 4) {
                                int n = b >>> shift & 15;
                                img[t++] = keyed && n == keyLow ? alphaPalette4[n] : grayPalette4[n];
                            }
                        }
                    }
                    break;
                case 8:
                    for (int row = offset, t = 0; t < imgSize; row += len) {
                        int i = row + 1, max = t + width;
                        unfilterRow(buf[row], 1, len, buf, i, i + rowSize, interlaced && row == offset);
                        while (t < max) {
                            // A key match gives alpha 0 but keeps the gray value in the colour
                            // bits.
                            boolean a = keyed && buf[i] == keyLow;
                            int n = buf[i++] & 255;
                            img[t++] = (a ? 0 : (255 << 24)) | (n << 16) | (n << 8) | n;
                        }
                    }
                    break;
                case 16:
                    for (int row = offset, t = 0; t < imgSize; row += len) {
                        int i = row + 1, max = t + width;
                        unfilterRow(buf[row], 2, len, buf, i, i + rowSize, interlaced && row == offset);
                        while (t < max) {
                            // 16-bit gray keeps only the high sample byte for colour, but the key
                            // must match both bytes.
                            boolean a = keyed && buf[i] == keyHigh && buf[i + 1] == keyLow;
                            int n = buf[i] & 255;
                            i += 2;
                            img[t++] = (a ? 0 : (255 << 24)) | (n << 16) | (n << 8) | n;
                        }
                    }
                    break;
                }
            }
            break;
        case 2: // 트루컬러
            {
                boolean k = rgbTransparency != null && rgbTransparency.length >= 6;
                switch (bitDepth) {
                case 8:
                    {
                        byte kR = 0, kG = 0, kB = 0;
                        if (k) {
                            // 8-bit truecolour compares against the low byte of each 16-bit key
                            // sample, at indexes 1, 3 and 5.
                            kR = rgbTransparency[1];
                            kG = rgbTransparency[3];
                            kB = rgbTransparency[5];
                        }
                        for (int row = offset, j = 0; j < imgSize; row += len) {
                            int i = row + 1, max = j + width;
                            unfilterRow(buf[row], 3, len, buf, i, i + rowSize, interlaced && row == offset);
                            while (j < max) {
                                boolean a = k && buf[i] == kR && buf[i + 1] == kG && buf[i + 2] == kB;
                                int r = buf[i++] & 255;
                                int g = buf[i++] & 255;
                                int bl = buf[i++] & 255;
                                img[j++] = (a ? 0 : (255 << 24)) | (r << 16) | (g << 8) | bl;
                            }
                        }
                    }
                    break;
                case 16:
                    {
                        byte kR1 = 0, kR2 = 0, kG1 = 0, kG2 = 0, kB1 = 0, kB2 = 0;
                        if (k) {
                            kR1 = rgbTransparency[0];
                            kR2 = rgbTransparency[1];
                            kG1 = rgbTransparency[2];
                            kG2 = rgbTransparency[3];
                            kB1 = rgbTransparency[4];
                            kB2 = rgbTransparency[5];
                        }
                        for (int row = offset, j = 0; j < imgSize; row += len) {
                            int i = row + 1, max = j + width;
                            // Six bytes per pixel; only each channel's high byte goes into the
                            // ARGB value.
                            unfilterRow(buf[row], 6, len, buf, i, i + rowSize, interlaced && row == offset);
                            while (j < max) {
                                boolean a = k && buf[i] == kR1 && buf[i + 1] == kR2 && buf[i + 2] == kG1 &&
                                    buf[i + 3] == kG2 && buf[i + 4] == kB1 && buf[i + 5] == kB2;
                                int r = buf[i] & 255;
                                int g = buf[i + 2] & 255;
                                int bl = buf[i + 4] & 255;
                                i += 6;
                                img[j++] = (a ? 0 : (255 << 24)) | (r << 16) | (g << 8) | bl;
                            }
                        }
                    }
                    break;
                }
            }
            break;
        case 3: // 팔레트
            // Without a PLTE chunk this branch writes nothing, and the frame stays zero, that is,
            // fully transparent.
            if (palette == null) break;
            switch (bitDepth) {
            case 1:
                for (int row = offset, t = 0; t < imgSize; row += len) {
                    int i = row + 1, max = t + width;
                    unfilterRow(buf[row], 1, len, buf, i, i + rowSize, interlaced && row == offset);
                    while (t < max) {
                        int b = buf[i++];
                        for (int shift = 7; shift >= 0 && t < max; shift--) {
                            img[t++] = palette[b >>> shift & 1];
                        }
                    }
                }
                break;
            case 2:
                for (int row = offset, t = 0; t < imgSize; row += len) {
                    int i = row + 1, max = t + width;
                    unfilterRow(buf[row], 1, len, buf, i, i + rowSize, interlaced && row == offset);
                    while (t < max) {
                        int b = buf[i++];
                        for (int shift = 6; shift >= 0 && t < max; shift -= 2) {
                            img[t++] = palette[b >>> shift & 3];
                        }
                    }
                }
                break;
            case 4:
                for (int row = offset, t = 0; t < imgSize; row += len) {
                    int i = row + 1, max = t + width;
                    unfilterRow(buf[row], 1, len, buf, i, i + rowSize, interlaced && row == offset);
                    while (t < max) {
                        int b = buf[i++];
                        for (int shift = 4; shift >= 0 && t < max; shift -= 4) {
                            img[t++] = palette[b >>> shift & 15];
                        }
                    }
                }
                break;
            case 8:
                for (int row = offset, w = 0; w < imgSize; row += len) {
                    int i = row + 1, t = w + width;
                    unfilterRow(buf[row], 1, len, buf, i, i + rowSize, interlaced && row == offset);
                    while (w < t) {
                        // Any byte indexes within the 256-entry palette; indexes past the PLTE
                        // entries read 0 unless set.
                        img[w++] = palette[buf[i++] & 255];
                    }
                }
                break;
            }
            break;
        case 4: // 그레이 + 알파
            switch (bitDepth) {
            case 8:
                for (int row = offset, w = 0; w < imgSize; row += len) {
                    int i = row + 1, t = w + width;
                    // Gray is copied into red, green and blue, and alpha comes from the second
                    // sample.
                    unfilterRow(buf[row], 2, len, buf, i, i + rowSize, interlaced && row == offset);
                    while (w < t) {
                        int b = buf[i++] & 255;
                        int a = buf[i++] & 255;
                        img[w++] = (a << 24) | (b << 16) | (b << 8) | b;
                    }
                }
                break;
            case 16:
                for (int row = offset, w = 0; w < imgSize; row += len) {
                    int i = row + 1, t = w + width;
                    unfilterRow(buf[row], 4, len, buf, i, i + rowSize, interlaced && row == offset);
                    while (w < t) {
                        // The extra i++ steps skip the low byte of each 16-bit sample.
                        int b = buf[i++] & 255;
                        i++;
                        int a = buf[i++] & 255;
                        i++;
                        img[w++] = (a << 24) | (b << 16) | (b << 8) | b;
                    }
                }
                break;
            }
            break;
        case 6: // 트루컬러 + 알파
            switch (bitDepth) {
            case 8:
                for (int row = offset, w = 0; w < imgSize; row += len) {
                    int i = row + 1, t = w + width;
                    // Channels arrive in R, G, B, A order and are repacked with A in the top byte.
                    unfilterRow(buf[row], 4, len, buf, i, i + rowSize, interlaced && row == offset);
                    while (w < t) {
                        int r = buf[i++] & 255;
                        int g = buf[i++] & 255;
                        int b = buf[i++] & 255;
                        int a = buf[i++] & 255;
                        img[w++] = (a << 24) | (r << 16) | (g << 8) | b;
                    }
                }
                break;
            case 16:
                for (int row = offset, w = 0; w < imgSize; row += len) {
                    int i = row + 1, t = w + width;
                    unfilterRow(buf[row], 8, len, buf, i, i + rowSize, interlaced && row == offset);
                    while (w < t) {
                        int r = buf[i++] & 255;
                        i++;
                        int g = buf[i++] & 255;
                        i++;
                        int b = buf[i++] & 255;
                        i++;
                        int a = buf[i++] & 255;
                        i++;
                        img[w++] = (a << 24) | (r << 16) | (g << 8) | b;
                    }
                }
                break;
            }
            break;
        }
	}

    /**
     * 인터레이스 이미지 디코딩 (Adam7)
     * @param buf 압축 해제된 데이터
     * @param img 출력 픽셀 배열
     * @param width 전체 이미지 너비
     * @param height 전체 이미지 높이
     * @param channels 채널 수
     */
    private final void decodeInterlaced(byte[] buf, int[] img,
        int width, int height, int channels) {
        // pass is one scratch array reused for every pass; no pass has more than width columns or
        // more than height / 2 + 1 rows, so it always has room. offset walks through buf because
        // the passes are stored one after another.
        if (buf == null || img == null || width < 1 || height < 1) return;
        int[] pass = new int[(height / 2 + 1) * width];
        int offset = 0;
        for (int pt = 0; pt < 7; pt++) {
            int startY = interlaceStartY[pt], startX = interlaceStartX[pt];
            int stepY = interlaceStepY[pt], stepX = interlaceStepX[pt];
            // Pass size rounds up: width 10 with startX 4 and step 8 gives ceil(6 / 8) = 1 column,
            // while width 3 gives ceil(-1 / 8) = 0, so the pass is skipped and consumes no bytes.
            int sw = (int)Math.ceil((width - startX) / (double)stepX);
            if (sw < 1) continue;
            int sh = (int)Math.ceil((height - startY) / (double)stepY);
            if (sh < 1) continue;
            int sub = sw * sh;
            // Each pass is unfiltered as its own small image, so its first row has no row above
            // it; that is why the interlaced flag is set.
            decodePixels(buf, offset, pass, sub, sw, sh, channels, true);
            int i = 0;
            // Pass pixels come out row by row, in the same order that these nested loops visit the
            // target positions.
            for (int y = startY; y < height; y += stepY) {
                for (int x = startX; x < width; x += stepX) {
                    img[y * width + x] = pass[i++];
                }
            }
            // Moves past this pass: one filter byte plus the row bytes, times the pass's rows.
            offset += (rowBytes(channels, sw) + 1) * sh;
        }
    }

    /**
     * 핵심 디코딩 코드<br>
     * 스트림에서 청크를 차례로 읽어 프레임을 디코딩한다.
     * 리스너의 유무와 관련 없이 처리한다.
     */
    @Override
    public final int decode(InputStream inputStream) throws IOException {
		/*▩ 초기화 ▩*/
        byte[] buf = new byte[8192];
		// The first read takes at most 32 bytes; fewer than eight cannot hold the signature.
		int readLen = inputStream.read(buf, 0, 32);
		if (readLen < signature.length) {
            return error = 1;
		}
		int i = 0;
		for (; i < signature.length; i++) {
			if (buf[i] != signature[i]) {
                return error = 1;
			}
		}
		i -= 4;	// 시그니처의 마지막 4바이트를 첫 청크 앞의 CRC 자리로 남긴다
		int off = readLen - i;	// 버퍼 앞에 남아 있는 유효 데이터 길이
		System.arraycopy(buf, i, buf, 0, off);	// 앞으로 당김
		// subBuf gathers the data of each non-image chunk, up to 1280 bytes, so processChunk sees
		// it in one piece; longer chunks are not processed.
		byte[] subBuf = new byte[1280];
        frameCount = 0;
		int subBufLen = 0;
        int length = 0;	// 아직 읽지 않은 현재 청크의 데이터 길이
        // chunkLength and chunkType describe the chunk in progress and persist across reads,
        // because a chunk's data can span several buffer fills.
        int chunkLength = 0;
        int chunkType = 0;

        /*▩▩▩▩▩ 메인 루프 ▩▩▩▩▩*/
        t_main:
		while (waitWhilePaused()) {
			// New bytes go after the off bytes carried over from the previous fill; off is 0
			// unless a short tail was moved to the front.
			int readLen2 = inputStream.read(buf, off, buf.length - off);
            if (readLen2 == -1) {
                break;
			}
			readLen2 += off;	// 버퍼 내 유효 데이터 길이
            int pos = 0;	// 처리된 길이

            /*▩ 내부 루프 ▩*/
            while (waitWhilePaused() && pos < readLen2) {
                int chunkEnd;	// 직전 청크의 CRC 시작 위치
                // 이전에 읽어서 아직 처리되지 않은 실제 데이터가 있으면 먼저 처리
                if (length > 0) {
                    // 남은 데이터가 buf보다 길면 분할하여 처리
                    if (length > readLen2) {
                        // The whole fill belongs to the current chunk: image data goes to the
                        // inflater now, other data is appended to subBuf if it fits, and the break
                        // leads to the next read with length reduced.
                        if (chunkType == CHUNK_IDAT || chunkType == CHUNK_FDAT) {
                            inflate(buf, 0, readLen2);
                        }
                        else {
                            int newLen = subBufLen + readLen2;
                            if (newLen <= subBuf.length) {	// subBuf보다 클 때가 있음
                                System.arraycopy(buf, 0, subBuf, subBufLen, readLen2);
								subBufLen = newLen;
                            }
						}
						length -= readLen2;
						break;
					}
					// The chunk's last length bytes sit at the start of buf and complete it.
					switch (chunkType) {
					case CHUNK_IDAT:
					case CHUNK_FDAT:
						// A true result means the zlib stream ended, so the frame is composed and
						// the inflater and decodedLength are reset for the next frame's stream.
						if (inflate(buf, 0, length)) {
                            composeFrame();
							inflater.reset();
                            decodedLength = 0;
						}
						break;
					default:
						int newSubBufLen = subBufLen + length;
                        if (newSubBufLen <= subBuf.length) {	// subBuf보다 클 때가 있음
                            System.arraycopy(buf, 0, subBuf, subBufLen, length);
                            // processChunk gets chunkLength as the full length, while subBuf holds
                            // the pieces gathered across fills.
                            processChunk(subBuf, chunkType, chunkLength);
							subBufLen = newSubBufLen;
						}
					}
					// The CRC of the finished chunk starts right after its data.
					chunkEnd = length;
                    length = 0;	// 처리 완료했으므로, 다음 청크로
				}
				else {
					chunkEnd = pos;
				}

                int remaining = readLen2 - chunkEnd;

                // CRC + 길이 + 타입을 읽기에 부족하면 남은 부분을 앞으로 당기고 다시 읽는다
                if (remaining < 16) {
					// With fewer than 16 bytes left (more than the 12 bytes for CRC, length and
					// type are required), the tail moves to the front; continue skips the off
					// reset, so the next read appends after it.
					System.arraycopy(buf, chunkEnd, buf, 0, remaining);
					off = remaining;
					continue t_main;
				}
                chunkEnd += 4;	// 직전 청크의 CRC를 건너 뛴다
                // The first chunk reads its CRC slot from the four signature bytes kept at the
                // front of buf, so every chunk is parsed the same way.
                chunkLength = readInt(buf, chunkEnd);
				int dataPos = chunkEnd + 4;	// "길이"를 건너 뛴다
                if (chunkLength < 0) {	// 31비트 길이 초과 시
					break t_main;
				}
				chunkType = readInt(buf, dataPos);
				dataPos += 4;	// 실제 데이터 시작 위치

                // How much of this chunk's data is already in buf.
                int remaining2 = readLen2 - dataPos;
				if (remaining2 < chunkLength) {	// 데이터 일부만 buf에 있음
					switch (chunkType) {
						case CHUNK_IDAT:
							// Partial IDAT data is inflated at once; the rest arrives through the
							// length > 0 path on later fills.
							inflate(buf, dataPos, remaining2);
							subBufLen = 0;	// subBuf는 안 씀
							break;
						case CHUNK_FDAT:
							inflate(buf, dataPos + 4, remaining2 - 4);	// fdAT의 시퀀스 번호 4바이트를 건너 뛴다
							subBufLen = 0;
							break;
						default:
							// A partial non-image chunk is kept in subBuf only if this part fits;
							// otherwise subBufLen drops to 0.
							subBufLen = remaining2;
                            if (subBufLen <= subBuf.length) {
								System.arraycopy(buf, dataPos, subBuf, 0, remaining2);
							}
							else {
								subBufLen = 0;
							}
					}

					// 나머지 데이터는 다음 읽기에서 처리한다
					length = chunkLength - remaining2;
                    // pos reaches readLen2, which ends the inner loop so the next read fetches the
                    // rest.
                    pos = dataPos + remaining2;
                }
                else {	// 데이터 전체가 buf에 있음
					switch (chunkType) {
					case CHUNK_IDAT:
						// A complete IDAT inflates in one call; composeFrame runs only if the zlib
						// stream ended inside it, and otherwise later IDAT chunks continue the
						// same stream.
						if (inflate(buf, dataPos, chunkLength)) {
                            composeFrame();
							inflater.reset();
                            decodedLength = 0;
						}
						subBufLen = 0;
                        break;
					case CHUNK_FDAT:
						if (inflate(buf, dataPos + 4, chunkLength - 4)) {	// 4바이트 이후가 fdAT 데이터
                            composeFrame();
							inflater.reset();
                            decodedLength = 0;
						}
						subBufLen = 0;
						break;
					default:
						// Complete non-image chunks of up to 1280 bytes are parsed straight from
						// subBuf; larger ones are skipped unprocessed.
						subBufLen = chunkLength;
                        if (subBufLen <= subBuf.length) {
                            System.arraycopy(buf, dataPos, subBuf, 0, chunkLength);
                            processChunk(subBuf, chunkType, chunkLength);
                        }
                        else {
                            subBufLen = 0;
                        }
					}
					// pos now points at this chunk's CRC, where the next inner iteration starts.
					pos = dataPos + chunkLength;
                    length = 0;
				}
			}
			off = 0;	// 여기로 오면 다 읽은 것이므로
		}
		/*▩▩▩ 종료 ▩▩▩*/
        if (submitter != null) {
            // finish is called once, with the number of frames submitted; the IEND chunk itself
            // triggers nothing.
            submitter.finish(frameCount);
		}
		// 디코딩이 끝났으므로 참조를 놓는다
		canvas = null;
		compressedBuffer = null;
		palette = null;
		grayTransparency = null;
		rgbTransparency = null;
		// With its Inflater ended and compressedBuffer dropped, the instance cannot decode a
		// second stream.
		inflater.end();
		// Zero submitted frames counts as failure; otherwise error keeps whatever value was set
		// during decoding.
		return frameCount < 1 ? (error = 1) : error;
	}

    /**
     * 2바이트 -> int
     */
    public static int readShort(byte[] buf, int offset) {
        // Unsigned big-endian 16-bit value from 0 to 65535; for example, bytes 01 2C give 300.
        return ((buf[offset++] & 255) << 8) + (buf[offset] & 255);
	}

    /**
     * 청크를 처리한다 (IDAT, fdAT 제외)
     */
    private final void processChunk(byte[] buf, int type, int len) {
		// buf always starts at the chunk's data, and len is the full chunk length, which only PLTE
		// and tRNS use.
		if (buf == null) return;
		switch (type) {
		case CHUNK_IEND:
            // 완료 통지는 디코딩이 끝날 때 한 번만 한다
            break;
		case CHUNK_IHDR: // 필수
            // Fields are read in order, and the first invalid one sets error and stops, leaving
            // later fields at their prior values; width and height also become the default frame
            // size for a PNG without fcTL.
            imageWidth = readInt(buf, 0);
            frameWidth = imageWidth;
            if (imageWidth < 1) {
                error = 1;
                break;
            }
            imageHeight = readInt(buf, 4);
            frameHeight = imageHeight;
            if (imageHeight < 1) {
                error = 1;
                break;
            }
            bitDepth = buf[8];
            if (bitDepth != 1 && bitDepth != 2 && bitDepth != 4 && bitDepth != 8 && bitDepth != 16) {
                error = 1;
                break;
            }
            colorType = buf[9];
            if (colorType != 0 && colorType != 2 && colorType != 3 &&
                colorType != 4 && colorType != 6) {
                error = 1;
                break;
            }
            // Compression and filter methods are stored without checks.
            compressionMethod = buf[10];
            filterMethod = buf[11];
            interlaceMethod = buf[12];
            if (interlaceMethod != 0 && interlaceMethod != 1) {
                error = 1;
                break;
            }
            break;
        case CHUNK_PLTE:
            // A fresh palette replaces any earlier one, so a later tRNS applies to this one.
            palette = new int[256];
            readPalette(buf, len, palette);
            break;
		case CHUNK_ACTL:
            numFrames = readInt(buf, 0);
            numPlays = readInt(buf, 4);
			break;
		case CHUNK_FCTL:    // 없어도 됨
            // fcTL layout: sequence number at 0, width at 4, height at 8, x at 12, y at 16, delay
            // numerator at 20 and denominator at 22, dispose op at 24, blend op at 25.
            sequenceNumber = readInt(buf, 0);
            frameWidth = readInt(buf, 4);
            if (frameWidth < 1) {
                error = 1;
                break;
            }
            frameHeight = readInt(buf, 8);
            if (frameHeight < 1) {
                error = 1;
                break;
            }
            frameX = readInt(buf, 12);
            // The long cast keeps the sum from overflowing, so an x near Integer.MAX_VALUE with
            // width 1000 is rejected instead of wrapping negative.
            if (frameX < 0 || (long)frameX + frameWidth > imageWidth) {
                error = 1;
                break;
            }
            frameY = readInt(buf, 16);
            if (frameY < 0 || (long)frameY + frameHeight > imageHeight) {
                error = 1;
                break;
            }
            frameDelayMillis = toMillis(readShort(buf, 20), readShort(buf, 22));
            disposeOp = buf[24];
            if (disposeOp != 0 && disposeOp != 1 && disposeOp != 2) {
                error = 1;
                break;
            }
            blendOp = buf[25];
            if (blendOp != 0 && blendOp != 1) {
                error = 1;
                break;
            }
            break;
        case CHUNK_TRNS:
            // The palette passed is the current PLTE one, which is null when no PLTE came first.
            readTransparency(buf, len, palette);
            break;
        default:
            break;
        }
	}

    /**
     * tRNS 청크 읽기
     * 그레이스케일(colorType=0): 2바이트 투명 그레이
     * RGB(colorType=2): 6바이트 투명 RGB
     * 팔레트(colorType=3): 엔트리당 1바이트 알파 (PLTE 알파 업데이트)
     */
    private final void readTransparency(byte[] buf, int len, int[] palette) {
        // Only colour types 0, 2 and 3 use tRNS; for any other type the chunk has no effect.
        switch (colorType) {
        case 0:
            if (buf == null || len < 2) break;
			// The bytes are copied because subBuf is overwritten by later chunks.
			grayTransparency = new byte[]{buf[0], buf[1]};
			break;
		case 2:
            if (buf == null || len < 6) break;
			rgbTransparency = new byte[]{buf[0], buf[1], buf[2], buf[3], buf[4], buf[5]};
            break;
        case 3:
            if (buf == null || len < 0 || palette == null) break;
			if (len >= palette.length) len = palette.length;
			for (int i = 0; i < len; i++) {
				// Palette entries start opaque, so ANDing with alpha << 24 | 0xFFFFFF sets the
				// alpha to the tRNS value: 0xFF102030 with byte 0x80 becomes 0x80102030, and
				// entries past the tRNS length stay opaque.
				palette[i] &= (buf[i] & 255) << 24 | 0xFFFFFF;
			}
			break;
		}
	}

    /**
     * 채널 수 계산
     */
    private final int channelCount() {
        // Returns the channels per pixel for each valid colour type, and -1 otherwise, which makes
        // dataSize return -1, so inflate and composeFrame reject the frame.
        switch (colorType) {
        case 0: return 1;	// 그레이스케일
        case 2: return 3;	// 트루컬러
        case 3: return 1;	// 팔레트
        case 4: return 2;	// 그레이 + 알파
        case 6: return 4;	// 트루컬러 + 알파
        }
        return -1;
	}

    /**
     * 하나의 프레임을 이루고 디스패치한다
     * 디스포즈, 블렌드 처리 포함
     */
    private final void composeFrame() {
        // need is the inflated size the frame's data must reach; a short stream, a frame outside
        // the image or an image area beyond int range sets error and submits nothing.
        long need = dataSize(frameWidth, frameHeight);
        if (frameWidth < 1 || frameHeight < 1 || frameX < 0 || frameY < 0 ||
            (long)frameX + frameWidth > imageWidth || (long)frameY + frameHeight > imageHeight ||
            (long)imageWidth * imageHeight > Integer.MAX_VALUE ||
            need < 0 || decodedLength < need) {
            error = 1;
            return;
        }
        // An existing canvas must be image-sized, and the previous rectangle must still fit,
        // because dispose clears it by index.
        if (canvas != null && (canvas.length != imageWidth * imageHeight ||
            (long)prevFrameX + prevFrameWidth > imageWidth || (long)prevFrameY + prevFrameHeight > imageHeight)) {
            error = 1;
            return;
        }
        // The product fits in an int because the frame lies inside the image, whose area was
        // checked above.
        int[] frame = new int[frameWidth * frameHeight];

        // 데이터 디코딩
        if (interlaceMethod == 1) {
            // Both paths read from index 0 of compressedBuffer, where this frame's inflated data
            // starts.
            decodeInterlaced(compressedBuffer, frame,
                frameWidth, frameHeight, channelCount());
        }
        else {
            decodePixels(compressedBuffer, 0, frame,
                frameWidth * frameHeight,
                frameWidth, frameHeight, channelCount(), false);
        }

        // 기존 캔버스로 블렌드
        int[] render;
        // With no canvas yet, the decoded frame is submitted as it is; otherwise a copy of the
        // canvas receives dispose and blend, and canvas itself stays as the base for later frames.
        if (canvas != null) {
            render = new int[imageWidth * imageHeight];
            System.arraycopy(canvas, 0, render, 0, render.length);

            // 직전 프레임의 디스포즈 처리
            if (prevDisposeOp == 1) {   // APNG_DISPOSE_OP_BACKGROUND
                if (prevBlendOp == 0 && disposeOp == 2) {
                    // 직전 blend가 SOURCE이고 현재 dispose가 PREVIOUS면 보관된 캔버스도 함께 지운다
                    canvas = canvas.clone();
                    // rr is the previous rectangle's top-left index and advances one image row per
                    // y.
                    int rr = prevFrameY * imageWidth + prevFrameX;
                    for (int y = 0; y < prevFrameHeight; y++) {
                        for (int x = 0; x < prevFrameWidth; x++) {
                            render[rr + x] = canvas[rr + x] = 0;
                        }
                        rr += imageWidth;
                    }
                }
                else {
                    // 영역 전체를 투명 배경 처리
                    int rr = prevFrameY * imageWidth + prevFrameX;
                    for (int y = 0; y < prevFrameHeight; y++) {
                        for (int x = 0; x < prevFrameWidth; x++) {
                            render[rr + x] = 0;
                        }
                        rr += imageWidth;
                    }
                }
            }

            // 현재 프레임 합성
            if (blendOp == 1) {
                // Blend op 1 composes source over destination: fully opaque source pixels replace
                // the destination, fully transparent ones leave it, and partial ones mix.
                int rr = frameY * imageWidth + frameX, r = 0;
                for (int y = 0; y < frameHeight; r += frameWidth, rr += imageWidth, y++) {
                    for (int x = 0; x < frameWidth; x++) {
                        int s = frame[r + x];
                        // -16777216 is 0xFF000000, the alpha mask, so comparing sa with it tests
                        // for alpha 255.
                        int sa = s & -16777216;
                        if (sa == -16777216) {
                            render[rr + x] = s;
                        }
                        else if (sa != 0) {
                            int d = render[rr + x];
                            int a = (s >>> 24) & 255;
                            int ia = 255 - a;
                            // da is the destination alpha scaled by 1 - a, and oa is the result
                            // alpha; a is at least 1 here, so oa is never 0. Example: red at alpha
                            // 128 over opaque blue gives da 127, oa 255, red 128 and blue 127,
                            // that is, 0xFF80007F.
                            int da = ((d >>> 24) & 255) * ia / 255;
                            int oa = a + da;
                            render[rr + x] =
                                oa << 24 |
                                (((s >>> 16) & 255) * a + ((d >>> 16) & 255) * da) / oa << 16 |
                                (((s >>> 8) & 255) * a + ((d >>> 8) & 255) * da) / oa << 8 |
                                ((s & 255) * a + (d & 255) * da) / oa;
                        }
                    }
                }
            }
            else {
                // Blend op 0 copies the frame's rows over the rectangle, including their alpha.
                int rr = frameY * imageWidth + frameX, r = 0;
                for (int y = 0; y < frameHeight; r += frameWidth, rr += imageWidth, y++) {
                    System.arraycopy(frame, r, render, rr, frameWidth);
                }
            }
            frame = render;
        }

        // frameCount rises only when a submitter exists, because the increment happens inside the
        // submit call.
        if (submitter != null) {
            submitter.submit(++frameCount, frame, imageWidth, imageHeight, frameDelayMillis);
        }

        // 디스포즈 재료로서 보관
        prevFrameWidth = frameWidth;
        prevFrameHeight = frameHeight;
        prevFrameX = frameX;
        prevFrameY = frameY;
        prevDisposeOp = disposeOp;
        prevBlendOp = blendOp;
        // A frame with dispose op 2 does not become the canvas, so the next frame builds on the
        // canvas as it was before this one.
        if (disposeOp != 2) {
            canvas = frame;
        }
    }

    /**
     * 비트 심도와 채널 수로 한 행의 바이트 수를 계산한다
     */
	private final int rowBytes(int ch, int w) {
		// Bits per row are rounded up to whole bytes: bit depth 2, one channel and width 5 give 10
		// bits, so 2 bytes, while 16-bit RGB at width 5 gives 240 bits, so 30 bytes.
		int bitsPerPixel = bitDepth * ch;
		long bitsPerRow = (long)w * bitsPerPixel;
		
		if (bitsPerPixel % 8 == 0) return (int)(bitsPerRow / 8);	// 정수(바이트 단위)
        else {
            long rem = bitsPerRow % 8;
            long quot = bitsPerRow / 8;
            if (rem == 0) return (int)quot;
            else return (int)(quot + 1);
        }
	}

    /**
     * 프레임 크기로 압축 해제된 데이터의 바이트 수를 계산한다 (필터 타입 바이트 포함)
     */
    private final long dataSize(int width, int height) {
        // Each row adds one filter byte. For example, 8-bit RGB at 5 by 3, not interlaced: (5 * 24
        // + 7) / 8 = 15 bytes per row, plus 1, times 3 rows gives 48.
        int ch = channelCount();
        if (ch < 1 || width < 1 || height < 1) return -1;
        long bitsPerPixel = (long)bitDepth * ch;
        if (interlaceMethod != 1) return ((width * bitsPerPixel + 7) / 8 + 1) * height;
        long size = 0;
        for (int pt = 0; pt < 7; pt++) {
            // The same rounded-up pass sizes as decodeInterlaced, in integer arithmetic; empty
            // passes contribute nothing.
            long sw = (width - interlaceStartX[pt] + interlaceStepX[pt] - 1) / interlaceStepX[pt];
            long sh = (height - interlaceStartY[pt] + interlaceStepY[pt] - 1) / interlaceStepY[pt];
            if (sw < 1 || sh < 1) continue;
            size += ((sw * bitsPerPixel + 7) / 8 + 1) * sh;
        }
        return size;
    }

    /**
     * IDAT/fdAT 데이터를 inflate (여러 청크에 걸쳐 이어서 처리)
     * @param buf 입력 버퍼
     * @param off 오프셋
     * @param len 길이
     * @return 스트림 끝(inflater.finished())에 도달하면 true
     */
	private final boolean inflate(byte[] buf, int off, int len) {
        // Any throwable, such as bad compressed data or a failed allocation, sets error and
        // returns false.
        try {
            // limit is the frame's expected inflated size; inflating stops with an error once
            // decodedLength passes it.
            long limit = dataSize(frameWidth, frameHeight);
            if (limit < 0) {
                error = 1;
                return false;
            }
            // The Inflater keeps its state between calls, so one zlib stream can be fed in the
            // pieces that several chunks or buffer fills provide.
            inflater.setInput(buf, off, len);
            while (inflater.getRemaining() > 0 && !inflater.finished()) {
                if (decodedLength > limit) {
                    error = 1;
                    return false;
                }
                // 남은 공간이 부족하면 버퍼 확장
                if (compressedBuffer.length - decodedLength < 1024) {
                    int newSize = compressedBuffer.length < 1048576
                        ? compressedBuffer.length * 2
                        : compressedBuffer.length + 1048576;
                    byte[] newBuf = new byte[newSize];
                    System.arraycopy(compressedBuffer, 0, newBuf, 0, decodedLength);
                    compressedBuffer = newBuf;
                }
                int n = inflater.inflate(compressedBuffer, decodedLength,
                    compressedBuffer.length - decodedLength);
                if (n > 0) decodedLength += n;
            }
            // False means the input ran out before the stream ended, so later chunks must continue
            // it.
            return inflater.finished();
        }
        catch (Throwable e) {
            error = 1;	// 오류 코드를 0이 아닌 값으로 설정한다
            return false;
        }
	}
}
