/*
 * Turns the JVL source of a Minecraft project into a Result that holds the Bukkit main class, a
 * plugin.yml and one class for each other top-level block. process first strips the import lines
 * and masks strings and comments. It then finds the top-level class blocks by brace depth, and
 * collects, blanks and assigns the event annotations to their blocks. The main body and each other
 * block are parsed into ClassModels. Handlers are bound to their methods, and untyped parameters
 * get VJ types, which later decide both the call arguments (call) and the getter rewrites
 * (translate). Output is built as plain strings, and problems are collected in errors rather than
 * thrown.
 */
package project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import project.JVLPreprocessor.ClassModel;
import project.JVLPreprocessor.Method;
import project.JVLPreprocessor.Param;

/**
 * MinecraftPreprocessor — translates the JVL of a Minecraft plugin project into Java for
 * runMinecraftBuild: the main class (the Bukkit plugin, built from the top-level fields and
 * methods of the main file), plugin.yml, and one extra class per top-level "class X {...}" block
 * (the build appends the project's other .jvl classes to the source). A block named like the main
 * class is read as the main file's body.
 *
 * Event annotations, on main methods or on static methods of the other classes:
 *   @WhenStart / @onDestroy             run by onEnable (after VJEngine.init) / onDisable
 *   @onCommand("name")                  the command "name", listed in plugin.yml (VJCommandCtx)
 *   @onCommand / @OnCommand, no name    every command, from players and console (VJAnyCommandCtx)
 *   @onPlayerJoin @onPlayerQuit @onPlayerMove @onPlayerInteract @onPlayerChat @onPlayerDamage
 *   @onPlayerDeath @onBlockBreak @onBlockPlace @onGuiOpen @onGuiClose @onGuiClick
 *                                       the Bukkit event, wrapped by its VJ*Ctx
 * Annotation names are matched ignoring case. An untyped "player" parameter is the event's
 * VJPlayer, any other untyped parameter of an event method is its context; the method's own name
 * used as a variable (heal.getArgs()) is the context too. In code: log.info/warn/error/debug(...)
 * become Server calls, scoreboard. and bossbar. the Scoreboard and BossBar classes, and reads
 * like player.name on those parameters become getters (player.getName()).
 */
public class MinecraftPreprocessor {

    /**
     * Filled by process. When any class body fails to parse, it is returned early, so javaSource,
     * pluginYml and extraClasses stay empty and only errors tell why.
     */
    public static final class Result {
        public final List<String> errors = new ArrayList<>();
        /** The main class, with its own package line. */
        public String javaSource = "";
        public String pluginYml = "";
        /** Class name → source without the package line. */
        public final Map<String, String> extraClasses = new LinkedHashMap<>();
    }

    /** An annotated method; owner is the class it is called through, "" for the main class. */
    private static final class Handler {
        /**
         * event is the lower-cased annotation name. arg is the lower-cased argument with quotes
         * removed, or null when it is absent or empty. methodName is the last word before the next
         * '(' after the annotation.
         */
        String event, arg, owner, methodName;
        /**
         * Bound by looking up methodName in the owner's model; handlers still null here are
         * dropped before any code is generated.
         */
        Method method;
    }

