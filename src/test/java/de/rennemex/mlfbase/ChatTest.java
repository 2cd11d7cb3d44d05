/*
 * Runs the chat feature against the local chat service through the app's screens. Small helpers do
 * the UI steps: open a drawer entry, go back to a screen, open a contact, open the login dialog,
 * type a password and confirm a dialog by its message. post calls the chat service directly, as
 * another device would, which is how Ben's login and his messages are made; receiveFromBen then
 * hands the message id to the app as a chat push. Anna Berg logs in as user 1001 and Ben Kraus is
 * 1002. After each test the contact logged in on this device is dismissed on the server, so no
 * login carries over.
 */
package de.rennemex.mlfbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonParser;

import de.rennemex.mlfbase.features.chat.ChatsActivity;
import de.rennemex.mlfbase.features.chat.ChatsDetailActivity;
import de.rennemex.mlfbase.features.contacts.ContactsActivity;
import de.rennemex.mlfbase.features.contacts.ContactsDetailActivity;
import de.rennemex.mlfbase.features.dashboard.DashboardActivity;
import de.rennemex.mlfbase.features.settings.SettingsActivity;
import de.rennemex.mlfbase.features.splash_screen.SplashScreenActivity;
import de.rennemex.mlfbase.utility.GCMUtil;
import de.rennemex.mlfbase.utility.chat.ChatUtil;
import de.rennemex.mlfbase.utility.prefs.ChatPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat: login through the contacts, conversations, messages, logout, on the local chat service. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTest {
    /** Each test is another device: its contact logs out on the server again. */
    @After
    public void logOutOnTheServer() throws Exception {
        // Only runs when this device still holds a login; the dismiss names that user and this
        // device's UniqueID.
        if (ChatPrefs.getInstance().isLogged()) {
            post("contacts/dismiss", "{\"UserId\":\"" + ChatPrefs.getInstance().getUser() + "\",\"DeviceId\":\"" + App.getInstance().UniqueID + "\"}");
        }
    }

    @Test
    public void theProtectedChatAsksForAContactLoginAndOpensAfterIt() throws Exception {
        Host host = new Host();
        // The chat entry first opens the contact list, not the chats.
        Activity contacts = openFromDrawer(host, StartTest.startApp(host), "Chat");
        assertTrue(contacts instanceof ContactsActivity);
        List<String> names = Host.visibleTexts(contacts.findViewById(R.id.list));
        // Ben is listed here, but Clara, who appears on the plain contacts screen, is not.
        assertTrue(names.toString(), names.contains("Ben Kraus") && !names.contains("Clara Lenz"));

        openLogin(host, contacts, "Anna Berg");
        AlertDialog dialog = enterPassword("falsch");
        assertTrue(dialog.isShowing());
        assertEquals("Falsches Passwort.", shadowOf(dialog).getMessage().toString());
        // A wrong password keeps the dialog open with the error and sends no request under /chat/.
        assertTrue(server.requestsTo("/chat/").isEmpty());

        enterPassword("geheim");
        confirm(host, "Angemeldet.");
        Activity chats = host.runUntil(a -> a instanceof ChatsActivity, 10000);
        assertEquals("Chat", chats.getTitle());
        // After the right password and the confirmation, Anna's id is stored and exactly one
        // create request went to the server.
        assertEquals("1001", ChatPrefs.getInstance().getUser());
        assertEquals(1, server.requestsTo("/chat/contacts/create").size());
    }

    @Test
    public void aContactLoggedInOnAnotherDeviceMovesHereWhenTheUserAgrees() throws Exception {
        // Ben is first logged in on another device, so logging in here asks whether to move the
        // login.
        post("contacts/create", "{\"UserId\":\"1002\",\"DeviceId\":\"other-phone\"}");
        Host host = new Host();
        openLogin(host, openFromDrawer(host, StartTest.startApp(host), "Chat"), "Ben Kraus");
        enterPassword("geheim");
        confirm(host, "Schon auf einem anderen Geraet angemeldet. Hierher holen?");
        host.runUntil(a -> a instanceof ChatsActivity, 10000);
        assertEquals("1002", ChatPrefs.getInstance().getUser());
        // Agreeing sends exactly one relocate request and stores Ben's id here.
        assertEquals(1, server.requestsTo("/chat/contacts/relocate").size());
    }

    @Test
    public void aStartedChatSendsTheMessageAndListsTheConversation() throws Exception {
        Host host = new Host();
        logIn(host, "Anna Berg");
        // From the conversations the test goes back to the dashboard and opens Ben through the
        // contacts.
        Activity contact = openContact(host, openFromDrawer(host, backTo(host, DashboardActivity.class), "Ansprechpartner"), "Ben Kraus");
        shadowOf(contact).clickMenuItem(R.id.action_start_chat);
        Activity chat = host.runUntil(a -> a instanceof ChatsDetailActivity, 10000);
        ((EditText) chat.findViewById(R.id.chat_input)).setText("Hallo Ben");
        chat.findViewById(R.id.chat_send).performClick();
        // the conversation lists the message once the server has it and the app has cached it
        host.runUntil(a -> Host.visibleTexts(a.findViewById(R.id.chat_messages)).contains("Hallo Ben"), 10000);
        // The first send request names Anna as sender and Ben as receiver.
        String sent = server.requestsTo("/chat/messages/send").get(0);
        assertTrue(sent, sent.contains("\"SenderId\":\"1001\"") && sent.contains("\"ReceiverId\":\"1002\""));

        Activity chats = openFromDrawer(host, backTo(host, DashboardActivity.class), "Chat");
        List<String> texts = Host.visibleTexts(chats.findViewById(R.id.chats_list));
        assertTrue(texts.toString(), texts.containsAll(List.of("Ben Kraus", "Hallo Ben")));
    }

    @Test
    public void aReceivedMessageUpdatesTheOpenChatOrNotifiesAndItsTapOpensTheChat() throws Exception {
        Host host = new Host();
        logIn(host, "Anna Berg");
        receiveFromBen("Hallo Anna");
        // The message shows on whichever screen is open, here the conversations list.
        Activity chats = host.runUntil(Host.showing("Hallo Anna"), 10000);
        ListView list = chats.findViewById(R.id.chats_list);
        // Row 0 opens the conversation; a message received there shows in it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.runUntil(a -> a instanceof ChatsDetailActivity, 10000);
        receiveFromBen("Bist du da?");
        host.runUntil(Host.showing("Bist du da?"), 10000);

        host = new Host(); // the app's screens are closed: it runs in the background
        // a push without a usable message id is dropped
        PushTest.receive(Map.of("data", "{\"peack-type\":\"chat\",\"peack-chatmessageid\":\"x\"}"));
        receiveFromBen("Ich rufe an.");
        Notification n = PushTest.notification();
        assertEquals("Ben Kraus", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ich rufe an.", n.extras.getString(Notification.EXTRA_TEXT));
        // The notification's saved intent, launched through the splash screen, opens the chat with
        // partner 1002, allowing up to 60000 ms.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        host.launch(SplashScreenActivity.class, tap);
        Activity chat = host.runUntil(a -> a instanceof ChatsDetailActivity, 60000);
        assertEquals("1002", ((ChatsDetailActivity) chat).getPartnerId());
        host.runUntil(Host.showing("Ich rufe an."), 10000);
    }

    @Test
    public void logoutInTheSettingsTellsTheServerAndClearsLoginAndMessages() throws Exception {
        Host host = new Host();
        logIn(host, "Anna Berg");
        receiveFromBen("Hallo Anna");
        host.runUntil(Host.showing("Hallo Anna"), 10000);
        Activity settings = openFromDrawer(host, backTo(host, DashboardActivity.class), "Einstellungen");
        assertTrue(settings instanceof SettingsActivity);
        settings.findViewById(R.id.logout_button).performClick();
        // Logout is sent only after the confirmation; the disabled button marks it as done.
        confirm(host, "Wirklich abmelden?");
        host.runUntil(a -> !a.findViewById(R.id.logout_button).isEnabled(), 10000);

        String dismiss = server.requestsTo("/chat/contacts/dismiss").get(0);
        // The dismiss body carries Anna's id and this device's push registration token.
        assertTrue(dismiss, dismiss.contains("\"UserId\":\"1001\"")
                && dismiss.contains("\"Token\":\"" + GCMUtil.getInstance().getRegistrationId(settings) + "\""));
        assertFalse(ChatPrefs.getInstance().isLogged());
        // After logout there is no stored login and no cached message.
        assertTrue(new ChatUtil().getCachedMessages().isEmpty());
        assertEquals("Abgemeldet.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** From the dashboard: the chat asks for a login, the contact logs in; ends on the conversations. */
    private static void logIn(Host host, String name) throws Exception {
        openLogin(host, openFromDrawer(host, StartTest.startApp(host), "Chat"), name);
        enterPassword("geheim");
        confirm(host, "Angemeldet.");
        host.runUntil(a -> a instanceof ChatsActivity, 10000);
    }

    private static Activity openFromDrawer(Host host, Activity from, String title) throws Exception {
        ListView drawer = from.findViewById(R.id.list_slidermenu);
        int position = StartTest.drawerTitles(drawer).indexOf(title);
        // The row is found by its visible title and clicked at its position.
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        // Returns the first screen other than the one the drawer was on.
        return host.runUntil(a -> a != from, 10000);
    }

    private static Activity backTo(Host host, Class<? extends Activity> screen) {
        // Presses back until the top screen is of the given type.
        while (!screen.isInstance(host.top())) {
            host.back();
        }
        return host.top();
    }

    private static Activity openContact(Host host, Activity contacts, String name) throws Exception {
        ListView list = contacts.findViewById(R.id.list);
        // Each row on screen whose texts contain the name is clicked; the wait then returns the
        // contact detail screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.visibleTexts(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).performClick();
            }
        }
        return host.runUntil(a -> a instanceof ContactsDetailActivity, 10000);
    }

    /** Opens the contact and picks the login menu entry: the password dialog shows. */
    private static void openLogin(Host host, Activity contacts, String name) throws Exception {
        Activity detail = openContact(host, contacts, name);
        shadowOf(detail).clickMenuItem(R.id.action_contacs_menu);
        // Waits until any AlertDialog exists, which is the password dialog.
        host.runUntil(a -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
    }

    private static AlertDialog enterPassword(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first EditText in the dialog takes the password before the positive button is
        // pressed.
        Host.find(dialog.getWindow().getDecorView(), EditText.class).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Waits for the dialog with the message and presses its positive button. */
    private static void confirm(Host host, String message) throws Exception {
        // The waiting condition ignores the activity and looks only at the latest dialog: it must
        // be showing and carry this exact message.
        host.runUntil(a -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }


    /** Ben's phone sends a message to Anna; the push service then hands its id to this device. */
    private static void receiveFromBen(String text) throws Exception {
        // Ben's login is created first, so his send is accepted.
        post("contacts/create", "{\"UserId\":\"1002\",\"DeviceId\":\"ben-phone\"}");
        String sent = post("messages/send", "{\"SenderId\":\"1002\",\"ReceiverId\":\"1001\",\"Message\":\"" + text + "\"}");
        // The id from the send response is passed in the push, as the push service would pass it.
        String id = JsonParser.parseString(sent).getAsJsonObject().get("Id").getAsString();
        PushTest.receive(Map.of("data", "{\"peack-type\":\"chat\",\"peack-chatmessageid\":\"" + id + "\"}"));
    }

    /** A call to the chat service as another device makes it. */
    private static String post(String path, String json) throws Exception {
        // Each call goes to the service's base URL under /chat/ and carries the AppKey header.
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "/chat/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("AppKey", "test-chat-key");
        c.setDoOutput(true);
        // The body is written as UTF-8, and the stream is closed before the response code is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // A status other than 200 gives an empty string; otherwise the whole response body is
        // returned.
        return c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
    }
}
