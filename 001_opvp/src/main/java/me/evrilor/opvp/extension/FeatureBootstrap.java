/*
 * Turns the plugin's extra features on and off once per plugin instance. enable registers a
 * death-location listener, installs the outgoing-translation and message hooks, and then records
 * the instance. disable removes the record and uninstalls OutgoingTranslations. Both methods lock
 * on the class, and the map compares plugins by identity.
 */
package me.evrilor.opvp.extension;

import java.util.IdentityHashMap;
import java.util.Map;

import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.rewards.OpvpMessages;

public final class FeatureBootstrap {
    private static final Map<OpvpPlugin, DeathLocationListener> ACTIVE = new IdentityHashMap<>();

    private FeatureBootstrap() {
    }

    public static synchronized void enable(OpvpPlugin plugin) {
        // A second enable for the same instance returns early, so the listener is not registered
        // twice.
        if (ACTIVE.containsKey(plugin)) return;
        DeathLocationListener listener = new DeathLocationListener(plugin);
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        OutgoingTranslations.install(plugin);
        OpvpMessages.install(plugin);
        ACTIVE.put(plugin, listener);
    }

    public static synchronized void disable(OpvpPlugin plugin) {
        if (ACTIVE.remove(plugin) != null) OutgoingTranslations.uninstall(plugin);
    }
}
