/*
 * Adds an "assists" subcommand to /pvpstats by wrapping another command executor and tab
 * completer. A first argument of "assists" is handled here and never reaches the wrapped executor.
 * Every other call is passed on, and after a "help" call one extra line describing assists is
 * added. Tab completion merges the wrapped suggestions with "assists" and offers online player
 * names after it. All messages are picked from English, Polish or German by the plugin's language
 * code.
 */
package me.evrilor.opvp.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.evrilor.opvp.KillRegistry;
import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

final class PvpStatsCommandExtension implements CommandExecutor, TabCompleter {
    private final OpvpPlugin plugin;
    private final KillRegistry registry;
    private final AssistTracker assists;
    private final CommandExecutor delegate;
    private final TabCompleter delegateCompleter;

    PvpStatsCommandExtension(OpvpPlugin plugin, AssistTracker assists, CommandExecutor delegate, TabCompleter delegateCompleter) {
        this.plugin = plugin;
        this.registry = plugin.getKillRegistry();
        this.assists = assists;
        this.delegate = delegate;
        this.delegateCompleter = delegateCompleter;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The check is case-insensitive and runs before delegation, so the wrapped executor never
        // sees an "assists" call.
        if (args != null && args.length > 0 && "assists".equalsIgnoreCase(args[0])) {
            return assists(sender, args);
        }
        // With no delegate the result is false, but the help line below is still added whatever
        // the delegate returned.
        boolean result = delegate != null && delegate.onCommand(sender, command, label, args);
        // The help line is sent after the delegate's own output, so it appears at the end of the
        // help listing.
        if (args != null && args.length > 0 && "help".equalsIgnoreCase(args[0])) {
            OpvpMessages.send(sender, "§b/pvpstats assists §f- " + text("shows PvP assists. §7[player: YES]", "pokazuje asysty PvP. §7[gracz: TAK]", "zeigt PvP-Assists. §7[Spieler: JA]"));
        }
        return result;
    }

    private boolean assists(CommandSender sender, String[] args) {
        // Console senders are refused even when they name a player in the second argument.
        if (!(sender instanceof Player player)) {
            OpvpMessages.send(sender, text("§c[SERVER]: Players only.", "§c[SERVER]: Tylko dla graczy.", "§c[SERVER]: Nur für Spieler."));
            return true;
        }
        // args[0] is "assists", so a length of 1 means the sender's own count and 2 means a named
        // player.
        if (args.length > 2) {
            OpvpMessages.send(sender, text("§b[SERVER]: §fUsage: /pvpstats assists [player]", "§b[SERVER]: §fUżycie: /pvpstats assists [gracz]", "§b[SERVER]: §fVerwendung: /pvpstats assists [Spieler]"));
            return true;
        }
        UUID target;
        String display;
        if (args.length == 1) {
            target = player.getUniqueId();
            display = player.getName();
        } else {
            target = registry.resolvePlayer(args[1]);
            if (target == null) {
                OpvpMessages.send(sender, text("§c[SERVER]: Player not found.", "§c[SERVER]: Nie znaleziono gracza.", "§c[SERVER]: Spieler nicht gefunden."));
                return true;
            }
            // If the registry has no usable stored name, the name as typed is shown instead.
            display = registry.getKnownName(target);
            if (display == null || display.isBlank()) display = args[1];
        }
        // Every branch returns true, including the refusals, so the command always counts as
        // handled.
        int total = assists.getAssists(target);
        OpvpMessages.send(sender, "§b[SERVER]: §f" + text("Assist registry: ", "Rejestr asyst: ", "Assist-Register: ") + display);
        OpvpMessages.send(sender, "§b" + text("Total PvP assists: ", "Łączne asysty PvP: ", "PvP-Assists gesamt: ") + "§f" + total);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args == null) return Collections.emptyList();
        if (args.length == 1) {
            // The set drops a duplicate "assists" if the delegate already suggests it; partial
            // then re-sorts the result.
            LinkedHashSet<String> values = new LinkedHashSet<>();
            List<String> base = delegateSuggestions(sender, command, label, args);
            if (base != null) values.addAll(base);
            values.add("assists");
            return partial(args[0], values);
        }
        if (args.length == 2 && "assists".equalsIgnoreCase(args[0])) {
            List<String> names = new ArrayList<>();
            // Only players who are online are offered, whatever names the registry can resolve.
            for (Player online : plugin.getServer().getOnlinePlayers()) names.add(online.getName());
            return partial(args[1], names);
        }
        // Every other argument position is left to the delegate, and a null result becomes an
        // empty list.
        List<String> base = delegateSuggestions(sender, command, label, args);
        return base == null ? Collections.emptyList() : base;
    }

    private List<String> delegateSuggestions(CommandSender sender, Command command, String label, String[] args) {
        // An explicit completer wins; otherwise the executor is used if it also completes;
        // otherwise nothing is suggested.
        if (delegateCompleter != null) return delegateCompleter.onTabComplete(sender, command, label, args);
        if (delegate instanceof TabCompleter completer) return completer.onTabComplete(sender, command, label, args);
        return Collections.emptyList();
    }

    private String text(String en, String pl, String de) {
        String code = plugin.getLanguage().getCode();
        // A prefix match covers regional codes: "pl_PL" gives Polish and "DE" gives German, while
        // null or any other code gives English.
        if (code != null && code.toLowerCase(Locale.ROOT).startsWith("pl")) return pl;
        if (code != null && code.toLowerCase(Locale.ROOT).startsWith("de")) return de;
        return en;
    }

    /**
     * Keeps values that start with the token, ignoring case, so "As" matches "assists". A null
     * token acts as empty and lets every value through, and the output is sorted
     * case-insensitively.
     */
    private static List<String> partial(String token, Iterable<String> values) {
        String lower = token == null ? "" : token.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String value : values) {
            if (value != null && value.toLowerCase(Locale.ROOT).startsWith(lower)) out.add(value);
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }
}
