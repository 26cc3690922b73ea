/*
 * Handles the /pvpclan command for players and adds rival checks, an application queue, per-clan
 * roles and member kicks on top of an existing PvpClanCommand. That delegate handles console
 * senders, the plain subcommands and most fallbacks. onCommand dispatches on the first argument,
 * and "manage" branches into applications, disband, modify and kick. Each branch either answers
 * directly or rebuilds the argument array in the shape the delegate or an inner handler expects.
 * The constructor must run first, because it ensures the application config, builds the delegate
 * and both managers, and installs the managers into ClanFeatureAccess. Player-facing text is
 * chosen in Polish or English by pl(), and onTabComplete mirrors the same command tree.
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

import me.evrilor.opvp.ClanManager.Clan;
import me.evrilor.opvp.classic.ConcatCompat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class RivalAwarePvpClanCommand implements CommandExecutor, TabCompleter {
    public static final String PREFIX = "§6[SERVER]: 🛡 ";

    public final OpvpPlugin plugin;
    public final ClanManager clans;
    /**
     * The older command handler that receives console senders, the create/leave/info/list/disband
     * subcommands and every case this class does not decide itself.
     */
    public final PvpClanCommand delegate;
    /**
     * Holds pending join applications per clan; join, the review commands, kick and tab completion
     * all read or change it.
     */
    public final ClanApplicationManager applications;
    /**
     * Holds per-clan admins, application approvers and open-entry settings.
     */
    public final ClanAccessManager access;

    /**
     * ClanApplicationConfig.ensure runs before any manager is built, and install hands both
     * managers to ClanFeatureAccess, whose saveAll is later called by kick.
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
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        if (!FeatureSwitches.clansEnabled()) {
            FeatureSwitches.sendClansDisabled(sender);
            return true;
        }
        if (!(sender instanceof Player)) return delegate.onCommand(sender, command, alias, args);

        Player player = (Player) sender;
        // A missing argument array, an empty one or a first word of "help" all show the help list.
        if (args == null || args.length == 0 || "help".equalsIgnoreCase(args[0])) return help(player);

        // Lowercasing with Locale.ROOT lets "JOIN" or "Join" match the same case whatever the
        // server's default locale is.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "join":
                return join(player, command, alias, args);
            case "create":
            case "leave":
            case "info":
            case "list":
                // These subcommands are forwarded with the original sender and arguments
                // unchanged.
                return delegate.onCommand(sender, command, alias, args);
            case "manage":
                return manage(player, command, alias, args);
            default:
                msg(player, "Unknown clan command. Use /pvpclan help.", "Nieznana komenda klanowa. Użyj /pvpclan help.");
                return true;
        }
    }

    /**
     * args[0] is "manage" here, so the sub-action is in args[1]. Each sub-action validates its own
     * argument count.
     */
    public boolean manage(Player player, Command command, String alias, String[] args) {
        if (args.length < 2) {
            msg(player, "Usage: /pvpclan manage <applications|disband|modify|kick>", "Użycie: /pvpclan manage <applications|disband|modify|kick>");
            return true;
        }

        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "applications":
                return manageApplications(player, command, alias, args);
            case "disband":
                if (args.length != 2) {
                    msg(player, "Usage: /pvpclan manage disband", "Użycie: /pvpclan manage disband");
                    return true;
                }
                // The delegate only knows the top-level form, so the call is rebuilt as just
                // ["disband"].
                return delegate.onCommand(player, command, alias, new String[]{"disband"});
            case "modify":
                // Drops the leading "manage" word. For example, ["manage","modify","pvp","true"]
                // (length 4) becomes ["modify","pvp","true"] (length 3). A bare
                // ["manage","modify"] becomes ["modify"], which modify then passes to the
                // delegate.
                String[] modifyArgs = new String[args.length - 1];
                modifyArgs[0] = "modify";
                System.arraycopy(args, 2, modifyArgs, 1, args.length - 2);
                return modify(player, command, alias, modifyArgs);
            case "kick":
                return kick(player, args);
            default:
                msg(player, "Usage: /pvpclan manage <applications|disband|modify|kick>", "Użycie: /pvpclan manage <applications|disband|modify|kick>");
                return true;
        }
    }

    /**
     * Expects ["manage","applications",action(,name)]. Each action checks the exact length and
     * then calls its handler with a shorter array, such as ["accept", name], so the handlers can
     * keep their own length checks.
     */
    public boolean manageApplications(Player player, Command command, String alias, String[] args) {
        if (args.length < 3) {
            msg(player, "Usage: /pvpclan manage applications <view|accept|deny> [player]", "Użycie: /pvpclan manage applications <view|accept|deny> [gracz]");
            return true;
        }

        String action = args[2].toLowerCase(Locale.ROOT);
        if ("view".equals(action)) {
            if (args.length != 3) {
                msg(player, "Usage: /pvpclan manage applications view", "Użycie: /pvpclan manage applications view");
                return true;
            }
            return applications(player, new String[]{"applications"});
        }
        if ("accept".equals(action)) {
            if (args.length != 4) {
                msg(player, "Usage: /pvpclan manage applications accept <player>", "Użycie: /pvpclan manage applications accept <gracz>");
                return true;
            }
            return accept(player, new String[]{"accept", args[3]});
        }
        if ("deny".equals(action)) {
            if (args.length != 4) {
                msg(player, "Usage: /pvpclan manage applications deny <player>", "Użycie: /pvpclan manage applications deny <gracz>");
                return true;
            }
            return deny(player, new String[]{"deny", args[3]});
        }

        msg(player, "Usage: /pvpclan manage applications <view|accept|deny> [player]", "Użycie: /pvpclan manage applications <view|accept|deny> [gracz]");
        return true;
    }

    /**
     * Only "join <clan>" by a clanless player naming an existing clan is decided here. Every other
     * shape goes to the delegate, which gives its own errors. The rival check comes before the
     * open-entry branch, so a rival can neither join an open clan nor apply to a closed one.
     */
    public boolean join(Player player, Command command, String alias, String[] args) {
        if (args.length != 2) return delegate.onCommand(player, command, alias, args);
        if (clans.getClan(player) != null) return delegate.onCommand(player, command, alias, args);

        Clan target = clans.getClan(args[1]);
        if (target == null) return delegate.onCommand(player, command, alias, args);

        if (containsRival(target, player.getUniqueId())) {
            msg(player, "You cannot join or apply to a clan containing one of your rivals.",
                    "Nie możesz dołączyć ani wysłać podania do klanu, w którym znajduje się twój rywal.");
            return true;
        }

        if (access.isOpenEntry(target)) {
            // On an open clan the delegate performs the actual join.
            boolean handled = delegate.onCommand(player, command, alias, args);
            // The reference comparison with the looked-up Clan shows whether the delegate's join
            // took effect. Only then are the player's pending applications to any clan cleared.
            if (clans.getClan(player) == target) applications.removeAll(player.getUniqueId());
            return handled;
        }

        // A positive remaining time from ClanManager blocks the application, and the wait is shown
        // through formatRemaining.
        long membershipRemaining = clans.membershipRemaining(player);
        if (membershipRemaining > 0L) {
            msg(player, ConcatCompat.c229(formatRemaining(membershipRemaining)),
                    ConcatCompat.c230(formatRemaining(membershipRemaining)));
            return true;
        }

        // A second application to the same clan is refused rather than resubmitted.
        if (applications.hasApplication(player, target)) {
            msg(player, ConcatCompat.c231(target.getName()), ConcatCompat.c232(target.getName()));
            return true;
        }

        if (!applications.submit(player, target)) {
            msg(player, "The application could not be submitted.", "Nie udało się wysłać podania.");
            return true;
        }

        msg(player, ConcatCompat.c233(target.getName()), ConcatCompat.c234(target.getName()));
        // The clan owner is told about the new application only if currently online.
        Player owner = onlinePlayer(target.getOwner());
        if (owner != null) msg(owner, ConcatCompat.c235(player.getName(), player.getName(), player.getName()),
                ConcatCompat.c236(player.getName(), player.getName(), player.getName()));
        return true;
    }

    /**
     * Expects exactly ["applications"], as built by manageApplications.
     */
    public boolean applications(Player player, String[] args) {
        if (args.length != 1) {
            msg(player, "Usage: /pvpclan manage applications view", "Użycie: /pvpclan manage applications view");
            return true;
        }
        Clan clan = clans.getClan(player);
        if (clan == null) {
            msg(player, "You are not in a clan.", "Nie jesteś w klanie.");
            return true;
        }

        // The pending set is copied before sorting so the manager's own collection is left
        // untouched. Names are lowercased, and a null name sorts as an empty string, so nameless
        // applicants come first.
        List<UUID> pending = new ArrayList<>(applications.getApplications(clan));
        pending.sort(Comparator.comparing(uuid -> safeLower(applications.getApplicantName(uuid))));
        if (pending.isEmpty()) {
            msg(player, "Your clan has no pending applications.", "Twój klan nie ma oczekujących podań.");
            return true;
        }

        player.sendMessage(ConcatCompat.c237(pl() ? "Podania do klanu " : "Applications to ", clan.getName(), pending.size()));
        for (UUID uuid : pending) {
            String name = applications.getApplicantName(uuid);
            // Uses the same fallback as applicantName, so nameless entries still print something.
            if (name == null || name.isEmpty()) name = nameFor(uuid);
            player.sendMessage(ConcatCompat.c238(name));
        }
        return true;
    }

    /**
     * The permission check comes before the usage check, so anyone who is not a reviewer gets the
     * denial whatever arguments they typed.
     */
    public boolean accept(Player player, String[] args) {
        Clan clan = clans.getClan(player);
        if (!canReview(player, clan)) return reviewDenied(player, clan);
        if (args.length != 2) {
            msg(player, "Usage: /pvpclan manage applications accept <player>", "Użycie: /pvpclan manage applications accept <gracz>");
            return true;
        }

        UUID applicant = findApplicant(clan, args[1]);
        if (applicant == null) {
            msg(player, "That player has no pending application to your clan.", "Ten gracz nie ma oczekującego podania do twojego klanu.");
            return true;
        }
        String applicantName = applicantName(applicant);
        // If the applicant joined some clan after applying, the stale application to this clan is
        // dropped and reported instead of accepted.
        if (clans.getClan(applicant) != null) {
            applications.remove(clan, applicant);
            msg(player, ConcatCompat.c239(applicantName), ConcatCompat.c240(applicantName));
            return true;
        }

        // Only the applicant's UUID is known here, and the applicant may be offline, so the
        // UUID-based remaining-time lookup on the application manager is used.
        long membershipRemaining = applications.membershipRemaining(applicant);
        if (membershipRemaining > 0L) {
            msg(player, ConcatCompat.c241(applicantName, formatRemaining(membershipRemaining)),
                    ConcatCompat.c242(applicantName, formatRemaining(membershipRemaining)));
            return true;
        }
        // Rivals are checked again at accept time against the clan's current members.
        if (containsRival(clan, applicant)) {
            msg(player, ConcatCompat.c243(applicantName), ConcatCompat.c244(applicantName));
            return true;
        }
        // The actual membership change happens inside applications.accept. A false result leaves
        // everything as it was and is reported as a failure.
        if (!applications.accept(clan, applicant)) {
            msg(player, "The application could not be accepted.", "Nie udało się zaakceptować podania.");
            return true;
        }

        msg(player, ConcatCompat.c245(applicantName), ConcatCompat.c246(applicantName));
        Player online = onlinePlayer(applicant);
        if (online != null) msg(online, ConcatCompat.c247(clan.getName()), ConcatCompat.c248(clan.getName()));
        return true;
    }

    /**
     * Denying needs the same review rights as accepting but no membership or rival checks. The
     * application is simply removed.
     */
    public boolean deny(Player player, String[] args) {
        Clan clan = clans.getClan(player);
        if (!canReview(player, clan)) return reviewDenied(player, clan);
        if (args.length != 2) {
            msg(player, "Usage: /pvpclan manage applications deny <player>", "Użycie: /pvpclan manage applications deny <gracz>");
            return true;
        }

        UUID applicant = findApplicant(clan, args[1]);
        if (applicant == null) {
            msg(player, "That player has no pending application to your clan.", "Ten gracz nie ma oczekującego podania do twojego klanu.");
            return true;
        }
        String applicantName = applicantName(applicant);
        applications.remove(clan, applicant);
        msg(player, ConcatCompat.c249(applicantName), ConcatCompat.c250(applicantName));
        Player online = onlinePlayer(applicant);
        if (online != null) msg(online, ConcatCompat.c251(clan.getName()), ConcatCompat.c252(clan.getName()));
        return true;
    }

    /**
     * args has the form ["modify", option, ...]. Clanless players or a missing option go to the
     * delegate. Three options are handled here with their own rights: admins is owner-only, while
     * application_approvers and open_entry are for the owner or an admin.
     */
    public boolean modify(Player player, Command command, String alias, String[] args) {
        Clan clan = clans.getClan(player);
        if (clan == null) return delegate.onCommand(player, command, alias, args);
        if (args.length < 2) return delegate.onCommand(player, command, alias, args);

        String option = args[1].toLowerCase(Locale.ROOT);
        boolean owner = clan.isOwner(player);
        boolean admin = access.isAdmin(clan, player.getUniqueId());
        if ("admins".equals(option)) {
            if (!owner) {
                msg(player, "Only the clan owner can manage admins.", "Tylko właściciel klanu może zarządzać administratorami.");
                return true;
            }
            return roleModification(player, clan, args, true);
        }
        if ("application_approvers".equals(option)) {
            if (!owner && !admin) {
                msg(player, "Only the clan owner or an admin can manage application approvers.",
                        "Tylko właściciel klanu lub administrator może zarządzać osobami zatwierdzającymi podania.");
                return true;
            }
            return roleModification(player, clan, args, false);
        }
        if ("open_entry".equals(option)) {
            if (!owner && !admin) {
                msg(player, "Only the clan owner or an admin can change open entry.",
                        "Tylko właściciel klanu lub administrator może zmienić otwarty wstęp.");
                return true;
            }
            // parseBoolean gives null for anything other than a case-insensitive "true" or
            // "false", so a value like "yes" shows usage.
            if (args.length != 3 || parseBoolean(args[2]) == null) {
                msg(player, "Usage: /pvpclan manage modify open_entry <true|false>", "Użycie: /pvpclan manage modify open_entry <true|false>");
                return true;
            }
            // The null case was rejected just above, so unboxing here cannot throw.
            boolean value = parseBoolean(args[2]);
            // Only turning open entry on needs server permission. Turning it off is always
            // allowed.
            if (value && !access.isOpenEntryAllowedByServer()) {
                msg(player, "Open entry is disabled by the server configuration.", "Otwarty wstęp jest wyłączony w konfiguracji serwera.");
                return true;
            }
            // "Already set" is reported only when the value matches and is stored explicitly. If
            // the clan merely inherits that value, setOpenEntry still runs, which makes the
            // setting explicit.
            if (access.configuredOpenEntry(clan) == value && access.hasExplicitOpenEntry(clan)) {
                msg(player, ConcatCompat.c253(value), ConcatCompat.c254(value));
                return true;
            }
            access.setOpenEntry(clan, value);
            msg(player, ConcatCompat.c255(value), ConcatCompat.c256(value));
            return true;
        }

        if (!owner && !admin) {
            msg(player, "Only the clan owner or a clan admin can change clan settings.",
                    "Tylko właściciel klanu lub administrator klanu może zmieniać ustawienia klanu.");
            return true;
        }
        // An admin who is not the owner is forwarded as a proxy whose getUniqueId returns the
        // owner's UUID, so owner-only checks inside the delegate pass. The owner is forwarded as
        // themselves.
        if (admin && !owner) return delegate.onCommand(ownerIdentity(player, clan.getOwner()), command, alias, args);
        return delegate.onCommand(player, command, alias, args);
    }

    /**
     * args has the form ["modify", root, action(, name)]. "list" needs exactly three words, while
     * add and remove need four. The named player must be a non-owner member of the clan.
     */
    public boolean roleModification(Player player, Clan clan, String[] args, boolean admins) {
        String root = admins ? "admins" : "application_approvers";
        if (args.length < 3) {
            msg(player, ConcatCompat.c257(root), ConcatCompat.c258(root));
            return true;
        }

        String action = args[2].toLowerCase(Locale.ROOT);
        // Fetched before the branches but only read by the list action.
        Set<UUID> currentRoles = admins ? access.getAdmins(clan) : access.getApplicationApprovers(clan);
        if ("list".equals(action)) {
            if (args.length != 3) {
                msg(player, ConcatCompat.c259(root), ConcatCompat.c260(root));
                return true;
            }
            if (currentRoles.isEmpty()) {
                msg(player, admins ? "This clan has no additional admins." : "This clan has no additional application approvers.",
                        admins ? "Ten klan nie ma dodatkowych administratorów." : "Ten klan nie ma dodatkowych osób zatwierdzających podania.");
                return true;
            }
            player.sendMessage(ConcatCompat.c261(admins ? (pl() ? "Administratorzy klanu:" : "Clan admins:") : (pl() ? "Osoby zatwierdzające podania:" : "Application approvers:")));
            // Role holders are printed in case-insensitive display-name order.
            for (UUID uuid : sortByName(currentRoles)) player.sendMessage(ConcatCompat.c262(nameFor(uuid)));
            return true;
        }

        if (!"add".equals(action) && !"remove".equals(action)) {
            msg(player, "Action must be add, remove or list.", "Działanie musi mieć wartość add, remove lub list.");
            return true;
        }
        if (args.length != 4) {
            msg(player, ConcatCompat.c263(root), ConcatCompat.c264(root));
            return true;
        }

        UUID target = findMember(clan, args[3]);
        if (target == null) {
            msg(player, "That player is not a member of your clan.", "Ten gracz nie jest członkiem twojego klanu.");
            return true;
        }
        if (clan.getOwner().equals(target)) {
            msg(player, "The clan owner already has all clan permissions.", "Właściciel klanu ma już wszystkie uprawnienia klanowe.");
            return true;
        }

        String targetName = nameFor(target);
        boolean changed;
        if (admins) {
            changed = "add".equals(action) ? access.addAdmin(clan, target) : access.removeAdmin(clan, target);
        } else {
            changed = "add".equals(action) ? access.addApplicationApprover(clan, target) : access.removeApplicationApprover(clan, target);
        }
        // A false result from the access manager means nothing changed. That is read as "already
        // has it" for add and "does not have it" for remove.
        if (!changed) {
            msg(player, ConcatCompat.c265(targetName, "add".equals(action) ? " already has that role." : " does not have that role."),
                    ConcatCompat.c266(targetName, "add".equals(action) ? " ma już tę rolę." : " nie ma tej roli."));
            return true;
        }

        msg(player, ConcatCompat.c267("add".equals(action) ? "Added " : "Removed ", targetName, admins ? " as a clan admin." : " as an application approver."),
                ConcatCompat.c268("add".equals(action) ? "Dodano " : "Usunięto ", targetName, admins ? " jako administratora klanu." : " jako osobę zatwierdzającą podania."));
        return true;
    }

    /**
     * Expects ["manage","kick",name] and is owner-only. Inside the try, the target leaves the
     * member set, then ClanManager's private membership map loses the target's entry and
     * lastMembershipChange is stamped with the current time. Roles and all applications are
     * cleared before both stores are saved.
     */
    public boolean kick(Player player, String[] args) {
        if (args.length != 3) {
            msg(player, "Usage: /pvpclan manage kick <player>", "Użycie: /pvpclan manage kick <gracz>");
            return true;
        }

        Clan clan = clans.getClan(player);
        if (clan == null) {
            msg(player, "You are not in a clan.", "Nie jesteś w klanie.");
            return true;
        }
        if (!clan.isOwner(player)) {
            msg(player, "Only the clan owner can kick clan members.", "Tylko właściciel klanu może wyrzucać członków klanu.");
            return true;
        }

        UUID target = findMember(clan, args[2]);
        if (target == null) {
            msg(player, "That player is not a member of your clan.", "Ten gracz nie jest członkiem twojego klanu.");
            return true;
        }
        if (clan.getOwner().equals(target)) {
            msg(player, "The clan owner cannot be kicked.", "Właściciela klanu nie można wyrzucić.");
            return true;
        }

        String targetName = nameFor(target);
        try {
            clan.members.remove(target);

            // These maps are ClanManager's private fields, reached by name through privateMap. Any
            // reflective failure lands in the catch below and is reported to the owner.
            Map<UUID, UUID> membership = privateMap(clans, "membership");
            Map<UUID, Long> lastMembershipChange = privateMap(clans, "lastMembershipChange");
            membership.remove(target);
            lastMembershipChange.put(target, System.currentTimeMillis());

            access.removeAdmin(clan, target);
            access.removeApplicationApprover(clan, target);
            applications.removeAll(target);

            clans.save();
            ClanFeatureAccess.saveAll();

            msg(player, ConcatCompat.c269(targetName), ConcatCompat.c270(targetName));
            Player online = onlinePlayer(target);
            if (online != null) msg(online, ConcatCompat.c271(clan.getName()), ConcatCompat.c272(clan.getName()));
        } catch (ReflectiveOperationException e) {
            msg(player, "The player could not be kicked because clan data could not be updated.",
                    "Nie udało się wyrzucić gracza, ponieważ nie można było zaktualizować danych klanu.");
        }
        return true;
    }

    // Reads a private map field of the given object by reflection.
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> privateMap(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField only searches the object's exact runtime class, so a field declared on
        // a superclass would throw NoSuchFieldException. The cast below is unchecked, so wrong key
        // or value types only show up later as ClassCastException at the point of use.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (Map<K, V>) field.get(owner);
    }

    public boolean help(Player player) {
        // The first six lines go through ConcatCompat with localized text, while the manage lines
        // below are fixed English in both languages.
        player.sendMessage(ConcatCompat.c273(pl() ? "Komendy klanowe:" : "Clan commands:"));
        player.sendMessage(ConcatCompat.c274(pl() ? "utwórz klan" : "create a clan"));
        player.sendMessage(ConcatCompat.c275(pl() ? "dołącz lub wyślij podanie" : "join or submit an application"));
        player.sendMessage(ConcatCompat.c276(pl() ? "opuść klan" : "leave your clan"));
        player.sendMessage(ConcatCompat.c277(pl() ? "pokaż informacje o klanie" : "show clan information"));
        player.sendMessage(ConcatCompat.c278(pl() ? "pokaż wszystkie klany" : "list all clans"));
        player.sendMessage("§e/pvpclan manage applications <view|accept|deny> [player]");
        player.sendMessage("§e/pvpclan manage modify <option> <value>");
        player.sendMessage("§e/pvpclan manage kick <player>");
        player.sendMessage("§e/pvpclan manage disband");
        player.sendMessage(ConcatCompat.c279(pl()
                ? "Opcje modify: pvp, pvpdrops, autonomy, pvp_cooldown, pvpdrops_cooldown, friendly_fire, open_entry, application_approvers, admins"
                : "Modify options: pvp, pvpdrops, autonomy, pvp_cooldown, pvpdrops_cooldown, friendly_fire, open_entry, application_approvers, admins"));
        return true;
    }

    /**
     * A player with no clan gets false, which reviewDenied turns into the "not in a clan" message.
     * Otherwise the access manager decides.
     */
    public boolean canReview(Player player, Clan clan) {
        return clan != null && access.isApplicationApprover(clan, player.getUniqueId());
    }

    public boolean reviewDenied(Player player, Clan clan) {
        if (clan == null) msg(player, "You are not in a clan.", "Nie jesteś w klanie.");
        else msg(player, "Only the clan owner or an application approver can do that.",
                "Tylko właściciel klanu lub osoba zatwierdzająca podania może to zrobić.");
        return true;
    }

    /**
     * Skips the player's own UUID, so the same check works both before joining (join) and for an
     * applicant being accepted. True as soon as RivalAccess reports any other member as a rival.
     */
    public boolean containsRival(Clan clan, UUID player) {
        for (UUID member : clan.getMembers()) {
            if (!member.equals(player) && RivalAccess.isRival(player, member)) return true;
        }
        return false;
    }

    /**
     * Matches the typed name case-insensitively against each applicant's stored name, or nameFor
     * when none is stored. The first match in the manager's iteration order wins.
     */
    public UUID findApplicant(Clan clan, String input) {
        for (UUID uuid : applications.getApplications(clan)) {
            String name = applications.getApplicantName(uuid);
            if (name == null || name.isEmpty()) name = nameFor(uuid);
            if (name.equalsIgnoreCase(input)) return uuid;
        }
        return null;
    }

    /**
     * Each member's name comes from nameFor, which can fall back to the UUID string. A member with
     * no known name can therefore be targeted by typing their UUID.
     */
    public UUID findMember(Clan clan, String input) {
        for (UUID uuid : clan.getMembers()) {
            if (nameFor(uuid).equalsIgnoreCase(input)) return uuid;
        }
        return null;
    }

    public String applicantName(UUID uuid) {
        String name = applications.getApplicantName(uuid);
        return name == null || name.isEmpty() ? nameFor(uuid) : name;
    }

    public List<UUID> sortByName(Collection<UUID> values) {
        List<UUID> sorted = new ArrayList<>(values);
        sorted.sort(Comparator.comparing(uuid -> safeLower(nameFor(uuid))));
        return sorted;
    }

    /**
     * Lookup order: the online player's name, then
     * plugin.getServer().getOfflinePlayer(uuid).getName() called reflectively, then the UUID
     * string. A reflective failure or an empty or non-String name falls through to the UUID.
     */
    public String nameFor(UUID uuid) {
        Player online = onlinePlayer(uuid);
        if (online != null && online.getName() != null) return online.getName();
        try {
            Object server = plugin.getClass().getMethod("getServer").invoke(plugin);
            Object offline = server.getClass().getMethod("getOfflinePlayer", UUID.class).invoke(server, uuid);
            Object name = offline.getClass().getMethod("getName").invoke(offline);
            if (name instanceof String && !((String) name).isEmpty()) return (String) name;
        } catch (ReflectiveOperationException ignored) {
        }
        return uuid.toString();
    }

    /**
     * Calls Bukkit.getPlayer(UUID) reflectively and gives null both for offline players and when
     * the lookup fails.
     */
    public Player onlinePlayer(UUID uuid) {
        try {
            Method method = Class.forName("org.bukkit.Bukkit").getMethod("getPlayer", UUID.class);
            Object player = method.invoke(null, uuid);
            return player instanceof Player ? (Player) player : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    // Wraps the player so that getUniqueId reports the clan owner; everything else goes to the real player.
    public Player ownerIdentity(Player self, UUID owner) {
        InvocationHandler handler = (proxy, method, methodArgs) -> {
            // Only the no-argument getUniqueId is overridden. Every other method, including
            // getName, still answers for the real player.
            if ("getUniqueId".equals(method.getName()) && method.getParameterCount() == 0) return owner;
            // equals and hashCode use the proxy's own identity, so the proxy never equals the real
            // player or another proxy.
            if ("equals".equals(method.getName()) && method.getParameterCount() == 1) return proxy == methodArgs[0];
            if ("hashCode".equals(method.getName()) && method.getParameterCount() == 0) return System.identityHashCode(proxy);
            if ("toString".equals(method.getName()) && method.getParameterCount() == 0) return self.toString();
            try {
                return method.invoke(self, methodArgs);
            } catch (InvocationTargetException e) {
                // Unwrapping rethrows the player's own exception. Without this, the checked
                // InvocationTargetException would reach the caller wrapped in an
                // UndeclaredThrowableException.
                throw e.getCause();
            }
        };
        // The proxy implements only Player and its superinterfaces, so casts to any concrete
        // server player class would fail on it.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[]{Player.class}, handler);
    }

    public Boolean parseBoolean(String value) {
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        return null;
    }

    /**
     * Rounds up to whole seconds with a minimum of 1, then picks the coarsest form. For example,
     * 3,661,500 ms gives (3,661,500+999)/1000 = 3662 s, which is 1 hour and 62 % 60... more
     * precisely (3662 % 3600)/60 = 1 minute, with 2 seconds dropped. Both 0 ms and 500 ms show as
     * 1 second.
     */
    public String formatRemaining(long millis) {
        long seconds = Math.max(1L, (millis + 999L) / 1000L);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long remainder = seconds % 60L;

        if (hours > 0L) return ConcatCompat.c280(hours, minutes);
        if (minutes > 0L) return ConcatCompat.c281(minutes, remainder);
        return ConcatCompat.c282(remainder);
    }

    /**
     * Sends one of the two texts, chosen by pl(), through ConcatCompat.c283.
     */
    public void msg(Player player, String en, String pl) {
        player.sendMessage(ConcatCompat.c283(pl() ? pl : en));
    }

    /**
     * English is used whenever the plugin has no language set or its code is anything other than
     * "pl".
     */
    public boolean pl() {
        return plugin.getLanguage() != null && "pl".equalsIgnoreCase(plugin.getLanguage().getCode());
    }

    /**
     * Null maps to an empty string so the sort comparators above never see null.
     */
    public static String safeLower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!FeatureSwitches.clansEnabled()) return Collections.emptyList();
        if (!(sender instanceof Player)) return Collections.emptyList();
        if (args == null) return Collections.emptyList();

        Player player = (Player) sender;
        // Looked up once and may be null; the branches that list members or applicants check it or
        // go through canReview.
        Clan clan = clans.getClan(player);
        if (args.length == 1) return partial(args[0], Arrays.asList("help", "info", "join", "leave", "list", "create", "manage"));

        if ("manage".equalsIgnoreCase(args[0])) {
            if (args.length == 2) return partial(args[1], Arrays.asList("applications", "disband", "modify", "kick"));
            if ("applications".equalsIgnoreCase(args[1])) {
                if (args.length == 3) return partial(args[2], Arrays.asList("view", "accept", "deny"));
                if (args.length == 4 && ("accept".equalsIgnoreCase(args[2]) || "deny".equalsIgnoreCase(args[2]))) {
                    LinkedHashSet<String> names = new LinkedHashSet<>();
                    // Applicant names are offered only to players who could accept or deny them.
                    if (canReview(player, clan)) {
                        for (UUID uuid : applications.getApplications(clan)) names.add(applicantName(uuid));
                    }
                    return partial(args[3], names);
                }
                return Collections.emptyList();
            }
            if ("modify".equalsIgnoreCase(args[1])) {
                if (args.length == 3) {
                    LinkedHashSet<String> options = new LinkedHashSet<>();
                    // The delegate is asked in its own ["modify", partial] form for its options,
                    // which are merged with the three options handled here. The LinkedHashSet
                    // drops duplicates.
                    List<String> delegated = delegate.onTabComplete(sender, command, alias, new String[]{"modify", args[2]});
                    if (delegated != null) options.addAll(delegated);
                    options.addAll(Arrays.asList("application_approvers", "admins", "open_entry"));
                    return partial(args[2], options);
                }
                if (args.length == 4) {
                    String option = args[2].toLowerCase(Locale.ROOT);
                    if ("application_approvers".equals(option) || "admins".equals(option)) return partial(args[3], Arrays.asList("add", "remove", "list"));
                    if ("open_entry".equals(option)) return partial(args[3], Arrays.asList("true", "false"));
                    // Options not handled here get their value suggestions from the delegate,
                    // again in its ["modify", ...] shape.
                    List<String> delegated = delegate.onTabComplete(sender, command, alias, new String[]{"modify", args[2], args[3]});
                    return delegated == null ? Collections.emptyList() : delegated;
                }
                if (args.length == 5) {
                    String option = args[2].toLowerCase(Locale.ROOT);
                    String action = args[3].toLowerCase(Locale.ROOT);
                    // For role add, only non-owner members lacking the role are suggested. For
                    // role remove, only current holders are suggested.
                    if (clan != null && ("application_approvers".equals(option) || "admins".equals(option))
                            && ("add".equals(action) || "remove".equals(action))) {
                        LinkedHashSet<String> names = new LinkedHashSet<>();
                        Set<UUID> currentRoles = "admins".equals(option) ? access.getAdmins(clan) : access.getApplicationApprovers(clan);
                        for (UUID uuid : clan.getMembers()) {
                            if (clan.getOwner().equals(uuid)) continue;
                            if ("add".equals(action) && !currentRoles.contains(uuid)) names.add(nameFor(uuid));
                            if ("remove".equals(action) && currentRoles.contains(uuid)) names.add(nameFor(uuid));
                        }
                        return partial(args[4], names);
                    }
                    List<String> delegated = delegate.onTabComplete(sender, command, alias, new String[]{"modify", args[2], args[3], args[4]});
                    return delegated == null ? Collections.emptyList() : delegated;
                }
                return Collections.emptyList();
            }
            if ("kick".equalsIgnoreCase(args[1]) && args.length == 3) {
                LinkedHashSet<String> names = new LinkedHashSet<>();
                // Member names appear only for the clan owner, matching the owner-only rule in
                // kick.
                if (clan != null && clan.isOwner(player)) {
                    for (UUID uuid : clan.getMembers()) {
                        if (!clan.getOwner().equals(uuid)) names.add(nameFor(uuid));
                    }
                }
                return partial(args[2], names);
            }
            return Collections.emptyList();
        }

        // Plain subcommands are completed entirely by the delegate with the original arguments.
        if (Arrays.asList("create", "join", "leave", "info", "list").contains(args[0].toLowerCase(Locale.ROOT))) {
            List<String> delegated = delegate.onTabComplete(sender, command, alias, args);
            return delegated == null ? Collections.emptyList() : delegated;
        }
        return Collections.emptyList();
    }

    /**
     * Filters options by a case-insensitive prefix and sorts the result case-insensitively. Null
     * input matches everything, and null options are skipped. For example, "Ad" against
     * application_approvers, admins and open_entry gives only "admins".
     */
    public static List<String> partial(String input, Collection<String> options) {
        String lower = input == null ? "" : input.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option != null && option.toLowerCase(Locale.ROOT).startsWith(lower)) matches.add(option);
        }
        matches.sort(String.CASE_INSENSITIVE_ORDER);
        return matches;
    }
}
