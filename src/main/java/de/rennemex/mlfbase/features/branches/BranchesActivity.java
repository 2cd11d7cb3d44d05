/*
 * Shows the branches of one configured feature in two tabs, a list and a map, which get the same
 * feature name and article id. onCreate sets the title from the feature's config module and asks
 * for fine location permission. Granting it leads to continueLoading, and denying it shows a toast
 * and finishes the activity. continueLoading calls init, which builds the tabs from cached feature
 * data. If init throws, it clears the wrapper and either starts the data service with a progress
 * indicator (when online) or shows a no-data fragment. The bus handler dataLoaded then either
 * recreates the activity so init runs again against the filled cache, or shows no-data.
 */
package de.rennemex.mlfbase.features.branches;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.gun0912.tedpermission.PermissionListener;
import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseFragmentActivity;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.branches.fragment.BranchesListFragment;
import de.rennemex.mlfbase.features.branches.fragment.BranchesMapFragment;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PermissionUtils;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.NoDataSupportFragment;

import java.util.ArrayList;

public class BranchesActivity extends BaseFragmentActivity {

	private ProgressBarHandler progressDialog;
	/**
	 * Gates dataLoaded: it is set only when a service request starts and is cleared once a null or
	 * matching result arrives, so later or unrelated events are ignored.
	 */
	private boolean listen = false;

	private Intent dataServiceIntent;

	protected String featureName;

	/**
	 * Used together with featureName as the cache key and sent to the service as MODULETYPE.
	 */
	Feature featureType = Feature.Branches;

	private ConfigModule appModule;
	private JsonObject detailItem;

	private FragmentTabHost mTabHost;

