/*
 * Turns one camera scan into either an opened web link or a looked-up product poster for the
 * feature named by the caller. onCreate reads the feature name, asks for camera permission and
 * starts the capture screen. onActivityResult passes the scanned raw value to parseData. A value
 * that parses as a URL is stored in the scan history and opened in a browser. Any other value is
 * treated as an EAN and looked up on a background task, which stores the article and opens the
 * detail screen. An offline scan is answered with response code 4 and a failed lookup with code 3.
 */
package de.rennemex.mlfbase.features.barcode_poster;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gun0912.tedpermission.PermissionListener;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.BarcodePosterModel;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.features.barcodereader.BarcodeCaptureActivity;
import de.rennemex.mlfbase.service.tasks.helper.RequestHelper;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEModulesUrlHelper;
import de.rennemex.mlfbase.utility.PermissionUtils;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.Response;

public class BarcodePosterScanBarcodeActivity extends BaseActivity {

    /**
     * Request code that onActivityResult matches to recognise the capture screen's answer.
     */
    private static final int RC_BARCODE_CAPTURE = 9002;
    /**
     * Set from the CALLER_FEATURENAME extra in onCreate. It keys every config lookup, the
     * analytics calls, the stored records and the extras passed to later screens.
     */
    protected String featureName;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_list_barcode_scanner);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Must be read before setTitle and trackViewGA, because both look up module config by this
        // name.
        featureName = this.getIntent().getStringExtra("CALLER_FEATURENAME");
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));

        trackViewGA();

        final Intent intent = new Intent(this, BarcodeCaptureActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("CALLER_FEATURENAME", featureName);
        intent.putExtra("FREE_TEXT", PEConfigReader.getModuleByString(featureName).getString("ErklaerungScan"));


        // The capture screen is started only once camera permission is granted. On denial the
        // activity shows a toast and finishes, so no scan takes place.
        PermissionUtils.checkCameraPermission(this, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                startActivityForResult(intent, RC_BARCODE_CAPTURE);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Toast.makeText(BarcodePosterScanBarcodeActivity.this, R.string.permissions_denied_toast_text, Toast.LENGTH_SHORT).show();
                finish();
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK ends this screen through onBackPressed, so the user goes
        // back to the caller rather than to an empty scanner. An OK result with null data does
        // nothing.
        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                if (data != null)
                {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    parseData(barcode.rawValue);
                }
            } else
                {
                    onBackPressed();
                }
        }
    }



    @Override

    protected void onRestart()
    {
        super.onRestart();
        // Tracks the view again so that coming back to this screen counts as a new view.
        trackViewGA();
    }

    private void trackViewGA()
    {
        ConfigModuleWrapper config = new ConfigModuleWrapper(featureName);
        // The screen name is the analytics title followed by the scan suffix, and the config title
        // is passed as the third value.
        GA.trackView(config.getTitleAnalytics(), config.getTitleAnalytics() + MLFGaIntStrings.BarcodePoster_ScanSuffix, config.getTitle());
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        setResult(RESULT_CANCELED,new Intent());
        finish();

    }



    private void parseData(String url)
    {

        // Offline, no lookup is tried. The poster list is started with scanresponse 4, this
        // screen's result is set to 4, and the activity finishes.
        if (!NetworkStateUtil.isOnline(App.getInstance()))
        {
            Intent intent = new Intent(BarcodePosterScanBarcodeActivity.this,BarcodePosterActivity.class);
            this.setResult(4,intent);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("scanresponse",4);
            startActivity(intent);

            finish();


        } else {
            URL myUrl= null;
            try {
                // new URL throws MalformedURLException when the value has no known protocol. A
                // value made only of digits, as an EAN is, therefore takes the catch branch, while
                // a value starting with "http:" is parsed here.
                myUrl = new URL(url);

                BarcodePosterModel posterModel = new BarcodePosterModel();
                posterModel.setItemTitle(myUrl.toString());
                posterModel.setArticleGUID(myUrl.toString());
                posterModel.setScanDate(System.currentTimeMillis());
                posterModel.setURL(myUrl.toString());
                // The article number "URL" marks a plain-link entry, which the list adapter opens
                // in a browser instead of the detail screen.
                posterModel.setArticleNumber("URL");
                posterModel.setFeatureName(featureName);


                // Records the scan in the history that the list adapter queries by feature name.
                App.getInstance().getDaoSession().getBarcodePosterModelDao().insertOrReplace(posterModel);
                ConfigModuleWrapper config = new ConfigModuleWrapper(featureName);
                GA.trackView(config.getTitleAnalytics(), config.getTitleAnalytics() + MLFGaIntStrings.BarcodePoster_UrlScanSuffix, url);

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(myUrl.toString()));
                startActivity(browserIntent);
                finish();
            } catch (MalformedURLException e) {
                // not a URL, treat the scanned value as an EAN
                new LoadProductByEantask(getApplicationContext(),url).execute();
            }

        }


    }

    /**
     * Fetches the article for an EAN off the main thread, fills and persists item, then navigates
     * in onPostExecute. url, articleNumber and articleGuid carry the results from doInBackground
     * to onPostExecute. success stays false unless every step completes.
     */
    private class LoadProductByEantask extends AsyncTask<Void, Void, Void>
    {
        private String url;
        private String articleNumber;
        private String articleGuid;
        private Boolean success = false;
        private BarcodePosterModel item = new BarcodePosterModel();
        private String EAN;
        private Context currentContext;

        public LoadProductByEantask(Context currentContext, String EAN)
        {
            this.EAN = EAN;
            this.currentContext = currentContext;

        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try {
                String userUrl = PEConfigReader.getModuleByString(featureName).getString("PeApiUrl");
                String appKey = PEConfigReader.getModuleByString(featureName).getString("PeApiAppKey");
                String getArticleGuidUrlString = PEModulesUrlHelper.GetArticle(userUrl, EAN);
                JsonParser parser = new JsonParser();
                // The response is closed in the finally block even when parsing fails. A parse
                // failure returns early with success still false.
                Response response = RequestHelper.getInstance().getResponseFromUrl(getArticleGuidUrlString, appKey);
                JsonObject jsonObject = null;
                try {
                    jsonObject = parser.parse(response.body().charStream()).getAsJsonObject();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    response.close();
                }

                JsonObject jObject = null;
                try {
                    // Takes the first element of the "value" array. A missing key or an empty
                    // array throws, returns null and sends onPostExecute down the failure branch.
                    jObject = jsonObject.getAsJsonArray("value").get(0).getAsJsonObject();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                // From here on, a missing field or a bad cast is caught by the outer catch, which
                // sets success to false.
                JsonArray articleItems = jObject.get("ArticleItems").getAsJsonArray();

                // The title comes from the ArticleItems entry whose field name is configured under
                // "Name".
                String itemName = JsonUtils.findDataInArticleItems(articleItems, PEConfigReader.getModuleByString(featureName).getString("Name"), true);
                item.setItemTitle(itemName);
                item.setArticleGUID(jObject.get("ArticleGuid").getAsString());
                item.setArticleNumber(jObject.get("ArticleNumber").getAsString());
                item.setScanDate(System.currentTimeMillis());
                String posterServiceUrl = PEConfigReader.getModuleByString(featureName).getString("PosterService");

                // Each "Key=%@" placeholder in the configured PosterService URL is replaced with a
                // real value. A placeholder that is absent leaves the string unchanged.
                posterServiceUrl = posterServiceUrl.replace("ArticleGuid=%@", "ArticleGuid=" + item.getArticleGUID());
                posterServiceUrl = posterServiceUrl.replace("PatternName=%@", "PatternName=" + PEConfigReader.getModuleByString(featureName).getString("Vorlage"));
                // The window size sent is twice the display size. For example, a display height of
                // 1920 gives WindowHeight=3840.
                posterServiceUrl = posterServiceUrl.replace("WindowHeight=%@", "WindowHeight=" + App.getInstance().DisplayHeight*2);
                posterServiceUrl = posterServiceUrl.replace("WindowWidth=%@", "WindowWidth=" + App.getInstance().DisplayWidth*2);
                posterServiceUrl = posterServiceUrl.replace("Token=%@","Token="+"YOUR_POSTER_SERVICE_TOKEN");
                item.setURL(posterServiceUrl);

                String webUrlField = JsonUtils.findDataInArticleItems(articleItems, PEConfigReader.getModuleByString(featureName).getString("WebUrlField"), true);
                // The web URL is stored only when the configured field yields a non-empty value;
                // otherwise it is left unset.
                if (!TextUtils.isEmpty(webUrlField)) {
                    item.setWebUrlField(webUrlField);
                }

                item.setFeatureName(featureName);

                // The detail screen gets the article's web URL field, not the poster-service URL
                // stored in item.
                url = item.getWebUrlField();
                articleNumber = item.getArticleNumber();
                articleGuid = item.getArticleGUID();



                // The record is stored before success is set, so an exception here still counts as
                // a failure.
                App.getInstance().getDaoSession().getBarcodePosterModelDao().insertOrReplace(item);
                success = true;
                GA.trackEvent(MLFGaIntStrings.BarcodePoster_Event_Scan_Category,MLFGaIntStrings.BarcodePoster_Event_Scan_Action,item.getItemTitle());

            } catch (Exception e)
            {
                success = false;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // On success the detail screen is started with the article identifiers. On failure an
            // intent to the poster list with scanresponse 3 is only handed back through setResult,
            // not started. Both branches then finish this activity.
            if(success)
            {
                Intent intent = new Intent(BarcodePosterScanBarcodeActivity.this, BarcodePosterDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("CALLER_FEATURENAME", featureName);
                intent.putExtra("URL", url);
                intent.putExtra("ARTICLENUMBER", articleNumber);
                intent.putExtra("ARTICLEGUID", articleGuid);
                startActivity(intent);
            } else
                {
                    Intent intent = new Intent(BarcodePosterScanBarcodeActivity.this, BarcodePosterActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("scanresponse",3);
                    BarcodePosterScanBarcodeActivity.this.setResult(3, intent);
                }

            finish();
        }

    }


}
