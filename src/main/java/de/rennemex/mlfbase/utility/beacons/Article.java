/*
 * Holds one treasure-hunt article: its number, the proximity at which it counts as found, the
 * message to show then, and a beacon built from three ID strings in the constructor.
 * getFormatedBeacon returns that beacon's formatted ID, which BeaconUtil uses as the key of its
 * article map.
 */
package de.rennemex.mlfbase.utility.beacons;

public class Article {
    private String articleNumber;
    private ProximityState proximityState;
    private String foundMessage;
    private PeBeacon beacon;

    public String getFoundMessage(){
        return foundMessage;
    }

    public PeBeacon getBeacon(){
        return beacon;
    }

    public String getFormatedBeacon(){
        return beacon.getIdFormatted();
    }

    public String getArticleNumber() {
        return articleNumber;
    }

    public ProximityState getProximityState(){
        return proximityState;
    }

    public Article(String articleNumber, ProximityState proximityState, String beaconId1, String beaconId2, String beaconId3, String foundMessage) {
        this.articleNumber = articleNumber;
        this.proximityState = proximityState;
        this.foundMessage = foundMessage;
        this.beacon = new PeBeacon(beaconId1, beaconId2, beaconId3);
    }
}
