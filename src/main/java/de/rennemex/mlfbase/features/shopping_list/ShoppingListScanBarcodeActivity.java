/*
 * Opens the barcode capture screen at once. When a code comes back, a background task looks it up
 * through a web API and either adds the article to the shopping-list database or raises the
 * quantity of the matching scanned row. The screen then finishes with RESULT_OK after a store, or
 * with 3 when capture gives no OK or the lookup fails. ShoppingListActivity refreshes on the first
 * and shows an error text on the second.
 */
package de.rennemex.mlfbase.features.shopping_list;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModel;
import de.rennemex.mlfbase.ShoppingListModelDao;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.features.barcodereader.BarcodeCaptureActivity;
import de.rennemex.mlfbase.service.tasks.helper.RequestHelper;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEModulesUrlHelper;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import okhttp3.Response;

public class ShoppingListScanBarcodeActivity extends BaseActivity {
	/**
	 * Request code for the capture screen, checked in onActivityResult.
	 */
	private static final int RC_BARCODE_CAPTURE = 9001;
	protected String featureName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_list_barcode_scanner);

		// Enable the Up button
		getActionBar().setDisplayHomeAsUpEnabled(true);

		featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

		setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));

		//Google Analytics
		ConfigModuleWrapper configWrapper = new ConfigModuleWrapper(featureName);
		GA.trackView(configWrapper.getTitleAnalytics(), configWrapper.getTitleAnalytics() + MLFGaIntStrings.ShoppingListScreenScanSuffix, configWrapper.getTitle() + MLFGaIntStrings.ShoppingListScreenScanSuffix);

		Intent barcodeCaptureIntent = new Intent(this, BarcodeCaptureActivity.class);
		// The capture screen receives autofocus, the feature name and a description text from
		// config.
		barcodeCaptureIntent.putExtra("AutoFocus", true);
		barcodeCaptureIntent.putExtra("CALLER_FEATURENAME", featureName);
		barcodeCaptureIntent.putExtra("FREE_TEXT", PEConfigReader.getModuleByString(featureName).getString("TextScanDescription"));

		// A screen recreated while the capture screen is open gets its result; it starts no second one.
		if (savedInstanceState == null)
			startActivityForResult(barcodeCaptureIntent, RC_BARCODE_CAPTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_BARCODE_CAPTURE) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// The scanned barcode is read from the "Barcode" extra.
					Barcode barcode = data.getParcelableExtra("Barcode");
					// Google Analytics
					GA.trackEvent(MLFGaIntStrings.ShoppingListEventsScanBarcodeCategory, MLFGaIntStrings.ShoppingListEventsScanBarcodeAction, barcode.rawValue);
					// The task gets the application context and no progress dialog, and runs the
					// lookup off the main thread.
					new LoadProductByEantask(getApplicationContext(), null, barcode.rawValue).execute();
				}
			} else {
				// Any non-OK capture result, cancellation included, is reported as 3, so the
				// caller shows its scan error text.
				setResult(3, new Intent());
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The caller ignores RESULT_CANCELED.
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	/**
	 * Returns the first scanned row (origin Barcode_Poster) whose article guid matches. An empty
	 * result makes get(0) throw, and that error, like any query error, yields null.
	 */
	private ShoppingListModel getShoppingListItemByArticleGuid(String articleGuid) {
		try {
			return App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().where(ShoppingListModelDao.Properties.Origin.eq(Feature.Barcode_Poster.name()))
					.where(ShoppingListModelDao.Properties.ArticleGuid.eq(articleGuid)).list().get(0);
		} catch (Exception ex) {
			return null;
		}
	}

	private class LoadProductByEantask extends AsyncTask<Void, Void, Void> {
		/**
		 * Written in doInBackground and read in onPostExecute to choose the result code.
		 */
		private Boolean success = false;
		ShoppingListModel sdm;
		public String itemName;
		private Context currentContext;
		private String EAN;
		ProgressDialog progressDialog;

		public LoadProductByEantask(Context context, ProgressDialog progressDialog, String sEAN) {
			this.progressDialog = progressDialog;
			this.EAN = sEAN;
			this.currentContext = context;
		}

		protected Void doInBackground(Void... param) {
			try {
				// Being offline only logs an error event; the request is still attempted.
				if(!NetworkStateUtil.isOnline(this.currentContext)){
					GA.trackEvent(MLFGaIntStrings.ErrorCategory, MLFGaIntStrings.ErrorActionConnect, MLFGaIntStrings.ErrorNoConnection);
				}
				String sPeApiUrl = PEConfigReader.getModuleByString(featureName).getString("PeApiUrl");
				String sApiKey = PEConfigReader.getModuleByString(featureName).getString("PeApiAppKey");
				String url = PEModulesUrlHelper.GetArticle(sPeApiUrl, EAN);

				JsonParser jParser = new JsonParser();

				Response response = RequestHelper.getInstance().getResponseFromUrl(url, sApiKey);
				JsonObject jobj;
				try {
					// A body that cannot be parsed as a JSON object ends the task with success
					// false. The finally block closes the response on both paths.
					jobj = jParser.parse(response.body().charStream()).getAsJsonObject();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				} finally {
					response.close();
				}

				JsonObject joArticle;
				try {
					// The first element of the "value" array is the article; a missing key or an
					// empty array ends the task with success false.
					joArticle = jobj.getAsJsonArray("value").get(0).getAsJsonObject();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}

				String articleGuid = joArticle.get("ArticleGuid").getAsString();

				JsonArray jarrArticleItems = joArticle.get("ArticleItems").getAsJsonArray();
				// The name is taken from the article items field that config names in
				// ScanArticleNameField.
				String title = JsonUtils.findDataInArticleItems(jarrArticleItems, PEConfigReader.getModuleByString(featureName).getString("ScanArticleNameField"), true);

				//add product to shopping list
				sdm = getShoppingListItemByArticleGuid(articleGuid + "###" + title);

				if (sdm != null) {
					// An existing row grows by its own step, for example quantity 2 with step 1
					// becomes 3.
					sdm.setQuantity(sdm.getQuantity() + sdm.getQuantityStep());
					itemName = sdm.getItemName();
					App.getInstance().getDaoSession().getShoppingListModelDao().update(sdm);
				} else {
					sdm = new ShoppingListModel();
					sdm.setItemName(title);
					sdm.setArticleGuid(articleGuid + "###" + sdm.getItemName());
					sdm.setEanNumber(EAN);
					sdm.setQuantity(1);
					sdm.setMaxQuantity(9999);
					sdm.setQuantityStep(1);
					// This origin is what getShoppingListItemByArticleGuid filters on, so the next
					// scan of this article finds this row.
					sdm.setOrigin(Feature.Barcode_Poster.name());
					sdm.setCellMode(1);
					App.getInstance().getDaoSession().getShoppingListModelDao().insert(sdm);
					itemName = sdm.getItemName();
				}

				// Google Analytics
				GA.trackEvent(MLFGaIntStrings.NetworkCategory, MLFGaIntStrings.NetworkActionLoad, "Artikel: " + itemName);
				// Set only after the row is stored; any exception above leaves or sets it false.
				success = true;
				return null;
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
				return null;
			}
		}

		protected void onPostExecute(Void param) {
			Intent result = new Intent();

			if (success) {
				// The second setResult below replaces this intent. ShoppingListActivity reads only
				// the result code.
				setResult(Activity.RESULT_OK, result);

				//Google Analytics
				ConfigModuleWrapper configWrapper = new ConfigModuleWrapper(featureName);
				GA.trackEvent(configWrapper.getTitleAnalytics(), MLFGaIntStrings.ShoppingListEventsScanBarcodeAddAction, itemName);

				Intent shoppingListActivity = new Intent(ShoppingListScanBarcodeActivity.this, ShoppingListActivity.class);
				shoppingListActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shoppingListActivity.putExtra("scanresponse", 3);
				setResult(Activity.RESULT_OK, shoppingListActivity);
			} else {
				// Code 3 makes ShoppingListActivity show the TextScanError text.
				setResult(3, result);
			}
			ShoppingListScanBarcodeActivity.this.finish();
		}
	}
}
