// Stand-in for the Paper server API (not served here): only what AsminDiscordBridge calls.
package org.bukkit;

public final class ChatColor {
    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("(?i)§[0-9A-FK-ORX]", "");
    }

    public static String translateAlternateColorCodes(char code, String text) {
        return text.replaceAll("(?i)" + java.util.regex.Pattern.quote(String.valueOf(code)) + "([0-9A-FK-ORX])", "§$1");
    }
}
