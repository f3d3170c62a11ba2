/*
 * Keeps one status embed in a Discord channel up to date, listing online players ordered by
 * LuckPerms group weight, and marks it offline when the plugin stops. The id of that message is
 * kept in memory.yml so later starts edit it. Chat, join, quit and death lines are relayed to
 * channels switched on with the /czytaj-chat slash command: they are buffered per channel and
 * flushed every two seconds on the main thread. An optional admin channel holds a select-menu
 * panel that leads to kick and ban modals, a status embed and a console-command runner whose log
 * output is captured. An embedded HTTP server answers GET /status from a JSON snapshot that
 * publish and onDisable rebuild, and Bukkit work started from Discord callbacks is moved onto the
 * main thread with runTask.
 */
package me.asmin.discordbridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.entities.channel.middleman.MessageChannel;
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.StringSelectInteractionEvent;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.DefaultMemberPermissions;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.OptionData;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.dv8tion.jda.api.interactions.components.ActionRow;
import net.dv8tion.jda.api.interactions.components.selections.SelectOption;
import net.dv8tion.jda.api.interactions.components.selections.StringSelectMenu;
import net.dv8tion.jda.api.interactions.components.text.TextInput;
import net.dv8tion.jda.api.interactions.components.text.TextInputStyle;
import net.dv8tion.jda.api.interactions.modals.Modal;
import net.dv8tion.jda.api.interactions.modals.ModalMapping;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Acts as both the plugin entry point and the Bukkit listener, since onEnable registers the
 * instance with itself.
 */
public final class AsminDiscordBridge extends JavaPlugin implements Listener {
    /**
     * Matches one section-sign color or format code in any letter case; formatPrefix uses it only
     * to test whether a prefix still carries legacy codes.
     */
    private static final Pattern LEGACY_COLOR = Pattern.compile("(?i)§[0-9A-FK-OR]");
    /**
     * Matches "&#" followed by six hex digits. '&' followed by '#' is not a code that
     * translateAlternateColorCodes handles, so without this removal a text such as "&#FF00AA"
     * would survive as plain characters.
     */
    private static final Pattern HEX_COLOR = Pattern.compile("(?i)&#[0-9A-F]{6}");
    private static final Pattern ANSI_COLOR = Pattern.compile("(?:\\u001B\\[|\\[)[0-9;]*m");
    /**
     * At 20 ticks per second, 40 ticks is two seconds between relay flushes.
     */
    private static final long RELAY_FLUSH_TICKS = 40L;
    /**
     * Keeps each relayed chunk under Discord's 2000-character message limit, with room to spare.
     */
    private static final int RELAY_MAX_LENGTH = 1900;
    private JDA jda;
    private LuckPerms luckPerms;
    private File memoryFile;
    private YamlConfiguration memory;
    private BukkitTask refreshTask;
    private BukkitTask relayTask;
    private long channelId;
    /**
     * -1 means no admin panel. publishAdminPanel returns for any value that is not positive.
     */
    private long adminChannelId = -1L;
    private int embedColor;
    /**
     * Volatile because it is set on the main thread in onDisable and read by the save helpers,
     * which run inside JDA callback threads.
     */
    private volatile boolean shuttingDown;
    /**
     * Keyed by Discord channel id. A concurrent map is needed because async chat events, the
     * main-thread flush and JDA interaction threads all read or change it.
     */
    private final Map<Long, RelayState> relays = new ConcurrentHashMap<>();
    private HttpServer webServer;
    private ThreadPoolExecutor webExecutor;
    /**
     * Body served by /status. Until the first updateWebStatus call it reports offline with zero
     * players. The whole string is swapped at once, so HTTP threads always read a complete
     * snapshot.
     */
    private final AtomicReference<String> webStatusJson = new AtomicReference<>(
            "{\"server-online\":false,\"online-players\":0,\"online-players-nicks\":{}}\n");

