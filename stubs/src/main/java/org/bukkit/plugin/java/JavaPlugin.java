// Stand-in for the Paper server API (not served here): only what AsminDiscordBridge calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.logging.log4j.LogManager;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    /** Hands the plug-in loggers' records on to log4j, as the server's console does. */
    private static final Handler TO_LOG4J = new Handler() {
        @Override
        public void publish(LogRecord record) {
            int level = record.getLevel().intValue();
            LogManager.getLogger(record.getLoggerName()).log(level >= Level.SEVERE.intValue()
                    ? org.apache.logging.log4j.Level.ERROR
                    : level >= Level.WARNING.intValue() ? org.apache.logging.log4j.Level.WARN
                            : org.apache.logging.log4j.Level.INFO,
                    "[" + record.getLoggerName() + "] " + record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private URLClassLoader loader;
    private File dataFolder;
    private Logger logger;
    private YamlConfiguration config;
    private volatile boolean enabled;

    /** Called by the stand-in server's plug-in loader. */
    public void init(Server server, String name, URLClassLoader loader, Iterable<String> commandNames) {
        this.server = server;
        this.loader = loader;
        this.dataFolder = new File(server.getFolder(), "plugins/" + name);
        this.logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        logger.removeHandler(TO_LOG4J);
        logger.addHandler(TO_LOG4J);
        commandNames.forEach(command -> commands.put(command, new PluginCommand(command)));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return logger.getName();
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public YamlConfiguration getConfig() {
        if (config == null)
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException exception) {
            logger.severe("Could not save config.yml: " + exception);
        }
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        URL resource = loader.findResource("config.yml");
        // A jar without config.yml is passed over silently here; Bukkit's saveDefaultConfig throws
        // IllegalArgumentException then.
        if (file.exists() || resource == null)
            return;
        dataFolder.mkdirs();
        try (InputStream in = resource.openStream()) {
            Files.copy(in, file.toPath());
        } catch (IOException exception) {
            logger.severe("Could not save config.yml: " + exception);
        }
    }
}
