/*
 * Shows one contact from a cached feature list and lets the user log in to chat as that contact.
 * onCreate finds the contact by the ARTICLEGUID extra and fills the title, HTML detail text and
 * image. It keeps the contact's ArticleNumber in userId, which is used for the password check, the
 * chat login and the menu rules. The options menu offers a login entry or a start-chat entry
 * depending on ChatPrefs, unless hideMenu rules the menu out. A confirmed password runs
 * createContact, then relocateContact if the server reports another device, then getMyMessages,
 * and finally the no-argument startActivity, which opens a redirect feature or the chat list.
 * Along the way ChatPrefs and the ChatUtil message cache are written, and progressTextDialog stays
 * up across the network calls.
 */
package de.rennemex.mlfbase.features.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.access.AccessControlHelper;
import de.rennemex.mlfbase.access.ChatAuthState;
import de.rennemex.mlfbase.access.ChatAuthentication;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.features.chat.ChatsActivity;
import de.rennemex.mlfbase.features.chat.ChatsDetailActivity;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Contacts.ContactBody;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Contacts.ContactService;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.ChatMessage;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.MessageService;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.My.Message;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.My.MyMessagesData;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.AccessControlIntentCreator;
import de.rennemex.mlfbase.utility.AppRouter;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.ContentGroupUtil;
import de.rennemex.mlfbase.utility.DrawableUtil;
import de.rennemex.mlfbase.utility.GCMUtil;
import de.rennemex.mlfbase.utility.HtmlUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.LoadImageUtil;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.MD5Util;
import de.rennemex.mlfbase.utility.NetworkStateUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PEImageUrlGenerator;
import de.rennemex.mlfbase.utility.ProgressBarWithTextHandler;
import de.rennemex.mlfbase.utility.alert_dialog.AlertDialogHelper;
import de.rennemex.mlfbase.utility.alert_dialog.DialogResult;
import de.rennemex.mlfbase.utility.alert_dialog.DialogResultCallback;
import de.rennemex.mlfbase.utility.alert_dialog.DialogResultListener;
import de.rennemex.mlfbase.utility.alert_dialog.TextDialogResult;
import de.rennemex.mlfbase.utility.chat.ChatHttpStatusCode;
import de.rennemex.mlfbase.utility.chat.ChatUtil;
import de.rennemex.mlfbase.utility.config.AppConfig;
import de.rennemex.mlfbase.utility.config.ChatConfig;
import de.rennemex.mlfbase.utility.config.ConfigModuleWrapper;
import de.rennemex.mlfbase.utility.config.ContactsConfig;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.utility.prefs.ChatPrefs;
import de.rennemex.mlfbase.utility.prefs.ContentGroup;

import java.util.List;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fields are filled from intent extras and configuration in onCreate and then read by the menu,
 * login and navigation callbacks, all on the main thread.
 */
public class ContactsDetailActivity extends BaseActivity {

    /**
     * One progress dialog shared by createContact, relocateContact and getMyMessages, so a chained
     * call can keep it visible between requests.
     */
    private ProgressBarWithTextHandler progressTextDialog;
    /**
     * Config module key: it selects the module read by PEConfigReader and ConfigModuleWrapper and
     * the cached list the contact is taken from.
     */
    private String featureName;
    /**
     * When set, a successful login leads to this feature instead of the chat list; see
     * startActivity().
     */
    private String redirectAfterLoginFeatureName;
    private String redirectAfterLoginArticleNumber;
    /**
     * True forces hideMenu to hide the whole menu, whatever the login state.
     */
    private boolean hideLinkToDetails;
    private JsonArray items;
    private JsonObject item;
    private Feature featureType = Feature.Contacts;
    private ImageView mainImageView;
    private TextView textTitle;
    private TextView textContent;
    /**
     * ArticleNumber of the shown contact; it is the login id sent to the server and stored in
     * ChatPrefs.
     */
    private String userId;
    private ChatUtil chatUtil;

    private ChatConfig chatConfig;
    private AppConfig appConfig;
    private ContactsConfig contactsConfig;


