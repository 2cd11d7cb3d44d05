/*
 * Converts colors written as four comma-separated floats "r,g,b,a" in the range 0..1 into Android
 * ARGB ints, or into hex strings without alpha.
 */
package de.rennemex.mlfbase.utility;

import android.graphics.Color;

public class ACKColorUtility {

    public static String fromRGBAtoHex(String rgba) {
        // Masking with 0xFFFFFF drops the alpha byte, so "1,0.5,0,0.2" gives "#FF7F00".
        return String.format("#%06X", 0xFFFFFF & processColorFromRGBAString(rgba));
    }
    public static int processColorFromRGBAString(String rgba, float alpha) {
        if (rgba == null) {
            return processColorFromRGBAString(rgba);
        }

        String[] components = rgba.split(",");
        if (components.length == 4) {
            // The given alpha replaces only the fourth part of a four-part string; null and other
            // shapes are parsed unchanged.
            components[3] = String.valueOf(alpha);
            return processColorFromRGBAString(String.format("%s,%s,%s,%s", components[0], components[1], components[2], components[3]));
        } else {
            return processColorFromRGBAString(rgba);
        }
    }

    public static int processColorFromRGBAString(String rgba) {
        int color = Color.TRANSPARENT;

        if (rgba == null) {
            return color;
        }

        String[] components = rgba.split(",");

        // Null, or any count other than four parts, gives Color.TRANSPARENT; a part that is not a
        // number makes parseFloat throw NumberFormatException.
        if (components.length != 4) {
            return color;
        }

        // Each part is scaled by 255 and truncated, so 0.5 becomes 127.
        int alpha   = (int) (Float.parseFloat(components[3]) * 255);
        int red     = (int) (Float.parseFloat(components[0]) * 255);
        int green   = (int) (Float.parseFloat(components[1]) * 255);
        int blue    = (int) (Float.parseFloat(components[2]) * 255);

        return Color.argb(alpha, red, green, blue);
    }
}
