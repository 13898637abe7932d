/*
 * Builds small .jvl programs the way Run does, then compiles them or starts them in a child JVM
 * and checks what they print. build() clears the preprocessor registries and scans every source
 * into the global registry before transforming any file. It then stages the injected runtime
 * sources, found by reflection, beside each transformed file and compiles all of them with one
 * javac call. The running tests talk to Main over stdin and stdout using ##VJ_EVENT## and
 * ##VJ_CMD## lines. A watchdog destroys a child that hangs for 20 s.
 */
package project;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Run pipeline: injected classes + preprocessed .jvl sources, compiled together as run() does. */
public class RunPipelineTest {

    /**
     * Each test gets fresh folders from the rule, and the rule deletes them after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Captures the name of the first public class, enum or interface, because javac needs a public
     * type in a file of the same name: "public class Window {" gives Window.java. A modifier
     * between public and the keyword, as in "public final class", does not match.
     */
    private static final Pattern TYPE_NAME = Pattern.compile("public\\s+(?:class|enum|interface)\\s+(\\w+)");

    /** Writes the injected sources and the transformed main/jvl files, then compiles into bin. */
    private static String build(File root, boolean is3D) throws Exception {
        // Project layout as Run uses it: sources in main/jvl, compiled classes in bin.
        File srcDir = new File(root, "main/jvl"), bin = new File(root, "bin");
        File tmpDir = new File(bin, ".vj_tmp_src");
        tmpDir.mkdirs();
        // listFiles returns null when main/jvl is missing, so callers create the folder first.
        // Every file in the folder is taken, whatever its extension.
        File[] originals = srcDir.listFiles();
        // Every file is scanned into the freshly reset global registry before any file is
        // processed, so each file is processed with the whole project registered, in whatever
        // order listFiles returns.
        JVLPreprocessor.resetGlobalRegistry();
        for (File f : originals) JVLPreprocessor.scanFileIntoRegistry(Files.readString(f.toPath()));

        List<String> files = new ArrayList<>();
        List<Class<?>> holders = new ArrayList<>(List.of(
            InjectedRuntimeSources.class, InjectedUiSources.class, InjectedSystemSources.class));
        if (is3D) holders.add(SourcePreprocessor3D.class);
        // Any static, no-argument, String-returning get… method of a holder counts as one complete
        // Java source and is written under its public type's name. Method order does not matter
        // because everything is compiled in one call.
        for (Class<?> h : holders)
            for (Method m : h.getDeclaredMethods())
                if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0
                        && m.getReturnType() == String.class && m.getName().startsWith("get"))
                    files.add(write(tmpDir, (String) m.invoke(null)));

