package me.asmin.discordbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {
    @Test
    void firstStartWritesTheDefaultConfigAndDisablesItself() throws Exception {
        // No config is given, so the plug-in writes its default config.yml and finds the
        // placeholder token.
        server(null);
        String config = Files.readString(folder.resolve("plugins/AsminDiscordBridge/config.yml"));
        assertTrue(config.contains("token: WSTAW_TOKEN_BOTA") && config.contains("refresh-seconds: 180"), config);
        assertTrue(LOG.contains("Uzupełnij discord.token i discord.channel-id w config.yml. Plugin zostaje wyłączony."));
        assertFalse(server.getPluginManager().getPlugin("AsminDiscordBridge").isEnabled());
        // A refused connection shows that nothing is left listening on this port once the plug-in
        // has disabled itself.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 25568).close());
    }

    @Test
    void tokenRefusedByDiscordDisablesThePlugin() throws Exception {
        // Any token other than DiscordStandIn.TOKEN is refused, so the bot cannot log in.
        server(config("not-the-bot-token"));
        assertTrue(LOG.stream().anyMatch(line -> line.startsWith("Nie udało się uruchomić bota Discord")), LOG.toString());
        assertFalse(server.getPluginManager().getPlugin("AsminDiscordBridge").isEnabled());
    }

    @Test
    void discordCommandAnswersTheInviteLinkToConsoleAndPlayers() throws Exception {
        online("Steve");
        server.console("discord");
        // Chat that starts with / is run by the stub server as the player's command.
        server.console("chat Steve /discord");
        for (CommandSender sender : new CommandSender[] { server.getConsoleSender(), Bukkit.getPlayerExact("Steve") }) {
            // The first message each sender received must be the answer; sending it has no await,
            // so it must happen before console returns.
            Component answer = sender.received.get(0);
            assertEquals("Discord: https://discord.test/invite", PlainTextComponentSerializer.plainText().serialize(answer));
            // The link is the first child of the answer and opens the invite URL on click.
            assertEquals(ClickEvent.openUrl("https://discord.test/invite"), answer.children().get(0).clickEvent());
        }
    }
}
