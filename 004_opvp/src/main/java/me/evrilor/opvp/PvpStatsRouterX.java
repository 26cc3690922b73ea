/*
 * Routes /pvpstats: help and leaderboard are handled here, and everything else is passed to a
 * PvpStatsCommand built in the constructor over the same kill registry. Building the router also
 * calls RivalFeatureManager.install with that registry. The leaderboard reads the registry's
 * private data map and plugin field by reflection to get every known player UUID and the language.
 * It then prints the top ten by kills and the top ten by K/D. A failed reflection falls back to an
 * empty leaderboard or to English.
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

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Router dla /pvpstats:
 *  - delegujemy do PvpStatsCommand,
 *  - dodajemy podkomendę: leaderboard (kills + K/D),
 *  - instalujemy RivalBootstrap.
 */
public final class PvpStatsRouterX implements CommandExecutor, TabCompleter {
    private final KillRegistry registry;
    private final me.evrilor.opvp.PvpStatsCommand delegate;

    public PvpStatsRouterX(KillRegistry registry){
        this.registry = registry;
        this.delegate = new me.evrilor.opvp.PvpStatsCommand(registry);
        RivalFeatureManager.install(registry);
    }

    @Override
    public boolean onCommand(CommandSender s, Command c, String label, String[] a) {
        // /pvpstats help = standard + nowa linia o leaderboardzie
        if (a.length>0 && "help".equalsIgnoreCase(a[0])){
            // The delegate prints its help first; the leaderboard line follows, and only players
            // get it.
            boolean ok = delegate.onCommand(s,c,label,a);
            // dorzuć nasz opis leaderboardu
            if (s instanceof Player p){
                String line = pl() ? "§b/pvpstats leaderboard §f- pokazuje rankingi zabójstw i K/D."
                                   : "§b/pvpstats leaderboard §f- shows the kills and K/D leaderboards.";
                p.sendMessage(line);
            }
            return ok;
        }
        // /pvpstats leaderboard => ranking
        if (a.length>0 && "leaderboard".equalsIgnoreCase(a[0])){
            if (s instanceof Player p){ sendLeaderboard(p); return true; }
            s.sendMessage("§c[SERVER]: This command can only be used by a player.");
            return true;
        }
        // wszystko inne – przekaż do oryginału
        return delegate.onCommand(s,c,label,a);
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command c, String a, String[] args){
        // podpowiadaj „leaderboard” jako 1. argument
        if (args.length==1){
            List<String> base = new ArrayList<>();
            base.add("leaderboard");
            // dołącz oryginalne opcje delegata
            List<String> org = delegate.onTabComplete(s,c,a,args);
            if (org!=null) base.addAll(org);
            String pref = args[0].toLowerCase(Locale.ROOT);
            return base.stream().distinct().filter(x -> x.toLowerCase(Locale.ROOT).startsWith(pref)).sorted().collect(Collectors.toList());
        }
        return delegate.onTabComplete(s,c,a,args);
    }

    private boolean pl(){
        try{
            // Any exception or error, including a missing field or a failed cast, means English.
            var pl = (OpvpPlugin) registryPlugin();
            return pl.getLanguage()!=null && "pl".equalsIgnoreCase(pl.getLanguage().getCode());
        }catch(Throwable t){ return false; }
    }

    private Object registryPlugin() throws Exception {
        // Reads KillRegistry's private field named plugin; getDeclaredField throws if the field is
        // absent, and pl() catches that.
        Field f = KillRegistry.class.getDeclaredField("plugin");
        f.setAccessible(true);
        return f.get(registry);
    }

    @SuppressWarnings("unchecked")
    private Map<UUID, ?> knownPlayers(){
        try{
            // Copies the registry's private data map so that sorting works on a snapshot; only its
            // keys are used.
            Field f = KillRegistry.class.getDeclaredField("data");
            f.setAccessible(true);
            // interesuje nas tylko zbiór kluczy (UUID)
            return new HashMap<>((Map<UUID, ?>) f.get(registry));
        }catch(Throwable t){
            return Collections.emptyMap();
        }
    }

    private String name(UUID uuid){
        String n = registry.getKnownName(uuid);
        if (n!=null && !n.isBlank()) return n;
        try{
            OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
            if (op!=null && op.getName()!=null && !op.getName().isBlank()) return op.getName();
        }catch(Throwable ignored){}
        // The last fallback is the first 8 characters of the UUID string.
        return uuid.toString().substring(0,8);
    }

    private double kd(UUID u){
        int k = registry.getTotalKills(u);
        int d = registry.getPvPDeaths(u);
        // Zero or negative deaths give positive infinity; the K/D list filters those players out,
        // so that value never reaches the printed K/D table.
        if (d<=0) return Double.POSITIVE_INFINITY;
        return (double) k / (double)d;
    }

    private void sendLeaderboard(Player p){
        boolean plng = pl();
        Map<UUID, ?> map = knownPlayers();
        // ids holds every known UUID and is then sorted by kills descending, with ties broken by
        // name ignoring case.
        List<UUID> ids = new ArrayList<>(map.keySet());

        // TOP KILLS
        ids.sort(Comparator.<UUID>comparingInt(registry::getTotalKills).reversed()
            .thenComparing(this::name, String.CASE_INSENSITIVE_ORDER));

        // TOP K/D (wymagaj deaths > 0)
        List<UUID> kdList = map.keySet().stream()
            .filter(u -> registry.getPvPDeaths(u) > 0)
            .sorted((a,b) -> {
                // Orders by K/D descending, then kills descending, then name ignoring case; A at
                // 6/3 and B at 4/2 both have 2.00, so A ranks first on kills.
                int cmp = Double.compare(kd(b), kd(a));
                if (cmp != 0) return cmp;
                cmp = Integer.compare(registry.getTotalKills(b), registry.getTotalKills(a));
                if (cmp != 0) return cmp;
                return name(a).compareToIgnoreCase(name(b));
            }).collect(Collectors.toList());

        p.sendMessage("§b[SERVER]: §lPVP Stats Leaderboard");
        // kills
        p.sendMessage(plng? "§bNajwięcej zabójstw:" : "§bTop kills:");
        // Each table has at most ten rows; an empty registry prints the no-data line instead.
        int lines = Math.min(10, ids.size());
        if (lines==0) p.sendMessage(plng? "§bBrak danych." : "§bNo data yet.");
        for (int i=0;i<lines;i++){
            UUID u = ids.get(i);
            p.sendMessage("§b" + (i+1) + ". §f" + name(u) + " §b— " + registry.getTotalKills(u));
        }
        p.sendMessage(""); // odstęp

        // K/D
        p.sendMessage(plng? "§bNajwyższe K/D (gracze z co najmniej 1 śmiercią PvP):" : "§bTop K/D (players with at least 1 PvP death):");
        int kdLines = Math.min(10, kdList.size());
        if (kdLines==0) p.sendMessage(plng? "§bBrak danych." : "§bNo data yet.");
        for (int i=0;i<kdLines;i++){
            UUID u = kdList.get(i);
            // Locale.ROOT keeps the dot as the decimal separator whatever the server locale.
            p.sendMessage(String.format(Locale.ROOT,"§b%d. §f%s §b— %.2f", i+1, name(u), kd(u)));
        }
    }
}
