/*
 * Handles /clanchat by sending one formatted line to every online member of the sender's clan. It
 * checks, in order, the clans feature switch, that the sender is a player, that the player is in a
 * clan and that a message was given.
 */
package me.evrilor.opvp;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ClanChatCommand implements CommandExecutor, TabCompleter {
    private final OpvpPlugin plugin;
    private final ClanManager clans;
    public ClanChatCommand(OpvpPlugin plugin, ClanManager clans) { this.plugin = plugin; this.clans = clans; }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!FeatureSwitches.clansEnabled()) { FeatureSwitches.sendClansDisabled(sender); return true; }
        if (!(sender instanceof Player player)) { sender.sendMessage("[SERVER]: This command can only be used by a player."); return true; }
        var clan = clans.getClan(player);
        if (clan == null) { msg(player, "You must be in a clan to use clan chat.", "Musisz należeć do klanu, aby używać czatu klanowego."); return true; }
        if (args.length == 0) { msg(player, "Usage: /clanchat <message>", "Użycie: /clanchat <wiadomość>"); return true; }
        // The arguments are joined with single spaces; a message of only whitespace is ignored
        // with no reply.
        String message = String.join(" ", args).trim();
        if (message.isEmpty()) return true;
        String formatted = ChatColor.DARK_AQUA + "[Clan Chat] " + ChatColor.AQUA + player.getName() + ChatColor.GRAY + ": " + ChatColor.WHITE + message;
        // Offline members are skipped and nothing is stored for them later.
        for (UUID uuid : clan.getMembers()) { Player member = Bukkit.getPlayer(uuid); if (member != null && member.isOnline()) member.sendMessage(formatted); }
        return true;
    }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // No suggestions are offered either way.
        return FeatureSwitches.clansEnabled() ? Collections.emptyList() : Collections.emptyList();
    }

    /**
     * Picks the Polish or English text through GlobalPvpDrops.isPolish and adds a red server
     * prefix.
     */
    private void msg(Player player, String english, String polish) {
        player.sendMessage("§c[SERVER]: 💬 " + (GlobalPvpDrops.isPolish(plugin) ? polish : english));
    }
}
