/*
 * Runs the dashboard's banner carousel: a ViewFlipper whose pages are built from cached banner
 * articles. onCreateView picks the feature name (kiosk-prefixed in kiosk mode), sets flip timing
 * and animations, and sizes the flipper from the configured default image. initialize must run
 * after that: it rebuilds every page from the cached "AppBanner" entry, drops expired articles,
 * and fills each page's image, icon, texts, colors and click target. LoadImage fetches remote
 * images asynchronously and keeps each target view hidden until a bitmap arrives.
 */
package de.rennemex.mlfbase.features.dashboard.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseFragment;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.ACKColorUtility;
import de.rennemex.mlfbase.utility.AccessControlIntentCreator;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageLoader;
import de.rennemex.mlfbase.utility.PEModulesUrlHelper;
import de.rennemex.mlfbase.utility.config.BaseConfig;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.config.DashboardConfig;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class BannerFragment extends BaseFragment {

    /**
     * Null until onCreateView runs; setDefaultImageAsBackground and initialize dereference it, so
     * neither may be called before the view exists.
     */
    public ViewFlipper viewFlipper;
    /**
     * Static holder for the shared fragment; onDestroy clears it only when it still points at the
     * fragment being destroyed.
     */
    private static BannerFragment instance;

    /**
     * Key for the cache query and the expiry cleanup in initialize. It holds the plain Dashboard
     * name until onCreateView swaps in the kiosk-prefixed name when kiosk mode is active.
     */
    private String dashboardFeatureName = Feature.Dashboard.name();

    /**
     * Creates the fragment on the first call and returns that same object on every later call,
     * until that fragment is destroyed with its activity.
     */
    public static BannerFragment getInstance() {
        if (instance == null) {
            instance = new BannerFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dashboardFeatureName = App.getInstance().kioskModeActive
                ? PEConfigReader.addKioskPrefix(Feature.Dashboard.name()) : Feature.Dashboard.name();

        View view = inflater.inflate(R.layout.fragment_banner_flipper, container, false);

        this.viewFlipper = view.findViewById(R.id.fragment_banner_viewflipper);

        // ViewFlipper takes milliseconds, so the configured duration is scaled by 1000, e.g. 2.5
        // becomes 2500 ms; the int cast drops any fraction of a millisecond.
        this.viewFlipper.setFlipInterval((int) (DashboardConfig.getBannerDuration() * 1000));
        this.viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.banner_left_in));
        this.viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.banner_left_out));

        // Runs before initialize can be called, because the layout width set here is the width
        // initialize requests banner images at.
        setDefaultImageAsBackground();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared instance lets go of a destroyed fragment, with its flipper and activity.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Lade und setze Hintergrundbild aus Feature
     */
    public void setDefaultImageAsBackground() {
        Drawable banner = DrawableUtil.getDrawable(DashboardConfig.getBannerDefaultImage());

        if (banner != null) {
            // The bitmap is scaled against the display width, so the flipper's later size follows
            // the screen rather than the raw resource.
            Bitmap bm = DrawableUtil.getResizedBitmap(((BitmapDrawable) banner).getBitmap(), App.getInstance().DisplayWidth);

            try {
                // A failure to set the image is only printed; the layout size below is still
                // applied.
                DrawableUtil.setImageFromBitmap(this.viewFlipper, bm);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // These layout params carry the bitmap's size. initialize reuses the width both as the
            // requested image size and as the upscale threshold in LoadImage. When no default
            // image exists, whatever size the layout gave stays in place.
            this.viewFlipper.getLayoutParams().width = bm.getWidth();
            this.viewFlipper.getLayoutParams().height = bm.getHeight();
        }
    }

    /**
     * Initialisierung des Fragmetnes. Lesen der Artikeldaten aus Cache und setzen der Bilder
     */
    public boolean initialize() {
        boolean result = false;
        CacheModelDao dao = App.getInstance().getDaoSession().getCacheModelDao();
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Old pages are removed before the cache is read. A missing entry or a parse error
        // therefore leaves an empty flipper rather than stale banners.
        this.viewFlipper.removeAllViews();

        try {
            List<CacheModel> models =
                    dao.queryBuilder()
                            .where(CacheModelDao.Properties.Category.eq("AppBanner"))
                            .where(CacheModelDao.Properties.FeatureName.eq(dashboardFeatureName))
                            .list();
            CacheModel model = null;

            // Several rows may match the category and feature name; only the first one is used.
            if (!CollectionUtils.isEmpty(models)) {
                model = models.get(0);
            }

            // With no row or a null value, no pages are built and the method returns false.
            if (model != null && model.getValue() != null) {
                // The cached value must be a JSON object with an "articles" array. Any other shape
                // throws, and the catch below turns that into a false result.
                JsonArray articlesJson = new JsonParser().parse(model.getValue()).getAsJsonObject().get("articles").getAsJsonArray();

                articlesJson = JsonUtils.cleanUpExpiredItems(articlesJson, dashboardFeatureName, "BannerValidFromField", "BannerValidUntilField");

                for (JsonElement article : articlesJson) {
                    String serviceUrl = DashboardConfig.getBannerBannerImageService();
                    JsonObject jsonObject = article.getAsJsonObject();
                    View item = inflater.inflate(R.layout.fragment_banner_flipper_item, null);

                    // A field missing from the article falls back to the configured default text;
                    // a present field is read with getAsString.
                    String text1 = jsonObject.has(DashboardConfig.getBannerText1Field()) ? jsonObject.get(DashboardConfig.getBannerText1Field()).getAsString() : DashboardConfig.getBannerDefaultText1();
                    String text2 = jsonObject.has(DashboardConfig.getBannerText2Field()) ? jsonObject.get(DashboardConfig.getBannerText2Field()).getAsString() : DashboardConfig.getBannerDefaultText2();
                    String featureName;
                    String articleNumber;
                    String url = "";
                    String iconUrl = "";

                    // A URL is built only when both an image service and the article's image field
                    // exist. The flipper width is passed for both size parameters.
                    if (!TextUtils.isEmpty(serviceUrl) && jsonObject.has(DashboardConfig.getBannerImageField())) {
                        url = PEModulesUrlHelper.getImageUrlForPEImageService(serviceUrl, jsonObject.get(DashboardConfig.getBannerImageField()).getAsString(), this.viewFlipper.getLayoutParams().width, this.viewFlipper.getLayoutParams().width);
                    }

                    if (!TextUtils.isEmpty(serviceUrl) && jsonObject.has(DashboardConfig.getBannerIconField())) {
                        iconUrl = PEModulesUrlHelper.getImageUrlForPEImageService(serviceUrl, jsonObject.get(DashboardConfig.getBannerIconField()).getAsString(), 150, 150);
                    }

                    ImageView bannerImageView = item.findViewById(R.id.banner_flipper_image);

                    // Versuche das Bild vom PE-Server zu laden.
                    if (!TextUtils.isEmpty(url)) {
                        // The flipper width is passed so LoadImage upscales images that arrive
                        // narrower than the banner.
                        LoadImage(bannerImageView, url, this.viewFlipper.getLayoutParams().width);
                    }
                    // Setze das Standardbild, wenn keine Bild-URL vorhanden ist.
                    else if (!TextUtils.isEmpty(DashboardConfig.getBannerDefaultImage())) {
                        ImageLoader.getInstance().displayImage("drawable://" + DrawableUtil.getDrawableIntByName(DashboardConfig.getBannerDefaultImage()), bannerImageView);
                    }

                    ImageView bannerIconView = item.findViewById(R.id.banner_flipper_icon);

                    // Versuche das Icon vom PE-Server zu laden.
                    if (!TextUtils.isEmpty(iconUrl)) {
                        // Width 0 turns off the upscale step in LoadImage, so icons keep the size
                        // they are delivered at.
                        LoadImage(bannerIconView, iconUrl, 0);
                    }
                    // Setze das Standardicon, wenn keine Icon-URL vorhanden ist.
                    else if (!TextUtils.isEmpty(DashboardConfig.getBannerDefaultIcon())) {
                        ImageLoader.getInstance().displayImage("drawable://" + DrawableUtil.getDrawableIntByName(DashboardConfig.getBannerDefaultIcon()), bannerIconView);
                    }

                    // The icon box is 50 units times the display scale, e.g. scale 3 gives 150 by
                    // 150 pixels.
                    bannerIconView.getLayoutParams().width = (int) (50 * App.getInstance().scale);
                    bannerIconView.getLayoutParams().height = (int) (50 * App.getInstance().scale);

                    // The empty default makes the click handler return without doing anything for
                    // articles that name no feature.
                    featureName = JsonUtils.getString(jsonObject, DashboardConfig.getBannerFeatureField(), "");
                    articleNumber = JsonUtils.getString(jsonObject, DashboardConfig.getBannerFeatureItemField());

                    View.OnClickListener onClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (TextUtils.isEmpty(featureName)) {
                                return;
                            }

                            // The target feature must have an existing configuration; otherwise
                            // the tap is ignored.
                            BaseConfig config = new ConfigModuleWrapper(featureName);

                            if (!config.Exists())
                                return;

                            startActivity(AccessControlIntentCreator.createIntent(config.getFeature(), featureName, articleNumber, true));
                        }
                    };

                    View textBoxContainer = item.findViewById(R.id.banner_flipper_textbox_container);
                    // The text box is hidden only when both texts are empty. An article that still
                    // has an icon then shows no icon box.
                    if (TextUtils.isEmpty(text1) && TextUtils.isEmpty(text2)) {
                        textBoxContainer.setVisibility(View.GONE);
                    }

                    // The page and its text box share one listener, so a tap on either opens the
                    // same feature item.
                    item.setOnClickListener(onClick);
                    textBoxContainer.setOnClickListener(onClick);

                    int backcolor;
                    int fontcolor;

                    String customBackColor = jsonObject.has(DashboardConfig.getBannerBackColorField()) ? jsonObject.get(DashboardConfig.getBannerBackColorField()).getAsString() : "";
                    String customFontColor = jsonObject.has(DashboardConfig.getBannerFontColorField()) ? jsonObject.get(DashboardConfig.getBannerFontColorField()).getAsString() : "";

                    // An empty or missing background color falls back to the configured color
                    // string before parsing. The font color instead falls back to a ready int from
                    // the config.
                    customBackColor = TextUtils.isEmpty(customBackColor) ? DashboardConfig.getBannerDefaultBackColor() : customBackColor;

                    backcolor = ACKColorUtility.processColorFromRGBAString(customBackColor);

                    if (!TextUtils.isEmpty(customFontColor)) {
                        fontcolor = ACKColorUtility.processColorFromRGBAString(customFontColor);
                    } else {
                        fontcolor = DashboardConfig.getBannerDefaultFontColor();
                    }

                    TextView textview = item.findViewById(R.id.banner_flipper_text1);
                    if (!TextUtils.isEmpty(text1)) {
                        textview.setText(text1);
                        textview.setTextColor(fontcolor);
                    }

                    textview = item.findViewById(R.id.banner_flipper_text2);
                    if (!TextUtils.isEmpty(text2)) {
                        textview.setText(text2);
                        textview.setTextColor(fontcolor);
                    }

                    // The text box is tinted and made 90% opaque whenever any text, an icon URL or
                    // a default icon exists.
                    if (!TextUtils.isEmpty(text1) || !TextUtils.isEmpty(text2) || !TextUtils.isEmpty(iconUrl) || !TextUtils.isEmpty(DashboardConfig.getBannerDefaultIcon())) {
                        item.findViewById(R.id.banner_flipper_textbox_container).setBackgroundColor(backcolor);
                        item.findViewById(R.id.banner_flipper_textbox_container).setAlpha(0.9f);
                    }

                    this.viewFlipper.addView(item);
                }

                // Flipping runs only with two or more remaining articles. For example, three
                // articles with two expired leave one page, which stays still.
                if (articlesJson != null && articlesJson.size() > 1) {
                    this.viewFlipper.startFlipping();
                } else {
                    this.viewFlipper.stopFlipping();
                }

                // True means the cache entry was parsed, even if no article survived the expiry
                // cleanup.
                result = true;
            }
        } catch (Exception e) {
            // Any failure while building pages is only printed. Pages added before the failure
            // stay in the flipper and the method returns false.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Hides the view before the request starts. Only a completed load with a non-null bitmap shows
     * it again, so a failed or cancelled load leaves it hidden.
     */
    private void LoadImage(ImageView imageView, String uri, final int width) {
        if (imageView == null || TextUtils.isEmpty(uri))
            return;

        imageView.setVisibility(View.GONE);

        PEImageLoader.getInstance().displayImage(uri, imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                if (bitmap != null) {
                    imageView.setVisibility(View.VISIBLE);

                    // For example, width 1080 and a 600-pixel bitmap trigger a resize to 1080. A
                    // 1200-pixel bitmap, or width 0, keeps the loader's own bitmap.
                    if (width > 0 && bitmap.getWidth() < width) {
                        Bitmap bm = DrawableUtil.getResizedBitmap(bitmap, width);
                        try {
                            DrawableUtil.setImageFromBitmap(view, bm);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }
}
