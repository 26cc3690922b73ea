/*
 * Runs a bounty system in which a player escrows an item from their deposit storage as a reward on
 * another player, and the player who kills that target receives every reward placed on them.
 * Placing a bounty takes three steps: the /bounty set command opens a per-player session, the next
 * chat message picks a deposit slot, and a second chat message confirms or cancels. Active
 * bounties live in byTarget, with two derived indexes (setterTargets and bountyCountBySetter) that
 * must change together with it under the instance lock. Every add or claim is saved right away,
 * and the in-memory change is undone when the write fails.
 */
package me.evrilor.opvp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.evrilor.opvp.classic.ClassicCompat;
import me.evrilor.opvp.classic.ConcatCompat;
import me.evrilor.opvp.features.DepositStorage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class BountyManager implements Listener, CommandExecutor, TabCompleter {
    public final OpvpPlugin plugin;
    public final File file;

    /**
     * SLOT waits for a deposit slot number, and CONFIRM waits for the player's answer about the
     * chosen item.
     */
    private enum Step { SLOT, CONFIRM }
    /**
     * Holds one player's unfinished bounty. The slot stays -1 until a valid slot is picked, and
     * preview is a snapshot of that slot's item, compared again at confirmation.
     */
    private static final class Session {
        final UUID target; final String targetName;
        Step step = Step.SLOT; int slot = -1; ItemStack preview;
        Session(UUID target, String targetName) { this.target = target; this.targetName = targetName; }
    }
    /**
     * One escrowed reward. The reward stack belongs to the manager once it has left the deposit.
     * createdAt is epoch milliseconds, used to sort the list and saved with the record.
     */
    private static final class Bounty {
        final UUID setter; final UUID target; final String setterName; final String targetName; final long createdAt; final ItemStack reward;
        Bounty(UUID setter, UUID target, String setterName, String targetName, long createdAt, ItemStack reward) {
            this.setter = setter; this.target = target; this.setterName = setterName; this.targetName = targetName; this.createdAt = createdAt; this.reward = reward;
        }
    }

    /**
     * Primary store of active bounties, keyed by the target's UUID. Every change here must be
     * matched in setterTargets and bountyCountBySetter.
     */
    public final Map<UUID, List<Bounty>> byTarget = new HashMap<>();
    /**
     * Holds one key per setter/target pair, so a setter can have at most one active bounty on the
     * same target.
     */
    public final Set<String> setterTargets = new HashSet<>();
    /**
     * Counts bounties per setter, kept up to date by indexAdded and indexRemoved. A setter with no
     * bounties has no entry, so countSetBy reports 0 for them.
     */
    public final Map<UUID, Integer> bountyCountBySetter = new HashMap<>();
    /**
     * A concurrent map because onChat reads it on the async chat thread while commands, quits and
     * confirmations change it on the main thread.
     */
    public final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    /**
     * Loads the saved bounties during construction, so the maps are filled before any command or
     * event reaches this listener.
     */
    public BountyManager(OpvpPlugin plugin) { this.plugin = plugin; this.file = new File(plugin.getDataFolder(), "data/bounties.dat"); load(); }
    public boolean enabled() { return plugin.getConfig().getBoolean("commands.EnableBounties", true); }
    public boolean polish() { return "".equalsIgnoreCase(plugin.getConfig().getString("language", "")); }
    public String key(UUID setter, UUID target) { return ConcatCompat.c0(String.valueOf(setter), String.valueOf(target)); }
    /**
     * Negative settings are clamped to 0. For example, a configured -1 becomes 0, countSetBy(...)
     * >= 0 is then always true, and every new bounty is refused.
     */
    public int maxSetByPlayer() { return Math.max(0, plugin.getConfig().getInt("commands.MaxBountiesSetPerPlayer", 3)); }
    public int maxOnPlayer() { return Math.max(0, plugin.getConfig().getInt("commands.MaxBountiesOnPlayer", 3)); }
    public int countSetBy(UUID setter) { return bountyCountBySetter.getOrDefault(setter, 0); }
    public int countOn(UUID target) { List<Bounty> v = byTarget.get(target); return v == null ? 0 : v.size(); }
    public void indexAdded(Bounty bounty) { bountyCountBySetter.merge(bounty.setter, 1, Integer::sum); }
    /**
     * Returning null from computeIfPresent removes the entry. A count of 1 is dropped and a count
     * of 3 becomes 2, while a setter with no entry is left alone.
     */
    public void indexRemoved(Bounty bounty) { bountyCountBySetter.computeIfPresent(bounty.setter, (id, count) -> count <= 1 ? null : count - 1); }

    /**
     * No arguments or "list" shows the bounties, "set <name>" validates and opens a session, and
     * anything else prints usage. The limit checks here only screen the request early, because
     * confirm repeats them after the player has answered.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!enabled()) { DepositStorage.send(sender, polish() ? "§c[SERVER]: System nagród jest wyłączony." : "§c[SERVER]: The bounty system is disabled."); return true; }
        if (!(sender instanceof Player)) { DepositStorage.send(sender, ""); return true; }
        Player player = (Player) sender;
        if (args == null || args.length == 0 || args[0].equalsIgnoreCase("list")) { showList(player); return true; }
        if (!args[0].equalsIgnoreCase("set") || args.length != 2) { usage(player); return true; }
        UUID targetId = plugin.getKillRegistry().resolvePlayer(args[1]);
        if (targetId == null) { DepositStorage.send(player, polish() ? "§c[SERVER]: Nie znaleziono gracza." : ""); return true; }
        if (targetId.equals(player.getUniqueId())) { DepositStorage.send(player, polish() ? "" : "§c[SERVER]: You cannot place a bounty on yourself."); return true; }
        synchronized (this) {
            if (setterTargets.contains(key(player.getUniqueId(), targetId))) { DepositStorage.send(player, polish() ? "§c[SERVER]: Masz już aktywną nagrodę za tego gracza." : "§c[SERVER]: You already have an active bounty on that player."); return true; }
            int maxSet = maxSetByPlayer();
            if (maxSet >= 0 && countSetBy(player.getUniqueId()) >= maxSet) { DepositStorage.send(player, polish() ? ConcatCompat.c1(maxSet) : ConcatCompat.c2(maxSet)); return true; }
            int maxOn = maxOnPlayer();
            if (maxOn >= 0 && countOn(targetId) >= maxOn) { DepositStorage.send(player, polish() ? ConcatCompat.c3(maxOn) : ConcatCompat.c4(maxOn)); return true; }
        }
        String name = plugin.getKillRegistry().getKnownName(targetId);
        if (name == null) name = args[1];
        // put replaces any earlier session, so a new set command throws away an unfinished one for
        // the same player.
        sessions.put(player.getUniqueId(), new Session(targetId, name));
        DepositStorage.send(player, polish() ? "§6[SERVER]: Umieść nagrodę w {deposit_storage}, a następnie wpisz na czacie numer slotu. Sloty zaczynają się od 0, nie od 1." : "");
        return true;
    }

    public void usage(Player player) { DepositStorage.send(player, polish() ? "§6[SERVER]: Użycie: /bounty <list|set <gracz>>" : "" ); }

    /**
     * Copies every bounty while holding the lock, then sorts and sends the copy without it.
     * Entries are ordered by target name ignoring case, and oldest first for the same target.
     */
    public void showList(Player player) {
        List<Bounty> all = new ArrayList<>();
        synchronized (this) { for (List<Bounty> values : byTarget.values()) all.addAll(values); }
        if (all.isEmpty()) { DepositStorage.send(player, polish() ? "" : "" ); return; }
        all.sort(Comparator.comparing((Bounty b) -> b.targetName.toLowerCase(Locale.ROOT)).thenComparingLong(b -> b.createdAt));
        DepositStorage.send(player, polish() ? "§6[SERVER]: Aktywne nagrody:" : "" );
        for (Bounty bounty : all) DepositStorage.send(player, ConcatCompat.c5(bounty.targetName, describe(bounty.reward), bounty.setterName));
    }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!enabled()) return Collections.emptyList();
        if (args.length == 1) return partial(args[0], Arrays.asList("list", "set"));
        // Second-argument suggestions come only from the names of players who are online.
        if (args.length == 2 && args[0].equalsIgnoreCase("set")) { List<String> names = new ArrayList<>(); for (Player online : Bukkit.getOnlinePlayers()) names.add(online.getName()); return partial(args[1], names); }
        return Collections.emptyList();
    }
    /**
     * Filters by case-insensitive prefix and returns the matches sorted, and a null input matches
     * everything. For example, "S" against list and set gives [set].
     */
    public static List<String> partial(String input, Collection<String> options) { String lower = input == null ? "" : input.toLowerCase(Locale.ROOT); List<String> out = new ArrayList<>(); for (String option : options) if (option.toLowerCase(Locale.ROOT).startsWith(lower)) out.add(option); Collections.sort(out); return out; }

    /**
     * Ending the session on quit means a half-finished bounty does not wait for the player's next
     * login.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) { if (event.getPlayer() != null) sessions.remove(event.getPlayer().getUniqueId()); }

    /**
     * Runs at LOWEST priority and cancels the event, so a session player's slot number or answer
     * is never shown as chat. Messages from players with no session pass through untouched.
     */
    @EventHandler(priority = EventPriority.LOWEST) public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        Session session = sessions.get(player.getUniqueId());
        if (session == null) return;
        event.setCancelled(true);
        String message = event.getMessage() == null ? "" : event.getMessage().trim();
        // Chat arrives off the main thread; inventory work must run on it
        plugin.getServer().getScheduler().runTask(plugin, () -> handleInput(player, message));
    }

    /**
     * Looks the session up again because the player may have quit, or a reload may have cleared
     * the sessions, between scheduling and running. Disabling the system in the middle of a
     * conversation ends it.
     */
    public void handleInput(Player player, String message) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) return;
        if (!enabled()) { sessions.remove(player.getUniqueId()); DepositStorage.send(player, polish() ? "§c[SERVER]: System nagród został wyłączony." : "§c[SERVER]: The bounty system was disabled."); return; }
        // Invalid input leaves the session at SLOT so the player can try again. The range error
        // reports the highest index, so a 27-slot deposit reports 26.
        if (session.step == Step.SLOT) {
            int slot;
            try { slot = Integer.parseInt(message); }
            catch (NumberFormatException e) { DepositStorage.send(player, polish() ? "§c[SERVER]: Wpisz prawidłowy numer slotu." : ""); return; }
            Inventory deposit = DepositStorage.get(player);
            if (slot < 0 || slot >= deposit.getSize()) { DepositStorage.send(player, polish() ? ConcatCompat.c6(deposit.getSize() - 1) : ConcatCompat.c7(deposit.getSize() - 1)); return; }
            ItemStack reward = deposit.getItem(slot);
            if (empty(reward)) { DepositStorage.send(player, polish() ? "§c[SERVER]: Ten slot jest pusty." : "" ); return; }
            // The item stays in the deposit at this point, and only a cloned snapshot is kept for
            // the later comparison.
            session.slot = slot; session.preview = reward.clone(); session.step = Step.CONFIRM;
            DepositStorage.send(player, polish() ? ConcatCompat.c8(describe(reward)) : ConcatCompat.c9(describe(reward)));
            return;
        }
        // The answer is lower-cased before it is compared. A cancel word ends the session, and any
        // unrecognised reply keeps the session at CONFIRM.
        String answer = message.toLowerCase(Locale.ROOT);
        if (answer.equals("") || answer.equals("cancel") || answer.equals("anuluj") || answer.equals("")) { sessions.remove(player.getUniqueId()); DepositStorage.send(player, polish() ? "§6[SERVER]: Anulowano tworzenie nagrody." : "" ); return; }
        if (!(answer.equals("yes") || answer.equals("") || answer.equals(""))) { DepositStorage.send(player, polish() ? "" : "" ); return; }
        confirm(player, session);
    }

    /**
     * Checks that the chosen slot still holds the same item, checks the limits again under the
     * lock, takes the item out of the deposit, records the bounty and saves. A failed save puts
     * back both the maps and the item.
     */
    public void confirm(Player player, Session session) {
        Inventory deposit = DepositStorage.get(player);
        ItemStack current = deposit.getItem(session.slot);
        // Both the amount and isSimilar must match. A preview of 16 items against 15 now in the
        // slot aborts the session.
        if (empty(current) || session.preview == null || current.getAmount() != session.preview.getAmount() || !current.isSimilar(session.preview)) { sessions.remove(player.getUniqueId()); DepositStorage.send(player, polish() ? "§c[SERVER]: Przedmiot w wybranym slocie zmienił się. Rozpocznij ponownie." : "" ); return; }
        synchronized (this) {
            if (setterTargets.contains(key(player.getUniqueId(), session.target))) { sessions.remove(player.getUniqueId()); DepositStorage.send(player, polish() ? "§c[SERVER]: Masz już aktywną nagrodę za tego gracza." : "§c[SERVER]: You already have an active bounty on that player."); return; }
            // These checks skip the >= 0 guard used in onCommand, which gives the same result
            // because both limits are clamped to at least 0.
            int limit = maxSetByPlayer(); if (countSetBy(player.getUniqueId()) >= limit) { sessions.remove(player.getUniqueId()); DepositStorage.send(player, polish() ? ConcatCompat.c10(limit) : ConcatCompat.c11(limit)); return; }
            int targetLimit = maxOnPlayer(); if (countOn(session.target) >= targetLimit) { sessions.remove(player.getUniqueId()); DepositStorage.send(player, polish() ? ConcatCompat.c12(targetLimit) : ConcatCompat.c13(targetLimit)); return; }
        }
        // The bounty keeps its own clone, taken before the slot is cleared.
        ItemStack reward = current.clone();
        deposit.setItem(session.slot, null);
        Bounty bounty = new Bounty(player.getUniqueId(), session.target, player.getName(), session.targetName, System.currentTimeMillis(), reward);
        synchronized (this) {
            byTarget.computeIfAbsent(session.target, id -> new ArrayList<>()).add(bounty);
            setterTargets.add(key(bounty.setter, bounty.target)); indexAdded(bounty);
            // saveNow is synchronized on this same object. Because Java monitors are re-entrant,
            // calling it here inside the block does not deadlock.
            if (!saveNow()) {
                // Roll back the in-memory state and hand the item back
                byTarget.getOrDefault(session.target, Collections.emptyList()).remove(bounty);
                // The item returns to the slot it came from, and the session ends so the player
                // has to start again.
                setterTargets.remove(key(bounty.setter, bounty.target)); indexRemoved(bounty); deposit.setItem(session.slot, reward); sessions.remove(player.getUniqueId());
                DepositStorage.send(player, polish() ? "§c[SERVER]: Nie udało się zapisać nagrody. Przedmiot został zwrócony." : "§c[SERVER]: The bounty could not be saved. Your item was returned." );
                return;
            }
        }
        sessions.remove(player.getUniqueId());
        DepositStorage.send(player, polish() ? ConcatCompat.c14(session.targetName) : ConcatCompat.c15(session.targetName));
        // Only rewards that valuable() accepts are announced to the whole server, while the setter
        // is always told.
        if (valuable(reward)) plugin.getServer().broadcastMessage(polish() ? ConcatCompat.c16(player.getName(), session.targetName, describe(reward)) : ConcatCompat.c17(player.getName(), session.targetName, describe(reward)));
    }

    /**
     * Runs at MONITOR priority and ignores deaths with no player killer as well as self-kills. All
     * bounties on the victim are claimed together.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void onDeath(PlayerDeathEvent event) {
        if (!enabled()) return;
        Player dead = event.getEntity(); Player killer = dead == null ? null : dead.getKiller(); if (dead == null || killer == null || killer.getUniqueId().equals(dead.getUniqueId())) return;
        List<Bounty> claimed;
        synchronized (this) {
            // Removing the whole list takes the bounties out of byTarget in one step, and a copy
            // is kept for paying out.
            List<Bounty> bounties = byTarget.remove(dead.getUniqueId()); if (bounties == null || bounties.isEmpty()) return; claimed = new ArrayList<>(bounties);
            for (Bounty bounty : claimed) { setterTargets.remove(key(bounty.setter, bounty.target)); indexRemoved(bounty); }
            // If the save fails, the list and both indexes are restored and the killer receives
            // nothing.
            if (!saveNow()) {
                byTarget.put(dead.getUniqueId(), bounties);
                for (Bounty bounty : bounties) { setterTargets.add(key(bounty.setter, bounty.target)); indexAdded(bounty); }
                plugin.getLogger().warning(""); return;
            }
        }
        // Rewards are handed out after the lock is released, each as a fresh clone.
        for (Bounty bounty : claimed) give(killer, bounty.reward.clone());
        plugin.getServer().broadcastMessage(polish() ? ConcatCompat.c18(killer.getName(), claimed.size(), dead.getName()) : ConcatCompat.c19(killer.getName(), claimed.size(), dead.getName())); }

    /**
     * addItem returns whatever did not fit, and those stacks are dropped at the player's location
     * when that location has a world.
     */
    public void give(Player player, ItemStack stack) { Map<Integer, ItemStack> leftovers = player.getInventory().addItem(stack); if (leftovers == null || leftovers.isEmpty()) return; Location location = player.getLocation(); World world = location == null ? null : location.getWorld(); if (world == null) return; for (ItemStack item : leftovers.values()) if (!empty(item)) world.dropItemNaturally(location, item); }
    /**
     * Treats an item as empty when it is null, has an amount of zero or less, has a null type, or
     * is air according to ClassicCompat.
     */
    public static boolean empty(ItemStack stack) { return stack == null || stack.getAmount() <= 0 || stack.getType() == null || ClassicCompat.isAir(stack.getType()); }
    /**
     * Uses a non-blank display name when there is one, and otherwise the material name turned
     * readable, so DIAMOND_SWORD becomes "diamond sword". Errors from reading the item meta are
     * swallowed.
     */
    public static String describe(ItemStack stack) { if (empty(stack)) return "empty"; String name = null; try { ItemMeta meta = stack.getItemMeta(); if (meta != null && meta.hasDisplayName()) name = meta.getDisplayName(); } catch (Throwable ignored) {} if (name == null || ClassicCompat.isBlank(name)) name = stack.getType().name().toLowerCase(Locale.ROOT).replace('_', ' '); return ConcatCompat.c20(stack.getAmount(), name); }
    /**
     * Material names are matched by substring for some groups and exactly for single items, so
     * NETHERITE_INGOT counts while an IRON_SWORD counts only when it is enchanted.
     */
    public static boolean valuable(ItemStack stack) { if (empty(stack)) return false; String type = stack.getType().name(); if (type.contains("DIAMOND") || type.contains("NETHERITE") || type.contains("SHULKER_BOX") || type.equals("ELYTRA") || type.equals("TOTEM_OF_UNDYING") || type.equals("ENCHANTED_GOLDEN_APPLE") || type.equals("BEACON") || type.equals("NETHER_STAR") || type.equals("TRIDENT") || type.equals("MACE")) return true; try { ItemMeta meta = stack.getItemMeta(); return meta != null && meta.hasEnchants(); } catch (Throwable ignored) { return false; } }

    /**
     * Clears all three maps before reading, so a missing file leaves no bounties. Each record that
     * fails to parse is skipped with a warning, and records with an empty reward are dropped.
     */
    public synchronized void load() {
        byTarget.clear(); setterTargets.clear(); bountyCountBySetter.clear(); if (!file.isFile()) return;
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (ClassicCompat.isBlank(line) || line.startsWith("#")) continue;
                try {
                    // The split limit of 6 keeps any further '|' characters inside the final item
                    // field. Lines with fewer than six fields are skipped.
                    String[] parts = line.split("\\|", 6); if (parts.length != 6) continue;
                    Bounty bounty = new Bounty(UUID.fromString(parts[0]), UUID.fromString(parts[1]), dec(parts[2]), dec(parts[3]), Long.parseLong(parts[4]), itemFrom(parts[5]));
                    if (empty(bounty.reward)) continue;
                    byTarget.computeIfAbsent(bounty.target, id -> new ArrayList<>()).add(bounty); setterTargets.add(key(bounty.setter, bounty.target)); indexAdded(bounty);
                } catch (Exception ignored) { plugin.getLogger().warning("Skipped an invalid bounty record."); }
            }
        } catch (IOException ex) { plugin.getLogger().warning(ConcatCompat.c21(ex.getMessage())); }
    }

    /**
     * Throws away open sessions and any in-memory changes that were not saved, then rebuilds the
     * maps from the file.
     */
    public synchronized void reloadFromDisk() { sessions.clear(); load(); }

    /**
     * Rewrites the whole state, starting with a header line that load skips because it begins with
     * '#'. It returns false on any exception, and callers use that to undo their change.
     */
    public synchronized boolean saveNow() {
        try {
            File parent = file.getParentFile(); if (parent != null) parent.mkdirs();
            // Write to a sibling temp file first, then move it over the real one
            Path temp = file.toPath().resolveSibling(ConcatCompat.c22(file.getName()));
            try (BufferedWriter writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                writer.write("# opvp bounty escrow v1\n");
                for (List<Bounty> bounties : byTarget.values()) for (Bounty bounty : bounties) { writer.write(ConcatCompat.c23(String.valueOf(bounty.setter), String.valueOf(bounty.target), enc(bounty.setterName), enc(bounty.targetName), bounty.createdAt, itemTo(bounty.reward))); writer.newLine(); }
            }
            // An atomic replace is tried first, and a plain replace is used when the file system
            // does not support atomic moves.
            try { Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException ignored) { Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING); }
            return true;
        } catch (Exception ex) { plugin.getLogger().warning(ConcatCompat.c24(ex.getMessage())); return false; }
    }

    /**
     * The result of saveNow is ignored here, so a failed save only shows up as the logged warning.
     */
    public void shutdown() { saveNow(); sessions.clear(); }

    /**
     * URL-safe Base64 without padding keeps '|' and line breaks out of name fields, and a null
     * name is stored as an empty string. Malformed text passed to dec throws, which load's
     * per-record catch handles.
     */
    public static String enc(String value) { return Base64.getUrlEncoder().withoutPadding().encodeToString((value == null ? "" : value).getBytes(StandardCharsets.UTF_8)); }
    public static String dec(String value) { return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8); }
    /**
     * The codec's text becomes the last field of a record, where the split limit lets it contain
     * any characters except a line break.
     */
    public static String itemTo(ItemStack item) throws IOException { return ItemStackCodec.encode(item); }
    public static ItemStack itemFrom(String value) throws IOException, ClassNotFoundException { return ItemStackCodec.decode(value); }
}
