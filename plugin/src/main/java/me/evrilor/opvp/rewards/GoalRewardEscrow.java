/*
 * Holds item stakes for goals in escrow between two sides and keeps them in one file. Setting up
 * or answering an offer puts a Deposit under the player's id; chat then passes each typed line to
 * input on the main thread, which picks a slot in the player's deposit storage and keeps a
 * preview. On yes, confirm checks the slot again, takes the item and saves the whole state,
 * undoing every change if the save fails. When a goal ends, subclasses call settle and then
 * settled: settle queues Delivery records and deliver hands them to online players, also on join.
 * Subclasses answer goalActive, member, sideName and respond, and must call load before the maps
 * are used.
 */
package me.evrilor.opvp.rewards;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.evrilor.opvp.ItemStackCodec;
import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.features.DepositStorage;

import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Item rewards for goals, held in escrow: one side offers an item from its deposit storage
 * (slot number typed in chat), the other side deposits the exactly matching item or declines.
 * The winner receives both items; otherwise each item goes back to its owner. Offers,
 * agreements and undelivered items are kept in a file of the data folder.
 */
abstract class GoalRewardEscrow {
    private static final String COIN = "\uD83D\uDCB0 ";

    /**
     * One offer per goal id, with from and to as side keys. fromOwner is set when the offer starts
     * and fromData when the item is confirmed. toOwner and toData stay null until the receiving
     * side deposits, so a null toOwner marks a pending offer and a non-null toData marks an
     * agreement.
     */
    static final class Reward {
        final String goal, from, to;
        final String[] label; // en, pl, de
        UUID fromOwner, toOwner;
        String fromData, toData;

        Reward(String goal, String from, String to, String[] label) {
            this.goal = goal; this.from = from; this.to = to; this.label = label;
        }
    }

    /**
     * An item owed to one player. won only picks the message, and data may be rewritten to the
     * part that is still left when only some of the stack fit.
     */
    private static final class Delivery {
        final UUID owner;
        final boolean won;
        final String[] label;
        String data;

        Delivery(UUID owner, boolean won, String data, String[] label) {
            this.owner = owner; this.won = won; this.data = data; this.label = label;
        }
    }

    /**
     * Chat state of a player who is depositing. With accept false the player is making an offer
     * that is not yet in rewards; with true the player is answering a stored offer. slot stays -1
     * and preview null until a slot is chosen, and a non-null preview switches input to yes or no.
     */
    private static final class Deposit {
        final Reward reward;
        final boolean accept;
        int slot = -1;
        ItemStack preview;

        Deposit(Reward reward, boolean accept) { this.reward = reward; this.accept = accept; }
    }

    final OpvpPlugin plugin;
    /**
     * Keyed by goal id and kept in insertion order, which is also the order save writes and load
     * reads back, so the numbers used in answer stay stable.
     */
    final Map<String, Reward> rewards = new LinkedHashMap<>();
    /**
     * Only loaded, saved and cleared here as X records; its meaning lies with the subclass.
     */
    final Set<String> restricted = new HashSet<>();
    private final List<Delivery> deliveries = new ArrayList<>();
    /**
     * Concurrent because chat reads it on the chat event's thread while input and confirm change
     * it on the main thread.
     */
    private final Map<UUID, Deposit> deposits = new ConcurrentHashMap<>();
    private final File file;
    /**
     * Chooses between encode and encodeLegacy for stored items.
     */
    private final boolean modern;
    /**
     * Changes only the wording of some messages.
     */
    private final boolean clan;

