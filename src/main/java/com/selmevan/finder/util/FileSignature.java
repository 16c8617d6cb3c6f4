/*
 * Recognizes file contents from their leading bytes and, for images, reads pixel size and
 * animation flags or checks that the data is complete. parseImageInfo takes a buffer the caller
 * has already filled from a stream, for instance with readFileInto or readStreamFully, and picks a
 * format from the first byte. It then walks chunks, segments or blocks by refilling that same
 * buffer from the stream, carrying a short tail or a pending skip count from one read to the next,
 * and it closes the stream before returning. isStaticImage does a similar walk with seeks on a
 * RandomAccessFile. The isXxxData methods only compare fixed header bytes in a buffer of at least
 * 16 bytes, and isShortVideo reads track formats through MediaExtractor; all methods are static
 * and share no state.
 */
package com.selmevan.finder.util;

import android.content.res.Resources;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.selmevan.finder.adapter.ApkInfo;
import com.selmevan.finder.adapter.ImageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * 文件签名检测方法
 */
@SuppressWarnings("ConstantConditions")
public final class FileSignature {
    /**
     * 读取出文件前<code>buffer.length</code>个字节
     * @param file 输入的文件
     * @param buffer 数据缓冲区
     * @return if success, return read bytes, else result 0
     */
    public static int readFileInto(File file, byte[] buffer) {
        // Declared outside the try so that finally can close it. It stays null when the file
        // cannot be opened, and the method then returns 0.
        FileInputStream input = null;

        try {
            input = new FileInputStream(file);

            int bytesRead, total = 0;
            final int bufLen = buffer.length;
            do {
                // Each read asks only for the space still free after total, so bytes already read
                // are never overwritten; a short read just repeats the loop.
                bytesRead = input.read(buffer, total, bufLen - total);
                if (bytesRead < 0)
                    break;
                else
                    total += bytesRead;
            } while (total < bufLen);

            // An empty file also gives 0 here, the same value as the error path below. A 10-byte
            // file read into a 16-byte buffer gives 10.
            return total;
        } catch (Exception ignored) {
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (Exception ignored) {}
        }

        return 0;
    }

    /**
     * 尝试向缓冲区读满所有要读的字节数，遇到流结尾时返回已读到的字节数；参数无效或出现I/O错误，返回0。
     * @param input 输入流
     * @param in 数据缓冲区
     * @param offset 开始填充的位置
     * @param length 填充的字节数
     * @return 读到的字节数
     */
    public static int readStreamFully(InputStream input, byte[] in, int offset, int length) {
        // Ranges outside the array are rejected before any read. offset must be strictly below
        // in.length, so offset 4 with length 12 passes on a 16-byte array, but offset 16 with
        // length 0 returns 0.
        if (input == null || in == null || offset < 0 || offset >= in.length
                || length < 0 || offset + length > in.length)
            return 0;

        int totalRead = 0;
        do {
            int bytesRead;
            try {
                // Each read lands at offset + totalRead, so it continues right after the bytes
                // already filled.
                bytesRead = input.read(in, offset + totalRead, length - totalRead);
            } catch (Exception e) {
                // An exception drops the count of bytes already read, so the caller gets 0 even if
                // part of the range was filled.
                return 0;
            }

            if (bytesRead < 0)
                break;
            else
                totalRead += bytesRead;
        } while (totalRead < length);

        // Less than length only when the stream ended early.
        return totalRead;
    }

