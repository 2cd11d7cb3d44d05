/*
 * Robolectric tests that each build a new Host, open a feature from the dashboard and then act as
 * the device: they send touches to the index side bar, swipes to the flyer pager and a two-finger
 * pinch to the lens. They feed camera preview frames that carry barcodes and pass a denied
 * permission result to the fragments. They then check visible texts, requests to the stub server,
 * toasts and stored rows. Host.runUntil waits for the screen under test, and returnResult or back
 * hand control to the activity below. Camera tests must register a back camera before the screen
 * opens.
 */
package de.rennemex.mlfbase;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;

import de.rennemex.mlfbase.features.barcode_poster.BarcodePosterActivity;
import de.rennemex.mlfbase.features.barcode_poster.BarcodePosterDetailActivity;
import de.rennemex.mlfbase.features.barcodereader.BarcodeCaptureActivity;
import de.rennemex.mlfbase.features.flyer.FlyerActivity;
import de.rennemex.mlfbase.features.indexedlist.details.IndexListDetailsActivity;
import de.rennemex.mlfbase.features.indexedlist.details.IndexListDetailsDetailActivity;
import de.rennemex.mlfbase.features.indexedlist.poster.IndexListPosterActivity;
import de.rennemex.mlfbase.features.indexedlist.poster.IndexListPosterDetailActivity;
import de.rennemex.mlfbase.features.lens.LensActivity;
import de.rennemex.mlfbase.features.meal_of_the_day.MealOfTheDayActivity;
import de.rennemex.mlfbase.features.meal_of_the_day.MealOfTheDayDetailActivity;
import de.rennemex.mlfbase.utility.RenderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static de.rennemex.mlfbase.RecipesTablesTest.article;
import static de.rennemex.mlfbase.RecipesTablesTest.editCache;
import static de.rennemex.mlfbase.RecipesTablesTest.open;
import static de.rennemex.mlfbase.RecipesTablesTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Indexed lists, meal of the day, barcode posters, flyer and lens, reached from the dashboard's drawer. */
@RunWith(RobolectricTestRunner.class)
public class ListsFlyerTest extends AppTest {
    @Test
    public void posterIndexJumpsToALetterAndAnItemOpensItsPoster() throws Exception {
        Host host = new Host();
        Activity list = open(host, "Plakate", IndexListPosterActivity.class);
        ListView listView = list.findViewById(R.id.activity_indexedlistposter_listview);
        View sideBar = list.findViewById(R.id.sideBar);
        // The y coordinate is the middle of D's band on the bar: (index + 0.5) times the band
        // height, which is the bar height divided by the section count. For example, if D sat at
        // index 4 of 27 sections on a 540-pixel bar, y = 4.5 * 540 / 27 = 90.
        float letterD = (RenderUtils.SECTIONS.indexOf('D') + 0.5f) * sideBar.getHeight() / RenderUtils.SECTIONS.length();
        // A single ACTION_DOWN at the bar's horizontal centre; idling the main looper afterwards
        // runs whatever the touch posted before the first visible row is read.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, sideBar.getWidth() / 2f, letterD, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // After the jump the first laid-out child is the top row, so it must be the first item
        // under D.
        assertEquals("Dattel", ((android.widget.TextView) listView.getChildAt(0).findViewById(R.id.mainText)).getText().toString());

        // The request check below ties list position 14 to the article IP-15.
        tapRow(listView, 14);
        // Waits until the poster screen is on top and its image has a drawable, which means the
        // poster was loaded; after 10 s Host throws an AssertionError.
        Activity poster = host.runUntil(a -> a instanceof IndexListPosterDetailActivity
                && ((ImageView) a.findViewById(R.id.mainImageView)).getDrawable() != null, 10000);
        // Exactly one request with this query means the poster was fetched once, with the A4
        // pattern.
        assertEquals(1, server.requestsTo("/poster?ArticleGuid=IP-15&PatternName=A4&").size());
        assertEquals(View.GONE, poster.findViewById(R.id.progressBar1).getVisibility());
    }

    @Test
    public void detailsIndexOpensTheDetail() throws Exception {
        Host host = new Host();
        Activity list = open(host, "Lexikon", IndexListDetailsActivity.class);
        tapRow(list.findViewById(R.id.activity_indexedlistposter_listview), 1);
        Activity detail = host.runUntil(a -> a instanceof IndexListDetailsDetailActivity, 10000);
        List<String> texts = Host.visibleTexts(detail.getWindow().getDecorView());
        // containsAll ignores order; the failure message lists every visible text.
        assertTrue(texts.toString(), texts.containsAll(List.of("Mango", "Duftet reif suess.", "Sponsor: Demo GmbH")));
    }

