// Stand-in for the Paper server API (not served here): only what AsminDiscordBridge calls.
package org.bukkit.event.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public final class PlayerDeathEvent extends PlayerEvent {
    public PlayerDeathEvent(Player player, Component message) {
        super(player, message);
    }

    public Player getEntity() {
        return player;
    }

    public Component deathMessage() {
        return message;
    }
}