    /** 从字节数据中解析32位整数 */
    private static int readInt32(byte[] data, int offset, boolean bigEndian) {
        // Each byte is masked with 0xff so sign extension cannot spill into the higher bits. Bytes
        // 00 00 01 02 give 258 big-endian and 0x02010000 little-endian. A top byte of 0x80 or more
        // gives a negative int, which the callers treat as an invalid length.
        int value;
        if (bigEndian)
            value = ((data[offset    ] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16)
                  + ((data[offset + 2] & 0xff) << 8) +  (data[offset + 3] & 0xff);
        else
            value =  (data[offset    ] & 0xff) +        ((data[offset + 1] & 0xff) << 8)
                  + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 3] & 0xff) << 24);
        return value;
    }

    /** 从字节数据中解析16位正数 */
    private static int readInt16(byte[] data, int offset, boolean bigEndian) {
        // Both bytes are masked, so the result is always in 0..65535. Bytes 01 02 give 258
        // big-endian and 513 little-endian.
        int value;
        if (bigEndian)
            value = ((data[offset    ] & 0xff) << 8) + (data[offset + 1] & 0xff);
        else
            value =  (data[offset    ] & 0xff) + ((data[offset + 1] & 0xff) << 8);
        return value;
    }

    /**
     * 解析资源，出错时返回null
     * @param user 资源
     * @param resName 资源名
     * @return 解析结果
     */
    public static ApkInfo loadResourceImage(Resources user, String resName) {
        // Any Exception thrown by ThumbnailHelper.parseApkInfo becomes null, so callers only need
        // a null check.
        ApkInfo result;
        try {
            result = ThumbnailHelper.parseApkInfo(user, resName);
        } catch (Exception ignored) {
            result = null;
        }
        return result;
    }

    /**
     * 判断字节缓冲区中的图像数据类型并解析尺寸，结束时关闭输入流
     * @param file 要检查的文件（不能为null）
     * @param input 图片数据
     * @param buffer 缓冲区
     * @param dataLen 已经读入缓冲区的数据量(必须保证已经读过了)
     * @param pngNeedsAnimation PNG读到IHDR后是否继续查找acTL块
     * @param gifNeedsAnimation GIF是否继续检查是否有多帧
     * @param webpNeedsAnimation 未使用
     * @return 返回null表示损坏或不是图像
     */
    public static ImageInfo parseImageInfo(File file, InputStream input, byte[] buffer, int dataLen
            , boolean pngNeedsAnimation, boolean gifNeedsAnimation, boolean webpNeedsAnimation) {
        // This check runs before the try, so the stream is closed here when it fails. The 16-byte
        // minimum keeps every signature byte read below inside the data.
        if (null == file || null == input || null == buffer || buffer.length < 16 || dataLen < 16) {
            try {
                if (input != null)
                    input.close();
            } catch (Exception ignored) {}
            return null;
        }

        // Every return inside this try still passes through finally, which closes input. An
        // exception during parsing, such as an index past the end of the buffer, is swallowed and
        // ends in the null at the bottom.
        try {
            // The first byte selects the format. Each case checks the rest of its signature and
            // returns null on a mismatch.
            int magicNO = buffer[0] & 0xff;

            switch (magicNO) {
                case 0x52: { // WEBP
                    // Bytes 4 to 7, the RIFF size, are not checked here.
                    if ((buffer[1] & 0xff) != 0x49 || (buffer[2] & 0xff) != 0x46 || (buffer[3] & 0xff) != 0x46
                            || (buffer[8] & 0xff) != 0x57 || (buffer[9] & 0xff) != 0x45
                            || (buffer[10] & 0xff) != 0x42 || (buffer[11] & 0xff) != 0x50)
                        return null;

                    // 跨越缓冲区时剩余要跳过的字节数
                    int offset = 0;
                    // The 12-byte file header is dropped by moving the remaining bytes to the
                    // front, so chunk parsing starts at index 0 and the reads below append after
                    // those bytes.
                    int available = dataLen - 12;
                    ImageInfo result = null;
                    System.arraycopy(buffer, 12, buffer, 0, available);
                    // Each pass fills the free space after the carried bytes, and the inner loop
                    // walks chunks in buffer[0..end). The scan stops when the stream ends.
                    for (int r; (r = input.read(buffer, available, buffer.length - available)) != -1;) {
                        // j is the start of the current chunk. Every exit from this loop sets
                        // available to the number of bytes kept at the front for the next read.
                        for (int j = 0, end = r + available; ; ) {
                            if (j >= end) {
                                available = 0;
                                break;
                            }

                            if (offset > 0) {
                                // When the pending skip covers the whole buffer, it shrinks by the
                                // bytes discarded and nothing is carried over. With offset 5000
                                // and end 3000, the next read starts with offset 2000.
                                if (offset >= end) {
                                    offset -= end;
                                    available = 0;
                                    break;
                                }

                                // Otherwise the skip ends inside this buffer. The skipped bytes
                                // began at index 0 of the refilled buffer, so the next chunk
                                // starts at index offset.
                                j = offset;
                                offset = 0;
                            }

                            available = end - j;
                            // A chunk is parsed only with at least 18 bytes in hand. A shorter
                            // tail moves to the front and the next read is appended to it.
                            if (available < 18) {
                                System.arraycopy(buffer, j, buffer, 0, available);
                                break;
                            }

                            // FourCC
                            int tag = readInt32(buffer, j, true);
                            j += 4;

                            int imageSize = readInt32(buffer, j, false); // LE
                            j += 4;

                            // A size field of 2^31 or more reads as negative. Parsing then stops
                            // and returns whatever was found so far.
                            if (imageSize < 0) {
                                return result;
                            }

                            switch (tag) {
                                case 0x5650384C: { // VP8L
                                    // Reading starts at j + 1, skipping the byte at j. Width-1 is
                                    // in bits 0-13 and height-1 in bits 14-27; bits 0x0003C0FF
                                    // give width 0xFF + 1 = 256 and height 15 + 1 = 16.
                                    int bits = (buffer[j + 1] & 0xff) + ((buffer[j + 2] & 0xff) << 8)
                                            + ((buffer[j + 3] & 0xff) << 16) + ((buffer[j + 4] & 0xff) << 24);
                                    // 宽高各14位
                                    result = new ImageInfo("image/webp", (bits & 0x3fff) + 1, (bits >>> 14 & 0x3fff) + 1);
                                    // No return here, so the scan goes on and a later animation
                                    // chunk can still mark the image as animated.
                                    break;
                                }

                                case 0x56503820: { // VP8
                                    // 14BIT
                                    int width = (buffer[j + 6] & 0xff) + ((buffer[j + 7] & 0xff) << 8);
                                    int height = (buffer[j + 8] & 0xff) + ((buffer[j + 9] & 0xff) << 8);
                                    // The top two bits of each 16-bit field are dropped, so 0x4280
                                    // becomes 0x0280, which is 640.
                                    width = (width & 0x3fff);
                                    height = (height & 0x3fff);
                                    // A VP8 chunk ends the scan at once. If a VP8X chunk came
                                    // first, its object is reused and only its size is overwritten
                                    // with the VP8 values.
                                    if (null == result) {
                                        return new ImageInfo("image/webp", width, height);
                                    }
                                    result.height = height;
                                    result.width = width;
                                    return result;
                                }

                                case 0x56503858: { // VP8X
                                    // Width and height are 24-bit little-endian values at payload
                                    // bytes 4-6 and 7-9, each stored minus one. Bytes FF 01 00
                                    // give 0x1FF + 1 = 512.
                                    int width = (buffer[j + 4] & 0xff)
                                            + ((buffer[j + 5] & 0xff) << 8)
                                            + ((buffer[j + 6] & 0xff) << 16) + 1;
                                    int height = (buffer[j + 7] & 0xff)
                                            + ((buffer[j + 8] & 0xff) << 8)
                                            + ((buffer[j + 9] & 0xff) << 16) + 1;
                                    result = new ImageInfo("image/webp", width, height);
                                    // The scan continues after VP8X so that a following ANIM or
                                    // ANMF chunk can set the animation flag.
                                    break;
                                }

                                case 0x414E494D: // "ANIM"
                                case 0x414E4D46: // "ANMF"
                                    // An animation chunk that comes before any size chunk gives
                                    // null rather than a result with no size.
                                    if (null == result) {
                                        return null;
                                    }
                                    result.webpAnimated = true;
                                    return result;
                            }

                            // Chunk data is padded to an even length.
                            if ((imageSize & 1) != 0)
                                imageSize += 1;
                            // When the chunk body runs past the buffer, the rest becomes the
                            // pending skip and j jumps to end, which forces the next read. A size
                            // of 101 is padded to 102; with 40 bytes left, offset becomes 62.
                            int left = end - j;
                            if (left < imageSize) {
                                offset = imageSize - left;
                                j += left;
                            }
                            else
                                j += imageSize;
                        }
                    }

                    // Reached at the end of the stream. A size found without any animation chunk
                    // is returned as not animated, and null is returned if no size chunk was seen.
                    return result;
                }

                case 0xff: { // JPEG
                    if ((buffer[1] & 0xff) != 0xd8 || (buffer[2] & 0xff) != 0xff)
                        return null;

                    // The 2-byte start marker is dropped, so buffer[0] should be the 0xff of the
                    // next marker. The rest of the first read stays in the buffer and new reads
                    // append after it.
                    int available = dataLen - 2;
                    System.arraycopy(buffer, 2, buffer, 0, available);

                    // 上一个标记的前缀字节和类型
                    int prefix = 0;
                    int type = 0;
                    // 跨越缓冲区时剩余要跳过的字节数
                    int dataSize = 0;
                    // Refills the same way as the WEBP branch. dataSize carries a skip that ran
                    // past the buffer, and a short tail is moved to the front before the next
                    // read.
                    for (int r; (r = input.read(buffer, available, buffer.length - available)) != -1;) {
                        for (int j = 0, end = available + r; ; ) {
                            if (j >= end) {
                                available = 0;
                                break;
                            }

                            if (dataSize > 0) {
                                if (dataSize >= end) {
                                    dataSize -= end;
                                    available = 0;
                                    break;
                                }

                                j = dataSize;
                                dataSize = 0;
                            }

                            // 注释段之后跳过填充的0
                            if (type == 0xfe && prefix == 0xff) {
                                // Runs only right after a comment segment (type 0xfe). j may reach
                                // end here, which leaves available at 0 below.
                                while (j < end && buffer[j] == 0) {
                                    j += 1;
                                }
                            }

                            available = end - j;
                            // Nine bytes cover the marker, the 2-byte length and the bytes read
                            // for the size, so the reads at j + 2 through j + 8 from the marker
                            // stay in range.
                            if (available >= 9) {
                                prefix = buffer[j] & 0xff;
                                type = buffer[j + 1] & 0xff;
                                // Any byte other than 0xff where a marker is expected is treated
                                // as not a JPEG.
                                if (prefix != 0xff)
                                    return null;

                                // 跳过填充的0xff
                                int limit = end - 2;
                                // Each 0xff followed by 0xff moves j forward by one. limit = end -
                                // 2 keeps j + 1 inside the data.
                                while (type == 0xff && prefix == 0xff && j < limit) {
                                    j += 1;
                                    prefix = buffer[j] & 0xff;
                                    type = buffer[j + 1] & 0xff;
                                }

                                available = end - j;
                                // Checked again because the fill bytes may have used up part of
                                // the 9 bytes. If too few remain, the copy below carries the bytes
                                // from the marker into the next read.
                                if (available >= 9) {
                                    j += 2;
                                    // The length counts its own 2 bytes but not the marker. j is
                                    // therefore moved past the marker first, and the skip below is
                                    // measured from the length field.
                                    int len = readInt16(buffer, j, true);
                                    if (len < 2)
                                        return null;

                                    switch (type) {
                                        // These marker types carry the frame size: height at j + 3
                                        // and width at j + 5, both big-endian, while ImageInfo
                                        // takes width first. Bytes 01 E0 02 80 give height 480 and
                                        // width 640.
                                        case 0xc0:
                                        case 0xc1:
                                        case 0xc2:
                                        case 0xc3:
                                        case 0xc5:
                                        case 0xc6:
                                        case 0xc7:
                                        case 0xc8:
                                        case 0xc9:
                                        case 0xca:
                                        case 0xcb:
                                        case 0xcd:
                                        case 0xce:
                                        case 0xcf:
                                            return new ImageInfo("image/jpeg", readInt16(buffer, j + 5, true)
                                                    , readInt16(buffer, j + 3, true));
                                        // These markers end the scan with null because no size was
                                        // found before them.
                                        case 0xd9:
                                        case 0xda:
                                            return null;
                                        default: {
                                            // Any other segment is skipped by len, and a skip past
                                            // the end of the buffer is carried as dataSize. len
                                            // 300 with 120 bytes left sets dataSize to 180.
                                            int left = end - j;
                                            if (left < len) {
                                                dataSize = len - left;
                                                j += left;
                                            }
                                            else
                                                j += len;
                                            // Goes back to the top of the loop, where a pending
                                            // dataSize moves j to its place in the next buffer.
                                            continue;
                                        }
                                    }
                                }
                            }

                            // Reached with fewer than 9 bytes from j. Those bytes move to the
                            // front and the next read appends to them.
                            System.arraycopy(buffer, j, buffer, 0, available);
                            break;
                        }
                    }

                    // The stream ended before any size marker, so the result is null.
                    return null;
                }

                case 0x47: { // GIF
                    // Either version byte, 0x37 or 0x39, is accepted at index 4.
                    if ((buffer[1] & 0xff) != 0x49 || (buffer[2] & 0xff) != 0x46 || (buffer[3] & 0xff) != 0x38
                            || ((buffer[4] & 0xff) != 0x39 && (buffer[4] & 0xff) != 0x37) || (buffer[5] & 0xff) != 0x61)
                        return null;

                    if (dataLen < 12) {
                        int bytesRead = readStreamFully(input, buffer, dataLen, 128 - dataLen);
                        if (bytesRead > 0)
                            dataLen += bytesRead;
                    }

                    if (dataLen < 12)
                        return null;

                    // 都是LE
                    int width = readInt16(buffer, 6, false);
                    int height = readInt16(buffer, 8, false);
                    // The logical screen size comes from bytes 6-9. Bytes 40 01 F0 00 give 320 by
                    // 240.
                    ImageInfo result = new ImageInfo("image/gif", width, height);
                    // Only with gifNeedsAnimation set are the blocks walked to look for a second frame.
                    // Otherwise the header size is returned as is.
                    if (!gifNeedsAnimation) {
                        return result;
                    }

                    // Byte 10 holds the global table flag in bit 7 and the size exponent in bits
                    // 0-2.
                    byte packed = buffer[10];
                    // 是否有全局颜色表
                    boolean hasGct = (packed & 0x80) != 0;
                    // The table has 2 << n entries of 3 bytes each. n = 7 gives 256 entries, so
                    // 768 bytes are skipped.
                    int gctSize = 2 << (packed & 0x7);
                    // 当前位置要跳过的字节数
                    int len = hasGct ? gctSize * 3 : 0;
                    // Drops the 13-byte header. The global color table, if there is one, becomes
                    // the first skip, applied in the loop because skipPending starts true.
                    int available = dataLen - 13;
                    System.arraycopy(buffer, 13, buffer, 0, available);
                    // 刚设置好要跳过的长度，下一步不读取
                    boolean skipPending = true;
                    // 是否在数据子块中
                    boolean inBlock = false;
                    // 已识别到一帧图像
                    boolean hasFrame = false;
                    // 跨越缓冲区时剩余要跳过的字节数
                    int offset = 0;

                    // Each pass refills after the carried bytes. The inner loop is a small state
                    // machine driven by skipPending, inBlock and len.
                    for (int r; (r = input.read(buffer, available, buffer.length - available)) != -1;) {
                        for (int j = 0, total = r + available; ; ) {
                            if (j >= total) {
                                available = 0;
                                break;
                            }

                            if (offset > 0) {
                                if (offset >= total) {
                                    offset -= total;
                                    available = 0;
                                    break;
                                }

                                j = offset;
                                offset = 0;
                            }

                            // The first step after len is set must skip those bytes, not read a
                            // new byte. Clearing the flag here lets the shared skip at the bottom
                            // run once.
                            if (skipPending) {
                                skipPending = false;
                            }
                            else if (inBlock) {
                                // Inside a sub-block chain, each step reads one size byte and then
                                // skips that many bytes. j < total holds here because the top of
                                // the loop has already left when j >= total.
                                len = buffer[j] & 0xff;
                                ++j;
                                // 长度为0的子块表示结束
                                if (len < 1)
                                    inBlock = false;
                            }
                            else {
                                available = total - j;
                                // Ten bytes cover an image descriptor, the separator plus 9 bytes,
                                // so buffer[j + 9] stays in range.
                                if (available < 10) {
                                    System.arraycopy(buffer, j, buffer, 0, available);
                                    break;
                                }

                                int tag = buffer[j] & 0xff;
                                // 0x2c starts an image, and a second one means more than one
                                // frame.
                                if (tag == 0x2c) {
                                    if (hasFrame) {
                                        result.gifAnimated = true;
                                        return result;
                                    }
                                    byte flag = buffer[j + 9];
                                    // 局部颜色表，再加上LZW最小码长的1字节
                                    boolean hasLoc = (flag & 0x80) != 0;
                                    // The local table bytes plus one code-size byte form the skip
                                    // before the sub-blocks. flag 0x85 gives (2 << 5) * 3 + 1 =
                                    // 193.
                                    len = hasLoc ? (2 << (flag & 0x07)) * 3 + 1 : 1;
                                    j += 10;
                                    skipPending = true;
                                    inBlock = true;
                                    hasFrame = true;
                                }
                                else if (tag == 0x21) {
                                    // 0x21 starts an extension. Byte j + 1 is its label, which is
                                    // not checked, and byte j + 2 is the first sub-block size,
                                    // skipped before the chain continues.
                                    len = buffer[j + 2] & 0xff;
                                    j += 3;
                                    skipPending = true;
                                    inBlock = true;
                                }
                                else if (tag == 0) {
                                    // A lone zero byte is stepped over.
                                    ++j;
                                }
                                else {
                                    // Any other byte, 0x3b included, ends the walk with the result
                                    // found so far, which is not marked animated.
                                    return result;
                                }
                            }

                            // Shared skip: j advances by len and any overflow is carried as
                            // offset. len is then cleared, so a later step that sets no new length
                            // skips nothing.
                            int left = total - j;
                            if (left < len) {
                                offset = len - left;
                                j += left;
                            }
                            else {
                                j += len;
                            }
                            len = 0;
                        }
                    }

                    // The stream ended after at most one image descriptor.
                    return result;
                }

                case 0x42: { // BMP
                    // Requires 0x4D as the second byte, a non-zero size field in bytes 2-5 and
                    // zero bytes in 6-9.
                    if ((buffer[1] & 0xff) != 0x4D || (
                                ((buffer[2] & 0xff) == 0) && ((buffer[3] & 0xff) == 0) && ((buffer[4] & 0xff) == 0) && ((buffer[5] & 0xff) == 0)
                                    || ((buffer[6] & 0xff) != 0) || ((buffer[7] & 0xff) != 0) || ((buffer[8] & 0xff) != 0) || ((buffer[9] & 0xff) != 0))
                    )
                        return null;

                    // Tops the data up to 26 bytes so that the width and height fields at 18-25
                    // are present.
                    if (dataLen < 26)
                        dataLen += input.read(buffer, dataLen, 128 - dataLen);

                    if (dataLen < 26)
                        return null;

                    // BMP头中记录的文件总长度
                    long length = readInt32(buffer, 2, false);
                    // A size field of 2^31 or more is negative after readInt32 and is rejected, as
                    // is any size larger than the real file.
                    if (length < 0 || length > file.length())
                        return null;

                    // 数据偏移值
                    int dataOffset = readInt32(buffer, 10, false);
                    // 信息头大小
                    int headerSize = readInt32(buffer, 14, false);
                    // The info header must fit between the 14-byte file header and the pixel data.
                    // headerSize 40 needs a dataOffset of at least 54.
                    if (headerSize < 0 || headerSize + 14 > dataOffset)
                        return null;

                    // 宽高取绝对值
                    int width = readInt32(buffer, 18, false);
                    int height = readInt32(buffer, 22, false);
                    return new ImageInfo("image/bmp", width < 0 ? -width : width, height < 0 ? -height : height);
                }

                case 0x89: { // PNG
                    if ((buffer[1] & 0xff) != 0x50 || (buffer[2] & 0xff) != 0x4e || (buffer[3] & 0xff) != 0x47
                            || (buffer[4] & 0xff) != 0x0d || (buffer[5] & 0xff) != 0x0a || (buffer[6] & 0xff) != 0x1a
                            || (buffer[7] & 0xff) != 0x0a)
                        return null;

                    // 跨越缓冲区时剩余要跳过的字节数
                    int offset = 0;
                    // Drops the 8-byte signature so that chunks start at index 0.
                    int available = dataLen - 8;
                    ImageInfo result = null;
                    System.arraycopy(buffer, 8, buffer, 0, available);
                    for (int r; (r = input.read(buffer, available, buffer.length - available)) != -1; ) {
                        for (int j = 0, end = r + available; ; ) {
                            if (j >= end) {
                                available = 0;
                                break;
                            }

                            if (offset > 0) {
                                if (offset >= end) {
                                    offset -= end;
                                    available = 0;
                                    break;
                                }

                                j = offset;
                                offset = 0;
                            }

                            available = end - j;
                            // Sixteen bytes cover the length, the type and the 8 IHDR bytes read
                            // for width and height.
                            if (available < 16) {
                                System.arraycopy(buffer, j, buffer, 0, available);
                                break;
                            }

                            // Each chunk holds the length first and the type second, the reverse
                            // of the WEBP order, and both are big-endian.
                            int imageSize = readInt32(buffer, j, true);
                            j += 4;

                            if (imageSize < 0)
                                return result;

                            int tag = readInt32(buffer, j, true);
                            j += 4;

                            switch (tag) {
                                // Reaching image data or the end chunk stops the scan. Without
                                // IHDR before it, the result is still null.
                                case 0x49444154: // "IDAT"
                                case 0x49454e44: // "IEND"
                                case 0x66644154: // "fdAT"
                                    return result;
                                case 0x49484452: { // IHDR
                                    // Width and height are the first two big-endian ints of the
                                    // IHDR data. 00 00 02 80 00 00 01 E0 gives 640 by 480.
                                    int width = readInt32(buffer, j, true);
                                    int height = readInt32(buffer, j + 4, true);
                                    result = new ImageInfo("image/png", width, height);
                                    // Only with pngNeedsAnimation set does the scan go on past IHDR to
                                    // look for acTL.
                                    if (!pngNeedsAnimation)
                                        return result;
                                    break;
                                }
                                case 0x6163544c: // acTL
                                    // acTL only marks a result that already exists. Before IHDR it
                                    // returns null.
                                    if (null != result)
                                        result.apngAnimated = true;
                                    return result;
                            }

                            // 块数据之后还有4字节CRC
                            imageSize += 4;
                            // Skips the data plus the CRC, counted from the start of the data, and
                            // keeps any overflow in offset. An IHDR length of 13 becomes 17.
                            int left = end - j;
                            if (left < imageSize) {
                                offset = imageSize - left;
                                j += left;
                            }
                            else
                                j += imageSize;
                        }
                    }

                    // The stream ended inside the chunk walk, which gives null even if IHDR was
                    // read.
                    return null;
                }
            }

        } catch (Exception ignored) {
        } finally {
            try {
                // Runs for every path through the try, including the returns inside the switch.
                input.close();
            } catch (Exception ignored) {}
        }

        // Reached for an unknown first byte or after a swallowed exception.
        return null;
    }

    /**
     * 从文件头开始检查图像文件的数据是否完整
     * @param input 输入的文件
     * @return 数据完整或不是可识别的格式时返回true
     */
    public static boolean isStaticImage(RandomAccessFile input) throws IOException {
        // Only the BMP branch returns this variable.
        boolean result = false;
        // One buffer holds the header bytes, the segment headers and the chunks read while
        // searching for the JPEG end marker.
        byte[] buffer = new byte[8196];
        // 头部识别临时数据
        int available = 6;
        // readFully throws EOFException when fewer than 6 bytes are left, and that exception
        // leaves the method through its throws clause.
        input.readFully(buffer, 0, available);

        long length;
        // JPEG: walks the markers, seeking past each segment up to the start of scan, then
        // searches the rest of the file for an 0xff 0xd9 pair.
        if ((buffer[0] & 0xff) == 0xff && (buffer[1] & 0xff) == 0xd8 && (buffer[2] & 0xff) == 0xff) {
            // idx is where the current marker starts. On the first pass it follows the 2-byte
            // start marker; later passes reset it to 0 after a 4-byte read.
            int idx = 2;
            while (true) {
                int next = idx + 1;
                // A byte that is not a marker returns true, so such data counts as complete.
                if ((buffer[idx] & 0xff) != 0xff)
                    return true;

                int type = buffer[next] & 0xff;
                if (type != 0xff) {
                    switch (type) {
                        case 0xd9: // EOI
                        case 0xd8: // SOI
                            // An end or start marker here, before any scan data, makes the result
                            // false.
                            return false;
                        case 0xda: { // SOS
                            // 段长度未使用
                            readInt16(buffer, next + 1, true);
                            // 在剩余数据中查找结束标记FFD9
                            long leftBytes = input.length() - input.getFilePointer();
                            // prevFF is kept across reads, so an 0xff at the end of one chunk and
                            // a 0xd9 at the start of the next still match.
                            boolean prevFF = false;
                            int r;
                            for (; leftBytes > 0; leftBytes -= r) {
                                r = input.read(buffer, 0, leftBytes > 8196 ? 8196 : (int) leftBytes);
                                if (r == -1)
                                    break;

                                for (int k = 0; k < r; k++) {
                                    int b = buffer[k] & 0xff;
                                    // Any byte other than 0xd9 sets prevFF to whether that byte is
                                    // 0xff. A 0xd9 that does not follow 0xff leaves prevFF false.
                                    if (b != 0xd9)
                                        prevFF = b == 0xff;
                                    else if (prevFF)
                                        return true;
                                }
                            }
                            // No 0xff 0xd9 pair was found before the end of the file.
                            return false;
                        }

                        default:
                            // The length comes right after the marker type.
                            next++;
                            int len = readInt16(buffer, next, true);
                            // A length of 2 or less leaves nothing to skip and is treated as
                            // corrupt, reported by an exception rather than by false.
                            if (len <= 2) {
                                throw new IOException("ERROR:Invalid type length");
                            }

                            // 跳过剩余字节
                            input.seek(input.getFilePointer() + len - 2);
                            // 读下一个标记和长度
                            try {
                                // The pointer sits right after the length bytes, so the seek of
                                // len - 2 skips exactly the segment body. On the first pass the
                                // 6-byte header ends there; on later passes the 4-byte read does.
                                input.readFully(buffer, 0, 4);
                            }
                            // 可能到文件结尾了
                            catch (Exception ignored) {
                                // The file ended before the next marker, so it counts as
                                // incomplete.
                                return false;
                            }
                            break;
                    }
                }
                else {
                    // 将剩余的数据拷贝到头部
                    int j = 0;
                    // Fill byte 0xff: the bytes after it are shifted to the front and more are
                    // read so that a full 4-byte marker header starts at 0. With ff ff at indices
                    // 2 and 3 of the first read, indices 3-5 move to 0-2 and one more byte is
                    // read.
                    for (; next < available; next++, j++) {
                        buffer[j] = buffer[next];
                    }
                    if (j < 4) {
                        try {
                            input.readFully(buffer, j, 4 - j);
                        } catch (Exception ignored) {
                            return false;
                        }
                    }
                }
                // Every later pass looks at a 4-byte marker header at index 0.
                available = 4;
                idx = 0;
            }
        }

        // filter PNG header
        if ((buffer[0] & 0xff) == 0x89 && (buffer[1] & 0xff) == 0x50 && (buffer[2] & 0xff) == 0x4e && (buffer[3] & 0xff) == 0x47
                && (buffer[4] & 0xff) == 0x0d && (buffer[5] & 0xff) == 0x0a) {
            try {
                // Six signature bytes matched, and the last two are read here.
                input.readFully(buffer, 0, 2);
            } catch (Exception ignored) {
                return false;
            }

            // A mismatch in these two bytes counts as an unrecognized format, so the result is
            // true.
            if ((buffer[0] & 0xff) != 0x1a || (buffer[1] & 0xff) != 0x0a)
                return true;

            length = input.length();
            boolean haveIHDR = false;
            boolean haveIDAT = false;
            // Walks the chunks by seeking over each body and stops when the pointer is exactly at
            // the end of the file. A seek past the end makes the difference negative; the next
            // readFully then fails and returns false.
            while ((length - input.getFilePointer()) != 0) {
                try {
                    input.readFully(buffer, 0, 8);
                } catch (Exception ignored) {
                    return false;
                }

                // read chunk
                int chunkLen = readInt32(buffer, 0, true);
                int type = readInt32(buffer, 4, true);
                // A zero or negative length seeks nothing, so only the header and the CRC are
                // consumed.
                if (chunkLen > 0)
                    input.seek(input.getFilePointer() + chunkLen);

                try {
                    // CRC
                    input.readFully(buffer, 0, 4);

                    // The CRC is read before the type is checked, so a chunk cut off before its
                    // CRC fails first. IHDR must come once and before any IDAT, and IEND decides
                    // the result at once.
                    switch (type) {
                        case 0x49444154: // IDAT
                            if (!haveIHDR) {
                                return false;
                            }
                            haveIDAT = true;
                            break;
                        case 0x49454e44: // IEND
                            return haveIHDR && haveIDAT;
                        case 0x49484452: // IHDR
                            if (haveIHDR || haveIDAT) {
                                return false;
                            }
                            haveIHDR = true;
                            break;
                    }
                } catch (Exception ignored) {
                    return false;
                }
            }

            // The file ended without IEND, and it still counts as complete if both IHDR and IDAT
            // were seen.
            return haveIHDR && haveIDAT;
        }
        // filter BMP header
        else if ((buffer[0] & 0xff) == 0x42 && (buffer[1] & 0xff) == 0x4d) {
            // The stored file size at bytes 2-5 is already in the first six bytes read.
            length = input.length();
            // 头中记录的文件长度不能超过实际长度
            if (readInt32(buffer, 2, false) > length)
                return false;

            try {
                // The next 12 bytes are file bytes 6-17, so index 4 is file offset 10 and index 8
                // is file offset 14, the same fields parseImageInfo reads.
                input.readFully(buffer, 0, 12);
            } catch (Exception ignored) {
                return result;
            }

            // 数据偏移值
            int dataOffset = readInt32(buffer, 4, false);
            // 信息头大小
            int headerSize = readInt32(buffer, 8, false);
            // Same rule as parseImageInfo, plus a positive header size. Offset 54 with a header of
            // 40 passes.
            if (dataOffset - 14 >= headerSize && headerSize > 0)
                result = true;
            return result;
        }
        // filter GIF header
        else if ((buffer[0] & 0xff) == 0x47 && (buffer[1] & 0xff) == 0x49 && (buffer[2] & 0xff) == 0x46 && (buffer[3] & 0xff) == 0x38
                && (((buffer[4] & 0xff) == 0x39) || ((buffer[4] & 0xff) == 0x37))
                && (buffer[5] & 0xff) == 0x61) {
            length = input.length();
            try {
                // Reads the 7 remaining bytes of the screen descriptor. buffer[4] is then file
                // byte 10, the packed field.
                input.readFully(buffer, 0, 7);
            } catch (Exception ignored) {
                return false;
            }

            // Global Color Table Flag
            boolean hasGCT = (buffer[4] & 0x80) != 0;
            // Size of Global Color Table:2^(1+n)
            int gctSize = 2 << (buffer[4] & 0x7);
            if (hasGCT) {
                // Skips the global color table, 3 bytes per entry.
                input.seek(input.getFilePointer() + gctSize * 3);
            }

            boolean have_graph = false;
            // Each pass reads one block introducer. The loop ends normally at 0x3b or at the exact
            // end of the file.
            loop: do {
                // == 0 为正常文件尾
                if ((length - input.getFilePointer()) == 0)
                    break;

                try {
                    input.readFully(buffer, 0, 1);
                } catch (Exception ignored) {
                    return false;
                }
                switch (buffer[0] & 0xff) {
                    case 0x00:
                        // continue in this do-while jumps to a condition that is always true, so
                        // it just reads the next byte.
                        continue;
                    // 扩展标识
                    case 0x21:
                        try {
                            // Reads the extension label, which is not checked.
                            input.readFully(buffer, 0, 1);
                        } catch (Exception ignored) {
                            return false;
                        }
                        // 跳过所有扩展
                        do {
                            try {
                                input.readFully(buffer, 0, 1);
                            } catch (Exception ignored) {
                                return false;
                            }
                            // 最后是0长度
                            int blockSize = buffer[0] & 0xff;
                            // A zero size byte ends the sub-block chain.
                            if (blockSize <= 0) {
                                break;
                            }

                            // 扩展数据
                            input.seek(input.getFilePointer() + blockSize);
                        } while (true);
                        continue;
                    // 图像标识
                    case 0x2c:
                        try {
                            // 图像描述块
                            input.readFully(buffer, 0, 9);
                        } catch (Exception ignored) {
                            return false;
                        }

                        boolean hasLCT = (buffer[8] & 0x80) != 0;
                        // The local table size uses the same 2 << n rule as the global one.
                        int lctSize = 2 << (buffer[8] & 0x7);
                        if (hasLCT) {
                            input.seek(input.getFilePointer() + lctSize * 3);
                        }
                        // LZW最小码长
                        try {
                            input.readFully(buffer, 0, 1);
                        } catch (Exception ignored) {
                            return false;
                        }

                        // Skips the image data sub-blocks. The zero terminator records a frame and
                        // resumes the outer loop.
                        do {
                            try {
                                input.readFully(buffer, 0, 1);
                            } catch (Exception ignored) {
                                return false;
                            }

                            int blockSize = buffer[0] & 0xff;
                            if (blockSize <= 0) {
                                have_graph = true;
                                continue loop;
                            }
                            // 图像数据
                            input.seek(input.getFilePointer() + blockSize);
                        } while (true);

                    case 0x3b: // EOF
                        break loop;

                    default:
                        // Any unknown introducer means the data is damaged.
                        return false;

                }

            } while (true);

            // True only when at least one image's data ended with its terminator.
            return have_graph && have_graph;
        }
        else if ((buffer[0] & 0xff) == 0x52 && (buffer[1] & 0xff) == 0x49 && (buffer[2] & 0xff) == 0x46 && (buffer[3] & 0xff) == 0x46) {
            // Reads file bytes 6-11 into buffer[6..11], so indices match file offsets and bytes
            // 8-11 can be compared.
            input.readFully(buffer, 6, 6);
            if ((buffer[8] & 0xff) != 0x57 || (buffer[9] & 0xff) != 0x45 || (buffer[10] & 0xff) != 0x42 || (buffer[11] & 0xff) != 0x50)
                return true;

            // RIFF中记录的总长度超过文件长度则不完整
            length = input.length();
            // The size at 4-7 counts the bytes after the first 8, so the RIFF data ends at pos. A
            // size of 1000 gives pos 1008.
            long pos = 8 + readInt32(buffer, 4, false);
            if (pos > length)
                return false;

            // The pointer is at 12, so chunks are walked from there up to pos.
            long leftBytes = pos - input.getFilePointer();
            boolean have_vp8 = false;
            while (leftBytes > 0) {
                try {
                    input.readFully(buffer, 0, 8);
                } catch (Exception ignored) {
                    return false;
                }

                // read chunk
                long chunkSize = readInt32(buffer, 4, false);
                if (chunkSize < 0)
                    return false;

                long current = input.getFilePointer();
                if ((chunkSize % 2) != 0)
                    chunkSize += 1;

                input.seek(current + chunkSize);
                // Any chunk whose type begins with these three bytes counts, whatever its fourth
                // byte. The chunk is only noted, not read.
                if ((buffer[0] & 0xff) == 0x56 && (buffer[1] & 0xff) == 0x50 && (buffer[2] & 0xff) == 0x38)
                    have_vp8 = true;

                // Recomputed from the pointer, so a seek past pos ends the loop.
                leftBytes = pos - input.getFilePointer();
            }

            return have_vp8;
        }
        else
            return true;
    }

    /**
     * 检查文件是否为短视频（含视频轨道且最长时长小于1秒）
     * @param path 文件路径
     * @return 是短视频返回true
     */
    public static boolean isShortVideo(String path) {
        MediaExtractor extractor = null;
        try {
            // setDataSource may throw for a path it cannot open, and the catch then leads to
            // false.
            extractor = new MediaExtractor();
            extractor.setDataSource(path);

            int trackCount = extractor.getTrackCount();
            boolean hasVideo = false;
            MediaFormat format;
            String mime;
            long duration = 0;
            // Keeps the longest duration among the video tracks; audio and other tracks are
            // ignored.
            for (int i = 0; i < trackCount; i++) {
                format = extractor.getTrackFormat(i);
                if (null == format)
                    continue;

                mime = format.getString(MediaFormat.KEY_MIME);
                if (null == mime || !mime.startsWith("video/"))
                    continue;

                long dur = format.getLong(MediaFormat.KEY_DURATION);
                if (dur > duration)
                    duration = dur;
                hasVideo = true;
            }

            // KEY_DURATION is in microseconds, so 1000000 is one second. A video track of 800000
            // gives true.
            return hasVideo && duration < 1000000;
        } catch (Exception ignored) {
        } finally {
            try {
                // Releases the extractor on every path, including failures.
                if (null != extractor)
                    extractor.release();
            } catch (Exception ignored) {}
        }

        return false;
    }

    /** 从字节数据中判断图像类型，不精确 */
    public static boolean isImageData(byte[] data, int length) {
        // At least 16 bytes are required even though no more than 12 are compared.
        if (null == data || data.length < 16 || length < 16) {
            return false;
        }

        boolean result = false;

        // Uses the same signatures as parseImageInfo, except that BMP checks only for a non-zero
        // size field. Nothing past the header bytes is checked.
        switch (data[0] & 0xff) {
            case 0x42: // BMP
                result = (data[1] & 0xff) == 0x4D && (
                    ((data[2] & 0xff) != 0) || ((data[3] & 0xff) != 0) || ((data[4] & 0xff) != 0) || ((data[5] & 0xff) != 0)
                );
                break;

            case 0x47: // GIF
                result = (data[1] & 0xff) == 0x49 && (data[2] & 0xff) == 0x46 && (data[3] & 0xff) == 0x38
                        && ((data[4] & 0xff) == 0x39 || (data[4] & 0xff) == 0x37) && (data[5] & 0xff) == 0x61;
                break;

            case 0x52: // WEBP
                result = (data[1] & 0xff) == 0x49 && (data[2] & 0xff) == 0x46 && (data[3] & 0xff) == 0x46
                        && (data[8] & 0xff) == 0x57 && (data[9] & 0xff) == 0x45
                        && (data[10] & 0xff) == 0x42 && (data[11] & 0xff) == 0x50;
                break;

            case 0x89:
                result = (data[1] & 0xff) == 0x50 && (data[2] & 0xff) == 0x4e && (data[3] & 0xff) == 0x47
                        && (data[4] & 0xff) == 0x0d && (data[5] & 0xff) == 0x0a && (data[6] & 0xff) == 0x1a
                        && (data[7] & 0xff) == 0x0a;
                break;

            case 0xff:
                result = (data[1] & 0xff) == 0xd8 && (data[2] & 0xff) == 0xff;
                break;
        }

        return result;
    }

    /** 从字节数据中判断是否为音频文件 */
    public static boolean isAudioData(byte[] data, int length) {
        // Same 16-byte minimum as isImageData.
        if (null == data || data.length < 16 || length < 16) {
            return false;
        }

        boolean result = false;

        // Each case compares the leading bytes with a fixed signature. Cases that return directly
        // do not use result.
        switch (data[0] & 0xff) {
            case 0x1a:
                return (data[1] & 0xff) == 0x45 && (data[2] & 0xff) == 0xdf && (data[3] & 0xff) == 0xa3;

            case 0x46:
                result = (data[1] & 0xff) == 0x4f && (data[2] & 0xff) == 0x52 && (data[3] & 0xff) == 0x4d;
                break;

            case 0x52:
                result = (data[1] & 0xff) == 0x49 && (data[2] & 0xff) == 0x46 && (data[3] & 0xff) == 0x46
                        && (data[8] & 0xff) == 0x57 && (data[9] & 0xff) == 0x41
                        && (data[10] & 0xff) == 0x56 && (data[11] & 0xff) == 0x45;
                break;

            case 0x23:
                result = (data[1] & 0xff) == 0x21 && (data[2] & 0xff) == 0x41 && (data[3] & 0xff) == 0x4d
                        && (data[4] & 0xff) == 0x52;
                break;

            case 0x2e:
                result = (data[1] & 0xff) == 0x73 && (data[2] & 0xff) == 0x6e && (data[3] & 0xff) == 0x64;
                break;

            case 0x66:
                result = (data[1] & 0xff) == 0x4c && (data[2] & 0xff) == 0x61 && (data[3] & 0xff) == 0x43;
                break;

            case 0x49:
                result = (data[1] & 0xff) == 0x44 && (data[2] & 0xff) == 0x33;
                break;

            case 0x30:
                result = (data[1] & 0xff) == 0x26 && (data[2] & 0xff) == 0xb2 && (data[3] & 0xff) == 0x75;
                break;

            case 0x4d:
                // First byte 0x4d has three sub-cases chosen by the second byte. A second byte
                // that matches neither falls through to the next case's check.
                if ((data[1] & 0xff) == 0x54) {
                    return (data[2] & 0xff) == 0x68 && (data[3] & 0xff) == 0x64;
                }
                if ((data[1] & 0xff) == 0x41) {
                    return (data[2] & 0xff) == 0x43 && (data[3] & 0xff) == 0x20;
                }
                // fall through
            case 0x4f:
                result = (data[1] & 0xff) == 0x67 && (data[2] & 0xff) == 0x67 && (data[3] & 0xff) == 0x53;
                break;

            case 0xff:
                // 帧同步字之后的第二个字节
                result = (data[1] & 0xff) == 0xf1 || (data[1] & 0xff) == 0xf9
                        || (data[1] & 0xff) == 0xe2 || (data[1] & 0xff) == 0xe3
                        || (data[1] & 0xff) == 0xe4 || (data[1] & 0xff) == 0xe5
                        || (data[1] & 0xff) == 0xf2 || (data[1] & 0xff) == 0xf3
                        || (data[1] & 0xff) == 0xf4 || (data[1] & 0xff) == 0xf5
                        || (data[1] & 0xff) == 0xfa || (data[1] & 0xff) == 0xfb
                        || (data[1] & 0xff) == 0xfc || (data[1] & 0xff) == 0xfd;
                break;

            case 0x00: // mp4/3gp
                // Bytes 0-2 must be zero, byte 3 may be any value and bytes 4-7 must match.
                // isVideoData uses the same test, so such data passes both checks.
                return (data[1] & 0xff) == 0x00
                        && (data[2] & 0xff) == 0x00
                        && (data[4] & 0xff) == 0x66
                        && (data[5] & 0xff) == 0x74
                        && (data[6] & 0xff) == 0x79
                        && (data[7] & 0xff) == 0x70;
        }

        return result;
    }

    /** 从字节数据中判断是否为视频文件 */
    public static boolean isVideoData(byte[] data, int length) {
        if (null == data || data.length < 16 || length < 16) {
            return false;
        }

        boolean result = false;

        // Several cases match the same bytes as isAudioData, so the same data can pass both
        // checks.
        switch (data[0] & 0xff) {
            case 0x00:
                result = (data[1] & 0xff) == 0x00 && (data[2] & 0xff) == 0x00
                        && (data[4] & 0xff) == 0x66 && (data[5] & 0xff) == 0x74
                        && (data[6] & 0xff) == 0x79 && (data[7] & 0xff) == 0x70;
                break;

            case 0x1a:
                result = (data[1] & 0xff) == 0x45 && (data[2] & 0xff) == 0xdf
                    && (data[3] & 0xff) == 0xa3;
                break;

            case 0x52:
                result = (data[1] & 0xff) == 0x49 && (data[2] & 0xff) == 0x46 && (data[3] & 0xff) == 0x46 // RIFF
                        && (data[8] & 0xff) == 0x41 && (data[9] & 0xff) == 0x56
                        && (data[10] & 0xff) == 0x49 && (data[11] & 0xff) == 0x20; // AVI
                break;

            case 0x4f:
                result = (data[1] & 0xff) == 0x67 && (data[2] & 0xff) == 0x67 && (data[3] & 0xff) == 0x53;
                break;

            case 0x30:
                result = (data[1] & 0xff) == 0x26 && (data[2] & 0xff) == 0xb2 && (data[3] & 0xff) == 0x75;
                break;

        }
        return result;
    }

    /** 从字节数据中判断是否为压缩文件 */
    public static boolean isZipData(byte[] data, int length) {
        if (null == data || data.length < 16 || length < 16) {
            return false;
        }

        // Only the four leading bytes are compared, yet the 16-byte minimum still applies.
        return (data[0] & 0xff) == 0x50 && (data[1] & 0xff) == 0x4b
                && (data[2] & 0xff) == 0x03 && (data[3] & 0xff) == 0x04;
    }
}
