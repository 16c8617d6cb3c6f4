/*
 * Decodes a GIF byte stream one image at a time, composing each onto a full-canvas ARGB buffer and
 * submitting it with its delay to the FrameListener. decode reads the header and global color
 * table, then readContents dispatches on block type. Graphic control extensions set disposal,
 * transparency and delay for the next image, and other extensions are skipped. Each image
 * descriptor runs readFrame: decodeLzw turns the data into palette indices, and renderFrame paints
 * them over a copy of the earlier canvas. saveFrameState carries disposal state to the next image,
 * and waitWhilePaused is polled between steps so pausing or aborting can stop the read.
 */
package com.selmevan.finder.image.png;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

// 逐字节流式解码GIF
public final class NegativeFilter extends FrameFilter {

    private final byte[] rgbBuffer = new byte[1024]; // 颜色表读取缓冲，以RGB为单位
    private final byte[] blockBuffer = new byte[256]; // 可容纳的最大块和单个子块对齐
    /**
     * backupPixels holds the canvas from before the previous image, which disposal 3 brings back.
     */
    private int framePixels[], basePixels[], backupPixels[]; // 正在渲染的帧和被基于的帧
    private byte pixelIndices[]; // 当前帧的像素索引数组
    private int prefix[]; // LZW前缀表
    private byte suffix[], stack[]; // LZW后缀表、解码堆栈
    private BufferedInputStream input; // 数据流
    /**
     * activeTable is the local table when the current image has one, else the global table. Its
     * entries are opaque ARGB, and zero marks transparency.
     */
    private int globalTable[], localTable[], activeTable[], globalTableSize, localTableSize;

    private int blockSize = 0; // 当前块长度
    /**
     * bgColor comes only from the global table. lastBgColor is the value that was in force when
     * the previous image was saved.
     */
    private int canvasWidth, canvasHeight, bgIndex, bgColor, lastBgColor;
    /**
     * The last* fields keep the previous image's rectangle, so disposal 2 can clear it.
     */
    private int frameTop, frameLeft, frameWidth, frameHeight, lastTop, lastLeft, lastWidth, lastHeight;
    /**
     * disposal and delayMs come from the latest graphic control block and are reset after the
     * image they apply to.
     */
    private int disposal = 0, lastDisposal = 0, transparentIndex, pixelAspect, delayMs;
    private int frameCount;

    private boolean hasGlobalTable, hasLocalTable, hasTransparency = false, interlaced;

    public NegativeFilter(FrameListener submitter) {
        super(submitter);
    }

    // 读取颜色表（RGB为单位）到指定长度，返回提供的缓冲或其重新分配后的引用
    private final int[] readColorTable(int size, int buffer[]) {
        // size comes from a 3-bit field and so ranges from 2 to 256. At most 768 bytes are read,
        // which fits rgbBuffer and the 256-entry table.
        int length = 3 * size; // 以RGB为单位
        int bytesRead = 0;

        // A new table always gets 256 entries, so any 8-bit index used in renderFrame stays in
        // range even when the file's table is smaller.
        if (buffer == null) {
            buffer = new int[1 << 8];
        }

        try {
            bytesRead = readFully(rgbBuffer, length);
        } catch (Throwable ignore) {
            error = 1;
            return buffer;
        }

        // A short read marks an error but still returns the partly filled table.
        if (bytesRead < length) {
            error = 1;
            return buffer;
        }

        int i = 0, j = 0;
        while (i < size) {
            int r = ((int) rgbBuffer[j++]) & 0xFF;
            int g = ((int) rgbBuffer[j++]) & 0xFF;
            int b = ((int) rgbBuffer[j++]) & 0xFF;
            // Alpha is forced opaque, so no entry is zero until readFrame blanks the transparent
            // index.
            buffer[i++] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }

        return buffer;
    }

