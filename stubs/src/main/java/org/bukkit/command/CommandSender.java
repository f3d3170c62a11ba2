// Stand-in for the Paper server API (not served here): only what AsminDiscordBridge calls.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.apache.logging.log4j.LogManager;

public class CommandSender {
    /** What this sender was sent, for the console to show and the tests to read. */
    public final List<Component> received = new CopyOnWriteArrayList<>();
    private final String name;

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(Component message) {
        received.add(message);
        LogManager.getLogger("Server").info("[-> " + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
