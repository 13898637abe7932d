package project;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Risolve il classpath giusto dell'"API Minecraft" per compilare il plugin:
 *   1. cerca dei .jar in libs/ o nelle cartelle api del progetto;
 *   2. altrimenti cerca in tutto il progetto un jar che assomigli a Paper/Spigot/Bukkit;
 *   3. se non c'è niente, scarica Paper dalla sua API ufficiale
 *      (fill.papermc.io, v3) e lo mette in cache (~/.visualjava/minecraft/).
 *
 * Nota: il jar del Paper server è completo (include anche l'implementazione del server,
 * non solo i nomi API) — funziona per compilare, ma è più pesante del jar
 * "paper-api" slim. Se non riesco a ottenere un jar valido, mi fermo con un
 * messaggio invece di procedere con un classpath rotto.
 */
public class MinecraftApiResolver {

    private static List<File> findJarsRecursive(File dir) {
        List<File> out = new ArrayList<>();
        if (dir == null || !dir.isDirectory()) return out;
        File[] children = dir.listFiles();
        if (children == null) return out;
        for (File c : children) {
            // Names containing "javadoc" or "sources" are skipped in any case, since those jars
            // hold no compiled classes.
            if (c.isDirectory()) out.addAll(findJarsRecursive(c));
            else if (c.getName().toLowerCase().endsWith(".jar")
                    && !c.getName().toLowerCase().contains("javadoc")
                    && !c.getName().toLowerCase().contains("sources")) {
                out.add(c);
            }
        }
        return out;
    }

