/*
 * Shows a red boss bar with the remaining Combat Mode time to each online player whose combat end
 * time is still in the future. install reads the combatUntil map from the combat listener by
 * reflection and schedules run on the server timer. On each pass, run syncs the bars, and the
 * per-player totals used for progress, with that map. Bars for players who left combat, expired or
 * went offline are removed on the same pass. Turning the feature off in config, or losing access
 * to the map, clears everything.
 */
package me.evrilor.opvp.features;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.evrilor.opvp.CombatListener;
import me.evrilor.opvp.Cooldowns;
import me.evrilor.opvp.OpvpPlugin;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Displays one boss bar for every online player in Combat Mode. It reads the
 * existing Combat Mode state rather than replacing the combat service.
 */
public final class CombatBossBarFeature implements Runnable {
    private final OpvpPlugin plugin;
    private final CombatListener combat;
    private final Field combatUntilField;
    /**
     * The bar currently shown per player, keyed like totals. Entries in both maps are added and
     * removed together.
     */
    private final Map<UUID, BossBar> bars = new HashMap<UUID, BossBar>();
    /**
     * The length in milliseconds that counts as a full bar for each player. It is kept across
     * passes so that progress falls as time runs out.
     */
    private final Map<UUID, Long> totals = new HashMap<UUID, Long>();
    private BukkitTask task;

    private CombatBossBarFeature(OpvpPlugin plugin, CombatListener combat, Field combatUntilField) {
        this.plugin = plugin;
        this.combat = combat;
        this.combatUntilField = combatUntilField;
    }

    public static CombatBossBarFeature install(OpvpPlugin plugin) {
        CombatListener combat = plugin.getCombatListener();
        if (combat == null) {
            plugin.getLogger().warning("Combat boss bar could not start because Combat Mode is unavailable.");
            return null;
        }
        try {
            Field field = CombatListener.class.getDeclaredField("combatUntil");
            field.setAccessible(true);
            CombatBossBarFeature feature = new CombatBossBarFeature(plugin, combat, field);
            // Runs first after 1 tick and then every 10 ticks. The task is kept so that shutdown
            // can cancel it.
            feature.task = plugin.getServer().getScheduler().runTaskTimer(plugin, feature, 1L, 10L);
            return feature;
        } catch (ReflectiveOperationException ex) {
            plugin.getLogger().warning("Combat boss bar could not access Combat Mode state: " + ex.getMessage());
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<UUID, Long> combatUntil() {
        try {
            return (Map<UUID, Long>) combatUntilField.get(combat);
        } catch (IllegalAccessException ex) {
            return null;
        }
    }

    @Override
    public void run() {
        if (!ModernAdditionalConfig.bossBar()) {
            clearBars();
            return;
        }
        Map<UUID, Long> until = combatUntil();
        // A null map means the field could not be read, so the timer stops for good instead of
        // retrying.
        if (until == null) {
            shutdown();
            return;
        }
        long now = System.currentTimeMillis();
        // Held at 1 ms or more, so a zero or negative configured duration never becomes the full
        // length.
        long configured = Math.max(1L, Cooldowns.combatMillis());
        Set<UUID> active = new HashSet<UUID>();

        for (Map.Entry<UUID, Long> entry : until.entrySet()) {
            UUID id = entry.getKey();
            Long end = entry.getValue();
            if (id == null || end == null) continue;
            long remaining = end.longValue() - now;
            if (remaining <= 0L) continue;
            Player player = Bukkit.getPlayer(id);
            if (player == null || !player.isOnline()) continue;

            active.add(id);
            Long stored = totals.get(id);
            // On a player's first pass the total is the larger of the configured duration and the
            // time left, and it only grows afterwards. For example, with 15000 ms configured and
            // 12000 ms left the bar starts at 0.8. If combat is extended to 20000 ms left, the
            // total becomes 20000 and the bar shows 1.0.
            long total = stored == null ? Math.max(configured, remaining) : stored.longValue();
            if (remaining > total) total = remaining;
            if (total < 1L) total = 1L;
            totals.put(id, Long.valueOf(total));

            BossBar bar = bars.get(id);
            if (bar == null) {
                bar = Bukkit.createBossBar(title(remaining), BarColor.RED, BarStyle.SOLID);
                bar.addPlayer(player);
                bars.put(id, bar);
            } else {
                bar.setTitle(title(remaining));
            }
            // Clamped to the range 0 to 1, which is the only range setProgress accepts.
            double progress = (double) remaining / (double) total;
            if (progress < 0.0D) progress = 0.0D;
            if (progress > 1.0D) progress = 1.0D;
            bar.setProgress(progress);
            bar.setVisible(true);
        }

        // A bar whose player was not counted as active this pass is removed from its viewers and
        // dropped along with its total, so a later combat starts with a fresh total.
        Iterator<Map.Entry<UUID, BossBar>> iterator = bars.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, BossBar> entry = iterator.next();
            if (active.contains(entry.getKey())) continue;
            entry.getValue().removeAll();
            totals.remove(entry.getKey());
            iterator.remove();
        }
    }

    private String title(long remainingMillis) {
        double seconds = Math.max(0.0D, remainingMillis / 1000.0D);
        // Polish and German use a decimal comma and a space before s. Any other language code
        // falls back to English.
        String language = plugin.getLanguage() == null ? "en" : plugin.getLanguage().getCode();
        String number = oneDecimal(seconds);
        if ("pl".equalsIgnoreCase(language)) return "Tryb walki: " + number.replace('.', ',') + " s";
        if ("de".equalsIgnoreCase(language)) return "Kampfmodus: " + number.replace('.', ',') + " s";
        return "Combat Mode: " + number + "s";
    }

    private static String oneDecimal(double seconds) {
        // Rounds up to tenths, so the title never reads 0.0 while time remains: 1 ms gives 0.1 and
        // 12340 ms gives 12.4.
        long tenths = (long) Math.ceil(seconds * 10.0D);
        return (tenths / 10L) + "." + (tenths % 10L);
    }

    private void clearBars() {
        for (BossBar bar : bars.values()) bar.removeAll();
        bars.clear();
        totals.clear();
    }

    /**
     * Cancelling is skipped once the task is gone, so a repeated call only clears the bars again.
     */
    public void shutdown() {
        if (task != null) { task.cancel(); task = null; }
        clearBars();
    }
}
