/*
 * Puts a router in front of a PvpStatsCommand that it builds itself. The router answers
 * leaderboard on its own and sends everything else on. The leaderboard reaches KillRegistry's
 * private "plugin" and "data" fields by reflection and copies the keys of data as the set of known
 * players. It ranks those players by total kills, and by K/D among players with at least one PvP
 * death, then prints the top ten of each. If reflection fails, the output falls back to English or
 * an empty list rather than throwing.
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import me.evrilor.opvp.classic.ClassicCompat;
import me.evrilor.opvp.classic.ConcatCompat;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /pvpstats router:
 * - adds /pvpstats leaderboard (kills and K/D)
 * - appends the leaderboard line to "help"
 * - installs the rival bootstrap on construction
 */
public final class PvpStatsRouterX implements CommandExecutor, TabCompleter {

    public final KillRegistry registry;
    public final PvpStatsCommand delegate;

    public PvpStatsRouterX(KillRegistry registry) {
        this.registry = registry;
        // The delegate is built here, so it reads from the same registry as this router.
        this.delegate = new PvpStatsCommand(registry);
        RivalBootstrap.install(registry);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Help is answered by the delegate first and its result returned. The extra line goes only
        // to players.
        if (args.length > 0 && "help".equalsIgnoreCase(args[0])) {
            boolean ok = delegate.onCommand(sender, command, label, args);
            if (sender instanceof Player player) {
                player.sendMessage(pl()
                        ? "§b/pvpstats leaderboard §f- pokazuje rankingi zabójstw i K/D."
                        : "§b/pvpstats leaderboard §f- shows the kills and K/D leaderboards.");
            }
            return ok;
        }

        // Caught before delegation, because the delegate's subcommand check would return false for
        // this word.
        if (args.length > 0 && "leaderboard".equalsIgnoreCase(args[0])) {
            if (sender instanceof Player player) {
                sendLeaderboard(player);
            } else {
                sender.sendMessage("§c[SERVER]: This command can only be used by a player.");
            }
            return true;
        }

        return delegate.onCommand(sender, command, label, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For the first argument, "leaderboard" and the delegate's suggestions are combined,
        // duplicates removed, filtered by prefix, and sorted alphabetically. The sort replaces the
        // delegate's own order.
        if (args.length == 1) {
            List<String> out = new ArrayList<>();
            out.add("leaderboard");

            List<String> base = delegate.onTabComplete(sender, command, alias, args);
            if (base != null) out.addAll(base);

            String prefix = args[0].toLowerCase(Locale.ROOT);
            return out.stream()
                    .distinct()
                    .filter(entry -> entry.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .sorted()
                    .collect(Collectors.toList());
        }
        return delegate.onTabComplete(sender, command, alias, args);
    }

    public boolean pl() {
        try {
            OpvpPlugin plugin = (OpvpPlugin) registryPlugin();
            // Any failure, whether a missing field, a failed cast or a null language, falls
            // through to English.
            return plugin.getLanguage() != null && "pl".equalsIgnoreCase(plugin.getLanguage().getCode());
        } catch (Throwable ignored) {
            return false;
        }
    }

    public Object registryPlugin() throws Exception {
        // This depends on KillRegistry keeping a private field named exactly "plugin". If that
        // field is renamed, output silently becomes English.
        Field field = KillRegistry.class.getDeclaredField("plugin");
        field.setAccessible(true);
        return field.get(registry);
    }

    @SuppressWarnings("unchecked")
    public Map<UUID, ?> knownPlayers() {
        try {
            Field field = KillRegistry.class.getDeclaredField("data");
            field.setAccessible(true);
            Object value = field.get(registry);
            // Copying the map means sorting later works on a snapshot. Any failure gives an empty
            // map, which prints "No data yet" in both lists.
            return new HashMap<>((Map<UUID, ?>) value);
        } catch (Throwable ignored) {
            return Collections.emptyMap();
        }
    }

    public String name(UUID id) {
        String known = registry.getKnownName(id);
        // Names are tried in order: the registry's name, then the offline player name, then the
        // first 8 characters of the UUID. For example, "123e4567-e89b-…" becomes "123e4567".
        if (known != null && !ClassicCompat.isBlank(known)) return known;
        try {
            OfflinePlayer off = Bukkit.getOfflinePlayer(id);
            if (off != null && off.getName() != null && !ClassicCompat.isBlank(off.getName())) return off.getName();
        } catch (Throwable ignored) {
        }
        return id.toString().substring(0, 8);
    }

    public double kd(UUID id) {
        int kills = registry.getTotalKills(id);
        int deaths = registry.getPvPDeaths(id);
        // Zero deaths gives +∞. The K/D ranking filters those players out before this value is
        // used.
        if (deaths <= 0) return Double.POSITIVE_INFINITY;
        return kills / (double) deaths;
    }

    public void sendLeaderboard(Player sender) {
        boolean pl = pl();
        Map<UUID, ?> known = knownPlayers();

        List<UUID> killOrder = new ArrayList<>(known.keySet());
        // Sorted by kills, highest first, with ties broken by name ignoring case. Every comparison
        // may call name(), so a name can be looked up many times.
        killOrder.sort(Comparator
                .comparingInt((UUID id) -> registry.getTotalKills(id)).reversed()
                .thenComparing(this::name, String.CASE_INSENSITIVE_ORDER));

        List<UUID> kdOrder = known.keySet().stream()
                .filter(id -> registry.getPvPDeaths(id) > 0)
                .sorted((a, b) -> {
                    // The arguments are swapped (b, a) so higher K/D sorts first. Ties then go to
                    // more kills, then to name. For example, A at 6/3 and B at 4/2 both have 2.0,
                    // so A ranks first on kills.
                    int cmp = Double.compare(kd(b), kd(a));
                    if (cmp != 0) return cmp;
                    int killCmp = Integer.compare(registry.getTotalKills(b), registry.getTotalKills(a));
                    if (killCmp != 0) return killCmp;
                    return name(a).compareToIgnoreCase(name(b));
                })
                .collect(Collectors.toList());

        sender.sendMessage("§b[SERVER]: §lPVP Stats Leaderboard");

        sender.sendMessage(pl ? "§bNajwięcej zabójstw:" : "§bTop kills:");
        // At most ten lines per list, with a placeholder line when the list is empty.
        int count = Math.min(10, killOrder.size());
        if (count == 0) {
            sender.sendMessage(pl ? "§bBrak danych." : "§bNo data yet.");
        }
        for (int i = 0; i < count; i++) {
            UUID id = killOrder.get(i);
            sender.sendMessage(ConcatCompat.c217(i + 1, name(id), registry.getTotalKills(id)));
        }

        sender.sendMessage("");
        sender.sendMessage(pl ? "§bNajwyższe K/D (gracze z co najmniej 1 śmiercią PvP):"
                : "§bTop K/D (players with at least 1 PvP death):");
        count = Math.min(10, kdOrder.size());
        if (count == 0) {
            sender.sendMessage(pl ? "§bBrak danych." : "§bNo data yet.");
        }
        for (int i = 0; i < count; i++) {
            UUID id = kdOrder.get(i);
            // Locale.ROOT keeps the decimal point as a dot whatever the server locale is.
            sender.sendMessage(String.format(Locale.ROOT, "§b%d. §f%s §b— %.2f", i + 1, name(id), kd(id)));
        }
    }
}
