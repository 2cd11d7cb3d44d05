/*
 * Shows the bundled open-source license list by reading an HTML asset into a string and loading it
 * into a WebView. Analytics records the view both when the activity is created and on every
 * restart.
 */
package de.rennemex.mlfbase.features.licenselist;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This Activity shows all used OpenSource Licenses
 */
public class LicenseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        WebView webView = findViewById(R.id.webView);
        webView.loadDataWithBaseURL("file:///android_asset/",readTextFile(this), "text/html", "utf-8", "");

        getActionBar().setDisplayHomeAsUpEnabled(true);

        GA.trackView(MLFGaIntStrings.LicenseFeatureType, MLFGaIntStrings.LicenseScreenName, getResources().getString(R.string.licenses));
    }

    /**
     * Re-send GA tracking information on Activity restore
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        GA.trackView(MLFGaIntStrings.LicenseFeatureType, MLFGaIntStrings.LicenseScreenName, getResources().getString(R.string.licenses));
    }

    /**
     * This method reads the file with the License information
     * @param context the context used to access the assets
     * @return The license information
     */
    private static String readTextFile(Context context){

        StringBuilder sb = new StringBuilder();

        try(InputStream file = context.getAssets().open("licenselist/licenselist.html");//from assets folder
            InputStreamReader inputStreamReader = new InputStreamReader(file);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader)){

            String line;

            // readLine removes line endings, so '\n' is added back after each line, and any
            // non-empty file therefore ends with a newline.
            while((line = bufferedReader.readLine()) != null){
                sb.append(line);
                sb.append('\n');
            }
        }catch(IOException e) {
            // Any read failure returns null rather than the text read so far.
            return null;
        }

        return sb.toString();
    }
}
