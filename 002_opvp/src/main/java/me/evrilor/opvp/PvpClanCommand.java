/*
 * Implements the /pvpclan player command and enforces clan friendly fire. onCommand sends the
 * first argument to a subcommand method. Each subcommand checks argument count, membership,
 * ownership or the ClanManager join cooldown before it changes ClanManager and saves it. Clan pvp,
 * pvpdrops, autonomy and cooldown values are written into Clan fields by reflection. Friendly fire
 * lives in a separate FriendlyFireStore, which is loaded at construction and read by the damage
 * listener. Every player-facing message goes through msg, which picks English or Polish from the
 * plugin language.
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.evrilor.opvp.ClanManager.Clan;
import me.evrilor.opvp.classic.ConcatCompat;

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

/**
 * Handles the /pvpclan subcommands and enforces clan friendly fire.
 * Tab completion is delegated to PvpClanAutocomplete.
 */
public final class PvpClanCommand implements CommandExecutor, TabCompleter, Listener {

  // ---------------------------------------------------------------------
  // Fixed message prefix (English)
  // ---------------------------------------------------------------------
  public static final String PREFIX = "[SERVER]: ";

  // ---------------------------------------------------------------------
  // Dependencies / state
  // ---------------------------------------------------------------------
  public final OpvpPlugin plugin;
  public final ClanManager clans;
  public final FriendlyFireStore friendlyFire;
  /**
   * Maps an owner's UUID to the epoch millisecond when their disband confirmation expires; within
   * this class an entry is removed only when a disband is confirmed, and an expired one is
   * overwritten by the next request.
   */
  public final Map<UUID, Long> disbandConfirm = new HashMap<UUID, Long>();

  /**
   * Construct the command handler.
   *
   * @param plugin active plugin instance
   * @param clans  clan manager service
   */
  public PvpClanCommand(OpvpPlugin plugin, ClanManager clans) {
    this.plugin = plugin;
    this.clans = clans;
    this.friendlyFire = new FriendlyFireStore(plugin, clans);
    // The store is loaded before the listener is registered, so onDamage reads persisted flags
    // from the first hit onward.
    this.friendlyFire.load();
    plugin.getServer().getPluginManager().registerEvents(this, plugin);
  }

  // ---------------------------------------------------------------------
  // Language / formatting helpers
  // ---------------------------------------------------------------------

  /**
   * @return true if Polish language was selected
   */
  public boolean pl() {
    // The comparison ignores case; any other language code, or null, selects English.
    return "pl".equalsIgnoreCase(this.plugin.getLanguage().getCode());
  }

  /**
   * Ensure the sender is a player.
   *
   * @param sender sender to validate
   * @return true if the sender is a player and allowed to continue
   */
  public boolean player(CommandSender sender) {
    if (!(sender instanceof Player)) {
      // Returns false so that onCommand can hand Bukkit a false result for non-player senders.
      sender.sendMessage(ConcatCompat.c178(pl()
          ? "Ta komenda jest tylko dla graczy."
          : "This command can only be used by players."));
      return false;
    }
    return true;
  }

  /**
   * Format milliseconds as minutes (ceil).
   *
   * @param millis remaining time in milliseconds
   * @return minutes as string, rounded up
   */
  public String fmtMin(long millis) {
    // Rounds up so a partial minute still counts as a full one: 61000 ms gives 1.0167, which
    // becomes "2"; 60000 gives "1"; 0 gives "0".
    long minutes = (long) Math.ceil(millis / 60000.0);
    return Long.toString(minutes);
  }

  // ---------------------------------------------------------------------
  // Config helpers
  // ---------------------------------------------------------------------

  /**
   * Parse a boolean token.
   *
   * @param token input string (expected true|false)
   * @return Boolean or null when invalid
   */
  public Boolean bool(String token) {
    // Only "true" or "false" in any case is accepted; "yes", "1" or a null token all yield null,
    // which callers report as invalid.
    if ("true".equalsIgnoreCase(token)) {
      return Boolean.TRUE;
    }
    if ("false".equalsIgnoreCase(token)) {
      return Boolean.FALSE;
    }
    return null;
  }

