/*
 * Holds one agenda entry built from string fields and derives from them its kind, a details flag,
 * parsed date and time values and a sort key. The constructor fixes everything except the kind,
 * which setType can change later. Start and end strings are expected as dd.MM.yyyy HH:mm. Most
 * text fields turn null into an empty string, while askTheExpert, the event texts and the article
 * ids are kept as given.
 */
package de.rennemex.mlfbase.features.agenda.bl;

import android.text.TextUtils;
import android.util.Log;

import de.rennemex.mlfbase.utility.StringUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AgendaItem {
    public static final int TYPE_PRESENTATION = 1;
    public static final int TYPE_EVENT = 2;
    /**
     * Accepted spellings of an enabled details flag, compared after lowercasing, so "Ja" or "YES"
     * count and "2" does not.
     */
    public static final List<String> TRUE_VALUES = Arrays.asList(new String[]{"true", "ja", "yes", "1"});

    private int type;

    private String listText2;

    private String listText3;

    private String listText;

    private String speaker;

    private String askTheExpert;

    private String detailsImageOrUrl;

    private String room;

    private String eventText1;

    private String eventText2;

    private String articleGuid;

    private String articleNumber;

    private String date;

    private String sortValue;

    private String startTime;

    private String endTime;

    private boolean isDetailsEnabled;

    private Date dateObject;

    private Date startTimeObject;

    private Date endTimeObject;

    private String isoDate; // yyyy-MM-dd

    public AgendaItem(String type, String listText2, String listText3, String listText, String room, String startDateTime, String endDateTime, String eventText1, String eventText2, String detailsEnabled, String detailsImageOrUrl, String askTheExpert, String articleGuid, String articleNumber, String listSortField) {
        buildType(type);
        this.listText2 = StringUtils.emptyIfNull(listText2);
        this.listText3 = StringUtils.emptyIfNull(listText3);
        this.listText = StringUtils.emptyIfNull(listText);
        this.room = StringUtils.emptyIfNull(room);
        this.askTheExpert = askTheExpert;
        this.detailsImageOrUrl = StringUtils.emptyIfNull(detailsImageOrUrl);
        this.eventText1 = eventText1;
        this.eventText2 = eventText2;
        this.articleGuid = articleGuid;
        this.articleNumber = articleNumber;
        this.isDetailsEnabled = !TextUtils.isEmpty(detailsEnabled) && TRUE_VALUES.contains(detailsEnabled.toLowerCase());
        try {
            // Positions 0 to 9 hold the dd.MM.yyyy date, position 10 the space and 11 onward the
            // HH:mm time, so a shorter or null string throws here and the catch below handles it.
            // Steps run in this order, so a failure leaves every later field null. When start and
            // end both parse, the ISO date is always set as well.
            date = startDateTime.substring(0, 10); // dd.MM.yyyy HH:mm
            startTime = startDateTime.substring(11);
            endTime = endDateTime.substring(11);

            dateObject = AgendaUtils.DDMMYYYY.parse(date);
            startTimeObject = AgendaUtils.DDMMYYYY_HHMM.parse(startDateTime);
            endTimeObject = AgendaUtils.DDMMYYYY_HHMM.parse(endDateTime);

            isoDate = AgendaUtils.YYYYMMDD.format(dateObject);
        } catch (Exception e) {
            Log.e("AgendaItem", e.getMessage());
        }
        // The key is built from yyyy-MM-dd because that format sorts as text in day order and
        // dd.MM.yyyy does not, so entries order by day first and then by the configured sort
        // field. If parsing failed, the key begins with "null".
        sortValue = String.format("%s_%s", isoDate, listSortField);
    }

    public String getArticleGuid() {
        return articleGuid;
    }

    public String getArticleNumber() {
        return articleNumber;
    }

    public String getDateAsString() {
        return date;
    }

    public Date getStartTime() {
        return startTimeObject;
    }

    public Date getEndTime() {
        return endTimeObject;
    }
    public Date getDate() {
        return dateObject;
    }

    public String getRoom() {
        return room;
    }

    public String getListText() {
        return listText;
    }

    public String getListText2() {
        return listText2;
    }

    public String getListText3() {
        return listText3;
    }

    public String getStartTimeHHMM() {
        return startTime;
    }

    public String getEndTimeHHMM() {
        return endTime;
    }

    public String getEventText1() {
        return eventText1;
    }

    public String getEventText2() {
        return eventText2;
    }

    public boolean isDetailsEnabled() {
        return isDetailsEnabled;
    }

    public String getAskTheExpert() {
        return askTheExpert;
    }

    public String getDetailsImageOrUrl() {
        return detailsImageOrUrl;
    }

    public int getType() {
        return type;
    }

    public String getSortValue() {
        return sortValue;
    }

    public boolean isEvent() {
        return type == TYPE_EVENT;
    }

    public boolean isPresentation() {
        return type == TYPE_PRESENTATION;
    }

    public void setType(String type) {
        buildType(type);
    }

    /**
     * A null, empty or "1" type means presentation; any other value, such as "2" or "0", means
     * event.
     */
    private void buildType(String type) {
        if (TextUtils.isEmpty(type) || type.equals("1")) {
            this.type = TYPE_PRESENTATION;
        } else {
            this.type = TYPE_EVENT;
        }
    }
}
