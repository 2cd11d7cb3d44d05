/*
 * Checks the two caches through the app's own readers, without the shared test setup. The first
 * test inserts a module row through the DAO and reads it back through CacheUtil by feature type
 * and name, including the null result and the NoDataException when nothing matches. The second
 * writes a config JSON to the file under CACHE_CONFIG, reloads PEConfigReader and reads module
 * sections from it; with the kiosk preference set, the reader's app section becomes the Kiosk
 * section.
 */
package de.rennemex.mlfbase;

import de.rennemex.mlfbase.base.NoDataException;
import de.rennemex.mlfbase.persistance.FilePersister;
import de.rennemex.mlfbase.types.Feature;
import de.rennemex.mlfbase.utility.CacheUtil;
import de.rennemex.mlfbase.utility.PEConfigReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The module cache in SQLite and the config cached on file, as the app's own readers see them. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    @Test
    public void moduleDataStoredInTheDaoIsReadBackPerTypeAndName() throws Exception {
        CacheModel row = new CacheModel();
        row.setFeatureName("Offers");
        row.setFeatureType(Feature.Offers.name());
        row.setCategory("");
        // The stored value is a JSON object with an articles array of two entries.
        row.setValue("{\"articles\":[{\"ArticleGuid\":\"g1\"},{\"ArticleGuid\":\"g2\"}]}");
        App.getInstance().getDaoSession().getCacheModelDao().insert(row);

        // getFeature returns the articles array, so index 1 is the object with ArticleGuid g2.
        assertEquals("g2", CacheUtil.getFeature(Feature.Offers, "Offers").get(1).getAsJsonObject().get("ArticleGuid").getAsString());
        // same name, other type: nothing cached
        assertNull(CacheUtil.getFeatureOrNull(Feature.Recipes, "Offers"));
        // getFeature throws NoDataException for a name with no row; reaching the next line fails
        // the test.
        try {
            CacheUtil.getFeature(Feature.Offers, "Other");
            throw new AssertionError("expected NoDataException");
        } catch (NoDataException expected) {
        }
    }

    @Test
    public void configCachedOnFileIsReadPerModuleAndKioskSwitchesTheAppSection() {
        // The config's default keeps kiosk off, so the first reload takes the App section.
        FilePersister.getInstance().persistString("{\"App\":{\"MainMenuFeatureTypes\":\"Offers\",\"MainMenuFeatures\":\"Offers\",\"Title\":\"normal\"},"
                + "\"Kiosk\":{\"MainMenuFeatureTypes\":\"Offers\",\"MainMenuFeatures\":\"Offers\",\"Title\":\"kiosk\"},"
                + "\"Settings\":{\"KioskModeDefaultValue\":false},\"Offers\":{\"Title\":\"Angebote\"}}", "CACHE_CONFIG");

        PEConfigReader.getInstance(true);
        assertEquals("Angebote", PEConfigReader.getModuleByString("Offers").getString("Title"));
        assertEquals("normal", PEConfigReader.getAppModule().getString("Title"));

        // The stored kiosk preference turns kiosk on after the next reload, even though the
        // config's default is false.
        App.preferences.edit().putBoolean(App.KioskEnabledKey, true).commit();
        PEConfigReader.getInstance(true);
        assertTrue(App.getInstance().kioskModeActive);
        assertEquals("kiosk", PEConfigReader.getAppModule().getString("Title"));
    }
}
