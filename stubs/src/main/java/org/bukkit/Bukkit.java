// Stand-in for the Paper server API (not served here): only what AsminDiscordBridge calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Bukkit {
    /**
     * Replaced by each new Server here; Bukkit refuses to set its server twice.
     */
    static Server server;

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static double[] getTPS() {
        return server.getScheduler().getTPS();
    }

    public static double getAverageTickTime() {
        return server.getScheduler().getAverageTickTime();
    }

    public static BanList getBanList(BanList.Type type) {
        return server.getBanList(type);
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }
}
