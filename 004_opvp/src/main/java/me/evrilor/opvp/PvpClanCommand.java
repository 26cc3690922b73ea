/*
 * Handles the /pvpclan player command and cancels damage between members of the same clan.
 * onCommand dispatches on the first argument to one method per subcommand. Each method checks
 * argument count and clan membership, calls ClanManager, and replies through msg in English or
 * Polish depending on the plugin language. Clan booleans and cooldowns are written by reflection
 * into Clan fields and then persisted with clans.save(). The friendly-fire flag lives in a
 * FriendlyFireStore that this class creates, loads and saves. Disbanding needs two calls within 15
 * seconds, and onDamage reads the same clan and friendly-fire state to decide whether to cancel a
 * hit.
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/** /pvpclan command; also enforces clan friendly fire. */
public final class PvpClanCommand implements CommandExecutor, TabCompleter, Listener {

    private static final String PREFIX = "[SERVER]: ";

    private final OpvpPlugin plugin;
    private final ClanManager clans;
    private final FriendlyFireStore friendlyFire;
    /**
     * Maps a player's UUID to the epoch-millisecond deadline by which a repeated disband confirms.
     * An entry stays until it is confirmed or overwritten by a later first request.
     */
    private final Map<UUID, Long> disbandConfirm = new HashMap<>();