    private static File cacheDir() {
        File dir = new File(System.getProperty("user.home"),
                ".visualjava" + File.separator + "minecraft");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * @param logInfo routing informativo (es. "uso la cache", "scarico da…").
     * @param logError routing errori (es. "il jar scaricato è corrotto", "download fallito").
     * @return il classpath da usare, oppure null se impossibile (controlla logError).
     */
    public static String resolveClasspath(File projectRoot, ProjectConfig cfg,
                                          Consumer<String> logInfo, Consumer<String> logError) {
        // The order matters: the first folder that holds any jar wins, and later folders are not
        // consulted.
        File[] searchDirs = {
            new File(projectRoot, "libs"),
            new File(projectRoot, "resources/plugins/minecraft/api"),
            new File(projectRoot, "main/resources/plugins/minecraft/api")
        };
        for (File dir : searchDirs) {
            List<File> jars = findJarsRecursive(dir);
            logInfo.accept((dir.isDirectory() ? "Cerco jar in " : "Cartella assente: ") + dir.getAbsolutePath()
                    + (dir.isDirectory() ? " -> trovati " + jars.size() : ""));
            if (jars.isEmpty()) continue;
            StringBuilder cp = new StringBuilder();
            for (File j : jars) {
                // All jars of the winning folder are joined with the platform separator, for
                // example "a.jar:b.jar" on Unix.
                if (cp.length() > 0) cp.append(File.pathSeparator);
                cp.append(j.getAbsolutePath());
            }
            logInfo.accept("Uso l'API da " + dir.getPath() + ": " + jars.size() + " jar trovati.");
            return cp.toString();
        }
        // Ultima spiaggia: ignora la struttura delle cartelle e cerca *qualunque*
        // jar che assomigli a Paper/Spigot/Bukkit in tutto il progetto — copre il
        // caso in cui l'utente abbia sistemato il file nel posto sbagliato.
        List<File> anyJars = findJarsRecursive(projectRoot);
        // Only the first matching name is returned; which one depends on listFiles order, which is
        // not guaranteed.
        for (File j : anyJars) {
            String n = j.getName().toLowerCase();
            if (n.contains("spigot") || n.contains("paper") || n.contains("bukkit")) {
                logInfo.accept("Trovato jar API cercando in tutto il progetto: " + j.getAbsolutePath());
                return j.getAbsolutePath();
            }
        }

        // Download della versione richiesta dalla configurazione del progetto.
        String version = cfg.getMcVersion();
        // One cache file per version, so switching versions in the config downloads a separate
        // jar.
        File cached = new File(cacheDir(), "paper-" + version + ".jar");
        // An empty file is treated as absent and goes straight to the download.
        if (cached.isFile() && cached.length() > 0) {
            if (isValidJar(cached)) {
                logInfo.accept("Uso Paper API dalla cache: " + cached.getAbsolutePath());
                return cached.getAbsolutePath();
            }
            // Scaricato in passato ma corrotto/invalido: non si riutilizza.
            logError.accept("Il jar in cache (" + cached.getAbsolutePath()
                    + ") non è valido/è corrotto (probabilmente un download precedente interrotto o fallito): lo elimino e riprovo a scaricarlo.");
            // Deleted before the new download, so a failed download leaves no cache file behind.
            cached.delete();
        }
        logInfo.accept("Paper " + version + " non trovato in cache: provo a scaricarlo da fill.papermc.io (Fill v3)...");
        try {
            File downloaded = downloadPaper(version, cached, logInfo);
            if (downloaded == null) return null;
            // Un download interrotto o una pagina d'errore non sono un jar valido.
            if (!isValidJar(downloaded)) {
                logError.accept("Il file scaricato non è un jar valido (probabile errore del server durante il download): lo elimino. Riprova, oppure metti tu un jar valido in libs/.");
                downloaded.delete();
                return null;
            }
            return downloaded.getAbsolutePath();
        } catch (Exception ex) {
            logError.accept("Download Paper API fallito: " + ex.getMessage());
            return null;
        }
    }

    private static boolean isValidJar(File f) {
        // Files under 1 KiB are rejected before opening, since error pages and truncated responses
        // are usually tiny.
        if (f.length() < 1024) return false;
        try (JarFile jar = new JarFile(f)) {
            // Opening it as a jar checks the zip structure; at least one entry is also required.
            return jar.entries().hasMoreElements();
        } catch (IOException e) {
            return false;
        }
    }

    private static File downloadPaper(String version, File dest, Consumer<String> logInfo)
            throws Exception {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
        String buildsUrl = "https://fill.papermc.io/v3/projects/paper/versions/"
                + version + "/builds";
        HttpRequest buildsReq = HttpRequest.newBuilder(URI.create(buildsUrl))
                .header("User-Agent", "VisualJava-MinecraftExtension/1.0 (devtools.example)")
                .GET().build();
        // First request: the list of builds for the version; any status other than 200 means the
        // version is unknown.
        HttpResponse<String> buildsResp = client.send(buildsReq, HttpResponse.BodyHandlers.ofString());
        if (buildsResp.statusCode() != 200) {
            throw new IOException("Versione Minecraft/Paper non trovata su PaperMC Fill v3 ("
                    + buildsResp.statusCode() + ")");
        }
        String downloadUrl = extractStableDownloadUrl(buildsResp.body());
        if (downloadUrl == null) {
            throw new IOException("Nessuna build STABLE trovata per la versione " + version
                    + " nella risposta di Fill v3.");
        }
        logInfo.accept("Scarico " + downloadUrl + " ...");
        HttpRequest downloadReq = HttpRequest.newBuilder(URI.create(downloadUrl))
                .header("User-Agent", "VisualJava-MinecraftExtension/1.0 (devtools.example)")
                .GET().build();
        HttpResponse<InputStream> downloadResp = client.send(downloadReq,
                HttpResponse.BodyHandlers.ofInputStream());
        if (downloadResp.statusCode() != 200) {
            throw new IOException("Download fallito (" + downloadResp.statusCode() + ")");
        }
        // Written straight to the cache path, so an interrupted copy leaves a partial file that
        // isValidJar rejects on the next run.
        Files.copy(downloadResp.body(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        logInfo.accept("Paper " + version + " scaricato e messo in cache. "
                + "(Nota: è il jar server completo, non uno slim \"paper-api\": funziona per compilare ma è più pesante — "
                + "se vuoi puoi sostituirlo con un jar paper-api più leggero mettendolo in libs/.)");
        return dest;
    }

    private static String extractStableDownloadUrl(String json) {
        int stableIdx = json.indexOf("\"channel\":\"STABLE\"");
        // Both spellings are accepted, with and without a space after the colon, because the JSON
        // is searched as plain text.
        if (stableIdx < 0) stableIdx = json.indexOf("\"channel\": \"STABLE\"");
        String url = urlAfter(json, stableIdx >= 0 ? stableIdx : 0);
        if (url != null) return url;
        // If nothing is found after the STABLE marker, the first download URL in the whole
        // response is used.
        return urlAfter(json, 0);
    }

    private static String urlAfter(String json, int fromIdx) {
        if (fromIdx < 0) return null;
        // The URL used is the first "url" field at or after the "server:default" key that follows
        // fromIdx.
        int sdIdx = json.indexOf("\"server:default\"", fromIdx);
        if (sdIdx < 0) return null;
        Matcher um = Pattern
                .compile("\"url\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        // find(int) resets the matcher and starts the search at sdIdx.
        return um.find(sdIdx) ? um.group(1) : null;
    }
}