    /** Event annotation (lower case) → Bukkit event, context class, VJPlayer expression, guard. */
    private static final Map<String, String[]> EVENTS = new HashMap<>();
    static {
        // Each array holds the event class, the context class, a VJPlayer expression and a guard
        // or null. The expressions are Java source text placed inside the generated listener,
        // whose event parameter is named ev.
        String player = "new VJPlayer(ev.getPlayer())";
        // Inventory events are written with a cast to Player, since their player comes back as a
        // HumanEntity.
        String human = "new VJPlayer((org.bukkit.entity.Player) ev.getPlayer())";
        EVENTS.put("onplayerjoin", new String[] {"org.bukkit.event.player.PlayerJoinEvent", "VJJoinCtx", player, null});
        EVENTS.put("onplayerquit", new String[] {"org.bukkit.event.player.PlayerQuitEvent", "VJQuitCtx", player, null});
        EVENTS.put("onplayermove", new String[] {"org.bukkit.event.player.PlayerMoveEvent", "VJMoveCtx", player, null});
        EVENTS.put("onplayerinteract", new String[] {"org.bukkit.event.player.PlayerInteractEvent", "VJInteractCtx", player, null});
        EVENTS.put("onplayerchat", new String[] {"org.bukkit.event.player.AsyncPlayerChatEvent", "VJChatCtx", player, null});
        EVENTS.put("onblockbreak", new String[] {"org.bukkit.event.block.BlockBreakEvent", "VJBreakCtx", player, null});
        EVENTS.put("onblockplace", new String[] {"org.bukkit.event.block.BlockPlaceEvent", "VJPlaceCtx", player, null});
        EVENTS.put("onplayerdeath", new String[] {"org.bukkit.event.entity.PlayerDeathEvent", "VJDeathCtx", "new VJPlayer(ev.getEntity())", null});
        // The fourth element is emitted as an early return, so the cast to Player in the player
        // expression only runs when the damaged entity is a player.
        EVENTS.put("onplayerdamage", new String[] {"org.bukkit.event.entity.EntityDamageEvent", "VJDamageCtx",
                "new VJPlayer((org.bukkit.entity.Player) ev.getEntity())", "ev.getEntity() instanceof org.bukkit.entity.Player"});
        EVENTS.put("onguiopen", new String[] {"org.bukkit.event.inventory.InventoryOpenEvent", "VJGuiOpenCtx", human, null});
        EVENTS.put("onguiclose", new String[] {"org.bukkit.event.inventory.InventoryCloseEvent", "VJGuiCloseCtx", human, null});
        EVENTS.put("onguiclick", new String[] {"org.bukkit.event.inventory.InventoryClickEvent", "VJGuiClickCtx",
                "new VJPlayer((org.bukkit.entity.Player) ev.getWhoClicked())", null});
    }

    /**
     * Group 2 is the optional parenthesised argument, which ends at the first ')'.
     */
    private static final Pattern ANNOTATION  = Pattern.compile("@(\\w+)(\\s*\\([^)]*\\))?");
    /**
     * Matches a class header up to its '{'. Because ';' is excluded, a declaration ending in ';'
     * is never joined to a later brace.
     */
    private static final Pattern TOP_CLASS   = Pattern.compile("\\b(?:(?:public|final|abstract)\\s+)*class\\s+(\\w+)[^{;]*\\{");
    private static final Pattern JAVA_IMPORT = Pattern.compile("^\\s*import\\s+[\\w.*]+\\s*;[ \\t]*$", Pattern.MULTILINE);
    /**
     * The JVL form, as in "import: a.b.c", with an optional semicolon; these lines are dropped and
     * not copied.
     */
    private static final Pattern JVL_IMPORT  = Pattern.compile("^\\s*import\\s*:\\s*[\\w.]+\\s*;?[ \\t]*$", Pattern.MULTILINE);
    /**
     * The lookbehind skips qualified or longer names such as x.log.info or mylog.info.
     */
    private static final Pattern LOG_CALL    = Pattern.compile("(?<![\\w.])log\\.(info|warn|warning|error|severe|debug)\\s*\\(");
    private static final Pattern HELPER_OBJ  = Pattern.compile("(?<![\\w.])(scoreboard|bossbar)\\.");

