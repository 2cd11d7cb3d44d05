/*
 * Robolectric tests for push: registration of the token and tags with the portal at
 * /PushService.ashx, data messages handed to ACKFirebaseMessagingService, and the notification,
 * article screen and one-time in-app dialog that follow. A message is delivered with receive, and
 * its effects are read through notification, pushDialog and lastRegistration, which polls the stub
 * server's recorded requests and parses the query of the newest one. Tests clear the recorded
 * requests or reset ShadowAlertDialog before a step, so later checks see only what that step
 * produced.
 */
package de.rennemex.mlfbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import de.rennemex.mlfbase.features.article_detail.ArticleDetailActivity;
import de.rennemex.mlfbase.features.splash_screen.SplashScreenActivity;
import de.rennemex.mlfbase.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: registration with the push portal, generic pushes as notifications, in-app push dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {
    /**
     * topTitle and topMessage become the notification's title and text, feature with featureItemId
     * names the article to open, and inAppMessage is the dialog text.
     */
    static final Map<String, String> PUSH = Map.of("inAppMessage", "Heute Aepfel zum halben Preis!",
            "feature", "Offers", "featureItemId", "1001", "topTitle", "Angebot des Tages", "topMessage", "Aepfel im Angebot");

    @Test
    public void theStartAndATokenRefreshRegisterTheTokenAndTagsWithThePortal() throws Exception {
        Host host = new Host();
        StartTest.startApp(host);
        Map<String, String> first = lastRegistration(host);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), first.get("Token"));
        // Without the test-device flag the tags begin with Android and then a dash; with it
        // Testgeraet is inserted.
        assertTrue(first.get("Tags"), first.get("Tags").startsWith("Android,-"));

        server.requests.clear();
        // commit writes synchronously, so the flag is set before the token refresh reads it.
        App.preferences.edit().putBoolean(App.TestDeviceEnabledKey, true).commit();
        Robolectric.buildService(ACKFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        Map<String, String> second = lastRegistration(host);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), second.get("Token"));
        assertTrue(second.get("Tags"), second.get("Tags").startsWith("Android,Testgeraet,-"));
    }

    @Test
    public void aPushInTheBackgroundNotifiesItsTapOpensTheArticleAndTheDialogShowsOnce() throws Exception {
        StartTest.startApp(new Host());
        Host host = new Host(); // the app's screens are closed: it runs in the background
        receive(PUSH);
        Notification n = notification();
        assertEquals("Angebot des Tages", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Aepfel im Angebot", n.extras.getString(Notification.EXTRA_TEXT));

        // The saved intent inside the notification's PendingIntent is launched on the splash
        // screen, as a tap would do.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        host.launch(SplashScreenActivity.class, tap);
        Activity detail = host.runUntil(a -> a instanceof ArticleDetailActivity, 60000);
        assertTrue(Host.visibleTexts(detail.getWindow().getDecorView()).contains("Aepfel"));

        // back on the dashboard, which reloads its banner when it is in front and online (sticky broadcast)
        host.back();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.runUntil(a -> pushDialog() != null, 10000);
        assertEquals(PUSH.get("inAppMessage"), shadowOf(pushDialog()).getMessage().toString());
        // Confirming the dialog is what keeps it from showing again on the next reload.
        pushDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the next reload shows it no more
        ShadowAlertDialog.reset();
        // Clearing requests lets the wait below end only on a fresh banner request; settle then
        // leaves time for any dialog to appear.
        server.requests.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.runUntil(a -> !server.requestsTo("/data/AppBanner").isEmpty(), 10000);
        host.settle(1000);
        assertNull(pushDialog());
    }

    @Test
    public void aPushWhileTheAppIsInFrontOpensTheArticleAtOnce() throws Exception {
        Host host = new Host();
        StartTest.startApp(host);
        receive(PUSH);
        Activity detail = host.runUntil(a -> a instanceof ArticleDetailActivity, 10000);
        assertTrue(Host.visibleTexts(detail.getWindow().getDecorView()).contains("Aepfel"));
    }

    /** Hands a data message to the app's messaging service, as FCM would. */
    static void receive(Map<String, String> data) {
        Robolectric.buildService(ACKFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", data));
        // Idling runs the work the service posted to the main thread before the caller checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown message dialog (progress dialogs aside), or null. */
    static AlertDialog pushDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is a kind of AlertDialog, so it is excluded; a dialog that is no longer
        // showing counts as none.
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    /** The notification shown last, once there is one (the app may fetch first). */
    static Notification notification() throws InterruptedException {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls every 20 ms for up to 10 s until a notification exists; the assertion then fails
        // the test if none appeared.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(nm).getAllNotifications().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertFalse(all.isEmpty());
        return all.get(all.size() - 1);
    }

    private static Map<String, String> lastRegistration(Host host) throws Exception {
        // Waits for at least one registration, then takes the newest; everything after the first
        // question mark is parsed as the query, and with no question mark indexOf gives -1, so the
        // whole string is parsed.
        host.runUntil(a -> !server.requestsTo("/PushService.ashx").isEmpty(), 10000);
        List<String> all = server.requestsTo("/PushService.ashx");
        String request = all.get(all.size() - 1);
        return StubServer.query(request.substring(request.indexOf('?') + 1));
    }
}
