/*
 * Starts the collab server as a separate process, either through ServerLauncher.launch on a
 * project folder or through the exported jar package. Real CollabClient connections then drive it
 * on localhost. Each client's listener is a proxy that turns every callback into an array of
 * method name and arguments, placed on that client's queue; next() takes these in order and checks
 * the name. Server processes and clients are collected in lists so tearDown can stop them even
 * when an assertion fails. Tests wait until the port accepts connections before connecting.
 */
package collab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** The project's collab server, started as the IDE and an exported package start it, with real clients. */
public class CollabServerTest {

    private File tmp;
    private String oldHome;
    private final List<Process> servers = new ArrayList<>();
    private final List<CollabClient> clients = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        tmp = Files.createTempDirectory("collabsrv").toFile();
        // CollabClient lists the plugins under user.home.
        oldHome = System.getProperty("user.home");
        // Pointing user.home at the temporary folder gives clients an empty plugin folder;
        // tearDown restores it for later tests.
        System.setProperty("user.home", tmp.getPath());
    }

    @After
    public void tearDown() {
        for (CollabClient c : clients) c.disconnect();
        for (Process p : servers) p.destroyForcibly();
        System.setProperty("user.home", oldHome);
    }

    @Test(timeout = 90000)
    public void launchedServerWelcomesRelaysAppliesFilesAndRejects() throws Exception {
        File project = new File(tmp, "proj");
        new File(project, "src/java").mkdirs();
        new File(project, "assets").mkdirs();
        Files.writeString(new File(project, "project.yml").toPath(), "project: Demo\nmain: Main\n");
        Files.writeString(new File(project, "src/java/Main.java").toPath(), "class Main {}\n");
        // Binary bytes, which the welcome must carry base64-encoded rather than as text.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, 1};
        Files.write(new File(project, "assets/img.png").toPath(), png);

        int port = freePort();
        // The last argument is the user limit of 2, which the welcome reports and which later
        // turns away the third client.
        servers.add(ServerLauncher.launch(project, port, 2));
        awaitListening(port);

        BlockingQueue<Object[]> qa = new LinkedBlockingQueue<>(), qb = new LinkedBlockingQueue<>();
        connect(port, "alice", qa);
        // The welcome's arguments hold the project name from project.yml at index 2 and the other
        // users (none yet) at 3. Index 4 holds the user limit, 5 the extensions, and 6 the files
        // as maps with path, content and encoding.
        Object[] w = next(qa, "onWelcome");
        assertEquals("Demo", w[2]);
        assertEquals(List.of(), w[3]);
        assertEquals(2, w[4]);
        Map<String, Map<String, Object>> files = byPath(w[6]);
        assertEquals("class Main {}\n", files.get("src/java/Main.java").get("content"));
        assertEquals("base64", files.get("assets/img.png").get("encoding"));
        assertArrayEquals(png, Base64.getDecoder().decode((String) files.get("assets/img.png").get("content")));

        CollabClient b = connect(port, "bob", qb);
        // Bob's welcome lists alice as her name, a bar, then the value at index 1 of alice's
        // welcome.
        assertEquals(List.of("alice|" + w[1]), next(qb, "onWelcome")[3]);
        assertEquals("bob", next(qa, "onUserJoined")[1]);

        // Relayed with the sender added, applied to the folder, never echoed.
        clients.get(0).sendFileCreate("src/java/Hello.java", "class Hello {}");
        assertArrayEquals(new Object[]{"onFileCreate", "alice", "src/java/Hello.java", "class Hello {}", "text"},
                next(qb, "onFileCreate"));
        assertEquals("class Hello {}", Files.readString(new File(project, "src/java/Hello.java").toPath()));
        clients.get(0).sendExtensionChange("ext.demo", "install");
        assertEquals("ext.demo", next(qb, "onExtensionChange")[2]);

        // A path outside the project is refused to its sender and reaches nobody.
        clients.get(0).sendFileContent("../evil.txt", "x");
        next(qa, "onError");
        // Had the relative path been applied, evil.txt would have landed in tmp, the project's
        // parent.
        assertFalse(new File(tmp, "evil.txt").exists());
        b.sendRun();
        assertEquals("bob", next(qa, "onRun")[1]);

        // Past maxUsers, and a taken name.
        BlockingQueue<Object[]> qc = new LinkedBlockingQueue<>(), qd = new LinkedBlockingQueue<>();
        connect(port, "carol", qc);
        // Carol is the third user against a limit of two; the error text is checked for a fixed
        // word, then her connection closes.
        assertTrue(((String) next(qc, "onError")[1]).contains("pieno"));
        next(qc, "onDisconnected");
        // A second bob is refused by name while the first one is still connected.
        connect(port, "bob", qd);
        assertTrue(((String) next(qd, "onError")[1]).contains("bob"));

        // A later WELCOME has the new file and the extension.
        b.disconnect();
        next(qb, "onDisconnected");
        assertEquals("bob", next(qa, "onUserLeft")[1]);
        BlockingQueue<Object[]> qe = new LinkedBlockingQueue<>();
        connect(port, "eve", qe);
        w = next(qe, "onWelcome");
        assertEquals(List.of("ext.demo"), w[5]);
        assertEquals("class Hello {}", byPath(w[6]).get("src/java/Hello.java").get("content"));
        assertEquals("eve", next(qa, "onUserJoined")[1]);
        // Alice gets nothing more within 300 ms, which also shows that her own file create and
        // extension change were not echoed back to her.
        assertNull(qa.poll(300, TimeUnit.MILLISECONDS));
        assertTrue(qb.isEmpty());
    }

    @Test(timeout = 90000)
    public void exportedPackageServesItsProjectWithJavaJar() throws Exception {
        File project = new File(tmp, "Shared");
        project.mkdirs();
        Files.writeString(new File(project, "notes.txt").toPath(), "hi");
        File pkg = new File(tmp, "pkg");
        int port = freePort();
        // A limit of 1, so the second client below is refused.
        ServerLauncher.exportServerPackage(pkg, project, port, 1);

        // Started from another folder: properties.yml and project/ are found beside the jar.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-jar", new File(pkg, "server.jar").getPath()).directory(tmp)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        // Removing DISPLAY makes the jar start as it would on a machine with no graphical display.
        pb.environment().remove("DISPLAY");
        servers.add(pb.start());
        awaitListening(port);

        BlockingQueue<Object[]> q = new LinkedBlockingQueue<>(), q2 = new LinkedBlockingQueue<>();
        connect(port, "alice", q);
        Object[] w = next(q, "onWelcome");
        assertEquals(1, w[4]);
        assertEquals("hi", byPath(w[6]).get("notes.txt").get("content"));
        connect(port, "bob", q2);
        next(q2, "onError");
    }

    private CollabClient connect(int port, String name, BlockingQueue<Object[]> events) throws Exception {
        CollabClient c = new CollabClient("127.0.0.1", port, name);
        c.addListener((CollabListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CollabListener.class}, (p, m, a) -> {
                    List<Object> e = new ArrayList<>(List.of(m.getName()));
                    if (a != null) e.addAll(Arrays.asList(a));
                    events.add(e.toArray());
                    return null;
                }));
        c.connect();
        clients.add(c);
        return c;
    }

    private static Object[] next(BlockingQueue<Object[]> q, String event) throws InterruptedException {
        // Waits up to 15 seconds for the next event; on a name mismatch the whole event is
        // printed.
        Object[] e = q.poll(15, TimeUnit.SECONDS);
        assertNotNull("no " + event, e);
        assertEquals(Arrays.toString(e), event, e[0]);
        return e;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> byPath(Object files) {
        Map<String, Map<String, Object>> m = new java.util.HashMap<>();
        for (Object f : (List<Object>) files) m.put((String) ((Map<String, Object>) f).get("path"), (Map<String, Object>) f);
        return m;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS choose a free port; the socket closes on return so the server can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    private static void awaitListening(int port) throws Exception {
        // Tries to connect every 100 ms for up to 30 seconds, then rethrows the last failure.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) { return; }
            catch (java.io.IOException ex) {
                if (System.currentTimeMillis() > end) throw ex;
                Thread.sleep(100);
            }
        }
    }
}
