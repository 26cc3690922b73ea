/*
 * Runs rival goal rewards on top of GoalRewardEscrow, supplying how goals are identified, named
 * and matched to players. One instance is published in a static field at install. The static entry
 * points called from the rival command store the current RivalCommand on it before offering,
 * answering, settling or refunding. A goal is identified by its sorted player pair and start time,
 * and that id must match between escrow and active goals for a reward to settle. Chat, join and
 * quit events are passed to the escrow.
 */
package me.evrilor.opvp.rewards;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.evrilor.opvp.GoalQueryIndex;
import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.ReflectionCache;
import me.evrilor.opvp.RivalAccess;
import me.evrilor.opvp.RivalCommand;
import me.evrilor.opvp.RivalGoalSupport;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Item rewards for active rival goals: {@code /rivals rules <rival> goal_reward [goal number]}
 * offers an item, the rival answers with {@code goal_reward [number] accept|decline}. Both items
 * stay in escrow (data/rival-goal-rewards.dat) until the goal finishes or the rivalry ends.
 */
public final class RivalGoalRewards extends GoalRewardEscrow implements Listener {
    /**
     * Null until install and after shutdown; each static entry point reads it once into a local.
     */
    private static volatile RivalGoalRewards active;
    /**
     * Set by each static entry point; rivals() falls back to RivalAccess while none has run.
     */
    private RivalCommand rivals;

    private RivalGoalRewards(OpvpPlugin plugin, boolean modern) {
        super(plugin, "data/rival-goal-rewards.dat", modern, false);
    }

    /** @param modern whether escrow items use the byte serialization of current servers */
    public static void install(OpvpPlugin plugin, boolean modern) {
        RivalGoalRewards rewards = new RivalGoalRewards(plugin, modern);
        // Loads the saved escrow before listeners are registered and before the instance is
        // published.
        rewards.load();
        plugin.getServer().getPluginManager().registerEvents(rewards, plugin);
        active = rewards;
    }

    public static void shutdown(OpvpPlugin plugin) {
        RivalGoalRewards rewards = active;
        // A shutdown from a plugin instance other than the installing one is ignored.
        if (rewards == null || rewards.plugin != plugin) return;
        active = null;
        rewards.close();
    }

    /** The reward step of {@code /rivals rules <rival> goal_reward ...}; the rivalry was checked. */
    public static boolean command(RivalCommand rivals, Player player, UUID rival, String[] args) {
        RivalGoalRewards rewards = active;
        // false when rewards are not installed.
        if (rewards == null) return false;
        rewards.rivals = rivals;
        return rewards.handle(player, rival, args);
    }

    public static void onGoalFinished(RivalCommand rivals, String key, Object goal, int cmp) {
        RivalGoalRewards rewards = active;
        if (rewards == null || goal == null) return;
        rewards.rivals = rivals;
        try {
            Reward reward = rewards.rewards.get(id(goal));
            if (reward == null) return;
            // The winner comes from cmp: above zero gives first's id, below zero second's id, and
            // zero passes null; no message texts are given.
            rewards.settle(reward, cmp == 0 ? null : String.valueOf(ReflectionCache.get(goal, cmp > 0 ? "first" : "second")), null, null);
            rewards.settled();
        } catch (ReflectiveOperationException | RuntimeException e) {
            rewards.plugin.getLogger().warning("Could not settle a rival goal reward: " + e.getMessage());
        }
    }

    /** Returns the items of every reward of the pair whose rivalry just ended. */
    public static void rivalryEnded(RivalCommand rivals, String key) {
        RivalGoalRewards rewards = active;
        if (rewards == null) return;
        rewards.rivals = rivals;
        boolean any = false;
        // A copy of the values is iterated, so the map can change during settle without disturbing
        // the loop.
        for (Reward reward : new ArrayList<Reward>(rewards.rewards.values())) {
            // The rivalry key must be the same sorted first:second text that id puts before the @,
            // so only rewards of that pair match.
            if (!reward.goal.startsWith(key + "@")) continue;
            rewards.settle(reward, null, "The rivalry ended, so the goal reward will be returned.",
                    "Rywalizacja zosta\u0142a zako\u0144czona, wi\u0119c nagroda za cel zostanie zwr\u00F3cona.");
            any = true;
        }
        // settled runs once after all refunds, and not at all when none matched.
        if (any) rewards.settled();
    }

