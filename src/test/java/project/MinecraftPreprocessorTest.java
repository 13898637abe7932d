package project;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Minecraft build: JVL → plugin main class, extra classes and plugin.yml, compiled against stubs/minecraft-api. */
public class MinecraftPreprocessorTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Main.jvl as New ▸ Minecraft writes it (ProjectManager.createNewMinecraftProject). */
    private static final String NEW_PROJECT_MAIN =
        "// Demo — Minecraft plugin (paper 1.21.8)\n"
        + "// Documentazione eventi/API: vedi la guida \"Minecraft Development\" nell'IDE.\n\n"
        + "@WhenStart\nvoid start(){\n    log.info(\"Demo abilitato!\");\n}\n\n"
        + "@onDestroy\nvoid stop(){\n    log.info(\"Demo disabilitato.\");\n}\n\n"
        + "@onPlayerJoin\nvoid join(player){\n    player.message(\"&aBenvenuto, \" + player.name + \"!\");\n}\n\n"
        + "@onCommand(\"heal\")\nvoid heal(player){\n    player.heal();\n    player.message(\"&aSei stato curato.\");\n}\n";

    /** A second class in the shape of the file tree's Minecraft template, with a command. */
    private static final String SECOND_CLASS =
        "public class Greeter {\n    static void esempio() {\n        Server.log(\"Greeter caricata.\");\n    }\n\n"
        + "    @onCommand(\"hello\")\n    static void hello(player) {\n"
        + "        player.message(\"Hi \" + player.name + \" \" + hello.args.length);\n    }\n}\n";

    private static final String MINECRAFT_YML = "project: Demo\nversion: 1.0\nauthor: me\ndescription: A demo\n\n"
        + "type: minecraft-plugin\n\nminecraft:\n  api: paper\n  version: 1.20.4\n\nmain: main.jvl.Main\njava_version: 21\n";

    private File project() throws Exception {
        File root = tmp.newFolder("Demo");
        new File(root, "main/jvl").mkdirs();
        Files.writeString(new File(root, "main/jvl/Main.jvl").toPath(), NEW_PROJECT_MAIN);
        Files.writeString(new File(root, "project.yml").toPath(), MINECRAFT_YML);
        return root;
    }

    @Test
    public void newProjectMainAndSecondClassCompileAgainstTheApiStandIn() throws Exception {
        // runMinecraftBuild appends the other .jvl classes to the main source.
        MinecraftPreprocessor.Result r = MinecraftPreprocessor.process(NEW_PROJECT_MAIN + "\n" + SECOND_CLASS,
                "Main", "main.jvl", ProjectConfig.load(project()));
        assertEquals(List.of(), r.errors);
        assertTrue(r.javaSource.startsWith("package main.jvl;"));
        assertEquals(List.of("Greeter"), new ArrayList<>(r.extraClasses.keySet()));
        assertTrue(r.pluginYml, r.pluginYml.matches("(?s)name: 'Demo'\nversion: '1.0'\nmain: main.jvl.Main\n.*"
                + "commands:\n  heal:\n.*  hello:\n.*"));

        // Compiled as runMinecraftBuild does: package line before the injected and extra sources.
        File src = tmp.newFolder("src"), out = tmp.newFolder("classes");
        List<String> files = new ArrayList<>();
        try (Stream<Path> api = Files.walk(Path.of("stubs/minecraft-api"))) {
            files.addAll(api.map(Path::toString).filter(p -> p.endsWith(".java")).collect(Collectors.toList()));
        }
        files.add(write(src, "Main", r.javaSource));
        for (Map.Entry<String, String> e : InjectedMinecraftSources.getAllSources().entrySet())
            files.add(write(src, e.getKey(), "package main.jvl;\n\n" + e.getValue()));
        for (Map.Entry<String, String> e : r.extraClasses.entrySet())
            files.add(write(src, e.getKey(), "package main.jvl;\n\n" + e.getValue()));
        List<String> args = new ArrayList<>(List.of("-nowarn", "-proc:none", "-encoding", "UTF-8", "-d", out.getPath()));
        args.addAll(files);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        assertTrue(new File(out, "main/jvl/Greeter.class").isFile());
    }

    @Test
    public void eventMethodParameterWithNothingToPassIsReported() throws Exception {
        MinecraftPreprocessor.Result r = MinecraftPreprocessor.process("@WhenStart\nvoid start(player){\n}\n",
                "Main", "main.jvl", ProjectConfig.load(project()));
        assertEquals(1, r.errors.size());
        assertTrue(r.errors.get(0), r.errors.get(0).contains("VJPlayer player"));
    }

    @Test
    public void settingsRewriteKeepsTheMinecraftKeys() throws Exception {
        File yml = new File(project(), "project.yml");
        // What Edit Settings / Project Settings write, then the keys they do not edit.
        String kept = ProjectConfig.otherKeys(yml, "project", "version", "author", "main",
                "mode", "java_version", "java_home", "rendering");
        try (PrintWriter w = new PrintWriter(yml)) {
            w.println("project: Renamed");
            w.println("version: 1.0");
            w.println("author: me");
            w.println("main: main.jvl.Main");
            w.println("mode: code");
            w.println("java_version: 21");
            w.println("rendering:");
            w.println("  type: 2d");
            w.print(kept);
        }
        ProjectConfig cfg = ProjectConfig.load(yml.getParentFile());
        assertEquals("Renamed", cfg.getProject());
        assertTrue(cfg.isMinecraftPlugin());
        assertEquals("1.20.4", cfg.getMcVersion());
        assertEquals("1.0", cfg.getVersion());
        assertEquals("A demo", cfg.getDescription());
    }

    private static String write(File dir, String name, String source) throws Exception {
        File f = new File(dir, name + ".java");
        Files.writeString(f.toPath(), source);
        return f.getPath();
    }
}
