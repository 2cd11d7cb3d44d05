package de.rennemex.mlfbase.utility;

import android.text.TextUtils;

public class UrlUtils {
    public static String addHttpProtocol(String url)
    {
        if(TextUtils.isEmpty(url))
            return url;
        String lowerCaseUrl = url.toLowerCase();
        // Null or empty input is returned as is; "http://" and "https://" addresses stay
        // unchanged.
        if(!lowerCaseUrl.startsWith("http://") && !lowerCaseUrl.startsWith("https://"))
            return "http://" + url;
        else
            return url;
    }
}
