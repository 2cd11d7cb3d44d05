package de.rennemex.mlfbase.utility.beacons;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

import java.util.Collection;

/**
 * Receives the monitoring and ranging callbacks that BeaconScanner and PEBeaconScanner forward.
 */
public interface BeaconScannerListener {
    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);

    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