  /**
   * Read long from config with safe defaults.
   *
   * @param path config path
   * @param def  default if missing
   * @return parsed value
   */
  public long cfg(String path, long def) {
    // Bukkit returns def when the path is missing from the config.
    return this.plugin.getConfig().getLong(path, def);
  }

  /**
   * @return configured pvp change cooldown seconds
   */
  public long serverPvp() {
    return cfg("cooldowns.pvp-change-seconds", 30L);
  }

  /**
   * @return configured pvpdrops change cooldown seconds
   */
  public long serverDrops() {
    return cfg("cooldowns.pvpdrops-change-seconds", 60L);
  }

  /**
   * @return minimum pvp cooldown seconds for clan overrides
   */
  public long minPvp() {
    // Without an explicit minimum, clans may go down to two seconds below the server cooldown, for
    // example 30 becomes 28.
    return cfg("clans.minimums.pvp_cooldown_seconds", serverPvp() - 2L);
  }

  /**
   * @return minimum pvpdrops cooldown seconds for clan overrides
   */
  public long minDrops() {
    // Same rule as minPvp, so the default server value of 60 gives a minimum of 58.
    return cfg("clans.minimums.pvpdrops_cooldown_seconds", serverDrops() - 2L);
  }

  /**
   * Help text (EN / PL).
   *
   * @param p player to receive help
   */
  public void help(Player p) {
    msg(
        p,
        "Usage: /pvpclan create <name> | join <name> | leave | modify <option> <value> | info <clan name> | list | disband | help",
        "Uzycie: /pvpclan create <nazwa> | join <nazwa> | leave | modify <opcja> <wartosc> | info <nazwa klanu> | list | disband | help");
  }

  // ---------------------------------------------------------------------
  // Command handling
  // ---------------------------------------------------------------------

  /**
   * Main command gateway.
   */
  @Override
  public boolean onCommand(CommandSender s, Command c, String a, String[] args) {
    if (!(s instanceof Player)) {
      // For a non-player sender this sends the players-only message and returns false to Bukkit.
      return player(s);
    }
    Player p = (Player) s;
    if (args.length == 0) {
      help(p);
      return true;
    }

    // Subcommands match case-insensitively, and an unknown one falls through to the help text.
    String sub = args[0];
    if (sub.equalsIgnoreCase("create")) {
      return create(p, args);
    }
    if (sub.equalsIgnoreCase("join")) {
      return join(p, args);
    }
    if (sub.equalsIgnoreCase("leave")) {
      return leave(p, args);
    }
    if (sub.equalsIgnoreCase("modify")) {
      return modify(p, args);
    }
    if (sub.equalsIgnoreCase("info")) {
      // info is handled by ClanInfoUtil, which receives this handler for its helpers and messages.
      return ClanInfoUtil.info(this, p, args);
    }
    if (sub.equalsIgnoreCase("list")) {
      return list(p);
    }
    if (sub.equalsIgnoreCase("disband")) {
      return disband(p, args);
    }
    if (sub.equalsIgnoreCase("help")) {
      help(p);
      return true;
    }

    help(p);
    return true;
  }

  // ---------------------------------------------------------------------
  // Subcommands
  // ---------------------------------------------------------------------

