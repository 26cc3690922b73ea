/*
 * Tracks each player's current kill streak, best streak and last seen name, updates them from
 * death events, and stores them in a properties file. Death handling changes the concurrent maps
 * and bumps changeVersion. A timer task compares that counter with savedVersion and writes only
 * when they differ, and shutdown cancels the timer and forces a final write. load and saveNow are
 * synchronized on the instance, so a reload never interleaves with a write. The static INSTANCE
 * lets other code read a streak without holding a reference.
 */
package me.evrilor.opvp;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import me.evrilor.opvp.classic.ConcatCompat;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class KillStreakManager implements Listener {
    /**
     * Assigned only after the constructor's load finishes, and cleared by shutdown only while it
     * still points at this manager, so an older instance never unsets a newer one.
     */
    public volatile static KillStreakManager INSTANCE;
    public final JavaPlugin plugin; public final File file;
    public final Map<UUID,Integer> current = new ConcurrentHashMap<>();
    public final Map<UUID,Integer> best = new ConcurrentHashMap<>();
    public final Map<UUID,String> names = new ConcurrentHashMap<>();
    public final BukkitTask saveTask;
    /**
     * changeVersion counts mutations, and savedVersion holds the counter value captured when the
     * last successful write began; equal values mean the file is current.
     */
    public final AtomicLong changeVersion=new AtomicLong(0L); public volatile long savedVersion=0L;
    /**
     * Loads before publishing INSTANCE and before starting the timer, so no save runs over empty
     * maps. The timer runs off the main thread every 100 ticks after a 100-tick delay; if
     * scheduling throws, saveTask stays null and data is written only by direct saveNow calls. The
     * static current returns 0 when no manager is installed or the id is null.
     */
    public KillStreakManager(JavaPlugin plugin){this.plugin=plugin; file=new File(plugin.getDataFolder(),"data/kill-streaks.dat"); load(); INSTANCE=this; BukkitTask task=null; try{task=plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin,this::saveIfDirty,100L,100L);}catch(Throwable ignored){} saveTask=task;}    public static int current(UUID id){ KillStreakManager manager=INSTANCE; return manager!=null && id!=null ? manager.current.getOrDefault(id,0) : 0; }
    public int getCurrent(UUID id){return id==null?0:current.getOrDefault(id,0);} public int getBest(UUID id){return id==null?0:best.getOrDefault(id,0);} public String getName(UUID id){return names.get(id);}
    /**
     * The victim's streak drops to 0 on every death, and a killer counts only if present and
     * distinct from the victim. Example: a killer at 4 gets merge result 5, and best becomes
     * max(old best, 5). The version is bumped even without a killer because the victim's reset is
     * a change.
     */
    @EventHandler(priority=EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e){ Player v=e.getEntity(); if(v==null) return; UUID vid=v.getUniqueId(); remember(v); current.put(vid,0); Player k=v.getKiller(); if(k!=null&&k.getUniqueId()!=null&&!k.getUniqueId().equals(vid)){ remember(k); UUID kid=k.getUniqueId(); int now=current.merge(kid,1,Integer::sum); best.merge(kid,now,Math::max);} changeVersion.incrementAndGet(); }
    /**
     * Stores the name only when both id and name are non-null; each later death overwrites it with
     * the newest name.
     */
    public void remember(Player p){ if(p!=null&&p.getUniqueId()!=null&&p.getName()!=null) names.put(p.getUniqueId(),p.getName()); }
    /**
     * Cancels the timer before the final saveNow so no further timed save starts after it.
     */
    public void shutdown(){ if(saveTask!=null){try{saveTask.cancel();}catch(Throwable ignored){}} saveNow(); if(INSTANCE==this)INSTANCE=null; }
    /**
     * Called from the timer thread; it writes nothing when no change was counted since the last
     * save.
     */
    public void saveIfDirty(){ if(changeVersion.get()!=savedVersion) saveNow(); }
    /**
     * Clears all three maps first, so a missing file or an IO failure leaves empty state. Keys
     * must start with "player." and are split at the last dot into UUID and field; for example
     * "player.<uuid>.best" with value "-2" stores best 0, because numbers are clamped at 0. An
     * unparsable UUID, number or Base64 name skips only that entry, and unknown fields are
     * ignored.
     */
    public synchronized void load(){ current.clear(); best.clear(); names.clear(); if(!file.isFile()) return; Properties p=new Properties(); try(Reader r=Files.newBufferedReader(file.toPath(),StandardCharsets.UTF_8)){ p.load(r); for(String key:p.stringPropertyNames()){ if(!key.startsWith("player.")) continue; String body=key.substring("player.".length()); int dot=body.lastIndexOf('.'); if(dot<=0) continue; UUID id; try{id=UUID.fromString(body.substring(0,dot));}catch(IllegalArgumentException bad){continue;} String field=body.substring(dot+1); String raw=p.getProperty(key,""); try{ if(field.equals("current")) current.put(id,Math.max(0,Integer.parseInt(raw))); else if(field.equals("best")) best.put(id,Math.max(0,Integer.parseInt(raw))); else if(field.equals("name")) names.put(id,new String(Base64.getDecoder().decode(raw),StandardCharsets.UTF_8)); }catch(RuntimeException ignored){} } } catch(IOException e){ plugin.getLogger().warning(ConcatCompat.c160(e.getMessage())); } }
    /**
     * Bumps the version and copies it into savedVersion, so the next timer tick does not rewrite
     * the file that was just read.
     */
    public synchronized void reloadFromDisk(){ load(); savedVersion=changeVersion.incrementAndGet(); }
    /**
     * Snapshots the version before serializing, so deaths recorded during the write leave the
     * state dirty for the next tick. Ids are the union of all three maps, missing numbers are
     * written as 0, and names are stored as Base64 of UTF-8. The data goes to a sibling temp file
     * that is then moved over the target, atomically where supported. On IOException savedVersion
     * stays unchanged, so the timer retries.
     */
    public synchronized void saveNow(){ long snap=changeVersion.get(); try{ File parent=file.getParentFile(); if(parent!=null) parent.mkdirs(); Properties p=new Properties(); Set<UUID> ids=new HashSet<>(); ids.addAll(current.keySet()); ids.addAll(best.keySet()); ids.addAll(names.keySet()); for(UUID id:ids){ String k=ConcatCompat.c161(String.valueOf(id)); p.setProperty(ConcatCompat.c162(k),Integer.toString(current.getOrDefault(id,0))); p.setProperty(ConcatCompat.c163(k),Integer.toString(best.getOrDefault(id,0))); String name=names.get(id); if(name!=null) p.setProperty(ConcatCompat.c164(k),Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8))); } Path tmp=file.toPath().resolveSibling(ConcatCompat.c165(file.getName())); try(Writer w=Files.newBufferedWriter(tmp,StandardCharsets.UTF_8,StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING)){p.store(w,"opvp kill streaks");} try{Files.move(tmp,file.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException e){Files.move(tmp,file.toPath(),StandardCopyOption.REPLACE_EXISTING);} savedVersion=snap; }catch(IOException e){plugin.getLogger().warning(ConcatCompat.c166(e.getMessage()));} }
}
