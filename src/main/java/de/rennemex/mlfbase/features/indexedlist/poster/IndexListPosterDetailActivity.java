/*
 * Shows the poster image for one item of an indexed poster list, chosen by the ARTICLEGUID extra
 * from the cached list of the feature named in CALLER_FEATURENAME. onCreate looks the item up only
 * when online; otherwise it shows a dialog whose OK button or dismissal closes the activity.
 * onPostCreate repeats the online check and, if it passes, builds the poster URL from the module's
 * PosterService and Vorlage settings and the item's ArticleGuid, then loads it with PEImageLoader
 * while a spinner is shown. Analytics tracking reads the item's ArticleNumber, so it relies on
 * that lookup.
 */
package de.rennemex.mlfbase.features.indexedlist.poster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.features.generic.views.TouchImageView;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageLoader;
import de.rennemex.mlfbase.utility.PEModulesUrlHelper;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

public class IndexListPosterDetailActivity extends BaseActivity {

	private JsonObject item;

	private TouchImageView mainImageView;

	private String featureName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_indexlistposter_detail);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
		setTitle(PEConfigReader.getModuleByString(featureName).getString(
				"Title"));
		if (NetworkStateUtil.isOnline(this)) {
			// The item is set only on this branch, and the image loading in onPostCreate reads it
			// only after passing the same online check.
			item = JsonUtils.findItemByArticleGuid(CacheUtil.getFeatureOrNull(
					Feature.IndexedList_Poster, featureName), getIntent()
					.getStringExtra("ARTICLEGUID"));
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The OK button and any other dismissal both call finish, so closing the dialog in any
			// way closes the screen.
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			builder.setMessage(R.string.wifi_not_reachable);

			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();

				}
			});

			AlertDialog dialog = builder.create();

			dialog.show();

		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// onPostCreate runs after onCreate has set the content view and looked the item up, so the
		// views and item are available here.
		super.onPostCreate(savedInstanceState);
		if (NetworkStateUtil.isOnline(this)) {

			// fetch the main image
			mainImageView = findViewById(R.id.mainImageView);
			// Tracking sits inside the online check because it reads the item, which is only set
			// when online.
			trackViewGA();
			// The two config values and the item's ArticleGuid go to the helper; an empty result
			// means there is no poster, handled in the else branch below.
			String posterUrl = PEModulesUrlHelper
					.getImageUrlForPEPosterService(PEConfigReader.getModuleByString(featureName).getString("PosterService"),
							item.get("ArticleGuid")
									.getAsString(),
							PEConfigReader.getModuleByString(featureName).getString("Vorlage"));

			if (!posterUrl.equals("")) {

				// Final so the loading listener below can show and hide it.
				final ProgressBar spinner = findViewById(R.id.progressBar1);

				PEImageLoader imageLoader = PEImageLoader
						.getInstance();

				imageLoader.displayImage(posterUrl, mainImageView,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								spinner.setVisibility(View.VISIBLE);

							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								// On failure the image view is hidden too, leaving neither a
								// spinner nor an empty image area.
								spinner.setVisibility(View.GONE);
								mainImageView.setVisibility(View.GONE);

							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// Completion and cancellation both hide the spinner as well, so it
								// does not stay visible once a load has ended.
								spinner.setVisibility(View.GONE);

							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								spinner.setVisibility(View.GONE);

							}
						});
			} else {
				mainImageView.setVisibility(View.GONE);
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Tracks again on return; the label is the title, the suffix, "-" and the item's
		// ArticleNumber, so title T and number 123 give T, the suffix, "-123".
		trackViewGA();
	}

	private void trackViewGA() {
		ConfigModuleWrapper configWrapper = new ConfigModuleWrapper(featureName);
		GA.trackView(
				configWrapper.getTitleAnalytics(),
				configWrapper.getTitleAnalytics()
						+ MLFGaIntStrings.GroupedTableDetailsDetailScreenSuffix,
				configWrapper.getTitle()
						+ MLFGaIntStrings.GroupedTableDetailsDetailScreenSuffix
						+ "-"
						+ item.get("ArticleNumber").getAsString());
	}
	
	

}
