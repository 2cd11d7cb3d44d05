/*
 * Opens dashboard features after passing them through access control and chat authentication. A
 * protected feature first needs a stored password or acceptance, or else a dialog that asks for
 * one. proccessDashboardFeature then checks the chat login state before building the feature
 * intent. A password that belongs to a different content group switches the group and reloads all
 * data; the helper listens on the event bus and reopens the remembered feature in dataLoaded. The
 * fields feature, featureType and shouldShowDefaultIfArticleNotFound are written on each call and
 * read later by that reload path, so a later call overwrites them.
 */
package de.rennemex.mlfbase.access;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.AllModuleDataLoaded;
import de.rennemex.mlfbase.service.PEDataService;
import de.rennemex.mlfbase.service.ScanBeaconsService;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.AccessControlIntentCreator;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.CollectionUtils;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ProgressBarWithTextHandler;
import de.rennemex.mlfbase.utility.ServiceUtils;
import de.rennemex.mlfbase.utility.alert_dialog.AlertDialogHelper;
import de.rennemex.mlfbase.utility.chat.ChatUtil;
import de.rennemex.mlfbase.utility.config.AppConfig;
import de.rennemex.mlfbase.utility.config.ChatConfig;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.utility.prefs.ContentGroup;

public class AccessControlHelper {
	
	
	/**
	 * Only the DTO overload sets this; the other overloads keep whatever value a previous call
	 * left.
	 */
	private boolean shouldShowDefaultIfArticleNotFound;

	public boolean startActivityWithCheckedAccess(Context context, AccessControlDto accessControlDto) {
		shouldShowDefaultIfArticleNotFound = accessControlDto.shouldShowDefaultIfArticleNotFound;
		return startActivityWithCheckedAccess(context, accessControlDto.featureName, accessControlDto.articleNumber);
	}

