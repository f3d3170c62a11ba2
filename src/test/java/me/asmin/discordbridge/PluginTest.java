package me.asmin.discordbridge;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.google.gson.JsonObject;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import stubs.DiscordStandIn;
import stubs.ServerMain;

/** Runs the plug-in as the server stand-in loads it, beside the Discord stand-in. */
abstract class PluginTest {
    /**
     * Started once, when the class is initialised; startDiscord wraps the checked exception
     * because a static initialiser cannot throw one.
     */
    static final DiscordStandIn DISCORD = startDiscord();
    /**
     * A copy-on-write list, because plug-in threads may append log lines while a test reads them.
     */
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    /**
     * Holding the logger in a static field keeps it, and the handler added below, from being
     * collected, since the logging manager keeps only weak references to loggers.
     */
    private static final Logger PLUGIN_LOGGER = Logger.getLogger("AsminDiscordBridge");

    static {
        PLUGIN_LOGGER.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                LOG.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    @TempDir
    Path folder;
    Server server;

    @AfterEach
    void stopServer() {
        // Skipped when the test never built a server or its main thread has already stopped, as
        // after server.stop() in a test, so the server is not stopped twice.
        if (server != null && server.getScheduler().isRunning())
            server.stop();
    }

    private static DiscordStandIn startDiscord() {
        try {
            return new DiscordStandIn().start();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    static String config(String token) {
        return "discord:\n  token: " + token + "\n  channel-id: '" + DiscordStandIn.STATUS + "'\n"
                + "  invite-link: https://discord.test/invite\nserver:\n  refresh-seconds: 30\n"
                + "admin-channel-id: '" + DiscordStandIn.ADMIN + "'\n"
                + "web:\n  host: 127.0.0.1\n  port: 25570\n  alloweddomains: [example.com]\n";
    }

    /** A server in the folder with the plug-in; config.yml written when given, players joined before the start. */
    Server server(String config, String... joins) throws Exception {
        LOG.clear();
        // With null no config.yml is written, so the plug-in must create its own defaults.
        if (config != null) {
            Files.createDirectories(folder.resolve("plugins/AsminDiscordBridge"));
            Files.writeString(folder.resolve("plugins/AsminDiscordBridge/config.yml"), config);
        }
        server = new Server(folder.toFile());
        // Loads the plug-in from the compiled classes, so the main sources must be built before
        // the tests run.
        ServerMain.load(server, new File("target/classes"));
        // These joins run before start, so the players are already online when the plug-in is
        // enabled.
        for (String join : joins)
            server.console("join " + join);
        server.start();
        return server;
    }

    /** A server whose bot has logged in and published its status message. */
    Server online(String... joins) throws Exception {
        server(config(DiscordStandIn.TOKEN), joins);
        // message-id appears in memory.yml only after the status message has been posted, which
        // marks the bot as logged in and working.
        await(() -> !memory("message-id").isEmpty());
        return server;
    }

    String memory(String key) {
        // A missing file or key gives "", which is why callers test isEmpty.
        return YamlConfiguration.loadConfiguration(folder.resolve("plugins/AsminDiscordBridge/memory.yml").toFile())
                .getString(key, "");
    }

    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 40_000;
        while (!condition.getAsBoolean()) {
            // fail throws, which ends the loop with a test failure after 40 s.
            if (System.currentTimeMillis() > deadline)
                fail("Timed out");
            try {
                Thread.sleep(50);
            } catch (InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /** Does what a Discord user does once the bot has made it possible (command registered, menu sent, modal open). */
    static void act(Runnable action) {
        await(() -> {
            try {
                action.run();
                return true;
            } catch (NoSuchElementException exception) {
                return false;
            }
        });
    }

    /** The newest message in the channel whose JSON holds the text, waited for. */
    static JsonObject awaitMessage(long channel, String text) {
        // find runs again after the wait, so a matching message posted in between is the one
        // returned.
        await(() -> find(channel, text) != null);
        return find(channel, text);
    }

    static JsonObject find(long channel, String text) {
        List<JsonObject> messages = DISCORD.messages(channel);
        // Walks from the end so the newest match wins; the whole JSON is searched, so text can
        // match ids, custom ids and embed fields as well as content.
        for (int i = messages.size() - 1; i >= 0; i--)
            if (messages.get(i).toString().contains(text))
                return messages.get(i);
        return null;
    }

    static long id(JsonObject message) {
        return message.get("id").getAsLong();
    }
}