    // 将像素索引转换为颜色数组
    private final void renderFrame() {
        int size = canvasWidth * canvasHeight;
        // A fresh full-canvas array is made for every image, because the previous array was handed
        // to the listener and is kept as basePixels.
        framePixels = new int[size];

        frameCount++;

        // 复制上一帧作为基准
        if (lastDisposal > -1) {

            // Disposal 3 starts from the canvas before the previous image instead of from that
            // image's result.
            if (lastDisposal == 3) {
                basePixels = backupPixels;
            }

            // For the first image there is no base, so the canvas starts all zero, which is fully
            // transparent.
            if (basePixels != null) {
                System.arraycopy(basePixels, 0, framePixels, 0, size);

                // 对框所在区域填充背景色
                if (lastDisposal == 2) {
                    // When the current image has transparency, the cleared area becomes fully
                    // transparent instead of the background color.
                    int fill = hasTransparency ? 0x0 : lastBgColor;
                    int lastX, i, area;
                    // Columns are clipped to the canvas. For example, lastLeft 90 and lastWidth 20
                    // on a 100-wide canvas clear columns 90 through 99.
                    int clearLeft = lastLeft > 0 ? lastLeft : 0;
                    int clearRight = lastLeft + lastWidth;

                    if (clearRight > canvasWidth) {
                        clearRight = canvasWidth;
                    }

                    for (lastX = 0; lastX < lastHeight; lastX++) {
                        int row = lastTop + lastX;

                        if (row < 0) {
                            continue;
                        }

                        if (row >= canvasHeight) {
                            break;
                        }

                        i = (row * canvasWidth) + clearLeft;

                        for (area = (row * canvasWidth) + clearRight; i < area; i++) {
                            framePixels[i] = fill; // 清除框区域
                        }

                    }

                }

            }

        }

        // 隔行扫描需要
        int pass = 1, inc = 8, iline = 0;

        // 逐行把像素索引转换为32位的像素值
        for (int i = 0, line, rgb, frameTX, frameTW, index; i < frameHeight; i++) {
            line = i;

            if (interlaced) { // 隔行扫描

                // Example with height 10: pass 1 gives rows 0 and 8, pass 2 row 4, pass 3 rows 2
                // and 6, and pass 4 rows 1, 3, 5, 7 and 9.
                if (iline >= frameHeight) {
                    // 换通道
                    pass++;

                    if (pass == 2) {
                        iline = 4;
                        inc = 8;
                    } else if (pass == 3) {
                        iline = 2;
                        inc = 4;
                    } else if (pass == 4) {
                        iline = 1;
                        inc = 2;
                    }

                }

                line = iline;
                iline += inc;

            }

            line += frameTop;

            // Rows below the canvas are dropped. index is recomputed from i for each row, so a
            // skipped row does not shift the rows after it.
            if (line < canvasHeight) {
                index = i * frameWidth;
                frameTX = (line * canvasWidth) + frameLeft;
                frameTW = frameTX + frameWidth;

                // Clips at the canvas's right edge, so pixels never spill into the next canvas
                // row.
                if (frameTW > (line + 1) * canvasWidth) { // 超过一行
                    frameTW = (line + 1) * canvasWidth; // 截断
                }

                while (frameTX < frameTW) {
                    // 转换为颜色
                    rgb = activeTable[pixelIndices[index++] & 0xFF];
                    // 如果有透明度，在此过滤
                    if (rgb != 0) {
                        // Only the blanked transparent index maps to zero, so those pixels keep
                        // the underlying canvas.
                        framePixels[frameTX] = rgb;
                    }

                    frameTX++;
                }

            }

        }

    }

