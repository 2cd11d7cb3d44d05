/*
 * Loads every agenda item for one feature from the cache once, in the constructor, then derives
 * the visible list by day and favourites filter. The fields date, showFavorites and eventId drive
 * filter. Every change to them goes through rebuild, which replaces list and runningArticleNumbers
 * together and notifies the RecyclerView, so bound rows, item count and the "now" labels stay
 * consistent. Favourite state is not held here: it is read from and written to
 * AgendaFavoritesState under a key built from eventId and the article number. Tapping the star
 * writes there and rebuilds.
 */
package de.rennemex.mlfbase.features.agenda.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.features.agenda.bl.AgendaItem;
import de.rennemex.mlfbase.features.agenda.bl.AgendaUtils;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.AppRouter;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.config.AgendaConfig;
import de.rennemex.mlfbase.utility.prefs.AgendaFavoritesState;

import java.util.ArrayList;
import java.util.List;

/**
 * The agenda entries of one day, optionally only the favourites. Presentations show their times,
 * the three list texts, a "now" label while running and a favourite star; events show their times
 * and the two event texts. A tap opens the detail screen the router picks for the item.
 */
public class AgendaListAdapter extends RecyclerView.Adapter<AgendaListAdapter.RowHolder> {

    /**
     * Used both to load the config and cached data, and as the CALLER_FEATURENAME extra when
     * opening a detail screen.
     */
    private final String featureName;
    private final AgendaConfig config;
    /**
     * Read once in the constructor. Later date or filter changes only re-filter it, so new cached
     * data needs a new adapter.
     */
    private final List<AgendaItem> allItems;
    private List<AgendaItem> list = new ArrayList<>();
    /**
     * Derived from list in rebuild. It must be recomputed whenever list changes, or "now" labels
     * would refer to the previous day.
     */
    private List<String> runningArticleNumbers = new ArrayList<>();
    private String date;
    private boolean showFavorites;
    /**
     * Prefix of every favourite key. It starts from the config but showFavorites can replace it,
     * which switches to another event's set of favourites.
     */
    private String eventId;

    /**
     * @param date dd.MM.yyyy of the day to show
     * @throws NoDataException when the agenda is not cached
     */
    public AgendaListAdapter(String featureName, String date) throws NoDataException {
        this.featureName = featureName;
        this.config = new AgendaConfig(featureName);
        // The config is built first because the mapping takes it as an argument.
        this.allItems = AgendaUtils.mapJsonToItems(CacheUtil.getFeature(Feature.Agenda, featureName), config);
        this.date = date;
        this.showFavorites = AgendaFavoritesState.getInstance().shouldShowFavorites();
        this.eventId = config.getEventId();
        // Runs last because filter reads date, showFavorites and eventId, which must all be set
        // first.
        rebuild();
    }

    public void updateDate(String date) {
        this.date = date;
        rebuild();
    }

    /**
     * The filter flag and the key prefix change together, so a single rebuild reflects both.
     */
    public void showFavorites(boolean show, String eventId) {
        this.showFavorites = show;
        this.eventId = eventId;
        rebuild();
    }

    /**
     * The entries shown, in list order.
     */
    public List<AgendaItem> getList() {
        return list;
    }

    /**
     * Today's entries under the current favourites filter, so positions match the list whenever
     * today is the shown day.
     */
    public List<AgendaItem> getCurrentDateAgendaItems() {
        // Formats the current timestamp in the same day format used for date, so getItemsByDate
        // matches it the same way as the shown day.
        return filter(AgendaUtils.DDMMYYYY.format(AgendaUtils.getTimeStamp()));
    }

    /**
     * Every entry of the agenda, sorted by day and sort field.
     */
    public List<AgendaItem> getAllAgendaItems() {
        return allItems;
    }

    private void rebuild() {
        list = filter(date);
        runningArticleNumbers = AgendaUtils.getCurrentPresentationArticleNumbers(list);
        notifyDataSetChanged();
    }

