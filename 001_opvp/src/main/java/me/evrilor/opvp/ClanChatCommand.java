/*
 * Sends a player's message to each online member of their clan. Checks run in order: the clans
 * feature switch, a player sender, clan membership, then at least one argument. Each failed check
 * ends the command with a reply. Replies are sent in Polish or English depending on the plugin's
 * language setting.
 */
package me.evrilor.opvp;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import me.evrilor.opvp.rewards.OpvpMessages;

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

	public ClanChatCommand(OpvpPlugin plugin, ClanManager clans) {
		this.plugin = plugin;
		this.clans = clans;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (!FeatureSwitches.clansEnabled()) {
			FeatureSwitches.sendClansDisabled(sender);
			return true;
		}
		if (!(sender instanceof Player)) {
			OpvpMessages.send(sender, "");
			return true;
		}
		Player player = (Player) sender;
		ClanManager.Clan clan = clans.getClan(player);
		if (clan == null) {
			msg(player, "", "Musisz nale\u017ce\u0107 do klanu, aby u\u017cywa\u0107 czatu klanowego.");
			return true;
		}
		if (args.length == 0) {
			msg(player, "", "U\u017cycie: /clanchat <wiadomo\u015b\u0107>");
			return true;
		}
		// Arguments are rejoined with single spaces and trimmed. If they were all blank, as with
		// args [""], the command ends without sending anything or replying.
		String message = String.join(" ", args).trim();
		if (message.isEmpty()) {
			return true;
		}
		String formatted = ChatColor.DARK_AQUA + "[Clan Chat] " + ChatColor.AQUA + player.getName()
				+ ChatColor.GRAY + ": " + ChatColor.WHITE + message;
		// Members who are offline are skipped, because Bukkit.getPlayer returns null for them.
		for (UUID uuid : clan.getMembers()) {
			Player receiver = Bukkit.getPlayer(uuid);
			if (receiver != null && receiver.isOnline()) {
				OpvpMessages.send(receiver, formatted);
			}
		}
		return true;
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
		if (!FeatureSwitches.clansEnabled()) {
			return Collections.emptyList();
		}
		return Collections.emptyList();
	}

	/**
	 * The caller passes both translations, and only the one matching the configured language is
	 * sent, with a red prefix.
	 */
	private void msg(Player player, String english, String polish) {
		OpvpMessages.send(player, "§c[SERVER]: 💬 " + (GlobalPvpDrops.isPolish(plugin) ? polish : english));
	}
}
