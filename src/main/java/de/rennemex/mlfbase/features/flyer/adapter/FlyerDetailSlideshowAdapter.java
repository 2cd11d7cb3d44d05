/*
 * Supplies a pager with one page per cached Flyer item of the feature named in the constructor.
 * The cache is read once, at construction; when nothing is cached an empty array stands in, so the
 * pager shows no pages instead of failing. Each page is a new TouchImageView that instantiateItem
 * adds to the container and returns as the page key; isViewFromObject matches that key by identity
 * and destroyItem removes it.
 */
package de.rennemex.mlfbase.features.flyer.adapter;

import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.rennemex.mlfbase.features.generic.views.TouchImageView;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEImageLoader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;

/**
 * One page per cached flyer page, showing its full image, zoomable by pinching.
 */
public class FlyerDetailSlideshowAdapter extends PagerAdapter {

    private final String featureName;
    private final JsonArray items;

    public FlyerDetailSlideshowAdapter(String featureName) {
        this.featureName = featureName;
        JsonArray cached = CacheUtil.getFeatureOrNull(Feature.Flyer, featureName);
        // getFeatureOrNull gives null when nothing is cached, and the empty array then makes
        // getCount return 0.
        this.items = cached != null ? cached : new JsonArray();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page object, so identity is the whole
        // check.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new TouchImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        JsonObject item = items.get(position).getAsJsonObject();
        // The full image URL comes from the item and its ArticleGuid; an empty URL leaves the page
        // blank but still zoomable.
        String url = PEImageUrlGenerator.getImageUrlForModelWithArticleGuid(Feature.Flyer, featureName, item, JsonUtils.getString(item, "ArticleGuid"));
        if (!TextUtils.isEmpty(url)) {
            PEImageLoader.getInstance().displayImage(url, imageView);
        }
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
