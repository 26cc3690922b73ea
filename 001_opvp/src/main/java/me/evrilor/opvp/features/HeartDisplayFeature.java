/*
 * Shows player health under names through an "opvp_health" objective on the main scoreboard and on
 * every online player's scoreboard. run, called at install and then every 100 ticks, rebuilds the
 * set of boards, strips the objective from boards no longer in use, and ensures it on the rest. In
 * minecraft_hp mode the objective uses the health criterion. In hearts mode it is a dummy
 * objective whose scores the plugin sets to half the health, rounded up, one tick after damage,
 * healing, join, respawn or a world change. A board whose below-name slot holds another objective
 * is left without ours.
 */
package me.evrilor.opvp.features;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;

import me.evrilor.opvp.OpvpPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/** Optional below-name health display. Display values derive from Minecraft health. */
public final class HeartDisplayFeature implements Listener, Runnable {
    private static final String ENABLED = "display.HealthUnderName";
    private static final String MODE = "display.HealthUnderNameMode";
    private static final String OBJECTIVE = "opvp_health";
    /**
     * The older objective name is always removed and never registered.
     */
    private static final String OLD_OBJECTIVE = "opvp_hearts";

    private final OpvpPlugin plugin;
    /**
     * Boards that currently carry the objective, compared by identity.
     */
    private final Set<Scoreboard> boards = Collections.newSetFromMap(new IdentityHashMap<Scoreboard, Boolean>());
    private BukkitTask task;
    /**
     * When the mode changes between runs, a full cleanup runs first so the objective is re-created
     * with the new criterion.
     */
    private String lastMode;

    private HeartDisplayFeature(OpvpPlugin plugin) { this.plugin = plugin; }
    public static HeartDisplayFeature install(OpvpPlugin plugin) {
        HeartDisplayFeature display = new HeartDisplayFeature(plugin);
        plugin.getServer().getPluginManager().registerEvents(display, plugin);
        // The immediate run shows the display without waiting for the first timer tick.
        display.task = plugin.getServer().getScheduler().runTaskTimer(plugin, display, 1L, 100L);
        display.run();
        return display;
    }

