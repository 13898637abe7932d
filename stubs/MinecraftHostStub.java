// STAND-IN: a tiny local replacement for a Minecraft (Bukkit/Paper) server, only to try a plugin jar
// built by the IDE's Minecraft Run. It is not a game server and opens no socket: it loads the jar
// by its plugin.yml, calls onEnable, delivers one player join (player "Steve") and the commands,
// printing what the plugin sends to the player, then calls onDisable.
//
//   sh stubs/minecraft-api.sh <project>/libs/bukkit-api-standin.jar    (the API stand-in, built once)
//   java -cp <project>/libs/bukkit-api-standin.jar stubs/MinecraftHostStub.java \
//        <project>/target/<name>-<version>.jar [command ...]
//
// A command is given without its slash, arguments included ("heal", "hello a b"); with none given,
// every command listed in plugin.yml is delivered without arguments.

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class MinecraftHostStub {

    /** Returned by an Answer for "not handled here": the proxy then gives 0, false or null. */
    static final Object NONE = new Object();

    interface Answer { Object apply(String method, Object[] args); }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        File jar = new File(args[0]);

        // plugin.yml: top-level "key: value" lines, and the names under "commands:".
        Map<String, String> yml = new HashMap<>();
        List<String> known = new ArrayList<>();
        try (ZipFile z = new ZipFile(jar);
             BufferedReader in = new BufferedReader(new InputStreamReader(z.getInputStream(z.getEntry("plugin.yml")), StandardCharsets.UTF_8))) {
            String section = "";
            for (String line; (line = in.readLine()) != null; ) {
                int c = line.indexOf(':');
                if (c < 0) continue;
                String key = line.substring(0, c).trim(), value = line.substring(c + 1).trim().replaceAll("^'(.*)'$", "$1");
                if (!line.startsWith(" ")) { section = key; yml.put(key, value); }
                else if (section.equals("commands") && line.startsWith("  ") && !line.startsWith("   ")) known.add(key.toLowerCase());
            }
        }
        List<String> commands = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : known;

        Manager manager = new Manager();
        World world = fake(World.class, (m, a) -> m.equals("getName") ? "world" : NONE);
        Player steve = fake(Player.class, (m, a) -> switch (m) {
            case "getName", "getDisplayName" -> "Steve";
            case "getUniqueId" -> UUID.nameUUIDFromBytes("Steve".getBytes(StandardCharsets.UTF_8));
            case "sendMessage" -> { System.out.println("[to Steve] " + a[0]); yield null; }
            case "getHealth", "getMaxHealth" -> 20.0;
            case "isOnline", "isValid", "hasPermission" -> true;
            case "getWorld" -> world;
            case "getLocation" -> new Location(world, 0, 64, 0);
            default -> NONE;
        });
        CommandSender console = fake(org.bukkit.command.ConsoleCommandSender.class, (m, a) -> switch (m) {
            case "getName" -> "CONSOLE";
            case "sendMessage" -> { System.out.println("[to console] " + a[0]); yield null; }
            default -> NONE;
        });
        BukkitTask task = fake(BukkitTask.class, (m, a) -> NONE);
        // No ticks here: runTask runs at once, delayed and repeating tasks never run.
        BukkitScheduler scheduler = fake(BukkitScheduler.class, (m, a) -> {
            if (m.equals("runTask")) ((Runnable) a[1]).run();
            return m.startsWith("run") ? task : NONE;
        });
        Server server = fake(Server.class, (m, a) -> switch (m) {
            case "getPluginManager" -> manager;
            case "getScheduler" -> scheduler;
            case "getConsoleSender" -> console;
            case "getOnlinePlayers" -> List.of(steve);
            case "getWorlds" -> List.of(world);
            case "getName" -> "MinecraftHostStub";
            case "getVersion" -> "stand-in";
            case "getMaxPlayers" -> 20;
            case "broadcastMessage" -> { System.out.println("[broadcast] " + a[0]); yield 1; }
            default -> NONE;
        });
        Bukkit.setServer(server);

        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, ClassLoader.getSystemClassLoader());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, yml.get("name"), Files.createTempDirectory("mc-host").resolve(yml.get("name")).toFile());
        manager.plugins = new Plugin[] {plugin};

        System.out.println("* enabling " + yml.get("name") + " " + yml.get("version"));
        plugin.onEnable();
        System.out.println("* Steve joins");
        manager.call(new PlayerJoinEvent(steve, "Steve joined the game"));
        for (String line : commands) {
            System.out.println("* Steve: /" + line);
            PlayerCommandPreprocessEvent pre = new PlayerCommandPreprocessEvent(steve, "/" + line);
            manager.call(pre);
            if (pre.isCancelled()) continue;
            String[] parts = line.trim().split("\\s+");
            if (!known.contains(parts[0].toLowerCase())) System.out.println("[to Steve] Unknown command.");
            else plugin.onCommand(steve, new Command(parts[0].toLowerCase()), parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
        System.out.println("* disabling");
        plugin.onDisable();
    }

    /** The event bus: @EventHandler methods with one parameter get every event of that type. */
    static final class Manager implements PluginManager {
        final List<Object[]> handlers = new ArrayList<>();
        Plugin[] plugins = new Plugin[0];

        @Override
        public void registerEvents(Listener listener, Plugin plugin) {
            for (Method m : listener.getClass().getMethods())
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) handlers.add(new Object[] {listener, m});
        }

        @Override
        public Plugin[] getPlugins() { return plugins; }

        void call(Object event) throws IllegalAccessException {
            for (Object[] h : handlers) {
                Method m = (Method) h[1];
                if (!m.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    m.invoke(h[0], event);
                } catch (InvocationTargetException e) {
                    System.out.println("[host] " + m.getName() + " failed:");
                    e.getCause().printStackTrace(System.out);
                }
            }
        }
    }

    /** An interface implementation that answers through the given Answer, else 0, false or null. */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, a) -> {
            Object v = answer.apply(m.getName(), a);
            if (v != NONE) return v;
            switch (m.getName()) {
                case "equals": return self == a[0];
                case "hashCode": return System.identityHashCode(self);
                case "toString": return type.getSimpleName();
                default:
                    Class<?> r = m.getReturnType();
                    return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
            }
        });
    }
}
