/*
 * Drives the app's beacon handling under Robolectric by calling the library's monitor and range
 * notifiers directly with hand-built regions and beacons, so no real scan runs. Before each test,
 * setup clears the recorded requests and gives the device BLE support, coarse location permission,
 * both radios on and the curve-fitted distance model. A test then starts the app, takes the
 * application's BeaconManager and feeds it enter, range and exit events through the helpers at the
 * end of the file. It checks the result through the notification posted under id 0, the latest
 * AlertDialog, the stored push rows and the found dates kept in BeaconSharedPref.
 */
package de.rennemex.mlfbase;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.PowerManager;
import android.widget.ListView;

import de.rennemex.mlfbase.features.article_detail.ArticleDetailActivity;
import de.rennemex.mlfbase.features.splash_screen.SplashScreenActivity;
import de.rennemex.mlfbase.features.treasure_hunt.TreasureHuntActivity;
import de.rennemex.mlfbase.service.ScanBeaconsService;
import de.rennemex.mlfbase.utility.BeaconSharedPref;
import de.rennemex.mlfbase.utility.beacons.PEBeaconScanner;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Beacons: proximity notifications and the treasure hunt, with the BLE radio's part handed in by the test. */
@RunWith(RobolectricTestRunner.class)
public class BeaconsTest extends AppTest {
    /**
     * Proximity UUIDs, each used as id1 of a region and of the beacons fed into it.
     */
    static final String MARKET = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";
    static final String BAKERY = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

    @Before
    public void device() {
        // Requests recorded by earlier tests are dropped, so each test sees only its own calls.
        server.requests.clear();
        Application app = RuntimeEnvironment.getApplication();
        // The device reports BLE support and holds the coarse location permission; a test that
        // needs a radio off calls radios again after this setup.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        radios(true, true);
        // the distance model the library's scan job sets on a device
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
    }

