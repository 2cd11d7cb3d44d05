/*
 * Reads and clears the app's cached feature data held in the greenDAO database behind App's
 * DaoSession. getFeature looks up a cached row by feature type and name, parses its stored JSON
 * and returns the "articles" array. Any failure in that lookup becomes NoDataException, and
 * getFeatureOrNull turns that into null. onAllModulesLoadedComplete sets up chat from ChatConfig
 * and loads cached chat contacts when chat is enabled. removeCache wipes the chat cache, the
 * cached images and the cache, push and beacon tables, logging each failure and then carrying on.
 */
package de.rennemex.mlfbase.utility;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.BeaconModelDao;
import de.rennemex.mlfbase.CacheModel;
import de.rennemex.mlfbase.CacheModelDao;
import de.rennemex.mlfbase.PushModelDao;
import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.chat.ChatUtil;
import de.rennemex.mlfbase.utility.config.ChatConfig;

import java.util.List;

public class CacheUtil {

    /**
     * Shortcut for getFeature with Feature.Contacts.
     */
    public static JsonArray getContacts(String featureName) throws NoDataException{
        return getFeature(Feature.Contacts, featureName);
    }

    /**
     * Takes the first row matching both type and name and expects its value to be a JSON object
     * with an "articles" array. No matching row (index error), malformed JSON, or a missing or
     * non-array "articles" are all caught and rethrown as NoDataException.
     */
    public static JsonArray getFeature(Feature featureType, String featureName) throws NoDataException {
        JsonArray json;

        List<CacheModel> modelList;

        try {
            modelList = App.getInstance()
                .getDaoSession()
                .getCacheModelDao()
                .queryBuilder()
                .where(CacheModelDao.Properties.FeatureType.eq(featureType))
                .where(CacheModelDao.Properties.FeatureName.eq(featureName))
                .list();

            json = new JsonParser()
                    .parse(modelList.get(0).getValue())
                    .getAsJsonObject()
                    .get("articles")
                    .getAsJsonArray();
        }catch (Exception e){
            throw new NoDataException();
        }

        return json;
    }

    /**
     * Gives null instead of throwing, so callers must null-check the result.
     */
    public static  JsonArray getFeatureOrNull(Feature featureType, String featureName){
        try{
            return getFeature(featureType, featureName);
        }catch (NoDataException e){
            return null;
        }

    }

    /**
     * Returns false for a null or empty list; otherwise true once a model's feature name equals
     * featureNameNeedle.
     */
    public static boolean isModelInList(String featureNameNeedle, String serviceHaystack, List<CacheModel> cacheModels) {
        boolean isInList = false;
        if(CollectionUtils.isEmpty(cacheModels)){
            isInList = false;
        }else {
            for (CacheModel cacheModel : cacheModels) {
                if(cacheModel.getFeatureName().equals(featureNameNeedle) && serviceHaystack.equals(serviceHaystack)){
                    isInList = true;
                    break;
                }
            }
        }
        return isInList;
    }

    /**
     * Loads every cache row and returns the first one whose feature name equals featureNameNeeded.
     * It returns null when nothing matches or the query fails; a failure is only printed.
     */
    public static CacheModel findCacheModel(String featureNameNeeded, String serviceHaystack) {
        CacheModel result = null;
        try {
            List<CacheModel> cacheModels = App.getInstance()
                    .getDaoSession()
                    .getCacheModelDao()
                    .queryBuilder()
                    .list();
            for (CacheModel cacheModel : cacheModels) {
                if(cacheModel.getFeatureName().equals(featureNameNeeded) && serviceHaystack.equals(serviceHaystack)){
                    result = cacheModel;
                    break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Exceptions from chat setup are printed and swallowed, so the caller continues even if chat
     * initialisation fails.
     */
    public static void onAllModulesLoadedComplete(){

        try {
            initChatContacts();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The config is handed to ChatUtil before the enabled check, so ChatUtil holds it even when
     * chat is off; contacts are loaded from cache only when enabled.
     */
    private static void initChatContacts() {
        ChatConfig chatConfig = new ChatConfig();
        ChatUtil.setChatConfig(chatConfig);
        if(chatConfig.isEnabled()){
            ChatUtil.loadChatContactsFromCache();
        }
    }

    /**
     * Synchronized so two clears cannot interleave. Each database table is cleared in its own try
     * block, so a failure on one table does not stop the others from being emptied.
     */
    public static synchronized void removeCache(){
        new ChatUtil().removeAllCache();
        new ImageCacheUtils().removeAllImages();

        try {
            List<CacheModel> list = App.getInstance().getDaoSession().getCacheModelDao().queryBuilder().list();
            if(!CollectionUtils.isEmpty(list)) {
                // Deletes in a single transaction, and only when there is at least one row.
                App.getInstance().getDaoSession().getCacheModelDao().deleteInTx(list);
            }
        }catch (Exception e){
            Logger.LogError(e.getMessage());
        }

        try {
            PushModelDao dao = App.getInstance().daoSession.getPushModelDao();
            if (dao  != null) {
                dao.loadAll().clear();
                // deleteAll removes every push row; the same pattern follows for beacon rows.
                dao.deleteAll();
            }
        }catch (Exception e){
            Logger.LogError(e.getMessage());
        }

        try {
            BeaconModelDao dao = App.getInstance().daoSession.getBeaconModelDao();
            if (dao  != null) {
                dao.loadAll().clear();
                dao.deleteAll();
            }
        }catch (Exception e){
            Logger.LogError(e.getMessage());
        }
    }

}
