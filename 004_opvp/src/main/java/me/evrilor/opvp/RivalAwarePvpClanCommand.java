/*
 * Routes the /pvpclan command for players. It handles joining with rival checks, clan
 * applications, the admin and approver roles, open entry and kicking itself. It passes create,
 * leave, info, list, disband and the remaining modify settings to a wrapped PvpClanCommand,
 * rewriting the argument arrays where the shapes differ. Pending applications are held by a
 * ClanApplicationManager, and roles and open entry by a ClanAccessManager; the constructor builds
 * both and registers them with ClanFeatureAccess. Messages go through msg, which picks Polish or
 * English from the plugin language. Tab completion follows the same command tree and asks the
 * delegate for the options it owns.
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

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Delegated clan command that adds:
 * - full Polish/English messages
 * - open_entry
 * - application requests
 * - joining blocked when a clan contains a rival
 */
public final class RivalAwarePvpClanCommand implements CommandExecutor, TabCompleter {

    /**
     * Put in front of every line sent through msg and in front of list headers; list item lines
     * start with their own colour code instead.
     */
    private static final String PREFIX = "§6[SERVER]: 🛡 ";

    /**
     * Used by pl to read the language and by nameFor to reach the server through reflection.
     */
    private final OpvpPlugin plugin;
    private final ClanManager clans;
    /**
     * Receives every subcommand this class does not take over, plus rewritten arrays for disband
     * and for settings of modify that are not handled here.
     */
    private final PvpClanCommand delegate;
    private final ClanApplicationManager applications;
    private final ClanAccessManager access;

