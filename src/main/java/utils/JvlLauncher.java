/*
 * Installs and runs the JVL service from a jar embedded as a resource. The jar is copied into a
 * per-user folder, started as a detached process with this JVM's own java binary, and on Windows
 * exposed as a jvl.bat command on the user PATH. "Running" means something accepts a TCP
 * connection on the loopback JVL_PORT; stop sends STOP over that port and polls until it closes.
 * startIfNeeded runs its checks in order and hands the slow install and launch to a background
 * thread. Progress is printed to System.out through VJLang keys.
 */
package utils;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import ui.VJLang;

public final class JvlLauncher {
    /**
     * Package-private so JvlBridge connects to the same port.
     */
    static final int JVL_PORT = 8842;
    private static final String JAR_NAME = "jvl-1.0.0.jar";
    private static final String EMBEDDED_RESOURCE = "/jvl/" + JAR_NAME;

    private JvlLauncher() {}

    /**
     * Checks in order: already running, then installed, then declined, then embedded jar present,
     * then the user's answer. When the service is up, only the PATH check runs, on its own thread.
     * A jar that is present but not running skips the prompt and goes straight to
     * installAndLaunch, which extracts the embedded jar again over it.
     */
    public static void startIfNeeded() {
        var installedJar = installedJarPath().toFile();
        if (isRunning()) {
            System.out.println(VJLang.t("diag.jvl.already.running"));
            if (installedJar.isFile()) {
                new Thread(() -> installCommandOnPath(installedJar), "jvl-path-check").start();
            }
            return;
        }
        if (!installedJar.isFile()) {
            // The decline marker is consulted only when no jar is installed.
            if (isDeclined()) {
                System.out.println(VJLang.t("diag.jvl.install.declined.prev"));
                return;
            }
            if (!hasEmbeddedJar()) {
                System.out.println(VJLang.t("diag.jvl.jar.missing"));
                return;
            }
            // Shows a modal dialog on the calling thread and blocks until it is answered.
            boolean install = askUserToInstall();
            if (!install) {
                System.out.println(VJLang.t("diag.jvl.install.declined"));
                return;
            }
        }
        // launchDaemon polls for up to about 3 s, so this runs off the caller's thread; any
        // failure, including a missing embedded resource, is only printed.
        new Thread(() -> {
            try {
                installAndLaunch();
            } catch (Exception e) {
                System.out.println(VJLang.t("diag.jvl.install.failed") + e.getMessage());
            }
        }, "jvl-launcher").start();
    }

    public static boolean isInstalled() {
        return installedJarPath().toFile().isFile();
    }

    public static File installedJarFile() {
        return installedJarPath().toFile();
    }

    /**
     * Any process accepting a connection on the port within 300 ms counts as running.
     */
    public static boolean isRunning() {
        try (var s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", JVL_PORT), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Launches the installed jar without extracting it again; throws when no jar is installed and
     * does nothing when the port already answers.
     */
    public static void start() throws IOException {
        if (isRunning()) return;
        File jar = installedJarFile();
        if (!jar.isFile()) throw new IOException("JVL non è installato.");
        launchDaemon(jar);
    }

    public static void stop() {
        if (!isRunning()) return;
        sendSimpleCommand("STOP");
        // Polls at most 20 × 150 ms = 3 s and returns even if the port still answers; an interrupt
        // ends the wait early.
        for (int i = 0; i < 20 && isRunning(); i++) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException ignored) {
                break;
            }
        }
    }

    /**
     * Replaces the jar with the embedded copy and relaunches without the prompt or decline check;
     * errors propagate to the caller.
     */
    public static void reinstall() throws IOException {
        stop();
        installAndLaunch();
    }

    /**
     * Deletes only the jar and jvl.bat; the PATH entry and the decline marker stay.
     */
    public static void uninstall() throws IOException {
        stop();
        File jar = installedJarFile();
        File bat = new File(jar.getParentFile(), "jvl.bat");
        Files.deleteIfExists(jar.toPath());
        Files.deleteIfExists(bat.toPath());
    }