    public void run() {
        // Disabling removes the objectives from every tracked board and from the main scoreboard.
        if (!enabled()) { cleanup(); lastMode = null; return; }
        String mode = mode();
        if (lastMode != null && !lastMode.equals(mode)) cleanup();
        lastMode = mode;
        Set<Scoreboard> live = Collections.newSetFromMap(new IdentityHashMap<Scoreboard, Boolean>());
        ScoreboardManager manager = plugin.getServer().getScoreboardManager();
        if (manager != null && manager.getMainScoreboard() != null) live.add(manager.getMainScoreboard());
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            Scoreboard scoreboard = online.getScoreboard();
            if (scoreboard != null) live.add(scoreboard);
        }
        // Boards no longer in use by the main scoreboard or any online player lose the objective
        // before tracking is replaced.
        for (Scoreboard old : boards) if (!live.contains(old)) cleanupBoard(old);
        boards.clear();
        boards.addAll(live);
        for (Scoreboard scoreboard : boards) ensure(scoreboard, mode);
    }

    private boolean enabled() { return plugin.getConfig().getBoolean(ENABLED, true); }
    private String mode() {
        // Only "hearts", compared after trimming and ignoring case, selects hearts mode. " Hearts
        // " gives hearts, while "hp" or any other value gives minecraft_hp.
        String configured = plugin.getConfig().getString(MODE, "minecraft_hp");
        if (configured == null) return "minecraft_hp";
        return "hearts".equals(configured.trim().toLowerCase(Locale.ROOT)) ? "hearts" : "minecraft_hp";
    }

    private void ensure(Scoreboard scoreboard, String mode) {
        if (scoreboard == null) return;
        Objective belowName = scoreboard.getObjective(DisplaySlot.BELOW_NAME);
        // If another objective occupies the below-name slot, ours is removed from this board
        // rather than competing for the slot.
        if (belowName != null && !isOurs(belowName)) {
            unregister(scoreboard, OBJECTIVE);
            unregister(scoreboard, OLD_OBJECTIVE);
            return;
        }

        unregister(scoreboard, OLD_OBJECTIVE);
        Objective objective = scoreboard.getObjective(OBJECTIVE);
        String criteria = "hearts".equals(mode) ? "dummy" : "health";
        // An existing objective is re-created if it is not shown below names or its criterion
        // differs from the mode, for example "dummy" left over after switching to minecraft_hp.
        if (objective != null && (belowName == null || !criteria.equalsIgnoreCase(safeCriteria(objective)))) {
            try { objective.unregister(); } catch (Throwable ignored) {}
            objective = null;
        }
        if (objective == null) {
            // If registration fails, this board simply gets no display.
            try { objective = scoreboard.registerNewObjective(OBJECTIVE, criteria); }
            catch (Throwable ignored) { return; }
        }
        try {
            objective.setDisplayName("\u00a7c\u2764");
            objective.setDisplaySlot(DisplaySlot.BELOW_NAME);
        } catch (Throwable ignored) { return; }
        // In hearts mode, scores are filled for all online players at once, because a dummy
        // objective starts empty.
        if ("hearts".equals(mode)) for (Player player : plugin.getServer().getOnlinePlayers()) setHeartScore(objective, player);
    }

    private boolean isOurs(Objective objective) {
        if (objective == null) return false;
        try { String name = objective.getName(); return OBJECTIVE.equals(name) || OLD_OBJECTIVE.equals(name); }
        catch (Throwable ignored) { return false; }
    }

    private void updateHearts(Player player) {
        if (player == null || !enabled() || !"hearts".equals(mode())) return;
        Scoreboard scoreboard = player.getScoreboard();
        // A board not seen since the last run is adopted immediately, so a player's new scoreboard
        // does not wait for the timer.
        if (scoreboard != null && !boards.contains(scoreboard)) { boards.add(scoreboard); ensure(scoreboard, "hearts"); }
        for (Scoreboard board : boards) {
            Objective objective = board.getObjective(DisplaySlot.BELOW_NAME);
            if (objective != null && OBJECTIVE.equals(safeName(objective))) setHeartScore(objective, player);
        }
    }

    @SuppressWarnings("deprecation")
    private void setHeartScore(Objective objective, Player player) {
        try {
            // For example, 7 health becomes 3.5 and then 4. Negative health is clamped to 0.
            int hearts = (int) Math.ceil(Math.max(0D, player.getHealth()) / 2D);
            objective.getScore(player.getName()).setScore(hearts);
        } catch (Throwable ignored) {}
    }

    /**
     * The update runs on the next tick, so it reads health after the event's change has been
     * applied.
     */
    private void defer(final Player player) {
        if (player == null || !enabled() || !"hearts".equals(mode())) return;
        plugin.getServer().getScheduler().runTask(plugin, new Runnable() { public void run() { updateHearts(player); } });
    }

    @EventHandler public void damage(EntityDamageEvent event) { if (event.getEntity() instanceof Player) defer((Player) event.getEntity()); }
    @EventHandler public void heal(EntityRegainHealthEvent event) { if (event.getEntity() instanceof Player) defer((Player) event.getEntity()); }
    @EventHandler public void join(PlayerJoinEvent event) { defer(event.getPlayer()); }
    @EventHandler public void respawn(PlayerRespawnEvent event) { defer(event.getPlayer()); }
    @EventHandler public void world(PlayerChangedWorldEvent event) { defer(event.getPlayer()); }

    public void shutdown() { if (task != null) { try { task.cancel(); } catch (Throwable ignored) {} task = null; } cleanup(); }
    /**
     * The main scoreboard is cleaned even when it is not in boards.
     */
    private void cleanup() {
        for (Scoreboard scoreboard : boards) cleanupBoard(scoreboard);
        boards.clear();
        ScoreboardManager manager = plugin.getServer().getScoreboardManager();
        if (manager != null) cleanupBoard(manager.getMainScoreboard());
    }
    private void cleanupBoard(Scoreboard scoreboard) {
        if (scoreboard == null) return;
        unregister(scoreboard, OBJECTIVE);
        unregister(scoreboard, OLD_OBJECTIVE);
    }
    private void unregister(Scoreboard scoreboard, String name) {
        try { Objective objective = scoreboard.getObjective(name); if (objective != null) objective.unregister(); }
        catch (Throwable ignored) {}
    }
    /**
     * Returns an empty string on failure, so the name comparison in updateHearts simply fails.
     */
    private String safeName(Objective objective) { try { return objective.getName(); } catch (Throwable t) { return ""; } }
    private String safeCriteria(Objective objective) {
        try { return objective.getCriteria(); } catch (Throwable ignored) { return ""; }
    }
}
