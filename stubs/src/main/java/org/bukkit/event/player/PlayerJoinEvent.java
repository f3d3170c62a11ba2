// Stand-in for the Paper server API (not served here): only what AsminDiscordBridge calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public final class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player, Component message) {
        super(player, message);
    }

    public Component joinMessage() {
        return message;
    }
}
