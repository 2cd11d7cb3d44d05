package de.rennemex.mlfbase.utility.chat;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rennemex.mlfbase.rxandroid_retrofit.Chat.Messages.ChatMessage;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.JsonUtils;
import de.rennemex.mlfbase.utility.config.ChatConfig;
import de.rennemex.mlfbase.utility.config.ContactsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat state shared by all screens: the chat config, the chat contacts read from the contacts
 * features' cache (keyed by ArticleNumber), and the cached messages of the logged-in user.
 */
public class ChatUtil {

    private static ChatConfig chatConfig;
    private static Map<String, SingleContact> contacts = new HashMap<>();
    private static final List<ChatMessage> messages = new ArrayList<>();

    /**
     * Never null: until CacheUtil sets one, a config is read from the current app config.
     */
    public static ChatConfig getChatConfig() {
        return chatConfig != null ? chatConfig : new ChatConfig();
    }

    public static void setChatConfig(ChatConfig config) {
        chatConfig = config;
    }

    /**
     * Rebuilds the contacts map from every contacts feature the chat config lists. The name is the
     * feature's ItemTextField value.
     */
    public static void loadChatContactsFromCache() {
        Map<String, SingleContact> result = new HashMap<>();
        for (String featureName : getChatConfig().getContactsFeatures()) {
            JsonArray items = getChatContacts(featureName, false);
            if (items.size() == 0) {
                continue;
            }
            String nameField = new ContactsConfig(featureName).getItemTextField();
            for (JsonElement element : items) {
                JsonObject item = element.getAsJsonObject();
                String articleNumber = JsonUtils.getString(item, "ArticleNumber");
                if (articleNumber != null) {
                    result.put(articleNumber, new SingleContact(JsonUtils.getString(item, nameField, ""), featureName));
                }
            }
        }
        contacts = result;
    }

    public static Map<String, SingleContact> getContacts() {
        return contacts;
    }

    /**
     * The cached items of a contacts feature (empty when nothing is cached). With onlyChatEnabled
     * only the items whose ChatEnabledField is true are returned; a feature that names no such
     * field keeps all its items.
     */
    public static JsonArray getChatContacts(String contactsFeature, boolean onlyChatEnabled) {
        JsonArray items = CacheUtil.getFeatureOrNull(Feature.Contacts, contactsFeature);
        if (items == null) {
            return new JsonArray();
        }
        ContactsConfig config = new ContactsConfig(contactsFeature);
        String enabledField = config.Exists() ? config.getChatEnabledField() : null;
        if (!onlyChatEnabled || TextUtils.isEmpty(enabledField)) {
            return items;
        }
        JsonArray result = new JsonArray();
        for (JsonElement element : items) {
            if (JsonUtils.getBool(element.getAsJsonObject(), enabledField)) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Adds the messages to the cache; a message already cached under the same id is replaced.
     */
    public void addToCache(List<ChatMessage> newMessages) {
        synchronized (messages) {
            for (ChatMessage message : newMessages) {
                for (int i = messages.size() - 1; i >= 0; i--) {
                    if (messages.get(i).getID() == message.getID()) {
                        messages.remove(i);
                    }
                }
                messages.add(message);
            }
        }
    }

    /**
     * A copy of the cached messages, in the order they were added.
     */
    public List<ChatMessage> getCachedMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public void removeAllCache() {
        synchronized (messages) {
            messages.clear();
        }
    }
}