    /**
     * chatConfig must be read before the progress dialog is built and before trackViewGA runs,
     * because both read from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_detail);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        featureName = getIntent().getStringExtra("CALLER_FEATURENAME");
        redirectAfterLoginFeatureName = getIntent().getStringExtra("CALLER_FEATURENAME_AFTER_LOGIN");
        redirectAfterLoginArticleNumber = getIntent().getStringExtra("CALLER_ARTICLENUMBER_AFTER_LOGIN");
        hideLinkToDetails = getIntent().getBooleanExtra("HIDE_LINK_TO_DETAILS", false);

        chatUtil = new ChatUtil();
        chatConfig = ChatUtil.getChatConfig();
        appConfig = new AppConfig();

        setTitle(PEConfigReader.getModuleByString(featureName).getString("Title"));
        trackViewGA();
        textTitle = findViewById(R.id.textMaintitle);
        mainImageView = findViewById(R.id.imageView);
        textContent = findViewById(R.id.textView);
        findViewById(R.id.textImageTitle).setVisibility(View.GONE);

        // The dialog text comes from chat config, so every network step shows the same logging-in
        // message.
        progressTextDialog = new ProgressBarWithTextHandler(this, chatConfig.getLoggingInMessage());

        // The contact is looked up by GUID inside the cached list for this feature, so the list
        // must already be cached before this screen opens.
        items = CacheUtil.getFeatureOrNull(Feature.Contacts, featureName);
        item = JsonUtils.findItemByArticleGuid(items, getIntent().getStringExtra("ARTICLEGUID"));
        // The module's ItemTextField setting names which JSON field of the contact holds the
        // title.
        textTitle.setText(item.get(PEConfigReader.getModuleByString(featureName).getString("ItemTextField")).getAsString());
        // The detail text is set only when processDetailText gives a non-empty string; otherwise
        // the layout's own text stays in place.
        if (processDetailText(featureName, item) != null && !processDetailText(featureName, item).isEmpty()) {
            // LinkMovementMethod makes the link spans in the rendered HTML clickable.
            textContent.setMovementMethod(LinkMovementMethod.getInstance());
            textContent.setText(HtmlUtil.fromHtml(processDetailText(featureName, item)));
            Pattern pattern = Pattern.compile("(?i)<a([^>]+)>(.+?)</a>");
            Linkify.addLinks(textContent, pattern, "http://");
        }

        String url = PEImageUrlGenerator.getImageUrlForModelWithArticleGuid(featureType, featureName, item, getIntent().getStringExtra("ARTICLEGUID"));
        LoadImageUtil loadImageUtil = new LoadImageUtil();
        loadImageUtil.loadImage(url, mainImageView);
        // The ArticleNumber is read last, and every later login and menu check relies on it.
        userId = item.get("ArticleNumber").getAsString();
    }

    /**
     * Records a screen view: the page name is the module's analytics title plus the details
     * suffix, and the content group comes from the chat module's analytics title.
     */
    private void trackViewGA() {
        ConfigModuleWrapper configModuleWrapper = new ConfigModuleWrapper(featureName);
        String pageTitle = configModuleWrapper.getTitleAnalytics() + MLFGaIntStrings.DetailsSuffix;
        String screenTitle = configModuleWrapper.getTitle();
        String group = ContentGroupUtil.format(chatConfig.getTitleAnalytics(), true);
        GA.trackView(group, pageTitle, screenTitle);
    }

