package me.asmin.discordbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import com.google.gson.JsonObject;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import stubs.DiscordStandIn;

class DiscordJobsTest extends PluginTest {
    private static final long CHAT = DiscordStandIn.CHAT, ADMIN = DiscordStandIn.ADMIN;

    /**
     * Sends the slash command as the given user in the chat channel, with mode (on, pause or off)
     * as its option.
     */
    private void relay(long user, String mode) {
        act(() -> DISCORD.slash(user, CHAT, "czytaj-chat", mode));
    }

    /** The chat channel's messages that everyone sees: the relayed ones. */
    private List<JsonObject> relayedMessages() {
        // Keeps only messages whose flags are exactly 0, so a bot reply that sets any flag bit is
        // left out of the relay comparison.
        return DISCORD.messages(CHAT).stream().filter(m -> m.get("flags").getAsInt() == 0).toList();
    }

    private String relayed() {
        // Joins the relayed texts with newlines so the whole history can be compared as one
        // string, e.g. "Steve joined the game\nVIP Steve: hej".
        return String.join("\n", relayedMessages().stream().map(m -> m.get("content").getAsString()).toList());
    }

    @Test
    void chatRelayIsAdminOnlyAndCanBePausedAndSwitchedOff() throws Exception {
        // Gives Steve the LuckPerms prefix &cVIP; the relayed chat line must show it as plain "VIP
        // Steve", with the colour code dropped.
        Files.createDirectories(folder.resolve("plugins/LuckPerms"));
        Files.writeString(folder.resolve("plugins/LuckPerms/users.yml"), "Steve: {prefix: '&cVIP', weight: 1}\n");
        online();
        // A member without admin rights is refused before any state change.
        relay(DiscordStandIn.MEMBER_USER, "on");
        awaitMessage(CHAT, "Ta komenda wymaga uprawnień Administrator.");
        // Pause and off are refused while relay was never switched on, each with its own reply.
        relay(DiscordStandIn.ADMIN_USER, "pause");
        awaitMessage(CHAT, "Przekazywanie czatu nie jest aktywne na tym kanale.");
        relay(DiscordStandIn.ADMIN_USER, "off");
        awaitMessage(CHAT, "Przekazywanie czatu nie było włączone na tym kanale.");

        relay(DiscordStandIn.ADMIN_USER, "on");
        awaitMessage(CHAT, "Włączono przekazywanie czatu na tym kanale.");
        server.console("join Steve");
        server.console("chat Steve hej");
        // Join and chat must arrive in order, the chat line carrying the prefix.
        await(() -> relayed().equals("Steve joined the game\nVIP Steve: hej"));
        server.console("kill Steve");
        server.console("quit Steve");
        // endsWith, because the earlier lines stay in the channel.
        await(() -> relayed().endsWith("\nSteve died\nSteve left the game"));

        relay(DiscordStandIn.ADMIN_USER, "pause");
        awaitMessage(CHAT, "Wstrzymano przekazywanie czatu. Historia została zachowana.");
        server.console("join Alex");
        // The absence of a message cannot be awaited, so the test waits a fixed 2.5 s and then
        // checks that Alex's join was not relayed while paused.
        Thread.sleep(2500);
        assertEquals("Steve joined the game\nVIP Steve: hej\nSteve died\nSteve left the game", relayed());

        // Counted before switching off, because the reply names how many relayed messages it is
        // about to delete.
        int relayedMessages = relayedMessages().size();
        relay(DiscordStandIn.ADMIN_USER, "off");
        awaitMessage(CHAT, "Wyłączono przekazywanie czatu i usuwam " + relayedMessages + " wiadomości.");
        // Deletion follows the reply, so the test waits until no relayed message is left.
        await(() -> relayed().isEmpty());
    }

    /**
     * Picks value in the select menu carried by the given message, acting as the admin user.
     */
    private void choose(JsonObject message, String value) {
        act(() -> DISCORD.select(DiscordStandIn.ADMIN_USER, id(message), value));
    }

