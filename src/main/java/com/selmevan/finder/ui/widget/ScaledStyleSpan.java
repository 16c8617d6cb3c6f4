/*
 * A StyleSpan that also sets the text colour and multiplies the text size by a factor. It applies
 * both in measuring and in drawing, so the laid-out width matches what is drawn.
 */
package com.selmevan.finder.ui.widget;

import android.text.TextPaint;
import android.text.style.StyleSpan;

public final class ScaledStyleSpan extends StyleSpan  {

    private final int color;
    private final float scale;

    public ScaledStyleSpan(int style, int textColor, float textSizeScale) {
        super(style);
        this.color = textColor;
        this.scale = textSizeScale;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        if (paint == null) {
            return;
        }
        super.updateDrawState(paint);
        paint.setColor(color);
        // Multiplies the paint's current size: a scale of 0.8 on 20 px gives 16 px.
        paint.setTextSize(paint.getTextSize() * scale);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (paint == null) {
            return;
        }
        super.updateMeasureState(paint);
        paint.setColor(color);
        paint.setTextSize(paint.getTextSize() * scale);
    }
}
