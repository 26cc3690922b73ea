/*
 * Relays a player's message to every online member of that player's clan. onCommand checks, in
 * order, the clans feature switch, that the sender is a player, clan membership and that arguments
 * were given, then builds one colored line and sends it to each member who is online. Tab
 * completion never offers suggestions, and msg picks the Polish or the other text from the
 * plugin's language setting.
 */
package me.evrilor.opvp;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import me.evrilor.opvp.classic.ConcatCompat;
import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ClanChatCommand implements CommandExecutor, TabCompleter {
	public final OpvpPlugin plugin; public final ClanManager clans;
	public ClanChatCommand(OpvpPlugin plugin, ClanManager clans){this.plugin=plugin;this.clans=clans;}
	/**
	 * Arguments are joined with single spaces and trimmed, so input made only of whitespace sends
	 * nothing and shows no error. Members are resolved by UUID, and those Bukkit cannot find or
	 * who are offline are skipped. Every branch returns true, so Bukkit never prints the command's
	 * usage.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){ if(!FeatureSwitches.clansEnabled()){FeatureSwitches.sendClansDisabled(sender);return true;} if(!(sender instanceof Player)){OpvpMessages.send(sender,"");return true;} Player p=(Player)sender; ClanManager.Clan c=clans.getClan(p); if(c==null){msg(p,"","Musisz należeć do klanu, aby używać czatu klanowego.");return true;} if(args.length==0){msg(p,"","Użycie: /clanchat <wiadomość>");return true;} String s=String.join(" ",args).trim(); if(s.isEmpty())return true; String line=ConcatCompat.c42(String.valueOf(ChatColor.DARK_AQUA),String.valueOf(ChatColor.AQUA),p.getName(),String.valueOf(ChatColor.GRAY),String.valueOf(ChatColor.WHITE),s); for(UUID id:c.getMembers()){Player target=Bukkit.getPlayer(id);if(target!=null&&target.isOnline())OpvpMessages.send(target,line);} return true; }
	public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args){if(!FeatureSwitches.clansEnabled())return Collections.emptyList();return Collections.emptyList();}
	public void msg(Player p,String eng,String pl){OpvpMessages.send(p,ConcatCompat.c43(GlobalPvpDrops.isPolish(plugin)?pl:eng));}
}
