/*
 * Decodes the whole drawable into one bitmap on the calling thread and sets it on the view, with
 * no scaling or caching.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Loads the album screens' background pictures.
 */
public final class ImageLoader {

    public static void load(ImageView view, Resources res, int drawableId) {
        view.setImageBitmap(BitmapFactory.decodeResource(res, drawableId));
    }
}
