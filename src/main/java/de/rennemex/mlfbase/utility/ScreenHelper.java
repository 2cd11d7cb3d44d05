package de.rennemex.mlfbase.utility;

import android.graphics.Bitmap;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.utility.config.Settings;

public class ScreenHelper {

    public static int pxFromDp(int dp) {
        return (int) (dp * App.getInstance().scale);
    }

    public static int getPortraitImageWidth(Bitmap bitmap) {
        return getPortraitImageWidth(bitmap, false);
    }

    /**
     * Width for an image view showing a portrait (taller than wide) bitmap, so that the image is no
     * taller than the portrait screen is wide (THUMBNAIL_SIZE for thumbnails). For example, a
     * 500x1000 bitmap on a 1080 pixel wide screen gives 540. Landscape and square bitmaps give 0,
     * which callers read as "keep the current width".
     */
    public static int getPortraitImageWidth(Bitmap bitmap, boolean isThumbnail) {
        if (bitmap == null || bitmap.getHeight() <= bitmap.getWidth()) {
            return 0;
        }
        int box = isThumbnail ? Settings.THUMBNAIL_SIZE
                : Math.min(App.getInstance().DisplayWidth, App.getInstance().DisplayHeight);
        return box * bitmap.getWidth() / bitmap.getHeight();
    }
}