    // Lempel-Ziv-Welch 动画GIF用变式
    private final void decodeLzw() {
        // 为当前帧分配像素存储空间
        int size = frameWidth * frameHeight;

        // pixelIndices, prefix, suffix and stack are reused across images. pixelIndices is only
        // reallocated when an image needs more room.
        if (pixelIndices == null || pixelIndices.length < size) {
            pixelIndices = new byte[size];
        }

        if (prefix == null) {
            // 4096 entries cover every code of up to 12 bits.
            prefix = new int[1 << 12];
        }

        if (suffix == null) {
            suffix = new byte[1 << 12];
        }

        if (stack == null) {
            // One extra slot allows for the first index pushed when a code is not yet in the
            // table.
            stack = new byte[(1 << 12) + 1];
        }

        int code, rem = 0, available, clear, codeMask, codeSize, previousCode, pixel;
        // 初始码长
        int dataSize = readByte();

        // A minimum code size above 11 would let codes exceed 12 bits.
        if (dataSize < 0 || dataSize > 11) {
            error = 1;
            return;
        }

        clear = 1 << dataSize; // 清除码，其后一个为结束码
        available = clear + 2; // 下一个可用码
        previousCode = -1; // 上一个码
        codeSize = dataSize + 1; // 当前码的位数
        codeMask = (1 << codeSize) - 1;

        // Codes below clear stand for themselves, so entry i is the single index i.
        for (int i = 0; i < clear; i++) {
            prefix[i] = 0;
            suffix[i] = (byte) i;
        }

        pixel = 0;
        // 第一个码
        int first = 0;

        int top = 0;
        int count = 0; // 当前数据块的字节数
        int bi = 0;
        int bits = 0;

        // Bits are gathered little-endian: each new byte is placed above the bits already held in
        // rem.
        while (pixel < size) {

            // 位数不足一个编码时从数据块补充
            if (bits < codeSize) {

                // Bytes left in the current sub-block are used before another sub-block is read.
                if (bi < count) {
                    rem += (blockBuffer[bi] & 0xFF) << bits;
                    bits += 8;
                    bi++;
                    continue;
                }

                count = readBlock();

                if (count > 0) {
                    bi = 0;
                    rem += (blockBuffer[bi] & 0xFF) << bits;
                    bits += 8;
                    bi++;
                    continue;
                }

                // 数据块读尽时按现有位继续解码
            }

            // 一串像素表示为编码并作为编码流读出
            // 然后将编码转换为像素索引
            code = rem & codeMask;
            rem >>= codeSize;
            bits -= codeSize;

            if (code == clear) {
                // 重置组合
                codeSize = dataSize + 1;
                codeMask = (1 << codeSize) - 1;
                available = clear + 2;
                previousCode = -1;

                continue;
            }

            // 流结束
            if (code == clear + 1) {
                break;
            }

            // 第一个单一编码
            if (previousCode == -1) {
                // The first code after a clear is always a single index, so it is output directly.
                pixelIndices[pixel++] = suffix[code];
                previousCode = code;
                first = code;

                continue;
            }

            int n = code;

            // A code beyond the table means the previous string followed by that string's own
            // first index. That index is pushed first, and the walk starts from previousCode.
            if (code >= available) { // 不存在，入栈等待
                stack[top] = (byte) first;
                top++;
                n = previousCode;
            }

            // 将一串编码转换为像素索引
            while (n >= clear) {
                stack[top] = suffix[n];
                top++;
                n = prefix[n];
            }

            // 第一个像素索引作为首编码的首字节
            first = ((int) suffix[n]) & 0xFF;
            pixelIndices[pixel++] = (byte) first;

            // 将堆栈倒出至pixelIndices
            while (top > 0 && pixel < size) {
                top--;
                pixelIndices[pixel++] = stack[top];
            }

            top = 0;

            // 后续码按顺序续接
            if (available < 4096) {
                // The new entry is the previous string plus the current string's first index. The
                // table stops growing at 4096.
                prefix[available] = previousCode;
                suffix[available] = (byte) first; // 首字节
                available++;

                // The width grows when available reaches a power of two. Example: with dataSize 2,
                // codes start at 3 bits, and when available reaches 8, codeMask goes from 7 to 15,
                // which is 4 bits.
                if ((available & codeMask) == 0 && available < 4096) {
                    codeSize++;
                    codeMask += available;
                }

            }

            previousCode = code;
        }

        // LZW解析不完整将置0补足
        while (pixel < size) {
            pixelIndices[pixel++] = 0;
        }

    }

    // 读取单个未编码字节
    private final int readByte() {

        try {
            // At end of stream this returns -1, and callers treat that as an unknown value. A
            // thrown error sets the error flag and returns 0.
            int value = input.read();
            return value;
        } catch (Throwable ignore) {
            error = 1;
        }

        return 0;
    }

    // 读取小端序的两字节短整数
    private final int readShort() {
        int low, high;

        try {
            low = input.read();
            high = input.read();
        } catch (Throwable ignore) {
            error = 1;
            return 0;
        }

        // Example: bytes 0x2C then 0x01 give 300. At end of stream both reads give -1, so the
        // result is -1, which readFrame rejects as negative.
        return low | (high << 8);
    }

