// Stand-in for the LuckPerms plug-in (only its API is served): plugins/LuckPerms/users.yml gives player names
// a prefix and a group weight, and LuckPermsProvider answers with just the members AsminDiscordBridge calls.
package stubs;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.OptionalInt;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Answers LuckPerms calls through dynamic proxies, registered as the provider on enable; User and
 * Group proxies read prefix and weight from users.yml by player name instead of real LuckPerms
 * data.
 */
public final class LuckPermsStandIn extends JavaPlugin {
    private YamlConfiguration users;

    @Override
    public void onEnable() {
        users = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "users.yml"));
        provider("register", proxy(LuckPerms.class, null));
    }

    @Override
    public void onDisable() {
        provider("unregister");
    }

    private static void provider(String name, Object... args) {
        try {
            Method method = LuckPermsProvider.class.getDeclaredMethod(name,
                    args.length == 0 ? new Class<?>[0] : new Class<?>[] { LuckPerms.class });
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private Object proxy(Class<?> type, String player) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (self, method, args) -> switch (method.getName()) {
                    case "getUser" -> Bukkit.getOnlinePlayers().stream()
                            .filter(online -> online.getUniqueId().equals(args[0])).findFirst()
                            .map(online -> proxy(User.class, online.getName())).orElse(null);
                    case "getInheritedGroups" -> List.of(proxy(Group.class, player));
                    case "getWeight" -> users.get(player + ".weight") instanceof Number weight
                            ? OptionalInt.of(weight.intValue())
                            : OptionalInt.empty();
                    case "getPrefix" -> users.getString(player + ".prefix", null);
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    case "toString" -> type.getSimpleName() + " " + player;
                    // Any other method gives another proxy, never real LuckPerms values.
                    default -> proxy(method.getReturnType(), player);
                });
    }
}
