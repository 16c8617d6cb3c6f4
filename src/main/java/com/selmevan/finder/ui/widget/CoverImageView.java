package com.selmevan.finder.ui.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * 全图预览的静态封面
 */
public final class CoverImageView extends ImageView {

    public CoverImageView(Context context) {
        super(context);
    }

}
