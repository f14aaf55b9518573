// Stand-in for Godot's plugin base class (org.godotengine:godot). Godot refuses a signal that
// getPluginSignals() does not declare, or arguments that do not match the declared types.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    public Activity getActivity() {
        return godot.getActivity();
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void emitSignal(String signalName, Object... signalArgs) {
        for (SignalInfo signal : getPluginSignals()) {
            if (!signal.getName().equals(signalName)) continue;
            Class<?>[] types = signal.getParamTypes();
            if (types.length != signalArgs.length) {
                throw new IllegalArgumentException(signalName + " takes " + types.length + " arguments");
            }
            for (int i = 0; i < types.length; i++) {
                if (!types[i].isInstance(signalArgs[i])) {
                    throw new IllegalArgumentException(signalName + ": argument " + i
                        + " is not " + types[i].getSimpleName());
                }
            }
            godot.emit(signalName, signalArgs);
            return;
        }
        throw new IllegalArgumentException("signal " + signalName + " is not declared by "
            + getPluginName());
    }
}
