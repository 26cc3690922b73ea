/*
 * Runs the /pvpstats subcommands on top of KillRegistry, which holds the counts and sends most of
 * the replies. onCommand checks the sender, the argument count and the subcommand in that order.
 * It then resolves an optional target, looking first at exact online names and then at the
 * registry, and dispatches. kd always uses the caller and also averages the K/D of every offline
 * player record Bukkit returns. The language is read again from the "opvp" plugin config on each
 * message through pl(). Tab completion suggests subcommands and then, for the four that accept a
 * player, online names.
 */
package me.evrilor.opvp;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import me.evrilor.opvp.classic.ClassicCompat;
import me.evrilor.opvp.classic.ConcatCompat;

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

    public final KillRegistry registry;

    public PvpStatsCommand(KillRegistry registry) {
        this.registry = registry;
    }

    /**
     * Chooses the text by the configured language and passes it to ConcatCompat.c212. The English
     * text comes first here.
     */
    public void msg(Player player, String english, String polish) {
        player.sendMessage(ConcatCompat.c212(pl() ? polish : english));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console senders are rejected before any argument is parsed.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§b[SERVER]: This command can only be used by a player.");
            return true;
        }

        Player player = (Player) sender;

        // /pvpstats help
        if (args.length == 1 && args[0].equalsIgnoreCase("help")) {
            sendHelp(player);
            return true;
        }

        // Wymagamy subcommand
        if (args.length < 1 || args.length > 2) {
            // Reached for zero arguments or more than two.
            msg(player,
                    "[SERVER]: Usage: /pvpstats <kills|deaths|damage_dealt|damage_taken|kd|help> [player]",
                    "[SERVER]: Użycie: /pvpstats <kills|deaths|damage_dealt|damage_taken|kd|help> [gracz]");
            return true;
        }

        // Locale.ROOT keeps lower-casing independent of the server's default locale, so the match
        // against the fixed lowercase names is stable.
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (!ClassicCompat.listOf5("kills", "deaths", "damage_dealt", "damage_taken", "kd").contains(sub)) {
            // Returning false makes Bukkit print the command's usage. This also catches "help"
            // followed by a name, because "help" is not in this list.
            return false;
        }

        // Without a second argument the caller is the target.
        UUID targetId = player.getUniqueId();
        String targetName = player.getName();

        if (args.length == 2) {
            // kd refuses a name before any lookup, because sendKd only ever reports on the caller.
            if (sub.equals("kd")) {
                msg(player,
                        "[SERVER]: /pvpstats kd does not accept a player name.",
                        "[SERVER]: /pvpstats kd nie przyjmuje nazwy gracza.");
                return true;
            }

            String input = args[1];
            // An exact online name wins. Only if that fails is the registry asked to resolve the
            // input.
            Player online = Bukkit.getPlayerExact(input);
            if (online != null) {
                targetId = online.getUniqueId();
                targetName = online.getName();
            } else {
                UUID resolved = registry.resolvePlayer(input);
                if (resolved == null) {
                    msg(player, "[SERVER]: Player not found.", "[SERVER]: Nie znaleziono gracza.");
                    return true;
                }
                targetId = resolved;
                String known = registry.getKnownName(resolved);
                // When the registry has no stored name, the text the player typed is shown
                // instead.
                targetName = known != null ? known : input;
            }
        }

        // No default branch is needed, because sub has already been checked against the same five
        // names.
        switch (sub) {
            case "kills" -> registry.sendKills(player, targetId, targetName);
            case "deaths" -> registry.sendDeaths(player, targetId, targetName);
            case "damage_dealt" -> registry.sendSimpleStatistic(player, targetId,
                    "Total damage dealt:", Statistic.DAMAGE_DEALT,
                    "Total damage dealt:", "Łączne zadane obrażenia:");
            case "damage_taken" -> registry.sendSimpleStatistic(player, targetId,
                    "Total damage taken:", Statistic.DAMAGE_TAKEN,
                    "Total damage taken:", "Łączne otrzymane obrażenia:");
            case "kd" -> sendKd(player);
        }
        return true;
    }

    public void sendHelp(Player player) {
        // The [player: YES/NO] tags in the help text match which subcommands accept a second
        // argument above.
        if (pl()) {
            player.sendMessage("§b[SERVER]: §b§lPVP Stats — pomoc");
            player.sendMessage("§b/pvpstats kills §f— pokazuje zabójstwa i kogo zabiłeś. §7[gracz: TAK]");
            player.sendMessage("§b/pvpstats deaths §f— pokazuje śmierci PvP, naturalne i kto cię zabił. §7[gracz: TAK]");
            player.sendMessage("§b/pvpstats damage_dealt §f— pokazuje łączne zadane obrażenia. §7[gracz: TAK]");
            player.sendMessage("§b/pvpstats damage_taken §f— pokazuje łączne otrzymane obrażenia. §7[gracz: TAK]");
            player.sendMessage("§b/pvpstats kd §f— pokazuje twoje K/D oraz średnie K/D serwera. §7[gracz: NIE]");
            player.sendMessage("§b[SERVER]: §7[gracz: TAK] oznacza, że możesz wyświetlić statystyki innego gracza.");
        } else {
            player.sendMessage("§b[SERVER]: §b§lPVP Stats — Help");
            player.sendMessage("§b/pvpstats kills §f— shows kills and who you killed. §7[player: YES]");
            player.sendMessage("§b/pvpstats deaths §f— shows PvP deaths, natural deaths and who killed you. §7[player: YES]");
            player.sendMessage("§b/pvpstats damage_dealt §f— shows total damage dealt. §7[player: YES]");
            player.sendMessage("§b/pvpstats damage_taken §f— shows total damage taken. §7[player: YES]");
            player.sendMessage("§b/pvpstats kd §f— shows your K/D and the server average K/D. §7[player: NO]");
            player.sendMessage("§b[SERVER]: §7[player: YES] means you can view another player's statistics.");
        }
    }

    public void sendKd(Player player) {
        UUID self = player.getUniqueId();
        // The caller's ratio uses total kills over PvP deaths only, so natural deaths do not lower
        // it.
        int kills = registry.getTotalKills(self);
        int deaths = registry.getPvPDeaths(self);

        String label = pl() ? "Twoje K/D: " : "Your K/D: ";
        player.sendMessage(ConcatCompat.c213(label, formatKd(kills, deaths)));

        double sum = 0.0;
        int counted = 0;
        // Every offline player record is checked, so the cost of this loop grows with the number
        // of players who have ever joined.
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            if (offline == null || offline.getUniqueId() == null) continue;
            int deaths2 = registry.getPvPDeaths(offline.getUniqueId());
            if (deaths2 <= 0) continue; // average K/D only from players with at least 1 PvP death
            // This is the mean of each player's own ratio, not pooled kills over pooled deaths. A
            // at 4/2=2.0 and B at 1/1=1.0 average 1.50, where pooled would give 5/3≈1.67.
            sum += (double) registry.getTotalKills(offline.getUniqueId()) / deaths2;
            counted++;
        }

        // When no player has a PvP death, 0.00 is shown instead of dividing by zero.
        double average = counted == 0 ? 0.0 : sum / counted;
        String avgLabel = pl() ? "Średnie K/D serwera: " : "Server average K/D: ";
        player.sendMessage(ConcatCompat.c214(avgLabel, String.format(Locale.ROOT, "%.2f", average)));
    }

    public static String formatKd(int kills, int deaths) {
        // With zero deaths the result is ∞ if there are any kills and 0.00 otherwise. For example
        // 3/0 gives ∞, 0/0 gives 0.00, and 7/2 gives 3.50.
        if (deaths == 0) return kills > 0 ? "∞" : "0.00";
        return String.format(Locale.ROOT, "%.2f", kills / (double) deaths);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The order matters: subList(0, 4) below relies on the first four entries being the
        // subcommands that accept a player name.
        List<String> subcommands = ClassicCompat.listOf6("kills", "deaths", "damage_dealt", "damage_taken", "kd", "help");

        if (args.length == 1) {
            String token = args[0].toLowerCase(Locale.ROOT);
            // The typed prefix is lower-cased, and the names are all lowercase, so completion is
            // case-insensitive.
            return subcommands.stream().filter(name -> name.startsWith(token)).collect(Collectors.toList());
        }

        // Names are offered only in the second position and only after kills, deaths, damage_dealt
        // or damage_taken.
        if (args.length == 2 && !args[0].equalsIgnoreCase("kd") && subcommands.subList(0, 4).contains(args[0].toLowerCase(Locale.ROOT))) {
            String token = args[1].toLowerCase(Locale.ROOT);
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(token))
                    .collect(Collectors.toList());
        }
        return ClassicCompat.listOf0();
    }

    public boolean pl() {
        // Looks up the plugin registered as "opvp", casts it to JavaPlugin, and treats a missing
        // "language" key as "en".
        return ((JavaPlugin) Bukkit.getPluginManager().getPlugin("opvp"))
                .getConfig().getString("language", "en").equalsIgnoreCase("pl");
    }
}
