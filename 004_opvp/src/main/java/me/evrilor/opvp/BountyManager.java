/*
 * Lets players post item bounties on other players, keeps the posted items in in-memory indexes
 * backed by a line-based escrow file, and pays every bounty on a victim to the player who kills
 * them. The set command opens a per-player session. That player's chat is then diverted off the
 * async chat thread onto the server thread, where they pick a slot and confirm. Confirmation
 * re-validates the item and limits, removes the stack from the storage inventory and saves the
 * file before reporting success. Death events claim bounties under the same monitor lock and save
 * before items are handed out; a failed save undoes the in-memory change.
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

/**
 * Bounty system: players offer an item from their Ender Chest for killing a
 * target. When the target dies to another player, the killer receives every
 * active reward for that target (NOT the dead player). Rewards go to the
 * killer's inventory (overflow drops at their feet). Pending rewards are
 * held in escrow (data/bounties.dat).
 *
 * <p>Setting flow: {@code /bounty set <player>} → type the Ender Chest slot
 * number in chat → confirm with {@code yes}. At confirmation the item at
 * the slot is re-verified and the exact stack moved to escrow, so swapping
 * items between set and confirm cannot duplicate anything.
 */
public final class BountyManager implements Listener, CommandExecutor, TabCompleter {

    /**
     * plugin supplies the config, logger, scheduler and kill registry; file is the escrow file
     * under the plugin data folder, written by saveNow and read by load.
     */
    private final OpvpPlugin plugin;
    private final File file;

    /**
     * One active bounty, with all fields final so the object can sit in byTarget while saveNow
     * writes it out. The names are stored as text so the list and the file need no lookup;
     * createdAt is epoch milliseconds and orders bounties that share a target name in the list.
     */
    private static final class Bounty {
        final UUID setter;
        final UUID target;
        final String setterName;
        final String targetName;
        final long createdAt;
        final ItemStack reward; // escrowed stack

        Bounty(UUID setter, UUID target, String setterName, String targetName, long createdAt, ItemStack reward) {
            this.setter = setter;
            this.target = target;
            this.setterName = setterName;
            this.targetName = targetName;
            this.createdAt = createdAt;
            this.reward = reward;
        }
    }

    /**
     * Stage of a set session: SLOT waits for a slot number, CONFIRM waits for a yes or no answer.
     */
    private enum Step { SLOT, CONFIRM }

    /**
     * Chat-driven state for one player setting a bounty, keyed by that player's UUID in sessions.
     * slot stays -1 and preview stays null until a valid non-empty slot is chosen; preview is a
     * copy of the stack at that moment, so confirm can detect any change before escrow.
     */
    private static final class Session {
        final UUID target;
        final String targetName;
        Step step = Step.SLOT;
        int slot = -1;
        ItemStack preview;

        Session(UUID target, String targetName) {
            this.target = target;
            this.targetName = targetName;
        }
    }

    /**
     * Maps a target UUID to the bounties on that player in insertion order; a death removes the
     * whole list at once. This map, setterTargets and bountyCountBySetter must change together,
     * and all three are only touched while holding this object's monitor.
     */
    private final Map<UUID, List<Bounty>> byTarget = new HashMap<>();
    /** (setter:target) keys — one active bounty per setter/target pair. */
    private final Set<String> setterTargets = new HashSet<>();
    /** setter → number of active bounties they have placed (O(1) limit check). */
    private final Map<UUID, Integer> bountyCountBySetter = new HashMap<>();
    /**
     * Concurrent because onChat reads it on the async chat thread, while commands, quits and input
     * handling change it on the server thread.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    /**
     * Escrow is loaded at construction, so bounties from earlier runs exist before any command or
     * event arrives.
     */
    public BountyManager(OpvpPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data/bounties.dat");
        load();
    }

