/*
 * Fills in default config values for the plugin, calling everything by reflection so the plugin
 * object needs no fixed type. migrate installs FeatureSwitches, creates the data folders, saves
 * and reloads the default config, then adds each missing key through setIfMissing. The config is
 * written back only if at least one key was added. Reflective failures are swallowed, so a plugin
 * lacking these methods is left as it is.
 */
package me.evrilor.opvp;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class ConfigMigration {

    public static void migrate(Object plugin) {
        if (plugin == null) return;

        FeatureSwitches.install(plugin);
        // Folders are created and the default config is saved and reloaded before the config is
        // read, so getConfig below works on the file as it now stands on disk.
        ensureFolders(plugin);
        tryInvoke(plugin, "saveDefaultConfig");
        tryInvoke(plugin, "reloadConfig");

        try {
            // getConfig, contains and set are looked up on the runtime classes; if any lookup or
            // call throws a reflective exception, the remaining defaults are skipped and nothing
            // is saved.
            Object cfg = plugin.getClass().getMethod("getConfig").invoke(plugin);
            Method contains = cfg.getClass().getMethod("contains", String.class);
            Method set = cfg.getClass().getMethod("set", String.class, Object.class);

            // |= is used rather than || so every setIfMissing call still runs after an earlier one
            // has already added a key.
            boolean changed = false;
            changed |= setIfMissing(cfg, contains, set, "language", "en");
            changed |= setIfMissing(cfg, contains, set, "CombatModeSeconds", 15);
            changed |= setIfMissing(cfg, contains, set, "cooldowns.pvp-change-seconds", 30);
            changed |= setIfMissing(cfg, contains, set, "cooldowns.pvpdrops-change-seconds", 60);
            changed |= setIfMissing(cfg, contains, set, "cooldowns.pvpdrops-after-combat-seconds", 300);
            changed |= setIfMissing(cfg, contains, set, "clans.membership-cooldown-hours", 20);
            changed |= setIfMissing(cfg, contains, set, "clans.minimums.pvp_cooldown_seconds", 28);
            changed |= setIfMissing(cfg, contains, set, "clans.minimums.pvpdrops_cooldown_seconds", 58);
            changed |= setIfMissing(cfg, contains, set, "clans.EnableClanTags", true);
            changed |= setIfMissing(cfg, contains, set, "clans.EnableColoredTags", true);
            changed |= setIfMissing(cfg, contains, set, "clans.ChatTagFormat", "[tag] ");
            changed |= setIfMissing(cfg, contains, set, "clans.clan-applications.default-open-entry", false);
            changed |= setIfMissing(cfg, contains, set, "clans.clan-applications.allow-open-entry", true);
            changed |= setIfMissing(cfg, contains, set, "commands.EnableGlobalPVPDrops", true);
            changed |= setIfMissing(cfg, contains, set, "commands.EnableClans", true);
            changed |= setIfMissing(cfg, contains, set, "commands.EnableRivals", true);
            changed |= setIfMissing(cfg, contains, set, "commands.HeirsEnabled", true);
            changed |= setIfMissing(cfg, contains, set, "commands.CombatModeBlockedCommands",
                    Arrays.asList("pvp", "pvpdrops", "pvpclan", "home", "spawn"));
            changed |= setIfMissing(cfg, contains, set, "integrations.VanillaTweaksTSIntegration", true);
            changed |= setIfMissing(cfg, contains, set, "integrations.VanillaTweaksHCIntegration", true);
            // An unchanged config is not rewritten.
            if (changed) tryInvoke(plugin, "saveConfig");
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Creates the data folder plus its data and backups subfolders. It returns quietly if
     * getDataFolder is missing or does not yield a File. mkdirs results are not checked, so
     * folders that already exist are fine.
     */
    public static void ensureFolders(Object plugin) {
        try {
            Object folder = plugin.getClass().getMethod("getDataFolder").invoke(plugin);
            if (!(folder instanceof File)) return;
            File root = (File) folder;
            root.mkdirs();
            new File(root, "data").mkdirs();
            new File(root, "backups").mkdirs();
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Writes value only when contains does not return Boolean.TRUE, so an existing key keeps its
     * current value even if it differs from the default; returns whether it wrote.
     */
    public static boolean setIfMissing(Object cfg, Method contains, Method set,
                                        String key, Object value) throws ReflectiveOperationException {
        Object has = contains.invoke(cfg, key);
        if (Boolean.TRUE.equals(has)) return false;
        set.invoke(cfg, key, value);
        return true;
    }

    /**
     * Calls a public no-argument method by name, inherited ones included since getMethod is used;
     * a missing method, or a reflective failure while calling it, is ignored.
     */
    public static void tryInvoke(Object plugin, String method) {
        try {
            plugin.getClass().getMethod(method).invoke(plugin);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
