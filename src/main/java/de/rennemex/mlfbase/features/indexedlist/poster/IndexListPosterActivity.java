/*
 * Shows the indexed poster list for the feature named in the launching intent, with a sidebar
 * index bound to the list. On create it builds the adapter from cached data. If none is cached, it
 * asks PEDataService for the module data and shows a progress bar when online, or puts a
 * NoDataFragment into the wrapper view when offline. The listen flag links that request to
 * dataLoaded: only while it is set does a ModuleDataLoadEvent rebuild the list or show the no-data
 * fragment, and either outcome clears the flag and hides the progress bar.
 */
package de.rennemex.mlfbase.features.indexedlist.poster;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.indexedlist.poster.adapter.IndexListPosterListAdapter;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.ACKListView;
import de.rennemex.mlfbase.widgets.LexiconTableSidebar;
import de.rennemex.mlfbase.widgets.NoDataFragment;

public class IndexListPosterActivity extends BaseActivity {

	ProgressBarHandler progressDialog;
	boolean listen = false;
	Intent dataServiceIntent;
	protected String featureName;
	/**
	 * Sent as MODULETYPE in the service request and compared with each loaded event's feature
	 * type, so both sides use this name().
	 */
	Feature featureType = Feature.IndexedList_Poster;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read first because the analytics call, the title and the adapter below all depend on it.
		featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

		trackViewGA();

		setContentView(R.layout.activity_indexlistposter);

		setTitle(PEConfigReader.getModuleByString(featureName).getString(
				"Title"));

		getActionBar().setDisplayHomeAsUpEnabled(true);

		ListAdapter adapter;
		try {
			adapter = new IndexListPosterListAdapter(featureName);

			ACKListView listview = findViewById(R.id.activity_indexedlistposter_listview);
			listview.setAdapter(adapter);

			LexiconTableSidebar indexSidebar = findViewById(R.id.sideBar);
			indexSidebar.setListView(listview);

		} catch (NoDataException e1) {
			if (NetworkStateUtil.isOnline(this)) {
				callServiceShowProgress();
			} else {

				FragmentManager fm = getFragmentManager();

				FragmentTransaction ft = fm.beginTransaction();

				ft.replace(R.id.wrapper, new NoDataFragment());
				ft.commit();
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Counts the screen again when the user comes back to it, since onCreate does not run on a
		// restart.
		trackViewGA();
	}

	private void trackViewGA() {
		ConfigModuleWrapper configWrapper = new ConfigModuleWrapper(featureName);
		GA.trackView(
				configWrapper.getTitleAnalytics(),
				configWrapper.getTitleAnalytics()
						+ MLFGaIntStrings.IndexedListDetailsScreenSuffix,
				configWrapper.getTitle());
	}

	public void callServiceShowProgress() {
		// Set before the service starts so that an event arriving quickly is not ignored.
		listen = true;
		dataServiceIntent = new Intent(this, PEDataService.class);
		dataServiceIntent
				.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
		dataServiceIntent.putExtra("MODULENAME", featureName);
		dataServiceIntent.putExtra("MODULETYPE", featureType.name());
		progressDialog = new ProgressBarHandler(this);
		progressDialog.show();
		// Any running instance of the service is stopped first, then started again with this
		// request.
		stopService(dataServiceIntent);
		startService(dataServiceIntent);
	}

	@Subscribe
	public void dataLoaded(final ModuleDataLoadEvent event) {
		// Otto delivers events on the thread that posted them, so all view and fragment changes
		// are posted to the UI thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				if (listen) {
					
					// A null model ends the wait for any module and shows the no-data fragment in
					// place of the list.
					if(event.model == null) {
						listen = false;
						progressDialog.hide();
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.replace(R.id.wrapper, new NoDataFragment());
						ft.commit();						
						
					} else if (event.model.getFeatureType().equals(
							featureType.name())
							&& event.model.getFeatureName().equals(featureName)) {

						// Events for other modules skip this branch, leaving listen set and the
						// progress bar shown until a matching or null event arrives.
						try {

							ListAdapter adapter = new IndexListPosterListAdapter(
									featureName);

							ACKListView listview = findViewById(R.id.activity_indexedlistposter_listview);
							listview.setAdapter(adapter);

							LexiconTableSidebar indexSidebar = findViewById(R.id.sideBar);
							indexSidebar.setListView(listview);

						} catch (NoDataException e) {
							// do nothing
						} finally {
							// Runs even when the cache is still empty after the load; in that case
							// the list stays without an adapter.
							progressDialog.hide();
							listen = false;
						}
					}
				}
			}
		});
	}

}
