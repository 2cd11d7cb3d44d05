/*
 * Draws a strip of five day buttons for an agenda feature and tracks which day is selected. The
 * hosting AgendaActivity supplies the feature name and the initial date; the first and last cached
 * agenda items give the event range, and AgendaUtils decides the first shown day and which slots
 * are event days. Each slot's views carry that day's date string as tag, which selection and
 * clicks compare against. A click recolors all slots via init(), marks the tapped day, updates the
 * month label and passes the view on to the listener set by setOnCalendarClickListener.
 */
package de.rennemex.mlfbase.features.agenda;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.features.agenda.bl.AgendaItem;
import de.rennemex.mlfbase.features.agenda.bl.AgendaUtils;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.CalendarUtils;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.config.AgendaConfig;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class CalendarView extends LinearLayout {

    // Konstante
    static final int DISPLAYED_DAYS = 5;
    // Übergabeparameter
    String featureName;
    String selectedDate;
    AgendaConfig config;
    // Arbeitsvariablen
    List<AgendaItem> list;
    Date startEventDate, endEventDate;
    int eventDays;
    View.OnClickListener listener;
    Date firstDisplayedDate;
    /**
     * Slot numbers used to index the day arrays for days belonging to the event; only these slots
     * get click handling.
     */
    int[] eventDaysIndexes;
    TextView month;
    /**
     * Arrays have one extra entry so slots are addressed 1 to DISPLAYED_DAYS; index 0 stays null.
     */
    LinearLayout[] dateContainer = new LinearLayout[DISPLAYED_DAYS + 1];
    TextView[] weekDate = new TextView[DISPLAYED_DAYS + 1];
    Button[] date = new Button[DISPLAYED_DAYS + 1];

    public String getSelectedDate(){
        return selectedDate;
    }

    public CalendarView(Context context) {
        super(context);
        init(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // Die Activity übergibt die "featureName" und "selectedDate".
        // Diese werden im CalendarView nicht als Konstruktor-Parameter übergeben, um die View platzierbar
        // und portabel zu halten.
        if (!(context instanceof AgendaActivity)) {
            throw new IllegalArgumentException("Die Activity wird nicht unterst\u00fctzt");
        }
        AgendaActivity agendaActivity = (AgendaActivity) context;
        featureName = agendaActivity.featureName;
        selectedDate = agendaActivity.selectedDate;
        config = new AgendaConfig(featureName);

        JsonArray array = CacheUtil.getFeatureOrNull(Feature.Agenda, featureName);
        // With no cached data or no items this returns before inflating, leaving the view empty
        // and eventDaysIndexes null.
        if(array == null){
            return;
        }
        list = AgendaUtils.mapJsonToItems(array, config);
        if(list.size() == 0) {
            return;
        }

        // The first and last items are taken as the event bounds, so the mapped list is expected
        // in date order.
        String selected = list.get(0).getDateAsString();
        startEventDate = list.get(0).getDate();
        endEventDate = list.get(list.size() - 1).getDate();

        // Clamps the date into the event range: for an event from the 10th to the 12th, a
        // requested 1st becomes the 10th and a 20th becomes the 12th, while dates inside stay
        // unchanged.
        selectedDate = checkSelectedDate(selectedDate, startEventDate, endEventDate);

        // A daysBetween result of 2 gives 3 event days, counting both ends.
        eventDays = AgendaUtils.daysBetween(startEventDate, endEventDate) + 1;
        firstDisplayedDate = AgendaUtils.getFirstDisplayedDate(startEventDate, eventDays);
        eventDaysIndexes = AgendaUtils.getDisplayedEventDays(eventDays);
        // Die Liste wird auf die Einträge des ersten Termintags gefiltert
        list = AgendaUtils.getItemsByDate(list, selected);

        // Lesen der Android-Ressourcen ...
        inflate(context, R.layout.agenda_calendar, this);
        month = findViewById(R.id.month);
        findViewById(R.id.calendar_container).setBackgroundColor(config.getCalBackColor());
        dateContainer[1] = findViewById(R.id.dateContainer1);
        weekDate[1] = findViewById(R.id.weekDate1);
        date[1] = findViewById(R.id.date1);
        dateContainer[2] = findViewById(R.id.dateContainer2);
        weekDate[2] = findViewById(R.id.weekDate2);
        date[2] = findViewById(R.id.date2);
        dateContainer[3] = findViewById(R.id.dateContainer3);
        weekDate[3] = findViewById(R.id.weekDate3);
        date[3] = findViewById(R.id.date3);
        dateContainer[4] = findViewById(R.id.dateContainer4);
        weekDate[4] = findViewById(R.id.weekDate4);
        date[4] = findViewById(R.id.date4);
        dateContainer[5] = findViewById(R.id.dateContainer5);
        weekDate[5] = findViewById(R.id.weekDate5);
        date[5] = findViewById(R.id.date5);

        // Die Views mit Daten füllen
        month.setTextColor(config.getCalFontColorEventDays());
        // Slot i shows firstDisplayedDate plus i-1 days, so slot 5 is four days after slot 1.
        for (int i = 1; i <= DISPLAYED_DAYS; i++) {
            // Darstellung der Wochentage
            setDate(i, AgendaUtils.addDays(firstDisplayedDate, i - 1));
        }
        // Runs only after every slot has its tag, since event marking and selection below rely on
        // them.
        init();
        // With no event slots nothing is selected and the month label stays unset.
        if (eventDaysIndexes.length > 0) {
            // Falls back to the first event slot when the clamped date is not among the five shown
            // days.
            int dayIndex = eventDaysIndexes[0];
            for (int i = 1; i <= DISPLAYED_DAYS; i++) {
                if (date[i].getTag().equals(selectedDate)) {
                    dayIndex = i;
                    break;
                }
            }
            setSelectedDate(dayIndex);
            setSelectedMonat(selectedDate);
        }
    }

    /**
     * ... Form / Farben auf default
     */
    private void reset() {
        // Sets all slots to non-event colors, tinting each date button's background with the
        // calendar background so it blends in; click listeners set earlier are not removed.
        for (int i = 1; i <= DISPLAYED_DAYS; i++) {
            dateContainer[i].setBackgroundColor(Color.TRANSPARENT);
            weekDate[i].setTextColor(config.getCalFontColorDays());
            date[i].setTextColor(config.getCalFontColorDays());
            DrawableUtil.applyColorFilter(date[i].getBackground(), config.getCalBackColor());
        }
    }

    /**
     * .. Setzt Farben auf den Default-Wert, setzt die Terminfarbe
     */
    private void init() {
        reset();
        for (int i = 0; i < eventDaysIndexes.length; i++) {
            setEventDate(eventDaysIndexes[i]);
        }
    }

    /**
     * Attaches onClickListener to container, weekday label and date button, so a tap on any of
     * them selects the day.
     */
    private void setEventDate(int day) {
        dateContainer[day].setBackgroundColor(Color.TRANSPARENT);
        dateContainer[day].setOnClickListener(onClickListener);
        weekDate[day].setTextColor(config.getCalBackColorSelected());
        weekDate[day].setOnClickListener(onClickListener);
        date[day].setTextColor(config.getCalFontColorEventDays());
        DrawableUtil.applyColorFilter(date[day].getBackground(), Color.TRANSPARENT);
        date[day].setOnClickListener(onClickListener);
    }

    private void setDate(int day, Date date) {
        // The same date string goes on all three views, so whichever one is tapped, v.getTag()
        // yields the day.
        dateContainer[day].setTag(AgendaUtils.DDMMYYYY.format(date));
        // WEEKDAYS is indexed by getDayOfWeek minus one, so the day of week is expected to start
        // at 1.
        weekDate[day].setText(AgendaUtils.WEEKDAYS.get(CalendarUtils.getDayOfWeek(date) - 1));
        weekDate[day].setTextColor(config.getCalFontColorDays());
        weekDate[day].setTag(AgendaUtils.DDMMYYYY.format(date));
        this.date[day].setTag(AgendaUtils.DDMMYYYY.format(date));
        this.date[day].setText(String.valueOf(CalendarUtils.getDayOfMonth(date)));
    }

    /**
     * Only highlights the given slot; earlier highlights stay unless init() ran first, as both
     * callers ensure.
     */
    private void setSelectedDate(int day) {
        // selectedDate is taken from the tag so it matches the format setDate wrote.
        selectedDate = (String) date[day].getTag();
        date[day].setTextColor(config.getCalFontColorSelected());
        DrawableUtil.applyColorFilter(date[day].getBackground(), config.getCalBackColorSelected());
    }

    private void setSelectedMonat(String selectedDate) {
        try {
            Date date = AgendaUtils.DDMMYYYY.parse(selectedDate);
            month.setText(AgendaUtils.MMMM.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start and end pass through stripDate before the comparison; only dates outside the range are
     * replaced by the nearer bound.
     */
    private static String checkSelectedDate(String selectedDate, Date startEventDate, Date endEventDate) {
        Date currentDate = CalendarUtils.parseDate(selectedDate);
        Date start = CalendarUtils.stripDate(startEventDate);
        Date end = CalendarUtils.stripDate(endEventDate);

        if (currentDate.before(start)) {
            selectedDate = AgendaUtils.DDMMYYYY.format(start);
        } else if (currentDate.after(end)) {
            selectedDate = AgendaUtils.DDMMYYYY.format(end);
        }
        return selectedDate;
    }

    public void setOnCalendarClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }


    /**
     * As a field initializer this listener exists before the constructor calls init(context), so
     * setEventDate never attaches null.
     */
    public OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // init() clears the previous selection before the new one is drawn.
            init();
            selectedDate = (String) v.getTag();
            // Defaults to the first event slot if no shown date matches the tapped tag.
            int pos = eventDaysIndexes[0];
            for (int i = 1; i <= DISPLAYED_DAYS; i++) {
                if (date[i].getTag().equals(v.getTag())) {
                    pos = i;
                    break;
                }
            }
            setSelectedDate(pos);
            setSelectedMonat(selectedDate);
            // The external listener is called after selectedDate is updated, so getSelectedDate()
            // already returns the new day.
            if (listener != null) {
                listener.onClick(v);
            }
        }
    };
}