    /**
     * The path is relative to the plugin's data folder, and nothing is read until load runs.
     */
    GoalRewardEscrow(OpvpPlugin plugin, String path, boolean modern, boolean clan) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), path);
        this.modern = modern;
        this.clan = clan;
    }

    /** True while the goal with this id is still running. */
    abstract boolean goalActive(String goal);
    /** True when the player belongs to this side (a rival's id or a clan key). */
    abstract boolean member(Player player, String side);
    /**
     * The display name of a side key, used in messages.
     */
    abstract String sideName(String side);
    /** The command the receiving side answers an offer with, before "accept" or "decline". */
    abstract String respond(Reward reward);

    // ------------------------------------------------------------------ flow

    /** Picks the goal by its 1-based number, or the only one; null after a refusal was sent. */
    Object pick(Player p, List<?> goals, String number, String name, String usage) {
        // With no number, a single goal is returned as is. With three goals and number "2", index
        // 2 gives goals.get(1). A null result always means a warning has already been sent.
        if (number == null) {
            if (goals.size() == 1) return goals.get(0);
            warn(p, "You have multiple active goals with " + lit(name) + ". Use " + usage + " <goal number>.",
                    "Masz kilka aktywnych cel\u00F3w z " + lit(name) + ". U\u017Cyj " + usage + " <numer celu>.");
            return null;
        }
        // Text that is not a number becomes -1, so it gets the same refusal as "0".
        int index = number(number);
        if (index < 1) warn(p, "The goal number must be a positive whole number.", "Numer celu musi by\u0107 dodatni\u0105 liczb\u0105 ca\u0142kowit\u0105.");
        else if (index > goals.size()) warn(p, "That goal number does not exist.", "Taki numer celu nie istnieje.");
        else return goals.get(index - 1);
        return null;
    }

    /**
     * Refuses a goal that already has a stored offer, then starts the chat deposit. The reward is
     * only added to rewards in confirm, so confirm has to check again that no other offer arrived
     * meanwhile.
     */
    void offer(Player p, Reward draft) {
        if (rewards.containsKey(draft.goal)) {
            warn(p, "That goal already has a reward offer.", "Ten cel ma ju\u017C ofert\u0119 nagrody.");
            return;
        }
        draft.fromOwner = p.getUniqueId();
        // Replaces any deposit the player had already started.
        deposits.put(p.getUniqueId(), new Deposit(draft, false));
        prompt(p, "\u00A76", "Put the reward in your {deposit_storage}, then type its slot number in chat. Slots start at 0.",
                "Umie\u015B\u0107 nagrod\u0119 w {deposit_storage}, a nast\u0119pnie wpisz na czacie numer slotu. Sloty zaczynaj\u0105 si\u0119 od 0.");
    }

    /** Accepts or declines an offer that side {@code to} received from side {@code from}. */
    boolean answer(Player p, String from, String to, boolean accept, String number) {
        // Pending offers in this direction are those with no toOwner yet. Example: with two offers
        // from side A to side B, "2 accept" picks the second in rewards order.
        List<Reward> open = new ArrayList<>();
        for (Reward r : rewards.values()) if (r.toOwner == null && r.from.equals(from) && r.to.equals(to)) open.add(r);
        if (open.isEmpty()) {
            if (clan) warn(p, "There is no pending goal reward from that clan.", "Ten klan nie zaproponowa\u0142 \u017Cadnej nagrody za cel.",
                    "Von diesem Clan liegt keine offene Zielbelohnung vor.");
            else warn(p, "There is no pending goal reward from that rival.", "Ten rywal nie zaproponowa\u0142 \u017Cadnej nagrody za cel.");
            return true;
        }
        Reward r;
        // With several offers a number is required; with exactly one, index defaults to 1.
        if (number == null && open.size() > 1) {
            warn(p, "You have multiple pending goal rewards from " + lit(sideName(from)) + ". Use " + respond(open.get(0)) + " <number> accept or decline.",
                    "Masz kilka oczekuj\u0105cych nagr\u00F3d za cele od " + lit(sideName(from)) + ". U\u017Cyj " + respond(open.get(0)) + " <numer> accept albo decline.");
            return true;
        }
        int index = number == null ? 1 : number(number);
        if (index < 1 || index > open.size()) {
            warn(p, "That reward number does not exist.", "Taki numer nagrody nie istnieje.");
            return true;
        }
        r = open.get(index - 1);
        // Accepting changes nothing stored yet; it only starts the deposit of the matching item,
        // and the agreement is committed in confirm.
        if (accept) {
            ItemStack wanted = item(r.fromData);
            // The offered item cannot be decoded on this server, so the offer is left as it is.
            if (wanted == null) { unreadable(p); return true; }
            deposits.put(p.getUniqueId(), new Deposit(r, true));
            prompt(p, "\u00A76", OpvpMessages.markStatic("Put the matching reward (") + lit(describe(wanted)) + ") in your {deposit_storage}, then type its slot number in chat.",
                    "Umie\u015B\u0107 pasuj\u0105c\u0105 nagrod\u0119 (" + lit(describe(wanted)) + ") w {deposit_storage}, a nast\u0119pnie wpisz na czacie numer slotu.");
            return true;
        }
        // A decline removes the offer and queues the return at once. If the save fails, both steps
        // are undone so memory matches the file.
        rewards.remove(r.goal);
        Delivery back = new Delivery(r.fromOwner, false, r.fromData, r.label);
        deliveries.add(back);
        if (!save()) {
            rewards.put(r.goal, r);
            deliveries.remove(back);
            warn(p, "The response could not be saved. Try again.", "Nie uda\u0142o si\u0119 zapisa\u0107 odpowiedzi. Spr\u00F3buj ponownie.");
            return true;
        }
        info(p, "You declined the goal reward.", "Odrzuci\u0142e\u015B nagrod\u0119 za cel.");
        // Only an online owner gets the item now; an offline one gets it from join.
        Player owner = plugin.getServer().getPlayer(r.fromOwner);
        if (owner != null) {
            info(owner, lit(sideName(to)) + " declined the reward for " + label(r.label) + ". Your item will be returned.",
                    lit(sideName(to)) + " odrzuci\u0142 nagrod\u0119 za cel: " + label(r.label) + ". Tw\u00F3j przedmiot zostanie zwr\u00F3cony.");
            deliver(owner);
        }
        return true;
    }

    void chat(AsyncPlayerChatEvent event) {
        Player p = event.getPlayer();
        // Only players who are depositing are handled. Cancelling keeps the typed slot number or
        // answer out of public chat.
        if (p == null || !deposits.containsKey(p.getUniqueId())) return;
        event.setCancelled(true);
        String message = event.getMessage() == null ? "" : event.getMessage().trim();
        // input runs later on the main thread because it touches inventories and maps that are not
        // concurrent.
        plugin.getServer().getScheduler().runTask(plugin, () -> input(p, message));
    }

    void join(Player p) {
        // Owed items are handed over first, then the player is reminded of every pending offer to
        // their side.
        deliver(p);
        for (Reward r : rewards.values()) if (r.toOwner == null && member(p, r.to)) offered(p, r);
    }

    void quit(Player p) {
        // Nothing leaves the storage before confirm, so dropping a half-finished deposit loses no
        // item.
        deposits.remove(p.getUniqueId());
    }

    private void input(Player p, String message) {
        // Looked up again because quit or settle may have removed the deposit between the chat
        // event and this task.
        Deposit s = deposits.get(p.getUniqueId());
        if (s == null) return;
        String low = message.toLowerCase(Locale.ROOT);
        // These words cancel at any stage, before or after a slot was chosen.
        if (low.equals("cancel") || low.equals("anuluj") || low.equals("no") || low.equals("nie")) {
            deposits.remove(p.getUniqueId());
            info(p, "Reward setup cancelled.", "Anulowano ustawianie nagrody.");
            return;
        }
        // Once a slot is chosen only yes is read here; no was already handled above as a cancel.
        if (s.preview != null) {
            if (low.equals("yes") || low.equals("y") || low.equals("tak")) confirm(p, s);
            else warn(p, "Type yes or no.", "Wpisz tak lub nie.");
            return;
        }
        int slot;
        try {
            slot = Integer.parseInt(message);
        } catch (NumberFormatException e) {
            prompt(p, "\u00A7c", "Type a valid slot number.", "Wpisz prawid\u0142owy numer slotu.");
            return;
        }
        Inventory storage = DepositStorage.get(p);
        // With a storage of 27 slots, valid input is 0 to 26.
        if (slot < 0 || slot >= storage.getSize()) {
            warn(p, "The slot must be between 0 and " + (storage.getSize() - 1) + ".", "Slot musi mie\u015Bci\u0107 si\u0119 mi\u0119dzy 0 a " + (storage.getSize() - 1) + ".");
            return;
        }
        ItemStack item = storage.getItem(slot);
        if (empty(item)) {
            prompt(p, "\u00A7c", "That slot is empty.", "Ten slot jest pusty.");
            return;
        }
        // Only the answering side must match the offer, in both amount and isSimilar; an offer may
        // use any item.
        if (s.accept) {
            ItemStack wanted = item(s.reward.fromData);
            if (wanted == null) { deposits.remove(p.getUniqueId()); unreadable(p); return; }
            if (!same(item, wanted)) {
                warn(p, (clan ? "The reward" : "The goal reward") + " must exactly match " + lit(describe(wanted)) + ". Type another slot number.",
                        "Nagroda musi dok\u0142adnie odpowiada\u0107 przedmiotowi " + lit(describe(wanted)) + ". Wpisz inny numer slotu.");
                return;
            }
        }
        s.slot = slot;
        // A clone, so later changes to the stored stack do not change what confirm compares
        // against.
        s.preview = item.clone();
        info(p, "Selected " + lit(describe(item)) + ". Confirm with yes or no.", "Wybrano " + lit(describe(item)) + ". Potwierd\u017A, wpisuj\u0105c tak lub nie.");
    }

    private void confirm(Player p, Deposit s) {
        // The slot is read again because the player may have moved items between choosing it and
        // typing yes.
        Inventory storage = DepositStorage.get(p);
        ItemStack item = storage.getItem(s.slot);
        if (empty(item) || !same(item, s.preview)) {
            deposits.remove(p.getUniqueId());
            prompt(p, "\u00A7c", "The item in that slot changed. Start again.", "Przedmiot w wybranym slocie zmieni\u0142 si\u0119. Rozpocznij ponownie.");
            return;
        }
        Reward r = s.reward;
        // An answer needs the same Reward object still stored, still unanswered, and its goal
        // still running. An offer needs the goal still running with no offer stored for it since.
        if (s.accept ? rewards.get(r.goal) != r || r.toOwner != null || !goalActive(r.goal)
                : rewards.containsKey(r.goal) || !goalActive(r.goal)) {
            deposits.remove(p.getUniqueId());
            if (s.accept) warn(p, "That reward offer is no longer available.", "Ta oferta nagrody nie jest ju\u017C dost\u0119pna.");
            else warn(p, "That active goal changed or already has a reward offer.", "Ten aktywny cel zmieni\u0142 si\u0119 albo ma ju\u017C ofert\u0119 nagrody.");
            return;
        }
        String data;
        try {
            // Encoding happens before the item is taken, so a failure here leaves the storage as
            // it was.
            data = encode(item);
        } catch (IOException | RuntimeException e) {
            deposits.remove(p.getUniqueId());
            warn(p, "That item could not be stored safely.", "Tego przedmiotu nie da si\u0119 bezpiecznie przechowa\u0107.");
            return;
        }
        storage.setItem(s.slot, null); // take the item before committing to disk
        if (s.accept) { r.toOwner = p.getUniqueId(); r.toData = data; } else { r.fromData = data; rewards.put(r.goal, r); }
        deposits.remove(p.getUniqueId());
        // If the save fails every change is undone: the answer fields are cleared or the offer
        // removed, and the item goes back to the same slot.
        if (!save()) {
            if (s.accept) { r.toOwner = null; r.toData = null; } else rewards.remove(r.goal);
            storage.setItem(s.slot, item);
            if (s.accept) warn(p, "The response could not be saved. Try again.", "Nie uda\u0142o si\u0119 zapisa\u0107 odpowiedzi. Spr\u00F3buj ponownie.");
            else warn(p, "The reward could not be saved. Your item was returned.", "Nie uda\u0142o si\u0119 zapisa\u0107 nagrody. Przedmiot zosta\u0142 zwr\u00F3cony.");
            return;
        }
        if (s.accept) {
            info(p, "Goal reward accepted. Both items are now held safely in escrow.", "Przyj\u0119to nagrod\u0119 za cel. Oba przedmioty s\u0105 teraz bezpiecznie przechowywane w depozycie.");
            // Online members of the offering side hear about the agreement.
            for (Player other : online(r.from)) {
                info(other, lit(sideName(r.to)) + " accepted the reward for " + label(r.label) + ". The winner will receive both items.",
                        lit(sideName(r.to)) + " przyj\u0105\u0142 nagrod\u0119 za cel: " + label(r.label) + ". Zwyci\u0119zca otrzyma oba przedmioty.");
            }
            return;
        }
        info(p, "Reward offered for " + label(r.label) + ". Your rival must accept and deposit " + lit(describe(item)) + ".",
                "Zaproponowano nagrod\u0119 za cel: " + label(r.label) + ". Tw\u00F3j rywal musi j\u0105 przyj\u0105\u0107 i zdeponowa\u0107 " + lit(describe(item)) + ".");
        // Offline members of the receiving side see the offer through join instead.
        for (Player other : online(r.to)) offered(other, r);
    }

    private void offered(Player p, Reward r) {
        ItemStack item = item(r.fromData);
        // "?" stands in when the offered item cannot be decoded.
        String text = lit(item == null ? "?" : describe(item));
        info(p, lit(sideName(r.from)) + " wants to set " + text + " per player as the reward for " + label(r.label) + ". Use " + respond(r) + " accept or decline.",
                lit(sideName(r.from)) + " chce ustali\u0107 " + text + " od ka\u017Cdego gracza jako nagrod\u0119 za cel: " + label(r.label) + ". U\u017Cyj " + respond(r) + " accept albo decline.");
    }

    // ---------------------------------------------------------------- payout

    /**
     * Ends a reward: with an agreement and a winning side, that side's depositor receives both
     * items; otherwise each item goes back to its owner (with the reason, when one is given).
     */
    void settle(Reward r, String winner, String whyEn, String whyPl) {
        rewards.remove(r.goal);
        // Any deposit still running for this reward is dropped, so a later yes finds no deposit
        // and does nothing.
        deposits.values().removeIf(s -> s.reward == r);
        // There is a payee only with an agreement and a winner equal to one side key. Example:
        // winner equals r.to, so toOwner gets both items. A null or unknown winner gives each item
        // back.
        UUID payee = winner == null || r.toData == null ? null : winner.equals(r.from) ? r.fromOwner : winner.equals(r.to) ? r.toOwner : null;
        if (payee != null) {
            // Both items go to the payee; the message is sent by deliver.
            deliveries.add(new Delivery(payee, true, r.fromData, r.label));
            deliveries.add(new Delivery(payee, true, r.toData, r.label));
            return;
        }
        // The default reason is used only when no agreement was made and no reason was given. With
        // an agreement and no reason, no note is sent before the items go back.
        if (whyEn == null && r.toData == null) {
            whyEn = "The goal ended without an active reward agreement, so your item will be returned.";
            whyPl = "Cel zako\u0144czy\u0142 si\u0119 bez zaakceptowanej nagrody, wi\u0119c Tw\u00F3j przedmiot zostanie zwr\u00F3cony.";
        }
        // fromOwner is always told and toOwner only when set, each only if online.
        for (UUID owner : r.toOwner == null ? new UUID[] {r.fromOwner} : new UUID[] {r.fromOwner, r.toOwner}) {
            Player online = plugin.getServer().getPlayer(owner);
            if (online != null && whyEn != null) info(online, whyEn, whyPl);
        }
        // Nothing is saved here; callers must follow with settled or save.
        deliveries.add(new Delivery(r.fromOwner, false, r.fromData, r.label));
        if (r.toData != null) deliveries.add(new Delivery(r.toOwner, false, r.toData, r.label));
    }

    /** Saves after settling and hands the items to their owners who are online. */
    void settled() {
        // The online list is copied before it is looped over, and deliver may save again for each
        // player.
        save();
        for (Player p : new ArrayList<Player>(plugin.getServer().getOnlinePlayers())) deliver(p);
    }

    /**
     * Walks this player's deliveries. Items that cannot be decoded stay queued, a full fit removes
     * the record, and a partial fit keeps only the rest: 64 items with room for 40 leave the
     * record holding 24. The file is saved once if anything changed.
     */
    private void deliver(Player p) {
        boolean changed = false;
        for (Iterator<Delivery> it = deliveries.iterator(); it.hasNext();) {
            Delivery d = it.next();
            if (!d.owner.equals(p.getUniqueId())) continue;
            ItemStack item = item(d.data);
            if (item == null) { unreadable(p); continue; }
            String text = lit(describe(item));
            ItemStack left = give(p, item.clone());
            if (left != null) {
                warn(p, "No free ender-chest or inventory slot is available. Your item is safe and will be delivered when you log in with space available.",
                        "Brak wolnego miejsca w skrzyni Endu i ekwipunku. Tw\u00F3j przedmiot jest bezpieczny i zostanie dostarczony, gdy wejdziesz na serwer z wolnym miejscem.");
                // When nothing fit the amount is unchanged, so the stored data stays as it was.
                if (left.getAmount() != item.getAmount()) {
                    try { d.data = encode(left); changed = true; } catch (IOException | RuntimeException ignored) { }
                }
                continue;
            }
            it.remove();
            changed = true;
            if (d.won) info(p, "You received " + text + " for winning " + label(d.label) + ".", "Otrzyma\u0142e\u015B " + text + " za wygranie celu: " + label(d.label) + ".");
            else info(p, "Your goal reward was returned: " + text, "Twoja nagroda za cel zosta\u0142a zwr\u00F3cona: " + text);
        }
        if (changed) save();
    }

    /** Puts the item into the deposit storage, then the other one; returns what did not fit. */
    private ItemStack give(Player p, ItemStack item) {
        // With the setting true, which is the default, the second target is the ender chest;
        // otherwise it is the player's inventory.
        boolean inventory = plugin.getConfig().getBoolean("item-deposits.UseInventory", true);
        ItemStack left = item;
        for (Inventory target : new Inventory[] {DepositStorage.get(p), inventory ? p.getEnderChest() : p.getInventory()}) {
            // addItem returns what did not fit. Only one stack is added, so the first leftover is
            // carried on to the next target.
            Map<Integer, ItemStack> over = target.addItem(left);
            if (over == null || over.isEmpty()) return null;
            left = over.values().iterator().next();
        }
        return left;
    }

    /**
     * Online players who belong to the given side.
     */
    List<Player> online(String side) {
        List<Player> out = new ArrayList<>();
        for (Player p : plugin.getServer().getOnlinePlayers()) if (member(p, side)) out.add(p);
        return out;
    }

    // -------------------------------------------------------------- messages

    private String lang() {
        // Any code starting with pl or de picks that language: "de_DE" gives de, while "fr" or a
        // missing value gives en.
        String code = plugin.getConfig().getString("language", "en");
        code = code == null ? "en" : code.toLowerCase(Locale.ROOT);
        return code.startsWith("pl") ? "pl" : code.startsWith("de") ? "de" : "en";
    }

    /**
     * Index 1 holds Polish, index 2 German and index 0 English.
     */
    String label(String[] label) {
        String code = lang();
        return code.equals("pl") ? label[1] : code.equals("de") ? label[2] : label[0];
    }

    void info(Player p, String en, String pl) { send(p, "\u00A76", en, pl, null); }
    void warn(Player p, String en, String pl) { send(p, "\u00A7c", en, pl, null); }
    /** A warning whose German text is not in the catalog of OpvpMessages. */
    void warn(Player p, String en, String pl, String de) { send(p, "\u00A7c", en, pl, de); }

    private void send(Player p, String color, String en, String pl, String de) {
        String code = lang();
        // German is used only when a German text is passed; otherwise a German server gets English
        // here.
        String text = code.equals("pl") ? pl : code.equals("de") && de != null ? de : en;
        OpvpMessages.send(p, OpvpMessages.dynamicMessage(color + "[SERVER]: " + COIN + text));
    }

    /** Deposit prompts go through DepositStorage, which names the storage and has their German text. */
    private void prompt(Player p, String color, String en, String pl) {
        // Only Polish is chosen here; any other language gets the English text.
        DepositStorage.send(p, OpvpMessages.dynamicMessage(color + "[SERVER]: " + COIN + ("pl".equals(lang()) ? pl : en)));
    }

    private void unreadable(Player p) {
        warn(p, "One escrow item cannot be read on this server version. It remains safely stored; use a server version that supports the item.",
                "Jednego przedmiotu z depozytu nie da si\u0119 odczyta\u0107 w tej wersji serwera. Pozostaje bezpiecznie przechowany; u\u017Cyj wersji serwera, kt\u00F3ra obs\u0142uguje ten przedmiot.");
    }

    static String lit(String value) {
        return OpvpMessages.literal(value);
    }

    // ----------------------------------------------------------------- items

    /** Encodes in the format this server's build stores its deposits in. */
    private String encode(ItemStack item) throws IOException {
        return modern ? ItemStackCodec.encode(item) : ItemStackCodec.encodeLegacy(item);
    }

    /**
     * Any decoding failure, including a linkage error, gives null, which callers treat as
     * unreadable while keeping the stored data.
     */
    private static ItemStack item(String data) {
        try {
            return data == null ? null : ItemStackCodec.decode(data);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    private static boolean empty(ItemStack s) {
        // Null, a count of zero or less, or air all count as empty.
        return s == null || s.getAmount() <= 0 || s.getType() == null || s.getType().isAir();
    }

    private static boolean same(ItemStack a, ItemStack b) {
        // isSimilar ignores the amount, so the amount is compared on its own: 16 and 32 diamonds
        // do not match.
        return a.getAmount() == b.getAmount() && a.isSimilar(b);
    }

    /**
     * Uses the display name when one is set, or else the material name: one DIAMOND_SWORD gives
     * "1x diamond sword". Failures while reading the meta fall back to the material name.
     */
    private static String describe(ItemStack s) {
        String name = null;
        try {
            ItemMeta meta = s.getItemMeta();
            if (meta != null && meta.hasDisplayName()) name = meta.getDisplayName();
        } catch (Throwable ignored) {
        }
        if (name == null || name.isBlank()) name = s.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return s.getAmount() + "x " + name;
    }

    /**
     * Text that is not a number gives -1, which every caller rejects as below 1.
     */
    static int number(String raw) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ----------------------------------------------------------- persistence

    void load() {
        // Memory is cleared first, so a missing file leaves empty state.
        rewards.clear();
        deliveries.clear();
        restricted.clear();
        if (!file.isFile()) return;
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                // The -1 limit keeps empty fields at the end of a line, so a record with trailing
                // nulls still has its full field count.
                String[] f = line.split("\\|", -1);
                try {
                    // An R record has goal, from, to, fromOwner, fromData, toOwner, toData and
                    // three labels. A line that fails to parse is skipped and the rest still load,
                    // and the one-field header line matches no kind.
                    if (f.length == 11 && f[0].equals("R")) {
                        Reward r = new Reward(dec(f[1]), dec(f[2]), dec(f[3]), new String[] {dec(f[8]), dec(f[9]), dec(f[10])});
                        r.fromOwner = UUID.fromString(dec(f[4]));
                        r.fromData = dec(f[5]);
                        r.toOwner = f[6].isEmpty() ? null : UUID.fromString(dec(f[6]));
                        r.toData = dec(f[7]);
                        rewards.put(r.goal, r);
                    } else if (f.length == 7 && f[0].equals("D")) {
                        deliveries.add(new Delivery(UUID.fromString(dec(f[1])), "won".equals(dec(f[2])), dec(f[3]), new String[] {dec(f[4]), dec(f[5]), dec(f[6])}));
                    } else if (f.length == 2 && f[0].equals("X")) {
                        restricted.add(dec(f[1]));
                    }
                } catch (RuntimeException e) {
                    plugin.getLogger().warning("Skipped an invalid goal reward record.");
                }
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not load goal rewards: " + e.getMessage());
        }
    }

    /**
     * Writes the whole state to a .tmp file, then moves it over the real one, atomically where
     * supported and by a plain replace otherwise. It returns false on any failure so callers can
     * roll back.
     */
    boolean save() {
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            File temporary = new File(parent, file.getName() + ".tmp");
            try (BufferedWriter out = Files.newBufferedWriter(temporary.toPath(), StandardCharsets.UTF_8)) {
                out.write("# opvp goal reward escrow v1\n");
                for (Reward r : rewards.values()) {
                    out.write(join("R", r.goal, r.from, r.to, String.valueOf(r.fromOwner), r.fromData,
                            r.toOwner == null ? null : r.toOwner.toString(), r.toData, r.label[0], r.label[1], r.label[2]));
                }
                for (Delivery d : deliveries) {
                    out.write(join("D", d.owner.toString(), d.won ? "won" : "returned", d.data, d.label[0], d.label[1], d.label[2]));
                }
                for (String key : restricted) out.write(join("X", key));
            }
            try {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("Could not save goal rewards: " + e.getMessage());
            return false;
        }
    }

    /** Saves and forgets everything in memory (the plugin is disabling). */
    void close() {
        // Saves first, then drops all state in memory, including deposits still in progress.
        save();
        deposits.clear();
        rewards.clear();
        deliveries.clear();
        restricted.clear();
    }

    /**
     * Each field is encoded, so a '|' or a line break inside names or item data cannot split a
     * record.
     */
    private static String join(String kind, String... values) {
        StringBuilder out = new StringBuilder(kind);
        for (String value : values) out.append('|').append(enc(value));
        return out.append('\n').toString();
    }

    private static String enc(String value) {
        // The URL-safe alphabet without padding has no '|'. For example "ab" is written as "YWI".
        return value == null ? "" : Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String dec(String value) {
        // An empty field reads back as null, which mirrors how enc writes null.
        return value.isEmpty() ? null : new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }
}