    // 跳过数据子块直至块终止符
    private final void readSubBlocks() {

        try {
            do {
                blockSize = input.read();

                // A zero length byte is the terminator, and -1 means the stream ended.
                if (blockSize < 1) {
                    return;
                }

                int read = readFully(blockBuffer, blockSize);

                if (read < blockSize) { // 数据不足
                    blockSize = 0;
                    error = 1;
                    return;
                }

            } while (waitWhilePaused());
        } catch (Throwable ignore) {
            blockSize = 0;
            error = 1;
        }

    }

    // 读取指定长度，直到读满或数据流结束
    private final int readFully(byte[] dst, int length) throws IOException {
        // Loops because read may return fewer bytes than asked. The result is below length only at
        // end of stream.
        int given = 0;

        while (given < length) {
            int n = input.read(dst, given, length - given);

            if (n < 0) {
                break;
            }

            given += n;
        }

        return given;
    }

    // 读取数据块
    private final int readBlock() {

        try {
            int given;
            blockSize = input.read();

            // Returns 0 for the terminator or at end of stream, which decodeLzw treats as no more
            // data.
            if (blockSize < 1) {
                return 0;
            }

            given = readFully(blockBuffer, blockSize);

            if (given < blockSize) {
                error = 1;
                return given;
            }

            return given;
        } catch (Throwable ignore) {
            blockSize = 0;
            error = 1;
        }

        return 0;
    }

    // 对当前内容解码至EOF或异常
    private final void readContents() {

        // Each iteration reads one block introducer. The loop ends at the trailer, on abort, or
        // once error is set.
        while (waitWhilePaused()) {
            // 继续判断解码类型，读取直到图像块结束为止
            int type = readByte();

            switch (type) {
            // Stray zero bytes, such as leftover terminators, are skipped.
            case 0:
                continue;
            case 0x21: // 扩展块
                // Only the graphic control label 0xF9 is parsed, and readGraphicControl consumes
                // that block's terminator itself. Any other extension's sub-blocks are skipped.
                if (readByte() == 0xF9) {
                    readGraphicControl();
                    continue;
                }

                readSubBlocks();
                continue;
            case 0x2C: // 图像块分隔符
                readFrame();

                if (submitter != null) {
                    // A delay of 0 becomes 100 ms, and anything below 20 ms is raised to 20. For
                    // example, 50 stays 50 and 10 becomes 20.
                    int delay = delayMs == 0 ? 100 : delayMs > 20 ? delayMs : 20;
                    submitter.submit(frameCount, framePixels, canvasWidth,
                            canvasHeight, delay);
                }

                delayMs = 0; // 图形控制块只作用于其后的一帧

                // Consumes whatever image data decodeLzw left unread, up to and including the
                // terminator.
                readSubBlocks(); // 跳过剩余数据子块
                continue;
            case 0x3B:
                // 解码完成
                if (submitter != null) {
                    submitter.finish(frameCount);
                }

                return;
            default:
                // An unknown introducer, including -1 at end of stream, sets the error, which ends
                // the loop at its next check.
                error = 1;
            }

        }

        // Reached on error or abort, so the listener is still told that input has ended.
        if (submitter != null) {
            submitter.finish(frameCount);
        }

    }

    // 获得控制此块后续帧渲染方式的图形控制块
    private final void readGraphicControl() {
        readByte(); // 块大小
        int packed = readByte(); // 压缩字段
        // Bits 2 to 4 of the packed byte hold the disposal method, and bit 0 holds the
        // transparency flag.
        disposal = ((packed & 0x1C) >>> 2) & 0x7;
        hasTransparency = (packed & 0x1) != 0;
        // The delay field counts hundredths of a second, so for example 5 becomes 50 ms.
        delayMs = 10 * readShort();
        transparentIndex = readByte();
        readByte(); // 跳过终止符
    }

