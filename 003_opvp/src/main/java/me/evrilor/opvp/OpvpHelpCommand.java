/*
 * Prints a fixed list of the plugin's commands in Polish when the configured language is "pl", and
 * in English otherwise. Tab completion offers nothing.
 */
package me.evrilor.opvp;

import java.util.Collections;
import java.util.List;

import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Handles /opvphelp. The plugin reference is used only to read the current config on each call.
 */
public final class OpvpHelpCommand implements CommandExecutor, TabCompleter {

    private final OpvpPlugin plugin;

    public OpvpHelpCommand(OpvpPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The language is read from config on every call, so a config reload takes effect without
        // rebuilding the command. A missing key falls back to "en". The match against "pl" ignores
        // case, and every other value, including unknown codes, gives English.
        String language = plugin.getConfig().getString("language", "en");
        if ("pl".equalsIgnoreCase(language)) {
            sendPolish(sender);
        } else {
            sendEnglish(sender);
        }
        // Always returns true, even when extra arguments are given, so Bukkit never prints the
        // plugin.yml usage text for this command.
        return true;
    }

    /**
     * Each line is a separate send. The command syntax shown here is plain text and must be
     * updated by hand when a command's arguments change. The Polish version mirrors it line for
     * line.
     */
    private void sendEnglish(CommandSender sender) {
        OpvpMessages.send(sender, ChatColor.AQUA + "[SERVER]: " + ChatColor.WHITE + "opvp commands:");
        OpvpMessages.send(sender, ChatColor.GRAY + "/pvp [on|off|status] " + ChatColor.WHITE + "(/changepvp) - Toggle or check your PvP status.");
        OpvpMessages.send(sender, ChatColor.GRAY + "/pvpdrops [on|off|status] " + ChatColor.WHITE + "(/changepvpdrops) - Toggle or check PvP drops.");
        OpvpMessages.send(sender, ChatColor.GRAY + "/pvpclan <help|info|join|leave|list|create|manage> " + ChatColor.WHITE + "- Clan commands.");
        OpvpMessages.send(sender, ChatColor.GRAY + "/clanchat <message> " + ChatColor.WHITE + "(/cc) - Clan-only chat.");
        OpvpMessages.send(sender, ChatColor.GRAY + "/rival <challenge|end|list|get_goals|rules|accept|deny> " + ChatColor.WHITE + "(/rivals) - Rival commands.");
        OpvpMessages.send(sender, ChatColor.GRAY + "/pvpstats <kills|deaths|damage_dealt|damage_taken|kd|kill_streak|leaderboard|help> [player]");
        OpvpMessages.send(sender, ChatColor.GRAY + "/bounty <list|set <player>> " + ChatColor.WHITE + "- Bounty commands.");
        OpvpMessages.send(sender, ChatColor.GRAY + "/heirs <add|remove|list> [player] " + ChatColor.WHITE + "- Protected-drop heirs.");
        OpvpMessages.send(sender, ChatColor.GRAY + "/opvp <info|reload|backup|cooldown> ... " + ChatColor.WHITE + "- Administration (permission required).");
        OpvpMessages.send(sender, ChatColor.GRAY + "/opvphelp " + ChatColor.WHITE + "- Show this command list.");
    }

    /**
     * Has the same eleven lines in the same order as sendEnglish. Only the descriptions and
     * argument placeholders are translated; command names and subcommands stay the same.
     */
    private void sendPolish(CommandSender sender) {
        OpvpMessages.send(sender, ChatColor.AQUA + "[SERVER]: " + ChatColor.WHITE + "Komendy opvp:");
        OpvpMessages.send(sender, ChatColor.GRAY + "/pvp [on|off|status] " + ChatColor.WHITE + "(/changepvp) - Zmień lub sprawdź status PvP.");
        OpvpMessages.send(sender, ChatColor.GRAY + "/pvpdrops [on|off|status] " + ChatColor.WHITE + "(/changepvpdrops) - Zmień lub sprawdź drop PvP.");
        OpvpMessages.send(sender, ChatColor.GRAY + "/pvpclan <help|info|join|leave|list|create|manage> " + ChatColor.WHITE + "- Komendy klanów.");
        OpvpMessages.send(sender, ChatColor.GRAY + "/clanchat <wiadomość> " + ChatColor.WHITE + "(/cc) - Czat klanowy.");
        OpvpMessages.send(sender, ChatColor.GRAY + "/rival <challenge|end|list|get_goals|rules|accept|deny> " + ChatColor.WHITE + "(/rivals) - Komendy rywali.");
        OpvpMessages.send(sender, ChatColor.GRAY + "/pvpstats <kills|deaths|damage_dealt|damage_taken|kd|kill_streak|leaderboard|help> [gracz]");
        OpvpMessages.send(sender, ChatColor.GRAY + "/bounty <list|set <gracz>> " + ChatColor.WHITE + "- Komendy nagród za graczy.");
        OpvpMessages.send(sender, ChatColor.GRAY + "/heirs <add|remove|list> [gracz] " + ChatColor.WHITE + "- Zarządzanie spadkobiercami przedmiotów.");
        OpvpMessages.send(sender, ChatColor.GRAY + "/opvp <info|reload|backup|cooldown> ... " + ChatColor.WHITE + "- Administracja (wymagane uprawnienie).");
        OpvpMessages.send(sender, ChatColor.GRAY + "/opvphelp " + ChatColor.WHITE + "- Wyświetl tę listę komend.");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Returns an empty list rather than null, so Bukkit does not fall back to suggesting
        // online player names.
        return Collections.emptyList();
    }
}
