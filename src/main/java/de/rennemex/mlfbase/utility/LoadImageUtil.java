/*
 * Loads an image from a source string into an ImageView through PEImageLoader and reacts to the
 * outcome. The first variant hides the view on an empty source or a failed load, and on success
 * sets an optional title and resizes the view's width; the second shows a fallback drawable on an
 * empty source, failure or cancellation.
 */
package de.rennemex.mlfbase.utility;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class LoadImageUtil
{
  public void loadImage(final String imgSource, final ImageView imageView)
  {
    // No title and isThumbnail false, so a successful load only adjusts the width.
    loadImage(imgSource, imageView, null, null, false);
  }

  public void loadImage(final String imgSource, final ImageView imageView, final TextView textImagetitle,
      final String imageTitle, final boolean isThumbnail)
  {
    // An empty or null source never reaches the loader and hides the view at once.
    if (!TextUtils.isEmpty(imgSource))
    {
      PEImageLoader.getInstance().displayImage(imgSource, imageView, new ImageLoadingListener()
      {
        @Override
        public void onLoadingStarted(String imageUrl, View view)
        {
          // nothing to do
        }

        @Override
        public void onLoadingFailed(String imageUrl, View view, FailReason failReason)
        {
          imageView.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String imageUrl, View view, Bitmap bitmap)
        {
          // Loading image was successful
          if (textImagetitle != null && !TextUtils.isEmpty(imageTitle))
          {
            textImagetitle.setText(imageTitle);
          }

          // Size of image fits on width of portrait screen
          int width = ScreenHelper.getPortraitImageWidth(bitmap, isThumbnail);

          // Only a positive width is applied; otherwise the layout width stays as it was.
          if (width > 0)
          {
            imageView.getLayoutParams().width = width;
          }
        }

        @Override
        public void onLoadingCancelled(String imageUrl, View view)
        {
        }
      });
    }
    else
    {
      imageView.setVisibility(View.GONE);
    }
  }

  /**
   * With a null fallback, failure, cancellation or an empty source leave whatever the view already
   * shows.
   */
  public void loadImage(final String imgSource, final ImageView imageView, final Drawable fallbackImage)
  {
    if (!TextUtils.isEmpty(imgSource))
    {
      PEImageLoader.getInstance().displayImage(imgSource, imageView, new ImageLoadingListener()
      {
        @Override
        public void onLoadingStarted(String imageUrl, View view)
        {
          // nothing to do
        }

        @Override
        public void onLoadingFailed(String imageUrl, View view, FailReason failReason)
        {
          if (fallbackImage != null)
          {
            imageView.setImageDrawable(fallbackImage);
          }
        }

        @Override
        public void onLoadingComplete(String imageUrl, View view, Bitmap bitmap)
        {
          // nothing to do
        }

        @Override
        public void onLoadingCancelled(String imageUrl, View view)
        {
          // Cancelled loads are handled like failures here, while the first variant ignores
          // cancellation.
          if (fallbackImage != null)
          {
            imageView.setImageDrawable(fallbackImage);
          }
        }
      });
    }
    else
    {
      if (fallbackImage != null)
      {
        imageView.setImageDrawable(fallbackImage);
      }
    }
  }
}
