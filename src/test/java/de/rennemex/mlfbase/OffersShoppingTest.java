/*
 * Robolectric tests for the offers list, article details, the filtered article list, the shopping
 * list and barcode scanning into it. Each test builds a new Host, opens a feature from the
 * dashboard's first tile or its drawer and waits with runUntil for the screen. It clicks rows,
 * buttons, menu items and dialog buttons. It reads the results from the shopping list DAO and from
 * views that the adapters build. Scanning runs in two hops: the capture screen returns to a
 * scanner activity, and that activity returns to the shopping list, so each hop needs its own
 * returnResult.
 */
package de.rennemex.mlfbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import de.rennemex.mlfbase.features.article_detail.ArticleDetailActivity;
import de.rennemex.mlfbase.features.barcodereader.BarcodeCaptureActivity;
import de.rennemex.mlfbase.features.offers.OffersActivity;
import de.rennemex.mlfbase.features.shopping_list.ShoppingListActivity;
import de.rennemex.mlfbase.types.ConfigModule;
import de.rennemex.mlfbase.utility.PEConfigReader;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Offers, article detail, the filtered article list, the shopping list and the barcode scanner. */
@RunWith(RobolectricTestRunner.class)
public class OffersShoppingTest extends AppTest {
    /** Starts the app and opens the offers from the dashboard's first tile; returns their list. */
    private static ListView openOffers(Host host) throws Exception {
        // A fresh app start; a click on the grid's first child opens the offers.
        Activity dashboard = StartTest.startApp(host);
        ((GridView) dashboard.findViewById(R.id.fragment_dashboard_page_page)).getChildAt(0).performClick();
        // Waits until the offers show a known row, then takes the first ListView below the decor
        // view.
        return listIn(host.runUntil(Host.showing("Aepfel"), 10000).getWindow().getDecorView());
    }

    @Test
    public void offersShowValidOffersInSectionsAndPutThemOnTheShoppingList() throws Exception {
        Host host = new Host();
        ListView list = openOffers(host);
        // group headers and rows in sort order; the expired offer and the one sorted -1 are left out;
        // a subgroup name under two groups heads each group's own offers
        assertEquals(List.of("Obst & Gemuese / Frisch", "Aepfel", "Woche", "Birnen",
                "Getraenke / Saefte", "Orangensaft", "Woche", "Wasser"), listTexts(list));

        // rowShowing looks only at rows that are laid out.
        View apples = rowShowing(list, "Aepfel");
        apples.findViewById(R.id.offerItemRowPlusBtn).performClick();
        apples.findViewById(R.id.offerItemRowPlusBtn).performClick();
        // Two clicks give the counter 2 and the stored quantity 2.
        assertEquals("2", ((TextView) apples.findViewById(R.id.offerItemRowCounterText)).getText().toString());
        assertEquals(2, (int) shoppingList().get(0).getQuantity());
        assertEquals(View.VISIBLE, OffersActivity.badgeCounter.getVisibility());
        // The badge counts entries, not units: one entry with quantity 2 shows 1.
        assertEquals("1", OffersActivity.badgeCounter.getText().toString());
        apples.findViewById(R.id.offerItemRowMinusTxt).performClick();
        assertEquals(1, (int) shoppingList().get(0).getQuantity());
        apples.findViewById(R.id.offerItemRowMinusTxt).performClick();
        // A minus at quantity 1 deletes the entry and hides the row's counter.
        assertTrue(shoppingList().isEmpty());
        assertEquals(View.GONE, apples.findViewById(R.id.offerItemRowCounterBox).getVisibility());

        // a tap opens the article detail, whose menu adds the offer too
        int position = listTexts(list).indexOf("Orangensaft");
        // No view is passed; the position also serves as the id.
        list.performItemClick(null, position, position);
        Activity detail = host.runUntil(a -> a instanceof ArticleDetailActivity, 10000);
        assertTrue(Host.visibleTexts(detail.getWindow().getDecorView()).containsAll(List.of("Orangensaft", "100 % Saft.")));
        shadowOf(detail).clickMenuItem(R.id.action_addtoshoppinglist);
        ShoppingListModel added = shoppingList().get(0);
        // The stored guid joins the offer's guid and its name with ###.
        assertEquals("OF-2###Orangensaft", added.getArticleGuid());
        assertEquals("Offers", added.getFromModule());
    }

