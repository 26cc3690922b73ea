/*
 * Handles the /pvpclan command for players: it runs join applications, rival checks, role
 * management, open entry and kicks itself, and passes create, list, info, leave, disband and most
 * modify options to a wrapped PvpClanCommand. onCommand first checks the global clan switch and
 * sends non-player senders straight to the delegate. It then dispatches on the first argument, and
 * "manage" fans out to applications, disband, modify and kick, rebuilding argument arrays into the
 * shapes the delegate or the local helpers expect. ClanManager, ClanApplicationManager and
 * ClanAccessManager hold the shared clan state; the constructor builds the latter two and
 * registers them with ClanFeatureAccess. Every message picks English or Polish text through pl(),
 * and tab completion follows the same command tree, merging the delegate's suggestions with those
 * for the options handled here.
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

import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Serves as both executor and tab completer, so both paths must agree on the subcommand shapes
 * described below.
 */
public final class RivalAwarePvpClanCommand implements CommandExecutor, TabCompleter {
    /**
     * Put in front of every line sent through msg and in front of each list header.
     */
    private static final String PREFIX = "§6[SERVER]: 🛡 ";

    private final OpvpPlugin plugin;
    private final ClanManager clans;
    private final PvpClanCommand delegate;
    private final ClanApplicationManager applications;
    private final ClanAccessManager access;

