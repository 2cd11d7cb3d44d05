package de.rennemex.mlfbase.utility;

import android.text.TextUtils;

public class UrlUtils {
    public static String addHttpProtocol(String url)
    {
        if(TextUtils.isEmpty(url))
            return url;
        String l = url.toLowerCase();
        // Null or empty input is returned as is; "http://" and "https://" addresses stay
        // unchanged.
        if(!l.startsWith("http://") && !l.startsWith("https://"))
            return "http://" + url;
        else
            return url;
    }
}