    public static Result process(String source, String className, String pkg, ProjectConfig cfg) {
        Result r = new Result();
        // Java imports go into every generated file; "import: x;" lines are dropped.
        StringBuilder imports = new StringBuilder();
        // Imports are matched on the raw source, and each is trimmed onto its own line.
        Matcher im = JAVA_IMPORT.matcher(source);
        while (im.find()) imports.append(im.group().trim()).append('\n');
        if (imports.length() > 0) imports.append('\n');
        // Java imports are removed before JVL ones, and both removals happen before masking, so
        // every offset found below refers to src.
        String src = JVL_IMPORT.matcher(JAVA_IMPORT.matcher(source).replaceAll("")).replaceAll("");
        // Indices found in masked are used directly on src and work, so the mask has to keep the
        // source length.
        char[] mask = JVLPreprocessor.maskNonCode(src);
        String masked = new String(mask);

        // Top-level class blocks: {start, '{', '}'}.
        List<int[]> blocks = new ArrayList<>();
        List<String> names = new ArrayList<>();
        Matcher cm = TOP_CLASS.matcher(masked);
        int from = 0;
        // The search restarts after each block's closing brace, so classes nested inside a block
        // are never taken as top-level. The depth check also skips class headers found inside
        // other braces.
        while (cm.find(from)) {
            from = cm.end();
            if (depthAt(mask, cm.start()) != 0) continue;
            // cm.end() - 1 is the header's '{', since the pattern ends there.
            int close = closeBrace(mask, cm.end() - 1);
            // An unclosed block stops the scan: the error is kept and the rest of the text stays
            // in the main body, where the parse below reports it again.
            if (close < 0) { r.errors.add("class " + cm.group(1) + ": missing '}'"); break; }
            blocks.add(new int[] {cm.start(), cm.end() - 1, close});
            names.add(cm.group(1));
            from = close + 1;
        }

        // Event annotations are collected and blanked, so the JVL parser sees plain methods.
        char[] work = src.toCharArray();
        List<Handler> handlers = new ArrayList<>();
        // Matching on the masked text ignores annotations written inside strings or comments.
        Matcher am = ANNOTATION.matcher(masked);
        while (am.find()) {
            String ev = am.group(1).toLowerCase();
            // Other annotations, such as Override, are left in the source untouched.
            if (!EVENTS.containsKey(ev) && !ev.equals("oncommand") && !ev.equals("whenstart") && !ev.equals("ondestroy")) continue;
            Handler h = new Handler();
            h.event = ev;
            if (am.group(2) != null) {
                // The argument is read from src because the mask blanks the quoted name. For
                // example, @onCommand("Heal") gives ("Heal"), then "Heal" without the parentheses,
                // then heal.
                String a = src.substring(am.start(2), am.end(2)).trim();
                a = a.substring(1, a.length() - 1).replace("\"", "").trim().toLowerCase();
                // @onCommand() with nothing inside behaves like @onCommand, meaning every command.
                h.arg = a.isEmpty() ? null : a;
            }
            // For "@onPlayerJoin public static void greet(player)", head is [public, static, void,
            // greet], so methodName is greet. With no later '(', the name is empty and the lookup
            // below reports it.
            int paren = masked.indexOf('(', am.end());
            String[] head = paren < 0 ? new String[] {""} : masked.substring(am.end(), paren).trim().split("\\s+");
            h.methodName = head[head.length - 1];
            h.owner = "";
            // Blocks never overlap, so at most one matches. An annotation inside a block named
            // like the main class keeps owner "", because that body joins the main class.
            for (int k = 0; k < blocks.size(); k++)
                if (am.start() > blocks.get(k)[0] && am.start() < blocks.get(k)[2] && !names.get(k).equals(className)) h.owner = names.get(k);
            // Spaces replace the annotation while newlines stay, so length and line layout are
            // kept and the block offsets still match text.
            for (int i = am.start(); i < am.end(); i++) if (work[i] != '\n') work[i] = ' ';
            handlers.add(h);
        }
        String text = new String(work);

        // The main body: everything outside class blocks, plus the body of a block named like main.
        StringBuilder mainBody = new StringBuilder();
        int last = 0;
        for (int k = 0; k < blocks.size(); k++) {
            int[] b = blocks.get(k);
            mainBody.append(text, last, b[0]);
            // b[1] + 1 to b[2] is the block's inside, without its braces.
            if (names.get(k).equals(className)) mainBody.append(text, b[1] + 1, b[2]);
            last = b[2] + 1;
        }
        mainBody.append(text.substring(last));
        Map<String, ClassModel> models = new LinkedHashMap<>();
        // The main model is stored under "", the same key Handler.owner uses for the main class.
        models.put("", model(className, mainBody.toString(), r));
        for (int k = 0; k < blocks.size(); k++)
            if (!names.get(k).equals(className))
                models.put(names.get(k), model(names.get(k), text.substring(blocks.get(k)[1] + 1, blocks.get(k)[2]), r));
        // A null model means a parse failed; the reason is already in errors.
        if (models.containsValue(null)) return r;

        // Each handler gets its method; untyped parameters get their types.
        Set<Method> retyped = new LinkedHashSet<>();
        for (Handler h : handlers) {
            // owner is always "" or a block name, so the model exists.
            h.method = models.get(h.owner).findMethod(h.methodName);
            if (h.method == null) r.errors.add("@" + h.event + " is not followed by a method");
            else if (typeParams(h.method, ctxOf(h))) retyped.add(h.method);
        }
        handlers.removeIf(h -> h.method == null);
        // Second pass, without a context: untyped player becomes VJPlayer and anything else
        // becomes Object. Handler methods have nothing untyped left, so they return false but stay
        // in retyped.
        for (ClassModel c : models.values())
            for (Method m : c.methods)
                if (typeParams(m, null)) retyped.add(m);

        // ── Main class ──
        ClassModel main = models.get("");
        StringBuilder sb = new StringBuilder();
        // An empty pkg means the default package, with no package line.
        if (!pkg.isEmpty()) sb.append("package ").append(pkg).append(";\n\n");
        sb.append(imports);
        sb.append("public class ").append(className).append(" extends org.bukkit.plugin.java.JavaPlugin implements org.bukkit.event.Listener {\n");
        for (JVLPreprocessor.Field f : main.fields) {
            // Untyped fields become Object. Initializers are translated with no variables, so only
            // the log, scoreboard and bossbar rewrites apply.
            sb.append("    public static ").append(f.type.isEmpty() ? "Object" : f.type).append(' ').append(f.name);
            if (f.initExpr != null) sb.append(" = ").append(translate(f.initExpr, Set.of()));
            sb.append(";\n");
        }
        // Bodies are translated with the method's VJPlayer and context parameters, so reads on
        // them become getters. Each newline is indented four more spaces to sit inside the class.
        for (Method m : main.methods)
            sb.append("\n    public static ").append(m.returnType).append(' ').append(m.name).append('(').append(joinParams(m.params))
              .append(") {").append(translate(m.body, vjVars(m)).replace("\n", "\n    ")).append("}\n");

        // VJEngine.init runs before the listener registration and before any WhenStart call.
        // Registering this as the Listener is what makes the _vjEvent methods below receive
        // events.
        sb.append("\n    @Override\n    public void onEnable() {\n        VJEngine.init(this);\n")
          .append("        getServer().getPluginManager().registerEvents(this, this);\n");
        // With no expressions, every parameter of a WhenStart or onDestroy method becomes null and
        // adds an error.
        for (Handler h : handlers) if (h.event.equals("whenstart")) sb.append("        ").append(call(h, null, null, r)).append('\n');
        sb.append("    }\n\n    @Override\n    public void onDisable() {\n");
        for (Handler h : handlers) if (h.event.equals("ondestroy")) sb.append("        ").append(call(h, null, null, r)).append('\n');
        sb.append("    }\n");

        // Named commands are grouped by lower-cased name in first-seen order. Several handlers for
        // one name all run, one after another, in the same case.
        Map<String, List<Handler>> commands = new LinkedHashMap<>();
        for (Handler h : handlers)
            if (h.event.equals("oncommand") && h.arg != null) commands.computeIfAbsent(h.arg, k -> new ArrayList<>()).add(h);
        if (!commands.isEmpty()) {
            // The switch lower-cases the command name so it matches the lower-cased annotation
            // arguments.
            sb.append("\n    @Override\n    public boolean onCommand(org.bukkit.command.CommandSender sender, org.bukkit.command.Command command, String label, String[] args) {\n")
              .append("        switch (command.getName().toLowerCase()) {\n");
            for (Map.Entry<String, List<Handler>> e : commands.entrySet()) {
                sb.append("        case \"").append(e.getKey()).append("\":\n");
                for (Handler h : e.getValue())
                    sb.append("            ").append(call(h, "new VJCommandCtx(sender, args, label)",
                            "sender instanceof org.bukkit.entity.Player ? new VJPlayer((org.bukkit.entity.Player) sender) : null", r)).append('\n');
                // The case returns true after its handlers. Unlisted names fall through to false,
                // which Bukkit treats as a failed command.
                sb.append("            return true;\n");
            }
            sb.append("        }\n        return false;\n    }\n");
        }

        // n makes the listener method names distinct: _vjEvent1, _vjEvent2, and so on.
        int n = 0;
        for (Handler h : handlers) {
            String[] e = EVENTS.get(h.event);
            if (e != null) {
                listener(sb, ++n, e[0], e[3], call(h, "new " + e[1] + "(ev)", e[2], r));
            } else if (h.event.equals("oncommand") && h.arg == null) {
                listener(sb, ++n, "org.bukkit.event.player.PlayerCommandPreprocessEvent", null,
                        call(h, "new VJAnyCommandCtx(ev.getMessage().substring(1), () -> ev.setCancelled(true))", "new VJPlayer(ev.getPlayer())", r));
                listener(sb, ++n, "org.bukkit.event.server.ServerCommandEvent", null,
                        call(h, "new VJAnyCommandCtx(ev.getCommand(), () -> ev.setCancelled(true))", "null", r));
            }
        }
        sb.append("}\n");
        r.javaSource = sb.toString();

        // ── Other classes: kept as written, with typed parameters and translated code ──
        for (int k = 0; k < blocks.size(); k++) {
            // The block named like the main class was merged into the main body and is not emitted
            // again.
            if (names.get(k).equals(className)) continue;
            int[] b = blocks.get(k);
            // Taken from text, so the block's annotations are already blanked.
            String cls = text.substring(b[0], b[2] + 1);
            ClassModel c = models.get(names.get(k));
            Set<String> vars = new LinkedHashSet<>();
            // The names are pooled across all methods, so a parameter name typed VJ in one method
            // also gets getter rewrites in every other method of the class.
            for (Method m : c.methods) vars.addAll(vjVars(m));
            // Parameter lists are retyped before translation. The trailing whitespace that blanked
            // annotations leave behind is then stripped, and every class gets the same Java
            // imports.
            r.extraClasses.put(names.get(k), imports + translate(retype(cls, c, retyped), vars).replaceAll("(?m)[ \t]+$", "") + "\n");
        }

        // ── plugin.yml ──
        String[] mcv = cfg.getMcVersion().split("\\.");
        StringBuilder yml = new StringBuilder();
        yml.append("name: ").append(q(cfg.getProject())).append('\n');
        yml.append("version: ").append(q(cfg.getVersion())).append('\n');
        // main is the fully qualified class name, or the bare name in the default package.
        yml.append("main: ").append(pkg.isEmpty() ? className : pkg + "." + className).append('\n');
        yml.append("api-version: ").append(q(mcv.length > 1 ? mcv[0] + "." + mcv[1] : cfg.getMcVersion())).append('\n');
        yml.append("author: ").append(q(cfg.getAuthor())).append('\n');
        if (!cfg.getDescription().isEmpty()) yml.append("description: ").append(q(cfg.getDescription())).append('\n');
        if (!commands.isEmpty()) {
            yml.append("commands:\n");
            // Each named command is listed with usage '/name'; names are already lower-cased.
            for (String c : commands.keySet()) yml.append("  ").append(c).append(":\n    usage: ").append(q("/" + c)).append('\n');
        }
        r.pluginYml = yml.toString();
        return r;
    }

