// Stand-in for the Paper server API (not served here): only what AsminDiscordBridge calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public abstract class PlayerEvent {
    protected final Player player;
    protected final Component message;

    protected PlayerEvent(Player player, Component message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }
}
