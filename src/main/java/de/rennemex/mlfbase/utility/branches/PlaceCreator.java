/*
 * Turns a JSON array of objects into Place entries. Latitude, longitude and title are read from
 * the configured field names, and each place's distance is measured from the current location. An
 * element that cannot be read still yields a Place, with no location or title and distance 0, so
 * each object element gives exactly one entry.
 */
package de.rennemex.mlfbase.utility.branches;

import android.location.Location;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rennemex.mlfbase.utility.CollectionUtils;
import de.rennemex.mlfbase.utility.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaceCreator {
    private String longField;
    private String latField;
    private String titleField;
    private Location currentLocation;

    public PlaceCreator(String latField, String longField, String titleField, Location currentLocation) {

        this.longField = longField;
        this.latField = latField;
        this.titleField = titleField;
        this.currentLocation = currentLocation;
    }

    /**
     * Returns an empty list for an empty array or when any field name is empty; every element must
     * be a JSON object, as each one is cast.
     */
    @NonNull
    public List<Place> create(JsonArray elements) {
        ArrayList<Place> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(elements)) {
            return result;
        }
        if (TextUtils.isEmpty(this.longField) || TextUtils.isEmpty(this.latField) || TextUtils.isEmpty(this.titleField)) {
            return result;
        }

        for (JsonElement element : elements) {
            result.add(createSingle((JsonObject) element));
        }
        return result;
    }

    @NonNull
    private Place createSingle(JsonObject item) {

        // Fallback returned whenever no location can be built, including when the current location
        // is null, since no distance can then be measured.
        Place emptyPlace = new Place(item, null, null, 0);
        if (this.currentLocation == null) { return emptyPlace; }

        try {
            String latStr = JsonUtils.getString(item, latField);
            String longStr = JsonUtils.getString(item, longField);
            String titleStr = JsonUtils.getString(item, titleField);
            // A value with more than one point loses its last point: "48.137.154" becomes
            // "48.137154". Only one point is removed, so a value with three points still has two,
            // fails to parse, and ends in the catch below.
            if (latStr != null) {
                int lastIndexOfPoint = latStr.lastIndexOf(".");
                int firstIndexOfPoint = latStr.indexOf(".");
                if (firstIndexOfPoint != lastIndexOfPoint) {
                    StringBuilder builder = new StringBuilder(latStr);
                    builder.replace(lastIndexOfPoint, lastIndexOfPoint + 1, "");
                    latStr = builder.toString();
                }
            }

            if (longStr != null) {
                int lastIndexOfPoint = longStr.lastIndexOf(".");
                int firstIndexOfPoint = longStr.indexOf(".");
                if (firstIndexOfPoint != lastIndexOfPoint) {
                    StringBuilder builder = new StringBuilder(longStr);
                    builder.replace(lastIndexOfPoint, lastIndexOfPoint + 1, "");
                    longStr = builder.toString();
                }
            }

            // A null or empty coordinate gives the empty place, which drops the title as well.
            if (TextUtils.isEmpty(latStr) || TextUtils.isEmpty(longStr)) {
                return emptyPlace;
            }

            Location placeLocation = new Location("new");
            placeLocation.setLatitude(Double.parseDouble(latStr));
            placeLocation.setLongitude((Double.parseDouble(longStr)));
            // distanceTo returns float metres and the cast truncates them, so 1234.9 becomes 1234.
            int distanceInMeters = (int) (this.currentLocation.distanceTo(placeLocation));
            return new Place(item, placeLocation, titleStr, distanceInMeters);
        } catch (Exception e) {
            return emptyPlace;
        }
    }
}
