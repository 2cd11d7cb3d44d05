/*
 * Turns push payloads, delivered as string extras of an Intent, into on-screen updates, vibration,
 * system notifications and stored push records. onMessage is the single entry point: when pushes
 * are enabled it stores the context and routes a "data" extra carrying a peack-type of chat or
 * AskTheExpert to the chat or expert path, while payloads without that marker go to the generic
 * push path. The chat path fetches new messages from the chat server and either updates the open
 * chat screen or posts a notification; the expert path only updates an open expert detail screen.
 * The fields ctxt and chatConfig are set in onMessage and read later by the notification and
 * vibration helpers, including inside asynchronous Retrofit callbacks, so those helpers must only
 * run after onMessage.
 */
package de.rennemex.mlfbase;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ParseException;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.access.AccessControlHelper;
import de.rennemex.mlfbase.bus.BusProvider;
import de.rennemex.mlfbase.bus.events.ChatMessageReceivedEvent;
import de.rennemex.mlfbase.features.ask_the_expert.AskTheExpertDashboardDetailActivity;
import de.rennemex.mlfbase.features.chat.ChatsActivity;
import de.rennemex.mlfbase.features.chat.ChatsDetailActivity;
import de.rennemex.mlfbase.features.splash_screen.SplashScreenActivity;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.ChatMessage;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.Get.GetMessage;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.MessageService;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.Others.Message;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.Others.OtherMessagesData;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CheckUtil;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.ask_the_expert.enums.Action;
import de.rennemex.mlfbase.utility.chat.ChatHttpStatusCode;
import de.rennemex.mlfbase.utility.chat.ChatUtil;
import de.rennemex.mlfbase.utility.chat.SingleContact;
import de.rennemex.mlfbase.utility.config.ChatConfig;
import de.rennemex.mlfbase.utility.google_analytics.GA;
import de.rennemex.mlfbase.utility.google_analytics.MLFGaIntStrings;
import de.rennemex.mlfbase.utility.prefs.ChatPrefs;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ACKFirebaseMessanger {

    /**
     * Set on each createChatNotification call from the cached contacts; it is null when the
     * partner id is not among them.
     */
    private SingleContact contact;
    /**
     * Assigned in onMessage for chat pushes; createChatNotification reads it for the
     * unknown-contact title, so it must be set before a chat notification is built.
     */
    private ChatConfig chatConfig;
    /**
     * Context from the onMessage call; doVibrate and both notification builders depend on it.
     */
    private Context ctxt;
    /**
     * Shared by all instances; onMessage and both payload handlers each parse the same data string
     * with it.
     */
    private static final JsonParser jsonParser = new JsonParser();

    private Vibrator vibrator;

    /**
     * Both notification paths post to this one channel, which is created on demand on API 26 and
     * above.
     */
    private static String channelId = "channelId_1";
    private static String channelName = "Channel 1";

    /**
     * Payloads are read from string extras; the JSON chat or expert payload must sit in the "data"
     * extra.
     */
    protected void onMessage(Context context, Intent intent) {
        Logger.Log("GCM: Message recieved");

        // With pushes disabled in the App module config, the message is dropped and ctxt stays
        // unset.
        if (PEConfigReader.getModule(Feature.App).getBool("PushEnabled")) {
            ctxt = context;
            String peackData = intent.getStringExtra("data");
            // A plain substring test picks the route: a payload without the exact text
            // peack-type":" is treated as a generic push, even if it is valid JSON.
            if (TextUtils.isEmpty(peackData) || !peackData.contains("peack-type\":\"")) {
                doOnMessage(context, intent);
                return;
            }
            JsonObject json = jsonParser.parse(peackData).getAsJsonObject();
            String peackType = json.get("peack-type").getAsString();
            // Chat pushes are dropped when chat is disabled; any peack-type other than chat or
            // AskTheExpert is ignored.
            if (peackType.equals("chat")) {
                chatConfig = ChatUtil.getChatConfig();
                if (chatConfig.isEnabled()) {
                    doOnChatMessage(context, peackData);
                }
            } else if (peackType.equals("AskTheExpert")) {
                doOnAskTheExpertMessage(context, peackData);
            }
        }
    }

    /**
     * Extracts the message id and action; any parse error is only logged and leaves the defaults,
     * so the push is dropped below.
     */
    private void doOnAskTheExpertMessage(Context context, String peackData) {

        Action action = Action.None;
        String messageId = null;
        int messageIdInt = 0;
        try {
            JsonObject json = jsonParser.parse(peackData).getAsJsonObject();
            messageId = json.get("peack-chatmessageid").getAsString();
            messageIdInt = Integer.parseInt(messageId);
            action = Action.fromString(json.get("peack-action").getAsString());
        } catch (Exception e) {
            Logger.LogDebug(e.getMessage());
        }
        // A zero, missing or non-numeric id, or an action that maps to None, ends here; for
        // example, id "42" with a recognised action continues with the string "42".
        if (messageIdInt == 0 || action == Action.None) return;

        getAskTheExpertMessage(messageId, action);
    }

    /**
     * Uses the same id extraction as the expert path, but only the parsed int is passed on.
     */
    private void doOnChatMessage(Context context, String peackData) {

        int messageIdInt = 0;
        try {
            JsonObject json = jsonParser.parse(peackData).getAsJsonObject();
            messageIdInt = Integer.parseInt(json.get("peack-chatmessageid").getAsString());
        } catch (Exception e) {
            Logger.LogDebug(e.getMessage());
        }
        // Missing, non-numeric or zero ids drop the chat push without any network call.
        if (messageIdInt == 0) {
            return;
        }

        getOthersMessages(context, messageIdInt);
    }

    /**
     * Nothing is fetched or shown unless the expert detail screen is the current activity.
     */
    private void getAskTheExpertMessage(final String messageId, final Action action) {

        if (!(App.getInstance().getScreentActivity() instanceof AskTheExpertDashboardDetailActivity))
            return;

        // A delete needs no server data: a message carrying only the id is handed to the screen
        // together with the Delete action.
        if (action == Action.Delete) {
            ChatMessage message = new ChatMessage();
            message.setID(Integer.parseInt(messageId));
            ((AskTheExpertDashboardDetailActivity) App.getInstance().getScreentActivity()).onNewMessage(message, action);
            doVibrate();
            return;
        }

        try {
            App.getInstance().getSurveytRetrofit().create(MessageService.class)
                    .get(App.getInstance().APIKey, messageId)
                    .enqueue(new Callback<GetMessage>() {
                        @Override
                        public void onResponse(Call<GetMessage> call, Response<GetMessage> response) {
                            // Non-success status codes are ignored without logging.
                            if (!ChatHttpStatusCode.isSuccess(response.code())) {
                                return;
                            }
                            try {
                                ChatMessage askTheExpertMessage = ChatMessage.mapGet(response.body());

                                // Checked again because the user may have left the screen while
                                // the request was in flight.
                                if (App.getInstance().getScreentActivity() instanceof AskTheExpertDashboardDetailActivity) {
                                    ((AskTheExpertDashboardDetailActivity) App.getInstance().getScreentActivity()).onNewMessage(askTheExpertMessage, action);
                                    doVibrate();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<GetMessage> call, Throwable t) {
                            Logger.LogDebug("onFailure in AskTheExpert: " + t.getMessage());
                        }
                    });
        } catch (Exception e) {
            Logger.LogError(e.getMessage());
        }
    }

    /**
     * The request does not send messageId: it asks for messages after the stored last id for the
     * stored chat user, and messageId only selects which result drives the UI.
     */
    private void getOthersMessages(final Context context, final int messageId) {

        try {
            App.getInstance()
                    .getChatRetrofit()
                    .create(MessageService.class)
                    .otherMessages(
                            App.getInstance().APIKey,
                            ChatPrefs.getInstance().getUser(),
                            ChatPrefs.getInstance().getMessageId()
                    ).enqueue(new Callback<OtherMessagesData>() {
                @Override
                public void onResponse(Call<OtherMessagesData> call, Response<OtherMessagesData> response) {
                    // This local copy shadows the field and is used only for the analytics title.
                    ChatConfig chatConfig = ChatUtil.getChatConfig();
                    if (!ChatHttpStatusCode.isSuccess(response.code())) {
                        return;
                    }
                    List<Message> httpData = response.body().getMessages();
                    List<ChatMessage> messages = ChatMessage.mapOthers(httpData);

                    // An empty result caches nothing, updates no screen and sends no analytics
                    // event.
                    if (!messages.isEmpty()) {
                        // Save this message into cache
                        new ChatUtil().addToCache(messages);

                        boolean isLastMessage = false;

                        // The first message in the list is taken as the newest one; remember its id as last message id
                        int lastMessageId = httpData.get(0).getId();
                        // The stored id only moves forward. Example: stored 100, pushed id 105,
                        // first returned id 107; the prefs become 107 and the loop below still
                        // finds 105.
                        if (ChatPrefs.getInstance().getMessageId() < lastMessageId) {
                            ChatPrefs.getInstance().edit().setMessageId(lastMessageId).apply();
                        }

                        // Only the first message whose id equals the pushed id is acted on; the
                        // others are just cached.
                        for (ChatMessage message : messages) {
                            if (message.getID() == messageId) {
                                isLastMessage = true;
                                Activity activity = App.getInstance().getScreentActivity();
                                // If the chat list is open, it is refreshed; if the detail screen
                                // for the same partner is open, the message is appended; for any
                                // other screen or partner, a system notification is posted.
                                if (activity instanceof ChatsActivity) {
                                    ((ChatsActivity) activity).onNewMessage();
                                    doVibrate();
                                } else if (activity instanceof ChatsDetailActivity) {
                                    if (((ChatsDetailActivity) activity).getPartnerId().equals(message.getPartnerId())) {
                                        ((ChatsDetailActivity) activity).onNewMessage(message);
                                        doVibrate();
                                    } else {
                                        createChatNotification(context, message);
                                    }
                                } else {
                                    createChatNotification(context, message);
                                }
                                // Posted whenever the pushed message is found, whichever branch
                                // handled it.
                                BusProvider.getInstance().post(new ChatMessageReceivedEvent());
                                break;
                            }
                        }
                        // Uses the success label when the pushed id was among the results, and the
                        // wrong-message label otherwise.
                        GA.trackEvent(chatConfig.getTitleAnalytics(), MLFGaIntStrings.ChatReceiveMessageAction, isLastMessage ? MLFGaIntStrings.ChatSuccessLabel : MLFGaIntStrings.ChatWrongMessageLabel);
                    }
                }

                @Override
                public void onFailure(Call<OtherMessagesData> call, Throwable t) {
                    Logger.LogDebug("onFailure in GCM:" + t.getMessage());
                }
            });

        } catch (Exception e) {
            Logger.LogError(e.getMessage());
        }
    }

    /**
     * Relies on chatConfig and ctxt having been set by onMessage.
     */
    private void createChatNotification(Context context, ChatMessage message) {
        // Tapping opens the chat list while the app is in the foreground and the splash screen
        // otherwise; the chat extras are added only for a logged-in chat user.
        Intent intent = new Intent(context, (!CheckUtil.isAppInBackground()) ? ChatsActivity.class : SplashScreenActivity.class);

        if (ChatPrefs.getInstance().isLogged()) {
            intent.putExtra("SHOW_DIALOG", true);
            intent.putExtra("IS_CHAT", true);
            intent.putExtra("ARTICLENUMBER", message.getPartnerId());
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent for an equal
        // intent is reused with these new extras, because extras are not part of intent equality.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        contact = ChatUtil.getContacts().get(message.getPartnerId());
        String title = (contact != null) ? contact.getUserName() : chatConfig.getUnknownContactname();

        // Uses ctxt rather than the context parameter; on the path from onMessage both refer to
        // the same object.
        Bitmap largeIcon = BitmapFactory.decodeResource(ctxt.getResources(), R.drawable.ic_notification);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctxt, channelId);
        b.setSmallIcon(R.drawable.ic_message_white)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentIntent(pIntent)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setLights(Color.RED, 0, 1);

        b.setContentText(message.getMessage());

        final NotificationManager notificationManager = (NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26 on; creating one whose id already exists adds no second
        // channel, so this can run for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 is shared with doOnMessage, so each new notification from this class
        // replaces the one currently shown.
        notificationManager.notify(0, b.build());
    }

    /**
     * Vibrates for 300 ms only when CheckUtil reports vibration as on; it needs ctxt from
     * onMessage.
     */
    private void doVibrate() {
        if (CheckUtil.isVibratorOn(ctxt.getApplicationContext())) {
            vibrator = (Vibrator) ctxt.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(300);
            }
        }
    }

    /**
     * Handles pushes without a peack-type: it records the push in the local database, shows a
     * notification that opens the splash screen with the feature and item, and opens the feature
     * directly when the app is in the foreground.
     */
    private void doOnMessage(Context context, Intent intent) {
        Logger.Log("GCM: Message received");

        String gcmContent = intent.getStringExtra("inAppMessage");
        String feature = intent.getStringExtra("feature");
        String featureItemId = intent.getStringExtra("featureItemId");

        Intent newIntent = new Intent(context, SplashScreenActivity.class);
        newIntent.putExtra("SHOW_DIALOG", true);
        newIntent.putExtra("CALLER_FEATURENAME", feature);
        newIntent.putExtra("ARTICLENUMBER", featureItemId);

        PendingIntent pIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        PushModel pushModel = new PushModel();

        PushModelDao pushModelDao = App.getInstance().daoSession.getPushModelDao();

        List<PushModel> pushModelList = pushModelDao.queryBuilder().list();

        // Ages the stored pushes before the new one is added: rows without a feature are deleted,
        // rows already marked dialogOpened whose module is also marked opened are deleted, and
        // every other row is marked dialogOpened. For (dialogOpened, moduleWithMarkOpened),
        // (false, false) becomes (true, false), (true, false) stays, and (true, true) is removed.
        for (PushModel model : pushModelList) {
            if (model.getFeatureName() == null) {
                pushModelDao.delete(model);
                continue;
            }
            if (model.getDialogOpened()) {
                if (model.getModuleWithMarkOpened()) {
                    pushModelDao.delete(model);
                } else {
                    model.setDialogOpened(true);
                    pushModelDao.update(model);
                }
            } else {
                model.setDialogOpened(true);
                pushModelDao.update(model);
            }
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(ctxt.getResources(), R.drawable.ic_notification);

        Logger.Log("GCM: OSAG push message. Title: " + intent.getStringExtra("topTitle"));
        // The topTitle extra serves as both the notification title and the analytics label.
        GA.trackEvent(MLFGaIntStrings.RemoteNotification_Event_Category, MLFGaIntStrings.RemoteNotification_Event_Action_MessageRecieved, intent.getStringExtra("topTitle"));

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctxt, channelId);
        b.setSmallIcon(R.drawable.ic_message_white)
                .setLargeIcon(largeIcon)
                .setContentTitle(intent.getStringExtra("topTitle"))
                .setContentIntent(pIntent)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        b.setContentTitle(intent.getStringExtra("topTitle"));
        b.setContentText(intent.getStringExtra("topMessage"));

        pushModel.setFeatureName(feature);
        pushModel.setFeatureParam(featureItemId);
        // The stored title holds the topMessage extra, and the stored message holds the
        // inAppMessage extra.
        pushModel.setTitle(intent.getStringExtra("topMessage"));
        pushModel.setMessage(gcmContent);
        pushModel.setModuleWithMarkOpened(false);
        pushModel.setDialogOpened(false);
        pushModel.setDateTimeReceived(System.currentTimeMillis());

        // Only one stored push per feature: drop older entries of this feature
        List<PushModel> thisModuleEntries = pushModelDao.queryBuilder().where(
                PushModelDao.Properties.FeatureName.eq(pushModel.getFeatureName())).list();
        for (PushModel model : thisModuleEntries) {
            pushModelDao.delete(model);
        }

        // After the loop above, the new row is the only one with dialogOpened false.
        pushModelDao.insert(pushModel);

        final NotificationManager notificationManager =
                (NotificationManager) ctxt.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0, b.build());

        // In the background only the notification is shown; in the foreground the feature screen
        // is also started through the access check.
        if (!CheckUtil.isAppInBackground()) {
            AccessControlHelper accessControlHelper = new AccessControlHelper();
            accessControlHelper.startActivityWithCheckedAccess(context, feature, featureItemId);
        }
    }
}
