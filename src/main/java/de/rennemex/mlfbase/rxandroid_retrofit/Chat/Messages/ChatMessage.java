/*
 * Chat message model shared by incoming, outgoing and observed messages, built from the API
 * response types by the static map methods or directly by create. Timestamps arrive as strings and
 * pass through mapDate, which parses them with SDF or falls back to INIT_DATE when empty. mapOther
 * marks messages unread and not from me, mapMy marks them read and from me, and mapGet leaves both
 * flags false. getDateFormatted turns the created date into a short label for display.
 */
package de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages;

import android.text.TextUtils;

import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.Get.GetMessage;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.Others.Message;
import de.rennemex.mlfbase.utility.CalendarUtils;
import de.rennemex.mlfbase.utility.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatMessage {

    /**
     * Sentinel for a missing timestamp; also the default of created, so created is only null after
     * setCreated(null).
     */
    public static final Date INIT_DATE = CalendarUtils.getDate(1900, 1, 1);
    /**
     * Static formatters are shared by all instances; SDF's trailing z accepts a general time zone
     * after the milliseconds.
     */
    public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
    public static final SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
    protected String message, observerId, partnerId, tag;
    protected Date created = INIT_DATE;
    protected int iD;
    protected boolean isUnread;
    protected boolean isMe;

    public boolean isUnread() {
        return isUnread;
    }

    public void setUnread(boolean unread) {
        this.isUnread = unread;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public boolean isMe() {
        return isMe;
    }

    public void setMe(boolean me) {
        this.isMe = me;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public int getID() {
        return iD;
    }

    /**
     * The Integer is unboxed into the int field, so passing null throws a NullPointerException.
     */
    public void setID(Integer iD) {
        this.iD = iD;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getObserverId() {
        return observerId;
    }

    public void setObserverId(String observerId) {
        this.observerId = observerId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDateFormatted() {
        if (created == null) {
            return "";
        }
        // Compares day, month and year of both dates: a message created today at 14:05 shows
        // "14:05", one from an earlier day shows its date in dd.MM.yyyy form.
        if (sdfDate.format(created).equals(sdfDate.format(new Date())))
            return sdfTime.format(created);
        else return sdfDate.format(created);
    }

    // ################    Mapping methods    ################

    public static ChatMessage mapOther(de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.Others.Message otherMessage) throws ParseException {

        ChatMessage simpleMessage = new ChatMessage();
        simpleMessage.setMe(false);
        simpleMessage.setID(otherMessage.getId());
        simpleMessage.setMessage(otherMessage.getMessage());
        // A ParseException from mapDate propagates to the caller and no message is returned.
        simpleMessage.setCreated(mapDate(otherMessage.getCreated()));
        simpleMessage.setPartnerId(otherMessage.getSenderId());
        simpleMessage.setTag(StringUtils.emptyIfNull(otherMessage.getTag()));
        simpleMessage.setUnread(true); // Others messages are always marked unread
        return simpleMessage;
    }

    /**
     * Used to map the ChatMessage from an observed message
     */
    public static ChatMessage mapGet(GetMessage getMsg) throws ParseException {
        // Sets neither partnerId nor the isMe/isUnread flags; the receiver id is stored as
        // observerId instead.
        ChatMessage newMessage = new ChatMessage();
        newMessage.setID(getMsg.getId());
        newMessage.setMessage(getMsg.getMessage());
        newMessage.setObserverId(getMsg.getReceiverId());
        newMessage.setCreated(mapDate(getMsg.getCreated()));
        newMessage.setTag(StringUtils.emptyIfNull(getMsg.getTag()));
        return newMessage;
    }

    public static List<ChatMessage> mapOthers(List<Message> otherMessages) {
        List<ChatMessage> messages = new ArrayList<>();
        if (otherMessages == null) {
            return messages;
        }
        // The first message that fails to map stops the loop; messages mapped before it are
        // returned and later ones are dropped.
        try {
            for (Message message : otherMessages) {
                messages.add(mapOther(message));
            }
        } catch (Exception ex) {
        }
        return messages;
    }

    /**
     * Unlike mapOther, the tag is not set and stays null.
     */
    public static ChatMessage mapMy(de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.My.Message myMessage) throws ParseException {
        ChatMessage simpleMessage = new ChatMessage();
        simpleMessage.setMe(true);
        simpleMessage.setID(myMessage.getId());
        simpleMessage.setMessage(myMessage.getMessage());
        simpleMessage.setCreated(mapDate(myMessage.getCreated()));
        simpleMessage.setPartnerId(myMessage.getReceiverId());
        simpleMessage.setUnread(false); // My messages are always read
        return simpleMessage;
    }

    public static List<ChatMessage> mapMy(List<de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.My.Message> myMessages) {
        List<ChatMessage> messages = new ArrayList<>();
        if (myMessages == null) {
            return messages;
        }
        // Same partial-result behaviour as mapOthers: mapping stops at the first failing message.
        try {
            for (de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.My.Message message : myMessages) {
                messages.add(mapMy(message));
            }
        } catch (Exception ex) {
        }
        return messages;
    }

    /**
     * iD is the message's numeric id; partnerId is the contact the message goes to or comes from.
     */
    public static ChatMessage create(boolean isMe, int iD, String message, Date created, String partnerId, boolean unread) {
        // Leaves tag and observerId unset, so both remain null.
        ChatMessage c = new ChatMessage();
        c.setMe(isMe);
        c.setID(iD);
        c.setMessage(message);
        c.setCreated(created);
        c.setPartnerId(partnerId);
        c.setUnread(unread);
        return c;
    }

    /**
     * Setups result like follow: if date is empty or null then date = INIT_DATE(1900), else date = SDF.parse(date)
     *
     * @param date string
     * @return converted date or INIT_DATE(1900)
     */
    public static Date mapDate(String date) throws ParseException {
        // Null or empty input yields INIT_DATE; any other string must match SDF exactly or a
        // ParseException reaches the caller.
        return TextUtils.isEmpty(date) ? INIT_DATE : SDF.parse(date);
    }
}
