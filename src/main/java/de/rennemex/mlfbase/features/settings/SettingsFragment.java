/*
 * Builds the settings screen from R.xml.preferences plus switches, text fields and buttons added
 * in code. The fragment argument "advanced" picks one of two sets: a basic set (beacons, Google
 * Analytics, logout) or an advanced set (kiosk mode, test device, print and content IDs, cache
 * switches and buttons). Each item is added only when the Settings module of PEConfigReader marks
 * it visible, and its title, placeholder and default come from that module. Every switch listener
 * writes the new value into App.preferences and logs the change to GA. The cache buttons call
 * methods on the hosting SettingsActivity.
 */
package de.rennemex.mlfbase.features.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.chat.ChatUtil;
import de.rennemex.mlfbase.utility.config.AppConfig;
import de.rennemex.mlfbase.utility.config.ChatConfig;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.utility.prefs.ChatPrefs;
import de.rennemex.mlfbase.utility.prefs.ContentGroup;

/**
 * This fragment will show the settings and add preferences.
 */
public class SettingsFragment extends PreferenceFragment {
    /**
     * Read once in onCreate from the "advanced" argument and fixed for the fragment's life;
     * onViewCreated uses it to choose which preferences to add.
     */
    private boolean inAdvancedMode;
    private TextView separator;
    /**
     * Built from the first feature name for Settings; the analytics switch uses its titles when it
     * reports the settings view to GA.
     */
    private ConfigModuleWrapper configWrapper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must return a bundle here or this line throws; if the key is missing,
        // getBoolean yields false and the basic screen is shown.
        inAdvancedMode = getArguments().getBoolean("advanced");

        separator = (TextView) getActivity().getLayoutInflater().inflate(R.layout.template_settingssep, null);

        configWrapper = new ConfigModuleWrapper(PEConfigReader.getFirstFeatureName(Feature.Settings));

