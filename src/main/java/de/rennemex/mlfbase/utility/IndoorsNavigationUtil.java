/*
 * Decides whether an item in a JSON array should show details, reading a field whose name comes
 * from the module's configuration and matching its value against a list of words read as true.
 */
package de.rennemex.mlfbase.utility;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

/**
 * Util class for the logic in context of indoors navigation.
 */
public class IndoorsNavigationUtil
{

  /**
   * Matched after lowercasing, so "YES", "Ja" and "1" all count as true.
   */
  private static final List<String> trueValues = Arrays.asList("true", "ja", "yes", "1");

  public static boolean shouldShowDetails(String moduleType, JsonArray jsonArray, int index)
  {
    boolean shouldShowDetails = false;
    if (jsonArray != null)
    {
      // index must lie inside the array; a null array gives false without being read.
      shouldShowDetails = shouldShowDetails(moduleType, jsonArray.get(index).getAsJsonObject());
    }
    return shouldShowDetails;
  }

  private static boolean shouldShowDetails(String moduleType, JsonObject jObj)
  {
    boolean showOverlay = false;
    if (jObj != null)
    {
      String showDetailsFieldName = PEConfigReader.getModuleByString(moduleType).getString("ShouldShowDetailsField");
      JsonElement showDetailsJElem = jObj.getAsJsonObject().get(showDetailsFieldName);

      if (showDetailsJElem != null && showDetailsJElem.getAsString() != null
          && trueValues.contains(showDetailsJElem.getAsString().toLowerCase()))
      {
        showOverlay = true;
      }
    }
    return showOverlay;
  }
}