    @Test
    public void indexListsShowItemsWithoutAName() throws Exception {
        Host host = new Host();
        Activity dashboard = StartTest.startApp(host);
        // One list's first article gets an empty title and the other's loses the title; both lists
        // are opened only after these edits.
        editCache("IndexedList_Poster", c -> article(c, 1).addProperty("Titel", ""));
        editCache("IndexedList_Details", c -> article(c, 1).remove("Titel"));
        ListView posters = open(host, dashboard, "Plakate", IndexListPosterActivity.class).findViewById(R.id.activity_indexedlistposter_listview);
        // The item with the empty title still fills its own row, so Aprikose stays at position 2.
        assertEquals(List.of("", "Aprikose"), List.of(rowText(posters, 1), rowText(posters, 2)));
        ListView details = open(host, dashboard, "Lexikon", IndexListDetailsActivity.class).findViewById(R.id.activity_indexedlistposter_listview);
        assertEquals("", rowText(details, 1));
    }

    private static String rowText(ListView list, int row) {
        // The adapter builds a fresh view from a null convertView, so rows that are not laid out
        // can be read as well.
        return ((android.widget.TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.mainText)).getText().toString();
    }

    @Test
    public void mealOfTheDayListsTheMealsWithTheAdditivesAndOpensADetail() throws Exception {
        Host host = new Host();
        Activity list = open(host, "Mittagstisch", MealOfTheDayActivity.class);
        List<String> texts = Host.visibleTexts(list.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Gulasch mit Nudeln", "Gemueseauflauf", "Guten Appetit!")));
        // Row 0 is the first meal, whose detail is checked below.
        tapRow(list.findViewById(R.id.listView), 0);
        Activity detail = host.runUntil(a -> a instanceof MealOfTheDayDetailActivity, 10000);
        texts = Host.visibleTexts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Gulasch mit Nudeln", "Mit Salat. 6,90 EUR")));
    }

    @Test
    public void aScannedEanOpensItsPosterAndAScannedUrlIsStoredAndOpened() throws Exception {
        // The camera is granted before the Host exists, so the capture screen can open it.
        grantCamera();
        Host host = new Host();
        Activity history = open(host, "Plakat-Scan", BarcodePosterActivity.class);
        assertTrue(Host.showing("Tippen Sie auf Scannen.").test(history));

        // A known EAN opens its poster, and the single request names the article PE-1.
        scan(host, history, BarcodeFormat.EAN_13, "4006381333931");
        host.runUntil(a -> a instanceof BarcodePosterDetailActivity, 10000);
        assertEquals(1, server.requestsTo("/poster?ArticleGuid=PE-1&").size());
        // Back closes the poster; the history then lists the scanned article by name.
        host.back();
        host.runUntil(Host.showing("Kaffee Crema"), 10000);

        String url = server.base() + "/web/index.html";
        scan(host, history, BarcodeFormat.QR_CODE, url);
        // nextStarted takes the intent from the queue, so Host never launches the browser; its
        // data must be the scanned URL.
        assertEquals(url, RecipesTablesTest.nextStarted().getDataString());
        // The scanner's result goes back to the history, which then lists the stored URL.
        host.returnResult();
        host.runUntil(Host.showing(url), 10000);

        Activity scanner = scan(host, history, BarcodeFormat.EAN_13, "5901234123457");
        // An unknown EAN makes the scanner finish without opening a poster.
        host.runUntil(a -> scanner.isFinishing(), 10000);
        host.returnResult();
        assertEquals("Kein Artikel gefunden", ShadowToast.getTextOfLatestToast());
        // Two rows are stored, the EAN and the URL; the unknown code is not kept.
        assertEquals(2, App.getInstance().getDaoSession().getBarcodePosterModelDao().count());
    }

    @Test
    public void flyerGridOpensTheSlideshowWhereSwipingMovesThePage() throws Exception {
        Host host = new Host();
        Activity flyer = open(host, "Prospekt", FlyerActivity.class);
        assertTrue(Host.showing("Prospekt KW 51").test(flyer));
        GridView grid = flyer.findViewById(R.id.grid_view);
        // The grid holds three pages.
        assertEquals(3, grid.getCount());

        // Tapping page 1 opens the slideshow inside the same activity, so no Host step is needed.
        tapRow(grid, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = flyer.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, flyer.findViewById(R.id.indicator).getVisibility());

        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());

        // Back leaves the slideshow: the grid returns and the pager is removed from the view tree.
        flyer.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(flyer.findViewById(R.id.grid_view) != null && flyer.findViewById(R.id.pager) == null);
    }