    private static ClassModel model(String name, String body, Result r) {
        // The body is wrapped in a class header so parseClasses sees one class. An empty result
        // counts as unbalanced braces, and the null return tells process to stop.
        List<ClassModel> l = JVLPreprocessor.parseClasses("class " + name + " {\n" + body + "\n}");
        if (l.isEmpty()) r.errors.add("class " + name + ": unbalanced braces");
        return l.isEmpty() ? null : l.get(0);
    }

    private static String ctxOf(Handler h) {
        if (EVENTS.containsKey(h.event)) return EVENTS.get(h.event)[1];
        // WhenStart and onDestroy have no context, so their untyped non-player parameters become
        // Object.
        if (h.event.equals("oncommand")) return h.arg != null ? "VJCommandCtx" : "VJAnyCommandCtx";
        return null;
    }

    /** Types the untyped parameters (player → VJPlayer, others → ctx or Object); true if any changed. */
    private static boolean typeParams(Method m, String ctx) {
        boolean changed = false;
        for (int i = 0; i < m.params.size(); i++) {
            Param p = m.params.get(i);
            if (!p.type.isEmpty()) continue;
            // For example, @onPlayerJoin greet(player, e) becomes greet(VJPlayer player, VJJoinCtx
            // e).
            m.params.set(i, new Param(p.name.equals("player") ? "VJPlayer" : ctx != null ? ctx : "Object", p.name));
            changed = true;
        }
        // If the body, masked so strings and comments don't count, uses the method's name as an
        // object and no parameter has that name, a context parameter with that name is appended.
        // For example, heal(player) under @onCommand("heal") with heal.getArgs() becomes
        // heal(VJPlayer player, VJCommandCtx heal).
        boolean named = false;
        for (Param p : m.params) named |= p.name.equals(m.name);
        if (ctx != null && !named && Pattern.compile("(?<![\\w.])" + m.name + "\\s*\\.").matcher(new String(JVLPreprocessor.maskNonCode(m.body))).find()) {
            m.params.add(new Param(ctx, m.name));
            changed = true;
        }
        return changed;
    }

