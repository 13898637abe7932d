// STAND-IN of the Bukkit API, not the real one: only the members the Minecraft plugin build uses.
package net.md_5.bungee.api.chat;

public class BaseComponent {
    private final String text;

    public BaseComponent(String text) { this.text = text; }

    public String toLegacyText() { return text; }
}
