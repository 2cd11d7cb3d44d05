/*
 * Tests the branch and contact screens, each reached from app start through its drawer entry.
 * Where a test needs a position, locatedAt first grants fine location and gives the GPS provider a
 * current fix, and only then is the screen opened. The branch tests cover the distance order of
 * the list, the map markers and their taps, the detail screen, the denied permission and the
 * single-branch feature; the contacts test covers the search filter. A change to the config is
 * made by rewriting the cached config file and reloading the reader before the screen is launched
 * again. The two empty shadow classes registered in @Config replace Robolectric's TabHost shadows,
 * so tab switching runs the framework code.
 */
package de.rennemex.mlfbase;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.features.branches.BranchesActivity;
import de.rennemex.mlfbase.features.branches.BranchesDetailActivity;
import de.rennemex.mlfbase.features.contacts.ContactsDetailActivity;
import de.rennemex.mlfbase.persistance.FilePersister;
import de.rennemex.mlfbase.utility.PEConfigReader;
import de.rennemex.mlfbase.utility.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Branches (list, map, detail), the single Branch feature and the contacts list, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BranchesContactsTest.FrameworkTabHost.class, BranchesContactsTest.FrameworkTabSpec.class})
public class BranchesContactsTest extends AppTest {
    /**
     * Robolectric's ShadowTabHost calls the tab change listener on every setCurrentTab, also for the
     * tab already current, where the framework's TabHost.setCurrentTab returns early. These two
     * shadows leave TabHost and its TabSpec to the framework's own code.
     */
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    /** Starts the app and picks the drawer entry with the title; returns the screen it opens. */
    private static Activity open(Host host, String title) throws Exception {
        // The dashboard is opened first; the drawer row is found by its visible title.
        Activity dashboard = StartTest.startApp(host);
        ListView drawer = dashboard.findViewById(R.id.list_slidermenu);
        int position = StartTest.drawerTitles(drawer).indexOf(title);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        // Returns the first screen that is not the dashboard, whatever type it is.
        return host.runUntil(a -> a != dashboard, 10000);
    }

    /** The device knows where it is, and the app may ask. */
    private static void locatedAt(double lat, double lon) {
        // The permission is granted before the fix, so a screen opened afterwards is allowed to
        // read it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        // The fix carries the current time, so it counts as a fresh reading.
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The provider is enabled and then given this location as its latest fix.
        shadowOf(lm).simulateLocation(here);
    }