	@Override
	@SuppressWarnings("ConstantConditions")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_branches_tabs);

		// Every config lookup, cache key and service extra in this class is derived from this
		// extra.
		featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

		// Set Title
		ConfigModule module = PEConfigReader.getModuleByString(featureName);
		setTitle(module.getString("Title"));

		// Show the ActionBar home button as "up"
		getActionBar().setDisplayHomeAsUpEnabled(true);

        appModule = PEConfigReader.getModule(Feature.App);

		// Tabs are built only inside the grant callback, so on denial the activity closes without
		// loading anything.
		PermissionUtils.checkFeinLocationPermission(BranchesActivity.this, new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				continueLoading();
			}

			@Override
			public void onPermissionDenied(ArrayList<String> arrayList) {
				Toast.makeText(BranchesActivity.this, R.string.permissions_denied_toast_text, Toast.LENGTH_SHORT).show();
				finish();
			}
		});



    }

	public void init() throws Exception {
        // A null cache result makes get(0) throw, and so does a missing ArticleGuid;
        // continueLoading treats any exception here as "no cached data yet".
        detailItem = CacheUtil.getFeatureOrNull(featureType, featureName).get(0).getAsJsonObject();

		Bundle args = new Bundle();

		args.putString("featureName", featureName);
		args.putString("ARTICLEGUID",  detailItem.get("ArticleGuid").getAsString());

		this.mTabHost = findViewById(android.R.id.tabhost);
		// FragmentTabHost must be set up before addTab is called.
		mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

		TabHost.TabSpec list = mTabHost.newTabSpec("tab1").setIndicator(PEConfigReader.getModuleByString(featureName).getString("ShowListButtonText"));
		mTabHost.addTab(list, BranchesListFragment.class, args);

        TabHost.TabSpec map = mTabHost.newTabSpec("tab2").setIndicator(PEConfigReader.getModuleByString(featureName).getString("ShowMapButtonText"));
        mTabHost.addTab(map, BranchesMapFragment.class, args);

		// Re-applies colours on every switch; by now the current tab already equals the new index,
		// so setActiveTab also sends the analytics view.
		mTabHost.setOnTabChangedListener(tabId -> {
			setActiveTab(mTabHost.getCurrentTab());
		});

		// Index 0 is the list and 1 is the map, matching the order tabs were added; viewGA relies
		// on 1 meaning map.
		boolean startWithMap = PEConfigReader.getModuleByString(featureName).getBoolOrDefault("PrimaryViewIsMap", false);
		setActiveTab(startWithMap ? 1 : 0);
	}

	/**
	 * Method to set the current tab
	 * @param  selectedTab The tab index, starting with 0
	 */
	private void setActiveTab(int selectedTab) {

		// Tracks only when the requested tab is already current. With the list first, TabHost has
		// already made tab 0 current on the first addTab, so it tracks directly. With the map
		// first, setCurrentTab(1) below fires the listener, which calls back in with 1 and tracks
		// then.
		if (selectedTab == mTabHost.getCurrentTab()) {
			viewGA();
		}


		for (int i =0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(appModule.getColorAsInt("TabBackgroundColor"));

			TextView tv = mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);

			if (i == selectedTab) {
                tv.setTextColor(appModule.getColorAsInt("SelectedTabFontColor"));
			} else {
                tv.setTextColor(appModule.getColorAsInt("TabFontColor"));
			}

		}

		// Set bottom line
		setBottomLine(appModule.getColorAsInt("TabBackgroundColor"), appModule.getColorAsInt("SelectedTabBackgroundColor"));

		// Switching to a different tab fires the tab-change listener, which runs this method again
		// for the same index.
		mTabHost.setCurrentTab(selectedTab);

	}

	private void setBottomLine(int backgroundColor, int lineColor) {
		// BG
		findViewById(R.id.tab_bottomline_container).setBackgroundColor(backgroundColor);

		//Bottom Line
		ImageView bottomLine = findViewById(R.id.tab_bottomline);
		bottomLine.setBackgroundColor(lineColor);

		// The line spans one tab's width and is offset by whole tabs; e.g. DisplayWidth 1080 with
		// 2 tabs gives 540, so tab 1's line starts at margin 540.
		int tabWidth = (int) ((double) App.getInstance().DisplayWidth / mTabHost.getTabWidget().getTabCount());
		bottomLine.getLayoutParams().width = tabWidth;

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomLine.getLayoutParams();

		params.setMargins(mTabHost.getCurrentTab() * tabWidth, 0, 0, 0);
		bottomLine.setLayoutParams(params);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onBackPressed() {
		// Goes to the declared parent activity instead of popping the back stack.
		NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
	}

	private void viewGA() {
		// true if the map is active, false if the list is
		boolean isMap = mTabHost.getCurrentTab() == 1;

		String appendToScreen = isMap ? MLFGaIntStrings.BranchesMapScreenSuffix : MLFGaIntStrings.BranchesListScreenSuffix;
		ConfigModuleWrapper moduleWrapper = new ConfigModuleWrapper(this.featureName);
		GA.trackView(moduleWrapper.getTitleAnalytics(), moduleWrapper.getTitleAnalytics() + appendToScreen, moduleWrapper.getTitle() + appendToScreen);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
		String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";

		// Writes a non-empty entry into outState before the superclass saves its own state.
		outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
		super.onSaveInstanceState(outState);
	}

	//region Data Service call

	public void callServiceShowProgress() {
		listen = true;

		// Prepare intent for service
		dataServiceIntent = new Intent(this, PEDataService.class);
		dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
		dataServiceIntent.putExtra("MODULENAME", this.featureName);
		dataServiceIntent.putExtra("MODULETYPE", this.featureType.name());

		// Show progress indicator
		progressDialog = new ProgressBarHandler(this);
		progressDialog.show();

		// Any running instance of the service is stopped first, then it is started with this
		// request's extras.
		stopService(dataServiceIntent);

		startService(dataServiceIntent);
	}

	private void showNoData() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();

		// Swaps the wrapper's content for a no-data fragment; this is used both offline and when
		// loading fails.
		trans.replace(R.id.wrapper, new NoDataSupportFragment());
		trans.commit();
	}

	private void continueLoading() {
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();

			RelativeLayout wrapper = findViewById(R.id.wrapper);

			// Clears the tab views so that only the progress indicator or the no-data view
			// remains.
			wrapper.removeAllViews();

			if (NetworkStateUtil.isOnline(BranchesActivity.this)) {
				callServiceShowProgress();
			} else {
				showNoData();
			}
		}
	}

	@Subscribe
	public void dataLoaded(final ModuleDataLoadEvent event) {
		// Bus events may arrive off the main thread, so all view work is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!listen)
					return;

				// A null model counts as a failed load and ends listening.
				if (event.model == null) {
					listen = false;
					progressDialog.hide();
					showNoData();
					return;
				}

				// Results for another feature type or name are skipped while still waiting for
				// this one.
				if(!event.model.getFeatureType().equals(BranchesActivity.this.featureType.name()) || !event.model.getFeatureName().equals(BranchesActivity.this.featureName))
					return;

				progressDialog.hide();
				listen = false;
				if (CacheUtil.getFeatureOrNull(BranchesActivity.this.featureType, BranchesActivity.this.featureName) != null) {
					// recreate reruns onCreate, so the permission check and init run again, now
					// with cached data.
					recreate();
				} else {
					showNoData();
				}
			}
		});
	}

	//endregion
}
