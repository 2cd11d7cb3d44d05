/*
 * Loads the app-wide config module once per instance and exposes its texts and colours through
 * getters. The constructor also reads the AccessControlContentGroups and AccessControlPwd lists
 * and pairs them into a group-to-password map, which BaseConfig copies into every feature config
 * it builds. Most getters read module on each call, while getDataUpdatingBody and toString return
 * fixed strings.
 */
package de.rennemex.mlfbase.utility.config;

import android.support.annotation.NonNull;

import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.utility.PEConfigReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppConfig {
    protected ConfigModule module;
    /**
     * Filled once in the constructor. getContentGroups hands out this same list, so changes a
     * caller makes are seen here too.
     */
    private ArrayList<String> accessControlContentGroups = new ArrayList<>();
    private HashMap<String, String> groupPwd;

    public AppConfig() {
        this.module = PEConfigReader.getAppModule();
        this.accessControlContentGroups.addAll(module.getStringListOrNew("AccessControlContentGroups"));

        this.groupPwd = new HashMap<>();
        // Example: groups [A, B] with passwords [x, y] give A to x and B to y. If the counts
        // differ, for example one password for two groups, the map stays empty. A repeated group
        // name keeps the later password because put overwrites.
        if (!accessControlContentGroups.isEmpty()) {
            List<String> pwds = getAccessControlPwd();
            // groups and passwords are matched by position
            if(pwds.size() == accessControlContentGroups.size()) {
                for (int i = 0; i < accessControlContentGroups.size(); i++) {
                    groupPwd.put(accessControlContentGroups.get(i), pwds.get(i));
                }
            }
        }
    }

    /**
     * Static shortcut that fetches the app module itself, so a colour can be read without building
     * an AppConfig and its password map.
     */
    public static int navBarFontColor() {
        return PEConfigReader.getAppModule().getColorAsInt("NavBarFontColor");
    }

    public HashMap<String, String> getContentGroupsPwd() {
        return groupPwd;
    }

    public String getCancelButtonText() {
        return module.getString("CancelButtonText");
    }

    public String getOkButtonText() {
        return module.getString("OkButtonText");
    }

    public String getYesButtonText() {
        return module.getString("YesButtonText");
    }

    public String getNoButtonText() {
        return module.getString("NoButtonText");
    }

    public String getContinueButtonText() {
        return module.getString("ContinueButtonText");
    }

    public String getRetryButtonText() {
        return module.getString("RetryButtonText");
    }

    public String getSendButtonText() {
        return module.getString("SendButtonText");
    }

    public String getSettingsButtonText() {
        return module.getString("SettingsButtonText");
    }

    public String getNoInternetBody() {
        return module.getString("NoInternetBody");
    }

    /**
     * Fixed text that is not read from the module.
     */
    public String getDataUpdatingBody() {
        return "Daten werden aktualisiert...";
    }

    public int getNavBarFontColor() {
        return module.getColorAsInt("NavBarFontColor");
    }

    public int getFontColor() {
        return module.getColorAsInt("FontColor");
    }

    public int getFontColor2() {
        return module.getColorAsInt("FontColor2");
    }

    public int getNavBarBackColor() {
        return module.getColorAsInt("NavBarBackColor");
    }

    public int getListItemAccessoryColor() {
        return module.getColorAsInt("ListItemAccessoryColor");
    }

    public int getListSectionFontColor() {
        return module.getColorAsInt("ListSectionFontColor");
    }

    public int getListSectionBackgroundColor() {
        return module.getColorAsInt("ListSectionBackgroundColor");
    }

    public int getDetailsBackColor() {
        return module.getColorAsInt("DetailsBackColor");
    }

    public int getDetailsFontColor() {
        return module.getColorAsInt("DetailsFontColor");
    }

    @NonNull
    public List<String> getContentGroups() {
        return accessControlContentGroups;
    }

    /**
     * Private because the passwords are used only by the constructor and are not exposed as a
     * list.
     */
    private List<String> getAccessControlPwd() {
        return module.getStringListOrNew("AccessControlPwd");
    }

    @Override
    public String toString() {
        return String.format("Feature: App");
    }
}
