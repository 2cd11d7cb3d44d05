/*
 * Shows one expert and sends it an anonymous question. onCreate finds the cached item by
 * ARTICLEGUID, then colours and fills the title, detail text and image from config-named fields,
 * and wires the send button to sendQuestion. sendQuestion builds the message body, shows a
 * progress bar and enqueues the request. Each outcome — success response, error response, network
 * failure or thrown exception — ends in onSent, which hides the progress bar and shows a dialog.
 * progressDialog is set in sendQuestion before any path can reach onSent.
 */
package de.rennemex.mlfbase.features.ask_the_expert;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.CreateAnonymousMessageBody;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.MessageService;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.HtmlUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.LoadImageUtil;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.MD5Util;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.alert_dialog.AlertDialogHelper;
import de.rennemex.mlfbase.utility.chat.ChatHttpStatusCode;
import de.rennemex.mlfbase.utility.config.AppConfig;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One expert of an AskTheExpert feature (extras CALLER_FEATURENAME and ARTICLEGUID): title, text
 * and image, and a field to send the expert an anonymous question through the survey service.
 */
public class AskTheExpertDetailActivity extends BaseActivity {

    private String featureName;
    /**
     * Cached expert; its ArticleNumber is the recipient of questions and the source of the title,
     * text and image.
     */
    private JsonObject item;
    private EditText question;
    /**
     * A new handler is made for each send; onSent hides the latest one.
     */
    private ProgressBarHandler progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_the_expert_detail);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        String articleGuid = getIntent().getStringExtra("ARTICLEGUID");
        ConfigModule module = PEConfigReader.getModuleByString(featureName);
        setTitle(module.getString("Title"));

        item = JsonUtils.findItemByArticleGuid(CacheUtil.getFeatureOrNull(Feature.AskTheExpert, featureName), articleGuid);

        AppConfig appConfig = new AppConfig();
        // Detail colours come from the app config and are applied to the scroll background and
        // both texts.
        findViewById(R.id.scrollView).setBackgroundColor(appConfig.getDetailsBackColor());
        TextView textTitle = findViewById(R.id.textMaintitle);
        TextView textContent = findViewById(R.id.textView);
        textTitle.setTextColor(appConfig.getDetailsFontColor());
        textContent.setTextColor(appConfig.getDetailsFontColor());

        // The title is the field the list shows.
        String titleField = module.hasKey("ListTextField") ? module.getString("ListTextField") : module.getString("ItemTextField");
        textTitle.setText(JsonUtils.getString(item, titleField, ""));

        String detailText = "";
        // Non-empty values are joined with "<br>", e.g. A and B give "A<br>B"; field names are
        // looked up untrimmed.
        for (String field : module.getStringListOrNew("DetailsTextFields")) {
            String value = JsonUtils.getString(item, field);
            if (!TextUtils.isEmpty(value)) {
                detailText += (detailText.isEmpty() ? "" : "<br>") + value;
            }
        }
        // With no values the text view is hidden rather than left blank.
        if (detailText.isEmpty()) {
            textContent.setVisibility(View.GONE);
        } else {
            textContent.setText(HtmlUtil.fromHtml(detailText));
        }

        ImageView imageView = findViewById(R.id.imageView);
        // An empty URL hides the image view.
        String imgUrl = PEImageUrlGenerator.getImageUrlForModelWithArticleGuid(Feature.AskTheExpert, featureName, item, articleGuid);
        if (TextUtils.isEmpty(imgUrl)) {
            imageView.setVisibility(View.GONE);
        } else {
            new LoadImageUtil().loadImage(imgUrl, imageView);
        }

        question = findViewById(R.id.ask_the_expert_question);
        findViewById(R.id.ask_the_expert_send).setOnClickListener(v -> sendQuestion());
    }

    /**
     * Sends the typed text as an anonymous message to the expert (its ArticleNumber); the hash is
     * built from the app id, this device's id and the text.
     */
    private void sendQuestion() {
        // Blank or whitespace-only input sends nothing and shows no dialog.
        final String text = question.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        App app = App.getInstance();
        // The hash covers the API key, this device's UniqueID and the text, so the same text from
        // another device gets a different hash.
        CreateAnonymousMessageBody body = new CreateAnonymousMessageBody(app.APIKey, Feature.AskTheExpert.name(),
                featureName, JsonUtils.getString(item, "ArticleNumber"), text,
                MD5Util.createMessageHash(app.APIKey, app.UniqueID, text));

        progressDialog = new ProgressBarHandler(this);
        // Shown before enqueueing, so every later onSent has a bar to hide.
        progressDialog.show();
        try {
            app.getSurveytRetrofit().create(MessageService.class).createAnonymous(body).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Any non-success status counts as failure; the body is not read.
                    onSent(ChatHttpStatusCode.isSuccess(response.code()));
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Logger.LogDebug("onFailure in AskTheExpert: " + t.getMessage());
                    onSent(false);
                }
            });
        } catch (Exception e) {
            // Errors thrown while creating or enqueueing the call still reach onSent(false), so
            // the progress bar is still hidden.
            Logger.LogError(e.getMessage());
            onSent(false);
        }
    }

    private void onSent(final boolean success) {
        // All callbacks and the catch path meet here; the UI work runs on the main thread.
        runOnUiThread(() -> {
            progressDialog.hide();
            if (success) {
                // Text is cleared only on success, so a failed question can be sent again as
                // typed.
                question.setText("");
            }
            AlertDialogHelper.showDialog(this, null,
                    getString(success ? R.string.ask_the_expert_sent : R.string.ask_the_expert_send_error),
                    new AppConfig().getOkButtonText(), null);
        });
    }
}