    @Test
    public void branchesListNearestFirstAndTheMapHasAMarkerPerBranchThatOpensIt() throws Exception {
        locatedAt(52.57, 13.39); // next to "Filiale Nord"
        Host host = new Host();
        Activity branches = open(host, "Filialen");
        List<String> texts = Host.visibleTexts(branches.getWindow().getDecorView());
        // The first two visible texts are skipped; the next four are the rows, nearest first: Nord
        // at 1.1 km, then Mitte at 5.7 km.
        assertEquals(texts.toString(), List.of("Filiale Nord", "1.1 km", "Filiale Mitte", "5.7 km"), texts.subList(2, 6));

        ((TabHost) branches.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        host.settle(300);
        MapView map = Host.find(branches.getWindow().getDecorView(), MapView.class);
        List<Marker> markers = new ArrayList<>();
        // Only Marker overlays are collected, one per branch; any other overlay is skipped.
        map.getOverlays().forEach(o -> {
            if (o instanceof Marker) {
                markers.add((Marker) o);
            }
        });
        assertEquals(2, markers.size());
        // a tap just above the point of the "Filiale Mitte" marker, once the map has been drawn
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point p = map.getProjection().toPixels(markers.get(1).getPosition(), null);
        // The tap is placed 5 pixels above the marker's position point, inside the marker's icon,
        // and goes to that marker's own tap handler.
        markers.get(1).onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 5, 0), map);
        Activity detail = host.runUntil(a -> a instanceof BranchesDetailActivity, 10000);
        assertTrue(Host.showing("Filiale Mitte").test(detail));
    }

    @Test
    public void aListRowOpensTheBranchAndPrimaryViewIsMapStartsOnTheMap() throws Exception {
        Host host = new Host();
        locatedAt(52.52, 13.40);
        Activity branches = open(host, "Filialen");
        ListView list = Host.find(branches.getWindow().getDecorView(), ListView.class);
        // At this position the second row is Filiale Nord, whose detail shows its address with the
        // opening hours on the next line.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity detail = host.runUntil(a -> a instanceof BranchesDetailActivity, 10000);
        List<String> texts = Host.visibleTexts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Filiale Nord", "Nordweg 5\nMo-Sa 7-21 Uhr")));

        // the same config with PrimaryViewIsMap on, as the server would send it
        JsonObject config = JsonParser.parseString(FilePersister.getInstance().readString("CACHE_CONFIG")).getAsJsonObject();
        config.getAsJsonObject("Branches").addProperty("PrimaryViewIsMap", true);
        FilePersister.getInstance().persistString(config.toString(), "CACHE_CONFIG");
        PEConfigReader.getInstance(true);
        // The screen is launched again with the first screen's intent, so only the config differs.
        Activity mapFirst = host.launch(BranchesActivity.class, branches.getIntent());
        // Tab index 1, the map, is the current tab right after the launch.
        assertEquals(1, ((TabHost) mapFirst.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertTrue(Host.find(mapFirst.getWindow().getDecorView(), MapView.class) != null);
    }

    @Test
    public void withoutTheLocationPermissionTheBranchesScreenCloses() throws Exception {
        Host host = new Host();
        // No location was granted here, so opening the screen leaves the app's permission request
        // fragment waiting for an answer.
        Activity branches = open(host, "Filialen");
        // the system answers the app's request: denied
        android.app.Fragment ask = branches.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PermissionUtils.RequestFragment).findFirst().get();
        // The test answers as the system would, with request code 1 and a denial for fine
        // location; the screen finishes and shows the denial toast.
        ask.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(branches.isFinishing());
        assertEquals(branches.getString(R.string.permissions_denied_toast_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBranchFeatureOpensStraightIntoItsConfiguredBranchWithItsWebsite() throws Exception {
        Host host = new Host();
        Activity branch = open(host, "Meine Filiale");
        // This drawer entry opens the detail screen directly, with no list in between.
        assertTrue(branch instanceof BranchesDetailActivity);
        // Waits until the detail image has loaded before reading the text.
        host.runUntil(a -> ((ImageView) a.findViewById(R.id.imageView)).getDrawable() != null, 10000);
        TextView text = branch.findViewById(R.id.textView);
        assertTrue(Host.showing("Filiale Mitte").test(branch));
        assertTrue(text.getText().toString(), text.getText().toString().endsWith("www.filiale-mitte.example"));
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals("http://www.filiale-mitte.example", links[links.length - 1].getURL());
    }

    @Test
    public void contactsSearchNarrowsTheListAndARowOpensTheContact() throws Exception {
        Host host = new Host();
        Activity contacts = open(host, "Ansprechpartner");
        ListView list = contacts.findViewById(R.id.list);
        assertTrue(Host.visibleTexts(list).containsAll(List.of("Anna Berg", "Ben Kraus", "Clara Lenz")));
        ((SearchView) contacts.findViewById(R.id.searchbar)).setQuery("frisch", false);
        host.settle(300);
        List<String> texts = Host.visibleTexts(list);
        assertTrue(texts.toString(), texts.contains("Ben Kraus"));
        assertFalse(texts.toString(), texts.contains("Anna Berg"));
        // After filtering, the first row is Ben Kraus, whose detail shows his role text.
        list.getChildAt(0).performClick();
        Activity detail = host.runUntil(a -> a instanceof ContactsDetailActivity, 10000);
        assertTrue(Host.visibleTexts(detail.getWindow().getDecorView()).containsAll(List.of("Ben Kraus", "Ansprechpartner fuer Frische")));
    }
}
