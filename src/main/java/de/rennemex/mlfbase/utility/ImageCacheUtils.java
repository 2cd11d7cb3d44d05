/*
 * Builds the JSON request body that lists image queries for an app, and deletes cached images from
 * both the database and the image loader's caches. buildQuery makes one ordered query map, and
 * buildJson joins a list of such maps into one JsonObject. The remove methods delete database rows
 * first, then evict each image's URL from the disk and memory caches.
 */
package de.rennemex.mlfbase.utility;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.ImageModel;

import org.apache.commons.collections4.CollectionUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImageCacheUtils
{
  /**
   * These names become the keys of each query object that buildJson writes.
   */
  public static String PARAM_QUERY = "Query";
  public static String PARAM_HASH = "Hash";
  public static String PARAM_EXPR_DATE = "ExpirationDate";
  
  /**
   * Keys are written without quotes, which JsonParser accepts because it parses leniently.
   * Example: appName "A" with one query from buildQuery("q","h","d") gives
   * {AppName:"A",Queries:[{Query:"q",Hash:"h",ExpirationDate:"d"}]}, and an empty list gives
   * Queries:[].
   */
  public static JsonObject buildJson(final String appName, final List<LinkedHashMap<String, String>> queries)
  {
    // Parse json to object.
    JsonParser parser = new JsonParser();
    
    StringBuilder sbuilder = new StringBuilder();
    sbuilder.append("{AppName:" + "\"" + appName + "\"");
    sbuilder.append(",Queries:[");
    for (int i = 0; i < queries.size(); i++)
    {
      HashMap<String, String> query = queries.get(i);

      // Starting at -1 makes the first entry count 0, so a comma follows every entry but the last:
      // three entries get commas after counts 0 and 1 only.
      int currCount = -1;
      sbuilder.append("{");
      
      for (Map.Entry<String, String> entry : query.entrySet())
      {
        currCount++;
        sbuilder.append(entry.getKey());
        sbuilder.append(":");
        sbuilder.append("\"");
        sbuilder.append(entry.getValue());
        sbuilder.append("\"");
        
        if (currCount < query.entrySet().size() - 1)
        {
          sbuilder.append(",");
        }
      }
      
      sbuilder.append("}");
      
      if (i < queries.size() - 1)
      {
        sbuilder.append(",");
      }
    }
    
    sbuilder.append("]");
    sbuilder.append("}");

    Logger.LogDebug(sbuilder.toString());
    
    return (JsonObject) parser.parse(sbuilder.toString());
  }
  
  public static LinkedHashMap<String, String> buildQuery(final String query, final String hash, final String exprDate)
  {
    // A LinkedHashMap keeps insertion order, so buildJson writes the keys as Query, Hash,
    // ExpirationDate.
    LinkedHashMap<String, String> hmap = new LinkedHashMap<String, String>();
    hmap.put(PARAM_QUERY, query);
    hmap.put(PARAM_HASH, hash);
    hmap.put(PARAM_EXPR_DATE, exprDate);

    return hmap;
  }
  
  public void removeImage(final ImageModel imageModel)
  {
    if (imageModel != null)
    {
      // The row is deleted first, then both caches drop the entry keyed by the image's URL.
      App.getInstance().getDaoSession().getImageModelDao().delete(imageModel);

      DiskCacheUtils.removeFromCache(imageModel.getURL(), ImageLoader.getInstance().getDiskCache());
      MemoryCacheUtils.removeFromCache(imageModel.getURL(), ImageLoader.getInstance().getMemoryCache());
    }
  }
  
  public void removeImages(final List<ImageModel> images)
  {
    if (!CollectionUtils.isEmpty(images))
    {
      // One transaction deletes all rows before the loop evicts each URL from both caches.
      App.getInstance().getDaoSession().getImageModelDao().deleteInTx(images);

      for (ImageModel e : images)
      {
        DiskCacheUtils.removeFromCache(e.getURL(), ImageLoader.getInstance().getDiskCache());
        MemoryCacheUtils.removeFromCache(e.getURL(), ImageLoader.getInstance().getMemoryCache());
      }
    }
  }
  
  public void removeAllImages()
  {
    List<ImageModel> imageModels = App.getInstance().getDaoSession().getImageModelDao().queryBuilder().list();
    
    if(!CollectionUtils.isEmpty(imageModels))
    {
      App.getInstance().getDaoSession().getImageModelDao().deleteInTx(imageModels);
    }
    
    // Both caches are cleared even when the database held no image rows.
    ImageLoader.getInstance().clearMemoryCache();
    ImageLoader.getInstance().clearDiskCache();
  }
}
