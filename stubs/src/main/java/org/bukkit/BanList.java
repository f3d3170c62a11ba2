// Stand-in for the Paper server API (not served here): only what AsminDiscordBridge calls.
package org.bukkit;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BanList {
    public enum Type {
        NAME, IP
    }

    private final Map<String, String> reasons = new ConcurrentHashMap<>();

    public void addBan(String target, String reason, Date expires, String source) {
        // Ignores expires, so bans never lapse; Bukkit lifts a ban at that date.
        reasons.put(target.toLowerCase(Locale.ROOT), reason + " (" + source + ")");
    }

    public boolean isBanned(String target) {
        return reasons.containsKey(target.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return reasons.toString();
    }
}
