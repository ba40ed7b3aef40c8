/*
 * Adds only the two-argument constructor, which lets layout XML inflate this view with its
 * attributes.
 */
package com.obrinor.lockscreenwallpaper;

import android.content.Context;
import android.util.AttributeSet;

public class ImageView extends CropImageView {
    public ImageView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