    public void onEnable() {
        saveDefaultConfig();

        getConfig().addDefault("discord.invite-link", "https://invite.example/discord/");
        getConfig().addDefault("server.title-img", "https://cdn.example/logo-horizontal.webp");
        getConfig().addDefault("admin-channel-id", "");

        // copyDefaults together with saveConfig writes the defaults added above into config.yml,
        // so missing keys appear in the file.
        getConfig().options().copyDefaults(true);
        saveConfig();

        loadMemory();
        // The web server starts before the Discord settings are checked. If those settings are
        // invalid, disablePlugin runs onDisable, which stops the server again.
        startWebServer();

        getCommand("discord").setExecutor((sender, command, label, args) -> {
            String inviteLink = getConfig().getString("discord.invite-link", "https://invite.example/discord/");
            Component message = Component.text("Discord: ")
                    .append(Component.text(inviteLink).clickEvent(ClickEvent.openUrl(inviteLink)));
            sender.sendMessage(message);
            return true;
        });
        // Returning an empty list suppresses Bukkit's default player-name suggestions for
        // /discord.
        getCommand("discord").setTabCompleter((sender, command, alias, args) -> Collections.emptyList());
        getServer().getPluginManager().registerEvents(this, this);

        String token = getConfig().getString("discord.token", "").trim();
        String configuredChannel = getConfig().getString("discord.channel-id", "").trim();
        // The token must be non-empty and must differ from that literal, and the channel id must
        // consist only of digits. Otherwise the plugin disables itself and returns before any
        // Discord or LuckPerms setup.
        if (token.isEmpty() || token.equals("WSTAW_TOKEN_BOTA") || !configuredChannel.matches("\\d+")) {
            getLogger().severe("Uzupełnij discord.token i discord.channel-id w config.yml. Plugin zostaje wyłączony.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        channelId = Long.parseLong(configuredChannel);
        embedColor = parseColor(getConfig().getString("server.embed-color", "#90EE90"));
        // A blank admin-channel-id leaves adminChannelId at -1. A value that is not all digits
        // logs a warning and also leaves it at -1, so the admin panel stays off.
        String configuredAdminChannel = getConfig().getString("admin-channel-id", "").trim();
        if (!configuredAdminChannel.isEmpty()) {
            if (configuredAdminChannel.matches("\\d+")) {
                adminChannelId = Long.parseLong(configuredAdminChannel);
            } else {
                getLogger().warning("admin-channel-id jest nieprawidłowy. Panel administracyjny zostaje wyłączony.");
            }
        }

        // LuckPerms is optional. When it is missing or its provider is not ready, luckPerms stays
        // null, and weights and prefixes fall back to Integer.MIN_VALUE and "".
        if (getServer().getPluginManager().getPlugin("LuckPerms") != null) {
            try {
                luckPerms = LuckPermsProvider.get();
            } catch (IllegalStateException exception) {
                getLogger().warning("Nie udało się podłączyć do LuckPerms. Lista wyświetli same nicki.");
            }
        } else {
            getLogger().warning("LuckPerms nie jest zainstalowany. Lista wyświetli same nicki.");
        }

        try {
            // Building can throw a RuntimeException, which the catch below turns into a disabled
            // plugin. AdminListener handles interactions, and the anonymous listener waits for the
            // ready event.
            jda = JDABuilder.createDefault(token)
                    .enableIntents(GatewayIntent.GUILD_MESSAGES)
                    .addEventListeners(new AdminListener(), new ListenerAdapter() {
                        @Override
                        public void onReady(ReadyEvent event) {
                            getLogger().info("Połączono z Discordem jako " + event.getJDA().getSelfUser().getName());

                            // onReady runs on a JDA thread, while publish reads online players and
                            // the config, so the startup work is moved to the main thread. The
                            // start methods return early when their task already exists, so
                            // running this block twice does not double the timers.
                            getServer().getScheduler().runTask(AsminDiscordBridge.this, () -> {
                                publish(true);
                                startRefreshTask();
                                startRelayTask();
                                publishAdminPanel();
                                registerSlashCommands();
                            });
                        }
                    })
                    .build();
        } catch (RuntimeException exception) {
            getLogger().severe("Nie udało się uruchomić bota Discord: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    public void onDisable() {
        // Set first so that queued success callbacks stop scheduling memory saves and publish
        // stops sending while the plugin shuts down.
        shuttingDown = true;

        if (refreshTask != null)
            refreshTask.cancel();
        if (relayTask != null)
            relayTask.cancel();
        // Rewrites the JSON snapshot as offline with zero players before the HTTP server stops.
        updateWebStatus(false);

        if (webServer != null)
            webServer.stop(0);
        if (webExecutor != null)
            webExecutor.shutdownNow();

        if (jda == null)
            return;

        try {
            TextChannel channel = jda.getTextChannelById(channelId);
            String messageId = memory.getString("message-id", "");
            if (channel != null && !messageId.isBlank()) {
                // complete() blocks until Discord answers, so the OFFLINE edit lands before
                // shutdownNow closes the connection. A queued request could be lost at that point.
                channel.editMessageEmbedsById(messageId, createEmbed(false)).complete();
            }
        } catch (Exception exception) {
            getLogger().warning("Nie udało się ustawić statusu OFFLINE: " + exception.getMessage());
        } finally {
            // In finally, so the JDA client is shut down even when the offline edit throws.
            // Shutdown is then awaited for up to three seconds.
            jda.shutdownNow();
            try {
                jda.awaitShutdown(3, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag that the caught InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void startRefreshTask() {
        if (shuttingDown || refreshTask != null)
            return;

        // The interval in seconds comes from server.refresh-seconds, default 180, with a floor of
        // 30. For example, 10 becomes 30, which is 600 ticks. The first run also waits one full
        // interval, because onReady has already published once.
        long seconds = Math.max(30L, getConfig().getLong("server.refresh-seconds", 180L));
        refreshTask = getServer().getScheduler().runTaskTimer(this, () -> publish(true), seconds * 20L, seconds * 20L);
    }

    private void startRelayTask() {
        if (shuttingDown || relayTask != null)
            return;
        // Runs flushRelays on the main thread every two seconds, starting after the first delay of
        // the same length.
        relayTask = getServer().getScheduler().runTaskTimer(this, this::flushRelays, RELAY_FLUSH_TICKS,
                RELAY_FLUSH_TICKS);
    }

    private void registerSlashCommands() {
        if (jda == null)
            return;
        // The default permissions hide the command from non-administrators, but AdminListener
        // still checks the Administrator permission itself.
        SlashCommandData command = Commands.slash("czytaj-chat",
                "Włącza lub wyłącza przekazywanie czatu Minecraft na ten kanał")
                .addOptions(new OptionData(OptionType.STRING, "tryb", "on / off / pause", true)
                        .addChoice("on", "on")
                        .addChoice("off", "off")
                        .addChoice("pause", "pause"))
                .setDefaultPermissions(DefaultMemberPermissions.enabledFor(Permission.ADMINISTRATOR));

        for (Guild guild : jda.getGuilds()) {
            // updateCommands replaces the guild's whole command set with this single command. It
            // covers only the guilds the bot is in when this runs.
            guild.updateCommands().addCommands(command).queue(ignored -> {
            }, error -> getLogger().warning("Nie udało się zarejestrować komendy /czytaj-chat na " + guild.getName()
                    + ": " + error.getMessage()));
        }
    }

    /**
     * MONITOR priority with ignoreCancelled sees the final outcome of the event, so cancelled chat
     * is never relayed. The event can arrive off the main thread, so this path touches only the
     * concurrent map and the synchronized lists.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChat(AsyncChatEvent event) {
        if (relays.isEmpty())
            return;
        // Plain-text serialization drops formatting. Messages that are empty after trimming are
        // not relayed.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        if (message.isEmpty())
            return;
        Player player = event.getPlayer();
        // Builds a line such as "**ADMIN** Steve: hi" when the prefix is bold, or "Steve: hi" when
        // there is no prefix.
        relayMessage(formatPrefix(getPlayerPrefix(player)) + player.getName() + ": " + message);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // When the join message is null, the fallback text built from the player name is relayed
        // instead.
        relayComponent(event.joinMessage(), event.getPlayer().getName() + " dołączył do gry");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerQuit(PlayerQuitEvent event) {
        relayComponent(event.quitMessage(), event.getPlayer().getName() + " opuścił grę");
    }

    /**
     * Unlike the other handlers, this one has no ignoreCancelled, so it also runs for cancelled
     * death events.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        relayComponent(event.deathMessage(), event.getEntity().getName() + " zginął");
    }

    private void relayComponent(Component component, String fallback) {
        // Returning before serialization avoids any work when no channel is relaying.
        if (relays.isEmpty())
            return;
        String text = component == null ? fallback : PlainTextComponentSerializer.plainText().serialize(component);
        relayMessage(text);
    }

    private void relayMessage(String line) {
        if (relays.isEmpty() || line == null)
            return;
        // Color codes and ANSI sequences are removed, and CR and LF become spaces. This keeps each
        // event on one line, so splitMessage cuts only between events.
        String clean = ANSI_COLOR.matcher(ChatColor.stripColor(line)).replaceAll("").replace('\r', ' ').replace('\n',
                ' ').trim();
        if (clean.isEmpty())
            return;
        // Queue the line for every active relay; each queue is capped at 200 lines between flushes
        for (RelayState state : relays.values()) {
            // Paused relays receive nothing, so lines produced during a pause are dropped rather
            // than delivered later.
            if (state.paused)
                continue;
            synchronized (state.pending) {
                if (state.pending.size() < 200)
                    state.pending.add(clean);
            }
        }
    }

    /**
     * Runs on the main thread. For each relay it drains the pending lines under the list lock,
     * then sends them as one or more chunks. The id of each sent message is kept so that "off" can
     * delete it later.
     */
    private void flushRelays() {
        if (jda == null || relays.isEmpty())
            return;
        // Iterates over a copy, so relays added or removed by slash commands during the loop do
        // not affect this pass.
        for (RelayState state : new ArrayList<>(relays.values())) {
            if (state.paused)
                continue;
            List<String> lines = new ArrayList<>();
            synchronized (state.pending) {
                // The check and the drain happen under one lock, so lines added concurrently by
                // relayMessage land either in this batch or in the next one.
                if (state.pending.isEmpty())
                    continue;
                lines.addAll(state.pending);
                state.pending.clear();
            }
            // If "off" removed this state after the copy was taken, or "on" replaced it, the
            // drained lines are dropped instead of sent.
            if (relays.get(state.channelId) != state)
                continue;
            MessageChannel channel = jda.getChannelById(MessageChannel.class, state.channelId);
            if (channel == null) {
                // A channel the bot can no longer resolve is unregistered. The two-argument remove
                // leaves a newer state for the same id untouched.
                relays.remove(state.channelId, state);
                continue;
            }
            for (String chunk : splitMessage(String.join("\n", lines), RELAY_MAX_LENGTH)) {
                // An empty allowed-mentions list keeps relayed text such as @everyone or user
                // mentions from pinging anyone.
                channel.sendMessage(chunk)
                        .setAllowedMentions(Collections.emptyList())
                        .queue(message -> {
                            // The id is recorded only while this state is still registered, so
                            // messages whose send completes after "off" are not added to a list
                            // that was already cleared.
                            if (relays.get(state.channelId) == state)
                                state.messageIds.add(message.getId());
                        }, error -> getLogger()
                                .warning("Nie udało się wysłać czatu na Discord: " + error.getMessage()));
            }
        }
    }

    /**
     * Cuts at the last newline at or before max, or hard at max when there is none. For example,
     * with max 10, "aaaa\nbbbbbbbbb" becomes "aaaa" and "bbbbbbbbb", and 25 characters without
     * newlines become parts of 10, 10 and 5. An empty input returns an empty list.
     */
    private List<String> splitMessage(String text, int max) {
        List<String> parts = new ArrayList<>();
        while (text.length() > max) {
            int cut = text.lastIndexOf('\n', max);
            // A newline at index 0 would give an empty part, so it is treated like finding no
            // newline.
            if (cut <= 0)
                cut = max;
            parts.add(text.substring(0, cut));
            text = text.substring(cut);
            // Drops the newline at the cut, so the next part does not start with a blank line.
            if (text.startsWith("\n"))
                text = text.substring(1);
        }
        if (!text.isEmpty())
            parts.add(text);
        return parts;
    }

    /**
     * Clears the queued lines first, so a flush running at the same time has nothing left to send
     * for this relay. The ids are copied and cleared under the lock before any deletion request
     * goes out.
     */
    private void deleteRelayMessages(MessageChannel channel, RelayState state) {
        synchronized (state.pending) {
            state.pending.clear();
        }
        List<String> ids;
        synchronized (state.messageIds) {
            ids = new ArrayList<>(state.messageIds);
            state.messageIds.clear();
        }
        if (ids.isEmpty())
            return;

        // On the first failed bulk delete, fall back to deleting the messages one by one
        AtomicBoolean fallback = new AtomicBoolean();
        try {
            // purgeMessagesById returns one future per request. The error handler is attached to
            // every future, and the compareAndSet makes sure the fallback starts only once, even
            // when several futures fail.
            channel.purgeMessagesById(ids).forEach(future -> future.exceptionally(error -> {
                if (fallback.compareAndSet(false, true)) {
                    getLogger().warning(
                            "Nie udało się usunąć części historii czatu; próbuję pojedynczo: " + error.getMessage());
                    // The fallback deletes every id again, including messages the bulk request may
                    // already have removed. The empty error callback swallows those failures.
                    ids.forEach(id -> channel.deleteMessageById(id).queue(null, ignored -> {
                    }));
                }
                return null;
            }));
        } catch (RuntimeException exception) {
            getLogger().warning("Nie udało się usunąć historii czatu: " + exception.getMessage());
        }
    }

    private void publish(boolean online) {
        // The web snapshot is refreshed first, so /status stays current even when Discord is
        // unavailable or the channel is missing.
        updateWebStatus(online);

        if (jda == null || shuttingDown)
            return;
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            getLogger().warning("Nie znaleziono kanału Discord " + channelId + ". Sprawdź ID i dostęp bota.");
            return;
        }

        // With no stored id, a new message is sent and its id saved. Otherwise the stored message
        // is edited, and if the edit fails (for instance because the message was deleted), a new
        // one is sent and its id replaces the old one, so later cycles edit the replacement.
        String messageId = memory.getString("message-id", "");
        MessageEmbed embed = createEmbed(online);
        if (messageId.isBlank()) {
            channel.sendMessageEmbeds(embed).queue(
                    message -> saveMessageId(message.getId()),
                    error -> getLogger().warning("Nie udało się wysłać wiadomości statusowej: " + error.getMessage()));
            return;
        }

        channel.editMessageEmbedsById(messageId, embed).queue(
                ignored -> {
                },
                error -> {
                    getLogger().warning("Nie udało się edytować wiadomości statusowej; tworzę nową: "
                            + error.getMessage());
                    channel.sendMessageEmbeds(embed).queue(
                            message -> saveMessageId(message.getId()),
                            sendError -> getLogger().warning(
                                    "Nie udało się wysłać wiadomości statusowej: " + sendError.getMessage()));
                });
    }

    private void publishAdminPanel() {
        // Returns when no admin channel was configured (-1) or when Discord was never started.
        if (adminChannelId <= 0L || jda == null)
            return;
        TextChannel channel = jda.getTextChannelById(adminChannelId);
        if (channel == null) {
            getLogger().warning(
                    "Nie znaleziono kanału administracyjnego " + adminChannelId + ". Sprawdź admin-channel-id i dostęp bota.");
            return;
        }

        MessageEmbed embed = createAdminEmbed();
        String savedChannel = memory.getString("admin-channel-id", "");
        String messageId = memory.getString("admin-message-id", "");

        // The stored panel is reused only when it was posted in the admin channel configured now.
        // After a channel change a new panel is sent, and the old message is left where it is.
        if (messageId.isBlank() || !savedChannel.equals(String.valueOf(adminChannelId))) {
            sendAdminPanel(channel, embed);
            return;
        }
        // The edit sets the select menu again together with the embed, so the panel keeps its menu
        // after every start.
        channel.editMessageEmbedsById(messageId, embed)
                .setActionRow(createAdminMenu())
                .queue(ignored -> {
                }, error -> {
                    getLogger().warning("Nie udało się edytować panelu administracyjnego; tworzę nowy: " + error.getMessage());
                    sendAdminPanel(channel, embed);
                });
    }

    private void sendAdminPanel(TextChannel channel, MessageEmbed embed) {
        channel.sendMessageEmbeds(embed)
                .setActionRow(createAdminMenu())
                .queue(message -> saveAdminMessageId(message.getId()), error -> getLogger()
                        .warning("Nie udało się wysłać panelu administracyjnego: " + error.getMessage()));
    }

    /**
     * The four actions described here correspond to the option values of createAdminMenu.
     */
    private MessageEmbed createAdminEmbed() {
        return new EmbedBuilder()
                .setColor(new Color(embedColor))
                .setTitle("AsminDiscordBridge - AdminPanel")
                .setDescription("Wybierz akcję z menu poniżej:\n"
                        + "• **Kick Player** – wyrzuć gracza z podaniem powodu\n"
                        + "• **Ban Player** – zbanuj gracza (opcjonalnie także IP)\n"
                        + "• **Server Status** – TPS, MSPT i lista graczy (widoczne tylko dla Ciebie)\n"
                        + "• **Execute command as CONSOLE** – wykonaj komendę jako konsola")
                .setFooter("AsminDiscordBridge")
                .build();
    }

    private StringSelectMenu createAdminMenu() {
        // The menu id "admin:action" and the values "kick", "ban", "status" and "console" are
        // exactly the strings onStringSelectInteraction switches on, so both places must change
        // together.
        return StringSelectMenu.create("admin:action")
                .setPlaceholder("Wybierz akcję...")
                .addOptions(SelectOption.of("Kick Player", "kick").withDescription("Wyrzuć gracza z serwera"),
                        SelectOption.of("Ban Player", "ban").withDescription("Zbanuj gracza (opcjonalnie IP)"),
                        SelectOption.of("Server Status", "status").withDescription("TPS, MSPT i lista graczy"),
                        SelectOption.of("Execute command as CONSOLE", "console").withDescription("Wykonaj komendę jako konsola"))
                .build();
    }

    /**
     * Runs on the main thread because it reads the online players. It answers through the
     * interaction hook because the caller has already deferred the reply. The value of each option
     * is the player name, which later becomes part of the modal id.
     */
    private void replyPlayerSelect(StringSelectInteractionEvent event, String menuId, String placeholder) {
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        players.sort(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));

        if (players.isEmpty()) {
            event.getHook().sendMessage("Brak graczy online.").queue();
            return;
        }

        // A select menu holds at most 25 options
        StringSelectMenu.Builder menu = StringSelectMenu.create(menuId).setPlaceholder(placeholder);
        // Players are sorted case-insensitively first, so when more than 25 are online, the first
        // 25 by name are offered.
        players.stream().limit(StringSelectMenu.OPTIONS_MAX_AMOUNT)
                .forEach(player -> menu.addOptions(SelectOption.of(player.getName(), player.getName())
                        .withDescription("Wybierz " + player.getName())));

        String content = "Wybierz gracza:";
        if (players.size() > StringSelectMenu.OPTIONS_MAX_AMOUNT)
            content += " (pokazano 25 z " + players.size() + ")";
        event.getHook().sendMessage(content).addActionRow(menu.build()).queue();
    }

    /**
     * The player name is carried in the modal id as "admin:kick-modal:<name>", and
     * onModalInteraction recovers it by removing that prefix. The modal has to be the first
     * response, so the player-select event is never deferred.
     */
    private void openKickModal(StringSelectInteractionEvent event, String playerName) {
        TextInput reason = TextInput.create("reason", "Wpisz powód kicka", TextInputStyle.SHORT)
                .setPlaceholder("Podaj powód kicka")
                .setRequired(true)
                .setMaxLength(200)
                .build();
        event.replyModal(Modal.create("admin:kick-modal:" + playerName, "Kick Player: " + playerName)
                .addComponents(ActionRow.of(reason))
                .build()).queue();
    }

    private void openBanModal(StringSelectInteractionEvent event, String playerName) {
        TextInput reason = TextInput.create("reason", "Wpisz powód bana", TextInputStyle.SHORT)
                .setPlaceholder("Podaj powód bana")
                .setRequired(true)
                .setMaxLength(200)
                .build();
        // Three characters are enough for "tak", "nie" or "yes". isYes decides what the answer
        // means.
        TextInput banIp = TextInput.create("ban-ip", "Czy chcesz też bana na IP? (tak/nie)", TextInputStyle.SHORT)
                .setPlaceholder("tak lub nie")
                .setRequired(true)
                .setMaxLength(3)
                .build();

        event.replyModal(Modal.create("admin:ban-modal:" + playerName, "Ban Player: " + playerName)
                .addComponents(ActionRow.of(reason), ActionRow.of(banIp))
                .build()).queue();
    }

    /**
     * Called on the main thread after a deferred reply. getTPS gives the 1, 5 and 15 minute
     * averages. Locale.US forces a decimal point, so 19.987 becomes "19.99".
     */
    private MessageEmbed createAdminStatusEmbed() {
        double[] tps = Bukkit.getTPS();
        List<String> names = Bukkit.getOnlinePlayers().stream().map(Player::getName)
                .sorted(String.CASE_INSENSITIVE_ORDER).toList();
        String playerList = names.isEmpty() ? "Brak graczy online" : String.join(", ", names);

        return new EmbedBuilder()
                .setColor(new Color(embedColor))
                .setTitle("Server Status")
                .addField("TPS (1m / 5m / 15m)",
                        String.format(Locale.US, "%.2f / %.2f / %.2f", tps[0], tps[1], tps[2]), false)
                .addField("MSPT", String.format(Locale.US, "%.2f ms", Bukkit.getAverageTickTime()), true)
                .addField("Gracze online (" + names.size() + ")", truncate(playerList, 1000), false)
                .setFooter("AsminDiscordBridge")
                .build();
    }

    /**
     * A field that is missing, or blank after trimming, yields the fallback, so an empty reason
     * becomes the default text. Other values come back trimmed.
     */
    private String getModalValue(ModalInteractionEvent event, String id, String fallback) {
        ModalMapping mapping = event.getValue(id);
        if (mapping == null)
            return fallback;
        String value = mapping.getAsString().trim();
        return value.isEmpty() ? fallback : value;
    }

    private boolean isYes(String value) {
        // Case-insensitive after trimming, so " TAK " counts as yes. Null, "nie" and any other
        // text count as no.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("tak") || normalized.equals("yes") || normalized.equals("true")
                || normalized.equals("y") || normalized.equals("1");
    }

    private String truncate(String text, int max) {
        if (text == null)
            return "";
        // Keeps the first max characters and appends a 13-character marker, so the result can
        // exceed max. For example, max 1000 gives at most 1013 characters.
        return text.length() <= max ? text : text.substring(0, max) + "\n… (skrócono)";
    }

    /**
     * Called from a JDA success callback, so the memory update and the file write are moved to the
     * main thread. The channel id is stored beside the message id so publishAdminPanel can detect
     * a changed channel. Nothing is saved once shutdown has begun.
     */
    private void saveAdminMessageId(String messageId) {
        if (shuttingDown)
            return;
        getServer().getScheduler().runTask(this, () -> {
            memory.set("admin-message-id", messageId);
            memory.set("admin-channel-id", String.valueOf(adminChannelId));
            try {
                memory.save(memoryFile);
            } catch (IOException exception) {
                getLogger().severe("Nie udało się zapisać memory.yml: " + exception.getMessage());
            }
        });
    }

    /**
     * Handles slash commands, select menus and modals on JDA threads. The command and select
     * handlers check the Administrator permission themselves instead of relying on the command's
     * default permissions.
     */
    private final class AdminListener extends ListenerAdapter {
        @Override
        public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
            if (!event.getName().equals("czytaj-chat"))
                return;

            Member member = event.getMember();
            // getMember is null outside a guild, and that case is refused here together with
            // members who lack the permission.
            if (member == null || !member.hasPermission(Permission.ADMINISTRATOR)) {
                event.reply("Ta komenda wymaga uprawnień Administrator.").setEphemeral(true).queue();
                return;
            }
            if (event.getGuild() == null) {
                event.reply("Ta komenda działa tylko na serwerze.").setEphemeral(true).queue();
                return;
            }

            OptionMapping option = event.getOption("tryb");
            String mode = option == null ? "" : option.getAsString();
            MessageChannel channel = event.getChannel();
            // The relay is keyed by the channel where the command is used, so an administrator
            // switches a channel on by running the command inside it.
            long channelId = channel.getIdLong();

            switch (mode) {
                case "on" -> {
                    // computeIfAbsent keeps an existing state together with its recorded message
                    // ids, so resuming a paused relay still lets a later "off" delete the earlier
                    // history.
                    RelayState state = relays.computeIfAbsent(channelId, RelayState::new);
                    state.paused = false;
                    event.reply("Włączono przekazywanie czatu na tym kanale.").setEphemeral(true).queue();
                }
                case "pause" -> {
                    RelayState state = relays.get(channelId);
                    // Pausing a relay that is already paused gets the same "not active" reply as
                    // pausing one that does not exist.
                    if (state == null || state.paused) {
                        event.reply("Przekazywanie czatu nie jest aktywne na tym kanale.").setEphemeral(true).queue();
                        return;
                    }
                    // A paused relay neither queues new lines nor flushes, and its recorded
                    // message ids are kept for a later "off".
                    state.paused = true;
                    event.reply("Wstrzymano przekazywanie czatu. Historia została zachowana.")
                            .setEphemeral(true)
                            .queue();
                }
                case "off" -> {
                    // Removing the state first makes flushRelays drop any lines it has already
                    // drained and makes send callbacks stop recording ids. Setting paused also
                    // stops relayMessage calls that still hold this state.
                    RelayState state = relays.remove(channelId);
                    if (state == null) {
                        event.reply("Przekazywanie czatu nie było włączone na tym kanale.").setEphemeral(true).queue();
                        return;
                    }
                    state.paused = true;
                    // Counted before deleteRelayMessages clears the list, so the reply reports how
                    // many tracked messages are being deleted.
                    int count = state.messageIds.size();
                    deleteRelayMessages(channel, state);
                    event.reply("Wyłączono przekazywanie czatu i usuwam " + count + " wiadomości.")
                            .setEphemeral(true)
                            .queue();
                }
                default -> event.reply("Użyj: on, off lub pause.").setEphemeral(true).queue();
            }
        }

        @Override
        public void onStringSelectInteraction(StringSelectInteractionEvent event) {
            String id = event.getComponentId();
            // Components whose id does not start with "admin:" are left for other handlers.
            if (!id.startsWith("admin:"))
                return;
            Member member = event.getMember();
            if (member == null || !member.hasPermission(Permission.ADMINISTRATOR)) {
                event.reply("Ta komenda wymaga uprawnień Administrator.").setEphemeral(true).queue();
                return;
            }
            switch (id) {
                case "admin:action" -> {
                    // The menu allows a single choice, so only the first value is read.
                    String action = event.getValues().get(0);
                    switch (action) {
                        case "kick" -> {
                            // deferReply(true) acknowledges the interaction within Discord's
                            // three-second window and makes the later reply ephemeral. The player
                            // list is then built on the main thread and sent through the hook.
                            event.deferReply(true).queue();
                            getServer().getScheduler().runTask(AsminDiscordBridge.this,
                                    () -> replyPlayerSelect(event, "admin:kick-player", "Wybierz gracza do kicka"));
                        }
                        case "ban" -> {
                            event.deferReply(true).queue();
                            getServer().getScheduler().runTask(AsminDiscordBridge.this,
                                    () -> replyPlayerSelect(event, "admin:ban-player", "Wybierz gracza do bana"));
                        }
                        case "status" -> {
                            event.deferReply(true).queue();
                            getServer().getScheduler().runTask(AsminDiscordBridge.this,
                                    () -> event.getHook().sendMessageEmbeds(createAdminStatusEmbed()).queue());
                        }
                        // This action answers with a modal right away, because a modal must be the
                        // first response and cannot follow a deferred reply.
                        case "console" -> event.replyModal(Modal.create("admin:cmd-modal", "Execute command as CONSOLE")
                                .addComponents(ActionRow.of(TextInput.create("command", "Komenda", TextInputStyle.SHORT)
                                        .setPlaceholder("/list")
                                        .setRequired(true)
                                        .setMaxLength(300)
                                        .build()))
                                .build()).queue();
                        default -> {
                        }
                    }
                }
                // A player choice opens the kick modal directly, without deferring, for the same
                // reason.
                case "admin:kick-player" -> openKickModal(event, event.getValues().get(0));
                case "admin:ban-player" -> openBanModal(event, event.getValues().get(0));
                default -> {
                }
            }
        }

        @Override
        public void onModalInteraction(ModalInteractionEvent event) {
            String id = event.getModalId();
            if (id.startsWith("admin:kick-modal:")) {
                // The name comes from the modal id, so the target is looked up again on the main
                // thread and may have gone offline in the meantime.
                String playerName = id.substring("admin:kick-modal:".length());
                String reason = getModalValue(event, "reason", "Brak powodu");
                event.deferReply(true).queue();
                getServer().getScheduler().runTask(AsminDiscordBridge.this, () -> {
                    Player target = Bukkit.getPlayerExact(playerName);
                    if (target == null) {
                        event.getHook().sendMessage("Gracz **" + playerName + "** nie jest online.").queue();
                        return;
                    }
                    target.kick(Component.text("Zostałeś wyrzucony. Powód: " + reason));
                    event.getHook().sendMessage("Wyrzucono **" + playerName + "**. Powód: " + reason).queue();
                });
                return;
            }

            if (id.startsWith("admin:ban-modal:")) {
                String playerName = id.substring("admin:ban-modal:".length());
                String reason = getModalValue(event, "reason", "Brak powodu");
                // A missing or blank answer defaults to "nie", which isYes treats as false.
                boolean banIp = isYes(getModalValue(event, "ban-ip", "nie"));
                event.deferReply(true).queue();
                getServer().getScheduler().runTask(AsminDiscordBridge.this, () -> {
                    Player target = Bukkit.getPlayerExact(playerName);
                    // The online player's exact name is used when available. Otherwise the name
                    // taken from the modal id is banned.
                    String name = target != null ? target.getName() : playerName;
                    // The IP can only be banned while the player is online
                    String address = banIp && target != null && target.getAddress() != null
                            && target.getAddress().getAddress() != null
                            ? target.getAddress().getAddress().getHostAddress()
                            : null;
                    StringBuilder message = new StringBuilder("Zbanowano **").append(name).append("**. Powód: ")
                            .append(reason);
                    try {
                        // A null expiry makes the name ban permanent. The last argument is
                        // recorded as the source of the ban.
                        Bukkit.getBanList(BanList.Type.NAME).addBan(name, reason, null, "AsminDiscordBridge");
                        if (address != null) {
                            Bukkit.getBanList(BanList.Type.IP).addBan(address, reason, null, "AsminDiscordBridge");
                            message.append(" + IP ").append(address);
                        } else if (banIp) {
                            message.append(" (gracz offline – IP nie zostało zbanowane)");
                        }
                        // The player is kicked only after the bans are recorded, so the removal
                        // reason matches a ban that already exists.
                        if (target != null)
                            target.kick(Component.text("Zostałeś zbanowany. Powód: " + reason));
                    } catch (RuntimeException exception) {
                        // Runtime failures are added to the reply instead of escaping the
                        // scheduled task, so the administrator still gets an answer.
                        message.append("\nBłąd: ").append(exception.getMessage());
                    }
                    event.getHook().sendMessage(message.toString()).queue();
                });
                return;
            }

            if (!id.equals("admin:cmd-modal"))
                return;

            // All leading slashes are removed, so "//say hi" runs as "say hi". An empty command is
            // refused at once, without deferring.
            String command = getModalValue(event, "command", "").trim();
            while (command.startsWith("/"))
                command = command.substring(1);
            if (command.isEmpty()) {
                event.reply("Podaj komendę do wykonania.").setEphemeral(true).queue();
                return;
            }
            event.deferReply(true).queue();
            String finalCommand = command;
            // dispatchCommand runs on the main thread, and the capture is attached only around it.
            getServer().getScheduler().runTask(AsminDiscordBridge.this, () -> {
                // Capture console log output produced by the command
                ConsoleCapture capture = new ConsoleCapture();
                // The root logger is cast to the log4j core Logger so an appender can be attached.
                // The appender is started before it is attached, so it is ready for the first line
                // the command logs.
                Logger root = (Logger) LogManager.getRootLogger();
                capture.start();
                root.addAppender(capture);
                boolean dispatched;
                try {
                    dispatched = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCommand);
                } catch (RuntimeException exception) {
                    // An exception is recorded as captured text, and the command counts as not
                    // dispatched.
                    capture.add("Błąd: " + exception.getMessage());
                    dispatched = false;
                }
                boolean success = dispatched;
                // Give delayed output a few ticks before collecting it
                getServer().getScheduler().runTaskLater(AsminDiscordBridge.this, () -> {
                    root.removeAppender(capture);
                    capture.stop();
                    String output = capture.text();
                    // With no captured output, the reply text depends on whether Bukkit reported
                    // the command as dispatched.
                    if (output.isBlank())
                        output = success ? "Brak odpowiedzi w konsoli." : "Nieznana komenda lub brak odpowiedzi.";
                    event.getHook()
                            .sendMessageEmbeds(new EmbedBuilder()
                                    .setColor(new Color(embedColor))
                                    .setTitle("Rezultat komendy")
                                    .setDescription("```\n" + truncate(output.replace("```", "'''"), 3900) + "\n```")
                                    .setFooter("AsminDiscordBridge")
                                    .build())
                            .queue();
                }, 10L);
            });
        }
    }

    /**
     * One relay per channel. pending holds lines waiting for the next flush, messageIds holds the
     * ids of sent messages for deletion on "off", and paused stops both queueing and flushing.
     * Compound operations on the lists also lock the list itself.
     */
    private static final class RelayState {
        private final long channelId;
        private final List<String> pending = Collections.synchronizedList(new ArrayList<>());
        private final List<String> messageIds = Collections.synchronizedList(new ArrayList<>());
        private volatile boolean paused;

        private RelayState(long channelId) {
            this.channelId = channelId;
        }
    }

    private static final class ConsoleCapture extends AbstractAppender {
        private final List<String> lines = new ArrayList<>();

        private ConsoleCapture() {
            // The appender is named, has no filter, and passes false for ignoreExceptions. append
            // does not use the layout.
            super("AsminDiscordBridge-ConsoleCapture", null, PatternLayout.createDefaultLayout(), false, Property.EMPTY_ARRAY);
        }

        @Override
        public void append(LogEvent event) {
            // Only the formatted message text is kept, without level, time or logger name.
            String message = event.getMessage() == null ? null : event.getMessage().getFormattedMessage();
            if (message == null || message.isBlank())
                return;
            message = ANSI_COLOR.matcher(ChatColor.stripColor(message)).replaceAll("").trim();
            // Color codes are removed, and Bukkit's echo line for console commands is skipped, so
            // only the command's own output remains.
            if (message.isEmpty() || message.startsWith("CONSOLE issued server command:"))
                return;
            add(message);
        }

        private void add(String line) {
            // Locked because append runs on whichever thread logs, while add is also called from
            // the main thread. At most 200 lines are kept.
            synchronized (lines) {
                if (lines.size() < 200)
                    lines.add(line);
            }
        }

        private String text() {
            synchronized (lines) {
                return String.join("\n", lines).trim();
            }
        }
    }

    private void startWebServer() {
        if (!getConfig().getBoolean("web.enabled", true))
            return;
        // The port is clamped to 1..65535 (70000 becomes 65535, 0 becomes 1), default 25568. The
        // default host binds every interface.
        int port = Math.max(1, Math.min(65535, getConfig().getInt("web.port", 25568)));
        String host = getConfig().getString("web.host", "0.0.0.0").trim();
        try {
            webServer = HttpServer.create(new InetSocketAddress(host, port), 64);
            // Between one and two worker threads with a 32-slot queue. AbortPolicy rejects any
            // work beyond that instead of blocking.
            webExecutor = new ThreadPoolExecutor(1, 2, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32),
                    new ThreadPoolExecutor.AbortPolicy());
            webServer.setExecutor(webExecutor);
            webServer.createContext("/status", this::handleStatusRequest);
            webServer.start();
            getLogger().info("Serwer WWW działa na " + host + ":" + port + "/status");
        } catch (IOException | RuntimeException exception) {
            getLogger().severe("Nie udało się uruchomić serwera WWW na porcie " + port + ": "
                    + exception.getMessage());
            if (webServer != null)
                webServer.stop(0);
            if (webExecutor != null)
                webExecutor.shutdownNow();
            // With webServer null, updateWebStatus stops building JSON.
            webServer = null;
        }
    }

    private void handleStatusRequest(HttpExchange exchange) throws IOException {
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        String allowedOrigin = getAllowedOrigin(origin);
        // The matching Origin is echoed back with Vary: Origin. Requests without an allowed origin
        // get no CORS headers.
        if (allowedOrigin != null) {
            exchange.getResponseHeaders().set("Access-Control-Allow-Origin", allowedOrigin);
            exchange.getResponseHeaders().set("Vary", "Origin");
        }
        // CORS preflight is answered only for configured origins
        if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
            if (allowedOrigin == null) {
                exchange.sendResponseHeaders(403, -1L);
            } else {
                exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, OPTIONS");
                exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type");
                exchange.sendResponseHeaders(204, -1L);
            }
            exchange.close();
            return;
        }
        // The context "/status" also matches longer paths such as "/status/x", so the exact path
        // is checked here. Other paths and other methods get 405 with no body.
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod()) || !"/status".equals(exchange.getRequestURI().getPath())) {
            exchange.getResponseHeaders().set("Allow", "GET");
            exchange.sendResponseHeaders(405, -1L);
            exchange.close();
            return;
        }
        // Only the prepared snapshot is read, so HTTP threads never touch Bukkit state.
        byte[] body = webStatusJson.get().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // The length is given in bytes, not characters, because names can contain multi-byte UTF-8
        // characters.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /**
     * Only http and https origins with a host qualify. The host must equal one configured entry
     * after that entry is lowercased; subdomains do not match and the port is ignored. The origin
     * is returned as the client sent it.
     */
    private String getAllowedOrigin(String origin) {
        if (origin == null || origin.isBlank())
            return null;
        try {
            URI uri = new URI(origin);
            String host = uri.getHost();
            if (host == null
                    || (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())))
                return null;
            for (String domain : getConfig().getStringList("web.alloweddomains")) {
                String allowed = domain == null ? "" : domain.trim().toLowerCase();
                if (!allowed.isEmpty() && host.equals(allowed))
                    return origin;
            }
        } catch (URISyntaxException ignored) {
        }
        return null;
    }