    private static Set<String> vjVars(Method m) {
        Set<String> s = new LinkedHashSet<>();
        // These are the names whose field-like reads translate turns into getters.
        for (Param p : m.params) if (p.type.equals("VJPlayer") || p.type.matches("VJ\\w*Ctx")) s.add(p.name);
        return s;
    }

    /** The handler call; a parameter gets the VJPlayer or the context by its type. */
    private static String call(Handler h, String ctxExpr, String playerExpr, Result r) {
        // Arguments are chosen by type only. A parameter that is neither VJPlayer with a player
        // expression nor this event's context type is passed as null, and an error is recorded.
        StringBuilder a = new StringBuilder();
        for (Param p : h.method.params) {
            if (a.length() > 0) a.append(", ");
            if (p.type.equals("VJPlayer") && playerExpr != null) a.append(playerExpr);
            else if (ctxExpr != null && p.type.equals(ctxOf(h))) a.append(ctxExpr);
            else {
                r.errors.add("@" + h.event + " " + h.method.name + ": nothing to pass as \"" + p.type + " " + p.name + "\"");
                a.append("null");
            }
        }
        // Handlers in other classes are called through their class name, as static methods.
        return (h.owner.isEmpty() ? "" : h.owner + ".") + h.method.name + "(" + a + ");";
    }

