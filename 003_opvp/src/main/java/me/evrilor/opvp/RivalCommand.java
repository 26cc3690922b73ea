/*
 * Runs the /rivals command: players challenge each other, accept or deny challenges, end
 * rivalries, and agree on pair rules (force PvP, force PvP drops) and timed or milestone goals,
 * each of which the rival must accept before it applies. All state lives in the in-memory maps
 * below, keyed by player UUID or by the order-independent pair key, and is rebuilt from two
 * pipe-separated data files in the constructor. Mutations only mark the data dirty through
 * RivalPersistenceBatcher, while the opvp$save...Now methods write the files. A task repeating
 * every tick calls checkGoals, which scores active goals, announces results and queues notices for
 * offline players. onJoin replays pending requests and queued notices.
 */
package me.evrilor.opvp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import me.evrilor.opvp.classic.ConcatCompat;
import me.evrilor.opvp.rewards.OpvpMessages;
import me.evrilor.opvp.rewards.RivalGoalRewards;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.ScoreboardManager;

public final class RivalCommand implements CommandExecutor, TabCompleter, Listener {
    /**
     * Relative to the plugin data folder. Holds the R (rival pair), I (incoming challenge), F
     * (rule state) and P (pending rule proposal) lines.
     */
    public static final String RIVALS_FILE = "data/rivals.dat";
    /**
     * Holds the GP (pending goal), GA (active goal) and N (queued notice) lines, so goal changes
     * can be written without rewriting the rivalry file.
     */
    public static final String GOALS_FILE = "data/rival-goals.dat";
    /**
     * 31536000 equals 365 × 86400 seconds.
     */
    public static final long MAX_TIMED_SECONDS = 31536000L;

    public final OpvpPlugin plugin;
    public final File file;
    public final File goalsFile;

    /**
     * Symmetric adjacency sets: accepting or loading a rivalry adds each player to the other's
     * set, and ending removes both directions. isRival reads only one direction, so the two sets
     * must stay in step.
     */
    public final Map<UUID, Set<UUID>> rivals = new HashMap<UUID, Set<UUID>>();
    /**
     * Keyed by the challenged player, then by the challenger, with the challenger's name as it was
     * when the challenge was sent. That stored name is what /rivals list and onJoin show.
     */
    public final Map<UUID, Map<UUID, String>> incoming = new HashMap<UUID, Map<UUID, String>>();
    /**
     * UUID to last known name. Filled from joins, commands, offline-player lookups and the data
     * file. The save path writes names from here through display().
     */
    public final Map<UUID, String> names = new HashMap<UUID, String>();
    /**
     * Key is pair key + "|" + recipient UUID, so each side of a pair has its own list of proposals
     * it must answer.
     */
    public final Map<String, List<RuleProposal>> pendingRules = new HashMap<String, List<RuleProposal>>();
    /**
     * Keyed by pair key. A missing entry means both rules are off.
     */
    public final Map<String, RuleState> rules = new HashMap<String, RuleState>();
    /**
     * Same "pair|recipient" key as pendingRules, but one proposal per key. A new goal proposal to
     * the same rival replaces the older one.
     */
    public final Map<String, GoalProposal> pendingGoals = new HashMap<String, GoalProposal>();
    /**
     * Keyed by pair key. GoalMapSupport decides when a pair is full, and the player messages give
     * the limit as 3 active goals.
     */
    public final Map<String, ActiveGoal> activeGoals = new MultiGoalMap<ActiveGoal>();
    /**
     * Result messages for players who were offline when a goal finished. They are saved with the
     * goals file and sent on the next join.
     */
    public final Map<UUID, List<Notice>> notices = new HashMap<UUID, List<Notice>>();

