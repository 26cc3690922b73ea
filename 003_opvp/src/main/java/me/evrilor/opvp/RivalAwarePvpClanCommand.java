/*
 * Routes /pvpclan subcommands. The words create, leave, info and list go straight to a
 * PvpClanCommand delegate, while join, manage and help are handled here, adding rival checks, a
 * join-application queue, and per-clan admin and application-approver roles kept by
 * ClanApplicationManager and ClanAccessManager. Manage actions are rewritten into shorter argument
 * arrays before they reach applications, accept, deny, modify or kick. A clan admin who is not the
 * owner reaches the delegate's settings changes through a proxy Player that reports the owner's
 * UUID. Kicking edits ClanManager's private maps by reflection, then saves both stores. Tab
 * completion follows the same command tree.
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.evrilor.opvp.classic.ConcatCompat;
import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /pvpclan executor adding rival checks, join applications and clan role management on top of PvpClanCommand. */
public final class RivalAwarePvpClanCommand implements CommandExecutor, TabCompleter {
    public static final String PREFIX = "§6[SERVER]: ";
    public final OpvpPlugin plugin;
    public final ClanManager clans;
    public final PvpClanCommand delegate;
    /**
     * These two managers are handed to ClanFeatureAccess.install in the constructor, so that class
     * works on the same instances as this executor.
     */
    public final ClanApplicationManager applications;
    public final ClanAccessManager access;

    /**
     * ClanApplicationConfig.ensure runs first, before the delegate and both managers are built.
     * ClanFeatureAccess.install runs last, once both managers exist.
     */
    public RivalAwarePvpClanCommand(OpvpPlugin plugin, ClanManager clans) {
        this.plugin = plugin;
        this.clans = clans;
        ClanApplicationConfig.ensure(plugin);
        delegate = new PvpClanCommand(plugin, clans);
        applications = new ClanApplicationManager(plugin, clans);
        access = new ClanAccessManager(plugin, clans);
        ClanFeatureAccess.install(applications, access);
    }

