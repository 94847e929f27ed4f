// Stand-in for the Paper API: the server console as a command sender; it has every permission.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class ConsoleSender implements CommandSender {
    private final Server server;

    public ConsoleSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        server.print(ChatColor.stripColor(message));
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        // Grants even permissions defaulting to false or not-op, which Paper's console sender is
        // denied.
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
