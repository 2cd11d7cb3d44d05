package de.rennemex.mlfbase;

import de.rennemex.mlfbase.stubserver.StubServer;
import de.rennemex.mlfbase.utility.google_analytics.GA;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Base of the app's tests: the local server and its settings are in place before Robolectric
 * makes the App; each test starts with an empty request log and ends the host's screens and
 * services.
 */
public abstract class AppTest {
    static final StubServer server = Host.server();

    @BeforeClass
    public static void serverFirst() {
        Host.server();
    }

    @Before
    public void clearRequests() {
        server.requests.clear();
        GA.baseUrl = server.base() + "/collect";
    }

    @After
    public void closeHost() {
        new Host().close();
    }
}