    /**
     * Fills the open modal as the admin; values are field=value pairs joined by |, as in
     * reason=Griefing|ban-ip=tak.
     */
    private void submit(String values) {
        act(() -> DISCORD.submit(DiscordStandIn.ADMIN_USER, values));
    }

    /** Picks the action in the admin panel, then the player in the menu that comes back, then fills the modal. */
    private void onPlayer(String action, String player, String values) {
        JsonObject panel = awaitMessage(ADMIN, "admin:action");
        // The size check makes the wait see a newly posted player menu, not one left from an
        // earlier call for the same action, such as the first of the two bans.
        int before = DISCORD.messages(ADMIN).size();
        choose(panel, action);
        await(() -> DISCORD.messages(ADMIN).size() > before && find(ADMIN, "admin:" + action + "-player") != null);
        choose(find(ADMIN, "admin:" + action + "-player"), player);
        submit(values);
    }

    @Test
    void adminPanelKicksBansShowsStatusAndRunsConsoleCommands() throws Exception {
        online();
        // A member picking console in the panel is refused with the admin-only reply.
        act(() -> DISCORD.select(DiscordStandIn.MEMBER_USER, id(awaitMessage(ADMIN, "admin:action")), "console"));
        awaitMessage(ADMIN, "Ta komenda wymaga uprawnień Administrator.");
        choose(awaitMessage(ADMIN, "admin:action"), "kick");
        // Kick with nobody online ends at once with the no-players reply instead of a player menu.
        awaitMessage(ADMIN, "Brak graczy online.");

        // Each player joins with its own IP so IP bans can be told apart later.
        server.console("join Steve 10.0.0.5");
        server.console("join Alex 10.0.0.6");
        server.console("join Carl 10.0.0.8");
        onPlayer("kick", "Steve", "reason=Spam");
        awaitMessage(ADMIN, "Wyrzucono **Steve**. Powód: Spam");
        assertNull(Bukkit.getPlayerExact("Steve"));

        onPlayer("ban", "Alex", "reason=Griefing|ban-ip=tak");
        awaitMessage(ADMIN, "Zbanowano **Alex**. Powód: Griefing + IP 10.0.0.6");
        onPlayer("ban", "Carl", "reason=Cheaty|ban-ip=nie");
        // The trailing quote is the end of the JSON string, so the reply must stop after the
        // reason, with no IP part because ban-ip=nie.
        awaitMessage(ADMIN, "Zbanowano **Carl**. Powód: Cheaty\"");
        for (String join : new String[] { "Alex 10.0.0.7", "Bob 10.0.0.6", "Carl 10.0.0.9", "Dave 10.0.0.8" })
            server.console("join " + join);
        assertEquals("[Dave]", Bukkit.getOnlinePlayers().stream().map(p -> p.getName()).toList().toString());

        choose(awaitMessage(ADMIN, "admin:action"), "status");
        String status = awaitMessage(ADMIN, "TPS (1m").toString();
        // Matches the embed's JSON: a TPS field whose value starts with a number with two
        // decimals, then an MSPT field, then an online field with count 1 listing Dave.
        assertTrue(status.matches(".*TPS \\(1m / 5m / 15m\\)\",\"value\":\"\\d+\\.\\d\\d / .*MSPT.*Gracze online \\(1\\)\",\"value\":\"Dave\".*"),
                status);

        choose(awaitMessage(ADMIN, "admin:action"), "console");
        // /list runs as a console command; its output line must come back in a message titled
        // Rezultat komendy.
        submit("command=/list");
        awaitMessage(ADMIN, "There are 1 of a max of 20 players online: Dave");
        assertTrue(find(ADMIN, "There are 1 of").toString().contains("Rezultat komendy"));
        choose(awaitMessage(ADMIN, "admin:action"), "console");
        // A bare slash leaves an empty command, which the plug-in answers by asking for one.
        submit("command=/");
        awaitMessage(ADMIN, "Podaj komendę do wykonania.");
    }
}
