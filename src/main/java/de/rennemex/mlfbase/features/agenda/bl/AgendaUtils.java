/*
 * Turns agenda JSON into sorted AgendaItem lists and answers date questions about them: filtering
 * by day, weekday names, the day strip around an event, display strings, and which entries are
 * current. Every "now" check goes through getTimeStamp, so a test date and time from string
 * resources can replace the clock. The position and presentation helpers expect a list for one day
 * sorted by start time, as mapJsonToItems followed by getItemsByDate produces. The shared
 * formatters use the device locale, except MMMM, which always gives German month names.
 */
package de.rennemex.mlfbase.features.agenda.bl;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.utility.CollectionUtils;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.config.AgendaConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AgendaUtils {
    private static final String TAG = "AgendaUtils";
    public static final SimpleDateFormat DDMMYYYY_HHMM = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    public static final SimpleDateFormat YYYYMMDD = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public static final SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    public static final SimpleDateFormat MMMM = new SimpleDateFormat("MMMM", Locale.GERMANY);
    public static final SimpleDateFormat DD_MMM_YYYY_at_HH_MM = new SimpleDateFormat("dd. MMM yyyy 'um' HH:mm", Locale.getDefault());
    /**
     * German short names ordered Sunday first, to match Calendar.DAY_OF_WEEK values 1 to 7.
     */
    public static final List<String> WEEKDAYS = Arrays.asList(new String[]{"So", "Mo", "Di", "Mi", "Do", "Fr", "Sa"});

    /**
     * Return Weekday aka. "So"
     *
     * @param date of dd.MM.yyyy
     * @return String weekday - "Mo" - "So" based on {@link AgendaUtils#WEEKDAYS}
     */
    public static String getWeekday(String date) {
        try {
            Calendar c = Calendar.getInstance(Locale.getDefault());
            c.setTime(DDMMYYYY.parse(date));
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the
            // list index: a Sunday gives 0 and "So". A date that does not parse returns an empty
            // string.
            return WEEKDAYS.get(c.get(Calendar.DAY_OF_WEEK) - 1);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static Date getTimeStamp() {
        // Boolean.parseBoolean accepts only "true", in any letter case; any other value uses the
        // real clock. In test mode the date and time resources are joined with a space to match
        // dd.MM.yyyy HH:mm, and a parse failure returns the epoch.
        if (Boolean.parseBoolean(App.getInstance().getString(R.string.agenda_test_is_active))) {
            String date = App.getInstance().getString(R.string.agenda_test_date);
            String time = App.getInstance().getString(R.string.agenda_test_time);
            try {
                return DDMMYYYY_HHMM.parse(String.format("%s %s", date, time));
            } catch (ParseException e) {
                e.printStackTrace();
                return new Date(0);
            }

        }
        return new Date();
    }

    @NonNull
    public static List<AgendaItem> mapJsonToItems(JsonArray jsonArray, AgendaConfig config) {
        List<AgendaItem> agendaItems = new ArrayList<>();
        // A non-object element or a failing item ends the loop. Items read before it are kept and
        // still sorted. An item whose start or end did not parse is left out, as no day holds it.
        try {
            for (JsonElement element : jsonArray) {
                AgendaItem item = fillAgendaItem((JsonObject) element, config);
                if (item.getStartTime() != null && item.getEndTime() != null) agendaItems.add(item);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        Collections.sort(agendaItems, (item1, item2) -> item1.getSortValue().compareTo(item2.getSortValue()));
        return agendaItems;
    }

    /**
     * Returns null only if building the item throws. Bad date strings do not make it throw,
     * because the constructor catches them, so the item can come back with null dates, unlike the
     * items mapJsonToItems keeps.
     */
    public static AgendaItem mapJsonToItem(JsonObject jsonObject, AgendaConfig config) {
        try {
            return fillAgendaItem(jsonObject, config);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        return null;
    }

    @NonNull
    private static AgendaItem fillAgendaItem(JsonObject jsonObject, AgendaConfig config) {
        return new AgendaItem(JsonUtils.getString(jsonObject, config.getTypeField()),
                JsonUtils.getString(jsonObject, config.getListText2Field()),
                JsonUtils.getString(jsonObject, config.getListText3Field()),
                JsonUtils.getString(jsonObject, config.getListTextField()),
                JsonUtils.getString(jsonObject, config.getRoomField()),
                JsonUtils.getString(jsonObject, config.getStartDateTimeField()),
                JsonUtils.getString(jsonObject, config.getEndDateTimeField()),
                JsonUtils.getString(jsonObject, config.getListEventText1Field()),
                JsonUtils.getString(jsonObject, config.getListEventText2Field()),
                JsonUtils.getString(jsonObject, config.getDetailsEnabledField()),
                JsonUtils.getString(jsonObject, config.getDetailsImageField()),
                JsonUtils.getString(jsonObject, config.getAskTheExpertField()),
                JsonUtils.getString(jsonObject, "ArticleGuid"),
                JsonUtils.getString(jsonObject, "ArticleNumber"),
                JsonUtils.getString(jsonObject, config.getListSortField()));
    }

    /**
     * Matches the exact dd.MM.yyyy string and keeps the input order, so a sorted input gives a
     * sorted day.
     */
    public static List<AgendaItem> getItemsByDate(List<AgendaItem> items, String date) {
        List<AgendaItem> result = new ArrayList<>();
        for (AgendaItem item: items) {
            if (item.getDateAsString().equals(date)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Counts whole days by integer division of the millisecond difference, which truncates toward
     * zero: 36 hours gives 1, and an end before the start gives a negative count.
     */
    public static int daysBetween(Date startDate, Date endDate) {
        long diff = endDate.getTime() - startDate.getTime();
        return (int) (diff / (24 * 60 * 60 * 1000));
    }

    public static Date addDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    /**
     * Works together with getDisplayedEventDays: the strip starts before the event so that a short
     * event sits near the middle. A one-day event starts the strip two days earlier, a two- or
     * three-day event one day earlier, and any other length on the start date itself.
     */
    public static Date getFirstDisplayedDate(Date displayEventStartDate, int totalDay) {
        int dateGap;
        switch (totalDay) {
            case 1:
                dateGap = -2;
                break;
            case 2:
            case 3:
                dateGap = -1;
                break;
            default:
                dateGap = 0;
                break;
        }
        return addDays(displayEventStartDate, dateGap);

    }

    /**
     * Positions of the event days in the strip, counted from 1 at the date getFirstDisplayedDate
     * returns. For one day the strip runs start-2, start-1, start, so the event sits at 3. For two
     * days start-1 is position 1 and the event days are 2 and 3. Counts above five return an array
     * of that length left at zero.
     */
    public static int[] getDisplayedEventDays(int totalDay) {
        int[] eventDayIndexes = new int[totalDay];
        switch (totalDay) {
            case 1:
                eventDayIndexes[0] = 3;
                break;
            case 2:
                eventDayIndexes[0] = 2;
                eventDayIndexes[1] = 3;
                break;
            case 3:
                eventDayIndexes[0] = 2;
                eventDayIndexes[1] = 3;
                eventDayIndexes[2] = 4;
                break;
            case 4:
                eventDayIndexes[0] = 1;
                eventDayIndexes[1] = 2;
                eventDayIndexes[2] = 3;
                eventDayIndexes[3] = 4;
                break;
            case 5:
                eventDayIndexes[0] = 1;
                eventDayIndexes[1] = 2;
                eventDayIndexes[2] = 3;
                eventDayIndexes[3] = 4;
                eventDayIndexes[4] = 5;
                break;
        }
        return eventDayIndexes;
    }

    public static String getFormattedStartDate(AgendaItem item) {
        return item != null ? AgendaUtils.DD_MMM_YYYY_at_HH_MM.format(item.getStartTime()) : "";
    }

    /**
     * Gives start and end, each in the "dd. MMM yyyy 'um' HH:mm" pattern, on two lines with "bis"
     * before the end; a null item gives an empty string.
     */
    public static String getToFormattedStartAndEndDate(AgendaItem item) {
        return item != null ? String.format("%s \nbis %s", AgendaUtils.DD_MMM_YYYY_at_HH_MM.format(item.getStartTime()), AgendaUtils.DD_MMM_YYYY_at_HH_MM.format(item.getEndTime())) : "";
    }

    /**
     * Search for the last list item which has started by now; -1 if the list is not for today.
     *
     * @param itemsByDateSorted list of items whose start time will be compared to now
     * @return position of current Event
     */
    public static int getFirstPositionCurrentEvent(List<AgendaItem> itemsByDateSorted) {
        if (CollectionUtils.isEmpty(itemsByDateSorted)) {
            return -1;
        }
        final long now = getTimeStamp().getTime();
        String nowDate = AgendaUtils.DDMMYYYY.format(now);
        // Only the first entry's date is compared with today, so the whole list must cover a
        // single day.
        if (!itemsByDateSorted.get(0).getDateAsString().equals(nowDate)) {
            return -1;
        }
        // Walks back from the end and returns the last entry whose start is at or before now: with
        // starts 09:00, 10:00 and 11:00 and now 10:30 it returns 1. If no entry has started yet,
        // it falls through to 0.
        for (int i = itemsByDateSorted.size() - 1; i >= 0; i--) {
            if (itemsByDateSorted.get(i).getStartTime().getTime() <= now) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Search for the list item which starts at now. first of today if not in list
     *
     * @param itemsByDateSorted list of items whose start time will be compared to now
     * @return position of current Event
     */
    public static int getFirstPositionForCurrentTime(List<AgendaItem> itemsByDateSorted) {
        if (CollectionUtils.isEmpty(itemsByDateSorted)) {
            return -1;
        }
        final long now = getTimeStamp().getTime();
        String nowDate = AgendaUtils.DDMMYYYY.format(now);
        if (!itemsByDateSorted.get(0).getDateAsString().equals(nowDate)) {
            return -1; //does not find items on given date
        } else {
            // Before the first start the result is 0, and after the last start it is the last
            // index; in between, the backward scan returns the last entry that has already
            // started.
            long firstEvent = itemsByDateSorted.get(0).getStartTime().getTime();
            long lastEvent = itemsByDateSorted.get(itemsByDateSorted.size() - 1).getStartTime().getTime();
            if (now < firstEvent) {
                return 0; // set to first event of day if now is before start
            }
            if (now > lastEvent) {
                return itemsByDateSorted.size() - 1; // set to last event of day if now is after end
            }
            for (int i = itemsByDateSorted.size() - 1; i >= 0; i--) {
                if (itemsByDateSorted.get(i).getStartTime().getTime() <= now) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Returns an empty list when the input is empty or does not cover today.
     */
    public static List<String> getCurrentPresentationArticleNumbers(List<AgendaItem> itemsByDateSorted) {
        List<String> articleNumbers = new ArrayList<>();
        if (CollectionUtils.isEmpty(itemsByDateSorted)) {
            return articleNumbers;
        }
        final long now = getTimeStamp().getTime();
        String nowDate = AgendaUtils.DDMMYYYY.format(now);
        if (!itemsByDateSorted.get(0).getDateAsString().equals(nowDate)) {
            return articleNumbers;
        }
        for (int i = itemsByDateSorted.size() - 1; i >= 0; i--) {
            // An entry counts while now lies between its start and end, with both ends included,
            // and only presentations count. Numbers are added while walking from the end, so they
            // come out in reverse list order.
            if (itemsByDateSorted.get(i).isPresentation() && itemsByDateSorted.get(i).getStartTime().getTime() <= now && itemsByDateSorted.get(i).getEndTime().getTime() >= now) {
                articleNumbers.add(itemsByDateSorted.get(i).getArticleNumber());
            }
        }
        return articleNumbers;
    }
}