    /**
     * The feature switch is checked before anything else, so no subcommand runs while clans are
     * disabled. Every branch handled here returns true; only paths that forward to the delegate
     * return its own result.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!FeatureSwitches.clansEnabled()) { FeatureSwitches.sendClansDisabled(sender); return true; }
        // A non-player sender always goes to the delegate with the arguments unchanged, whatever
        // the subcommand. A player with no arguments or with "help" gets this class's help list
        // instead.
        if (!(sender instanceof Player player) || args == null || args.length == 0 || "help".equalsIgnoreCase(args[0])) {
            return sender instanceof Player p ? help(p) : delegate.onCommand(sender, command, label, args);
        }
        // The subcommand is lower-cased with Locale.ROOT, so "JOIN" and "join" both match
        // regardless of the server's default locale.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create", "leave", "info", "list" -> delegate.onCommand(sender, command, label, args);
            case "join" -> join(player, command, label, args);
            case "manage" -> manage(player, command, label, args);
            default -> { msg(player, "", "Nieznana komenda klanowa. Użyj /pvpclan help."); yield true; }
        };
    }

    /**
     * args[0] is "manage" and args[1] selects the action. Each action checks its own argument
     * count.
     */
    public boolean manage(Player player, Command command, String label, String[] args) {
        if (args.length < 2) { msg(player, "", "Użycie: /pvpclan manage <applications|disband|modify|kick>"); return true; }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "disband" -> {
                if (args.length != 2) { msg(player, "", "Użycie: /pvpclan manage disband"); return true; }
                // The delegate expects "disband" as its first word, so the "manage" prefix is
                // dropped.
                return delegate.onCommand(player, command, label, new String[]{"disband"});
            }
            case "applications" -> { return manageApplications(player, command, label, args); }
            case "modify" -> {
                // This drops "manage" and keeps the rest: ["manage","modify","pvp","true"] becomes
                // ["modify","pvp","true"], which has length args.length - 1. With only two words
                // the copy length is zero and the result is just ["modify"].
                String[] modified = new String[args.length - 1];
                modified[0] = "modify";
                System.arraycopy(args, 2, modified, 1, args.length - 2);
                return modify(player, command, label, modified);
            }
            case "kick" -> { return kick(player, args); }
            default -> { msg(player, "", "Użycie: /pvpclan manage <applications|disband|modify|kick>"); return true; }
        }
    }

    /**
     * Exact word counts are checked here before shorter arrays are rebuilt for applications,
     * accept and deny, which check again. For example, ["manage","applications","accept",name]
     * becomes ["accept",name].
     */
    public boolean manageApplications(Player player, Command command, String label, String[] args) {
        if (args.length < 3) { msg(player, "", "Użycie: /pvpclan manage applications <view|accept|deny> [gracz]"); return true; }
        String subcommand = args[2].toLowerCase(Locale.ROOT);
        return switch (subcommand) {
            case "view" -> {
                if (args.length != 3) { msg(player, "", "Użycie: /pvpclan manage applications view"); yield true; }
                yield applications(player, new String[]{"applications"});
            }
            case "accept" -> {
                if (args.length != 4) { msg(player, "", "Użycie: /pvpclan manage applications accept <gracz>"); yield true; }
                yield accept(player, new String[]{"accept", args[3]});
            }
            case "deny" -> {
                if (args.length != 4) { msg(player, "", "Użycie: /pvpclan manage applications deny <gracz>"); yield true; }
                yield deny(player, new String[]{"deny", args[3]});
            }
            default -> { msg(player, "", "Użycie: /pvpclan manage applications <view|accept|deny> [gracz]"); yield true; }
        };
    }

    public boolean join(Player player, Command command, String label, String[] args) {
        // The delegate handles players already in a clan, wrong argument counts, and, on the next
        // lines, unknown clan names, so its own messages and rules apply there.
        if (args.length != 2 || clans.getClan(player) != null) return delegate.onCommand(player, command, label, args);
        ClanManager.Clan clan = clans.getClan(args[1]);
        if (clan == null) return delegate.onCommand(player, command, label, args);
        // A rival anywhere among the current members blocks both open entry and an application.
        if (containsRival(clan, player.getUniqueId())) {
            msg(player, "", "");
            return true;
        }
        // A clan with open entry skips the application queue and the cooldown check below, and is
        // joined through the delegate.
        if (access.isOpenEntry(clan)) {
            boolean result = delegate.onCommand(player, command, label, args);
            // Pending applications are cleared only if the delegate really placed the player in
            // this clan, compared by reference, so a failed join leaves them intact.
            if (clans.getClan(player) == clan) applications.removeAll(player.getUniqueId());
            return result;
        }
        // A positive result means a membership-change cooldown is still running. formatRemaining
        // treats it as milliseconds.
        long remaining = clans.membershipRemaining(player);
        if (remaining > 0) { msg(player, ConcatCompat.c229(formatRemaining(remaining)), ConcatCompat.c230(formatRemaining(remaining))); return true; }
        if (applications.hasApplication(player, clan)) {
            msg(player, ConcatCompat.c231(clan.getName()), ConcatCompat.c232(clan.getName()));
            return true;
        }
        // When submit returns false, the player gets a message and the owner is not notified.
        if (!applications.submit(player, clan)) {
            msg(player, "", "");
            return true;
        }
        msg(player, ConcatCompat.c233(clan.getName()), ConcatCompat.c234(clan.getName()));
        // Only the owner is notified, and only if online. Other application approvers get no
        // message here.
        Player owner = onlinePlayer(clan.getOwner());
        if (owner != null) msg(owner, ConcatCompat.c235(player.getName(), player.getName(), player.getName()), ConcatCompat.c236(player.getName(), player.getName(), player.getName()));
        return true;
    }

    /**
     * Any clan member may view the list; unlike accept and deny, there is no canReview check.
     */
    public boolean applications(Player player, String[] args) {
        if (args.length != 1) { msg(player, "", "Użycie: /pvpclan manage applications view"); return true; }
        ClanManager.Clan clan = clans.getClan(player); if (clan == null) { msg(player, "", "Nie jesteś w klanie."); return true; }
        List<UUID> pending = new ArrayList<>(applications.getApplications(clan));
        // safeLower maps a null stored name to "", so such applicants sort first instead of
        // throwing.
        pending.sort(Comparator.comparing(id -> safeLower(applications.getApplicantName(id))));
        if (pending.isEmpty()) { msg(player, "", ""); return true; }
        OpvpMessages.send(player, ConcatCompat.c237(pl() ? "Podania do klanu " : "Applications to ", clan.getName(), pending.size()));
        for (UUID id : pending) {
            String name = applications.getApplicantName(id); if (name == null || name.isEmpty()) name = nameFor(id);
            OpvpMessages.send(player, ConcatCompat.c238(name));
        }
        return true;
    }

    /**
     * The permission check comes before the argument count, so a player without review rights is
     * refused even with bad syntax. After that the order is: find the application, drop it if
     * stale, check the cooldown, check rivals, then accept.
     */
    public boolean accept(Player player, String[] args) {
        ClanManager.Clan clan = clans.getClan(player); if (!canReview(player, clan)) return reviewDenied(player, clan);
        if (args.length != 2) { msg(player, "", "Użycie: /pvpclan manage applications accept <gracz>"); return true; }
        UUID applicant = findApplicant(clan, args[1]); if (applicant == null) { msg(player, "", ""); return true; }
        String name = applicantName(applicant);
        // If the applicant has joined some clan since applying, the application is removed rather
        // than left pending.
        if (clans.getClan(applicant) != null) { applications.remove(clan, applicant); msg(player, ConcatCompat.c239(name), ConcatCompat.c240(name)); return true; }
        // This call takes the applicant's UUID rather than a Player, unlike the check in join.
        long remaining = applications.membershipRemaining(applicant); if (remaining > 0) { msg(player, ConcatCompat.c241(name, formatRemaining(remaining)), ConcatCompat.c242(name, formatRemaining(remaining))); return true; }
        // Rivals are checked again here because the member list may have changed since the
        // application was submitted.
        if (containsRival(clan, applicant)) { msg(player, ConcatCompat.c243(name), ConcatCompat.c244(name)); return true; }
        if (!applications.accept(clan, applicant)) { msg(player, "", ""); return true; }
        msg(player, ConcatCompat.c245(name), ConcatCompat.c246(name));
        Player target = onlinePlayer(applicant); if (target != null) msg(target, ConcatCompat.c247(clan.getName()), ConcatCompat.c248(clan.getName()));
        return true;
    }

    /**
     * Denying only removes the application; the applicant is told if online.
     */
    public boolean deny(Player player, String[] args) {
        ClanManager.Clan clan = clans.getClan(player); if (!canReview(player, clan)) return reviewDenied(player, clan);
        if (args.length != 2) { msg(player, "", "Użycie: /pvpclan manage applications deny <gracz>"); return true; }
        UUID applicant = findApplicant(clan, args[1]); if (applicant == null) { msg(player, "", ""); return true; }
        String name = applicantName(applicant); applications.remove(clan, applicant);
        msg(player, ConcatCompat.c249(name), ConcatCompat.c250(name));
        Player target = onlinePlayer(applicant); if (target != null) msg(target, ConcatCompat.c251(clan.getName()), ConcatCompat.c252(clan.getName()));
        return true;
    }

    /**
     * args start with "modify". Non-members and a missing option go to the delegate. The admins
     * option needs the owner, while application_approvers, open_entry and all other options accept
     * the owner or a clan admin.
     */
    public boolean modify(Player player, Command command, String label, String[] args) {
        ClanManager.Clan clan = clans.getClan(player);
        if (clan == null) return delegate.onCommand(player, command, label, args);
        if (args.length < 2) return delegate.onCommand(player, command, label, args);
        String option = args[1].toLowerCase(Locale.ROOT);
        // privilegedPlayer means clan owner; localAdmin means holding the admin role in
        // ClanAccessManager.
        boolean privilegedPlayer = clan.isOwner(player), localAdmin = access.isAdmin(clan, player.getUniqueId());
        if ("admins".equals(option)) { if (!privilegedPlayer) { msg(player, "", "Tylko właściciel klanu może zarządzać administratorami."); return true; } return roleModification(player, clan, args, true); }
        if ("application_approvers".equals(option)) { if (!privilegedPlayer && !localAdmin) { msg(player, "", ""); return true; } return roleModification(player, clan, args, false); }
        if ("open_entry".equals(option)) {
            if (!privilegedPlayer && !localAdmin) { msg(player, "", "Tylko właściciel klanu lub administrator może zmienić otwarty wstęp."); return true; }
            // parseBoolean returns null for anything but true or false, ignoring case. That is
            // tested here before the unboxing on the next line, which would otherwise throw.
            if (args.length != 3 || parseBoolean(args[2]) == null) { msg(player, "", "Użycie: /pvpclan manage modify open_entry <true|false>"); return true; }
            boolean requested = parseBoolean(args[2]);
            // Only enabling is blocked by the server setting; disabling is always allowed.
            if (requested && !access.isOpenEntryAllowedByServer()) { msg(player, "", "Otwarty wstęp jest wyłączony w konfiguracji serwera."); return true; }
            // "Already set" is reported only when the stored value matches and was set explicitly.
            // A matching default is still written, so it becomes explicit.
            if (access.configuredOpenEntry(clan) == requested && access.hasExplicitOpenEntry(clan)) { msg(player, ConcatCompat.c253(requested), ConcatCompat.c254(requested)); return true; }
            access.setOpenEntry(clan, requested); msg(player, ConcatCompat.c255(requested), ConcatCompat.c256(requested));
            return true;
        }
        if (!privilegedPlayer && !localAdmin) { msg(player, "", "Tylko właściciel klanu lub administrator klanu może zmieniać ustawienia klanu."); return true; }
        // The proxy makes the delegate see the owner's UUID so its owner-only checks pass. Every
        // other call goes to the real player, so replies still reach the admin.
        if (localAdmin && !privilegedPlayer) player = ownerIdentity(player, clan.getOwner());
        return delegate.onCommand(player, command, label, args);
    }

    /**
     * args are ["modify", option, operation, name]. The admin flag chooses between the admin set
     * and the approver set. "list" needs exactly three words; add and remove need four and a
     * current member who is not the owner.
     */
    public boolean roleModification(Player player, ClanManager.Clan clan, String[] args, boolean admin) {
        String option = admin ? "admins" : "application_approvers";
        if (args.length < 3) { msg(player, ConcatCompat.c257(option), ConcatCompat.c258(option)); return true; }
        String operation = args[2].toLowerCase(Locale.ROOT);
        // The set is read once here, but only the list branch uses it.
        Set<UUID> roles = admin ? access.getAdmins(clan) : access.getApplicationApprovers(clan);
        if ("list".equals(operation)) {
            if (args.length != 3) { msg(player, ConcatCompat.c259(option), ConcatCompat.c260(option)); return true; }
            if (roles.isEmpty()) { msg(player, admin ? "This clan has no additional admins." : "This clan has no additional application approvers.", admin ? "Ten klan nie ma dodatkowych administratorów." : "Ten klan nie ma dodatkowych osób zatwierdzających podania."); return true; }
            OpvpMessages.send(player, ConcatCompat.c261(admin ? pl() ? "Administratorzy klanu:" : "" : pl() ? "Osoby zatwierdzające podania:" : ""));
            for (UUID id : sortByName(roles)) OpvpMessages.send(player, ConcatCompat.c262(nameFor(id)));
            return true;
        }
        if (!"add".equals(operation) && !"remove".equals(operation)) { msg(player, "", "Działanie musi mieć wartość add, remove lub list."); return true; }
        if (args.length != 4) { msg(player, ConcatCompat.c263(option), ConcatCompat.c264(option)); return true; }
        UUID target = findMember(clan, args[3]); if (target == null) { msg(player, "That player is not a member of your clan.", "Ten gracz nie jest członkiem twojego klanu."); return true; }
        if (clan.getOwner().equals(target)) { msg(player, "", "Właściciel klanu ma już wszystkie uprawnienia klanowe."); return true; }
        // The add and remove calls return whether the role set changed, so false means the member
        // already had, or did not have, that role.
        String targetName = nameFor(target); boolean changed = admin ? ("add".equals(operation) ? access.addAdmin(clan, target) : access.removeAdmin(clan, target)) : ("add".equals(operation) ? access.addApplicationApprover(clan, target) : access.removeApplicationApprover(clan, target));
        if (!changed) { msg(player, ConcatCompat.c265(targetName, "add".equals(operation) ? " already has that role." : " does not have that role."), ConcatCompat.c266(targetName, "add".equals(operation) ? "" : "")); return true; }
        msg(player, ConcatCompat.c267("add".equals(operation) ? "Added " : "Removed ", targetName, admin ? " as a clan admin." : " as an application approver."), ConcatCompat.c268("add".equals(operation) ? "Dodano " : "Usunięto ", targetName, admin ? " jako administratora klanu." : " jako osobę zatwierdzającą podania."));
        return true;
    }

    /**
     * args are ["manage","kick",name], and only the owner may kick. All state is edited in memory
     * first and saved afterwards.
     */
    public boolean kick(Player player, String[] args) {
        if (args.length != 3) { msg(player, "", "Użycie: /pvpclan manage kick <gracz>"); return true; }
        ClanManager.Clan clan = clans.getClan(player); if (clan == null) { msg(player, "", "Nie jesteś w klanie."); return true; }
        if (!clan.isOwner(player)) { msg(player, "", "Tylko właściciel klanu może wyrzucać członków klanu."); return true; }
        UUID target = findMember(clan, args[2]); if (target == null) { msg(player, "That player is not a member of your clan.", "Ten gracz nie jest członkiem twojego klanu."); return true; }
        if (clan.getOwner().equals(target)) { msg(player, "", "Właściciela klanu nie można wyrzucić."); return true; }
        String targetName = nameFor(target);
        try {
            clan.members.remove(target);
            // ClanManager keeps its membership bookkeeping in private maps
            Map<UUID, ClanManager.Clan> membership = privateMap(clans, "membership");
            // privateMap throws if either field is absent, so both lookups happen before any map
            // is changed.
            Map<UUID, Long> lastMembershipChange = privateMap(clans, "lastMembershipChange");
            membership.remove(target);
            // The kick time is recorded in epoch milliseconds for the removed player.
            lastMembershipChange.put(target, System.currentTimeMillis());
            // Role and application entries are cleared so the kicked player keeps no clan rights
            // or pending requests.
            access.removeAdmin(clan, target);
            access.removeApplicationApprover(clan, target);
            applications.removeAll(target);
            // Both stores are saved only after every in-memory edit has succeeded.
            clans.save();
            ClanFeatureAccess.saveAll();
            msg(player, ConcatCompat.c269(targetName), ConcatCompat.c270(targetName));
            Player online = onlinePlayer(target); if (online != null) msg(online, ConcatCompat.c271(clan.getName()), ConcatCompat.c272(clan.getName()));
        } catch (ReflectiveOperationException exception) {
            // This message appears when a reflective lookup fails; neither store is saved in that
            // case.
            msg(player, "The player could not be kicked because clan data could not be updated.", "Nie udało się wyrzucić gracza, ponieważ nie można było zaktualizować danych klanu.");
        }
        return true;
    }

    /**
     * Reads a field declared on the owner's exact runtime class (superclasses are not searched)
     * and disables access checks. It returns the field's own map object with an unchecked cast, so
     * changes to it write straight into the owner.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> privateMap(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name); field.setAccessible(true); return (Map<K, V>) field.get(owner);
    }

    /**
     * The base commands are listed first with localized descriptions, then the manage commands,
     * which are fixed text.
     */
    public boolean help(Player player) {
        OpvpMessages.send(player, ConcatCompat.c273(pl() ? "Komendy klanowe:" : ""));
        OpvpMessages.send(player, ConcatCompat.c274(pl() ? "" : "create a clan"));
        OpvpMessages.send(player, ConcatCompat.c275(pl() ? "" : "join or submit an application"));
        OpvpMessages.send(player, ConcatCompat.c276(pl() ? "opuść klan" : "leave your clan"));
        OpvpMessages.send(player, ConcatCompat.c277(pl() ? "pokaż informacje o klanie" : "show clan information"));
        OpvpMessages.send(player, ConcatCompat.c278(pl() ? "" : "list all clans"));
        OpvpMessages.send(player, "§e/pvpclan manage applications <view|accept|deny> [player]");
        OpvpMessages.send(player, "§e/pvpclan manage modify <option> <value>");
        OpvpMessages.send(player, "§e/pvpclan manage kick <player>");
        OpvpMessages.send(player, "§e/pvpclan manage disband");
        OpvpMessages.send(player, ConcatCompat.c279(pl() ? "Opcje modify: pvp, pvpdrops, autonomy, pvp_cooldown, pvpdrops_cooldown, friendly_fire, open_entry, application_approvers, admins" : "Modify options: pvp, pvpdrops, autonomy, pvp_cooldown, pvpdrops_cooldown, friendly_fire, open_entry, application_approvers, admins"));
        return true;
    }
    /**
     * A player with no clan never passes; everything else depends on
     * ClanAccessManager.isApplicationApprover.
     */
    public boolean canReview(Player player, ClanManager.Clan clan) { return clan != null && access.isApplicationApprover(clan, player.getUniqueId()); }
    /**
     * Returns true so that callers can return its result directly as the command outcome.
     */
    public boolean reviewDenied(Player player, ClanManager.Clan clan) {
        if (clan == null) msg(player, "", "Nie jesteś w klanie.");
        else msg(player, "", "Tylko właściciel klanu lub osoba zatwierdzająca podania może to zrobić.");
        return true;
    }
    /**
     * The applicant's own UUID is skipped, so a member is never treated as their own rival. An
     * empty member list gives false.
     */
    public boolean containsRival(ClanManager.Clan clan, UUID applicant) { for (UUID member : clan.getMembers()) if (!member.equals(applicant) && RivalAccess.isRival(applicant, member)) return true; return false; }
    /**
     * Names are matched ignoring case, using the stored name or, if that is empty, a resolved
     * name. The first match in the order of getApplications wins.
     */
    public UUID findApplicant(ClanManager.Clan clan, String name) { for (UUID id : applications.getApplications(clan)) { String stored = applications.getApplicantName(id); if (stored == null || stored.isEmpty()) stored = nameFor(id); if (stored.equalsIgnoreCase(name)) return id; } return null; }
    /**
     * nameFor is resolved for each member in turn, possibly with an offline-player lookup each
     * time.
     */
    public UUID findMember(ClanManager.Clan clan, String name) { for (UUID id : clan.getMembers()) if (nameFor(id).equalsIgnoreCase(name)) return id; return null; }
    public String applicantName(UUID id) { String name = applications.getApplicantName(id); return name == null || name.isEmpty() ? nameFor(id) : name; }
    /**
     * The ids are copied into a new list so sorting never changes the caller's collection.
     */
    public List<UUID> sortByName(Collection<UUID> ids) { List<UUID> sorted = new ArrayList<>(ids); sorted.sort(Comparator.comparing(id -> safeLower(nameFor(id)))); return sorted; }
    /**
     * Lookup order: the online player's name, then the server's offline-player record reached by
     * reflection, and finally the UUID string. Reflection failures fall through silently to the
     * UUID.
     */
    public String nameFor(UUID id) { Player online = onlinePlayer(id); if (online != null && online.getName() != null) return online.getName(); try { Object server = plugin.getClass().getMethod("getServer").invoke(plugin); Object offline = server.getClass().getMethod("getOfflinePlayer", UUID.class).invoke(server, id); Object name = offline.getClass().getMethod("getName").invoke(offline); if (name instanceof String value && !value.isEmpty()) return value; } catch (ReflectiveOperationException ignored) { } return id.toString(); }
    /**
     * Calls Bukkit.getPlayer(UUID) reflectively, returning null when the player is offline or the
     * lookup fails.
     */
    public Player onlinePlayer(UUID id) { try { Object result = Class.forName("org.bukkit.Bukkit").getMethod("getPlayer", UUID.class).invoke(null, id); return result instanceof Player p ? p : null; } catch (ReflectiveOperationException ignored) { return null; } }
    /** Wraps the player so that getUniqueId() reports the clan owner, letting the delegate apply an admin's settings change. */
    public Player ownerIdentity(Player real, UUID owner) { InvocationHandler handler = (proxy, method, args) -> { if ("getUniqueId".equals(method.getName()) && method.getParameterCount() == 0) return owner; if ("equals".equals(method.getName()) && method.getParameterCount() == 1) return proxy == args[0]; if ("hashCode".equals(method.getName()) && method.getParameterCount() == 0) return System.identityHashCode(proxy); if ("toString".equals(method.getName()) && method.getParameterCount() == 0) return real.toString(); try { return method.invoke(real, args); } catch (InvocationTargetException exception) { throw exception.getCause(); } }; return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[]{Player.class}, handler); }
    /**
     * Returns a Boolean wrapper so that null can mean "neither true nor false".
     */
    public Boolean parseBoolean(String input) { if ("true".equalsIgnoreCase(input)) return true; if ("false".equalsIgnoreCase(input)) return false; return null; }
    /**
     * Milliseconds are rounded up to whole seconds, with a minimum of one. For example, 3,725,400
     * ms gives (3,725,400 + 999) / 1000 = 3726 s, which is 1 hour, 2 minutes and 6 seconds, so
     * c280(1, 2) is used. A value of 500 ms or 0 gives 1 second and goes to c282(1).
     */
    public String formatRemaining(long value) { long seconds = Math.max(1L, (value + 999L) / 1000L), hours = seconds / 3600L, minutes = seconds % 3600L / 60L, remainingSeconds = seconds % 60L; if (hours > 0) return ConcatCompat.c280(hours, minutes); if (minutes > 0) return ConcatCompat.c281(minutes, remainingSeconds); return ConcatCompat.c282(remainingSeconds); }
    /**
     * Sends the second text when pl() is true and the first otherwise, always through c283.
     */
    public void msg(Player player, String english, String polish) { OpvpMessages.send(player, ConcatCompat.c283((pl() ? polish : english))); }
    /**
     * Compares the plugin language code, ignoring case, against a fixed code. With no language set
     * it is false.
     */
    public boolean pl() { return plugin.getLanguage() != null && "".equalsIgnoreCase(plugin.getLanguage().getCode()); }
    public static String safeLower(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT); }

    /**
     * Returns an empty list when clans are disabled or the sender is not a player. Each suggestion
     * set is filtered by partial against the word being typed.
     */
    @Override public java.util.List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!FeatureSwitches.clansEnabled()) return Collections.emptyList(); if (!(sender instanceof Player player) || args == null) return Collections.emptyList();
        ClanManager.Clan clan = clans.getClan(player);
        if (args.length == 1) return partial(args[0], Arrays.asList("help", "info", "join", "leave", "list", "create", "manage"));
        if ("manage".equalsIgnoreCase(args[0])) {
            if (args.length == 2) return partial(args[1], Arrays.asList("applications", "disband", "modify", "kick"));
            if ("applications".equalsIgnoreCase(args[1])) {
                if (args.length == 3) return partial(args[2], Arrays.asList("view", "accept", "deny"));
                // Applicant names are offered only to players who pass canReview; the
                // LinkedHashSet drops duplicate names.
                if (args.length == 4 && ("accept".equalsIgnoreCase(args[2]) || "deny".equalsIgnoreCase(args[2]))) { LinkedHashSet<String> names = new LinkedHashSet<>(); if (canReview(player, clan)) for (UUID id : applications.getApplications(clan)) names.add(applicantName(id)); return partial(args[3], names); }
            } else if ("modify".equalsIgnoreCase(args[1])) {
                // The delegate's own modify options are merged with the three options added here,
                // and the set removes any overlap.
                if (args.length == 3) { LinkedHashSet<String> values = new LinkedHashSet<>(); java.util.List<String> legacy = delegate.onTabComplete(sender, command, label, new String[]{"modify", args[2]}); if (legacy != null) values.addAll(legacy); values.addAll(Arrays.asList("application_approvers", "admins", "open_entry")); return partial(args[2], values); }
                if (args.length == 4) { String option = args[2].toLowerCase(Locale.ROOT); if ("application_approvers".equals(option) || "admins".equals(option)) return partial(args[3], Arrays.asList("add", "remove", "list")); if ("open_entry".equals(option)) return partial(args[3], Arrays.asList("true", "false")); java.util.List<String> legacy = delegate.onTabComplete(sender, command, label, new String[]{"modify", args[2], args[3]}); return legacy == null ? Collections.emptyList() : legacy; }
                // For add, members without the role are suggested; for remove, members with it.
                // The owner is always left out. Other options fall back to the delegate.
                if (args.length == 5) { String option = args[2].toLowerCase(Locale.ROOT), operation = args[3].toLowerCase(Locale.ROOT); if (clan != null && ("application_approvers".equals(option) || "admins".equals(option)) && ("add".equals(operation) || "remove".equals(operation))) { LinkedHashSet<String> names = new LinkedHashSet<>(); Set<UUID> roles = "admins".equals(option) ? access.getAdmins(clan) : access.getApplicationApprovers(clan); for (UUID id : clan.getMembers()) if (!clan.getOwner().equals(id) && (("add".equals(operation) && !roles.contains(id)) || ("remove".equals(operation) && roles.contains(id)))) names.add(nameFor(id)); return partial(args[4], names); } java.util.List<String> legacy = delegate.onTabComplete(sender, command, label, new String[]{"modify", args[2], args[3], args[4]}); return legacy == null ? Collections.emptyList() : legacy; }
            } else if ("kick".equalsIgnoreCase(args[1]) && args.length == 3) { LinkedHashSet<String> names = new LinkedHashSet<>(); if (clan != null && clan.isOwner(player)) for (UUID id : clan.getMembers()) if (!clan.getOwner().equals(id)) names.add(nameFor(id)); return partial(args[2], names); }
            return Collections.emptyList();
        }
        // Arguments for the base subcommands are completed by the delegate, with null mapped to an
        // empty list.
        if (Arrays.asList("create", "join", "leave", "info", "list").contains(args[0].toLowerCase(Locale.ROOT))) { java.util.List<String> legacy = delegate.onTabComplete(sender, command, label, args); return legacy == null ? Collections.emptyList() : legacy; }
        return Collections.emptyList();
    }
    /**
     * Matches by prefix ignoring case; a null token matches everything. Results are sorted
     * case-insensitively. For example, "Ap" against [disband, applications] gives [applications].
     */
    public static java.util.List<String> partial(String token, Collection<String> values) { String value = token == null ? "" : token.toLowerCase(Locale.ROOT); java.util.List<String> result = new ArrayList<>(); for (String candidate : values) if (candidate != null && candidate.toLowerCase(Locale.ROOT).startsWith(value)) result.add(candidate); result.sort(String.CASE_INSENSITIVE_ORDER); return result; }
}
