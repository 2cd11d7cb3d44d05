/*
 * Watches for Bluetooth beacons through the AltBeacon library and forwards region events to a
 * single listener. Initialize stores the context weakly, keys the given beacons by their formatted
 * id, builds one region per distinct first identifier and configures the shared BeaconManager.
 * start then binds this object to the beacon service. Once the service connects,
 * onBeaconServiceConnect installs the notifiers and begins monitoring each region. Initialize must
 * run before start, and stop clears the manager and context, so Initialize is needed again before
 * a restart.
 */
package de.rennemex.mlfbase.utility.beacons;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import de.rennemex.mlfbase.utility.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

/*
 *   implementing BeaconConsumer interface
 *
 */
public class PEBeaconScanner implements BeaconConsumer {

    /**
     * Created lazily by getInstance; the constructor is public, so other instances can still exist
     * beside this one.
     */
    private static PEBeaconScanner singleton;
    /**
     * Held weakly; the BeaconConsumer methods at the end read it through get(), so they rely on
     * the context still being reachable and on stop not having cleared it.
     */
    private WeakReference<Context> weakContext;
    private BeaconManager beaconManager;
    private BackgroundPowerSaver backgroundPowerSaver;

    /**
     * One region per distinct id1 value, filled by initRegions from beacons and monitored in
     * onBeaconServiceConnect.
     */
    private List<Region> regions;
    /**
     * Monitored beacons keyed by their formatted id, such as "abc/1/-"; start refuses to bind
     * while this is null or empty.
     */
    private HashMap<String, PeBeacon> beacons;
    private BeaconScannerListener listener;
    /**
     * When true, a range notifier is registered, and ranging starts on entering a region and stops
     * on leaving it.
     */
    private boolean doRanging;

    public PEBeaconScanner()
    {
        doRanging = false;
    }

    public static PEBeaconScanner getInstance()
    {
        if (singleton == null)
        {
            singleton = new PEBeaconScanner();
        }

        return singleton;
    }

    /**
     * Replaces the earlier state; for a duplicate formatted id the first beacon given is kept.
     * With a null list the map stays empty, so start then returns false. initRegions reads the
     * filled map, and initBeaconManager needs weakContext, so both must come after the assignments
     * above.
     */
    public void Initialize(Context context, BeaconScannerListener listener,List<PeBeacon> monitoredBeacons, boolean doRanging)
    {
        this.weakContext = new WeakReference<Context>(context);
        this.listener = listener;
        this.doRanging =  doRanging;
        this.beacons = new HashMap<>();
        if (monitoredBeacons != null)
        {
            for (PeBeacon b : monitoredBeacons)
            {
                if(!this.beacons.containsKey(b.getIdFormatted())) {
                    this.beacons.put(b.getIdFormatted(), b);
                }
            }
        }
        initRegions();
        initBeaconManager();
    }

    /**
     * Binding is asynchronous: true only means bind was requested, and monitoring begins later in
     * onBeaconServiceConnect.
     */
    public boolean start()
    {
        if(beaconManager != null && listener != null && weakContext != null && beacons != null && !beacons.isEmpty())
        {
            beaconManager.bind(this);
            return true;
        }
        Logger.LogDebug("BEACON SCANNER IS NOT INITIALIZED / NOT REGISTRED !!!");
        return false;
    }

    /**
     * Clearing the manager makes start return false until Initialize runs again; the listener,
     * beacons and regions are kept.
     */
    public void stop()
    {
        if (beaconManager != null)
        {
            beaconManager.unbind(this);
            beaconManager = null;
            weakContext = null;
        }
    }


    /**
     * Regions match on id1 alone, with id2 and id3 left null as wildcards, and use the id1 string
     * as their unique id. For example, beacons "A/1/1", "A/1/2" and "B/-/-" give two regions, A
     * and B.
     */
    private void initRegions()
    {
        regions = new ArrayList<>();

        if (this.beacons == null) {
            return;
        }

        List<String> eddyStoneRegionList = new ArrayList<>();
        for(String key : beacons.keySet())
        {
            if(!eddyStoneRegionList.contains(beacons.get(key).getId1()))
            {
                eddyStoneRegionList.add(beacons.get(key).getId1());
                regions.add(new Region(beacons.get(key).getId1(), Identifier.parse(beacons.get(key).getId1()), null, null));
            }
        }
    }

    /**
     * A consumer still bound from an earlier start is unbound first. Each call adds another parser
     * to the manager's list. The manager runs in foreground mode with a five-second pause between
     * scans.
     */
    private void initBeaconManager()
    {
        beaconManager = BeaconManager.getInstanceForApplication(weakContext.get());
        if (beaconManager != null && beaconManager.isBound(this))
        {
            beaconManager.unbind(this);
        }
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        beaconManager.setBackgroundMode(false);
        beaconManager.setForegroundBetweenScanPeriod(TimeUnit.SECONDS.toMillis(5));
        // Kept in a field so it stays referenced for as long as the scanner exists; made once, as
        // it registers itself with the application.
        if (backgroundPowerSaver == null)
            backgroundPowerSaver = new BackgroundPowerSaver(weakContext.get());
    }

    /**
     * Called by the library once the bind has connected. The notifiers are set before monitoring
     * starts, so events for the first regions have a receiver. A RemoteException from any region
     * is logged and ends the loop, and later regions are then not monitored.
     */
    @Override public void onBeaconServiceConnect()
    {
        beaconManager.setMonitorNotifier(new MonitorNotifier()
        {
            @Override
            public void didEnterRegion(final Region region)
            {
                listener.didEnterRegion(region);
                // Ranging follows presence in a region: it starts on enter and stops on exit.
                if (doRanging) {
                    try {
                        beaconManager.startRangingBeaconsInRegion(region);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void didExitRegion(Region region)
            {
                listener.didExitRegion(region);
                if (doRanging) {
                    try {
                        beaconManager.stopRangingBeaconsInRegion(region);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region)
            {
                listener.didDetermineStateForRegion(state, region);
            }
        });
        if(doRanging) {
            beaconManager.setRangeNotifier(new RangeNotifier() {
                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
                    // Empty range results are dropped, so the listener only hears of scans that
                    // found at least one beacon.
                    if (collection.size() > 0) {
                        listener.didRangeBeaconsInRegion(collection, region);
                    }
                }
            });
        }
        try
        {
            for (Region region : regions)
            {
                beaconManager.startMonitoringBeaconsInRegion(region);
            }
        } catch (RemoteException e)
        {
            Logger.LogError(e.getMessage());
        }

    }

    /**
     * These three methods pass the consumer's service calls on to the held context, which the
     * library uses when binding.
     */
    @Override public Context getApplicationContext()
    {
        return weakContext.get().getApplicationContext();
    }

    @Override public void unbindService(ServiceConnection connection)
    {
        weakContext.get().unbindService(connection);
    }

    @Override public boolean bindService(Intent intent, ServiceConnection connection, int mode)
    {
        return weakContext.get().bindService(intent, connection, mode);
    }

}
