// STAND-IN of the Bukkit API, not the real one: only the members the Minecraft plugin build uses.
package org.bukkit.command;

/**
 * This class is concrete here, while Bukkit's Command is abstract with a protected constructor.
 */
public class Command {
    private final String name;

    public Command(String name) { this.name = name; }

    public String getName() { return name; }
}
