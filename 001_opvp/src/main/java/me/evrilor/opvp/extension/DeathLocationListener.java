/*
 * On each player death, unless death-location.enabled is false in the config, sends the dying
 * player the world name and block coordinates, labelled in the configured language. The handler
 * runs at MONITOR priority and only reads the event. label maps a lowercase language code to the
 * label text by prefix and falls back to English.
 */
package me.evrilor.opvp.extension;

import java.util.Locale;

import me.evrilor.opvp.OpvpPlugin;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public final class DeathLocationListener implements Listener {
    private final OpvpPlugin plugin;

    public DeathLocationListener(OpvpPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        if (!plugin.getConfig().getBoolean("death-location.enabled", true)) return;
        Player player = event.getEntity();
        Location loc = player.getLocation();
        // Without a world there is no name to print, so no message is sent.
        if (loc == null || loc.getWorld() == null) return;
        String code = plugin.getConfig().getString("language", "en");
        String lang = code == null ? "en" : code.toLowerCase(Locale.ROOT);
        String label = label(lang);
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6[OPVP] &e" + label + ": &f" + loc.getWorld().getName() + " &7(&f" + loc.getBlockX() + "&7, &f" + loc.getBlockY() + "&7, &f" + loc.getBlockZ() + "&7)"));
    }

    /**
     * Expects a non-null lowercase code: "pl_pl" matches Polish, while an uppercase "PL" would
     * fall through to English.
     */
    public static String label(String lang) {
        if (lang.startsWith("pl")) return "Miejsce śmierci"; if (lang.startsWith("de")) return "Todesort"; if (lang.startsWith("es")) return "Lugar de muerte"; if (lang.startsWith("fr")) return "Lieu de la mort"; if (lang.startsWith("pt")) return "Local da morte"; return "Death location";
    }
}
