/*
 * Draws colour histograms of a bitmap as filled curves, one horizontal band per selected channel,
 * stacked from the top. The constructor counts once how many pixels have each value 0–255 for red,
 * green, blue and a weighted gray, and finds the largest single count over all four. draw scales
 * every band by that shared maximum, so the bands can be compared. setBounds gives the area, and
 * draw rebuilds four reused Path objects on each call.
 */
package com.selmevan.finder.ui.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public final class HistogramDrawable extends Drawable {

    private final int[] redCounts;
    private final int[] greenCounts;
    private final int[] blueCounts;
    private final int[] grayCounts;
    /**
     * The tallest single bin across all four channels. A bin with this count fills its whole band.
     */
    private final int maxCount;
    private final Paint paint;
    private final Path redPath;
    private final Path greenPath;
    private final Path bluePath;
    private final Path grayPath;
    private int width;
    private int height;
    private int top;
    private int left;
    private int alpha = 255;
    /**
     * The number of bands, from 1 to 4, since gray is forced on when nothing is selected.
     */
    private final int channelCount;
    private final boolean showRed;
    private final boolean showGreen;
    private final boolean showBlue;
    private final boolean showGray;

    /**
     * Throws on a null bitmap. The whole bitmap is read into an int array of width × height.
     */
    public HistogramDrawable(Bitmap image, boolean r, boolean g, boolean b, boolean y) {
        if (image == null) {
            throw new IllegalArgumentException("bitmap is null");
        }
        final int w = image.getWidth();
        final int h = image.getHeight();
        final int[] pixelData = new int[w * h];   // 像素数据
        image.getPixels(pixelData, 0, w, 0, 0, w, h);

        int red;    // 红色分量
        int green;  // 绿色分量
        int blue;   // 蓝色分量
        int gray;   // 灰色分量
        final int[] rData = new int[256];
        final int[] gData = new int[256];
        final int[] bData = new int[256];
        final int[] yData = new int[256];
        int maxCount = 0;
        // 计算像素色值出现的次数
        for (int pixel : pixelData) {
            // Takes the channels from the ARGB int; alpha is ignored.
            red = (pixel >>> 16) & 0xFF;
            green = (pixel >>> 8) & 0xFF;
            blue = pixel & 0xFF;
            // Weighted gray: (200, 100, 50) gives 60 + 59 + 5.5 = 124.5, cast to 124.
            gray = (int) (red * 0.3f + green * 0.59f + blue * 0.11f);
            rData[red]++;
            maxCount = Math.max(rData[red], maxCount);
            gData[green]++;
            maxCount = Math.max(gData[green], maxCount);
            bData[blue]++;
            maxCount = Math.max(bData[blue], maxCount);
            yData[gray]++;
            maxCount = Math.max(yData[gray], maxCount);
        }
        showRed = r;
        int count = showRed ? 1 : 0;
        showGreen = g;
        count += showGreen ? 1 : 0;
        showBlue = b;
        count += showBlue ? 1 : 0;
        // When no channel is selected, gray is shown alone; otherwise y decides.
        showGray = r || g || b || y ? y : true;
        count += showGray ? 1 : 0;

        this.redCounts = rData;
        this.greenCounts = gData;
        this.blueCounts = bData;
        this.grayCounts = yData;
        this.maxCount = maxCount;
        this.channelCount = count;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.redPath = new Path();
        this.greenPath = new Path();
        this.bluePath = new Path();
        this.grayPath = new Path();
    }

    @Override
    public void draw(Canvas canvas) {
        if (canvas == null || paint == null) {
            return;
        }
        // Nothing is drawn until setBounds gives a positive size.
        if (width < 1 || height < 1) {
            return;
        }
        // 绘制边框
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        // The frame is drawn with translucent gray, even when the count data is missing below.
        setPaintColor(0x66999999);
        canvas.drawRect(left, top, left + width, top + height, paint);
        paint.setStyle(Paint.Style.FILL);
        if (redCounts == null || greenCounts == null || blueCounts == null || grayCounts == null) {
            return;
        }
        if (redPath == null || greenPath == null || bluePath == null || grayPath == null) {
            return;
        }
        // 绘制直方图
        final float rowHeight = (float) height / channelCount;
        final float xStep = width / 256f;
        // With height 300, 3 bands and maxCount 5000, each counted pixel adds 0.02 px, so a count
        // of 5000 fills its band.
        final float yStep = (float)(height / channelCount)/ maxCount;
        // Each path starts at the bottom of its band. The baseline moves down one band only after
        // a channel that is shown, so a hidden channel shares its baseline with the next one and
        // is simply not painted.
        float x2 = left;
        float y2 = top + rowHeight;
        redPath.reset();
        redPath.moveTo(x2, y2);
        y2 += showRed ? rowHeight : 0;
        greenPath.reset();
        greenPath.moveTo(x2, y2);
        y2 += showGreen ? rowHeight : 0;
        bluePath.reset();
        bluePath.moveTo(x2, y2);
        y2 += showBlue ? rowHeight : 0;
        grayPath.reset();
        grayPath.moveTo(x2, y2);
        // Bin i is plotted at left + i·xStep, raised count·yStep above its band's baseline.
        for (int i = 0; i < 256; i++) {
            x2 = left + i * xStep;
            y2 = top + rowHeight;
            redPath.lineTo(x2, y2 - redCounts[i] * yStep);
            y2 += showRed ? rowHeight : 0;
            greenPath.lineTo(x2, y2 - greenCounts[i] * yStep);
            y2 += showGreen ? rowHeight : 0;
            bluePath.lineTo(x2, y2 - blueCounts[i] * yStep);
            y2 += showBlue ? rowHeight : 0;
            grayPath.lineTo(x2, y2 - grayCounts[i] * yStep);
        }
        // Each shape drops back to its baseline at the right edge, and close() joins it to the
        // starting point, giving a filled area.
        x2 = left + 256 * xStep;
        y2 = top + rowHeight;
        redPath.lineTo(x2, y2);
        redPath.close();
        y2 += showRed ? rowHeight : 0;
        greenPath.lineTo(x2, y2);
        greenPath.close();
        y2 += showGreen ? rowHeight : 0;
        bluePath.lineTo(x2, y2);
        bluePath.close();
        y2 += showBlue ? rowHeight : 0;
        grayPath.lineTo(x2, y2);
        grayPath.close();
        // Only the shown channels are painted, in the order red, green, blue, gray.
        if (showRed) {
            setPaintColor(Color.RED);
            canvas.drawPath(redPath, paint);
        }
        if (showGreen) {
            setPaintColor(Color.GREEN);
            canvas.drawPath(greenPath, paint);
        }
        if (showBlue) {
            setPaintColor(Color.BLUE);
            canvas.drawPath(bluePath, paint);
        }
        if (showGray) {
            setPaintColor(0xFF999999);
            canvas.drawPath(grayPath, paint);
        }
    }

    @Override
    public void setBounds(int l, int t, int r, int b) {
        // super keeps getBounds consistent. The stored width and height use absolute differences,
        // so reversed coordinates still give a positive size.
        super.setBounds(l, t, r, b);
        left = l;
        top = t;
        width = r > l ? r - l : l - r;
        height = b > t ? b - t : t - b;
    }

    @Override
    public int getOpacity() {
        // Translucent because only the frame and the curves are painted.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        if (paint == null) {
            return;
        }
        // The alpha is kept because setPaintColor resets the paint's alpha with every colour.
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    private void setPaintColor(int color) {
        paint.setColor(color);
        // Combines the colour's own alpha with the drawable's alpha: 0x66 (102) with alpha 128
        // gives 102·128/255 = 51.
        paint.setAlpha((color >>> 24) * alpha / 255);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (paint == null) {
            return;
        }
        paint.setColorFilter(colorFilter);
    }
}
