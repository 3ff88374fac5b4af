// Stand-in for the Paper API, written for this project: the server console as a command sender
// that holds every permission and keeps what it is sent.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;

public final class ConsoleSender implements CommandSender {
    private final StandInServer server;
    private final List<String> messages = new ArrayList<>();

    ConsoleSender(StandInServer server) { this.server = server; }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String node) { return true; }
    @Override public void sendMessage(String message) { sendMessage(LegacyComponentSerializer.legacySection().deserialize(message)); }

    @Override
    public void sendMessage(Component message) {
        messages.add(StandInPlayer.plain(message));
        server.print("[console] ", message);
    }

    public List<String> messages() { return messages; }
}
