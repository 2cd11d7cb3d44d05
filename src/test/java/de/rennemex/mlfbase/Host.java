package de.rennemex.mlfbase;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rennemex.mlfbase.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the part of the Android host that Robolectric leaves out: runs each service that the app
 * starts and builds each activity that it starts (pausing the one below, destroying it once it
 * has finished), destroys services that stopped themselves, until a condition holds.
 */
public final class Host {
    private static StubServer server;
    private static Host current;
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();

    /** The local server, started once, with the settings that point the app's built-in hosts at it. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = new StubServer();
                String base = server.start();
                System.setProperty("mlfbase.appStartUrl", base + "/AppStart.ashx");
                System.setProperty("mlfbase.pushUrl", base + "/PushService.ashx");
                System.setProperty("mlfbase.azureCacheUrl", base + "/azure/");
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** A new host; the previous one's activities and services end, as when the app restarts. */
    public Host() {
        if (current != null) {
            current.close();
        }
        current = this;
        // Each test has its own storage folders: FileProvider must not keep the last test's.
        try {
            java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if (below != null) {
            below.pause().stop();
            stopped.add(below);
            if (below.get().isFinishing()) {
                below.destroy();
                activities.remove(below);
                stopped.remove(below);
            }
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        activities.add(c);
        // As on a device, a receiver registered for the connectivity state gets it at once (sticky).
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return c.get();
    }

    /** The user presses back: the newest activity finishes and ends, the one below restarts and resumes. */
    public Activity back() {
        ActivityController<? extends Activity> top = activities.remove(activities.size() - 1);
        top.get().onBackPressed();
        top.pause().stop().destroy();
        ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
        stopped.remove(below);
        return below.restart().resume().get();
    }

    /** The newest activity has finished: it ends, the one below restarts, gets its result and resumes. */
    public Activity returnResult() {
        ActivityController<? extends Activity> top = activities.remove(activities.size() - 1);
        Activity done = top.get();
        top.pause().stop().destroy();
        ActivityController<? extends Activity> below = activities.get(activities.size() - 1);
        stopped.remove(below);
        below.restart();
        shadowOf(below.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        return below.resume().get();
    }

    /** The newest activity built so far. */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Runs started services and activities until done holds for the newest activity; fails after timeoutMs. */
    public Activity runUntil(Predicate<Activity> done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            boolean worked = step();
            Activity top = top();
            if (top != null && done.test(top)) {
                return top;
            }
            if (!worked) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("host timed out; top activity: " + top);
                }
                Thread.sleep(20);
            }
        }
    }

    /** Does the host's part until nothing has been started for quietMs. */
    public Activity settle(long quietMs) throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < quietMs) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(20);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return top();
    }

    /** Runs the main looper, then the next started service or else the next started activity. */
    private boolean step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
            if (shadowOf(s.get()).isStoppedBySelf()) {
                s.destroy();
                services.remove(s);
            }
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent service = app.getNextStartedService();
        if (service != null) {
            Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            services.add(Robolectric.buildService(cls, service).create().startCommand(0, 1));
            return true;
        }
        Intent activity = app.getNextStartedActivity();
        if (activity != null) {
            launch(Class.forName(activity.getComponent().getClassName()).asSubclass(Activity.class), activity);
            return true;
        }
        return false;
    }

    /** Ends every activity and service of this host, so none of them stays on the app's bus. */
    public void close() {
        for (ActivityController<? extends Activity> c : activities) {
            if (!stopped.contains(c)) {
                c.pause().stop();
            }
            c.destroy();
        }
        activities.clear();
        stopped.clear();
        for (ServiceController<? extends Service> s : services) {
            s.destroy();
        }
        services.clear();
    }

    /** The first view of the type in the tree below view, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The device's part of a scan: the capture screen's camera hands it a preview frame showing the code. */
    public static void showBarcode(Activity capture, com.google.zxing.BarcodeFormat format, String code) throws Exception {
        android.hardware.Camera camera = org.robolectric.util.ReflectionHelpers.getField(capture, "camera");
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        com.google.zxing.common.BitMatrix bars = new com.google.zxing.MultiFormatWriter()
                .encode(code, format, size.width * 3 / 4, size.height / 2);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 0xFF);
        int left = (size.width - bars.getWidth()) / 2;
        int top = (size.height - bars.getHeight()) / 2;
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    nv21[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /** Whether an activity shows the text. */
    public static Predicate<Activity> showing(String text) {
        return a -> visibleTexts(a.getWindow().getDecorView()).contains(text);
    }

    /** The texts of the visible TextViews below view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts);
            }
        }
    }
}
