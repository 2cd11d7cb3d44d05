/*
 * Wraps a text with the current content group from ContentGroup, putting one of the two in
 * parentheses; the text comes back unchanged when either is empty.
 */
package de.rennemex.mlfbase.utility;

import android.text.TextUtils;

import de.rennemex.mlfbase.utility.prefs.ContentGroup;

public class ContentGroupUtil {

    /**
     * With group "A" and text "News", true gives " News (A) " and false gives " A (News) ", each
     * with a leading and trailing space.
     */
    public static String format(String targetText, boolean insertGroupBefore){

        String contentGroup = ContentGroup.getInstance().getGroup();

        if(TextUtils.isEmpty(contentGroup) || TextUtils.isEmpty(targetText)){
            return targetText;
        }

        if(insertGroupBefore){
            return formatWithContentGroup(targetText, contentGroup);
        }else {
            return formatWithContentGroup(contentGroup, targetText);
        }
    }

    /**
     * Defaults to putting the group first and the text in parentheses.
     */
    public static String format(String targetText){
        return format(targetText, false);
    }

    /**
     * Puts the first argument outside the parentheses and the second inside, whatever the
     * parameter names say; format picks the order by swapping the arguments.
     */
    private static String formatWithContentGroup(String targetText, String contentGroup) {
        return String.format(" %s (%s) ", targetText,  contentGroup);
    }

}