    public RivalCommand(OpvpPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), RIVALS_FILE);
        this.goalsFile = new File(plugin.getDataFolder(), GOALS_FILE);
        // Both files are loaded before the tick task is scheduled, so the first checkGoals run
        // already sees the restored active goals.
        loadRivals();
        loadGoals();
        try {
            // Caches the names of players already online, which matters when the plugin is enabled
            // while players are connected. Any failure is ignored because the cache also fills on
            // join.
            for (Player player : Bukkit.getOnlinePlayers()) {
                remember(player);
            }
        } catch (Throwable ignored) {
        }
        // Delay 1 tick, period 1 tick: goal completion is checked every server tick on the main
        // thread, which is also where the command handlers change the same maps.
        plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
            public void run() {
                checkGoals();
            }
        }, 1L, 1L);
    }

    /**
     * Picks the Polish text when the plugin language code is "pl", ignoring case. A missing
     * language or any exception falls back to English.
     */
    public boolean polish() {
        try {
            return plugin.getLanguage() != null && "pl".equalsIgnoreCase(plugin.getLanguage().getCode());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Builds the line as color code + "[SERVER]: " + prefix + a space + the text chosen by
     * polish(). info, warn and proposal differ only in the prefix and color they pass.
     */
    public void send(Player player, String prefix, String color, String en, String pl) {
        OpvpMessages.send(player, color + "[SERVER]: " + prefix + " " + (polish() ? pl : en));
    }

    public void info(Player player, String en, String pl) {
        send(player, "\u2694", "\u00A7b", en, pl);
    }

    public void warn(Player player, String en, String pl) {
        send(player, "\uD83D\uDCA2", "\u00A7c", en, pl);
    }

    public void proposal(Player player, String en, String pl) {
        send(player, "\uD83D\uDCA2", "\u00A76", en, pl);
    }

    /**
     * Unlike send, adds no "[SERVER]: " tag and no space after the prefix. It is used for list
     * entries and the help lines.
     */
    public void raw(Player player, String prefix, String en, String pl) {
        OpvpMessages.send(player, prefix + (polish() ? pl : en));
    }

    public void remember(Player player) {
        if (player != null) {
            names.put(player.getUniqueId(), player.getName());
        }
    }

    /**
     * Tries the name cache first, then the server's offline-player record (which also refills the
     * cache), and finally falls back to the UUID string. The result is never null, so callers can
     * concatenate or compare it directly.
     */
    public String display(UUID id) {
        String known = names.get(id);
        if (known != null && !known.isEmpty()) {
            return known;
        }
        try {
            OfflinePlayer player = Bukkit.getOfflinePlayer(id);
            if (player != null && player.getName() != null) {
                names.put(id, player.getName());
                return player.getName();
            }
        } catch (Throwable ignored) {
        }
        return id.toString();
    }

    public UUID findKnown(String name) {
        return RivalLookupIndex.findKnown(this, name);
    }

    /**
     * Creates and stores an empty set on first use, so callers may add to the result and the
     * change lands in rivals.
     */
    public Set<UUID> set(UUID playerId) {
        Set<UUID> result = rivals.get(playerId);
        if (result == null) {
            result = new HashSet<UUID>();
            rivals.put(playerId, result);
        }
        return result;
    }

    // Order-independent key for a pair of players.
    public String pair(UUID a, UUID b) {
        // Sorts the two UUID strings, so pair(a, b) and pair(b, a) give the same key. Example:
        // with ids "1…" and "f…" the key is "1…:f…" whichever comes first. The ':' separator keeps
        // the key free of '|', the field separator of the data files.
        String left = a.toString();
        String right = b.toString();
        return left.compareTo(right) <= 0 ? left + ":" + right : right + ":" + left;
    }

    /**
     * Every public rivalry check first asks FeatureSwitches, so turning rivals off makes all
     * rivalries, forced PvP and forced drops read as absent without touching the stored data.
     */
    public boolean isRival(UUID a, UUID b) {
        if (!FeatureSwitches.rivalsEnabled()) {
            return false;
        }
        Set<UUID> result = rivals.get(a);
        return result != null && result.contains(b);
    }

    public boolean isRival(Player a, Player b) {
        if (!FeatureSwitches.rivalsEnabled()) {
            return false;
        }
        return a != null && b != null && isRival(a.getUniqueId(), b.getUniqueId());
    }

    /**
     * Forced PvP needs an existing rivalry and a RuleState with the flag set. If a rule entry
     * survived a rivalry somehow, the isRival check still keeps it inactive.
     */
    public boolean isForcePvp(Player a, Player b) {
        if (!FeatureSwitches.rivalsEnabled()) {
            return false;
        }
        if (!isRival(a, b)) {
            return false;
        }
        RuleState state = rules.get(pair(a.getUniqueId(), b.getUniqueId()));
        return state != null && state.forcePvp;
    }

    public boolean isForcePvpDrops(Player a, Player b) {
        if (!FeatureSwitches.rivalsEnabled()) {
            return false;
        }
        if (!isRival(a, b)) {
            return false;
        }
        RuleState state = rules.get(pair(a.getUniqueId(), b.getUniqueId()));
        return state != null && state.forcePvpDrops;
    }

    /**
     * Counts as the same clan only when both players have a clan and ClanManager returns the same
     * object for both (compared by reference). Without a clan manager, or on any exception, the
     * answer is false, so clan checks never block a challenge on error.
     */
    public boolean sameClan(UUID a, UUID b) {
        try {
            if (plugin.getClanManager() == null) {
                return false;
            }
            ClanManager.Clan first = plugin.getClanManager().getClan(a);
            ClanManager.Clan second = plugin.getClanManager().getClan(b);
            return first != null && second != null && first == second;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public boolean requirePlayer(CommandSender sender) {
        if (sender instanceof Player) {
            return true;
        }
        OpvpMessages.send(sender, "[SERVER]: \u2694 This command can only be used by players.");
        return false;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!FeatureSwitches.rivalsEnabled()) {
            FeatureSwitches.sendRivalsDisabled(sender);
            return true;
        }
        if (!requirePlayer(sender)) {
            return true;
        }
        Player player = (Player) sender;
        remember(player);
        if (args.length == 0) {
            return help(player);
        }
        String first = args[0].toLowerCase(Locale.ROOT);
        if ("challenge".equals(first)) {
            return challenge(player, args);
        }
        if ("accept".equals(first)) {
            return acceptRival(player, args);
        }
        if ("deny".equals(first)) {
            return denyRival(player, args);
        }
        if ("end".equals(first)) {
            return end(player, args);
        }
        if ("list".equals(first)) {
            return list(player);
        }
        if ("rules".equals(first)) {
            return rulesCommand(player, args);
        }
        if ("set_rules".equals(first)) {
            warn(player, "This command was renamed. Use /rivals rules instead.", "Ta komenda zosta\u0142a zmieniona. U\u017Cyj /rivals rules.");
            return true;
        }
        return help(player);
    }

    /**
     * Refusals are checked in order: unknown name, self, same clan, already rivals, rival limit on
     * either side, duplicate challenge. The request is stored only after all of them pass. The
     * target is notified only if online. Otherwise onJoin repeats the challenge later.
     */
    public boolean challenge(Player player, String[] args) {
        if (args.length != 2) {
            warn(player, "Usage: /rivals challenge <player>", "U\u017Cycie: /rivals challenge <gracz>");
            return true;
        }
        UUID target = findKnown(args[1]);
        if (target == null) {
            warn(player,
                    "That player has not been seen on this server.",
                    "Ten gracz nie by\u0142 jeszcze widziany na tym serwerze.");
            return true;
        }
        UUID self = player.getUniqueId();
        if (self.equals(target)) {
            warn(player, "You cannot challenge yourself.", "Nie mo\u017Cesz wyzwa\u0107 samego siebie.");
            return true;
        }
        if (sameClan(self, target)) {
            warn(player, "You cannot make a member of your clan your rival.", "Nie mo\u017Cesz zosta\u0107 rywalem cz\u0142onka swojego klanu.");
            return true;
        }
        if (isRival(self, target)) {
            warn(player, "You are already rivals with " + display(target) + ".", "Ju\u017C rywalizujesz z graczem " + display(target) + ".");
            return true;
        }
        if (rivalLimitReached(player, self, target)) {
            return true;
        }
        Map<UUID, String> requests = incoming.get(target);
        // The inner map is created lazily. An empty one may remain if a later check fails, and the
        // save writes no lines for it.
        if (requests == null) {
            requests = new HashMap<UUID, String>();
            incoming.put(target, requests);
        }
        if (requests.containsKey(self)) {
            warn(player, "You have already challenged " + display(target) + ".", "Wyzwanie dla gracza " + display(target) + " zosta\u0142o ju\u017C wys\u0142ane.");
            return true;
        }
        requests.put(self, player.getName());
        names.put(target, display(target));
        saveRivals();
        proposal(player, "You challenged " + display(target) + " to become rivals.", "Wys\u0142a\u0142e\u015B graczowi " + display(target) + " wyzwanie do rywalizacji.");
        Player targetPlayer = Bukkit.getPlayer(target);
        if (targetPlayer != null) {
            proposal(targetPlayer, player.getName() + " challenged you to become rivals. Use /rivals accept " + player.getName() + " or /rivals deny " + player.getName() + ".",
                    player.getName() + " wyzwa\u0142 Ci\u0119 do rywalizacji. U\u017Cyj /rivals accept " + player.getName() + " albo /rivals deny " + player.getName() + ".");
        }
        return true;
    }

    /**
     * Matches against the name saved with the request first, then against the challenger's current
     * display name. An accept still works after the challenger has renamed. Returns the first
     * match in hash-map order, or null if there are no requests.
     */
    public UUID findIncoming(UUID self, String name) {
        Map<UUID, String> requests = incoming.get(self);
        if (requests == null) {
            return null;
        }
        for (Map.Entry<UUID, String> entry : requests.entrySet()) {
            if (entry.getValue() != null && entry.getValue().equalsIgnoreCase(name)) {
                return entry.getKey();
            }
            if (display(entry.getKey()).equalsIgnoreCase(name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public boolean acceptRival(Player player, String[] args) {
        if (args.length != 2) {
            warn(player, "Usage: /rivals accept <player>", "U\u017Cycie: /rivals accept <gracz>");
            return true;
        }
        UUID self = player.getUniqueId();
        UUID challenger = findIncoming(self, args[1]);
        if (challenger == null) {
            warn(player, "You do not have a rivalry request from that player.", "Nie masz wyzwania do rywalizacji od tego gracza.");
            return true;
        }
        if (sameClan(self, challenger)) {
            warn(player, "You cannot accept a rivalry with a member of your clan.", "Nie mo\u017Cesz zaakceptowa\u0107 rywalizacji z cz\u0142onkiem swojego klanu.");
            return true;
        }
        if (rivalLimitReached(player, self, challenger)) {
            return true;
        }
        // requests cannot be null here, because findIncoming only returns an id from this same
        // map. An emptied inner map is dropped so incoming keeps no empty entries.
        Map<UUID, String> requests = incoming.get(self);
        requests.remove(challenger);
        if (requests.isEmpty()) {
            incoming.remove(self);
        }
        set(self).add(challenger);
        set(challenger).add(self);
        saveRivals();
        info(player, "You are now rivals with " + display(challenger) + ".", "Od teraz rywalizujesz z graczem " + display(challenger) + ".");
        Player challengerPlayer = Bukkit.getPlayer(challenger);
        if (challengerPlayer != null) {
            info(challengerPlayer, "You are now rivals with " + player.getName() + ".", "Od teraz rywalizujesz z graczem " + player.getName() + ".");
        }
        return true;
    }

    /**
     * Both sides are checked against the config value commands.MaxRivalsPerPlayer (default 5).
     * With the default, a player who already has 5 rivals is refused, and so is a target who has
     * 5. The refusal text comes from the ConcatCompat builders, passed as raw's English and Polish
     * arguments, and only the acting player is told.
     */
    public boolean rivalLimitReached(Player player, UUID self, UUID other) {
        int limit = plugin.getConfig().getInt("commands.MaxRivalsPerPlayer", 5);
        if (RivalReadAccess.existingRivals(this, self).size() >= limit) {
            raw(player, "", ConcatCompat.c285(limit), ConcatCompat.c284(limit));
            return true;
        }
        if (RivalReadAccess.existingRivals(this, other).size() >= limit) {
            raw(player, "", ConcatCompat.c287(display(other), limit), ConcatCompat.c286(display(other), limit));
            return true;
        }
        return false;
    }

    /**
     * Only the incoming request is removed. Nothing else about the pair changes, and the
     * challenger may challenge again later.
     */
    public boolean denyRival(Player player, String[] args) {
        if (args.length != 2) {
            warn(player, "Usage: /rivals deny <player>", "U\u017Cycie: /rivals deny <gracz>");
            return true;
        }
        UUID self = player.getUniqueId();
        UUID challenger = findIncoming(self, args[1]);
        if (challenger == null) {
            warn(player, "You do not have a rivalry request from that player.", "Nie masz wyzwania do rywalizacji od tego gracza.");
            return true;
        }
        Map<UUID, String> requests = incoming.get(self);
        requests.remove(challenger);
        if (requests.isEmpty()) {
            incoming.remove(self);
        }
        saveRivals();
        proposal(player, "You denied " + display(challenger) + "'s rivalry challenge.", "Odrzuci\u0142e\u015B wyzwanie do rywalizacji od gracza " + display(challenger) + ".");
        Player challengerPlayer = Bukkit.getPlayer(challenger);
        if (challengerPlayer != null) {
            proposal(challengerPlayer, player.getName() + " denied your rivalry challenge.", player.getName() + " odrzuci\u0142 Twoje wyzwanie do rywalizacji.");
        }
        return true;
    }

    /**
     * Ending tears down everything tied to the pair: both adjacency directions, rule state,
     * pending rule lists for either recipient, pending goals in both directions and all active
     * goals for the pair key. Only then are the files marked and both players told. The reward
     * hook runs last, after the pair's goal state is already gone.
     */
    public boolean end(Player player, String[] args) {
        if (args.length != 2) {
            warn(player, "Usage: /rivals end <rival>", "U\u017Cycie: /rivals end <rywal>");
            return true;
        }
        UUID target = findKnown(args[1]);
        UUID self = player.getUniqueId();
        if (target == null || !isRival(self, target)) {
            warn(player, "That player is not your rival.", "Ten gracz nie jest Twoim rywalem.");
            return true;
        }
        set(self).remove(target);
        set(target).remove(self);
        String key = pair(self, target);
        rules.remove(key);
        removePendingForPair(key);
        pendingGoals.remove(key + "|" + self);
        pendingGoals.remove(key + "|" + target);
        GoalMapSupport.removeAll(activeGoals, key);
        saveAll();
        info(player, "Your rivalry with " + display(target) + " has ended.", "Twoja rywalizacja z graczem " + display(target) + " dobieg\u0142a ko\u0144ca.");
        Player targetPlayer = Bukkit.getPlayer(target);
        if (targetPlayer != null) {
            info(targetPlayer, player.getName() + " ended your rivalry.", player.getName() + " zako\u0144czy\u0142 Wasz\u0105 rywalizacj\u0119.");
        }
        RivalGoalRewards.rivalryEnded(this, key);
        return true;
    }

    /**
     * Matches every "pairKey|recipient" entry, so the rule proposals waiting for either player are
     * removed. Entries are removed through the iterator to avoid a concurrent-modification error.
     */
    public void removePendingForPair(String key) {
        Iterator<Map.Entry<String, List<RuleProposal>>> iterator = pendingRules.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getKey().startsWith(key + "|")) {
                iterator.remove();
            }
        }
    }

    /**
     * Prints two sections, current rivals and incoming challenges, each sorted without regard to
     * case. Rival names are looked up now through display, while challengers show the name saved
     * with the request.
     */
    public boolean list(Player player) {
        OpvpMessages.send(player, "\u00A7b[SERVER]: " + (polish() ? "Twoje rywalizacje:" : "Your rivalries:"));
        Set<UUID> own = RivalReadAccess.existingRivals(this, player.getUniqueId());
        if (own.isEmpty()) {
            raw(player, "\u00A77", "  No current rivals.", "  Brak aktywnych rywali.");
        } else {
            List<String> names = new ArrayList<String>();
            for (UUID id : own) {
                names.add(display(id));
            }
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            for (String name : names) {
                raw(player, "\u00A77", "  - " + name, "  - " + name);
            }
        }
        raw(player, "\u00A7b", "Incoming challenges:", "Otrzymane wyzwania:");
        Map<UUID, String> requests = incoming.get(player.getUniqueId());
        if (requests == null || requests.isEmpty()) {
            raw(player, "\u00A77", "  No pending challenges.", "  Brak oczekuj\u0105cych wyzwa\u0144.");
        } else {
            List<String> names = new ArrayList<String>(requests.values());
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            for (String name : names) {
                raw(player, "\u00A77", "  - " + name, "  - " + name);
            }
        }
        return true;
    }

    /**
     * Argument layout: args[1] is the rival's name, args[2] the action, and args[3] onward are
     * parameters for that action. The rivalry is checked before dispatch, so no rule or goal
     * action can run for a non-rival.
     */
    public boolean rulesCommand(Player player, String[] args) {
        if (args.length < 3) {
            warn(player, "Usage: /rivals rules <rival> <accept|deny|forcepvp|forcepvpdrops|goals|goal_reward>",
                    "U\u017Cycie: /rivals rules <rywal> <accept|deny|forcepvp|forcepvpdrops|goals|goal_reward>");
            return true;
        }
        UUID target = findKnown(args[1]);
        UUID self = player.getUniqueId();
        if (target == null || !isRival(self, target)) {
            warn(player, "That player is not your rival.", "Ten gracz nie jest Twoim rywalem.");
            return true;
        }
        String action = args[2].toLowerCase(Locale.ROOT);
        if ("accept".equals(action)) {
            return acceptRules(player, target);
        }
        if ("deny".equals(action)) {
            return denyRules(player, target);
        }
        if ("forcepvp".equals(action) || "forcepvpdrops".equals(action)) {
            // forcepvp and forcepvpdrops need exactly four arguments, with "on" or "off" (any
            // case) as the last one.
            if (args.length != 4 || (!"on".equalsIgnoreCase(args[3]) && !"off".equalsIgnoreCase(args[3]))) {
                warn(player,
                        "Usage: /rivals rules " + display(target) + " " + action + " <on|off>",
                        "U\u017Cycie: /rivals rules " + display(target) + " " + action + " <on|off>");
                return true;
            }
            return proposeBooleanRule(player, target, action, "on".equalsIgnoreCase(args[3]));
        }
        if ("goals".equals(action)) {
            return proposeGoal(player, target, args);
        }
        if ("goal_reward".equals(action)) {
            return RivalGoalRewards.command(this, player, target, args);
        }
        warn(player, "Unknown rivalry rule.", "Nieznana zasada rywalizacji.");
        return true;
    }

    /**
     * Refuses a proposal that would leave the rule unchanged; with no RuleState the current value
     * counts as off. For each proposer and rule at most one proposal waits: an exact duplicate is
     * refused, and one with the other value is replaced. Example: a pending "forcepvp on" followed
     * by "forcepvp off" leaves only "off" waiting.
     */
    public boolean proposeBooleanRule(Player player, UUID target, String rule, boolean value) {
        String key = pair(player.getUniqueId(), target);
        RuleState state = rules.get(key);
        boolean current = state != null && ("forcepvp".equals(rule) ? state.forcePvp : state.forcePvpDrops);
        String ruleEn = "forcepvp".equals(rule) ? "Force PvP" : "Force PvP Drops";
        String rulePl = "forcepvp".equals(rule) ? "Wymuszone PvP" : "Wymuszone wypadanie przedmiot\u00F3w PvP";
        if (current == value) {
            warn(player, ruleEn + " is already " + (value ? "enabled" : "disabled") + " for this rivalry.",
                    rulePl + " jest ju\u017C " + (value ? "w\u0142\u0105czone" : "wy\u0142\u0105czone") + " w tej rywalizacji.");
            return true;
        }
        // Pending changes are stored under the recipient's id.
        String pendingKey = key + "|" + target;
        List<RuleProposal> proposals = pendingRules.get(pendingKey);
        if (proposals == null) {
            proposals = new ArrayList<RuleProposal>();
            pendingRules.put(pendingKey, proposals);
        }
        // The exact-duplicate check must come before the removal below, or the duplicate would be
        // removed and added again instead of being refused.
        for (RuleProposal proposal : proposals) {
            if (proposal.from.equals(player.getUniqueId()) && proposal.rule.equals(rule) && proposal.value == value) {
                warn(player, "That exact rule change is already awaiting your rival's response.", "Dok\u0142adnie taka zmiana zasady ju\u017C czeka na odpowied\u017A rywala.");
                return true;
            }
        }
        Iterator<RuleProposal> iterator = proposals.iterator();
        while (iterator.hasNext()) {
            RuleProposal proposal = iterator.next();
            if (proposal.from.equals(player.getUniqueId()) && proposal.rule.equals(rule)) {
                iterator.remove();
            }
        }
        proposals.add(new RuleProposal(player.getUniqueId(), target, rule, value));
        saveRivals();
        proposal(player,
                "You proposed setting " + ruleEn + " " + (value ? "on" : "off") + " for your rivalry with " + display(target) + ".",
                "Zaproponowa\u0142e\u015B " + (value ? "w\u0142\u0105czenie" : "wy\u0142\u0105czenie") + " zasady \u201E" + rulePl + "\u201D w rywalizacji z graczem " + display(target) + ".");
        Player targetPlayer = Bukkit.getPlayer(target);
        if (targetPlayer != null) {
            proposal(targetPlayer,
                    player.getName() + " proposed setting " + ruleEn + " " + (value ? "on" : "off") + ". Use /rivals rules " + player.getName() + " accept or deny.",
                    player.getName() + " zaproponowa\u0142 " + (value ? "w\u0142\u0105czenie" : "wy\u0142\u0105czenie") + " zasady \u201E" + rulePl + "\u201D. U\u017Cyj /rivals rules " + player.getName() + " accept albo deny.");
        }
        return true;
    }

    /**
     * Arguments: args[3] is the goal type ("custom_time" is accepted as "custom_timed"), args[4]
     * is a scoreboard objective for custom goals or a PvP metric otherwise, and args[5] is a
     * duration for timed goals or a target value for milestones. Only the proposal is stored here.
     * Baselines are taken when the rival accepts, in startGoal.
     */
    public boolean proposeGoal(Player player, UUID target, String[] args) {
        if (args.length < 4) {
            warn(player,
                    "Usage: /rivals rules <rival> goals <custom_milestone|custom_timed|pvp_milestone|pvp_timed> ...",
                    "U\u017Cycie: /rivals rules <rywal> goals <custom_milestone|custom_timed|pvp_milestone|pvp_timed> ...");
            return true;
        }
        String typeName = args[3].toLowerCase(Locale.ROOT);
        if ("custom_time".equals(typeName)) {
            typeName = "custom_timed";
        }
        GoalType type = GoalType.from(typeName);
        if (type == null) {
            warn(player, "Unknown goal type.", "Nieznany typ celu.");
            return true;
        }
        // Checked at proposal time and again in startGoal, because other goals may start between
        // proposing and accepting.
        if (GoalMapSupport.isFull(activeGoals, pair(player.getUniqueId(), target))) {
            warn(player, "This rivalry already has 3 active goals. Complete or end one before starting another.", "Ta rywalizacja ma ju\u017C 3 aktywne cele. Uko\u0144cz lub zako\u0144cz jeden z nich, zanim rozpoczniesz kolejny.");
            return true;
        }

        String objective = "";
        String metric = "";
        double target$ = 0D;
        long seconds = 0L;
        // Custom goals read a scoreboard objective taken from CustomGoalIntegration's list. The
        // entered name must match a listed one, ignoring case, and the listed spelling is stored.
        if (type.custom) {
            if (eligibleObjectives().isEmpty()) {
                warn(player,
                        "Custom goals are unavailable: their ts/hc integration is disabled or no enabled compatible scoreboard objective exists.",
                        "Cele niestandardowe s\u0105 niedost\u0119pne: integracja ts/hc jest wy\u0142\u0105czona albo nie istnieje zgodny, w\u0142\u0105czony cel scoreboardu.");
                return true;
            }
            if (args.length != 6) {
                warn(player,
                        "Usage: /rivals rules <rival> goals " + type.command + " <scoreboard objective> <"
                                + (type.timed ? "duration (for example 10s, 5m, 2h or 1d)" : "goal value") + ">",
                        "U\u017Cycie: /rivals rules <rywal> goals " + type.command + " <cel scoreboardu> <"
                                + (type.timed ? "czas (np. 10s, 5m, 2h lub 1d)" : "warto\u015B\u0107 celu") + ">");
                return true;
            }
            objective = exactEligibleObjective(args[4]);
            if (objective == null) {
                warn(player,
                        "That scoreboard objective is unavailable. It must begin with ts or hc and its integration must be enabled in config.yml.",
                        "Ten cel scoreboardu jest niedost\u0119pny. Musi zaczyna\u0107 si\u0119 od ts lub hc, a jego integracja musi by\u0107 w\u0142\u0105czona w config.yml.");
                return true;
            }
            if (type.timed) {
                // parseSeconds returns 0 or less for anything it rejects, so a single check covers
                // bad units and zero.
                seconds = parseSeconds(args[5]);
                if (seconds <= 0L) {
                    warn(player, "Duration must be positive and use s, m, h or d (for example 10s or 5m).", "Czas musi by\u0107 dodatni i u\u017Cywa\u0107 jednostki s, m, h lub d (np. 10s albo 5m).");
                    return true;
                }
            } else {
                // Custom milestones need a whole number above zero, for example "20". "2.5", "0"
                // and "-1" are refused.
                Integer parsed = parsePositiveInt(args[5]);
                if (parsed == null) {
                    warn(player, "The goal value must be a positive whole number.", "Warto\u015B\u0107 celu musi by\u0107 dodatni\u0105 liczb\u0105 ca\u0142kowit\u0105.");
                    return true;
                }
                target$ = parsed.doubleValue();
            }
        } else {
            if (args.length != 6) {
                warn(player,
                        "Usage: /rivals rules <rival> goals " + type.command + " <kills|rival_kills|kd> <"
                                + (type.timed ? "duration (for example 10s, 5m, 2h or 1d)" : "goal value") + ">",
                        "U\u017Cycie: /rivals rules <rywal> goals " + type.command + " <kills|rival_kills|kd> <"
                                + (type.timed ? "czas (np. 10s, 5m, 2h lub 1d)" : "warto\u015B\u0107 celu") + ">");
                return true;
            }
            metric = args[4].toLowerCase(Locale.ROOT);
            if (!"kills".equals(metric) && !"rival_kills".equals(metric) && !"kd".equals(metric)) {
                warn(player, "Unknown PvP metric. Use kills, rival_kills, or kd.", "Nieznana statystyka PvP. U\u017Cyj kills, rival_kills albo kd.");
                return true;
            }
            if (type.timed) {
                seconds = parseSeconds(args[5]);
                if (seconds <= 0L) {
                    warn(player, "Duration must be positive and use s, m, h or d (for example 10s or 5m).", "Czas musi by\u0107 dodatni i u\u017Cywa\u0107 jednostki s, m, h lub d (np. 10s albo 5m).");
                    return true;
                }
            } else {
                Double parsed = parsePositiveDouble(args[5]);
                // kills and rival_kills need a whole-number target. kd may use fractions: "2.5" is
                // accepted for kd and refused for kills, because 2.5 differs from Math.rint(2.5).
                if (parsed == null || (!"kd".equals(metric) && parsed.doubleValue() != Math.rint(parsed.doubleValue()))) {
                    warn(player, "The goal must be positive; kills and rival_kills require a whole number.", "Cel musi by\u0107 dodatni; kills i rival_kills wymagaj\u0105 liczby ca\u0142kowitej.");
                    return true;
                }
                target$ = parsed.doubleValue();
            }
        }

        GoalProposal proposal = new GoalProposal(player.getUniqueId(), target, type, objective, metric, target$, seconds);
        // A custom milestone must be above both current scores. If either score cannot be read
        // (NaN), the check is skipped here and done again in startGoal on accept.
        if (type == GoalType.CUSTOM_MILESTONE) {
            double selfScore = metricValue(proposal, player.getUniqueId(), target);
            double targetScore = metricValue(proposal, target, player.getUniqueId());
            if (!Double.isNaN(selfScore) && !Double.isNaN(targetScore) && (selfScore >= target$ || targetScore >= target$)) {
                warn(player, "The custom milestone must be higher than both rivals' current scores.", "Niestandardowy pr\u00F3g musi by\u0107 wy\u017Cszy od aktualnych wynik\u00F3w obu rywali.");
                return true;
            }
        }

        String pairKey = pair(player.getUniqueId(), target);
        String pendingKey = pairKey + "|" + target;
        // Only an identical proposal already waiting for the same recipient is refused. A
        // different proposal overwrites the waiting one through put, since only one goal per
        // recipient key is kept.
        if (proposal.sameConfiguration(pendingGoals.get(pendingKey))) {
            warn(player, "That exact goal is already awaiting your rival's response.", "Dok\u0142adnie taki cel ju\u017C czeka na odpowied\u017A rywala.");
            return true;
        }
        pendingGoals.put(pendingKey, proposal);
        saveGoals();

        String summaryEn = goalSummary(proposal, false);
        String summaryPl = goalSummary(proposal, true);
        proposal(player,
                "You proposed a rivalry goal: " + summaryEn + ".",
                "Zaproponowa\u0142e\u015B cel rywalizacji: " + summaryPl + ".");
        Player targetPlayer = Bukkit.getPlayer(target);
        if (targetPlayer != null) {
            proposal(targetPlayer,
                    player.getName() + " proposed a rivalry goal: " + summaryEn + ". Use /rivals rules " + player.getName() + " accept or deny.",
                    player.getName() + " zaproponowa\u0142 cel rywalizacji: " + summaryPl + ". U\u017Cyj /rivals rules " + player.getName() + " accept albo deny.");
        }
        return true;
    }

    /**
     * Accepts everything the rival has proposed to this player at once. The pending rule list and
     * the pending goal are both removed from their maps before anything is applied, so a goal that
     * fails to start is dropped, not left pending.
     */
    public boolean acceptRules(Player player, UUID target) {
        String key = pair(player.getUniqueId(), target);
        String pendingKey = key + "|" + player.getUniqueId();
        List<RuleProposal> proposals = pendingRules.remove(pendingKey);
        GoalProposal proposal = pendingGoals.remove(pendingKey);
        boolean acceptedRules = proposals != null && !proposals.isEmpty();
        if (!acceptedRules && proposal == null) {
            warn(player, "Your rival has no pending rule changes for you.", "Tw\u00F3j rywal nie ma dla Ciebie \u017Cadnych oczekuj\u0105cych zmian zasad.");
            return true;
        }

        if (acceptedRules) {
            RuleState state = rules.get(key);
            if (state == null) {
                state = new RuleState();
                rules.put(key, state);
            }
            // Proposals are applied in list order. Rule names other than the two known ones are
            // ignored.
            for (RuleProposal rule : proposals) {
                if ("forcepvp".equals(rule.rule)) {
                    state.forcePvp = rule.value;
                } else if ("forcepvpdrops".equals(rule.rule)) {
                    state.forcePvpDrops = rule.value;
                }
            }
        }
        // NONE means no goal was proposed. It produces no goal message, while a rules-only accept
        // still reports the rule change.
        GoalStartResult goalResult = GoalStartResult.NONE;
        if (proposal != null) {
            goalResult = startGoal(key, proposal);
        }
        boolean started = goalResult == GoalStartResult.STARTED;
        // Saved before messaging, so the applied rules and the started goal are marked even if a
        // message send fails.
        saveAll();

        if (acceptedRules) {
            info(player,
                    "You accepted " + display(target) + "'s rivalry rule change.",
                    "Zaakceptowa\u0142e\u015B zmian\u0119 zasad zaproponowan\u0105 przez gracza " + display(target) + ".");
        }
        if (goalResult == GoalStartResult.OBJECTIVE_MISSING) {
            warn(player,
                    "The goal could not be started because its scoreboard objective is no longer available.",
                    "Nie uda\u0142o si\u0119 rozpocz\u0105\u0107 celu, poniewa\u017C jego cel scoreboardu nie jest ju\u017C dost\u0119pny.");
        } else if (goalResult == GoalStartResult.TARGET_ALREADY_REACHED) {
            warn(player,
                    "The goal could not be started because its milestone is not higher than both current scores.",
                    "Nie uda\u0142o si\u0119 rozpocz\u0105\u0107 celu, poniewa\u017C pr\u00F3g nie jest wy\u017Cszy od obu aktualnych wynik\u00F3w.");
        } else if (goalResult == GoalStartResult.ALREADY_ACTIVE) {
            warn(player,
                    "This rivalry already has 3 active goals. Complete or end one before starting another.",
                    "Ta rywalizacja ma ju\u017C 3 aktywne cele. Uko\u0144cz lub zako\u0144cz jeden z nich, zanim rozpoczniesz kolejny.");
        }
        Player targetPlayer = Bukkit.getPlayer(target);
        if (targetPlayer != null) {
            if (acceptedRules) {
                info(targetPlayer,
                        player.getName() + " accepted your rivalry rule change.",
                        player.getName() + " zaakceptowa\u0142 zaproponowan\u0105 przez Ciebie zmian\u0119 zasad.");
            }
            if (started) {
                info(targetPlayer,
                        "Your rivalry goal with " + player.getName() + " has started.",
                        "Rozpocz\u0105\u0142 si\u0119 cel Twojej rywalizacji z graczem " + player.getName() + ".");
            }
        }
        if (started) {
            info(player,
                    "Your rivalry goal with " + display(target) + " has started.",
                    "Rozpocz\u0105\u0142 si\u0119 cel Twojej rywalizacji z graczem " + display(target) + ".");
        }
        return true;
    }

    /**
     * Denying drops every pending rule change and the pending goal from this rival together.
     * Nothing can be denied one item at a time.
     */
    public boolean denyRules(Player player, UUID target) {
        String key = pair(player.getUniqueId(), target);
        String pendingKey = key + "|" + player.getUniqueId();
        List<RuleProposal> proposals = pendingRules.remove(pendingKey);
        GoalProposal proposal = pendingGoals.remove(pendingKey);
        if ((proposals == null || proposals.isEmpty()) && proposal == null) {
            warn(player, "Your rival has no pending rule changes for you.", "Tw\u00F3j rywal nie ma dla Ciebie \u017Cadnych oczekuj\u0105cych zmian zasad.");
            return true;
        }
        saveAll();
        proposal(player,
                "You denied " + display(target) + "'s proposed rule change.",
                "Odrzuci\u0142e\u015B zmian\u0119 zasad zaproponowan\u0105 przez gracza " + display(target) + ".");
        Player targetPlayer = Bukkit.getPlayer(target);
        if (targetPlayer != null) {
            proposal(targetPlayer,
                    player.getName() + " denied your proposed rule change.",
                    player.getName() + " odrzuci\u0142 zaproponowan\u0105 przez Ciebie zmian\u0119 zasad.");
        }
        return true;
    }

    /**
     * Outcome of startGoal, which acceptRules turns into the matching message. NONE is only used
     * when no goal proposal was pending.
     */
    private enum GoalStartResult {
        NONE,
        STARTED,
        OBJECTIVE_MISSING,
        TARGET_ALREADY_REACHED,
        ALREADY_ACTIVE;
    }

    /**
     * Refuses the start if the pair is full or a custom objective is no longer listed. It then
     * reads both players' current values as baselines. A NaN baseline counts as a missing
     * objective, and a custom milestone already met by either side is refused. Milestones get
     * endsAt 0. Timed goals end at now + seconds × 1000, for example 5m → 300 s → now + 300000 ms.
     */
    public GoalStartResult startGoal(String key, GoalProposal proposal) {
        if (GoalMapSupport.isFull(activeGoals, key)) {
            return GoalStartResult.ALREADY_ACTIVE;
        }
        if (proposal.type.custom
                && exactEligibleObjective(proposal.objective) == null) {
            return GoalStartResult.OBJECTIVE_MISSING;
        }
        UUID first = proposal.from;
        UUID second = proposal.to;
        long now = System.currentTimeMillis();
        double firstBase = metricValue(proposal, first, second);
        double secondBase = metricValue(proposal, second, first);
        if (Double.isNaN(firstBase) || Double.isNaN(secondBase)) {
            return GoalStartResult.OBJECTIVE_MISSING;
        }
        if (proposal.type == GoalType.CUSTOM_MILESTONE
                && (firstBase >= proposal.target || secondBase >= proposal.target)) {
            return GoalStartResult.TARGET_ALREADY_REACHED;
        }
        ActiveGoal goal = new ActiveGoal(first, second, proposal.type, proposal.objective,
                proposal.metric, proposal.target, proposal.seconds, now,
                proposal.type.timed ? now + proposal.seconds * 1000L : 0L, firstBase, secondBase);
        activeGoals.put(key, goal);
        return GoalStartResult.STARTED;
    }

    /**
     * Runs every tick. When no goal is active it only asks the batcher to flush. Otherwise it
     * scores each goal against its snapshot of values. Finished goals are collected first and
     * removed after the loop, and the goals file is marked only if something finished.
     */
    public void checkGoals() {
        if (!FeatureSwitches.rivalsEnabled()) {
            return;
        }
        if (activeGoals.isEmpty()) {
            RivalPersistenceBatcher.flushIfDue();
            return;
        }
        long now = System.currentTimeMillis();
        List<String> completed = new ArrayList<String>();
        // Iterates a copy of the entries from GoalShard, so finishGoal and the reward hooks can
        // change the goal map without breaking this loop. The raw cast is needed because GoalShard
        // works on Map<String, Object>.
        for (Map.Entry<String, Object> entry : new ArrayList<Map.Entry<String, Object>>(GoalShard.entries((Map<String, Object>) (Map) activeGoals))) {
            ActiveGoal goal = (ActiveGoal) entry.getValue();
            double first = metricValue(goal, goal.first, goal.second);
            double second = metricValue(goal, goal.second, goal.first);
            // A goal whose values cannot be read (scoreboard or kill registry unavailable) stays
            // active and is tried again next tick rather than being finished.
            if (Double.isNaN(first) || Double.isNaN(second)) {
                continue;
            }
            if (goal.type == GoalType.CUSTOM_MILESTONE) {
                // Custom milestones compare absolute scoreboard values.
                boolean firstReached = first >= goal.target;
                boolean secondReached = second >= goal.target;
                if (firstReached || secondReached) {
                    int cmp = compareReached(firstReached, secondReached, first, second);
                    finishGoal(entry.getKey(), goal, cmp);
                    completed.add(entry.getKey());
                }
            } else if (goal.type == GoalType.PVP_MILESTONE) {
                // PvP milestones compare gains since the goal started.
                double firstDelta = first - goal.baselineFirst;
                double secondDelta = second - goal.baselineSecond;
                boolean firstReached = firstDelta >= goal.target;
                boolean secondReached = secondDelta >= goal.target;
                if (firstReached || secondReached) {
                    int cmp = compareReached(firstReached, secondReached, firstDelta, secondDelta);
                    finishGoal(entry.getKey(), goal, cmp);
                    completed.add(entry.getKey());
                }
            } else if (goal.type.timed && now >= goal.endsAt) {
                double firstDelta = first - goal.baselineFirst;
                double secondDelta = second - goal.baselineSecond;
                int cmp = compare(firstDelta, secondDelta);
                finishGoal(entry.getKey(), goal, cmp);
                completed.add(entry.getKey());
            }
        }
        for (String key : completed) {
            activeGoals.remove(key);
        }
        if (!completed.isEmpty()) {
            saveGoals();
        }
        RivalPersistenceBatcher.flushIfDue();
    }

    /**
     * If only one side reached the target it wins outright. If both reached it in the same tick,
     * the larger value wins. Example: deltas 5 and 4 against a target of 3 give cmp 1, and equal
     * values give a tie.
     */
    public int compareReached(boolean first, boolean second, double firstValue, double secondValue) {
        if (first && !second) {
            return 1;
        }
        if (second && !first) {
            return -1;
        }
        return compare(firstValue, secondValue);
    }

    /**
     * Differences under 1e-7 count as a tie, so kd ratios computed from different integers by
     * floating-point division do not split on rounding noise.
     */
    public int compare(double first, double second) {
        double diff = first - second;
        if (Math.abs(diff) < 1.0E-7D) {
            return 0;
        }
        return diff > 0D ? 1 : -1;
    }

    /**
     * cmp > 0 means the first player (the proposer) won, < 0 the second, and 0 a tie. Both players
     * get the same message. The detail hook runs before the reward hook, while the goal is still
     * in activeGoals, since checkGoals removes it only after the loop.
     */
    public void finishGoal(String key, ActiveGoal goal, int cmp) {
        String firstName = display(goal.first);
        String secondName = display(goal.second);
        String en;
        String pl;
        if (cmp == 0) {
            en = "The rivalry goal between " + firstName + " and " + secondName + " ended in a tie.";
            pl = "Cel rywalizacji mi\u0119dzy graczami " + firstName + " i " + secondName + " zako\u0144czy\u0142 si\u0119 remisem.";
        } else {
            String winner = cmp > 0 ? firstName : secondName;
            String loser = cmp > 0 ? secondName : firstName;
            en = winner + " won the rivalry goal against " + loser + ".";
            pl = winner + " wygra\u0142 cel rywalizacji przeciwko graczowi " + loser + ".";
        }
        deliverOrQueue(goal.first, en, pl);
        deliverOrQueue(goal.second, en, pl);
        RivalGoalSupport.addGoalResultDetails(this, goal, cmp);
        RivalGoalRewards.onGoalFinished(this, key, goal, cmp);
    }

    // Offline players get the message when they next join.
    public void deliverOrQueue(UUID playerId, String en, String pl) {
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            info(player, en, pl);
        } else {
            List<Notice> list = notices.get(playerId);
            if (list == null) {
                list = new ArrayList<Notice>();
                notices.put(playerId, list);
            }
            list.add(new Notice(en, pl));
        }
    }

    public double metricValue(GoalProposal proposal, UUID player, UUID opponent) {
        return metricValue(proposal.type, proposal.objective, proposal.metric, player, opponent);
    }

    public double metricValue(ActiveGoal goal, UUID player, UUID opponent) {
        return metricValue(goal.type, goal.objective, goal.metric, player, opponent);
    }

    /**
     * Returns NaN whenever a value cannot be read, and callers treat NaN as "not available now". A
     * KillStreakHooks metric wins over the goal type. Custom goals read the main scoreboard's
     * score for the player's display name, which is the UUID string if no name is known.
     */
    public double metricValue(GoalType type, String objective, String metric, UUID player, UUID opponent) {
        if (KillStreakHooks.isMetric(metric)) {
            return KillStreakHooks.value(player);
        }
        if (type.custom) {
            try {
                ScoreboardManager manager = Bukkit.getScoreboardManager();
                if (manager == null) {
                    return Double.NaN;
                }
                Objective scoreboardObjective = manager.getMainScoreboard().getObjective(objective);
                if (scoreboardObjective == null) {
                    return Double.NaN;
                }
                return scoreboardObjective.getScore(display(player)).getScore();
            } catch (Throwable ignored) {
                return Double.NaN;
            }
        }
        KillRegistry registry = plugin.getKillRegistry();
        if (registry == null) {
            return Double.NaN;
        }
        if ("kills".equals(metric)) {
            return registry.getTotalKills(player);
        }
        // rival_kills reads how many times this player has killed this opponent, taken from the
        // player's victim map. A missing entry counts as 0.
        if ("rival_kills".equals(metric)) {
            Integer kills = registry.getVictimKills(player).get(opponent);
            return kills == null ? 0D : kills.doubleValue();
        }
        // Any other metric is scored as kd: total kills divided by PvP deaths, with deaths raised
        // to at least 1. Example: 10 kills and 0 deaths give 10.0, while 10 kills and 4 deaths
        // give 2.5.
        return (double) registry.getTotalKills(player) / Math.max(1, registry.getPvPDeaths(player));
    }

    public List<String> eligibleObjectives() {
        return CustomGoalIntegration.eligibleObjectives(plugin);
    }

    /**
     * Returns the listed spelling of a name matched ignoring case, or null. The result is both the
     * validity check and the stored objective name.
     */
    public String exactEligibleObjective(String name) {
        for (String objective : eligibleObjectives()) {
            if (objective.equalsIgnoreCase(name)) {
                return objective;
            }
        }
        return null;
    }

    public long parseSeconds(String raw) {
        return RivalGoalSupport.parseDurationSeconds(raw);
    }

    /**
     * Returns null for non-numbers, for values beyond int range (which make parseInt throw) and
     * for zero or negatives.
     */
    public Integer parsePositiveInt(String raw) {
        try {
            int value = Integer.parseInt(raw);
            return value > 0 ? Integer.valueOf(value) : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Double.parseDouble accepts "NaN" and "Infinity", so those are refused explicitly along with
     * zero and negatives.
     */
    public Double parsePositiveDouble(String raw) {
        try {
            double value = Double.parseDouble(raw);
            return value > 0D && !Double.isInfinite(value) && !Double.isNaN(value) ? Double.valueOf(value) : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * The phrase depends on the goal type, and the final return covers PVP_TIMED. Durations are
     * shown as raw seconds, for example "highest kills gain in 300s". RivalGoalSupport builds the
     * full sentence around the phrase.
     */
    public String goalSummary(GoalProposal proposal, boolean polish) {
        if (proposal.type == GoalType.CUSTOM_MILESTONE) {
            return RivalGoalSupport.formatGoalSummary(proposal, polish,
                    polish ? "osi\u0105gni\u0119cie " + format(proposal.target) + " w " + proposal.objective
                            : "reach " + format(proposal.target) + " in " + proposal.objective);
        }
        if (proposal.type == GoalType.CUSTOM_TIMED) {
            return RivalGoalSupport.formatGoalSummary(proposal, polish,
                    polish ? "najwi\u0119kszy wzrost " + proposal.objective + " w ci\u0105gu " + proposal.seconds + " s"
                            : "highest " + proposal.objective + " gain in " + proposal.seconds + "s");
        }
        if (proposal.type == GoalType.PVP_MILESTONE) {
            return RivalGoalSupport.formatGoalSummary(proposal, polish,
                    polish ? "wzrost " + metricPl(proposal.metric) + " o " + format(proposal.target)
                            : "gain " + format(proposal.target) + " " + proposal.metric);
        }
        return RivalGoalSupport.formatGoalSummary(proposal, polish,
                polish ? "najwi\u0119kszy wzrost " + metricPl(proposal.metric) + " w ci\u0105gu " + proposal.seconds + " s"
                        : "highest " + proposal.metric + " gain in " + proposal.seconds + "s");
    }

    /**
     * Names a KillStreakHooks metric first, matching the order in metricValue. Any metric not
     * otherwise matched is shown as K/D.
     */
    public String metricPl(String metric) {
        if (KillStreakHooks.isMetric(metric)) return "seria zab\u00F3jstw";
        if ("kills".equals(metric)) return "liczby zab\u00F3jstw";
        if ("rival_kills".equals(metric)) return "liczby zab\u00F3jstw rywala";
        return "K/D";
    }

    /**
     * Whole numbers print without a decimal point, for example 3.0 → "3". Others are rounded to
     * two decimals, then trailing zeros and a bare point are stripped: 2.5 → "2.50" → "2.5", and
     * 2.10 → "2.1".
     */
    public String format(double value) {
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    public boolean help(Player player) {
        OpvpMessages.send(player, "\u00A7b[SERVER]: " + (polish() ? "Komendy rywalizacji:" : "Rivalry commands:"));
        raw(player,
                "\u00A77",
                "  /rivals challenge <player>",
                "  /rivals challenge <gracz>");
        raw(player,
                "\u00A77",
                "  /rivals accept <player> | deny <player>",
                "  /rivals accept <gracz> | deny <gracz>");
        raw(player,
                "\u00A77",
                "  /rivals end <rival> [force] | list | get_goals <rival>",
                "  /rivals end <rywal> [force] | list | get_goals <rywal>");
        raw(player,
                "\u00A77",
                "  /rivals rules <rival> <accept|deny|forcepvp|forcepvpdrops|goals|goal_reward>",
                "  /rivals rules <rywal> <accept|deny|forcepvp|forcepvpdrops|goals|goal_reward>");
        return true;
    }

    /**
     * On join it caches the name, repeats each pending challenge, each pending rule proposal and
     * each pending goal proposal addressed to this player, and delivers queued goal results. The
     * queued results are removed first, and the goals file is marked only when some were
     * delivered.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!FeatureSwitches.rivalsEnabled()) return;
        Player player = event.getPlayer();
        remember(player);
        Map<UUID, String> requests = incoming.get(player.getUniqueId());
        if (requests != null) {
            for (String name : new ArrayList<String>(requests.values())) {
                proposal(player,
                        name + " challenged you to become rivals. Use /rivals accept " + name + " or /rivals deny " + name + ".",
                        name + " wyzwa\u0142 Ci\u0119 do rywalizacji. U\u017Cyj /rivals accept " + name + " albo /rivals deny " + name + ".");
            }
        }
        // Proposals are matched by their recipient field, not by map key, so every list is scanned
        // on each join.
        for (Map.Entry<String, List<RuleProposal>> entry : pendingRules.entrySet()) {
            for (RuleProposal rule : entry.getValue()) {
                if (rule.to.equals(player.getUniqueId())) {
                    String ruleEn = "forcepvp".equals(rule.rule) ? "Force PvP" : "Force PvP Drops";
                    String rulePl = "forcepvp".equals(rule.rule) ? "Wymuszone PvP" : "Wymuszone wypadanie przedmiot\u00F3w PvP";
                    proposal(player,
                            display(rule.from) + " proposed setting " + ruleEn + " " + (rule.value ? "on" : "off") + ". Use /rivals rules " + display(rule.from) + " accept or deny.",
                            display(rule.from) + " zaproponowa\u0142 " + (rule.value ? "w\u0142\u0105czenie" : "wy\u0142\u0105czenie") + " zasady \u201E" + rulePl + "\u201D. U\u017Cyj /rivals rules " + display(rule.from) + " accept albo deny.");
                }
            }
        }
        for (GoalProposal proposal : pendingGoals.values()) {
            if (proposal.to.equals(player.getUniqueId())) {
                OpvpMessages.sendGoalProposalIfPending(this, player,
                        display(proposal.from) + " proposed a rivalry goal: " + goalSummary(proposal, false) + ". Use /rivals rules " + display(proposal.from) + " accept or deny.",
                        display(proposal.from) + " zaproponowa\u0142 cel rywalizacji: " + goalSummary(proposal, true) + ". U\u017Cyj /rivals rules " + display(proposal.from) + " accept albo deny.",
                        proposal);
            }
        }
        List<Notice> delivered = notices.remove(player.getUniqueId());
        if (delivered != null) {
            for (Notice notice : delivered) {
                info(player, notice.en, notice.pl);
            }
            saveGoals();
        }
        saveRivals();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!FeatureSwitches.rivalsEnabled()) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            return RivalGoalSupport.enhanceTabSuggestions(this, args, partial(args[0], Arrays.asList("challenge", "accept", "deny", "end", "list", "rules", "help")));
        }
        // Past the first argument, console senders get no suggestions of their own, because every
        // later list depends on the sender's UUID.
        if (!(sender instanceof Player)) {
            return RivalGoalSupport.enhanceTabSuggestions(this, args, Collections.<String>emptyList());
        }
        Player player = (Player) sender;
        if (args.length == 2 && ("accept".equalsIgnoreCase(args[0]) || "deny".equalsIgnoreCase(args[0]))) {
            Map<UUID, String> requests = incoming.get(player.getUniqueId());
            return RivalGoalSupport.enhanceTabSuggestions(this, args, partial(args[1], requests == null ? Collections.<String>emptyList() : new ArrayList<String>(requests.values())));
        }
        if (args.length == 2 && ("end".equalsIgnoreCase(args[0]) || "rules".equalsIgnoreCase(args[0]))) {
            List<String> values = new ArrayList<String>();
            for (UUID id : RivalReadAccess.existingRivals(this, player.getUniqueId())) {
                values.add(display(id));
            }
            return RivalGoalSupport.enhanceTabSuggestions(this, args, partial(args[1], values));
        }
        // Suggests online players other than the sender and outside the sender's clan. Players
        // already rivals, or already challenged, are still listed.
        if (args.length == 2 && "challenge".equalsIgnoreCase(args[0])) {
            List<String> values = new ArrayList<String>();
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (!online.getUniqueId().equals(player.getUniqueId()) && !sameClan(player.getUniqueId(), online.getUniqueId())) {
                    values.add(online.getName());
                }
            }
            return RivalGoalSupport.enhanceTabSuggestions(this, args, partial(args[1], values));
        }
        if (args.length == 3 && "rules".equalsIgnoreCase(args[0])) {
            return RivalGoalSupport.enhanceTabSuggestions(this, args, partial(args[2], Arrays.asList("accept", "deny", "forcepvp", "forcepvpdrops", "goals", "goal_reward")));
        }
        if (args.length == 4 && "rules".equalsIgnoreCase(args[0]) && "goal_reward".equalsIgnoreCase(args[2])) {
            return RivalGoalSupport.enhanceTabSuggestions(this, args, partial(args[3], Arrays.asList("accept", "decline")));
        }
        if (args.length == 4 && "rules".equalsIgnoreCase(args[0]) && ("forcepvp".equalsIgnoreCase(args[2]) || "forcepvpdrops".equalsIgnoreCase(args[2]))) {
            return RivalGoalSupport.enhanceTabSuggestions(this, args, partial(args[3], Arrays.asList("on", "off")));
        }
        if (args.length == 4 && "rules".equalsIgnoreCase(args[0]) && "goals".equalsIgnoreCase(args[2])) {
            List<String> values = new ArrayList<String>();
            // Custom goal types are offered only while some eligible objective exists, matching
            // the check in proposeGoal.
            if (!eligibleObjectives().isEmpty()) {
                values.add("custom_milestone");
                values.add("custom_timed");
            }
            values.add("pvp_milestone");
            values.add("pvp_timed");
            return RivalGoalSupport.enhanceTabSuggestions(this, args, partial(args[3], values));
        }
        if (args.length == 5 && "rules".equalsIgnoreCase(args[0]) && "goals".equalsIgnoreCase(args[2])) {
            String type = args[3].toLowerCase(Locale.ROOT);
            if ("custom_milestone".equals(type) || "custom_timed".equals(type) || "custom_time".equals(type)) {
                return RivalGoalSupport.enhanceTabSuggestions(this, args, partial(args[4], eligibleObjectives()));
            }
            if ("pvp_milestone".equals(type) || "pvp_timed".equals(type)) {
                return RivalGoalSupport.enhanceTabSuggestions(this, args, partial(args[4], Arrays.asList("kills", "rival_kills", "kd")));
            }
        }
        return RivalGoalSupport.enhanceTabSuggestions(this, args, Collections.<String>emptyList());
    }

    /**
     * Filters case-insensitively by prefix. A null token matches everything, null values are
     * skipped, and the result is sorted without regard to case. Example: "ch" against [challenge,
     * Cherry, deny] gives [challenge, Cherry].
     */
    public List<String> partial(String token, Collection<String> values) {
        String prefix = token == null ? "" : token.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<String>();
        for (String value : values) {
            if (value != null && value.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                result.add(value);
            }
        }
        Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    /**
     * Both saves only mark data for RivalPersistenceBatcher. Neither writes a file here.
     */
    public void saveAll() {
        saveRivals();
        saveGoals();
    }

    public void saveRivals() {
        RivalPersistenceBatcher.markRivals(this);
    }

    /**
     * Each line is split on '|' with limit -1, so trailing empty fields are kept and the field
     * counts stay fixed. A line that fails to parse is skipped alone. Only an I/O error stops the
     * load and is logged. Example line: R|<uuidA>|<uuidB>|<base64 nameA>|<base64 nameB>.
     */
    public void loadRivals() {
        if (!file.exists()) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    try {
                        String[] parts = line.split("\\|", -1);
                        if (parts.length >= 5 && "R".equals(parts[0])) {
                            UUID a = UUID.fromString(parts[1]);
                            UUID b = UUID.fromString(parts[2]);
                            set(a).add(b);
                            set(b).add(a);
                            names.put(a, dec(parts[3]));
                            names.put(b, dec(parts[4]));
                        } else if (parts.length >= 5 && "I".equals(parts[0])) {
                            UUID target = UUID.fromString(parts[1]);
                            UUID source = UUID.fromString(parts[2]);
                            Map<UUID, String> requests = incoming.get(target);
                            if (requests == null) {
                                requests = new HashMap<UUID, String>();
                                incoming.put(target, requests);
                            }
                            requests.put(source, dec(parts[3]));
                            names.put(target, dec(parts[4]));
                        } else if (parts.length >= 4 && "F".equals(parts[0])) {
                            RuleState state = new RuleState();
                            state.forcePvp = Boolean.parseBoolean(parts[2]);
                            state.forcePvpDrops = Boolean.parseBoolean(parts[3]);
                            rules.put(parts[1], state);
                        } else if (parts.length >= 7 && "P".equals(parts[0])) {
                            List<RuleProposal> proposals = pendingRules.get(parts[1] + "|" + parts[2]);
                            if (proposals == null) {
                                proposals = new ArrayList<RuleProposal>();
                                pendingRules.put(parts[1] + "|" + parts[2], proposals);
                            }
                            proposals.add(new RuleProposal(UUID.fromString(parts[3]), UUID.fromString(parts[4]), dec(parts[5]), Boolean.parseBoolean(parts[6])));
                        }
                    } catch (Exception ignored) {
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not load rivals", exception);
        }
    }

    public void saveGoals() {
        RivalPersistenceBatcher.markGoals(this);
    }

    /**
     * GP lines carry the "pair|recipient" key in two fields followed by the 9 serialized proposal
     * fields. GA lines carry the key in one field followed by 13. That gives the minimum counts of
     * 12 and 15. Entries whose stored type name is not a GoalType fail in valueOf and are skipped.
     */
    public void loadGoals() {
        if (!goalsFile.exists()) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(goalsFile), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    try {
                        String[] parts = line.split("\\|", -1);
                        if (parts.length >= 12 && "GP".equals(parts[0])) {
                            pendingGoals.put(parts[1] + "|" + parts[2], GoalProposal.deserialize(parts, 3));
                        } else if (parts.length >= 15 && "GA".equals(parts[0])) {
                            activeGoals.put(parts[1], ActiveGoal.deserialize(parts, 2));
                        } else if (parts.length >= 4 && "N".equals(parts[0])) {
                            UUID owner = UUID.fromString(parts[1]);
                            List<Notice> list = notices.get(owner);
                            if (list == null) {
                                list = new ArrayList<Notice>();
                                notices.put(owner, list);
                            }
                            list.add(new Notice(dec(parts[2]), dec(parts[3])));
                        }
                    } catch (Exception ignored) {
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not load rivalry goals", exception);
        }
    }

    // Falls back to a plain move where atomic moves are unsupported.
    public static void replace(File source, File destination) throws IOException {
        try {
            Files.move(source.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            Files.move(source.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Base64 keeps '|' and line breaks in names and messages from breaking the line-and-field
     * format. A null value is stored as an empty encoding.
     */
    public static String enc(String value) {
        return Base64.getEncoder().encodeToString((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Falls back to the raw text when the value is not valid Base64, so a field can also be read
     * back unencoded.
     */
    public static String dec(String value) {
        try {
            return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Writes the whole rivalry state to a .tmp file next to the target and then moves it into
     * place, so a failed write leaves the previous file intact. Errors are logged and not thrown.
     * Field layouts must stay in step with loadRivals.
     */
    public void opvp$saveRivalsNow() {
        File dir = file.getParentFile();
        if (dir != null) dir.mkdirs();
        File tmp = new File(dir, file.getName() + ".tmp");
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8));
            try {
                for (Map.Entry<UUID, Set<UUID>> entry : rivals.entrySet()) {
                    for (UUID id : entry.getValue()) {
                        // Each pair is stored once.
                        if (entry.getKey().toString().compareTo(id.toString()) < 0) {
                            writer.write("R|" + entry.getKey() + "|" + id + "|" + enc(display(entry.getKey())) + "|" + enc(display(id)) + "\n");
                        }
                    }
                }
                for (Map.Entry<UUID, Map<UUID, String>> entry : incoming.entrySet()) {
                    for (Map.Entry<UUID, String> request : entry.getValue().entrySet()) {
                        writer.write("I|" + entry.getKey() + "|" + request.getKey() + "|" + enc(request.getValue()) + "|" + enc(display(entry.getKey())) + "\n");
                    }
                }
                for (Map.Entry<String, RuleState> entry : rules.entrySet()) {
                    writer.write("F|" + entry.getKey() + "|" + entry.getValue().forcePvp + "|" + entry.getValue().forcePvpDrops + "\n");
                }
                for (Map.Entry<String, List<RuleProposal>> entry : pendingRules.entrySet()) {
                    for (RuleProposal proposal : entry.getValue()) {
                        // The map key already holds "pair|recipient", so it fills two fields of
                        // the P line. The recipient field and the "to" field name the same player.
                        writer.write("P|" + entry.getKey() + "|" + proposal.from + "|" + proposal.to + "|" + enc(proposal.rule) + "|" + proposal.value + "\n");
                    }
                }
            } finally {
                writer.close();
            }
            replace(tmp, file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not save rivals", exception);
        }
    }

    /**
     * Same temp-file-then-move pattern as opvp$saveRivalsNow, for pending goals, active goals and
     * queued notices. Field layouts must stay in step with loadGoals and with the serialize
     * methods.
     */
    public void opvp$saveGoalsNow() {
        File dir = goalsFile.getParentFile();
        if (dir != null) dir.mkdirs();
        File tmp = new File(dir, goalsFile.getName() + ".tmp");
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8));
            try {
                for (Map.Entry<String, GoalProposal> entry : pendingGoals.entrySet()) {
                    writer.write("GP|" + entry.getKey() + "|" + entry.getValue().serialize() + "\n");
                }
                for (Map.Entry<String, ActiveGoal> entry : activeGoals.entrySet()) {
                    writer.write("GA|" + entry.getKey() + "|" + entry.getValue().serialize() + "\n");
                }
                for (Map.Entry<UUID, List<Notice>> entry : notices.entrySet()) {
                    for (Notice notice : entry.getValue()) {
                        writer.write("N|" + entry.getKey() + "|" + enc(notice.en) + "|" + enc(notice.pl) + "\n");
                    }
                }
            } finally {
                writer.close();
            }
            replace(tmp, goalsFile);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not save rivalry goals", exception);
        }
    }

    /**
     * Both flags default to false, matching the "off" that a missing entry means to the rule
     * checks.
     */
    private static final class RuleState {
        boolean forcePvp;
        boolean forcePvpDrops;
    }

    /**
     * One proposed change of one boolean rule. rule holds "forcepvp" or "forcepvpdrops", as
     * compared by acceptRules and onJoin.
     */
    private static final class RuleProposal {
        final UUID from;
        final UUID to;
        final String rule;
        final boolean value;

        RuleProposal(UUID from, UUID to, String rule, boolean value) {
            this.from = from;
            this.to = to;
            this.rule = rule;
            this.value = value;
        }
    }

    /**
     * Holds both language versions of a message, so the text is chosen when it is delivered.
     */
    private static final class Notice {
        final String en;
        final String pl;

        Notice(String en, String pl) {
            this.en = en;
            this.pl = pl;
        }
    }

    /**
     * command is the exact lowercase word used in commands and tab completion. custom selects a
     * scoreboard objective instead of a PvP metric. timed selects a time-limited goal that ends in
     * checkGoals instead of a target value.
     */
    private enum GoalType {
        CUSTOM_MILESTONE("custom_milestone", true, false),
        CUSTOM_TIMED("custom_timed", true, true),
        PVP_MILESTONE("pvp_milestone", false, false),
        PVP_TIMED("pvp_timed", false, true);

        final String command;
        final boolean custom;
        final boolean timed;

        GoalType(String command, boolean custom, boolean timed) {
            this.command = command;
            this.custom = custom;
            this.timed = timed;
        }

        /**
         * Exact, case-sensitive match, so callers lowercase the input first. Returns null for an
         * unknown word.
         */
        static GoalType from(String command) {
            for (GoalType type : values()) {
                if (type.command.equals(command)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * An unaccepted goal. from is the proposer and to the recipient, who becomes
     * ActiveGoal.second. Unused fields hold neutral values: objective and metric are "" when they
     * do not apply, target is 0 for timed goals and seconds is 0 for milestones.
     */
    private static final class GoalProposal {
        final UUID from;
        final UUID to;
        final GoalType type;
        final String objective;
        final String metric;
        final double target;
        final long seconds;

        GoalProposal(UUID from, UUID to, GoalType type, String objective, String metric, double target, long seconds) {
            this.from = from;
            this.to = to;
            this.type = type;
            this.objective = objective;
            this.metric = metric;
            this.target = target;
            this.seconds = seconds;
        }

        /**
         * Compares objective and metric ignoring case, and target with Double.compare, so
         * proposals that differ only in case still count as the same.
         */
        boolean sameConfiguration(GoalProposal other) {
            return other != null && from.equals(other.from) && to.equals(other.to) && type == other.type
                    && objective.equalsIgnoreCase(other.objective) && metric.equalsIgnoreCase(other.metric)
                    && Double.compare(target, other.target) == 0 && seconds == other.seconds;
        }

        /**
         * Produces 9 fields: 7 values followed by two "0" fields. deserialize reads only the first
         * 7, but the padding is part of the 12-field minimum in loadGoals.
         */
        String serialize() {
            return from + "|" + to + "|" + type.name() + "|" + enc(objective) + "|" + enc(metric)
                    + "|" + target + "|" + seconds + "|0|0";
        }

        static GoalProposal deserialize(String[] parts, int index) {
            return new GoalProposal(UUID.fromString(parts[index]), UUID.fromString(parts[index + 1]),
                    GoalType.valueOf(parts[index + 2]), dec(parts[index + 3]), dec(parts[index + 4]),
                    Double.parseDouble(parts[index + 5]), Long.parseLong(parts[index + 6]));
        }
    }

    /**
     * A running goal. Baselines are both players' metric values at the moment of acceptance.
     * Milestone PvP goals and timed goals score the gain over them, while custom milestones
     * compare raw scores. endsAt is an epoch-millisecond deadline, or 0 for milestones.
     */
    private static final class ActiveGoal {
        final UUID first;
        final UUID second;
        final GoalType type;
        final String objective;
        final String metric;
        final double target;
        final long seconds;
        final long startedAt;
        final long endsAt;
        final double baselineFirst;
        final double baselineSecond;

        ActiveGoal(UUID first, UUID second, GoalType type, String objective, String metric,
                   double target, long seconds, long startedAt, long endsAt,
                   double baselineFirst, double baselineSecond) {
            this.first = first;
            this.second = second;
            this.type = type;
            this.objective = objective;
            this.metric = metric;
            this.target = target;
            this.seconds = seconds;
            this.startedAt = startedAt;
            this.endsAt = endsAt;
            this.baselineFirst = baselineFirst;
            this.baselineSecond = baselineSecond;
        }

        /**
         * Produces 13 fields: 11 values followed by two "0" fields. This, plus the key and tag,
         * gives the 15-field minimum that loadGoals checks for GA lines.
         */
        String serialize() {
            return first + "|" + second + "|" + type.name() + "|" + enc(objective) + "|" + enc(metric)
                    + "|" + target + "|" + seconds + "|" + startedAt + "|" + endsAt
                    + "|" + baselineFirst + "|" + baselineSecond + "|0|0";
        }

        /**
         * Reads the 11 values starting at index. A number or UUID that fails to parse throws, and
         * loadGoals then skips the line.
         */
        static ActiveGoal deserialize(String[] parts, int index) {
            return new ActiveGoal(UUID.fromString(parts[index]), UUID.fromString(parts[index + 1]),
                    GoalType.valueOf(parts[index + 2]), dec(parts[index + 3]), dec(parts[index + 4]),
                    Double.parseDouble(parts[index + 5]), Long.parseLong(parts[index + 6]),
                    Long.parseLong(parts[index + 7]), Long.parseLong(parts[index + 8]),
                    Double.parseDouble(parts[index + 9]), Double.parseDouble(parts[index + 10]));
        }
    }
}