    private static void listener(StringBuilder sb, int n, String event, String guard, String call) {
        sb.append("\n    @org.bukkit.event.EventHandler\n    public void _vjEvent").append(n).append('(').append(event).append(" ev) {\n");
        // The guard is negated into an early return, so the call only runs when it holds.
        if (guard != null) sb.append("        if (!(").append(guard).append(")) return;\n");
        sb.append("        ").append(call).append("\n    }\n");
    }

    /** Rewrites the parameter lists of the retyped methods in a class block, in declaration order. */
    private static String retype(String cls, ClassModel c, Set<Method> retyped) {
        char[] mask = JVLPreprocessor.maskNonCode(cls);
        String masked = new String(mask);
        // The cursor per name lets overloads with one name match successive declarations in source
        // order.
        Map<String, Integer> cursor = new HashMap<>();
        List<int[]> spans = new ArrayList<>();
        List<String> lists = new ArrayList<>();
        for (Method m : c.methods) {
            // The lookbehind skips qualified calls such as x.m( and annotations such as @m(.
            Matcher dm = Pattern.compile("(?<![\\w.@])" + m.name + "\\s*\\(").matcher(masked);
            int at = cursor.getOrDefault(m.name, 0);
            while (dm.find(at)) {
                at = dm.end();
                int close = masked.indexOf(')', at);
                // A declaration sits at depth 1 (directly in the class body), with a ')' found and
                // then an optional throws clause and '{'. Anything else, such as a call, is
                // skipped.
                if (depthAt(mask, dm.start()) != 1 || close < 0 || !masked.substring(close + 1).trim().matches("(?s)(throws[^{;]*)?\\{.*")) continue;
                // The span runs from just after '(' to just before ')'. Methods that were not
                // retyped still advance the cursor.
                if (retyped.contains(m)) { spans.add(new int[] {at, close}); lists.add(joinParams(m.params)); }
                break;
            }
            cursor.put(m.name, at);
        }
        StringBuilder out = new StringBuilder(cls);
        // Replacing from the last span back keeps the offsets of earlier spans valid.
        for (int i = spans.size() - 1; i >= 0; i--) out.replace(spans.get(i)[0], spans.get(i)[1], lists.get(i));
        return out.toString();
    }

