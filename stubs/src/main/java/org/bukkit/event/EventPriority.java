// Stand-in for the Paper server API (not served here): only what AsminDiscordBridge calls.
package org.bukkit.event;

public enum EventPriority {
    NORMAL, MONITOR
}
