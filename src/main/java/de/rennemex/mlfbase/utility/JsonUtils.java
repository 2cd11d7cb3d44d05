/*
 * Reads values from Gson JSON trees: finds items in arrays by article GUID, article number or any
 * field, reads strings and booleans with defaults, drops items outside their validity dates, sorts
 * by a string field and keeps the first items. The getString overloads all end in getJsonElement,
 * which gives null for an empty key or a missing field, so callers get null or their default
 * instead of an exception.
 */
package de.rennemex.mlfbase.utility;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import de.rennemex.mlfbase.types.ConfigModule;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

public class JsonUtils {
  /**
   * Returns an empty JsonObject when nothing matches, unlike findItemByArticleNumber, which
   * returns null; every element must be a JSON object.
   */
  public static JsonObject findItemByArticleGuid(JsonArray Items, String GUID)
	{
		JsonObject jsonItem = new JsonObject();
		
		for (JsonElement objJsonElement : Items) 
		{
			if(objJsonElement.getAsJsonObject().has("ArticleGuid") 
			    && objJsonElement.getAsJsonObject().get("ArticleGuid").getAsString().equals(GUID)) 
			{
				jsonItem = objJsonElement.getAsJsonObject(); 
				break;
			}
		}
		
		return jsonItem;
	}

	public static int findItemIndexByArticleNumber(JsonArray Items, String number)
	{
		// index is raised before each check, so it holds the match's position when the loop
		// breaks, and found tells a match on the last element from running off the end; a match on
		// the third element leaves 2.
		int index = -1;
		boolean found = false;
		
		for (JsonElement objJsonElement : Items) 
		{
			index++;
			if(objJsonElement.getAsJsonObject().has("ArticleNumber") && 
					objJsonElement.getAsJsonObject().get("ArticleNumber").getAsString().equals(number)) 
			{
				found = true;
				break;
			}
		}
		
		return found ? index : -1;
	}

	public static int findItemIndexByField(JsonArray items, String fieldKey, String fieldValue)
	{
		int index = -1;
		boolean found = false;
		
		// A null array or an empty key or value gives -1; fields holding JSON null are skipped
		// instead of compared.
		if (items == null || TextUtils.isEmpty(fieldKey) || TextUtils.isEmpty(fieldValue))
		{
			return index;
		}
		
		for (JsonElement objJsonElement : items) 
		{
			index++;
			if(objJsonElement.getAsJsonObject().has(fieldKey) && !objJsonElement.getAsJsonObject().get(fieldKey).isJsonNull() &&
					fieldValue.equals(objJsonElement.getAsJsonObject().get(fieldKey).getAsString())) 
			{
				found = true;
				break;
			}
		}
		
		return found ? index : -1;
	}

	public static JsonObject findItemByArticleNumber(JsonArray items, String number)
	{
		int index = findItemIndexByArticleNumber(items, number);
		return index > -1 ? items.get(index).getAsJsonObject() : null;
	}

	public static String getString(JsonObject item, String field) {
        JsonElement element = getJsonElement(item, field);

        return element != null && !element.isJsonNull() ? element.getAsString() : null;
    }

    public static String getString(JsonObject item, String field, String defValue) {
        final String result = getString(item, field);
        return result == null ? defValue : result;
    }

    public static String getString(JsonElement item, String field, String defValue) {
        return getString(item.getAsJsonObject(), field, defValue);
    }

    public static String getString(JsonArray jsonarray, int pos, String field, String defValue) {
        return getString(jsonarray.get(pos), field, defValue);
    }

    public static String getString(JsonArray jsonarray, int pos, String field) {
        return getString(jsonarray.get(pos), field, null);
    }

    public static String getArticleGuid(JsonArray dataElements, int pos) {
        return dataElements.get(pos).getAsJsonObject().get("ArticleGuid").getAsString();
    }

    public static String getArticleNumber(JsonArray dataElements, int pos) {
        return dataElements.get(pos).getAsJsonObject().get("ArticleNumber").getAsString();
    }