    @Test
    public void aBeaconsEntryAndNearMessagesAreNotifiedOncePerDiscoveryPeriodAndTheTapOpensTheFeature() throws Exception {
        // The beacon setting is stored before the app starts, so the start already finds it on and
        // the scan service is running.
        App.preferences.edit().putBoolean(App.Setting_BeaconsEnabledKey, true).commit();
        Host host = new Host();
        Activity dashboard = StartTest.startApp(host);
        assertTrue(ScanBeaconsService.isRunning());
        BeaconManager manager = BeaconManager.getInstanceForApplication(dashboard);
        // The app has registered exactly two regions with the library before any event is fed.
        assertEquals(2, manager.getMonitoredRegions().size());

        // screen on: the bakery's message is for the dashboard, which shows it in its push dialog
        Region bakery = region(BAKERY);
        // enter calls every monitor notifier first and then every range notifier, so the message
        // is checked after both.
        enter(manager, bakery, beacon(BAKERY, "2"));
        assertEquals("Frische Backwaren!", notificationText());
        // The pause gives the dashboard time to open its push dialog for the message.
        host.settle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Frische Backwaren!", shadowOf(dialog).getMessage().toString());
        assertEquals("Schliessen", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // it has no discovery period: after leaving, its entry message comes again
        Notification first = notification();
        exit(manager, bakery);
        Thread.sleep(5);
        range(manager, bakery, beacon(BAKERY, "2"));
        assertNotSame(first, notification());
        assertEquals("Frische Backwaren!", notificationText());

        // screen off: only the tap opens the feature
        shadowOf((PowerManager) dashboard.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        Region market = region(MARKET);
        enter(manager, market, beacon(MARKET, "1"));
        assertEquals("Willkommen im Markt!", notificationText());
        // Each beacon message is also stored as a push row whose beacon flag is set.
        assertTrue(App.getInstance().getDaoSession().getPushModelDao().loadAll().stream()
                .anyMatch(p -> p.getMessage().equals("Willkommen im Markt!") && p.getIsBeaconNotification()));
        // The same beacon ranged again after entry brings the near message in place of the entry
        // message.
        range(manager, market, beacon(MARKET, "1"));
        assertEquals("Heute im Angebot", notificationText());
        Notification near = notification();
        // A third range posts nothing: id 0 still holds the very same object.
        range(manager, market, beacon(MARKET, "1"));
        assertSame(near, notification());
        // leaving and coming back within the 30 minutes: no new message
        exit(manager, market);
        // Exit posts the goodbye message; the range right after it leaves that notification in
        // place.
        assertEquals("Bis bald!", notificationText());
        Notification bye = notification();
        range(manager, market, beacon(MARKET, "1"));
        assertSame(bye, notification());

        // getSavedIntent returns the intent that the notification's PendingIntent wraps; launching
        // the splash screen with it stands in for the user's tap, and up to 60000 ms are allowed
        // to reach the article.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        host.launch(SplashScreenActivity.class, tap);
        Activity detail = host.runUntil(a -> a instanceof ArticleDetailActivity, 60000);
        assertTrue(Host.visibleTexts(detail.getWindow().getDecorView()).contains("Aepfel"));

        // the service ends: its scanner lets go of the beacon service
        assertTrue(manager.isBound(PEBeaconScanner.getInstance()));
        host.close();
        assertFalse(manager.isBound(PEBeaconScanner.getInstance()));
    }

    @Test
    public void withBluetoothOrLocationOffTheDashboardShowsItsHintAndNoScanStarts() throws Exception {
        // Each start has one radio off: the dashboard names the radio that is off in its hint, and
        // the service is not started.
        App.preferences.edit().putBoolean(App.Setting_BeaconsEnabledKey, true).commit();
        radios(false, true);
        Activity dashboard = StartTest.startApp(new Host());
        assertTrue(Host.visibleTexts(dashboard.getWindow().getDecorView()).contains("Bluetooth ist aus."));
        assertFalse(ScanBeaconsService.isRunning());

        radios(true, false);
        dashboard = StartTest.startApp(new Host());
        assertTrue(Host.visibleTexts(dashboard.getWindow().getDecorView()).contains("Standort ist aus."));
        assertFalse(ScanBeaconsService.isRunning());
    }

    @Test
    public void theTreasureHuntShowsItsInstructionsOnceAndMarksEachBeaconFoundNearEnough() throws Exception {
        Host host = new Host();
        Activity dashboard = StartTest.startApp(host);
        Activity hunt = openHunt(host, dashboard);
        // The count covers every dialog shown so far in the test, so after reopening it stays at 1
        // only if no second instructions dialog appears.
        assertEquals(1, instructionsShown());
        AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();
        instructions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BeaconManager manager = BeaconManager.getInstanceForApplication(hunt);
        // Closing the instructions leaves the hunt screen showing its search text, with the hunt's
        // region registered.
        assertTrue(host.runUntil(Host.showing("Suche..."), 10000) == hunt);
        assertFalse(manager.getMonitoredRegions().isEmpty());

        // station 1 counts when near, station 2 only when immediate
        range(manager, region(MARKET), hunted("1", -59), hunted("2", -59));
        host.settle(100);
        assertEquals("Station 1 gefunden!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        BeaconSharedPref prefs = new BeaconSharedPref(hunt);
        // Station 1's find is stored as a date above zero under "4101"; station 2's key "4102"
        // stays 0.
        assertTrue(prefs.getArticleDate("4101") > 0);
        assertEquals(0, prefs.getArticleDate("4102"));

        // reopened: no instructions, the first find is kept
        hunt.finish();
        hunt = openHunt(host, dashboard);
        assertEquals(1, instructionsShown());
        assertTrue(prefs.getArticleDate("4101") > 0);
        // Station 2 now comes at -45, the immediate case, and station 3 at -80.
        range(manager, region(MARKET), hunted("2", -45), hunted("3", -80));
        host.settle(100);
        List<String> texts = Host.visibleTexts(hunt.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Alle Stationen gefunden!"));
        // The completed hunt shows today's date in dd.MM.yyyy form next to its completion text,
        // and the search text is gone.
        assertTrue(texts.contains(new SimpleDateFormat("dd.MM.yyyy").format(new Date())));
        assertFalse(texts.contains("Suche..."));
    }

    /**
     * Counts the shown AlertDialogs that carry the instructions text; String.valueOf turns a
     * dialog without a message into "null", which never matches.
     */
    private static long instructionsShown() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && "Finden Sie alle Stationen.".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
    }

    private static Activity openHunt(Host host, Activity dashboard) throws Exception {
        ListView drawer = dashboard.findViewById(R.id.list_slidermenu);
        // The entry is found by its title and clicked at that row position.
        int position = StartTest.drawerTitles(drawer).indexOf("Schatzsuche");
        // The current top screen is remembered, so the wait below needs a newly created hunt
        // screen and not one already open.
        Activity before = host.top();
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        Activity hunt = host.runUntil(a -> a instanceof TreasureHuntActivity && a != before, 10000);
        // Waits for the hint to look for the next station, then settles so that any dialog has
        // been shown before returning.
        host.runUntil(Host.showing("Suche die naechste Station."), 10000);
        host.settle(100);
        return hunt;
    }

    /** A treasure hunt beacon (major 1): rssi -45 is immediate, -59 near, -80 far. */
    private static Beacon hunted(String minor, int rssi) {
        // With txPower -59 the ratio rssi/txPower is 1 at -59; the curve set in setup gives
        // 0.42093 * 1 + 0.54992 = 0.97 m. At -80 the ratio is about 1.36 and the distance about 4
        // m. These beacons use major 1, while the notification beacons use major 2 under the same
        // UUID.
        return new Beacon.Builder().setId1(MARKET).setId2("1").setId3(minor).setTxPower(-59).setRssi(rssi).build();
    }

    private static void radios(boolean bluetooth, boolean location) {
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth state is set on the adapter of the system BluetoothManager.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(bluetooth);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as off only when both the GPS and the network provider are set off
        // together.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, location);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, location);
    }

    private static Region region(String uuid) {
        // The major and minor are left null, so the region matches any beacon with this UUID; the
        // UUID string is also the unique id, so each call for one UUID builds the same region.
        return new Region(uuid, Identifier.parse(uuid), null, null);
    }

    /** A beacon with major 2 as the radio reports it, about a metre away. */
    private static Beacon beacon(String uuid, String minor) {
        // Signal strength equals txPower, a ratio of 1, which the distance model in setup turns
        // into about 0.97 m.
        return new Beacon.Builder().setId1(uuid).setId2("2").setId3(minor).setTxPower(-59).setRssi(-59).build();
    }

    /** The radio sees the region, then the beacon in it. */
    private static void enter(BeaconManager manager, Region region, Beacon beacon) {
        // Every monitor notifier registered on the manager gets the event, whichever part of the
        // app added it.
        for (MonitorNotifier n : manager.getMonitoringNotifiers()) {
            n.didEnterRegion(region);
        }
        range(manager, region, beacon);
    }

    private static void exit(BeaconManager manager, Region region) {
        for (MonitorNotifier n : manager.getMonitoringNotifiers()) {
            n.didExitRegion(region);
        }
    }

    private static void range(BeaconManager manager, Region region, Beacon... beacons) {
        for (RangeNotifier n : manager.getRangingNotifiers()) {
            // The same immutable list of beacons goes to each ranging notifier.
            n.didRangeBeaconsInRegion(List.of(beacons), region);
        }
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only id 0 is read, so each newly posted beacon message is seen by replacing the one
        // before it.
        return shadowOf(nm).getNotification(0);
    }

    private static String notificationText() {
        return shadowOf(notification()).getContentText().toString();
    }
}
