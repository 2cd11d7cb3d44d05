/*
 * Checks that module data is loaded through the Azure cache and that the app falls back to the
 * portal when the cache is unreachable. The first test starts a second local server that serves a
 * copy of the config with the Azure cache on by default, and points the app's mobile service
 * client at it. It then checks which server got which request: the config request with its hash,
 * image update checks, and a second start whose current hashes leave the cached config unchanged.
 * The second test points the client at a port where nothing listens, and expects one config
 * request to the portal and a working dashboard.
 */
package de.rennemex.mlfbase;

import android.app.Activity;
import android.content.Intent;

import com.microsoft.windowsazure.mobileservices.MobileServiceClient;

import de.rennemex.mlfbase.features.dashboard.DashboardActivity;
import de.rennemex.mlfbase.features.splash_screen.SplashScreenActivity;
import de.rennemex.mlfbase.persistance.FilePersister;
import de.rennemex.mlfbase.stubserver.StubServer;
import de.rennemex.mlfbase.utility.PEModulesUrlHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Config and module data through the Azure cache, and the fall back to the portal when it is unreachable. */
@RunWith(RobolectricTestRunner.class)
public class AzureTest extends AppTest {
    /**
     * Set only by the first test; closeHost stops it when it was started.
     */
    private StubServer azure;

    /**
     * This overrides AppTest.closeHost under the same name, so only this version runs; it must
     * close the host too.
     */
    @After
    public void closeHost() {
        new Host().close();
        if (azure != null) {
            azure.stop();
        }
    }

    @Test
    public void withTheCacheOnConfigDataAndImagesComeFromAzureAndCurrentHashesKeepTheCache() throws Exception {
        azure = serverWithAzureCacheOn();
        // The preference is set as well as the server's config default.
        App.preferences.edit().putBoolean(App.AzureCacheEnabledKey, true).commit();
        // an offer image and a poster shown by an earlier run, cached without a hash
        String image = PEModulesUrlHelper.getImageUrlForPEImageService(azure.base() + "/images/img", "article.png",
                App.getInstance().DisplayWidth, App.getInstance().DisplayWidth);
        // The poster URL is built from a template for the article guid IP-1 and the pattern A4.
        String poster = PEModulesUrlHelper.getImageUrlForPEPosterService(azure.base()
                + "/poster?ArticleGuid=%@&PatternName=%@&WindowWidth=%@&WindowHeight=%@&Token=%@", "IP-1", "A4");
        // Each URL gets a row with the hash "NotSet" and an expiration of 0, as if it had been
        // shown before but never given a server hash.
        for (String url : new String[] {image, poster}) {
            ImageModel shown = new ImageModel();
            shown.setURL(url);
            shown.setHash("NotSet");
            shown.setModified(System.currentTimeMillis());
            shown.setExpirationDate(0L);
            App.getInstance().getDaoSession().insert(shown);
        }

        Host host = new Host();
        StartTest.startApp(host);
        host.runUntil(Host.showing("Adventsangebote"), 10000);
        // The first ConfigCache request carries Hash=NotSet, because no current config hash is
        // stored yet.
        assertTrue(azure.requestsTo("/azure/tables/ConfigCache").get(0).contains("Hash=NotSet"));
        // No module data was read from the Azure server's /data/ path, and no AppStart.ashx
        // request reached the portal.
        assertTrue(azure.requestsTo("/data/").isEmpty());
        assertTrue(server.requestsTo("/AppStart.ashx").isEmpty());
        // the shown image of the newly loaded offers is checked and loaded again with the server's hash
        host.runUntil(a -> !imageHashes(image).contains("NotSet"), 10000);
        assertTrue(azure.requestsTo("/azure/api/checkforimageupdates").stream().anyMatch(r -> r.contains("File=article.png")));
        // The poster's update check, sent with its article guid, may come later than the image's,
        // so the test waits for it instead of asserting at once.
        host.runUntil(a -> azure.requestsTo("/azure/api/checkforimageupdates").stream().anyMatch(r -> r.contains("ArticleGuid=IP-1")), 10000);

        // second start: the hashes sent are current, the server answers "304" and the cached data stays
        String config = FilePersister.getInstance().readString("CACHE_CONFIG");
        azure.requests.clear();
        host = new Host();
        host.launch(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        // The second start goes through the splash screen, and is given up to 60000 to reach the
        // dashboard.
        host.runUntil(a -> a instanceof DashboardActivity, 60000);
        // This time the config request sends the hash stored from the first run.
        assertTrue(azure.requestsTo("/azure/tables/ConfigCache").get(0).contains("Hash=" + App.preferences.getString(App.AzureConfigCacheCurrentHash, "")));
        // The config file is unchanged, because the server treated the sent hashes as current.
        assertEquals(config, FilePersister.getInstance().readString("CACHE_CONFIG"));
        // The cached AppBanner data still holds the offer loaded in the first run.
        assertTrue(App.getInstance().getDaoSession().getCacheModelDao().queryBuilder()
                .where(CacheModelDao.Properties.Category.eq("AppBanner")).list().get(0).getValue().contains("Adventsangebote"));
    }

    @Test
    public void unreachableAzureFallsBackToThePortal() throws Exception {
        // nothing cached yet, so the app asks the Azure cache for the config first
        int closedPort;
        // Binding to port 0 takes a free port; closing the socket leaves nothing listening there,
        // so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        App.AzureCacheMobileServiceClient = new MobileServiceClient("http://127.0.0.1:" + closedPort + "/", "key", App.getInstance());

        Activity dashboard = StartTest.startApp(new Host());
        // The portal's ConfigService.ashx is asked exactly once, which shows the fall back after
        // the failed cache request.
        assertEquals(1, server.requestsTo("/ConfigService.ashx").size());
        List<String> texts = Host.visibleTexts(dashboard.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Angebote", "Einkaufsliste")));
    }

    /** A server with its own config, which turns the Azure cache on by default; the app's cache client asks it. */
    private static StubServer serverWithAzureCacheOn() throws IOException {
        // The temporary directory mirrors the main server's data: config.json is copied with its
        // default switched, and articles and images are symbolic links to the originals.
        Path dir = Files.createTempDirectory("azure");
        Path data = server.data().toAbsolutePath();
        Files.writeString(dir.resolve("config.json"), Files.readString(data.resolve("config.json"))
                .replace("\"AzureCacheEnableDefaultValue\": false", "\"AzureCacheEnableDefaultValue\": true"));
        Files.createSymbolicLink(dir.resolve("articles"), data.resolve("articles"));
        Files.createSymbolicLink(dir.resolve("images"), data.resolve("images"));
        // The empty name resolves to the directory itself. Its deleteOnExit is registered first,
        // and Java deletes in reverse order of registration, so the links and file go before the
        // directory.
        for (String file : new String[] {"", "config.json", "articles", "images"}) {
            dir.resolve(file).toFile().deleteOnExit();
        }
        StubServer azure = new StubServer(dir);
        // start returns the server's base URL; the app's cache client is pointed at its /azure/
        // path.
        App.AzureCacheMobileServiceClient = new MobileServiceClient(azure.start() + "/azure/", "key", App.getInstance());
        return azure;
    }

    /**
     * Returns the hash of each cached image row whose URL matches exactly, and an empty list if
     * there is none.
     */
    private static List<String> imageHashes(String url) {
        List<String> hashes = new java.util.ArrayList<>();
        for (ImageModel m : App.getInstance().getDaoSession().getImageModelDao().queryBuilder()
                .where(ImageModelDao.Properties.URL.eq(url)).list()) {
            hashes.add(m.getHash());
        }
        return hashes;
    }
}
