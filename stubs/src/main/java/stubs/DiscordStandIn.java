// Stand-in for Discord (a server that can't be had here). JDA reaches it unchanged, through JVM settings only:
// stubs/hosts sends discord.com to 127.0.0.1 (REST, port 443) and gateway.discord.gg to 127.0.0.2 (gateway, 443),
// and the trust store is this stand-in's own certificate, made with keytool when missing. One guild with a status,
// an admin and a chat channel, an administrator and a plain member; the bot owns the guild. Messages are kept for
// real. Its console acts as a Discord user; it prints every message, edit, deletion, reply and modal of the bot.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public final class DiscordStandIn {
    public static final String TOKEN = "stand-in-bot-token";
    public static final long GUILD = 1100, STATUS = 1101, ADMIN = 1102, CHAT = 1103;
    public static final long BOT = 1200, ADMIN_USER = 1201, MEMBER_USER = 1202, ADMIN_ROLE = 1300;
    private static final Map<String, Long> CHANNELS = Map.of("status", STATUS, "admin", ADMIN, "chat", CHAT);
    private static final Map<String, Long> USERS = Map.of("admin", ADMIN_USER, "member", MEMBER_USER);
    private static final Gson GSON = new Gson();
    private final Map<Long, JsonObject> messages = new ConcurrentSkipListMap<>();
    private final Map<String, JsonObject> interactions = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> commands = new ConcurrentHashMap<>();
    private final Gateway gateway = new Gateway();
    private volatile JsonObject modal;
    private long lastId;

    public static void main(String[] args) throws Exception {
        DiscordStandIn discord = new DiscordStandIn().start();
        System.out.println("Discord stand-in: token " + TOKEN + ", channels status " + STATUS + ", admin " + ADMIN
                + ", chat " + CHAT + "; users admin and member");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null;) {
            String[] words = line.trim().split(" +", 5);
            try {
                switch (words[0]) {
                    case "slash" -> discord.slash(user(words[1]), CHANNELS.get(words[2]), words[3],
                            words.length > 4 ? words[4] : null);
                    case "select" -> discord.select(user(words[1]), Long.parseLong(words[2]), words[3]);
                    case "modal" -> discord.submit(user(words[1]), line.trim().split(" +", 3)[2]);
                    case "delete" -> discord.delete(words[1]);
                    case "list" -> discord.messages(CHANNELS.get(words[1])).forEach(m -> print("message", m));
                    default -> System.out.println("Commands: slash USER CHANNEL COMMAND [VALUE] | select USER MESSAGE VALUE"
                            + " | modal USER id=value|id=value | delete MESSAGE | list CHANNEL"
                            + " (USER: admin, member; CHANNEL: status, admin, chat)");
                }
            } catch (RuntimeException exception) {
                System.out.println("Error: " + exception.getMessage());
            }
        }
    }

    private static long user(String name) {
        if (!USERS.containsKey(name))
            throw new NoSuchElementException("No user " + name);
        return USERS.get(name);
    }

    public DiscordStandIn start() throws Exception {
        SSLContext ssl = sslContext();
        HttpsServer rest = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(ssl));
        rest.setExecutor(Executors.newCachedThreadPool());
        rest.createContext("/", this::handle);
        rest.start();
        gateway.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        gateway.start();
        gateway.started.await();
        return this;
    }

    private static SSLContext sslContext() throws Exception {
        File store = new File(System.getProperty("javax.net.ssl.trustStore", "stubs/discord.p12"));
        if (!store.isFile() && new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "discord", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=discord.com",
                "-ext", "SAN=dns:discord.com,dns:gateway.discord.gg", "-storetype", "PKCS12", "-keystore",
                store.getPath(), "-storepass", "changeit").inheritIO().start().waitFor() != 0)
            throw new IOException("keytool could not make " + store);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(store, "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** The channel's messages, oldest first, ephemeral replies included. */
    public List<JsonObject> messages(long channel) {
        return messages.values().stream().filter(m -> m.get("channel_id").getAsLong() == channel).toList();
    }

    public void slash(long user, long channel, String name, String value) {
        JsonObject command = commands.get(name);
        // Registered default_member_permissions are not checked; Discord keeps members lacking
        // them from using the command.
        if (command == null)
            throw new NoSuchElementException("No command /" + name + " on this guild");
        JsonArray options = new JsonArray();
        // Only the first option can be filled, and always as type 3, a string; Discord sends each
        // option with its declared type.
        if (value != null)
            options.add(json("name", command.getAsJsonArray("options").get(0).getAsJsonObject().get("name"), "type", 3,
                    "value", value));
        interact(2, user, channel, json("id", command.get("id"), "name", name, "type", 1, "options", options), null);
    }

    public void select(long user, long messageId, String value) {
        JsonObject message = message(String.valueOf(messageId));
        for (JsonElement row : message.getAsJsonArray("components"))
            for (JsonElement menu : row.getAsJsonObject().getAsJsonArray("components"))
                for (JsonElement option : menu.getAsJsonObject().getAsJsonArray("options"))
                    if (option.getAsJsonObject().get("value").getAsString().equals(value)) {
                        // Only one value is sent, from the first menu holding it, and always as
                        // component type 3; Discord reports the menu's own type and every value
                        // picked.
                        interact(3, user, message.get("channel_id").getAsLong(), json("custom_id",
                                menu.getAsJsonObject().get("custom_id"), "component_type", 3, "values", List.of(value)),
                                message);
                        return;
                    }
        throw new NoSuchElementException("No option " + value + " in message " + messageId);
    }

    /** Submits the modal the bot opened last, its fields given as id=value|id=value. */
    public void submit(long user, String values) {
        // Only the latest modal is kept and any user may submit it; Discord shows a modal only to
        // the user who opened it.
        JsonObject opened = modal;
        if (opened == null)
            throw new NoSuchElementException("No modal is open");
        modal = null;
        JsonArray rows = new JsonArray();
        for (String pair : values.split("\\|")) {
            String[] field = pair.split("=", 2);
            rows.add(json("type", 1, "components", List.of(json("type", 4, "custom_id", field[0].trim(), "value",
                    field.length > 1 ? field[1].trim() : ""))));
        }
        interact(5, user, opened.get("channel").getAsLong(), json("custom_id", opened.get("custom_id"), "components", rows),
                null);
    }

    public void delete(String id) {
        if (messages.remove(Long.parseLong(id)) == null)
            throw new NoSuchElementException("Unknown Message");
        // No gateway event follows a deletion, creation or edit; Discord would dispatch
        // MESSAGE_DELETE to a bot with the guild-messages intent.
        System.out.println("[deleted " + id + "]");
    }

    private void interact(int type, long user, long channel, JsonObject data, JsonObject message) {
        long id = nextId();
        JsonObject interaction = json("id", id, "application_id", BOT, "type", type, "token", "token" + id, "version", 1,
                "guild_id", GUILD, "guild", json("id", GUILD, "locale", "pl"), "channel_id", channel, "channel",
                channel(channel), "member", member(user), "authorizing_integration_owners", json("0", GUILD), "context",
                0, "locale", "pl", "data", data);
        if (message != null)
            interaction.add("message", message);
        // Tokens never expire here and may be answered more than once; Discord drops them after 15
        // minutes and refuses a second response with code 40060.
        interactions.put("token" + id, interaction);
        gateway.dispatch("INTERACTION_CREATE", interaction);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceFirst("^/api/v\\d+/", "").split("/");
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
        int status = 200;
        JsonElement answer = null;
        try {
            if (!path[0].equals("interactions") && !path[0].equals("webhooks")
                    && !("Bot " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                answer = json("message", "401: Unauthorized", "code", 0);
            } else if (path[0].equals("users")) {
                answer = user(BOT);
            } else if (path[0].equals("channels") && path.length == 3) {
                answer = create(Long.parseLong(path[1]), body.getAsJsonObject());
            } else if (path[0].equals("channels") && path[3].equals("bulk-delete")) {
                body.getAsJsonObject().getAsJsonArray("messages").forEach(id -> delete(id.getAsString()));
            } else if (path[0].equals("channels") && method.equals("PATCH")) {
                answer = edit(path[3], body.getAsJsonObject());
            } else if (path[0].equals("channels") && method.equals("DELETE")) {
                delete(path[3]);
            } else if (path[0].equals("applications")) {
                // Commands left out of a later list stay registered; Discord's bulk overwrite
                // replaces the whole set.
                answer = register(body.getAsJsonArray());
            } else if (path[0].equals("interactions")) {
                callback(interaction(path[2]), body.getAsJsonObject());
            } else if (path[0].equals("webhooks")) {
                // The first follow-up takes the place of a deferred reply, ephemeral as that one was
                JsonObject interaction = interaction(path[2]), message = body.getAsJsonObject();
                JsonElement deferredFlags = interaction.remove("deferred_flags");
                if (deferredFlags != null)
                    message.addProperty("flags", deferredFlags.getAsInt() | flags(message));
                message.addProperty("webhook_id", String.valueOf(BOT));
                // Any webhooks request, an edit or deletion of @original included, posts a new
                // message; Discord edits or deletes the original response for those.
                answer = create(interaction.get("channel_id").getAsLong(), message);
            } else {
                status = 404;
                answer = json("message", "404: Not Found", "code", 0);
            }
        } catch (NoSuchElementException exception) {
            status = 404;
            answer = json("message", exception.getMessage(), "code",
                    exception.getMessage().equals("Unknown Message") ? 10008 : 10062);
        }
        byte[] bytes = answer == null ? new byte[0] : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 204 : status, answer == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject interaction(String token) {
        JsonObject interaction = interactions.get(token);
        if (interaction == null)
            throw new NoSuchElementException("Unknown interaction");
        return interaction;
    }

    private void callback(JsonObject interaction, JsonObject body) {
        int type = body.get("type").getAsInt();
        JsonObject data = body.getAsJsonObject("data");
        if (type == 4) {
            create(interaction.get("channel_id").getAsLong(), data);
        } else if (type == 9) {
            data.add("channel", interaction.get("channel_id"));
            modal = data;
            System.out.println("[modal]" + strings(data, new StringBuilder()));
        } else {
            // Any other type, 7 included, is only recorded as deferred; Discord's type 7 edits the
            // component's message at once.
            interaction.addProperty("deferred_flags", flags(data));
            System.out.println("[deferred reply to interaction " + interaction.get("id") + "]");
        }
    }

    private JsonArray register(JsonArray list) {
        for (JsonElement command : list) {
            JsonObject registered = command.getAsJsonObject();
            registered.addProperty("id", String.valueOf(nextId()));
            registered.addProperty("application_id", String.valueOf(BOT));
            registered.addProperty("guild_id", String.valueOf(GUILD));
            commands.put(registered.get("name").getAsString(), registered);
            System.out.println("[command /" + registered.get("name").getAsString() + " registered]");
        }
        return list;
    }

    private JsonObject create(long channel, JsonObject body) {
        // Content is not checked; Discord rejects an empty message and content over 2000
        // characters.
        JsonObject message = body.deepCopy();
        long id = nextId();
        message.addProperty("id", String.valueOf(id));
        message.addProperty("channel_id", String.valueOf(channel));
        // Interaction replies get type 0 too; Discord gives a slash-command reply type 20.
        message.addProperty("type", 0);
        message.add("author", user(BOT));
        message.addProperty("timestamp", OffsetDateTime.now().toString());
        message.add("mentions", new JsonArray());
        message.add("mention_roles", new JsonArray());
        messages.put(id, rich(message));
        print("message", message);
        return message;
    }

    private JsonObject edit(String id, JsonObject body) {
        JsonObject message = message(id).deepCopy();
        body.entrySet().forEach(entry -> message.add(entry.getKey(), entry.getValue()));
        message.addProperty("edited_timestamp", OffsetDateTime.now().toString());
        messages.replace(Long.parseLong(id), rich(message));
        print("edit", message);
        return message;
    }

    /** Marks the embeds as Discord does. */
    private static JsonObject rich(JsonObject message) {
        if (message.has("embeds"))
            message.getAsJsonArray("embeds").forEach(embed -> embed.getAsJsonObject().addProperty("type", "rich"));
        return message;
    }

    private JsonObject message(String id) {
        JsonObject message = messages.get(Long.parseLong(id));
        if (message == null)
            throw new NoSuchElementException("Unknown Message");
        return message;
    }

    private synchronized long nextId() {
        return lastId = Math.max(lastId + 1, (System.currentTimeMillis() - 1420070400000L) << 22);
    }

    private static void print(String what, JsonObject message) {
        boolean ephemeral = (flags(message) & 64) != 0;
        StringBuilder out = new StringBuilder("[" + what + " " + message.get("id").getAsString() + " in #"
                + channelName(message.get("channel_id").getAsLong()).orElse("?")
                + (ephemeral ? ", ephemeral" : "") + "]");
        for (String key : List.of("content", "embeds", "components"))
            if (message.has(key))
                strings(message.get(key), out);
        System.out.println(out);
    }

    private static int flags(JsonObject message) {
        return message != null && message.has("flags") ? message.get("flags").getAsInt() : 0;
    }

    private static StringBuilder strings(JsonElement element, StringBuilder out) {
        if (element.isJsonObject())
            element.getAsJsonObject().asMap().forEach((key, value) -> {
                if (!key.equals("type"))
                    strings(value, out);
            });
        else if (element.isJsonArray())
            element.getAsJsonArray().forEach(value -> strings(value, out));
        else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && !element.getAsString().isEmpty())
            out.append("\n  ").append(element.getAsString());
        return out;
    }

    private static JsonObject json(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2)
            object.add((String) pairs[i],
                    pairs[i + 1] instanceof JsonElement element ? element : GSON.toJsonTree(pairs[i + 1]));
        return object;
    }

    private static JsonObject user(long id) {
        String name = id == BOT ? "Bridge Bot" : id == ADMIN_USER ? "admin" : "member";
        return json("id", id, "username", name, "discriminator", "0", "bot", id == BOT, "verified", true);
    }

    private static JsonObject member(long id) {
        return json("user", user(id), "roles", id == ADMIN_USER ? List.of(ADMIN_ROLE) : List.of(), "joined_at",
                "2024-01-01T00:00:00+00:00");
    }

    private static Optional<String> channelName(long id) {
        return CHANNELS.entrySet().stream().filter(c -> c.getValue() == id).map(Map.Entry::getKey).findFirst();
    }

    private static JsonObject channel(long id) {
        String name = channelName(id).orElseThrow(() -> new NoSuchElementException("Unknown Channel"));
        return json("id", id, "type", 0, "guild_id", GUILD, "name", name, "position", (int) (id - STATUS),
                "permission_overwrites", List.of());
    }

    private static JsonObject role(long id, String name, long permissions) {
        return json("id", id, "name", name, "color", 0, "position", id == GUILD ? 0 : 1, "permissions",
                String.valueOf(permissions), "managed", false, "hoist", false, "mentionable", false);
    }

    private final class Gateway extends WebSocketServer {
        private final CountDownLatch started = new CountDownLatch(1);
        private volatile WebSocket client;
        private int sequence;

        private Gateway() {
            super(new InetSocketAddress("127.0.0.2", 443));
            setReuseAddr(true);
        }

        private synchronized void dispatch(String type, JsonObject data) {
            if (client == null)
                throw new IllegalStateException("The bot is not connected");
            client.send(GSON.toJson(json("op", 0, "t", type, "s", ++sequence, "d", data)));
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            // No client is ever dropped here for missing heartbeats, unlike on Discord's gateway.
            socket.send(GSON.toJson(json("op", 10, "d", json("heartbeat_interval", 41250))));
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            JsonObject payload = JsonParser.parseString(text).getAsJsonObject();
            switch (payload.get("op").getAsInt()) {
                case 1 -> socket.send(GSON.toJson(json("op", 11)));
                case 2 -> {
                    if (!TOKEN.equals(payload.getAsJsonObject("d").get("token").getAsString())) {
                        socket.close(4004, "Authentication failed.");
                        return;
                    }
                    client = socket;
                    dispatch("READY", json("v", 10, "user", user(BOT), "session_id", "session" + nextId(),
                            "resume_gateway_url", "wss://gateway.discord.gg", "private_channels", List.of(),
                            "application", json("id", BOT, "flags", 0), "guilds",
                            List.of(json("id", GUILD, "unavailable", true))));
                    dispatch("GUILD_CREATE", json("id", GUILD, "name", "Serwer", "owner_id", BOT, "member_count", 3,
                            "members", List.of(member(BOT), member(ADMIN_USER), member(MEMBER_USER)), "roles",
                            List.of(role(GUILD, "@everyone", 0x400L | 0x800L), role(ADMIN_ROLE, "Admin", 8L)),
                            "channels", List.of(channel(STATUS), channel(ADMIN), channel(CHAT)), "threads", List.of(),
                            "guild_scheduled_events", List.of(), "emojis", List.of(), "stickers", List.of(), "afk_timeout", 300,
                            "voice_states", List.of()));
                }
                // Every resume is refused with Invalid Session, d false, which forces a new
                // identify; Discord would replay the missed events.
                case 6 -> socket.send(GSON.toJson(json("op", 9, "d", false)));
                default -> {
                }
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            if (socket == client)
                client = null;
        }

        @Override
        public void onError(WebSocket socket, Exception exception) {
            System.out.println("Gateway error: " + exception);
            started.countDown();
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
