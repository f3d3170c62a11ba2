// The host part of the Paper server stand-in (Paper is not served): started in a server folder, it loads
// plugins/*.jar through their plugin.yml, runs the 20-tick main thread and reads console lines.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

import org.bukkit.Server;

public final class ServerMain {
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        load(server);
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; server.getScheduler().isRunning() && (line = console.readLine()) != null;)
            if (!line.isBlank())
                server.console(line);
        if (server.getScheduler().isRunning())
            server.stop();
        System.exit(0);
    }

    /** Loads the LuckPerms stand-in when plugins/LuckPerms/users.yml exists, then plugins/*.jar and the extras. */
    public static void load(Server server, File... extras) throws Exception {
        if (new File(server.getFolder(), "plugins/LuckPerms/users.yml").isFile())
            server.getPluginManager().add(new LuckPermsStandIn(), "LuckPerms", null, List.of());
        File[] jars = new File(server.getFolder(), "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars)
            server.getPluginManager().load(jar);
        for (File extra : extras)
            server.getPluginManager().load(extra);
    }
}
