/*
 * Brings the loaded config up to the current layout in apply. It adds clan to the combat-blocked
 * command list when pvpclan is already there, copies the old clan battle switch to its new path,
 * and sets the health-under-name display defaults. The file is written only when at least one of
 * these changed something.
 */
package me.evrilor.opvp.features;

import java.util.ArrayList;
import java.util.List;

import me.evrilor.opvp.OpvpPlugin;

import org.bukkit.configuration.file.FileConfiguration;

/** Fills in missing top-level settings and migrates older ones. */
public final class ConfigSupport {
    private static final String CLAN_BATTLES = "clans.EnableClanBattles";
    private static final String OLD_CLAN_BATTLES = "commands.EnableClanBattles";
    private static final String HEALTH = "display.HealthUnderName";
    private static final String HEALTH_MODE = "display.HealthUnderNameMode";

    private ConfigSupport() {}

    public static void apply(OpvpPlugin plugin) {
        FileConfiguration config = plugin.getConfig();
        boolean changed = false;

        // Add /clan to blocked-command lists that already block /pvpclan.
        List<String> blocked = config.getStringList("commands.CombatModeBlockedCommands");
        if (blocked != null && contains(blocked, "pvpclan") && !contains(blocked, "clan")) {
            List<String> updated = new ArrayList<String>(blocked);
            updated.add("clan");
            config.set("commands.CombatModeBlockedCommands", updated);
            changed = true;
        }

        // explicit ignores default values, so only keys actually set in the loaded file count. The
        // old commands.EnableClanBattles value is copied if it is set, otherwise true is written,
        // and the old key stays where it is.
        if (!explicit(config, CLAN_BATTLES)) {
            config.set(CLAN_BATTLES, explicit(config, OLD_CLAN_BATTLES)
                    ? config.getBoolean(OLD_CLAN_BATTLES, true) : true);
            changed = true;
        }
        if (!explicit(config, HEALTH)) {
            config.set(HEALTH, Boolean.TRUE);
            changed = true;
        }
        if (!explicit(config, HEALTH_MODE)) {
            config.set(HEALTH_MODE, "minecraft_hp");
            changed = true;
        }
        if (changed) plugin.saveConfig();
    }

    private static boolean explicit(FileConfiguration config, String path) {
        return config.contains(path, true);
    }

    private static boolean contains(List<String> values, String wanted) {
        // Case-insensitive and tolerant of null entries, so PvPClan already counts as pvpclan.
        for (String value : values) if (value != null && value.equalsIgnoreCase(wanted)) return true;
        return false;
    }
}
