/*
 * Fetches JSON from a given URL and returns it re-serialized as a string, or null when there is no
 * response or the body is not a JSON object.
 */
package de.rennemex.mlfbase.service.tasks;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.service.tasks.helper.RequestHelper;
import de.rennemex.mlfbase.utility.Logger;

public class ModuleGetDataTask 
{
	public String getData(String url)
	{
		Logger.Log("Service: Executing ModuleGetDataTask.execute() with URL: "+ url);

        JsonParser parser = new JsonParser();
		JsonObject responseJson = null;

		okhttp3.Response response = RequestHelper.getInstance().getResponseFromUrl(url);
		// Failure is only logged here; execution continues to the parse step either way.
		if (response == null || response.code() == 404) {
            Logger.LogError("Task failed.");
        }

        // A null response throws inside this try, so null is returned; a 404 body is still parsed.
        try {
			responseJson = parser.parse(response.body().charStream()).getAsJsonObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

        // Gson writes compact JSON, so whitespace may differ from the server's body.
        return responseJson.toString();
	}
}
