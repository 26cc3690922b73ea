/*
 * Installs the rival feature once for each plugin instance. It reads the plugin from
 * KillRegistry's private field by reflection and builds the command executor and router. It passes
 * both to the access and persistence helpers, makes the router handle "rival" and its completion,
 * and registers the executor and a combat listener for events.
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;

public final class RivalFeatureManager {
    public static Object installed;

    public static synchronized void install(KillRegistry registry) {
        try {
            Field pf = KillRegistry.class.getDeclaredField("plugin");
            pf.setAccessible(true);
            OpvpPlugin plugin = (OpvpPlugin) pf.get(registry);
            // An identity check makes repeated calls with the same plugin no-ops, while a new
            // plugin instance is installed again.
            if (installed == plugin) return;
            PluginCommand command = plugin.getCommand("rival");
            if (command == null) return;

            RivalCommand executor = new RivalCommand(plugin);
            RivalCommandRouter router = new RivalCommandRouter(plugin, executor);
            RivalAccess.install(executor, router);
            RivalPersistenceBatcher.install(executor, router);
            command.setExecutor(router);
            command.setTabCompleter(router);

            PluginManager pm = plugin.getServer().getPluginManager();
            if (pm != null) {
                pm.registerEvents(executor, plugin);
                pm.registerEvents(new RivalCombatListener(plugin, executor), plugin);
            }
            installed = plugin;
        } catch (Throwable ex) {
            // Any error, including a missing field, is printed and leaves installed unchanged, so
            // a later call tries again.
            ex.printStackTrace();
        }
    }
}
