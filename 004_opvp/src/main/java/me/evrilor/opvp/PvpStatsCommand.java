/*
 * Implements /pvpstats for players: help text, kills, deaths, total damage dealt and taken, and a
 * K/D summary. Every stat except kd accepts an optional target player. onCommand checks the
 * argument count and the action, resolves the target UUID and display name, and hands the output
 * to the kill registry. Only kd is computed here, from the registry's kill and PvP death counts
 * over all offline players. The language is read from the opvp plugin config on every call, and
 * tab completion offers actions for the first word and online names for the second.
 */
package me.evrilor.opvp;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PvpStatsCommand implements CommandExecutor, TabCompleter {

    private final KillRegistry registry;

    public PvpStatsCommand(KillRegistry registry) { this.registry = registry; }

    /**
     * Prefixes the aqua colour code and picks the en or pl text by the configured language.
     */
    private void msg(Player p, String en, String pl) { p.sendMessage("§b" + (isPl() ? pl : en)); }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("§b[SERVER]: This command can only be used by a player.");
            return true;
        }

        // /pvpstats help
        if (args.length == 1 && args[0].equalsIgnoreCase("help")) {
            sendHelp(p);
            return true;
        }

        // No arguments, or more than two, prints the usage line.
        if (args.length < 1 || args.length > 2) {
            msg(p, "[SERVER]: Usage: /pvpstats <kills|deaths|damage_dealt|damage_taken|kd|help> [player]",
                     "[SERVER]: Użycie: /pvpstats <kills|deaths|damage_dealt|damage_taken|kd|help> [gracz]");
            return true;
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        // An unknown action, including help followed by a name, returns false, and Bukkit then
        // shows the usage from the plugin description.
        if (!List.of("kills","deaths","damage_dealt","damage_taken","kd").contains(action)) return false;

        // Defaults to the sender and is replaced only when a second argument names someone.
        UUID target = p.getUniqueId();
        String targetName = p.getName();

        // opcjonalny cel
        if (args.length == 2) {
            if (action.equals("kd")) {
                msg(p, "[SERVER]: /pvpstats kd does not accept a player name.",
                         "[SERVER]: /pvpstats kd nie przyjmuje nazwy gracza.");
                return true;
            }
            String name = args[1];
            // An online exact-name match wins; otherwise the registry's own name lookup is tried,
            // which lets offline players be targeted.
            Player online = Bukkit.getPlayerExact(name);
            if (online != null) {
                target = online.getUniqueId();
                targetName = online.getName();
            } else {
                UUID u = registry.resolvePlayer(name);
                if (u == null) {
                    msg(p, "[SERVER]: Player not found.", "[SERVER]: Nie znaleziono gracza.");
                    return true;
                }
                target = u;
                // The shown name prefers the registry's stored name and falls back to what the
                // sender typed.
                String known = registry.getKnownName(u);
                targetName = (known != null ? known : name);
            }
        }

        // Each action was checked against the list above, so every value that reaches the switch
        // has a case.
        switch (action) {
            case "kills"        -> registry.sendKills(p, target, targetName);
            case "deaths"       -> registry.sendDeaths(p, target, targetName);
            case "damage_dealt" -> registry.sendSimpleStatistic(p, target, "Total damage dealt:", Statistic.DAMAGE_DEALT,
                                        "Total damage dealt:", "Łączne zadane obrażenia:");
            case "damage_taken" -> registry.sendSimpleStatistic(p, target, "Total damage taken:", Statistic.DAMAGE_TAKEN,
                                        "Total damage taken:", "Łączne otrzymane obrażenia:");
            case "kd"           -> sendKd(p); // nie przyjmuje gracza
        }
        return true;
    }

    private void sendHelp(Player p) {
        boolean pl = isPl();
        if (pl) {
            p.sendMessage("§b[SERVER]: §b§lPVP Stats — pomoc");
            p.sendMessage("§b/pvpstats kills §f— pokazuje zabójstwa i kogo zabiłeś. §7[gracz: TAK]");
            p.sendMessage("§b/pvpstats deaths §f— pokazuje śmierci PvP, naturalne i kto cię zabił. §7[gracz: TAK]");
            p.sendMessage("§b/pvpstats damage_dealt §f— pokazuje łączne zadane obrażenia. §7[gracz: TAK]");
            p.sendMessage("§b/pvpstats damage_taken §f— pokazuje łączne otrzymane obrażenia. §7[gracz: TAK]");
            p.sendMessage("§b/pvpstats kd §f— pokazuje twoje K/D oraz średnie K/D serwera. §7[gracz: NIE]");
            p.sendMessage("§b[SERVER]: §7[gracz: TAK] oznacza, że możesz wyświetlić statystyki innego gracza.");
        } else {
            p.sendMessage("§b[SERVER]: §b§lPVP Stats — Help");
            p.sendMessage("§b/pvpstats kills §f— shows kills and who you killed. §7[player: YES]");
            p.sendMessage("§b/pvpstats deaths §f— shows PvP deaths, natural deaths and who killed you. §7[player: YES]");
            p.sendMessage("§b/pvpstats damage_dealt §f— shows total damage dealt. §7[player: YES]");
            p.sendMessage("§b/pvpstats damage_taken §f— shows total damage taken. §7[player: YES]");
            p.sendMessage("§b/pvpstats kd §f— shows your K/D and the server average K/D. §7[player: NO]");
            p.sendMessage("§b[SERVER]: §7[player: YES] means you can view another player's statistics.");
        }
    }
    
    private void sendKd(Player p) {
        UUID me = p.getUniqueId();
        int k = registry.getTotalKills(me);
        int d = registry.getPvPDeaths(me);
        String mine = formatKd(k, d);
        p.sendMessage("§b[SERVER]: " + (isPl() ? "Twoje K/D: " : "Your K/D: ") + "§f" + mine);

        // The average is the mean of per-player ratios, not total kills over total deaths, and
        // counts only players with at least one PvP death, which keeps every division defined;
        // players at 4/2 and 1/1 give (2.0 + 1.0) / 2 = 1.50.
        double sum = 0.0; int n = 0;
        for (OfflinePlayer off : Bukkit.getOfflinePlayers()) {
            if (off == null || off.getUniqueId() == null) continue;
            int dd = registry.getPvPDeaths(off.getUniqueId());
            if (dd > 0) {
                int kk = registry.getTotalKills(off.getUniqueId());
                sum += (double) kk / (double) dd;
                n++;
            }
        }
        // When no player qualifies, the average prints as 0.00.
        double avg = (n == 0) ? 0.0 : (sum / n);
        p.sendMessage("§b[SERVER]: " + (isPl() ? "Średnie K/D serwera: " : "Server average K/D: ") + "§f" +
                String.format(Locale.ROOT, "%.2f", avg));
    }

    private static String formatKd(int kills, int deaths) {
        // With zero deaths the result is ∞ if there are kills and 0.00 if there are none;
        // otherwise it has two decimals with a dot, so 5 kills over 2 deaths prints 2.50.
        if (deaths == 0) return kills > 0 ? "∞" : "0.00";
        double kd = (double) kills / (double) deaths;
        return String.format(Locale.ROOT, "%.2f", kd);
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command c, String a, String[] args) {
        List<String> actions = List.of("kills","deaths","damage_dealt","damage_taken","kd","help");
        // For the first word, returns the actions that start with the lower-cased prefix.
        if (args.length == 1) {
            final String pref = args[0].toLowerCase(Locale.ROOT);
            return actions.stream().filter(x -> x.startsWith(pref)).collect(Collectors.toList());
        }
        // For the second word, returns online names matched ignoring case, but only after a stat
        // that accepts a player.
        if (args.length == 2 && !args[0].equalsIgnoreCase("kd") &&
            List.of("kills","deaths","damage_dealt","damage_taken").contains(args[0].toLowerCase(Locale.ROOT))) {
            String pref = args[1].toLowerCase(Locale.ROOT);
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(pref))
                    .collect(Collectors.toList());
        }
        return List.of();
    }

    private boolean isPl() {
        // Looks up the plugin by the name opvp and casts it; the language key defaults to en when
        // it is absent.
        var pl = (JavaPlugin) Bukkit.getPluginManager().getPlugin("opvp");
        String code = pl.getConfig().getString("language", "en");
        return code.equalsIgnoreCase("pl");
    }
}