        // Only the XML preferences are added here; the ones built in code are appended in
        // onViewCreated, so they always come after the XML entries.
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view can be null, so the list is padded only when a view exists.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            ListView lv = view.findViewById(android.R.id.list);
            // setPadding takes raw pixels, so the 10 on each side is not scaled by screen density.
            lv.setPadding(10, 10, 10, 10);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The basic and advanced branches share no preferences; each screen gets exactly one of
        // the two sets.
        if (!this.inAdvancedMode) {
            // The switch is only usable when the Beacons module itself is enabled; the stored
            // default is forced off when it is not.
            boolean appModeBeacons = PEConfigReader.getModule(Feature.Beacons).getBool("Enabled");
            //BEACON ON/OFF
            boolean beaconDefaultOn = appModeBeacons && PEConfigReader.getModule(Feature.Settings).getBool("BeaconsDefaultValue");
            // A stored value wins over the config default; for example, Enabled true,
            // BeaconsDefaultValue true and a stored false give false.
            boolean beaconIsEnabled = App.preferences.getBoolean(App.Setting_BeaconsEnabledKey, beaconDefaultOn);
            // Writing the resolved value back stores the config default on first visit, so later
            // reads of the key agree with the switch even if the user never touches it.
            App.preferences.edit().putBoolean(App.Setting_BeaconsEnabledKey, beaconIsEnabled).commit();


            if (PEConfigReader.getModule(Feature.Settings).getBool("BeaconsVisible")) {
                // This switch gets no key, so it does not store itself; its starting state comes
                // from the value read above, and the listener writes the key by hand.
                final SwitchPreference pBeaconSetting = new SwitchPreference(this.getActivity());
                pBeaconSetting.setTitle(PEConfigReader.getModule(Feature.Settings).getString("BeaconsTitle"));
                pBeaconSetting.setDefaultValue(beaconIsEnabled);
                // With beacons off in the app config the switch is still shown, but greyed out.
                pBeaconSetting.setEnabled(appModeBeacons);
                pBeaconSetting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        SwitchPreference pSwitch = (SwitchPreference) preference;
                        // The listener runs before the switch takes the new value, so isChecked
                        // still holds the old state and its negation is what gets stored.
                        boolean currentSetting = pSwitch.isChecked();
                        //switch it!
                        App.preferences.edit().putBoolean(App.Setting_BeaconsEnabledKey, !currentSetting).commit();
                        // After every change a dialog with R.string.settings_beacon_changed is
                        // shown; the stored value is already committed at this point.
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsFragment.this.getActivity());
                        builder.setMessage(SettingsFragment.this.getResources().getString(R.string.settings_beacon_changed));
                        builder.setPositiveButton("OK", (dialogInterface, which) -> {
                            dialogInterface.dismiss();
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        return true;
                    }
                });
                // Appended after the XML preferences, so it follows them in the list.
                getPreferenceScreen().addPreference(pBeaconSetting);
            }

            //GOOGLE ANALYTICS ON/OFF
            boolean appModeAnalytics = PEConfigReader.getModule(Feature.GoogleAnalytics).getBool("Enabled");
            // Same rule as for beacons: the default is on only when both the GoogleAnalytics
            // module and AnalyticsDefaultValue are true.
            boolean analyticsDefaultOn = appModeAnalytics && PEConfigReader.getModule(Feature.Settings).getBool("AnalyticsDefaultValue");
            boolean analyticsIsEnabled = App.preferences.getBoolean(App.Setting_GoogleAnalyticsEnabledKey, analyticsDefaultOn);
            // Stores the resolved value so the key exists even before the user changes the switch.
            App.preferences.edit().putBoolean(App.Setting_GoogleAnalyticsEnabledKey, analyticsIsEnabled).commit();

            //GOOGLE ANALYTICS ON/OFF
            if (PEConfigReader.getModule(Feature.Settings).getBool("AnalyticsVisible")) {
                final SwitchPreference pGoogleAnalytics = new SwitchPreference(this.getActivity());
                pGoogleAnalytics.setTitle(PEConfigReader.getModule(Feature.Settings).getString("AnalyticsTitle"));
                pGoogleAnalytics.setDefaultValue(analyticsIsEnabled);
                // Disabled, but shown, when the GoogleAnalytics module is switched off in the
                // config.
                pGoogleAnalytics.setEnabled(appModeAnalytics);
                pGoogleAnalytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        SwitchPreference pSwitch = (SwitchPreference) preference;
                        // Holds the state before the tap; false means the user is turning
                        // analytics on.
                        boolean currentSetting = pSwitch.isChecked();
                        //switch it!
                        if (!currentSetting) {
                            //aktiviert
                            App.preferences.edit().putBoolean(App.Setting_GoogleAnalyticsEnabledKey, true).commit();

                            // The preference is committed as true before GA is set up, so the view
                            // and event tracked below are recorded under the new setting.
                            GA.initializeGa(PEConfigReader.getModule(Feature.GoogleAnalytics).getString("TrackingId"));

                            // The settings view is reported with the analytics title twice and the
                            // plain title once, taken from configWrapper.
                            GA.trackView(SettingsFragment.this.configWrapper.getTitleAnalytics(), SettingsFragment.this.configWrapper.getTitleAnalytics(), SettingsFragment.this.configWrapper.getTitle());

                            GA.trackEvent(MLFGaIntStrings.Settings_GoogleAnalyticsOnOffCategory, MLFGaIntStrings.Settings_GoogleAnalyticsOnOffSetOn, MLFGaIntStrings.Settings_GoogleAnalyticsOnLabel);
                        } else {
                            //deaktiviert

                            GA.initializeGa(PEConfigReader.getModule(Feature.GoogleAnalytics).getString("TrackingId"));

                            // When switching off, the view and the "off" event are tracked while
                            // GA is still set up with the tracking id; only then is the key
                            // cleared and GA re-initialized with null, so this order must stay.
                            GA.trackView(SettingsFragment.this.configWrapper.getTitleAnalytics(), SettingsFragment.this.configWrapper.getTitleAnalytics(), SettingsFragment.this.configWrapper.getTitle());
                            GA.trackEvent(MLFGaIntStrings.Settings_GoogleAnalyticsOnOffCategory, MLFGaIntStrings.Settings_GoogleAnalyticsOnOffSetOff, MLFGaIntStrings.Settings_GoogleAnalyticsOffLabel);
                            App.preferences.edit().putBoolean(App.Setting_GoogleAnalyticsEnabledKey, false).commit();

                            GA.initializeGa(null); //Google Analytics deaktvieren
                        }
                        return true;
                    }
                });
                getPreferenceScreen().addPreference(pGoogleAnalytics);
            }

            // abhaengigkeit zum Chatmodule  - Add logout button
            ChatConfig config = ChatUtil.getChatConfig();

            // The logout entry is added if chat is enabled or the app config lists at least one
            // content group.
            AppConfig appConfig = new AppConfig();
            if (config.isEnabled() || !appConfig.getContentGroups().isEmpty()) {
                Preference logout = new Preference(this.getActivity());
                logout.setLayoutResource(R.layout.template_settings_logout_button);
                // Enabled if the user is logged in to chat or a content group is set; for example,
                // no chat login but a group set gives true.
                boolean state = false;

                if (!ChatPrefs.getInstance().isLogged() && !ContentGroup.getInstance().hasGroup()) {
                    state = false;
                } else {
                    state = true;
                }

                // A disabled logout entry is still shown; it just cannot be tapped.
                logout.setEnabled(state);
                getPreferenceScreen().addPreference(logout);
            }
        } else {
            // The common category header appears if either kiosk mode or test device is visible,
            // so it never sits alone above nothing.
            if (PEConfigReader.getModule(Feature.Settings).getBool("TestDeviceVisible") || PEConfigReader.getModule(Feature.Settings).getBool("KioskModeVisible")) {
                //##############################################################################
                //CATEGORY COMMON SETTINGS
                //##############################################################################
                PreferenceCategory allgemein = new PreferenceCategory(this.getActivity());
                allgemein.setTitle(R.string.common);
                getPreferenceScreen().addPreference(allgemein);
            }

            if (PEConfigReader.getModule(Feature.Settings).getBool("KioskModeVisible")) {
                SwitchPreference pKioskMode = new SwitchPreference(this.getActivity());
                pKioskMode.setTitle(PEConfigReader.getModule(Feature.Settings).getString("KioskModeTitle"));
                // Starting state is the stored kiosk flag, or KioskModeDefaultValue from config
                // when nothing is stored yet.
                pKioskMode.setDefaultValue(App.preferences.getBoolean(App.KioskEnabledKey, PEConfigReader.getModule(Feature.Settings).getBool("KioskModeDefaultValue")));
                pKioskMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Drops the cached PEConfigReader instance at the start of the handler;
                        // every getModule call below comes after this reset.
                        PEConfigReader.instance = null;
                        SwitchPreference pSwitch = (SwitchPreference) preference;
                        // As with the other switches, isChecked is the state before the tap, so
                        // newSetting is its negation.
                        boolean currentSetting = pSwitch.isChecked();
                        boolean newSetting;
                        //switch it!
                        if (!currentSetting) {
                            newSetting = true;
                            // The event label is the kiosk title with the on label appended; the
                            // off branch uses the off label.
                            GA.trackEvent(PEConfigReader.getModule(Feature.Settings).getString("KioskModeTitle"), MLFGaIntStrings.Settings_GoogleAnalyticsOnOffSetOn, PEConfigReader.getModule(Feature.Settings).getString("KioskModeTitle") + MLFGaIntStrings.Settings_KioskModeOnLabel);

                            //Warnung anzeigen, aber nur wenn vorher nicht aktiviert
                             /*Zeigt eine Meldung an das der Nutzer einen Neustart durchfuehren muss damit die Aenderung zum
                            Tragen kommt.*/
                            if (!App.getInstance().kioskModeActive) {
                                // The restart dialog appears only when the new value differs from
                                // the running app's kioskModeActive; for example, with kiosk off
                                // at start, turning it on shows the dialog and turning it back off
                                // does not.
                                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsFragment.this.getActivity());
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.setMessage(PEConfigReader.getModule(Feature.Settings).getString("KioskModeChangedMessage"));
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        } else {
                            newSetting = false;
                            GA.trackEvent(PEConfigReader.getModule(Feature.Settings).getString("KioskModeTitle"), MLFGaIntStrings.Settings_GoogleAnalyticsOnOffSetOff, PEConfigReader.getModule(Feature.Settings).getString("KioskModeTitle") + MLFGaIntStrings.Settings_KioskModeOffLabel);
                            //Warnung anzeigen, aber nur wenn vorher nicht deaktiviert
                            if (App.getInstance().kioskModeActive) {
                                GA.trackEvent(MLFGaIntStrings.Settings_GoogleAnalyticsOnOffCategory, MLFGaIntStrings.Settings_GoogleAnalyticsOnOffSetOff, MLFGaIntStrings.Settings_GoogleAnalyticsOffLabel);

                                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsFragment.this.getActivity());
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.setMessage(PEConfigReader.getModule(Feature.Settings).getString("KioskModeChangedMessage"));
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }

                        // The kiosk flag is stored after the dialog is built, whichever branch
                        // ran.
                        SharedPreferences.Editor editor = App.preferences.edit();
                        editor.putBoolean(App.KioskEnabledKey, newSetting);
                        editor.apply();
                        editor.commit();

                        return true;
                    }
                });
                getPreferenceScreen().addPreference(pKioskMode);
            }

            if (PEConfigReader.getModule(Feature.Settings).getBool("TestDeviceVisible")) {
                SwitchPreference pTestDevice = new SwitchPreference(this.getActivity());
                pTestDevice.setTitle(PEConfigReader.getModule(Feature.Settings).getString("TestDeviceTitle"));
                // Starting state is the stored test device flag, falling back to
                // TestDeviceDefaultValue from config.
                pTestDevice.setDefaultValue(App.preferences.getBoolean(App.TestDeviceEnabledKey, PEConfigReader.getModule(Feature.Settings).getBool("TestDeviceDefaultValue")));
                pTestDevice.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Same reset of the cached PEConfigReader instance as in the kiosk
                        // handler.
                        PEConfigReader.instance = null;
                        SwitchPreference pSwitch = (SwitchPreference) preference;
                        boolean currentSetting = pSwitch.isChecked();
                        boolean newSetting = false;

                        // Turning on when the app is not running in test device mode shows
                        // TestDeviceChangedMessage; turning off shows it only when the app is
                        // running in that mode.
                        if (!currentSetting) {
                            newSetting = true;
                            // The labels reuse the kiosk on and off strings, appended to the test
                            // device title.
                            GA.trackEvent(PEConfigReader.getModule(Feature.Settings).getString("TestDeviceTitle"), MLFGaIntStrings.Settings_GoogleAnalyticsOnOffSetOn, PEConfigReader.getModule(Feature.Settings).getString("TestDeviceTitle") + MLFGaIntStrings.Settings_KioskModeOnLabel);

                            //Warnung anzeigen, aber nur wenn vorher nicht aktiviert
                            if (!App.getInstance().testDeviceModeActive) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsFragment.this.getActivity());
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.setMessage(PEConfigReader.getModule(Feature.Settings).getString("TestDeviceChangedMessage"));
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        } else {
                            newSetting = false;
                            GA.trackEvent(PEConfigReader.getModule(Feature.Settings).getString("TestDeviceTitle"), MLFGaIntStrings.Settings_GoogleAnalyticsOnOffSetOff, PEConfigReader.getModule(Feature.Settings).getString("TestDeviceTitle") + MLFGaIntStrings.Settings_KioskModeOffLabel);
                            //Warnung anzeigen, aber nur wenn vorher nicht deaktiviert
                            if (App.getInstance().testDeviceModeActive) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsFragment.this.getActivity());
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.setMessage(PEConfigReader.getModule(Feature.Settings).getString("TestDeviceChangedMessage"));
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }

                        // Committed after the event and dialog, for both directions.
                        App.preferences.edit().putBoolean(App.TestDeviceEnabledKey, newSetting).commit();
                        return true;
                    }
                });

                getPreferenceScreen().addPreference(pTestDevice);
            }

            // A separator row and the print category are added if either print ID field will be
            // shown.
            if (PEConfigReader.getModule(Feature.Settings).getBool("PeBranchIdVisible") || PEConfigReader.getModule(Feature.Settings).getBool("PePrintEngineIdVisible")) {
                Preference allgemeinSep = new Preference(this.getActivity());
                allgemeinSep.setLayoutResource(R.layout.template_settingssep);
                getPreferenceScreen().addPreference(allgemeinSep);

                PreferenceCategory printengine = new PreferenceCategory(this.getActivity());
                // The category title is a fixed German string, not read from the config.
                printengine.setTitle("Ausdrucke über PRESTIGEenterprise");
                getPreferenceScreen().addPreference(printengine);
            }

            if (PEConfigReader.getModule(Feature.Settings).getBool("PeBranchIdVisible")) {
                // The text field is given App.PePrintEngineMarket as its key and App.preferences
                // as its store, with the branch ID placeholder from config.
                EditTextPreference pPePrintMarket = new EditTextPreference(this.getActivity(), null, App.PePrintEngineMarket, App.preferences, PEConfigReader.getModule(Feature.Settings).getString("PeBranchIdPlaceholder"));
                pPePrintMarket.setTitle(PEConfigReader.getModule(Feature.Settings).getString("PeBranchIdTitle"));

                // The default and summary are set only when a non-empty value is already stored;
                // otherwise the field keeps its placeholder.
                if (!App.preferences.getString(App.PePrintEngineMarket, "").equals("")) {
                    pPePrintMarket.setDefaultValue(App.preferences.getString(App.PePrintEngineMarket, ""));
                    pPePrintMarket.setSummary(App.preferences.getString(App.PePrintEngineMarket, ""));
                }
                getPreferenceScreen().addPreference(pPePrintMarket);
            }

            if (PEConfigReader.getModule(Feature.Settings).getBool("PePrintEngineIdVisible")) {
                // Built the same way as the branch field, but keyed on App.PePrintEngineIdKey.
                EditTextPreference pPePrintEngineID = new EditTextPreference(this.getActivity(), null, App.PePrintEngineIdKey, App.preferences, PEConfigReader.getModule(Feature.Settings).getString("PePrintEngineIdPlaceholder"));
                pPePrintEngineID.setTitle(PEConfigReader.getModule(Feature.Settings).getString("PePrintEngineIdTitle"));

                // Shows the stored engine ID as the summary only when one is set.
                if (!App.preferences.getString(App.PePrintEngineIdKey, "").equals("")) {
                    pPePrintEngineID.setDefaultValue(App.preferences.getString(App.PePrintEngineIdKey, ""));
                    pPePrintEngineID.setSummary(App.preferences.getString(App.PePrintEngineIdKey, ""));
                }

                getPreferenceScreen().addPreference(pPePrintEngineID);
            }

            // The content control category is added if either of the two items under it is
            // visible.
            if (PEConfigReader.getModule(Feature.Settings).getBool("List_DetailsVisible") || PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheEnableVisible")) {
                //##############################################################################
                //CATEGORY SETTINGS CONSOLE
                //##############################################################################

                Preference konsoleSep = new Preference(this.getActivity());
                konsoleSep.setLayoutResource(R.layout.template_settingssep);
                getPreferenceScreen().addPreference(konsoleSep);

                PreferenceCategory console = new PreferenceCategory(this.getActivity());
                // Fixed German title, like the print category above.
                console.setTitle("Inhaltssteuerung");
                getPreferenceScreen().addPreference(console);
            }

            if (PEConfigReader.getModule(Feature.Settings).getBool("List_DetailsVisible")) {
                // Keyed on App.TrendKojeID; shown when List_DetailsVisible is true.
                EditTextPreference pPeTrendKojeID = new EditTextPreference(this.getActivity(), null, App.TrendKojeID, App.preferences, PEConfigReader.getModule(Feature.Settings).getString("List_DetailsPlaceholder"));
                pPeTrendKojeID.setTitle(PEConfigReader.getModule(Feature.Settings).getString("List_DetailsTitle"));

                // The stored ID becomes default and summary only when it is not empty.
                if (!App.preferences.getString(App.TrendKojeID, "").equals("")) {
                    pPeTrendKojeID.setDefaultValue(App.preferences.getString(App.TrendKojeID, ""));
                    pPeTrendKojeID.setSummary(App.preferences.getString(App.TrendKojeID, ""));
                }

                getPreferenceScreen().addPreference(pPeTrendKojeID);
            }
            if (PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheEnableVisible")) {
                final SwitchPreference pAzureCacheEnabled = new SwitchPreference(this.getActivity());
                pAzureCacheEnabled.setTitle(PEConfigReader.getModule(Feature.Settings).getString("AzureCacheEnableTitle"));
                // Starting state is the stored cache flag, or AzureCacheEnableDefaultValue from
                // config.
                pAzureCacheEnabled.setDefaultValue(App.preferences.getBoolean(App.AzureCacheEnabledKey, PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheEnableDefaultValue")));
                pAzureCacheEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Drops the cached PEConfigReader instance before the lookups in this
                        // handler.
                        PEConfigReader.instance = null;
                        SwitchPreference pSwitch = (SwitchPreference) preference;
                        boolean currentSetting = pSwitch.isChecked();
                        boolean setting = false;

                        // setting starts false and becomes true only when the switch was off
                        // before the tap.
                        if (!currentSetting) {
                            setting = true;
                            GA.trackEvent(PEConfigReader.getModule(Feature.Settings).getString("AzureCacheEnableTitle"), MLFGaIntStrings.Settings_GoogleAnalyticsOnOffSetOn, PEConfigReader.getModule(Feature.Settings).getString("AzureCacheEnableTitle") + MLFGaIntStrings.Settings_KioskModeOnLabel);
                        } else {
                            GA.trackEvent(PEConfigReader.getModule(Feature.Settings).getString("AzureCacheEnableTitle"), MLFGaIntStrings.Settings_GoogleAnalyticsOnOffSetOff, PEConfigReader.getModule(Feature.Settings).getString("AzureCacheEnableTitle") + MLFGaIntStrings.Settings_KioskModeOffLabel);
                        }

                        // The flag is committed before getInstance(true) below, so the reader
                        // obtained there runs with the new value in App.preferences.
                        App.preferences.edit().putBoolean(App.AzureCacheEnabledKey, setting).commit();
                        // The returned instance is not kept; the call runs for its effect on
                        // PEConfigReader.
                        PEConfigReader.getInstance(true);
                        return true;
                    }
                });
                getPreferenceScreen().addPreference(pAzureCacheEnabled);
            }

            // Unlike the other items, this button has no category of its own; it is appended after
            // whatever came before.
            if (PEConfigReader.getModule(Feature.Settings).getBool("AzureCacheUpdateVisible")) {
                ButtonPreference pBtnAzureCacheUpdate = new ButtonPreference(this.getActivity());
                pBtnAzureCacheUpdate.setText(PEConfigReader.getModule(Feature.Settings).getString("AzureCacheUpdateTitle"));
                // The click is passed to SettingsActivity.resetAzureCache with the button; the
                // cast assumes the fragment is hosted in a SettingsActivity.
                pBtnAzureCacheUpdate.SetOnClickListener(button -> {
                    // Skipped when the fragment is no longer attached, since getActivity() then
                    // returns null.
                    if (SettingsFragment.this.getActivity() != null) {
                        ((SettingsActivity) SettingsFragment.this.getActivity()).resetAzureCache(button);
                    }
                });
                getPreferenceScreen().addPreference(pBtnAzureCacheUpdate);
            }

            if (PEConfigReader.getModule(Feature.Settings).getBool("LocalCacheClearVisible")) {
                ButtonPreference pBtnLocalCacheClear = new ButtonPreference(this.getActivity());
                pBtnLocalCacheClear.setText(PEConfigReader.getModule(Feature.Settings).getString("LocalCacheClearTitle"));
                // Passes the click to SettingsActivity.clearLocalCache, again only while the
                // fragment is attached to an activity.
                pBtnLocalCacheClear.SetOnClickListener(button -> {
                    if (SettingsFragment.this.getActivity() != null) {
                        ((SettingsActivity) SettingsFragment.this.getActivity()).clearLocalCache(button);
                    }
                });
                getPreferenceScreen().addPreference(pBtnLocalCacheClear);
            }
        }
    }
}
