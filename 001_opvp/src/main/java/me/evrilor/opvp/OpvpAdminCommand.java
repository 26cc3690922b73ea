/*
 * Handles the opvp admin command: reload and backup requests go to a ReloadCommand instance, and
 * an operator-only cooldown editor reaches into other components' private timestamp maps through
 * reflection. For cooldowns, onCommand hands off to cooldown, which checks the sender, the type,
 * an online target and the seconds, and then applyCooldown picks the component that owns the map
 * and writes or removes the player's entry. Durations are converted and added with saturating
 * helpers, so large values clamp at the long range instead of wrapping. Replies go through send,
 * which picks English, Polish or German text from the language code.
 */
package me.evrilor.opvp;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class OpvpAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Accepted cooldown names; the same list validates the type argument and supplies the
     * third-argument tab completions in this order.
     */
    private static final List<String> COOLDOWN_TYPES = Arrays.asList(
            "pvp",
            "pvp_drops_change",
            "pvp_drops_combat",
            "membership",
            "combat_mode",
            "respawn_protection"
    );

    private final OpvpPlugin plugin;
    /**
     * Reload and backup execution is forwarded here under its own labels, and backup tab
     * completion is forwarded too.
     */
    private final ReloadCommand delegate;
    private final Language language;

    public OpvpAdminCommand(OpvpPlugin plugin, Language language) {
        this.plugin = plugin;
        this.delegate = new ReloadCommand(plugin, language);
        this.language = language;
        // Only the tab completer is attached here; this constructor does not set the executor for
        // opvp, and a missing command entry is skipped.
        PluginCommand command = plugin.getCommand("opvp");
        if (command != null) command.setTabCompleter(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no subcommand, or a null array, the general usage is printed; usage returns true,
        // so the platform adds no generic usage text of its own.
        if (args == null || args.length == 0) return usage(sender);

        String actionName = args[0].toLowerCase(Locale.ROOT);
        if ("reload".equals(actionName)) {
            // reload takes no further arguments; the delegate gets an empty array and the label
            // opvpreload.
            if (args.length != 1) return usage(sender);
            return delegate.onCommand(sender, command, "opvpreload", new String[0]);
        }
        if ("backup".equals(actionName)) {
            if (args.length < 2) return usage(sender);
            // Drops the leading backup word, so the delegate sees for example [create] or [load,
            // name].
            String[] backupArgs = Arrays.copyOfRange(args, 1, args.length);
            // For create, rival and clan feature data are saved before the delegate runs, so their
            // current state is written out before the delegate handles the request.
            if ("create".equalsIgnoreCase(backupArgs[0])) {
                RivalAccess.saveAll();
                ClanFeatureAccess.saveAll();
            }
            boolean handled = delegate.onCommand(sender, command, "opvpbackup", backupArgs);
            // For load, both are reloaded after the delegate returns, whatever handled result it
            // gave.
            if ("load".equalsIgnoreCase(backupArgs[0])) {
                RivalAccess.reloadAll();
                ClanFeatureAccess.reloadAll();
            }
            return handled;
        }
        if ("cooldown".equals(actionName)) {
            return cooldown(sender, args);
        }
        return usage(sender);
    }

    /**
     * Expected layout: args[1] is set or reset, args[2] the type, args[3] an exact online player
     * name, and args[4] the seconds for set only, so set needs exactly five arguments and reset
     * exactly four. Every branch returns true, errors included, so feedback comes only from send.
     */
    private boolean cooldown(CommandSender sender, String[] args) {
        if (!sender.isOp()) {
            send(sender,
                    "Only server operators can manage player cooldowns.",
                    "Tylko operatorzy serwera mogą zarządzać cooldownami graczy.",
                    "Nur Server-Operatoren können Spieler-Cooldowns verwalten.");
            return true;
        }
        // Fewer than four arguments cannot name an action, a type and a player.
        if (args.length < 4) return cooldownUsage(sender);

        final boolean set;
        if ("set".equalsIgnoreCase(args[1])) {
            set = true;
        } else if ("reset".equalsIgnoreCase(args[1])) {
            set = false;
        } else {
            return cooldownUsage(sender);
        }

        String type = args[2].toLowerCase(Locale.ROOT);
        if (!COOLDOWN_TYPES.contains(type)) return cooldownUsage(sender);

        // getPlayerExact needs the full name, and offline players are refused, so only online
        // players' cooldowns can be edited.
        Player target = plugin.getServer().getPlayerExact(args[3]);
        if (target == null) {
            send(sender,
                    "That player must be online.",
                    "Ten gracz musi być online.",
                    "Dieser Spieler muss online sein.");
            return true;
        }

        long seconds = 0L;
        if (set) {
            // This count check for set runs after the type and player checks, so a set without
            // seconds aimed at an offline player reports the offline error first.
            if (args.length != 5) return cooldownUsage(sender);
            try {
                seconds = Long.parseLong(args[4]);
            } catch (NumberFormatException exception) {
                send(sender,
                        "The cooldown must be a whole number of seconds.",
                        "Cooldown musi być podany jako pełna liczba sekund.",
                        "Der Cooldown muss als ganze Anzahl von Sekunden angegeben werden.");
                return true;
            }
            // Example: with cooldowns.pvp-change-seconds at 30, the accepted range is 0 to 300.
            long maximum = maximumSeconds(type);
            if (seconds < 0L || seconds > maximum) {
                send(sender,
                        "The value must be between 0 and " + maximum + " seconds (10x the configured default).",
                        "Wartość musi wynosić od 0 do " + maximum + " sekund (10x wartość domyślna z configu).",
                        "Der Wert muss zwischen 0 und " + maximum + " Sekunden liegen (10x der konfigurierte Standardwert).");
                return true;
            }
        } else if (args.length != 4) {
            return cooldownUsage(sender);
        }

        // Reflection failures and runtime errors, such as a missing field or component, are logged
        // with the type and player name and reported to the sender instead of propagating.
        try {
            applyCooldown(type, target, seconds);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            plugin.getLogger().warning("Could not update " + type + " cooldown for "
                    + target.getName() + ": " + exception.getMessage());
            send(sender,
                    "The cooldown could not be changed. Check the server console for details.",
                    "Nie udało się zmienić cooldownu. Sprawdź konsolę serwera.",
                    "Der Cooldown konnte nicht geändert werden. Prüfe die Serverkonsole.");
            return true;
        }

        if (set) {
            send(sender,
                    "Set " + type + " cooldown for " + target.getName() + " to " + seconds + " seconds.",
                    "Ustawiono cooldown " + type + " gracza " + target.getName() + " na " + seconds + " sekund.",
                    "Cooldown " + type + " für " + target.getName() + " auf " + seconds + " Sekunden gesetzt.");
        } else {
            send(sender,
                    "Reset " + type + " cooldown for " + target.getName() + ".",
                    "Zresetowano cooldown " + type + " gracza " + target.getName() + ".",
                    "Cooldown " + type + " für " + target.getName() + " zurückgesetzt.");
        }
        return true;
    }

    /**
     * For every type a value of 0, which reset always passes and set may pass, removes the
     * player's entry instead of storing an expiry of now. Other values become timestamps: an
     * absolute end time for pvp, pvp_drops_change, combat_mode and respawn_protection, and a
     * back-dated start time for pvp_drops_combat and membership.
     */
    private void applyCooldown(String type, Player player, long seconds)
            throws ReflectiveOperationException {
        UUID playerId = player.getUniqueId();
        long now = System.currentTimeMillis();
        long duration = safeMillis(seconds);

        if ("pvp".equals(type)) {
            // The executor of the pvp command may be wrapped, so commandComponent unwraps it until
            // it reaches the PvpCommand instance.
            Object component = commandComponent("pvp", "me.evrilor.opvp.PvpCommand");
            putUntil(component, "cooldownUntil", playerId, now, duration);
            return;
        }

        if ("pvp_drops_change".equals(type)) {
            Object component = commandComponent("pvpdrops", "me.evrilor.opvp.PvpDropsCommand");
            putUntil(component, "cooldownUntil", playerId, now, duration);
            return;
        }

        if ("pvp_drops_combat".equals(type)) {
            Map<UUID, Long> postCombat = longMap(plugin.getPostCombatCooldowns(), "lastValidHit");
            if (seconds == 0L) {
                postCombat.remove(playerId);
            } else {
                // Back-date the last hit so the remaining cooldown equals the requested duration
                long combatSeconds = nonNegative(plugin.getConfig().getLong("CombatModeSeconds", 15L));
                long postCombatSeconds = nonNegative(plugin.getConfig().getLong(
                        "cooldowns.pvpdrops-after-combat-seconds", 300L));
                long combatSpan = safeMillis(combatSeconds);
                long lastHitSpan = safeMillis(postCombatSeconds);
                // Example with the defaults 15 and 300 and a request of 120 s: 120000 - (15000 +
                // 300000) = -195000, so the stored hit lies 195 s before now.
                long lastValidHit = safeAdd(now, duration - safeAdd(combatSpan, lastHitSpan));
                postCombat.put(playerId, lastValidHit);
            }
            return;
        }

        if ("membership".equals(type)) {
            Map<UUID, Long> membership = longMap(plugin.getClanManager(), "lastMembershipChange");
            if (seconds == 0L) {
                membership.remove(playerId);
            } else {
                // Stores now plus the request minus the default window; with the 20-hour default
                // (72,000,000 ms) and a request of 3600 s that is now - 68,400,000 ms.
                membership.put(playerId, safeAdd(now, duration - membershipDefaultMillis()));
            }
            // The clan manager is saved after every membership change, reset included; the other
            // types are not persisted here.
            plugin.getClanManager().save();
            return;
        }

        if ("combat_mode".equals(type)) {
            CombatListener combat = plugin.getCombatListener();
            Map<UUID, Long> combatUntil = longMap(combat, "combatUntil");
            Map<UUID, UUID> combatOpponent = uuidMap(combat, "combatOpponent");
            // The player's opponent link is cleared for both set and reset, and the opponent's
            // link is cleared only if it points back to this player, so an opponent who is paired
            // with someone else keeps that pairing.
            UUID opponent = combatOpponent.remove(playerId);
            if (opponent != null && playerId.equals(combatOpponent.get(opponent))) {
                combatOpponent.remove(opponent);
            }
            if (seconds == 0L) {
                combatUntil.remove(playerId);
            } else {
                // Example: setting 20 s stores now + 20000 as the end of combat.
                combatUntil.put(playerId, safeAdd(now, duration));
            }
            return;
        }

        if ("respawn_protection".equals(type)) {
            Object listener = registeredListener("me.evrilor.opvp.RespawnProtectionListener");
            Map<UUID, Long> protectedUntil = longMap(listener, "protectedUntil");
            if (seconds == 0L) {
                protectedUntil.remove(playerId);
            } else {
                protectedUntil.put(playerId, safeAdd(now, duration));
            }
            // The lastNotice entry is cleared for both set and reset.
            longMap(listener, "lastNotice").remove(playerId);
            return;
        }

        // Not reached through cooldown, which has already matched the type against COOLDOWN_TYPES.
        throw new IllegalArgumentException("Unknown cooldown type: " + type);
    }

    // Follows "delegate" fields through wrapping executors until the expected class is found
    private Object commandComponent(String commandName, String expectedClass)
            throws ReflectiveOperationException {
        PluginCommand command = plugin.getCommand(commandName);
        if (command == null) throw new IllegalStateException("Missing command " + commandName);
        Object current = command.getExecutor();
        // At most ten levels are followed; the walk also stops at a null executor or at a class
        // with no delegate field anywhere in its hierarchy, and each of these ends in the
        // exception below.
        for (int depth = 0; depth < 10 && current != null; depth++) {
            if (expectedClass.equals(current.getClass().getName())) return current;
            Field delegateField = findField(current.getClass(), "delegate");
            if (delegateField == null) break;
            delegateField.setAccessible(true);
            current = delegateField.get(current);
        }
        throw new IllegalStateException("Could not locate " + expectedClass);
    }

    private Object registeredListener(String expectedClass) throws ReflectiveOperationException {
        // Plugin and HandlerList are looked up by name and the static
        // getRegisteredListeners(Plugin) is called reflectively; the result is turned into an
        // array whether it comes back as a Collection or an array, then scanned for the first
        // listener whose exact class name matches.
        Class<?> pluginType = Class.forName("org.bukkit.plugin.Plugin");
        Method accessor = Class.forName("org.bukkit.event.HandlerList")
                .getMethod("getRegisteredListeners", pluginType);
        Object registered = accessor.invoke(null, plugin);
        if (registered instanceof Collection) registered = ((Collection<?>) registered).toArray();
        int length = Array.getLength(registered);
        for (int i = 0; i < length; i++) {
            Object registeredListener = Array.get(registered, i);
            Object listener = registeredListener.getClass().getMethod("getListener").invoke(registeredListener);
            if (listener != null && expectedClass.equals(listener.getClass().getName())) return listener;
        }
        throw new IllegalStateException("Could not locate " + expectedClass);
    }

    private void putUntil(Object component, String fieldName, UUID playerId, long now, long duration)
            throws ReflectiveOperationException {
        // Used by pvp and pvp_drops_change: a zero duration removes the entry, otherwise the
        // expiry is now plus the duration, saturated at Long.MAX_VALUE.
        Map<UUID, Long> values = longMap(component, fieldName);
        if (duration == 0L) values.remove(playerId);
        else values.put(playerId, safeAdd(now, duration));
    }

    @SuppressWarnings("unchecked")
    private static Map<UUID, Long> longMap(Object object, String fieldName)
            throws ReflectiveOperationException {
        // The map returned is the component's own field value, so writes through it change that
        // component's live state directly.
        if (object == null) throw new IllegalStateException("Cooldown component is unavailable");
        Field field = findField(object.getClass(), fieldName);
        if (field == null) throw new NoSuchFieldException(object.getClass().getName() + "." + fieldName);
        field.setAccessible(true);
        return (Map<UUID, Long>) field.get(object);
    }

    @SuppressWarnings("unchecked")
    private static Map<UUID, UUID> uuidMap(Object object, String fieldName)
            throws ReflectiveOperationException {
        Field field = findField(object.getClass(), fieldName);
        if (field == null) throw new NoSuchFieldException(object.getClass().getName() + "." + fieldName);
        field.setAccessible(true);
        return (Map<UUID, UUID>) field.get(object);
    }

    /**
     * Searches the class and then each superclass for a declared field of any visibility, and
     * returns null instead of throwing when none declares it.
     */
    private static Field findField(Class<?> owner, String fieldName) {
        Class<?> current = owner;
        while (current != null) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * The maximum is ten times the configured default for the type, with negative config values
     * treated as 0 and the product capped at Long.MAX_VALUE; an unknown type gives 0.
     */
    private long maximumSeconds(String type) {
        final long base;
        if ("pvp".equals(type)) base = nonNegative(plugin.getConfig().getLong("cooldowns.pvp-change-seconds", 30L));
        else if ("pvp_drops_change".equals(type)) base = nonNegative(plugin.getConfig().getLong("cooldowns.pvpdrops-change-seconds", 60L));
        else if ("pvp_drops_combat".equals(type)) base = nonNegative(plugin.getConfig().getLong("cooldowns.pvpdrops-after-combat-seconds", 300L));
        else if ("membership".equals(type)) base = membershipDefaultSeconds();
        else if ("combat_mode".equals(type)) base = nonNegative(plugin.getConfig().getLong("CombatModeSeconds", 15L));
        else if ("respawn_protection".equals(type)) base = nonNegative(plugin.getConfig().getLong("RespawnProtectionSeconds", 15L));
        else return 0L;
        return base > Long.MAX_VALUE / 10L ? Long.MAX_VALUE : base * 10L;
    }

    private long membershipDefaultSeconds() {
        long hours = plugin.getConfig().getLong("clans.membership-cooldown-hours", 20L);
        // A negative hour count falls back to the 20-hour default instead of 0, unlike the
        // nonNegative clamp used elsewhere; 20 hours gives 72,000 seconds.
        if (hours < 0L) hours = 20L;
        return hours > Long.MAX_VALUE / 3600L ? Long.MAX_VALUE : hours * 3600L;
    }

    private long membershipDefaultMillis() {
        return safeMillis(membershipDefaultSeconds());
    }

    private static long nonNegative(long value) {
        return Math.max(0L, value);
    }

    private static long safeMillis(long seconds) {
        // Callers here pass only non-negative seconds, so only the upper bound is guarded.
        return seconds > Long.MAX_VALUE / 1000L ? Long.MAX_VALUE : seconds * 1000L;
    }

    /**
     * Saturates instead of overflowing: adding a duration near Long.MAX_VALUE to the current time
     * returns Long.MAX_VALUE, and a large negative addition clamps at Long.MIN_VALUE.
     */
    private static long safeAdd(long base, long addition) {
        if (addition > 0L && base > Long.MAX_VALUE - addition) return Long.MAX_VALUE;
        if (addition < 0L && base < Long.MIN_VALUE - addition) return Long.MIN_VALUE;
        return base + addition;
    }

    private boolean cooldownUsage(CommandSender sender) {
        send(sender,
                "Usage: /opvp cooldown <set|reset> <pvp|pvp_drops_change|pvp_drops_combat|membership|combat_mode|respawn_protection> <player> [seconds]",
                "Użycie: /opvp cooldown <set|reset> <pvp|pvp_drops_change|pvp_drops_combat|membership|combat_mode|respawn_protection> <gracz> [sekundy]",
                "Verwendung: /opvp cooldown <set|reset> <pvp|pvp_drops_change|pvp_drops_combat|membership|combat_mode|respawn_protection> <Spieler> [Sekunden]");
        return true;
    }

    private boolean usage(CommandSender sender) {
        send(sender,
                "Usage: /opvp info, /opvp reload, /opvp backup <create|load <backup>>, or /opvp cooldown <set|reset> ...",
                "Użycie: /opvp info, /opvp reload, /opvp backup <create|load <kopia>> lub /opvp cooldown <set|reset> ...",
                "Verwendung: /opvp info, /opvp reload, /opvp backup <create|load <Backup>> oder /opvp cooldown <set|reset> ...");
        return true;
    }

    private void send(CommandSender sender, String english, String polish, String german) {
        // A null language, or any code other than pl or de, selects the English text; the message
        // then goes out through OpvpMessages with a colour-coded server prefix.
        String code = language == null ? "en" : language.getCode();
        String message = "pl".equalsIgnoreCase(code) ? polish
                : "de".equalsIgnoreCase(code) ? german : english;
        OpvpMessages.send(sender, "§9[SERVER]: §f" + message);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label,
                                      String[] args) {
        if (args == null) return Collections.emptyList();
        if (args.length == 1) {
            List<String> values = new ArrayList<String>();
            values.add("reload");
            values.add("backup");
            // The cooldown suggestion is offered only to operators, matching the operator check in
            // cooldown.
            if (sender.isOp()) values.add("cooldown");
            return partial(args[0], values);
        }
        if (args.length >= 2 && "backup".equalsIgnoreCase(args[0])) {
            String[] backupArgs = Arrays.copyOfRange(args, 1, args.length);
            // From the second argument on, backup completion is delegated with the same trimmed
            // array and label used for execution.
            return delegate.onTabComplete(sender, command, "opvpbackup", backupArgs);
        }
        if (sender.isOp() && args.length >= 2 && "cooldown".equalsIgnoreCase(args[0])) {
            if (args.length == 2) return partial(args[1], Arrays.asList("set", "reset"));
            if (args.length == 3) return partial(args[2], COOLDOWN_TYPES);
            // The fourth argument suggests online player names; nothing is suggested for the
            // seconds argument or beyond.
            if (args.length == 4) {
                List<String> names = new ArrayList<String>();
                for (Player player : plugin.getServer().getOnlinePlayers()) names.add(player.getName());
                return partial(args[3], names);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Matching is a case-insensitive prefix test, but options are returned in their original case
     * and list order; a null input matches every option.
     */
    private static List<String> partial(String input, List<String> options) {
        String prefix = input == null ? "" : input.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<String>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) matches.add(option);
        }
        return matches;
    }
}
