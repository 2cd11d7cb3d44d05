package de.rennemex.mlfbase.utility;

import android.text.TextUtils;

public class UrlUtils {
    public static String addHttpProtocol(String url)
    {
        if(TextUtils.isEmpty(url))
            return url;
        String l = url.toLowerCase();
        // Null or empty input is returned as is; "https" also matches this prefix and stays
        // unchanged.
        if(!l.startsWith("http"))
            return "http://" + url;
        else
            return url;
    }
}
