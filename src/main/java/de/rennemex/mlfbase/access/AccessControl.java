/*
 * Resolves the access-control settings for one feature by combining that feature's config module
 * with the app-wide module. The constructor first reads the feature's own switch and its
 * content-group passwords through ConfigModuleWrapper. When the feature's switch is off, it falls
 * back to the chat config's content-group flag. The first instance built while
 * App.AccessControlSettingsUpdated is false may wipe stored acceptances for every feature. The
 * text getters all go through getString, so a feature inherits any value it leaves empty from the
 * app module.
 */
package de.rennemex.mlfbase.access;

import android.content.SharedPreferences;
import android.text.TextUtils;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.config.ChatConfig;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccessControl {
	
	/**
	 * Filled during field initialisation, so it is already available when the constructor runs
	 * removeAccessControlSettings and shouldAlwaysCheckPermissions.
	 */
	private ConfigModule appModule = PEConfigReader.getAppModule();
	private ConfigModule currModule;
	private boolean isAccessEnabled;
	private boolean areContentGroupsEnabled;
	private HashMap<String, String> groupPwd;
	private ConfigModuleWrapper configWrapper;
	
	public enum Parameters {
		AccessControlNo, AccessControlYes, AccessControlText, AccessControlHint, 
		AccessControlPwd, AccessControlFailed, AccessControlTitle, 
		AccessControlEnabled, AccessControlOnce, AccessControlContentGroups
	}
	
	public AccessControl(String feature) {
		currModule = PEConfigReader.getModuleByString(feature);
		
		configWrapper = new ConfigModuleWrapper(feature);
		groupPwd = configWrapper.getContentGroupsPwd();
		isAccessEnabled = configWrapper.isAccessControlEnabled();
		areContentGroupsEnabled = configWrapper.areContentGroupsEnabled();
		// The fallback only runs when the feature's own switch is off. The Chat feature always
		// follows ChatConfig. Other features follow it only when chat authentication is enabled
		// for them; otherwise access stays disabled.
		if (!isAccessEnabled) {
			if (PEConfigReader.getFeature(feature) == Feature.Chat) {
				isAccessEnabled = new ChatConfig().areContentGroupsEnabled();
			} else {
				//features with chat authentication take the access setting from the chat config
				boolean isAuthEnabled = new ChatAuthentication(feature).isAuthenticationEnabled();
				if (isAuthEnabled) {
					isAccessEnabled = new ChatConfig().areContentGroupsEnabled();
				}
			}
		}
		
		// The static flag is set to true whether or not anything was removed. This limits the wipe
		// to the first construction while the flag is false, not to every feature opened.
		if (!App.AccessControlSettingsUpdated) {
			if (shouldAlwaysCheckPermissions()) {
				removeAccessControlSettings();
			}
			App.AccessControlSettingsUpdated = true;
		}
		
	}
	
	public void removeAccessControlSettings() {
		String prop = Parameters.AccessControlOnce.name();
		// Removal needs the key to be present and explicitly false. A missing AccessControlOnce
		// key leaves stored acceptances in place.
		if (appModule.hasKey(prop) && !appModule.getBool(prop)) {
			//here remove access control accepted for all features
			removeAcceptedSettings();
		}
	}
	
	public static void removeAcceptedSettings() {
		// Matching keys are collected in a first pass and removed in a second, so the map returned
		// by getAll is not edited while it is iterated. Both prefixes match the per-feature and
		// the "App" password entries as well as the acceptance flags.
		ArrayList<String> accessControlKeys = new ArrayList<String>();
		if (App.preferences.getAll() != null) {
			for (Map.Entry<String, ?> entry : App.preferences.getAll().entrySet()) {
	            String key = entry.getKey();
	            if (key.startsWith(App.WasAccessControlAcceptedKey) || key.startsWith(App.AccessControlAcceptedPassword)) {
	            	accessControlKeys.add(key);
	            }
	        }
	
	        for (String key: accessControlKeys) {
	        	SharedPreferences.Editor ed = App.preferences.edit();
				ed.remove(key);
				ed.apply();
				ed.commit();
	        }
		}
	}
	
	public boolean hasPassword() {
		// Uses the getString fallback, so a feature without its own password still counts as
		// protected when the app module defines one.
		return !TextUtils.isEmpty(getString(Parameters.AccessControlPwd));
	}
	
	public boolean shouldAlwaysCheckPermissions() {
		return !(appModule.getBool(Parameters.AccessControlOnce.name()));
	}
	
	public boolean isAccessEnabled() {
		return isAccessEnabled;
	}
	
	public String getPositive() {
		return getString(Parameters.AccessControlYes);
	}
	
	/**
	 * Unlike getString, this checks only the feature's own module. True means any password in
	 * effect comes from the app module, and callers then use the shared "App" preference key.
	 */
	public boolean IsModulePasswordEmpty(){
		return !currModule.hasKey(Parameters.AccessControlPwd.name()) ||
				TextUtils.isEmpty(currModule.getString(Parameters.AccessControlPwd.name()));
	}
	
	public String getNegative() {
		return getString(Parameters.AccessControlNo);
	}
	
	public String getText() {
		return getString(Parameters.AccessControlText);
	}
	
	public String getPassword() {
		return getString(Parameters.AccessControlPwd);
	}
	
	public String getTitle() {
		return getString(Parameters.AccessControlTitle);
	}
	
	public String getHint() {
		return getString(Parameters.AccessControlHint);
	}
	
	public String getFailed() {
		return getString(Parameters.AccessControlFailed);
	}
	
	public HashMap<String, String> getContentGroups(){
		return groupPwd;
	
	}
	
	public boolean hasContentGroups() {
		return !groupPwd.isEmpty();
	}
	
	public boolean areContentGroupsEnabled(){
		return areContentGroupsEnabled;
	}

	/**
	 * Example: the feature has AccessControlText set to "" and the app module has "Continue?"; the
	 * empty feature value is skipped and "Continue?" is returned.
	 */
	private String getString(Parameters param) {
		if (currModule.hasKey(param.name()) && !TextUtils.isEmpty(currModule.getString(param.name()))) {
			return currModule.getString(param.name());
		}else {
			return appModule.getString(param.name());
		}
	}

}
