/*
 * Exposes the agenda feature's settings as typed getters over the inherited config module, which
 * the base constructor loads from the feature name passed in. Each getter reads its key from
 * module on every call and nothing is cached here, so a changed module shows up on the next call.
 * Texts and field keys go through getString, flags through getBool, colours through getColorAsInt,
 * the reminder through getInt and the allowed contacts through getStringListOrNew. Every getter
 * dereferences module, so callers need Exists() to be true first, because module is null when the
 * feature name did not resolve.
 */
package de.rennemex.mlfbase.utility.config;

import de.rennemex.mlfbase.utility.StringUtils;

import java.util.List;

public class AgendaConfig extends ListFeatureConfig {
    public AgendaConfig(String featureName) {
        super(featureName);
    }

    /**
     * Like the other getters ending in Field, this returns whatever string is configured under the
     * key and does not look anything up in agenda data.
     */
    public String getTypeField() {
        return module.getString("TypeField");
    }

    public boolean isAuthenticationEnabled() {
        return module.getBool("AuthenticationEnabled");
    }


    /**
     * List-valued key, read through getStringListOrNew rather than getString, so the entries come
     * back as a List instead of one raw string.
     */
    public List<String> getAuthAllowedContacts() {
        return module.getStringListOrNew("AuthAllowedContacts");
    }

    public String getDetailsEnabledField() {
        return module.getString("DetailsEnabledField");
    }

    public boolean isDetailsEnabled() {
        return module.getBool("DetailsEnabled");
    }

    public String getListSortField() {
        return module.getString("ListSortField");
    }

    /**
     * Each Cal* colour key is converted separately by getColorAsInt into an int colour, and none
     * falls back to another.
     */
    public int getCalBackColor() {
        return module.getColorAsInt("CalBackColor");
    }

    public int getCalFontColorDays() {
        return module.getColorAsInt("CalFontColorDays");
    }

    public int getCalFontColorEventDays() {
        return module.getColorAsInt("CalFontColorEventDays");
    }

    public int getCalFontColorSelected() {
        return module.getColorAsInt("CalFontColorSelected");
    }

    public int getCalBackColorSelected() {
        return module.getColorAsInt("CalBackColorSelected");
    }

    /**
     * The text, font colour and background colour for the list's now entry are three independent
     * keys, and no getter derives one from another.
     */
    public String getListNowText() {
        return module.getString("ListNowText");
    }

    public int getListNowFontColor() {
        return module.getColorAsInt("ListNowFontColor");
    }

    public int getListNowBackColor() {
        return module.getColorAsInt("ListNowBackColor");
    }

    public String getStartDateTimeField() {
        return module.getString("StartDateTimeField");
    }

    public String getEndDateTimeField() {
        return module.getString("EndDateTimeField");
    }

    public int getListTimeFontColor() {
        return module.getColorAsInt("ListTimeFontColor");
    }

    /**
     * Overrides the ListFeatureConfig version and reads the value directly from this module's
     * ListTextField key.
     */
    @Override
    public String getListTextField() {
        return module.getString("ListTextField");
    }

    public int getListTextFontColor() {
        return module.getColorAsInt("ListTextFontColor");
    }

    public String getListText2Field() {
        return module.getString("ListText2Field");
    }

    public int getListText2FontColor() {
        return module.getColorAsInt("ListText2FontColor");
    }

    public String getListText3Field() {
        return module.getString("ListText3Field");
    }

    public int getListFavoriteActiveColor() {
        return module.getColorAsInt("ListFavoriteActiveColor");
    }

    public int getListFavoriteInactiveColor() {
        return module.getColorAsInt("ListFavoriteInactiveColor");
    }

    public int getListBackColor() {
        return module.getColorAsInt("ListBackColor");
    }

    public int getListItemSeparatorColor() {
        return module.getColorAsInt("ListItemSeparatorColor");
    }

    public String getListEventText1Field() {
        return module.getString("ListEventText1Field");
    }

    public int getListEventText1FontColor() {
        return module.getColorAsInt("ListEventText1FontColor");
    }

    public String getListEventText2Field() {
        return module.getString("ListEventText2Field");
    }

    public int getListEventText2FontColor() {
        return module.getColorAsInt("ListEventText2FontColor");
    }

    public int getListEventBackColor() {
        return module.getColorAsInt("ListEventBackColor");
    }

    public String getDetailsImageField() {
        return module.getString("DetailsImageField");
    }

    public String getDetailsTitleField() {
        return module.getString("DetailsTitleField");
    }

    /**
     * Returned as a single unsplit string, unlike the list read by getAuthAllowedContacts.
     */
    public String getDetailsTextFields() {
        return module.getString("DetailsTextFields");
    }

    /**
     * Rooms, speakers, tracks and ask-the-expert are each configured by two independent keys, one
     * ending in Feature and one ending in Field, and neither getter checks the other.
     */
    public String getRoomsFeature() {
        return module.getString("RoomsFeature");
    }

    public String getRoomField() {
        return module.getString("RoomField");
    }

    public String getSpeakerFeature() {
        return module.getString("SpeakerFeature");
    }

    public String getSpeakerField() {
        return module.getString("SpeakerField");
    }

    public String getDetailsLinksTitle() {
        return module.getString("DetailsLinksTitle");
    }

    public String getDetailsLinksTextFields() {
        return module.getString("DetailsLinksTextFields");
    }

    public String getDetailsLinksUrlFields() {
        return module.getString("DetailsLinksUrlFields");
    }

    public String getDetailsSpeakerTitle() {
        return module.getString("DetailsSpeakerTitle");
    }

    /**
     * The only string getter here that passes its value through StringUtils.emptyIfNull; the
     * others return getString's result unchanged.
     */
    public String getEventId() {
        return StringUtils.emptyIfNull(module.getString("EventId"));
    }

    public String getListNowButtonText() {
        return module.getString("ListNowButtonText");
    }

    public String getListShowFavoritesButtonText() {
        return module.getString("ListShowFavoritesButtonText");
    }

    /**
     * The method name repeats List, but the key read is ListShowAllButtonText.
     */
    public String getListListShowAllButtonText() {
        return module.getString("ListShowAllButtonText");
    }

    public boolean isListShowFavoritesWithEvents() {
        return module.getBool("ListShowFavoritesWithEvents");
    }

    public String getDetailsAddToCalButtonText() {
        return module.getString("DetailsAddToCalButtonText");
    }

    public String getAddToCalText() {
        return module.getString("AddToCalText");
    }

    public String getAddToCalAddedText() {
        return module.getString("AddToCalAddedText");
    }

    public boolean isAddToCalEnabled() {
        return module.getBool("AddToCalEnabled");
    }

    /**
     * A numeric setting read with getInt, unlike the add-to-calendar texts and flag around it.
     */
    public int getAddToCalReminderInMinutes() {
        return module.getInt("AddToCalReminderInMinutes");
    }

    public String getAskTheExpertFeature() {
        return module.getString("AskTheExpertFeature");
    }

    public String getAskTheExpertField() {
        return module.getString("AskTheExpertField");
    }

    public String getDetailsAskTheExpertButtonText() {
        return module.getString("DetailsAskTheExpertButtonText");
    }

    public String getTrackField() {
        return module.getString("TrackField");
    }

    public String getTracksFeature() {
        return module.getString("TracksFeature");
    }

    public int getLoadingIndicatorColor() {
        return module.getColorAsInt("LoadingIndicatorColor");
    }

    public String getLoadingIndicatorText() {
        return module.getString("LoadingIndicatorText");
    }

    public boolean isSharingEnabled() {
        return module.getBool("SharingEnabled");

    }
}