    /**
     * Runs on the main thread, from publish and onDisable. Players are ordered by weight, highest
     * first, then by name. Nicks go into an object with keys "1", "2" and so on; two players give
     * {"1":"Alice","2":"Bob"}, and offline gives count 0 and {}.
     */
    private void updateWebStatus(boolean online) {
        if (webServer == null)
            return;
        List<String> names = online
                ? getServer().getOnlinePlayers().stream()
                        .sorted(Comparator.comparingInt(this::getPlayerWeight).reversed()
                                .thenComparing(Player::getName, String.CASE_INSENSITIVE_ORDER))
                        .map(player -> ChatColor.stripColor(player.getName()))
                        .toList()
                : Collections.emptyList();
        // The initial capacity is only a size estimate of about 24 characters per name.
        StringBuilder json = new StringBuilder(64 + names.size() * 24);
        json.append("{\"server-online\":").append(online)
                .append(",\"online-players\":").append(names.size())
                .append(",\"online-players-nicks\":{");
        for (int i = 0; i < names.size(); i++) {
            if (i > 0)
                json.append(',');
            json.append('"').append(i + 1).append("\":\"")
                    .append(jsonEscape(names.get(i))).append('"');
        }
        json.append("}}\n");
        webStatusJson.set(json.toString());
    }

