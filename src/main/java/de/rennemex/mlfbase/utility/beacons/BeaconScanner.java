package de.rennemex.mlfbase.utility.beacons;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import de.rennemex.mlfbase.utility.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

public class BeaconScanner implements BeaconConsumer {
    private static final boolean START_MONITORING = false;
    private BeaconScannerListener listener;

    /**
     * Indicates whether range notifications should be set up too
     */
    private boolean shouldTrackRangeNotifications = false;

    /**
     * BeaconManager is used to range beacons in the regions
     */
    private BeaconManager beaconManager;

    /**
     * Regions are used to range & monitoring beacons with android
     */
    private List<Region> regions;

    /**
     * Helps reduce the battery usage while the app is in the background
     */
    private BackgroundPowerSaver backgroundPowerSaver;

    /**
     * Featurename used for identifying the feature when setting up range notifications
     */
    private String featureName;

    /**
     * Beacons used to setup up monitor & range regions for
     */
    private List<PeBeacon> beacons;

    /**
     * The context must outlive the scanner; once it is collected, get() returns null and the
     * binding methods below fail.
     */
    private WeakReference<Context> weakContext;

    /**
     * Keeps only a weak reference to the given context
     * @param context the context used to bind the beacon service
     */
    public BeaconScanner(Context context,
                         BeaconScannerListener beaconScannerNotifier,
                         String featureName,
                         List<PeBeacon> beacons,
                         boolean shouldTrackRangeNotifications) {
        weakContext = new WeakReference<>(context);
        this.listener = beaconScannerNotifier;
        this.beacons = beacons;
        this.featureName = featureName;
        this.shouldTrackRangeNotifications = shouldTrackRangeNotifications;

        // Regions must exist before the service connects, because onBeaconServiceConnect ranges
        // them.
        initRegions();
        initBeaconManager();
    }

    public void start() {
        if(listener == null)
            Logger.LogDebug("BEACON SCANNER IS NOT REGISTRED !!!");

        // Binding starts the service, and onBeaconServiceConnect runs once it is connected. A null
        // listener is only logged here, but the callbacks call it without a check.
        beaconManager.bind(this);
    }

    /**
     * The manager is cleared, so start after stop fails; a stopped scanner cannot be restarted.
     */
    public void stop() {
        if(beaconManager != null) {
            beaconManager.unbind(this);
            beaconManager = null;
        }
    }

    private void initRegions(){
        regions = new ArrayList<>();
        if(beacons != null){
            for (PeBeacon beacon: beacons) {
                regions.add(BeaconUtil.createRegion(beacon));
            }
        }
    }

    public boolean isBound(){
        return beaconManager != null && beaconManager.isBound(this);
    }

    public void setBackgroundMode(boolean backgroundMode) {
        if(beaconManager != null)
            beaconManager.setBackgroundMode(backgroundMode);
    }

    private void initBeaconManager() {
        // The manager is shared per application, so the parser and scan periods set here apply to
        // every user of it.
        beaconManager = BeaconManager.getInstanceForApplication(weakContext.get());
        // Matches frames with type bytes 0215 at offset 2, a 16-byte first identifier, two 2-byte
        // identifiers and a power byte.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        beaconManager.setBackgroundMode(START_MONITORING);
        // In milliseconds: foreground scans 2 s with 0.5 s pauses; background scans 120 s with 1 s
        // pauses.
        beaconManager.setForegroundScanPeriod(2000);
        beaconManager.setBackgroundScanPeriod(120000);
        beaconManager.setForegroundBetweenScanPeriod(500);
        beaconManager.setBackgroundBetweenScanPeriod(1000);
        // Kept as a field so it stays alive while it switches the manager's background mode.
        backgroundPowerSaver = new BackgroundPowerSaver(weakContext.get());
    }

    /**
     * Once the BeaconService is connected, the region listeners are set and all regions are
     * monitored. If range notifications are tracked, ranging is started for all regions
     * (or for a catch-all region when there are none); the ranges are supplied
     * through didRangeBeaconsInRegion()
     */
    @Override
    public void onBeaconServiceConnect() {
        // Entering a region starts ranging it and leaving stops it, so ranging follows presence.
        beaconManager.setMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                listener.didEnterRegion(region);

                try {
                    beaconManager.startRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void didExitRegion(Region region){
                listener.didExitRegion(region);

                try {
                    beaconManager.stopRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
                listener.didDetermineStateForRegion(state, region);
            }
        });

        if(shouldTrackRangeNotifications) {
            beaconManager.setRangeNotifier(new RangeNotifier() {

                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                    // Only report an event if there is at least one beacon detected in the region
                    if (beacons != null && beacons.size() > 0) {
                        listener.didRangeBeaconsInRegion(beacons, region);
                    }
                }
            });
        }


        try {
            for (Region region : regions) {
                beaconManager.startMonitoringBeaconsInRegion(region);
            }
            if(shouldTrackRangeNotifications) {
                // With no configured beacons, one region with all identifiers null matches any
                // parsed beacon.
                if (!regions.isEmpty()) {
                    for (Region region : regions) {
                        beaconManager.startRangingBeaconsInRegion(region);
                    }
                } else {
                    beaconManager.startRangingBeaconsInRegion(new Region(featureName + " Ranging", null, null, null));
                }
            }
        } catch (RemoteException e) {
            // A RemoteException ends the loop, so later regions stay unranged.
            e.printStackTrace();
        }
    }

    /**
     * The service binding methods delegate to the wrapped context.
     */
    @Override
    public Context getApplicationContext() {
        return weakContext.get().getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        weakContext.get().unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return weakContext.get().bindService(intent, serviceConnection, flags);
    }
}
