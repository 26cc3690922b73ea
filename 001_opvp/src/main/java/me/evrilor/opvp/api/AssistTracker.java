/*
 * Counts kill assists per player UUID and keeps them in a small binary file. Damage events build a
 * per-victim session of damage per attacker. On death, the top damage dealer other than the killer
 * earns one assist, and the session is dropped on death or quit. Each assist bumps changeVersion,
 * and saving compares it with savedVersion, so a repeating async task (1200 ticks, one minute at
 * the normal 20 ticks per second) writes only after a change. shutdown cancels that task and
 * writes once more.
 */
package me.evrilor.opvp.api;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.ProjectileResolver;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

final class AssistTracker implements Listener {
  private static final int MAGIC = 0x4F505641; // OPVA
  private static final int VERSION = 1;
  /**
   * Upper bound on the stored entry count, checked before any entry is read so a corrupt header is
   * rejected.
   */
  private static final int MAX_ENTRIES = 1_000_000;
  /**
   * A gap longer than this between hits on the same victim resets its session, and a death this
   * long after the last hit awards no assist.
   */
  private static final long SESSION_TIMEOUT_MS = 15_000L;

  private final OpvpPlugin plugin;
  private final File file;
  private final ConcurrentMap<UUID, Integer> assists = new ConcurrentHashMap<UUID, Integer>();
  private final ConcurrentMap<UUID, DamageSession> damage = new ConcurrentHashMap<UUID, DamageSession>();
  /**
   * Bumped once per awarded assist; the file counts as current when this equals savedVersion, the
   * version captured at the last successful save.
   */
  private final AtomicLong changeVersion = new AtomicLong();
  private volatile long savedVersion;
  private BukkitTask saveTask;

