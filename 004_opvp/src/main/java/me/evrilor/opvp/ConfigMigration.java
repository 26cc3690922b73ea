/*
 * Fills in any missing config keys with default values at startup, reaching the plugin only
 * through reflection, so any object with the expected public methods will do. migrate hands the
 * plugin to FeatureSwitches.install, creates the data folders, saves the default config and
 * reloads it, then writes each absent key. It saves the config only if at least one key was added.
 * Reflection failures are swallowed so startup carries on.
 */
package me.evrilor.opvp;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Config migration/defaulting helper.
 * Works on the plugin purely via reflection.
 */
public final class ConfigMigration {
    private ConfigMigration() {}

    /**
     * A null plugin returns at once, so nothing is installed or created.
     */
    public static void migrate(Object plugin) {
        if (plugin == null) return;

        // Install the optional runtime switches wrapper first.
        FeatureSwitches.install(plugin);

        ensureFolders(plugin);

        // Save + reload config (if available).
        tryInvoke(plugin, "saveDefaultConfig");
        // The reload comes after saveDefaultConfig so that getConfig reflects the file as it is
        // now on disk before keys are checked.
        tryInvoke(plugin, "reloadConfig");

        try {
            Object cfg = plugin.getClass().getMethod("getConfig").invoke(plugin);
            // The methods are looked up on the runtime class of the config object, so
            // contains(String) and set(String, Object) must be public there or the whole default
            // pass is skipped.
            Method contains = cfg.getClass().getMethod("contains", String.class);
            Method set = cfg.getClass().getMethod("set", String.class, Object.class);

            // Non-short-circuit |= makes every setIfMissing call run even after one has returned
            // true.
            boolean changed = false;

            // Core
            changed |= setIfMissing(cfg, contains, set, "language", "en");

            // Combat / cooldowns
            changed |= setIfMissing(cfg, contains, set, "CombatModeSeconds", 15);
            changed |= setIfMissing(cfg, contains, set, "cooldowns.pvp-change-seconds", 30);
            changed |= setIfMissing(cfg, contains, set, "cooldowns.pvpdrops-change-seconds", 60);
            changed |= setIfMissing(cfg, contains, set, "cooldowns.pvpdrops-after-combat-seconds", 300);

            // Clans defaults + future flags
            changed |= setIfMissing(cfg, contains, set, "clans.membership-cooldown-hours", 20);
            changed |= setIfMissing(cfg, contains, set, "clans.minimums.pvp_cooldown_seconds", 28);
            changed |= setIfMissing(cfg, contains, set, "clans.minimums.pvpdrops_cooldown_seconds", 58);
            changed |= setIfMissing(cfg, contains, set, "clans.EnableClanTags", true);
            changed |= setIfMissing(cfg, contains, set, "clans.EnableColoredTags", true);
            changed |= setIfMissing(cfg, contains, set, "clans.ChatTagFormat", "[tag] ");
            changed |= setIfMissing(cfg, contains, set, "clans.clan-applications.default-open-entry", false);
            changed |= setIfMissing(cfg, contains, set, "clans.clan-applications.allow-open-entry", true);

            // Feature flags
            changed |= setIfMissing(cfg, contains, set, "commands.EnableGlobalPVPDrops", true);
            changed |= setIfMissing(cfg, contains, set, "commands.EnableClans", true);
            changed |= setIfMissing(cfg, contains, set, "commands.EnableRivals", true);
            changed |= setIfMissing(cfg, contains, set, "commands.HeirsEnabled", true);
            changed |= setIfMissing(cfg, contains, set, "commands.CombatModeBlockedCommands", java.util.Arrays.asList("pvp", "pvpdrops", "pvpclan", "home", "spawn"));

            // Integrations
            changed |= setIfMissing(cfg, contains, set, "integrations.VanillaTweaksTSIntegration", true);
            changed |= setIfMissing(cfg, contains, set, "integrations.VanillaTweaksHCIntegration", true);

            // An unchanged config is not rewritten.
            if (changed) tryInvoke(plugin, "saveConfig");
        } catch (ReflectiveOperationException ignored) {
            // Startup should remain resilient.
        }
    }

    private static void ensureFolders(Object plugin) {
        try {
            Object data = plugin.getClass().getMethod("getDataFolder").invoke(plugin);
            // A null or non-File data folder creates nothing; mkdirs results are ignored, so
            // folders that already exist are fine.
            if (!(data instanceof java.io.File folder)) return;
            folder.mkdirs();
            new java.io.File(folder, "data").mkdirs();
            new java.io.File(folder, "backups").mkdirs();
        } catch (ReflectiveOperationException ignored) {}
    }

    private static boolean setIfMissing(Object cfg, Method contains, Method set, String path, Object value) throws ReflectiveOperationException {
        Object has = contains.invoke(cfg, path);
        // Only a Boolean.TRUE result counts as present, so a null or non-Boolean answer causes the
        // default to be written. Existing values are never overwritten.
        if (Boolean.TRUE.equals(has)) return false;
        set.invoke(cfg, path, value);
        return true;
    }

    /**
     * getMethod finds only public no-argument methods; a missing method or one that throws is
     * silently ignored.
     */
    private static void tryInvoke(Object target, String method) {
        try {
            target.getClass().getMethod(method).invoke(target);
        } catch (ReflectiveOperationException ignored) {}
    }
}
