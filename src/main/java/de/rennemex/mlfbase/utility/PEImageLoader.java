/*
 * Wraps the Universal Image Loader singleton so that every load passes through a listener. That
 * listener records downloaded web image URLs in the ImageModel table, then forwards each event to
 * the caller's listener. All display and load calls go through getImageLoadingListener, which
 * accepts a null caller listener. The overload that takes a hash and an expiration date stores
 * both with the record; the others store the placeholder hash "NotSet" and expiration 0.
 */
package de.rennemex.mlfbase.utility;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.apache.commons.collections4.CollectionUtils;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.ImageModel;
import de.rennemex.mlfbase.ImageModelDao;

import java.util.List;

public class PEImageLoader {

    /**
     * Created lazily by getInstance.
     */
    private static PEImageLoader instance;

    /**
     * Returns singleton class instance
     */
    public static PEImageLoader getInstance() {
        // Double-checked creation: only the first caller that finds no instance builds one, under
        // a lock on the ImageLoader class.
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new PEImageLoader();
                }
            }
        }
        return instance;
    }

    protected PEImageLoader() {
    }

    /**
     * Passes null display options and a null progress listener, so the loader's defaults apply.
     */
    public void displayImage(String imageUri, String hash, long expirationDate, ImageAware imageAware, final ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(imageUri, imageAware, null, getImageLoadingListener(hash, expirationDate, listener), null);
    }

    public void displayImage(String imageUri, ImageView imageView, final ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(imageUri, imageView, getImageLoadingListener(listener));
    }

    public void displayImage(String imageUri, ImageView imageView) {
        displayImage(imageUri, imageView, null);
    }

    public void loadImage(String imageUri, final ImageLoadingListener listener) {
        ImageLoader.getInstance().loadImage(imageUri, getImageLoadingListener(listener));
    }

    @NonNull
    private ImageLoadingListener getImageLoadingListener(final ImageLoadingListener listener) {
        // No hash and an expiration of 0, which the recording step turns into "NotSet" and 0.
        return getImageLoadingListener(null ,0L, listener);
    }

    @NonNull
    private ImageLoadingListener getImageLoadingListener(final String hash, final long expirationDate, final ImageLoadingListener listener) {
        return new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (listener != null) {
                    listener.onLoadingStarted(imageUri, view);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (listener != null) {
                    listener.onLoadingFailed(imageUri, view, failReason);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The lower-cased prefix check matches both http and https URLs in any letter
                // case. Other schemes, such as local files, are never recorded.
                if (imageUri.toLowerCase().startsWith("http")) {
                    // Remember the image URL in the database once
                    List<ImageModel> imageModelList = App.getInstance().getDaoSession().getImageModelDao().queryBuilder().where(ImageModelDao.Properties.URL.eq(imageUri)).list();
                    // A row is inserted only when none has this URL yet, so the hash, expiration
                    // and modified time of an existing row stay unchanged on later loads.
                    if (CollectionUtils.isEmpty(imageModelList)) {
                        ImageModel imageModel = new ImageModel();
                        imageModel.setURL(imageUri);
                        // The modified time is the current time in milliseconds.
                        imageModel.setModified(System.currentTimeMillis());
                        if(!TextUtils.isEmpty(hash)) {
                            imageModel.setHash(hash);
                            imageModel.setExpirationDate(expirationDate);
                        } else {
                            imageModel.setHash("NotSet");
                            imageModel.setExpirationDate(0L);
                        }

                        App.getInstance().getDaoSession().insert(imageModel);
                    }

                }
                // The caller's listener hears of completion only after the record is written, on
                // the same thread.
                if (listener != null) {
                    listener.onLoadingComplete(imageUri, view, loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (listener != null) {
                    listener.onLoadingCancelled(imageUri, view);
                }
            }
        };
    }
}