	public boolean startActivityWithCheckedAccess(Context context, String feature) {
		return startActivityWithCheckedAccess(context, feature, null);
	}
	public boolean startActivityWithCheckedAccess(Context context, String feature, String articleNumber) {
		Feature featureType = PEConfigReader.getFeature(feature);
		if (featureType == null) {
			return false;
		}
		//save info for case when new cache is downloaded
		this.feature = feature;
		this.featureType= featureType;
		AccessControl access = new AccessControl(feature);
		// A dialog needs a live Activity. Without one, any check that would need user input makes
		// the method return false instead.
		boolean shouldDialogAppear = (context instanceof Activity) && !((Activity) context).isFinishing();
		
		if (access.isAccessEnabled()) {
			if (access.hasPassword()) {
				// The feature's own stored password is used first. The shared "App" entry is used
				// when the feature has nothing stored, or when its password is inherited from the
				// app module.
				String pwd = App.preferences.getString(App.AccessControlAcceptedPassword + feature, "");
				if (TextUtils.isEmpty(pwd) || access.IsModulePasswordEmpty()){
					pwd =  App.preferences.getString(App.AccessControlAcceptedPassword + "App", "");
				}
				boolean isAccessAlreadyConfirmed = false;
				// With content groups, the stored password must equal the password of the
				// currently selected group. Example: groups {"A"→"x"}, current group "A", stored
				// "x" gives confirmed; any other group or value shows the dialog.
				if (access.hasContentGroups()) {
					String group = ContentGroup.getInstance().getGroup();
					isAccessAlreadyConfirmed = access.getContentGroups().containsKey(group) && access.getContentGroups().get(group).equals(pwd);
				} else {
					isAccessAlreadyConfirmed  = pwd.equals(access.getPassword());
				}
				if (!isAccessAlreadyConfirmed) {
					if (shouldDialogAppear) {
						showAccessControlDialog(context, featureType, feature, articleNumber, access, true, false);
					} else {
						return false;
					}
				} else {
					proccessDashboardFeature(context, featureType, feature, access, articleNumber);
				}
			} else {
				// Acceptance is keyed by the dialog text, so features that show identical text
				// share one acceptance.
				boolean isAccessAlreadyConfirmed = App.preferences.getBoolean(App.WasAccessControlAcceptedKey + access.getText(), false);
				if (!isAccessAlreadyConfirmed) {
					if (shouldDialogAppear) {
						showAccessControlDialog(context, featureType, feature, articleNumber, access, false, false);
					} else {
						return false;
					}
				} else {
					proccessDashboardFeature(context, featureType, feature, access, articleNumber);
				}
			}
		} else {
			proccessDashboardFeature(context, featureType, feature, access, articleNumber);
		}
		// True also when a dialog was shown, even though the user may still decline it.
		return true;

	}
	
	
	/**
	 * Email features skip the chat authentication check. For other features the chat auth state
	 * selects the action; ChatIsNotEnabled matches no branch, so nothing opens.
	 */
	private void proccessDashboardFeature(Context context, Feature featureType, String feature, AccessControl access, String articleNumber) {
		if (featureType.equals(Feature.Email)) {
			ConfigModuleWrapper config = new ConfigModuleWrapper(feature);
			GA.trackView(config.getTitleAnalytics(), config.getTitleAnalytics(), config.getTitle());
			try {
			    context.startActivity(AccessControlIntentCreator.createEmailIntent(feature));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			ChatAuthState state = new ChatAuthentication(feature).getAuthState();
			if (state == ChatAuthState.Valid){
				openFeature(context, featureType, feature, access, articleNumber);
			} else if (state == ChatAuthState.UserNotLogged){
				// The login screen receives the already resolved article number, so the same
				// target can be shown after login.
				Intent i = AccessControlIntentCreator.createChatAuthenticationIntent(context, feature,  getArtcileNumberFromPEConfig(featureType, feature, access, articleNumber));
				context.startActivity(i);
			}else if (state == ChatAuthState.UserLoggedOtherPersonList){
				showErrorAuthDialog(context, feature);
			}
			
		}
	}
	private void openFeature(Context context, Feature featureType, String feature, AccessControl access, String articleNumber){
		//forward article number to detail screen if any
		context.startActivity(AccessControlIntentCreator.createIntent(featureType, feature, 
				getArtcileNumberFromPEConfig(featureType, feature, access, articleNumber), shouldShowDefaultIfArticleNotFound));
	}
	
	
	@Nullable
	private String getArtcileNumberFromPEConfig(Feature featureType, String feature, AccessControl access, String articleNumber) {
		if (TextUtils.isEmpty(articleNumber)) {
			/*
		for branches we pick the BranchArticleNumber property,
		for other modules we pick DetailsArticleNumber
		*/
			
			articleNumber =  featureType == Feature.Branches ? PEConfigReader.getModuleByString(feature).getString("BranchArticleNumber") : 
				PEConfigReader.getModuleByString(feature).getString("DetailsArticleNumber");
			// The content-group prefix applies only to numbers taken from config, not to ones
			// passed in. Example: group "g1" and DetailsArticleNumber "100" give "g1100".
			if (!TextUtils.isEmpty(articleNumber) && access.areContentGroupsEnabled()){
				articleNumber = ContentGroup.getInstance().getGroup() + articleNumber;
			}
		}
		return articleNumber;
	}
	
	private void showAccessControlDialog(final Context context, final Feature featureType, final String feature, final String articleNumber, final AccessControl access, final boolean isAccessWithPassword, boolean wrongPassword) {
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			final EditText input = new EditText(context);
			AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);

			// Only the password variant gets an input field; the plain variant is a yes/no
			// confirmation.
			if (isAccessWithPassword) {
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				input.setTextColor(Color.BLACK);
				input.setHint(access.getHint());
				input.requestFocus();
				builder.setView(input);
			}

			 DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            switch (which){
			            case DialogInterface.BUTTON_POSITIVE:
			            	boolean isAccessAlreadyGranted = true;
			            	if (isAccessWithPassword) {
			            		String inputV = input.getText().toString();
			            		boolean isValid = false;
			            		// If a group is already selected, only that group's password is
			            		// valid. If none is selected, any group's password is accepted,
			            		// and the group is derived from it below.
			            		if (access.hasContentGroups()) {
			            			String group = ContentGroup.getInstance().getGroup();
			            			if (!TextUtils.isEmpty(group)) {
			            				isValid = access.getContentGroups().containsKey(group) && access.getContentGroups().get(group).equals(inputV);
			            				
			            			} else {
			            				isValid = access.getContentGroups().containsValue(inputV);
			            			}
				            	} else {
				            		isValid = inputV.equals(access.getPassword());
				            	}
				            	
				            	isAccessAlreadyGranted = isValid;
			            		
			            		if (isAccessAlreadyGranted) {
			            			GA.trackEvent(MLFGaIntStrings.MainMenuEvent_AccessControl_Category,
									        MLFGaIntStrings.MainMenuEvent_AccessControl_Action_Yes, feature);
			            			SharedPreferences.Editor preferencesEditor = App.preferences.edit();
			            			// If the feature has no password of its own, the value is also
			            			// stored under "App". Other features that inherit the app
			            			// password then count as confirmed.
			            			preferencesEditor.putString(App.AccessControlAcceptedPassword + feature, inputV);
			            			if(access.IsModulePasswordEmpty()){
			            				preferencesEditor.putString(App.AccessControlAcceptedPassword + "App", inputV);
			            			} else {
			            				preferencesEditor.putString(App.AccessControlAcceptedPassword + feature, inputV);
			            			}
					            	preferencesEditor.apply();
					            	if (access.hasContentGroups()){
					            		// Reverse lookup finds which group the entered password
					            		// belongs to; that group decides whether a content switch
					            		// and reload are needed.
					            		String group = CollectionUtils.getKeyByValue(access.getContentGroups(), inputV);
					            		if (group != null){
								            if (!group.equals(ContentGroup.getInstance().getGroup())) {
								            	// Offline, the group and the cache stay and loadNewCache only
								            	// says so.
								            	if (NetworkStateUtil.isOnline(context)) {
								            		ContentGroup.getInstance().edit().setGroup(group).apply();
								            		//load new cache
								            		new ServiceUtils().sendRegistrationToServer(context);
								            		// The old cache is cleared after the new group is
								            		// saved and before loadNewCache starts the download.
								            		CacheUtil.removeCache();
								            	}
								            	loadNewCache(context);
								            	//the feature is opened in dataLoaded once the download has finished
								            	
								            } else {
								            	proccessDashboardFeature(context, featureType, feature, access, articleNumber);
								            }
							            }
					            	} else {
					            		proccessDashboardFeature(context, featureType, feature, access, articleNumber);
					            		
					            	}
					            	

					            } else {
					            	GA.trackEvent(MLFGaIntStrings.MainMenuEvent_AccessControl_Category,
									        MLFGaIntStrings.MainMenuEvent_AccessControl_Wrong_Password, feature);
					            	 // A wrong entry reopens the dialog with the failure text;
					            	 // this repeats until a correct password or the negative
					            	 // button.
					            	 showAccessControlDialog(context, featureType, feature,articleNumber, access, true, true);
					            }
			            	} else {
			            		 GA.trackEvent(MLFGaIntStrings.MainMenuEvent_AccessControl_Category,
								        MLFGaIntStrings.MainMenuEvent_AccessControl_Action_Yes, feature);
			            		 SharedPreferences.Editor preferencesEditor = App.preferences.edit();
			            		 //here save info that access control was already accepted for this feature
			            		 String acceptedKey = App.WasAccessControlAcceptedKey + access.getText();
									preferencesEditor.putBoolean(acceptedKey, true);
							     preferencesEditor.apply();
			            		
								  proccessDashboardFeature(context, featureType, feature, access, articleNumber);
			            	}
			                
			                break;	
			                

			            // Declining only records the event; the feature is not opened and nothing
			            // is stored.
			            case DialogInterface.BUTTON_NEGATIVE:
			            	GA.trackEvent(MLFGaIntStrings.MainMenuEvent_AccessControl_Category,
						        MLFGaIntStrings.MainMenuEvent_AccessControl_Action_No, feature);

			                break;
			            }
			        }
			    };
			    if (!TextUtils.isEmpty(access.getTitle())) {
			    	builder.setTitle(access.getTitle());
			    }
			    // On a retry the failure text replaces the normal prompt; both buttons share one
			    // listener that switches on which button was pressed.
			    builder.setMessage(wrongPassword ? access.getFailed() : access.getText()).setPositiveButton(access.getPositive(), dialogClickListener)
			        .setNegativeButton(access.getNegative(), dialogClickListener).show();
		}
		
	}
	
	/**
	 * Only informs the user that the logged-in chat account may not open this feature; nothing is
	 * opened afterwards.
	 */
	private void showErrorAuthDialog(final Context context, final String feature) {
		final AppConfig config = new AppConfig();
		ChatConfig chatConfig = ChatUtil.getChatConfig();
		GA.trackEvent(chatConfig.getTitleAnalytics(), MLFGaIntStrings.ChatLogInAction, MLFGaIntStrings.NotAutorizedLabel);
		AlertDialogHelper.showDialog(context, chatConfig.getLoginTitle(), chatConfig.getNotAuthorizedBody(), config.getOkButtonText(), 
				null);
	}
	
	
	/**
	 * Bound to the main looper, so bus events are handled on the UI thread where the progress
	 * dialog and activities are touched.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	
	//holds feature to reauthorize after downloading new cache
	private String feature;
	private ProgressBarWithTextHandler progressTextDialog;
	private Feature featureType;
	/**
	 * Stays true only between loadNewCache and the first AllModuleDataLoaded that follows. Later
	 * events, or events while not registered, are ignored.
	 */
	boolean listen;
	
	/**
	 * Registers on the bus before starting the load so the completion event reaches dataLoaded,
	 * which unregisters again. Any running load is stopped and a full one is started. When
	 * offline, only a message is shown and the feature stays closed.
	 */
	private void loadNewCache(Context context){
		if (NetworkStateUtil.isOnline(context)) {
			BusProvider.getInstance().register(this);
			listen = true;
			Intent intent = new Intent(context, PEDataService.class);
			intent.setAction("de.rennemex.actions.ACTION_GET_ALL_DATA");
			AppConfig config = new AppConfig();
			progressTextDialog = new ProgressBarWithTextHandler(context, config.getDataUpdatingBody());
			progressTextDialog.show();
			// The service is restarted with the full-data action.
			context.stopService(intent);
			context.startService(intent);
		}else {
			AppConfig config = new AppConfig();
			AlertDialogHelper.showDialog(context, null, config.getNoInternetBody(), config.getOkButtonText(), null);
		}
		
	}
	@Subscribe
	public void dataLoaded(AllModuleDataLoaded request){
		// The check and reset of listen run on the main thread, so only one posted event goes on
		// to unregister and hide the progress dialog.
		handler.post(() -> {
			if (listen) {
				listen = false;
				BusProvider.getInstance().unregister(this);
				progressTextDialog.hide();

				try {
					// A fresh AccessControl rereads the config from the newly loaded data. The
					// null article number makes the config default apply.
					AccessControl access = new AccessControl(feature);
					proccessDashboardFeature(App.getInstance(), featureType, feature, access, null);

					//restart the beacon scanning service after the cache was updated
					if (ScanBeaconsService.isRunning()) {
						// A running beacon scan is stopped and started again so it runs after the
						// updated data is in place.
						App.getInstance().stopService(new Intent(App.getInstance(), ScanBeaconsService.class));
						App.getInstance().startService(new Intent(App.getInstance(), ScanBeaconsService.class));
					}


				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
	}
}
