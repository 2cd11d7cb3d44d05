package de.rennemex.mlfbase.utility;

import android.net.Uri;
import android.text.TextUtils;

import de.rennemex.mlfbase.App;

/**
 * Builds the URLs of the image, poster and article lookup services from their configured base
 * URLs.
 */
public class PEModulesUrlHelper {

    /**
     * "<service>?File=<file>&Width=<w>&Height=<h>" (with "&" when the service
     * already has a query). Null without a service.
     */
    public static String getImageUrlForPEImageService(String service, String file, int width, int height) {
        if (TextUtils.isEmpty(service))
            return null;
        return appendQuery(service, "File=" + Uri.encode(file) + "&Width=" + width + "&Height=" + height);
    }

    /**
     * The poster service is a template with "%@" placeholders, filled as the barcode poster scan
     * does. Null without a service.
     */
    public static String getImageUrlForPEPosterService(String service, String articleGuid, String vorlage) {
        if (TextUtils.isEmpty(service))
            return null;
        return service.replace("ArticleGuid=%@", "ArticleGuid=" + articleGuid)
                .replace("PatternName=%@", "PatternName=" + vorlage)
                .replace("WindowHeight=%@", "WindowHeight=" + App.getInstance().DisplayWidth * 2)
                .replace("WindowWidth=%@", "WindowWidth=" + App.getInstance().DisplayWidth * 2)
                .replace("Token=%@", "Token=" + "YOUR_POSTER_SERVICE_TOKEN");
    }

    /**
     * The short key of an image URL sent to the image API, which echoes it back as "Query": the
     * part after "?", or the whole URL when it has none.
     */
    public static String getQueryFromPEImageServiceUrl(String url) {
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(index + 1);
    }

    /**
     * Article lookup by EAN: "<peApiUrl>?Ean=<ean>".
     */
    public static String GetArticle(String peApiUrl, String ean) {
        return appendQuery(peApiUrl, "Ean=" + Uri.encode(ean));
    }

    static String appendQuery(String url, String query) {
        return url + (url.contains("?") ? "&" : "?") + query;
    }
}
