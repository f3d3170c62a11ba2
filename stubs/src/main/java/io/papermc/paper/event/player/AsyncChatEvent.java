// Stand-in for the Paper server API (not served here): only what AsminDiscordBridge calls.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public final class AsyncChatEvent extends PlayerEvent {
    public AsyncChatEvent(Player player, Component message) {
        super(player, message);
    }

    public Component message() {
        return message;
    }
}
