/*
 * Intercepts clan cooldown change commands before normal command handling and enforces the rules
 * itself. The sender must own a clan whose PvP autonomy is on, and the value must be a
 * non-negative whole number of seconds. It must also be no lower than a configured minimum. A
 * valid value is written straight onto the clan and saved. The event is cancelled on every path
 * past the command-shape checks, so the original handler never sees these commands.
 */
package me.evrilor.opvp;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class ClanCooldownOverrideListener implements Listener {
    private final OpvpPlugin plugin; private final ClanManager clans;
    public ClanCooldownOverrideListener(OpvpPlugin p,ClanManager c){plugin=p;clans=c;}
    private void msg(Player p,String en,String pl){p.sendMessage("[SERVER]: 🛡 "+("".equalsIgnoreCase(plugin.getLanguage().getCode())?pl:en));}
    @EventHandler(priority=EventPriority.HIGHEST, ignoreCancelled=true)
    public void onCommand(PlayerCommandPreprocessEvent e){
        if(!FeatureSwitches.clansEnabled()) return;
        String msg=e.getMessage().trim(); String[] parts=msg.split("");
        if(parts.length!=4 || !parts[0].equalsIgnoreCase("/pvpclan") || !parts[1].equalsIgnoreCase("modify")) return;
        String sub=parts[2].toLowerCase(Locale.ROOT);
        if(!sub.equals("pvp_cooldown") && !sub.equals("")) return;
        // Non-members and members who are not the owner are refused, and cancelling stops the
        // normal handler from applying the change anyway.
        var p=e.getPlayer(); ClanManager.Clan clan=clans.getClan(p); if(clan==null || !clan.isOwner(p)){msg(p,"Only the clan owner can modify clan settings.","Tylko właściciel klanu może zmieniać ustawienia klanu.");e.setCancelled(true);return;}
        if(!clan.isPvpAutonomy()){msg(p,"Set autonomy to true before setting clan cooldowns.","Najpierw ustaw autonomy na true, aby ustawiać cooldowny klanu.");e.setCancelled(true);return;}
        // Any parse failure, such as "abc" or a value beyond the long range, is reported as not
        // being a number.
        long sec; try{sec=Long.parseLong(parts[3]);}catch(Exception ex){msg(p,"Cooldown must be a number of seconds.","Cooldown musi być liczbą sekund.");e.setCancelled(true);return;}
        if(sec<0){msg(p,"Cooldown cannot be negative.","");e.setCancelled(true);return;}
        // pvp_cooldown uses the PvP minimum; every other accepted subcommand uses the drops
        // minimum.
        String path=sub.equals("pvp_cooldown")?"clans.minimums.pvp_cooldown_seconds":"clans.minimums.pvpdrops_cooldown_seconds";
        // Defaults apply only when the config lacks the path: with the default of 28, a request of
        // 20 is refused and 28 is accepted.
        long min=plugin.getConfig().getLong(path, sub.equals("pvp_cooldown")?28L:58L);
        if(sec<min){msg(p,"Minimum clan cooldown is "+min+" seconds.","Minimalny cooldown klanu to "+min+" sekund.");e.setCancelled(true);return;}
        // The field is set directly on the clan object, and save persists it.
        if(sub.equals("pvp_cooldown")) clan.pvpCooldown=sec; else clan.pvpDropsCooldown=sec; clans.save();
        msg(p,"Clan cooldown set to "+sec+" seconds.","Cooldown klanu ustawiono na "+sec+" sekund.");
        e.setCancelled(true);
    }
}
