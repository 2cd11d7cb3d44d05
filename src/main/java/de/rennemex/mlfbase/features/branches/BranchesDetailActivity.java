package de.rennemex.mlfbase.features.branches;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.features.generic.BasicDetailActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.HtmlUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.UrlUtils;

/**
 * Detail of one branch: from the Branches list or map with "ARTICLEGUID", or as the main screen of
 * a Branch feature with "ARTICLENUMBER". The image comes from the module's "Abbildung" field, the
 * website link below the text from its "DetailsUrlField" field.
 */
public class BranchesDetailActivity extends BasicDetailActivity {

    public BranchesDetailActivity() {
        super(Feature.Branches);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String web = item == null ? null : JsonUtils.getString(item, PEConfigReader.getModuleByString(featureName).getString("DetailsUrlField"));
        if (!TextUtils.isEmpty(web)) {
            TextView text = findViewById(R.id.textView);
            text.setMovementMethod(LinkMovementMethod.getInstance());
            text.append(HtmlUtil.fromHtml("<br/><a href=\"" + UrlUtils.addHttpProtocol(web) + "\">" + web + "</a>"));
        }
    }

    @Override
    protected JsonObject findItem() {
        // A Branch module is cached under its own feature type.
        JsonArray items = CacheUtil.getFeatureOrNull(PEConfigReader.getFeature(featureName), featureName);
        if (items == null) {
            return null;
        }
        String articleGuid = getIntent().getStringExtra("ARTICLEGUID");
        return articleGuid != null ? JsonUtils.findItemByArticleGuid(items, articleGuid)
                : JsonUtils.findItemByArticleNumber(items, getIntent().getStringExtra("ARTICLENUMBER"));
    }
}
