/*
 * Shows the poster image for one article, using a URL built from the feature's PosterService and
 * Vorlage settings and the article GUID, with a spinner while it loads. The menu offers a web link
 * only when the intent carries a well-formed URL, and it also offers a scan action that opens the
 * scanner again. The feature name, link, GUID and article number all come from intent extras, and
 * the view is logged to analytics together with the article number.
 */
package de.rennemex.mlfbase.features.barcode_poster;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.features.generic.views.TouchImageView;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageLoader;
import de.rennemex.mlfbase.utility.PEModulesUrlHelper;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.net.URL;

public class BarcodePosterDetailActivity extends BaseActivity {
    private static final int VISION_SCANNER_REQUEST = 0;
    protected String featureName;
    protected String articleGuid;
    protected String articleNumber;
    protected String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indexlistposter_detail);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        featureName = intent.getStringExtra("CALLER_FEATURENAME");
        // Any of these extras may be missing; a null url keeps the link item hidden in
        // onPrepareOptionsMenu.
        url = intent.getStringExtra("URL");
        articleGuid = intent.getStringExtra("ARTICLEGUID");
        articleNumber = intent.getStringExtra("ARTICLENUMBER");
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));

        // The helper's result is compared with the empty string below; an empty result means no
        // image is loaded and the image view is hidden.
        String posterUrlMain = PEModulesUrlHelper.getImageUrlForPEPosterService(PEConfigReader.getModuleByString(featureName).getString("PosterService"), articleGuid, PEConfigReader.getModuleByString(featureName).getString("Vorlage"));
        final TouchImageView mainImageView = findViewById(R.id.mainImageView);

        if (!posterUrlMain.equals("")) {
            final ProgressBar spinner = findViewById(R.id.progressBar1);
            // The spinner appears when loading starts and is hidden on every outcome; on failure
            // the image view is hidden as well, so no empty frame stays on screen.
            PEImageLoader.getInstance().displayImage(posterUrlMain, mainImageView,new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    spinner.setVisibility(View.GONE);
                    mainImageView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    spinner.setVisibility(View.GONE);
                }
            });
        } else {
            mainImageView.setVisibility(View.GONE);
        }

        ConfigModuleWrapper moduleWrapper = new ConfigModuleWrapper(featureName);
        // The screen label is the analytics title plus the detail suffix, with the article number
        // in parentheses; for article number 4711 it ends in the suffix followed by "(4711)".
        GA.trackView(moduleWrapper.getTitleAnalytics(), moduleWrapper.getTitleAnalytics() + MLFGaIntStrings.BarcodePosterDetail_ScreenSuffix, moduleWrapper.getTitleAnalytics() + MLFGaIntStrings.BarcodePosterDetail_ScreenSuffix + "(" + articleNumber + ")");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The link starts hidden each time the menu is prepared and is shown only if the URL
        // parses below.
        menu.findItem(R.id.action_url).setVisible(false);

        if (url != null) {
            try {
                // only offer the link when the URL is well-formed
                new URL(url);
                // The item is titled with the module's WebTitle text instead of its default label.
                menu.findItem(R.id.action_url)
                        .setVisible(true);
                menu.findItem(R.id.action_url).setTitle(PEConfigReader.getModuleByString(featureName)
                        .getString("WebTitle"));
            } catch (Exception ex) {
                // Do nothing
            }
        }

        // Returning true lets the menu be displayed with the colors just applied.
        DrawableUtil.setMenuItemsColor(menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.barcode_poster, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The URL is sent as an analytics event before it is opened with ACTION_VIEW in whatever
        // app handles it.
        if (id == R.id.action_url) {
            ConfigModuleWrapper moduleWrapper = new ConfigModuleWrapper(featureName);
            GA.trackEvent(moduleWrapper.getTitleAnalytics(), moduleWrapper.getTitleAnalytics() + MLFGaIntStrings.BarcodePoster_UrlScanSuffix, url);
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browse);
            return true;
        }

        // Starts the scanner for the same feature, in the same way as the list screen does.
        if (id == R.id.action_scanbarcode) {
            Intent scanIntent = new Intent(this, BarcodePosterScanBarcodeActivity.class);
            scanIntent.putExtra("CALLER_FEATURENAME", featureName);
            this.startActivityForResult(scanIntent, VISION_SCANNER_REQUEST);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
