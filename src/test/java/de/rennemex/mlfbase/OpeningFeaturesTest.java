/*
 * Robolectric tests that start the app through StartTest, open dashboard drawer entries by title
 * and check the screen, dialog, web view content or stub server requests that follow. Each test
 * drives its own Host, whose runUntil returns the activity that meets a predicate within the given
 * time, while the stub server inherited from AppTest records every request so the tests can count
 * them by path. ShadowAlertDialog only remembers the latest dialog, so tests reset it when they
 * must tell a new dialog from an old one. The helpers below build push intents, fake an installed
 * PDF viewer, click drawer rows and answer password dialogs.
 */
package de.rennemex.mlfbase;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.features.events.EventsActivity;
import de.rennemex.mlfbase.features.events.EventsDetailActivity;
import de.rennemex.mlfbase.features.generic.NoDataActivity;
import de.rennemex.mlfbase.features.groupedtable.web.GroupedTableWebActivity;
import de.rennemex.mlfbase.features.imprint.ImpressumActivity;
import de.rennemex.mlfbase.features.licenselist.LicenseActivity;
import de.rennemex.mlfbase.features.splash_screen.SplashScreenActivity;
import de.rennemex.mlfbase.features.submenu.SubMenuActivity;
import de.rennemex.mlfbase.features.webapp.WebAppActivity;
import de.rennemex.mlfbase.persistance.FilePersister;
import de.rennemex.mlfbase.utility.FileDownloadHelper;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.RenderUtils;
import de.rennemex.mlfbase.utility.prefs.ContentGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening features from the dashboard: access checks, sub menu, imprint, web pages, lists and details. */
@RunWith(RobolectricTestRunner.class)
public class OpeningFeaturesTest extends AppTest {
    @Test
    public void aProtectedFeatureOpensAfterConfirmationOrTheRightPassword() throws Exception {
        Host host = new Host();
        Activity dashboard = StartTest.startApp(host);

        openDrawerEntry(dashboard, "Hausordnung");
        // Opening the entry must show a confirmation dialog rather than the screen itself.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nur fuer Mitarbeiter. Oeffnen?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first imprint screen is kept so the second opening can be told apart from it by
        // identity.
        Activity first = host.runUntil(Host.showing("Bitte Ausweis tragen."), 10000);
        // the confirmation is remembered: the next time it opens at once
        ShadowAlertDialog.reset();
        openDrawerEntry(dashboard, "Hausordnung");
        // Only a newly started ImpressumActivity satisfies this predicate, not the one opened
        // before.
        host.runUntil(a -> a != first && a instanceof ImpressumActivity, 10000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        openDrawerEntry(dashboard, "Intern");
        // A wrong password must leave the screen closed and show an error message instead.
        enterPassword("falsch");
        assertEquals("Falsches Passwort", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        enterPassword("geheim");
        assertTrue(host.runUntil(Host.showing("Telefonliste der Filiale"), 10000) instanceof ImpressumActivity);
    }

    @Test
    public void aContentGroupPasswordSelectsTheGroupAndReloadsTheDataBeforeOpening() throws Exception {
        Host host = new Host();
        Activity dashboard = StartTest.startApp(host);
        // the config now gives the app two content groups, each with its password
        JsonObject config = JsonParser.parseString(FilePersister.getInstance().readString("CACHE_CONFIG")).getAsJsonObject();
        // Groups and passwords are parallel comma-separated lists, matched by position: Team with
        // team1, Gast with gast1.
        config.getAsJsonObject("App").addProperty("AccessControlContentGroups", "Team,Gast");
        config.getAsJsonObject("App").addProperty("AccessControlPwd", "team1,gast1");
        FilePersister.getInstance().persistString(config.toString(), "CACHE_CONFIG");
        PEConfigReader.getInstance(true);
        // Clearing the recorded requests limits the later request counts to what happens after the
        // config change.
        server.requests.clear();

        // offline the group and the cached data stay, and the password is asked again later
        ConnectivityManager cm = (ConnectivityManager) dashboard.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so the connection can be restored after the offline
        // step; setting null makes the device look offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        openDrawerEntry(dashboard, "Intern");
        enterPassword("gast1");
        // Offline, even the right password leaves the group empty and the cached data rows in
        // place.
        assertEquals("", ContentGroup.getInstance().getGroup());
        assertTrue(App.getInstance().getDaoSession().getCacheModelDao().count() > 0);
        shadowOf(cm).setActiveNetworkInfo(network);

        // Back online, the same password now selects Gast, reloads /data/Events exactly once and
        // registers for push with the group in the request.
        openDrawerEntry(dashboard, "Intern");
        enterPassword("gast1");
        assertTrue(host.runUntil(Host.showing("Telefonliste der Filiale"), 30000) instanceof ImpressumActivity);
        assertEquals("Gast", ContentGroup.getInstance().getGroup());
        assertEquals(1, server.requestsTo("/data/Events").size());
        assertTrue(server.requestsTo("/PushService.ashx").toString(), server.requestsTo("/PushService.ashx").get(0).contains("Gast"));
    }

    @Test
    public void theSubMenuListsItsEntriesAndOpensThem() throws Exception {
        Host host = new Host();
        openDrawerEntry(StartTest.startApp(host), "Mehr");
        Activity subMenu = host.runUntil(a -> a instanceof SubMenuActivity, 10000);
        host.settle(300);
        ListView list = subMenu.findViewById(android.R.id.list);
        assertEquals(List.of("Links", "Termine"), Host.visibleTexts(list));
        // Given the asserted order, the second child is the Termine entry, which opens the events
        // list.
        list.getChildAt(1).performClick();
        assertTrue(host.runUntil(a -> a instanceof EventsActivity, 10000) instanceof EventsActivity);
    }

    @Test
    public void theLegalNoticeShowsTheImprintAndLeadsToTheLicences() throws Exception {
        Host host = new Host();
        openDrawerEntry(StartTest.startApp(host), "Impressum");
        // The imprint text spans three lines joined by newlines, and the screen must show it
        // exactly so.
        Activity imprint = host.runUntil(Host.showing("Demo GmbH\nMusterstrasse 1\n12345 Musterstadt"), 10000);
        assertEquals("Impressum", imprint.getTitle().toString());
        imprint.findViewById(R.id.impressum_licenses).performClick();
        Activity licences = host.runUntil(a -> a instanceof LicenseActivity, 10000);
        WebView webView = licences.findViewById(R.id.webView);
        // The licence screen loads HTML through loadDataWithBaseURL rather than a URL, so the
        // check reads the data of the last such call.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Gson (Apache License 2.0)"));
    }

    @Test
    public void theWebAppShowsTheConfiguredPageAndAWebListItemItsUrl() throws Exception {
        Host host = new Host();
        Activity dashboard = StartTest.startApp(host);
        openDrawerEntry(dashboard, "Webseite");
        Activity web = host.runUntil(a -> a instanceof WebAppActivity, 10000);
        assertEquals("Webseite", web.getTitle().toString());
        // The configured page path is resolved against the stub server's base address.
        assertEquals(server.base() + "/web/index.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        openDrawerEntry(dashboard, "Links");
        Activity links = host.runUntil(a -> a instanceof GroupedTableWebActivity, 10000);
        host.settle(300);
        ((ListView) links.findViewById(R.id.list)).getChildAt(0).performClick();
        web = host.runUntil(a -> a instanceof WebAppActivity, 10000);
        assertEquals("Ueber uns", web.getTitle().toString());
        assertEquals(server.base() + "/web/about.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void aPdfLinkIsDownloadedIntoDownloadsAndHandedToAViewer() throws Exception {
        Host host = new Host();
        Activity dashboard = StartTest.startApp(host);
        openDrawerEntry(dashboard, "Links");
        Activity links = host.runUntil(a -> a instanceof GroupedTableWebActivity, 10000);
        host.settle(300);
        ListView list = links.findViewById(R.id.list);
        // without a PDF viewer the web view shows it through the Docs viewer
        list.getChildAt(2).performClick();
        Activity web = host.runUntil(a -> a instanceof WebAppActivity, 10000);
        assertEquals(FileDownloadHelper.PDF_GOOGLE_DOCS_URL + server.base() + "/web/prospekt.pdf",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

        // Once a viewer resolves and the permission is granted, the same row takes the download
        // path instead.
        installPdfViewer(dashboard);
        list.getChildAt(2).performClick();
        host.runUntil(a -> a instanceof WebAppActivity && a != web, 10000);
        Intent view = null;
        // Polls every 20 ms for up to 10 s, idling the main looper each round so work the download
        // posts can run and start the viewer; the first started intent found ends the loop.
        for (long end = System.currentTimeMillis() + 10000; view == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            view = shadowOf(dashboard.getApplication()).getNextStartedActivity();
        }
        // Exactly one request shows the file was fetched once for the viewer.
        assertEquals(1, server.requestsTo("/web/prospekt.pdf").size());
        assertEquals("application/pdf", view.getType());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "prospekt.pdf");
        // ISO_8859_1 maps each byte to one character, so the binary file can be checked for its
        // %PDF header without decoding errors.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    public void aPdfThatFailsToDownloadShowsInTheWebViewUnlessTheScreenIsGone() throws Exception {
        Host host = new Host();
        Activity dashboard = StartTest.startApp(host);
        installPdfViewer(dashboard);
        String url = server.base() + "/web/fehlt.pdf";
        // The intent is built by hand with the extras WebAppActivity reads, pointing at a PDF path
        // whose download fails.
        Intent missing = new Intent(dashboard, WebAppActivity.class).putExtra("CALLER_FEATURENAME", "WebApp")
                .putExtra("TITLE", "Prospekt").putExtra("URL", url);
        host.launch(WebAppActivity.class, missing);
        // A failed download falls back to showing the Docs viewer URL in the web view.
        host.runUntil(a -> (FileDownloadHelper.PDF_GOOGLE_DOCS_URL + url)
                .equals(shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl()), 10000);

        // the screen is gone (e.g. rotated) before the download ends
        List<Runnable> downloads = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the download can be held until the screen
        // has been destroyed.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        host.launch(WebAppActivity.class, missing);
        // The last launched controller is taken out of the host's list and driven through pause,
        // stop and destroy.
        host.activities.remove(host.activities.size() - 1).pause().stop().destroy();
        // Running the held downloads now makes them finish against a destroyed screen; the test
        // only needs this to complete without an exception.
        downloads.forEach(Runnable::run);
        host.settle(100);
        // One request per launch: the first run and the held one both reached the server.
        assertEquals(2, server.requestsTo("/web/fehlt.pdf").size());
    }

    @Test
    public void aWebPageErrorOrNoNetworkShowsADialogInsteadOfThePage() throws Exception {
        Host host = new Host();
        Activity dashboard = StartTest.startApp(host);
        openDrawerEntry(dashboard, "Webseite");
        Activity web = host.runUntil(a -> a instanceof WebAppActivity, 10000);
        // the screen's own WebViewClient does not stop the web view from reporting the error
        WebView webView = web.findViewById(R.id.webView);
        // The error is injected by calling the screen's client directly, as if loading the page
        // had failed.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", server.base() + "/web/index.html");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Keine Internetverbindung.", shadowOf(error).getMessage().toString());
        // Confirming the error closes the screen; idling runs the posted work before isFinishing
        // is checked.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) dashboard.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the page is not loaded; a dialog appears at once, and its button
        // leads to the settings.
        shadowOf(cm).setActiveNetworkInfo(null);
        openDrawerEntry(dashboard, "Webseite");
        host.runUntil(a -> a instanceof WebAppActivity && a != web, 10000);
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Keine Internetverbindung.", shadowOf(offline).getMessage().toString());
        assertEquals("Einstellungen", offline.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void eventsListWithSearchAndIndexOpensTheEventDetail() throws Exception {
        Host host = new Host();
        openDrawerEntry(StartTest.startApp(host), "Termine");
        Activity events = host.runUntil(a -> a instanceof EventsActivity, 10000);
        host.settle(300);
        ListView list = events.findViewById(R.id.list);
        // sorted by title, with a letter header where the first letter changes
        assertEquals(List.of("A", "Adventsmarkt", "06.12.2026", "K", "Kinderbacken", "20.12.2026", "W", "Weinprobe", "18.12.2026"),
                Host.visibleTexts(list));
        // a touch on "W" in the A-Z index selects the first event under W
        View sideBar = events.findViewById(R.id.sideBar);
        // y is the middle of W's slot, with the bar height split evenly among the SECTIONS
        // characters; for a 520 px bar with 26 sections each slot is 20 px, and index 22 gives (22
        // + 0.5) * 20 = 450.
        float y = (RenderUtils.SECTIONS.indexOf('W') + 0.5f) * sideBar.getHeight() / RenderUtils.SECTIONS.length();
        // A single ACTION_DOWN at x = 1 is enough for the index to jump.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        // With three events, position 2 is the third item, Weinprobe, the first under W.
        assertEquals(2, list.getSelectedItemPosition());

        ((SearchView) events.findViewById(R.id.searchbar)).setQuery("wein", false);
        host.runUntil(a -> list.getAdapter().getCount() == 1, 10000);
        host.settle(300);
        list.getChildAt(0).performClick();
        Activity detail = host.runUntil(a -> a instanceof EventsDetailActivity, 10000);
        assertTrue(Host.visibleTexts(detail.getWindow().getDecorView()).containsAll(List.of("Weinprobe", "Ab 18 Uhr im Markt.")));
    }

    @Test
    public void anEventWithoutTitleAndALinkWithoutUrlLeaveTheirListsWorking() throws Exception {
        Host host = new Host();
        Activity dashboard = StartTest.startApp(host);
        // Two events without a usable title, one empty and one JSON null, are added to the cached
        // data after start and before the list opens.
        AgendaTest.editCache("Events", events -> {
            events.add(JsonParser.parseString("{\"ArticleGuid\": \"EV-4\", \"ArticleNumber\": \"2704\", \"Titel\": \"\"}"));
            events.add(JsonParser.parseString("{\"ArticleGuid\": \"EV-5\", \"ArticleNumber\": \"2705\", \"Titel\": null}"));
        });
        // The first link gets a JSON null Url before the Links screen reads the cache.
        AgendaTest.editCache("GroupedTable_Web", links -> links.get(0).getAsJsonObject().add("Url", JsonNull.INSTANCE));
        openDrawerEntry(dashboard, "Termine");
        Activity events = host.runUntil(a -> a instanceof EventsActivity, 10000);
        host.settle(300);
        List<String> rows = Host.visibleTexts(events.findViewById(R.id.list));
        // Only containsAll is checked, so the untitled events may show in any form; the list must
        // still render the others.
        assertTrue(rows.toString(), rows.containsAll(List.of("A", "Adventsmarkt", "K", "Kinderbacken")));

        openDrawerEntry(dashboard, "Links");
        Activity links = host.runUntil(a -> a instanceof GroupedTableWebActivity, 10000);
        host.settle(300);
        ((ListView) links.findViewById(R.id.list)).getChildAt(0).performClick();
        // Clicking a link without a URL opens nothing, so the Links screen stays in front.
        assertSame(links, host.settle(300));
    }

    @Test
    public void aPushWithAnArticleNumberOpensItsDetailAndAnUnknownOneTheNoDataScreen() throws Exception {
        Host host = new Host();
        host.launch(SplashScreenActivity.class, push("2702"));
        Activity detail = host.runUntil(a -> a instanceof EventsDetailActivity, 60000);
        assertTrue(Host.visibleTexts(detail.getWindow().getDecorView()).contains("Kinderbacken"));

        host.launch(SplashScreenActivity.class, push("9999"));
        // An article number with no matching event opens the no-data screen, titled after the
        // Events feature.
        Activity noData = host.runUntil(a -> a instanceof NoDataActivity, 60000);
        host.settle(300);
        assertEquals("Termine", noData.getTitle().toString());
        // Host.showing yields a predicate, applied here directly to the screen.
        assertTrue(Host.showing(noData.getString(R.string.no_data)).test(noData));
    }

    /**
     * Builds the intent a push tap would deliver: ACTION_MAIN with SHOW_DIALOG, the feature name
     * and the article number.
     */
    private static Intent push(String articleNumber) {
        return new Intent(Intent.ACTION_MAIN).putExtra("SHOW_DIALOG", true)
                .putExtra("CALLER_FEATURENAME", "Events").putExtra("ARTICLENUMBER", articleNumber);
    }

    /** A PDF viewer is installed and the storage permission granted. */
    private static void installPdfViewer(Activity dashboard) {
        // Registering a resolver for a view intent of type application/pdf makes the package
        // manager report a viewer to the app.
        Intent pdf = new Intent(Intent.ACTION_VIEW).setType("application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "de.example.pdfviewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(dashboard.getPackageManager()).addResolveInfoForIntent(pdf, viewer);
        shadowOf(dashboard.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as on a device, the public Downloads folder lies in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /**
     * The row position comes from the drawer's titles; a title not in the drawer gives -1 and a
     * null child. The position also serves as the item id.
     */
    private static void openDrawerEntry(Activity dashboard, String title) {
        ListView drawer = dashboard.findViewById(R.id.list_slidermenu);
        int position = StartTest.drawerTitles(drawer).indexOf(title);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
    }

    private static void enterPassword(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The password goes into the first EditText found in the latest dialog's view tree.
        Host.find(dialog.getWindow().getDecorView(), EditText.class).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before the caller asserts on the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
