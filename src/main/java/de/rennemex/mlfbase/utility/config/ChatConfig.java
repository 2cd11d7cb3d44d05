/*
 * Exposes the chat feature's texts, colours, flags and service settings, resolving the module
 * through PEConfigReader.getChatFeatureName(). Contact feature names are adjusted for kiosk mode:
 * the main contacts feature goes through addKioskPrefixIfNeed, and each name in the
 * ContactsFeatures list gets a prefix when App.getInstance().kioskModeActive is set. The
 * content-group and access-control checks are widened to the contact features, so either returns
 * true when any listed contact feature exists, is enabled and has content groups enabled. Those
 * checks load one config per contact on each call.
 */
package de.rennemex.mlfbase.utility.config;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.utility.PEConfigReader;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class ChatConfig extends ConfigModuleWrapper {
    public ChatConfig() {
        super(PEConfigReader.getChatFeatureName());
    }

    public String getDismissErrorBody() {
        return module.getString("DismissErrorBody");
    }

    public String getDismissSuccessBody() {
        return module.getString("DismissSuccessBody");
    }

    public String getDismissBody() {
        return module.getString("DismissBody");
    }

    public String getDismissTitle() {
        return module.getString("DismissTitle");
    }

    public String getLoginNoServerBody() {
        return module.getString("LoginNoServerBody");
    }

    public String getLoginDoubleBody() {
        return module.getString("LoginDoubleBody");
    }

    public String getLoginPwdWrongBody() {
        return module.getString("LoginPwdWrongBody");
    }

    public String getLoginPwdBody() {
        return module.getString("LoginPwdBody");
    }

    public String getLoginSuccessBody() {
        return module.getString("LoginSuccessBody");
    }

    public String getLoginExplainBody() {
        return module.getString("LoginExplainBody");
    }

    public String getLoginTitle() {
        return module.getString("LoginTitle");
    }

    public String getErrorContactNotAvailable() {
        return module.getString("ErrorContactNotAvailable");
    }

    /**
     * The background, date and font colours for the Me, Other, Badge and Error variants are
     * separate keys, each converted by getColorAsInt on every call.
     */
    public int getBackColor() {
        return module.getColorAsInt("BackColor");
    }

    public int getBackColorMe() {
        return module.getColorAsInt("BackColorMe");
    }

    public int getBackColorBadge() {
        return module.getColorAsInt("BackColorBadge");
    }

    public int getBackColorOther() {
        return module.getColorAsInt("BackColorOther");
    }

    public int getBackColorError() {
        return module.getColorAsInt("BackColorError");
    }

    public int getDateColorOther() {
        return module.getColorAsInt("DateColorOther");
    }

    public int getDateColorMe() {
        return module.getColorAsInt("DateColorMe");
    }

    public int getFontColorMe() {
        return module.getColorAsInt("FontColorMe");
    }

    public int getFontColorOther() {
        return module.getColorAsInt("FontColorOther");
    }

    public int getFontColorError() {
        return module.getColorAsInt("FontColorError");
    }

    public int getFontColorBadge() {
        return module.getColorAsInt("FontColorBadge");
    }

    public String getMainContactsFeature() {
        // Leaves the kiosk decision to addKioskPrefixIfNeed, whereas getContactsFeatures checks
        // kioskModeActive itself before calling addKioskPrefix.
        return PEConfigReader.addKioskPrefixIfNeed(module.getString("MainContactsFeature"));
    }

    public String getDismissButton() {
        return module.getString("DismissButton");
    }

    public String getLoginButton() {
        return module.getString("LoginButton");
    }

    public String getContinueButton() {
        return module.getString("ContinueButton");
    }

    public String getChooseButton() {
        return module.getString("ChooseButton");
    }

    public String getSendButton() {
        return module.getString("SendButton");
    }

    public String getRepeatButton() {
        return module.getString("RepeatButton");
    }

    public String getSendErrorBody() {
        return module.getString("SendErrorBody");
    }

    public String getSendTitle() {
        return module.getString("SendTitle");
    }

    public String getContactsTitle() {
        return module.getString("ContactsTitle");
    }

    public String getUnknownContactname() {
        return module.getString("UnknownContactname");
    }

    public String getLoggingInMessage() {
        return module.getString("LoggingInMessage");
    }

    public String getLoggingOutMessage() {
        return module.getString("LoggingOutMessage");
    }

    public String getSendingMessage() {
        return module.getString("SendingMessage");
    }

    /**
     * These flags are read with getBool on each call, and nothing is cached in this object.
     */
    public boolean allowChatWithNotLoggedInUser() {
        return module.getBool("AllowChatWithNotLoggedInUser");
    }

    public boolean isSourceBadgeEnabled() {
        return module.getBool("SourceBadgeEnabled");
    }

    public boolean isListSearchEnabled() {
        return module.getBool("ListSearchEnabled");
    }

    public boolean isListText2Enabled() {
        return module.getBool("ListText2Enabled");
    }

    public String getChatServiceUrl() {
        return module.getString("ChatServiceUrl");
    }

    public String getChatServiceAppKey() {
        return module.getString("ChatServiceAppKey");
    }

    public String getNotAuthorizedBody() {
        return module.getString("NotAuthorizedBody");
    }

    /**
     * In kiosk mode a new list is built, keeping order and duplicates, with each name passed
     * through addKioskPrefix. Otherwise the list from getStringListOrNew is returned as read. The
     * module list is read again on every call.
     */
    public List<String> getContactsFeatures() {
        if(App.getInstance().kioskModeActive) {
            List<String> features = new ArrayList<>();
            for (String name : module.getStringListOrNew("ContactsFeatures")) {
                features.add(PEConfigReader.addKioskPrefix(name));
            }

            return features;
        }
        return module.getStringListOrNew("ContactsFeatures");
    }

    @Override
    public boolean areContentGroupsEnabled() {
        // This chat module's own flag is checked first, and the contact features are scanned only
        // if it is off.
        if(super.areContentGroupsEnabled()) {
            return true;
        }
        return isAnyContactHasContentGroupsEnabled();
    }

    @Override
    public boolean isAccessControlEnabled() {
        // Also falls back to the contacts' content-group flag, not to their AccessControlEnabled
        // key, so a contact with content groups turns access control on for chat.
        if(super.isAccessControlEnabled()) {
            return true;
        }
        return isAnyContactHasContentGroupsEnabled();
    }

    /**
     * Stops at the first match. Each listed name gets a fresh ConfigModuleWrapper, whose
     * constructor also builds an AppConfig. A name that resolves to no module has exists false, so
     * isEnabled is false and the name is skipped. An empty list returns false without any lookups.
     */
    private boolean isAnyContactHasContentGroupsEnabled() {
        List<String> contactsFeatures = getContactsFeatures();
        if (!CollectionUtils.isEmpty(contactsFeatures)) {
            for (String featureName : contactsFeatures) {
                ConfigModuleWrapper cmw = new ConfigModuleWrapper(featureName);
                if (cmw.isEnabled() && cmw.areContentGroupsEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }
}
