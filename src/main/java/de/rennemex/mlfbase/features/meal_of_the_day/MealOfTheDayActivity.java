/*
 * Shows the meal-of-the-day list for the feature named in the launching intent, with an optional
 * HTML note above it taken from MenuBackgroundText. When the cache has no data, the adapter
 * constructor throws NoDataException. The activity then either asks PEDataService to fetch the
 * module (when online) or shows a NoDataFragment (when offline). A fetch sets listen and shows a
 * progress bar. The Otto subscriber dataLoaded acts only while listen is set and only on events
 * matching this feature's type and name; it then rebuilds the adapter from the cache and clears
 * the flag.
 */
package de.rennemex.mlfbase.features.meal_of_the_day;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.meal_of_the_day.adapter.MealOfTheDayListAdapter;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.HtmlUtil;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.widgets.ACKListView;
import de.rennemex.mlfbase.widgets.NoDataFragment;

/**
 * This Activity loads the requested meal of the day (MOTD) menu for the given feature.
 */
public class MealOfTheDayActivity extends BaseActivity {

    Intent dataServiceIntent;
    /**
     * True while a fetch is pending. dataLoaded ignores events unless it is set, and clears it on
     * a null model or on an event for this feature.
     */
    boolean listen = false;
    protected String featureName;
    /**
     * Its name is sent to the service as MODULETYPE and compared with each incoming event's
     * feature type.
     */
    Feature featureType = Feature.MealOfTheDay;
    ProgressBarHandler progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mealoftheday);

        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        trackViewGA();

        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        TextView textview = findViewById(R.id.textMOFDAdditives);
        try {
            // Blank or whitespace-only text hides the note, and so does any exception raised while
            // reading or rendering it.
            if (PEConfigReader.getModuleByString(featureName).getString("MenuBackgroundText").trim().length() == 0) {
                textview.setVisibility(View.GONE);
            } else {
                textview.setText(HtmlUtil.fromHtml(PEConfigReader.getModuleByString(featureName).getString("MenuBackgroundText")));
                textview.setMovementMethod(LinkMovementMethod.getInstance());
                // Text and background colours come from the App module rather than from this
                // feature's module.
                textview.setTextColor(PEConfigReader.getModule(Feature.App).getColorAsInt("FontColor"));
                textview.setBackgroundColor(PEConfigReader.getModule(Feature.App).getColorAsInt("BackgroundColor"));
            }
        } catch (Exception ex) {
            textview.setVisibility(View.GONE);
            ex.printStackTrace();
        }

        try
        {
            // Throws NoDataException when nothing is cached for this feature, which leads into the
            // load path below.
            MealOfTheDayListAdapter adapter = new MealOfTheDayListAdapter(featureName);
            ACKListView lv = findViewById(R.id.listView);
            lv.setAdapter(adapter);
        }
        catch (NoDataException ex) //Load Data
        {
            // Online devices fetch the data, while offline ones get the NoDataFragment in the
            // wrapper right away.
            if(NetworkStateUtil.isOnline(this))
            {
                callServiceShowProgress();
            }
            else {
                this.getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
            }
        }
    }

    /**
     * Re-send GA tracking information on Activity restore
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        trackViewGA();
    }

    /**
     * Send the current view information to Google Analytics
     */
    private void trackViewGA()  {
        ConfigModuleWrapper wrapper = new ConfigModuleWrapper(featureName);
        // The screen name is the analytics title plus the meal-of-the-day suffix, which keeps it
        // separate from other features that share the title.
        GA.trackView( wrapper.getTitleAnalytics(), wrapper.getTitleAnalytics() + MLFGaIntStrings.MOTDScreenSuffix, wrapper.getTitle());
    }

    public void callServiceShowProgress()
    {
        listen = true;
        dataServiceIntent = new Intent(this, PEDataService.class);
        dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        dataServiceIntent.putExtra("MODULENAME", featureName);
        dataServiceIntent.putExtra("MODULETYPE", featureType.name());

        progressDialog = new ProgressBarHandler(this);
        progressDialog.show();
        stopService(dataServiceIntent);
        startService(dataServiceIntent);
    }

	@Subscribe
    public void dataLoaded(final ModuleDataLoadEvent event) {
        // Otto delivers events on the thread that posts them, so the handler moves to the UI
        // thread before it touches views.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listen == true) {
                    // A null model counts as a failed load: the progress bar is hidden and the
                    // NoDataFragment replaces the list.
                    if (event.model == null) {
                        listen = false;
                        progressDialog.hide();
                        MealOfTheDayActivity.this.getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
                    } else if (event.model.getFeatureType().equals(featureType.name()) && event.model.getFeatureName().equals(featureName)) {

                        // If the cache is still empty, the exception is swallowed and the list
                        // stays unset, but finally still hides the progress bar and clears listen.
                        try {
                            MealOfTheDayListAdapter adapter = new MealOfTheDayListAdapter(featureName);
                            ACKListView lv = findViewById(R.id.listView);
                            lv.setAdapter(adapter);
                        } catch (NoDataException e) {
                        } finally {
                            progressDialog.hide();
                            listen = false;
                        }
                    }
                }
            }
        });
    }
}