    /**
     * Read from the config on every call, defaulting to enabled when the key is absent.
     */
    private boolean enabled() {
        return plugin.getConfig().getBoolean("commands.EnableBounties", true);
    }

    /**
     * Uses Polish messages when the language setting is "pl" in any letter case; any other value,
     * or none, gives English.
     */
    private boolean polish() {
        return "pl".equalsIgnoreCase(plugin.getConfig().getString("language", "en"));
    }

    /**
     * Pair key for setterTargets: setter a and target b give "a:b". The order matters, so a bounty
     * by b on a uses a different key.
     */
    private String key(UUID setter, UUID target) {
        return setter + ":" + target;
    }

    /**
     * Negative configured values are clamped to 0, and a limit of 0 rejects every new bounty
     * because any count is at least 0; the default is 3.
     */
    private int maxSetByPlayer() {
        return Math.max(0, plugin.getConfig().getInt("commands.MaxBountiesSetPerPlayer", 3));
    }

    private int maxOnPlayer() {
        return Math.max(0, plugin.getConfig().getInt("commands.MaxBountiesOnPlayer", 3));
    }

    /**
     * Answers in constant time from the counter kept by indexAdded and indexRemoved, instead of
     * scanning byTarget.
     */
    private int countSetBy(UUID setter) {
        return bountyCountBySetter.getOrDefault(setter, 0);
    }

    /**
     * A target with no list, or with an empty list left after a rolled-back save, counts as 0.
     */
    private int countOn(UUID target) {
        List<Bounty> list = byTarget.get(target);
        return list == null ? 0 : list.size();
    }

    /**
     * Starts a new setter at 1, or adds 1 to an existing count.
     */
    private void indexAdded(Bounty b) {
        bountyCountBySetter.merge(b.setter, 1, Integer::sum);
    }

    private void indexRemoved(Bounty b) {
        // Decrements the setter's count and removes the entry when it would reach zero: a count of
        // 3 becomes 2, and a count of 1 removes the key. A setter with no entry is left unchanged.
        bountyCountBySetter.computeIfPresent(b.setter, (k, v) -> v <= 1 ? null : v - 1);
    }

