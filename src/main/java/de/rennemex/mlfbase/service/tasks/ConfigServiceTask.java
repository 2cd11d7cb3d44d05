/*
 * Downloads the config from the config service base URL given to the constructor and stores the
 * raw response body under CACHE_CONFIG.
 */
package de.rennemex.mlfbase.service.tasks;

import de.rennemex.mlfbase.App;
import de.rennemex.mlfbase.persistance.FilePersister;
import de.rennemex.mlfbase.service.tasks.helper.RequestHelper;

import java.io.IOException;

public class ConfigServiceTask 
{
	private final String ConfigServiceUrl; 	
	
	public ConfigServiceTask( String configServiceUrl )
	{
		ConfigServiceUrl = configServiceUrl;
	}
	
	public boolean execute(){
		// Only the query literal gets its placeholders replaced; the base URL is prepended
		// unchanged.
		String url = ConfigServiceUrl + "?AppName=APPNAME&AppVersion=APPVERSION&Os=Android"
				.replace("APPNAME", App.getInstance().APIKey)
        		.replace("APPVERSION", App.getInstance().Version);
		okhttp3.Response response = RequestHelper.getInstance().getResponseFromUrl(url);
        if (response == null) {
            return false;
		}
		
		try {
			// A response of any HTTP status is stored; if reading the body throws IOException, the
			// cache is not written but true is still returned.
			FilePersister.getInstance().persistString((response != null ? response.body().string() : null), "CACHE_CONFIG");
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return true;
	}
}