    /**
     * The backslash is escaped first, so the backslashes added for quotes, CR and LF are not
     * doubled again.
     */
    private String jsonEscape(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    /**
     * Uses the same ordering as the web snapshot, and each line is the formatted prefix followed
     * by the name. Offline, or with nobody online, the list shows the default text and the count
     * in the header is 0.
     */
    private MessageEmbed createEmbed(boolean online) {
        String status = online ? "🟢 ONLINE" : "🔴 OFFLINE";
        StringBuilder players = new StringBuilder();

        if (online) {
            getServer().getOnlinePlayers().stream()
                    .sorted(Comparator.comparingInt(this::getPlayerWeight).reversed()
                            .thenComparing(Player::getName, String.CASE_INSENSITIVE_ORDER))
                    .forEach(player -> {
                        if (players.length() > 0)
                            players.append('\n');
                        players.append(formatPrefix(getPlayerPrefix(player)))
                                .append(ChatColor.stripColor(player.getName()));
                    });
        }

        if (players.length() == 0)
            players.append("Brak graczy online");
        // The list is cut to 1000 characters and the 17-character marker is appended, giving at
        // most 1017 characters, within the 1024 field limit. The header still shows the full
        // online count.
        if (players.length() > 1000) {
            players.setLength(1000);
            players.append("\n… lista skrócona");
        }

        return new EmbedBuilder()
                .setColor(new Color(embedColor))
                .setImage(getConfig().getString("server.title-img",
                        "https://cdn.example/logo-horizontal.webp"))
                .addField("Status Serwera", status, false)
                .addField("Aktywni gracze / Online Players (" + (online ? getServer().getOnlinePlayers().size() : 0)
                        + ")", players.toString(), false)
                .setFooter("AsminDiscordBridge")
                .build();
    }

    /**
     * Returns the highest weight among the groups the user inherits, and groups without a weight
     * count as Integer.MIN_VALUE. The same value is used without LuckPerms or without a loaded
     * user, so the reversed comparator puts such players last, ordered by name.
     */
    private int getPlayerWeight(Player player) {
        if (luckPerms == null)
            return Integer.MIN_VALUE;
        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        if (user == null)
            return Integer.MIN_VALUE;
        return user.getInheritedGroups(QueryOptions.defaultContextualOptions()).stream()
                .mapToInt(group -> group.getWeight().orElse(Integer.MIN_VALUE))
                .max()
                .orElse(Integer.MIN_VALUE);
    }

    /**
     * Reads the cached prefix in the default context. A missing plugin, user or prefix gives "".
     */
    private String getPlayerPrefix(Player player) {
        if (luckPerms == null)
            return "";
        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        if (user == null)
            return "";
        String prefix = user.getCachedData().getMetaData(QueryOptions.defaultContextualOptions()).getPrefix();
        return prefix == null ? "" : prefix;
    }

    /**
     * Removes hex codes, translates '&' codes, and keeps the plain text. For example, "&c&lADMIN"
     * becomes "§c§lADMIN", which has a bold code, so the result is "**ADMIN** ". "&7VIP" gives
     * "VIP ". A prefix that holds only codes gives "".
     */
    private String formatPrefix(String prefix) {
        if (prefix == null)
            return "";
        String translated = HEX_COLOR.matcher(prefix).replaceAll("");
        translated = ChatColor.translateAlternateColorCodes('&', translated);
        String plain = ChatColor.stripColor(translated).trim();
        if (plain.isEmpty())
            return "";
        // Bold prefixes are rendered in Discord markdown bold
        return LEGACY_COLOR.matcher(translated).find() && translated.matches("(?s).*§[lL].*")
                ? "**" + plain + "** "
                : plain + " ";
    }

    private int parseColor(String hex) {
        try {
            // Every '#' is removed and the rest is parsed as hex, so "#90EE90" gives 9498256. Text
            // that is not valid hex falls back to that same color.
            return Integer.parseInt(hex.trim().replace("#", ""), 16);
        } catch (NumberFormatException exception) {
            getLogger().warning("Nieprawidłowy server.embed-color; używam #90EE90.");
            return 0x90EE90;
        }
    }

    private void loadMemory() {
        memoryFile = new File(getDataFolder(), "memory.yml");
        // The data folder is created when the file is missing, so later saves can write it.
        // loadConfiguration returns an empty configuration when the file does not exist.
        if (!memoryFile.exists())
            getDataFolder().mkdirs();
        memory = YamlConfiguration.loadConfiguration(memoryFile);
    }

    /**
     * Called from JDA success callbacks, so the memory update and the file write run on the main
     * thread. Once shutdown has begun, nothing is saved.
     */
    private void saveMessageId(String messageId) {
        if (shuttingDown)
            return;
        getServer().getScheduler().runTask(this, () -> {
            memory.set("message-id", messageId);
            try {
                memory.save(memoryFile);
            } catch (IOException exception) {
                getLogger().severe("Nie udało się zapisać memory.yml: " + exception.getMessage());
            }
        });
    }
}
