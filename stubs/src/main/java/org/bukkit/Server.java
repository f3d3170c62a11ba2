// Stand-in for the Paper server API (not served here): only what AsminDiscordBridge calls.
// Also the host: players, ban lists, the console's commands.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private static final Logger LOG = LogManager.getLogger("Server");
    private final File folder;
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<BanList.Type, BanList> banLists = new EnumMap<>(Map.of(BanList.Type.NAME, new BanList(),
            BanList.Type.IP, new BanList()));
    private final CommandSender console = new CommandSender("CONSOLE");
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);

    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    public File getFolder() {
        return folder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        // A snapshot in hash order here; Bukkit returns a live, unmodifiable view in join order.
        return List.copyOf(players.values());
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public BanList getBanList(BanList.Type type) {
        return banLists.get(type);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** Starts the main thread and enables the given plug-ins, all loaded already. */
    public void start() {
        scheduler.start();
        scheduler.runAndWait(() -> pluginManager.getPlugins().forEach(pluginManager::enablePlugin));
    }

    public void stop() {
        scheduler.runAndWait(() -> {
            List<JavaPlugin> plugins = pluginManager.getPlugins();
            for (int i = plugins.size() - 1; i >= 0; i--)
                pluginManager.disablePlugin(plugins.get(i));
        });
        try {
            scheduler.shutdown();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            // Logs the answer instead of sending it to the sender, with the maximum fixed at 20;
            // the real command replies to whoever ran it and reads the limit from the server
            // settings.
            case "list" -> LOG.info("There are " + players.size() + " of a max of 20 players online: "
                    + String.join(", ", players.values().stream().map(Player::getName).sorted().toList()));
            case "banlist" -> LOG.info("Banned players: " + banLists.get(BanList.Type.NAME) + ", banned IPs: "
                    + banLists.get(BanList.Type.IP));
            case "stop" -> stop();
            default -> {
                PluginCommand command = pluginManager.getPlugins().stream().filter(JavaPlugin::isEnabled)
                        .map(plugin -> plugin.getCommand(words[0])).filter(found -> found != null).findFirst()
                        .orElse(null);
                if (command == null) {
                    LOG.info("Unknown command. Type \"/help\" for help.");
                    return false;
                }
                // Passes the typed word as the label and the remaining words as arguments, e.g.
                // "discord a b" gives label discord and args [a, b].
                return command.execute(sender, words[0], List.of(words).subList(1, words.length).toArray(String[]::new));
            }
        }
        return true;
    }

    /** One console line, run on the main thread: a server command, or join, chat, quit or kill for a player. */
    public void console(String line) {
        String[] words = line.trim().split(" +", 3);
        Player player = words.length > 1 ? getPlayerExact(words[1]) : null;
        scheduler.runAndWait(() -> {
            switch (words[0]) {
                // Join is not refused on a duplicate name: the new player replaces the stored one
                // without a quit event, unlike a real server, which disconnects the older session.
                case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
                case "chat", "quit", "kill" -> {
                    if (player == null)
                        LOG.info("No player named " + (words.length > 1 ? words[1] : ""));
                    else if (words[0].equals("quit"))
                        remove(player);
                    else if (words[0].equals("kill"))
                        fire(new PlayerDeathEvent(player, Component.text(player.getName() + " died")),
                                player.getName() + " died");
                    else if (words.length > 2 && words[2].startsWith("/")) {
                        LOG.info(player.getName() + " issued server command: " + words[2]);
                        dispatchCommand(player, words[2].substring(1));
                    } else if (words.length > 2) {
                        fire(new AsyncChatEvent(player, Component.text(words[2])), "<" + player.getName() + "> " + words[2]);
                    }
                }
                default -> dispatchCommand(console, line);
            }
        });
    }

    private void join(String name, String ip) {
        if (banLists.get(BanList.Type.NAME).isBanned(name) || banLists.get(BanList.Type.IP).isBanned(ip)) {
            LOG.info(name + " (/" + ip + ") lost connection: You are banned from this server");
            return;
        }
        Player player = new Player(this, name, ip);
        players.put(name.toLowerCase(Locale.ROOT), player);
        fire(new PlayerJoinEvent(player, Component.text(name + " joined the game")), name + " joined the game");
    }

    public void kick(Player player, Component reason) {
        LOG.info(player.getName() + " was kicked: " + PlainTextComponentSerializer.plainText().serialize(reason));
        remove(player);
    }

    private void remove(Player player) {
        if (players.remove(player.getName().toLowerCase(Locale.ROOT)) != null)
            fire(new PlayerQuitEvent(player, Component.text(player.getName() + " left the game")),
                    player.getName() + " left the game");
    }

    private void fire(PlayerEvent event, String line) {
        pluginManager.callEvent(event);
        LOG.info(line);
    }
}
