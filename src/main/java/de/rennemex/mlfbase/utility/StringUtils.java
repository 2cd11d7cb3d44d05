/*
 * Turns null into the empty string and returns any other value unchanged.
 */
package de.rennemex.mlfbase.utility;

public class StringUtils {

    public static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
