/*
 * Tests the ask-the-expert feature from both ends, through the app's screens and the local
 * server's survey endpoints. A visitor's question is typed and sent through the UI, and the
 * server's stored messages are then read back over HTTP. For the kiosk side, questions are posted
 * straight to the server with ask, kiosk mode is turned on in preferences, and the first expert's
 * question list is opened. Swipes and a long press on that list are then checked against row
 * colours and the server's message state. A push message is also delivered by hand to the
 * messaging service, to show a new question appearing on the open list.
 */
package de.rennemex.mlfbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.features.ask_the_expert.AskTheExpertDashboardDetailActivity;
import de.rennemex.mlfbase.features.ask_the_expert.AskTheExpertDetailActivity;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.utility.PEConfigReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ask the expert: a visitor's question to an expert, and the kiosk dashboard of incoming questions. */
@RunWith(RobolectricTestRunner.class)
public class AskTheExpertTest extends AppTest {
    /**
     * The drawer entry "Experten fragen" leads to a list of experts; the row for "Ben Kraus" opens
     * that expert's question form.
     */
    @Test
    public void aVisitorSendsAQuestionThatTheServerStoresForTheExpert() throws Exception {
        Host host = new Host();
        Activity dashboard = StartTest.startApp(host);
        ListView drawer = dashboard.findViewById(R.id.list_slidermenu);
        int position = StartTest.drawerTitles(drawer).indexOf("Experten fragen");
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        // Waits until some screen shows "Ben Kraus", which means the expert list has loaded.
        Activity list = host.runUntil(Host.showing("Ben Kraus"), 10000);
        rowShowing(list.findViewById(R.id.list), "Ben Kraus").performClick();
        Activity detail = host.runUntil(a -> a instanceof AskTheExpertDetailActivity, 10000);
        assertTrue(Host.visibleTexts(detail.getWindow().getDecorView()).contains("Fragen zur Frische"));

        // an empty question is not sent
        detail.findViewById(R.id.ask_the_expert_send).performClick();
        // After 300 of settling, the server has received no /survey/ request, which shows that an
        // empty question was not sent.
        host.settle(300);
        assertTrue(server.requestsTo("/survey/").isEmpty());

        ((EditText) detail.findViewById(R.id.ask_the_expert_question)).setText("Wie lange ist Brot frisch?");
        detail.findViewById(R.id.ask_the_expert_send).performClick();
        String sent = detail.getString(R.string.ask_the_expert_sent);
        // Waits until the latest dialog shows the "sent" message; String.valueOf keeps a dialog
        // that has no message from throwing.
        host.runUntil(a -> ShadowAlertDialog.getLatestAlertDialog() != null
                && sent.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
        // A successful send empties the input field.
        assertEquals("", ((EditText) detail.findViewById(R.id.ask_the_expert_question)).getText().toString());
        // Reads the messages for receiver E2 from lastMessageId 0, meaning all of them, to see
        // that the question was stored for that expert.
        String stored = get("/survey/messages/others?app=x&user=E2&lastMessageId=0");
        assertTrue(stored, stored.contains("Wie lange ist Brot frisch?"));
        // The same question is not listed for E1, so it went to one expert only.
        assertFalse(get("/survey/messages/others?app=x&user=E1&lastMessageId=0").contains("Brot"));
    }

    @Test
    public void theKioskListsAnExpertsQuestionsAndSwipesMarkArchiveAndDeleteThem() throws Exception {
        // Two questions go to E1 and one to E2 before the app starts; the two E1 ids are kept so
        // the server's record of each can be checked later.
        int first = ask("E1", "Gibt es Bio-Milch?");
        int fish = ask("E1", "Wann kommt frischer Fisch?");
        ask("E2", "Frage an Ben");
        Host host = new Host();
        ListView list = openKioskDetail(host);
        // oldest first; only the questions to this expert
        int row = messages(list).indexOf("Gibt es Bio-Milch?");
        assertEquals("Wann kommt frischer Fisch?", messages(list).get(row + 1));
        assertFalse(messages(list).contains("Frage an Ben"));
        // The expected colours come from the AskTheExpertDashboard module's config, not from fixed
        // values.
        ConfigModule module = PEConfigReader.getModuleByString("AskTheExpertDashboard");

        // A swipe to the right, from x 150 to 350, marks the question and tints its row with
        // BackColorMarked.
        fling(list, row, 150, 350);
        // PorterDuffColorFilter compares by colour and mode, so an equal filter built from the
        // same config colour with SRC_ATOP matches.
        assertEquals(background(module, "BackColorMarked"), list.getChildAt(row).findViewById(R.id.contentWithBackground).getBackground().getColorFilter());
        // The server's copy of the question must come to carry the tag "marked"; the text is
        // lower-cased so the check does not depend on the letter case of key or value.
        host.runUntil(a -> get("/survey/messages/get?app=x&messageId=" + first).toLowerCase().contains("\"tag\":\"marked\""), 10000);

        // A swipe back to the left, from 350 to 150, archives the same question; it changes the
        // background, the text colour and the server's tag.
        fling(list, row, 350, 150);
        assertEquals(background(module, "BackColorArchived"), list.getChildAt(row).findViewById(R.id.contentWithBackground).getBackground().getColorFilter());
        assertEquals(module.getColorAsInt("FontColorArchived"), ((TextView) list.getChildAt(row).findViewById(R.id.txtMessage)).getCurrentTextColor());
        host.runUntil(a -> get("/survey/messages/get?app=x&messageId=" + first).toLowerCase().contains("\"tag\":\"archived\""), 10000);

        // a long press asks before the question is deleted
        View second = list.getChildAt(row + 1);
        // A press is held on the second question's row: down, then one second of looper time,
        // which is longer than the long-press timeout, then up.
        long t = SystemClock.uptimeMillis();
        float y = second.getTop() + second.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 150, y, 0));
        host.settle(100);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog's message is "Loeschen", and its positive button confirms the delete.
        assertEquals("Loeschen", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(100);
        // Only the fish question leaves the list; the archived one stays.
        assertFalse(messages(list).contains("Wann kommt frischer Fisch?"));
        assertTrue(messages(list).contains("Gibt es Bio-Milch?"));
        // Waits until the server no longer lists the fish question for E1.
        host.runUntil(a -> !get("/survey/messages/others?app=x&user=E1&lastMessageId=0").contains("frischer Fisch"), 10000);
        assertEquals(1, server.requestsTo("/survey/messages/delete").size());
        // Exactly one delete request was made, and its JSON body names the fish question's id as a
        // string.
        assertTrue(server.requestsTo("/survey/messages/delete").get(0).contains("\"MessageId\":\"" + fish + "\""));
    }

