// STAND-IN of the Bukkit API, not the real one: only the members the Minecraft plugin build uses.
package net.md_5.bungee.api.chat;

public class TextComponent extends BaseComponent {
    public TextComponent(String text) { super(text); }

    public static BaseComponent[] fromLegacyText(String message) { return new BaseComponent[] { new TextComponent(message) }; }
}
