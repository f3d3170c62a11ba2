// Stand-in for the Paper server API (not served here): only what AsminDiscordBridge calls.
// Also the host's plug-in loader: plugin.yml, a class loader per plug-in, @EventHandler dispatch.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginManager {
    private static final Logger LOG = LogManager.getLogger("Server");

    private record Handler(JavaPlugin plugin, Listener listener, Method method) {
    }

    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Loads a plug-in jar (or classes folder) through its plugin.yml in a class loader of its own. */
    @SuppressWarnings("unchecked")
    public void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            // Only main, name and commands are read and nothing is validated; Bukkit rejects a
            // plugin.yml without a version.
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor()
                .newInstance();
        Map<String, Object> commands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        add(plugin, (String) description.get("name"), loader, commands.keySet());
    }

    public void add(JavaPlugin plugin, String name, URLClassLoader loader, Iterable<String> commands) {
        plugin.init(server, name, loader, commands);
        plugins.put(name, plugin);
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public List<JavaPlugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    public void enablePlugin(JavaPlugin plugin) {
        LOG.info("Enabling " + plugin.getName());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable error) {
            LOG.error("Error enabling " + plugin.getName(), error);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled())
            return;
        LOG.info("Disabling " + plugin.getName());
        plugin.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable error) {
            LOG.error("Error disabling " + plugin.getName(), error);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are scanned, and priority and ignoreCancelled are ignored, so
        // handlers run in registration order; Bukkit also takes the listener's own non-public
        // methods and orders handlers by priority.
        for (Method method : listener.getClass().getMethods())
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1)
                handlers.add(new Handler(plugin, listener, method));
    }

    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event))
                continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException error) {
                LOG.error("Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName(), error);
            }
        }
    }
}
