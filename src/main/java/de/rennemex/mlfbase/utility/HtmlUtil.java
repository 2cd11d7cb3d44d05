/*
 * Parses an HTML string into a Spanned, choosing the call that fits the device's API level.
 */
package de.rennemex.mlfbase.utility;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlUtil {


    /**
     * On Android N and above FROM_HTML_MODE_LEGACY gives the same paragraph spacing as the older
     * one-argument call used below N, so output is consistent across versions.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

}
