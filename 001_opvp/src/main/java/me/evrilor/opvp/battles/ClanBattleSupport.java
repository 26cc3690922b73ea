/*
 * Wraps the existing /pvpclan executor and tab completer. Player subcommands for goal rewards, the
 * reward-restriction toggle and member goal viewing are handled here, and clan_kills is rewritten
 * to rival_kills before anything else is passed to the original handler. install locates the clan
 * battle service through reflection, puts this object in place of the original handlers, and
 * starts the rewards component. It also records the instance in a static map keyed by the service,
 * so the static onGoalRemoved hook can find it; shutdown undoes each of these steps. All access to
 * the service goes through the reflective field and method helpers at the end.
 */
package me.evrilor.opvp.battles;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.evrilor.opvp.ClanManager;
import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.extension.OutgoingTranslations;
import me.evrilor.opvp.rewards.ClanGoalRewards;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ClanBattleSupport implements CommandExecutor, TabCompleter
{
	/**
	 * Keyed by reference identity of the service object, not by equals; the synchronized wrapper
	 * guards each put, get and remove on its own.
	 */
	private static final Map<Object, ClanBattleSupport> BY_MANAGER = Collections.synchronizedMap(new IdentityHashMap<Object, ClanBattleSupport>());

	private final OpvpPlugin plugin;
	private final Object manager;
	private final PluginCommand command;
	/**
	 * The original executor and completer captured at install, used as fallbacks for unhandled
	 * input and restored by shutdown; completer may be null.
	 */
	private final CommandExecutor delegate;
	private final TabCompleter completer;
	private final ClanGoalRewards rewards;

	private ClanBattleSupport(final OpvpPlugin plugin, final Object manager, final PluginCommand command, final CommandExecutor delegate, final TabCompleter completer)
	{
		this.plugin = plugin;
		this.manager = manager;
		this.command = command;
		this.delegate = delegate;
		this.completer = completer;
		this.rewards = new ClanGoalRewards(plugin, manager);
	}

	/**
	 * Returns null and changes nothing when the command is missing, has no executor, or the
	 * service cannot be found.
	 */
	public static ClanBattleSupport install(final OpvpPlugin plugin)
	{
		final PluginCommand command = plugin.getCommand("pvpclan");
		if (command == null || command.getExecutor() == null)
			return null;

		final Object manager = findManager(plugin);
		if (manager == null)
		{
			plugin.getLogger().warning("Clan battle 1.1d extension could not find the clan battle service.");
			return null;
		}

		// The current executor and completer are read before they are replaced, so the delegates
		// are the previous handlers, not this object.
		final ClanBattleSupport support = new ClanBattleSupport(plugin, manager, command, command.getExecutor(), command.getTabCompleter());
		command.setExecutor(support);
		command.setTabCompleter(support);
		plugin.getServer().getPluginManager().registerEvents(support.rewards, plugin);
		support.rewards.start();
		// Registered last, so onGoalRemoved only finds an instance whose rewards component has
		// already been started.
		BY_MANAGER.put(manager, support);
		return support;
	}

	public void shutdown()
	{
		BY_MANAGER.remove(manager);
		rewards.shutdown();
		// Handlers are restored only if this object is still installed, so a handler set later by
		// other code is left in place.
		if (command.getExecutor() == this)
			command.setExecutor(delegate);
		if (command.getTabCompleter() == this)
			command.setTabCompleter(completer);
	}

	/**
	 * Reads the private static INSTANCES map of ClanBattleFeature and looks up the entry for this
	 * plugin; any failure, such as a missing field or a wrong type, yields null.
	 */
	private static Object findManager(final OpvpPlugin plugin)
	{
		try
		{
			final Field field = ClanBattleFeature.class.getDeclaredField("INSTANCES");
			field.setAccessible(true);
			return ((Map<?, ?>) field.get(null)).get(plugin);
		}
		catch (final Throwable ignored)
		{
			return null;
		}
	}

	/**
	 * Settles the reward first, while the goal is still in the service, then removes it. Removal
	 * is attempted even when settling fails or no support is registered, and errors are logged
	 * only when a support instance exists.
	 */
	public static void onGoalRemoved(final Object manager, final long id)
	{
		final ClanBattleSupport support = BY_MANAGER.get(manager);
		try
		{
			if (support != null)
				support.beforeGoalRemoval(id);
		}
		catch (final Throwable error)
		{
			if (support != null)
				support.plugin.getLogger().warning("Could not settle a clan battle goal reward: " + error.getMessage());
		}

		try
		{
			method(manager.getClass(), "removeGoal", 1).invoke(manager, id);
		}
		catch (final Throwable error)
		{
			if (support != null)
				support.plugin.getLogger().warning("Could not remove a finished clan battle goal: " + error.getMessage());
		}
	}

	/**
	 * A goal that is missing, whose battle is no longer listed, or whose clans no longer both
	 * exist is cancelled. Otherwise the metrics snapshot and current result decide: only -1, 0 and
	 * 1 are passed on as finished; a result of 2, for example, cancels.
	 */
	private void beforeGoalRemoval(final long id) throws Exception
	{
		final Object goal = goal(id);
		if (goal == null)
		{
			rewards.goalCancelled(id);
			return;
		}

		if (!goalStillBelongsToActiveBattle(goal))
		{
			rewards.goalCancelled(id);
			return;
		}

		final Object snapshot = method(manager.getClass(), "metrics", 2).invoke(manager, goal, false);
		final int result = ((Number) method(manager.getClass(), "currentResult", 2).invoke(manager, goal, snapshot)).intValue();
		if (result >= -1 && result <= 1)
			rewards.goalFinished(id, result);
		else
			rewards.goalCancelled(id);
	}

	private Object goal(final long id) throws Exception
	{
		final Field goalsField = field(manager.getClass(), "goals");
		final Map<?, ?> goals = (Map<?, ?>) goalsField.get(manager);
		// The id is autoboxed to Long, and Long.equals matches only Long keys, so a map keyed by
		// any other type returns null here.
		return goals.get(id);
	}

	private boolean goalStillBelongsToActiveBattle(final Object goal) throws Exception
	{
		final Field pairField = field(goal.getClass(), "pair");
		// String.valueOf turns a null pair into the text "null", so the battles set must hold the
		// same string form for the goal to count as active.
		final String pairKey = String.valueOf(pairField.get(goal));
		final Field battlesField = field(manager.getClass(), "battles");
		final Set<?> battles = (Set<?>) battlesField.get(manager);
		if (!battles.contains(pairKey))
			return false;

		final Field firstField = field(goal.getClass(), "first");
		final String first = String.valueOf(firstField.get(goal));
		final Field secondField = field(goal.getClass(), "second");
		final String second = String.valueOf(secondField.get(goal));
		return plugin.getClanManager().getClan(first) != null && plugin.getClanManager().getClan(second) != null;
	}

	/**
	 * Dispatch order matters: non-players go straight to the delegate, and the restricted-perms
	 * setting is tested first so the delegate never sees it. After that come get_goals,
	 * goal_reward, manage battle goal_reward, and set_goals rewriting; everything else is passed
	 * through unchanged.
	 */
	@Override
	public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] arguments)
	{
		if (!(sender instanceof Player))
			return delegate.onCommand(sender, command, label, arguments);

		final Player player = (Player) sender;
		if (isRestrictedModify(arguments))
			return restrictedModify(player, arguments);

		if (arguments.length > 0 && eq(arguments[0], "get_goals", "getgoals"))
			return memberGetGoals(player, arguments);

		if (arguments.length > 0 && eq(arguments[0], "goal_reward"))
		{
			final ClanManager.Clan clan = plugin.getClanManager().getClan(player);
			if (clan == null)
				return warn(player, "You are not in a clan.", "Nie jesteś w klanie.", "Du bist in keinem Clan.");
			// Members may use goal_reward freely unless their clan is marked restricted; in that
			// case they need manage rights.
			if (rewards.isRestricted(clan) && !canManage(clan, player))
				return warn(player, "Goal rewards are restricted to the clan owner and admins.", "Nagrody za cele są ograniczone do właściciela i administratorów klanu.", "Zielbelohnungen sind auf Clanbesitzer und Clan-Admins beschränkt.");
			return rewards.command(player, clan, slice(arguments, 1));
		}

		if (isManageBattleReward(arguments))
		{
			final ClanManager.Clan clan = plugin.getClanManager().getClan(player);
			if (clan == null)
				return warn(player, "You are not in a clan.", "Nie jesteś w klanie.", "Du bist in keinem Clan.");
			if (!canManage(clan, player))
				return warn(player, "Only the clan owner or a clan admin can manage clan battle rewards.", "Tylko właściciel lub administrator klanu może zarządzać nagrodami za bitwy klanów.", "Nur der Clanbesitzer oder ein Clan-Admin kann Clankampf-Belohnungen verwalten.");
			// Drops the three leading tokens, so manage battle goal_reward a b reaches the rewards
			// component as [a, b].
			return rewards.command(player, clan, slice(arguments, 3));
		}

		if (isSetGoals(arguments))
		{
			// The array is cloned so the caller's arguments stay untouched; only the sixth token
			// is rewritten, e.g. manage battle set_goals x y clan_kills becomes ... rival_kills.
			final String[] translated = arguments.clone();
			if (translated.length > 5 && eq(translated[5], "clan_kills"))
				translated[5] = "rival_kills";
			return delegate.onCommand(sender, command, label, translated);
		}

		return delegate.onCommand(sender, command, label, arguments);
	}

	/**
	 * Requires exactly two tokens. It checks that battles are enabled, then calls the service's
	 * getGoals as if the player had typed manage battle get_goals <clan> and returns its boolean.
	 * Reflection errors and failed casts become a logged warning plus a player message.
	 */
	private boolean memberGetGoals(final Player player, final String[] arguments)
	{
		if (arguments.length != 2)
			return warn(player, "Usage: /pvpclan get_goals <clan>", "Użycie: /pvpclan get_goals <klan>", "Verwendung: /pvpclan get_goals <Clan>");
		final ClanManager.Clan clan = plugin.getClanManager().getClan(player);
		if (clan == null)
			return warn(player, "You are not in a clan.", "Nie jesteś w klanie.", "Du bist in keinem Clan.");
		try
		{
			if (!(Boolean) method(manager.getClass(), "enabled", 0).invoke(manager))
				return warn(player, "Clan battles are disabled on this server.", "Bitwy klanów są wyłączone na tym serwerze.", "Clankämpfe sind auf diesem Server deaktiviert.");
			final Object rawReturn = method(manager.getClass(), "getGoals", 3).invoke(manager, player, clan, new String[] {"manage", "battle", "get_goals", arguments[1]});
			return (Boolean) rawReturn;
		}
		catch (final Throwable error)
		{
			plugin.getLogger().warning("Could not show clan battle goals: " + error.getMessage());
			return warn(player, "Could not read clan battle goals.", "Nie udało się odczytać celów bitwy klanów.", "Clankampf-Ziele konnten nicht gelesen werden.");
		}
	}

	private boolean restrictedModify(final Player player, final String[] arguments)
	{
		final ClanManager.Clan clan = plugin.getClanManager().getClan(player);
		if (clan == null)
			return warn(player, "You are not in a clan.", "Nie jesteś w klanie.", "Du bist in keinem Clan.");
		// The permission check runs before argument validation, so non-managers get the permission
		// message even with bad arguments.
		if (!canManage(clan, player))
			return warn(player, "Only the clan owner or a clan admin can change this setting.", "Tylko właściciel lub administrator klanu może zmienić to ustawienie.", "Nur der Clanbesitzer oder ein Clan-Admin kann diese Einstellung ändern.");
		if (arguments.length != 4 || (!eq(arguments[3], "true") && !eq(arguments[3], "false")))
			return warn(player, "Usage: /pvpclan manage modify restricted_goal_reward_perms <true|false>", "Użycie: /pvpclan manage modify restricted_goal_reward_perms <true|false>", "Verwendung: /pvpclan manage modify restricted_goal_reward_perms <true|false>");
		// Both the check above and parseBoolean ignore case, so TRUE and False are accepted.
		final boolean value = Boolean.parseBoolean(arguments[3]);
		rewards.setRestricted(clan, value);
		return info(player, "restricted_goal_reward_perms set to " + value + ".", "Ustawiono restricted_goal_reward_perms na " + value + ".", "restricted_goal_reward_perms wurde auf " + value + " gesetzt.");
	}

	/**
	 * Asks the service whether the player may manage the clan; if that reflective call fails in
	 * any way, only the owner counts.
	 */
	private boolean canManage(final ClanManager.Clan clan, final Player player)
	{
		try
		{
			return (Boolean) method(manager.getClass(), "canManage", 2).invoke(manager, clan, player);
		}
		catch (final Throwable ignored)
		{
			return clan.isOwner(player);
		}
	}

	/**
	 * The delegate is queried with clan_kills mapped back to rival_kills, and its rival_kills
	 * suggestions are shown as clan_kills. The LinkedHashSet keeps first-seen order and drops
	 * duplicates, and non-players receive only the delegate's values.
	 */
	@Override
	public List<String> onTabComplete(final CommandSender sender, final Command command, final String label, final String[] arguments)
	{
		final List<String> delegateValues = delegateSuggestions(sender, command, label, translateForCompletion(arguments));
		final LinkedHashSet<String> values = new LinkedHashSet<String>();
		if (delegateValues != null)
		{
			for (final String value : delegateValues)
			{
				if (eq(value, "rival_kills"))
					values.add("clan_kills");
				else
					values.add(value);
			}
		}
		if (!(sender instanceof Player))
			return new ArrayList<String>(values);

		final Player player = (Player) sender;
		if (arguments.length == 1)
		{
			addIfMatches(values, "get_goals", arguments[0]);
			addIfMatches(values, "goal_reward", arguments[0]);
		}
		if (arguments.length == 3 && eq(arguments[0], "manage") && eq(arguments[1], "battle"))
			addIfMatches(values, "goal_reward", arguments[2]);
		if (arguments.length == 3 && eq(arguments[0], "manage") && eq(arguments[1], "modify"))
			addIfMatches(values, "restricted_goal_reward_perms", arguments[2]);
		if (arguments.length == 6 && isSetGoals(arguments))
			addIfMatches(values, "clan_kills", arguments[5]);
		if (arguments.length == 4 && eq(arguments[0], "manage") && eq(arguments[1], "modify") && eq(arguments[2], "restricted_goal_reward_perms"))
		{
			addIfMatches(values, "true", arguments[3]);
			addIfMatches(values, "false", arguments[3]);
		}
		if (arguments.length == 2 && eq(arguments[0], "get_goals"))
		{
			// Opponent names come from the rewards component and are filtered by the typed prefix.
			for (final String alias : rewards.opponentNames(player))
				addIfMatches(values, alias, arguments[1]);
		}
		if (arguments.length >= 2 && eq(arguments[0], "goal_reward"))
			rewards.complete(player, slice(arguments, 1), values);
		if (arguments.length >= 4 && isManageBattleRewardPrefix(arguments))
			rewards.complete(player, slice(arguments, 3), values);
		return new ArrayList<String>(values);
	}

	/**
	 * Applies the same sixth-token rewrite as onCommand, so the delegate completes against the
	 * name it understands.
	 */
	private String[] translateForCompletion(final String[] arguments)
	{
		final String[] translated = arguments.clone();
		if (isSetGoals(translated) && translated.length > 5 && eq(translated[5], "clan_kills"))
			translated[5] = "rival_kills";
		return translated;
	}

	/**
	 * A null completer, a null result and a thrown exception all produce an empty list, so
	 * completion never fails here.
	 */
	private List<String> delegateSuggestions(final CommandSender sender, final Command command, final String label, final String[] arguments)
	{
		if (completer == null)
			return Collections.emptyList();
		try
		{
			final List<String> values = completer.onTabComplete(sender, command, label, arguments);
			return values == null ? Collections.<String>emptyList() : values;
		}
		catch (final Throwable ignored)
		{
			return Collections.emptyList();
		}
	}

	private boolean isRestrictedModify(final String[] arguments)
	{
		return arguments.length >= 3 && eq(arguments[0], "manage") && eq(arguments[1], "modify") && eq(arguments[2], "restricted_goal_reward_perms");
	}

	private boolean isManageBattleReward(final String[] arguments)
	{
		return arguments.length >= 3 && eq(arguments[0], "manage") && eq(arguments[1], "battle") && eq(arguments[2], "goal_reward");
	}

	/**
	 * Same test as isManageBattleReward; onTabComplete calls it only once at least four tokens
	 * exist, so a fourth token is being completed.
	 */
	private boolean isManageBattleRewardPrefix(final String[] arguments)
	{
		return arguments.length >= 3 && eq(arguments[0], "manage") && eq(arguments[1], "battle") && eq(arguments[2], "goal_reward");
	}

	private boolean isSetGoals(final String[] arguments)
	{
		// Accepts both set_goals and setgoals, ignoring case.
		return arguments.length >= 3 && eq(arguments[0], "manage") && eq(arguments[1], "battle") && eq(arguments[2], "set_goals", "setgoals");
	}

	private boolean info(final Player player, final String english, final String polish, final String german)
	{
		// §a is the green chat color and §c below is red; both return true so callers can return
		// them directly as a handled command.
		player.sendMessage(OutgoingTranslations.translate("[SERVER]: §a" + localized(english, polish, german)));
		return true;
	}

	private boolean warn(final Player player, final String english, final String polish, final String german)
	{
		player.sendMessage(OutgoingTranslations.translate("[SERVER]: §c" + localized(english, polish, german)));
		return true;
	}

	/**
	 * Picks the text by language-code prefix, ignoring case: pl_PL gives Polish and de gives
	 * German. A null language or code, or any other code, gives English.
	 */
	private String localized(final String english, final String polish, final String german)
	{
		final String language = plugin.getLanguage() == null ? "en" : plugin.getLanguage().getCode();
		if (language != null && language.toLowerCase(Locale.ROOT).startsWith("pl"))
			return polish;
		if (language != null && language.toLowerCase(Locale.ROOT).startsWith("de"))
			return german;
		return english;
	}

	/**
	 * A start at or past the end gives an empty array instead of an exception: three tokens sliced
	 * at 3 yields length 0.
	 */
	private static String[] slice(final String[] values, final int start)
	{
		final int length = Math.max(0, values.length - start);
		final String[] result = new String[length];
		if (length > 0)
			System.arraycopy(values, start, result, 0, length);
		return result;
	}

	/**
	 * A null value never matches; otherwise any candidate equal ignoring case matches.
	 */
	private static boolean eq(final String value, final String... candidates)
	{
		if (value == null)
			return false;
		for (final String candidate : candidates)
		{
			if (candidate.equalsIgnoreCase(value))
				return true;
		}
		return false;
	}

	private static void addIfMatches(final Collection<String> target, final String value, final String input)
	{
		// A null input counts as an empty prefix, so every value matches; input g matches both
		// get_goals and goal_reward.
		final String prefix = (input == null ? "" : input).toLowerCase(Locale.ROOT);
		if (value.toLowerCase(Locale.ROOT).startsWith(prefix))
			target.add(value);
	}

	/**
	 * Searches the class and then each superclass, returning the nearest declared field of that
	 * name, made accessible; throws NoSuchFieldException when none is found.
	 */
	private static Field field(final Class<?> type, final String name) throws Exception
	{
		Class<?> current = type;
		while (current != null)
		{
			try
			{
				final Field field = current.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (final NoSuchFieldException ignored)
			{
				current = current.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Matches on name and parameter count only, not parameter types, searching the class before
	 * its superclasses, and returns the first such method made accessible.
	 */
	private static Method method(final Class<?> type, final String name, final int parameterCount) throws Exception
	{
		Class<?> current = type;
		while (current != null)
		{
			for (final Method method : current.getDeclaredMethods())
			{
				if (method.getName().equals(name) && method.getParameterTypes().length == parameterCount)
				{
					method.setAccessible(true);
					return method;
				}
			}
			current = current.getSuperclass();
		}
		throw new NoSuchMethodException(name);
	}
}
