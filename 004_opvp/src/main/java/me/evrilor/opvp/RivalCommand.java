/*
 * Manages player rivalries. A challenge is stored for its target in incoming, and an accepted pair
 * goes into the symmetric rivals map. Rivals can then propose per-pair rule flags and scored
 * goals, and the other player must accept or deny each one. Pair-scoped data is keyed by pair(),
 * which is the two UUID strings in sorted order joined by a colon; proposal keys add "|" and the
 * recipient's UUID, so accept and deny only find requests aimed at the caller. A per-tick timer
 * runs checkGoals, which measures active goals against scoreboard objectives or kill statistics,
 * announces results and queues notices for offline players until onJoin shows them. State is
 * loaded from two pipe-delimited files at construction; changes only mark data through saveRivals
 * and saveGoals, while the opvp$...Now methods write each file to a temporary copy and move it
 * over the target.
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

/**
 * One instance is the command executor, the tab completer and the join listener, so command
 * handling, suggestions and join-time replays all read and change the same in-memory maps.
 */
public final class RivalCommand implements CommandExecutor, TabCompleter, Listener {
    /**
     * Both paths are resolved against the plugin data folder in the constructor. Rivalries,
     * challenges and rule state go to the first file; goal proposals, active goals and queued
     * notices go to the second.
     */
    private static final String RIVALS_FILE = "data/rivals.dat";
    private static final String GOALS_FILE = "data/rival-goals.dat";
    private static final long MAX_TIMED_SECONDS = 31536000L;

    private final OpvpPlugin plugin;
    private final File file;
    private final File goalsFile;

    /**
     * Adjacency sets are kept symmetric: accepting adds each UUID to the other's set and ending
     * removes both, so a lookup from either side gives the same answer. Empty sets can exist
     * because set() creates entries on demand.
     */
    private final Map<UUID, Set<UUID>> rivals = new HashMap<UUID, Set<UUID>>();
    /**
     * Challenges keyed first by the challenged player, then by the challenger's UUID. The value is
     * the challenger's name when the challenge was sent. Accept and deny remove an inner map once
     * it becomes empty.
     */
    private final Map<UUID, Map<UUID, String>> incoming = new HashMap<UUID, Map<UUID, String>>();
    /**
     * Last known name per UUID, filled from online players at startup, joins, saved records,
     * challenges and offline lookups; display() checks it before asking the server.
     */
    private final Map<UUID, String> names = new HashMap<UUID, String>();
    /**
     * Keyed by pair key plus "|" plus the recipient's UUID. A new proposal for a rule drops any
     * older proposal from the same proposer for that rule, so a list built through commands holds
     * at most one entry per rule.
     */
    private final Map<String, List<RuleProposal>> pendingRules = new HashMap<String, List<RuleProposal>>();
    /**
     * Accepted flags per pair key. A missing entry counts as both flags off, both in the queries
     * and when a proposal is compared with the current state.
     */
    private final Map<String, RuleState> rules = new HashMap<String, RuleState>();
    /**
     * Holds one goal proposal per pair key plus recipient; a newer proposal to the same recipient
     * overwrites the waiting one.
     */
    private final Map<String, GoalProposal> pendingGoals = new HashMap<String, GoalProposal>();
    /**
     * Running goals keyed by pair key. checkGoals reads them through GoalShard.entries and removes
     * finished keys afterwards, and end clears a pair through GoalMapSupport.removeAll.
     */
    private final Map<String, ActiveGoal> activeGoals = new MultiGoalMap<>();
    /**
     * Goal results for players who were offline when a goal finished, kept in both languages and
     * shown and removed on their next join.
     */
    private final Map<UUID, List<Notice>> notices = new HashMap<UUID, List<Notice>>();

