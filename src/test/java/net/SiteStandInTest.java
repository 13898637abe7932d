package net;

import collab.CollabJson;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import plugin.PluginInfo;
import plugin.PluginManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import static org.junit.Assert.*;

/** The account, team and online-extension jobs against the site / team stand-in (stubs/site). */
public class SiteStandInTest {

    /**
     * One process shared by every test in the class.
     */
    private static Process stub;
    // VJAccountLogin keeps the token in the user's Preferences: saved here and put back afterwards.
    private static final Preferences PREFS = Preferences.userNodeForPackage(VJAccountLogin.class);
    private static final String[] KEYS = {"vj.device.token", "vj.device.username", "vj.device.email"};
    private static final Map<String, String> saved = new HashMap<>();

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Runs the stub in single-file source mode with both ports 0, so the system picks free
        // ones; stderr is discarded so a full pipe cannot stall it.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/site/SiteStub.java",
                "--port", "0", "--team-port", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
        FutureTask<String> first = new FutureTask<>(out::readLine);
        Thread t = new Thread(first);
        t.setDaemon(true);
        t.start();
        // The site URL is the third space-separated word of the first line.
        String site = first.get(60, TimeUnit.SECONDS).split(" ")[2];   // "SiteStub site URL team HOST:PORT"
        System.setProperty("vj.site", site);
        assertEquals(site, VJSite.BASE_URL);
        // Recorded after startup; a key absent from Preferences is stored as null.
        for (String k : KEYS) saved.put(k, PREFS.get(k, null));
    }

    @AfterClass
    public static void stopStandIn() {
        // stub is null if startup failed before the process began.
        if (stub != null) stub.destroyForcibly();
        for (String k : KEYS) {
            // A null value means the key was absent before, so it is removed rather than written
            // back.
            if (saved.get(k) == null) PREFS.remove(k); else PREFS.put(k, saved.get(k));
        }
    }

    /** What the browser does on auth.html: the form sends it to the callback with a code. */
    private static String browserCode(String user) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(VJSite.AUTH_PAGE).openConnection();
        // With redirects off, the 302 and its Location header can be read here instead of being
        // followed.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            // Port 9 on loopback is never contacted; only the code in the redirect's Location is
            // used.
            os.write(("username=" + user + "&callback=" + URLEncoder.encode("http://127.0.0.1:9/callback", "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        // The greedy .* strips everything up to the last "code=" that follows ? or &, so anything
        // after the code would stay in the result.
        return c.getHeaderField("Location").replaceAll(".*[?&]code=", "");
    }

    /** The exchange loginViaBrowser makes with the code, and the token it stores. */
    private static void signIn(String user) throws IOException {
        Map<String, Object> data = CollabJson.asMap(HttpJson.post(VJSite.AUTH_API,
                CollabJson.obj("action", "desktop_exchange", "code", browserCode(user))).get("data"));
        assertEquals(user, data.get("username"));
        // Stored under the first key, the device token, as loginViaBrowser would.
        PREFS.put(KEYS[0], String.valueOf(data.get("deviceToken")));
    }

    @Test
    public void storedTokenIsVerifiedAndABadOneIsCleared() throws Exception {
        assertTrue(InternetCheck.isOnline());
        signIn("alice");
        Map<String, Object> data = VJAccountLogin.verifyStoredToken();
        assertEquals("alice", data.get("username"));
        assertEquals("alice", VJAccountLogin.lastKnownUsername());
        assertFalse(VJAccountLogin.lastKnownEmail().isEmpty());

        PREFS.put(KEYS[0], "not-a-token");
        // A token the server rejects gives null, and hasStoredToken then shows the stored one was
        // cleared.
        assertNull(VJAccountLogin.verifyStoredToken());
        assertFalse(VJAccountLogin.hasStoredToken());
    }

    @Test
    public void createdTeamIsActiveAndItsServerChecksThePassword() throws Exception {
        signIn("owner1");
        TeamApi.create("Team One", "", "pw1234");
        Map<String, Object> mine = TeamApi.mine();
        assertEquals("active", mine.get("status"));
        String host = String.valueOf(mine.get("hostIp"));
        // The team server's host and port come from the reply of mine, not from the test.
        int port = CollabJson.asInt(mine.get("hostPort"));

        try {
            // A wrong password must fail the connect with an IOException before any client is
            // kept.
            new TeamClient(null, null, null).connect(host, port, "owner1", "wrong");
            fail("wrong team password accepted");
        } catch (IOException expected) {
            // REJECT's reason
        }
        TeamClient owner = new TeamClient(null, null, null);
        owner.connect(host, port, "owner1", "pw1234");
        BlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();
        // The third argument receives server events; the queue lets the test wait for them.
        TeamClient member = new TeamClient(null, null, events::add);
        member.connect(host, port, "bob", "pw1234");
        try {
            Map<String, Object> boot = owner.sendRequest(CollabJson.obj("type", "GET_BOOTSTRAP"));
            assertEquals(Boolean.TRUE, boot.get("isOwner"));
            assertEquals("Team One", boot.get("teamName"));
            owner.sendRequest(CollabJson.obj("type", "KICK_MEMBER", "username", "bob"));
            // poll waits up to 5 seconds; a null result fails the next line.
            Map<String, Object> ev = events.poll(5, TimeUnit.SECONDS);
            assertEquals("KICKED", ev.get("type"));
        } finally {
            owner.close();
            member.close();
        }
    }

    @Test
    public void aLateTeamReplyIsNotTakenForTheNextRequest() throws Exception {
        // Listens only on loopback, on a free port, with a backlog of one, and is closed by the
        // try-with-resources.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket s = ss.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    OutputStream out = s.getOutputStream();
                    // Reads the client's opening line, then answers with WELCOME and an empty
                    // member list.
                    in.readLine();
                    out.write("{\"type\":\"WELCOME\",\"members\":[]}\n".getBytes(StandardCharsets.UTF_8));
                    in.readLine();   // the first request is answered only after the second arrives
                    in.readLine();
                    // Both replies are written together, in request order, after both requests
                    // have arrived.
                    out.write("{\"type\":\"FIRST_OK\"}\n{\"type\":\"SECOND_OK\"}\n".getBytes(StandardCharsets.UTF_8));
                    // Blocks until the client closes, keeping the socket open while the test runs.
                    in.readLine();
                } catch (IOException ignored) {
                }
            });
            server.setDaemon(true);
            server.start();
            TeamClient client = new TeamClient(null, null, null);
            client.connect("127.0.0.1", ss.getLocalPort(), "u", "pw");
            try {
                try {
                    // The timeout argument must expire before the server answers, since the server
                    // waits for the second request.
                    client.sendRequest(CollabJson.obj("type", "FIRST"), 1);
                    fail("no timeout");
                } catch (IOException timedOut) {
                    // the reply comes late
                }
                // FIRST_OK arrives first; the client must skip it and return SECOND_OK for this
                // request.
                assertEquals("SECOND_OK", client.sendRequest(CollabJson.obj("type", "SECOND")).get("type"));
            } finally {
                client.close();
            }
        }
    }

    @Test
    public void onlinePluginIsListedAndInstalled() throws Exception {
        String oldHome = System.getProperty("user.home");
        // user.home points to a fresh temporary folder for the install and is restored in finally.
        System.setProperty("user.home", Files.createTempDirectory("sitestub").toString());
        try {
            // The listing's "data" is a list of maps; the world-map entry is picked by id.
            List<Object> list = CollabJson.asList(HttpJson.get(VJSite.PLUGINS_API + "?action=list").get("data"));
            Map<String, Object> p = list.stream().map(CollabJson::asMap)
                    .filter(m -> PluginManager.WORLD_MAP_PLUGIN_ID.equals(m.get("id"))).findFirst().orElseThrow();
            PluginInfo info = PluginManager.installFromUrl(String.valueOf(p.get("downloadUrl")), PluginManager.WORLD_MAP_PLUGIN_ID);
            // The install must yield a valid plugin whose name matches the listing.
            assertTrue(info.valid);
            assertEquals(p.get("name"), info.name);
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }
}
