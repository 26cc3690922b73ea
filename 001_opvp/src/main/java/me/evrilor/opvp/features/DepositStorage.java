/*
 * Holds the plugin reference set by install and uses its config to choose where item deposits are
 * taken from and how that place is named in English, Polish or German. send fills the
 * {deposit_storage} placeholder with that name. On a German server it also swaps recognised
 * English deposit prompts for German text before handing the message to OpvpMessages. Until
 * install runs, every method behaves as if the inventory is used and the language is English.
 */
package me.evrilor.opvp.features;

import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.rewards.OpvpMessages;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/** Shared source of the item deposit storage setting and its prompts. */
public final class DepositStorage {
    /**
     * Volatile, so a value set by install is seen by callers on other threads. Each method reads
     * it once into a local, so a single call sees a single value.
     */
    private static volatile OpvpPlugin plugin;

    private DepositStorage() {}

    public static void install(OpvpPlugin value) {
        plugin = value;
    }

    public static Inventory get(Player player) {
        OpvpPlugin owner = plugin;
        boolean useInventory = owner == null || owner.getConfig()
                .getBoolean("item-deposits.UseInventory", true);
        // item-deposits.UseInventory defaults to true, and false switches to the ender chest.
        return useInventory ? player.getInventory() : player.getEnderChest();
    }

    public static String storageName() {
        OpvpPlugin owner = plugin;
        boolean inventory = owner == null || owner.getConfig()
                .getBoolean("item-deposits.UseInventory", true);
        String language = owner == null ? "en" : owner.getConfig().getString("language", "en");
        if ("pl".equalsIgnoreCase(language)) return inventory ? "ekwipunku" : "skrzyni Endu";
        if ("de".equalsIgnoreCase(language)) return inventory ? "deinem Inventar" : "deiner Endertruhe";
        return inventory ? "inventory" : "ender chest";
    }

    /**
     * Sends a deposit prompt with the storage placeholder resolved, replacing
     * known prompts with German text when the language is German.
     */
    public static void send(CommandSender sender, String message) {
        // A null message becomes empty text.
        String resolved = message == null ? "" : message.replace("{deposit_storage}", storageName());
        OpvpPlugin owner = plugin;
        if (owner != null && "de".equalsIgnoreCase(owner.getConfig().getString("language", "en"))) {
            boolean subtitle = false;
            // Prompts are recognised by fixed English phrases. A message matching none of them is
            // sent with only the placeholder filled.
            if (resolved.contains("Put the bounty reward in your ")) {
                resolved = "§6[SERVER]: \ud83d\udcb0 Lege die Kopfgeld-Belohnung in "
                        + storageName() + " und schreibe dann die Slotnummer in den Chat. Slots beginnen bei 0, nicht bei 1.";
                subtitle = true;
            } else if (resolved.contains("Put the reward in your ")) {
                resolved = "Lege die Belohnung in " + storageName() + " und schreibe dann die Slotnummer in den Chat. Slots beginnen bei 0.";
                subtitle = true;
            } else if (resolved.contains(") in your ") && resolved.contains("then type its slot number in chat.")) {
                // Keeps everything up to and including the closing parenthesis before the words in
                // your, then appends the German ending. For example, Put Diamond (x3) in your
                // inventory... becomes Put Diamond (x3) in deinem Inventar und schreibe dann die
                // Slotnummer in den Chat.
                int index = resolved.indexOf(") in your ");
                resolved = resolved.substring(0, index + 1)
                        + " in " + storageName() + " und schreibe dann die Slotnummer in den Chat.";
                subtitle = true;
            } else if (resolved.contains("Type a valid slot number.")) {
                resolved = "§c[SERVER]: \ud83d\udcb0 Gib eine g\u00fcltige Slotnummer ein.";
                subtitle = true;
            } else if (resolved.contains("That slot is empty.")) {
                resolved = "§c[SERVER]: \ud83d\udcb0 Dieser Slot ist leer.";
                subtitle = true;
            } else if (resolved.contains("The item in that slot changed. Start again.")) {
                resolved = "§c[SERVER]: \ud83d\udcb0 Der Gegenstand in diesem Slot hat sich ge\u00e4ndert. Beginne erneut.";
                subtitle = true;
            }
            // Strip the internal marker character from replaced prompts.
            if (subtitle) resolved = resolved.replace("\ue104", "");
        }
        OpvpMessages.send(sender, resolved);
    }
}
