/*
 * Drives the agenda screen end to end under Robolectric. Each test fixes the agenda's clock
 * through string resources, starts the app, opens the agenda from the drawer entry "Programm", and
 * then reads or taps list rows by their visible text. The TestStrings shadow answers getString
 * from a static map that clock fills and closeHost clears, so a clock set in one test never
 * reaches the next. rows idles the main looper before reading, so changes made by a tap or a menu
 * action are laid out first. editCache rewrites the cached module JSON in the database before the
 * agenda opens, to check how unusual data is shown.
 */
package de.rennemex.mlfbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rennemex.mlfbase.features.agenda.AgendaActivity;
import de.rennemex.mlfbase.features.agenda.AgendaEventDetailActivity;
import de.rennemex.mlfbase.features.agenda.AgendaPresentationDetailActivity;
import de.rennemex.mlfbase.features.agenda.AgendaRoomDetailActivity;
import de.rennemex.mlfbase.features.ask_the_expert.AskTheExpertDetailActivity;
import de.rennemex.mlfbase.features.contacts.ContactsDetailActivity;
import de.rennemex.mlfbase.features.webapp.WebAppActivity;
import de.rennemex.mlfbase.utility.prefs.AgendaFavoritesState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowResources;

import java.text.SimpleDateFormat;
import java.time.Duration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agenda: day strip and list, favourites, presentation, event and room details, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AgendaTest.TestStrings.class)
public class AgendaTest extends AppTest {
    /** String resources as a build with other values would have them (here: the agenda test clock). */
    @Implements(Resources.class)
    public static class TestStrings extends ShadowResources {
        /**
         * Static, so it is shared by every Resources shadow in the process; it stays filled until
         * closeHost clears it after each test.
         */
        static final Map<Integer, String> values = new HashMap<>();
        /**
         * Robolectric injects the Resources instance being shadowed, so ids with no override can
         * still reach the real resources.
         */
        @RealObject
        private Resources real;

        /**
         * Only getString(int) is replaced; other lookups such as getText still return the resource
         * values.
         */
        @Implementation
        protected String getString(int id) {
            // An id in the map returns the test value; any other id returns the resource text from
            // the real object, turned into a String.
            return values.containsKey(id) ? values.get(id) : real.getText(id).toString();
        }
    }

    /**
     * This overrides AppTest.closeHost under the same name, so JUnit runs only this version; it
     * must therefore close the host itself as well as clear the strings.
     */
    @After
    public void closeHost() {
        // Clearing the map stops a clock set in one test from leaking into the next one, which
        // runs in the same JVM.
        TestStrings.values.clear();
        new Host().close();
    }

    private static void clock(String date, String time) {
        // All three strings are set together: the flag turns the test clock on, and the date and
        // time give the moment the agenda treats as now, in dd.MM.yyyy and HH:mm form.
        TestStrings.values.put(R.string.agenda_test_is_active, "true");
        TestStrings.values.put(R.string.agenda_test_date, date);
        TestStrings.values.put(R.string.agenda_test_time, time);
    }

    private static Activity openAgenda(Host host) throws Exception {
        // Starts a fresh app, then opens the agenda from its dashboard.
        return openAgenda(host, StartTest.startApp(host));
    }

    private static Activity openAgenda(Host host, Activity dashboard) throws Exception {
        // The drawer's row index is found by title, and that same index is used as both the view
        // position and the item id for the click.
        ListView drawer = dashboard.findViewById(R.id.list_slidermenu);
        int position = StartTest.drawerTitles(drawer).indexOf("Programm");
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        // Waits up to 10000 for an AgendaActivity to appear, and returns it.
        return host.runUntil(a -> a instanceof AgendaActivity, 10000);
    }

    /** The texts of the list rows, top to bottom, once the list has been laid out again. */
    private static List<String> rows(Activity agenda) {
        // Idles the main looper for 100 ms so posted adapter updates and layout passes run before
        // the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return Host.visibleTexts(agenda.findViewById(R.id.recyclerView));
    }

