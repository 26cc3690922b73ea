// Stand-in server (not an API type): an online player of the stand-in server.
package standin;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scoreboard.Scoreboard;

public final class StandInPlayer extends StandInEntity implements Player {
    private final String name;
    final boolean op;
    /**
     * Only the 36 storage slots; a server's player inventory also holds the four armour slots and
     * the off-hand slot, so its getSize gives 41.
     */
    final StandInInventory inventory = new StandInInventory(36);
    final StandInInventory enderChest = new StandInInventory(27);
    final Map<Statistic, Integer> stats = new EnumMap<>(Statistic.class);
    double health = 20;
    boolean dead;
    boolean online = true;
    /** The last player who hurt this one (the killer when it dies), until respawn. */
    StandInPlayer lastDamager;
    Dialog dialog;

    StandInPlayer(StandInServer server, String name, boolean op, Location location) {
        super(server, StandInServer.offlineId(name), location);
        this.name = name;
        this.op = op;
        for (Statistic s : Statistic.values()) stats.put(s, 0);
    }

    @Override public String getName() { return name; }
    @Override public boolean isOp() { return op; }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(this, permission); }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public double getHealth() { return health; }
    @Override public void setHealth(double value) { server.setHealth(this, value, lastDamager); }
    @Override public Player getKiller() { return lastDamager; }
    @Override public Inventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    /**
     * Always the main scoreboard, while on a server each player has a scoreboard of their own that
     * setScoreboard can change.
     */
    @Override public Scoreboard getScoreboard() { return server.scoreboards.getMainScoreboard(); }
    /**
     * Every statistic reads 0 until added to, where Bukkit throws IllegalArgumentException for one
     * that needs a material or entity type.
     */
    @Override public int getStatistic(Statistic statistic) { return stats.get(statistic); }

    void addStatistic(Statistic statistic, int amount) { stats.merge(statistic, amount, Integer::sum); }

    @Override
    public void sendMessage(String message) {
        if (!online || message == null) return;
        for (String line : message.split("\n", -1)) server.emit("[" + name + "] " + line);
    }

    @Override
    public void sendMessage(Component message) { sendMessage(StandInServer.plain(message)); }

    @Override
    public void sendActionBar(String message) { if (online) server.emit("[" + name + " actionbar] " + message); }

    @Override
    public void sendActionBar(Component message) { sendActionBar(StandInServer.plain(message)); }

    /** Paper: shows a dialog; the stand-in prints its title, inputs and numbered buttons. */
    @Override
    public void showDialog(DialogLike like) {
        if (!(like instanceof Dialog shown) || !online) return;
        dialog = shown;
        server.emit("[" + name + " dialog] " + StandInServer.plain(shown.base().title()));
        for (DialogInput input : shown.base().inputs()) {
            String label = input instanceof TextDialogInput text ? StandInServer.plain(text.label()) : input.key();
            server.emit("  input " + input.key() + ": " + label);
        }
        List<ActionButton> buttons = StandInServer.buttons(shown);
        for (int i = 0; i < buttons.size(); i++) server.emit("  button " + (i + 1) + ": " + StandInServer.plain(buttons.get(i).label()));
    }

    @Override
    public void closeDialog() { dialog = null; }
}
