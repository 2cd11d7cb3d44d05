/*
 * Exercises the settings screens through the running app. Tests open Settings from the dashboard
 * drawer, reach the advanced settings by clicking their menu item five times and entering the PIN,
 * and then tap or edit preference rows found by title. Effects are checked in App.preferences, the
 * cache table, dialogs, toasts and the local server's request log. Several tests clear that log
 * first, so that only later requests are counted. Some tests start the app again with a new Host
 * to see what a setting changes on the next start.
 */
package de.rennemex.mlfbase;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.rennemex.mlfbase.features.dashboard.DashboardActivity;
import de.rennemex.mlfbase.features.settings.PinActivity;
import de.rennemex.mlfbase.features.settings.SettingsActivity;
import de.rennemex.mlfbase.service.MLFAutoPrintService;
import de.rennemex.mlfbase.service.ScanBeaconsService;
import de.rennemex.mlfbase.stubserver.AutoPrintBackend;
import de.rennemex.mlfbase.utility.prefs.ContentGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Settings, advanced settings behind the PIN, kiosk and test-device modes, AutoPrint. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {
    @Test
    public void beaconsAndAnalyticsSwitchesAreStoredAndTheDashboardFollows() throws Exception {
        Host host = new Host();
        Activity settings = openSettings(host, StartTest.startApp(host));
        tap(settings, "Beacons");
        assertTrue(App.preferences.getBoolean(App.Setting_BeaconsEnabledKey, false));
        // Turning beacons on is stored as true, and a dialog explains the change.
        assertEquals(settings.getString(R.string.settings_beacon_changed), shadowOf(latestDialog()).getMessage().toString());

        tap(settings, "Statistik senden");
        assertFalse(App.preferences.getBoolean(App.Setting_GoogleAnalyticsEnabledKey, true));
        // the switch-off is the last hit sent
        host.runUntil(a -> server.requestsTo("/collect").stream().anyMatch(h -> h.contains("t=event") && h.contains("el=Off")), 10000);

        // back on the dashboard (Bluetooth and location on): no page view; the beacon scan is started
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth LE, GPS, an enabled adapter and coarse location are set up so the dashboard
        // can start its beacon scan when shown again.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        server.requests.clear();
        assertTrue(host.back() instanceof DashboardActivity);
        // On returning, the first service started is the beacon scan.
        assertEquals(ScanBeaconsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Thread.sleep(500);
        // The log was cleared before going back. After 500 ms it must still hold no /collect
        // request, so no page view is sent while analytics is off.
        assertTrue(server.requestsTo("/collect").toString(), server.requestsTo("/collect").isEmpty());
    }

    @Test
    public void theAdvancedSettingsNeedThePinAndKioskModeSwitchesTheAppAfterARestart() throws Exception {
        Host host = new Host();
        Activity pin = tapAdvancedFiveTimes(host, openSettings(host, StartTest.startApp(host)));
        // A wrong PIN shows a toast and leaves the PIN screen open. The right PIN leads on to the
        // advanced settings.
        enterPin(host, pin, "0000");
        assertEquals(pin.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(pin.isFinishing());
        Activity advanced = enterPin(host, pin, "1234");
        assertTrue(rowTexts(advanced).containsAll(List.of("Kiosk-Modus", "Testgeraet", "Filial-ID", "Trend-Koje", "Lokalen Cache leeren")));

        tap(advanced, "Kiosk-Modus");
        assertTrue(App.preferences.getBoolean(App.KioskEnabledKey, false));
        assertEquals("Bitte die App neu starten.", shadowOf(latestDialog()).getMessage().toString());

        // after a restart: the Kiosk section's menu and the Kiosk-prefixed dashboard; Settings asks for the PIN
        host = new Host();
        Activity dashboard = StartTest.startApp(host);
        List<String> texts = Host.visibleTexts(dashboard.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Messe-Kiosk", "Messeplan")));
        assertFalse(texts.contains("Angebote"));
        // the banner is cached for the kiosk dashboard
        assertTrue(App.getInstance().getDaoSession().getCacheModelDao().loadAll().stream().anyMatch(r -> "KioskDashboard".equals(r.getFeatureName())));
        // In kiosk mode the Settings entry in the drawer leads to the PIN screen first.
        advanced = enterPin(host, openFromDrawer(host, dashboard, "Einstellungen", PinActivity.class), "1234");
        tap(advanced, "Kiosk-Modus");
        assertFalse(App.preferences.getBoolean(App.KioskEnabledKey, true));

        host = new Host();
        dashboard = StartTest.startApp(host);
        texts = Host.visibleTexts(dashboard.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Mein Markt", "Angebote")));
        assertFalse(texts.contains("Messe-Kiosk"));
        // out of kiosk mode Settings opens without the PIN again
        openSettings(host, dashboard);
    }

    @Test
    public void testDeviceModeRefreshesAfterOneMinuteAndTagsThePushRegistration() throws Exception {
        Host host = new Host();
        tap(openAdvancedSettings(host), "Testgeraet");
        assertTrue(App.preferences.getBoolean(App.TestDeviceEnabledKey, false));

        // two minutes later, within the hour the offers would be kept
        for (CacheModel row : App.getInstance().getDaoSession().getCacheModelDao().loadAll()) {
            // All cache rows are backdated by 2 × 60 × 1000 = 120000 ms. That is past the
            // one-minute refresh of a test device, but within the hour after which offers would
            // otherwise be reloaded.
            row.setUpdateDate(System.currentTimeMillis() - 2 * 60 * 1000);
            App.getInstance().getDaoSession().getCacheModelDao().update(row);
        }
        server.requests.clear();
        StartTest.startApp(new Host());
        // Exactly one offers request on the next start shows that the refresh took place.
        assertEquals(1, server.requestsTo("/data/Offers").size());
        // The push registration's tags include Testgeraet.
        assertTrue(server.requestsTo("/PushService.ashx").toString(), server.requestsTo("/PushService.ashx").get(0).contains("Tags=Android,Testgeraet,"));
    }

    @Test
    public void branchPrinterAndBoothIdsAreStoredAndShown() throws Exception {
        Activity advanced = openAdvancedSettings(new Host());
        // Each edit taps the row, types into its dialog and confirms. The values must end up under
        // their preference keys and show in the rows.
        edit(advanced, "Filial-ID", "4711");
        edit(advanced, "Drucker-ID", "Kasse1");
        edit(advanced, "Trend-Koje", "K12");
        assertEquals("4711", App.preferences.getString(App.PePrintEngineMarket, ""));
        assertEquals("Kasse1", App.preferences.getString(App.PePrintEngineIdKey, ""));
        assertEquals("K12", App.preferences.getString(App.TrendKojeID, ""));
        assertTrue(rowTexts(advanced).toString(), rowTexts(advanced).containsAll(List.of("4711", "Kasse1", "K12")));
    }

    @Test
    public void clearingTheLocalCacheReloadsTheDataAndTheServerCachesAreRefreshed() throws Exception {
        Host host = new Host();
        Activity advanced = openAdvancedSettings(host);
        clickText(advanced, "Lokalen Cache leeren");
        // Clearing leaves no cache rows and shows a confirmation dialog.
        assertEquals(0, App.getInstance().getDaoSession().getCacheModelDao().count());
        assertEquals("Cache geleert.", shadowOf(latestDialog()).getMessage().toString());

        clickText(advanced, "Server-Cache erneuern");
        // Waits until three requests under /azure/api/refresh are logged. Each of the three named
        // refresh calls must send "App" in its request.
        host.runUntil(a -> server.requestsTo("/azure/api/refresh").size() == 3, 10000);
        for (String api : List.of("refreshconfigcache", "refresharticlecache", "refreshimagecache")) {
            assertTrue(server.requestsTo("/azure/api/" + api).get(0).contains("\"App\""));
        }

        // the next start loads the offers again, though their hour is not over
        server.requests.clear();
        StartTest.startApp(new Host());
        // The cache was emptied, so the next start fetches the offers even within their hour, and
        // stores data again.
        assertEquals(1, server.requestsTo("/data/Offers").size());
        assertTrue(App.getInstance().getDaoSession().getCacheModelDao().count() > 0);
    }

    @Test
    public void logoutResetsTheContentGroupAndReloads() throws Exception {
        Host host = new Host();
        Activity dashboard = StartTest.startApp(host);
        // Sets a content group before logging out, so the reset to "" can be seen.
        ContentGroup.getInstance().edit().setGroup("Partner").apply();
        Activity settings = openSettings(host, dashboard);
        server.requests.clear();
        settings.findViewById(R.id.logout_button).performClick();
        // chat is on: the user confirms first
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to 30 s until the logout button is disabled, then expects one offers reload and
        // one push registration.
        host.runUntil(a -> !a.findViewById(R.id.logout_button).isEnabled(), 30000);
        assertEquals("", ContentGroup.getInstance().getGroup());
        assertEquals(1, server.requestsTo("/data/Offers").size());
        assertEquals(1, server.requestsTo("/PushService.ashx").size());
    }

    @Test
    public void autoPrintPrintsOnTheStoredPrinterAndNamesAnUnknownBranch() throws Exception {
        StartTest.startApp(new Host());
        // Clears the stub backend's record, so only the prints of this test are counted.
        AutoPrintBackend.printed.clear();
        App.preferences.edit().putString(App.PePrintEngineMarket, "4711").putString(App.PePrintEngineIdKey, "Theke").commit();
        String url = server.base() + "/AutoPrint/AutoPrint.asmx";
        new MLFAutoPrintService().print(url, App.preferences.getString(App.PePrintEngineMarket, ""),
                App.preferences.getString(App.PePrintEngineIdKey, ""), "Etikett", "Art==>Milch//Preis==>0,99//");
        // The payload pairs Key==>Value, separated by //, are recorded by the backend as
        // "Key=Value;" after the branch, printer and label.
        assertEquals(List.of("4711/Theke/Etikett: Art=Milch; Preis=0,99;"), AutoPrintBackend.printed);

        try {
            new MLFAutoPrintService().print(url, "9999", "Theke", "Etikett", "Art==>Milch//");
            fail("printed for an unknown branch");
        } catch (Exception e) {
            assertEquals("Unbekannte Filiale", e.getMessage());
        }
        // Branch 9999 is unknown: the call throws with the backend's message and adds no second
        // print.
        assertEquals(1, AutoPrintBackend.printed.size());
    }

    private static Activity openSettings(Host host, Activity dashboard) throws Exception {
        return openFromDrawer(host, dashboard, "Einstellungen", SettingsActivity.class);
    }

    private static Activity openFromDrawer(Host host, Activity dashboard, String title, Class<?> screen) throws Exception {
        ListView drawer = dashboard.findViewById(R.id.list_slidermenu);
        int position = StartTest.drawerTitles(drawer).indexOf(title);
        // Unlike RecipesTablesTest.open, this takes the laid-out child at that index, so the title
        // must be in a row already laid out.
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        return host.runUntil(screen::isInstance, 10000);
    }

    private static Activity tapAdvancedFiveTimes(Host host, Activity settings) throws Exception {
        for (int i = 0; i < 5; i++) {
            // Advanced settings open only after this menu item is clicked five times. The loop
            // clicks it five times and then waits for the PIN screen.
            shadowOf(settings).clickMenuItem(R.id.action_advancedsettings);
        }
        return host.runUntil(a -> a instanceof PinActivity, 10000);
    }

    private static Activity openAdvancedSettings(Host host) throws Exception {
        return enterPin(host, tapAdvancedFiveTimes(host, openSettings(host, StartTest.startApp(host))), "1234");
    }

    /** Types the PIN and confirms; returns the screen shown then. */
    private static Activity enterPin(Host host, Activity pin, String code) throws Exception {
        ((EditText) pin.findViewById(R.id.pin_input)).setText(code);
        pin.findViewById(R.id.pin_button).performClick();
        // Settles 300 ms and returns the current screen. That is still the PIN screen after a
        // wrong code, or the advanced settings after the right one.
        return host.settle(300);
    }

    private static ListView list(Activity settings) {
        // Idles first so the preference fragment in the content frame has its view and list in
        // place.
        shadowOf(Looper.getMainLooper()).idle();
        return settings.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
    }

    /** Taps the settings row with this title. */
    private static void tap(Activity settings, String title) {
        ListView list = list(settings);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only Preference items are matched, by their title text.
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                list.performItemClick(list.getChildAt(i), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test if no row has that title.
        throw new AssertionError("no setting " + title);
    }

    /** Every row of the settings list, as it shows when scrolled to. */
    private static List<View> rows(Activity settings) {
        ListView list = list(settings);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds every row from the adapter, including rows that have not been laid out.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static List<String> rowTexts(Activity settings) {
        List<String> texts = new ArrayList<>();
        rows(settings).forEach(row -> texts.addAll(Host.visibleTexts(row)));
        return texts;
    }

    /** Taps a text setting, types the value into its dialog and confirms. */
    private static void edit(Activity settings, String title, String value) {
        tap(settings, title);
        // The setting's dialog is the latest alert, and the first EditText in it takes the value.
        AlertDialog dialog = latestDialog();
        Host.find(dialog.getWindow().getDecorView(), EditText.class).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** Clicks the view with this text in the settings list. */
    private static void clickText(Activity settings, String text) {
        for (View row : rows(settings)) {
            View view = findText(row, text);
            if (view != null) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static View findText(View view, String text) {
        // A depth-first search. It returns the first TextView whose text equals the string
        // exactly, or null when none matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static AlertDialog latestDialog() {
        // Idles first so that a dialog posted by the last action is already created.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
