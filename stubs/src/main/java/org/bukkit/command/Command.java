// Stand-in for the Paper server API (not served here): only what AsminDiscordBridge calls.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
