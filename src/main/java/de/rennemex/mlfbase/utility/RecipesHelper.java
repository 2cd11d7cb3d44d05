package de.rennemex.mlfbase.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a recipe quantity text into the whole number a shopping list row counts with.
 */
public class RecipesHelper {

    private static final Pattern NUMBER = Pattern.compile("(\\d+)(?:\\s*([.,/])\\s*(\\d+))?");

    /**
     * Reads the first number in the text: "200 g" gives 200, "1,5" or "1.5" gives 2, "1/2" gives 1.
     * A fraction rounds to at least 1, so the row keeps a step above zero. No number, or 0, gives
     * 0, which the shopping list leaves out of the row text.
     */
    public static int getQuantityFromString(String text) {
        if (text == null) {
            return 0;
        }
        Matcher m = NUMBER.matcher(text);
        if (!m.find()) {
            return 0;
        }
        double value = Double.parseDouble(m.group(1));
        if ("/".equals(m.group(2))) {
            double divisor = Double.parseDouble(m.group(3));
            if (divisor > 0) {
                value = value / divisor;
            }
        } else if (m.group(2) != null) {
            value = Double.parseDouble(m.group(1) + "." + m.group(3));
        }
        if (value <= 0) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1, Math.round(value)));
    }
}
