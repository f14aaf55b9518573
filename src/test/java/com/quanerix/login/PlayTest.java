/*
 * Runs the install referrer, in-app update and billing calls through the real Play libraries on a
 * device where the billing service cannot be bound, and checks the signals they produce. Each test
 * gets a fresh Example.
 */
package com.quanerix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 6, 7 and 10 on a device without the Play Store, through the real Play libraries. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private Example game;

    @Before
    public void setUp() throws Exception {
        game = new Example();
    }

    @Test
    public void installReferrerIsEmptyWithoutPlayStore() throws Throwable {
        game.call("install_referrer");
        // The referrer signal arrives with a single empty argument when no referrer can be read.
        assertEquals("install_referrer()", game.next());
    }

    @Test
    public void appUpdateReportsTheLibraryError() throws Throwable {
        String noPlayStore = "app_update(error, -9: Install Error(-9): The Play Store app is either"
            + " not installed or not the official version.";
        game.call("app_update", false);
        // Only the start is compared because the library's message continues past this text; both
        // argument values give the same -9 error.
        assertTrue(game.next().startsWith(noPlayStore));
        game.call("app_update", true);
        assertTrue(game.next().startsWith(noPlayStore));
    }

    @Test
    public void billingIsNotReadyWithoutPlayStore() throws Throwable {
        game.call("billing_products", "coins_100");
        // Before billing_start there is no connection, so a product query is refused at once.
        assertEquals("billing_event(error, billing não está pronto)", game.next());
        game.call("billing_start");
        // Code 3 comes from the billing library, since Example's constructor made binding to its
        // service fail.
        assertEquals("billing_event(error, setup 3: Billing service unavailable on device.)", game.next());
        game.call("billing_products", "coins_100");
        assertEquals("billing_event(error, billing não está pronto)", game.next());
        game.call("billing_buy", "coins_100", "account-1");
        // No product details were ever fetched, so the purchase reports the product id that it
        // cannot find.
        assertEquals("billing_event(error, produto indisponível: coins_100)", game.next());
        game.call("billing_pending");
        // billing_pending emits nothing here, so next returns null after its full 5 s wait.
        assertNull(game.next());
    }
}
