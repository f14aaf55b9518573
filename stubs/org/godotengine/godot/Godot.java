// Stand-in for Godot's engine (org.godotengine:godot): the real one registers plugins and emits
// their signals through native calls into its Android-only library. This one holds the game's
// Activity, loads a plugin as Godot does from the manifest meta-data, lets the game call the
// plugin's @UsedByGodot methods by name and hands each emitted signal to the game.
package org.godotengine.godot;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BiConsumer;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public class Godot {
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

    private final Activity activity;
    private final BiConsumer<String, Object[]> game;

    /** game receives each signal's name and arguments. */
    public Godot(Activity activity, BiConsumer<String, Object[]> game) {
        this.activity = activity;
        this.game = game;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Creates the plugin that the application's meta-data org.godotengine.plugin.v2.NAME names. */
    public GodotPlugin loadPlugin(String name) throws Exception {
        String className = activity.getPackageManager()
            .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
            .metaData.getString(PLUGIN_PREFIX + name);
        if (className == null) throw new IllegalArgumentException("no plugin " + name);
        return (GodotPlugin) Class.forName(className).getConstructor(Godot.class).newInstance(this);
    }

    /** Calls the plugin's method as the game does: only @UsedByGodot methods are reachable. */
    public Object call(GodotPlugin plugin, String method, Object... args) throws Throwable {
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(UsedByGodot.class)
                    && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(plugin, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(plugin.getPluginName() + "." + method);
    }

    public void emit(String signal, Object[] args) {
        game.accept(signal, args);
    }
}
