/*
 * Handles the /pvpclan command for players and blocks damage between members of one clan.
 * onCommand passes the first argument to the create, join, leave, modify, info, list and disband
 * handlers. Each handler checks the argument count and the player's clan state through
 * ClanManager, then replies through msg in Polish or English. The constructor also registers this
 * object as a listener, and onDamage cancels hits between members of one clan unless that clan's
 * flag in FriendlyFireStore is on. Some settings and the disband step write ClanManager's private
 * fields by reflection and then call save, and disbanding takes two calls within 15 seconds.
 */
package me.evrilor.opvp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public final class PvpClanCommand implements CommandExecutor, TabCompleter, Listener {
  public static final String PREFIX = "[SERVER]: ";

  public final OpvpPlugin plugin;
  public final ClanManager clans;
  public final FriendlyFireStore friendlyFire;
  /**
   * Maps a player's UUID to the epoch-millisecond deadline for confirming a disband; only a
   * confirmed disband removes an entry, so an expired entry stays until the player's next first
   * request overwrites it.
   */
  public final Map<UUID, Long> disbandConfirm = new HashMap<UUID, Long>();

  /**
   * The friendly-fire store is loaded before the listener is registered, so the first damage event
   * already sees the stored flags.
   */
  public PvpClanCommand(OpvpPlugin plugin, ClanManager clans) {
    this.plugin = plugin;
    this.clans = clans;
    this.friendlyFire = new FriendlyFireStore(plugin, clans);
    this.friendlyFire.load();
    plugin.getServer().getPluginManager().registerEvents(this, plugin);
  }

  /**
   * Compares the plugin's language code with a fixed code, ignoring case; msg uses the result to
   * pick the Polish or the English text.
   */
  public boolean pl() {
    return "".equalsIgnoreCase(this.plugin.getLanguage().getCode());
  }

  /**
   * For the console or another non-player sender this sends a player-only notice and returns
   * false; onCommand returns that value, so Bukkit then prints the command's usage.
   */
  public boolean player(CommandSender sender) {
    if (!(sender instanceof Player)) {
      OpvpMessages.send(sender, ConcatCompat.c178(this.pl() ? "Ta komenda jest tylko dla graczy." : ""));
      return false;
    } else {
      return true;
    }
  }

  /**
   * Rounds up to whole minutes: 61000 ms gives 1.0167 and so "2", 60000 gives "1" and 0 gives "0".
   */
  public String fmtMin(long ms) {
    long minutes = (long) Math.ceil(ms / 60000.0D);
    return Long.toString(minutes);
  }

  /**
   * Accepts only "true" or "false" in any case; input such as "yes", "1" or null gives null, which
   * callers treat as invalid.
   */
  public Boolean bool(String s) {
    if ("true".equalsIgnoreCase(s)) {
      return Boolean.valueOf(true);
    } else {
      return "false".equalsIgnoreCase(s) ? Boolean.valueOf(false) : null;
    }
  }

  public long cfg(String path, long def) {
    return this.plugin.getConfig().getLong(path, def);
  }

  public long serverPvp() {
    return this.cfg("cooldowns.pvp-change-seconds", 30L);
  }

  public long serverDrops() {
    return this.cfg("cooldowns.pvpdrops-change-seconds", 60L);
  }

  /**
   * The smallest pvp cooldown a clan may set; unless clans.minimums.pvp_cooldown_seconds is
   * configured it is two seconds below the server value, so the default 30 gives 28.
   */
  public long minPvp() {
    return this.cfg("clans.minimums.pvp_cooldown_seconds", this.serverPvp() - 2L);
  }

  /**
   * Same rule for drop cooldowns, so the default 60 gives 58.
   */
  public long minDrops() {
    return this.cfg("clans.minimums.pvpdrops_cooldown_seconds", this.serverDrops() - 2L);
  }

  public void help(Player p) {
    this.msg(p, "", "Uzycie: /pvpclan create <nazwa> | join <nazwa> | leave | modify <opcja> <wartosc> | info <nazwa klanu> | list | disband | help");
  }

  /**
   * Subcommands match args[0] ignoring case; no arguments, help, or an unknown word all fall
   * through to the usage text, and the handlers in this class return true so Bukkit adds no usage
   * text of its own.
   */
  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (!(sender instanceof Player)) {
      return this.player(sender);
    } else {
      Player player = (Player) sender;
      if (args.length != 0) {
        String sub = args[0];
        if (sub.equalsIgnoreCase("create")) {
          return this.create(player, args);
        } else if (sub.equalsIgnoreCase("join")) {
          return this.join(player, args);
        } else if (sub.equalsIgnoreCase("leave")) {
          return this.leave(player, args);
        } else if (sub.equalsIgnoreCase("modify")) {
          return this.modify(player, args);
        } else if (sub.equalsIgnoreCase("info")) {
          return ClanInfoUtil.info(this, player, args);
        } else if (sub.equalsIgnoreCase("list")) {
          return this.list(player);
        } else if (sub.equalsIgnoreCase("disband")) {
          return this.disband(player, args);
        } else if (!sub.equalsIgnoreCase("help")) {
        }
      }

      this.help(player);
      return true;
    }
  }

  /**
   * Runs its checks in a fixed order: argument count, existing membership, the membership
   * cooldown, the name check, and only then clans.create. Any refusal replies and leaves state
   * untouched.
   */
  public boolean create(Player player, String[] args) {
    if (args.length != 2) {
      this.msg(player, "", "Użycie: /pvpclan create <nazwa>");
      return true;
    } else if (this.clans.getClan(player) != null) {
      this.msg(player, "", "Już jesteś w klanie.");
      return true;
    } else {
      // A positive remainder in milliseconds means the player must still wait; it is shown in
      // rounded-up minutes, so 90000 ms reads as "2".
      long remaining = this.clans.membershipRemaining(player);
      if (remaining > 0L) {
                this.msg(player, ConcatCompat.c179(this.fmtMin(remaining)),
                        ConcatCompat.c180(this.fmtMin(remaining)));
        return true;
      } else {
        String name = args[1];
        if (!name.matches("")) {
                    this.msg(player, "",
                            "Nazwa klanu musi mieć 3-16 znaków (litery, cyfry, _ lub -).");
          return true;
        } else if (!this.clans.create(player, name)) {
                    this.msg(player, "",
                            "");
          return true;
        } else {
                    this.msg(player, ConcatCompat.c181(name), ConcatCompat.c182(name));
          return true;
        }
      }
    }
  }

  /**
   * Uses the same gates as create, then looks up the named clan; clans.add may still refuse, and
   * that gets its own reply.
   */
  public boolean join(Player player, String[] args) {
    if (args.length != 2) {
      this.msg(player, "", "Użycie: /pvpclan join <nazwa>");
      return true;
    } else if (this.clans.getClan(player) != null) {
      this.msg(player, "", "Już jesteś w klanie.");
      return true;
    } else {
      long remaining = this.clans.membershipRemaining(player);
      if (remaining > 0L) {
                this.msg(player, ConcatCompat.c183(this.fmtMin(remaining)),
                        ConcatCompat.c184(this.fmtMin(remaining)));
        return true;
      } else {
        ClanManager.Clan clan = this.clans.getClan(args[1]);
        if (clan == null) {
                    this.msg(player, "", "Ten klan nie istnieje.");
          return true;
        } else if (!this.clans.add(player, clan)) {
                    this.msg(player, "",
                            "");
          return true;
        } else {
                    this.msg(player, ConcatCompat.c185(clan.getName()),
                            ConcatCompat.c186(clan.getName()));
          return true;
        }
      }
    }
  }

  /**
   * The owner is refused here, so a clan never loses its owner through leave; disband is the
   * owner's way out.
   */
  public boolean leave(Player player, String[] args) {
    if (args.length != 1) {
      this.msg(player, "", "Użycie: /pvpclan leave");
      return true;
    } else {
      ClanManager.Clan clan = this.clans.getClan(player);
      if (clan == null) {
                this.msg(player, "", "Nie jesteś w klanie.");
        return true;
      } else if (clan.isOwner(player)) {
                this.msg(player, "", "Właściciel nie może opuścić klanu. Zamiast tego rozwiąż go.");
        return true;
      } else {
        // The name is read before leave so the success message can still name the clan after the
        // membership is gone.
        String name = clan.getName();
        if (!this.clans.leave(player)) {
                    this.msg(player, "",
                        "");
          return true;
        } else {
                    this.msg(player, ConcatCompat.c187(name), ConcatCompat.c188(name));
          return true;
        }
      }
    }
  }

  /**
   * With fewer than two arguments the usage text is sent before ownership is checked; after that,
   * only the clan owner gets past this point.
   */
  public boolean modify(Player player, String[] args) {
    if (args.length < 2) {
            this.msg(player, "",
                    "Użycie: /pvpclan manage modify <pvp|pvpdrops|autonomy|pvp_cooldown|pvpdrops_cooldown|friendly_fire> <wartość>");
      return true;
    } else {
      ClanManager.Clan clan = this.clans.getClan(player);
      if (clan != null && clan.isOwner(player)) {
        String key = args[1].toLowerCase(Locale.ROOT);
        // friendly_fire is stored in FriendlyFireStore, not on the clan, and is handled before the
        // general three-argument check.
        if ("friendly_fire".equals(key)) {
          if (args.length != 3) {
                        this.msg(player, "",
                                "Użycie: /pvpclan manage modify friendly_fire <true|false>");
            return true;
          } else {
            Boolean v = this.bool(args[2]);
            if (v == null) {
                            this.msg(player, "",
                                    "Wartość musi być true lub false.");
              return true;
            } else {
              this.friendlyFire.set(clan, v.booleanValue());
              // Saving right after set makes the flag survive a restart.
              this.friendlyFire.save();
                            this.msg(player, ConcatCompat.c189(v.booleanValue()),
                                    ConcatCompat.c190(v.booleanValue()));
              return true;
            }
          }
        } else if (args.length != 3) {
                    this.msg(player, "",
                            "Użycie: /pvpclan manage modify <opcja> <wartość>");
          return true;
        } else {
          Boolean v;
          // autonomy and the other boolean options take the else branch; any other key must be a
          // cooldown key or it is refused without changes.
          if (!"autonomy".equals(key) && !"".equals(key) && !"".equals(key)) {
            if (!"pvp_cooldown".equals(key) && !"".equals(key)) {
                            this.msg(player, "",
                                    "");
              return true;
            } else if (!clan.isPvpAutonomy()) {
                            this.msg(player, "",
                                    "Nadpisywanie cooldownów wymaga autonomy ustawionego na true.");
              return true;
            } else {
              long s;
              try {
                // parseLong refuses values such as "10s" or "1.5"; a negative number parses and is
                // then compared with the minimum.
                s = Long.parseLong(args[2]);
              } catch (Exception e) {
                              this.msg(player, "",
                                      "Wartość musi być liczbą sekund.");
                return true;
              }

              // The minimum depends on the key: minPvp for pvp_cooldown, minDrops otherwise. With
              // the defaults, 20 is refused for pvp_cooldown and 28 is accepted.
              long min = "pvp_cooldown".equals(key) ? this.minPvp() : this.minDrops();
              if (s < min) {
                                this.msg(player, ConcatCompat.c193(min),
                                        ConcatCompat.c194(min));
                return true;
              } else {
                if ("pvp_cooldown".equals(key)) {
                  // The value is a Long, so setField writes it with setLong into the clan's long
                  // field; clans.save then persists it.
                  this.setField(clan, "pvpCooldown", Long.valueOf(s));
                } else {
                  this.setField(clan, "pvpDropsCooldown", Long.valueOf(s));
                }

                this.clans.save();
                                this.msg(player, ConcatCompat.c195(key, s),
                                        ConcatCompat.c196(key, s));
                return true;
              }
            }
          } else {
            v = this.bool(args[2]);
            if (v == null) {
              this.msg(player, "", "Wartość musi być true lub false.");
              return true;
            } else if (("".equals(key) || "".equals(key)) && !clan.isPvpAutonomy()) {
              this.msg(player, "",
                      "");
              return true;
            } else {
              if ("autonomy".equals(key)) {
                this.setField(clan, "pvpAutonomy", v);
              } else if ("".equals(key)) {
                this.setField(clan, "", v);
              } else {
                this.setField(clan, "pvpDrops", v);
              }

              // If setField throws, save and the reply are skipped and the exception leaves
              // onCommand.
              this.clans.save();
                            this.msg(player, ConcatCompat.c191(key, v),
                                    ConcatCompat.c192(key, v));
              return true;
            }
          }
        }
      } else {
                this.msg(player, "",
                        "Tylko właściciel klanu może zmieniać ustawienia.");
        return true;
      }
    }
  }

  // Writes a private Clan field by reflection; Boolean values go to boolean fields, anything else to long fields.
  public void setField(ClanManager.Clan clan, String name, Object value) {
    try {
      Field f = ClanManager.Clan.class.getDeclaredField(name);
      f.setAccessible(true);
      if (value instanceof Boolean) {
        f.setBoolean(clan, ((Boolean) value).booleanValue());
      } else {
        // A value that is not a Boolean must be a Long, or the cast throws ClassCastException,
        // which the catch below wraps like any reflection error.
        f.setLong(clan, ((Long) value).longValue());
      }

    } catch (Exception e) {
      // Wraps each failure as an unchecked exception so callers need no checked-exception
      // handling.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Only the owner may disband. The first call stores a deadline; a repeat before it passes
   * removes the clan and its memberships.
   */
  public boolean disband(Player player, String[] args) {
    if (args.length != 1) {
      this.msg(player, "", "Użycie: /pvpclan manage disband");
      return true;
    } else {
      ClanManager.Clan clan = this.clans.getClan(player);
      if (clan == null) {
                this.msg(player, "", "Nie jesteś w klanie.");
        return true;
      } else if (!clan.isOwner(player)) {
                this.msg(player, "",
                        "");
        return true;
      } else {
        long now = System.currentTimeMillis();
        Long until = this.disbandConfirm.get(player.getUniqueId());
        // A second command within the confirmation window actually disbands the clan.
        if (until != null && until.longValue() >= now) {
          // Removing the entry first means a later call starts a new confirmation instead of
          // disbanding again.
          this.disbandConfirm.remove(player.getUniqueId());

          try {
            Field clansField = ClanManager.class.getDeclaredField("clans");
            clansField.setAccessible(true);
            Map clanMap = (Map) clansField.get(this.clans);
            Field membershipField = ClanManager.class.getDeclaredField("membership");
            membershipField.setAccessible(true);
            Map membershipMap = (Map) membershipField.get(this.clans);
            // The clan map is keyed by the name as clans.norm returns it, so removal must use that
            // same form; the membership map is keyed by member UUID.
            clanMap.remove(this.clans.norm(clan.getName()));
            // Iterates over a HashSet snapshot of the members while removing each one from the
            // membership map.
            Iterator iterator = (new HashSet(clan.getMembers())).iterator();

            while (iterator.hasNext()) {
              UUID id = (UUID) iterator.next();
              membershipMap.remove(id);
            }

            this.clans.save();
            // Both stores are written after the maps change, so the disband persists.
            this.friendlyFire.save();
                        this.msg(player, ConcatCompat.c197(clan.getName()),
                                ConcatCompat.c198(clan.getName()));
          } catch (Exception e) {
                        // A reflection failure is logged and reported; the confirmation entry is
                        // already gone, so a retry needs a fresh confirmation.
                        this.plugin.getLogger()
                                .warning(ConcatCompat.c199(e.getMessage()));
                        this.msg(player, "",
                                "");
          }

          return true;
        } else {
          // The deadline is 15000 ms after now. If now is 1000000, a repeat at any time up to
          // 1015000 confirms, because the check uses >=.
          this.disbandConfirm.put(player.getUniqueId(), Long.valueOf(now + 15000L));
                    this.msg(player, "",
                        "Czy na pewno chcesz rozwiązać klan? Wpisz ponownie /pvpclan manage disband w ciągu 15 sekund, aby potwierdzić.");
          return true;
        }
      }
    }
  }

  @Override
  public List onTabComplete(CommandSender sender, Command command, String label, String[] args) {
    return PvpClanAutocomplete.complete(this, sender, command, label, args);
  }

  /**
   * Keeps the values that start with the prefix, ignoring case, in input order; a null or empty
   * prefix keeps them all, and "j" over [join, info, Jump] gives [join, Jump].
   */
  public List<String> partial(String prefix, List<String> values) {
    ArrayList list = new ArrayList();
    Iterator iterator = values.iterator();

    while (true) {
      String value;
      do {
        if (!iterator.hasNext()) {
          return list;
        }

        value = (String) iterator.next();
      } while (prefix != null && !prefix.isEmpty() && !value.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)));

      list.add(value);
    }
  }

  /**
   * LOWEST priority runs this before other handlers, so later ones see the cancellation;
   * ignoreCancelled skips hits that are already cancelled.
   */
  @EventHandler(
          priority = EventPriority.LOWEST,
          ignoreCancelled = true
  )
  public void onDamage(EntityDamageByEntityEvent e) {
    if (e.getEntity() instanceof Player) {
      Player victim = (Player) e.getEntity();
      // Hits from non-player sources, including projectiles not fired by a player, give null and
      // are left alone.
      Player attacker = this.attacker(e.getDamager());
      if (attacker == null) {
        return;
      }

      ClanManager.Clan aClan = this.clans.getClan(attacker);
      ClanManager.Clan vClan = this.clans.getClan(victim);
      if (aClan == null || vClan == null) {
        return;
      }

      // One clan is decided by comparing names ignoring case; hits across clans, or involving a
      // player with no clan, are untouched.
      if (!aClan.getName().equalsIgnoreCase(vClan.getName())) {
        return;
      }

      // When friendly fire is on for the clan, the event goes through unchanged.
      if (!this.friendlyFire.isEnabled(aClan)) {
        e.setCancelled(true);
      }
    }

  }

  /**
   * Sends a header and then one line per clan with its member count, worded in English or Polish.
   */
  public boolean list(Player player) {
    Collection<ClanManager.Clan> list = this.clans.all();
    if (list.isEmpty()) {
            this.msg(player, "", "Na tym serwerze nie ma klanów.");
      return true;
    } else {
            this.msg(player, "", "Klany na tym serwerze:");
      Iterator iterator = list.iterator();

      while (iterator.hasNext()) {
        ClanManager.Clan c = (ClanManager.Clan) iterator.next();
                this.msg(player,
                        new StringBuilder("- ").append(c.getName()).append(" (").append(c.getMembers().size())
                                .append(" members)").toString(),
                        new StringBuilder("- ").append(c.getName()).append(" (").append(c.getMembers().size())
                                .append(" członków)").toString());
      }

      return true;
    }
  }

  // Resolves the player behind a hit, looking through projectiles by reflection.
  public Player attacker(Entity damager) {
    if (damager instanceof Player) {
      return (Player) damager;
    } else if (damager instanceof Projectile) {
      Projectile proj = (Projectile) damager;

      try {
        UUID id = null;
        // getOwnerUniqueId is looked up by reflection; if the projectile class lacks it, id stays
        // null and getShooter is used instead.
        try { id = (UUID) proj.getClass().getMethod("getOwnerUniqueId").invoke(proj); } catch (NoSuchMethodException ignored) {}
        if (id != null) {
          // Bukkit.getPlayer returns null for an owner who is not online, so such hits count as
          // having no attacker.
          return Bukkit.getPlayer(id);
        }

        Method getShooter = proj.getClass().getMethod("getShooter");
        // Shooters that are not players, such as mobs or blocks, fall through to null.
        if (getShooter.invoke(proj) instanceof Player) {
          return (Player) getShooter.invoke(proj);
        }
      } catch (Throwable ignored) {
      }

      return null;
    } else {
      return null;
    }
  }

  public void msg(Player p, String en, String pl) {
    // Adds the gold-coloured server prefix and sends the Polish text when pl() is true, otherwise
    // the English text.
    OpvpMessages.send(p, "§6[SERVER]: ".concat(this.pl() ? pl : en));
  }

  /**
   * A stored cooldown of 0 means the clan has no override, and the server value is shown instead,
   * so 0 displays as 30 with default config.
   */
  public boolean status(Player player) {
    ClanManager.Clan clan = this.clans.getClan(player);
    if (clan == null) {
            this.msg(player, "", "Nie jesteś w klanie.");
      return true;
    } else {
      long cdPvp = clan.getPvpCooldown();
      if (cdPvp == 0L) {
        cdPvp = this.serverPvp();
      }

      long cdDrops = clan.getPvpDropsCooldown();
      if (cdDrops == 0L) {
        cdDrops = this.serverDrops();
      }

      StringBuilder sb = new StringBuilder();
      if (this.pl()) {
        sb.append("Klan: ");
        sb.append(clan.getName());
        sb.append(" | Właściciel: ");
        if (clan.isOwner(player)) {
          sb.append("");
        } else {
          sb.append("");
        }
      } else {
        sb.append("Clan: ");
        sb.append(clan.getName());
        sb.append("");
        if (clan.isOwner(player)) {
          sb.append("you");
        } else {
          sb.append("");
        }
      }

      sb.append(" | autonomy=");
      sb.append(clan.isPvpAutonomy());
      sb.append("");
      sb.append(clan.isPvp());
      sb.append("");
      sb.append(clan.isPvpDrops());
      sb.append(" | pvp_cooldown=");
      sb.append(cdPvp);
      sb.append("");
      sb.append(cdDrops);
      sb.append("s | friendly_fire=");
      sb.append(this.friendlyFire.isEnabled(clan));
      sb.toString();
      String out = sb.toString();
      // Both texts are the same because the language was already chosen while the string was
      // built.
      this.msg(player, out, out);
      return true;
    }
  }
}