  /**
   * Create a clan.
   */
  public boolean create(Player p, String[] a) {
    // Exactly one name argument is accepted, so a name with spaces arrives as extra arguments and
    // is rejected.
    if (a.length != 2) {
      msg(p, "Usage: /pvpclan create <name>", "U\u017cycie: /pvpclan create <nazwa>");
      return true;
    }
    if (this.clans.getClan(p) != null) {
      msg(p, "You are already in a clan.", "Ju\u017c jeste\u015b w klanie.");
      return true;
    }

    // A positive value means the player is still inside the membership cooldown; 90000 ms is shown
    // as 2 minutes.
    long rem = this.clans.membershipRemaining(p);
    if (rem > 0L) {
      msg(
          p,
          ConcatCompat.c179(fmtMin(rem)),
          ConcatCompat.c180(fmtMin(rem)));
      return true;
    }

    String name = a[1];
    // matches tests the whole string: 3 to 16 ASCII letters, digits, underscores or hyphens, so
    // "ab" fails and "my-clan_1" passes.
    if (!name.matches("[A-Za-z0-9_-]{3,16}")) {
      msg(
          p,
          "Clan name must be 3-16 characters (letters, numbers, _ or -).",
          "Nazwa klanu musi mie\u0107 3-16 znak\u00f3w (litery, cyfry, _ lub -).");
      return true;
    }

    // A false result from ClanManager.create is reported to the player as a duplicate name.
    if (!this.clans.create(p, name)) {
      msg(p, "A clan with that name already exists.", "Klan o tej nazwie ju\u017c istnieje.");
      return true;
    }

    msg(p, ConcatCompat.c181(name), ConcatCompat.c182(name));
    return true;
  }

  /**
   * Join an existing clan by name.
   */
  public boolean join(Player p, String[] a) {
    if (a.length != 2) {
      msg(p, "Usage: /pvpclan join <name>", "U\u017cycie: /pvpclan join <nazwa>");
      return true;
    }
    if (this.clans.getClan(p) != null) {
      msg(p, "You are already in a clan.", "Ju\u017c jeste\u015b w klanie.");
      return true;
    }

    long rem = this.clans.membershipRemaining(p);
    if (rem > 0L) {
      msg(
          p,
          ConcatCompat.c183(fmtMin(rem)),
          ConcatCompat.c184(fmtMin(rem)));
      return true;
    }

    Clan c = this.clans.getClan(a[1]);
    if (c == null) {
      msg(p, "That clan does not exist.", "Ten klan nie istnieje.");
      return true;
    }

    // The join rules and the reasons a join can fail belong to ClanManager.add; here any false
    // gives one generic message.
    if (!this.clans.add(p, c)) {
      msg(p, "Could not join that clan.", "Nie uda\u0142o si\u0119 do\u0142\u0105czy\u0107 do klanu.");
      return true;
    }

    msg(p, ConcatCompat.c185(c.getName()), ConcatCompat.c186(c.getName()));
    return true;
  }

  /**
   * Leave current clan.
   */
  public boolean leave(Player p, String[] a) {
    if (a.length != 1) {
      msg(p, "Usage: /pvpclan leave", "U\u017cycie: /pvpclan leave");
      return true;
    }

    Clan c = this.clans.getClan(p);
    if (c == null) {
      msg(p, "You are not in a clan.", "Nie jeste\u015b w klanie.");
      return true;
    }
    // The owner must use disband instead, so this path never removes the owner from a clan.
    if (c.isOwner(p)) {
      msg(
          p,
          "The clan owner cannot leave the clan. Disband it instead.",
          "W\u0142a\u015bciciel nie mo\u017ce opu\u015bci\u0107 klanu. Zamiast tego rozwi\u0105\u017c go.");
      return true;
    }

    // The name is read before leaving so the success message can still show it.
    String n = c.getName();
    if (!this.clans.leave(p)) {
      msg(p, "Could not leave the clan.", "Nie uda\u0142o si\u0119 opu\u015bci\u0107 klanu.");
      return true;
    }

    msg(p, ConcatCompat.c187(n), ConcatCompat.c188(n));
    return true;
  }

