/*
 * Decides whether a feature needs a chat login and whether the logged-in chat user may open it.
 * The constructor reads the feature's AuthenticationEnabled switch and its allowed-contact list.
 * When that list is empty and chat is enabled, the chat config's contact features are used
 * instead. getAuthState then runs its checks in a fixed order and returns the state of the first
 * one that fails, or Valid.
 */
package de.rennemex.mlfbase.access;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.chat.ChatUtil;
import de.rennemex.mlfbase.utility.chat.SingleContact;
import de.rennemex.mlfbase.utility.config.ChatConfig;
import de.rennemex.mlfbase.utility.prefs.ChatPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChatAuthentication {
	private enum Parameters {
		AuthenticationEnabled, AuthAllowedContacts
	}
	
	private boolean isAuthenticationEnabled = false;
	private List<String> authAllowedContacts;
	private String featureName;
	private ConfigModule currModule;
	private Feature feature;
	
	/**
	 * Feature types that never require chat authentication, whatever their module says.
	 */
	private static List<Feature> FEATURES_WITHOUT_AUTH = Arrays.asList(Feature.App, Feature.Dashboard, Feature.Settings);
	
	
	public ChatAuthentication(String featureName){
		this.featureName = featureName;
		this.currModule = PEConfigReader.getModuleByString(featureName);
		
			// Starts empty, so isAuthenticated returns false instead of failing when the module is
			// missing or authentication is off.
			authAllowedContacts = new ArrayList<>();
			if (currModule != null) {
				isAuthenticationEnabled = currModule.getBoolOrDefault(Parameters.AuthenticationEnabled.name());
				if (isAuthenticationEnabled) {
					authAllowedContacts = getAllowedContacts(currModule);
					if (authAllowedContacts.isEmpty()){
						ChatConfig config = new ChatConfig();
						if (config.isEnabled()){
							authAllowedContacts = config.getContactsFeatures();
						}
					}
				}
			}
		
	}
	
	public boolean isAuthenticationEnabled() {
		return isAuthenticationEnabled;
	}
	
	private List<String> getAllowedContacts(ConfigModule module) {
		// In kiosk mode each configured contact is passed through addKioskPrefix before it is
		// stored for comparison.
		if (App.getInstance().kioskModeActive) {
			List<String> resultList = new ArrayList<>();
			for (String contact : module.getStringListOrNew(Parameters.AuthAllowedContacts.name())) {
				resultList.add(PEConfigReader.addKioskPrefix(contact));
			}
			return resultList;
		} else {
			return module.getStringListOrNew(Parameters.AuthAllowedContacts.name());
		}
	}
	
	/**
	 * Exact string match between the logged-in user's feature name and the allowed list.
	 */
	public boolean isAuthenticated(String contactFeature) {
		return authAllowedContacts.contains(contactFeature);
		
	}
	
	
	public ChatAuthState getAuthState(){
		feature = PEConfigReader.getFeature(featureName);
		ChatAuthState state = ChatAuthState.Valid;
		// The do/while(false) block lets each check end evaluation with break. The order of the
		// checks decides which state is reported when several apply.
		do {
			if (FEATURES_WITHOUT_AUTH.contains(feature)){
				break;
			}
			if (!isAuthenticationEnabled()) {
				break;
			}
			ChatConfig config = ChatUtil.getChatConfig();
			if (!config.isEnabled()){
				state = ChatAuthState.ChatIsNotEnabled;
				break;
			}
			ChatPrefs chatPrefs = ChatPrefs.getInstance();
			if (!chatPrefs.isLogged()) {
				state = ChatAuthState.UserNotLogged;
				break;
			}
			// A logged-in user who is missing from the contacts map is treated the same as a user
			// not on the allowed list.
			SingleContact user = ChatUtil.getContacts().get(chatPrefs.getUser());
			if (user == null || !isAuthenticated(user.getFeatureName())) {
				state = ChatAuthState.UserLoggedOtherPersonList;
			}
			
		} while(false);
		return state;
	}
	
	
}