        // Each .jvl goes through JVLPreprocessor, then SourcePreprocessor with the project root
        // path, then SourcePreprocessorSV, and finally the 3D step when is3D is set. Each step
        // takes the previous step's output.
        for (File f : originals) {
            String src = Files.readString(f.toPath());
            // "Main.jvl" becomes "Main", so the output file is Main.java, matching the class name.
            String name = f.getName().replace(".jvl", "");
            String out = SourcePreprocessor.process(JVLPreprocessor.process(src, name, is3D), root.getAbsolutePath());
            out = SourcePreprocessorSV.process(out);
            if (is3D) out = SourcePreprocessor3D.process(out);
            File p = new File(tmpDir, name + ".java");
            Files.writeString(p.toPath(), out);
            files.add(p.getAbsolutePath());
            // Only the tag registry is cleared between files. The global registry filled above
            // stays for the whole build.
            JVLPreprocessor.resetTagRegistry();
        }
        // A single javac run over injected and transformed sources, writing classes straight into
        // bin.
        List<String> args = new ArrayList<>(List.of("-encoding", "UTF-8", "-nowarn", "-d", bin.getAbsolutePath()));
        args.addAll(files);
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        // stdin is null, and javac's output and diagnostics are both collected. Returning null on
        // exit code 0, and the messages otherwise, lets assertNull(build(...)) fail with the
        // compiler's text.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, err, err, args.toArray(new String[0]));
        return rc == 0 ? null : err.toString();
    }

    private static String write(File dir, String source) throws Exception {
        Matcher m = TYPE_NAME.matcher(source);
        // Fails the test if an injected source declares no public type the pattern can match.
        assertTrue(m.find());
        File f = new File(dir, m.group(1) + ".java");
        Files.writeString(f.toPath(), source);
        return f.getAbsolutePath();
    }

    /** The built program, started as Run starts it: its Main from bin, in the project folder. */
    private static Process startMain(File root) throws java.io.IOException {
        // Uses the JDK running the tests, taken from java.home.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The working directory is the project root, so relative paths in the program, such as
        // "main" or "x/out.zip", resolve there. Merging stderr into stdout means one reader sees
        // all output.
        return new ProcessBuilder(java, "-cp", new File(root, "bin").getAbsolutePath(), "Main")
            .directory(root).redirectErrorStream(true).start();
    }

    /** Ends the program after 20 s unless interrupted first, so a hung run fails instead of hanging. */
    private static Thread watchdog(Process p) {
        Thread t = new Thread(() -> {
            // An interrupt during the 20 000 ms sleep ends the thread without touching the
            // process.
            try { Thread.sleep(20000); } catch (InterruptedException e) { return; }
            p.destroy();
        });
        // Daemon, so a watchdog still sleeping cannot keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void writeJvl(File root, String name, String src) throws Exception {
        File dir = new File(root, "main/jvl");
        dir.mkdirs();
        Files.writeString(new File(dir, name + ".jvl").toPath(), src);
    }

    @Test
    public void injectedWindowClassDrivesTheHostAndExitsOnClose() throws Exception {
        File root = tmp.newFolder("p");
        // Without a close event the program would sleep 20 s and exit with code 3. The exit code
        // of 0 checked below shows the close path ended it first.
        writeJvl(root, "Main",
            "class Main {\n"
          + "    void Main(String[] args) {\n"
          + "        Window.setTitle(\"Hello VJ\");\n"
          + "        Window.onClose(() -> System.out.println(\"closing\"));\n"
          + "        System.print(\"ready\");\n"
          + "        System.sleep(20000);\n"
          + "        System.exit(3);\n"
          + "    }\n"
          + "}\n");
        assertNull(build(root, false));

        Process p = startMain(root);
        List<String> lines = new ArrayList<>();
        // autoFlush is true, so each println reaches the child's stdin at once.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter in = new PrintWriter(p.getOutputStream(), true)) {
            // Reads until EOF, which comes when the child's output closes at exit.
            for (String l; (l = br.readLine()) != null; ) {
                lines.add(l);
                // The host's close event: the program runs its onClose handlers and exits.
                if (l.equals("ready")) in.println("##VJ_EVENT## WIN_CLOSING");
            }
        }
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        // The title command carries the title as Base64 of its UTF-8 bytes.
        String title = Base64.getEncoder().encodeToString("Hello VJ".getBytes(StandardCharsets.UTF_8));
        assertTrue(lines.toString(), lines.contains("##VJ_CMD## WIN_TITLE " + title));
        assertTrue(lines.toString(), lines.contains("closing"));
        assertEquals(0, p.exitValue());
    }

    @Test
    public void onKeyPressIn3DProgramGetsEachNewlyPressedKey() throws Exception {
        File root = tmp.newFolder("k");
        // No System.exit in this program. The loop below closes stdin itself once three keys have
        // arrived.
        writeJvl(root, "Main",
            "class Main {\n"
          + "    void Main(String[] args) {\n"
          + "        System.print(\"ready\");\n"
          + "    }\n"
          + "    @onKeyPress\n"
          + "    void key(String k) {\n"
          + "        System.print(\"key \" + k);\n"
          + "    }\n"
          + "}\n");
        assertNull(build(root, true));

        Process p = startMain(root);
        Thread watchdog = watchdog(p);
        List<String> lines = new ArrayList<>(), keys = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter in = new PrintWriter(p.getOutputStream(), true)) {
            for (String l; (l = br.readLine()) != null; ) {
                lines.add(l);
                if (l.startsWith("key ")) keys.add(l);
                // The 3D host reports keys as KEYSTATE snapshots of the keys held down.
                if (l.equals("ready"))
                    in.println("##VJ_EVENT## KEYSTATE W\n##VJ_EVENT## KEYSTATE W A\n##VJ_EVENT## KEYSTATE\n##VJ_EVENT## KEYSTATE W");
                // Closing stdin after the third key gives the child EOF on its input. If its
                // output never ends, the watchdog destroys it.
                if (keys.size() == 3) in.close();
            }
        }
        // The run ended in time, so the watchdog is stopped before it can destroy anything.
        watchdog.interrupt();
        assertEquals(lines.toString(), List.of("key W", "key A", "key W"), keys);
    }

    @Test
    public void homeTemplatesCompileThroughThePipeline() throws Exception {
        // writeTemplateFiles uses no state of the Home window, so an instance without one will do.
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        // allocateInstance runs no constructor, so no field initialisers run either.
        Object pm = ((sun.misc.Unsafe) f.get(null)).allocateInstance(ProjectManager.class);
        Method write = ProjectManager.class.getDeclaredMethod("writeTemplateFiles", File.class, String.class, String.class);
        write.setAccessible(true);
        // Each template goes into its own fresh project, and only the "Empty 3D" template is built
        // with the 3D step.
        for (String template : new String[]{"Empty 2D Project", "Empty 3D Project (Beta)", "Text Editor Example (2D)"}) {
            File root = tmp.newFolder();
            File jvl = new File(root, "main/jvl");
            jvl.mkdirs();
            write.invoke(pm, jvl, template, "Demo");
            assertNull(template, build(root, template.startsWith("Empty 3D")));
        }
    }

    @Test
    public void mainParameterNameAndKeyTextInAStringSurviveTheRun() throws Exception {
        File root = tmp.newFolder("m");
        // The parameter is named a, and KEY_A appears inside a string literal. "press KEY_A 0"
        // shows both came through the preprocessors unchanged, with no arguments passed.
        writeJvl(root, "Main",
            "class Main {\n"
          + "    void Main(String[] a) {\n"
          + "        System.print(\"press KEY_A \" + a.length);\n"
          + "        System.exit(0);\n"
          + "    }\n"
          + "}\n");
        assertNull(build(root, false));
        Process p = startMain(root);
        // Reads to EOF, so by waitFor the program has already closed its output.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertTrue(out, out.contains("press KEY_A 0"));
    }

    @Test
    public void bareCloneKillAndTouchingMouseCompile() throws Exception {
        File root = tmp.newFolder("c");
        // Compile-only: getClone and kill written without parentheses, and IS.TOUCHING_mouse, must
        // pass preprocessing and javac.
        writeJvl(root, "Main",
            "class Main {\n"
          + "    void Main(String[] args) {\n"
          + "        VJObject o = new VJObject(\"o.png\", \"o\");\n"
          + "        _VJClone c = bullet.getClone;\n"
          + "        c.kill;\n"
          + "        if (IS.TOUCHING_mouse(o)) o.kill();\n"
          + "    }\n"
          + "}\n");
        assertNull(build(root, false));
    }

    @Test
    public void animationAndStringAssignmentCompileIn3D() throws Exception {
        File root = tmp.newFolder("d");
        // Compile-only in 3D: string literals assigned to a VJObject3D field and to a String
        // field, plus setAnimation with its numeric arguments.
        writeJvl(root, "Main",
            "class Main {\n"
          + "    VJObject3D cube;\n"
          + "    String label;\n"
          + "    void Main(String[] args) {\n"
          + "        cube = \"CUBE\";\n"
          + "        label = \"HELLO\";\n"
          + "        cube.setAnimation(\"walk.png\", 32, 32, 4, 8);\n"
          + "    }\n"
          + "}\n");
        assertNull(build(root, true));
    }

    /** An object sleep in a loop, a faded text, a JSON int array and a folder zipped into itself, as a program runs them. */
    @Test
    public void loopSleepTextAlphaJsonArrayAndZipRun() throws Exception {
        File root = tmp.newFolder("s");
        // timer.sleep(d) is called inside the loop, the text's alpha is set to 40, and "main" is
        // zipped into a file inside "main" itself.
        writeJvl(root, "Main",
            "class Main {\n"
          + "    void Main(String[] args) {\n"
          + "        int d = 10;\n"
          + "        for (int i = 0; i < 3; i++) { System.print(\"tick \" + i); timer.sleep(d); }\n"
          + "        System.print(\"after\");\n"
          + "        new UiText(\"t\").setAlpha(40);\n"
          + "        System.print(Json.stringify(new int[]{1, 2}));\n"
          + "        Zip.zip(\"main\", \"main/out.zip\");\n"
          + "        Zip.unzip(\"main/out.zip\", \"x\");\n"
          + "        System.print(\"zip in zip \" + new java.io.File(\"x/out.zip\").exists());\n"
          + "        System.exit(0);\n"
          + "    }\n"
          + "}\n");
        assertNull(build(root, false));
        Process p = startMain(root);
        Thread watchdog = watchdog(p);
        // \r is removed so the newline-based checks also hold for CRLF output.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replace("\r", "");
        watchdog.interrupt();
        assertTrue(out, out.contains("tick 0\ntick 1\ntick 2\nafter\n"));
        // After the id "t", the sync line must carry five integers, then 0 0 0, then the 40 set by
        // setAlpha.
        assertTrue(out, out.matches("(?s).*UI_SYNC TEXT t( -?\\d+){5} 0 0 0 40 .*"));
        assertTrue(out, out.contains("\n[1,2]\n"));
        // false: the unzipped copy holds no out.zip, so the archive did not take itself in.
        assertTrue(out, out.contains("zip in zip false"));
    }

    /** A 3D object's texture under a folder with a space reaches the 3D window whole. */
    @Test
    public void texturePathWithASpaceReachesThe3DWindow() throws Exception {
        File root = tmp.newFolder("t");
        writeJvl(root, "Main",
            "class Main {\n"
          + "    VJObject3D cube;\n"
          + "    void Main(String[] args) {\n"
          + "        cube = \"CUBE\";\n"
          + "        cube.setTexture(\"my tex/a.png\");\n"
          + "        cube.reDraw();\n"
          + "    }\n"
          + "    @onUpdate\n"
          + "    void tick() {}\n"
          + "}\n");
        assertNull(build(root, true));
        Process p = startMain(root);
        // Not interrupted here; the finally block below destroys the process anyway.
        watchdog(p);
        String draw = null;
        List<String> lines = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            // lines.add runs in the update clause, after each check. The loop stops at the first
            // SCENE3D_DRAW line.
            for (String l; draw == null && (l = br.readLine()) != null; lines.add(l))
                if (l.startsWith("##VJ_CMD_3D## SCENE3D_DRAW")) draw = l;
        } finally { p.destroyForcibly(); }
        assertNotNull(lines.toString(), draw);
        List<String> tex = new ArrayList<>();
        // The override only records the texture argument of each drawObject call, so dispatching
        // needs no real scene.
        runtime3d.Jme3SceneApp app = new runtime3d.Jme3SceneApp() {
            @Override public void drawObject(String name, String mesh, int r, int g, int b, float px, float py, float pz,
                    float sx, float sy, float sz, float rx, float ry, float rz, String texture, boolean billboard,
                    float opacity, boolean wireframe, boolean doubleSide, boolean glow, int gr, int gg, int gb,
                    int renderOrder, boolean visible, String layer) { tex.add(texture); }
        };
        // Only the "##VJ_CMD_3D##" marker is cut off, so the dispatcher gets " SCENE3D_DRAW …"
        // with its leading space.
        new runtime3d.Vj3DCommandDispatcher(app).dispatch(draw.substring("##VJ_CMD_3D##".length()));
        // The whole path, space included, must arrive as one texture argument.
        assertEquals(List.of("my tex/a.png"), tex);
    }
}
