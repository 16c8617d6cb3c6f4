package com.selmevan.finder.ui.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * The still cover of the full-image viewer.
 */
public final class CoverImageView extends ImageView {

    public CoverImageView(Context context) {
        super(context);
    }

}
