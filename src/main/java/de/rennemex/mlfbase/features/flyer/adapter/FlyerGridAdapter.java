/*
 * Feeds a grid of flyer thumbnails from the cached Flyer items of one feature. The constructor
 * lets NoDataException from CacheUtil.getFeature through, so whoever builds the adapter must
 * handle an empty cache. getView reuses ImageViews, sizes each new one once and binds its
 * thumbnail on every call. A tap passes the unchanged grid position to FlyerActivity.showSlideshow
 * as the page index, so grid position n opens slideshow page n.
 */
package de.rennemex.mlfbase.features.flyer.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.google.gson.JsonArray;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.features.flyer.FlyerActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.PEImageLoader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;

/**
 * One thumbnail per cached flyer page; a tap opens the slideshow at that page.
 */
public class FlyerGridAdapter extends BaseAdapter {

    private final String featureName;
    private final JsonArray items;

    public FlyerGridAdapter(String featureName) throws NoDataException {
        this.featureName = featureName;
        this.items = CacheUtil.getFeature(Feature.Flyer, featureName);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, because items carry no numeric id here.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(parent.getContext());
            // The thumbnails are a quarter of the display width, see getListItemImageUrl.
            int size = App.getInstance().DisplayWidth / 4;
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // Clearing first keeps a recycled view from showing the previous position's thumbnail
        // while the new one loads or when the URL is empty.
        imageView.setImageDrawable(null);
        String url = PEImageUrlGenerator.getListItemImageUrl(Feature.Flyer, featureName, items.get(position).getAsJsonObject());
        if (!TextUtils.isEmpty(url)) {
            PEImageLoader.getInstance().displayImage(url, imageView);
        }
        // A new listener on each bind captures the current position. The cast needs the grid to
        // sit in a FlyerActivity context; any other context throws ClassCastException on tap.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FlyerActivity) v.getContext()).showSlideshow(position);
            }
        });
        return imageView;
    }
}
