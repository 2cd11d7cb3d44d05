/*
 * Robolectric tests that start the app from SplashScreenActivity up to DashboardActivity against a
 * local stub server, held in the server field this class inherits. They check what the dashboard
 * shows, which server paths were requested, where a tile and a drawer entry lead, which analytics
 * hits are sent and that static fragment references are dropped. Every test goes through startApp
 * with a new Host. The server's request log is shared across the starts within a test, so it is
 * cleared before each phase whose request counts are asserted.
 */
package de.rennemex.mlfbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import de.rennemex.mlfbase.features.dashboard.DashboardActivity;
import de.rennemex.mlfbase.features.dashboard.fragments.BannerFragment;
import de.rennemex.mlfbase.features.dashboard.fragments.DashboardFragment;
import de.rennemex.mlfbase.features.offers.OffersActivity;
import de.rennemex.mlfbase.features.shopping_list.ShoppingListActivity;
import de.rennemex.mlfbase.features.slideInMenu.adapter.NavDrawerItem;
import de.rennemex.mlfbase.features.splash_screen.SplashScreenActivity;
import de.rennemex.mlfbase.stubserver.StubServer;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.google_analytics.GA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start from the launcher to the dashboard, on data from the local server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    /**
     * Launches the splash screen as the launcher would (ACTION_MAIN) and lets the host run until
     * the foreground activity is a DashboardActivity, with a limit of 60000. It then settles with
     * 1000 and returns the activity settle gives, which callers treat as the dashboard.
     */
    static Activity startApp(Host host) throws Exception {
        host.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        host.runUntil(a -> a instanceof DashboardActivity, 60000);
        return host.settle(1000);
    }

    @Test
    public void onlineStartShowsTilesBannerAndDrawerFromTheServedConfig() throws Exception {
        Host host = new Host();
        startApp(host);
        // startApp's result is not used here; the test waits, with a limit of 10000, for the
        // activity that shows the banner text and reads all further views from it.
        Activity dashboard = host.runUntil(Host.showing("Adventsangebote"), 10000);
        List<String> texts = Host.visibleTexts(dashboard.getWindow().getDecorView());
        // banner from the AppBanner articles, tiles and title from the config
        assertTrue(texts.toString(), texts.containsAll(List.of("Adventsangebote", "Angebote", "Einkaufsliste", "Kontakte", "Mein Markt")));
        // the expired banner item is left out of the flipper
        android.widget.ViewFlipper flipper = dashboard.findViewById(R.id.fragment_banner_viewflipper);
        assertEquals(2, flipper.getChildCount());
        // getCount reads the grid's adapter, not its child views, so tiles that are not laid out
        // on screen still count toward the six.
        assertEquals(6, ((GridView) dashboard.findViewById(R.id.fragment_dashboard_page_page)).getCount());
        // the action bar takes the config's NavBarBackColor
        View bar = dashboard.findViewById(Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
        // The color is read from the action bar container's private mBackground field by
        // reflection, so this relies on that framework field name and on the background being a
        // ColorDrawable.
        assertEquals(PEConfigReader.getAppModule().getColorAsInt("NavBarBackColor"), ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor());
        // the drawer lists the first-level features; the hidden ones (Rooms, Tracks) are left out
        ListView drawer = dashboard.findViewById(R.id.list_slidermenu);
        assertTrue(drawerTitles(drawer).containsAll(List.of("Angebote", "Einkaufsliste", "Impressum")));
        // The title list is passed as the failure message, so a failing run shows every drawer
        // entry.
        assertFalse(drawerTitles(drawer).toString(), drawerTitles(drawer).contains("Raeume"));
        // nothing cached yet: the config comes from the Azure cache, the data from the portal
        assertEquals(1, server.requestsTo("/azure/tables/ConfigCache").size());
        assertEquals(1, server.requestsTo("/data/Offers").size());
    }

    @Test
    public void laterStartsUseThePortalConfigAndTheCacheWhenUnchangedOrOffline() throws Exception {
        startApp(new Host());
        // The first start fills the cache; clearing the log makes the counts below refer to the
        // second start only.
        server.requests.clear();

        // with a config cached, its Settings send the app to the portal: AppStart, then the config
        startApp(new Host());
        assertEquals(1, server.requestsTo("/ConfigService.ashx").size());
        server.requests.clear();

        // unchanged "Modified": no new config, the data is still refreshed
        Activity dashboard = startApp(new Host());
        assertTrue(server.requestsTo("/ConfigService.ashx").isEmpty());
        assertEquals(1, server.requestsTo("/AppStart.ashx").size());
        // The dashboard built from the cached config still shows the Einkaufsliste tile.
        assertTrue(Host.visibleTexts(dashboard.getWindow().getDecorView()).contains("Einkaufsliste"));

        // AppStart answers with a server error: the cached AppStart names the config service
        server.route("/down/", (ex, path, query, body) -> StubServer.send(ex, 503, "text/plain", "busy".getBytes()));
        System.setProperty("mlfbase.appStartUrl", server.base() + "/down/AppStart.ashx");
        server.requests.clear();
        try {
            startApp(new Host());
        } finally {
            System.setProperty("mlfbase.appStartUrl", server.base() + "/AppStart.ashx");
        }
        assertEquals(1, server.requestsTo("/ConfigService.ashx").size());

        // network off: neither config nor data is asked of the server, the cache fills the dashboard
        server.requests.clear();
        ConnectivityManager cm = (ConnectivityManager) dashboard.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active NetworkInfo the shadowed ConnectivityManager reports no network; the
        // old dashboard only serves to reach the system service, which the next start is expected
        // to see.
        shadowOf(cm).setActiveNetworkInfo(null);
        dashboard = startApp(new Host());
        assertTrue(server.requestsTo("/AppStart.ashx").isEmpty());
        // /data/ is given without an endpoint, so this check covers the data paths under it, such
        // as /data/Offers above.
        assertTrue(server.requestsTo("/data/").isEmpty());
        List<String> texts = Host.visibleTexts(dashboard.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Angebote", "Kontakte")));
    }

    @Test
    public void aTileAndADrawerEntryOpenTheirFeature() throws Exception {
        Host host = new Host();
        Activity dashboard = startApp(host);
        ((GridView) dashboard.findViewById(R.id.fragment_dashboard_page_page)).getChildAt(0).performClick();
        assertTrue(host.runUntil(a -> a instanceof OffersActivity, 10000) instanceof OffersActivity);

        ListView drawer = dashboard.findViewById(R.id.list_slidermenu);
        // The position is looked up by title rather than fixed. getChildAt(position) gives that
        // row only while the list starts at its first entry, and a missing title gives -1 and a
        // null view.
        int position = drawerTitles(drawer).indexOf("Einkaufsliste");
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        assertTrue(host.runUntil(a -> a instanceof ShoppingListActivity, 10000) instanceof ShoppingListActivity);
    }

    @Test
    public void analyticsSendsTheDashboardViewAndStartTimeOnlyWhenSwitchedOn() throws Exception {
        startApp(new Host());
        List<String> hits = server.requestsTo("/collect");
        // Hits are Measurement Protocol query strings: t is the hit type, pageview for the
        // dashboard view and timing for the start time, and tid must be UA-TEST-1.
        assertTrue(hits.toString(), hits.stream().anyMatch(h -> h.contains("t=pageview") && h.contains("tid=UA-TEST-1")));
        assertTrue(hits.toString(), hits.stream().anyMatch(h -> h.contains("t=timing")));

        server.requests.clear();
        // commit writes the switch synchronously, before the next start reads it; clearing the
        // static GA.trackingId keeps the first start's value from carrying over.
        App.preferences.edit().putBoolean(App.Setting_GoogleAnalyticsEnabledKey, false).commit();
        GA.trackingId = null; // as in a new process
        startApp(new Host());
        assertTrue(server.requestsTo("/collect").toString(), server.requestsTo("/collect").isEmpty());
    }

    @Test
    public void theDashboardsSharedFragmentsLetGoOfItWhenItEnds() throws Exception {
        Host host = new Host();
        startApp(host);
        // The instance is taken before the close, so assertNotSame proves that getInstance no
        // longer hands back the ended dashboard's banner.
        BannerFragment banner = BannerFragment.getInstance();
        host.close();
        assertNull(DashboardFragment.fragment);
        assertNotSame(banner, BannerFragment.getInstance());
    }

    /**
     * Titles come from the adapter, not the list's child views, so entries scrolled off screen are
     * included; an item that is not a NavDrawerItem throws ClassCastException.
     */
    static List<String> drawerTitles(ListView drawer) {
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            titles.add(((NavDrawerItem) drawer.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }
}