    @Test
    public void lensShowsTheCameraPreviewAndAPinchZooms() throws Exception {
        grantCamera();
        Host host = new Host();
        Activity lens = open(host, "Lupe", LensActivity.class);
        Camera camera = ReflectionHelpers.getField(lens, "camera");
        Camera.Parameters parameters = camera.getParameters();
        // These parameters make the shadow camera report zoom support with 30 steps, so the pinch
        // has room to zoom.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        camera.setParameters(parameters);

        // The preview starts only after the surface exists, so the callbacks are fired first.
        SurfaceView preview = showPreview(lens);
        assertTrue(shadowOf(camera).isPreviewing());

        pinchOut(preview);
        // The message shows the zoom value if it stayed at 0.
        assertTrue(String.valueOf(camera.getParameters().getZoom()), camera.getParameters().getZoom() > 0);

        // the user leaves and returns: the reopened camera shows in the preview
        host.activities.get(host.activities.size() - 1).pause().resume();
        // After resume the activity may hold a newly opened camera, so the surface is created
        // again and the field is read once more.
        showPreview(lens);
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(lens, "camera")).isPreviewing());
    }

    /** The device creates the surface of the lens's preview. */
    private static SurfaceView showPreview(Activity lens) {
        // The preview surface is the first child of the camera frame.
        SurfaceView preview = (SurfaceView) ((FrameLayout) lens.findViewById(R.id.camera_preview)).getChildAt(0);
        // Each callback registered on the fake holder gets surfaceCreated, as a device would send
        // it.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return preview;
    }

    @Test
    public void lensWithoutTheCameraPermissionShowsTheDeniedText() throws Exception {
        // A camera exists but no permission is granted.
        addBackCamera();
        Host host = new Host();
        Activity lens = open(host, "Lupe", LensActivity.class);
        // Idling lets the start finish on the main looper before the fragments are asked.
        shadowOf(Looper.getMainLooper()).idle();
        // the user denies the system's permission request
        for (Fragment f : lens.getFragmentManager().getFragments()) {
            // Every fragment gets the denial with request code 1.
            f.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        }
        assertEquals(lens.getString(R.string.permissions_denied_toast_text), ShadowToast.getTextOfLatestToast());
        assertTrue(lens.isFinishing());
    }

    private static void grantCamera() {
        addBackCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    }

    private static void addBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera index 0 is registered as back-facing.
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Scan from the menu: the camera hands the capture screen a frame showing the code; the scanner gets the result. */
    private static Activity scan(Host host, Activity history, BarcodeFormat format, String code) throws Exception {
        // The menu item starts the scanner, and runUntil steps Host until the capture screen is on
        // top.
        shadowOf(history).clickMenuItem(R.id.action_scanbarcode);
        Activity capture = host.runUntil(a -> a instanceof BarcodeCaptureActivity, 10000);
        // The code is drawn black on a white NV21 frame and handed to the preview callback.
        Host.showBarcode(capture, format, code);
        // The capture screen finishes as soon as it decodes the frame.
        assertTrue(capture.isFinishing());
        // The capture screen is popped and its result goes to the activity below, which is
        // returned.
        return host.returnResult();
    }

    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float w = view.getWidth();
        // The finger goes down at 90% of the width.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            // Eight moves at 10 ms steps, each 10% further left: i = 1 gives 0.8w and i = 8 gives
            // 0.1w, so the finger travels 80% of the width in 80 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        // The pager's settling scroll runs while one second of looper time passes.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Two fingers move apart across the view. */
    private static void pinchOut(View view) {
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Pointer 0 keeps the default id 0, and the second pointer gets id 1.
        ids[1].id = 1;
        for (int i = 0; i <= 10; i++) {
            // Each finger starts 20 px from the centre and moves 10 px further out per step,
            // ending 120 px out, so the gap grows from 40 to 240 px over 200 ms.
            float d = 20 + i * 10;
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
            a.x = cx - d;
            a.y = cy;
            MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
            b.x = cx + d;
            b.y = cy;
            // At step 0 the second finger lands: POINTER_DOWN with pointer index 1 shifted into
            // the action; later steps move both fingers.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (i == 0) {
                // A gesture must begin with ACTION_DOWN for the first finger alone.
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, new MotionEvent.PointerProperties[]{ids[0]},
                        new MotionEvent.PointerCoords[]{a}, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 2, ids, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}
