/*
 * Pairs a JSON item with its parsed location, title and whole-metre distance from the user, as
 * built by PlaceCreator. Places are ordered by that distance through both compareTo and the
 * Comparator method compare, which ignores the object it is called on.
 */
package de.rennemex.mlfbase.utility.branches;

import android.location.Location;
import android.support.annotation.NonNull;

import com.google.gson.JsonElement;

import java.util.Comparator;

public class Place implements Comparable<Place>, Comparator<Place> {
    public Location getLocation() {
        return location;
    }

    public boolean hasLocation() {
        return location != null;
    }

    /**
     * Gives 0 when there is no location, so a real zero coordinate cannot be told apart here; use
     * hasLocation.
     */
    public Double getLatitude() {
        return hasLocation() ? location.getLatitude() : 0;
    }

    public Double getLongitude() {
        return hasLocation() ? location.getLongitude() : 0;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Zero for places built without a location, so these sort before all others.
     */
    private int distanceInMeters;

    private Location location;

    private String title;

    private JsonElement item;

    public Place(JsonElement item, Location location, String title, int distanceInMeters) {
        this.item = item;
        this.location = location;
        this.title = title;
        this.distanceInMeters = distanceInMeters;
    }

    public int getDistanceInMeters() {
        return distanceInMeters;
    }

    public JsonElement getItem() {
        return item;
    }

    /**
     * Both orderings are ascending by distance; for example, a place 120 m away comes before one
     * 850 m away.
     */
    @Override
    public int compare(Place o1, Place o2) {
        return Double.compare(o1.distanceInMeters, o2.distanceInMeters);
    }

    @Override
    public int compareTo(@NonNull Place place) {
        return Float.compare(this.distanceInMeters, place.distanceInMeters);
    }

    @Override
    public String toString() {
        return "Place{" +
                ", title='" + title + '\'' +
                ", item=" + item +
                ", distanceInMeters=" + distanceInMeters +
                ", location=" + location +
                '}';
    }
}
