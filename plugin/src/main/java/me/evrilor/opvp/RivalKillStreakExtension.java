/*
 * Sits in front of the rival command executor and tab completer. A six-argument kill_streak goal
 * proposal from a player is handled here; everything else goes to the wrapped executor, including
 * proposals this code declines. Accepted proposals are built from RivalCommand's nested types by
 * reflection, stored in pendingGoals and saved, and both players are messaged. For no arguments or
 * help, one usage line is added after the delegate runs; tab completion offers kill_streak in the
 * metric position.
 */
package me.evrilor.opvp;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.evrilor.opvp.classic.ConcatCompat;
import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Wraps /rival, adding the kill_streak metric to PvP goals:
 * /rival rules <rival> goals <pvp_milestone|pvp_timed> kill_streak <goal value|duration>.
 */
public final class RivalKillStreakExtension implements CommandExecutor, TabCompleter {
    private static final String METRIC = "kill_streak";

    private final OpvpPlugin plugin;
    private final CommandExecutor delegate;
    private final TabCompleter tabs;

    public RivalKillStreakExtension(OpvpPlugin plugin, CommandExecutor delegate, TabCompleter tabs) {
        this.plugin = plugin;
        this.delegate = delegate;
        this.tabs = tabs;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        RivalCommand rivals = RivalAccess.command();
        // All checks must pass before propose runs; when propose returns false the command falls
        // through to the delegate for its usual reply.
        if (rivals != null && sender instanceof Player && FeatureSwitches.rivalsEnabled() && killStreakGoal(args)
                && propose(rivals, (Player) sender, args)) {
            return true;
        }
        // A missing delegate counts as not handled.
        boolean handled = delegate != null && delegate.onCommand(sender, command, label, args);
        if (rivals != null && sender instanceof Player && FeatureSwitches.rivalsEnabled()
                && (args == null || args.length == 0 || "help".equalsIgnoreCase(args[0]))) {
            OpvpMessages.send(sender, "\u00A77  /rivals rules <" + (rivals.polish() ? "rywal" : "rival")
                    + "> goals <pvp_milestone|pvp_timed> kill_streak <"
                    + (rivals.polish() ? "warto\u015B\u0107 celu|czas" : "goal value|duration") + ">");
        }
        return handled;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> delegated = tabs == null ? null : tabs.onTabComplete(sender, command, label, args);
        // Only the fifth argument, the metric, is extended; in any other position the delegate's
        // list is returned as is, possibly null. An empty typed prefix matches kill_streak.
        if (args == null || args.length != 5 || !FeatureSwitches.rivalsEnabled() || !"rules".equalsIgnoreCase(args[0])
                || !"goals".equalsIgnoreCase(args[2]) || !pvpType(args[3])
                || !METRIC.startsWith(args[4].toLowerCase(Locale.ROOT))) {
            return delegated;
        }
        // The linked set drops a duplicate kill_streak if the delegate already offered it, then
        // the list is sorted without regard to case.
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        if (delegated != null) result.addAll(delegated);
        result.add(METRIC);
        List<String> sorted = new ArrayList<String>(result);
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    private static boolean killStreakGoal(String[] args) {
        // Matches rules <rival> goals <pvp type> kill_streak <value>, ignoring case in each
        // keyword.
        return args != null && args.length == 6 && "rules".equalsIgnoreCase(args[0]) && "goals".equalsIgnoreCase(args[2])
                && pvpType(args[3]) && METRIC.equalsIgnoreCase(args[4]);
    }

    private static boolean pvpType(String type) {
        return "pvp_milestone".equalsIgnoreCase(type) || "pvp_timed".equalsIgnoreCase(type);
    }

    // Returns false to leave the refusals shared with other goals (not a rival, 3 goals) to /rival.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean propose(RivalCommand rivals, Player player, String[] args) {
        UUID self = player.getUniqueId();
        rivals.remember(player);
        UUID target = rivals.findKnown(args[1]);
        if (target == null || !rivals.isRival(self, target)) return false;
        // The pair key is shared with activeGoals; followed by | and the target id it names the
        // pending slot, so a new proposal to the same rival replaces the waiting one.
        String key = rivals.pair(self, target);
        if (GoalMapSupport.isFull(rivals.activeGoals, key)) return false;
        boolean timed = "pvp_timed".equalsIgnoreCase(args[3]);
        double value = 0D;
        long seconds = 0L;
        if (timed) {
            // RivalCommand parses the duration; zero or less means the text was rejected.
            seconds = rivals.parseSeconds(args[5]);
            if (seconds <= 0L) {
                rivals.warn(player, "Duration must be positive and use s, m, h or d (for example 10s or 5m).",
                        "Czas musi by\u0107 dodatni i u\u017Cywa\u0107 jednostki s, m, h lub d (np. 10s albo 5m).");
                return true;
            }
        } else {
            Integer parsed = rivals.parsePositiveInt(args[5]);
            if (parsed == null) {
                rivals.warn(player, "The goal value must be a positive whole number.",
                        "Warto\u015B\u0107 celu musi by\u0107 dodatni\u0105 liczb\u0105 ca\u0142kowit\u0105.");
                return true;
            }
            // Milestone goals keep seconds at 0 and timed goals keep value at 0; both go into the
            // same constructor slots.
            value = parsed.doubleValue();
        }
        try {
            Object proposal = newProposal(self, target, timed ? "PVP_TIMED" : "PVP_MILESTONE", value, seconds);
            String pendingKey = key + "|" + target;
            // The current pending proposal may be null when none is waiting; only an identical one
            // is refused, and any other is overwritten by the put below.
            if (Boolean.TRUE.equals(ReflectionCache.invoke(proposal, "sameConfiguration", rivals.pendingGoals.get(pendingKey)))) {
                rivals.warn(player, "That exact goal is already awaiting your rival's response.",
                        "Dok\u0142adnie taki cel ju\u017C czeka na odpowied\u017A rywala.");
                return true;
            }
            ((Map) rivals.pendingGoals).put(pendingKey, proposal);
            rivals.saveGoals();
            // goalSummary is called with false and with true to give the two texts sent below.
            String summaryEn = String.valueOf(ReflectionCache.invoke(rivals, "goalSummary", proposal, Boolean.FALSE));
            String summaryPl = String.valueOf(ReflectionCache.invoke(rivals, "goalSummary", proposal, Boolean.TRUE));
            String targetName = rivals.display(target);
            rivals.raw(player, "", ConcatCompat.c294(targetName, summaryEn), ConcatCompat.c293(targetName, summaryPl));
            // The rival is told only while online.
            Player online = Bukkit.getPlayer(target);
            if (online != null) {
                rivals.raw(online, "", ConcatCompat.c295(player.getName(), summaryEn, player.getName()),
                        ConcatCompat.c296(player.getName(), summaryPl, player.getName()));
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Failures are logged, and false passes the command on to the delegate.
            plugin.getLogger().warning(ConcatCompat.c297(String.valueOf(ex)));
            return false;
        }
    }

    private static Object newProposal(UUID from, UUID to, String typeName, double value, long seconds)
            throws ReflectiveOperationException {
        Object type = null;
        Class<?> proposalClass = null;
        // Scans RivalCommand's nested classes by simple name for the GoalType enum, taking the
        // constant whose name equals typeName, and for the GoalProposal class.
        for (Class<?> nested : RivalCommand.class.getDeclaredClasses()) {
            if ("GoalType".equals(nested.getSimpleName())) {
                for (Object constant : nested.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals(typeName)) type = constant;
                }
            } else if ("GoalProposal".equals(nested.getSimpleName())) {
                proposalClass = nested;
            }
        }
        if (type == null || proposalClass == null) throw new ClassNotFoundException("RivalCommand goal types");
        // Takes the first declared constructor and passes from, to, type, an empty text, the
        // metric, the target and the seconds in that order. GoalProposal's first constructor must
        // accept exactly these.
        Constructor<?> constructor = proposalClass.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return constructor.newInstance(from, to, type, "", METRIC, Double.valueOf(value), Long.valueOf(seconds));
    }
}
