package me.evrilor.opvp.battles;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import me.evrilor.opvp.ClanAccessManager;
import me.evrilor.opvp.ClanManager;
import me.evrilor.opvp.CustomGoalIntegration;
import me.evrilor.opvp.FeatureSwitches;
import me.evrilor.opvp.KillRegistry;
import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.RivalGoalSupport;
import me.evrilor.opvp.extension.OutgoingTranslations;
import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public final class ClanBattleFeature {
    private static final Map<JavaPlugin, Manager> INSTANCES = new WeakHashMap<JavaPlugin, Manager>();

    private enum GoalType {
        CUSTOM_MILESTONE(true, false), CUSTOM_TIMED(true, true),
        PVP_MILESTONE(false, false), PVP_TIMED(false, true);

        final boolean custom;
        final boolean timed;

        GoalType(boolean custom, boolean timed) {
            this.custom = custom;
            this.timed = timed;
        }

        static GoalType parse(String value) {
            if (value == null) return null;
            String key = value.toLowerCase(Locale.ROOT);
            if (key.equals("custom_time")) key = "custom_timed";
            try {
                return GoalType.valueOf(key.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        String command() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private static final class ActiveGoal {
        long id;
        String pair;
        String first;
        String second;
        GoalType type;
        String objective;
        String metric;
        double target;
        long seconds;
        long startedAt;
        long endsAt;
        double baselineFirst;
        double baselineSecond;
    }

    private static final class GoalProposal {
        String pair;
        String proposer;
        GoalType type;
        String objective;
        String metric;
        double target;
        long seconds;
    }

    private static final class Notice {
        final String en;
        final String pl;
        final String de;

        Notice(String en, String pl, String de) {
            this.en = en;
            this.pl = pl;
            this.de = de;
        }
    }

    private static final class MetricSnapshot {
        final double first;
        final double second;
        final long at;

        MetricSnapshot(double first, double second, long at) {
            this.first = first;
            this.second = second;
            this.at = at;
        }
    }

    private static final class Manager implements CommandExecutor, TabCompleter, Listener, Runnable {
        private static final int STATE_MAGIC = 0x4F504243; // OPBC.
        private static final int GOALS_MAGIC = 0x4F504247; // OPBG.
        private static final int FORMAT_VERSION = 1;
        private static final int SHARDS = 20;
        private static final long SAVE_INTERVAL_TICKS = 100L;
        private static final long METRIC_CACHE_MS = 700L;
        private static final long SEVEN_DAYS_MS = 7L * 24L * 60L * 60L * 1000L;

        private final OpvpPlugin plugin;
        private final ClanManager clans;
        private final KillRegistry kills;
        private final File stateFile;
        private final File goalsFile;
        private final Map<String, String> challenges = new HashMap<String, String>();
        private final Set<String> battles = new HashSet<String>();
        private final Map<String, String> endingRequests = new HashMap<String, String>();
        private final Map<Long, ActiveGoal> goals = new LinkedHashMap<Long, ActiveGoal>();
        private final Map<String, GoalProposal> goalProposals = new HashMap<String, GoalProposal>();
        private final Map<String, LinkedHashSet<Long>> goalIdsByPair =
                new HashMap<String, LinkedHashSet<Long>>();
        private final Map<UUID, List<Notice>> notices = new HashMap<UUID, List<Notice>>();
        private final Map<UUID, String> playerNames = new HashMap<UUID, String>();
        private final Map<String, MetricSnapshot> metricCache = new HashMap<String, MetricSnapshot>();
        private final List<ActiveGoal>[] goalShards;

        private PluginCommand clanCommand;
        private CommandExecutor delegate;
        private TabCompleter delegateCompleter;
        private ClanAccessManager access;
        private BukkitTask task;
        private long nextGoalId = 1L;
        private long tick;
        private int shard;
        private boolean stateDirty;
        private boolean goalsDirty;
        private boolean aliasRegistered;

        Manager(OpvpPlugin plugin) {
            this.plugin = plugin;
            this.clans = plugin.getClanManager();
            this.kills = plugin.getKillRegistry();
            File data = new File(plugin.getDataFolder(), "data");
            data.mkdirs();
            this.stateFile = new File(data, "clan-battles.dat");
            this.goalsFile = new File(data, "clan-battle-goals.dat");
            @SuppressWarnings("unchecked")
            List<ActiveGoal>[] shards = new List[SHARDS];
            for (int index = 0; index < SHARDS; index++) shards[index] = new ArrayList<ActiveGoal>();
            this.goalShards = shards;
        }

        boolean install() {
            migrateConfig();
            clanCommand = plugin.getCommand("pvpclan");
            if (clanCommand == null || clans == null) {
                plugin.getLogger().warning("Clan battles could not be installed because "
                        + "/pvpclan or the clan manager is unavailable.");
                return false;
            }
            delegate = clanCommand.getExecutor();
            delegateCompleter = clanCommand.getTabCompleter();
            access = findAccess(delegate);
            loadState();
            loadGoals();
            rebuildShards();
            clanCommand.setExecutor(this);
            clanCommand.setTabCompleter(this);
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            task = plugin.getServer().getScheduler().runTaskTimer(plugin, this, 1L, 1L);
            return true;
        }

        void shutdown() {
            if (task != null) {
                task.cancel();
                task = null;
            }
            flush(true);
            unregisterClanAlias();
            if (clanCommand != null) {
                if (clanCommand.getExecutor() == this) clanCommand.setExecutor(delegate);
                if (clanCommand.getTabCompleter() == this) clanCommand.setTabCompleter(delegateCompleter);
            }
        }

        private void migrateConfig() {
            boolean changed = false;
            if (!plugin.getConfig().contains("clans.EnableClanBattles")) {
                plugin.getConfig().set("clans.EnableClanBattles", Boolean.TRUE);
                changed = true;
            }
            @SuppressWarnings("unchecked")
            List<String> blocked = plugin.getConfig()
                    .getStringList("commands.CombatModeBlockedCommands");
            if (containsIgnoreCase(blocked, "pvpclan")
                    && !containsIgnoreCase(blocked, "clan")) {
                List<String> copy = new ArrayList<String>(blocked);
                copy.add("clan");
                plugin.getConfig().set("commands.CombatModeBlockedCommands", copy);
                changed = true;
            }
            if (changed) plugin.saveConfig();
        }

        private boolean enabled() {
            return FeatureSwitches.clansEnabled()
                    && plugin.getConfig().getBoolean("clans.EnableClanBattles", true);
        }

        @Override
        public boolean onCommand(CommandSender sender, Command command,
                                 String label, String[] args) {
            if (!isBattleCommand(args)) {
                boolean handled = delegate != null && delegate.onCommand(sender, command, label, args);
                if (sender instanceof Player && enabled() && args != null
                        && args.length == 1 && args[0].equalsIgnoreCase("help")) {
                    raw((Player) sender, "§7/pvpclan manage battle "
                            + "<challenge|accept|decline|end|get_goals|set_goals|goal_reward>");
                }
                return handled;
            }
            if (!(sender instanceof Player)) {
                sender.sendMessage(OutgoingTranslations.translate(
                        "[SERVER]: Clan battle commands can only be used by players."));
                return true;
            }
            Player player = (Player) sender;
            if (!enabled()) {
                warn(player, "Clan battles are disabled on this server.",
                        "Bitwy klanów są wyłączone na tym serwerze.",
                        "Clankämpfe sind auf diesem Server deaktiviert.");
                return true;
            }
            ClanManager.Clan clan = clans.getClan(player);
            if (clan == null) {
                warn(player, "You are not in a clan.", "Nie jesteś w klanie.",
                        "Du bist in keinem Clan.");
                return true;
            }
            if (!canManage(clan, player)) {
                warn(player, "Only the clan owner or a clan admin can manage clan battles.",
                        "Tylko właściciel lub administrator klanu może zarządzać bitwami klanów.",
                        "Nur der Clanbesitzer oder ein Clan-Admin kann Clankämpfe verwalten.");
                return true;
            }
            cleanupInvalid();
            if (args.length < 3) {
                battleUsage(player);
                return true;
            }
            String action = lower(args[2]);
            if (action.equals("challenge")) return challenge(player, clan, args);
            if (action.equals("end")) return end(player, clan, args);
            if (action.equals("get_goals") || action.equals("getgoals")) {
                return getGoals(player, clan, args);
            }
            if (action.equals("set_goals") || action.equals("setgoals")) {
                return setGoals(player, clan, args);
            }
            battleUsage(player);
            return true;
        }
 private boolean challenge(Player player, ClanManager.Clan clan, String[] args) {
            if (args.length != 4) {
                warn(player, "Usage: /pvpclan manage battle challenge <clan>",
                        "Użycie: /pvpclan manage battle challenge <klan>",
                        "Verwendung: /pvpclan manage battle challenge <Clan>");
                return true;
            }
            ClanManager.Clan other = clans.getClan(args[3]);
            if (other == null) {
                warn(player, "That clan does not exist.", "Taki klan nie istnieje.",
                        "Dieser Clan existiert nicht.");
                return true;
            }
            String self = clanKey(clan);
            String target = clanKey(other);
            if (self.equals(target)) {
                warn(player, "You cannot challenge your own clan.",
                        "Nie możesz wyzwać własnego klanu.",
                        "Du kannst deinen eigenen Clan nicht herausfordern.");
                return true;
            }
            String pair = pair(self, target);
            if (battles.contains(pair)) {
                warn(player, "Your clans are already in a battle.",
                        "Wasze klany już prowadzą bitwę.",
                        "Eure Clans befinden sich bereits in einem Kampf.");
                return true;
            }
            String pending = challenges.get(pair);
            if (pending == null) {
                challenges.put(pair, self);
                stateDirty = true;
                info(player, "Your clan challenged " + other.getName()
                                + " to a clan battle.",
                        "Twój klan wyzwał " + other.getName() + " na bitwę klanów.",
                        "Dein Clan hat " + other.getName() + " zu einem Clankampf herausgefordert.");
                notifyClan(other, clan.getName() + " challenged your clan to a battle. "
                        + "An owner or admin can accept with /pvpclan manage battle accept "
                        + clan.getName() + ".",
                        clan.getName() + " wyzwał Twój klan na bitwę. Właściciel lub administrator "
                        + "może zaakceptować komendą /pvpclan manage battle accept "
                        + clan.getName() + ".",
                        clan.getName() + " hat euren Clan zu einem Kampf herausgefordert. "
                                + "Ein Besitzer oder Admin kann mit /pvpclan manage battle accept "
                                + clan.getName() + " annehmen.", true);
                return true;
            }
            if (pending.equals(self)) {
                warn(player, "Your clan has already challenged " + other.getName()
                                + ". They must accept your challenge with /pvpclan manage battle accept.",
                        "Twój klan już wyzwał " + other.getName()
                                + ". Muszą zaakceptować wyzwanie komendą /pvpclan manage battle accept.",
                        "Dein Clan hat " + other.getName()
                                + " bereits herausgefordert. Sie müssen eure Herausforderung mit "
                                + "/pvpclan manage battle accept annehmen.");
                return true;
            }
            challenges.remove(pair);
            endingRequests.remove(pair);
            goalProposals.remove(pair);
            battles.add(pair);
            stateDirty = true;
            notifyBoth(clan, other, "Clan battle started: " + clan.getName()
                            + " vs " + other.getName() + ".",
                    "Rozpoczęła się bitwa klanów: " + clan.getName()
                            + " vs " + other.getName() + ".",
                    "Clankampf gestartet: " + clan.getName() + " gegen "
                            + other.getName() + ".");
            return true;
        }

        private boolean end(Player player, ClanManager.Clan clan, String[] args) {
            if (args.length != 4 && args.length != 5) {
                warn(player, "Usage: /pvpclan manage battle end <clan> [force]",
                        "Użycie: /pvpclan manage battle end <klan> [force]",
                        "Verwendung: /pvpclan manage battle end <Clan> [force]");
                return true;
            }
            boolean force = args.length == 5 && args[4].equalsIgnoreCase("force");
            if (args.length == 5 && !force) {
                warn(player, "The only optional argument is 'force'.",
                        "Jedynym opcjonalnym argumentem jest „force”.",
                        "Das einzige optionale Argument ist 'force'.");
                return true;
            }
            ClanManager.Clan other = clans.getClan(args[3]);
            if (other == null) {
                warn(player, "That clan does not exist.", "Taki klan nie istnieje.",
                        "Dieser Clan existiert nicht.");
                return true;
            }
            String self = clanKey(clan);
            String pair = pair(self, clanKey(other));
            if (!battles.contains(pair)) {
                String pending = challenges.remove(pair);
                if (pending != null) {
                    stateDirty = true;
                    notifyBoth(clan, other, pending.equals(self)
                                    ? clan.getName() + " cancelled its clan-battle challenge to "
                                    + other.getName() + "."
                                    : clan.getName() + " declined the clan-battle challenge from "
                                    + other.getName() + ".",
                            pending.equals(self)
                                    ? clan.getName() + " anulował wyzwanie klanu "
                                    + other.getName() + " na bitwę."
                                    : clan.getName() + " odrzucił wyzwanie na bitwę od klanu "
                                    + other.getName() + ".",
                            pending.equals(self)
                                    ? clan.getName() + " hat die Clankampf-Herausforderung an "
                                    + other.getName() + " zurückgezogen."
                                    : clan.getName() + " hat die Clankampf-Herausforderung von "
                                    + other.getName() + " abgelehnt.");
                    return true;
                }
                warn(player, "Your clan is not in a battle with that clan.",
                        "Twój klan nie prowadzi bitwy z tym klanem.",
                        "Dein Clan befindet sich nicht im Kampf mit diesem Clan.");
                return true;
            }
            checkPair(pair);
            List<ActiveGoal> pairGoals = goalsFor(pair);
            if (pairGoals.isEmpty()) {
                finishBattle(clan, other, false);
                return true;
            }
            if (force) {
                if (!forceAllowed(pairGoals)) {
                    warn(player, "You cannot force-end this clan battle: most goals neither "
                                    + "end within 7 days nor have both clans at least 50% through a milestone.",
                            "Nie możesz wymusić zakończenia tej bitwy: większość celów ani nie "
                                    + "kończy się w ciągu 7 dni, ani nie ma obu klanów z co najmniej "
                                    + "50% postępu w celu progowym.",
                            "Du kannst diesen Clankampf nicht erzwingen: Die meisten Ziele enden "
                                    + "weder innerhalb von 7 Tagen noch haben beide Clans mindestens "
                                    + "50% eines Meilensteins erreicht.");
                    return true;
                }
                finishBattle(clan, other, true);
                return true;
            }
            String requester = endingRequests.get(pair);
            if (requester == null) {
                endingRequests.put(pair, self);
                stateDirty = true;
                info(player, "Because active goals are set, " + other.getName()
                                + " must also agree to end the clan battle.",
                        "Ponieważ są ustawione aktywne cele, " + other.getName()
                                + " również musi zgodzić się na zakończenie bitwy klanów.",
                        "Da aktive Ziele gesetzt sind, muss " + other.getName()
                                + " dem Ende des Clankampfs ebenfalls zustimmen.");
                notifyClan(other, clan.getName() + " wants to end your clan battle. Use "
                                + "/pvpclan manage battle end " + clan.getName() + " to agree.",
                        clan.getName() + " chce zakończyć Waszą bitwę klanów. Użyj /pvpclan manage "
                                + "battle end " + clan.getName() + ", aby się zgodzić.",
                        clan.getName() + " möchte euren Clankampf beenden. Nutze /pvpclan manage "
                                + "battle end " + clan.getName() + ", um zuzustimmen.", true);
                return true;
            }
            if (requester.equals(self)) {
                warn(player, "Your clan already requested to end this battle. "
                                + "The other clan must now agree.",
                        "Twój klan już poprosił o zakończenie tej bitwy. "
                                + "Drugi klan musi teraz wyrazić zgodę.",
                        "Dein Clan hat das Ende dieses Kampfes bereits angefordert. "
                                + "Der andere Clan muss nun zustimmen.");
                return true;
            }
            finishBattle(clan, other, false);
            return true;
        }

        private boolean getGoals(Player player, ClanManager.Clan clan, String[] args) {
            if (args.length != 4) {
                warn(player, "Usage: /pvpclan manage battle get_goals <clan>",
                        "Użycie: /pvpclan manage battle get_goals <klan>",
                        "Verwendung: /pvpclan manage battle get_goals <Clan>");
                return true;
            }
            ClanManager.Clan other = clans.getClan(args[3]);
            if (other == null) {
                warn(player, "That clan does not exist.", "Taki klan nie istnieje.",
                        "Dieser Clan existiert nicht.");
                return true;
            }
            String pair = pair(clanKey(clan), clanKey(other));
            if (!battles.contains(pair)) {
                warn(player, "Your clan is not in a battle with that clan.",
                        "Twój klan nie prowadzi bitwy z tym klanem.",
                        "Dein Clan befindet sich nicht im Kampf mit diesem Clan.");
                return true;
            }
            checkPair(pair);
            List<ActiveGoal> pairGoals = goalsFor(pair);
            if (pairGoals.isEmpty()) {
                info(player, "You currently have no active goals with "
                                + other.getName() + ".",
                        "Nie macie obecnie aktywnych celów z klanem "
                                + other.getName() + ".",
                        "Ihr habt derzeit keine aktiven Ziele mit "
                                + other.getName() + ".");
                return true;
            }
            raw(player, "§b[SERVER]: §f" + text("Active clan-battle goals with "
                            + other.getName() + ":",
                    "Aktywne cele bitwy klanów z " + other.getName() + ":",
                    "Aktive Clankampfziele mit " + other.getName() + ":"));
            int number = 1;
            for (ActiveGoal goal : pairGoals) {
                MetricSnapshot snapshot = metrics(goal, true);
                raw(player, "§7" + number + ". §f" + goalTitle(goal));
                raw(player, "§7   " + goalProgress(goal, snapshot));
                number++;
            }
            return true;
        }

        private boolean setGoals(Player player, ClanManager.Clan clan, String[] args) {
            if (args.length < 5) {
                setGoalsUsage(player);
                return true;
            }
            ClanManager.Clan other = clans.getClan(args[3]);
            if (other == null) {
                warn(player, "That clan does not exist.", "Taki klan nie istnieje.",
                        "Dieser Clan existiert nicht.");
                return true;
            }
            String self = clanKey(clan);
            String pair = pair(self, clanKey(other));
            if (!battles.contains(pair)) {
                warn(player, "Your clan is not in a battle with that clan.",
                        "Twój klan nie prowadzi bitwy z tym klanem.",
                        "Dein Clan befindet sich nicht im Kampf mit diesem Clan.");
                return true;
            }

            String first = lower(args[4]);
            if (args.length == 5 && (first.equals("accept") || first.equals("deny"))) {
                return handleGoalProposal(player, clan, other, pair, self, first.equals("accept"));
            }
            if (goalsFor(pair).size() >= 3) {
                warn(player, "This clan battle already has 3 active goals. "
                                + "Complete or end one before starting another.",
                        "Ta bitwa klanów ma już 3 aktywne cele. Ukończ lub zakończ jeden z nich "
                                + "przed rozpoczęciem kolejnego.",
                        "Dieser Clankampf hat bereits 3 aktive Ziele. Schließe oder beende eines, "
                                + "bevor du ein weiteres startest.");
                return true;
            }
            if (args.length != 7) {
                setGoalsUsage(player);
                return true;
            }
            if (goalProposals.containsKey(pair)) {
                GoalProposal pending = goalProposals.get(pair);
                ClanManager.Clan pendingClan = clans.getClan(pending.proposer);
                String proposer = pendingClan == null ? pending.proposer : pendingClan.getName();
                warn(player, "A goal proposal from " + proposer + " is already pending. "
                                + "Use set_goals " + other.getName() + " accept or deny first.",
                        "Propozycja celu od klanu " + proposer + " już oczekuje. "
                                + "Najpierw użyj set_goals " + other.getName() + " accept albo deny.",
                        "Ein Zielvorschlag von " + proposer + " ist bereits offen. "
                                + "Nutze zuerst set_goals " + other.getName() + " accept oder deny.");
                return true;
            }

            GoalType type = GoalType.parse(args[4]);
            if (type == null) {
                warn(player, "Unknown goal type.", "Nieznany typ celu.",
                        "Unbekannter Zieltyp.");
                return true;
            }
            GoalProposal proposal = new GoalProposal();
            proposal.pair = pair;
            proposal.proposer = self;
            proposal.type = type;
            proposal.objective = "";
            proposal.metric = "";
            if (type.custom) {
                proposal.objective = exactEligibleObjective(args[5]);
                if (proposal.objective == null) {
                    warn(player, "That scoreboard objective is unavailable. It must begin "
                                    + "with ts or hc and its integration must be enabled in config.yml.",
                            "Ten cel scoreboardu jest niedostępny. Musi zaczynać się od ts lub hc, "
                                    + "a jego integracja musi być włączona w config.yml.",
                            "Dieses Scoreboard-Ziel ist nicht verfügbar. Es muss mit ts oder hc "
                                    + "beginnen und die Integration muss in config.yml aktiviert sein.");
                    return true;
                }
                if (type.timed) {
                    proposal.seconds = parseDuration(args[6]);
                    if (proposal.seconds <= 0L) {
                        invalidDuration(player);
                        return true;
                    }
                } else {
                    Integer target = positiveInt(args[6]);
                    if (target == null) {
                        warn(player, "The goal value must be a positive whole number.",
                                "Wartość celu musi być dodatnią liczbą całkowitą.",
                                "Der Zielwert muss eine positive ganze Zahl sein.");
                        return true;
                    }
                    proposal.target = target;
                }
            } else {
                proposal.metric = lower(args[5]);
                // The usage text calls the rival-kill metric clan_kills.
                if (proposal.metric.equals("clan_kills")) proposal.metric = "rival_kills";
                if (!proposal.metric.equals("kills") && !proposal.metric.equals("rival_kills")
                        && !proposal.metric.equals("kd")) {
                    warn(player, "Unknown PvP metric. Use kills, clan_kills, or kd.",
                            "Nieznana statystyka PvP. Użyj kills, clan_kills albo kd.",
                            "Unbekannte PvP-Metrik. Nutze kills, clan_kills oder kd.");
                    return true;
                }
                if (type.timed) {
                    proposal.seconds = parseDuration(args[6]);
                    if (proposal.seconds <= 0L) {
                        invalidDuration(player);
                        return true;
                    }
                } else {
                    Double target = positiveDouble(args[6]);
                    if (target == null || (!proposal.metric.equals("kd")
                            && target.doubleValue() != Math.rint(target.doubleValue()))) {
                        warn(player, "The goal must be positive; kills and clan_kills require a whole number.",
                                "Cel musi być dodatni; kills i clan_kills wymagają liczby całkowitej.",
                                "Das Ziel muss positiv sein; kills und clan_kills benötigen eine ganze Zahl.");
                        return true;
                    }
                    proposal.target = target.doubleValue();
                }
            }
            goalProposals.put(pair, proposal);
            stateDirty = true;
            ActiveGoal preview = previewGoal(proposal);
            info(player, "Goal proposal sent to " + other.getName() + ": "
                            + goalTitle(preview) + ".",
                    "Wysłano propozycję celu do klanu " + other.getName() + ": "
                            + goalTitlePl(preview) + ".",
                    "Zielvorschlag an " + other.getName() + " gesendet: "
                            + goalTitleDe(preview) + ".");
            notifyClan(other, clan.getName() + " proposed a clan-battle goal: "
                            + goalTitle(preview) + ". Use /pvpclan manage battle set_goals "
                            + clan.getName() + " accept or deny.",
                    clan.getName() + " zaproponował cel bitwy klanów: " + goalTitlePl(preview)
                            + ". Użyj /pvpclan manage battle set_goals "
                            + clan.getName() + " accept albo deny.",
                    clan.getName() + " hat ein Clankampfziel vorgeschlagen: "
                            + goalTitleDe(preview) + ". Nutze /pvpclan manage battle set_goals "
                            + clan.getName() + " accept oder deny.", true);
            return true;
        }

        private boolean handleGoalProposal(Player player, ClanManager.Clan clan,
                                           ClanManager.Clan other, String pair,
                                           String self, boolean accept) {
            GoalProposal proposal = goalProposals.get(pair);
            if (proposal == null) {
                warn(player, "There is no pending goal proposal for this clan battle.",
                        "Nie ma oczekującej propozycji celu dla tej bitwy klanów.",
                        "Für diesen Clankampf gibt es keinen offenen Zielvorschlag.");
                return true;
            }
            if (proposal.proposer.equals(self)) {
                if (accept) {
                    warn(player, "Your clan cannot accept its own goal proposal.",
                            "Twój klan nie może zaakceptować własnej propozycji celu.",
                            "Dein Clan kann seinen eigenen Zielvorschlag nicht annehmen.");
                    return true;
                }
                goalProposals.remove(pair);
                stateDirty = true;
                notifyBoth(clan, other, clan.getName()
                                + " cancelled its pending clan-battle goal proposal.",
                        clan.getName()
                                + " anulował oczekującą propozycję celu bitwy klanów.",
                        clan.getName()
                                + " hat seinen offenen Clankampf-Zielvorschlag zurückgezogen.");
                return true;
            }
            if (!accept) {
                goalProposals.remove(pair);
                stateDirty = true;
                notifyBoth(clan, other, clan.getName()
                                + " denied the pending clan-battle goal proposal.",
                        clan.getName()
                                + " odrzucił oczekującą propozycję celu bitwy klanów.",
                        clan.getName()
                                + " hat den offenen Clankampf-Zielvorschlag abgelehnt.");
                return true;
            }
            if (goalsFor(pair).size() >= 3) {
                warn(player, "This clan battle already has 3 active goals.",
                        "Ta bitwa klanów ma już 3 aktywne cele.",
                        "Dieser Clankampf hat bereits 3 aktive Ziele.");
                return true;
            }
            if (proposal.type.custom
                    && exactEligibleObjective(proposal.objective) == null) {
                goalProposals.remove(pair);
                stateDirty = true;
                warn(player, "The proposed scoreboard objective is no longer available, "
                                + "so the proposal was removed.",
                        "Zaproponowany cel scoreboardu nie jest już dostępny, więc propozycja "
                                + "została usunięta.",
                        "Das vorgeschlagene Scoreboard-Ziel ist nicht mehr verfügbar; "
                                + "der Vorschlag wurde entfernt.");
                return true;
            }
            ActiveGoal goal = previewGoal(proposal);
            goal.id = nextGoalId++;
            goal.startedAt = System.currentTimeMillis();
            goal.endsAt = goal.type.timed ? goal.startedAt + goal.seconds * 1000L : 0L;
            MetricSnapshot snapshot = metricsUncached(goal);
            if (Double.isNaN(snapshot.first) || Double.isNaN(snapshot.second)) {
                warn(player, "The goal could not be started because its metric is "
                                + "no longer available.",
                        "Nie udało się rozpocząć celu, ponieważ jego statystyka nie jest już dostępna.",
                        "Das Ziel konnte nicht gestartet werden, weil seine Metrik nicht mehr verfügbar ist.");
                return true;
            }
            if (goal.type == GoalType.CUSTOM_MILESTONE
                    && (snapshot.first >= goal.target || snapshot.second >= goal.target)) {
                warn(player, "The custom milestone is no longer higher than both "
                                + "clans' current combined scores. Deny it and propose a higher value.",
                        "Niestandardowy próg nie jest już wyższy od aktualnych łącznych wyników "
                                + "obu klanów. Odrzuć go i zaproponuj wyższą wartość.",
                        "Der benutzerdefinierte Meilenstein liegt nicht mehr über den "
                                + "aktuellen Gesamtwerten beider Clans. Lehne ihn ab und "
                                + "schlage einen höheren Wert vor.");
                return true;
            }
            goal.baselineFirst = snapshot.first;
            goal.baselineSecond = snapshot.second;
            goalProposals.remove(pair);
            addGoal(goal);
            goalsDirty = true;
            stateDirty = true;
            endingRequests.remove(pair);
            notifyBoth(clan, other, "Clan battle goal accepted: " + goalTitle(goal) + ".",
                    "Zaakceptowano cel bitwy klanów: " + goalTitlePl(goal) + ".",
                    "Clankampfziel angenommen: " + goalTitleDe(goal) + ".");
            return true;
        }

        private ActiveGoal previewGoal(GoalProposal proposal) {
            ActiveGoal goal = new ActiveGoal();
            goal.pair = proposal.pair;
            String[] names = splitPair(proposal.pair);
            goal.first = names[0];
            goal.second = names[1];
            goal.type = proposal.type;
            goal.objective = proposal.objective;
            goal.metric = proposal.metric;
            goal.target = proposal.target;
            goal.seconds = proposal.seconds;
            return goal;
        }

        private void setGoalsUsage(Player player) {
            warn(player, "Usage: /pvpclan manage battle set_goals <clan> "
                            + "<custom_milestone|custom_timed|pvp_milestone|pvp_timed> "
                            + "<scoreboard objective|kills|clan_kills|kd> <goal value|duration>",
                    "Użycie: /pvpclan manage battle set_goals <klan> "
                            + "<custom_milestone|custom_timed|pvp_milestone|pvp_timed> "
                            + "<cel scoreboardu|kills|clan_kills|kd> <wartość celu|czas>",
                    "Verwendung: /pvpclan manage battle set_goals <Clan> "
                            + "<custom_milestone|custom_timed|pvp_milestone|pvp_timed> "
                            + "<Scoreboard-Ziel|kills|clan_kills|kd> <Zielwert|Dauer>");
            raw(player, "§7/pvpclan manage battle set_goals <clan> <accept|deny>");
        }

        private void invalidDuration(Player player) {
            warn(player, "Duration must be positive, at most 1 year, and use s, m, h or d "
                            + "(for example 10s or 5m).",
                    "Czas musi być dodatni, wynosić najwyżej rok i używać jednostki s, m, h lub d "
                            + "(np. 10s albo 5m).",
                    "Die Dauer muss positiv, höchstens 1 Jahr lang sein und s, m, h oder d "
                            + "verwenden (z. B. 10s oder 5m).");
        }

        private long parseDuration(String value) {
            try {
                return RivalGoalSupport.parseDurationSeconds(value);
            } catch (Throwable ignored) {
                return -1L;
            }
        }

        private Integer positiveInt(String value) {
            try {
                int parsed = Integer.parseInt(value);
                return parsed > 0 ? Integer.valueOf(parsed) : null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        private Double positiveDouble(String value) {
            try {
                double parsed = Double.parseDouble(value);
                return parsed > 0D && !Double.isInfinite(parsed) && !Double.isNaN(parsed)
                        ? Double.valueOf(parsed) : null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        private String exactEligibleObjective(String value) {
            List<String> objectives;
            try {
                objectives = CustomGoalIntegration.eligibleObjectives(plugin);
            } catch (Throwable ignored) {
                return null;
            }
            if (objectives == null) return null;
            for (String objective : objectives) {
                if (objective.equalsIgnoreCase(value)) return objective;
            }
            return null;
        }

        private void finishBattle(ClanManager.Clan first, ClanManager.Clan second,
                                  boolean forced) {
            String pair = pair(clanKey(first), clanKey(second));
            checkPair(pair);
            for (ActiveGoal goal : new ArrayList<ActiveGoal>(goalsFor(pair))) {
                MetricSnapshot snapshot = metrics(goal, true);
                int winner = currentResult(goal, snapshot);
                notifyBoth(first, second, goalEndMessage(goal, snapshot, winner, false),
                        goalEndMessage(goal, snapshot, winner, true),
                        goalEndMessageDe(goal, snapshot, winner));
                removeGoal(goal.id);
            }
            battles.remove(pair);
            challenges.remove(pair);
            endingRequests.remove(pair);
            goalProposals.remove(pair);
            for (Iterator<String> iterator = metricCache.keySet().iterator(); iterator.hasNext();) {
                if (iterator.next().startsWith(pair + '\u0002')) iterator.remove();
            }
            stateDirty = true;
            goalsDirty = true;
            notifyBoth(first, second, forced
                            ? "The clan battle between " + first.getName() + " and "
                            + second.getName() + " was force-ended."
                            : "The clan battle between " + first.getName() + " and "
                            + second.getName() + " ended.",
                    forced ? "Bitwa klanów między " + first.getName() + " i "
                            + second.getName() + " została zakończona jednostronnie."
                            : "Bitwa klanów między " + first.getName() + " i "
                            + second.getName() + " została zakończona.",
                    forced ? "Der Clankampf zwischen " + first.getName() + " und "
                            + second.getName() + " wurde einseitig beendet."
                            : "Der Clankampf zwischen " + first.getName() + " und "
                            + second.getName() + " wurde beendet.");
        }

        private boolean forceAllowed(List<ActiveGoal> goals) {
            if (goals.isEmpty()) return false;
            long now = System.currentTimeMillis();
            int reached = 0;
            for (ActiveGoal goal : goals) {
                if (goal.type.timed) {
                    if (goal.endsAt > now && goal.endsAt - now < SEVEN_DAYS_MS) {
                        reached++;
                    }
                    continue;
                }
                if (goal.target <= 0D) continue;
                MetricSnapshot snapshot = metrics(goal, true);
                double first = goal.type == GoalType.CUSTOM_MILESTONE
                        ? snapshot.first : snapshot.first - goal.baselineFirst;
                double second = goal.type == GoalType.CUSTOM_MILESTONE
                        ? snapshot.second : snapshot.second - goal.baselineSecond;
                if (first >= goal.target * 0.5D && second >= goal.target * 0.5D) reached++;
            }
            return reached * 2 > goals.size();
        }

        @Override
        public void run() {
            tick++;
            if (tick == 1L) configureClanAlias();
            if (!enabled() || goals.isEmpty()) {
                if (tick % SAVE_INTERVAL_TICKS == 0L) flush(false);
                return;
            }
            List<ActiveGoal> bucket = goalShards[shard];
            shard = (shard + 1) % SHARDS;
            if (!bucket.isEmpty()) {
                for (ActiveGoal candidate : new ArrayList<ActiveGoal>(bucket)) {
                    if (goals.containsKey(ClanBattleGoalGate.idIfDue(candidate))) {
                        checkGoal(candidate);
                    }
                }
            }
            if (tick % SAVE_INTERVAL_TICKS == 0L) flush(false);
        }

        private void checkPair(String pair) {
            for (ActiveGoal goal : new ArrayList<ActiveGoal>(goalsFor(pair))) {
                checkGoal(goal);
            }
        }

        private void checkGoal(ActiveGoal goal) {
            if (!battles.contains(goal.pair)) {
                ClanBattleSupport.onGoalRemoved(this, goal.id);
                goalsDirty = true;
                return;
            }
            ClanManager.Clan first = clans.getClan(goal.first);
            ClanManager.Clan second = clans.getClan(goal.second);
            if (first == null || second == null) {
                ClanBattleSupport.onGoalRemoved(this, goal.id);
                battles.remove(goal.pair);
                endingRequests.remove(goal.pair);
                goalProposals.remove(goal.pair);
                stateDirty = true;
                goalsDirty = true;
                return;
            }
            MetricSnapshot snapshot = metrics(goal, false);
            if (Double.isNaN(snapshot.first) || Double.isNaN(snapshot.second)) return;
            int winner = 2;
            if (goal.type == GoalType.CUSTOM_MILESTONE) {
                boolean firstDone = snapshot.first >= goal.target;
                boolean secondDone = snapshot.second >= goal.target;
                if (firstDone || secondDone) {
                    winner = compareReached(firstDone, secondDone, snapshot.first, snapshot.second);
                }
            } else if (goal.type == GoalType.PVP_MILESTONE) {
                double firstGain = snapshot.first - goal.baselineFirst;
                double secondGain = snapshot.second - goal.baselineSecond;
                boolean firstDone = firstGain >= goal.target;
                boolean secondDone = secondGain >= goal.target;
                if (firstDone || secondDone) {
                    winner = compareReached(firstDone, secondDone, firstGain, secondGain);
                }
            } else if (goal.type.timed && System.currentTimeMillis() >= goal.endsAt) {
                winner = compare(snapshot.first - goal.baselineFirst,
                        snapshot.second - goal.baselineSecond);
            }
            if (winner == 2) return;
            notifyBoth(first, second, goalEndMessage(goal, snapshot, winner, false),
                    goalEndMessage(goal, snapshot, winner, true),
                    goalEndMessageDe(goal, snapshot, winner));
            ClanBattleSupport.onGoalRemoved(this, goal.id);
            goalsDirty = true;
        }

        private int currentResult(ActiveGoal goal, MetricSnapshot snapshot) {
            if (Double.isNaN(snapshot.first) || Double.isNaN(snapshot.second)) return 0;
            if (goal.type == GoalType.CUSTOM_MILESTONE) {
                return compare(snapshot.first, snapshot.second);
            }
            return compare(snapshot.first - goal.baselineFirst,
                    snapshot.second - goal.baselineSecond);
        }

        private int compareReached(boolean firstDone, boolean secondDone,
                                   double first, double second) {
            if (firstDone && !secondDone) return 1;
            if (secondDone && !firstDone) return -1;
            return compare(first, second);
        }

        private int compare(double first, double second) {
            double delta = first - second;
            if (Math.abs(delta) < 0.0000001D) return 0;
            return delta > 0D ? 1 : -1;
        }

        private MetricSnapshot metrics(ActiveGoal goal, boolean inspection) {
            long now = System.currentTimeMillis();
            String key = metricCacheKey(goal);
            MetricSnapshot cached = metricCache.get(key);
            if (!inspection && cached != null && now - cached.at <= METRIC_CACHE_MS) {
                return cached;
            }
            MetricSnapshot fresh = metricsUncached(goal);
            metricCache.put(key, fresh);
            return fresh;
        }

        private MetricSnapshot metricsUncached(ActiveGoal goal) {
            ClanManager.Clan first = clans.getClan(goal.first);
            ClanManager.Clan second = clans.getClan(goal.second);
            long now = System.currentTimeMillis();
            if (first == null || second == null) {
                return new MetricSnapshot(Double.NaN, Double.NaN, now);
            }
            Set<UUID> firstMembers = new HashSet<UUID>(first.getMembers());
            Set<UUID> secondMembers = new HashSet<UUID>(second.getMembers());
            if (goal.type.custom) {
                ScoreboardManager scoreboards;
                try {
                    scoreboards = Bukkit.getScoreboardManager();
                } catch (Throwable ignored) {
                    scoreboards = null;
                }
                if (scoreboards == null) return new MetricSnapshot(Double.NaN, Double.NaN, now);
                Scoreboard scoreboard = scoreboards.getMainScoreboard();
                Objective objective = scoreboard == null
                        ? null : scoreboard.getObjective(goal.objective);
                if (objective == null) return new MetricSnapshot(Double.NaN, Double.NaN, now);
                return new MetricSnapshot(scoreboardTotal(objective, firstMembers),
                        scoreboardTotal(objective, secondMembers), now);
            }
            if (kills == null) return new MetricSnapshot(Double.NaN, Double.NaN, now);
            if (goal.metric.equals("kills")) {
                return new MetricSnapshot(totalKills(firstMembers), totalKills(secondMembers), now);
            }
            if (goal.metric.equals("rival_kills")) {
                return new MetricSnapshot(killsAgainst(firstMembers, secondMembers),
                        killsAgainst(secondMembers, firstMembers), now);
            }
            return new MetricSnapshot(kd(firstMembers), kd(secondMembers), now);
        }

        private double scoreboardTotal(Objective objective, Set<UUID> members) {
            double total = 0D;
            for (UUID member : members) {
                try {
                    total += objective.getScore(playerName(member)).getScore();
                } catch (Throwable ignored) {
                }
            }
            return total;
        }

        private double totalKills(Set<UUID> members) {
            long total = 0L;
            for (UUID member : members) total += kills.getTotalKills(member);
            return total;
        }

        private double killsAgainst(Set<UUID> attackers, Set<UUID> victims) {
            long total = 0L;
            for (UUID attacker : attackers) {
                Map<UUID, Integer> byVictim = kills.getVictimKills(attacker);
                if (byVictim == null || byVictim.isEmpty()) continue;
                if (victims.size() <= byVictim.size()) {
                    for (UUID victim : victims) {
                        Integer killed = byVictim.get(victim);
                        if (killed != null) total += killed.intValue();
                    }
                } else {
                    for (Map.Entry<UUID, Integer> entry : byVictim.entrySet()) {
                        if (victims.contains(entry.getKey())) total += entry.getValue().intValue();
                    }
                }
            }
            return total;
        }

        private double kd(Set<UUID> members) {
            double ratio = 0D;
            for (UUID member : members) {
                ratio += kills.getTotalKills(member) / Math.max(1D, kills.getPvPDeaths(member));
            }
            return ratio;
        }

        private String playerName(UUID player) {
            String cached = playerNames.get(player);
            if (cached != null && !cached.isEmpty()) return cached;
            try {
                Player online = Bukkit.getPlayer(player);
                if (online != null && online.getName() != null) {
                    playerNames.put(player, online.getName());
                    return online.getName();
                }
            } catch (Throwable ignored) {
            }
            try {
                String recorded = kills == null ? null : kills.getKnownName(player);
                if (recorded != null && !recorded.isEmpty()) {
                    playerNames.put(player, recorded);
                    return recorded;
                }
            } catch (Throwable ignored) {
            }
            try {
                OfflinePlayer offline = Bukkit.getOfflinePlayer(player);
                if (offline != null && offline.getName() != null) {
                    playerNames.put(player, offline.getName());
                    return offline.getName();
                }
            } catch (Throwable ignored) {
            }
            return player.toString();
        }

        private String metricCacheKey(ActiveGoal goal) {
            return goal.pair + '\u0002' + (goal.type.custom
                    ? "custom:" + goal.objective : "pvp:" + goal.metric);
        }

        private String goalTitle(ActiveGoal goal) {
            if (goal.type == GoalType.CUSTOM_MILESTONE) {
                return "reach " + number(goal.target) + " combined in " + goal.objective;
            }
            if (goal.type == GoalType.CUSTOM_TIMED) {
                return "highest combined " + goal.objective
                        + " gain in " + duration(goal.seconds);
            }
            if (goal.type == GoalType.PVP_MILESTONE) {
                return "gain " + number(goal.target) + " combined " + goal.metric;
            }
            return "highest combined " + goal.metric + " gain in " + duration(goal.seconds);
        }

        private String goalTitlePl(ActiveGoal goal) {
            if (goal.type == GoalType.CUSTOM_MILESTONE) {
                return "osiągnięcie łącznie " + number(goal.target) + " w " + goal.objective;
            }
            if (goal.type == GoalType.CUSTOM_TIMED) {
                return "największy łączny wzrost " + goal.objective
                        + " w ciągu " + duration(goal.seconds);
            }
            if (goal.type == GoalType.PVP_MILESTONE) {
                return "łączny wzrost " + metricPl(goal.metric) + " o " + number(goal.target);
            }
            return "największy łączny wzrost " + metricPl(goal.metric)
                    + " w ciągu " + duration(goal.seconds);
        }

        private String goalTitleDe(ActiveGoal goal) {
            if (goal.type == GoalType.CUSTOM_MILESTONE) {
                return "zusammen " + number(goal.target) + " in " + goal.objective + " erreichen";
            }
            if (goal.type == GoalType.CUSTOM_TIMED) {
                return "höchster gemeinsamer Zuwachs bei " + goal.objective
                        + " in " + duration(goal.seconds);
            }
            if (goal.type == GoalType.PVP_MILESTONE) {
                return "zusammen " + number(goal.target) + " " + goal.metric + " hinzugewinnen";
            }
            return "höchster gemeinsamer " + goal.metric + "-Zuwachs in " + duration(goal.seconds);
        }

        private String goalProgress(ActiveGoal goal, MetricSnapshot snapshot,
                                    String remaining) {
            ClanManager.Clan first = clans.getClan(goal.first);
            ClanManager.Clan second = clans.getClan(goal.second);
            String firstName = first == null ? goal.first : first.getName();
            String secondName = second == null ? goal.second : second.getName();
            String firstText;
            String secondText;
            if (goal.type == GoalType.CUSTOM_MILESTONE) {
                firstText = number(snapshot.first) + "/" + number(goal.target);
                secondText = number(snapshot.second) + "/" + number(goal.target);
            } else {
                firstText = signed(snapshot.first - goal.baselineFirst);
                secondText = signed(snapshot.second - goal.baselineSecond);
                if (goal.type == GoalType.PVP_MILESTONE) {
                    firstText = firstText + "/" + number(goal.target);
                    secondText = secondText + "/" + number(goal.target);
                }
            }
            String time = goal.type.timed ? " | " + remaining
                    + duration(Math.max(0L, (goal.endsAt - System.currentTimeMillis()
                    + 999L) / 1000L)) : "";
            return firstName + ": " + firstText + " | "
                    + secondName + ": " + secondText + time;
        }

        private String goalProgress(ActiveGoal goal, MetricSnapshot snapshot) {
            return goalProgress(goal, snapshot,
                    text("remaining: ", "pozostało: ", "verbleibend: "));
        }

        private String goalEndMessage(ActiveGoal goal, MetricSnapshot snapshot,
                                      int winner, boolean polish) {
            ClanManager.Clan first = clans.getClan(goal.first);
            ClanManager.Clan second = clans.getClan(goal.second);
            String firstName = first == null ? goal.first : first.getName();
            String secondName = second == null ? goal.second : second.getName();
            String result;
            if (winner > 0) {
                result = polish
                        ? firstName + " wygrał cel bitwy klanów z " + secondName
                        : firstName + " won the clan-battle goal against " + secondName;
            } else if (winner < 0) {
                result = polish
                        ? secondName + " wygrał cel bitwy klanów z " + firstName
                        : secondName + " won the clan-battle goal against " + firstName;
            } else {
                result = polish
                        ? "Cel bitwy klanów między " + firstName + " i " + secondName
                        + " zakończył się remisem"
                        : "The clan-battle goal between " + firstName + " and "
                        + secondName + " ended in a tie";
            }
            return result + ". " + goalProgress(goal, snapshot,
                    polish ? "pozostało: " : "remaining: ") + ".";
        }

        private String goalEndMessageDe(ActiveGoal goal, MetricSnapshot snapshot, int winner) {
            ClanManager.Clan first = clans.getClan(goal.first);
            ClanManager.Clan second = clans.getClan(goal.second);
            String firstName = first == null ? goal.first : first.getName();
            String secondName = second == null ? goal.second : second.getName();
            String result;
            if (winner > 0) {
                result = firstName + " hat das Clankampfziel gegen " + secondName + " gewonnen";
            } else if (winner < 0) {
                result = secondName + " hat das Clankampfziel gegen " + firstName + " gewonnen";
            } else {
                result = "Das Clankampfziel zwischen " + firstName
                        + " und " + secondName + " endete unentschieden";
            }
            return result + ". " + goalProgress(goal, snapshot, "verbleibend: ") + ".";
        }

        private String metricPl(String metric) {
            if (metric.equals("kills")) return "liczby zabójstw";
            if (metric.equals("rival_kills")) return "liczby zabójstw przeciwnego klanu";
            return "K/D";
        }

        private String duration(long seconds) {
            if (seconds % 86_400L == 0L && seconds >= 86_400L) {
                return seconds / 86_400L + "d";
            }
            if (seconds % 3_600L == 0L && seconds >= 3_600L) {
                return seconds / 3_600L + "h";
            }
            if (seconds % 60L == 0L && seconds >= 60L) return seconds / 60L + "m";
            return seconds + "s";
        }

        private String number(double value) {
            if (value == Math.rint(value)) return Long.toString((long) value);
            String result = String.format(Locale.ROOT, "%.2f", Double.valueOf(value));
            while (result.endsWith("0")) {
                result = result.substring(0, result.length() - 1);
            }
            return result.endsWith(".") ? result.substring(0, result.length() - 1) : result;
        }

        private String signed(double value) {
            return (value >= 0D ? "+" : "") + number(value);
        }

        private void addGoal(ActiveGoal goal) {
            goals.put(goal.id, goal);
            LinkedHashSet<Long> byPair = goalIdsByPair.get(goal.pair);
            if (byPair == null) {
                byPair = new LinkedHashSet<Long>();
                goalIdsByPair.put(goal.pair, byPair);
            }
            byPair.add(goal.id);
            goalShards[Math.floorMod(Long.valueOf(goal.id).hashCode(), SHARDS)].add(goal);
            metricCache.remove(metricCacheKey(goal));
        }

        private void removeGoal(long id) {
            ActiveGoal goal = goals.remove(id);
            if (goal == null) return;
            LinkedHashSet<Long> byPair = goalIdsByPair.get(goal.pair);
            if (byPair != null) {
                byPair.remove(id);
                if (byPair.isEmpty()) goalIdsByPair.remove(goal.pair);
            }
            goalShards[Math.floorMod(Long.valueOf(id).hashCode(), SHARDS)].remove(goal);
            metricCache.remove(metricCacheKey(goal));
        }

        private List<ActiveGoal> goalsFor(String pair) {
            LinkedHashSet<Long> ids = goalIdsByPair.get(pair);
            if (ids == null || ids.isEmpty()) return Collections.emptyList();
            List<ActiveGoal> result = new ArrayList<ActiveGoal>(ids.size());
            for (Long id : ids) {
                ActiveGoal goal = goals.get(id);
                if (goal != null) result.add(goal);
            }
            return result;
        }

        private void rebuildShards() {
            for (List<ActiveGoal> shardGoals : goalShards) shardGoals.clear();
            goalIdsByPair.clear();
            for (ActiveGoal goal : goals.values()) {
                LinkedHashSet<Long> byPair = goalIdsByPair.get(goal.pair);
                if (byPair == null) {
                    byPair = new LinkedHashSet<Long>();
                    goalIdsByPair.put(goal.pair, byPair);
                }
                byPair.add(goal.id);
                goalShards[Math.floorMod(Long.valueOf(goal.id).hashCode(), SHARDS)].add(goal);
                nextGoalId = Math.max(nextGoalId, goal.id + 1L);
            }
        }

        private void cleanupInvalid() {
            boolean changed = false;
            for (Iterator<String> iterator = battles.iterator(); iterator.hasNext();) {
                String pair = iterator.next();
                String[] names = splitPair(pair);
                if (clans.getClan(names[0]) != null && clans.getClan(names[1]) != null) continue;
                iterator.remove();
                endingRequests.remove(pair);
                removeGoalsForPair(pair);
                changed = true;
            }
            for (Iterator<Map.Entry<String, String>> iterator = challenges.entrySet().iterator();
                    iterator.hasNext();) {
                String[] names = splitPair(iterator.next().getKey());
                if (clans.getClan(names[0]) != null && clans.getClan(names[1]) != null) continue;
                iterator.remove();
                changed = true;
            }
            for (Iterator<Map.Entry<String, GoalProposal>> iterator = goalProposals.entrySet()
                    .iterator(); iterator.hasNext();) {
                Map.Entry<String, GoalProposal> entry = iterator.next();
                String[] names = splitPair(entry.getKey());
                if (battles.contains(entry.getKey()) && clans.getClan(names[0]) != null
                        && clans.getClan(names[1]) != null) continue;
                iterator.remove();
                changed = true;
            }
            if (changed) {
                stateDirty = true;
                goalsDirty = true;
            }
        }

        private void removeGoalsForPair(String pair) {
            for (ActiveGoal goal : new ArrayList<ActiveGoal>(goalsFor(pair))) {
                removeGoal(goal.id);
            }
        }

        private boolean canManage(ClanManager.Clan clan, Player player) {
            if (clan.isOwner(player)) return true;
            return access != null && access.isAdmin(clan, player.getUniqueId());
        }

        private ClanAccessManager findAccess(Object start) {
            Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
            Object current = start;
            for (int depth = 0; current != null && depth < 8 && seen.add(current); depth++) {
                for (Class<?> type = current.getClass(); type != null;
                     type = type.getSuperclass()) {
                    for (Field field : type.getDeclaredFields()) {
                        try {
                            field.setAccessible(true);
                            Object value = field.get(current);
                            if (value instanceof ClanAccessManager) {
                                return (ClanAccessManager) value;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
                current = delegateOf(current);
            }
            return null;
        }

        private Object delegateOf(Object object) {
            Class<?> type = object.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField("delegate");
                    field.setAccessible(true);
                    return field.get(object);
                } catch (Throwable ignored) {
                    type = type.getSuperclass();
                }
            }
            return null;
        }

        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
            Player player = event.getPlayer();
            playerNames.put(player.getUniqueId(), player.getName());
            List<Notice> pending = notices.remove(player.getUniqueId());
            if (pending == null || pending.isEmpty()) {
                return;
            }
            stateDirty = true;
            for (Notice notice : pending) info(player, notice.en, notice.pl, notice.de);
        }

        private void notifyBoth(ClanManager.Clan first, ClanManager.Clan second,
                                String en, String pl, String de) {
            notifyClan(first, en, pl, de, true);
            notifyClan(second, en, pl, de, true);
        }

        private void notifyClan(ClanManager.Clan clan, String en, String pl, String de, boolean queue) {
            Set<UUID> online = new HashSet<UUID>();
            for (UUID uuid : clan.getMembers()) {
                Player player;
                try {
                    player = Bukkit.getPlayer(uuid);
                } catch (Throwable ignored) {
                    player = null;
                }
                if (player != null) {
                    online.add(uuid);
                    info(player, en, pl, de);
                }
            }
            UUID owner = clan.getOwner();
            if (queue && owner != null && !online.contains(owner)) {
                List<Notice> list = notices.get(owner);
                if (list == null) {
                    list = new ArrayList<Notice>();
                    notices.put(owner, list);
                }
                list.add(new Notice(en, pl, de));
                if (list.size() > 20) list.remove(0);
                stateDirty = true;
            }
        }
 private void battleUsage(Player player) {
            warn(player, "Usage: /pvpclan manage battle "
                            + "<challenge|accept|decline|end|get_goals|set_goals|goal_reward>",
                    "Użycie: /pvpclan manage battle "
                            + "<challenge|accept|decline|end|get_goals|set_goals|goal_reward>",
                    "Verwendung: /pvpclan manage battle "
                            + "<challenge|accept|decline|end|get_goals|set_goals|goal_reward>");
        }

        private boolean isBattleCommand(String[] args) {
            return args != null && args.length >= 2
                    && args[0].equalsIgnoreCase("manage")
                    && args[1].equalsIgnoreCase("battle");
        }

        @Override
        public List<String> onTabComplete(CommandSender sender, Command command,
                                          String label, String[] args) {
            if (args == null) return Collections.emptyList();
            if (args.length == 2 && args[0].equalsIgnoreCase("manage")) {
                return mergePartial(args[1], delegateSuggestions(sender, command, label, args),
                        Collections.singletonList("battle"));
            }
            if (!isBattlePrefix(args)) {
                return delegateSuggestions(sender, command, label, args);
            }
            if (!(sender instanceof Player) || !enabled()) return Collections.emptyList();
            Player player = (Player) sender;
            ClanManager.Clan clan = clans.getClan(player);
            if (clan == null || !canManage(clan, player)) return Collections.emptyList();
            if (args.length == 3) {
                return partial(args[2], Arrays.asList("challenge", "end", "get_goals", "set_goals"));
            }
            String action = args.length > 2 ? lower(args[2]) : "";
            if (args.length == 4 && (action.equals("challenge") || action.equals("end")
                    || action.equals("get_goals") || action.equals("set_goals"))) {
                return clanNames(args[3], clan, action);
            }
            if (action.equals("end") && args.length == 5) {
                return partial(args[4], Collections.singletonList("force"));
            }
            if (action.equals("set_goals")) {
                if (args.length == 5) {
                    List<String> options = new ArrayList<String>(Arrays.asList(
                            "custom_milestone", "custom_timed", "pvp_milestone", "pvp_timed"));
                    ClanManager.Clan other = clans.getClan(args[3]);
                    if (other != null && goalProposals.containsKey(
                            pair(clanKey(clan), clanKey(other)))) {
                        options.add("accept");
                        options.add("deny");
                    }
                    return partial(args[4], options);
                }
                if (args.length == 6) {
                    GoalType type = GoalType.parse(args[4]);
                    if (type == null) return Collections.emptyList();
                    if (type.custom) {
                        List<String> objectives;
                        try {
                            objectives = CustomGoalIntegration.eligibleObjectives(plugin);
                        } catch (Throwable ignored) {
                            objectives = Collections.<String>emptyList();
                        }
                        return partial(args[5], objectives);
                    }
                    return partial(args[5], Arrays.asList("kills", "rival_kills", "kd"));
                }
                if (args.length == 7) {
                    GoalType type = GoalType.parse(args[4]);
                    if (type == null) return Collections.emptyList();
                    return partial(args[6], type.timed
                            ? Arrays.asList("10s", "30s", "1m", "5m", "15m", "1h", "6h", "1d")
                            : Arrays.asList("1", "5", "10", "25", "50", "100"));
                }
            }
            return Collections.emptyList();
        }

        private boolean isBattlePrefix(String[] args) {
            return args.length >= 2 && args[0].equalsIgnoreCase("manage")
                    && ("battle".startsWith(lower(args[1]))
                    || args[1].equalsIgnoreCase("battle"));
        }

        private List<String> delegateSuggestions(CommandSender sender, Command command,
                                                 String label, String[] args) {
            if (delegateCompleter == null) return Collections.emptyList();
            List<String> result = delegateCompleter.onTabComplete(sender, command, label, args);
            return result == null ? Collections.<String>emptyList() : result;
        }

        private List<String> mergePartial(String prefix, Collection<String> first,
                                          Collection<String> second) {
            LinkedHashSet<String> values = new LinkedHashSet<String>();
            if (first != null) values.addAll(first);
            if (second != null) values.addAll(second);
            return partial(prefix, values);
        }

        private List<String> clanNames(String prefix, ClanManager.Clan clan, String action) {
            List<String> names = new ArrayList<String>();
            String self = clanKey(clan);
            for (ClanManager.Clan candidate : clans.all()) {
                String key = clanKey(candidate);
                if (key.equals(self)) continue;
                String pair = pair(self, key);
                if (action.equals("challenge")) {
                    if (!battles.contains(pair)) names.add(candidate.getName());
                } else if (action.equals("end")) {
                    if (battles.contains(pair) || challenges.containsKey(pair)) {
                        names.add(candidate.getName());
                    }
                } else if (battles.contains(pair)) {
                    names.add(candidate.getName());
                }
            }
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            return partial(prefix, names);
        }

        private List<String> partial(String prefix, Collection<String> values) {
            String needle = lower(prefix);
            List<String> result = new ArrayList<String>();
            if (values != null) {
                for (String value : values) {
                    if (value != null && lower(value).startsWith(needle)) result.add(value);
                }
            }
            return result;
        }

        private void configureClanAlias() {
            try {
                Map<String, Object> commands = knownCommands();
                if (commands == null) {
                    plugin.getLogger().warning("Could not inspect the server command map; "
                            + "/clan alias was left disabled.");
                    return;
                }
                Object existingClan = commands.get("clan");
                boolean externalClaim = (existingClan != null && existingClan != clanCommand)
                        || anotherPluginClaimsClan();
                if (externalClaim) {
                    if (existingClan == clanCommand) removeIfSame(commands, "clan", clanCommand);
                    removeIfSame(commands, plugin.getName().toLowerCase(Locale.ROOT)
                            + ":clan", clanCommand);
                    removeAliasName();
                    aliasRegistered = false;
                    plugin.getLogger().info("/clan alias disabled because another command or "
                            + "plugin claims /clan. /pvpclan remains available.");
                    return;
                }
                List<String> aliases = new ArrayList<String>(clanCommand.getAliases());
                if (!containsIgnoreCase(aliases, "clan")) {
                    aliases.add("clan");
                    clanCommand.setAliases(aliases);
                }
                commands.put("clan", clanCommand);
                commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":clan", clanCommand);
                aliasRegistered = true;
                plugin.getLogger().info("/clan alias enabled for /pvpclan.");
            } catch (Throwable threw) {
                plugin.getLogger().warning("Could not register the /clan alias; "
                        + "/pvpclan remains available: " + threw.getClass().getSimpleName());
            }
        }

        private void unregisterClanAlias() {
            if (!aliasRegistered || clanCommand == null) return;
            try {
                Map<String, Object> commands = knownCommands();
                if (commands != null) {
                    removeIfSame(commands, "clan", clanCommand);
                    removeIfSame(commands, plugin.getName().toLowerCase(Locale.ROOT) + ":clan",
                            clanCommand);
                }
                removeAliasName();
            } catch (Throwable ignored) {
            }
            aliasRegistered = false;
        }

        private void removeAliasName() {
            List<String> aliases = new ArrayList<String>(clanCommand.getAliases());
            for (Iterator<String> iterator = aliases.iterator(); iterator.hasNext();) {
                if (iterator.next().equalsIgnoreCase("clan")) iterator.remove();
            }
            clanCommand.setAliases(aliases);
        }

        private boolean anotherPluginClaimsClan() {
            Plugin[] plugins = plugin.getServer().getPluginManager().getPlugins();
            if (plugins == null) return false;
            for (Plugin other : plugins) {
                if (other == null || other == plugin) continue;
                PluginDescriptionFile description = other.getDescription();
                if (description == null || description.getCommands() == null) continue;
                for (Map.Entry<String, Map<String, Object>> entry
                        : description.getCommands().entrySet()) {
                    if (entry.getKey().equalsIgnoreCase("clan")) return true;
                    Map<String, Object> config = entry.getValue();
                    if (config != null && aliasesContain(config.get("aliases"), "clan")) return true;
                }
            }
            return false;
        }

        private boolean aliasesContain(Object aliases, String alias) {
            if (aliases instanceof String) return ((String) aliases).equalsIgnoreCase(alias);
            if (aliases instanceof Iterable) {
                for (Object value : (Iterable<?>) aliases) {
                    if (value != null && value.toString().equalsIgnoreCase(alias)) return true;
                }
            }
            return false;
        }

        @SuppressWarnings("unchecked")
        private Map<String, Object> knownCommands() throws Exception {
            Server server = Bukkit.getServer();
            Object commandMap = null;
            try {
                Method method = server.getClass().getMethod("getCommandMap");
                method.setAccessible(true);
                commandMap = method.invoke(server);
            } catch (Throwable ignored) {
            }
            if (commandMap == null) {
                Field field = findField(server.getClass(), "commandMap");
                field.setAccessible(true);
                commandMap = field.get(server);
            }
            Field field = findField(commandMap.getClass(), "knownCommands");
            field.setAccessible(true);
            return (Map<String, Object>) field.get(commandMap);
        }

        private Field findField(Class<?> type, String name) throws NoSuchFieldException {
            Class<?> current = type;
            while (current != null) {
                try {
                    return current.getDeclaredField(name);
                } catch (NoSuchFieldException ignored) {
                    current = current.getSuperclass();
                }
            }
            throw new NoSuchFieldException(name);
        }

        private void removeIfSame(Map<String, Object> map, String key, Object expected) {
            if (map.get(key) == expected) map.remove(key);
        }

        private boolean containsIgnoreCase(Collection<String> values, String expected) {
            for (String value : values) {
                if (value.equalsIgnoreCase(expected)) return true;
            }
            return false;
        }
 private void loadState() {
            if (!stateFile.isFile()) return;
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(stateFile)))) {
                if (in.readInt() != STATE_MAGIC || in.readInt() != FORMAT_VERSION) {
                    throw new IOException("unsupported format");
                }
                readStringMap(in, challenges);
                int battleCount = checkedCount(in.readInt());
                for (int index = 0; index < battleCount; index++) {
                    battles.add(pair(in.readUTF(), in.readUTF()));
                }
                readStringMap(in, endingRequests);
                int noticePlayers = checkedCount(in.readInt());
                for (int index = 0; index < noticePlayers; index++) {
                    UUID player = UUID.fromString(in.readUTF());
                    int count = checkedCount(in.readInt());
                    int skipped = Math.max(0, count - 20);
                    List<Notice> list = new ArrayList<Notice>(Math.min(20, count));
                    for (int noticeIndex = 0; noticeIndex < count; noticeIndex++) {
                        Notice notice = new Notice(in.readUTF(), in.readUTF(), in.readUTF());
                        if (noticeIndex >= skipped) list.add(notice);
                    }
                    notices.put(player, list);
                }
                try {
                    int proposals = checkedCount(in.readInt());
                    for (int index = 0; index < proposals; index++) {
                        GoalProposal proposal = new GoalProposal();
                        proposal.pair = pair(in.readUTF(), in.readUTF());
                        proposal.proposer = in.readUTF();
                        proposal.type = GoalType.valueOf(in.readUTF());
                        proposal.objective = in.readUTF();
                        proposal.metric = in.readUTF();
                        proposal.target = in.readDouble();
                        proposal.seconds = in.readLong();
                        goalProposals.put(proposal.pair, proposal);
                    }
                } catch (EOFException ignored) {
                    // A state file may end before the proposal section.
                }
            } catch (Throwable threw) {
                plugin.getLogger().warning("Could not load clan battles: " + threw.getMessage());
                challenges.clear();
                battles.clear();
                endingRequests.clear();
                notices.clear();
                goalProposals.clear();
            }
        }

        private void loadGoals() {
            if (!goalsFile.isFile()) return;
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(goalsFile)))) {
                if (in.readInt() != GOALS_MAGIC || in.readInt() != FORMAT_VERSION) {
                    throw new IOException("unsupported format");
                }
                int count = checkedCount(in.readInt());
                for (int index = 0; index < count; index++) {
                    ActiveGoal goal = new ActiveGoal();
                    goal.id = in.readLong();
                    goal.first = in.readUTF();
                    goal.second = in.readUTF();
                    goal.pair = pair(goal.first, goal.second);
                    goal.type = GoalType.valueOf(in.readUTF());
                    goal.objective = in.readUTF();
                    goal.metric = in.readUTF();
                    goal.target = in.readDouble();
                    goal.seconds = in.readLong();
                    goal.startedAt = in.readLong();
                    goal.endsAt = in.readLong();
                    goal.baselineFirst = in.readDouble();
                    goal.baselineSecond = in.readDouble();
                    goals.put(goal.id, goal);
                }
            } catch (Throwable threw) {
                plugin.getLogger().warning("Could not load clan battle goals: " + threw.getMessage());
                goals.clear();
            }
        }

        private int checkedCount(int value) throws IOException {
            if (value < 0 || value > 100_000) throw new IOException("invalid entry count");
            return value;
        }

        private void readStringMap(DataInputStream in, Map<String, String> target)
                throws IOException {
            int count = checkedCount(in.readInt());
            for (int index = 0; index < count; index++) {
                String firstName = in.readUTF();
                String secondName = in.readUTF();
                String value = in.readUTF();
                target.put(pair(firstName, secondName), value);
            }
        }

        private void flush(boolean force) {
            if (stateDirty || force) saveState();
            if (goalsDirty || force) saveGoals();
        }

        private void saveState() {
            File temporary = new File(stateFile.getParentFile(), stateFile.getName() + ".tmp");
            try {
                try (DataOutputStream out = new DataOutputStream(
                        new BufferedOutputStream(new FileOutputStream(temporary)))) {
                    out.writeInt(STATE_MAGIC);
                    out.writeInt(FORMAT_VERSION);
                    writeStringMap(out, challenges);
                    out.writeInt(battles.size());
                    for (String pair : battles) {
                        String[] names = splitPair(pair);
                        out.writeUTF(names[0]);
                        out.writeUTF(names[1]);
                    }
                    writeStringMap(out, endingRequests);
                    out.writeInt(notices.size());
                    for (Map.Entry<UUID, List<Notice>> entry : notices.entrySet()) {
                        out.writeUTF(entry.getKey().toString());
                        List<Notice> list = entry.getValue();
                        out.writeInt(list.size());
                        for (Notice notice : list) {
                            out.writeUTF(notice.en);
                            out.writeUTF(notice.pl);
                            out.writeUTF(notice.de);
                        }
                    }
                    out.writeInt(goalProposals.size());
                    for (GoalProposal proposal : goalProposals.values()) {
                        String[] names = splitPair(proposal.pair);
                        out.writeUTF(names[0]);
                        out.writeUTF(names[1]);
                        out.writeUTF(proposal.proposer);
                        out.writeUTF(proposal.type.name());
                        out.writeUTF(proposal.objective == null ? "" : proposal.objective);
                        out.writeUTF(proposal.metric == null ? "" : proposal.metric);
                        out.writeDouble(proposal.target);
                        out.writeLong(proposal.seconds);
                    }
                }
                replace(temporary, stateFile);
                stateDirty = false;
            } catch (Throwable threw) {
                plugin.getLogger().warning("Could not save clan battles: " + threw.getMessage());
                temporary.delete();
            }
        }

        private void saveGoals() {
            File temporary = new File(goalsFile.getParentFile(), goalsFile.getName() + ".tmp");
            try {
                try (DataOutputStream out = new DataOutputStream(
                        new BufferedOutputStream(new FileOutputStream(temporary)))) {
                    out.writeInt(GOALS_MAGIC);
                    out.writeInt(FORMAT_VERSION);
                    out.writeInt(goals.size());
                    for (ActiveGoal goal : goals.values()) {
                        out.writeLong(goal.id);
                        out.writeUTF(goal.first);
                        out.writeUTF(goal.second);
                        out.writeUTF(goal.type.name());
                        out.writeUTF(goal.objective == null ? "" : goal.objective);
                        out.writeUTF(goal.metric == null ? "" : goal.metric);
                        out.writeDouble(goal.target);
                        out.writeLong(goal.seconds);
                        out.writeLong(goal.startedAt);
                        out.writeLong(goal.endsAt);
                        out.writeDouble(goal.baselineFirst);
                        out.writeDouble(goal.baselineSecond);
                    }
                }
                replace(temporary, goalsFile);
                goalsDirty = false;
            } catch (Throwable threw) {
                plugin.getLogger().warning("Could not save clan battle goals: " + threw.getMessage());
                temporary.delete();
            }
        }

        private void writeStringMap(DataOutputStream out, Map<String, String> source)
                throws IOException {
            out.writeInt(source.size());
            for (Map.Entry<String, String> entry : source.entrySet()) {
                String[] names = splitPair(entry.getKey());
                out.writeUTF(names[0]);
                out.writeUTF(names[1]);
                out.writeUTF(entry.getValue());
            }
        }

        private void replace(File temporary, File target) throws IOException {
            try {
                Files.move(temporary.toPath(), target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ignored) {
                Files.move(temporary.toPath(), target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }

        private String clanKey(ClanManager.Clan clan) {
            return clans.norm(clan.getName());
        }

        private String pair(String first, String second) {
            return first.compareTo(second) <= 0
                    ? first + '\u0000' + second : second + '\u0000' + first;
        }

        private String[] splitPair(String raw) {
            int separator = raw.indexOf('\u0000');
            if (separator < 0) return new String[]{raw, raw};
            return new String[]{raw.substring(0, separator), raw.substring(separator + 1)};
        }

        private String lower(String value) {
            return value == null ? "" : value.toLowerCase(Locale.ROOT);
        }

        private String text(String english, String polish, String german) {
            String code = languageCode();
            if (code.equals("pl")) return polish;
            if (code.equals("de")) return german;
            return english;
        }

        private String languageCode() {
            try {
                return lower(plugin.getLanguage().getCode());
            } catch (Throwable ignored) {
                String raw = plugin.getConfig().getString("language");
                return lower(raw == null ? "en" : raw);
            }
        }

        private void info(Player player, String en, String pl, String de) {
            raw(player, "§b[SERVER]: §6⚔ §f" + text(en, pl, de));
        }

        private void warn(Player player, String en, String pl, String de) {
            raw(player, "§b[SERVER]: §6⚔ §c" + text(en, pl, de));
        }

        private void raw(Player player, String message) {
            try {
                OpvpMessages.send(player, message);
            } catch (Throwable ignored) {
                player.sendMessage(OutgoingTranslations.translate(message));
            }
        }
    }

    private ClanBattleFeature() {
    }

    public static synchronized void install(JavaPlugin raw) {
        if (!(raw instanceof OpvpPlugin) || INSTANCES.containsKey(raw)) return;
        Manager manager = new Manager((OpvpPlugin) raw);
        if (manager.install()) INSTANCES.put(raw, manager);
    }

    public static synchronized void shutdown(JavaPlugin raw) {
        Manager manager = INSTANCES.remove(raw);
        if (manager != null) manager.shutdown();
    }
}
