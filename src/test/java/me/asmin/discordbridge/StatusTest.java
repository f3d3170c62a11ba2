/*
 * Checks the status message the plug-in keeps in the status channel, its admin panel, and its HTTP
 * status endpoint. Message ids are read from memory.yml to find the exact messages. A restart must
 * edit those messages rather than post new ones, and must post a fresh status message when the
 * stored one was deleted. Other tests check that a long player list is cut to fit the embed field,
 * that the web endpoint answers JSON with CORS headers only for the configured origin, and that
 * LuckPerms weights and prefixes order and label the list.
 */
package me.asmin.discordbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import stubs.DiscordStandIn;

class StatusTest extends PluginTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Matches the id field in the JSON to pick that one message; throws NullPointerException when
     * it does not exist, since find then returns null.
     */
    private static String status(String id) {
        return find(DiscordStandIn.STATUS, "\"id\":\"" + id + "\"").toString();
    }

    @Test
    void statusMessageAndAdminPanelAreKeptAcrossRestarts() throws Exception {
        server = online("Steve");
        String id = memory("message-id");
        assertTrue(status(id).contains("🟢 ONLINE") && status(id).contains("Steve"), status(id));
        await(() -> !memory("admin-message-id").isEmpty());
        // The panel is found by its stored id, so the same message can be looked up again after a
        // restart.
        String panel = "\"id\":\"" + memory("admin-message-id") + "\"";
        for (String action : new String[] { "kick", "ban", "status", "console" })
            assertTrue(find(DiscordStandIn.ADMIN, panel).toString().contains("\"value\":\"" + action + "\""), action);
        server.stop();
        // Asserted without waiting, so disabling the plug-in must edit the status message before
        // stop returns.
        assertTrue(status(id).contains("🔴 OFFLINE"));

        // Counts taken before the restart; equal counts afterwards show the restart posted no new
        // status or panel message.
        int statusCount = DISCORD.messages(DiscordStandIn.STATUS).size();
        int adminCount = DISCORD.messages(DiscordStandIn.ADMIN).size();
        server = online();
        await(() -> status(id).contains("🟢 ONLINE"));
        // edited_timestamp shows the panel was updated in place.
        await(() -> find(DiscordStandIn.ADMIN, panel).has("edited_timestamp"));
        assertEquals(statusCount, DISCORD.messages(DiscordStandIn.STATUS).size());
        assertEquals(adminCount, DISCORD.messages(DiscordStandIn.ADMIN).size());

        // With the stored message deleted, the next start must post a new one and store its new
        // id.
        DISCORD.delete(id);
        server.stop();
        server = online();
        await(() -> !memory("message-id").equals(id));
        assertTrue(status(memory("message-id")).contains("🟢 ONLINE"));
    }

    @Test
    void longPlayerListIsShortenedToFitTheEmbedField() throws Exception {
        // 70 players named LongPlayerName10 to LongPlayerName79, too many for one field; the first
        // name must be kept and the field must end with the shortened-list marker.
        server = online(IntStream.range(10, 80).mapToObj(i -> "LongPlayerName" + i).toArray(String[]::new));
        String status = status(memory("message-id"));
        // \\n is the newline as escaped in the JSON text.
        assertTrue(status.contains("LongPlayerName10\\n") && status.contains("\\n… lista skrócona\""), status);
    }

    @Test
    void webStatusListsPlayersWithCorsOnlyForAllowedOrigins() throws Exception {
        server = online("Steve", "alex");
        HttpResponse<String> allowed = send("GET", "https://example.com");
        assertEquals(200, allowed.statusCode());
        // alex is listed before Steve, so the order is not by plain char codes, in which uppercase
        // S sorts before lowercase a; keys count from 1.
        assertEquals("{\"server-online\":true,\"online-players\":2,\"online-players-nicks\":{\"1\":\"alex\",\"2\":\"Steve\"}}\n",
                allowed.body());
        assertEquals("https://example.com", allowed.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        // A foreign origin still gets the data, only without the allow-origin header.
        assertFalse(send("GET", "https://evil.example").headers().firstValue("Access-Control-Allow-Origin").isPresent());
        // A preflight OPTIONS gets 204 from an allowed origin and 403 from any other; POST is
        // rejected with 405.
        assertEquals(204, send("OPTIONS", "https://example.com").statusCode());
        assertEquals(403, send("OPTIONS", "https://evil.example").statusCode());
        assertEquals(405, send("POST", "https://example.com").statusCode());
    }

    private static HttpResponse<String> send(String method, String origin) throws Exception {
        // Every method is sent with an empty body, which also serves for GET and OPTIONS.
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:25570/status")).header("Origin", origin)
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void luckPermsRanksOrderAndPrefixThePlayersOnRefresh() throws Exception {
        Files.createDirectories(folder.resolve("plugins/LuckPerms"));
        // Steve weighs 100 with a bold &l red prefix, alex 50 with a hex-colour prefix, and Bob 10
        // with none.
        Files.writeString(folder.resolve("plugins/LuckPerms/users.yml"), "Bob: {weight: 10}\n"
                + "Steve: {prefix: '&l&cAdmin', weight: 100}\nalex: {prefix: '&#FF0000VIP', weight: 50}\n");
        server = online();
        String id = memory("message-id");
        server.console("join Bob");
        server.console("join alex");
        server.console("join Steve");
        await(() -> status(id).contains("Online Players (3)"));
        // Heaviest first: the bold code becomes Markdown **, the colour codes are dropped, and Bob
        // has no prefix.
        assertTrue(status(id).contains("**Admin** Steve\\nVIP alex\\nBob"), status(id));
        // The web list follows the same order but carries names only.
        assertTrue(send("GET", "https://example.com").body().contains("{\"1\":\"Steve\",\"2\":\"alex\",\"3\":\"Bob\"}"));
    }
}
