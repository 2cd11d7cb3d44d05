/*
 * Shows one partner's messages from the local chat cache and sends new ones. load filters the
 * cache by partnerId, clears each message's unread flag, sorts oldest first and refreshes
 * MessagesAdapter; it runs on onResume, on push callbacks and on Otto chat events. send posts a
 * MessageBody through Retrofit; on success reloadMyMessages fetches the user's own messages, adds
 * them to the cache and reloads the list, while every failure path hides the progress bar and
 * shows the configured error dialog. The progress handler field is shared by these callbacks.
 */
package de.rennemex.mlfbase.features.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.bus.events.ChatMessageReceivedEvent;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.ChatMessage;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.MessageBody;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.MessageService;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.My.MyMessagesData;
import de.rennemex.mlfbase.utility.Logger;
import de.rennemex.mlfbase.utility.MD5Util;
import de.rennemex.mlfbase.utility.ProgressBarHandler;
import de.rennemex.mlfbase.utility.alert_dialog.AlertDialogHelper;
import de.rennemex.mlfbase.utility.chat.ChatHttpStatusCode;
import de.rennemex.mlfbase.utility.chat.ChatUtil;
import de.rennemex.mlfbase.utility.config.AppConfig;
import de.rennemex.mlfbase.utility.config.ChatConfig;
import de.rennemex.mlfbase.utility.prefs.ChatPrefs;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The conversation with one partner (extra ARTICLENUMBER = partner user id), oldest message
 * first, and a field to send a new message through the chat service.
 */
public class ChatsDetailActivity extends BaseActivity {

