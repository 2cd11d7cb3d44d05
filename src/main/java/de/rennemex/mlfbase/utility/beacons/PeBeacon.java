/*
 * Value type for a beacon's three identifiers, built either from strings or from a library Beacon
 * whose null identifiers become empty strings. The formatted id is computed once in the
 * constructor and drives equals, hashCode and toString, so beacons with the same formatted id are
 * equal.
 */
package de.rennemex.mlfbase.utility.beacons;

import org.altbeacon.beacon.Beacon;

public class PeBeacon
{

    private String id1 = "";
    private String id2 = "";
    private String id3 = "";
    /**
     * Set once as "id1/id2/id3", with an empty or null part shown as "-"; empty when id1 is null.
     */
    private String idFormatted;

    public PeBeacon(String id1, String id2, String id3)
    {
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
        this.idFormatted = getFormattedBeacon();
    }


    /**
     * Missing identifiers become empty strings, so a beacon carrying only id1 formats as
     * "uuid/-/-".
     */
    public PeBeacon(Beacon beacon)
    {
        this.id1 = (beacon.getId1() != null) ? beacon.getId1().toString() : "";
        this.id2 = (beacon.getId2() != null) ? beacon.getId2().toString() : "";
        this.id3 = (beacon.getId3() != null) ? beacon.getId3().toString() : "";
        this.idFormatted = getFormattedBeacon();
    }
    
    public String getId1()
    {
        return id1;
    }

    public String getId2()
    {
        return id2;
    }

    public String getId3()
    {
        return id3;
    }

    public String getIdFormatted()
    {
        return idFormatted;
    }

    private String getFormattedBeacon()
    {
        return getId1() != null ? formatBeacon(getId1().toString(),(getId2() == null ? "" : getId2().toString()),(getId3() == null ? "" : getId3().toString())) : "";
    }

    public static String formatBeacon(Beacon b)
    {
        return b.getId1() != null ? formatBeacon(b.getId1().toString(),(b.getId2() == null ? "" : b.getId2().toString()),(b.getId3() == null ? "" : b.getId3().toString())) : "";
    }

    /**
     * Example: ("abc", "5", "") gives "abc/5/-". major and minor must not be null, since equals is
     * called on them.
     */
    public static String formatBeacon(String uuid, String major, String minor)
    {
        return String.format("%s/%s/%s", uuid, (major.equals("") ? "-" : major), (minor.equals("") ? "-" : minor));
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;

        if(!(o instanceof PeBeacon)) return false;

        return ((PeBeacon) o).idFormatted.equals(this.idFormatted);
    }

    @Override
    public int hashCode()
    {
        return idFormatted.hashCode();
    }

    @Override
    public String toString()
    {
        return this.idFormatted;
    }
}
