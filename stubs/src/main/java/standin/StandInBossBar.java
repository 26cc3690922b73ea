// Stand-in server (not an API type): a boss bar; prints "[<player> bossbar] <title>" when a player sees a new
// title and "[<player> bossbar] -" when it goes away.
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public final class StandInBossBar implements BossBar {
    private final StandInServer server;
    private final List<Player> players = new ArrayList<>();
    private String title;
    private boolean visible = true;

    StandInBossBar(StandInServer server, String title) {
        this.server = server;
        this.title = title;
    }

    private void show(Player player, boolean on) {
        if (player.isOnline()) server.emit("[" + player.getName() + " bossbar] " + (on ? title : "-"));
    }

    @Override
    public void setTitle(String value) {
        boolean changed = !java.util.Objects.equals(title, value);
        title = value;
        if (changed && visible) for (Player p : players) show(p, true);
    }

    @Override
    public void setProgress(double value) {
        // Only the range is checked and the value is dropped, while a server's boss bar keeps it
        // and shows it as the bar's fill.
        if (value < 0 || value > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + value + ")");
    }

    @Override
    public void setVisible(boolean value) {
        if (value == visible) return;
        visible = value;
        for (Player p : players) show(p, value);
    }

    @Override
    public void addPlayer(Player player) {
        if (players.contains(player)) return;
        players.add(player);
        if (visible) show(player, true);
    }

    @Override
    public void removeAll() {
        if (visible) for (Player p : players) show(p, false);
        players.clear();
    }
}
