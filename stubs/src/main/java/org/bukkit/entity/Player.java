// Stand-in for the Paper server API (not served here): only what AsminDiscordBridge calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public final class Player extends CommandSender {
    private final Server server;
    private final InetSocketAddress address;

    public Player(Server server, String name, String ip) {
        super(name);
        this.server = server;
        this.address = new InetSocketAddress(ip, 25565);
    }

    public UUID getUniqueId() {
        // Always the offline, name-based UUID; Paper gives the account UUID in online mode.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + getName()).getBytes(StandardCharsets.UTF_8));
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public void kick(Component reason) {
        server.kick(this, reason);
    }
}
