/*
 * Adds clan tag management and extra checks in front of another clan command executor and tab
 * completer, handing everything else to that delegate. Commands shaped as "manage modify clan_tag
 * ..." are handled here and never reach the delegate. Tag data lives in the ClanTagManager, and
 * messages pick English or Polish text through GlobalPvpDrops. The clan access manager is read
 * once from the delegate's fields when the wrapper is built, so who counts as a clan admin depends
 * on the delegate object passed in.
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ClanCommandWrapper implements CommandExecutor, TabCompleter {
    /**
     * access stays null when the delegate has no suitable field, and then only clan owners pass
     * the tag permission check.
     */
    private final OpvpPlugin plugin; private final ClanManager clans; private final CommandExecutor delegate; private final TabCompleter completer; private final ClanTagManager tags; private final ClanAccessManager access;
    public ClanCommandWrapper(OpvpPlugin plugin, ClanManager clans, CommandExecutor delegate, TabCompleter completer, ClanTagManager tags){this.plugin=plugin;this.clans=clans;this.delegate=delegate;this.completer=completer;this.tags=tags;this.access=findAccess(delegate);}
    // Looks up the delegate's "access" field via reflection, walking up the class hierarchy
    private static ClanAccessManager findAccess(Object executor){ for(Class<?> c=executor==null?null:executor.getClass(); c!=null; c=c.getSuperclass()){try{Field f=c.getDeclaredField("access");f.setAccessible(true);Object v=f.get(executor); if(v instanceof ClanAccessManager)return (ClanAccessManager)v;}catch(ReflectiveOperationException ignored){}} return null; }
    /**
     * Order matters: the clans feature switch is checked first, then clan_tag commands are
     * answered here, and only the rest reach the delegate; a null delegate returns false, so
     * Bukkit reports the command as unhandled.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args){ if(!FeatureSwitches.clansEnabled()){FeatureSwitches.sendClansDisabled(sender);return true;} if(isClanTag(args)) return clanTag(sender,args); if(!GlobalPvpDrops.isEnabled(plugin) && isDropsModifier(args)){sender.sendMessage(GlobalPvpDrops.disabledMessage(plugin));return true;} return delegate!=null && delegate.onCommand(sender,command,label,args); }
    /**
     * Tags belong to a player's clan, so console and other non-player senders are refused before
     * any config or clan lookup.
     */
    private boolean clanTag(CommandSender sender,String[] args){ if(!(sender instanceof Player p)){sender.sendMessage("[SERVER]: This command can only be used by a player.");return true;}
        if(!plugin.getConfig().getBoolean("clans.EnableClanTags", true)){msg(p,"Clan tags are disabled by the server administrator.","Tagi klanowe są wyłączone przez administratora serwera.");return true;}
        ClanManager.Clan clan=clans.getClan(p); if(clan==null){msg(p,"You are not in a clan.","");return true;}
        // Owners always pass; anyone else passes only if an access manager was found and it
        // reports them as an admin of this clan.
        if(!clan.isOwner(p) && (access==null || !access.isAdmin(clan,p.getUniqueId()))){msg(p,"Only the clan owner or a clan admin can change the clan tag.","Tylko właściciel klanu lub administrator klanu może zmienić tag klanu.");return true;}
        // Index 3 is the action after "manage modify clan_tag", so "manage modify clan_tag view"
        // gives sub "view"; fewer than four arguments shows usage.
        if(args.length<4){usage(p);return true;} String sub=args[3].toLowerCase(Locale.ROOT);
        // The colored form ends with RESET so the tag color does not run into the " (color: ...)"
        // text that follows.
        if("view".equals(sub)){ClanTagManager.TagData d=tags.get(clan); if(d==null)msg(p,"This clan does not have a tag yet.",""); else{String shown=(plugin.getConfig().getBoolean("clans.EnableColoredTags", true)?d.color+d.tag+ChatColor.RESET:d.tag);msg(p,"Current clan tag: "+shown+" §7(color: "+d.color.name().toLowerCase(Locale.ROOT)+")",""+shown+" §7(kolor: "+d.color.name().toLowerCase(Locale.ROOT)+")");} return true;}
        // Exactly five arguments are needed, the fifth being the new tag; arrow cases do not fall
        // through, and default covers every other SetResult.
        if("tag".equals(sub)){if(args.length!=5){msg(p,"Usage: /pvpclan manage modify clan_tag tag <tag>","Użycie: /pvpclan manage modify clan_tag tag <tag>");return true;}ClanTagManager.SetResult r=tags.setTag(clan,args[4]); switch(r){case OK->msg(p,"Clan tag changed to "+args[4]+".","Tag klanu został zmieniony na "+args[4]+"."); case DUPLICATE->msg(p,"Another clan already uses this tag.","Inny klan już używa tego tagu."); case TOO_LONG->msg(p,"A clan tag cannot be longer than 5 characters.","Tag klanu nie może mieć więcej niż 5 znaków."); default->msg(p,"The tag must contain 1–5 non-space characters and cannot contain color codes.","Tag musi mieć 1–5 znaków bez spacji i nie może zawierać kodów kolorów.");} return true;}
        if("color".equals(sub)){
            if(!plugin.getConfig().getBoolean("clans.EnableColoredTags", true)){msg(p,"Colored clan tags are disabled by the server administrator.","Kolorowe tagi klanowe są wyłączone przez administratora serwera.");return true;}
            // The color is parsed before it is stored, and setColor returning false means the clan
            // has no tag yet, so a tag must exist before a color can be chosen.
            if(args.length!=5){msg(p,"Usage: /pvpclan manage modify clan_tag color <color>","Użycie: /pvpclan manage modify clan_tag color <kolor>");return true;}ChatColor c=ClanTagManager.parseColor(args[4]); if(c==null){msg(p,"Unknown color. Use autocomplete to see the available colors.","Nieznany kolor. Użyj autouzupełniania, aby zobaczyć dostępne kolory.");return true;}if(!tags.setColor(clan,c)){msg(p,"Set the clan tag before choosing its color.","Najpierw ustaw tag klanu, a potem wybierz jego kolor.");return true;}msg(p,"Clan tag color changed to "+c+args[4]+ChatColor.RESET+".","Kolor tagu klanu został zmieniony na "+c+args[4]+ChatColor.RESET+"."); return true;}
        usage(p);return true; }
    private void usage(Player p){msg(p,"Usage: /pvpclan manage modify clan_tag <tag|color|view>","Użycie: /pvpclan manage modify clan_tag <tag|color|view>");}private void msg(Player p,String en,String pl){p.sendMessage("§b[SERVER]: 🛡 "+(GlobalPvpDrops.isPolish(plugin)?pl:en));}
    /**
     * eq calls equalsIgnoreCase on the expected literal, so a null argument gives false rather
     * than an exception.
     */
    private static boolean isClanTag(String[] args){return args.length>=3&&eq(args[0],"manage")&&eq(args[1],"modify")&&eq(args[2],"clan_tag");}private static boolean isDropsModifier(String[] args){return args.length>=3&&eq(args[0],"manage")&&eq(args[1],"modify")&&(eq(args[2],"")||eq(args[2],""));}private static boolean eq(String value,String expected){return expected.equalsIgnoreCase(value);}
    /**
     * Clan_tag arguments get their own suggestions: actions at the fourth argument, colors at the
     * fifth only when colored tags are on. Other input goes to the delegate, whose result is
     * copied into a new list because it may be null or unmodifiable. At the third argument,
     * "clan_tag" is added once when it matches what has been typed.
     */
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args){ if(!FeatureSwitches.clansEnabled())return Collections.emptyList(); if(isClanTag(args)){if(args.length==4)return partial(args[3],Arrays.asList("tag","color","view")); if(args.length==5&&eq(args[3],"color")&&plugin.getConfig().getBoolean("clans.EnableColoredTags", true))return partial(args[4],ClanTagManager.colorNames()); return Collections.emptyList();} List<String> found=completer==null?Collections.emptyList():completer.onTabComplete(sender,command,label,args); List<String> out=found==null?new ArrayList<>():new ArrayList<>(found); if(args.length==3&&eq(args[0],"manage")&&eq(args[1],"modify")){ if(plugin.getConfig().getBoolean("clans.EnableClanTags", true)&&starts("clan_tag",args[2])&&!containsIgnoreCase(out,"clan_tag"))out.add("clan_tag"); if(!GlobalPvpDrops.isEnabled(plugin))out.removeIf(s->eq(s,"")||eq(s,""));} return out; }
    /**
     * Matching ignores case on both sides, so prefix "CO" against tag, color, view yields only
     * "color".
     */
    private static List<String> partial(String prefix,Collection<String> values){List<String>o=new ArrayList<>();for(String v:values)if(starts(v,prefix))o.add(v);return o;}private static boolean starts(String v,String p){return v.toLowerCase(Locale.ROOT).startsWith(p.toLowerCase(Locale.ROOT));}private static boolean containsIgnoreCase(Collection<String> c,String e){for(String s:c)if(eq(s,e))return true;return false;}
}
