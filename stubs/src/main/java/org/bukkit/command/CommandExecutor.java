// Stand-in for the Paper server API (not served here): only what AsminDiscordBridge calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