    /**
     * ClanApplicationConfig.ensure is called before either manager is built, and install hands the
     * same manager instances to ClanFeatureAccess, whose saveAll is later used by kick.
     */
    public RivalAwarePvpClanCommand(OpvpPlugin plugin, ClanManager clans) {
        this.plugin = plugin;
        this.clans = clans;
        ClanApplicationConfig.ensure(plugin);
        this.delegate = new PvpClanCommand(plugin, clans);
        this.applications = new ClanApplicationManager(plugin, clans);
        this.access = new ClanAccessManager(plugin, clans);
        ClanFeatureAccess.install(applications, access);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before the sender type, so the console is also refused while clans are switched
        // off; returning true stops Bukkit from printing its own usage text.
        if (!FeatureSwitches.clansEnabled()) {
            FeatureSwitches.sendClansDisabled(sender);
            return true;
        }
        // Non-player senders skip all of the application, role and rival logic below and get only
        // the delegate's behaviour.
        if (!(sender instanceof Player player)) return delegate.onCommand(sender, command, label, args);
        // A null or empty argument array, or "help" in any case, shows the help list instead of
        // reaching the switch.
        if (args == null || args.length == 0 || "help".equalsIgnoreCase(args[0])) return help(player);
        // Lowercased with Locale.ROOT, so subcommand matching ignores case whatever the server's
        // default locale is.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "manage" -> {
                return manage(player, command, label, args);
            }
            // These four are passed through with the original, unmodified argument array.
            case "create", "list", "info", "leave" -> {
                return delegate.onCommand(sender, command, label, args);
            }
            case "join" -> {
                return join(player, command, label, args);
            }
            default -> {
                msg(player, "", "Nieznana komenda klanowa. Użyj /pvpclan help.");
                return true;
            }
        }
    }

    /**
     * Here args[0] is "manage" and args[1] names the action; each branch checks its own argument
     * count.
     */
    private boolean manage(Player player, Command command, String label, String[] args) {
        if (args.length < 2) {
            msg(player, "", "Użycie: /pvpclan manage <applications|disband|modify|kick>");
            return true;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "applications" -> {
                return manageApplications(player, command, label, args);
            }
            case "disband" -> {
                if (args.length != 2) {
                    msg(player, "", "Użycie: /pvpclan manage disband");
                    return true;
                }
                // The delegate receives its own top-level form {"disband"} rather than the
                // two-word manage form.
                return delegate.onCommand(player, command, label, new String[]{"disband"});
            }
            case "modify" -> {
                // Drops "manage" and puts "modify" at index 0, e.g.
                // ["manage","modify","pvp","true"] (length 4) becomes ["modify","pvp","true"]
                // (length 3) by copying from index 2; for just ["manage","modify"] the result is
                // ["modify"] and zero elements are copied.
                String[] modifyArgs = new String[args.length - 1];
                modifyArgs[0] = "modify";
                System.arraycopy(args, 2, modifyArgs, 1, args.length - 2);
                return modify(player, command, label, modifyArgs);
            }
            case "kick" -> {
                // kick gets the full array, so the target name sits at args[2].
                return kick(player, args);
            }
            default -> {
                msg(player, "", "Użycie: /pvpclan manage <applications|disband|modify|kick>");
                return true;
            }
        }
    }

    /**
     * Converts the manage form into the short arrays {"applications"}, {"accept", name} and
     * {"deny", name} that the helpers check; view needs exactly three arguments, accept and deny
     * exactly four.
     */
    private boolean manageApplications(Player player, Command command, String label, String[] args) {
        if (args.length < 3) {
            msg(player, "", "Użycie: /pvpclan manage applications <view|accept|deny> [gracz]");
            return true;
        }
        String action = args[2].toLowerCase(Locale.ROOT);
        if ("view".equals(action)) {
            if (args.length != 3) {
                msg(player, "", "Użycie: /pvpclan manage applications view");
                return true;
            }
            return applications(player, new String[]{"applications"});
        }
        if ("accept".equals(action)) {
            if (args.length != 4) {
                msg(player, "", "Użycie: /pvpclan manage applications accept <gracz>");
                return true;
            }
            return accept(player, new String[]{"accept", args[3]});
        }
        if ("deny".equals(action)) {
            if (args.length != 4) {
                msg(player, "", "Użycie: /pvpclan manage applications deny <gracz>");
                return true;
            }
            return deny(player, new String[]{"deny", args[3]});
        }
        msg(player, "", "Użycie: /pvpclan manage applications <view|accept|deny> [gracz]");
        return true;
    }

    /**
     * Falls back to the delegate, with its own messages, when the request cannot become an
     * application: wrong argument count, the player already has a clan, or no clan has that name.
     */
    private boolean join(Player player, Command command, String label, String[] args) {
        if (args.length != 2) return delegate.onCommand(player, command, label, args);
        if (clans.getClan(player) != null) return delegate.onCommand(player, command, label, args);

        ClanManager.Clan target = clans.getClan(args[1]);
        if (target == null) return delegate.onCommand(player, command, label, args);
        // Runs before the open-entry and cooldown checks, so a rival of any member is refused on
        // both join routes.
        if (containsRival(target, player.getUniqueId())) {
            msg(player, "", "");
            return true;
        }
        // With open entry the delegate does the actual join; afterwards, if the player's clan is
        // now the target (compared by reference), every pending application the player has to any
        // clan is dropped.
        if (access.isOpenEntry(target)) {
            boolean joined = delegate.onCommand(player, command, label, args);
            if (clans.getClan(player) == target) applications.removeAll(player.getUniqueId());
            return joined;
        }

        // The membership cooldown only blocks new applications here; the open-entry route above
        // leaves that decision to the delegate.
        long remaining = clans.membershipRemaining(player);
        if (remaining > 0L) {
            msg(player,
                    "" + formatRemaining(remaining) + "",
                    "" + formatRemaining(remaining) + "");
            return true;
        }

        // An existing application to the same clan is reported instead of being submitted again.
        if (applications.hasApplication(player, target)) {
            msg(player,
                    "" + target.getName() + ".",
                    "" + target.getName() + ".");
            return true;
        }
        // A false result from submit is reported and nothing further happens, so the owner is not
        // notified.
        if (!applications.submit(player, target)) {
            msg(player, "", "");
            return true;
        }

        msg(player,
                "" + target.getName() + "",
                "Twoje podanie do klanu " + target.getName() + "");
        // Only the owner is notified, and only while online; other application approvers get no
        // message.
        Player owner = onlinePlayer(target.getOwner());
        if (owner != null) msg(owner,
                player.getName() + " applied to join your clan. Accept with /pvpclan manage applications accept " + player.getName() + ", deny with /pvpclan manage applications deny " + player.getName() + ", or view all with /pvpclan manage applications view.",
                player.getName() + " wysłał podanie do twojego klanu. Zaakceptuj je przez /pvpclan manage applications accept " + player.getName() + ", odrzuć przez /pvpclan manage applications deny " + player.getName() + " albo wyświetl wszystkie przez /pvpclan manage applications view.");
        return true;
    }

    /**
     * Only clan membership is checked here, not canReview, so any member of the clan can list its
     * applications.
     */
    private boolean applications(Player player, String[] args) {
        if (args.length != 1) {
            msg(player, "", "Użycie: /pvpclan manage applications view");
            return true;
        }
        ClanManager.Clan clan = clans.getClan(player);
        if (clan == null) {
            msg(player, "", "Nie jesteś w klanie.");
            return true;
        }
        // Sorting works on a copy, leaving the manager's collection in its own order; safeLower
        // turns a null stored name into a key that sorts ahead of every non-empty name.
        List<UUID> list = new ArrayList<>(applications.getApplications(clan));
        list.sort(Comparator.comparing(applicant -> safeLower(applications.getApplicantName(applicant))));
        if (list.isEmpty()) {
            msg(player, "", "");
            return true;
        }
        OpvpMessages.send(player, PREFIX + (pl() ? "Podania do klanu " : "Applications to ") + clan.getName() + " (" + list.size() + "):");
        for (UUID applicant : list) {
            String name = applications.getApplicantName(applicant);
            // The displayed name falls back to nameFor, while the sort key above uses only the
            // stored name.
            if (name == null || name.isEmpty()) name = nameFor(applicant);
            OpvpMessages.send(player, "" + name);
        }
        return true;
    }

    /**
     * Permission is checked before the argument count, so a player who cannot review gets the
     * denial message rather than the usage line.
     */
    private boolean accept(Player player, String[] args) {
        ClanManager.Clan clan = clans.getClan(player);
        if (!canReview(player, clan)) return reviewDenied(player, clan);
        if (args.length != 2) {
            msg(player, "", "Użycie: /pvpclan manage applications accept <gracz>");
            return true;
        }
        // Matches the typed name case-insensitively against stored names, or resolved names where
        // none is stored.
        UUID applicant = findApplicant(clan, args[1]);
        if (applicant == null) {
            msg(player, "", "");
            return true;
        }
        String name = applicantName(applicant);
        // An applicant who already joined any clan has this clan's application removed and is not
        // added.
        if (clans.getClan(applicant) != null) {
            applications.remove(clan, applicant);
            msg(player, name + " is already in a clan, so the application was removed.", name + " jest już w klanie, więc podanie zostało usunięte.");
            return true;
        }
        // Queried through the application manager by UUID, because only the applicant's UUID is at
        // hand here.
        long remaining = applications.membershipRemaining(applicant);
        if (remaining > 0L) {
            msg(player,
                    name + " still has a clan membership cooldown of " + formatRemaining(remaining) + ".",
                    name + " ma jeszcze cooldown członkostwa w klanie: " + formatRemaining(remaining) + ".");
            return true;
        }
        // Checked again at accept time because the clan's members may differ from when the
        // application was submitted.
        if (containsRival(clan, applicant)) {
            msg(player, name + " cannot join because one of their rivals is in this clan.", name + "");
            return true;
        }
        // applications.accept performs the join; on false the reviewer is told and the applicant
        // gets no message.
        if (!applications.accept(clan, applicant)) {
            msg(player, "", "");
            return true;
        }
        msg(player, "" + name + "", "Zaakceptowano gracza " + name + " do klanu.");
        Player online = onlinePlayer(applicant);
        if (online != null) msg(online, "" + clan.getName() + "", "Twoje podanie do klanu " + clan.getName() + " zostało zaakceptowane.");
        return true;
    }

    /**
     * Same permission and argument checks as accept, but the application is simply removed, with
     * no cooldown or rival checks.
     */
    private boolean deny(Player player, String[] args) {
        ClanManager.Clan clan = clans.getClan(player);
        if (!canReview(player, clan)) return reviewDenied(player, clan);
        if (args.length != 2) {
            msg(player, "", "Użycie: /pvpclan manage applications deny <gracz>");
            return true;
        }
        UUID applicant = findApplicant(clan, args[1]);
        if (applicant == null) {
            msg(player, "", "");
            return true;
        }
        String name = applicantName(applicant);
        applications.remove(clan, applicant);
        msg(player, "" + name + "", "" + name + ".");
        Player online = onlinePlayer(applicant);
        if (online != null) msg(online, "" + clan.getName() + "", "Twoje podanie do klanu " + clan.getName() + "");
        return true;
    }

    /**
     * Here args is already ["modify", option, ...] as rebuilt by manage.
     */
    private boolean modify(Player player, Command command, String label, String[] args) {
        ClanManager.Clan clan = clans.getClan(player);
        // Players without a clan or without an option go to the delegate, which produces its own
        // reply.
        if (clan == null) return delegate.onCommand(player, command, label, args);
        if (args.length < 2) return delegate.onCommand(player, command, label, args);

        String action = args[1].toLowerCase(Locale.ROOT);
        // owner and admin are computed once and decide access for every option below.
        boolean owner = clan.isOwner(player);
        boolean admin = access.isAdmin(clan, player.getUniqueId());
        // Managing admins is owner-only, while approvers and open entry are open to owners and
        // admins.
        if ("admins".equals(action)) {
            if (!owner) {
                msg(player, "", "Tylko właściciel klanu może zarządzać administratorami.");
                return true;
            }
            return roleModification(player, clan, args, true);
        }
        if ("application_approvers".equals(action)) {
            if (!owner && !admin) {
                msg(player, "", "");
                return true;
            }
            return roleModification(player, clan, args, false);
        }
        if ("open_entry".equals(action)) {
            if (!owner && !admin) {
                msg(player, "", "Tylko właściciel klanu lub administrator może zmienić otwarty wstęp.");
                return true;
            }
            // The first parseBoolean call validates the text; the second is unboxed only after a
            // non-null result has been confirmed.
            if (args.length != 3 || parseBoolean(args[2]) == null) {
                msg(player, "", "Użycie: /pvpclan manage modify open_entry <true|false>");
                return true;
            }
            boolean value = parseBoolean(args[2]);
            // Only enabling needs the server setting; setting false is always allowed.
            if (value && !access.isOpenEntryAllowedByServer()) {
                msg(player, "", "Otwarty wstęp jest wyłączony w konfiguracji serwera.");
                return true;
            }
            // "Already set" is reported only when an explicit value equal to the request is
            // stored; a matching value that comes from a default is still written, which makes it
            // explicit.
            if (access.configuredOpenEntry(clan) == value && access.hasExplicitOpenEntry(clan)) {
                msg(player, "" + value + ".", "open_entry jest już ustawione na " + value + ".");
                return true;
            }
            access.setOpenEntry(clan, value);
            msg(player, "" + value + ".", "Ustawiono open_entry na " + value + ".");
            return true;
        }

        // All other options (pvp, pvpdrops and so on) go to the delegate, but only for owners and
        // admins.
        if (!owner && !admin) {
            msg(player, "", "Tylko właściciel klanu lub administrator klanu może zmieniać ustawienia klanu.");
            return true;
        }
        // An admin who is not the owner is passed as a proxy reporting the owner's UUID, so the
        // delegate's owner checks succeed while its replies still reach the real player.
        if (admin && !owner) return delegate.onCommand(ownerIdentity(player, clan.getOwner()), command, label, args);
        return delegate.onCommand(player, command, label, args);
    }

    /**
     * Expects ["modify", option, operation, player]; the admins flag chooses which role set is
     * read and changed.
     */
    private boolean roleModification(Player player, ClanManager.Clan clan, String[] args, boolean admins) {
        String name = admins ? "admins" : "application_approvers";
        if (args.length < 3) {
            msg(player, "" + name + " <add|remove|list> [player]", "Użycie: /pvpclan manage modify " + name + " <add|remove|list> [gracz]");
            return true;
        }
        String operation = args[2].toLowerCase(Locale.ROOT);
        // Fetched up front but used only by the list branch.
        Set<UUID> roles = admins ? access.getAdmins(clan) : access.getApplicationApprovers(clan);
        if ("list".equals(operation)) {
            if (args.length != 3) {
                msg(player, "" + name + " list", "Użycie: /pvpclan manage modify " + name + " list");
                return true;
            }
            if (roles.isEmpty()) {
                msg(player,
                        admins ? "This clan has no additional admins." : "This clan has no additional application approvers.",
                        admins ? "Ten klan nie ma dodatkowych administratorów." : "Ten klan nie ma dodatkowych osób zatwierdzających podania.");
                return true;
            }
            // Sends one header line, then one line per holder, ordered by resolved name.
            OpvpMessages.send(player, PREFIX + (admins ? (pl() ? "Administratorzy klanu:" : "") : (pl() ? "Osoby zatwierdzające podania:" : "")));
            for (UUID role : sortByName(roles)) OpvpMessages.send(player, "" + nameFor(role));
            return true;
        }
        // Unknown operations are rejected before the argument count is checked.
        if (!"add".equals(operation) && !"remove".equals(operation)) {
            msg(player, "", "Działanie musi mieć wartość add, remove lub list.");
            return true;
        }
        if (args.length != 4) {
            msg(player, "" + name + " <add|remove> <player>", "Użycie: /pvpclan manage modify " + name + " <add|remove> <gracz>");
            return true;
        }
        // The target must be a current clan member, matched by the resolved name from nameFor.
        UUID uuid = findMember(clan, args[3]);
        if (uuid == null) {
            msg(player, "That player is not a member of your clan.", "Ten gracz nie jest członkiem twojego klanu.");
            return true;
        }
        // The owner is refused for both add and remove, since the owner already holds every clan
        // permission.
        if (clan.getOwner().equals(uuid)) {
            msg(player, "", "Właściciel klanu ma już wszystkie uprawnienia klanowe.");
            return true;
        }

        String playerName = nameFor(uuid);
        boolean changed;
        if (admins) {
            // The add and remove calls report whether the set changed, so false means the member
            // already had, or already lacked, the role.
            changed = "add".equals(operation) ? access.addAdmin(clan, uuid) : access.removeAdmin(clan, uuid);
        } else {
            changed = "add".equals(operation) ? access.addApplicationApprover(clan, uuid) : access.removeApplicationApprover(clan, uuid);
        }
        if (!changed) {
            msg(player,
                    playerName + ("add".equals(operation) ? " already has that role." : " does not have that role."),
                    playerName + ("add".equals(operation) ? "" : ""));
            return true;
        }
        msg(player,
                ("add".equals(operation) ? "Added " : "Removed ") + playerName + (admins ? " as a clan admin." : " as an application approver."),
                ("add".equals(operation) ? "Dodano " : "Usunięto ") + playerName + (admins ? " jako administratora klanu." : " jako osobę zatwierdzającą podania."));
        return true;
    }

    /**
     * Expects ["manage","kick",name]; only the owner passes, so clan admins cannot kick.
     */
    private boolean kick(Player player, String[] args) {
        if (args.length != 3) {
            msg(player, "", "Użycie: /pvpclan manage kick <gracz>");
            return true;
        }
        ClanManager.Clan clan = clans.getClan(player);
        if (clan == null) {
            msg(player, "", "Nie jesteś w klanie.");
            return true;
        }
        if (!clan.isOwner(player)) {
            msg(player, "", "Tylko właściciel klanu może wyrzucać członków klanu.");
            return true;
        }
        UUID uuid = findMember(clan, args[2]);
        if (uuid == null) {
            msg(player, "That player is not a member of your clan.", "Ten gracz nie jest członkiem twojego klanu.");
            return true;
        }
        if (clan.getOwner().equals(uuid)) {
            msg(player, "", "Właściciela klanu nie można wyrzucić.");
            return true;
        }

        String name = nameFor(uuid);
        try {
            // Removes the member from the clan object, then from ClanManager's membership map, and
            // records the current time as the player's last membership change; roles and
            // applications are then cleared and both stores saved.
            clan.members.remove(uuid);
            // ClanManager keeps these maps private, so they are reached by reflection
            Map<UUID, ?> membership = privateMap(clans, "membership");
            Map<UUID, Long> lastChange = privateMap(clans, "lastMembershipChange");
            membership.remove(uuid);
            lastChange.put(uuid, System.currentTimeMillis());
            access.removeAdmin(clan, uuid);
            access.removeApplicationApprover(clan, uuid);
            applications.removeAll(uuid);
            clans.save();
            ClanFeatureAccess.saveAll();
            msg(player, name + " was kicked from your clan.", name + "");
            Player online = onlinePlayer(uuid);
            if (online != null) msg(online, "" + clan.getName() + ".", "" + clan.getName() + ".");
        } catch (ReflectiveOperationException ignored) {
            msg(player,
                    "The player could not be kicked because clan data could not be updated.",
                    "Nie udało się wyrzucić gracza, ponieważ nie można było zaktualizować danych klanu.");
        }
        return true;
    }

    /**
     * getDeclaredField looks only at fields declared on the holder's exact runtime class, not its
     * superclasses, and the cast does not check the map's key or value types.
     */
    @SuppressWarnings("unchecked")
    private static <K, V> Map<K, V> privateMap(Object holder, String fieldName) throws ReflectiveOperationException {
        Field field = holder.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return (Map<K, V>) field.get(holder);
    }

    /**
     * The manage lines are the same in both languages; only the other descriptions switch.
     */
    private boolean help(Player player) {
        OpvpMessages.send(player, PREFIX + (pl() ? "Komendy klanowe:" : ""));
        OpvpMessages.send(player, "§e/pvpclan create <name> §7- " + (pl() ? "" : "create a clan"));
        OpvpMessages.send(player, "§e/pvpclan join <name> §7- " + (pl() ? "" : "join or submit an application"));
        OpvpMessages.send(player, "§e/pvpclan leave §7- " + (pl() ? "opuść klan" : "leave your clan"));
        OpvpMessages.send(player, "§e/pvpclan info <name> §7- " + (pl() ? "pokaż informacje o klanie" : "show clan information"));
        OpvpMessages.send(player, "§e/pvpclan list §7- " + (pl() ? "" : "list all clans"));
        OpvpMessages.send(player, "§e/pvpclan manage applications <view|accept|deny> [player]");
        OpvpMessages.send(player, "§e/pvpclan manage modify <option> <value>");
        OpvpMessages.send(player, "§e/pvpclan manage kick <player>");
        OpvpMessages.send(player, "§e/pvpclan manage disband");
        OpvpMessages.send(player, "" + (pl()
                ? "Opcje modify: pvp, pvpdrops, autonomy, pvp_cooldown, pvpdrops_cooldown, friendly_fire, open_entry, application_approvers, admins"
                : "Modify options: pvp, pvpdrops, autonomy, pvp_cooldown, pvpdrops_cooldown, friendly_fire, open_entry, application_approvers, admins"));
        return true;
    }

    /**
     * A null clan fails before the access manager is asked; whether the owner counts as an
     * approver is up to isApplicationApprover.
     */
    private boolean canReview(Player player, ClanManager.Clan clan) {
        return clan != null && access.isApplicationApprover(clan, player.getUniqueId());
    }

    /**
     * Separates "not in a clan" from "no permission"; it always returns true so callers can return
     * its result directly.
     */
    private boolean reviewDenied(Player player, ClanManager.Clan clan) {
        if (clan == null) msg(player, "", "Nie jesteś w klanie.");
        else msg(player, "", "Tylko właściciel klanu lub osoba zatwierdzająca podania może to zrobić.");
        return true;
    }

    /**
     * Skips the player's own entry and stops at the first other member for which
     * RivalAccess.isRival(player, member) holds.
     */
    private boolean containsRival(ClanManager.Clan clan, UUID player) {
        for (UUID member : clan.getMembers()) if (!member.equals(player) && RivalAccess.isRival(player, member)) return true;
        return false;
    }

    /**
     * Returns the first case-insensitive match in the manager's iteration order, or null when none
     * matches.
     */
    private UUID findApplicant(ClanManager.Clan clan, String name) {
        for (UUID uuid : applications.getApplications(clan)) {
            String applicant = applications.getApplicantName(uuid);
            if (applicant == null || applicant.isEmpty()) applicant = nameFor(uuid);
            if (applicant.equalsIgnoreCase(name)) return uuid;
        }
        return null;
    }

    /**
     * Resolves each member's name through nameFor, so a member with no known name matches only its
     * UUID string.
     */
    private UUID findMember(ClanManager.Clan clan, String name) {
        for (UUID uuid : clan.getMembers()) if (nameFor(uuid).equalsIgnoreCase(name)) return uuid;
        return null;
    }

    /**
     * Stored applicant name first, then nameFor; it never returns null because nameFor falls back
     * to the UUID string.
     */
    private String applicantName(UUID uuid) {
        String name = applications.getApplicantName(uuid);
        return name == null || name.isEmpty() ? nameFor(uuid) : name;
    }

    /**
     * Sorts a copy by lowercased resolved name and leaves the passed collection unchanged.
     */
    private List<UUID> sortByName(Collection<UUID> values) {
        List<UUID> list = new ArrayList<>(values);
        list.sort(Comparator.comparing(uuid -> safeLower(nameFor(uuid))));
        return list;
    }

    /**
     * Tries the online player's name, then the offline player's name found through reflection on
     * the plugin's getServer, and finally the UUID string; reflective failures are swallowed and
     * fall through to the UUID string.
     */
    private String nameFor(UUID uuid) {
        Player online = onlinePlayer(uuid);
        if (online != null && online.getName() != null) return online.getName();
        try {
            Object server = plugin.getClass().getMethod("getServer").invoke(plugin);
            Object offline = server.getClass().getMethod("getOfflinePlayer", UUID.class).invoke(server, uuid);
            Object name = offline.getClass().getMethod("getName").invoke(offline);
            if (name instanceof String s && !s.isEmpty()) return s;
        } catch (ReflectiveOperationException ignored) {
        }
        return uuid.toString();
    }

    /**
     * Calls Bukkit.getPlayer reflectively; returns null both when the player is offline and when
     * the reflective call fails.
     */
    private Player onlinePlayer(UUID uuid) {
        try {
            Object player = Class.forName("org.bukkit.Bukkit").getMethod("getPlayer", UUID.class).invoke(null, uuid);
            return player instanceof Player ? (Player) player : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    // Wraps the actor so that the delegate sees the clan owner's UUID; everything else goes to the real player
    private Player ownerIdentity(Player actor, UUID owner) {
        // equals and hashCode use the proxy's own identity, so it never equals the real player;
        // InvocationTargetException is unwrapped so callers see the exception the real Player
        // method threw.
        InvocationHandler handler = (proxy, method, args) -> {
            if ("getUniqueId".equals(method.getName()) && method.getParameterCount() == 0) return owner;
            if ("equals".equals(method.getName()) && method.getParameterCount() == 1) return proxy == args[0];
            if ("hashCode".equals(method.getName()) && method.getParameterCount() == 0) return System.identityHashCode(proxy);
            if ("toString".equals(method.getName()) && method.getParameterCount() == 0) return actor.toString();
            try {
                return method.invoke(actor, args);
            } catch (InvocationTargetException exception) {
                throw exception.getCause();
            }
        };
        // The proxy implements only the Player interface, so checks against any concrete server
        // class fail for it.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[]{Player.class}, handler);
    }

    /**
     * Returns a boxed value so that null can mean "neither true nor false", including for null
     * input.
     */
    private Boolean parseBoolean(String value) {
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        return null;
    }

    /**
     * Rounds up to whole seconds with a minimum of 1, e.g. 3,661,500 ms gives (3,661,500 + 999) /
     * 1000 = 3662 s, so hours 1 and minutes 62 / 60 = 1; seconds are dropped whenever hours are
     * shown, and 0 ms is shown as 1 second.
     */
    private String formatRemaining(long millis) {
        long seconds = Math.max(1L, (millis + 999L) / 1000L);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long remainingSeconds = seconds % 60L;
        if (hours > 0L) return hours + "" + minutes + "";
        if (minutes > 0L) return minutes + "" + remainingSeconds + "";
        return remainingSeconds + "";
    }

    /**
     * The language is chosen again on every call, so a language change applies to the next
     * message.
     */
    private void msg(Player player, String english, String polish) {
        OpvpMessages.send(player, PREFIX + (pl() ? polish : english));
    }

    /**
     * A null language setting always selects the English text.
     */
    private boolean pl() {
        return plugin.getLanguage() != null && "".equalsIgnoreCase(plugin.getLanguage().getCode());
    }

    /**
     * Null becomes an empty sort key, so comparators never see null.
     */
    private static String safeLower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns an empty list when clans are off, the sender is not a player, or args is null.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!FeatureSwitches.clansEnabled()) return Collections.emptyList();
        if (!(sender instanceof Player player) || args == null) return Collections.emptyList();
        // Looked up once and may be null; each branch that needs a clan checks for that.
        ClanManager.Clan clan = clans.getClan(player);

        if (args.length == 1) {
            return partial(args[0], Arrays.asList("help", "info", "join", "leave", "list", "create", "manage"));
        }
        if ("manage".equalsIgnoreCase(args[0])) {
            if (args.length == 2) return partial(args[1], Arrays.asList("applications", "disband", "modify", "kick"));
            if ("applications".equalsIgnoreCase(args[1])) {
                if (args.length == 3) return partial(args[2], Arrays.asList("view", "accept", "deny"));
                if (args.length == 4 && ("accept".equalsIgnoreCase(args[2]) || "deny".equalsIgnoreCase(args[2]))) {
                    // Applicant names are offered only to players who pass canReview, and the
                    // LinkedHashSet removes duplicate names.
                    LinkedHashSet<String> names = new LinkedHashSet<>();
                    if (canReview(player, clan)) for (UUID uuid : applications.getApplications(clan)) names.add(applicantName(uuid));
                    return partial(args[3], names);
                }
                return Collections.emptyList();
            }
            if ("modify".equalsIgnoreCase(args[1])) {
                if (args.length == 3) {
                    LinkedHashSet<String> options = new LinkedHashSet<>();
                    // The delegate is asked with the reshaped {"modify", text} to get its option
                    // names, the locally handled options are added, and partial filters and sorts
                    // the merged set.
                    List<String> delegated = delegate.onTabComplete(sender, command, label, new String[]{"modify", args[2]});
                    if (delegated != null) options.addAll(delegated);
                    options.addAll(Arrays.asList("application_approvers", "admins", "open_entry"));
                    return partial(args[2], options);
                }
                if (args.length == 4) {
                    String option = args[2].toLowerCase(Locale.ROOT);
                    if ("application_approvers".equals(option) || "admins".equals(option)) return partial(args[3], Arrays.asList("add", "remove", "list"));
                    if ("open_entry".equals(option)) return partial(args[3], Arrays.asList("true", "false"));
                    // Other options pass {"modify", option, value} to the delegate, and its list
                    // is returned without filtering here.
                    List<String> delegated = delegate.onTabComplete(sender, command, label, new String[]{"modify", args[2], args[3]});
                    return delegated == null ? Collections.emptyList() : delegated;
                }
                if (args.length == 5) {
                    String option = args[2].toLowerCase(Locale.ROOT);
                    String operation = args[3].toLowerCase(Locale.ROOT);
                    // For role add or remove, only non-owner members are suggested, limited to
                    // those lacking the role for add and those holding it for remove.
                    if (clan != null && ("application_approvers".equals(option) || "admins".equals(option))
                            && ("add".equals(operation) || "remove".equals(operation))) {
                        LinkedHashSet<String> names = new LinkedHashSet<>();
                        Set<UUID> roleMembers = "admins".equals(option) ? access.getAdmins(clan) : access.getApplicationApprovers(clan);
                        for (UUID member : clan.getMembers()) {
                            if (clan.getOwner().equals(member)) continue;
                            if ("add".equals(operation) && roleMembers.contains(member)) continue;
                            if ("remove".equals(operation) && !roleMembers.contains(member)) continue;
                            names.add(nameFor(member));
                        }
                        return partial(args[4], names);
                    }
                    List<String> delegated = delegate.onTabComplete(sender, command, label, new String[]{"modify", args[2], args[3], args[4]});
                    return delegated == null ? Collections.emptyList() : delegated;
                }
                return Collections.emptyList();
            }
            // Kick suggestions appear only for the owner and never include the owner.
            if ("kick".equalsIgnoreCase(args[1]) && args.length == 3) {
                LinkedHashSet<String> names = new LinkedHashSet<>();
                if (clan != null && clan.isOwner(player)) {
                    for (UUID member : clan.getMembers()) if (!clan.getOwner().equals(member)) names.add(nameFor(member));
                }
                return partial(args[2], names);
            }
            return Collections.emptyList();
        }
        // These pass-through subcommands send the original argument array to the delegate.
        if (Arrays.asList("create", "join", "leave", "info", "list").contains(args[0].toLowerCase(Locale.ROOT))) {
            List<String> delegated = delegate.onTabComplete(sender, command, label, args);
            return delegated == null ? Collections.emptyList() : delegated;
        }
        return Collections.emptyList();
    }

    /**
     * Keeps values that start with the prefix ignoring case, treats a null prefix as matching
     * everything, skips null values and sorts case-insensitively; e.g. prefix "m" over
     * ["list","modify","manage"] gives ["manage","modify"].
     */
    private static List<String> partial(String prefix, Collection<String> values) {
        String lowered = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String value : values) if (value != null && value.toLowerCase(Locale.ROOT).startsWith(lowered)) result.add(value);
        result.sort(String.CASE_INSENSITIVE_ORDER);
        return result;
    }
}