    // ------------------------------------------------------------ commands

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The enabled check comes first, so even the list subcommand is refused while bounties are
        // off.
        if (!enabled()) {
            sender.sendMessage(polish()
                    ? "\u00A7c[SERVER]: \uD83D\uDCB0 System nagr\u00F3d jest wy\u0142\u0105czony."
                    : "\u00A7c[SERVER]: \uD83D\uDCB0 The bounty system is disabled.");
            return true;
        }
        if (!(sender instanceof Player)) {
            sender.sendMessage("Players only.");
            return true;
        }
        Player p = (Player) sender;
        // No arguments or "list" shows the board. Only "set" with exactly one player name starts a
        // session; anything else prints usage.
        if (args == null || args.length == 0 || args[0].equalsIgnoreCase("list")) {
            showList(p);
            return true;
        }
        if (args[0].equalsIgnoreCase("set") && args.length == 2) {
            UUID target = plugin.getKillRegistry().resolvePlayer(args[1]);
            // A null result means the kill registry could not match the typed name to a player.
            if (target == null) {
                p.sendMessage(polish()
                        ? "\u00A7c[SERVER]: \uD83D\uDCB0 Nie znaleziono gracza."
                        : "\u00A7c[SERVER]: \uD83D\uDCB0 Player not found.");
                return true;
            }
            if (target.equals(p.getUniqueId())) {
                p.sendMessage(polish()
                        ? "\u00A7c[SERVER]: \uD83D\uDCB0 Nie mo\u017cesz wyznaczy\u0107 nagrody za siebie."
                        : "\u00A7c[SERVER]: \uD83D\uDCB0 You cannot place a bounty on yourself.");
                return true;
            }
            // These checks only screen the request early, because nothing is taken from storage
            // yet; confirm repeats them under the lock right before escrow.
            synchronized (BountyManager.this) {
                if (setterTargets.contains(key(p.getUniqueId(), target))) {
                    p.sendMessage(polish()
                            ? "\u00A7c[SERVER]: \uD83D\uDCB0 Masz ju\u017c aktywn\u0105 nagrod\u0119 za tego gracza."
                            : "\u00A7c[SERVER]: \uD83D\uDCB0 You already have an active bounty on that player.");
                    return true;
                }
                int max = maxSetByPlayer();
                // With the default limit of 3, a setter who already holds 3 active bounties is
                // refused here.
                if (max >= 0 && countSetBy(p.getUniqueId()) >= max) {
                    p.sendMessage(polish()
                            ? "\u00A7c[SERVER]: \uD83D\uDCB0 Osi\u0105gn\u0105\u0142e\u015B maksymaln\u0105 liczb\u0119 aktywnych nagr\u00F3d (" + max + ")."
                            : "\u00A7c[SERVER]: \uD83D\uDCB0 You have reached the maximum number of active bounties you can set (" + max + ").");
                    return true;
                }
                int maxOn = maxOnPlayer();
                if (maxOn >= 0 && countOn(target) >= maxOn) {
                    p.sendMessage(polish()
                            ? "\u00A7c[SERVER]: \uD83D\uDCB0 Ten gracz ma ju\u017C maksymaln\u0105 liczb\u0119 aktywnych nagr\u00F3d (" + maxOn + ")."
                            : "\u00A7c[SERVER]: \uD83D\uDCB0 That player already has the maximum number of active bounties (" + maxOn + ").");
                    return true;
                }
            }
            // Prefers the registry's stored name for display and falls back to the name exactly as
            // typed.
            String tName = plugin.getKillRegistry().getKnownName(target);
            if (tName == null) tName = args[1];
            // Replaces any earlier session for this player, so starting a new set discards an
            // unfinished one without touching any items.
            sessions.put(p.getUniqueId(), new Session(target, tName));
            DepositStorage.send(p, polish()
                    ? "\u00A76[SERVER]: \uD83D\uDCB0 Umie\u015B\u0107 nagrod\u0119 w {deposit_storage}, a nast\u0119pnie wpisz na czacie numer slotu. Sloty zaczynaj\u0105 si\u0119 od 0, nie od 1."
                    : "\u00A76[SERVER]: \uD83D\uDCB0 Put the bounty reward in your {deposit_storage}, then type its slot number in chat. Slots start at 0, not 1.");
            return true;
        }
        usage(p);
        return true;
    }

    private void usage(Player p) {
        p.sendMessage(polish()
                ? "\u00A76[SERVER]: \uD83D\uDCB0 U\u017Cycie: /bounty <list|set <gracz>>"
                : "\u00A76[SERVER]: \uD83D\uDCB0 Usage: /bounty <list|set <player>>");
    }

    /**
     * Copies every bounty while holding the lock, then sorts and sends messages outside it, so
     * messaging does not hold the monitor.
     */
    private void showList(Player p) {
        List<Bounty> all = new ArrayList<>();
        synchronized (this) {
            for (List<Bounty> list : byTarget.values()) {
                all.addAll(list);
            }
        }
        if (all.isEmpty()) {
            p.sendMessage(polish()
                    ? "\u00A76[SERVER]: \uD83D\uDCB0 Nie ma aktywnych nagr\u00F3d."
                    : "\u00A76[SERVER]: \uD83D\uDCB0 There are no active bounties.");
            return;
        }
        // Sorted by target name ignoring case, then oldest first: two bounties on "alex" created
        // at 200 and 100 list the one at 100 first, and both come before "Bob".
        all.sort(Comparator.comparing((Bounty b) -> b.targetName.toLowerCase(Locale.ROOT))
                .thenComparingLong(b -> b.createdAt));
        p.sendMessage(polish()
                ? "\u00A76[SERVER]: \uD83D\uDCB0 Aktywne nagrody:"
                : "\u00A76[SERVER]: \uD83D\uDCB0 Active bounties:");
        for (Bounty b : all) {
            p.sendMessage("  \u00A7e" + b.targetName + " \u00A77\u2014 " + describe(b.reward)
                    + " \u00A78(" + b.setterName + ")");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returning an empty list hides all suggestions while the system is off.
        if (!enabled()) return Collections.emptyList();
        if (args.length == 1) {
            return partial(args[0], Arrays.asList("list", "set"));
        }
        // Suggests only online player names, although set accepts any name the kill registry can
        // resolve.
        if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
            List<String> names = new ArrayList<>();
            for (Player o : Bukkit.getOnlinePlayers()) names.add(o.getName());
            return partial(args[1], names);
        }
        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix filter with sorted output: the prefix "S" over list and set gives
     * ["set"], and a null prefix becomes "", which matches every option.
     */
    private static List<String> partial(String prefix, Collection<String> options) {
        String low = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : options) {
            if (o.toLowerCase(Locale.ROOT).startsWith(low)) out.add(o);
        }
        Collections.sort(out);
        return out;
    }

    // --------------------------------------------------------------- flow

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Ending the session on quit means a half-finished bounty never carries over; nothing
        // leaves storage before confirm, so no item is lost.
        if (e.getPlayer() != null) {
            sessions.remove(e.getPlayer().getUniqueId());
        }
    }

    /**
     * LOWEST priority cancels the message before other chat listeners run, which keeps slot
     * numbers and yes/no answers out of public chat. Only players with an open session are
     * affected.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        if (sessions.get(p.getUniqueId()) == null) {
            return;
        }
        e.setCancelled(true);
        String message = e.getMessage() == null ? "" : e.getMessage().trim();
        // Chat events arrive off the server thread, so the work is scheduled onto the main thread,
        // where inventories and session fields are changed. The message is trimmed first, so " 5 "
        // parses as slot 5.
        plugin.getServer().getScheduler().runTask(plugin, () -> handleInput(p, message));
    }

    private void handleInput(Player p, String message) {
        // The session is looked up again because the player may have quit, or a reload may have
        // cleared sessions, between scheduling and running; in that case the input is dropped.
        Session session = sessions.get(p.getUniqueId());
        if (session == null) {
            return;
        }
        // Covers the system being switched off mid-session; the session ends before any item is
        // read.
        if (!enabled()) {
            sessions.remove(p.getUniqueId());
            p.sendMessage(polish()
                    ? "\u00A7c[SERVER]: \uD83D\uDCB0 System nagr\u00F3d zosta\u0142 wy\u0142\u0105czony."
                    : "\u00A7c[SERVER]: \uD83D\uDCB0 The bounty system was disabled.");
            return;
        }
        // In the SLOT step, a non-number, an out-of-range slot or an empty slot leaves the session
        // in SLOT, so the player can simply type again.
        if (session.step == Step.SLOT) {
            int slot;
            try {
                slot = Integer.parseInt(message);
            } catch (NumberFormatException ex) {
                DepositStorage.send(p, polish()
                        ? "\u00A7c[SERVER]: \uD83D\uDCB0 Wpisz prawid\u0142owy numer slotu."
                        : "\u00A7c[SERVER]: \uD83D\uDCB0 Type a valid slot number.");
                return;
            }
            Inventory ec = DepositStorage.get(p);
            // For a 27-slot inventory, the valid input is 0 through 26.
            if (slot < 0 || slot >= ec.getSize()) {
                p.sendMessage(polish()
                        ? "\u00A7c[SERVER]: \uD83D\uDCB0 Slot musi mie\u015Bci\u0107 si\u0119 mi\u0119dzy 0 a " + (ec.getSize() - 1) + "."
                        : "\u00A7c[SERVER]: \uD83D\uDCB0 The slot must be between 0 and " + (ec.getSize() - 1) + ".");
                return;
            }
            ItemStack item = ec.getItem(slot);
            if (empty(item)) {
                DepositStorage.send(p, polish()
                        ? "\u00A7c[SERVER]: \uD83D\uDCB0 Ten slot jest pusty."
                        : "\u00A7c[SERVER]: \uD83D\uDCB0 That slot is empty.");
                return;
            }
            session.slot = slot;
            // The preview is a clone, so later changes to the live stack in that slot cannot alter
            // what confirm compares against.
            session.preview = item.clone();
            session.step = Step.CONFIRM;
            p.sendMessage(polish()
                    ? "\u00A76[SERVER]: \uD83D\uDCB0 Wybrano " + describe(item) + ". Potwierdzasz? Wpisz tak lub nie."
                    : "\u00A76[SERVER]: \uD83D\uDCB0 Selected " + describe(item) + ". Confirm? Type yes or no.");
            return;
        }
        // CONFIRM
        String low = message.toLowerCase(Locale.ROOT);
        // Answers match in any letter case, in English or Polish. Cancel words end the session,
        // yes words go on to confirm, and anything else re-prompts while staying in CONFIRM.
        if (low.equals("no") || low.equals("nie") || low.equals("cancel") || low.equals("anuluj")) {
            sessions.remove(p.getUniqueId());
            p.sendMessage(polish()
                    ? "\u00A76[SERVER]: \uD83D\uDCB0 Anulowano tworzenie nagrody."
                    : "\u00A76[SERVER]: \uD83D\uDCB0 Bounty creation cancelled.");
            return;
        }
        if (!low.equals("yes") && !low.equals("y") && !low.equals("tak")) {
            p.sendMessage(polish()
                    ? "\u00A7c[SERVER]: \uD83D\uDCB0 Wpisz tak lub nie."
                    : "\u00A7c[SERVER]: \uD83D\uDCB0 Type yes or no.");
            return;
        }
        confirm(p, session);
    }

    /**
     * Steps run in a fixed order: verify that the slot still holds the previewed stack, re-check
     * duplicates and limits, take the item, record the bounty, then save. If the save fails, the
     * memory change is undone and the item goes back into the same slot.
     */
    private void confirm(Player p, Session session) {
        Inventory ec = DepositStorage.get(p);
        ItemStack item = ec.getItem(session.slot);
        // Both tests are needed because isSimilar ignores stack size; without the amount check, a
        // stack of 64 swapped for 1 of the same item would pass.
        if (empty(item) || session.preview == null || item.getAmount() != session.preview.getAmount()
                || !item.isSimilar(session.preview)) {
            sessions.remove(p.getUniqueId());
            DepositStorage.send(p, polish()
                    ? "\u00A7c[SERVER]: \uD83D\uDCB0 Przedmiot w wybranym slocie zmieni\u0142 si\u0119. Rozpocznij ponownie."
                    : "\u00A7c[SERVER]: \uD83D\uDCB0 The item in that slot changed. Start again.");
            return;
        }
        synchronized (this) {
            if (setterTargets.contains(key(p.getUniqueId(), session.target))) {
                sessions.remove(p.getUniqueId());
                p.sendMessage(polish()
                        ? "\u00A7c[SERVER]: \uD83D\uDCB0 Masz ju\u017c aktywn\u0105 nagrod\u0119 za tego gracza."
                        : "\u00A7c[SERVER]: \uD83D\uDCB0 You already have an active bounty on that player.");
                return;
            }
            // Re-check limits at confirmation: other bounties may have been
            // placed since the session started, and this must be caught
            // before the item is moved into escrow.
            int max = maxSetByPlayer();
            // The limit is read again here, so a limit lowered in the config since the set command
            // also blocks this confirmation.
            if (countSetBy(p.getUniqueId()) >= max) {
                sessions.remove(p.getUniqueId());
                p.sendMessage(polish()
                        ? "\u00A7c[SERVER]: \uD83D\uDCB0 Osi\u0105gn\u0105\u0142e\u015B maksymaln\u0105 liczb\u0119 aktywnych nagr\u00F3d (" + max + ")."
                        : "\u00A7c[SERVER]: \uD83D\uDCB0 You have reached the maximum number of active bounties you can set (" + max + ").");
                return;
            }
            int maxOn = maxOnPlayer();
            if (countOn(session.target) >= maxOn) {
                sessions.remove(p.getUniqueId());
                p.sendMessage(polish()
                        ? "\u00A7c[SERVER]: \uD83D\uDCB0 Ten gracz ma ju\u017C maksymaln\u0105 liczb\u0119 aktywnych nagr\u00F3d (" + maxOn + ")."
                        : "\u00A7c[SERVER]: \uD83D\uDCB0 That player already has the maximum number of active bounties (" + maxOn + ").");
                return;
            }
        }
        // The reward is cloned before the slot is cleared, so the Bounty keeps its own stack,
        // separate from the inventory.
        ItemStack reward = item.clone();
        ec.setItem(session.slot, null); // take the item before committing to disk
        Bounty b = new Bounty(p.getUniqueId(), session.target, p.getName(), session.targetName,
                System.currentTimeMillis(), reward);
        synchronized (this) {
            // The indexes are updated before saveNow because saveNow writes from byTarget, and the
            // file must contain the new bounty.
            byTarget.computeIfAbsent(session.target, k -> new ArrayList<>()).add(b);
            setterTargets.add(key(b.setter, b.target));
            indexAdded(b);
            if (!saveNow()) {
                // Saving failed — roll back memory and restore the item.
                byTarget.getOrDefault(session.target, Collections.emptyList()).remove(b);
                setterTargets.remove(key(b.setter, b.target));
                indexRemoved(b);
                // The slot was cleared a few steps earlier on this same thread, so writing the
                // stack back returns the item where the player left it.
                ec.setItem(session.slot, reward);
                sessions.remove(p.getUniqueId());
                p.sendMessage(polish()
                        ? "\u00A7c[SERVER]: \uD83D\uDCB0 Nie uda\u0142o si\u0119 zapisa\u0107 nagrody. Przedmiot zosta\u0142 zwr\u00F3cony."
                        : "\u00A7c[SERVER]: \uD83D\uDCB0 The bounty could not be saved. Your item was returned.");
                return;
            }
        }
        sessions.remove(p.getUniqueId());
        p.sendMessage(polish()
                ? "\u00A76[SERVER]: \uD83D\uDCB0 Ustawiono nagrod\u0119 za gracza " + session.targetName + ". Przedmiot zosta\u0142 bezpiecznie przeniesiony do depozytu."
                : "\u00A76[SERVER]: \uD83D\uDCB0 Bounty set on " + session.targetName + ". The item was safely moved into escrow.");
        // Only item types accepted by valuable() are broadcast; other bounties are reported to
        // their setter alone.
        if (valuable(reward)) {
            plugin.getServer().broadcastMessage(polish()
                    ? "\u00A76[SERVER]: \uD83D\uDCB0 " + p.getName() + " wyznaczy\u0142 warto\u015Bciow\u0105 nagrod\u0119 za gracza "
                            + session.targetName + ": " + describe(reward) + "."
                    : "\u00A76[SERVER]: \uD83D\uDCB0 " + p.getName() + " placed a valuable bounty on "
                            + session.targetName + ": " + describe(reward) + ".");
        }
    }

    // ------------------------------------------------------------- payout

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        // MONITOR priority runs after other listeners. Suicides and deaths without a player killer
        // pay nothing and leave the bounties in place.
        if (!enabled()) return;
        Player victim = e.getEntity();
        Player killer = victim == null ? null : victim.getKiller();
        if (victim == null || killer == null || killer.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }
        final List<Bounty> claimed;
        synchronized (this) {
            // Claim by mutating memory first; persist second, restore on failure.
            // Items are only handed out after the claim is saved, so escrow items
            // are not duplicated.
            claimed = byTarget.remove(victim.getUniqueId());
            if (claimed == null || claimed.isEmpty()) return;
            for (Bounty b : claimed) {
                setterTargets.remove(key(b.setter, b.target));
                indexRemoved(b);
            }
            // If the save fails, the list and both indexes are restored, and the bounties stay
            // open for a later kill; this killer receives nothing.
            if (!saveNow()) {
                byTarget.put(victim.getUniqueId(), claimed);
                for (Bounty b : claimed) {
                    setterTargets.add(key(b.setter, b.target));
                    indexAdded(b);
                }
                plugin.getLogger().warning("Bounty claim was cancelled because the escrow file could not be saved.");
                return;
            }
        }
        // Items are given only after a successful save and outside the lock. Each reward is
        // cloned, so the stack passed to addItem is not the Bounty's own object.
        for (Bounty b : claimed) {
            give(killer, b.reward.clone());
        }
        // The count is the number of bounties paid: three bounties on the victim produce "claimed
        // 3 bounty reward(s)".
        plugin.getServer().broadcastMessage(polish()
                ? "\u00A76[SERVER]: \uD83D\uDCB0 " + killer.getName() + " odebra\u0142 " + claimed.size()
                        + " nagrod\u0119/nagrody za pokonanie " + victim.getName() + "."
                : "\u00A76[SERVER]: \uD83D\uDCB0 " + killer.getName() + " claimed " + claimed.size()
                        + " bounty reward(s) for killing " + victim.getName() + ".");
    }

    private void give(Player p, ItemStack stack) {
        // addItem returns the stacks that did not fit; each one is dropped at the player's
        // location. If the location or its world is null, the leftovers are not dropped.
        Map<Integer, ItemStack> overflow = p.getInventory().addItem(stack);
        if (overflow != null && !overflow.isEmpty()) {
            Location loc = p.getLocation();
            World world = loc == null ? null : loc.getWorld();
            if (world != null) {
                for (ItemStack left : overflow.values()) {
                    if (!empty(left)) {
                        world.dropItemNaturally(loc, left);
                    }
                }
            }
        }
    }

    /**
     * Treats null, a non-positive amount, a null type or air as no item; this covers selected
     * slots, overflow leftovers and loaded rewards.
     */
    private static boolean empty(ItemStack s) {
        return s == null || s.getAmount() <= 0 || s.getType() == null || s.getType().isAir();
    }

    /**
     * Uses the display name if it is set and not blank, otherwise the material name lowercased
     * with underscores turned into spaces: 3 DIAMOND_SWORD with no name gives "3x diamond sword".
     * Errors reading the meta are swallowed and fall back to the material name.
     */
    private static String describe(ItemStack s) {
        if (empty(s)) return "empty";
        String name = null;
        try {
            ItemMeta meta = s.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                name = meta.getDisplayName();
            }
        } catch (Throwable ignored) {
        }
        if (name == null || name.isBlank()) {
            name = s.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        }
        return s.getAmount() + "x " + name;
    }

    /**
     * Matches by material name: any type containing DIAMOND, NETHERITE or SHULKER_BOX (so
     * DIAMOND_BLOCK and every shulker box color count), a fixed set of exact names, or any
     * enchanted item. A name that the running server's Material enum lacks simply never matches.
     */
    private static boolean valuable(ItemStack s) {
        if (empty(s)) return false;
        String type = s.getType().name();
        if (type.contains("DIAMOND") || type.contains("NETHERITE") || type.contains("SHULKER_BOX")
                || type.equals("ELYTRA") || type.equals("TOTEM_OF_UNDYING")
                || type.equals("ENCHANTED_GOLDEN_APPLE") || type.equals("BEACON")
                || type.equals("NETHER_STAR") || type.equals("TRIDENT") || type.equals("MACE")) {
            return true;
        }
        try {
            ItemMeta meta = s.getItemMeta();
            return meta != null && meta.hasEnchants();
        } catch (Throwable ignored) {
            return false;
        }
    }

    // -------------------------------------------------------- persistence

    private synchronized void load() {
        // All three indexes are cleared first, so a reload replaces memory rather than merging
        // into it; a missing file leaves no bounties.
        byTarget.clear();
        setterTargets.clear();
        bountyCountBySetter.clear();
        if (!file.isFile()) return;
        try (BufferedReader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                // Lines starting with # are skipped, which includes the header line that saveNow
                // writes.
                if (line.isBlank() || line.startsWith("#")) continue;
                try {
                    // The record format is setter|target|setterName|targetName|createdAt|item. The
                    // split limit of 6 keeps any '|' inside the encoded item in the last field,
                    // and the Base64url names never contain '|'.
                    String[] f = line.split("\\|", 6);
                    if (f.length != 6) continue;
                    Bounty b = new Bounty(UUID.fromString(f[0]), UUID.fromString(f[1]),
                            dec(f[2]), dec(f[3]), Long.parseLong(f[4]), itemFrom(f[5]));
                    // A record that fails to parse is skipped with a warning while the rest still
                    // load; a record whose reward decodes to an empty stack is dropped without a
                    // warning.
                    if (empty(b.reward)) continue;
                    byTarget.computeIfAbsent(b.target, k -> new ArrayList<>()).add(b);
                    setterTargets.add(key(b.setter, b.target));
                    indexAdded(b);
                } catch (Exception ex) {
                    plugin.getLogger().warning("Skipped an invalid bounty record.");
                }
            }
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not load bounties: " + ex.getMessage());
        }
    }

    public synchronized void reloadFromDisk() {
        // Sessions are cleared because nothing is in escrow until confirm; dropping them loses no
        // items, and players restart from the set command.
        sessions.clear();
        load();
    }

    /**
     * Writes every bounty to a .tmp sibling, then moves it over the file, atomically when the file
     * system supports that, so a failure mid-write leaves the previous file in place. Any
     * exception is logged and returns false, which callers use to roll back; the method is
     * synchronized so a write never interleaves with index changes.
     */
    public synchronized boolean saveNow() {
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            Path tmp = file.toPath().resolveSibling(file.getName() + ".tmp");
            try (BufferedWriter w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                w.write("# opvp bounty escrow v1\n");
                for (List<Bounty> list : byTarget.values()) {
                    for (Bounty b : list) {
                        w.write(b.setter + "|" + b.target + "|" + enc(b.setterName) + "|"
                                + enc(b.targetName) + "|" + b.createdAt + "|" + itemTo(b.reward));
                        w.newLine();
                    }
                }
            }
            try {
                Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not save bounties: " + ex.getMessage());
            return false;
        }
    }

    public void shutdown() {
        // The return value is ignored because there is no in-memory change to undo at shutdown;
        // open sessions are dropped with their items still in storage.
        saveNow();
        sessions.clear();
    }

    private static String enc(String s) {
        // Uses unpadded URL-safe Base64 of the UTF-8 bytes, and a null name becomes an empty
        // string; that alphabet has no '|', so names cannot break the field split in load.
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }

    private static String dec(String s) {
        // Reverses enc. Malformed input throws IllegalArgumentException, which load's per-record
        // handler catches.
        return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
    }

    // Escrowed items are serialized through ItemStackCodec.
    private static String itemTo(ItemStack stack) throws IOException {
        return ItemStackCodec.encode(stack);
    }

    private static ItemStack itemFrom(String data) throws IOException, ClassNotFoundException {
        return ItemStackCodec.decode(data);
    }
}
