/*
 * Checks that the manifest meta-data leads Godot to NtiLogin, that the plugin declares its five
 * signals with the expected argument counts, and that the game can call it.
 */
package com.quanerix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: Godot finds the plugin through the manifest and the game reaches it. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Test
    public void manifestRegistersThePluginWithItsSignals() throws Throwable {
        Example game = new Example();
        assertTrue(game.plugin instanceof NtiLogin);
        assertEquals("NtiLogin", game.plugin.getPluginName());
        Map<String, Integer> arity = new TreeMap<>();
        for (SignalInfo s : game.plugin.getPluginSignals()) arity.put(s.getName(), s.getParamTypes().length);
        // TreeMap sorts by signal name, so the comparison does not depend on the order of the set
        // that getPluginSignals returns.
        assertEquals("{ad_event=2, app_update=2, billing_event=2, install_referrer=1, login_result=3}",
            arity.toString());
        // take_link answers the empty string when no link is waiting.
        assertEquals("", game.call("take_link"));
    }
}
