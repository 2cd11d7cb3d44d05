package de.rennemex.mlfbase;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the part of the Android host that Robolectric leaves out: runs each service that the app
 * starts and builds each activity that it starts, until a condition holds.
 */
public final class Host {
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();


    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        activities.add(c);
        // As on a device, a receiver registered for the connectivity state gets it at once (sticky).
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return c.get();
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
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent service = app.getNextStartedService();
        if (service != null) {
            runService(service);
            return true;
        }
        Intent activity = app.getNextStartedActivity();
        if (activity != null) {
            launch(Class.forName(activity.getComponent().getClassName()).asSubclass(Activity.class), activity);
            return true;
        }
        return false;
    }

    public static void runService(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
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