    /**
     * The adapter's contents, rebuilt in full by each load.
     */
    private final List<ChatMessage> messages = new ArrayList<>();
    private final ChatUtil chatUtil = new ChatUtil();
    private String partnerId;
    private ChatConfig chatConfig;
    private BaseAdapter adapter;
    private EditText input;
    /**
     * Created by send before each request; the network callbacks hide whichever handler is in this
     * field.
     */
    private ProgressBarHandler progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats_detail);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        partnerId = getIntent().getStringExtra("ARTICLENUMBER");
        chatConfig = ChatUtil.getChatConfig();
        setTitle(ChatsActivity.getPartnerName(partnerId));

        findViewById(R.id.chat_container).setBackgroundColor(chatConfig.getBackColor());
        adapter = new MessagesAdapter();
        ((ListView) findViewById(R.id.chat_messages)).setAdapter(adapter);
        input = findViewById(R.id.chat_input);
        Button send = findViewById(R.id.chat_send);
        // The configured send label replaces the layout's button text only when it is non-empty.
        if (!TextUtils.isEmpty(chatConfig.getSendButton())) {
            send.setText(chatConfig.getSendButton());
        }
        send.setOnClickListener(v -> send());
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    public String getPartnerId() {
        return partnerId;
    }

    /**
     * Called by the push handling with a message of this partner; it is already cached.
     */
    public void onNewMessage(ChatMessage message) {
        // The list is rebuilt from the cache instead of appending the message, so order and read
        // flags come from load.
        runOnUiThread(this::load);
    }

    @Subscribe
    public void chatMessageReceived(ChatMessageReceivedEvent event) {
        // The event is not checked against partnerId; load filters the cache by partner anyway.
        runOnUiThread(this::load);
    }

    /**
     * Shows the cached messages with this partner; the shown ones count as read.
     */
    private void load() {
        messages.clear();
        for (ChatMessage message : chatUtil.getCachedMessages()) {
            // With a null partnerId nothing matches and the list stays empty.
            if (partnerId != null && partnerId.equals(message.getPartnerId())) {
                // The read flag is set on the message objects that getCachedMessages returned for
                // this load.
                message.setUnread(false);
                messages.add(message);
            }
        }
        // Oldest first, the reverse of the order ChatsActivity uses for its rows.
        messages.sort((m1, m2) -> m1.getCreated().compareTo(m2.getCreated()));
        adapter.notifyDataSetChanged();
    }

    private void send() {
        // Trimming means input of only whitespace sends nothing and shows no progress bar.
        final String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        App app = App.getInstance();
        // The message hash is built from the API key, the app's unique id and the trimmed text.
        MessageBody body = new MessageBody(app.APIKey, ChatPrefs.getInstance().getUser(), partnerId, text,
                MD5Util.createMessageHash(app.APIKey, app.UniqueID, text));
        progressDialog = new ProgressBarHandler(this);
        progressDialog.show();
        try {
            app.getChatRetrofit().create(MessageService.class).send(body).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // UI work goes through runOnUiThread whatever thread runs the callback; the
                    // input is cleared only on success, so text from a failed send stays for
                    // another try.
                    if (ChatHttpStatusCode.isSuccess(response.code())) {
                        runOnUiThread(() -> input.setText(""));
                        reloadMyMessages();
                    } else {
                        onSendFailed();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Logger.LogDebug("onFailure in chat send: " + t.getMessage());
                    onSendFailed();
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown while building or queueing the call, e.g. from
            // getChatRetrofit or create, so the progress bar does not stay visible.
            Logger.LogError(e.getMessage());
            onSendFailed();
        }
    }

    /**
     * The sent message gets its id from the server, so the user's own messages are fetched again
     * and cached.
     */
    private void reloadMyMessages() {
        App.getInstance().getChatRetrofit().create(MessageService.class)
                .myMessages(App.getInstance().APIKey, ChatPrefs.getInstance().getUser())
                .enqueue(new Callback<MyMessagesData>() {
                    @Override
                    public void onResponse(Call<MyMessagesData> call, Response<MyMessagesData> response) {
                        // With a failing code or null body nothing is cached, but the progress bar
                        // is still hidden and the list reloaded from the existing cache.
                        if (ChatHttpStatusCode.isSuccess(response.code()) && response.body() != null) {
                            chatUtil.addToCache(ChatMessage.mapMy(response.body().getMessages()));
                        }
                        runOnUiThread(() -> {
                            progressDialog.hide();
                            load();
                        });
                    }

                    @Override
                    public void onFailure(Call<MyMessagesData> call, Throwable t) {
                        Logger.LogDebug("onFailure in chat reload: " + t.getMessage());
                        // Here the send had already succeeded; only the progress bar is hidden and
                        // the list is not reloaded.
                        runOnUiThread(() -> progressDialog.hide());
                    }
                });
    }

    private void onSendFailed() {
        runOnUiThread(() -> {
            progressDialog.hide();
            // The dialog uses the chat config's send title and error text with the app's OK button
            // label.
            AlertDialogHelper.showDialog(this, chatConfig.getSendTitle(), chatConfig.getSendErrorBody(),
                    new AppConfig().getOkButtonText(), null);
        });
    }

    private class MessagesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(ChatsDetailActivity.this).inflate(R.layout.chat_message_row, parent, false);
            }
            ChatMessage message = messages.get(position);
            boolean me = message.isMe();
            View bubble = view.findViewById(R.id.chat_bubble);
            // Own messages on the right, the partner's on the left.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bubble.getLayoutParams();
            // Setting gravity on the bubble works because its parameters are
            // LinearLayout.LayoutParams; the cast above requires the bubble's parent to be a
            // LinearLayout.
            params.gravity = me ? Gravity.RIGHT : Gravity.LEFT;
            bubble.setLayoutParams(params);
            // mutate() gives this bubble its own drawable state, so the tint does not carry over
            // to other rows sharing the same background.
            bubble.getBackground().mutate().setTint(me ? chatConfig.getBackColorMe() : chatConfig.getBackColorOther());
            TextView text = view.findViewById(R.id.chat_message_text);
            TextView date = view.findViewById(R.id.chat_message_date);
            text.setText(message.getMessage());
            text.setTextColor(me ? chatConfig.getFontColorMe() : chatConfig.getFontColorOther());
            date.setText(message.getDateFormatted());
            date.setTextColor(me ? chatConfig.getDateColorMe() : chatConfig.getDateColorOther());
            return view;
        }
    }
}