  /**
   * Modify clan settings (owner-only). Supports:
   * pvp, pvpdrops, autonomy, pvp_cooldown, pvpdrops_cooldown, friendly_fire.
   */
  public boolean modify(Player p, String[] a) {
    // Minimal usage guard
    if (a.length < 2) {
      // Ownership is checked only after this, so a non-owner with no option sees the usage text
      // first.
      msg(
          p,
          "Usage: /pvpclan manage modify <pvp|pvpdrops|autonomy|pvp_cooldown|pvpdrops_cooldown|friendly_fire> <value>",
          "U\u017cycie: /pvpclan manage modify <pvp|pvpdrops|autonomy|pvp_cooldown|pvpdrops_cooldown|friendly_fire> <warto\u015b\u0107>");
      return true;
    }

    Clan c = this.clans.getClan(p);
    if (c == null || !c.isOwner(p)) {
      msg(
          p,
          "Only the clan owner can modify clan settings.",
          "Tylko w\u0142a\u015bciciel klanu mo\u017ce zmienia\u0107 ustawienia.");
      return true;
    }

    // Lowercasing with Locale.ROOT keeps option matching the same under any default locale.
    String opt = a[1].toLowerCase(Locale.ROOT);

    // 1) friendly_fire -> clan-level store
    if ("friendly_fire".equals(opt)) {
      // friendly_fire is handled before the general argument check and, unlike pvp and pvpdrops,
      // does not need autonomy.
      if (a.length != 3) {
        msg(
            p,
            "Usage: /pvpclan manage modify friendly_fire <true|false>",
            "U\u017cycie: /pvpclan manage modify friendly_fire <true|false>");
        return true;
      }
      Boolean v = bool(a[2]);
      if (v == null) {
        msg(p, "Value must be true or false.", "Warto\u015b\u0107 musi by\u0107 true lub false.");
        return true;
      }
      // The flag is written to the store and saved right away; ClanManager is not saved on this
      // path.
      this.friendlyFire.set(c, v.booleanValue());
      this.friendlyFire.save();
      msg(p, ConcatCompat.c189(v), ConcatCompat.c190(v));
      return true;
    }

    // 2) All other options require exactly one value arg
    if (a.length != 3) {
      msg(
          p,
          "Usage: /pvpclan manage modify <option> <value>",
          "U\u017cycie: /pvpclan manage modify <opcja> <warto\u015b\u0107>");
      return true;
    }

    // 3) Boolean toggles (pvp, pvpdrops, autonomy)
    if ("autonomy".equals(opt) || "pvp".equals(opt) || "pvpdrops".equals(opt)) {
      Boolean v = bool(a[2]);
      if (v == null) {
        msg(p, "Value must be true or false.", "Warto\u015b\u0107 musi by\u0107 true lub false.");
        return true;
      }

      // autonomy can be toggled at any time, but pvp and pvpdrops can only change while it is
      // already true.
      if (("pvp".equals(opt) || "pvpdrops".equals(opt)) && !c.isPvpAutonomy()) {
        msg(
            p,
            "You can only change pvp/pvpdrops while autonomy is true.",
            "Mo\u017cesz zmienia\u0107 pvp/pvpdrops tylko gdy autonomy jest true.");
        return true;
      }

      if ("autonomy".equals(opt)) {
        // These strings must equal the declared Clan field names, or setField throws
        // IllegalStateException.
        setField(c, "pvpAutonomy", v);
      } else if ("pvp".equals(opt)) {
        setField(c, "pvp", v);
      } else {
        setField(c, "pvpDrops", v);
      }

      this.clans.save();
      msg(p, ConcatCompat.c191(opt, v), ConcatCompat.c192(opt, v));
      return true;
    }

    // 4) Cooldowns (pvp_cooldown, pvpdrops_cooldown) require autonomy == true
    if ("pvp_cooldown".equals(opt) || "pvpdrops_cooldown".equals(opt)) {
      if (!c.isPvpAutonomy()) {
        msg(
            p,
            "Cooldown overrides require autonomy to be true.",
            "Nadpisywanie cooldown\u00f3w wymaga autonomy ustawionego na true.");
        return true;
      }

      long val;
      try {
        // parseLong rejects decimals, surrounding spaces and values outside the long range, so
        // "1.5" shows the whole-number error.
        val = Long.parseLong(a[2]);
      } catch (Exception e) {
        msg(
            p,
            "Value must be a whole number of seconds.",
            "Warto\u015b\u0107 musi by\u0107 liczb\u0105 sekund.");
        return true;
      }

      // With a 30 s server pvp cooldown and no configured minimum, min is 28: 20 is rejected and
      // 28 is stored.
      long min = "pvp_cooldown".equals(opt) ? minPvp() : minDrops();
      if (val < min) {
        msg(
            p,
            ConcatCompat.c193(min),
            ConcatCompat.c194(min));
        return true;
      }

      if ("pvp_cooldown".equals(opt)) {
        setField(c, "pvpCooldown", val);
      } else {
        setField(c, "pvpDropsCooldown", val);
      }

      this.clans.save();
      msg(p, ConcatCompat.c195(opt, val), ConcatCompat.c196(opt, val));
      return true;
    }

    msg(
        p,
        "Unknown option. Use pvp, pvpdrops, autonomy, pvp_cooldown, pvpdrops_cooldown or friendly_fire.",
        "Nieznana opcja. U\u017cyj pvp, pvpdrops, autonomy, pvp_cooldown, pvpdrops_cooldown lub friendly_fire.");
    return true;
  }

