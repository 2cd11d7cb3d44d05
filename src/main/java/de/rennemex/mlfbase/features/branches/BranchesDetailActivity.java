package de.rennemex.mlfbase.features.branches;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.rennemex.mlfbase.features.generic.BasicDetailActivity;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.PEConfigReader;

/**
 * Detail of one branch: from the Branches list or map with "ARTICLEGUID", or as the main screen of
 * a Branch feature with "ARTICLENUMBER". The image comes from the module's "Abbildung" field.
 */
public class BranchesDetailActivity extends BasicDetailActivity {

    public BranchesDetailActivity() {
        super(Feature.Branches);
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