    private static void installAndLaunch() throws IOException {
        var installedJar = installedJarPath().toFile();
        extractEmbeddedJar(installedJar);
        System.out.println(VJLang.t("diag.jvl.installed.at") + installedJar.getAbsolutePath());
        // Runs before the launch, so the PATH message is printed only after the service has
        // started and only when PATH was actually written.
        boolean commandJustInstalled = installCommandOnPath(installedJar);
        launchDaemon(installedJar);
        System.out.println(VJLang.t("diag.jvl.service.started"));
        if (commandJustInstalled) {
            System.out.println(VJLang.t("diag.jvl.path.added"));
        }
    }

    /**
     * Reads and discards one reply line, bounded by 1500 ms; all IO errors are swallowed, so
     * stop's polling is the only check that the command worked.
     */
    private static void sendSimpleCommand(String type) {
        try (var s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", JVL_PORT), 1500);
            PrintWriter out = new PrintWriter(
                    new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            out.println("{\"type\":\"" + type + "\",\"corrId\":\"panel\"}");
            out.flush();
            s.setSoTimeout(1500);
            new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        } catch (IOException ignored) {
        }
    }

    private static boolean askUserToInstall() {
        var dontAskAgain = new JCheckBox("Non mostrare più questo messaggio");
        var panel = new JPanel(new BorderLayout(0, 12));
        var label = new JLabel(
                "<html><body style='width:320px'>"
                        + "Visual Java usa un servizio di supporto chiamato <b>JVL (Java Visual Language)</b> "
                        + "per far comunicare tra loro i programmi creati con l'editor (API, eventi, messaggi...)."
                        + "<br><br>"
                        + "Non risulta ancora installato su questo PC. Vuoi installarlo ora? "
                        + "L'installazione è automatica e non richiede nulla da parte tua."
                        + "</body></html>");
        panel.add(label, BorderLayout.CENTER);
        panel.add(dontAskAgain, BorderLayout.SOUTH);
        int choice = JOptionPane.showConfirmDialog(
                null, panel, "Installare JVL?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Closing the dialog counts as a no; the marker is written only when the box is also
        // ticked.
        if (choice != JOptionPane.YES_OPTION && dontAskAgain.isSelected()) {
            markDeclined();
        }
        return choice == JOptionPane.YES_OPTION;
    }

    private static boolean hasEmbeddedJar() {
        // Only tests that the resource exists; the stream is closed right away.
        try (InputStream in = JvlLauncher.class.getResourceAsStream(EMBEDDED_RESOURCE)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static void extractEmbeddedJar(File dest) throws IOException {
        // The mkdirs result is ignored; a failure surfaces as an IOException from the copy.
        dest.getParentFile().mkdirs();
        try (InputStream in = JvlLauncher.class.getResourceAsStream(EMBEDDED_RESOURCE)) {
            if (in == null) {
                throw new IOException("risorsa " + EMBEDDED_RESOURCE + " non trovata nel programma");
            }
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void launchDaemon(File jar) throws IOException {
        // Output is discarded so the child never blocks on a full pipe. The process is not waited
        // on; only its port is, up to 20 × 150 ms like stop(), so callers refresh against it.
        var pb = new ProcessBuilder(javaExecutable(), "-jar", jar.getAbsolutePath(), "--daemon-run");
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        pb.start();
        for (int i = 0; i < 20 && !isRunning(); i++) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException ignored) {
                break;
            }
        }
    }

    /**
     * Returns true only when PATH was written and the command exited with 0. It returns false on non-Windows,
     * when the entry is already present, or on error. The bat is written only if absent.
     */
    private static boolean installCommandOnPath(File jar) {
        if (!isWindows()) return false; // Solo Windows
        File home = jar.getParentFile();
        File bat = new File(home, "jvl.bat");
        try {
            if (!bat.isFile()) {
                // The bat calls the console java binary with the jar and forwards every argument
                // through %*; lines end in CRLF.
                String content = "@echo off\r\n"
                        + "\"" + javaConsoleExecutable() + "\" -jar \"" + jar.getAbsolutePath() + "\" %*\r\n";
                Files.writeString(bat.toPath(), content);
            }
        } catch (IOException e) {
            System.out.println(VJLang.t("diag.jvl.bat.error") + e.getMessage());
            return false;
        }

        try {
            String homePath = home.getAbsolutePath();
            String currentPath = readUserPath();
            // Case-insensitive substring test, so an entry that differs only in letter case counts
            // as present.
            if (currentPath.toLowerCase().contains(homePath.toLowerCase())) {
                return false; // gia presente nel PATH
            }
            // An empty PATH becomes just the folder; otherwise it is appended after a semicolon,
            // e.g. "C:\a" becomes "C:\a;" plus the folder.
            String newPath = currentPath.isBlank() ? homePath : currentPath + ";" + homePath;
            // setx, or reg add for values too long for setx, writes the user PATH to the registry.
            // Only processes started afterwards see it, not this one.
            Process p = (newPath.length() < 1024
                    ? new ProcessBuilder("setx", "PATH", newPath)
                    : new ProcessBuilder("reg", "add", "HKCU\\Environment", "/v", "Path",
                            "/t", "REG_EXPAND_SZ", "/d", newPath, "/f")).start();
            p.waitFor();
            // A non-zero exit returns false without printing anything.
            return p.exitValue() == 0;
        } catch (Exception e) {
            System.out.println(VJLang.t("diag.jvl.path.autoerror") + e.getMessage());
            System.out.println(VJLang.t("diag.jvl.path.manual") + home.getAbsolutePath());
            return false;
        }
    }

    private static String readUserPath() throws IOException, InterruptedException {
        // reg prints in the console code page; chcp 65001 makes that UTF-8, so folder names with
        // accents read back unchanged.
        var p = new ProcessBuilder("cmd", "/c", "chcp 65001 >nul & reg query HKCU\\Environment /v Path").start();
        var out = new StringBuilder();
        // All output is read before waitFor, so the child never stalls on a full pipe; stderr is
        // not read.
        try (var r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) out.append(line).append('\n');
        }
        p.waitFor();
        for (String line : out.toString().split("\n")) {
            String trimmed = line.trim();
            // A line such as "Path    REG_EXPAND_SZ    C:\a;C:\b" yields the text after the first
            // space following "REG_", trimmed to "C:\a;C:\b". When no Path value exists, no line
            // matches and the result is the empty string.
            if (trimmed.startsWith("Path")) {
                int idx = trimmed.indexOf("REG_");
                if (idx >= 0) {
                    int valueStart = trimmed.indexOf(' ', idx);
                    if (valueStart >= 0) return trimmed.substring(valueStart).trim();
                }
            }
        }
        return "";
    }

    private static boolean isWindows() {
        // A missing os.name property becomes "", which reads as not Windows.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * Uses APPDATA\JVL when APPDATA is set and not blank, otherwise ~/.jvl. The folder is created
     * on every call and failures are ignored; every path helper calls this, so even a lookup
     * creates it.
     */
    static Path jvlHome() {
        String appData = System.getenv("APPDATA");
        Path base = (appData != null && !appData.isBlank())
                ? Paths.get(appData, "JVL")
                : Paths.get(System.getProperty("user.home"), ".jvl");
        try {
            Files.createDirectories(base);
        } catch (IOException ignored) {}
        return base;
    }

    private static Path installedJarPath() {
        return jvlHome().resolve(JAR_NAME);
    }

    private static Path declineMarker() {
        return jvlHome().resolve(".jvl-declined");
    }

    private static boolean isDeclined() {
        // Only the marker's existence matters; its content is never read.
        return Files.exists(declineMarker());
    }

    private static void markDeclined() {
        try {
            Files.writeString(declineMarker(), "declined");
        } catch (IOException ignored) {}
    }

    /**
     * Tries javaw.exe first, which opens no console window for the detached service, then
     * java.exe, then bin/java, and finally a bare "java" looked up on PATH.
     */
    private static String javaExecutable() {
        String javaHome = System.getProperty("java.home");
        File javaw = new File(javaHome, "bin/javaw.exe");
        if (javaw.isFile()) return javaw.getAbsolutePath();
        File javaExe = new File(javaHome, "bin/java.exe");
        if (javaExe.isFile()) return javaExe.getAbsolutePath();
        File javaBin = new File(javaHome, "bin/java");
        if (javaBin.isFile()) return javaBin.getAbsolutePath();
        return "java";
    }

    /**
     * Leaves out javaw, so the jvl command prints its output in the terminal that runs it.
     */
    private static String javaConsoleExecutable() {
        String javaHome = System.getProperty("java.home");
        File javaExe = new File(javaHome, "bin/java.exe");
        if (javaExe.isFile()) return javaExe.getAbsolutePath();
        File javaBin = new File(javaHome, "bin/java");
        if (javaBin.isFile()) return javaBin.getAbsolutePath();
        return "java";
    }
}
