/*
 * Shows the stored shopping-list rows and lets the user delete all of them, mail them, add one by
 * hand, reorder them or add one by barcode scan. All texts and switches come from the config
 * module named by the "CALLER_FEATURENAME" extra. onCreate sets up the views and texts, and
 * onStart attaches a new adapter each time the screen becomes visible. onPrepareOptionsMenu
 * decides which menu items are visible from config flags and the list view's row count. Changes
 * made through the menu, or reported back by the scanner screen, refresh the adapter, the
 * empty-list text and the menu. Organize mode hides the other actions and shows a finish action
 * until that action is chosen.
 */
package de.rennemex.mlfbase.features.shopping_list;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.ShoppingListModel;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.features.shopping_list.adapter.ShoppingListListAdapter;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.HtmlUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PermissionUtils;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;

import java.util.ArrayList;
import java.util.List;

public class ShoppingListActivity extends BaseActivity {

	/**
	 * Request code passed when starting the scanner screen and matched again in onActivityResult.
	 */
	private static final int VISION_SCANNER_REQUEST = 0;
	protected String featureName;
	private ListView listView;
	private TextView textViewEmpty;
	private ShoppingListListAdapter adapter;
	/**
	 * Kept by onPrepareOptionsMenu so the organize and organize-finish branches can change item
	 * visibility after the menu has been built.
	 */
	private Menu menu;