    /**
     * Both files load before the timer is scheduled, so the first checkGoals run already sees
     * restored active goals and queued notices.
     */
    public RivalCommand(OpvpPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), RIVALS_FILE);
        this.goalsFile = new File(plugin.getDataFolder(), GOALS_FILE);
        loadRivals();
        loadGoals();
        // Any failure while listing online players is swallowed so construction always reaches the
        // timer setup; those names are picked up later by remember on command or join.
        try {
            for (Player player : Bukkit.getOnlinePlayers()) remember(player);
        } catch (Throwable ignored) {}
        // Runs checkGoals on the server scheduler with a one-tick delay and a one-tick period, so
        // milestone and timed goals are checked every tick.
        plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override public void run() { checkGoals(); }
        }, 1L, 1L);
    }

    // === Localization helpers ===
    private boolean polish() {
        // Returns false when the language object is missing or any call throws, so every message
        // falls back to English; the "pl" code comparison ignores case. The choice comes from the
        // plugin-wide setting, not from the recipient.
        try { return plugin.getLanguage() != null && "pl".equalsIgnoreCase(plugin.getLanguage().getCode()); }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Builds color, "[SERVER]: ", prefix, a space, then the text picked by polish() at the moment
     * of sending.
     */
    private void send(Player player, String prefix, String color, String en, String pl) {
        player.sendMessage(color + "[SERVER]: " + prefix + " " + (polish() ? pl : en));
    }

    /**
     * info, warn and proposal differ only in the prefix and color strings they pass to send; the
     * text itself is chosen the same way.
     */
    private void info(Player player, String en, String pl) { send(player, "\u2694", "\u00A7b", en, pl); }

    private void warn(Player player, String en, String pl) { send(player, "\uD83D\uDCA2", "\u00A7c", en, pl); }

    private void proposal(Player player, String en, String pl) { send(player, "\uD83D\uDCA2", "\u00A76", en, pl); }

    /**
     * Sends the color followed by the chosen text with no "[SERVER]:" tag or prefix; used for the
     * indented lines of list and help.
     */
    private void raw(Player player, String color, String en, String pl) {
        player.sendMessage(color + (polish() ? pl : en));
    }

    /**
     * Overwrites any older entry, so a player who renamed shows the new name once they run a
     * command or join.
     */
    private void remember(Player player) {
        if (player != null) names.put(player.getUniqueId(), player.getName());
    }

    /**
     * Resolves a name in three steps: a non-empty cached name, then Bukkit.getOfflinePlayer
     * (cached when it gives a name), then the raw UUID string. Any exception from the lookup falls
     * through to the UUID string.
     */
    private String display(UUID uuid) {
        String name = names.get(uuid);
        if (name != null && !name.isEmpty()) return name;
        try {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            if (offline != null && offline.getName() != null) {
                names.put(uuid, offline.getName());
                return offline.getName();
            }
        } catch (Throwable ignored) {}
        return uuid.toString();
    }

    /**
     * Returns null when RivalLookupIndex finds no known player. Callers report that as "not seen"
     * or "not your rival".
     */
    private UUID findKnown(String input) {
        return RivalLookupIndex.findKnown(this, input);
    }

    /**
     * Creates and stores an empty set on a miss. Read-only callers such as list and tab completion
     * therefore also leave an entry behind, and saving skips it because it has no pairs.
     */
    private Set<UUID> set(UUID uuid) {
        Set<UUID> found = rivals.get(uuid);
        if (found == null) { found = new HashSet<UUID>(); rivals.put(uuid, found); }
        return found;
    }

    /**
     * Orders the two UUID strings so both players map to the same key. For example, UUIDs
     * beginning "9f" and "1a" give "1a…:9f…" whichever is passed first.
     */
    private String pair(UUID a, UUID b) {
        String sa = a.toString(), sb = b.toString();
        return sa.compareTo(sb) <= 0 ? sa + ":" + sb : sb + ":" + sa;
    }

    /**
     * Checking one direction is enough because accept and end always update both sets together.
     */
    private boolean isRival(UUID a, UUID b) {
        if (!FeatureSwitches.rivalsEnabled()) return false;
        Set<UUID> values = rivals.get(a);
        return values != null && values.contains(b);
    }


    /**
     * Returns false for a null player on either side instead of throwing, in addition to the
     * feature-switch check.
     */
    public boolean isRival(Player player, Player other) {
        if (!FeatureSwitches.rivalsEnabled()) return false;
        return player != null
            && other != null
            && isRival(player.getUniqueId(), other.getUniqueId());
    }

    /**
     * Needs both an active rivalry and a stored flag. Because pair() sorts the UUIDs and rivalries
     * are symmetric, swapping the two players gives the same result.
     */
    public boolean isForcePvp(Player player, Player other) {
        if (!FeatureSwitches.rivalsEnabled()) return false;
        if (!isRival(player, other)) return false;
        RuleState state = rules.get(pair(player.getUniqueId(), other.getUniqueId()));
        return state != null && state.forcePvp;
    }

    /**
     * Same rule as isForcePvp, but reads the drops flag from the shared pair entry.
     */
    public boolean isForcePvpDrops(Player player, Player other) {
        if (!FeatureSwitches.rivalsEnabled()) return false;
        if (!isRival(player, other)) return false;
        RuleState state = rules.get(pair(player.getUniqueId(), other.getUniqueId()));
        return state != null && state.forcePvpDrops;
    }

    /**
     * Two players count as clanmates only when the manager returns the same Clan object for both.
     * A missing manager, a player without a clan, or any exception yields false, so the clan
     * restriction is skipped rather than blocking the command.
     */
    private boolean sameClan(UUID a, UUID b) {
        try {
            if (plugin.getClanManager() == null) return false;
            ClanManager.Clan first = plugin.getClanManager().getClan(a);
            ClanManager.Clan second = plugin.getClanManager().getClan(b);
            return first != null && second != null && first == second;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Sends a fixed English refusal to non-player senders such as the console. That text does not
     * go through polish().
     */
    private boolean requirePlayer(CommandSender sender) {
        if (sender instanceof Player) return true;
        sender.sendMessage("[SERVER]: \u2694 This command can only be used by players.");
        return false;
    }

    /**
     * Every branch returns true, so Bukkit never adds its own usage text. An empty argument list
     * and unknown subcommands both show help, and subcommand names match in any case through
     * Locale.ROOT lowercasing.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!FeatureSwitches.rivalsEnabled()) { FeatureSwitches.sendRivalsDisabled(sender); return true; }
        if (!requirePlayer(sender)) return true;
        Player player = (Player) sender;
        // Refreshes the sender's cached name before any lookup, so names stored by later steps use
        // the current spelling.
        remember(player);
        if (args.length == 0) return help(player);
        String sub = args[0].toLowerCase(Locale.ROOT);
        if ("challenge".equals(sub)) return challenge(player, args);
        if ("accept".equals(sub)) return acceptRival(player, args);
        if ("deny".equals(sub)) return denyRival(player, args);
        if ("end".equals(sub)) return end(player, args);
        if ("list".equals(sub)) return list(player);
        if ("rules".equals(sub)) return rulesCommand(player, args);
        // The old set_rules subcommand only answers with a pointer to rules and changes nothing.
        if ("set_rules".equals(sub)) { warn(player, "This command was renamed. Use /rivals rules instead.", "Ta komenda została zmieniona. Użyj /rivals rules."); return true; }
        return help(player);
    }

    /**
     * Checks run in order: argument count, known player, self, same clan, existing rivalry,
     * duplicate challenge. Only after all pass is the request stored and marked for saving. A
     * reverse challenge from the target is not consulted, so both players can hold a challenge
     * from each other.
     */
    private boolean challenge(Player player, String[] args) {
        if (args.length != 2) { warn(player, "Usage: /rivals challenge <player>", "Użycie: /rivals challenge <gracz>"); return true; }
        UUID target = findKnown(args[1]);
        if (target == null) { warn(player, "That player has not been seen on this server.", "Ten gracz nie był jeszcze widziany na tym serwerze."); return true; }
        UUID actor = player.getUniqueId();
        if (actor.equals(target)) { warn(player, "You cannot challenge yourself.", "Nie możesz wyzwać samego siebie."); return true; }
        if (sameClan(actor, target)) { warn(player, "You cannot make a member of your clan your rival.", "Nie możesz zostać rywalem członka swojego klanu."); return true; }
        if (isRival(actor, target)) { warn(player, "You are already rivals with " + display(target) + ".", "Już rywalizujesz z graczem " + display(target) + "."); return true; }
        Map<UUID,String> targetIncoming = incoming.get(target);
        if (targetIncoming == null) { targetIncoming = new HashMap<UUID,String>(); incoming.put(target, targetIncoming); }
        if (targetIncoming.containsKey(actor)) { warn(player, "You have already challenged " + display(target) + ".", "Wyzwanie dla gracza " + display(target) + " zostało już wysłane."); return true; }
        // The challenger's current name is stored as the request value. list, tab completion and
        // onJoin show it, and findIncoming matches it.
        targetIncoming.put(actor, player.getName()); names.put(target, display(target)); saveRivals();
        proposal(player, "You challenged " + display(target) + " to become rivals.", "Wysłałeś graczowi " + display(target) + " wyzwanie do rywalizacji.");
        // Only an online target is told now; an offline target gets the same prompt from onJoin,
        // which replays stored challenges.
        Player online = Bukkit.getPlayer(target);
        if (online != null) proposal(online, player.getName() + " challenged you to become rivals. Use /rivals accept "
            + player.getName() + " or /rivals deny " + player.getName() + ".",
            player.getName() + " wyzwał Cię do rywalizacji. Użyj /rivals accept " + player.getName() + " albo /rivals deny " + player.getName() + ".");
        return true;
    }

    /**
     * Matches the typed name, ignoring case, against the stored challenger name or the current
     * display name, so a challenger who renamed can be found under either. For example, a request
     * stored as "Steve" from a player now shown as "Alex" matches "steve" or "ALEX". With several
     * matches, the first in HashMap iteration order wins.
     */
    private UUID findIncoming(UUID target, String name) {
        Map<UUID,String> requests = incoming.get(target);
        if (requests == null) return null;
        for (Map.Entry<UUID,String> entry : requests.entrySet()) {
            if (entry.getValue() != null && entry.getValue().equalsIgnoreCase(name)) return entry.getKey();
            if (display(entry.getKey()).equalsIgnoreCase(name)) return entry.getKey();
        }
        return null;
    }

    /**
     * Both the caller's name and the challenger's name are looked up through findIncoming. A
     * request only exists if someone challenged the caller first.
     */
    private boolean acceptRival(Player player, String[] args) {
        if (args.length != 2) { warn(player, "Usage: /rivals accept <player>", "Użycie: /rivals accept <gracz>"); return true; }
        UUID actor = player.getUniqueId();
        UUID from = findIncoming(actor, args[1]);
        if (from == null) { warn(player, "You do not have a rivalry request from that player.", "Nie masz wyzwania do rywalizacji od tego gracza."); return true; }
        // Clan membership is checked again at accept time. On this refusal the request stays
        // pending and can still be denied.
        if (sameClan(actor, from)) { warn(player, "You cannot accept a rivalry with a member of your clan.", "Nie możesz zaakceptować rywalizacji z członkiem swojego klanu."); return true; }
        // Cannot be null here, because findIncoming only returns a UUID after finding this map.
        // Dropping the map once it is empty keeps incoming free of empty entries.
        Map<UUID,String> requests = incoming.get(actor);
        requests.remove(from);
        if (requests.isEmpty()) incoming.remove(actor);
        set(actor).add(from);
        set(from).add(actor);
        saveRivals();
        info(player, "You are now rivals with " + display(from) + ".", "Od teraz rywalizujesz z graczem " + display(from) + ".");
        Player online = Bukkit.getPlayer(from);
        if (online != null) info(online, "You are now rivals with " + player.getName() + ".", "Od teraz rywalizujesz z graczem " + player.getName() + ".");
        return true;
    }

    /**
     * Unlike accept, there is no clan check, so a request from a clanmate can always be cleared.
     */
    private boolean denyRival(Player player, String[] args) {
        if (args.length != 2) { warn(player, "Usage: /rivals deny <player>", "Użycie: /rivals deny <gracz>"); return true; }
        UUID actor = player.getUniqueId();
        UUID from = findIncoming(actor, args[1]);
        if (from == null) { warn(player, "You do not have a rivalry request from that player.", "Nie masz wyzwania do rywalizacji od tego gracza."); return true; }
        Map<UUID,String> requests = incoming.get(actor);
        requests.remove(from);
        if (requests.isEmpty()) incoming.remove(actor);
        saveRivals();
        proposal(player, "You denied " + display(from) + "'s rivalry challenge.", "Odrzuciłeś wyzwanie do rywalizacji od gracza " + display(from) + ".");
        Player online = Bukkit.getPlayer(from);
        if (online != null) proposal(online, player.getName() + " denied your rivalry challenge.", player.getName() + " odrzucił Twoje wyzwanie do rywalizacji.");
        return true;
    }

    /**
     * Uses findKnown, not the rival list, so any known player can be named; a non-rival is refused
     * with the same message as an unknown name.
     */
    private boolean end(Player player, String[] args) {
        if (args.length != 2) { warn(player, "Usage: /rivals end <rival>", "Użycie: /rivals end <rywal>"); return true; }
        UUID other = findKnown(args[1]);
        UUID actor = player.getUniqueId();
        if (other == null || !isRival(actor, other)) { warn(player, "That player is not your rival.", "Ten gracz nie jest Twoim rywalem."); return true; }
        set(actor).remove(other); set(other).remove(actor);
        // Clears all pair-scoped state: accepted flags, pending rule lists for either recipient,
        // pending goals in both directions and every active goal for the pair. Both files are then
        // marked by saveAll.
        String key = pair(actor, other);
        rules.remove(key);
        removePendingForPair(key);
        pendingGoals.remove(key + "|" + actor);
        pendingGoals.remove(key + "|" + other);
        GoalMapSupport.removeAll(activeGoals, key);
        saveAll();
        info(player, "Your rivalry with " + display(other) + " has ended.", "Twoja rywalizacja z graczem " + display(other) + " dobiegła końca.");
        Player online = Bukkit.getPlayer(other);
        if (online != null) info(online, player.getName() + " ended your rivalry.", player.getName() + " zakończył Waszą rywalizację.");
        return true;
    }

    /**
     * A prefix match on key plus "|" catches the lists for both recipients. For example, key
     * "1a…:9f…" removes both "1a…:9f…|1a…" and "1a…:9f…|9f…".
     */
    private void removePendingForPair(String key) {
        Iterator<Map.Entry<String,List<RuleProposal>>> it = pendingRules.entrySet().iterator();
        while (it.hasNext()) if (it.next().getKey().startsWith(key + "|")) it.remove();
    }

    /**
     * Rival names are resolved through display() and sorted without regard to case. Incoming
     * challenges show the names stored when each challenge was made, not fresh lookups.
     */
    private boolean list(Player player) {
        player.sendMessage("\u00A7b[SERVER]: \u2694 " + (polish() ? "Twoje rywalizacje:" : "Your rivalries:"));
        Set<UUID> values = set(player.getUniqueId());
        if (values.isEmpty()) raw(player, "\u00A77", "  No current rivals.", "  Brak aktywnych rywali.");
        else {
            List<String> lines = new ArrayList<String>();
            for (UUID uuid : values) lines.add(display(uuid));
            Collections.sort(lines, String.CASE_INSENSITIVE_ORDER);
            for (String name : lines) raw(player, "\u00A77", "  - " + name, "  - " + name);
        }
        raw(player, "\u00A7b", "Incoming challenges:", "Otrzymane wyzwania:");
        Map<UUID,String> requests = incoming.get(player.getUniqueId());
        if (requests == null || requests.isEmpty()) raw(player, "\u00A77", "  No pending challenges.", "  Brak oczekujących wyzwań.");
        else {
            // This local list shadows the names field for the rest of the block; only the copied
            // request values are sorted.
            List<String> names = new ArrayList<String>(requests.values());
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            for (String name : names) raw(player, "\u00A77", "  - " + name, "  - " + name);
        }
        return true;
    }

    /**
     * The rival is validated before the action is read, so accept and deny also require the pair
     * to still be rivals.
     */
    private boolean rulesCommand(Player player, String[] args) {
        if (args.length < 3) { warn(player, "Usage: /rivals rules <rival> <accept|deny|forcepvp|forcepvpdrops|goals>", "Użycie: /rivals rules <rywal> <accept|deny|forcepvp|forcepvpdrops|goals>"); return true; }
        UUID other = findKnown(args[1]);
        UUID actor = player.getUniqueId();
        if (other == null || !isRival(actor, other)) { warn(player, "That player is not your rival.", "Ten gracz nie jest Twoim rywalem."); return true; }
        String action = args[2].toLowerCase(Locale.ROOT);
        if ("accept".equals(action)) return acceptRules(player, other);
        if ("deny".equals(action)) return denyRules(player, other);
        // Needs exactly four arguments with on or off in any case; anything else repeats the usage
        // for that rule.
        if (("forcepvp".equals(action) || "forcepvpdrops".equals(action))) {
            if (args.length == 4 && ("on".equalsIgnoreCase(args[3]) || "off".equalsIgnoreCase(args[3])))
                return proposeBooleanRule(player, other, action, "on".equalsIgnoreCase(args[3]));
            warn(player, "Usage: /rivals rules " + display(other) + " " + action + " <on|off>", "Użycie: /rivals rules " + display(other) + " " + action + " <on|off>");
            return true;
        }
        if ("goals".equals(action)) return proposeGoal(player, other, args);
        warn(player, "Unknown rivalry rule.", "Nieznana zasada rywalizacji.");
        return true;
    }

    /**
     * Rejects a proposal equal to the current state, with a missing state counting as off. For
     * example, proposing "forcepvp off" for a pair with no stored rules is refused as already
     * disabled.
     */
    private boolean proposeBooleanRule(Player player, UUID other, String field, boolean value) {
        String key = pair(player.getUniqueId(), other); RuleState current = rules.get(key);
        boolean actual = current != null && ("forcepvp".equals(field) ? current.forcePvp : current.forcePvpDrops);
        String en = "forcepvp".equals(field) ? "Force PvP" : "Force PvP Drops", pl = "forcepvp".equals(field) ? "Wymuszone PvP" : "Wymuszone wypadanie przedmiotów PvP";
        if (actual == value) { warn(player, en + " is already " + (value ? "enabled" : "disabled") + " for this rivalry.", pl + " jest już " + (value ? "włączone" : "wyłączone") + " w tej rywalizacji."); return true; }
        // The key ends with the rival's UUID because the rival is the one who must answer.
        // acceptRules and denyRules rebuild the same key from the answering player's own UUID.
        String requestKey = key + "|" + other; List<RuleProposal> pending = pendingRules.get(requestKey); if (pending == null) { pending = new ArrayList<RuleProposal>(); pendingRules.put(requestKey, pending); }
        // A proposal with the same proposer, rule and value is refused outright. It is not re-sent
        // or re-saved.
        for (RuleProposal proposal : pending) if (proposal.from.equals(player.getUniqueId()) && proposal.rule.equals(field) && proposal.value == value) { warn(player, "That exact rule change is already awaiting your rival's response.", "Dokładnie taka zmiana zasady już czeka na odpowiedź rywala."); return true; }
        // Removes the proposer's earlier proposal for the same rule before adding the new one.
        // Proposing "on" and then "off" leaves only "off" waiting.
        Iterator<RuleProposal> it = pending.iterator(); while (it.hasNext()) { RuleProposal proposal = it.next(); if (proposal.from.equals(player.getUniqueId()) && proposal.rule.equals(field)) it.remove(); }
        pending.add(new RuleProposal(player.getUniqueId(), other, field, value)); saveRivals();
        proposal(player, "You proposed setting " + en + " " + (value ? "on" : "off") + " for your rivalry with " + display(other) + ".", "Zaproponowałeś " + (value ? "włączenie" : "wyłączenie") + " zasady „" + pl + "” w rywalizacji z graczem " + display(other) + ".");
        Player online = Bukkit.getPlayer(other); if (online != null) proposal(online, player.getName() + " proposed setting " + en + " " + (value ? "on" : "off") + ". Use /rivals rules " + player.getName() + " accept or deny.", player.getName() + " zaproponował " + (value ? "włączenie" : "wyłączenie") + " zasady „" + pl + "”. Użyj /rivals rules " + player.getName() + " accept albo deny."); return true;
    }

    /**
     * Validates the type, the active-goal check, then type-specific arguments. It builds the
     * proposal, rejects an unreachable custom milestone or an exact duplicate, and stores the
     * proposal for the rival to answer.
     */
    private boolean proposeGoal(Player player, UUID other, String[] args) {
        if (args.length < 4) { warn(player, "Usage: /rivals rules <rival> goals <custom_milestone|custom_timed|pvp_milestone|pvp_timed> ...", "Użycie: /rivals rules <rywal> goals <custom_milestone|custom_timed|pvp_milestone|pvp_timed> ..."); return true; }
        String typeName = args[3].toLowerCase(Locale.ROOT);
        // Accepts "custom_time" as another spelling of custom_timed; tab completion accepts the
        // same alias.
        if ("custom_time".equals(typeName)) typeName = "custom_timed";
        GoalType type = GoalType.from(typeName);
        if (type == null) { warn(player, "Unknown goal type.", "Nieznany typ celu."); return true; }
        // The proposal is refused when activeGoals reports the pair key as present. startGoal
        // repeats this check when the rival accepts.
        if (activeGoals.containsKey(pair(player.getUniqueId(), other))) {
            warn(player, "This rivalry already has 3 active goals. Complete or end one before starting another.", "Ta rywalizacja ma już 3 aktywne cele. Ukończ lub zakończ jeden z nich, zanim rozpoczniesz kolejny.");
            return true;
        }
        // Timed goals keep a target of 0 because they are decided by comparing gains when time
        // runs out. Milestone goals keep 0 seconds and endsAt is set to 0 for them.
        String objective = "", metric = ""; long seconds = 0L; double target;
        if (type.custom) {
            // Custom goals are refused up front when no objective qualifies, before the argument
            // count is checked.
            if (eligibleObjectives().isEmpty()) { warn(player, "Custom goals are unavailable: their ts/hc integration is disabled or no enabled compatible scoreboard objective exists.", "Cele niestandardowe są niedostępne: integracja ts/hc jest wyłączona albo nie istnieje zgodny, włączony cel scoreboardu."); return true; }
            if (args.length != 6) { warn(player, "Usage: /rivals rules <rival> goals " + type.command + " <scoreboard objective> <" + (type.timed ? "duration (for example 10s, 5m, 2h or 1d)" : "goal value") + ">", "Użycie: /rivals rules <rywal> goals " + type.command + " <cel scoreboardu> <" + (type.timed ? "czas (np. 10s, 5m, 2h lub 1d)" : "wartość celu") + ">"); return true; }
            // Returns the eligible name in its stored case, so an objective typed in any case is
            // saved exactly as the scoreboard names it.
            objective = exactEligibleObjective(args[4]);
            if (objective == null) { warn(player, "That scoreboard objective is unavailable. It must begin with ts or hc and its integration must be enabled in config.yml.", "Ten cel scoreboardu jest niedostępny. Musi zaczynać się od ts lub hc, a jego integracja musi być włączona w config.yml."); return true; }
            // parseSeconds is trusted to return 0 or less for anything it cannot read, which
            // triggers the duration warning.
            if (type.timed) { seconds = parseSeconds(args[5]); if (seconds <= 0L) { warn(player, "Duration must be positive and use s, m, h or d (for example 10s or 5m).", "Czas musi być dodatni i używać jednostki s, m, h lub d (np. 10s albo 5m)."); return true; } target = 0D; }
            else { Integer parsed = parsePositiveInt(args[5]); if (parsed == null) { warn(player, "The goal value must be a positive whole number.", "Wartość celu musi być dodatnią liczbą całkowitą."); return true; } target = parsed.doubleValue(); }
        } else {
            if (args.length != 6) { warn(player, "Usage: /rivals rules <rival> goals " + type.command + " <kills|rival_kills|kd> <" + (type.timed ? "duration (for example 10s, 5m, 2h or 1d)" : "goal value") + ">", "Użycie: /rivals rules <rywal> goals " + type.command + " <kills|rival_kills|kd> <" + (type.timed ? "czas (np. 10s, 5m, 2h lub 1d)" : "wartość celu") + ">"); return true; }
            metric = args[4].toLowerCase(Locale.ROOT);
            if (!"kills".equals(metric) && !"rival_kills".equals(metric) && !"kd".equals(metric)) { warn(player, "Unknown PvP metric. Use kills, rival_kills, or kd.", "Nieznana statystyka PvP. Użyj kills, rival_kills albo kd."); return true; }
            // K/D targets may be fractional, while kills and rival_kills must be whole. For
            // example, "2.5" is accepted for kd, rejected for kills, and "3.0" passes for kills
            // because it equals its rounded value.
            if (type.timed) { seconds = parseSeconds(args[5]); if (seconds <= 0L) { warn(player, "Duration must be positive and use s, m, h or d (for example 10s or 5m).", "Czas musi być dodatni i używać jednostki s, m, h lub d (np. 10s albo 5m)."); return true; } target = 0D; }
            else { Double parsed = parsePositiveDouble(args[5]); if (parsed == null || (!"kd".equals(metric) && parsed.doubleValue() != Math.rint(parsed.doubleValue()))) { warn(player, "The goal must be positive; kills and rival_kills require a whole number.", "Cel musi być dodatni; kills i rival_kills wymagają liczby całkowitej."); return true; } target = parsed.doubleValue(); }
        }
        GoalProposal proposal = new GoalProposal(player.getUniqueId(), other, type, objective, metric, target, seconds);
        // A custom milestone must be above both rivals' current scores. When either score cannot
        // be read, the check is skipped here, and startGoal reports the objective as missing at
        // accept time instead.
        if (type == GoalType.CUSTOM_MILESTONE) { double a = metricValue(proposal, player.getUniqueId(), other), b = metricValue(proposal, other, player.getUniqueId()); if (!Double.isNaN(a) && !Double.isNaN(b) && (a >= target || b >= target)) { warn(player, "The custom milestone must be higher than both rivals' current scores.", "Niestandardowy próg musi być wyższy od aktualnych wyników obu rywali."); return true; } }
        // As with rule proposals, the key ends with the rival's UUID, so each direction of the
        // pair can have its own waiting goal.
        String key = pair(player.getUniqueId(), other), proposalKey = key + "|" + other;
        // Only an identical configuration is refused. Any different proposal to the same recipient
        // replaces the waiting one through put.
        if (proposal.sameConfiguration(pendingGoals.get(proposalKey))) { warn(player, "That exact goal is already awaiting your rival's response.", "Dokładnie taki cel już czeka na odpowiedź rywala."); return true; }
        pendingGoals.put(proposalKey, proposal); saveGoals();
        String summaryEn = goalSummary(proposal, false), summaryPl = goalSummary(proposal, true);
        proposal(player, "You proposed a rivalry goal: " + summaryEn + ".", "Zaproponowałeś cel rywalizacji: " + summaryPl + ".");
        Player online = Bukkit.getPlayer(other); if (online != null) proposal(online, player.getName() + " proposed a rivalry goal: " + summaryEn + ". Use /rivals rules " + player.getName() + " accept or deny.", player.getName() + " zaproponował cel rywalizacji: " + summaryPl + ". Użyj /rivals rules " + player.getName() + " accept albo deny."); return true;
    }

    /**
     * One accept consumes both the pending rule list and the pending goal addressed to the caller.
     * The goal is removed even if it then fails to start, so a refused goal has to be proposed
     * again.
     */
    private boolean acceptRules(Player player, UUID other) {
        String key = pair(player.getUniqueId(), other); String proposalKey = key + "|" + player.getUniqueId(); List<RuleProposal> proposals = pendingRules.remove(proposalKey); GoalProposal pendingGoal = pendingGoals.remove(proposalKey); boolean changed = proposals != null && !proposals.isEmpty();
        if (!changed && pendingGoal == null) { warn(player, "Your rival has no pending rule changes for you.", "Twój rywal nie ma dla Ciebie żadnych oczekujących zmian zasad."); return true; }
        // Proposals are applied in list order, so a later entry for the same rule would overwrite
        // an earlier one. A state entry is created on first use.
        if (changed) { RuleState state = rules.get(key); if (state == null) { state = new RuleState(); rules.put(key, state); } for (RuleProposal proposal : proposals) if ("forcepvp".equals(proposal.rule)) state.forcePvp = proposal.value; else if ("forcepvpdrops".equals(proposal.rule)) state.forcePvpDrops = proposal.value; }
        // saveAll runs once, after both rules and goal are settled, so the removal of a failed
        // goal is stored along with any flag changes.
        GoalStartResult goalDecision = GoalStartResult.NONE; if (pendingGoal != null) goalDecision = startGoal(key, pendingGoal); boolean goalStarted = goalDecision == GoalStartResult.STARTED; saveAll();
        if (changed) info(player, "You accepted " + display(other) + "'s rivalry rule change.", "Zaakceptowałeś zmianę zasad zaproponowaną przez gracza " + display(other) + ".");
        if (goalDecision == GoalStartResult.OBJECTIVE_MISSING) warn(player, "The goal could not be started because its scoreboard objective is no longer available.", "Nie udało się rozpocząć celu, ponieważ jego cel scoreboardu nie jest już dostępny.");
        else if (goalDecision == GoalStartResult.TARGET_ALREADY_REACHED) warn(player, "The goal could not be started because its milestone is not higher than both current scores.", "Nie udało się rozpocząć celu, ponieważ próg nie jest wyższy od obu aktualnych wyników.");
        else if (goalDecision == GoalStartResult.ALREADY_ACTIVE) warn(player, "This rivalry already has 3 active goals. Complete or end one before starting another.", "Ta rywalizacja ma już 3 aktywne cele. Ukończ lub zakończ jeden z nich, zanim rozpoczniesz kolejny.");
        // The proposer is told about accepted rules or a started goal only when online. The
        // accepting player also gets the goal-start message if the goal began.
        Player online = Bukkit.getPlayer(other); if (online != null) { if (changed) info(online, player.getName() + " accepted your rivalry rule change.", player.getName() + " zaakceptował zaproponowaną przez Ciebie zmianę zasad."); if (goalStarted) info(online, "Your rivalry goal with " + player.getName() + " has started.", "Rozpoczął się cel Twojej rywalizacji z graczem " + player.getName() + "."); } if (goalStarted) info(player, "Your rivalry goal with " + display(other) + " has started.", "Rozpoczął się cel Twojej rywalizacji z graczem " + display(other) + "."); return true;
    }

    /**
     * Discards the pending rule list and the pending goal together. The same denial message is
     * sent even when only a goal was waiting.
     */
    private boolean denyRules(Player player, UUID other) {
        String proposalKey = pair(player.getUniqueId(), other) + "|" + player.getUniqueId(); List<RuleProposal> proposals = pendingRules.remove(proposalKey); GoalProposal pendingGoal = pendingGoals.remove(proposalKey);
        if (proposals == null || proposals.isEmpty()) { if (pendingGoal == null) { warn(player, "Your rival has no pending rule changes for you.", "Twój rywal nie ma dla Ciebie żadnych oczekujących zmian zasad."); return true; } } saveAll();
        proposal(player, "You denied " + display(other) + "'s proposed rule change.", "Odrzuciłeś zmianę zasad zaproponowaną przez gracza " + display(other) + ".");
        Player online = Bukkit.getPlayer(other); if (online != null) proposal(online, player.getName() + " denied your proposed rule change.", player.getName() + " odrzucił zaproponowaną przez Ciebie zmianę zasad."); return true;
    }

    /**
     * Checks, in order: the pair already reported as active, the custom objective still eligible,
     * both metrics readable, and for custom milestones both scores still below target. Only then
     * are the baselines taken from the current values.
     */
    private GoalStartResult startGoal(String pairKey, GoalProposal proposal) {
        if (activeGoals.containsKey(pairKey)) return GoalStartResult.ALREADY_ACTIVE;
        if (proposal.type.custom && exactEligibleObjective(proposal.objective) == null) return GoalStartResult.OBJECTIVE_MISSING;
        UUID first = proposal.from, second = proposal.to; long now = System.currentTimeMillis(); double firstValue = metricValue(proposal, first, second), secondValue = metricValue(proposal, second, first);
        if (Double.isNaN(firstValue) || Double.isNaN(secondValue)) return GoalStartResult.OBJECTIVE_MISSING;
        if (proposal.type == GoalType.CUSTOM_MILESTONE && (firstValue >= proposal.target || secondValue >= proposal.target)) return GoalStartResult.TARGET_ALREADY_REACHED;
        // Timed goals end seconds × 1000 ms after now. For example, 300 seconds started at time T
        // gives endsAt T + 300000. Milestones store 0.
        ActiveGoal goal = new ActiveGoal(first, second, proposal.type, proposal.objective, proposal.metric, proposal.target, proposal.seconds, now, proposal.type.timed ? now + proposal.seconds * 1000L : 0L, firstValue, secondValue);
        activeGoals.put(pairKey, goal); return GoalStartResult.STARTED;
    }

    /**
     * Returns immediately when the feature is off. With no active goals it still calls flushIfDue,
     * so marked data keeps getting written.
     */
    private void checkGoals() {
        if (!FeatureSwitches.rivalsEnabled()) return; if (activeGoals.isEmpty()) { RivalPersistenceBatcher.flushIfDue(); return; }
        long now = System.currentTimeMillis(); List<String> done = new ArrayList<String>();
        // Iterates over a copied list of entries, and finished keys are removed only after the
        // loop, so removing entries cannot disturb the iteration.
        for (Map.Entry<?, ?> entry : new ArrayList<Map.Entry<?, ?>>(GoalShard.entries((Map<String,Object>) (Map) activeGoals))) {
            ActiveGoal goal = (ActiveGoal) entry.getValue(); double a = metricValue(goal, goal.first, goal.second), b = metricValue(goal, goal.second, goal.first);
            // A goal whose metric cannot be read for either player is skipped this tick and stays
            // active. A timed goal in that state keeps running past endsAt until both values are
            // readable again.
            if (Double.isNaN(a) || Double.isNaN(b)) continue;
            // Custom milestones compare absolute scores against the target, since startGoal
            // required both to start below it.
            if (goal.type == GoalType.CUSTOM_MILESTONE) {
                boolean ra = a >= goal.target, rb = b >= goal.target;
                if (ra || rb) { finishGoal((String) entry.getKey(), goal, compareReached(ra, rb, a, b)); done.add((String) entry.getKey()); }
                continue;
            }
            // PvP milestones measure gain from the baselines taken at start. For example, with 10
            // kills at start, 13 now and a target of 3, that player has reached it.
            if (goal.type == GoalType.PVP_MILESTONE) {
                double da = a - goal.baselineFirst, db = b - goal.baselineSecond;
                boolean ra = da >= goal.target, rb = db >= goal.target;
                if (ra || rb) { finishGoal((String) entry.getKey(), goal, compareReached(ra, rb, da, db)); done.add((String) entry.getKey()); }
                continue;
            }
            // Only the two timed types reach this point, since both milestone types continue
            // above. Gains are compared once the current time passes endsAt.
            if (goal.type.timed && now >= goal.endsAt) {
                double da = a - goal.baselineFirst, db = b - goal.baselineSecond;
                finishGoal((String) entry.getKey(), goal, compare(da, db)); done.add((String) entry.getKey());
            }
        }
        // Goals are marked for saving only when at least one finished, which also covers notices
        // queued during this run.
        for (String key : done) activeGoals.remove(key); if (!done.isEmpty()) saveGoals(); RivalPersistenceBatcher.flushIfDue();
    }

    /**
     * A sole reacher wins; if both reached in the same tick, the larger value decides. For
     * example, with target 10, values 12 and 11 give 1, so the first player wins.
     */
    private int compareReached(boolean ra, boolean rb, double a, double b) { if (ra && !rb) return 1; if (rb && !ra) return -1; return compare(a, b); }

    /**
     * Differences below 1e-7 count as a tie, which matters for fractional K/D values. For example,
     * 1.5 and 1.50000001 compare as 0.
     */
    private int compare(double a, double b) { double epsilon = 0.0000001D; if (Math.abs(a - b) < epsilon) return 0; return a > b ? 1 : -1; }

    /**
     * The sign refers to goal.first: positive means first won, negative means second won, zero is
     * a tie. Both players get the same message, and RivalGoalEnhancements.addGoalResultDetails
     * receives the same sign.
     */
    private void finishGoal(String key, ActiveGoal goal, int firstComparison) {
        String firstName = display(goal.first), secondName = display(goal.second); String en, pl;
        if (firstComparison == 0) { en = "The rivalry goal between " + firstName + " and " + secondName + " ended in a tie."; pl = "Cel rywalizacji między graczami " + firstName + " i " + secondName + " zakończył się remisem."; }
        else { String winnerEn = firstComparison > 0 ? firstName : secondName, loserEn = firstComparison > 0 ? secondName : firstName; en = winnerEn + " won the rivalry goal against " + loserEn + "."; pl = winnerEn + " wygrał cel rywalizacji przeciwko graczowi " + loserEn + "."; }
        deliverOrQueue(goal.first, en, pl); deliverOrQueue(goal.second, en, pl);
        RivalGoalEnhancements.addGoalResultDetails(this, goal, firstComparison);
    }

    /**
     * Online players get the message at once. Offline players get a Notice appended to their
     * queue; this method does not save, and checkGoals marks the goals file after the loop.
     */
    private void deliverOrQueue(UUID uuid, String en, String pl) {
        Player online = Bukkit.getPlayer(uuid); if (online != null) info(online, en, pl); else { List<Notice> queued = notices.get(uuid); if (queued == null) { queued = new ArrayList<Notice>(); notices.put(uuid, queued); } queued.add(new Notice(en, pl)); }
    }

    /**
     * Both overloads pass their type, objective and metric fields to the shared lookup, so
     * proposals and running goals read values the same way.
     */
    private double metricValue(GoalProposal proposal, UUID actor, UUID rival) { return metricValue(proposal.type, proposal.objective, proposal.metric, actor, rival); }

    private double metricValue(ActiveGoal goal, UUID actor, UUID rival) { return metricValue(goal.type, goal.objective, goal.metric, actor, rival); }

    /**
     * A metric recognised by KillStreakHooks is checked first and read for the actor alone.
     * Otherwise custom types read the scoreboard and PvP types read the kill registry. Double.NaN
     * means "unreadable", and callers treat it as such.
     */
    private double metricValue(GoalType type, String objectiveName, String metric, UUID actor, UUID rival) {
        if (KillStreakHooks.isMetric(metric)) return KillStreakHooks.value(actor);
        // Reads the actor's score on the main scoreboard, keyed by display name. A missing
        // manager, a missing objective or any exception gives NaN instead of throwing.
        if (type.custom) { try { ScoreboardManager manager = Bukkit.getScoreboardManager(); if (manager == null) return Double.NaN; Objective objective = manager.getMainScoreboard().getObjective(objectiveName); if (objective == null) return Double.NaN; return objective.getScore(display(actor)).getScore(); } catch (Throwable ignored) { return Double.NaN; } }
        KillRegistry registry = plugin.getKillRegistry(); if (registry == null) return Double.NaN;
        if ("kills".equals(metric)) return registry.getTotalKills(actor);
        if ("rival_kills".equals(metric)) { Integer count = registry.getVictimKills(actor).get(rival); return count == null ? 0D : count.doubleValue(); }
        // Reached only for "kd": kills divided by PvP deaths, with deaths floored at 1. For
        // example, 7 kills and 0 deaths gives 7.0; 7 kills and 2 deaths gives 3.5.
        return registry.getTotalKills(actor) / (double) Math.max(1, registry.getPvPDeaths(actor));
    }

    /**
     * Each call asks CustomGoalIntegration again, so the set of eligible objectives follows
     * current plugin state on every proposal, acceptance and tab completion.
     */
    private List<String> eligibleObjectives() { return CustomGoalIntegration.eligibleObjectives(plugin); }

    /**
     * Matches without regard to case and returns the first eligible name in its stored case; null
     * means the objective is not eligible.
     */
    private String exactEligibleObjective(String input) { for (String name : eligibleObjectives()) if (name.equalsIgnoreCase(input)) return name; return null; }

    private long parseSeconds(String raw) { return RivalGoalEnhancements.parseDurationSeconds(raw); }

    /**
     * Returns null for zero, negatives, non-numbers and values outside int range. For example,
     * "0", "-3", "abc" and "3000000000" all give null.
     */
    private Integer parsePositiveInt(String raw) { try { int value = Integer.parseInt(raw); return value > 0 ? value : null; } catch (NumberFormatException ex) { return null; } }

    /**
     * Rejects zero, negatives, NaN and infinity. For example, "Infinity" parses but is refused,
     * and ".5" yields 0.5.
     */
    private Double parsePositiveDouble(String raw) { try { double value = Double.parseDouble(raw); return value > 0D && !Double.isInfinite(value) && !Double.isNaN(value) ? value : null; } catch (NumberFormatException ex) { return null; } }

    /**
     * Builds a base text per goal type in the requested language, then hands it to
     * RivalGoalEnhancements.formatGoalSummary, which returns the shown summary.
     */
    private String goalSummary(GoalProposal proposal, boolean pl) {
        if (proposal.type == GoalType.CUSTOM_MILESTONE) {
            return RivalGoalEnhancements.formatGoalSummary(proposal, pl, pl ? "osiągnięcie " + format(proposal.target) + " w " + proposal.objective : "reach " + format(proposal.target) + " in " + proposal.objective);
        }
        if (proposal.type == GoalType.CUSTOM_TIMED) {
            return RivalGoalEnhancements.formatGoalSummary(proposal, pl, pl ? "największy wzrost " + proposal.objective + " w ciągu " + proposal.seconds + " s" : "highest " + proposal.objective + " gain in " + proposal.seconds + "s");
        }
        if (proposal.type == GoalType.PVP_MILESTONE) {
            return RivalGoalEnhancements.formatGoalSummary(proposal, pl, pl ? "wzrost " + metricPl(proposal.metric) + " o " + format(proposal.target) : "gain " + format(proposal.target) + " " + proposal.metric);
        }
        return RivalGoalEnhancements.formatGoalSummary(proposal, pl, pl ? "największy wzrost " + metricPl(proposal.metric) + " w ciągu " + proposal.seconds + " s" : "highest " + proposal.metric + " gain in " + proposal.seconds + "s");
    }

    /**
     * Any metric not matched earlier, including "kd", gets the K/D label.
     */
    private String metricPl(String metric) { if (KillStreakHooks.isMetric(metric)) return "seria zabójstw"; if ("kills".equals(metric)) return "liczby zabójstw"; if ("rival_kills".equals(metric)) return "liczby zabójstw rywala"; return "K/D"; }

    /**
     * Whole values print with no decimals. Other values are rounded to two places, then trailing
     * zeros and a bare dot are removed. For example, 2.5 becomes "2.50" and then "2.5"; 1.999
     * becomes "2.00" and then "2".
     */
    private String format(double value) { if (value == Math.rint(value)) return Long.toString((long) value); return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", ""); }

    /**
     * The lines are fixed text; only the header follows the language choice in the same way as the
     * entries.
     */
    private boolean help(Player player) {
        player.sendMessage("\u00A7b[SERVER]: \u2694 " + (polish() ? "Komendy rywalizacji:" : "Rivalry commands:"));
        raw(player, "\u00A77", "  /rivals challenge <player>", "  /rivals challenge <gracz>");
        raw(player, "\u00A77", "  /rivals accept <player> | deny <player>", "  /rivals accept <gracz> | deny <gracz>");
        raw(player, "\u00A77", "  /rivals end <rival> [force] | list | getgoals <rival>", "  /rivals end <rywal> [force] | list | getgoals <rywal>");
        raw(player, "\u00A77", "  /rivals rules <rival> <accept|deny|forcepvp|forcepvpdrops|goals>", "  /rivals rules <rywal> <accept|deny|forcepvp|forcepvpdrops|goals>");
        return true;
    }

    /**
     * Refreshes the player's name, then replays everything waiting for them: challenges, rule
     * proposals and goal proposals addressed to them, followed by queued goal results.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!FeatureSwitches.rivalsEnabled()) return; Player player = event.getPlayer(); remember(player);
        Map<UUID,String> requests = incoming.get(player.getUniqueId());
        // Iterates over a copy of the stored challenger names; the prompts name challengers as
        // they were spelled when the challenge was made.
        if (requests != null) for (String challenger : new ArrayList<String>(requests.values())) proposal(player, challenger + " challenged you to become rivals. Use /rivals accept " + challenger + " or /rivals deny " + challenger + ".", challenger + " wyzwał Cię do rywalizacji. Użyj /rivals accept " + challenger + " albo /rivals deny " + challenger + ".");
        // Rule proposals are found by scanning every pending list for the joining player as
        // recipient, so the cost grows with the total number of proposals.
        for (List<RuleProposal> pending : pendingRules.values()) for (RuleProposal rp : pending) if (rp.to.equals(player.getUniqueId())) {
            String enName = "forcepvp".equals(rp.rule) ? "Force PvP" : "Force PvP Drops", plName = "forcepvp".equals(rp.rule) ? "Wymuszone PvP" : "Wymuszone wypadanie przedmiotów PvP";
            proposal(player, display(rp.from) + " proposed setting " + enName + " " + (rp.value ? "on" : "off") + ". Use /rivals rules " + display(rp.from) + " accept or deny.", display(rp.from) + " zaproponował " + (rp.value ? "włączenie" : "wyłączenie") + " zasady „" + plName + "”. Użyj /rivals rules " + display(rp.from) + " accept albo deny.");
        }
        for (GoalProposal pending : pendingGoals.values()) if (pending.to.equals(player.getUniqueId())) proposal(player, display(pending.from) + " proposed a rivalry goal: " + goalSummary(pending, false) + ". Use /rivals rules " + display(pending.from) + " accept or deny.", display(pending.from) + " zaproponował cel rywalizacji: " + goalSummary(pending, true) + ". Użyj /rivals rules " + display(pending.from) + " accept albo deny.");
        // Queued results are removed before they are shown, and the goals file is marked only when
        // there was something to remove.
        List<Notice> queued = notices.remove(player.getUniqueId());
        if (queued != null) { for (Notice notice : queued) info(player, notice.en, notice.pl); saveGoals(); }
        // The rivals file is marked on every join, so a refreshed name in the cache reaches the
        // next write.
        saveRivals();
    }

    /**
     * Each branch filters its candidates through partial() and passes the result through
     * RivalGoalEnhancements.enhanceTabSuggestions, which produces the final list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!FeatureSwitches.rivalsEnabled()) return Collections.emptyList();
        if (args.length == 1) return RivalGoalEnhancements.enhanceTabSuggestions(this, args, partial(args[0], Arrays.asList("challenge", "accept", "deny", "end", "list", "rules", "help")));
        // Non-player senders only get subcommand suggestions for the first argument.
        if (!(sender instanceof Player)) return RivalGoalEnhancements.enhanceTabSuggestions(this, args, Collections.emptyList());
        Player player = (Player) sender;
        if (args.length == 2 && ("accept".equalsIgnoreCase(args[0]) || "deny".equalsIgnoreCase(args[0]))) { Map<UUID,String> requests = incoming.get(player.getUniqueId()); return RivalGoalEnhancements.enhanceTabSuggestions(this, args, partial(args[1], requests == null ? Collections.<String>emptyList() : new ArrayList<String>(requests.values()))); }
        if (args.length == 2 && ("end".equalsIgnoreCase(args[0]) || "rules".equalsIgnoreCase(args[0]))) { List<String> values = new ArrayList<String>(); for (UUID uuid : set(player.getUniqueId())) values.add(display(uuid)); return RivalGoalEnhancements.enhanceTabSuggestions(this, args, partial(args[1], values)); }
        // Suggests online players other than the sender who are not in the sender's clan, matching
        // the checks challenge applies.
        if (args.length == 2 && "challenge".equalsIgnoreCase(args[0])) { List<String> values = new ArrayList<String>(); for (Player online : Bukkit.getOnlinePlayers()) if (!online.getUniqueId().equals(player.getUniqueId()) && !sameClan(player.getUniqueId(), online.getUniqueId())) values.add(online.getName()); return RivalGoalEnhancements.enhanceTabSuggestions(this, args, partial(args[1], values)); }
        if (args.length == 3 && "rules".equalsIgnoreCase(args[0])) return RivalGoalEnhancements.enhanceTabSuggestions(this, args, partial(args[2], Arrays.asList("accept", "deny", "forcepvp", "forcepvpdrops", "goals")));
        if (args.length == 4 && "rules".equalsIgnoreCase(args[0]) && ("forcepvp".equalsIgnoreCase(args[2]) || "forcepvpdrops".equalsIgnoreCase(args[2]))) return RivalGoalEnhancements.enhanceTabSuggestions(this, args, partial(args[3], Arrays.asList("on", "off")));
        if (args.length == 4 && "rules".equalsIgnoreCase(args[0]) && "goals".equalsIgnoreCase(args[2])) {
            List<String> values = new ArrayList<String>();
            // Custom goal types are offered only while some objective qualifies, mirroring the
            // refusal in proposeGoal.
            if (!eligibleObjectives().isEmpty()) { values.add("custom_milestone"); values.add("custom_timed"); }
            values.add("pvp_milestone"); values.add("pvp_timed");
            return RivalGoalEnhancements.enhanceTabSuggestions(this, args, partial(args[3], values));
        }
        if (args.length == 5 && "rules".equalsIgnoreCase(args[0]) && "goals".equalsIgnoreCase(args[2])) {
            String type = args[3].toLowerCase(Locale.ROOT);
            // Objective names are suggested only for custom types, including the custom_time
            // alias, and metrics only for PvP types.
            if ("custom_milestone".equals(type) || "custom_timed".equals(type) || "custom_time".equals(type)) return RivalGoalEnhancements.enhanceTabSuggestions(this, args, partial(args[4], eligibleObjectives()));
            if ("pvp_milestone".equals(type) || "pvp_timed".equals(type)) return RivalGoalEnhancements.enhanceTabSuggestions(this, args, partial(args[4], Arrays.asList("kills", "rival_kills", "kd")));
        }
        return RivalGoalEnhancements.enhanceTabSuggestions(this, args, Collections.<String>emptyList());
    }

    /**
     * Filters by a prefix that ignores case, then sorts without regard to case; a null token
     * matches everything. For example, "r" against accept, rules, deny gives [rules].
     */
    private List<String> partial(String token, Collection<String> values) { String prefix = token == null ? "" : token.toLowerCase(Locale.ROOT); List<String> out = new ArrayList<String>(); for (String value : values) if (value != null && value.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(value); Collections.sort(out, String.CASE_INSENSITIVE_ORDER); return out; }

    /**
     * Marks both files for saving in a single call.
     */
    private void saveAll() { saveRivals(); saveGoals(); }

    /**
     * Only marks rival data through RivalPersistenceBatcher.markRivals; no file is written here,
     * and checkGoals calls flushIfDue on each run.
     */
    private void saveRivals() {
        RivalPersistenceBatcher.markRivals(this);
    }

    /**
     * Reads four record types, one per line. Each value sits in a field split on "|", and the
     * empty trailing fields are kept by the -1 limit.
     */
    private void loadRivals() {
        if (!file.exists()) return; try { BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)); try { String line; while ((line = reader.readLine()) != null) {
            try { String[] parts = line.split("\\|", -1); if (parts.length >= 5 && "R".equals(parts[0])) { UUID first = UUID.fromString(parts[1]), second = UUID.fromString(parts[2]); set(first).add(second); set(second).add(first); names.put(first, dec(parts[3])); names.put(second, dec(parts[4])); } else if (parts.length >= 5 && "I".equals(parts[0])) { UUID target = UUID.fromString(parts[1]), from = UUID.fromString(parts[2]); Map<UUID,String> requests = incoming.get(target); if (requests == null) { requests = new HashMap<UUID,String>(); incoming.put(target, requests); } requests.put(from, dec(parts[3])); names.put(target, dec(parts[4])); } else if (parts.length >= 4 && "F".equals(parts[0])) { RuleState state = new RuleState(); state.forcePvp = Boolean.parseBoolean(parts[2]); state.forcePvpDrops = Boolean.parseBoolean(parts[3]); rules.put(parts[1], state); } else if (parts.length >= 7 && "P".equals(parts[0])) { List<RuleProposal> list = pendingRules.get(parts[1] + "|" + parts[2]); if (list == null) { list = new ArrayList<RuleProposal>(); pendingRules.put(parts[1] + "|" + parts[2], list); } list.add(new RuleProposal(UUID.fromString(parts[3]), UUID.fromString(parts[4]), dec(parts[5]), Boolean.parseBoolean(parts[6]))); } }
            catch (Exception ignored) {}
        } } finally { reader.close(); } } catch (IOException ex) { plugin.getLogger().log(Level.WARNING, "Could not load rivals", ex); }
    }

    /**
     * Only marks goal data through RivalPersistenceBatcher.markGoals; opvp$saveGoalsNow performs
     * the actual write.
     */
    private void saveGoals() {
        RivalPersistenceBatcher.markGoals(this);
    }

    /**
     * GP lines rebuild the "pair|recipient" key from two fields; GA lines keep the stored key as
     * is; N lines append queued notices. The minimum field counts match what the serialize methods
     * write.
     */
    private void loadGoals() {
        if (!goalsFile.exists()) return; try { BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(goalsFile), StandardCharsets.UTF_8)); try { String line; while ((line = reader.readLine()) != null) {
            // A malformed line, such as a bad UUID, an unknown type name or a number that fails to
            // parse, is skipped on its own without stopping the rest of the file.
            try { String[] parts = line.split("\\|", -1); if (parts.length >= 12 && "GP".equals(parts[0])) pendingGoals.put(parts[1] + "|" + parts[2], GoalProposal.deserialize(parts, 3)); else if (parts.length >= 15 && "GA".equals(parts[0])) activeGoals.put(parts[1], ActiveGoal.deserialize(parts, 2)); else if (parts.length >= 4 && "N".equals(parts[0])) { UUID actor = UUID.fromString(parts[1]); List<Notice> list = notices.get(actor); if (list == null) { list = new ArrayList<Notice>(); notices.put(actor, list); } list.add(new Notice(dec(parts[2]), dec(parts[3]))); } }
            catch (Exception ignored) {}
        } } finally { reader.close(); } } catch (IOException ex) { plugin.getLogger().log(Level.WARNING, "Could not load rivalry goals", ex); }
    }

    /**
     * Tries an atomic replace first and, if the file system refuses it, falls back to a plain
     * replacing move.
     */
    private static void replace(File source, File target) throws IOException {
        try { Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (IOException atomicFailure) { Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING); }
    }

    /**
     * Base64 text never contains "|" or a newline, so names, rule names and notices cannot break
     * the line format. Null is stored as an encoded empty string.
     */
    private static String enc(String text) { return Base64.getEncoder().encodeToString((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)); }

    /**
     * Input that is not valid Base64 is returned unchanged instead of failing the record.
     */
    private static String dec(String text) { try { return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8); } catch (Exception ex) { return text; } }

    /**
     * Both flags default to false, matching how a missing entry is treated.
     */
    private static final class RuleState { boolean forcePvp; boolean forcePvpDrops; }
    /**
     * Keeps the proposer, the recipient, the rule name ("forcepvp" or "forcepvpdrops") and the
     * proposed value.
     */
    private static final class RuleProposal { final UUID from, to; final String rule; final boolean value; RuleProposal(UUID from, UUID to, String rule, boolean value) { this.from = from; this.to = to; this.rule = rule; this.value = value; } }
    /**
     * Holds both language versions, so the text is chosen by the language active when the notice
     * is finally shown.
     */
    private static final class Notice { final String en, pl; Notice(String en, String pl) { this.en = en; this.pl = pl; } }

    /**
     * Each constant pairs its command word with two flags: custom selects scoreboard objectives
     * over kill metrics, and timed selects a deadline comparison over a target. from matches the
     * exact lowercase word or returns null.
     */
    private enum GoalType { CUSTOM_MILESTONE("custom_milestone", true, false), CUSTOM_TIMED("custom_timed", true, true), PVP_MILESTONE("pvp_milestone", false, false), PVP_TIMED("pvp_timed", false, true); final String command; final boolean custom, timed; GoalType(String command, boolean custom, boolean timed) { this.command = command; this.custom = custom; this.timed = timed; } static GoalType from(String value) { for (GoalType type : values()) if (type.command.equals(value)) return type; return null; } }

    /**
     * NONE means no goal was pending, so acceptRules neither warns nor announces a goal.
     */
    private enum GoalStartResult { NONE, STARTED, OBJECTIVE_MISSING, TARGET_ALREADY_REACHED, ALREADY_ACTIVE }

    /**
     * A goal as proposed, before baselines exist. Custom goals carry an objective and an empty
     * metric; PvP goals carry a metric and an empty objective.
     */
    private static final class GoalProposal {
        final UUID from, to; final GoalType type; final String objective, metric; final double target; final long seconds;
        GoalProposal(UUID from, UUID to, GoalType type, String objective, String metric, double target, long seconds) { this.from = from; this.to = to; this.type = type; this.objective = objective; this.metric = metric; this.target = target; this.seconds = seconds; }
        /**
         * Objective and metric compare without regard to case, and target uses Double.compare. A
         * null other always gives false.
         */
        boolean sameConfiguration(GoalProposal other) { return other != null && from.equals(other.from) && to.equals(other.to) && type == other.type && objective.equalsIgnoreCase(other.objective) && metric.equalsIgnoreCase(other.metric) && Double.compare(target, other.target) == 0 && seconds == other.seconds; }
        /**
         * Seven fields followed by two zero fields, giving nine after the record prefix. loadGoals
         * requires at least twelve fields in total.
         */
        String serialize() { return from + "|" + to + "|" + type.name() + "|" + enc(objective) + "|" + enc(metric) + "|" + target + "|" + seconds + "|0|0"; }
        /**
         * Reads seven fields starting at index i; the two trailing zeros are ignored.
         */
        static GoalProposal deserialize(String[] p, int i) { return new GoalProposal(UUID.fromString(p[i]), UUID.fromString(p[i + 1]), GoalType.valueOf(p[i + 2]), dec(p[i + 3]), dec(p[i + 4]), Double.parseDouble(p[i + 5]), Long.parseLong(p[i + 6])); }
    }

    /**
     * Baselines are the metric values at start, used for gain-based goals. endsAt is 0 for
     * milestone goals, which are never checked against time.
     */
    private static final class ActiveGoal {
        final UUID first, second; final GoalType type; final String objective, metric; final double target; final long seconds, startedAt, endsAt; final double baselineFirst, baselineSecond;
        ActiveGoal(UUID first, UUID second, GoalType type, String objective, String metric, double target, long seconds, long startedAt, long endsAt, double baselineFirst, double baselineSecond) { this.first = first; this.second = second; this.type = type; this.objective = objective; this.metric = metric; this.target = target; this.seconds = seconds; this.startedAt = startedAt; this.endsAt = endsAt; this.baselineFirst = baselineFirst; this.baselineSecond = baselineSecond; }
        /**
         * Eleven fields followed by two zero fields. With the record prefix and key, this meets
         * loadGoals' minimum of fifteen fields.
         */
        String serialize() { return first + "|" + second + "|" + type.name() + "|" + enc(objective) + "|" + enc(metric) + "|" + target + "|" + seconds + "|" + startedAt + "|" + endsAt + "|" + baselineFirst + "|" + baselineSecond + "|0|0"; }
        /**
         * Reads eleven fields starting at index i; doubles round-trip exactly because
         * Double.toString output parses back to the same value.
         */
        static ActiveGoal deserialize(String[] p, int i) { return new ActiveGoal(UUID.fromString(p[i]), UUID.fromString(p[i + 1]), GoalType.valueOf(p[i + 2]), dec(p[i + 3]), dec(p[i + 4]), Double.parseDouble(p[i + 5]), Long.parseLong(p[i + 6]), Long.parseLong(p[i + 7]), Long.parseLong(p[i + 8]), Double.parseDouble(p[i + 9]), Double.parseDouble(p[i + 10])); }
    }
    /**
     * Writes the full rival state to a ".tmp" file next to the target, closes it, and only then
     * moves it over the real file. A failed write leaves the previous file in place and logs a
     * warning.
     */
    private void opvp$saveRivalsNow() {
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        File temp = new File(parent, file.getName() + ".tmp");
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8));
            try {
                // Each pair is written once, from the side whose UUID string sorts first. Loading
                // restores both directions from that single line.
                for (Map.Entry<UUID, Set<UUID>> entry : rivals.entrySet())
                    for (UUID other : entry.getValue())
                        if (entry.getKey().toString().compareTo(other.toString()) < 0)
                            writer.write("R|" + entry.getKey() + "|" + other + "|" + enc(display(entry.getKey())) + "|" + enc(display(other)) + "\n");
                // Each challenge stores its challenger name and the target's display name, both
                // Base64-encoded.
                for (Map.Entry<UUID, Map<UUID, String>> entry : incoming.entrySet())
                    for (Map.Entry<UUID, String> request : entry.getValue().entrySet())
                        writer.write("I|" + entry.getKey() + "|" + request.getKey() + "|" + enc(request.getValue()) + "|" + enc(display(entry.getKey())) + "\n");
                // The pair key is written as is; it contains only UUID text and a colon, so it
                // survives the "|" split.
                for (Map.Entry<String, RuleState> entry : rules.entrySet())
                    writer.write("F|" + entry.getKey() + "|" + entry.getValue().forcePvp + "|" + entry.getValue().forcePvpDrops + "\n");
                // The list key already contains a "|" between pair and recipient, so it occupies
                // two fields, as loadRivals expects.
                for (Map.Entry<String, List<RuleProposal>> entry : pendingRules.entrySet())
                    for (RuleProposal proposal : entry.getValue())
                        writer.write("P|" + entry.getKey() + "|" + proposal.from + "|" + proposal.to + "|" + enc(proposal.rule) + "|" + proposal.value + "\n");
            } finally {
                writer.close();
            }
            // The move happens after the writer is closed, so the target is only replaced by a
            // fully written file.
            replace(temp, file);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not save rivals", ex);
        }
    }

    /**
     * Same temp-file-then-move scheme as the rivals file, covering pending goals, active goals and
     * queued notices.
     */
    private void opvp$saveGoalsNow() {
        File parent = goalsFile.getParentFile();
        if (parent != null) parent.mkdirs();
        File temp = new File(parent, goalsFile.getName() + ".tmp");
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8));
            try {
                for (Map.Entry<String, GoalProposal> entry : pendingGoals.entrySet())
                    writer.write("GP|" + entry.getKey() + "|" + entry.getValue().serialize() + "\n");
                for (Map.Entry<String, ActiveGoal> entry : activeGoals.entrySet())
                    writer.write("GA|" + entry.getKey() + "|" + entry.getValue().serialize() + "\n");
                for (Map.Entry<UUID, List<Notice>> entry : notices.entrySet())
                    for (Notice notice : entry.getValue())
                        writer.write("N|" + entry.getKey() + "|" + enc(notice.en) + "|" + enc(notice.pl) + "\n");
            } finally {
                writer.close();
            }
            // A failure during writing or moving logs a warning and keeps the old goals file.
            replace(temp, goalsFile);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not save rivalry goals", ex);
        }
    }

}
