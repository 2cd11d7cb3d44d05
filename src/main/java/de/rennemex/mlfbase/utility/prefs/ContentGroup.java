/*
 * The stored group is read through a lazily created singleton that fetches the preferences on each
 * call. It is written through an Editor that stores nothing until apply().
 */
package de.rennemex.mlfbase.utility.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import de.rennemex.mlfbase.App;

/**
 * The content group the user unlocked, in the private "ContentGroup" preferences file.
 */
public class ContentGroup {

    private static final String PREFS_NAME = "ContentGroup";
    private static final String KEY_GROUP = "Group";

    private static ContentGroup instance;

    public static synchronized ContentGroup getInstance() {
        if (instance == null) {
            instance = new ContentGroup();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "" when no group is set.
     */
    public String getGroup() {
        return prefs().getString(KEY_GROUP, "");
    }

    /**
     * False both when no group was ever set and when the stored group is the empty string.
     */
    public boolean hasGroup() {
        return !TextUtils.isEmpty(getGroup());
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
         * Passing null removes the key, and storing "" also makes hasGroup false, so either value
         * clears the group.
         */
        public Editor setGroup(String group) {
            editor.putString(KEY_GROUP, group);
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
