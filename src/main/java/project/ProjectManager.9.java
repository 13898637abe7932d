package project;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.SwingUtilities;

// This file shows part of the ProjectManager class: the Minecraft plugin build and the jar packaging.
// Members used here but declared elsewhere in the class:
//   private void logInfo(String msg)
//   private void logError(String msg)
//   private void setStopState(boolean running)
//   private void writeFile(File f, String content) throws IOException
//   private String findJavac(String javaHome)
//   private void deleteDir(File dir)
public class ProjectManager {

    private File       currentProject;
    private ProjectConfig currentConfig;
    // ── Build ─────────────────────────────────────────────────────────────────

    private void runMinecraftBuild() {
        try {
            SwingUtilities.invokeLater(() -> setStopState(true));

            File mainFile = currentConfig.getMainFile(currentProject);
            if (mainFile == null || !mainFile.exists()) {
                SwingUtilities.invokeLater(() -> {
                    logError("File main non trovato: " + currentConfig.getMainClass());
                    setStopState(false);
                });
                return;
            }

            // ── Risolvi API Minecraft ─────────────────────────────────────
            String apiCp = MinecraftApiResolver.resolveClasspath(currentProject, currentConfig,
                this::logInfo, this::logError);
            if (apiCp == null || apiCp.isEmpty()) {
                SwingUtilities.invokeLater(() -> {
                    logError("Impossibile trovare/scaricare l'API "
                        + currentConfig.getMcApi() + " " + currentConfig.getMcVersion()
                        + ". Metti un jar in \"libs/\" nel progetto e riprova.");
                    setStopState(false);
                });
                return;
            }

            // ── Compilazione ──────────────────────────────────────────────
            String expectedSource = new String(
                Files.readAllBytes(mainFile.toPath()), "UTF-8");
            String expectedClassName = currentConfig.getMainClassName();
            // The package is the main class name up to its last dot, e.g. "com.example.Main" gives
            // "com.example" and pkgPath "com/example/". A class with no dot gives the default
            // package.
            String mainPkg = currentConfig.getMainClass().contains(".")
                ? currentConfig.getMainClass().substring(0, currentConfig.getMainClass().lastIndexOf('.'))
                : "";

            MinecraftPreprocessor.Result result = MinecraftPreprocessor.process(expectedSource, expectedClassName,
                mainPkg, currentConfig);
            // Preprocessor errors are only logged. The build goes on with whatever source the
            // preprocessor returned.
            for (String w : result.errors) {
                final String ww = w;
                SwingUtilities.invokeLater(() -> logError(ww));
            }

            File buildDir = new File(currentProject, "target/.vj_build");
            // The build directory is wiped first so class files from an earlier build cannot end
            // up in the jar.
            if (buildDir.exists()) deleteDir(buildDir);
            File srcOut     = new File(buildDir, "src");
            File classesOut = new File(buildDir, "classes");
            srcOut.mkdirs(); classesOut.mkdirs();

            String pkgPath = mainPkg.isEmpty() ? "" : mainPkg.replace('.', '/') + "/";
            File mainJavaFile = new File(srcOut, pkgPath + expectedClassName + ".java");
            mainJavaFile.getParentFile().mkdirs();
            writeFile(mainJavaFile, result.javaSource);

            String pkgDecl = mainPkg.isEmpty() ? "" : "package " + mainPkg + ";\n\n";
            List<String> compileCmd = new ArrayList<>(List.of(
                findJavac(currentConfig.getJavaHome()), "-encoding", "UTF-8", "-cp", apiCp,
                "-d", classesOut.getAbsolutePath(),
                mainJavaFile.getAbsolutePath()));
            // Injected helper sources go into the main class's package: each gets that package
            // declaration prepended and is passed to the same javac run.
            for (Map.Entry<String, String> entry : InjectedMinecraftSources.getAllSources().entrySet()) {
                File injectedFile = new File(srcOut, pkgPath + entry.getKey() + ".java");
                writeFile(injectedFile, pkgDecl + entry.getValue());
                compileCmd.add(injectedFile.getAbsolutePath());
            }
            for (Map.Entry<String, String> entry : result.extraClasses.entrySet()) {
                File userClassFile = new File(srcOut, pkgPath + entry.getKey() + ".java");
                writeFile(userClassFile, pkgDecl + entry.getValue());
                compileCmd.add(userClassFile.getAbsolutePath());
            }

            ProcessBuilder pb = new ProcessBuilder(compileCmd);
            pb.directory(currentProject);
            // Merging stderr into stdout lets one reader drain all of javac's output before
            // waitFor, so the child is never blocked on a full, unread pipe.
            pb.redirectErrorStream(true);

            Process proc = pb.start();
            List<String> errLines = new ArrayList<>();
            boolean hasErrors = false;
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(proc.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.contains("error:")) hasErrors = true;
                    errLines.add(line);
                    final String l2 = line;
                    if (line.contains("error:"))
                        SwingUtilities.invokeLater(() -> logError(l2));
                    else
                        SwingUtilities.invokeLater(() -> logInfo(l2));
                }
            }
            int code = proc.waitFor();

            // Either signal fails the build: a nonzero javac exit code, or any output line
            // containing "error:", even if javac exited with 0.
            if (code != 0 || hasErrors) {
                SwingUtilities.invokeLater(() -> {
                    logError("Build fallita.");
                    setStopState(false);
                });
                return;
            }

            // plugin.yml sempre da MinecraftPreprocessor
            File pluginYml = new File(classesOut, "plugin.yml");
            // plugin.yml is written into the classes directory after compiling, so packaging puts
            // it at the jar root.
            writeFile(pluginYml, result.pluginYml);

            // ── Jar ───────────────────────────────────────────────────────
            File targetDir = new File(currentProject, "target");
            targetDir.mkdirs();
            File outJar = new File(targetDir,
                currentConfig.getProject() + "-" + currentConfig.getVersion() + ".jar");
            packageJar(classesOut, outJar);
            // The build directory is removed only on success. Every failure path returns and
            // leaves it in place.
            deleteDir(buildDir);

            SwingUtilities.invokeLater(() -> {
                logInfo("✔ Plugin compilato: " + outJar.getAbsolutePath());
                setStopState(false);
            });

        } catch (Exception ex) {
            SwingUtilities.invokeLater(() -> {
                logError("Errore build: " + ex.getMessage());
                setStopState(false);
            });
        }
    }

    private void packageJar(File classesDir, File outJar) throws IOException {
        // No manifest is written. The jar holds only what is under classesDir.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outJar))) {
            addToZip(classesDir, classesDir, zos);
        }
    }

    private void addToZip(File root, File dir, ZipOutputStream zos) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null for an unreadable or vanished directory. Such a directory is
        // skipped.
        if (files == null) return;
        for (File f : files) {
            // Entry names are relative to the classes root and always use '/' as the separator,
            // also on Windows. Directories get no entries of their own.
            String rel = root.toPath().relativize(f.toPath()).toString().replace('\\', '/');
            if (f.isDirectory()) {
                addToZip(root, f, zos);
            } else {
                zos.putNextEntry(new ZipEntry(rel));
                Files.copy(f.toPath(), zos);
                zos.closeEntry();
            }
        }
    }

}
