/*
 * Tests the plugin's country lookup through Robolectric's TelephonyManager shadow, and the link
 * flow in which LinkActivity, picked by resolving a VIEW intent, either starts the game's launcher
 * activity or brings an existing game task forward, keeping the link for take_link.
 * LinkActivity.pendingLink is static, so setUp clears it before every test.
 */
package com.quanerix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Jobs 4 and 5: the SIM country, and links that LinkActivity hands to the game. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * The game's launcher component; it exists in the package manager only once a test registers
     * it, and is compared with the launched intent or the task's base intent.
     */
    private static final ComponentName GAME =
        new ComponentName("com.quanerix.login", "com.godot.game.GodotApp");
    private Example game;

    @Before
    public void setUp() throws Exception {
        LinkActivity.pendingLink = "";
        game = new Example();
    }

    @Test
    public void countryFromSimElseNetwork() throws Throwable {
        ShadowTelephonyManager tel = shadowOf((TelephonyManager)
            game.activity.getSystemService(Context.TELEPHONY_SERVICE));
        tel.setSimCountryIso("br");
        assertEquals("BR", game.call("country"));
        // With an empty SIM country the answer falls back to the network country, upper-cased:
        // "pt" gives "PT".
        tel.setSimCountryIso("");
        tel.setNetworkCountryIso("pt");
        assertEquals("PT", game.call("country"));
        // The test expects a network value that is not two letters, here "prt", to give "" rather
        // than "PRT".
        tel.setNetworkCountryIso("prt");
        assertEquals("", game.call("country"));
    }

    /** Starts the activity that the device picks for the intent. */
    private LinkActivity open(Intent intent) {
        // A missing manifest route to LinkActivity fails the test here: with no match picked is
        // null, and getClassName throws a NullPointerException.
        ComponentName picked = intent.resolveActivity(game.activity.getPackageManager());
        assertEquals(LinkActivity.class.getName(), picked.getClassName());
        return Robolectric.buildActivity(LinkActivity.class, intent.setComponent(picked)).setup().get();
    }

    @Test
    public void linkLaunchesTheGameAndIsTakenOnce() throws Throwable {
        // Registering GAME with a MAIN/LAUNCHER filter gives the package manager a launcher entry,
        // so the test can check that the intent LinkActivity starts targets it.
        shadowOf(game.activity.getPackageManager()).addActivityIfNotPresent(GAME);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.activity.getPackageManager()).addIntentFilterForActivity(GAME, launcher);

        LinkActivity link = open(new Intent(Intent.ACTION_VIEW, Uri.parse("syvora://invite?code=7"))
            .addCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(link.isFinishing());
        Intent launched = shadowOf(link).getNextStartedActivity();
        assertEquals(GAME, launched.getComponent());
        assertEquals(Uri.parse("syvora://invite?code=7"), launched.getData());
        // The flag check uses a mask because the launch intent may carry other flags besides
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // a start without a URI keeps the link that the game has not taken yet
        open(new Intent(game.activity, LinkActivity.class));
        // take_link hands out the stored link once and clears it, so the second call answers the
        // empty string.
        assertEquals("syvora://invite?code=7", game.call("take_link"));
        assertEquals("", game.call("take_link"));
    }

    @Test
    public void linkBringsTheGameTaskForward() {
        // ActivityManager is made to report one app task whose base intent is GAME, as if the game
        // were already running.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseIntent = new Intent().setComponent(GAME);
        shadowOf(task).setTaskInfo(info);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));

        LinkActivity link = open(new Intent(Intent.ACTION_VIEW, Uri.parse("syvora://shop")));
        assertTrue(shadowOf(task).hasMovedToFront());
        // With the existing task moved forward, no activity is started, and the link stays in the
        // static field for the game to take.
        assertNull(shadowOf(link).getNextStartedActivity());
        assertEquals("syvora://shop", LinkActivity.pendingLink);
    }
}
