package me.evrilor.opvp.rewards;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.evrilor.opvp.ClanManager;
import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.ReflectionCache;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Item rewards for clan battle goals: {@code /pvpclan goal_reward <clan> [goal number]} (or
 * {@code manage battle goal_reward}) offers an item, the other clan answers with
 * {@code goal_reward <clan> [number] accept|decline}. The depositor of the winning clan receives
 * both items; escrow is kept in data/clan-goal-rewards.dat.
 */
public final class ClanGoalRewards extends GoalRewardEscrow implements Listener {
    private final Object manager;
    private BukkitTask task;

    public ClanGoalRewards(OpvpPlugin plugin, Object manager) {
        super(plugin, "data/clan-goal-rewards.dat", !(plugin instanceof OldOpvpPlugin), true);
        this.manager = manager;
    }

    public void start() {
        load();
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::sweep, 20L, 20L);
    }

    public void shutdown() {
        if (task != null) task.cancel();
        task = null;
        close();
    }

    public void goalCancelled(long id) {
        Reward reward = rewards.get(String.valueOf(id));
        if (reward == null) return;
        settle(reward, null, null, null);
        settled();
    }

    public void goalFinished(long id, int result) {
        Reward reward = rewards.get(String.valueOf(id));
        if (reward == null) return;
        String winner = null;
        try {
            Object goal = goals().get(id);
            if (goal != null && result != 0) winner = String.valueOf(ReflectionCache.get(goal, result > 0 ? "first" : "second"));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        settle(reward, winner, null, null);
        settled();
    }

    public boolean isRestricted(ClanManager.Clan clan) {
        return restricted.contains(key(clan));
    }

    public void setRestricted(ClanManager.Clan clan, boolean value) {
        if (value ? restricted.add(key(clan)) : restricted.remove(key(clan))) save();
    }

    /** {@code <clan> [goal number] | <clan> [number] accept|decline}, after "goal_reward". */
    public boolean command(Player player, ClanManager.Clan clan, String[] args) {
        String action = null;
        String number = null;
        for (int index = 1; index < args.length; index++) {
            String value = args[index].toLowerCase(Locale.ROOT);
            if ((value.equals("accept") || value.equals("decline")) && action == null) action = value;
            else if (number == null) number = args[index];
            else action = "?";
        }
        if (args.length == 0 || "?".equals(action)) {
            warn(player, "Usage: /pvpclan goal_reward <clan> [goal number] | <clan> [number] accept | <clan> [number] decline",
                    "U\u017Cycie: /pvpclan goal_reward <klan> [numer celu] | <klan> [numer] accept | <klan> [numer] decline",
                    "Verwendung: /pvpclan goal_reward <Clan> [Zielnummer] | <Clan> [Nummer] accept | <Clan> [Nummer] decline");
            return true;
        }
        ClanManager.Clan other = plugin.getClanManager().getClan(args[0]);
        if (other == null) {
            warn(player, "That clan does not exist.", "Taki klan nie istnieje.");
            return true;
        }
        String self = key(clan);
        String them = key(other);
        try {
            if (!(Boolean) ReflectionCache.invoke(manager, "enabled")) {
                warn(player, "Clan battles are disabled on this server.", "Bitwy klan\u00F3w s\u0105 wy\u0142\u0105czone na tym serwerze.",
                        "Clank\u00E4mpfe sind auf diesem Server deaktiviert.");
                return true;
            }
            if (!battles().contains(pair(self, them))) {
                warn(player, "Your clan is not in a battle with that clan.", "Tw\u00F3j klan nie prowadzi bitwy z tym klanem.",
                        "Dein Clan befindet sich nicht im Kampf mit diesem Clan.");
                return true;
            }
            if (action != null) return answer(player, them, self, action.equals("accept"), number);
            List<?> goals = (List<?>) ReflectionCache.invoke(manager, "goalsFor", pair(self, them));
            if (goals.isEmpty()) {
                warn(player, "Your clan has no active goal with that clan. Accept the goal before setting its reward.",
                        "Tw\u00F3j klan nie ma aktywnego celu z tym klanem. Zaakceptuj cel, zanim ustalisz jego nagrod\u0119.",
                        "Dein Clan hat kein aktives Ziel mit diesem Clan. Nimm das Ziel an, bevor du seine Belohnung festlegst.");
                return true;
            }
            Object goal = pick(player, goals, number, other.getName(), "/pvpclan goal_reward " + other.getName());
            if (goal == null) return true;
            String[] label = {(String) ReflectionCache.invoke(manager, "goalTitle", goal), (String) ReflectionCache.invoke(manager, "goalTitlePl", goal), (String) ReflectionCache.invoke(manager, "goalTitleDe", goal)};
            offer(player, new Reward(String.valueOf(ReflectionCache.get(goal, "id")), self, them, label));
        } catch (ReflectiveOperationException | RuntimeException e) {
            plugin.getLogger().warning("Could not read clan battle goals: " + e.getMessage());
        }
        return true;
    }

    /** Names of the clans the player's clan is in a battle with. */
    public List<String> opponentNames(Player player) {
        List<String> names = new ArrayList<>();
        ClanManager.Clan clan = plugin.getClanManager().getClan(player);
        if (clan == null) return names;
        String self = key(clan);
        try {
            for (Object pair : battles()) {
                String[] keys = String.valueOf(pair).split("\u0000", 2);
                if (keys.length != 2 || !(keys[0].equals(self) || keys[1].equals(self))) continue;
                ClanManager.Clan other = plugin.getClanManager().getClan(keys[0].equals(self) ? keys[1] : keys[0]);
                if (other != null) names.add(other.getName());
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return names;
    }

    /** Completes the arguments after "goal_reward". */
    public void complete(Player player, String[] args, Collection<String> values) {
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> options = args.length == 1 ? opponentNames(player) : args.length == 2 ? List.of("accept", "decline") : List.<String>of();
        for (String option : options) if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) values.add(option);
    }

    /** Returns the items of goals that ended without passing through the clan battle support. */
    private void sweep() {
        Map<?, ?> goals;
        try {
            goals = goals();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return;
        }
        boolean any = false;
        for (Reward reward : new ArrayList<Reward>(rewards.values())) {
            if (goals.containsKey(Long.valueOf(reward.goal))) continue;
            settle(reward, null, null, null);
            any = true;
        }
        if (any) settled();
    }

    private Map<?, ?> goals() throws ReflectiveOperationException {
        return (Map<?, ?>) ReflectionCache.get(manager, "goals");
    }

    private Set<?> battles() throws ReflectiveOperationException {
        return (Set<?>) ReflectionCache.get(manager, "battles");
    }

    private String key(ClanManager.Clan clan) {
        return plugin.getClanManager().norm(clan.getName());
    }

    private static String pair(String first, String second) {
        return first.compareTo(second) <= 0 ? first + '\u0000' + second : second + '\u0000' + first;
    }

    @Override
    boolean goalActive(String goal) {
        try {
            return goals().containsKey(Long.valueOf(goal));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    @Override
    boolean member(Player player, String side) {
        ClanManager.Clan clan = plugin.getClanManager().getClan(player);
        return clan != null && key(clan).equals(side);
    }

    @Override
    String sideName(String side) {
        ClanManager.Clan clan = plugin.getClanManager().getClan(side);
        return clan == null ? side : clan.getName();
    }

    @Override
    String respond(Reward reward) {
        return "/pvpclan goal_reward " + lit(sideName(reward.from));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) { chat(event); }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) { join(event.getPlayer()); }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) { quit(event.getPlayer()); }
}