    public static boolean getBool(JsonObject item, String field) {
        JsonElement element = getJsonElement(item, field);

        // False for a missing or JSON null field, otherwise the element's own boolean value.
        return element != null && !element.isJsonNull() && element.getAsBoolean();
    }

    private static JsonElement getJsonElement(JsonObject item, String key) {
        return !TextUtils.isEmpty(key) && item.has(key) ? item.get(key) : null;
    }

    /**
     * validFromField and validToField are keys into the module config, whose values name the date
     * fields in each item; dates use the pattern dd.MM.yyyy in the device's default time zone.
     */
    public static JsonArray cleanUpExpiredItems(JsonArray dataElements, String moduleName,
                                                String validFromField, String validToField) {
        // Removes expired items.
        ConfigModule module = PEConfigReader.getModuleByString(moduleName);

        JsonArray dataElementsClean = new JsonArray();
        for (JsonElement jItem : dataElements) {
            String validFromDate = jItem.getAsJsonObject().get(module.getString(validFromField)).getAsString();
            String validToDate = jItem.getAsJsonObject().get(module.getString(validToField)).getAsString();

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                Long validFrom = dateFormat.parse(validFromDate).getTime();
                Long validTo = dateFormat.parse(validToDate).getTime();
                Long currentTime = System.currentTimeMillis();

                // The end date is valid until the last millisecond of that day.
                if (validFrom <= currentTime && validTo + 86400000L - 1L >= currentTime) {
                    dataElementsClean.add(jItem);
                }
            } catch (Exception ex) {
                // An item whose dates fail to parse is left out of the result.
                ex.printStackTrace();
            }
        }

        return dataElementsClean;
    }

    public static String findDataInArticleItems(JsonArray articleItems, String name, boolean emptyIfNull) {
        String itemData = null;
        // An empty name skips the search, so the result is null before emptyIfNull is applied;
        // otherwise the first item whose Name matches gives its Data.
        if (!TextUtils.isEmpty(name)) {
            for (JsonElement jItem : articleItems) {
                if (jItem.getAsJsonObject().get("Name").getAsString().equals(name)) {
                    itemData = jItem.getAsJsonObject().get("Data").getAsString();
                    break;
                }
            }
        }

        return emptyIfNull ? StringUtils.emptyIfNull(itemData) : itemData;
    }

    public static JsonArray sort(JsonArray jsonArray, final String sortFieldName){
        if (jsonArray != null && !jsonArray.isJsonNull()){
            Gson gson = new Gson();
            List<JsonElement> list = gson.fromJson(jsonArray, new TypeToken<List<JsonElement>>() {}.getType());
            // Pairs where either element is not an object or lacks the field compare as 0;
            // String.compareTo orders case-sensitively and lexically, so "10" sorts before "9".
            Collections.sort( list, (o1, o2) -> {
                try {
                    String n1 = o1.getAsJsonObject().get(sortFieldName).getAsString();
                    String n2 = o2.getAsJsonObject().get(sortFieldName).getAsString();
                    return n1.compareTo(n2);
                } catch (JsonParseException | NullPointerException | UnsupportedOperationException e) {
                    return 0;
                }
            });
            // The sorted list becomes a new JsonArray returned in place of the input; a null or
            // JSON null input is returned as it came.
            jsonArray = (JsonArray) gson.toJsonTree(list, new TypeToken<List<JsonElement>>() {}.getType());
        }
        return jsonArray;
    }

    public static JsonArray slice(JsonArray jsonArray, final int remainingItems){
        JsonArray sliced = new JsonArray();
        int counter = 0;
        for (JsonElement jsonElement : jsonArray) {
            counter++;
            // Keeps at most remainingItems elements from the start: with 2, counter hits 3 on the
            // third element and stops after two adds; zero or less gives an empty array.
            if( counter > remainingItems ){
                break;
            }
            sliced.add(jsonElement.getAsJsonObject());
        }
        return sliced;
    }
}