    /**
     * If hideMenu is true, nothing is inflated, so the action bar shows no items for this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (hideMenu()) {
            return true;
        }

        // A logged-in chat user gets the start-chat menu; anyone else gets the menu whose item
        // opens the login dialog.
        if (ChatPrefs.getInstance().isLogged()) {
            getMenuInflater().inflate(R.menu.contacts_details, menu);
            DrawableUtil.setMenuItemColor(menu.findItem(R.id.action_start_chat));
        } else {
            getMenuInflater().inflate(R.menu.contacts_index_details, menu);
            setMenuItemData();
        }

        return true;
    }


    /**
     * Sets the login button text and the nav bar font colour on the action menu item view when the
     * view is inflated.
     */
    private void setMenuItemData() {
        // A LayoutInflater accepts a factory only once and throws if a second one is set, so a
        // later menu inflation keeps the first factory.
        if (getLayoutInflater().getFactory() != null) {
            return;
        }
        // The factory intercepts only the internal action menu item view; returning null for every
        // other name makes the inflater create views the usual way.
        getLayoutInflater().setFactory(new LayoutInflater.Factory() {
            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {

                if (name.equalsIgnoreCase("com.android.internal.view.menu.ActionMenuItemView")) {
                    try {
                        final View view = getLayoutInflater().createView(name, null, attrs);
                        // the menu item text and color are applied after the view has been laid out
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                ((TextView) view).setText(chatConfig.getLoginButton());
                                ((TextView) view).setTextColor(PEConfigReader.getModule(Feature.App).getColorAsInt("NavBarFontColor"));
                            }
                        }, 200);

                        return view;
                    } catch (InflateException e) {
                        // On an inflate or class-loading error it returns null, which lets the
                        // inflater build the view itself without the custom text.
                        return null;
                    } catch (ClassNotFoundException e) {
                        return null;
                    }
                }
                return null;
            }
        });
    }

    /**
     * The login item starts the password dialog; the start-chat item opens the chat detail screen
     * for this contact's ArticleNumber.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_contacs_menu) {
            showLogInDialog();
            return true;
        } else if (item.getItemId() == R.id.action_start_chat) {
            Intent intent = new Intent(this, ChatsDetailActivity.class);
            intent.putExtra("ARTICLENUMBER", this.item.get("ArticleNumber").getAsString());
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The menu items are recoloured each time the menu is prepared, except when hideMenu hides
     * them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (hideMenu()) {
            return true;
        }

        DrawableUtil.setMenuItemsColor(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Login state in ChatPrefs can change while this screen is stopped, so the menu is rebuilt and
     * hideMenu is checked again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        invalidateOptionsMenu();
    }

    /**
     * Joins the contact fields named in the module's comma-separated DetailsTextFields setting
     * with "<br>". For example "Name,Phone" gives the Name value, then "<br>", then the Phone
     * value.
     */
    private String processDetailText(String feature, JsonObject item) {

        String fieldToDisplay = PEConfigReader.getModuleByString(feature).getString("DetailsTextFields");

        // Java's split drops trailing empty parts, so a setting of just "," gives zero fields and
        // this method returns "". An empty setting gives one empty field name.
        String[] fieldsToDisplayList = fieldToDisplay.split(",");
        if (fieldsToDisplayList.length == 0) {
            return "";
        } else if (fieldsToDisplayList.length == 1) {
            return item.get(fieldsToDisplayList[0]).getAsString();
        } else if (fieldsToDisplayList.length > 1) {
            // Only the first field is read without an item.has check; later fields missing from
            // the contact are skipped without adding a break.
            String detailText = item.get(fieldsToDisplayList[0]).getAsString();
            if (detailText == null) {
                detailText = "";
            }
            for (int i = 1; i < fieldsToDisplayList.length; i++) {
                if (fieldsToDisplayList[i] != null && item.has(fieldsToDisplayList[i]) && item.get(fieldsToDisplayList[i]).getAsString() != null) {
                    detailText = detailText + "<br>";
                    detailText = detailText + item.get(fieldsToDisplayList[i]).getAsString();
                }
            }
            return detailText;
        } else {
            return "";
        }
    }


    /**
     * Shows the password dialog for logging in as this contact; nothing happens if the module has
     * no contacts config.
     */
    private void showLogInDialog() {
        // The contacts config is created on first use and reused on later taps.
        if (contactsConfig == null) {
            contactsConfig = new ContactsConfig(featureName);
        }

        if (!contactsConfig.Exists()) {
            return;
        }

        ConfigModuleWrapper configModuleWrapper = new ConfigModuleWrapper(featureName);
        String pageTitle = configModuleWrapper.getTitleAnalytics();

        GA.trackEvent(pageTitle, MLFGaIntStrings.ChatLogInAction, MLFGaIntStrings.ChatInputPasswordLabel);

        // The expected value is read from the contact field named by the config; if that field is
        // absent, it stays the empty string.
        String passwordHash = "";
        if (item.get(contactsConfig.getChatPwdField()) != null) {
            passwordHash = item.get(contactsConfig.getChatPwdField()).getAsString();
        }

        // The lambdas below can capture only effectively final locals, and passwordHash is
        // reassigned, so it is copied here first.
        String expectedHash = passwordHash;

        // The order of checks matters: empty input is rejected before the password is checked, and
        // connectivity is checked only after the password has passed. Each failure returns a
        // non-success result with the body and repeat button to show next.
        DialogResultCallback onPasswordChecked = enteredPassword -> {
            if (TextUtils.isEmpty(enteredPassword)) {
                GA.trackEvent(pageTitle, MLFGaIntStrings.ChatLogInAction, MLFGaIntStrings.ChatErrorLabel);
                return new TextDialogResult(false, chatConfig.getLoginPwdBody(), chatConfig.getRepeatButton(), false);
            } else if (!MD5Util.isPasswordValid(userId, enteredPassword, expectedHash)) {
                GA.trackEvent(pageTitle, MLFGaIntStrings.ChatLogInAction, MLFGaIntStrings.ChatWrongPassLabel);
                return new TextDialogResult(false, chatConfig.getLoginPwdWrongBody(), chatConfig.getRepeatButton(), true);
            } else if (!NetworkStateUtil.isOnline(ContactsDetailActivity.this)) {
                GA.trackEvent(pageTitle, MLFGaIntStrings.ChatLogInAction, MLFGaIntStrings.ChatErrorLabel);
                return new TextDialogResult(false, chatConfig.getLoginNoServerBody(), chatConfig.getRepeatButton(), true);
            } else {
                return new TextDialogResult(true, "");
            }
        };

        // The result listener runs createContact only when the dialog reports YES, which happens
        // after onPasswordChecked has passed.
        AlertDialogHelper.showPasswordDialog(
                ContactsDetailActivity.this,
                result -> {
                    if (result == DialogResult.YES) {
                        GA.trackEvent(pageTitle, MLFGaIntStrings.ChatLogInAction, MLFGaIntStrings.ChatErrorLabel);
                        createContact();
                    }
                },
                chatConfig.getLoginTitle(),
                chatConfig.getLoginPwdBody(),
                chatConfig.getLoginButton(),
                appConfig.getCancelButtonText(),
                onPasswordChecked
        );
    }

    /**
     * Registers this device as the chat contact. The request carries the API key, the contact's
     * userId, the device's unique id and the push registration id. Synchronous errors while
     * building or enqueuing the call are caught and shown with the same error dialog.
     */
    private void createContact() {
        showProgressTextDialog();
        try {
            App.getInstance().getChatRetrofit()
                    .create(ContactService.class)
                    .create(new ContactBody(
                            App.getInstance().APIKey,
                            userId,
                            App.getInstance().UniqueID,
                            GCMUtil.getInstance().getRegistrationId(ContactsDetailActivity.this)))
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            hideProgressTextDialog();

                            final int code = response.code();

                            // chatConfig is normally set in onCreate; it is read again here if
                            // missing, since the dialogs below depend on it.
                            if (chatConfig == null)
                                chatConfig = ChatUtil.getChatConfig();

                            ConfigModuleWrapper configModuleWrapper = new ConfigModuleWrapper(featureName);
                            String pageTitle = configModuleWrapper.getTitleAnalytics();

                            // On any success code, the login is stored first and the message id is
                            // reset to 0, so chat state is rebuilt for this user.
                            if (ChatHttpStatusCode.isSuccess(code)) {
                                ChatPrefs.getInstance()
                                        .edit()
                                        .logIn(userId)
                                        .setMessageId(0)
                                        .setModifiedDate(System.currentTimeMillis())
                                        .setToken(GCMUtil.getInstance().getRegistrationId(ContactsDetailActivity.this))
                                        .apply();
                                DialogResultListener callback = result -> {
                                    if (result == DialogResult.YES) {
                                        // After the user confirms, a 200 clears the chat cache and
                                        // loads this user's messages; any other success code goes
                                        // straight to startActivity().
                                        if (code == 200) {
                                            chatUtil.removeAllCache();
                                            getMyMessages();
                                        } else {
                                            startActivity();
                                        }
                                    }
                                };
                                GA.trackEvent(pageTitle, MLFGaIntStrings.ChatLogInAction, MLFGaIntStrings.ChatSuccessLabel);
                                AlertDialogHelper.showDialog(
                                        ContactsDetailActivity.this,
                                        callback,
                                        chatConfig.getLoginTitle(),
                                        chatConfig.getLoginSuccessBody(),
                                        appConfig.getOkButtonText(), null
                                );
                            } else if (code == 922) {
                                // the contact is already logged in on another device
                                GA.trackEvent(pageTitle, MLFGaIntStrings.ChatLogInAction, MLFGaIntStrings.ChatHasOtherDeviceLabel);
                                // If the user continues, relocateContact moves the login to this
                                // device; if the user cancels, nothing is stored.
                                DialogResultListener relocateCallback = result -> {
                                    if (result == DialogResult.YES) {
                                        relocateContact();
                                    }
                                };
                                AlertDialogHelper.showDialog(
                                        ContactsDetailActivity.this,
                                        relocateCallback,
                                        chatConfig.getLoginTitle(),
                                        chatConfig.getLoginDoubleBody(),
                                        chatConfig.getContinueButton(),
                                        appConfig.getCancelButtonText());
                            } else {
                                // Only codes that ChatHttpStatusCode counts as errors also wipe
                                // the stored login; every other non-success code just shows the
                                // error dialog.
                                if (ChatHttpStatusCode.isError(code)) {
                                    handleFailedLogIn();
                                }
                                showErrorDialog();
                            }

                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            hideProgressTextDialog();
                            showErrorDialog();
                        }
                    });

        } catch (Exception ex) {
            Logger.LogError(ex.getMessage());
            hideProgressTextDialog();
            showErrorDialog();
        }
    }


    /**
     * Sends the same body as createContact to the relocate endpoint. Unlike createContact, a
     * success here does not reset the message id, and it loads messages without asking the user.
     */
    private void relocateContact() {

        showProgressTextDialog();
        try {
            App.getInstance().getChatRetrofit()
                    .create(ContactService.class)
                    .relocate(new ContactBody(
                            App.getInstance().APIKey,
                            userId,
                            App.getInstance().UniqueID,
                            GCMUtil.getInstance().getRegistrationId(ContactsDetailActivity.this)))
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // On success the progress dialog is not hidden here, because
                            // getMyMessages shows it again and hides it when its own call ends.
                            final int code = response.code();
                            if (ChatHttpStatusCode.isSuccess(code)) {
                                // The menu is rebuilt because ChatPrefs is about to switch to the
                                // logged-in state.
                                invalidateOptionsMenu();
                                ChatPrefs.getInstance()
                                        .edit()
                                        .logIn(userId)
                                        .setModifiedDate(System.currentTimeMillis())
                                        .setToken(GCMUtil.getInstance().getRegistrationId(App.getInstance()))
                                        .apply();
                                getMyMessages();
                            } else {
                                hideProgressTextDialog();
                                showErrorDialog();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            hideProgressTextDialog();
                            showErrorDialog();
                        }
                    });

        } catch (Exception ex) {
            hideProgressTextDialog();
            showErrorDialog();
            Logger.LogError(ex.getMessage());
        }
    }


    /**
     * Loads the messages for the user now stored in ChatPrefs, so it must run after a login has
     * been written. Successful results are mapped and added to the chat cache; failed ones are
     * only logged.
     */
    private void getMyMessages() {
        showProgressTextDialog();

        try {
            App.getInstance().getChatRetrofit()
                    .create(MessageService.class)
                    .myMessages(App.getInstance().APIKey,
                            ChatPrefs.getInstance().getUser())
                    .enqueue(new Callback<MyMessagesData>() {
                        @Override
                        public void onResponse(Call<MyMessagesData> call, Response<MyMessagesData> response) {
                            hideProgressTextDialog();

                            final int code = response.code();
                            if (ChatHttpStatusCode.isSuccess(code)) {
                                List<Message> chatMessages = response.body().getMessages();
                                chatUtil.addToCache(ChatMessage.mapMy(chatMessages));
                            }
                            // Navigation happens after any HTTP answer, even a non-success one,
                            // because the login is already stored.
                            startActivity();
                        }

                        @Override
                        public void onFailure(Call<MyMessagesData> call, Throwable t) {
                            hideProgressTextDialog();
                            Logger.LogDebug("onFailure:" + t.getMessage());
                            // The login stands, as for an unsuccessful answer: the user goes on.
                            startActivity();
                        }
                    });

        } catch (Exception ex) {
            // If the call cannot even be enqueued, the dialog is hidden and the error logged, but
            // no navigation follows.
            hideProgressTextDialog();
            Logger.LogError(ex.getMessage());
        }
    }

    /**
     * Clears the stored login, message id and modified date, and empties the chat message cache,
     * so the app sees no chat user.
     */
    private void handleFailedLogIn() {
        ChatPrefs.getInstance()
                .edit()
                .logOut()
                .setMessageId(0)
                .setModifiedDate(0L)
                .apply();
        chatUtil.removeAllCache();
    }

    /**
     * Logs an error event and shows the no-server message; the dialog has no result listener, so
     * its buttons only close it.
     */
    private void showErrorDialog() {
        ConfigModuleWrapper configModuleWrapper = new ConfigModuleWrapper(featureName);
        GA.trackEvent(configModuleWrapper.getTitleAnalytics(), MLFGaIntStrings.ChatLogInAction, MLFGaIntStrings.ChatErrorLabel);
        AlertDialogHelper.showDialog(
                ContactsDetailActivity.this,
                null,
                chatConfig.getLoginTitle(),
                chatConfig.getLoginNoServerBody(),
                appConfig.getOkButtonText(),
                appConfig.getCancelButtonText()
        );
    }

    /**
     * This no-argument overload decides where to go after login; the startActivity(Intent) calls
     * inside it go to the framework method. A set redirect feature takes precedence over the chat
     * list.
     */
    private void startActivity() {
        if (!TextUtils.isEmpty(redirectAfterLoginFeatureName)) {

            ChatAuthentication chatAuthentication = new ChatAuthentication(redirectAfterLoginFeatureName);
            // Only a Valid auth state for the redirect feature opens it directly; any other state
            // goes through AccessControlHelper.
            if (chatAuthentication.getAuthState() == ChatAuthState.Valid) {
                if (!TextUtils.isEmpty(redirectAfterLoginArticleNumber)) {
                    Intent intentRedirect = AccessControlIntentCreator.createIntent(PEConfigReader.getFeature(redirectAfterLoginFeatureName), redirectAfterLoginFeatureName, redirectAfterLoginArticleNumber, false);
                    // setFlags replaces any flags AccessControlIntentCreator put on the intent,
                    // leaving only CLEAR_TOP.
                    intentRedirect.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentRedirect);
                } else {
                    // AppRouter returns an Activity instance; only its class is used to build the
                    // intent.
                    Activity activity = AppRouter.getActivityClassByFeatureKey(PEConfigReader.getFeature(redirectAfterLoginFeatureName));
                    Intent intent = new Intent(App.getInstance(), activity.getClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("CALLER_FEATURENAME", redirectAfterLoginFeatureName);
                    startActivity(intent);
                }
            } else {
                AccessControlHelper accessControlHelper = new AccessControlHelper();
                accessControlHelper.startActivityWithCheckedAccess(ContactsDetailActivity.this, redirectAfterLoginFeatureName);
            }

        } else if (item != null) {

            // With no redirect, the chat list opens for this contact's ArticleNumber, and
            // CLEAR_TOP clears activities above an existing instance.
            Intent i = new Intent(this, ChatsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("ARTICLENUMBER", item.getAsJsonObject().get("ArticleNumber").getAsString());
            this.startActivity(i);
        }
    }

    /**
     * Returns true when the contact menu should be hidden. The checks run in this order: the
     * intent flag, viewing one's own contact, chat disabled, or this feature not configured for
     * chat.
     */
    private boolean hideMenu() {
        if (hideLinkToDetails) {
            return true;
        }

        // For example, a user logged in as "A" who views the contact whose ArticleNumber is "A"
        // gets no menu.
        if (ChatPrefs.getInstance().getUser().equals(userId)) {
            return true;
        }

        if (chatConfig == null)
            chatConfig = ChatUtil.getChatConfig();

        if (!chatConfig.isEnabled()) {
            return true;
        }

        if (!chatConfig.getContactsFeatures().contains(featureName)) {
            return true;
        }

        // A logged-in user sees no menu for a contact missing from the chat contact list, unless
        // the chat config allows chatting with users who are not logged in.
        if (ChatPrefs.getInstance().isLogged() && !chatConfig.allowChatWithNotLoggedInUser()
                && JsonUtils.findItemByArticleNumber(ChatUtil.getChatContacts(featureName, true), item.get("ArticleNumber").getAsString()) == null) {
            return true;
        }

        ConfigModuleWrapper configModuleWrapper = new ConfigModuleWrapper(featureName);

        // When content groups are enabled for the module, the menu stays hidden until a group has
        // been chosen.
        return configModuleWrapper.areContentGroupsEnabled()
                && TextUtils.isEmpty(ContentGroup.getInstance().getGroup());

    }

    /**
     * These wrappers keep every show and hide call on the single shared dialog instance.
     */
    private void showProgressTextDialog() {
        progressTextDialog.show();
    }

    private void hideProgressTextDialog() {
        progressTextDialog.hide();
    }
}
