/*
 * Reports PvP statistics read from a KillRegistry, either for the caller or, for every metric
 * except kd, for a named player. onCommand validates arguments, resolves the target (online
 * players first, then names the registry knows) and dispatches to one send method per metric; kd
 * always uses the caller. All message text passes through local, which picks the English, Polish
 * or German variant from the language StatsSupport reads from the registry, so the three variants
 * must be kept in step.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /pvpstats — statystyki PvP.
 *
 * Podkomendy:
 *   kills        — łączne zabójstwa + lista ofiar                    [gracz: TAK]
 *   deaths       — zgony łączne, PvP i naturalne + lista zabójców    [gracz: TAK]
 *   damage_dealt — całkowite zadane obrażenia (z Statistic)          [gracz: TAK]
 *   damage_taken — całkowite otrzymane obrażenia (z Statistic)       [gracz: TAK]
 *   kd           — K/D gracza vs średnia serwera                     [gracz: NIE]
 *   help         — co robi każda komenda
 */
public final class PvpStatsCommand implements CommandExecutor, TabCompleter {

    /**
     * Order here is the order of first-argument tab suggestions; help is listed for completion but
     * is handled before dispatch.
     */
    private static final List<String> METRICS = Arrays.asList(
            "kills", "deaths", "damage_dealt", "damage_taken", "kd", "help");

    private final KillRegistry registry;

    public PvpStatsCommand(KillRegistry registry) {
        this.registry = registry;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            OpvpMessages.send(sender, local(
                    "§b[SERVER]: §fThis command can only be used by a player.",
                    "§b[SERVER]: §fTej komendy może użyć tylko gracz.",
                    "§b[SERVER]: §fDieser Befehl kann nur von einem Spieler verwendet werden."));
            return true;
        }
        Player player = (Player) sender;

        // Checked before the argument-count test so that help alone shows the help page; help with
        // a second argument falls through and ends up returning false below.
        if (args.length == 1 && "help".equalsIgnoreCase(args[0])) {
            sendHelp(player);
            return true;
        }

        // Zero arguments or more than two print the localized usage line.
        if (args.length < 1 || args.length > 2) {
            msg(player,
                    "Usage: /pvpstats <kills|deaths|damage_dealt|damage_taken|kd|help> [player]",
                    "Użycie: /pvpstats <kills|deaths|damage_dealt|damage_taken|kd|help> [gracz]",
                    "Verwendung: /pvpstats <kills|deaths|damage_dealt|damage_taken|kd|help> [Spieler]");
            return true;
        }

        String metric = args[0].toLowerCase(Locale.ROOT);
        // Returning false lets Bukkit show the command's configured usage; this covers unknown
        // metrics and help followed by a player name.
        if (!METRICS.contains(metric) || "help".equals(metric)) return false;

        // Defaults to the caller, so single-argument requests report on oneself.
        UUID target = player.getUniqueId();
        String targetName = player.getName();
        if (args.length == 2) {
            // kd only compares the caller with the server, so a name is refused rather than
            // ignored.
            if ("kd".equals(metric)) {
                msg(player,
                        "/pvpstats kd does not accept a player name.",
                        "/pvpstats kd nie przyjmuje nazwy gracza.",
                        "/pvpstats kd akzeptiert keinen Spielernamen.");
                return true;
            }
            // An exact online match wins; otherwise the registry resolves the name, which lets
            // offline players it knows be looked up.
            Player t = Bukkit.getPlayerExact(args[1]);
            if (t != null) {
                target = t.getUniqueId();
                targetName = t.getName();
            } else {
                target = registry.resolvePlayer(args[1]);
                if (target == null) {
                    msg(player,
                            "Player not found.",
                            "Nie znaleziono gracza.",
                            "Spieler nicht gefunden.");
                    return true;
                }
                String known = registry.getKnownName(target);
                // Prefers the registry's stored name and falls back to the text as typed.
                targetName = known != null ? known : args[1];
            }
        }

