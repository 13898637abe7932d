/*
 * Finds the server source file, compiles it with javac into a temporary class directory, and then
 * either runs it as a child java process or packs it into a deployable folder. Both launch and
 * exportServerPackage call locateServerSource and then compile. The compiled directory is cached
 * in a static field and reused for the rest of the JVM's life. Tools are taken from java.home's
 * bin folder when they exist there, and otherwise by their bare name.
 */
package collab;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Compila e lancia {@code resources/server/server.java} come processo figlio
 * per "ospitare" una sessione di collaborazione dalla macchina corrente.
 *
 * Usa gli strumenti in {@code java.home} (o quelli nel PATH) per compilare
 * al volo a un path temporaneo. Se la compilazione fallisce ritorna
 * un errore con output di javac. Se funziona, lancia
 * {@code java -cp <tmpdir> server --port <port> --maxUsers <maxUsers> --project <root> --autostart}.
 */
public final class ServerLauncher {

    private ServerLauncher() {}

    /**
     * Set only after a compile succeeds. It is reused while the directory still exists, and it is
     * rebuilt if the directory has been deleted.
     */
    private static File classesCacheDir;

    /** Restituisce server.java da risorse (per export) o da filesystem (dev). */
    public static File locateServerSource() throws IOException {
        // A classpath resource takes priority over the two filesystem locations below.
        URL res = ServerLauncher.class.getResource("/server/server.java");
        if (res != null) {
            File tmp = File.createTempFile("vj_collab_server_src", ".java");
            tmp.deleteOnExit();
            try (InputStream is = res.openStream()) {
                Files.copy(is, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The temp file has a generated name, so it is moved to server.java in the same temp
            // folder. A later call overwrites that file.
            File renamed = new File(tmp.getParentFile(), "server.java");
            Files.move(tmp.toPath(), renamed.toPath(), StandardCopyOption.REPLACE_EXISTING);
            renamed.deleteOnExit();
            return renamed;
        }
        // Relative paths resolve against the process's working directory, so these fallbacks are
        // found only when the program runs from the project folder.
        File dev1 = new File("src/main/resources/server/server.java");
        if (dev1.exists()) return dev1;
        File dev2 = new File("resources/server/server.java");
        if (dev2.exists()) return dev2;
        throw new FileNotFoundException(
            "resources/server/server.java non trovato (né su classpath né su filesystem).");
    }

    /** Compila il server in una cartella di classi temporanea (cache). */
    private static File compile(File serverSource) throws IOException, InterruptedException {
        // A cached directory is returned without looking at serverSource, so a source change made
        // during the same run is not recompiled.
        if (classesCacheDir != null && classesCacheDir.exists()) return classesCacheDir;
        File outDir = java.nio.file.Files.createTempDirectory("vj_collab_server_bin").toFile();
        outDir.deleteOnExit();
        String javac = javaHomeTool("javac");
        // Merging stderr into stdout puts the compiler's error messages into log. Reading the
        // output fully before waitFor keeps javac from stalling on a full output pipe.
        Process p = new ProcessBuilder(javac, "-d", outDir.getAbsolutePath(),
                serverSource.getAbsolutePath()).redirectErrorStream(true).start();
        String log = readAll(p.getInputStream());
        int code = p.waitFor();
        if (code != 0) throw new IOException("Compilazione server.java fallita:\n" + log);
        classesCacheDir = outDir;
        return outDir;
    }

    private static String javaHomeTool(String tool) {
        String javaHome = System.getProperty("java.home");
        if (javaHome != null) {
            // For example, on Windows with tool "javac" this checks <java.home>\bin\javac.exe.
            File f = new File(javaHome, "bin" + File.separator + tool + (isWindows() ? ".exe" : ""));
            if (f.exists()) return f.getAbsolutePath();
        }
        // A bare name makes ProcessBuilder search the PATH. This happens, for example, when the
        // running Java install has no javac.
        return tool;
    }

    private static boolean isWindows() {
        // The check is case-insensitive, so any os.name that contains "win" counts.
        return System.getProperty("os.name","").toLowerCase().contains("win");
    }

    private static String readAll(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The output is decoded with the platform default charset.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is))) {
            String l; while ((l = r.readLine()) != null) sb.append(l).append('\n');
        }
        return sb.toString();
    }

    /**
     * Pacchetto da caricare sull'hosting reale:
     * cartella {@code destDir} con
     *  - {@code server.jar}        (eseguibile, lanciare con {@code java -jar server.jar})
     *  - {@code properties.yml},
     *  - {@code project/}          (progetto da condividere, se disponibile)
     *  - {@code LEGGIMI.txt}
     */
    public static File exportServerPackage(File destDir, File projectToInclude,
                                            int port, int maxUsers)
            throws IOException, InterruptedException {
        // An existing folder is accepted, and the files written below replace any of the same
        // name.
        destDir.mkdirs();
        // 1) compila
        File src  = locateServerSource();
        File classesDir = compile(src);

        // 2) crea il JAR
        File jarFile = new File(destDir, "server.jar");
        String jar = javaHomeTool("jar");
        // -C classesDir . puts every compiled class at the jar root, and --main-class server lets
        // the jar run with java -jar.
        Process p = new ProcessBuilder(jar, "--create", "--file", jarFile.getAbsolutePath(),
                "--main-class", "server", "-C", classesDir.getAbsolutePath(), ".")
            .redirectErrorStream(true).start();
        String log = readAll(p.getInputStream());
        int code = p.waitFor();
        if (code != 0) throw new IOException("Creazione server.jar fallita:\n" + log);

        // 3) properties.yml
        File propsFile = new File(destDir, "properties.yml");
        // The file is written explicitly as UTF-8, because the header lines contain non-ASCII
        // characters.
        try (java.io.PrintWriter w = new java.io.PrintWriter(
                new java.io.OutputStreamWriter(new java.io.FileOutputStream(propsFile),
                                                java.nio.charset.StandardCharsets.UTF_8))) {
            w.println("# VisualJava Collaboration Server — configurazione");
            w.println("# porta TCP su cui il server ascolta");
            w.println("port: " + port);
            w.println("# numero massimo di utenti connessi contemporaneamente");
            w.println("maxUsers: " + maxUsers);
            w.println("# cartella (relativa a questo file) dove si trova il progetto VJ da condividere");
            // This relative path points at the project/ folder created just below.
            w.println("project: project");
        }

        // 4) copia il progetto
        File projectDest = new File(destDir, "project");
        // The folder is created even when there is nothing to copy, so the project entry in
        // properties.yml always refers to an existing folder.
        projectDest.mkdirs();
        if (projectToInclude != null && projectToInclude.isDirectory()) {
            copyRecursive(projectToInclude.toPath(), projectDest.toPath());
        }

        // 5) LEGGIMI.txt
        File readme = new File(destDir, "LEGGIMI.txt");
        try (java.io.PrintWriter w = new java.io.PrintWriter(
                new java.io.OutputStreamWriter(new java.io.FileOutputStream(readme),
                                                java.nio.charset.StandardCharsets.UTF_8))) {
            w.println("VisualJava Collaboration Server — pacchetto per hosting reale");
            w.println("================================================================");
            w.println("Carica questa intera cartella sul tuo hosting/VPS, poi da terminale:");
            w.println();
            w.println("    java -jar server.jar");
            w.println();
            w.println("Se la macchina non ha uno schermo, parte automaticamente in modalità");
            w.println("headless (si può anche forzare con: java -jar server.jar --headless).");
            w.println("Le impostazioni sono in properties.yml, il progetto da condividere è");
            w.println("nella cartella project/ (già inclusa se l'hai esportata dall'IDE).");
        }

        // The jar file is returned, not destDir.
        return jarFile;
    }

    private static void copyRecursive(Path src, Path dst) throws IOException {
        // Files.walk visits src itself first, with an empty relative path, so target becomes dst.
        // For example, src=/w/proj and p=/w/proj/a/b.txt give rel=a/b.txt and target=dst/a/b.txt.
        // Checked IOExceptions are wrapped in RuntimeException because the lambda cannot throw
        // them.
        Files.walk(src).forEach(p -> {
            try {
                Path rel = src.relativize(p);
                // Passing rel as a string lets dst resolve it even when the two paths belong to
                // different file systems.
                Path target = dst.resolve(rel.toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else { Files.createDirectories(target.getParent());
                       Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING); }
            } catch (IOException e) { throw new RuntimeException(e); }
        });
    }

    /** Avvia il server locale. Ritorna il processo avviato. */
    public static Process launch(File projectFolder, int port, int maxUsers)
            throws IOException, InterruptedException {
        // The source is located and compiled on every launch, but compile returns the cached
        // directory after the first success.
        File src = locateServerSource();
        File classesDir = compile(src);
        String javaBin = javaHomeTool("java");
        java.lang.ProcessBuilder pb =
                new java.lang.ProcessBuilder(javaBin, "-cp", classesDir.getAbsolutePath(), "server",
                "--port", String.valueOf(port),
                "--maxUsers", String.valueOf(maxUsers),
                "--project", projectFolder.getAbsolutePath(),
                "--autostart");
        pb.redirectErrorStream(true);
        // Output is discarded, so the child cannot block on an unread pipe and the caller does not
        // need to drain it. The caller only receives the Process handle.
        pb.redirectOutput(java.lang.ProcessBuilder.Redirect.DISCARD);
        return pb.start();
    }
}
