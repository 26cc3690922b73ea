/*
 * Wraps an existing /bounty command, adding a leaderboard subcommand and a usage message while
 * passing everything else to the wrapped executor and completer. Leaderboard data comes from
 * BountyBridge. All output goes through OutgoingTranslations in English, Polish or German, chosen
 * from the plugin's language code.
 */
package me.evrilor.opvp.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.extension.OutgoingTranslations;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

final class BountyCommandExtension implements CommandExecutor, TabCompleter {
  private final OpvpPlugin plugin;
  private final BountyBridge access;
  private final CommandExecutor delegate;
  private final TabCompleter delegateCompleter;

  BountyCommandExtension(OpvpPlugin plugin, BountyBridge access, CommandExecutor delegate, TabCompleter delegateCompleter) {
    this.plugin = plugin;
    this.access = access;
    this.delegate = delegate;
    this.delegateCompleter = delegateCompleter;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // leaderboard is handled here even without a bridge, in which case show reports it
    // unavailable.
    if (args != null && args.length > 0 && "leaderboard".equalsIgnoreCase(args[0])) {
      show(sender);
      return true;
    }
    boolean existingSubcommand = args != null && args.length > 0
        && (("list".equalsIgnoreCase(args[0])) || ("set".equalsIgnoreCase(args[0])));
    // With the bridge present and enabled, usage is shown for an unknown subcommand or set without
    // exactly one argument: /bounty set shows usage, set with a name, list or bare /bounty go to
    // the delegate. Without an enabled bridge, every non-leaderboard call goes to the delegate.
    if (args != null && args.length > 0 && access != null && access.isEnabled() && (!existingSubcommand || ("set".equalsIgnoreCase(args[0]) && args.length != 2))) {
      sender.sendMessage(OutgoingTranslations.translate(text(
          "§6[SERVER]: §eUsage: /bounty <list|leaderboard|set <player>>",
          "§6[SERVER]: §eUżycie: /bounty <list|leaderboard|set <gracz>>",
          "§6[SERVER]: §eVerwendung: /bounty <list|leaderboard|set <Spieler>>")));
      return true;
    }
    // Without a delegate the command reports failure by returning false.
    return delegate != null && delegate.onCommand(sender, command, label, args);
  }

  private void show(CommandSender sender) {
    if (access == null) {
      sender.sendMessage(OutgoingTranslations.translate(text(
          "§c[SERVER]: Bounty leaderboard is unavailable.",
          "§c[SERVER]: Ranking nagród jest niedostępny.",
          "§c[SERVER]: Die Kopfgeld-Rangliste ist nicht verfügbar.")));
      return;
    }
    if (!access.isEnabled()) {
      sender.sendMessage(OutgoingTranslations.translate(text(
          "§c[SERVER]: The bounty system is disabled.",
          "§c[SERVER]: System nagród jest wyłączony.",
          "§c[SERVER]: Das Kopfgeldsystem ist deaktiviert.")));
      return;
    }
    // At most ten targets, already ordered by the bridge.
    List<BountyTargetSummary> summaries = access.leaderboard(10);
    sender.sendMessage(OutgoingTranslations.translate(text(
        "§6[SERVER]: §eTop bounty targets §7(by active bounties):",
        "§6[SERVER]: §eNajwyższe nagrody §7(wg liczby aktywnych nagród):",
        "§6[SERVER]: §eTop-Kopfgeldziele §7(nach aktiven Kopfgeldern):")));
    if (summaries.isEmpty()) {
      sender.sendMessage(OutgoingTranslations.translate(text(
          "§7No active bounties.",
          "§7Brak aktywnych nagród.",
          "§7Keine aktiven Kopfgelder.")));
      return;
    }
    int rank = 1;
    for (BountyTargetSummary summary : summaries) {
      StringBuilder rewards = new StringBuilder();
      int shown = 0;
      for (BountyInfo bounty : summary.getBounties()) {
        // Up to three rewards per row; e.g. five bounties show three, then +2 more.
        if (shown >= 3) {
          break;
        }
        if (shown > 0) {
          rewards.append(", ");
        }
        rewards.append(access.describeReward(bounty));
        shown++;
      }
      if (summary.getBounties().size() > shown) {
        rewards.append(" +").append(summary.getBounties().size() - shown)
            .append(text(" more", " więcej", " weitere"));
      }
      sender.sendMessage(OutgoingTranslations.translate("§6#" + rank + " §e" + summary.getTargetName()
          + " §7- §f" + summary.getActiveBounties() + text(" bounties", " nagród", " Kopfgelder")
          + " §8[" + rewards.toString() + "]"));
      rank++;
    }
  }

  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
    if (args == null) {
      return Collections.emptyList();
    }
    // First argument: the delegate's suggestions plus leaderboard, with duplicates dropped by the
    // set before prefix filtering.
    if (args.length == 1) {
      Set<String> values = new LinkedHashSet<String>();
      List<String> delegated = delegateSuggestions(sender, command, label, args);
      if (delegated != null) {
        values.addAll(delegated);
      }
      values.add("leaderboard");
      return partial(args[0], values);
    }
    List<String> delegated = delegateSuggestions(sender, command, label, args);
    // A null from the delegate becomes an empty list.
    return delegated == null ? Collections.<String>emptyList() : delegated;
  }

  private List<String> delegateSuggestions(CommandSender sender, Command command, String label, String[] args) {
    // An explicit completer takes precedence; otherwise the delegate is used if it also completes
    // tabs.
    if (delegateCompleter != null) {
      return delegateCompleter.onTabComplete(sender, command, label, args);
    }
    if (delegate instanceof TabCompleter) {
      return ((TabCompleter) delegate).onTabComplete(sender, command, label, args);
    }
    return Collections.emptyList();
  }

  private String text(String english, String polish, String german) {
    // Codes starting with pl or de, in any case, pick Polish or German; anything else, including
    // null, gives English.
    String code = plugin.getLanguage().getCode();
    if (code != null && code.toLowerCase(Locale.ROOT).startsWith("pl")) {
      return polish;
    }
    if (code != null && code.toLowerCase(Locale.ROOT).startsWith("de")) {
      return german;
    }
    return english;
  }

  private static List<String> partial(String token, Iterable<String> values) {
    // A null token matches every value; matching and sorting ignore case.
    String prefix = token == null ? "" : token.toLowerCase(Locale.ROOT);
    List<String> result = new ArrayList<String>();
    for (String value : values) {
      if (value != null && value.toLowerCase(Locale.ROOT).startsWith(prefix)) {
        result.add(value);
      }
    }
    Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
    return result;
  }
}