	private ConfigModuleWrapper configWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_list);

		// Every config lookup in this class is keyed by this name, so the caller must supply the
		// extra.
		featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

		textViewEmpty = findViewById(R.id.textViewEmpty);
		textViewEmpty.setText(HtmlUtil.fromHtml(PEConfigReader.getModuleByString(featureName).getString("TextEmptyList")));
		// Loads every row only to count them; the empty text starts hidden when at least one row
		// exists.
		textViewEmpty.setVisibility((App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list().size() > 0) ? View.GONE : View.VISIBLE);

		setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));

		getActionBar().setDisplayHomeAsUpEnabled(true);

		listView = findViewById(R.id.listView);

		configWrapper = new ConfigModuleWrapper(this.featureName);
		// The view is tracked here and again in onRestart, so coming back to the screen counts as
		// a new view.
		trackViweGA();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		trackViweGA();
	}

	private void trackViweGA(){
		// The analytics title is passed both as the first and as the second argument.
		GA.trackView(configWrapper.getTitleAnalytics(), configWrapper.getTitleAnalytics(), configWrapper.getTitle());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Item titles come from config and are set again on every prepare.
		menu.findItem(R.id.action_organize).setTitle(PEConfigReader.getModuleByString(featureName).getString("OrganizeTitle"));
		menu.findItem(R.id.action_share).setTitle(PEConfigReader.getModuleByString(featureName).getString("MailTitle"));
		menu.findItem(R.id.action_deleteall).setTitle(PEConfigReader.getModuleByString(featureName).getString("DeleteAllTitle"));

		// Rows may have come since the last prepare, so the items that need rows start visible.
		menu.findItem(R.id.action_deleteall).setVisible(true);
		menu.findItem(R.id.action_share).setVisible(true);
		menu.findItem(R.id.action_organize).setVisible(true);

		// Feature Haken durch Config-Features Rahmenbedingungen beeinflussen
		if (!PEConfigReader.getModuleByString(featureName).getBool("MailEnabled"))
			menu.findItem(R.id.action_share).setVisible(false);

		// Uses the adapter's row count rather than the database, so it depends on the adapter set
		// in onStart being current.
		if (listView.getCount() == 0) {
			menu.findItem(R.id.action_deleteall).setVisible(false);
			menu.findItem(R.id.action_share).setVisible(false);
		}

		// Organize needs both the config switch and at least one row.
		if (!PEConfigReader.getModuleByString(featureName).getBool("OrganizeEnabled") || listView.getCount() == 0)
			menu.findItem(R.id.action_organize).setVisible(false);
		// Scan is hidden when config disables it or the device reports no back-facing camera.
		if (!PEConfigReader.getModuleByString(featureName).getBool("ScanEnabled") || !App.hasBackFacingCamera())
			menu.findItem(R.id.action_scanbarcode).setVisible(false);
		if (!PEConfigReader.getModuleByString(featureName).getBool("UserContentEnabled"))
			menu.findItem(R.id.action_createentry).setVisible(false);

		// Stored for onOptionsItemSelected; DrawableUtil then tints all items of the prepared
		// menu.
		this.menu = menu;
		DrawableUtil.setMenuItemsColor(menu);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.shopping_list, menu);

		// Only these two items are tinted at inflate time; the rest are tinted during prepare.
		DrawableUtil.setMenuItemColor(menu.findItem(R.id.action_scanbarcode));
		DrawableUtil.setMenuItemColor(menu.findItem(R.id.action_createentry));

		return true;
	}

	/**
	 * Builds the mail body by filling the template's "{Ingredients}" placeholder with one line per
	 * row. Rows with cell mode 2 are skipped. For quantity 2, unit "kg" and name "Apples", the
	 * text "2 kg Apples," is appended, and each comma later becomes "<br/>". A comma inside a name
	 * or unit also turns into a break.
	 */
	String processMailContent() {
		String ingredients = "";
		String mailTemplate = PEConfigReader.getModuleByString(featureName).getString("MailBody");
		List<ShoppingListModel> shopping_list_entries = App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list();

		for (ShoppingListModel sdm : shopping_list_entries) {
			if (sdm.getCellMode() == 2) {
				continue;
			}
			try {
				// A quantity of 0 is left out, so only the unit and name are written.
				if (sdm.getQuantity() != 0)
					ingredients += sdm.getQuantity() + " ";
				if (sdm.getQuantityUnit() != null) {
					ingredients += sdm.getQuantityUnit() + " ";
				}
				ingredients += sdm.getItemName();
				// Inside the loop the list holds at least one row, so every written entry ends
				// with a comma.
				if (shopping_list_entries.size() > 0) {
					ingredients += ",";
				}
			} catch (Exception ex) {
				ingredients += sdm.getItemName();
				if (shopping_list_entries.size() > 0) {
					ingredients += ",";
				}
			}
		}
		// If the template has no placeholder, the body is returned unchanged.
		return mailTemplate.replace("{Ingredients}", ingredients.replace(",", "<br/>"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_deleteall) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(PEConfigReader.getModuleByString(featureName).getString("TextDeleteAllYes"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//Google Analytics
					GA.trackEvent(configWrapper.getTitleAnalytics(), MLFGaIntStrings.ShoppingListEventsDeleteAllAction, MLFGaIntStrings.ShoppingListEventsDeleteAllLabel);
					// Removes every row from the table; the empty text is then shown without
					// checking the adapter.
					App.getInstance().getDaoSession().getShoppingListModelDao().deleteAll();
					adapter.notifyDataSetChanged();
					textViewEmpty.setVisibility(View.VISIBLE);
				}
			});
			builder.setNegativeButton(PEConfigReader.getModuleByString(featureName).getString("TextDeleteAllNo"), null);
			builder.setMessage(PEConfigReader.getModuleByString(featureName).getString("TextDeleteAll"));
			builder.create().show();
			return true;
		}

		if (id == R.id.action_share) {
			//Google Analytics
			GA.trackView( configWrapper.getTitleAnalytics(), configWrapper.getTitleAnalytics() + MLFGaIntStrings.ShoppingListScreenShareEmailSuffix, configWrapper.getTitle() +  MLFGaIntStrings.ShoppingListScreenShareEmailSuffix);

			// The "message/rfc822" type steers the chooser toward mail clients. The HTML body is
			// converted to styled text before it is sent.
			Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_SUBJECT, PEConfigReader.getModuleByString(featureName).getString("MailSubject"));
			i.putExtra(Intent.EXTRA_TEXT, HtmlUtil.fromHtml(processMailContent()));
			i.setType("message/rfc822");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The chooser title comes from the App module, not from this feature's module.
			startActivity(Intent.createChooser(i, PEConfigReader.getModule(Feature.App).getString("EmailChooseClientTitle")));
			return true;
		}

		if (id == R.id.action_createentry) {
			//Google Analytics
			GA.trackView(configWrapper.getTitleAnalytics(), configWrapper.getTitleAnalytics() + MLFGaIntStrings.ShoppingListScreenManualEditSuffix, configWrapper.getTitle() + "(" + PEConfigReader.getModuleByString(featureName).getString("UserContentAddText") + ")");

			// Manual entry: an EditText inside a dialog, with the keyboard forced open and closed
			// around it.
			final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			final EditText input = new EditText(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			AlertDialog dialog = builder.setMessage(PEConfigReader.getModuleByString(featureName).getString("UserContentAddText")).setView(input)
					.setPositiveButton(PEConfigReader.getModuleByString(featureName).getString("UserContentYes"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String result = String.valueOf(input.getText());

							// Blank or whitespace-only input closes the dialog without saving; the
							// keyboard stays as it is.
							if (result.trim().isEmpty()) {
								return;
							}

							// Manual rows get no origin, so the scanner's lookup, which filters on
							// the Barcode_Poster origin, never matches them. They use cell mode 1,
							// which processMailContent includes in the mail.
							ShoppingListModel sdm = new ShoppingListModel();
							sdm.setOrigin(null);
							sdm.setCellMode(1);
							// The text is read again here, untrimmed, so leading and trailing
							// spaces are stored.
							sdm.setItemName(String.valueOf(input.getText()));
							App.getInstance().getDaoSession().getShoppingListModelDao().insert(sdm);

							adapter.refreshListView();
							textViewEmpty.setVisibility(View.GONE);
							// Runs prepare again so that delete, share and organize can appear now
							// that the list has a row.
							invalidateOptionsMenu();

							//Google Analytics
							GA.trackEvent(configWrapper.getTitleAnalytics(), MLFGaIntStrings.ShoppingListEventsManualEditCreateAction, sdm.getItemName());

							imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
						}
					}).setNegativeButton(PEConfigReader.getModuleByString(featureName).getString("UserContentNo"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
						}
					}).show();
			Window window = dialog.getWindow();
			// Makes the keyboard open together with the dialog.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			return true;
		}

		// Bei "Scanner"
		if (id == R.id.action_scanbarcode) {
			// The scanner screen starts only once camera permission is granted; a denial only
			// shows a toast. This branch does not return, so control passes the later id checks
			// and reaches super.
			PermissionUtils.checkCameraPermission(this, new PermissionListener() {
				@Override
				public void onPermissionGranted() {
					Intent i = new Intent(ShoppingListActivity.this, ShoppingListScanBarcodeActivity.class);
					i.putExtra("CALLER_FEATURENAME", featureName);
					startActivityForResult(i, VISION_SCANNER_REQUEST);
				}

				@Override
				public void onPermissionDenied(ArrayList<String> deniedPermissions) {
					Toast.makeText(ShoppingListActivity.this, R.string.permissions_denied_toast_text, Toast.LENGTH_SHORT).show();
				}
			});
		}

		if (id == R.id.action_organize) {
			MenuItem organizeAction = menu.findItem(R.id.action_organize);
			MenuItem scanAction = menu.findItem(R.id.action_scanbarcode);
			MenuItem newItemAction = menu.findItem(R.id.action_createentry);
			MenuItem shareAction = menu.findItem(R.id.action_share);
			MenuItem deleteAllAction = menu.findItem(R.id.action_deleteall);
			MenuItem organizeDoneAction = menu.findItem(R.id.action_organize_finish);

			// Organize mode leaves only the finish action visible.
			organizeAction.setVisible(false);
			scanAction.setVisible(false);
			newItemAction.setVisible(false);
			shareAction.setVisible(false);
			deleteAllAction.setVisible(false);
			organizeDoneAction.setVisible(true);

			// toggleOrganize flips the adapter's mode, so organize and organize-finish must
			// alternate to stay in step with the menu.
			this.adapter.toggleOrganize();
			this.adapter.refreshListView();

			//Google Analytics
			GA.trackView(configWrapper.getTitleAnalytics(), configWrapper.getTitleAnalytics() + MLFGaIntStrings.ShoppingListScreenOrganizeSuffix, configWrapper.getTitle() + " (" + configWrapper.getTitleAnalytics() + ")");
		}

		if (id == R.id.action_organize_finish) {
			MenuItem organizeAction = menu.findItem(R.id.action_organize);
			MenuItem scanAction = menu.findItem(R.id.action_scanbarcode);
			MenuItem newItemAction = menu.findItem(R.id.action_createentry);
			MenuItem shareAction = menu.findItem(R.id.action_share);
			MenuItem deleteAllAction = menu.findItem(R.id.action_deleteall);
			MenuItem organizeDoneAction = menu.findItem(R.id.action_organize_finish);

			organizeAction.setVisible(true);
			// Scan comes back only when ScanEnabled is set.
			if(PEConfigReader.getModuleByString(featureName).getBool("ScanEnabled")) {
				scanAction.setVisible(true);
			}
			newItemAction.setVisible(true);
			shareAction.setVisible(true);
			deleteAllAction.setVisible(true);
			organizeDoneAction.setVisible(false);

			this.adapter.toggleOrganize();
			this.adapter.refreshListView();

			this.trackViweGA();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new adapter is built on every start. It gets the empty-text view to update, and the
		// DONOTLINKITEMS extra, which defaults to false.
		adapter = new ShoppingListListAdapter(featureName, textViewEmpty, getIntent().getBooleanExtra("DONOTLINKITEMS", false));
		listView.setAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK means the scanner stored a row. Code 3 is what the scanner screen sets when
		// capture or lookup fails. Any other result code, including RESULT_CANCELED, changes
		// nothing.
		if (requestCode == VISION_SCANNER_REQUEST) {
			if (resultCode == RESULT_OK) {

				adapter.refreshListView();
				textViewEmpty.setVisibility(View.GONE);
				invalidateOptionsMenu();

			} else if (resultCode == 3) {
				Toast.makeText(this, PEConfigReader.getModuleByString(featureName).getString("TextScanError"), Toast.LENGTH_LONG).show();
			}
		}
	}
}