    @Test
    public void offerRowsKeepTheirPriceColourAndCountWhenTheListReusesThem() throws Exception {
        Host host = new Host();
        ListView list = openOffers(host);
        int juicePosition = listTexts(list).indexOf("Orangensaft");
        // A row built from a null convertView, for a position that may not be laid out.
        View juice = list.getAdapter().getView(juicePosition, null, list);
        View apples = rowShowing(list, "Aepfel");
        // each price box keeps its own theme's colour
        ConfigModule config = PEConfigReader.getModuleByString("Offers");
        // Apples use the first price colour and the juice the second, so each row keeps its own
        // colour.
        assertEquals(config.getColorAsInt("ItemPriceBackColor1"), priceColour(apples));
        assertEquals(config.getColorAsInt("ItemPriceBackColor2"), priceColour(juice));

        apples.findViewById(R.id.offerItemRowPlusBtn).performClick();
        apples.findViewById(R.id.offerItemRowPlusBtn).performClick();
        // the list hands the apples' row to the juice, which is not on the shopping list yet
        juice = list.getAdapter().getView(juicePosition, apples, list);
        juice.findViewById(R.id.offerItemRowPlusBtn).performClick();
        // The counter shows 1, not 3, and the juice is added, so the reused row acts on the
        // juice's data.
        assertEquals("1", ((TextView) juice.findViewById(R.id.offerItemRowCounterText)).getText().toString());
        assertEquals(List.of("Aepfel", "Orangensaft"), names(shoppingList()));
        // the juice's entry is removed elsewhere; minus takes the row's count away
        App.getInstance().getDaoSession().getShoppingListModelDao().delete(shoppingList().get(1));
        juice.findViewById(R.id.offerItemRowMinusTxt).performClick();
        // With the entry already gone, minus hides the counter and leaves the apples untouched.
        assertEquals(View.GONE, juice.findViewById(R.id.offerItemRowCounterBox).getVisibility());
        assertEquals(List.of("Aepfel"), names(shoppingList()));
    }

