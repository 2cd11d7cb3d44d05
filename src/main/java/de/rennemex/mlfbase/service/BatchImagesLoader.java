/*
 * Loads a batch of images through the shared image loader and posts one
 * ImagesBatchLoadCompleteEvent on the bus once every requested image has reported back.
 * startBatchImagesLoading picks the URL list for the event type, stores the expected count and
 * starts one load per URL. Each load callback, whether failed, complete or cancelled, goes to
 * notify, which records the URI and posts the stored event when the count reaches maxCount. A null
 * feature or an empty URL list posts the event at once, so subscribers are not left waiting.
 */
package de.rennemex.mlfbase.service;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.ImagesBatchLoadCompleteEvent;
import de.rennemex.mlfbase.utility.FeatureImageUtil;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEImageLoader;

import java.util.ArrayList;
import java.util.List;

public class BatchImagesLoader {
    /**
     * URIs that have reported back in the current batch; a new list is made for each non-empty
     * batch before any load starts.
     */
    private List<String> imageUrls;
    /**
     * Number of callbacks to wait for, one per URL: a list of 3 URLs posts the event on the third
     * callback.
     */
    private int maxCount = 0;
    private ImagesBatchLoadCompleteEvent event;

    public void startBatchImagesLoading(String feature, ImagesBatchLoadCompleteEvent.ImageLoadTypeEvent type) {
        List<String> urls = null;
        event = new ImagesBatchLoadCompleteEvent(type);

        if (feature == null) {
            BusProvider.getInstance().post(event);
            Logger.LogDebug("BannerImagesLoader: featureName is null");
            return;
        }

        FeatureImageUtil imgUtil = new FeatureImageUtil();

        // Only the TreasureHunt type yields URLs; any other type keeps a null list and posts the
        // event immediately below.
        if (type == ImagesBatchLoadCompleteEvent.ImageLoadTypeEvent.TreasureHunt) {
            urls = imgUtil.getTreasureImageUrls(feature);
        }

        if (urls == null || urls.size() == 0) {
            BusProvider.getInstance().post(event);
            return;
        }

        imageUrls = new ArrayList<String>();
        maxCount = urls.size();

        for (String url : urls) {
            try {
                loadImage(url);
            } catch (Exception e) {
                Logger.LogDebug(e.getMessage());
            }
        }
    }

    public void loadImage(String imageUrl) {
        PEImageLoader.getInstance().loadImage(imageUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.LogDebug("onLoadingFailed " + imageUri);
                BatchImagesLoader.this.notify(imageUri);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                Logger.LogDebug("onLoadingComplete " + imageUri);
                BatchImagesLoader.this.notify(imageUri);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.LogDebug("onLoadingCancelled " + imageUri);
                BatchImagesLoader.this.notify(imageUri);
            }
        });
    }

    /**
     * Synchronized so that the add and the size check happen as one step for each callback.
     */
    private synchronized void notify(String imageUri) {
        if (!imageUrls.contains(imageUrls)) {
            imageUrls.add(imageUri);
        }

        // Equality means the event is posted when the last expected callback arrives and is not
        // posted again by later ones.
        if (imageUrls.size() == maxCount) {
            BusProvider.getInstance().post(event);
        }
    }
}