    @Test
    public void aPushedQuestionAppearsOnTheOpenDashboardDetail() throws Exception {
        // One question is posted before start, so the list has a row and openKioskDetail can
        // finish waiting.
        ask("E1", "Erste Frage");
        Host host = new Host();
        ListView list = openKioskDetail(host);
        // The second question is stored on the server after the list has loaded, so only the push
        // can bring it in.
        int id = ask("E1", "Neue Frage per Push");
        // Builds and creates the messaging service, then hands it a message whose "data" entry is
        // a JSON string naming the AskTheExpert type, the new message's id and the insert action.
        Robolectric.buildService(ACKFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage("fcm",
                Map.of("data", "{\"peack-type\":\"AskTheExpert\",\"peack-chatmessageid\":\"" + id + "\",\"peack-action\":\"insert\"}")));
        host.runUntil(Host.showing("Neue Frage per Push"), 10000);
        // The pushed question is added as the last row.
        assertEquals("Neue Frage per Push", messages(list).get(messages(list).size() - 1));
        // The app fetches the single pushed message by its id exactly once; requests are cleared
        // before each test, and this test itself calls no get.
        assertEquals(1, server.requestsTo("/survey/messages/get").size());
    }

    /** Kiosk mode: the kiosk dashboard's drawer opens the experts, the first expert's questions. */
    private static ListView openKioskDetail(Host host) throws Exception {
        // commit writes synchronously, so kiosk mode is already on when the app starts and builds
        // its drawer.
        App.preferences.edit().putBoolean(App.KioskEnabledKey, true).commit();
        Activity dashboard = StartTest.startApp(host);
        ListView drawer = dashboard.findViewById(R.id.list_slidermenu);
        // In kiosk mode the drawer has the entry "Fragen an mich", which lists the experts.
        int position = StartTest.drawerTitles(drawer).indexOf("Fragen an mich");
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        Activity experts = host.runUntil(Host.showing("Anna Berg"), 10000);
        rowShowing(experts.findViewById(R.id.list), "Anna Berg").performClick();
        Activity detail = host.runUntil(a -> a instanceof AskTheExpertDashboardDetailActivity, 10000);
        ListView list = detail.findViewById(R.id.ask_the_expert_messages);
        // Returns only once the question list has at least one row.
        host.runUntil(a -> list.getChildCount() > 0, 10000);
        return list;
    }

    /** A question sent to the survey service as the visitor's app sends it; returns its id. */
    private static int ask(String expert, String text) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST with the JSON body to the
        // anonymous-message endpoint.
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "/survey/messages/anonymous").openConnection();
        c.setDoOutput(true);
        // The body is built by string concatenation, so expert and text go into the JSON
        // unescaped.
        c.getOutputStream().write(("{\"App\":\"x\",\"ReceiverId\":\"" + expert + "\",\"Message\":\"" + text + "\"}").getBytes(StandardCharsets.UTF_8));
        // Reading the response sends the request; the returned object's "Id" is the new message's
        // id.
        String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return JsonParser.parseString(answer).getAsJsonObject().get("Id").getAsInt();
    }

    /**
     * Sends a three-event horizontal swipe at the vertical centre of the row: down at fromX, a
     * move halfway across 20 ms later, and up at toX after 40 ms.
     */
    private static void fling(ListView list, int row, float fromX, float toX) {
        View child = list.getChildAt(row);
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
        // Idles the main looper so any row change or server call the swipe started can begin
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ColorFilter background(ConfigModule module, String key) {
        // Builds the filter the row background is expected to carry: the configured colour with
        // SRC_ATOP.
        return new PorterDuffColorFilter(module.getColorAsInt(key), PorterDuff.Mode.SRC_ATOP);
    }

    /** The questions the rows show. */
    private static List<String> messages(ListView list) {
        // Idles first so adapter changes are laid out, then reads the txtMessage text of each
        // laid-out row in order.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.txtMessage)).getText().toString());
        }
        return texts;
    }

    /**
     * Reads a path on the local server as UTF-8. IOException is wrapped as unchecked, so the
     * method can be called inside the predicates passed to runUntil.
     */
    private static String get(String path) {
        try (InputStream in = new URL(server.base() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Returns the first laid-out row whose visible texts include the text, and fails the test if
     * there is none.
     */
    private static View rowShowing(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }
}