  /**
   * Internal reflective field setter.
   *
   * @param c     clan instance
   * @param name  field name
   * @param value Boolean or Long
   */
  public void setField(Clan c, String name, Object value) {
    try {
      // getDeclaredField looks only at fields declared on Clan itself, not on its superclasses.
      Field f = Clan.class.getDeclaredField(name);
      // setAccessible allows writing a private field.
      f.setAccessible(true);
      // Boolean values need a primitive boolean field; any other value is cast to Long for a
      // primitive long field, and a wrong type ends as a wrapped exception.
      if (value instanceof Boolean) {
        f.setBoolean(c, ((Boolean) value).booleanValue());
      } else {
        f.setLong(c, ((Long) value).longValue());
      }
    } catch (Exception e) {
      // Reflection failures become an unchecked exception; the callers in this class do not catch
      // it.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Disband a clan (owner-only) with a second confirm window.
   */
  public boolean disband(Player p, String[] a) {
    if (a.length != 1) {
      msg(p, "Usage: /pvpclan manage disband", "U\u017cycie: /pvpclan manage disband");
      return true;
    }

    Clan c = this.clans.getClan(p);
    if (c == null) {
      msg(p, "You are not in a clan.", "Nie jeste\u015b w klanie.");
      return true;
    }
    if (!c.isOwner(p)) {
      msg(
          p,
          "Only the clan owner can disband the clan.",
          "Tylko w\u0142a\u015bciciel mo\u017ce rozwi\u0105za\u0107 klan.");
      return true;
    }

    long now = System.currentTimeMillis();
    Long window = this.disbandConfirm.get(p.getUniqueId());

    // The first request, or one after the window has expired, opens a 15 s window: a call at
    // t=1000 stores 16000, a call at 10000 confirms, and a call at 17000 opens a new window.
    if (window == null || window < now) {
      this.disbandConfirm.put(p.getUniqueId(), Long.valueOf(now + 15000));
      msg(
          p,
          "Are you sure you want to disband your clan? Type /pvpclan manage disband again within 15 seconds to confirm.",
          "Czy na pewno chcesz rozwi\u0105za\u0107 klan? Wpisz ponownie /pvpclan manage disband w ci\u0105gu 15 sekund, aby potwierdzi\u0107.");
      return true;
    }

    // The entry is cleared before the removal is attempted, so the next disband call needs a fresh
    // confirmation.
    this.disbandConfirm.remove(p.getUniqueId());

    // Reflective cleanup within ClanManager
    try {
      // Reads ClanManager's private name-to-clan and UUID-to-clan-name maps by field name; a
      // renamed field lands in the catch block below.
      Field fClansA = ClanManager.class.getDeclaredField("clans");
      fClansA.setAccessible(true);
      @SuppressWarnings("unchecked")
      Map<String, Clan> clansMapA = (Map<String, Clan>) fClansA.get(this.clans);

      Field fMem = ClanManager.class.getDeclaredField("membership");
      fMem.setAccessible(true);
      @SuppressWarnings("unchecked")
      Map<UUID, String> mem = (Map<UUID, String>) fMem.get(this.clans);

      // The key is built with norm so it matches the key ClanManager used when it stored the clan.
      clansMapA.remove(this.clans.norm(c.getName()));
      // Loops over a copy of the member set while each member's entry is removed from the
      // membership map.
      for (UUID u : new HashSet<UUID>(c.getMembers())) {
        mem.remove(u);
      }

      // Both the clan data and the friendly-fire data are saved after the maps are changed.
      this.clans.save();
      this.friendlyFire.save();

      msg(
          p,
          ConcatCompat.c197(c.getName()),
          ConcatCompat.c198(c.getName()));
    } catch (Exception e) {
      // A failure is logged with its message and reported to the owner as an internal error.
      this.plugin.getLogger().warning(ConcatCompat.c199(e.getMessage()));
      msg(p, "Could not disband the clan due to an internal error.",
          "Nie uda\u0142o si\u0119 rozwi\u0105za\u0107 klanu z powodu b\u0142\u0119du wewn\u0119trznego.");
    }

    return true;
  }

  /**
   * Filter options by a case-insensitive prefix; an empty prefix keeps all.
   */
  public List<String> partial(String cur, List<String> opts) {
    List<String> out = new ArrayList<String>();
    for (String option : opts) {
      // A null or empty prefix keeps every option; "Pv" keeps pvp, pvpdrops and pvp_cooldown in
      // their original order.
      if (cur == null || cur.isEmpty() || option.toLowerCase(Locale.ROOT).startsWith(cur.toLowerCase(Locale.ROOT))) {
        out.add(option);
      }
    }
    return out;
  }

  /**
   * Enforce friendly-fire if clan flag disables it.
   */
  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
  public void onDamage(EntityDamageByEntityEvent e) {
    // LOWEST priority runs this before other handlers, and ignoreCancelled skips events already
    // cancelled. Only damage to players is checked.
    if (!(e.getEntity() instanceof Player)) {
      return;
    }
    Player victim = (Player) e.getEntity();
    // Direct hits and projectiles resolve to a player; any other damager yields null and the hit
    // is left alone.
    Player attacker = attacker(e.getDamager());
    if (attacker == null) {
      return;
    }

    Clan ca = this.clans.getClan(attacker);
    Clan cv = this.clans.getClan(victim);
    // If either side has no clan, friendly-fire rules do not apply.
    if (ca == null || cv == null) {
      return;
    }

    // Clans are compared by name, ignoring case. A player hit by their own projectile also counts
    // as the same clan, so that hit is cancelled when friendly fire is off.
    if (ca.getName().equalsIgnoreCase(cv.getName()) && !this.friendlyFire.isEnabled(ca)) {
      e.setCancelled(true);
    }
  }

  /**
   * List all clans on the server.
   */
  public boolean list(Player p) {
    Collection<Clan> all = this.clans.all();
    if (all.isEmpty()) {
      msg(p, "No clans exist on this server.", "Na tym serwerze nie ma klan\u00f3w.");
      return true;
    }
    msg(p, "Clans on this server:", "Klany na tym serwerze:");
    // Each clan gets its own message line with its member count.
    for (Clan c : all) {
      msg(p, "- " + c.getName() + " (" + c.getMembers().size() + " members)",
          "- " + c.getName() + " (" + c.getMembers().size() + " cz\u0142onk\u00f3w)");
    }
    return true;
  }

  // ---------------------------------------------------------------------
  // Utils
  // ---------------------------------------------------------------------

  /**
   * Resolve a Player attacker from a damager (handles projectiles across versions).
   */
  public Player attacker(Entity damager) {
    if (damager instanceof Player) {
      return (Player) damager;
    }
    if (damager instanceof Projectile) {
      Projectile pr = (Projectile) damager;
      try {
        // Tries getOwnerUniqueId by reflection first; if the method is missing or throws, the
        // catch falls back to the shooter.
        Method gOwnerUUID = pr.getClass().getMethod("getOwnerUniqueId");
        UUID u = (UUID) gOwnerUUID.invoke(pr);
        if (u != null) {
          // When a UUID is found, Bukkit.getPlayer returns null for an offline player, and that
          // null is returned without trying getShooter.
          return Bukkit.getPlayer(u);
        }
      } catch (Throwable ignored) {
        // Owner UUID lookup unavailable; fall back to the shooter
      }
      try {
        // getShooter is also called by reflection; a non-player shooter such as a mob or dispenser
        // falls through to null.
        Method gShooter = pr.getClass().getMethod("getShooter");
        Object sh = gShooter.invoke(pr);
        if (sh instanceof Player) {
          return (Player) sh;
        }
      } catch (Throwable ignored) {
      }
    }
    return null;
  }

  /**
   * Send an EN/PL message with a fixed [SERVER]: prefix.
   *
   * @param p   target player
   * @param en  English text
   * @param pl  Polish text
   */
  public void msg(Player p, String en, String pl) {
    String key = pl() ? pl : en;
    // §6 is Minecraft's gold color code and applies to the whole line, including the prefix.
    p.sendMessage("§6" + PREFIX + "🛡 " + key);
  }

  /**
   * Show the caller's clan status and effective settings.
   *
   * @param p player
   * @return true if handled
   */
  public boolean status(Player p) {
    Clan c = this.clans.getClan(p);
    if (c == null) {
      msg(p, "You are not in a clan.", "Nie jeste\u015b w klanie.");
      return true;
    }

    // A stored cooldown of 0 means the clan has no override, so the server value is shown: 0
    // becomes 30s by default.
    long pvp = c.getPvpCooldown() == 0 ? serverPvp() : c.getPvpCooldown();
    long drops = c.getPvpDropsCooldown() == 0 ? serverDrops() : c.getPvpDropsCooldown();

    StringBuilder sb = new StringBuilder();
    if (pl()) {
      sb.append("Klan: ").append(c.getName()).append(" | W\u0142a\u015bciciel: ").append(c.isOwner(p) ? "ty" : "nie");
    } else {
      sb.append("Clan: ").append(c.getName()).append(" | Owner: ").append(c.isOwner(p) ? "you" : "no");
    }
    sb.append(" | autonomy=").append(c.isPvpAutonomy());
    sb.append(" | pvp=").append(c.isPvp());
    sb.append(" | pvpdrops=").append(c.isPvpDrops());
    sb.append(" | pvp_cooldown=").append(pvp).append("s");
    sb.append(" | pvpdrops_cooldown=").append(drops).append("s");
    sb.append(" | friendly_fire=").append(this.friendlyFire.isEnabled(c));
    String line = sb.toString();
    // The line is already built in the chosen language, so it is passed as both variants.
    msg(p, line, line);
    return true;
  }

  // ---------------------------------------------------------------------
  // Tab completion (modular)
  // ---------------------------------------------------------------------

  /**
   * Delegates tab completion to PvpClanAutocomplete.
   *
   * @param s    sender
   * @param c    command object
   * @param a    alias used
   * @param args arguments so far
   * @return list of suggestions
   */
  @Override
  public List<String> onTabComplete(CommandSender s, Command c, String a, String[] args) {
    return PvpClanAutocomplete.complete(this, s, c, a, args);
  }
}
