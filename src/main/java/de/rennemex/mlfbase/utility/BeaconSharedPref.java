/*
 * Records, per article id, the time a beacon article was first found, in a private preferences
 * file whose keys carry the ARTICLE_BEACON prefix. saveArticle writes a value only while no
 * positive time is stored. The query methods all go through getAllArticles, which reads every
 * prefixed entry back as a long. From that map they derive the id list, the latest find time and
 * whether every stored article has a positive time. One Editor, created in the constructor, serves
 * every write, and each write is committed synchronously.
 */
package de.rennemex.mlfbase.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.rennemex.mlfbase.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeaconSharedPref {

    /**
     * Key prefix that marks article entries; formatArticle adds it and getAllArticles strips it,
     * so callers only ever see bare ids.
     */
    public final static String ARTICLE_BEACON = "ARTICLE_BEACON_";

    private static final String SHARED_PREFS = "BeaconSharedPref";

    /**
     * Created once in the constructor from the private preferences, so every put and remove in
     * this class goes through this single editor.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences _sharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance()) ;

    public BeaconSharedPref(Context ctx) {

        // Replaces the field's initial default-preferences value, so all reads and writes use the
        // private "BeaconSharedPref" file.
        _sharedPrefs = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        editor = _sharedPrefs.edit();
    }

    /**
     * Returns -1 when the article has no entry, which saveArticle and isAllAriclesFound both treat
     * as "not found".
     */
    public long getArticleDate(String articleId){
        return _sharedPrefs.getLong(formatArticle(articleId),-1);
    }

    /**
     * Only the first positive time is kept: after saving 100, a later save of 200 leaves 100,
     * while a stored -1 or 0 can still be overwritten.
     */
    public void saveArticle(String articleId, long date){
        long ldate = getArticleDate(articleId);
        if(ldate <= 0) {
            editor.putLong(formatArticle(articleId), date);
            editor.commit();
        }
    }

    private static String formatArticle(String articleId) {
        return ARTICLE_BEACON + articleId;
    }

    /**
     * Ids come back without the prefix, so formatArticle re-adds it to build the real key; the
     * single commit after the loop applies every removal at once.
     */
    public void removeAllArticles(){
        if(!getAllAricles().isEmpty()) {
            for (String key : getAllAricles()) {
                editor.remove(formatArticle(key));
            }
            editor.commit();
        }
    }

    /**
     * Starts at 0, so with no entries, or with only non-positive times, the result is 0; for
     * stored times 100 and 250 it returns 250.
     */
    public long getLastFoundArticle(){
        long last = 0;
        if(!getAllAricles().isEmpty()) {
            for (String key : getAllAricles()) {
                long d = getArticleDate(key);
                last = Math.max(last,d);
            }
        }
        return last;
    }

    /**
     * Lists the bare ids in HashMap order, so no ordering is guaranteed.
     */
    public List<String> getAllAricles(){
        List<String> res = new ArrayList<>();
        Map<String, Long> all = getAllArticles();
        if(all != null) {
            for (Map.Entry<String, Long> entry : all.entrySet()) {
                res.add(entry.getKey().replace(ARTICLE_BEACON, ""));
            }
        }
        return res;
    }

    /**
     * An empty store counts as not complete. With entries, one value of 0 or less (for example a
     * -1 written by a caller) is enough to return false.
     */
    public boolean isAllAriclesFound(){
        Map<String, Long> all = getAllArticles();
        if(all != null && !all.isEmpty()) {
            for (Map.Entry<String, Long> entry : all.entrySet()) {
                if (entry.getValue() <= 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Values are converted through toString and Long.parseLong, so a prefixed entry that is not a
     * number throws NumberFormatException to the caller. replace removes every occurrence of the
     * prefix in the key, not only the leading one.
     */
    private Map<String, Long> getAllArticles(){
        Map<String, Long> res = new HashMap<>();
        Map<String, ?> all = _sharedPrefs.getAll();
        if(all != null){
            for(Map.Entry<String,?> entry : all.entrySet()){
                if(entry.getKey().startsWith(ARTICLE_BEACON)){
                    res.put(entry.getKey().replace(ARTICLE_BEACON, ""), Long.parseLong(entry.getValue().toString()));
                }
            }
        }
        return res;
    }

}