    // 读取GIF文件信息
    private final void readHeader() {
        // 文件头，GIF
        if (readByte() != 0x47 || readByte() != 0x49 || readByte() != 0x46) {
            error = 1;
            return;
        }

        // 版本号
        readByte();
        readByte();
        readByte();

        // 逻辑屏幕描述块
        canvasWidth = readShort();
        canvasHeight = readShort();

        int packed = readByte();
        hasGlobalTable = (packed & 0x80) != 0; // 全局颜色表标志
        // Example: low bits of 7 give 256 entries, and 0 gives 2.
        globalTableSize = (1 << ((packed & 0x7) + 1)); // 全局颜色表大小
        bgIndex = readByte(); // 背景颜色索引
        pixelAspect = readByte(); // 像素宽高比

        // 接着读取由globalTableSize定义的全局颜色表
        if (hasGlobalTable && waitWhilePaused()) {
            // 读取颜色表
            globalTable = readColorTable(globalTableSize, globalTable);

            // bgColor is only taken from the global table, so it stays 0 when the file has none.
            if (bgIndex >= 0 && bgIndex < globalTable.length) {
                bgColor = globalTable[bgIndex];
            }
        }

    }

    // 读取帧信息
    private final void readFrame() {
        frameLeft = readShort();
        frameTop = readShort();
        frameWidth = readShort();
        frameHeight = readShort();

        // Negative values only come from readShort at end of stream. The long product check keeps
        // frameWidth*frameHeight from overflowing the int size in decodeLzw.
        if (frameLeft < 0 || frameTop < 0 || frameWidth < 0 || frameHeight < 0
                || (long) frameWidth * frameHeight > Integer.MAX_VALUE) {
            error = 1;
            return;
        }

        int packed = readByte();
        hasLocalTable = (packed & 0x80) != 0;
        interlaced = (packed & 0x40) != 0; // 隔行扫描标志
        localTableSize = (1 << ((packed & 0x7) + 1)); // 2 ^ (1 + n)

        if (hasLocalTable) {
            localTable = readColorTable(localTableSize, localTable);
            activeTable = localTable;
        } else {
            activeTable = globalTable;

            // 背景色索引即透明色索引时背景取透明
            if (bgIndex == transparentIndex) {
                bgColor = 0;
            }

        }

        if (activeTable == null) {
            error = 1;
            return;
        }

        if (waitWhilePaused()) {
            int save = 0;
            // The transparent entry is set to 0 so renderFrame skips those pixels. It is restored
            // afterwards because the same table may serve later images.
            boolean transparent = hasTransparency && transparentIndex >= 0
                    && transparentIndex < activeTable.length;

            if (transparent) {
                save = activeTable[transparentIndex];
                activeTable[transparentIndex] = 0; // 设置透明
            }

            // 解码像素数据
            decodeLzw();

            // If decoding is aborted during the pause check, the image is neither rendered nor
            // saved.
            if (waitWhilePaused()) {
                // 全部解码完毕，创建新的位图存储像素
                renderFrame();

                if (transparent) {
                    activeTable[transparentIndex] = save; // 恢复
                }

                // 保存渲染数据以处理下一帧
                saveFrameState();
            }

        }

    }

    // 保存渲染数据以处理下一帧
    private final void saveFrameState() {
        lastDisposal = disposal;
        lastBgColor = bgColor;
        lastLeft = frameLeft;
        lastTop = frameTop;
        lastWidth = frameWidth;
        lastHeight = frameHeight;

        // backupPixels keeps the canvas from before this image, which a later disposal 3 brings
        // back.
        backupPixels = basePixels;
        basePixels = framePixels;

        // 图形控制块只作用于其后的一帧
        disposal = 0;
        hasTransparency = false;
    }

    @Override
    public final int decode(InputStream input) {
        // The stream is buffered because the decoder reads mostly one byte at a time.
        this.input = input instanceof BufferedInputStream
                ? (BufferedInputStream) input
                : new BufferedInputStream(input);
        // 解析GIF内容
        readHeader();
        readContents();
        // 帮助下gc
        backupPixels = null;
        basePixels = null;
        framePixels = null;
        pixelIndices = null;
        prefix = null;
        suffix = null;
        stack = null;
        globalTable = null;
        localTable = null;
        activeTable = null;

        // A stream that renders no image counts as a failure, even when no read error occurred.
        if (frameCount < 1) {
            error = 1;
        }

        // Returns 0 on success and 1 on any failure. FrameEncoder forwards nonzero values to its
        // callback.
        return error;
    }

}
