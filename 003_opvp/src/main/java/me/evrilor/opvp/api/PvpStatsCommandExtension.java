/*
 * Wraps an existing /pvpstats executor and tab completer to add an "assists" subcommand. onCommand
 * handles "assists" itself and passes every other argument list to the delegate, adding one
 * assists line after the delegate's help output. Assist counts come from the AssistTracker, and
 * player names are resolved through the plugin's KillRegistry. Each player-facing text is picked
 * in English, Polish or German from the plugin language code and then passed through
 * OutgoingTranslations.
 */
package me.evrilor.opvp.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import me.evrilor.opvp.KillRegistry;
import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.extension.OutgoingTranslations;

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
        // "assists" matches in any letter case and never reaches the delegate.
        if (args != null && args.length > 0 && "assists".equalsIgnoreCase(args[0])) {
            return assists(sender, args);
        }
        // With no delegate the result is false, which Bukkit answers by showing the command's
        // usage text.
        boolean result = delegate != null && delegate.onCommand(sender, command, label, args);
        // The extra help line is sent after the delegate has run, whatever the delegate returned.
        if (args != null && args.length > 0 && "help".equalsIgnoreCase(args[0])) {
            sender.sendMessage(OutgoingTranslations.translate(text(
                    "§6[SERVER]: §e/pvpstats assists [player] §7- view assists.",
                    "§6[SERVER]: §e/pvpstats assists [gracz] §7- pokaż asysty.",
                    "§6[SERVER]: §e/pvpstats assists [Spieler] §7- Assists anzeigen."
            )));
        }
        return result;
    }

    private boolean assists(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(OutgoingTranslations.translate("Players only."));
            return true;
        }
        Player player = (Player) sender;
        // Only "assists" or "assists <player>" is accepted; onCommand has already ensured that
        // args holds at least one element.
        if (args.length > 2) {
            sender.sendMessage(OutgoingTranslations.translate(text(
                    "§6[SERVER]: §eUsage: /pvpstats assists [player]",
                    "§6[SERVER]: §eUżycie: /pvpstats assists [gracz]",
                    "§6[SERVER]: §eVerwendung: /pvpstats assists [Spieler]"
            )));
            return true;
        }
        UUID uuid;
        String name;
        if (args.length == 1) {
            uuid = player.getUniqueId();
            name = player.getName();
        } else {
            // A null UUID from the registry means the typed name is unknown, and the command stops
            // there.
            uuid = registry.resolvePlayer(args[1]);
            if (uuid == null) {
                sender.sendMessage(OutgoingTranslations.translate(text(
                        "§c[SERVER]: Player not found.",
                        "§c[SERVER]: Nie znaleziono gracza.",
                        "§c[SERVER]: Spieler nicht gefunden."
                )));
                return true;
            }
            name = registry.getKnownName(uuid);
            // Falls back to the name as typed when the registry has no stored name or only a blank
            // one.
            if (name == null || name.trim().isEmpty()) {
                name = args[1];
            }
        }
        int amount = assists.getAssists(uuid);
        sender.sendMessage(OutgoingTranslations.translate(text(
                "§6[SERVER]: §e" + name + " assists: §f" + amount,
                "§6[SERVER]: §eAsysty gracza " + name + ": §f" + amount,
                "§6[SERVER]: §eAssists von " + name + ": §f" + amount
        )));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args == null) {
            return Collections.emptyList();
        }
        // For the first argument, the delegate's suggestions and "assists" are merged; the
        // LinkedHashSet drops duplicates before partial filters and sorts them.
        if (args.length == 1) {
            Set<String> values = new LinkedHashSet<String>();
            List<String> delegated = delegateSuggestions(sender, command, label, args);
            if (delegated != null) {
                values.addAll(delegated);
            }
            values.add("assists");
            return partial(args[0], values);
        }
        if (args.length == 2 && "assists".equalsIgnoreCase(args[0])) {
            // Second-argument suggestions are limited to players online now, not every name the
            // registry knows.
            List<String> names = new ArrayList<String>();
            for (Player online : (Collection<Player>) (Collection) plugin.getServer().getOnlinePlayers()) {
                names.add(online.getName());
            }
            return partial(args[1], names);
        }
        // Any other argument shape is left to the delegate, and a null answer becomes an empty
        // list.
        List<String> delegated = delegateSuggestions(sender, command, label, args);
        return delegated == null ? Collections.<String>emptyList() : delegated;
    }

    private List<String> delegateSuggestions(CommandSender sender, Command command, String label, String[] args) {
        // An explicit completer wins; failing that, a delegate executor that also implements
        // TabCompleter is asked.
        if (delegateCompleter != null) {
            return delegateCompleter.onTabComplete(sender, command, label, args);
        }
        if (delegate instanceof TabCompleter) {
            return ((TabCompleter) delegate).onTabComplete(sender, command, label, args);
        }
        return Collections.emptyList();
    }

    /**
     * Example: the code "pl_PL" or "PL" selects the Polish text, "de_DE" selects German, and null
     * or any other code selects English.
     */
    private String text(String en, String pl, String de) {
        String code = plugin.getLanguage().getCode();
        if (code != null && code.toLowerCase(Locale.ROOT).startsWith("pl")) {
            return pl;
        }
        if (code != null && code.toLowerCase(Locale.ROOT).startsWith("de")) {
            return de;
        }
        return en;
    }

    /**
     * Case-insensitive prefix filter: the input "As" keeps "assists" and "Asa", a null input keeps
     * every non-null value, and the result is sorted ignoring case.
     */
    private static List<String> partial(String input, Iterable<String> source) {
        String prefix = input == null ? "" : input.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<String>();
        for (String value : source) {
            if (value != null && value.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                out.add(value);
            }
        }
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }
}