    /** Taps the list row that shows the text. */
    private static void tapRow(Activity agenda, String text) {
        // Only rows that are currently laid out as children are searched, so a row scrolled out of
        // view cannot be tapped.
        RecyclerView list = agenda.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.visibleTexts(list.getChildAt(i)).contains(text)) {
                // The first matching row is clicked, and the search stops there.
                list.getChildAt(i).performClick();
                return;
            }
        }
        // The error message lists the rows that are present, to show what the list held instead.
        throw new AssertionError("no row " + text + " in " + rows(agenda));
    }

    /** Changes the cached articles of a module, as a later load from the portal could leave them. */
    static void editCache(String featureName, Consumer<JsonArray> edit) {
        // Each cache row for the feature is edited on its own; if there is no row, the edit is
        // never called.
        CacheModelDao dao = App.getInstance().getDaoSession().getCacheModelDao();
        for (CacheModel row : dao.queryBuilder().where(CacheModelDao.Properties.FeatureName.eq(featureName)).list()) {
            // The stored value is a JSON object whose "articles" array is passed to the edit. Gson
            // hands back the array held inside the object, so changes made to it land in value.
            JsonObject value = JsonParser.parseString(row.getValue()).getAsJsonObject();
            edit.accept(value.getAsJsonArray("articles"));
            // The edited object is serialised back and written over the same row, so the next load
            // in the app reads the changed articles.
            row.setValue(value.toString());
            dao.update(row);
        }
    }

    private static boolean imageShown(Activity a) {
        ImageView image = a.findViewById(R.id.imageView);
        // The image counts as shown only when it is visible and has a drawable, so callers can
        // wait for an image that loads after the screen opens.
        return image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
    }

    @Test
    public void dayStripPicksTheDayAndNowReturnsToTheCurrentItem() throws Exception {
        // At 15:30 on 17.12.2026, the 15:00–16:00 item is running, so it should carry the "Jetzt"
        // marker, and the 10:00–11:00 item comes before it.
        clock("17.12.2026", "15:30");
        Host host = new Host();
        Activity agenda = openAgenda(host);
        // the strip shows five days around the two event days, today selected
        List<String> strip = Host.visibleTexts(agenda.findViewById(R.id.activity_calendar_container));
        // The strip text is read in view order: the month name, then a weekday and day number for
        // each of the five days 16 to 20.
        assertEquals(List.of("Dezember", "Mi", "16", "Do", "17", "Fr", "18", "Sa", "19", "So", "20"), strip);
        // today's items in time order, the running one marked
        assertEquals(List.of("10:00\n11:00", "Eroeffnung", "Begruessung", "Anna Berg",
                "15:00\n16:00", "Jetzt", "Frische-Trends", "Vortrag", "Ben Kraus"), rows(agenda));

        // The third day button selects the day after today in this strip, which holds a different
        // set of items.
        agenda.findViewById(R.id.date3).performClick();
        List<String> nextDay = rows(agenda);
        // The index comparisons check that this day's items are listed in time order.
        assertTrue(nextDay.toString(), nextDay.indexOf("Kassen der Zukunft") < nextDay.indexOf("Mittagspause")
                && nextDay.indexOf("Mittagspause") < nextDay.indexOf("Kaffeepause"));
        assertFalse(nextDay.contains("Eroeffnung"));

        // "Now" should bring back today's list with the running item, even though another day was
        // selected.
        agenda.onOptionsItemSelected(new RoboMenuItem(R.id.action_now));
        // rows is read a second time for the failure message, after another 100 ms idle.
        assertTrue(rows(agenda).toString(), rows(agenda).containsAll(List.of("Jetzt", "Frische-Trends")));
    }

    @Test
    public void favouritesOnlyShowTheStarredItemAcrossReopeningUntilAllAreShownAgain() throws Exception {
        // At 09:00 nothing has started yet, and the first row is the 10:00 item "Eroeffnung".
        clock("17.12.2026", "09:00");
        Activity agenda = openAgenda(new Host());
        RecyclerView list = agenda.findViewById(R.id.recyclerView);
        // Taps the star on the first row only, which marks that item as a favourite.
        list.getChildAt(0).findViewById(R.id.agenda_favorite).performClick();
        // Turning the filter on should leave only the starred item.
        agenda.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorites));
        assertTrue(rows(agenda).contains("Eroeffnung"));
        assertFalse(rows(agenda).contains("Frische-Trends"));

        // A new Host and a fresh agenda still show only the favourite, so both the star and the
        // filter state outlive the screen.
        agenda = openAgenda(new Host());
        assertTrue(rows(agenda).contains("Eroeffnung"));
        assertFalse(rows(agenda).contains("Frische-Trends"));
        // Selecting the favourites item again turns the filter off, so all items are listed once
        // more.
        agenda.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorites));
        assertTrue(rows(agenda).containsAll(List.of("Eroeffnung", "Frische-Trends")));
    }

    @Test
    public void presentationDetailLinksToRoomSpeakerDocumentAndTheCalendar() throws Exception {
        // Again 09:00 on the first day, so "Eroeffnung" at 10:00 is in the list and in the future.
        clock("17.12.2026", "09:00");
        Host host = new Host();
        tapRow(openAgenda(host), "Eroeffnung");
        Activity detail = host.runUntil(a -> a instanceof AgendaPresentationDetailActivity, 10000);
        // Texts are read from the whole window, so the title, category, room, description, speaker
        // and document section are all checked together.
        List<String> texts = Host.visibleTexts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Eroeffnung", "Handel", "Saal A", "Start der Messe.",
                "Referenten", "Anna Berg", "Einkauf", "Dokumente", "Programm")));

        // Each link below is clicked on the first detail screen, and each must open its own target
        // screen.
        detail.findViewById(R.id.room_container).performClick();
        assertTrue(Host.showing("Erdgeschoss links.").test(host.runUntil(a -> a instanceof AgendaRoomDetailActivity, 10000)));
        detail.findViewById(R.id.speaker1).performClick();
        assertTrue(Host.showing("Ansprechpartner fuer Einkauf").test(host.runUntil(a -> a instanceof ContactsDetailActivity, 10000)));
        detail.findViewById(R.id.document1).performClick();
        Activity web = host.runUntil(a -> a instanceof WebAppActivity, 10000);
        // The document link opens the in-app web view with the document's URL on the local server,
        // passed in the "URL" extra.
        assertEquals(server.base() + "/web/programm.pdf", web.getIntent().getStringExtra("URL"));

        // add to calendar: only after the confirm dialog
        RoboMenu menu = new RoboMenu(detail);
        // The menu is built and prepared by hand, as the framework would do, so that item titles
        // and visibility can be read.
        detail.onCreateOptionsMenu(menu);
        detail.onPrepareOptionsMenu(menu);
        assertEquals("In den Kalender", menu.findItem(R.id.action_calendar).getTitle().toString());
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_calendar));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Selecting the calendar item alone must not start anything; the confirm dialog has to
        // come first.
        assertNull(app.peekNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click handler start the calendar intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent calendar = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("content://com.android.calendar/events", calendar.getDataString());
        assertEquals("Eroeffnung", calendar.getStringExtra("title"));
        // beginTime is 17.12.2026 10:00, parsed in the JVM's default time zone as epoch
        // milliseconds; the default of 0 would fail the check if the extra were missing.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm").parse("17.12.2026 10:00").getTime(), calendar.getLongExtra("beginTime", 0));

        // The ask-the-expert item is visible for this item, and it opens that screen with the
        // item's expert article guid.
        assertTrue(menu.findItem(R.id.action_ask_the_expert).isVisible());
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_ask_the_expert));
        Activity ask = host.runUntil(a -> a instanceof AskTheExpertDetailActivity, 10000);
        assertEquals("AE-1", ask.getIntent().getStringExtra("ARTICLEGUID"));
    }

    @Test
    public void eventAndRoomDetailsShowTextAndImageAndAnItemWithoutDetailsStaysInTheList() throws Exception {
        // On 18.12.2026 at 09:00 the list shows the second day, with "Kaffeepause" and
        // "Mittagspause".
        clock("18.12.2026", "09:00");
        Host host = new Host();
        Activity agenda = openAgenda(host);
        tapRow(agenda, "Kaffeepause");
        // After 300 of settling, the agenda is still on top, which shows that tapping
        // "Kaffeepause" opened no detail screen.
        host.settle(300);
        assertSame(agenda, host.top());

        tapRow(agenda, "Mittagspause");
        // The wait lasts until the image has loaded as well, not just until the activity exists.
        Activity event = host.runUntil(a -> a instanceof AgendaEventDetailActivity && imageShown(a), 10000);
        List<String> texts = Host.visibleTexts(event.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Mittagspause", "Imbiss im Foyer.", "Saal A")));

        // The room link on the event detail opens the room screen, and the test waits for its
        // image too.
        event.findViewById(R.id.room_container).performClick();
        Activity room = host.runUntil(a -> a instanceof AgendaRoomDetailActivity && imageShown(a), 10000);
        assertTrue(Host.visibleTexts(room.getWindow().getDecorView()).containsAll(List.of("Saal A", "Erdgeschoss links.")));
    }

    @Test
    public void withNothingCachedAndOfflineNowAndFavouritesDoNotCrash() throws Exception {
        clock("17.12.2026", "09:00");
        Host host = new Host();
        Activity dashboard = StartTest.startApp(host);
        // Deletes every cached Agenda row after start, so the agenda has nothing stored to show.
        App.getInstance().getDaoSession().getCacheModelDao().queryBuilder()
                .where(CacheModelDao.Properties.FeatureName.eq("Agenda")).buildDelete().executeDeleteWithoutDetachingEntities();
        // With no active network info, the app sees itself as offline and cannot load the agenda
        // either.
        shadowOf((ConnectivityManager) dashboard.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity agenda = openAgenda(host, dashboard);
        host.settle(300);
        // The screen then shows the no_data text from resources.
        assertTrue(Host.showing(agenda.getString(R.string.no_data)).test(agenda));

        agenda.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorites));
        // Turning favourites on still changes the shared favourites state even with an empty list.
        assertTrue(AgendaFavoritesState.getInstance().shouldShowFavorites());
        // There is no assertion after "now"; the test passes as long as neither menu action
        // throws.
        agenda.onOptionsItemSelected(new RoboMenuItem(R.id.action_now));
    }

    @Test
    public void aDetailTextHoldingNullIsLeftOutAndAnEntryWithoutEndIsSkipped() throws Exception {
        clock("18.12.2026", "09:00");
        Host host = new Host();
        Activity dashboard = StartTest.startApp(host);
        // The cache is edited after the app has started but before the agenda opens, so the agenda
        // reads the edited data.
        editCache("Agenda", articles -> {
            // Gives one existing article an explicit JSON null description instead of a string.
            articles.get(3).getAsJsonObject().add("Beschreibung", JsonNull.INSTANCE); // Mittagspause
            // The added article has a "Start" but no "End" key, unlike a complete entry.
            articles.add(JsonParser.parseString("{\"ArticleGuid\": \"AG-9\", \"ArticleNumber\": \"3109\", \"Typ\": \"2\","
                    + " \"Titel\": \"Ohne Ende\", \"Start\": \"18.12.2026 16:00\", \"Event1\": \"Ohne Ende\", \"Sort\": \"5\"}"));
        });
        // Gives the first room a null "Text" as well, so the room screen must cope with it too.
        editCache("Rooms", rooms -> rooms.get(0).getAsJsonObject().add("Text", JsonNull.INSTANCE));
        Activity agenda = openAgenda(host, dashboard);
        // The item with the null text is still listed, but the item without an end is left out.
        assertTrue(rows(agenda).toString(), rows(agenda).contains("Mittagspause") && !rows(agenda).contains("Ohne Ende"));

        tapRow(agenda, "Mittagspause");
        Activity event = host.runUntil(a -> a instanceof AgendaEventDetailActivity, 10000);
        // The event screen still shows its title when the description is null.
        assertTrue(Host.showing("Mittagspause").test(event));
        event.findViewById(R.id.room_container).performClick();
        Activity room = host.runUntil(a -> a instanceof AgendaRoomDetailActivity, 10000);
        // The room screen still shows its name when the room text is null.
        assertTrue(Host.showing("Saal A").test(room));
    }
}
