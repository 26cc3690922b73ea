/*
 * Wraps an existing clan command executor and tab completer, handling the "manage modify clan_tag"
 * subcommand itself and passing everything else to the delegate. For clan tags it checks config
 * flags, the sender's clan and rank, then views, sets or colors the tag through ClanTagManager.
 * While global PvP drops are off, matching drops modifiers are refused in onCommand and removed
 * from tab suggestions. The clan admin manager is read from the delegate by reflection once, at
 * construction, and may be null.
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.evrilor.opvp.classic.ConcatCompat;
import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ClanCommandExtension implements CommandExecutor, TabCompleter {
	public final OpvpPlugin plugin;
	public final ClanManager clans;
	/**
	 * May be null; onCommand then returns false for every command that is not a tag command, which
	 * Bukkit answers with the command's usage.
	 */
	public final CommandExecutor delegate;
	public final TabCompleter completer;
	public final ClanTagManager tags;
	public final ClanAccessManager access;

	public ClanCommandExtension(OpvpPlugin plugin, ClanManager clans, CommandExecutor delegate, TabCompleter completer, ClanTagManager tags) { this.plugin = plugin; this.clans = clans; this.delegate = delegate; this.completer = completer; this.tags = tags; this.access = findAccess(delegate); }

	/**
	 * Walks from the object's runtime class up through its superclasses, returning the value of
	 * the first declared field named "access" that holds a ClanAccessManager. A missing field or a
	 * reflection failure at one level is ignored and the search moves up. Returns null for a null
	 * object or when no level yields one.
	 */
	public static ClanAccessManager findAccess(Object o) { Object x=o; if(x!=null){Class<?>c=x.getClass(); while(c!=null){try{Field f=c.getDeclaredField("access");f.setAccessible(true);Object v=f.get(x);if(v instanceof ClanAccessManager)return (ClanAccessManager)v;}catch(ReflectiveOperationException ignored){}c=c.getSuperclass();}} return null; }

	@Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (!FeatureSwitches.clansEnabled()) { FeatureSwitches.sendClansDisabled(sender); return true; }
		// Tag commands are checked first, so they are handled here even while drops are disabled
		// and never reach the delegate.
		if (isClanTag(args)) return clanTag(sender, args);
		if (!GlobalPvpDrops.isEnabled(plugin) && isDropsModifier(args)) { OpvpMessages.send(sender, GlobalPvpDrops.disabledMessage(plugin)); return true; }
		return delegate != null && delegate.onCommand(sender, command, label, args);
	}

	/**
	 * Expects args as manage, modify, clan_tag, action and an optional value, so the action sits
	 * at index 3 and its value at index 4. Checks run in order: player sender, the
	 * clans.EnableClanTags flag (default true), clan membership, owner or clan admin, then
	 * argument count.
	 */
	public boolean clanTag(CommandSender sender, String[] args) {
		if (!(sender instanceof Player)) { OpvpMessages.send(sender, ""); return true; }
		Player player = (Player) sender;
		if (!plugin.getConfig().getBoolean("clans.EnableClanTags", true)) { msg(player, "", "Tagi klanowe są wyłączone przez administratora serwera."); return true; }
		ClanManager.Clan clan = clans.getClan(player);
		if (clan == null) { msg(player, "", ""); return true; }
		// When no access manager was found, only the clan owner passes this check.
		if (!clan.isOwner(player) && !(access != null && access.isAdmin(clan, player.getUniqueId()))) { msg(player, "", "Tylko właściciel klanu lub administrator klanu może zmienić tag klanu."); return true; }
		if (args.length < 4) { usage(player); return true; }
		String action = args[3].toLowerCase(Locale.ROOT);
		// The tag is wrapped in its color and a reset only while clans.EnableColoredTags is true
		// (default true); otherwise the bare tag is shown. A clan with no tag data gets a message
		// instead.
		if ("view".equals(action)) { ClanTagManager.TagData t = tags.get(clan); if (t == null) msg(player, "", ""); else { String shown = plugin.getConfig().getBoolean("clans.EnableColoredTags", true) ? ConcatCompat.c46(String.valueOf(t.color), t.tag, String.valueOf(ChatColor.RESET)) : t.tag; msg(player, ConcatCompat.c47(shown, t.color.name().toLowerCase(Locale.ROOT)), ConcatCompat.c48(shown, t.color.name().toLowerCase(Locale.ROOT))); } return true; }
		// Exactly five arguments are needed, for example manage modify clan_tag tag ABC. The
		// setTag result picks the reply, and any result other than OK, DUPLICATE or TOO_LONG falls
		// to the format message.
		if ("tag".equals(action)) { if (args.length != 5) { msg(player, "", "Użycie: /pvpclan manage modify clan_tag tag <tag>"); return true; } ClanTagManager.SetResult r = tags.setTag(clan, args[4]); switch(r){case OK: msg(player, ConcatCompat.c49(args[4]), ConcatCompat.c50(args[4])); break; case DUPLICATE: msg(player, "", "Inny klan już używa tego tagu."); break; case TOO_LONG: msg(player, "", "Tag klanu nie może mieć więcej niż 5 znaków."); break; default: msg(player, "", "Tag musi mieć 1–5 znaków bez spacji i nie może zawierać kodów kolorów."); } return true; }
		// A color name that parseColor does not know gives null and is refused before setColor is
		// tried; a false result from setColor is answered by the message asking to set the tag
		// first.
		if ("color".equals(action)) { if (!plugin.getConfig().getBoolean("clans.EnableColoredTags", true)) { msg(player, "", "Kolorowe tagi klanowe są wyłączone przez administratora serwera."); return true; } if (args.length != 5) { msg(player, "", "Użycie: /pvpclan manage modify clan_tag color <kolor>"); return true; } ChatColor c = ClanTagManager.parseColor(args[4]); if (c == null) { msg(player, "", "Nieznany kolor. Użyj autouzupełniania, aby zobaczyć dostępne kolory."); return true; } if (!tags.setColor(clan, c)) { msg(player, "", "Najpierw ustaw tag klanu, a potem wybierz jego kolor."); return true; } msg(player, ConcatCompat.c51(String.valueOf(c), args[4], String.valueOf(ChatColor.RESET)), ConcatCompat.c52(String.valueOf(c), args[4], String.valueOf(ChatColor.RESET))); return true; }
		usage(player); return true;
	}

	public void usage(Player p) { msg(p, "", "Użycie: /pvpclan manage modify clan_tag <tag|color|view>"); }
	public void msg(Player p, String eng, String pl) { OpvpMessages.send(p, ConcatCompat.c53(GlobalPvpDrops.isPolish(plugin) ? pl : eng)); }

	/**
	 * Matching ignores case and needs at least three arguments; further arguments do not prevent a
	 * match.
	 */
	public static boolean isClanTag(String[] a) { return a.length >= 3 && eq(a[0], "manage") && eq(a[1], "modify") && eq(a[2], "clan_tag"); }
	public static boolean isDropsModifier(String[] a) { return a.length >= 3 && eq(a[0], "manage") && eq(a[1], "modify") && (eq(a[2], "") || eq(a[2], "")); }
	/**
	 * Calls equalsIgnoreCase on v, so s may be null but v must not be.
	 */
	public static boolean eq(String s, String v) { return v.equalsIgnoreCase(s); }

	/**
	 * Tag completions are built here. For other arguments the delegate's suggestions are copied
	 * into a mutable list, with a null result turned into an empty one, so entries can be added or
	 * removed.
	 */
	@Override public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
		if (!FeatureSwitches.clansEnabled()) return Collections.emptyList();
		if (isClanTag(args)) { if (args.length == 4) return partial(args[3], Arrays.asList("tag", "color", "view")); if (args.length == 5 && eq(args[3], "color") && plugin.getConfig().getBoolean("clans.EnableColoredTags", true)) return partial(args[4], ClanTagManager.colorNames()); return Collections.emptyList(); }
		List<String> out = completer == null ? Collections.emptyList() : completer.onTabComplete(sender, command, label, args); if (out == null) out = new ArrayList<>(); else out = new ArrayList<>(out);
		// At the third argument, clan_tag is added when tags are enabled, it starts with the typed
		// text and the delegate did not already offer it; typing "cl" adds it, "x" does not.
		if (args.length == 3 && eq(args[0], "manage") && eq(args[1], "modify")) { if (plugin.getConfig().getBoolean("clans.EnableClanTags", true) && starts("clan_tag", args[2]) && !containsIgnoreCase(out, "clan_tag")) out.add("clan_tag"); if (!GlobalPvpDrops.isEnabled(plugin)) out.removeIf(s -> eq(s, "") || eq(s, "")); }
		return out;
	}
	/**
	 * Keeps, in their given order, the options that start with the prefix, ignoring case; an empty
	 * prefix keeps them all.
	 */
	public static List<String> partial(String prefix, Collection<String> opts) { List<String> r=new ArrayList<>(); for(String s:opts)if(starts(s,prefix))r.add(s); return r; }
	public static boolean starts(String v, String prefix) { return v.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)); }
	public static boolean containsIgnoreCase(Collection<String> c, String v) { for(String s:c)if(eq(s,v))return true; return false; }
}