    /** Code-only rewrites: log calls, scoreboard./bossbar., and reads on the given variables. */
    private static String translate(String s, Set<String> vars) {
        // info becomes Server.log, warn and warning become Server.warn, error and severe become
        // Server.error, and debug becomes Server.debug; log.warning("x") gives Server.warn("x").
        s = replaceInCode(s, LOG_CALL, m -> "Server." + switch (m.group(1)) {
            case "info" -> "log";
            case "warn", "warning" -> "warn";
            case "error", "severe" -> "error";
            default -> "debug";
        } + "(");
        s = replaceInCode(s, HELPER_OBJ, m -> m.group(1).equals("scoreboard") ? "Scoreboard." : "BossBar.");
        if (vars.isEmpty()) return s;
        // Only lower-case member names not followed by '(' are rewritten: player.name becomes
        // player.getName(), while player.getName() is left as it is.
        Pattern read = Pattern.compile("(?<![\\w.])(" + String.join("|", vars) + ")\\.([a-z]\\w*)\\b(?!\\s*\\()");
        return replaceInCode(s, read, m -> m.group(1) + ".get" + Character.toUpperCase(m.group(2).charAt(0)) + m.group(2).substring(1) + "()");
    }

    private static String replaceInCode(String s, Pattern p, Function<Matcher, String> f) {
        // Matching runs on a masked copy, while text is copied from s, so strings and comments are
        // never rewritten and the two must have equal length.
        Matcher m = p.matcher(new String(JVLPreprocessor.maskNonCode(s)));
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            out.append(s, last, m.start()).append(f.apply(m));
            last = m.end();
        }
        return out.append(s.substring(last)).toString();
    }

    private static String joinParams(List<Param> params) {
        StringBuilder sb = new StringBuilder();
        // For example, "VJPlayer player, VJCommandCtx heal"; an empty list gives "".
        for (Param p : params) sb.append(sb.length() > 0 ? ", " : "").append(p.type).append(' ').append(p.name);
        return sb.toString();
    }

    /** Index of the '}' closing the '{' at open, on masked text; -1 if unbalanced. */
    private static int closeBrace(char[] mask, int open) {
        // Depth counts from the brace at open, so open must index a '{'.
        int depth = 0;
        for (int i = open; i < mask.length; i++) {
            if (mask[i] == '{') depth++;
            else if (mask[i] == '}' && --depth == 0) return i;
        }
        return -1;
    }

    /**
     * Net count of braces before index end on masked text: 0 is top level and 1 is directly inside
     * a class body.
     */
    private static int depthAt(char[] mask, int end) {
        int depth = 0;
        for (int i = 0; i < end; i++) {
            if (mask[i] == '{') depth++;
            else if (mask[i] == '}') depth--;
        }
        return depth;
    }

    /** A single-quoted YAML scalar. */
    private static String q(String s) {
        // A quote inside is doubled: it's becomes 'it''s'.
        return "'" + s.replace("'", "''") + "'";
    }
}
