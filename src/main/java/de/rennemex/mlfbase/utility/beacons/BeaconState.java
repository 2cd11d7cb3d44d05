/*
 * Records a beacon seen at a given proximity, with its creation time and an expiry time derived
 * from a discover period in minutes. Equality and hashing rest only on the formatted
 * "id/proximity" string fixed at construction. As a result, two states for the same beacon and
 * proximity match regardless of their timestamps. Until setExpired is called, expired is 0 and
 * isExpired reports true.
 */
package de.rennemex.mlfbase.utility.beacons;

import java.text.SimpleDateFormat;

public class BeaconState {
    public long last; // Timestamp of creation
    public String formatted;
    private ProximityState proximityState;
    private PeBeacon beacon;
    private int discoverPeriod;
    private long expired;
    private static final SimpleDateFormat FORMAT =  new SimpleDateFormat("HH:mm:ss");

    public int getDiscoverPeriod() {
        return discoverPeriod;
    }

    public ProximityState getProximityState() {
        return proximityState;
    }

    public PeBeacon getBeacon() {
        return beacon;
    }

    public String getId1() {
        return beacon.getId1();
    }
    public String getId2() {
        return beacon.getId2();
    }
    public String getId3() {
        return beacon.getId3();
    }

    /**
     * The period is in minutes. For example, 5 sets the expiry to now plus 300000 ms.
     */
    public void setExpired(int discoverPeriod) {
        this.discoverPeriod = discoverPeriod;
        reSetExpired();
    }

    /**
     * Restarts the countdown from the current time, using the stored period.
     */
    public void reSetExpired(){
        this.expired = System.currentTimeMillis() + discoverPeriod * 60000;
    }

    public BeaconState(PeBeacon beacon, ProximityState proximityState) {
        this.proximityState = proximityState;
        this.beacon = beacon;
        last = System.currentTimeMillis();
        formatted = getFormatted(this.beacon, this.proximityState);
    }

    public String getBeaconFormatted() {
        return beacon.getIdFormatted();
    }

    public boolean isExpired() {
        return expired < System.currentTimeMillis();
    }

    /**
     * Builds the same text as the stored formatted field, since beacon and proximity do not change
     * after construction.
     */
    public String getFormatted() {
        return String.format("%s/%s", beacon.getIdFormatted(), proximityState.toString());
    }

    public static String getFormatted(PeBeacon beacon, ProximityState proximityState) {
        return String.format("%s/%s", beacon.getIdFormatted(), proximityState);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BeaconState that = (BeaconState) o;

        return formatted.equals(that.formatted);

    }

    @Override
    public int hashCode() {
        return formatted.hashCode();
    }

    @Override
    public String toString() {
        // The expiry is printed as a time of day in the default time zone, for example
        // "Expired:14:05:00".
        return formatted + " Expired:" + FORMAT.format(expired);
    }
}
