// Stand-in for the Bukkit API type org.bukkit.event.HandlerList: the registry of every registered listener method.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<RegisteredListener> ALL = new CopyOnWriteArrayList<>();

    public static void register(RegisteredListener listener) { ALL.add(listener); }

    public static ArrayList<RegisteredListener> getRegisteredListeners(Plugin plugin) {
        ArrayList<RegisteredListener> out = new ArrayList<>();
        for (RegisteredListener r : ALL) if (r.getPlugin() == plugin) out.add(r);
        return out;
    }

    /** All registered listener methods, in registration order. */
    public static List<RegisteredListener> getRegisteredListeners() { return new ArrayList<>(ALL); }

    public static void unregisterAll(Plugin plugin) { ALL.removeIf(r -> r.getPlugin() == plugin); }
}
