/*
 * Getters read through a lazily created singleton that looks up the file on each call. Changes go
 * through an Editor whose calls chain and take effect only on apply(). Login status depends on the
 * stored user alone, so a stored token without a user still counts as logged out.
 */
package de.rennemex.mlfbase.utility.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import de.rennemex.mlfbase.App;

/**
 * Chat login state in the private "ChatPrefs" preferences file: the logged-in contact's
 * ArticleNumber, the push token sent with the login, and the id of the last received message.
 */
public class ChatPrefs {

    private static final String PREFS_NAME = "ChatPrefs";
    private static final String KEY_USER = "User";
    private static final String KEY_TOKEN = "Token";
    private static final String KEY_MESSAGE_ID = "MessageId";
    private static final String KEY_MODIFIED_DATE = "ModifiedDate";

    private static ChatPrefs instance;

    /**
     * The instance is created under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized ChatPrefs getInstance() {
        if (instance == null) {
            instance = new ChatPrefs();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLogged() {
        return !TextUtils.isEmpty(getUser());
    }

    /**
     * "" when nobody is logged in.
     */
    public String getUser() {
        return prefs().getString(KEY_USER, "");
    }

    public String getToken() {
        return prefs().getString(KEY_TOKEN, "");
    }

    /**
     * Returns 0 until a message id has been stored.
     */
    public int getMessageId() {
        return prefs().getInt(KEY_MESSAGE_ID, 0);
    }

    public Editor edit() {
        return new Editor(prefs().edit());
    }

    public static class Editor {
        private final SharedPreferences.Editor editor;

        private Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        /**
         * Storing an empty user string leaves isLogged false, the same as having no user.
         */
        public Editor logIn(String user) {
            editor.putString(KEY_USER, user);
            return this;
        }

        /**
         * Clears the user and the token together, but keeps the message id and the modified date,
         * so both survive a logout.
         */
        public Editor logOut() {
            editor.remove(KEY_USER).remove(KEY_TOKEN);
            return this;
        }

        public Editor setMessageId(int messageId) {
            editor.putInt(KEY_MESSAGE_ID, messageId);
            return this;
        }

        public Editor setModifiedDate(long modifiedDate) {
            editor.putLong(KEY_MODIFIED_DATE, modifiedDate);
            return this;
        }

        public Editor setToken(String token) {
            editor.putString(KEY_TOKEN, token);
            return this;
        }

        /**
         * Until this runs, the getters see none of the chained changes.
         */
        public void apply() {
            editor.apply();
        }
    }
}
