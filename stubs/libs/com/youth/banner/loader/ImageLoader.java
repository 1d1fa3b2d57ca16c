/*
 * Stand-in for Banner's ImageLoader (com.youth.banner.loader): makes each page's ImageView and shows
 * the page's image in it (the app loads it with Glide).
 */
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {

    public abstract void displayImage(Context context, Object path, ImageView imageView);

    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }
}