    public PvpClanCommand(OpvpPlugin plugin, ClanManager clans) {
        this.plugin = plugin;
        this.clans = clans;
        // The store is loaded before the listener is registered, so onDamage already has the saved
        // friendly-fire settings when it sees its first event.
        this.friendlyFire = new FriendlyFireStore(plugin, clans);
        this.friendlyFire.load();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Every reply chooses its Polish or English text through this check, which compares the
     * language code case-insensitively.
     */
    private boolean pl() { return "pl".equalsIgnoreCase(plugin.getLanguage().getCode()); }

    /**
     * Returns false for non-players, and onCommand passes that back to Bukkit, which then prints
     * the command's configured usage after this message.
     */
    private boolean player(CommandSender s) {
        if (!(s instanceof Player)) {
            s.sendMessage(PREFIX + (pl() ? "Ta komenda jest tylko dla graczy." : "This command can only be used by players."));
            return false;
        }
        return true;
    }

    private String fmtMin(long millis) {
        // Rounds up to whole minutes, so a wait is never shown as 0 while time remains. For
        // example, 61000 ms gives 61000 / 60000 = 1.017, which becomes 2.
        return String.valueOf((long) Math.ceil(millis / 60000.0));
    }

    /**
     * Tri-state parse: only "true" or "false" (any case) yield a value, and anything else,
     * including "1" or "yes", yields null so callers can reject it.
     */
    private Boolean bool(String s) {
        if ("true".equalsIgnoreCase(s)) return true;
        if ("false".equalsIgnoreCase(s)) return false;
        return null;
    }

    /** Server default cooldown (seconds) for pvp / pvpdrops. */
    private long cfg(String path, long def) { return plugin.getConfig().getLong(path, def); }
    private long serverPvp() { return cfg("cooldowns.pvp-change-seconds", 30L); }
    private long serverDrops() { return cfg("cooldowns.pvpdrops-change-seconds", 60L); }
    /** Minimum overridable pvp/pvpdrops cooldown (seconds); defaults to server default - 2. */
    private long minPvp() { return cfg("clans.minimums.pvp_cooldown_seconds", serverPvp() - 2); }
    private long minDrops() { return cfg("clans.minimums.pvpdrops_cooldown_seconds", serverDrops() - 2); }

    private void help(Player p) {
        msg(p, "Usage: /pvpclan create <name> | join <name> | leave | modify <option> <value> | info <clan name> | list | disband | help",
               "Uzycie: /pvpclan create <nazwa> | join <nazwa> | leave | modify <opcja> <wartosc> | info <nazwa klanu> | list | disband | help");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Console and other non-player senders get the player-only message and a false return.
        if (!(sender instanceof Player p)) return player(sender);
        if (args.length == 0) { help(p); return true; }

        String sub = args[0];
        if (sub.equalsIgnoreCase("create")) return create(p, args);
        if (sub.equalsIgnoreCase("join")) return join(p, args);
        if (sub.equalsIgnoreCase("leave")) return leave(p, args);
    if (sub.equalsIgnoreCase("modify")) return modify(p, args);
    // info is delegated with this instance, and any unrecognised subcommand falls through to the
    // help text.
    if (sub.equalsIgnoreCase("info")) return ClanInfoUtil.info(this, p, args);
    if (sub.equalsIgnoreCase("list")) return list(p);
    if (sub.equalsIgnoreCase("disband")) return disband(p, args);
    if (sub.equalsIgnoreCase("help")) { help(p); return true; }
    help(p);
    return true;
    }
    private boolean create(Player p, String[] a) {
        if (a.length != 2) { msg(p, "Usage: /pvpclan create <name>", "Użycie: /pvpclan create <nazwa>"); return true; }
        // Creating requires the same conditions as joining: no current clan and no remaining
        // membership wait.
        if (clans.getClan(p) != null) { msg(p, "You are already in a clan.", "Już jesteś w klanie."); return true; }
        long rem = clans.membershipRemaining(p);
        if (rem > 0) { msg(p, "You must wait " + fmtMin(rem) + " minutes before joining a clan.",
                              "Musisz odczekać " + fmtMin(rem) + " minut przed dołączeniem do klanu."); return true; }
        String name = a[1];
        // The name must be 3 to 16 characters, each an ASCII letter, digit, underscore or hyphen.
        // For example, "ab" and "my clan" are rejected.
        if (!name.matches("[A-Za-z0-9_-]{3,16}")) {
            msg(p, "Clan name must be 3-16 characters (letters, numbers, _ or -).",
                   "Nazwa klanu musi mieć 3-16 znaków (litery, cyfry, _ lub -).");
            return true;
        }
        // A false return from clans.create is reported to the player as a name clash.
        if (!clans.create(p, name)) { msg(p, "A clan with that name already exists.", "Klan o tej nazwie już istnieje."); return true; }
        msg(p, "Clan created: " + name, "Utworzono klan: " + name);
        return true;
    }

    private boolean join(Player p, String[] a) {
        if (a.length != 2) { msg(p, "Usage: /pvpclan join <name>", "Użycie: /pvpclan join <nazwa>"); return true; }
        if (clans.getClan(p) != null) { msg(p, "You are already in a clan.", "Już jesteś w klanie."); return true; }
        long rem = clans.membershipRemaining(p);
        if (rem > 0) { msg(p, "You must wait " + fmtMin(rem) + " minutes before joining a clan.",
                              "Musisz odczekać " + fmtMin(rem) + " minut przed dołączeniem do klanu."); return true; }
        // The clan is looked up by the typed name, and a false return from clans.add gets only a
        // generic failure message.
        ClanManager.Clan c = clans.getClan(a[1]);
        if (c == null) { msg(p, "That clan does not exist.", "Ten klan nie istnieje."); return true; }
        if (!clans.add(p, c)) { msg(p, "Could not join that clan.", "Nie udało się dołączyć do klanu."); return true; }
        msg(p, "You joined clan " + c.getName() + ".", "Dołączyłeś do klanu " + c.getName() + ".");
        return true;
    }

    private boolean leave(Player p, String[] a) {
        if (a.length != 1) { msg(p, "Usage: /pvpclan leave", "Użycie: /pvpclan leave"); return true; }
        ClanManager.Clan c = clans.getClan(p);
        if (c == null) { msg(p, "You are not in a clan.", "Nie jesteś w klanie."); return true; }
        // The owner is blocked here, so the only way for an owner to end membership is disband.
        if (c.isOwner(p)) { msg(p, "The clan owner cannot leave the clan. Disband it instead.",
                                   "Właściciel nie może opuścić klanu. Zamiast tego rozwiąż go."); return true; }
        String name = c.getName();
        if (!clans.leave(p)) { msg(p, "Could not leave the clan.", "Nie udało się opuścić klanu."); return true; }
        msg(p, "You left clan " + name + ".", "Opuściłeś klan " + name + ".");
        return true;
    }

    private boolean modify(Player p, String[] a) {
        if (a.length < 2) { msg(p, "Usage: /pvpclan manage modify <pvp|pvpdrops|autonomy|pvp_cooldown|pvpdrops_cooldown|friendly_fire> <value>",
                                   "Użycie: /pvpclan manage modify <pvp|pvpdrops|autonomy|pvp_cooldown|pvpdrops_cooldown|friendly_fire> <wartość>"); return true; }
        ClanManager.Clan c = clans.getClan(p);
        if (c == null || !c.isOwner(p)) { msg(p, "Only the clan owner can modify clan settings.", "Tylko właściciel klanu może zmieniać ustawienia."); return true; }
        // Lower-casing with Locale.ROOT keeps option matching independent of the server's default
        // locale.
        String opt = a[1].toLowerCase(Locale.ROOT);
    // friendly_fire is handled before the general three-argument check so it can give its own
    // usage text. It is saved to the separate store, not through clans.save().
    if ("friendly_fire".equals(opt)) {
        if (a.length != 3) { msg(p, "Usage: /pvpclan manage modify friendly_fire <true|false>",
                                   "Użycie: /pvpclan manage modify friendly_fire <true|false>"); return true; }
        Boolean bv = bool(a[2]); if (bv == null) { msg(p, "Value must be true or false.", "Wartość musi być true lub false."); return true; }
        friendlyFire.set(c, bv); friendlyFire.save();
        msg(p, "Friendly fire is now " + bv + ".", "Friendly fire jest teraz " + bv + ".");
        return true;
    }
        if (a.length != 3) { msg(p, "Usage: /pvpclan manage modify <option> <value>",
                                   "Użycie: /pvpclan manage modify <opcja> <wartość>"); return true; }
        if ("autonomy".equals(opt) || "pvp".equals(opt) || "pvpdrops".equals(opt)) {
            Boolean bv = bool(a[2]);
            if (bv == null) { msg(p, "Value must be true or false.", "Wartość musi być true lub false."); return true; }
            boolean pvpOpt = "pvp".equals(opt) || "pvpdrops".equals(opt);
            // pvp and pvpdrops can be set only while autonomy is true, whereas autonomy itself can
            // always be toggled.
            if (pvpOpt && !c.isPvpAutonomy()) {
                msg(p, "You can only change pvp/pvpdrops while autonomy is true.", "Możesz zmieniać pvp/pvpdrops tylko gdy autonomy jest true."); return true;
            }
            // The string literals must match the declared field names of ClanManager.Clan exactly,
            // or setField throws.
            if ("autonomy".equals(opt)) setField(c, "pvpAutonomy", bv);
            else if ("pvp".equals(opt)) setField(c, "pvp", bv);
            else setField(c, "pvpDrops", bv);
            clans.save();
            msg(p, opt + " is now " + bv + ".", opt + " jest teraz " + bv + ".");
            return true;
        }
        if ("pvp_cooldown".equals(opt) || "pvpdrops_cooldown".equals(opt)) {
            if (!c.isPvpAutonomy()) { msg(p, "Cooldown overrides require autonomy to be true.",
                                               "Nadpisywanie cooldownów wymaga autonomy ustawionego na true."); return true; }
            long v;
            // Any parse failure is reported as a non-number, including decimals, overflow beyond a
            // long, and empty text.
            try { v = Long.parseLong(a[2]); } catch (Exception e) { msg(p, "Value must be a whole number of seconds.", "Wartość musi być liczbą sekund."); return true; }
            long floor = "pvp_cooldown".equals(opt) ? minPvp() : minDrops();
            // Example with default config: pvp_cooldown 27 is rejected (27 < 28) and 28 is
            // accepted. There is no upper bound.
            if (v < floor) { msg(p, "Minimum is " + floor + " seconds.", "Minimum to " + floor + " sekund."); return true; }
            if ("pvp_cooldown".equals(opt)) setField(c, "pvpCooldown", v);
            else setField(c, "pvpDropsCooldown", v);
            clans.save();
            msg(p, opt + " is now " + v + " seconds.", opt + " wynosi teraz " + v + " sekund.");
            return true;
        }
        msg(p, "Unknown option. Use pvp, pvpdrops, autonomy, pvp_cooldown, pvpdrops_cooldown or friendly_fire.",
               "Nieznana opcja. Użyj pvp, pvpdrops, autonomy, pvp_cooldown, pvpdrops_cooldown lub friendly_fire.");
        return true;
    }

    /**
     * Writes a primitive field by name, using setBoolean for Boolean values and otherwise unboxing
     * to Long. A long argument therefore arrives autoboxed as Long, and an int would fail the
     * cast. Any reflection error is rethrown as IllegalStateException, which leaves the command
     * unhandled.
     */
    private void setField(ClanManager.Clan c, String name, Object value) {
        try {
            Field f = ClanManager.Clan.class.getDeclaredField(name);
            f.setAccessible(true);
            if (value instanceof Boolean) f.setBoolean(c, (Boolean) value);
            else f.setLong(c, (Long) value);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private boolean disband(Player p, String[] a) {
        if (a.length != 1) { msg(p, "Usage: /pvpclan manage disband", "Użycie: /pvpclan manage disband"); return true; }
        ClanManager.Clan c = clans.getClan(p);
        if (c == null) { msg(p, "You are not in a clan.", "Nie jesteś w klanie."); return true; }
        if (!c.isOwner(p)) { msg(p, "Only the clan owner can disband the clan.", "Tylko właściciel może rozwiązać klan."); return true; }
        long now = System.currentTimeMillis();
        Long until = disbandConfirm.get(p.getUniqueId());
        // A missing or expired deadline starts a new 15-second window, and only a call made before
        // the deadline passes confirms.
        if (until == null || until < now) {
            disbandConfirm.put(p.getUniqueId(), now + 15000L);
            msg(p, "Are you sure you want to disband your clan? Type /pvpclan manage disband again within 15 seconds to confirm.",
                   "Czy na pewno chcesz rozwiązać klan? Wpisz ponownie /pvpclan manage disband w ciągu 15 sekund, aby potwierdzić.");
            return true;
        }
        // The pending confirmation is cleared before the removal attempt, so a failed disband
        // needs two new calls to retry.
        disbandConfirm.remove(p.getUniqueId());
        // Removes the clan and its memberships directly from ClanManager's internal maps.
        try {
            Field fClans = ClanManager.class.getDeclaredField("clans");
            fClans.setAccessible(true);
            @SuppressWarnings("unchecked") Map<String, ClanManager.Clan> clansMap = (Map<String, ClanManager.Clan>) fClans.get(clans);
            Field fMembership = ClanManager.class.getDeclaredField("membership");
            fMembership.setAccessible(true);
            @SuppressWarnings("unchecked") Map<UUID, ClanManager.Clan> membership = (Map<UUID, ClanManager.Clan>) fMembership.get(clans);
            // The clan map is keyed by clans.norm of the name, so the same normalisation must be
            // used here for the removal to hit.
            clansMap.remove(clans.norm(c.getName()));
            // The loop walks a copy of the member set, so it does not depend on the clan's own
            // collection while membership entries are removed.
            for (UUID m : new HashSet<>(c.getMembers())) membership.remove(m);
            clans.save();
            // The friendly-fire store is saved as well, but no entry is removed from it for this
            // clan.
            friendlyFire.save();
            msg(p, "Clan " + c.getName() + " has been disbanded.", "Klan " + c.getName() + " został rozwiązany.");
        } catch (Exception e) {
            // Any reflection or save failure is only logged and reported, and the maps may already
            // be partly changed at that point.
            plugin.getLogger().warning("Failed to disband clan: " + e.getMessage());
            msg(p, "Could not disband the clan due to an internal error.", "Nie udało się rozwiązać klanu z powodu błędu wewnętrznego.");
        }
        return true;
    }
    private boolean status(Player p) {
        ClanManager.Clan c = clans.getClan(p);
        if (c == null) { msg(p, "You are not in a clan.", "Nie jesteś w klanie."); return true; }
        long cp = c.getPvpCooldown() == 0 ? serverPvp() : c.getPvpCooldown();
        long cd = c.getPvpDropsCooldown() == 0 ? serverDrops() : c.getPvpDropsCooldown();
        StringBuilder sb = new StringBuilder();
        if (pl()) {
            sb.append("Klan: ").append(c.getName()).append(" | Właściciel: ").append(c.isOwner(p) ? "ty" : "nie");
        } else {
            sb.append("Clan: ").append(c.getName()).append(" | Owner: ").append(c.isOwner(p) ? "you" : "no");
        }
        sb.append(" | autonomy=").append(c.isPvpAutonomy());
        sb.append(" | pvp=").append(c.isPvp());
        sb.append(" | pvpdrops=").append(c.isPvpDrops());
        sb.append(" | pvp_cooldown=").append(cp).append("s");
        sb.append(" | pvpdrops_cooldown=").append(cd).append("s");
        sb.append(" | friendly_fire=").append(friendlyFire.isEnabled(c));
        msg(p, sb.toString(), sb.toString());
        return true;
    }
    private List<String> partial(String in, List<String> opts) {
        List<String> r = new ArrayList<>();
        for (String o : opts) {
            if (in == null || in.isEmpty() || o.toLowerCase(Locale.ROOT).startsWith(in.toLowerCase(Locale.ROOT))) r.add(o);
        }
        return r;
    }

    /**
     * Cancels damage between members of the same clan when that clan has friendly fire disabled.
     * Projectiles are resolved to their shooter where possible (via reflection).
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent e) {
        // Only player victims are considered. Damage from mobs, or from projectiles without a
        // resolvable player shooter, is left untouched.
        if (!(e.getEntity() instanceof Player)) return;
        Player damaged = (Player) e.getEntity();
        Player attacker = attacker(e.getDamager());
        // A missing attacker means the hit is not friendly fire, so the event passes through.
        if (attacker == null) return;
        ClanManager.Clan ca = clans.getClan(attacker);
        ClanManager.Clan cb = clans.getClan(damaged);
        if (ca == null || cb == null) return;
        // Clans are matched by case-insensitive name rather than by object identity.
        if (!ca.getName().equalsIgnoreCase(cb.getName())) return;
        // A hit between clanmates is cancelled unless the clan has friendly fire enabled. Because
        // the handler runs at LOWEST priority, later listeners see the event already cancelled.
        if (!friendlyFire.isEnabled(ca)) e.setCancelled(true);
    }

    private boolean list(Player p) {
        // Clans are listed in whatever order clans.all() returns, each with its member count.
        Collection<ClanManager.Clan> all = clans.all();
        if (all.isEmpty()) {
            msg(p, "No clans exist on this server.", "Na tym serwerze nie ma klanów.");
            return true;
        }
        msg(p, "Clans on this server:", "Klany na tym serwerze:");
        for (ClanManager.Clan c : all) {
            msg(p, "- " + c.getName() + " (" + c.getMembers().size() + " members)",
                   "- " + c.getName() + " (" + c.getMembers().size() + " członków)");
        }
        return true;
    }

    /** Resolve a damager (player or projectile) to the actual Player, or null. */
    private Player attacker(Entity d) {
        // Melee damage comes directly from the player, while projectiles need their owner
        // resolved.
        if (d instanceof Player) return (Player) d;
        if (d instanceof Projectile) {
            try {
                Object uid = null;
                // getOwnerUniqueId is looked up at runtime because not every server API has it. If
                // it is absent, the code falls back to getShooter.
                try { uid = d.getClass().getMethod("getOwnerUniqueId").invoke(d); } catch (NoSuchMethodException ignored) {}
                // Bukkit.getPlayer returns null for an offline owner, so the hit is then not
                // treated as clan damage.
                if (uid != null) return Bukkit.getPlayer((UUID) uid);
                Object sh = d.getClass().getMethod("getShooter").invoke(d);
                if (sh instanceof Player) return (Player) sh;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * §6 is the Minecraft formatting code for gold, and every reply carries the same prefix and
     * shield symbol.
     */
    private void msg(Player p, String en, String pl) { p.sendMessage("§6" + PREFIX + "🛡 " + (pl() ? pl : en)); }

    @Override
    public List onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Completion is delegated entirely to PvpClanAutocomplete, with this instance passed
        // along.
        return PvpClanAutocomplete.complete(this, sender, command, label, args);
    }
}