    public RivalAwarePvpClanCommand(OpvpPlugin plugin, ClanManager clans) {
        this.plugin = plugin;
        this.clans = clans;
        ClanApplicationConfig.ensure(plugin);
        this.delegate = new PvpClanCommand(plugin, clans);
        this.applications = new ClanApplicationManager(plugin, clans);
        this.access = new ClanAccessManager(plugin, clans);
        // Hands the same two manager instances used by this command to ClanFeatureAccess; kick
        // later calls ClanFeatureAccess.saveAll after changing them.
        ClanFeatureAccess.install(applications, access);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The feature switch is checked before anything else, so it also covers console senders.
        if (!FeatureSwitches.clansEnabled()) {
            FeatureSwitches.sendClansDisabled(sender);
            return true;
        }
        // Non-player senders skip rival checks, applications and the manage tree; the delegate
        // sees their raw arguments.
        if (!(sender instanceof Player)) {
            return delegate.onCommand(sender, command, label, args);
        }
        Player player = (Player) sender;
        // Null or empty arguments count as help, as does a first argument of help in any letter
        // case.
        if (args == null || args.length == 0 || "help".equalsIgnoreCase(args[0])) {
            return help(player);
        }

        // Lower-casing with Locale.ROOT keeps matching independent of the server locale. Only
        // these top-level words are accepted from players; anything else gets the unknown-command
        // reply.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "join":
                return join(player, command, label, args);
            case "create":
            case "leave":
            case "info":
            case "list":
                // These four reach the delegate with the original, unmodified arguments.
                return delegate.onCommand(sender, command, label, args);
            case "manage":
                return manage(player, command, label, args);
            default:
                msg(player, "Unknown clan command. Use /pvpclan help.", "Nieznana komenda klanowa. Użyj /pvpclan help.");
                return true;
        }
    }

    /**
     * args[0] is already known to be manage, so dispatch is on args[1], and each branch checks its
     * own argument count.
     */
    private boolean manage(Player player, Command command, String label, String[] args) {
        if (args.length < 2) {
            msg(player, "Usage: /pvpclan manage <applications|disband|modify|kick>",
                    "Użycie: /pvpclan manage <applications|disband|modify|kick>");
            return true;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "applications":
                return manageApplications(player, command, label, args);
            case "disband":
                if (args.length != 2) {
                    msg(player, "Usage: /pvpclan manage disband", "Użycie: /pvpclan manage disband");
                    return true;
                }
                // The delegate receives a bare disband, so the manage prefix never reaches it.
                return delegate.onCommand(player, command, label, new String[]{"disband"});
            case "modify": {
                // Drops the leading manage so the array matches the delegate's own modify form:
                // manage modify pvp true becomes modify pvp true. With only manage modify, the
                // result is just modify, and modify then hands it to the delegate unchanged.
                String[] delegated = new String[args.length - 1];
                delegated[0] = "modify";
                System.arraycopy(args, 2, delegated, 1, args.length - 2);
                return modify(player, command, label, delegated);
            }
            case "kick":
                // kick receives the full array, so the player name sits at args[2].
                return kick(player, args);
            default:
                msg(player, "Usage: /pvpclan manage <applications|disband|modify|kick>",
                        "Użycie: /pvpclan manage <applications|disband|modify|kick>");
                return true;
        }
    }

    /**
     * Turns manage applications view|accept|deny into the short arrays that applications, accept
     * and deny check. Each branch checks the count first, so the target method receives exactly
     * the length it expects.
     */
    private boolean manageApplications(Player player, Command command, String label, String[] args) {
        if (args.length < 3) {
            msg(player, "Usage: /pvpclan manage applications <view|accept|deny> [player]",
                    "Użycie: /pvpclan manage applications <view|accept|deny> [gracz]");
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
                msg(player, "Usage: /pvpclan manage applications accept <player>",
                        "Użycie: /pvpclan manage applications accept <gracz>");
                return true;
            }
            // The applicant name moves from args[3] to index 1 of the short form.
            return accept(player, new String[]{"accept", args[3]});
        }
        if ("deny".equals(action)) {
            if (args.length != 4) {
                msg(player, "Usage: /pvpclan manage applications deny <player>",
                        "Użycie: /pvpclan manage applications deny <gracz>");
                return true;
            }
            return deny(player, new String[]{"deny", args[3]});
        }
        msg(player, "Usage: /pvpclan manage applications <view|accept|deny> [player]",
                "Użycie: /pvpclan manage applications <view|accept|deny> [gracz]");
        return true;
    }

    /**
     * Only the two-argument form, used by a player without a clan and naming an existing clan, is
     * handled here. Every other case goes to the delegate, which gives its own replies.
     */
    private boolean join(Player player, Command command, String label, String[] args) {
        if (args.length != 2) return delegate.onCommand(player, command, label, args);
        if (clans.getClan(player) != null) return delegate.onCommand(player, command, label, args);

        ClanManager.Clan clan = clans.getClan(args[1]);
        if (clan == null) return delegate.onCommand(player, command, label, args);

        // The rival check comes before the open-entry branch, so a rival in the clan blocks both
        // joining directly and applying.
        if (containsRival(clan, player.getUniqueId())) {
            msg(player,
                    "You cannot join or apply to a clan containing one of your rivals.",
                    "Nie możesz dołączyć ani wysłać podania do klanu, w którym znajduje się twój rywal.");
            return true;
        }

        // With open entry the delegate performs the actual join, and its rules and messages apply.
        if (access.isOpenEntry(clan)) {
            boolean result = delegate.onCommand(player, command, label, args);
            // A reference comparison with the target clan shows whether the join succeeded. Only
            // then are the player's pending applications everywhere dropped, so a failed join
            // leaves them in place.
            if (clans.getClan(player) == clan) applications.removeAll(player.getUniqueId());
            return result;
        }

        // A positive remainder is taken as milliseconds and shown rounded up by formatRemaining,
        // for example 61500 becomes 1m 2s.
        long membershipCooldown = clans.membershipRemaining(player);
        if (membershipCooldown > 0L) {
            msg(player,
                    "You must wait " + formatRemaining(membershipCooldown) + " before applying to another clan.",
                    "Musisz poczekać " + formatRemaining(membershipCooldown) + ", zanim wyślesz podanie do kolejnego klanu.");
            return true;
        }

        // A second application to the same clan is refused before submit is called.
        if (applications.hasApplication(player, clan)) {
            msg(player,
                    "You already have a pending application to " + clan.getName() + ".",
                    "Masz już oczekujące podanie do klanu " + clan.getName() + ".");
            return true;
        }

        if (!applications.submit(player, clan)) {
            msg(player, "The application could not be submitted.", "Nie udało się wysłać podania.");
            return true;
        }

        msg(player,
                "Your application to " + clan.getName() + " was sent.",
                "Twoje podanie do klanu " + clan.getName() + " zostało wysłane.");

        // Only the owner is told, and only when online. Approvers and admins get no message, and
        // the stored application does not depend on this notice.
        Player owner = onlinePlayer(clan.getOwner());
        if (owner != null) {
            msg(owner,
                    player.getName() + " applied to join your clan. Accept with /pvpclan manage applications accept " + player.getName()
                            + ", deny with /pvpclan manage applications deny " + player.getName()
                            + ", or view all with /pvpclan manage applications view.",
                    player.getName() + " wysłał podanie do twojego klanu. Zaakceptuj je przez /pvpclan manage applications accept " + player.getName()
                            + ", odrzuć przez /pvpclan manage applications deny " + player.getName()
                            + " albo wyświetl wszystkie przez /pvpclan manage applications view.");
        }
        return true;
    }

    /**
     * No review permission is checked, so any clan member can view the pending applicants.
     */
    private boolean applications(Player player, String[] args) {
        if (args.length != 1) {
            msg(player, "Usage: /pvpclan manage applications view", "Użycie: /pvpclan manage applications view");
            return true;
        }
        ClanManager.Clan clan = clans.getClan(player);
        if (clan == null) {
            msg(player, "You are not in a clan.", "Nie jesteś w klanie.");
            return true;
        }

        // The list is copied before sorting, so the manager's own collection is not reordered.
        // Names are compared in lower case, and a missing stored name counts as an empty string,
        // so it sorts first.
        List<UUID> list = new ArrayList<UUID>(applications.getApplications(clan));
        list.sort(Comparator.comparing(id -> safeLower(applications.getApplicantName(id))));
        if (list.isEmpty()) {
            msg(player, "Your clan has no pending applications.", "Twój klan nie ma oczekujących podań.");
            return true;
        }

        player.sendMessage(PREFIX + (pl() ? "Podania do klanu " : "Applications to ") + clan.getName() + " (" + list.size() + "):");
        for (UUID applicant : list) {
            String name = applications.getApplicantName(applicant);
            // The display falls back to nameFor, although sorting used only the stored name.
            if (name == null || name.isEmpty()) name = nameFor(applicant);
            player.sendMessage("§e- " + name);
        }
        return true;
    }

    /**
     * Permission is checked before the argument count, so a player without rights gets the
     * permission or not-in-a-clan reply even for malformed input.
     */
    private boolean accept(Player player, String[] args) {
        ClanManager.Clan clan = clans.getClan(player);
        if (!canReview(player, clan)) return reviewDenied(player, clan);
        if (args.length != 2) {
            msg(player, "Usage: /pvpclan manage applications accept <player>",
                    "Użycie: /pvpclan manage applications accept <gracz>");
            return true;
        }
        UUID applicant = findApplicant(clan, args[1]);
        if (applicant == null) {
            msg(player, "That player has no pending application to your clan.",
                    "Ten gracz nie ma oczekującego podania do twojego klanu.");
            return true;
        }

        String applicantName = applicantName(applicant);
        // An applicant who has joined another clan meanwhile has this stale application removed
        // instead of accepted.
        if (clans.getClan(applicant) != null) {
            applications.remove(clan, applicant);
            msg(player,
                    applicantName + " is already in a clan, so the application was removed.",
                    applicantName + " jest już w klanie, więc podanie zostało usunięte.");
            return true;
        }
        // A running cooldown refuses acceptance but keeps the application stored, so it can be
        // accepted later.
        long cooldown = applications.membershipRemaining(applicant);
        if (cooldown > 0L) {
            msg(player,
                    applicantName + " still has a clan membership cooldown of " + formatRemaining(cooldown) + ".",
                    applicantName + " ma jeszcze cooldown członkostwa w klanie: " + formatRemaining(cooldown) + ".");
            return true;
        }
        // The rival check is repeated because the clan's members may have changed since the
        // application was submitted.
        if (containsRival(clan, applicant)) {
            msg(player,
                    applicantName + " cannot join because one of their rivals is in this clan.",
                    applicantName + " nie może dołączyć, ponieważ w tym klanie znajduje się jego rywal.");
            return true;
        }
        // The manager's accept decides success; on false only a failure message is sent and
        // nothing else is touched here.
        if (!applications.accept(clan, applicant)) {
            msg(player, "The application could not be accepted.", "Nie udało się zaakceptować podania.");
            return true;
        }

        msg(player, "Accepted " + applicantName + " into the clan.", "Zaakceptowano gracza " + applicantName + " do klanu.");
        Player applicantPlayer = onlinePlayer(applicant);
        if (applicantPlayer != null) {
            msg(applicantPlayer,
                    "Your application to " + clan.getName() + " was accepted.",
                    "Twoje podanie do klanu " + clan.getName() + " zostało zaakceptowane.");
        }
        return true;
    }

    /**
     * Uses the same permission and lookup steps as accept, but without checking clan, cooldown or
     * rival state: the application is simply removed.
     */
    private boolean deny(Player player, String[] args) {
        ClanManager.Clan clan = clans.getClan(player);
        if (!canReview(player, clan)) return reviewDenied(player, clan);
        if (args.length != 2) {
            msg(player, "Usage: /pvpclan manage applications deny <player>",
                    "Użycie: /pvpclan manage applications deny <gracz>");
            return true;
        }
        UUID applicant = findApplicant(clan, args[1]);
        if (applicant == null) {
            msg(player, "That player has no pending application to your clan.",
                    "Ten gracz nie ma oczekującego podania do twojego klanu.");
            return true;
        }
        String applicantName = applicantName(applicant);
        applications.remove(clan, applicant);

        msg(player, "Denied " + applicantName + "'s clan application.", "Odrzucono podanie gracza " + applicantName + ".");
        Player applicantPlayer = onlinePlayer(applicant);
        if (applicantPlayer != null) {
            msg(applicantPlayer,
                    "Your application to " + clan.getName() + " was denied.",
                    "Twoje podanie do klanu " + clan.getName() + " zostało odrzucone.");
        }
        return true;
    }

    /**
     * args are in the delegate's form, modify followed by the setting, as built by manage. A
     * player without a clan, or a call without a setting name, gets the delegate's own handling.
     */
    private boolean modify(Player player, Command command, String label, String[] args) {
        ClanManager.Clan clan = clans.getClan(player);
        if (clan == null) return delegate.onCommand(player, command, label, args);
        if (args.length < 2) return delegate.onCommand(player, command, label, args);

        String setting = args[1].toLowerCase(Locale.ROOT);
        boolean owner = clan.isOwner(player);
        boolean admin = access.isAdmin(clan, player.getUniqueId());

        // Only the owner manages admins. Application approvers and open entry are open to the
        // owner or an admin.
        if ("admins".equals(setting)) {
            if (!owner) {
                msg(player, "Only the clan owner can manage admins.",
                        "Tylko właściciel klanu może zarządzać administratorami.");
                return true;
            }
            return roleModification(player, clan, args, true);
        }
        if ("application_approvers".equals(setting)) {
            if (!owner && !admin) {
                msg(player, "Only the clan owner or an admin can manage application approvers.",
                        "Tylko właściciel klanu lub administrator może zarządzać osobami zatwierdzającymi podania.");
                return true;
            }
            return roleModification(player, clan, args, false);
        }
        if ("open_entry".equals(setting)) {
            if (!owner && !admin) {
                msg(player, "Only the clan owner or an admin can change open entry.",
                        "Tylko właściciel klanu lub administrator może zmienić otwarty wstęp.");
                return true;
            }
            // A null from parseBoolean means the value was neither true nor false in any letter
            // case.
            if (args.length != 3 || parseBoolean(args[2]) == null) {
                msg(player, "Usage: /pvpclan manage modify open_entry <true|false>",
                        "Użycie: /pvpclan manage modify open_entry <true|false>");
                return true;
            }
            // The check above already rejected a null result, so the unboxing here always has a
            // value.
            boolean value = parseBoolean(args[2]);
            // The server setting only stops enabling; turning open entry off is always allowed.
            if (value && !access.isOpenEntryAllowedByServer()) {
                msg(player, "Open entry is disabled by the server configuration.",
                        "Otwarty wstęp jest wyłączony w konfiguracji serwera.");
                return true;
            }
            // The already-set reply needs both an equal configured value and an explicit setting.
            // A clan that only inherits the value has it written explicitly, so open_entry false
            // on a default of false still stores false.
            if (access.configuredOpenEntry(clan) == value && access.hasExplicitOpenEntry(clan)) {
                msg(player, "open_entry is already set to " + value + ".",
                        "open_entry jest już ustawione na " + value + ".");
                return true;
            }
            access.setOpenEntry(clan, value);
            msg(player, "Set open_entry to " + value + ".", "Ustawiono open_entry na " + value + ".");
            return true;
        }

        // Any other setting needs the owner or an admin; being an application approver alone is
        // not enough.
        if (!owner && !admin) {
            msg(player, "Only the clan owner or a clan admin can change clan settings.",
                    "Tylko właściciel klanu lub administrator klanu może zmieniać ustawienia klanu.");
            return true;
        }

        // For a clan admin, hand the delegate a disposable proxy of this player that
        // reports the owner's UUID, without changing the actual clan owner.
        if (admin && !owner) {
            Player ownerProxy = ownerIdentity(player, clan.getOwner());
            return delegate.onCommand(ownerProxy, command, label, args);
        }
        return delegate.onCommand(player, command, label, args);
    }

    /**
     * The admin flag picks the role set and the wording: true for admins, false for application
     * approvers. args are in modify form, so the action is at args[2] and the player name at
     * args[3].
     */
    private boolean roleModification(Player player, ClanManager.Clan clan, String[] args, boolean admin) {
        String roleName = admin ? "admins" : "application_approvers";
        if (args.length < 3) {
            msg(player, "Usage: /pvpclan manage modify " + roleName + " <add|remove|list> [player]",
                    "Użycie: /pvpclan manage modify " + roleName + " <add|remove|list> [gracz]");
            return true;
        }
        String action = args[2].toLowerCase(Locale.ROOT);
        // ids is used only for list; add and remove go straight through the access manager.
        Set<UUID> ids = admin ? access.getAdmins(clan) : access.getApplicationApprovers(clan);

        if ("list".equals(action)) {
            if (args.length != 3) {
                msg(player, "Usage: /pvpclan manage modify " + roleName + " list",
                        "Użycie: /pvpclan manage modify " + roleName + " list");
                return true;
            }
            if (ids.isEmpty()) {
                msg(player,
                        admin ? "This clan has no additional admins." : "This clan has no additional application approvers.",
                        admin ? "Ten klan nie ma dodatkowych administratorów." : "Ten klan nie ma dodatkowych osób zatwierdzających podania.");
                return true;
            }
            player.sendMessage(PREFIX + (admin
                    ? (pl() ? "Administratorzy klanu:" : "Clan admins:")
                    : (pl() ? "Osoby zatwierdzające podania:" : "Application approvers:")));
            // Names are sorted case-insensitively by the names nameFor resolves.
            for (UUID id : sortByName(ids)) {
                player.sendMessage("§e- " + nameFor(id));
            }
            return true;
        }

        if (!"add".equals(action) && !"remove".equals(action)) {
            msg(player, "Action must be add, remove or list.",
                    "Działanie musi mieć wartość add, remove lub list.");
            return true;
        }
        if (args.length != 4) {
            msg(player, "Usage: /pvpclan manage modify " + roleName + " <add|remove> <player>",
                    "Użycie: /pvpclan manage modify " + roleName + " <add|remove> <gracz>");
            return true;
        }

        // Only current members can receive or lose a role, matched by the names nameFor resolves.
        UUID target = findMember(clan, args[3]);
        if (target == null) {
            msg(player, "That player is not a member of your clan.", "Ten gracz nie jest członkiem twojego klanu.");
            return true;
        }
        // The owner is never added to or removed from either role set here.
        if (clan.getOwner().equals(target)) {
            msg(player, "The clan owner already has all clan permissions.",
                    "Właściciel klanu ma już wszystkie uprawnienia klanowe.");
            return true;
        }

        String targetName = nameFor(target);
        boolean changed;
        if (admin) {
            changed = "add".equals(action) ? access.addAdmin(clan, target) : access.removeAdmin(clan, target);
        } else {
            changed = "add".equals(action)
                    ? access.addApplicationApprover(clan, target)
                    : access.removeApplicationApprover(clan, target);
        }
        // A false result is reported as already having the role for add, or as not having it for
        // remove.
        if (!changed) {
            msg(player,
                    targetName + ("add".equals(action) ? " already has that role." : " does not have that role."),
                    targetName + ("add".equals(action) ? " ma już tę rolę." : " nie ma tej roli."));
            return true;
        }
        msg(player,
                ("add".equals(action) ? "Added " : "Removed ") + targetName + (admin
                        ? " as a clan admin."
                        : " as an application approver."),
                ("add".equals(action) ? "Dodano " : "Usunięto ") + targetName + (admin
                        ? " jako administratora klanu."
                        : " jako osobę zatwierdzającą podania."));
        return true;
    }

    /**
     * args is the full manage kick array, so exactly three items are expected. Only the owner may
     * kick; admins may not.
     */
    private boolean kick(Player player, String[] args) {
        if (args.length != 3) {
            msg(player, "Usage: /pvpclan manage kick <player>", "Użycie: /pvpclan manage kick <gracz>");
            return true;
        }
        ClanManager.Clan clan = clans.getClan(player);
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
            // The target is removed from the clan's member collection and from ClanManager's
            // private membership map, which is reached through privateMap by field name.
            clan.members.remove(target);
            Map<UUID, ClanManager.Clan> membership = privateMap(clans, "membership");
            Map<UUID, Long> last = privateMap(clans, "lastMembershipChange");
            membership.remove(target);
            // Stores the current time in milliseconds for the target in ClanManager's
            // lastMembershipChange map.
            last.put(target, System.currentTimeMillis());
            // The target also loses any admin or approver entry and all pending applications.
            access.removeAdmin(clan, target);
            access.removeApplicationApprover(clan, target);
            applications.removeAll(target);
            // Both stores are saved only after every in-memory change above.
            clans.save();
            ClanFeatureAccess.saveAll();

            msg(player,
                    targetName + " was kicked from your clan.",
                    targetName + " został wyrzucony z twojego klanu.");
            Player targetPlayer = onlinePlayer(target);
            if (targetPlayer != null) {
                msg(targetPlayer,
                        "You were kicked from clan " + clan.getName() + ".",
                        "Zostałeś wyrzucony z klanu " + clan.getName() + ".");
            }
        } catch (ReflectiveOperationException e) {
            // Only reflection failures land here, and the player gets this message instead of the
            // success reply.
            msg(player,
                    "The player could not be kicked because clan data could not be updated.",
                    "Nie udało się wyrzucić gracza, ponieważ nie można było zaktualizować danych klanu.");
        }
        return true;
    }

    /**
     * Reads a field declared directly on the runtime class of target, so a field inherited from a
     * superclass is not found and causes NoSuchFieldException. The cast is unchecked, and the
     * caller chooses K and V.
     */
    @SuppressWarnings("unchecked")
    private static <K, V> Map<K, V> privateMap(Object target, String field) throws ReflectiveOperationException {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (Map<K, V>) f.get(target);
    }

    /**
     * The manage lines are sent untranslated in both languages, and the option names stay in
     * English.
     */
    private boolean help(Player player) {
        player.sendMessage(PREFIX + (pl() ? "Komendy klanowe:" : "Clan commands:"));
        player.sendMessage("§e/pvpclan create <name> §7- " + (pl() ? "utwórz klan" : "create a clan"));
        player.sendMessage("§e/pvpclan join <name> §7- " + (pl() ? "dołącz lub wyślij podanie" : "join or submit an application"));
        player.sendMessage("§e/pvpclan leave §7- " + (pl() ? "opuść klan" : "leave your clan"));
        player.sendMessage("§e/pvpclan info <name> §7- " + (pl() ? "pokaż informacje o klanie" : "show clan information"));
        player.sendMessage("§e/pvpclan list §7- " + (pl() ? "pokaż wszystkie klany" : "list all clans"));
        player.sendMessage("§e/pvpclan manage applications <view|accept|deny> [player]");
        player.sendMessage("§e/pvpclan manage modify <option> <value>");
        player.sendMessage("§e/pvpclan manage kick <player>");
        player.sendMessage("§e/pvpclan manage disband");
        player.sendMessage("§7" + (pl()
                ? "Opcje modify: pvp, pvpdrops, autonomy, pvp_cooldown, pvpdrops_cooldown, friendly_fire, open_entry, application_approvers, admins"
                : "Modify options: pvp, pvpdrops, autonomy, pvp_cooldown, pvpdrops_cooldown, friendly_fire, open_entry, application_approvers, admins"));
        return true;
    }

    /**
     * Without a clan there is no review right; otherwise the access manager decides, given the
     * player's own UUID.
     */
    private boolean canReview(Player player, ClanManager.Clan clan) {
        return clan != null && access.isApplicationApprover(clan, player.getUniqueId());
    }

    /**
     * Always returns true, so callers can return its result directly as a handled command.
     */
    private boolean reviewDenied(Player player, ClanManager.Clan clan) {
        if (clan == null) msg(player, "You are not in a clan.", "Nie jesteś w klanie.");
        else msg(player,
                "Only the clan owner or an application approver can do that.",
                "Tylko właściciel klanu lub osoba zatwierdzająca podania może to zrobić.");
        return true;
    }

    /**
     * Every member except the player is checked with RivalAccess, and the first rival found ends
     * the scan.
     */
    private boolean containsRival(ClanManager.Clan clan, UUID player) {
        for (UUID member : clan.getMembers()) {
            if (!member.equals(player) && RivalAccess.isRival(player, member)) return true;
        }
        return false;
    }

    /**
     * Matches case-insensitively against the stored applicant name, or the nameFor result when
     * none is stored. If two applicants match, the first in the manager's iteration order wins.
     */
    private UUID findApplicant(ClanManager.Clan clan, String name) {
        for (UUID applicant : applications.getApplications(clan)) {
            String applicantName = applications.getApplicantName(applicant);
            if (applicantName == null || applicantName.isEmpty()) applicantName = nameFor(applicant);
            if (applicantName.equalsIgnoreCase(name)) return applicant;
        }
        return null;
    }

    /**
     * Because nameFor falls back to the UUID text, a member whose name cannot be resolved can be
     * matched by typing that UUID.
     */
    private UUID findMember(ClanManager.Clan clan, String name) {
        for (UUID member : clan.getMembers()) {
            if (nameFor(member).equalsIgnoreCase(name)) return member;
        }
        return null;
    }

    /**
     * Prefers the name stored with the application and falls back to nameFor when it is null or
     * empty.
     */
    private String applicantName(UUID id) {
        String name = applications.getApplicantName(id);
        return name == null || name.isEmpty() ? nameFor(id) : name;
    }

    /**
     * Returns a new sorted list and leaves the given collection unchanged.
     */
    private List<UUID> sortByName(Collection<UUID> ids) {
        List<UUID> list = new ArrayList<UUID>(ids);
        list.sort(Comparator.comparing(id -> safeLower(nameFor(id))));
        return list;
    }

    /**
     * Tries the online player's name first, then the server's offline-player record through
     * reflection, then the UUID string. Every return path gives a non-null value, and reflection
     * errors fall through to the UUID.
     */
    private String nameFor(UUID id) {
        Player online = onlinePlayer(id);
        if (online != null && online.getName() != null) return online.getName();
        try {
            Object server = plugin.getClass().getMethod("getServer").invoke(plugin);
            Object offline = server.getClass().getMethod("getOfflinePlayer", UUID.class).invoke(server, id);
            Object name = offline.getClass().getMethod("getName").invoke(offline);
            if (name instanceof String && !((String) name).isEmpty()) return (String) name;
        } catch (ReflectiveOperationException ignored) {
        }
        return id.toString();
    }

    /**
     * Calls Bukkit.getPlayer through reflection. A non-Player result or a reflection failure gives
     * null, which callers treat as offline.
     */
    private Player onlinePlayer(UUID id) {
        try {
            Object p = Class.forName("org.bukkit.Bukkit").getMethod("getPlayer", UUID.class).invoke(null, id);
            return p instanceof Player ? (Player) p : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Returns a Player proxy that answers getUniqueId with ownerId and forwards every other Player
     * method to template. Code that identifies the sender by UUID sees the owner, while calls such
     * as sendMessage reach the real player.
     */
    private Player ownerIdentity(Player template, UUID ownerId) {
        InvocationHandler handler = (proxy, method, methodArgs) -> {
            if ("getUniqueId".equals(method.getName()) && method.getParameterCount() == 0) return ownerId;
            // equals and hashCode use the proxy's identity, so the proxy never equals the real
            // player object or another proxy.
            if ("equals".equals(method.getName()) && method.getParameterCount() == 1) return proxy == methodArgs[0];
            if ("hashCode".equals(method.getName()) && method.getParameterCount() == 0) return System.identityHashCode(proxy);
            if ("toString".equals(method.getName()) && method.getParameterCount() == 0) return template.toString();
            try {
                return method.invoke(template, methodArgs);
            } catch (InvocationTargetException e) {
                // Throws the exception that the real player's method raised, instead of the
                // reflective InvocationTargetException wrapper.
                throw e.getCause();
            }
        };
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[]{Player.class}, handler);
    }

    /**
     * Returns three results: TRUE, FALSE, or null for anything else, ignoring letter case.
     */
    private Boolean parseBoolean(String value) {
        if ("true".equalsIgnoreCase(value)) return Boolean.TRUE;
        if ("false".equalsIgnoreCase(value)) return Boolean.FALSE;
        return null;
    }

    /**
     * Rounds up to whole seconds with a minimum of one. For 3725000 ms that gives 3725 s, shown as
     * 1h 2m with the seconds dropped; 61500 ms gives 62 s, shown as 1m 2s; 0 ms shows as 1s.
     */
    private String formatRemaining(long milliseconds) {
        long seconds = Math.max(1L, (milliseconds + 999L) / 1000L);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long sec = seconds % 60L;
        if (hours > 0L) return hours + "h " + minutes + "m";
        if (minutes > 0L) return minutes + "m " + sec + "s";
        return sec + "s";
    }

    /**
     * English and Polish texts are passed together, and pl picks one at send time.
     */
    private void msg(Player player, String English, String Polish) {
        player.sendMessage(PREFIX + (pl() ? Polish : English));
    }

    /**
     * A missing language object or any code other than pl means English.
     */
    private boolean pl() {
        return this.plugin.getLanguage() != null && "pl".equalsIgnoreCase(this.plugin.getLanguage().getCode());
    }

    /**
     * Maps null to an empty string so comparators never see null.
     */
    private static String safeLower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    /**
     * Follows the same command tree as onCommand. It returns an empty list when clans are disabled
     * or for non-player senders, and otherwise sorted, prefix-filtered suggestions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!FeatureSwitches.clansEnabled()) return Collections.emptyList();
        if (!(sender instanceof Player) || args == null) return Collections.emptyList();
        Player player = (Player) sender;
        // The player's clan is looked up once and may be null; each branch checks it as needed.
        ClanManager.Clan clan = clans.getClan(player);

        if (args.length == 1) return partial(args[0], Arrays.asList("help", "info", "join", "leave", "list", "create", "manage"));

        if ("manage".equalsIgnoreCase(args[0])) {
            if (args.length == 2) return partial(args[1], Arrays.asList("applications", "disband", "modify", "kick"));
            if ("applications".equalsIgnoreCase(args[1])) {
                if (args.length == 3) return partial(args[2], Arrays.asList("view", "accept", "deny"));
                if (args.length == 4 && ("accept".equalsIgnoreCase(args[2]) || "deny".equalsIgnoreCase(args[2]))) {
                    LinkedHashSet<String> names = new LinkedHashSet<String>();
                    // Applicant names are offered only to players allowed to review; everyone else
                    // gets an empty list.
                    if (canReview(player, clan)) {
                        for (UUID applicant : applications.getApplications(clan)) names.add(applicantName(applicant));
                    }
                    return partial(args[3], names);
                }
            } else if ("modify".equalsIgnoreCase(args[1])) {
                if (args.length == 3) {
                    LinkedHashSet<String> suggestions = new LinkedHashSet<String>();
                    // The delegate's suggestions for the setting name are merged with the three
                    // settings handled here; the LinkedHashSet drops duplicates.
                    List<String> delegated = delegate.onTabComplete(sender, command, label, new String[]{"modify", args[2]});
                    if (delegated != null) suggestions.addAll(delegated);
                    suggestions.addAll(Arrays.asList("application_approvers", "admins", "open_entry"));
                    return partial(args[2], suggestions);
                }
                if (args.length == 4) {
                    String option = args[2].toLowerCase(Locale.ROOT);
                    if ("application_approvers".equals(option) || "admins".equals(option)) {
                        return partial(args[3], Arrays.asList("add", "remove", "list"));
                    }
                    if ("open_entry".equals(option)) return partial(args[3], Arrays.asList("true", "false"));
                    // Settings not handled here are completed by the delegate, given the
                    // modify-form array.
                    List<String> delegated = delegate.onTabComplete(sender, command, label, new String[]{"modify", args[2], args[3]});
                    return delegated == null ? Collections.emptyList() : delegated;
                }
                if (args.length == 5) {
                    String option = args[2].toLowerCase(Locale.ROOT);
                    String action = args[3].toLowerCase(Locale.ROOT);
                    // For add, only members without the role are offered, and for remove only
                    // members holding it; the owner is always left out.
                    if (clan != null && ("application_approvers".equals(option) || "admins".equals(option))
                            && ("add".equals(action) || "remove".equals(action))) {
                        LinkedHashSet<String> names = new LinkedHashSet<String>();
                        Set<UUID> current = "admins".equals(option) ? access.getAdmins(clan) : access.getApplicationApprovers(clan);
                        for (UUID member : clan.getMembers()) {
                            if (clan.getOwner().equals(member)) continue;
                            if ("add".equals(action) && current.contains(member)) continue;
                            if ("remove".equals(action) && !current.contains(member)) continue;
                            names.add(nameFor(member));
                        }
                        return partial(args[4], names);
                    }
                    List<String> delegated = delegate.onTabComplete(sender, command, label, new String[]{"modify", args[2], args[3], args[4]});
                    return delegated == null ? Collections.emptyList() : delegated;
                }
            } else if ("kick".equalsIgnoreCase(args[1]) && args.length == 3) {
                LinkedHashSet<String> names = new LinkedHashSet<String>();
                // Only the owner is offered names, matching the owner-only rule in kick.
                if (clan != null && clan.isOwner(player)) {
                    for (UUID member : clan.getMembers()) {
                        if (!clan.getOwner().equals(member)) names.add(nameFor(member));
                    }
                }
                return partial(args[2], names);
            }
            return Collections.emptyList();
        }

        // These top-level commands are completed by the delegate with the original arguments.
        if (Arrays.asList("create", "join", "leave", "info", "list").contains(args[0].toLowerCase(Locale.ROOT))) {
            List<String> delegated = delegate.onTabComplete(sender, command, label, args);
            return delegated == null ? Collections.emptyList() : delegated;
        }
        return Collections.emptyList();
    }

    /**
     * Keeps options whose lower-cased form starts with the lower-cased prefix, skipping null
     * options; a null prefix matches every option. The result is sorted case-insensitively.
     */
    private static List<String> partial(String prefix, Collection<String> options) {
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<String>();
        for (String option : options) if (option != null && option.toLowerCase(Locale.ROOT).startsWith(p)) out.add(option);
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }
}
