/*
 * Drives the NtiLogin plugin as the game would, on a Robolectric Activity where binding to the
 * Play Store billing service is refused. The constructor builds the Activity and a Godot whose
 * signal sink turns each emitted signal into text in a shared queue, then loads the plugin named
 * in the manifest meta-data. call invokes a plugin method by name and idles the main looper; next
 * then waits for the queued signals. The tests build one Example each and use call, then next; run
 * prints every answer.
 */
package com.quanerix.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Godot's part on a Robolectric device without the Play Store. It loads the plugin
 * that the manifest registers, calls its methods by name as the game does and prints what comes
 * back. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    final Activity activity;
    final GodotPlugin plugin;
    private final Godot godot;
    /** Each signal that the game receives, as "name(arg, ...)". */
    private final BlockingQueue<String> signals = new LinkedBlockingQueue<>();

    public Example() throws Exception {
        // No Play Store here: binding to its billing service is refused, as on such a device.
        shadowOf(RuntimeEnvironment.getApplication())
            .declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Arrays.toString gives "[loaded, ]" for the arguments "loaded" and "", and swapping the
        // brackets turns the signal into "ad_event(loaded, )", the form the tests compare against.
        godot = new Godot(activity, (name, args) ->
            signals.add(name + Arrays.toString(args).replace('[', '(').replace(']', ')')));
        // Throws IllegalArgumentException when the manifest names no plugin under this name, so a
        // missing registration fails construction.
        plugin = godot.loadPlugin("NtiLogin");
    }

    /** Calls a plugin method as the game does, then lets the main thread run. */
    Object call(String method, Object... args) throws Throwable {
        Object result = godot.call(plugin, method, args);
        // Without this idle, work the plugin posted to the main thread would not have run when the
        // caller looks for its signals.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** The next signal, waiting up to 5 s for one; null if none came. */
    String next() throws InterruptedException {
        // 500 rounds of at most 10 ms each give the 5 s limit; idling in every round runs
        // callbacks posted in the meantime, such as a rewarded ad's load answer.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String signal = signals.poll(10, TimeUnit.MILLISECONDS);
            if (signal != null) return signal;
        }
        return null;
    }

    @Test
    public void run() throws Throwable {
        Object[][] calls = {
            {"country"}, {"take_link"}, {"ads_init"}, {"ads_privacy_required"},
            {"ad_load", "ca-app-pub-unit", "player-1", "level-3"}, {"ad_show"}, {"billing_start"},
        };
        for (Object[] c : calls) {
            // The first element is the method name and the rest are its arguments, so {"ad_load",
            // unit, user, level} calls ad_load with three arguments.
            Object result = call((String) c[0], Arrays.copyOfRange(c, 1, c.length));
            if (result != null) {  // a method with a value answers at once, the others by signals
                System.out.println(c[0] + " -> \"" + result + "\"");
                continue;
            }
            System.out.println(c[0] + "()");
            // After the first signal, or none within 5 s, the non-waiting poll drains the others
            // already queued, so a call's burst prints together; a signal that comes later prints
            // under the next call.
            for (String signal = next(); signal != null; signal = signals.poll()) {
                System.out.println("  signal " + signal);
            }
        }
    }
}