    /**
     * With the filter off, the day's items are returned unchanged. With it on, events depend only
     * on the config flag and presentations only on their star. For example, a day with event E,
     * starred P1 and plain P2 gives [P1] when withEvents is false, and [E, P1] when it is true.
     */
    private List<AgendaItem> filter(String day) {
        List<AgendaItem> dayItems = AgendaUtils.getItemsByDate(allItems, day);
        if (!showFavorites) {
            return dayItems;
        }
        boolean withEvents = config.isListShowFavoritesWithEvents();
        List<AgendaItem> result = new ArrayList<>();
        for (AgendaItem item : dayItems) {
            if (item.isEvent() ? withEvents : isFavorite(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Favourites are stored per event (EventId), so agendas of different events keep their own.
     */
    private String favoriteId(AgendaItem item) {
        // For example, eventId "7" and article number "A12" give the key "7_A12".
        return eventId + "_" + item.getArticleNumber();
    }

    private boolean isFavorite(AgendaItem item) {
        return AgendaFavoritesState.getInstance().isFavorite(favoriteId(item));
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder picks the event layout only for TYPE_EVENT; any other type gets the
        // presentation layout.
        return list.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == AgendaItem.TYPE_EVENT ? R.layout.agenda_event_row : R.layout.agenda_presentation_row;
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final AgendaItem item = list.get(position);
        holder.itemView.findViewById(R.id.agenda_separator).setBackgroundColor(config.getListItemSeparatorColor());
        holder.time.setText(String.format("%s\n%s", item.getStartTimeHHMM(), item.getEndTimeHHMM()));
        holder.time.setTextColor(config.getListTimeFontColor());

        if (item.isEvent()) {
            holder.itemView.setBackgroundColor(config.getListEventBackColor());
            holder.text1.setText(item.getEventText1());
            holder.text1.setTextColor(config.getListEventText1FontColor());
            holder.text2.setText(item.getEventText2());
            holder.text2.setTextColor(config.getListEventText2FontColor());
        } else {
            holder.itemView.setBackgroundColor(config.getListBackColor());
            holder.text1.setText(item.getListText());
            holder.text1.setTextColor(config.getListTextFontColor());
            holder.text2.setText(item.getListText2());
            holder.text2.setTextColor(config.getListText2FontColor());
            holder.text3.setText(item.getListText3());
            holder.text3.setTextColor(config.getListText2FontColor());
            // Hidden when empty so an absent third text leaves no blank line.
            holder.text3.setVisibility(TextUtils.isEmpty(item.getListText3()) ? View.GONE : View.VISIBLE);

            // Matched by article number, so every shown presentation sharing a running article
            // number gets the label.
            boolean running = runningArticleNumbers.contains(item.getArticleNumber());
            // The label appears only if the item is running and the config supplies a text.
            holder.now.setVisibility(running && !TextUtils.isEmpty(config.getListNowText()) ? View.VISIBLE : View.GONE);
            holder.now.setText(config.getListNowText());
            holder.now.setTextColor(config.getListNowFontColor());
            holder.now.setBackgroundColor(config.getListNowBackColor());

            boolean favorite = isFavorite(item);
            holder.favorite.setImageResource(favorite ? R.drawable.ic_favorite : R.drawable.ic_ic_favorite_border);
            holder.favorite.setColorFilter(favorite ? config.getListFavoriteActiveColor() : config.getListFavoriteInactiveColor(), PorterDuff.Mode.SRC_IN);
            // The lambda captures this position's item. Rebinding the holder replaces it, so a
            // recycled row never toggles a stale item.
            holder.favorite.setOnClickListener(v -> toggleFavorite(item));
        }

        holder.itemView.setOnClickListener(v -> openDetail(item));
    }

    private void toggleFavorite(AgendaItem item) {
        // Flips the stored state by reading the current value and then writing its opposite.
        AgendaFavoritesState.getInstance().edit().setFavorite(favoriteId(item), !isFavorite(item)).apply();
        // While only favourites are shown, an item that lost its star leaves the list.
        rebuild();
    }

    /**
     * The router returns a detail screen only when details are enabled for the feature and the
     * item; otherwise the tap does nothing.
     */
    private void openDetail(AgendaItem item) {
        // A null result means no detail screen for this item, so the tap is ignored.
        Activity detailActivity = AppRouter.getDetailActivity(Feature.Agenda, featureName, item.getArticleNumber());
        if (detailActivity != null) {
            Intent intent = new Intent(App.getInstance(), detailActivity.getClass());
            // Starting an activity from the application context, not an activity, requires
            // FLAG_ACTIVITY_NEW_TASK on Android.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ARTICLEGUID", item.getArticleGuid());
            intent.putExtra("CALLER_FEATURENAME", featureName);
            App.getInstance().startActivity(intent);
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView time;
        final TextView text1;
        final TextView text2;
        final TextView text3;
        final TextView now;
        final ImageView favorite;

        RowHolder(View view) {
            super(view);
            time = view.findViewById(R.id.agenda_time);
            // The layout is identified by whether agenda_event_text1 exists. onBindViewHolder uses
            // text3, now and favorite only for presentations, so event rows need not contain those
            // views.
            boolean event = view.findViewById(R.id.agenda_event_text1) != null;
            text1 = view.findViewById(event ? R.id.agenda_event_text1 : R.id.agenda_text);
            text2 = view.findViewById(event ? R.id.agenda_event_text2 : R.id.agenda_text2);
            text3 = view.findViewById(R.id.agenda_text3);
            now = view.findViewById(R.id.agenda_now);
            favorite = view.findViewById(R.id.agenda_favorite);
        }
    }
}