  AssistTracker(OpvpPlugin plugin) {
    this.plugin = plugin;
    this.file = new File(plugin.getDataFolder(), "data/assists.dat");
    load();
    try {
      if (plugin.getServer() != null && plugin.getServer().getScheduler() != null) {
        saveTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, new Runnable() {
          @Override
          public void run() {
            saveIfDirty();
          }
        }, 20L * 60L, 20L * 60L);
      }
    } catch (Throwable t) {
      // A scheduling failure is only logged; assists are then written only by shutdown.
      plugin.getLogger().warning("Could not schedule assist-stat persistence: " + t.getMessage());
    }
  }

  /**
   * Missing or null UUIDs read as zero, since only positive counts are ever stored.
   */
  int getAssists(UUID uuid) {
    if (uuid == null) {
      return 0;
    }
    Integer value = assists.get(uuid);
    return value == null ? 0 : value.intValue();
  }

  /**
   * MONITOR with ignoreCancelled records only damage that went through, after other listeners may
   * have changed or cancelled it.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onDamage(EntityDamageByEntityEvent event) {
    if (!(event.getEntity() instanceof Player)) {
      return;
    }
    Object resolved = ProjectileResolver.resolve(event.getDamager());
    if (!(resolved instanceof Player)) {
      return;
    }
    Player victim = (Player) event.getEntity();
    Player attacker = (Player) resolved;
    UUID victimId = victim.getUniqueId();
    UUID attackerId = attacker.getUniqueId();
    // Self-damage never counts toward an assist.
    if (victimId == null || attackerId == null || victimId.equals(attackerId)) {
      return;
    }
    double damageAmount = event.getFinalDamage();
    // Zero, negative, NaN or infinite final damage is skipped, keeping every contribution total
    // finite and positive.
    if (damageAmount <= 0.0D || Double.isNaN(damageAmount) || Double.isInfinite(damageAmount)) {
      return;
    }
    long now = System.currentTimeMillis();
    DamageSession session = damage.get(victimId);
    // putIfAbsent settles two first hits on the same victim arriving together; whichever session
    // was stored first is used.
    if (session == null) {
      DamageSession created = new DamageSession();
      DamageSession existing = damage.putIfAbsent(victimId, created);
      session = existing == null ? created : existing;
    }
    session.record(attackerId, damageAmount, now);
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onDeath(PlayerDeathEvent event) {
    Player victim = event.getEntity();
    if (victim == null) {
      return;
    }
    // The session is removed even when no assist is awarded, so the next life starts fresh.
    DamageSession session = damage.remove(victim.getUniqueId());
    Player killer = victim.getKiller();
    if (session == null || killer == null) {
      return;
    }
    UUID killerId = killer.getUniqueId();
    UUID assistant = session.topContributor(System.currentTimeMillis(), killerId);
    // topContributor already skips the killer; null means the session expired or nobody else hit
    // the victim.
    if (assistant == null || killerId == null || assistant.equals(killerId)) {
      return;
    }
    // merge stores 1 for a first assist and otherwise adds 1, atomically per key in the concurrent
    // map.
    assists.merge(assistant, 1, new BiFunction<Integer, Integer, Integer>() {
      @Override
      public Integer apply(Integer current, Integer delta) {
        return Integer.valueOf(current.intValue() + delta.intValue());
      }
    });
    // Incremented after the count changes, so a save that reads this version also sees the new
    // count.
    changeVersion.incrementAndGet();
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    Player player = event.getPlayer();
    if (player != null) {
      damage.remove(player.getUniqueId());
    }
  }

  /**
   * The timer is cancelled before the final write; saveNow's lock makes this wait for any save
   * already running.
   */
  void shutdown() {
    BukkitTask task = saveTask;
    saveTask = null;
    if (task != null) {
      try {
        task.cancel();
      } catch (Throwable ignored) {
      }
    }
    saveNow();
    damage.clear();
  }

  private void load() {
    if (!file.isFile()) {
      return;
    }
    DataInputStream input = null;
    try {
      input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
      if (input.readInt() != MAGIC) {
        throw new IOException("invalid magic");
      }
      int version = input.readInt();
      if (version != VERSION) {
        throw new IOException("unsupported version " + version);
      }
      int count = input.readInt();
      if (count < 0 || count > MAX_ENTRIES) {
        throw new IOException("invalid entry count " + count);
      }
      // Each record is two UUID longs plus an int count, 20 bytes after a 12-byte header, so 3
      // entries make a 72-byte file.
      for (int index = 0; index < count; index++) {
        UUID uuid = new UUID(input.readLong(), input.readLong());
        int value = input.readInt();
        if (value > 0) {
          assists.put(uuid, Integer.valueOf(value));
        }
      }
      savedVersion = changeVersion.get();
    } catch (EOFException ex) {
      plugin.getLogger().warning("Assist statistics file is truncated; keeping the entries that could be read.");
    } catch (Throwable t) {
      plugin.getLogger().warning("Could not load assist statistics: " + t.getMessage());
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  private void saveIfDirty() {
    if (changeVersion.get() == savedVersion) {
      return;
    }
    saveNow();
  }

  /**
   * The version is read before the map is copied, so an assist added during the copy leaves
   * changeVersion ahead and causes another save.
   */
  private synchronized void saveNow() {
    long version = changeVersion.get();
    // A clean state still writes when the file is missing, e.g. shutdown of a first run writes a
    // 12-byte file with zero entries.
    if (version == savedVersion && file.isFile()) {
      return;
    }
    Map<UUID, Integer> snapshot = new HashMap<UUID, Integer>(assists);
    File parent = file.getParentFile();
    // The second isDirectory check covers the directory being created by someone else between the
    // first check and mkdirs.
    if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
      plugin.getLogger().warning("Could not create data directory for assist statistics.");
      return;
    }
    // Data goes to a sibling .tmp file and replaces the real file only after a full write, so a
    // failed write leaves the previous file in place.
    File temp = new File(file.getParentFile(), file.getName() + ".tmp");
    DataOutputStream output = null;
    try {
      output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
      output.writeInt(MAGIC);
      output.writeInt(VERSION);
      output.writeInt(snapshot.size());
      for (Map.Entry<UUID, Integer> entry : snapshot.entrySet()) {
        UUID uuid = entry.getKey();
        output.writeLong(uuid.getMostSignificantBits());
        output.writeLong(uuid.getLeastSignificantBits());
        output.writeInt(entry.getValue().intValue());
      }
      output.flush();
      output.close();
      output = null;
      replace(temp, file);
      savedVersion = version;
    } catch (Throwable t) {
      plugin.getLogger().warning("Could not save assist statistics: " + t.getMessage());
    } finally {
      if (output != null) {
        try {
          output.close();
        } catch (IOException ignored) {
        }
      }
      // Removes a leftover temp file when writing or moving failed; after a successful move it no
      // longer exists.
      if (temp.isFile() && !temp.equals(file)) {
        temp.delete();
      }
    }
  }

  private static void replace(File source, File target) throws IOException {
    try {
      Files.move(source.toPath(), target.toPath(),
          StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException ex) {
      Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static final class DamageSession {
    private final Map<UUID, Contribution> contributions = new HashMap<UUID, Contribution>();
    private long lastDamageAt;

    synchronized void record(UUID attacker, double amount, long now) {
      // Example: last hit at 1000 ms, next at 17000 ms; the 16000 ms gap exceeds 15000, so earlier
      // attackers are forgotten. A lastDamageAt of 0 means no hit yet.
      if (lastDamageAt > 0L && now - lastDamageAt > SESSION_TIMEOUT_MS) {
        contributions.clear();
      }
      Contribution contribution = contributions.get(attacker);
      if (contribution == null) {
        contribution = new Contribution();
        contributions.put(attacker, contribution);
      }
      contribution.damage += amount;
      contribution.lastHitAt = now;
      lastDamageAt = now;
    }

    synchronized UUID topContributor(long now, UUID killer) {
      if (lastDamageAt <= 0L || now - lastDamageAt > SESSION_TIMEOUT_MS) {
        return null;
      }
      UUID best = null;
      double highest = -1.0D;
      long newest = Long.MIN_VALUE;
      for (Map.Entry<UUID, Contribution> entry : contributions.entrySet()) {
        Contribution contribution = entry.getValue();
        if (entry.getKey().equals(killer)) {
          continue;
        }
        // Higher damage wins and equal damage goes to the later hit, e.g. 6.0 at 2000 ms loses to
        // 6.0 at 3000 ms; highest starting at -1 lets the first candidate always win.
        if (contribution.damage > highest || (Double.compare(contribution.damage, highest) == 0 && contribution.lastHitAt > newest)) {
          best = entry.getKey();
          highest = contribution.damage;
          newest = contribution.lastHitAt;
        }
      }
      return best;
    }
  }

  private static final class Contribution {
    private double damage;
    private long lastHitAt;
  }
}
