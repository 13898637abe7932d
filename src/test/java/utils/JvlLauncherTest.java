/*
 * Runs JvlLauncher through a full lifecycle against a small service compiled from
 * stubs/jvl/JvlService.java. The service is packed as jvl/jvl-1.0.0.jar in the test classes
 * folder, with user.home pointed at a temporary folder. Install starts the service and JvlBridge
 * queries it over JVL_PORT; stop and start restart it, and uninstall removes it. The test skips
 * itself when the port is busy, APPDATA is set, the source or a compiler is missing, or the test
 * classes are not a folder. Whatever happens, cleanup stops the service, kills recorded processes,
 * restores user.home and deletes every temporary file.
 */
package utils;

import org.junit.Test;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

/** Runs the panel's jobs against the stand-in service (stubs/jvl) built here, under a temp user.home. */
public class JvlLauncherTest {

    @Test
    public void installStartApisStopStartUninstall() throws Exception {
        // isRunning serves as the check that nothing already answers on the port.
        assumeTrue("port 8842 already in use: a JVL service is running, test skipped", !JvlLauncher.isRunning());
        assumeTrue("APPDATA is set, JvlLauncher would install there: test skipped", System.getenv("APPDATA") == null);
        Path tmp = Files.createTempDirectory("jvltest");
        File resource = buildStandInResource(tmp);
        String home = System.getProperty("user.home");
        // java.util.prefs fixes its root on first use: keep it out of the temp home deleted below.
        java.util.prefs.Preferences.userRoot();
        // Set only after the preferences root is fixed, so installation lands under the temporary
        // home.
        System.setProperty("user.home", tmp.resolve("home").toString());
        // Each process id reported by STATUS is kept so cleanup can kill a service that stop did
        // not end.
        List<Long> pids = new ArrayList<>();
        try {
            // What first start does once the prompt is answered: extract the jar, then start it.
            JvlLauncher.reinstall();
            assertTrue(JvlLauncher.isInstalled());
            Map<String, Object> status = waitForStatus();
            pids.add((Long) status.get("pid"));
            assertEquals("1.0.0", status.get("version"));

            create("Weather");
            create("Chat");
            // Created as Weather then Chat, yet listed as Chat, Weather.
            assertEquals(List.of("Chat", "Weather"), JvlBridge.apiList());
            assertEquals("Weather", JvlBridge.apiInfo("Weather").get("name"));
            // The first delete succeeds; a second delete of the same name returns false, and its
            // info is then null.
            assertTrue(JvlBridge.apiDelete("Chat"));
            assertFalse(JvlBridge.apiDelete("Chat"));
            assertNull(JvlBridge.apiInfo("Chat"));
            status = JvlBridge.status();
            assertEquals(1L, status.get("apis"));
            // The client count is checked only as a lower bound.
            assertTrue((Long) status.get("clients") >= 8);

            JvlLauncher.stop();
            // A null status means nothing answers any more after stop.
            assertNull(JvlBridge.status());
            JvlLauncher.start();
            pids.add((Long) waitForStatus().get("pid"));
            // Weather, created before the restart, is still listed after it.
            assertEquals(List.of("Weather"), JvlBridge.apiList());

            JvlLauncher.uninstall();
            assertFalse(JvlLauncher.isInstalled());
            assertFalse(JvlLauncher.isRunning());
        } finally {
            JvlLauncher.stop();
            for (long pid : pids) {
                // Killing each process and waiting for its exit lets the files under the temporary
                // home be deleted.
                ProcessHandle.of(pid).ifPresent(p -> {
                    p.destroyForcibly();
                    p.onExit().join();
                });
            }
            System.setProperty("user.home", home);
            // The jar lives among the test classes, outside tmp, so it is deleted separately.
            Files.deleteIfExists(resource.toPath());
            try (Stream<Path> files = Files.walk(tmp)) {
                // Reverse path order deletes children before their folders.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Compiles stubs/jvl into a jar placed where JvlLauncher looks for /jvl/jvl-1.0.0.jar. */
    private static File buildStandInResource(Path tmp) throws Exception {
        File src = new File("stubs/jvl/JvlService.java");
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        assumeTrue("stubs/jvl/JvlService.java not found from " + new File("").getAbsolutePath() + ": test skipped", src.isFile());
        assumeTrue("no system Java compiler (JRE only): the JVL stand-in can't be built, test skipped", javac != null);
        Path classes = Files.createDirectories(tmp.resolve("classes"));
        assertEquals(0, javac.run(null, null, null, "-nowarn", "-encoding", "UTF-8", "-d", classes.toString(), src.getPath()));
        // The folder holding the compiled test classes; a jar put under it can be loaded as the
        // resource /jvl/jvl-1.0.0.jar.
        File root = new File(JvlLauncherTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        assumeTrue("test classes are not in a directory: test skipped", root.isDirectory());
        File jar = new File(root, "jvl/jvl-1.0.0.jar");
        jar.getParentFile().mkdirs();
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Main-Class lets the jar be launched directly with JvlService as its entry point.
        mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "JvlService");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()), mf);
             Stream<Path> files = Files.list(classes)) {
            // Only the top level of classes is listed, which holds every output file because
            // JvlService.java declares no package.
            for (Path p : (Iterable<Path>) files::iterator) {
                out.putNextEntry(new JarEntry(p.getFileName().toString()));
                Files.copy(p, out);
            }
        }
        return jar;
    }

    private static Map<String, Object> waitForStatus() throws InterruptedException {
        // At most 100 polls 100 ms apart, about 10 s, before the test fails.
        for (int i = 0; i < 100; i++) {
            Map<String, Object> status = JvlBridge.status();
            if (status != null) return status;
            Thread.sleep(100);
        }
        throw new AssertionError("JVL stand-in did not answer STATUS within 10 s");
    }

    /** The stand-in's own request: nothing in the program creates an API. */
    private static void create(String name) throws IOException {
        try (Socket s = new Socket("127.0.0.1", JvlLauncher.JVL_PORT)) {
            // A 2 s read timeout makes a missing reply throw instead of hanging the test.
            s.setSoTimeout(2000);
            OutputStream os = s.getOutputStream();
            new PrintWriter(os, true, StandardCharsets.UTF_8).println("{\"type\":\"API_CREATE\",\"name\":\"" + name + "\"}");
            // The reply is read until the service closes the connection.
            String reply = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(reply, reply.contains("\"ok\":true"));
        }
    }
}