        if ("kills".equals(metric)) {
            sendKills(player, target, targetName);
        } else if ("deaths".equals(metric)) {
            sendDeaths(player, target, targetName);
        } else if ("damage_dealt".equals(metric)) {
            sendDamage(player, target, Statistic.DAMAGE_DEALT, true);
        } else if ("damage_taken".equals(metric)) {
            sendDamage(player, target, Statistic.DAMAGE_TAKEN, false);
        } else if ("kd".equals(metric)) {
            sendKd(player);
        }
        return true;
    }

    /**
     * Prints the total, then one line per victim sorted by kill count descending; a null or empty
     * victim map prints a single notice instead.
     */
    private void sendKills(Player viewer, UUID target, String targetName) {
        int total = registry.getTotalKills(target);
        OpvpMessages.send(viewer, "§b[SERVER]: §f" + local(
                "Kill registry: ",
                "Rejestr zabójstw: ",
                "Tötungsregister: ") + targetName);
        OpvpMessages.send(viewer, "§b" + local(
                "Total PvP kills: ",
                "Łączne zabójstwa PvP: ",
                "PvP-Tötungen gesamt: ") + "§f" + total);

        Map<UUID, Integer> victims = registry.getVictimKills(target);
        if (victims == null || victims.isEmpty()) {
            OpvpMessages.send(viewer, "§7" + local(
                    "No PvP victims recorded.",
                    "Brak zapisanych ofiar PvP.",
                    "Keine PvP-Opfer erfasst."));
            return;
        }

        OpvpMessages.send(viewer, "§b" + local("Killed players:", "Zabici gracze:", "Getötete Spieler:"));
        List<Map.Entry<UUID, Integer>> entries = new ArrayList<>(victims.entrySet());
        // Collections.sort is stable, so victims with equal counts keep the map's iteration order.
        Collections.sort(entries, new Comparator<Map.Entry<UUID, Integer>>() {
            @Override public int compare(Map.Entry<UUID, Integer> a, Map.Entry<UUID, Integer> b) {
                return Integer.compare(b.getValue(), a.getValue());
            }
        });
        for (Map.Entry<UUID, Integer> e : entries) {
            String name = registry.getKnownName(e.getKey());
            // Victims without a known name are shown by their UUID string.
            if (name == null) name = e.getKey().toString();
            OpvpMessages.send(viewer, "§7- §f" + name + "§7: §b" + e.getValue());
        }
    }

    /**
     * Splits deaths into PvP and natural: PvP deaths come from the registry, total deaths from the
     * DEATHS statistic via StatsSupport, and natural is the difference, e.g. total 12 with 5 PvP
     * gives 7.
     */
    private void sendDeaths(Player viewer, UUID target, String targetName) {
        // Clamped at zero so a negative registry value cannot inflate the natural count.
        int pvpDeaths = Math.max(0, registry.getPvPDeaths(target));
        int total = StatsSupport.statistic(registry, target, Statistic.DEATHS, pvpDeaths);
        // Clamped too: if the statistic reports fewer deaths than the registry, e.g. 3 total and 5
        // PvP, natural shows 0 rather than -2.
        int natural = Math.max(0, total - pvpDeaths);

        OpvpMessages.send(viewer, "§b[SERVER]: §f" + local(
                "Death registry: ",
                "Rejestr śmierci: ",
                "Todesregister: ") + targetName);
        OpvpMessages.send(viewer, "§b" + local("Total deaths: ", "Łączne śmierci: ", "Tode gesamt: ") + "§f" + total);
        OpvpMessages.send(viewer, "§b" + local("PvP deaths: ", "Śmierci PvP: ", "PvP-Tode: ") + "§f" + pvpDeaths);
        OpvpMessages.send(viewer, "§b" + local("Natural deaths: ", "Śmierci naturalne: ", "Natürliche Tode: ") + "§f" + natural);

        // Killers are gathered by StatsSupport and listed most frequent first, with unknown names
        // falling back to UUID strings, as in the kills list.
        Map<UUID, Integer> killers = StatsSupport.killerDeaths(registry, target);
        if (killers.isEmpty()) {
            OpvpMessages.send(viewer, "§7" + local(
                    "No PvP killers recorded.",
                    "Brak zapisanych zabójców PvP.",
                    "Keine PvP-Täter erfasst."));
            return;
        }

        OpvpMessages.send(viewer, "§b" + local("Killed by:", "Zabici przez:", "Getötet von:"));
        List<Map.Entry<UUID, Integer>> entries = new ArrayList<>(killers.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<UUID, Integer>>() {
            @Override public int compare(Map.Entry<UUID, Integer> a, Map.Entry<UUID, Integer> b) {
                return Integer.compare(b.getValue(), a.getValue());
            }
        });
        for (Map.Entry<UUID, Integer> e : entries) {
            String name = registry.getKnownName(e.getKey());
            if (name == null) name = e.getKey().toString();
            OpvpMessages.send(viewer, "§7- §f" + name + "§7: §b" + e.getValue());
        }
    }

    private void sendDamage(Player viewer, UUID target, Statistic stat, boolean dealt) {
        // Statistic uses 0.1 HP units; converted to HP for display.
        double hp = StatsSupport.statistic(registry, target, stat, 0) / 10.0;
        // The dealt flag only chooses the label; which value is shown depends solely on stat.
        String label = dealt
                ? local("Total damage dealt: ", "Łączne zadane obrażenia: ", "Gesamter verursachter Schaden: ")
                : local("Total damage taken: ", "Łączne otrzymane obrażenia: ", "Gesamter erlittener Schaden: ");
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale.
        OpvpMessages.send(viewer, "§b[SERVER]: §f" + label + String.format(Locale.ROOT, "%.1f", hp));
    }

    /**
     * Static help text; the bracketed YES/NO markers must match which metrics accept a player name
     * in onCommand.
     */
    private void sendHelp(Player player) {
        OpvpMessages.send(player, "§b[SERVER]: §b§l"
                + local("PVP Stats — Help", "PVP Stats — pomoc", "PVP Stats — Hilfe"));
        OpvpMessages.send(player, "§b/pvpstats kills §f- "
                + local("shows kills and who you killed. §7[player: YES]",
                "pokazuje zabójstwa i kogo zabiłeś. §7[gracz: TAK]",
                "zeigt Tötungen und wen du getötet hast. §7[Spieler: JA]"));
        OpvpMessages.send(player, "§b/pvpstats deaths §f- "
                + local("shows PvP deaths, natural deaths and who killed you. §7[player: YES]",
                "pokazuje śmierci PvP, naturalne i kto cię zabił. §7[gracz: TAK]",
                "zeigt PvP-Tode, natürliche Tode und wer dich getötet hat. §7[Spieler: JA]"));
        OpvpMessages.send(player, "§b/pvpstats damage_dealt §f- "
                + local("shows total damage dealt. §7[player: YES]",
                "pokazuje łączne zadane obrażenia. §7[gracz: TAK]",
                "zeigt den gesamten verursachten Schaden. §7[Spieler: JA]"));
        OpvpMessages.send(player, "§b/pvpstats damage_taken §f- "
                + local("shows total damage taken. §7[player: YES]",
                "pokazuje łączne otrzymane obrażenia. §7[gracz: TAK]",
                "zeigt den gesamten erlittenen Schaden. §7[Spieler: JA]"));
        OpvpMessages.send(player, "§b/pvpstats kd §f- "
                + local("shows your K/D and the server average K/D. §7[player: NO]",
                "pokazuje twoje K/D oraz średnie K/D serwera. §7[gracz: NIE]",
                "zeigt dein K/D und den Serverdurchschnitt. §7[Spieler: NEIN]"));
        OpvpMessages.send(player, "§b[SERVER]: §7" + local(
                "[player: YES] means you can view another player's statistics.",
                "[gracz: TAK] oznacza, że możesz wyświetlić statystyki innego gracza.",
                "[Spieler: JA] bedeutet, dass du die Statistiken eines anderen Spielers ansehen kannst."));
    }

    /**
     * Always about the caller. With zero PvP deaths the K/D is simply the kill count, so 4 kills
     * and 0 deaths shows 4.00, while 7 kills and 2 deaths shows 3.50.
     */
    private void sendKd(Player player) {
        UUID uuid = player.getUniqueId();
        int kills = registry.getTotalKills(uuid);
        int deaths = registry.getPvPDeaths(uuid);
        double kd = deaths == 0 ? kills : kills / (double) deaths;

        // Sums are kept as long so adding many int counts cannot overflow int range.
        long totalKills = 0;
        long totalDeaths = 0;
        Set<UUID> all = StatsSupport.knownPlayers(registry);
        for (UUID id : all) {
            totalKills += registry.getTotalKills(id);
            totalDeaths += registry.getPvPDeaths(id);
        }
        // The server figure is total kills over total deaths, not a mean of per-player ratios:
        // players at 10/1 and 0/9 give 10/10 = 1.00, where averaging ratios would give 5.00. Zero
        // total deaths falls back to total kills, like the personal K/D.
        double avg = totalDeaths == 0 ? totalKills : totalKills / (double) totalDeaths;

        OpvpMessages.send(player, "§b[SERVER]: §f" + local(
                "Your K/D: ", "Twoje K/D: ", "Dein K/D: ") + String.format(Locale.ROOT, "%.2f", kd));
        OpvpMessages.send(player, "§b[SERVER]: §f" + local(
                "Server average K/D: ", "Średnie K/D serwera: ", "Serverdurchschnitt K/D: ")
                + String.format(Locale.ROOT, "%.2f", avg));
    }

    /**
     * Adds the shared [SERVER] prefix to a localized line.
     */
    private void msg(Player player, String en, String pl, String de) {
        OpvpMessages.send(player, "§b[SERVER]: §f" + local(en, pl, de));
    }

    /**
     * Reads the language on every call; pl and de pick their variants, and any other code,
     * including null, falls back to English.
     */
    private String local(String en, String pl, String de) {
        String code = StatsSupport.language(registry);
        return "pl".equals(code) ? pl : "de".equals(code) ? de : en;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First argument: metrics starting with the lowercased prefix, in METRICS order.
        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            for (String metric : METRICS) {
                if (metric.startsWith(prefix)) out.add(metric);
            }
            return out;
        }
        // Second argument: online player names matched case-insensitively, skipped for kd and
        // help; offline names the registry could resolve are not suggested.
        if (args.length == 2 && !"kd".equalsIgnoreCase(args[0]) && !"help".equalsIgnoreCase(args[0])) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    out.add(p.getName());
                }
            }
            return out;
        }
        // Three or more arguments get no suggestions.
        return Collections.emptyList();
    }
}