    private boolean handle(Player player, UUID rival, String[] args) {
        String action = null;
        String number = null;
        // After goal_reward, the first accept or decline is the action, the first other word is
        // the number, and any further word sets the action to ? for the usage message. So 2 accept
        // gives number 2 and accept, while 1 2 gives the usage message.
        for (int index = 3; index < args.length; index++) {
            String value = args[index].toLowerCase(Locale.ROOT);
            if ((value.equals("accept") || value.equals("decline")) && action == null) action = value;
            else if (number == null) number = args[index];
            else action = "?";
        }
        String name = sideName(rival.toString());
        if ("?".equals(action)) {
            warn(player, "Usage: /rivals rules " + lit(name) + " goal_reward [goal number] | [number] accept | [number] decline",
                    "U\u017Cycie: /rivals rules " + lit(name) + " goal_reward [numer celu] | [numer] accept | [numer] decline");
            return true;
        }
        // Answers pass the rival's side, the player's own side and the raw number text to the
        // escrow.
        if (action != null) return answer(player, rival.toString(), player.getUniqueId().toString(), action.equals("accept"), number);
        // With no action this is an offer, which needs at least one active goal with that rival.
        List<Object> goals = GoalQueryIndex.goalsFor(rivals, player.getUniqueId(), rival);
        if (goals.isEmpty()) {
            warn(player, "You have no active goal with that rival. Accept the goal before setting its reward.",
                    "Nie masz aktywnego celu z tym rywalem. Zaakceptuj cel, zanim ustalisz jego nagrod\u0119.");
            return true;
        }
        Object goal = pick(player, goals, number, name, "/rivals rules " + name + " goal_reward");
        if (goal == null) return true;
        try {
            offer(player, new Reward(id(goal), player.getUniqueId().toString(), rival.toString(), label(goal)));
        } catch (ReflectiveOperationException e) {
            plugin.getLogger().warning("Could not read a rival goal: " + e.getMessage());
        }
        return true;
    }

    /** A goal is known by its pair and start time, which its saved form keeps. */
    private static String id(Object goal) throws ReflectiveOperationException {
        String first = String.valueOf(ReflectionCache.get(goal, "first"));
        String second = String.valueOf(ReflectionCache.get(goal, "second"));
        // Sorted so both players get the same id: for ids a and b, either order gives a:b, then @
        // and startedAt.
        String pair = first.compareTo(second) <= 0 ? first + ":" + second : second + ":" + first;
        return pair + "@" + ReflectionCache.get(goal, "startedAt");
    }

    private static String[] label(Object goal) throws ReflectiveOperationException {
        String type = String.valueOf(ReflectionCache.get(goal, "type"));
        boolean custom = type.startsWith("CUSTOM");
        boolean timed = type.endsWith("TIMED");
        String subject = String.valueOf(ReflectionCache.get(goal, custom ? "objective" : "metric"));
        double target = ((Number) ReflectionCache.get(goal, "target")).doubleValue();
        // Whole targets lose the decimal part: 5.0 shows as 5, while 2.5 stays 2.5.
        String amount = target == Math.rint(target) ? Long.toString((long) target) : Double.toString(target);
        String time = RivalGoalSupport.duration(((Number) ReflectionCache.get(goal, "seconds")).longValue());
        // Timed goals read subject in time, others read amount then subject; a PvP milestone of 5
        // kills reads PvP milestone: 5 kills.
        String en = (custom ? timed ? "Custom timed goal" : "Custom milestone" : timed ? "PvP timed goal" : "PvP milestone")
                + ": " + (timed ? subject + " in " + time : amount + " " + subject);
        String pl = (custom ? timed ? "Niestandardowy cel czasowy" : "Niestandardowy kamie\u0144 milowy" : timed ? "Cel czasowy PvP" : "Kamie\u0144 milowy PvP")
                + ": " + (timed ? subject + " w ci\u0105gu " + time : amount + " " + subject);
        // Three entries, with the English text repeated as the last.
        return new String[] {en, pl, en};
    }

    private RivalCommand rivals() {
        return rivals != null ? rivals : RivalAccess.command();
    }

    @Override
    boolean goalActive(String goal) {
        RivalCommand command = rivals();
        // Without a rival command no goal counts as active.
        if (command == null) return false;
        // Scans every active goal and rebuilds its id; goals whose fields cannot be read are
        // skipped.
        for (Object candidate : ((Map<?, ?>) command.activeGoals).values()) {
            try {
                if (id(candidate).equals(goal)) return true;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return false;
    }

    @Override
    boolean member(Player player, String side) {
        // Sides are UUID strings, so membership is exact text equality.
        return player.getUniqueId().toString().equals(side);
    }

    @Override
    String sideName(String side) {
        // A side must be UUID text; anything else throws here.
        UUID id = UUID.fromString(side);
        RivalCommand command = rivals();
        if (command != null) return command.display(id);
        OfflinePlayer player = Bukkit.getOfflinePlayer(id);
        // Falls back to the offline player's stored name, then to the raw id text.
        return player == null || player.getName() == null ? side : player.getName();
    }

    @Override
    String respond(Reward reward) {
        // Points the receiver at the goal_reward subcommand under the offering side's name.
        return "/rivals rules " + lit(sideName(reward.from)) + " goal_reward";
    }

    /**
     * Lowest priority runs before other listeners of the same chat event.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) { chat(event); }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) { join(event.getPlayer()); }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) { quit(event.getPlayer()); }
}
