// STAND-IN of the Bukkit API, not the real one: only the members the Minecraft plugin build uses.
package net.md_5.bungee.api;

public enum ChatMessageType { ACTION_BAR }
