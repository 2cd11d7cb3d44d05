package de.rennemex.mlfbase;

import org.junit.BeforeClass;

/** Base of the app's tests: the local server and its settings are in place before Robolectric makes the App. */
public abstract class AppTest {
    @BeforeClass
    public static void serverFirst() {
        Host.server();
    }
}