    private static int priceColour(View row) {
        // The price background is a GradientDrawable; its ColorStateList's default colour is
        // compared.
        return ((GradientDrawable) row.findViewById(R.id.offerItemRowPrice).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void filteredArticleListOpensTheArticleDetailThatAddsToTheShoppingList() throws Exception {
        Host host = new Host();
        open(host, "Sortiment");
        Activity articles = host.runUntil(Host.showing("Butter"), 10000);
        // Clicks the laid-out row that shows Butter.
        rowShowing((ListView) articles.findViewById(R.id.list), "Butter").performClick();
        Activity detail = host.runUntil(a -> a instanceof ArticleDetailActivity, 10000);
        assertTrue(Host.visibleTexts(detail.getWindow().getDecorView()).containsAll(List.of("Butter", "Alm")));
        shadowOf(detail).clickMenuItem(R.id.action_addtoshoppinglist);
        ShoppingListModel added = shoppingList().get(0);
        assertEquals("FA-2###Butter", added.getArticleGuid());
        // The origin names the list the article came from; the guid uses the same ### form as
        // offers.
        assertEquals("FilteredList_Article", added.getOrigin());
    }

    @Test
    public void shoppingListStrikesOrganizesAddsSharesDeletesAndLinksToTheOrigin() throws Exception {
        // This entry is stored before the app starts, so the list shows it as "2 Aepfel"; cell
        // mode 1 is a normal row and 2 a struck one, as the assertions below show.
        ShoppingListModel offer = new ShoppingListModel();
        offer.setItemName("Aepfel");
        offer.setQuantity(2);
        offer.setQuantityStep(1);
        offer.setOrigin("Offers");
        offer.setFromModule("Offers");
        offer.setCellMode(1);
        offer.setArticleGuid("OF-1###Aepfel");
        App.getInstance().getDaoSession().getShoppingListModelDao().insert(offer);
        Host host = new Host();
        open(host, "Einkaufsliste");
        Activity shopping = host.runUntil(Host.showing("2 Aepfel"), 10000);
        ListView list = shopping.findViewById(R.id.listView);

        // a tap strikes the item through, the check mark restores it
        rowShowing(list, "2 Aepfel").performClick();
        // Idling lets the list redraw before the row is looked up again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, (int) shoppingList().get(0).getCellMode());
        // The row is fetched anew because the list may have rebuilt its children.
        TextView text = rowShowing(list, "2 Aepfel").findViewById(R.id.mainText);
        assertTrue((text.getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        rowShowing(list, "2 Aepfel").findViewById(R.id.check_mark).performClick();
        assertEquals(1, (int) shoppingList().get(0).getCellMode());

        // organize: + and - change the quantity by its step
        shadowOf(shopping).clickMenuItem(R.id.action_organize);
        shadowOf(Looper.getMainLooper()).idle();
        // In organize mode this handle acts as plus: quantity 2 plus step 1 gives 3.
        rowShowing(list, "2 Aepfel").findViewById(R.id.drag_handle).performClick();
        assertEquals(3, (int) shoppingList().get(0).getQuantity());
        shadowOf(Looper.getMainLooper()).idle();
        // The row's text now reads 3, and minus goes back to 2.
        rowShowing(list, "3 Aepfel").findViewById(R.id.minus).performClick();
        assertEquals(2, (int) shoppingList().get(0).getQuantity());
        shadowOf(shopping).clickMenuItem(R.id.action_organize_finish);

        // manual entry: an empty name is refused
        assertEquals(List.of("Aepfel"), names(enterManually(shopping, " ")));
        assertEquals(List.of("Aepfel", "Brot"), names(enterManually(shopping, "Brot")));
        // the pencil renames a manual entry (shown without a quantity); an empty name keeps the old one
        assertEquals(List.of("Aepfel", "Brot"), names(rename(list, " Brot", " ")));
        assertEquals(List.of("Aepfel", "Vollkornbrot"), names(rename(list, " Brot", "Vollkornbrot")));

        // share by mail: the chooser holds the list in the MailBody template
        shadowOf(shopping).clickMenuItem(R.id.action_share);
        // The chooser is taken from the queue here, so Host does not launch it.
        Intent chooser = shadowOf(shopping).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The inner mail intent carries the list text, trimmed of surrounding whitespace.
        assertEquals("Einkaufsliste:\n2 Aepfel\nVollkornbrot", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

        // the offer's origin icon opens its article detail
        shadowOf(Looper.getMainLooper()).idle();
        // Outside organize mode, the handle on the offer's row is the origin icon.
        rowShowing(list, "2 Aepfel").findViewById(R.id.drag_handle).performClick();
        Activity detail = host.runUntil(a -> a instanceof ArticleDetailActivity, 10000);
        assertTrue(Host.visibleTexts(detail.getWindow().getDecorView()).contains("Aepfel"));
        // back resumes the shopping list and returns the activity, which the test keeps using.
        shopping = host.back();

        // delete all, after confirming
        shadowOf(shopping).clickMenuItem(R.id.action_deleteall);
        // The positive button confirms the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shoppingList().isEmpty());
        assertTrue(Host.showing("Die Einkaufsliste ist leer.").test(shopping));
    }

    @Test
    public void aScannedBarcodeIsLookedUpAndPutOnTheShoppingList() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Host host = new Host();
        open(host, "Einkaufsliste");
        Activity shopping = host.runUntil(a -> a instanceof ShoppingListActivity, 10000);
        // The empty list's menu hides delete-all.
        assertFalse(deleteAllShown(shopping));

        scan(host, shopping, "4006381333931");
        host.runUntil(Host.showing("1 Kaffee Crema"), 10000);
        // the list has a row now, so its menu offers delete-all
        assertTrue(deleteAllShown(shopping));
        scan(host, shopping, "4006381333931");
        host.runUntil(Host.showing("2 Kaffee Crema"), 10000);
        // Two requests show that the second scan of the same EAN looked it up again, and the
        // quantity rose to 2.
        assertEquals(2, server.requestsTo("/peapi/article?Ean=4006381333931").size());

        scan(host, shopping, "5901234123457");
        assertEquals("Artikel nicht gefunden", ShadowToast.getTextOfLatestToast());
        // An unknown EAN shows a toast and adds nothing.
        assertEquals(1, shoppingList().size());
    }

    /** Whether the shopping list's last prepared menu shows delete-all. */
    private static boolean deleteAllShown(Activity shopping) {
        // Reads the activity's menu field, the menu it last prepared.
        return org.robolectric.util.ReflectionHelpers.<android.view.Menu>getField(shopping, "menu").findItem(R.id.action_deleteall).isVisible();
    }

    /** Scan from the menu: the camera hands the capture screen a frame showing the EAN-13 code. */
    private static void scan(Host host, Activity shopping, String ean) throws Exception {
        shadowOf(shopping).clickMenuItem(R.id.action_scanbarcode);
        Activity capture = host.runUntil(a -> a instanceof BarcodeCaptureActivity, 10000);
        Host.showBarcode(capture, BarcodeFormat.EAN_13, ean);
        assertTrue(capture.isFinishing());
        // The capture result goes to the scanner activity, which looks up the code.
        Activity scanner = host.returnResult();
        // The scanner finishes when its lookup ends; its result then goes back to the shopping
        // list.
        host.runUntil(a -> scanner.isFinishing(), 10000);
        host.returnResult();
    }

    private static List<ShoppingListModel> enterManually(Activity shopping, String name) {
        // This menu item opens the name dialog.
        shadowOf(shopping).clickMenuItem(R.id.action_createentry);
        return confirmName(name);
    }

    private static List<ShoppingListModel> rename(ListView list, String name, String newName) {
        // On a manual entry the handle is the pencil that opens the rename dialog.
        rowShowing(list, name).findViewById(R.id.drag_handle).performClick();
        return confirmName(newName);
    }

    /** Types the name into the open name dialog and confirms it. */
    private static List<ShoppingListModel> confirmName(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the list update before the DAO is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shoppingList();
    }

    private static List<String> names(List<ShoppingListModel> items) {
        List<String> names = new java.util.ArrayList<>();
        for (ShoppingListModel item : items) {
            names.add(item.getItemName());
        }
        return names;
    }

    /** Opens a feature from the dashboard's drawer after the app's start. */
    private static void open(Host host, String title) throws Exception {
        // Starts the app again and clicks the drawer row whose title matches.
        ListView drawer = StartTest.startApp(host).findViewById(R.id.list_slidermenu);
        int position = StartTest.drawerTitles(drawer).indexOf(title);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
    }

    private static List<ShoppingListModel> shoppingList() {
        // Every stored entry, in the DAO's default order.
        return App.getInstance().getDaoSession().getShoppingListModelDao().queryBuilder().list();
    }

    /**
     * Depth-first search that returns the first ListView found.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Per list position: the section header's texts or the row's title, as the list's adapter builds them. */
    private static List<String> listTexts(ListView list) {
        List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView title = v.findViewById(R.id.txtBigTitle);
            // Rows have a txtBigTitle. A header has none, so its visible texts are joined: "Obst &
            // Gemuese" and "Frisch" give "Obst & Gemuese / Frisch".
            texts.add(title != null ? title.getText().toString() : String.join(" / ", Host.visibleTexts(v)));
        }
        return texts;
    }

    private static View rowShowing(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // Fails with the text that no laid-out row shows.
        throw new AssertionError(text + " not shown");
    }
}
