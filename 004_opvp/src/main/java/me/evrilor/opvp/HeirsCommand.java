/*
 * Handles the /heirs command for players. "list" shows the sender's heirs, and "add" or "remove"
 * with a player name changes them through HeirManager. Any other input prints the usage lines.
 * Each successful change is saved at once, so the file matches memory after every command.
 * Messages are in Polish or English, chosen by the plugin's language code. Tab completion offers
 * the three subcommands first, then the names of online players.
 */
package me.evrilor.opvp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /heirs add|remove|list - manages your heirs. */
public final class HeirsCommand implements CommandExecutor, TabCompleter {
    private final HeirManager manager;

    public HeirsCommand(HeirManager manager) {
        this.manager = manager;
    }

    /**
     * Casts the plugin registered as "opvp" to OpvpPlugin and compares its language code with
     * "pl". Any failure, such as a missing plugin, a different type or a null value, falls back to
     * English.
     */
    private boolean pl() {
        try {
            return ((OpvpPlugin) Bukkit.getPluginManager().getPlugin("opvp")).getLanguage().getCode().equals("pl");
        } catch (Throwable t) {
            return false;
        }
    }

    private String p() {
        // A fixed chat prefix whose section-sign pairs are color codes; it is put before the
        // normal, non-error replies.
        return "§6[SERVER]: §6❤ ";
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true after rejecting a non-player sender stops Bukkit from also printing the
        // command's usage text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§c✖ [SERVER]: " + (pl() ? "Tej komendy może użyć tylko gracz." : "This command can only be used by a player."));
            return true;
        }
        // The language is read once, and every later branch reuses this flag.
        boolean english = !pl();

        // "list" only counts with exactly one argument; "list x" falls through to the usage text.
        if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
            List<UUID> list = this.manager.getHeirs(player.getUniqueId());
            if (list.isEmpty()) {
                player.sendMessage(p() + (english ? "Your heirs: none." : "Twoi spadkobiercy: brak."));
            } else {
                player.sendMessage(p() + (english ? "Your heirs:" : "Twoi spadkobiercy:"));
                for (UUID uuid : list) {
                    OfflinePlayer heir = Bukkit.getOfflinePlayer(uuid);
                    // An OfflinePlayer may have no known name, so its UUID is shown instead.
                    player.sendMessage("§6❤ §f• " + (heir.getName() != null ? heir.getName() : uuid));
                }
            }
            return true;
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("remove"))) {
            // resolve tries an exact online match, then a case-insensitive online match, then an
            // offline lookup by name.
            OfflinePlayer target = this.manager.resolve(args[1]);
            if (target == null) {
                player.sendMessage("§c✖ [SERVER]: " + (english ? "Player not found." : "Nie znaleziono gracza."));
                return true;
            }
            // This check comes before the manager so that self-assignment gets its own message;
            // the manager's add would also refuse it, but that false would show "already your
            // heir".
            if (target.getUniqueId().equals(player.getUniqueId())) {
                player.sendMessage("§c✖ [SERVER]: " + (english ? "You cannot make yourself an heir." : "Nie możesz ustawić siebie jako spadkobiercy."));
                return true;
            }
            boolean add = args[0].equalsIgnoreCase("add");
            // A false result means a duplicate on add or an absent heir on remove; in both cases
            // nothing changed, so nothing is saved.
            boolean done = add ? this.manager.add(player.getUniqueId(), target.getUniqueId())
                    : this.manager.remove(player.getUniqueId(), target.getUniqueId());
            if (!done) {
                player.sendMessage("§c✖ [SERVER]: " + (add
                        ? (english ? "That player is already your heir." : "Ten gracz jest już Twoim spadkobiercą.")
                        : (english ? "That player is not your heir." : "Ten gracz nie jest Twoim spadkobiercą.")));
                return true;
            }
            // Saving only after a real change avoids rewriting the file for no-op commands.
            this.manager.save();
            player.sendMessage(p() + (add ? (english ? "Added heir: " : "Dodano spadkobiercę: ")
                    : (english ? "Removed heir: " : "Usunięto spadkobiercę: "))
                    + targetName(target));
            return true;
        }

        // This usage text covers every other argument shape, including no arguments and unknown
        // subcommands.
        player.sendMessage(p() + "/heirs add <player> §8- " + (english ? "add an heir" : "dodaj spadkobiercę"));
        player.sendMessage(p() + "/heirs remove <player> §8- " + (english ? "remove an heir" : "usuń spadkobiercę"));
        player.sendMessage(p() + "/heirs list §8- " + (english ? "list your heirs" : "wyświetl spadkobierców"));
        return true;
    }

    private String targetName(OfflinePlayer player) {
        // Uses the same UUID fallback as the list output when the name is unknown.
        return player.getName() != null ? player.getName() : player.getUniqueId().toString();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            // The list is wrapped in an ArrayList because the fixed-size list from Arrays.asList
            // can't have elements removed by removeIf.
            List<String> out = new ArrayList<>(Arrays.asList("add", "remove", "list"));
            String in = args[0].toLowerCase();
            // Matching is by lowercase prefix; for example, "RE" becomes "re" and leaves only
            // "remove".
            out.removeIf(value -> !value.startsWith(in));
            return out;
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("add") || args[0].equalsIgnoreCase("remove"))) {
            String in = args[1].toLowerCase();
            List<String> out = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) {
                // The match ignores case, but the suggestion keeps the player's real
                // capitalization.
                if (online.getName().toLowerCase().startsWith(in)) out.add(online.getName());
            }
            return out;
        }
        // An empty list offers no suggestions for any other argument position.
        return Collections.emptyList();
    }
}
