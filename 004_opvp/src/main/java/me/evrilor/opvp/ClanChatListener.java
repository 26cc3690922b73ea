package me.evrilor.opvp;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public final class ClanChatListener implements Listener {
    private final OpvpPlugin plugin; private final ClanManager clans; private final ClanTagManager tags;
    public ClanChatListener(OpvpPlugin p, ClanManager c, ClanTagManager t){plugin=p;clans=c;tags=t;}
    @EventHandler(priority=EventPriority.HIGHEST, ignoreCancelled=true)
    public void onChat(AsyncPlayerChatEvent e){
        if(!FeatureSwitches.clansEnabled()) return;
        if(!plugin.getConfig().getBoolean("clans.EnableClanTags", true)) return;
        ClanManager.Clan clan=clans.getClan(e.getPlayer());
        ClanTagManager.TagData d=tags.get(clan); if(d==null) return;
        String base=plugin.getConfig().getString("clans.ChatTagFormat", "[tag] ").replace("%tag%","\u0000").replace("{tag}","\u0000").replace("tag","\u0000").replace("\u0000", d.tag);
        String colored = ChatColor.translateAlternateColorCodes('&', base);
        String prefix = plugin.getConfig().getBoolean("clans.EnableColoredTags", true) ? d.color + colored + ChatColor.RESET : ChatColor.stripColor(colored);
        // '%' is escaped because the prefix becomes part of the chat format string
        e.setFormat(prefix.replace("%", "%%") + e.getFormat());
    }
}
