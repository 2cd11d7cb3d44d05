/*
 * Downloads a batch of image URLs without views and reports each result to one callback, then
 * reports the whole set once every URL has finished. loadImageList resets the per-batch state and
 * calls preload for each URL. preload routes the image loader's outcome into onComplete or
 * onFailed on a per-URL adapter, which updates the shared counter and map. Because getInstance
 * returns a new object every time, each batch gets its own counter and map.
 */
package de.rennemex.mlfbase.utility;

import android.graphics.Bitmap;
import android.util.Pair;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.rennemex.mlfbase.App;

import java.util.HashMap;

public class PEListImageLoader {

    /**
     * Number of finished URLs, counting successes and failures alike.
     */
    private int downloadedCounter;
    /**
     * Loaded bitmaps keyed by URL; failed URLs get no entry.
     */
    private HashMap<String, Bitmap> downloadedBitmaps;


    private PEListImageLoader() {
    }

    public static PEListImageLoader getInstance() {
        return new PEListImageLoader();
    }

    /**
     * Keys are image URLs. Each value pairs the hash with the expiration date that PEImageLoader
     * stores when it records the URL.
     */
    public void loadImageList(final HashMap<String, Pair<String, Long>> urlHashExpiration, final OnImageSetDownloading callback) {
        if (urlHashExpiration == null || urlHashExpiration.size() == 0) {
            // An empty or null batch reports a failure and then the current map, which is null
            // unless an earlier call on this object filled it.
            if (callback != null) {
                callback.onFailed();
                callback.onSetDownloaded(downloadedBitmaps);
            }
            return;
        }

        downloadedBitmaps = new HashMap<>();
        downloadedCounter = 0;
        for (String id : urlHashExpiration.keySet()) {
            Pair<String, Long> hashAndExpirationDate = urlHashExpiration.get(id);
            String hash = hashAndExpirationDate.first;
            long expirationDate = hashAndExpirationDate.second;
            preload(id, hash, expirationDate, new OnImageSetDownloading() {
                @Override
                public void onComplete(String id, Bitmap loadedBitmap) {
                    ++downloadedCounter;
                    downloadedBitmaps.put(id, loadedBitmap);

                    if (callback != null) {
                        callback.onItemDownloaded(downloadedCounter, loadedBitmap);

                        // The set is delivered once, when the count of finished URLs reaches the
                        // batch size. For example, with three URLs of which one fails, the third
                        // result to arrive triggers delivery of a map with two bitmaps.
                        if (urlHashExpiration.size() == downloadedCounter) {
                            callback.onSetDownloaded(downloadedBitmaps);
                        }
                    }
                }

                @Override
                public void onItemDownloaded(int position, Bitmap loadedBitmap) {
                    if (callback != null) {
                        callback.onItemDownloaded(position, loadedBitmap);
                    }
                }


                @Override
                public void onSetDownloaded(HashMap<String, Bitmap> bitmapHashMap) {
                    if (callback != null) {
                        callback.onSetDownloaded(bitmapHashMap);
                    }
                }

                @Override
                public void onFailed() {
                    // Failures advance the counter too, so a failed URL does not hold back
                    // delivery of the set.
                    ++downloadedCounter;

                    if (callback != null) {
                        callback.onFailed();

                        if (urlHashExpiration.size() == downloadedCounter) {
                            callback.onSetDownloaded(downloadedBitmaps);
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads one URL at display size with crop scaling through a NonViewAware, so no view is
     * needed. A cancelled load is reported as a failure, and onComplete receives the URL as the
     * id.
     */
    public static void preload(String id, String hash, long expirationDate, final OnImageSetDownloading callback) {

        ImageSize targetSize = new ImageSize(App.getInstance().DisplayWidth, App.getInstance().DisplayHeight);
        NonViewAware nonViewAware = new NonViewAware(id,  targetSize, ViewScaleType.CROP);
        PEImageLoader.getInstance().displayImage(id, hash, expirationDate, nonViewAware, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (callback != null) {
                    callback.onFailed();
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (callback != null){
                    callback.onComplete(imageUri, loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });

    }

    public interface OnImageSetDownloading {
        void onComplete(String id, Bitmap loadedBitmap);

        void onItemDownloaded(int position, Bitmap loadedBitmap);

        void onSetDownloaded(HashMap<String, Bitmap> bitmapHashMap);

        void onFailed();
    }

}
