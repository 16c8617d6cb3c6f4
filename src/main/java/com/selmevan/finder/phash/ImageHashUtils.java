/*
 * Computes a 64-bit perceptual hash of an image and compares hashes by how many bits differ.
 * loadPixels decodes a file and scales it to 32x32 ARGB pixels. computeHash converts those 1024
 * pixels to gray, applies a 2D DCT using the precomputed matrices, and sets one bit for each
 * coefficient of the top-left 8x8 block that is at least the block's average. hammingDistance then
 * counts how far apart two hashes are.
 */
package com.selmevan.finder.phash;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.selmevan.finder.data.file.DirEntry;
import com.selmevan.finder.util.ThumbnailHelper;

public final class ImageHashUtils {

    // 预计算32x32的DCT余弦矩阵，避免运行时重复计算
    private static final double[][] dctMatrix = new double[32][32];
    private static final double[][] dctMatrixT = new double[32][32]; // 转置矩阵

    static {
        // 生成DCT-II变换矩阵（按行存储）
        for (int k = 0; k < 32; k++) {
            // Row 0 is scaled by 1/sqrt(32) and the other rows by sqrt(2/32), which makes the rows
            // orthonormal.
            dctMatrix[0][k] = 1.0 / Math.sqrt(32.0);
            dctMatrixT[k][0] = dctMatrix[0][k];
        }

        for (int i = 1; i < 32; i++) {

            for (int k = 0; k < 32; k++) {
                dctMatrix[i][k] = Math.sqrt(2.0 / 32.0) * Math.cos(Math.PI * i * (2 * k + 1) / (2.0 * 32.0));
                dctMatrixT[k][i] = dctMatrix[i][k];
            }

        }

    }

    /**
     * 计算两个64位哈希值之间的汉明距离(不同位的数量) 使用Brian Kernighan算法，效率较高
     */
    public static int hammingDistance(long hash1, long hash2) {
        // Example: 0b1011 XOR 0b0010 is 0b1001. Each pass clears one set bit, so the distance is
        // 2.
        long xor = hash1 ^ hash2;
        int distance = 0;

        while (xor != 0) {

            xor &= xor - 1; // 去掉最低位的1
            distance++;

        }

        return distance;

    }

    /**
     * 计算感知哈希(64位)
     */
    public static DirEntry computeHash(String path, int length, int[] pixels) {
        if (pixels == null) {
            return null;
        }

        // Only an exact 32x32 pixel array is accepted.
        if (pixels.length != 1024) {
            return null;
        }

        // 1. 转换为灰度图 (0.3*R + 0.59*G + 0.11*B)
        for (int y = 0; y < 32; y++) {

            for (int x = 0; x < 32; x++) {
                int idx = y * 32 + x;
                int pixel = pixels[idx];
                int r = (pixel >>> 16) & 0xFF;
                int g = (pixel >>> 8) & 0xFF;
                int b = pixel & 0xFF;
                // The caller's array is overwritten in place with gray levels from 0 to 255.
                pixels[idx] = (int) (0.3f * r + 0.59f * g + 0.11f * b);
            }

        }

        // 2. 计算2D DCT (两次1D DCT)
        double[][] temp = new double[32][32];
        double[][] dct = new double[32][32];

        // 第一次DCT: dctMatrix * gray
        for (int i = 0; i < 32; i++) {

            for (int j = 0; j < 32; j++) {
                double sum = 0;

                for (int k = 0; k < 32; k++) {
                    // Multiplying by the DCT matrix from the left transforms each column, and the
                    // second product transforms each row.
                    sum += dctMatrix[i][k] * pixels[k * 32 + j];
                }

                temp[i][j] = sum;
            }

        }

        // 第二次DCT: temp * dctMatrixT
        for (int i = 0; i < 32; i++) {

            for (int j = 0; j < 32; j++) {
                double sum = 0;

                for (int k = 0; k < 32; k++) {
                    sum += temp[i][k] * dctMatrixT[k][j];
                }

                dct[i][j] = sum;
            }

        }

        // 3. 提取8x8低频区域 (跳过DC分量)，计算平均值
        int sum = 0;

        for (int y = 0; y < 8; y++) {

            for (int x = 0; x < 8; x++) {
                // The 64 low-frequency coefficients are truncated to ints and stored in the first
                // 64 slots of pixels, whose gray values are no longer needed.
                int value = (int) dct[y][x];
                pixels[y * 8 + x] = value;
                sum += value;
            }

        }

        // The DC term at [0][0] only reflects overall brightness, so it is left out of the
        // average. The other 63 values are averaged with integer division.
        int avg = (sum - pixels[0]) / 63;

        // 4. 与平均值比较生成64位哈希
        long hash = 0;
        int black = 0;

        for (int y = 0; y < 8; y++) {

            for (int x = 0; x < 8; x++) {

                // Bits are shifted in row by row, so coefficient [0][0] ends up in bit 63 and
                // [7][7] in bit 0. black counts the zero bits.
                if (pixels[y * 8 + x] < avg) {
                    hash <<= 1;
                    black++;
                } else {
                    hash = (hash << 1) | 1;
                }

            }

        }

        return new DirEntry(path, length, hash, black, black);

    }

    /**
     * 解码图片并取得缩放到32x32的像素
     */
    public static int[] loadPixels(String path, int length) {
        if (path == null) {
            return null;
        }

        Bitmap bitmap = ThumbnailHelper.decodeImageIfLarge(path, length);

        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width < 1 || height < 1) {
            return null;
        }

        int[] pixels = null;

        // A bitmap that is already 32x32 is read directly. Others are scaled by separate x and y
        // factors, so the aspect ratio is not kept.
        if (width == 32 && height == 32) {
            pixels = new int[1024];
            bitmap.getPixels(pixels, 0, 32, 0, 0, 32, 32);
            bitmap.recycle();
        } else {
            Matrix matrix = new Matrix();
            matrix.setScale(32f / width, 32f / height);
            // With filter set to false, the scaled pixels are sampled without smoothing.
            Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

            if (scaled == null) {
                return null;
            }

            pixels = new int[1024];
            scaled.getPixels(pixels, 0, 32, 0, 0, 32, 32);
            bitmap.recycle();
            scaled.recycle();
        }

        return pixels;

    }

}
