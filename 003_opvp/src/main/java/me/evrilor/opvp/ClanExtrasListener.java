/*
 * Cancels a command sent by a player who is in combat when its normalized name matches an entry of
 * commands.CombatModeBlockedCommands, and tells that player which name was blocked.
 */
package me.evrilor.opvp;

import java.util.List;
import java.util.Locale;

import me.evrilor.opvp.classic.ConcatCompat;
import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/** Blocks configured commands for players who are in combat. */
public final class ClanExtrasListener implements Listener {
	public final OpvpPlugin plugin;
	public ClanExtrasListener(OpvpPlugin plugin, ClanManager clans){this.plugin=plugin;}

	/**
	 * HIGHEST priority runs this after listeners of lower priority, so the cancellation is decided
	 * late.
	 */
	@EventHandler(priority=EventPriority.HIGHEST)
	public void onCommand(PlayerCommandPreprocessEvent e){
		Player p=e.getPlayer();
		if(p==null)return;
		if(plugin.getCombatListener()==null||!plugin.getCombatListener().isInCombat(p))return;
		String full=e.getMessage();
		if(full==null)return;
		full=full.trim();
		String[] parts=full.split("");
		if(parts.length==0)return;
		String normalized=parts[0].toLowerCase(Locale.ROOT);
		if(normalized.startsWith("/"))normalized=normalized.substring(1);
		// Dropping everything up to the first colon lets a namespaced form such as plugin:cmd
		// match the plain entry cmd.
		int namespace=normalized.indexOf(':');
		if(namespace>=0)normalized=normalized.substring(namespace+1);
		List<String> blocked=plugin.getConfig().getStringList("commands.CombatModeBlockedCommands");
		for(String raw:blocked){
			// Entries are trimmed and one leading slash is removed, so "/spawn" and "spawn" match
			// alike; null entries never match.
			String cmd=raw==null?"":raw.trim().replaceFirst("^/","");
			if(raw!=null&&normalized.equalsIgnoreCase(cmd)){
				e.setCancelled(true);
				boolean pl=plugin.getLanguage()!=null&&"".equalsIgnoreCase(plugin.getLanguage().getCode());
				OpvpMessages.send(p,pl?ConcatCompat.c59(normalized):ConcatCompat.c60(normalized));
				return;
			}
		}
	}
}
