package de.rennemex.mlfbase.features.agenda;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.bus.events.ModuleDataLoadEvent;
import de.rennemex.mlfbase.features.agenda.adapter.AgendaListAdapter;
import de.rennemex.mlfbase.features.agenda.bl.AgendaItem;
import de.rennemex.mlfbase.features.agenda.bl.AgendaUtils;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CollectionUtils;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.config.AgendaConfig;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.utility.prefs.AgendaFavoritesState;
import de.rennemex.mlfbase.widgets.NoDataFragment;

import java.util.List;

/**
 * Lists agenda items for one date picked in the calendar. If there is no cache it fetches the
 * module data and rebuilds the list when the matching load event arrives.
 */
public class AgendaActivity extends BaseActivity {

    RecyclerView recyclerView;
    CalendarView calendarView;
    String selectedDate;
    protected String featureName;
    AgendaListAdapter adapter;
    AgendaConfig config;
    MenuItem nowMenuItem;
    boolean listen = false;
    Intent dataServiceIntent;
    ProgressBarHandler progressDialog;
    Feature featureType = Feature.Agenda;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This name selects the title, the config and the cached data. Load events are only
        // accepted when they match it.
        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");

        init();
    }

    private void init() {
        // Defaults to today and must be set before setAdapter, which passes it to the adapter
        // constructor.
        selectedDate = AgendaUtils.DDMMYYYY.format(AgendaUtils.getTimeStamp());
        setContentView(R.layout.activity_agenda);
        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        config = new AgendaConfig(featureName);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        calendarView = findViewById(R.id.activity_calendar_container);

        // The clicked view's tag holds the chosen date string in the same format as selectedDate.
        calendarView.setOnCalendarClickListener(v -> {
            // Keep track of the selected date
            selectedDate = (String) v.getTag();
            adapter.updateDate(selectedDate);
            trackViewGA();
            setAdapterData();
        });

        // Runs last because it needs recyclerView and calendarView to be set up already.
        setAdapter();
    }

    private void setAdapter() {
        try {
            adapter = new AgendaListAdapter(featureName, selectedDate);
            recyclerView.setAdapter(adapter);
            // The adapter was built with today's date, so it is switched to whatever date the
            // calendar holds as selected.
            selectedDate = calendarView.getSelectedDate();
            adapter.updateDate(selectedDate);
            trackViewGA();
            setAdapterData();
        } catch (NoDataException nde) {
            // There was NO CACHE!!!
            if (NetworkStateUtil.isOnline(this)) {
                callServiceShowProgress();
            } else {
                getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment()).commit();
            }
        }
    }

    private void setAdapterData() {

        // The favourites filter is applied before the scroll position is read from the adapter's
        // list. A negative index leaves the scroll position unchanged.
        boolean showFavorites = AgendaFavoritesState.getInstance().shouldShowFavorites();
        adapter.showFavorites(showFavorites, config.getEventId());

        int indexOfAgendaItem = AgendaUtils.getFirstPositionCurrentEvent(adapter.getList());
        if (indexOfAgendaItem >= 0) recyclerView.scrollToPosition(indexOfAgendaItem);

        // The menu may not exist yet, so the now item is only updated once onCreateOptionsMenu has
        // run.
        setCurrentDateAgendaMenuItemVisibility();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.agenda_agenda_activity, menu);

        nowMenuItem = menu.findItem(R.id.action_now);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_now) { // Current time button
            // We expect the adapter containing the items for the current date; without cached
            // data there is no adapter and nothing to scroll to.
            List<AgendaItem> list = adapter == null ? null : adapter.getCurrentDateAgendaItems();

            if (!CollectionUtils.isEmpty(list)) {
                // Format the current timestamp to the local date representation
                String currentTimestamp = AgendaUtils.DDMMYYYY.format(AgendaUtils.getTimeStamp());

                // If the selected date is today scroll to the first event
                if (selectedDate.equals(currentTimestamp)) {
                    // Scrolls to the item for the current time, not to the start of the list.
                    int indexOfAgendaItem = AgendaUtils.getFirstPositionForCurrentTime(list);
                    if (indexOfAgendaItem >= 0) recyclerView.scrollToPosition(indexOfAgendaItem);
                }
                // If the agenda is running then show today
                else if (isAgendaRunning()) {
                    // Rebuilds the layout and adapter from scratch, which resets selectedDate to
                    // today.
                    init();
                }
            }
            return true;
        }
        if (itemId == R.id.action_favorites) {
            // Retrieve the current flag value and 'toggle'
            boolean show = !AgendaFavoritesState.getInstance().shouldShowFavorites();
            // Store the new selection
            AgendaFavoritesState.getInstance().edit().setShowFavorites(show).apply();
            // Notify the adapter, if there is one yet (without cached data there is none)
            if (adapter != null) adapter.showFavorites(show, config.getEventId());
            // Update the menu item
            setFavoritesMenuItem(item, show);
            DrawableUtil.setMenuItemColor(item, PorterDuff.Mode.SRC_IN);

            // Tracking event only when the favourites button is clicked
            String favoritesAction = show ? MLFGaIntStrings.AgendaFavorites_ShowFavorites_Action :
                    MLFGaIntStrings.AgendaFavorites_ShowAll_Action;

            GA.trackEvent(config.getTitleAnalytics(), favoritesAction, MLFGaIntStrings.AgendaFavorites_Label);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miTime = menu.findItem(R.id.action_now);
        MenuItem miFav = menu.findItem(R.id.action_favorites);

        // A null adapter means no data has been loaded yet, so the now item keeps its inflated
        // state.
        if (adapter != null) {
            // If the agenda is running, we'll make the Current time menu item visible
            if (isAgendaRunning()) {
                miTime.setTitle(config.getListNowButtonText());
                DrawableUtil.setMenuItemColor(miTime, PorterDuff.Mode.SRC_IN);
            } else {
                miTime.setVisible(false);
            }
        }

        // The favourites item is refreshed even while there is no adapter.
        setFavoritesMenuItem(miFav, AgendaFavoritesState.getInstance().shouldShowFavorites());
        DrawableUtil.setMenuItemColor(miFav, PorterDuff.Mode.SRC_IN);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        trackViewGA();
    }

    private void trackViewGA() {
        ConfigModuleWrapper configModuleWrapper = new ConfigModuleWrapper(featureName);
        String day = AgendaUtils.getWeekday(selectedDate);
        GA.trackView(configModuleWrapper.getTitleAnalytics(), String.format("%s (%s)", configModuleWrapper.getTitleAnalytics(), day)
                , String.format("%s (%s)", configModuleWrapper.getTitle(), day));
    }

    /**
     * Utility method for setting the favorites menu item state of title and icon.
     *
     * @param item            The favorites menu item to change
     * @param showingFavorite A flag indicating what state to represent
     */
    private void setFavoritesMenuItem(MenuItem item, boolean showingFavorite) {
        // Title and icon show the action a tap will perform. While favourites are shown, the item
        // offers "show all" with the border icon.
        item.setTitle(showingFavorite ? config.getListListShowAllButtonText() : config.getListShowFavoritesButtonText());
        item.setIcon(showingFavorite ? getResources().getDrawable(R.drawable.ic_ic_favorite_border) : getResources().getDrawable(R.drawable.ic_favorite));
    }

    /**
     * The {@link MenuItem} on the Action Bar is available after {@link AgendaActivity#onCreateOptionsMenu(Menu)}
     * has been invoked. If the {@link AgendaActivity#isAgendaRunning()} we make the menu item
     * visible.
     */
    private void setCurrentDateAgendaMenuItemVisibility() {
        if (nowMenuItem != null) nowMenuItem.setVisible(isAgendaRunning());
    }

    /**
     * Relies on the list being in chronological order, because only the first start and the last
     * end are checked. Both bounds are inclusive. With 09:00 to 17:00, both 12:00 and exactly
     * 17:00 count as running. An empty list is never running.
     */
    private boolean isAgendaRunning() {
        List<AgendaItem> allItems = adapter.getAllAgendaItems();
        if (!CollectionUtils.isEmpty(allItems)) {
            long currentTime = AgendaUtils.getTimeStamp().getTime();
            long firstEventTime = allItems.get(0).getStartTime().getTime();

            int lastEventPosition = allItems.size() - 1;
            long lastEventTime = allItems.get(lastEventPosition).getEndTime().getTime();

            return currentTime >= firstEventTime && currentTime <= lastEventTime;
        }

        return false;
    }

    /**
     * Called when we have no cache for this modules data so we need to actualize from to net!
     */
    public void callServiceShowProgress() {
        // We will listen for data returned from the dataservice
        // We need to know for which request the list would be loaded and displayed again.
        listen = true;
        // The action, the module name and the feature type tell the service which data to load.
        // The returned model is matched against these same values.
        dataServiceIntent = new Intent(this, PEDataService.class);
        dataServiceIntent.setAction("de.rennemex.actions.ACTION_GET_MODULE_DATA");
        dataServiceIntent.putExtra("MODULENAME", featureName);
        dataServiceIntent.putExtra("MODULETYPE", featureType.name());

        progressDialog = new ProgressBarHandler(this);
        progressDialog.show();

        // Any running instance is stopped before this request starts it again.
        stopService(dataServiceIntent);
        startService(dataServiceIntent);
    }

    /**
     * Receives a message from the dataservice when it has finished loading the module data.
     * A missing model means no data could be loaded.
     *
     * @param event the event carrying the loaded module data
     */
    @Subscribe
    public void dataLoaded(ModuleDataLoadEvent event) {
        // Views are touched below, and Otto delivers on the posting thread, so the work moves to
        // the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {

                // Only reacts while a fetch from this screen is pending. Other events are ignored.
                if (listen) {

                    if (event.model == null) {
                        // Stops listening, so later events for this screen no longer rebuild it.
                        listen = false;
                        progressDialog.hide();
                        getFragmentManager().beginTransaction().replace(R.id.wrapper, new NoDataFragment())
                                .commit();
                    } else if (event.model.getFeatureType().equals(featureType.name()) && event.model.getFeatureName().equals(featureName)) {
                        try {

                            // Rebuilt with the selectedDate set in init, because setAdapter failed
                            // before reading the calendar's selection.
                            adapter = new AgendaListAdapter(featureName, selectedDate);
                            recyclerView.setAdapter(adapter);
                            trackViewGA();
                            setAdapterData();
                        } catch (NoDataException nde) {
                        } finally {
                            // Runs even when the cache is still empty, so the progress bar never
                            // stays up and listening always ends.
                            progressDialog.hide();
                            listen = false;
                        }
                    }
                }
            }
        });
    }
}
