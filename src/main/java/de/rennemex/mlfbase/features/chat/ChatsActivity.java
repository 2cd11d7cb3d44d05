/*
 * Groups the cached chat messages by partner id into conversation lists, each sorted newest first,
 * and orders the conversations by their newest message. load rebuilds the shared conversations
 * list and notifies ConversationsAdapter; it runs on every onResume and, through onNewMessage, on
 * the UI thread when a push arrives. Row taps and a notification intent both go through
 * openConversation, which starts ChatsDetailActivity with the partner id as ARTICLENUMBER.
 * getPartnerName is also used by ChatsDetailActivity for its title.
 */
package de.rennemex.mlfbase.features.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.rennemex.mlfbase.R;
import de.rennemex.mlfbase.base.BaseActivity;
import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.ChatMessage;
import de.rennemex.mlfbase.utility.chat.ChatUtil;
import de.rennemex.mlfbase.utility.chat.SingleContact;
import de.rennemex.mlfbase.utility.config.ChatConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat conversations of the logged-in user, one row per partner from the cached messages,
 * newest conversation first. A tap opens ChatsDetailActivity with the partner as ARTICLENUMBER. A
 * chat notification (IS_CHAT) goes straight on to the conversation it names.
 */
public class ChatsActivity extends BaseActivity {

    /**
     * Each inner list is non-empty with its newest message at index 0; the click listener, the
     * final sort in load and the adapter all read get(0).
     */
    private final List<List<ChatMessage>> conversations = new ArrayList<>();
    private ChatConfig chatConfig;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        chatConfig = ChatUtil.getChatConfig();
        setTitle(chatConfig.getTitle());

        ListView listView = findViewById(R.id.chats_list);
        listView.setBackgroundColor(chatConfig.getBackColor());
        adapter = new ConversationsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                openConversation(conversations.get(position).get(0).getPartnerId()));

        // The conversation opens straight from onCreate, while this list stays below it, so Back
        // from the conversation shows the list.
        if (getIntent().getBooleanExtra("IS_CHAT", false)) {
            openConversation(getIntent().getStringExtra("ARTICLENUMBER"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    /**
     * Called by the push handling when a message arrived while this screen is in front.
     */
    public void onNewMessage() {
        runOnUiThread(this::load);
    }

    private void openConversation(String partnerId) {
        Intent intent = new Intent(this, ChatsDetailActivity.class);
        intent.putExtra("ARTICLENUMBER", partnerId);
        startActivity(intent);
    }

    private void load() {
        // A LinkedHashMap keeps first-seen partner order, which only decides the order of
        // conversations whose newest messages have equal creation times, since List.sort is
        // stable.
        Map<String, List<ChatMessage>> byPartner = new LinkedHashMap<>();
        for (ChatMessage message : new ChatUtil().getCachedMessages()) {
            // Messages without a partner id are left out, so every conversation is keyed by a real
            // partner.
            if (message.getPartnerId() == null) continue;
            List<ChatMessage> list = byPartner.get(message.getPartnerId());
            if (list == null) {
                list = new ArrayList<>();
                byPartner.put(message.getPartnerId(), list);
            }
            list.add(message);
        }
        conversations.clear();
        for (List<ChatMessage> list : byPartner.values()) {
            // Newest message first inside a conversation.
            list.sort((m1, m2) -> m2.getCreated().compareTo(m1.getCreated()));
            conversations.add(list);
        }
        // Conversations compare by their newest messages, so the one with the latest activity
        // comes first.
        conversations.sort((c1, c2) -> c2.get(0).getCreated().compareTo(c1.get(0).getCreated()));
        adapter.notifyDataSetChanged();
    }

    /**
     * A partner id missing from the contacts map shows the configured unknown contact name
     * instead.
     */
    static String getPartnerName(String partnerId) {
        SingleContact contact = ChatUtil.getContacts().get(partnerId);
        return contact != null ? contact.getUserName() : ChatUtil.getChatConfig().getUnknownContactname();
    }

    private class ConversationsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused; every text, colour and the badge visibility are set on
            // each call so no values from another conversation remain.
            if (view == null) {
                view = LayoutInflater.from(ChatsActivity.this).inflate(R.layout.chats_row, parent, false);
            }
            List<ChatMessage> conversation = conversations.get(position);
            ChatMessage last = conversation.get(0);
            // Counts every message of the conversation still flagged unread, from either side; at
            // 0 the badge is hidden.
            int unread = 0;
            for (ChatMessage message : conversation) {
                if (message.isUnread()) unread++;
            }
            TextView name = view.findViewById(R.id.chat_name);
            TextView text = view.findViewById(R.id.chat_message);
            TextView date = view.findViewById(R.id.chat_date);
            TextView badge = view.findViewById(R.id.chat_badge);
            name.setText(getPartnerName(last.getPartnerId()));
            name.setTextColor(chatConfig.getFontColorOther());
            text.setText(last.getMessage());
            text.setTextColor(chatConfig.getFontColorOther());
            date.setText(last.getDateFormatted());
            date.setTextColor(chatConfig.getDateColorOther());
            badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            badge.setText(String.valueOf(unread));
            badge.setTextColor(chatConfig.getFontColorBadge());
            badge.setBackgroundColor(chatConfig.getBackColorBadge());
            return view;
        }
    }
}
