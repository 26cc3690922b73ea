// Stand-in server (not an API type): the console command sender; what it receives prints as "[console] ...".
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;

public final class ConsoleSender implements CommandSender {
    private final StandInServer server;

    ConsoleSender(StandInServer server) { this.server = server; }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean isOp() { return true; }
    @Override public boolean hasPermission(String permission) { return true; }

    @Override
    public void sendMessage(String message) {
        if (message == null) return;
        for (String line : message.split("\n", -1)) server.emit("[console] " + line);
    }

    @Override
    public void sendMessage(Component message) { sendMessage(StandInServer.plain(message)); }
}
