/*
 * Reads go through a lazily created singleton that looks up the preferences file on every call.
 * Writes go through an Editor whose setters chain and store nothing until apply() is called.
 */
package de.rennemex.mlfbase.utility.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import de.rennemex.mlfbase.App;

/**
 * Agenda favourites in the private "AgendaFavoritesState" preferences file: whether the list
 * shows only favourites, and one flag per favourite agenda item id.
 */
public class AgendaFavoritesState {

    private static final String PREFS_NAME = "AgendaFavoritesState";
    private static final String KEY_SHOW_FAVORITES = "ShowFavorites";
    private static final String KEY_FAVORITE_PREFIX = "Favorite_";

    private static AgendaFavoritesState instance;

    public static synchronized AgendaFavoritesState getInstance() {
        if (instance == null) {
            instance = new AgendaFavoritesState();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean shouldShowFavorites() {
        return prefs().getBoolean(KEY_SHOW_FAVORITES, false);
    }

    public boolean isFavorite(String id) {
        // An id that was never set, or was cleared by setFavorite(id, false), reads as false. The
        // key is the prefix joined with the id, so a null id gives "Favorite_null".
        return prefs().getBoolean(KEY_FAVORITE_PREFIX + id, false);
    }

    public Editor edit() {
        return new Editor(prefs().edit());
    }

    public static class Editor {
        private final SharedPreferences.Editor editor;

        private Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor setShowFavorites(boolean show) {
            editor.putBoolean(KEY_SHOW_FAVORITES, show);
            return this;
        }

        public Editor setFavorite(String id, boolean favorite) {
            // Clearing removes the key instead of writing false, so the file holds entries only
            // for current favourites. isFavorite's default of false covers a removed key.
            if (favorite) {
                editor.putBoolean(KEY_FAVORITE_PREFIX + id, true);
            } else {
                editor.remove(KEY_FAVORITE_PREFIX + id);
            }
            return this;
        }

        /**
         * None of the chained changes exist before this call. The in-memory preferences change at
         * once, and the file is written in the background.
         */
        public void apply() {
            editor.apply();
        }
    }
}
