package project;

import pelralio.MainFrame3DEditor;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import javax.swing.SwingUtilities;

import runtime.ProgramFrame;

import runtime3d.ProgramFrame3D;

/**
 * Owns the open project, its config, the running program process and that program's runtime
 * window. run() compiles and launches the program. It calls SwingUtilities.invokeAndWait, so it
 * must run off the event dispatch thread.
 */
public class ProjectManager {

    private File           currentProject;
    private ProjectConfig  currentConfig;

    // Volatile so the UI can safely check without synchronization.
    private volatile Process      runningProcess  = null;
    private        ProgramFrame   programFrame     = null;

    // Runtime window of the running 3D program.
    private ProgramFrame3D       programFrame3D  = null;

    // Open 3D editor, suspended while a 3D program runs; null when none is open.
    private MainFrame3DEditor currentMainFrame3D = null;

    // =========================================================================
    // RUN / COMPILE
    // =========================================================================

    private void run() {
        // Minecraft plugin projects go through their own build, and nothing below runs for them.
        if (currentConfig != null && currentConfig.isMinecraftPlugin()) {
            runMinecraftBuild();
            return;
        }
        try {
            String renderingType   = currentConfig.getRenderingType();
            boolean is3D           = renderingType.equals("3d");
            String javaHome        = currentConfig.getJavaHome();
            String javacExe        = findJavac(javaHome);
            String javaExe         = findJava(javaHome);

            // Source directory: .jvl files, or .java fallback
            File srcDir = null;
            // Order matters. The first directory that directly holds at least one .java or .jvl
            // file wins, so if both jvl/ and src/ have files, jvl/ is used. "." is last, so the
            // project root is used only when no other candidate has sources.
            String[] possibleSrcDirs = {"jvl", "src/java", "main/jvl", "src", "main/java", "."};
            for (String d : possibleSrcDirs) {
                File candidate = new File(currentProject, d);
                if (candidate.exists() && candidate.isDirectory()) {
                    File[] files = candidate.listFiles(
                        f -> f.getName().endsWith(".java") || f.getName().endsWith(".jvl"));
                    if (files != null && files.length > 0) { srcDir = candidate; break; }
                }
            }
            // Default so srcDir is never null for the relativize and path remapping below.
            if (srcDir == null) srcDir = new File(currentProject, "jvl");

            File binDir = new File(currentProject, "bin");
            binDir.mkdirs();

            // Wiped and recreated on every run, so transformed files from an earlier run are never
            // compiled again. This also clears a leftover folder when a previous run failed before
            // the deleteDir after compiling.
            File tmpDir = new File(binDir, ".vj_tmp_src");
            if (tmpDir.exists()) deleteDir(tmpDir);
            tmpDir.mkdirs();

            // --- Collect source files ---
            List<String> originalFiles = new ArrayList<>();
            findJavaFiles(srcDir, originalFiles);
            if (originalFiles.isEmpty()) {
                SwingUtilities.invokeLater(() -> logError("No Java files found in src/java"));
                return;
            }

            // --- Registry pre-pass ---
            JVLPreprocessor.resetGlobalRegistry();
            // The registry is filled from every .jvl file before any file is transformed. Each
            // process() call therefore sees entries from all files, not only earlier ones. An
            // unreadable file is skipped here, but the transform loop reads it again, and an
            // IOException there ends the whole run.
            for (String fp : originalFiles) {
                if (!fp.endsWith(".jvl")) continue;
                try {
                    String raw = new String(Files.readAllBytes(new File(fp).toPath()));
                    JVLPreprocessor.scanFileIntoRegistry(raw);
                } catch (IOException ignored) {}
            }

            // --- Write injected source files ---
            List<String> processedFiles = new ArrayList<>();
            // Injected runtime classes go straight into tmpDir without any preprocessing pass.
            // They are listed before user files in processedFiles.
            writeInjected(tmpDir, "VJObject.java",      InjectedRuntimeSources.getVJObjSource(),       processedFiles);
            writeInjected(tmpDir, "_VJClone.java",      InjectedRuntimeSources.getVJCloneSource(),     processedFiles);
            writeInjected(tmpDir, "_VJRuntime.java",    InjectedRuntimeSources.getVJRuntimeSource(),   processedFiles);
            writeInjected(tmpDir, "Color.java",         InjectedRuntimeSources.getVJColorSource(),     processedFiles);
            writeInjected(tmpDir, "Shape.java",         InjectedRuntimeSources.getVJShapeSource(),     processedFiles);
            writeInjected(tmpDir, "Mouse.java",         InjectedRuntimeSources.getVJMouseSource(),     processedFiles);
            writeInjected(tmpDir, "Scene.java",         InjectedRuntimeSources.getVJSceneSource(),     processedFiles);
            writeInjected(tmpDir, "Camera.java",        InjectedRuntimeSources.getVJCameraSource(),    processedFiles);
            writeInjected(tmpDir, "Group.java",         InjectedRuntimeSources.getVJGroupSource(),     processedFiles);
            writeInjected(tmpDir, "Rigidbody2D.java",   InjectedRuntimeSources.getVJRigidbodySource(), processedFiles);
            writeInjected(tmpDir, "Physics.java",       InjectedRuntimeSources.getPhysicsSource(),     processedFiles);
            writeInjected(tmpDir, "Layer.java",         InjectedRuntimeSources.getVJLayerSource(),     processedFiles);
            writeInjected(tmpDir, "Collider.java",      InjectedRuntimeSources.getVJColliderSource(),  processedFiles);
            // UI Classes
            writeInjected(tmpDir, "_VJUi.java",         InjectedUiSources.getUiUtilSource(),           processedFiles);
            writeInjected(tmpDir, "_VJUiRes.java",      InjectedUiSources.getUiResSource(),            processedFiles);
            writeInjected(tmpDir, "_VJUiWidget.java",   InjectedUiSources.getUiWidgetSource(),         processedFiles);
            writeInjected(tmpDir, "UiText.java",        InjectedUiSources.getUiTextSource(),           processedFiles);
            writeInjected(tmpDir, "UiTextField.java",   InjectedUiSources.getUiTextFieldSource(),      processedFiles);
            writeInjected(tmpDir, "UiButton.java",      InjectedUiSources.getUiButtonSource(),         processedFiles);
            writeInjected(tmpDir, "UiPanel.java",       InjectedUiSources.getUiPanelSource(),          processedFiles);
            // System / util classes (FileSystem, FileDialog, Json, Config, CMD, Browser, ...)
            writeInjected(tmpDir, "FileSystem.java",    InjectedSystemSources.getFileSystemSource(),   processedFiles);
            writeInjected(tmpDir, "FileInfo.java",      InjectedSystemSources.getFileInfoSource(),     processedFiles);
            writeInjected(tmpDir, "FileDialog.java",    InjectedSystemSources.getFileDialogSource(),   processedFiles);
            writeInjected(tmpDir, "Clipboard.java",     InjectedSystemSources.getClipboardSource(),    processedFiles);
            writeInjected(tmpDir, "Zip.java",           InjectedSystemSources.getZipSource(),          processedFiles);
            writeInjected(tmpDir, "Json.java",          InjectedSystemSources.getJsonSource(),         processedFiles);
            writeInjected(tmpDir, "Config.java",        InjectedSystemSources.getConfigSource(),       processedFiles);
            writeInjected(tmpDir, "VJProcess.java",     InjectedSystemSources.getVJProcessSource(),    processedFiles);
            writeInjected(tmpDir, "VJSystem.java",      InjectedSystemSources.getVJSystemSource(),     processedFiles);
            writeInjected(tmpDir, "CMD.java",           InjectedSystemSources.getCmdSource(),          processedFiles);
            writeInjected(tmpDir, "Browser.java",       InjectedSystemSources.getBrowserFsSource(),    processedFiles);
            // Window utilities (always injected)
            writeInjected(tmpDir, "Window.java",        InjectedSystemSources.getWindowSource(),       processedFiles);
            writeInjected(tmpDir, "Cursor.java",        InjectedSystemSources.getCursorSource(),       processedFiles);
            writeInjected(tmpDir, "WindowMode.java",    InjectedSystemSources.getWindowModeSource(),   processedFiles);
            // Monitor
            writeInjected(tmpDir, "Monitor.java",       InjectedSystemSources.getMonitorSource(),      processedFiles);
            // Sound — injected whenever any project source uses sound
            {
                boolean needSound = false;
                for (String fp : originalFiles) {
                    // Stops at the first file that uses sound. A read failure here ends the run
                    // through the outer catch.
                    String src = new String(java.nio.file.Files.readAllBytes(new File(fp).toPath()));
                    if (SourcePreprocessorSV.hasSoundUsage(src)) { needSound = true; break; }
                }
                if (needSound)
                    writeInjected(tmpDir, "_VJSound.java", SourcePreprocessorSV.getVJSoundSource(), processedFiles);
            }

            if (is3D) {
                writeInjected(tmpDir, "_VJObj3D.java",        SourcePreprocessor3D.getVJObj3DSource(),        processedFiles);
                writeInjected(tmpDir, "_VJRuntime3D.java",    SourcePreprocessor3D.getVJRuntime3DSource(),    processedFiles);
                writeInjected(tmpDir, "Vector3.java",         SourcePreprocessor3D.getVector3Source(),        processedFiles);
                writeInjected(tmpDir, "Tag.java",             SourcePreprocessor3D.getTagSource(),            processedFiles);
            }

            // --- Transform each source file ---
            // .jvl: full JVLPreprocessor pass, then SourcePreprocessor.
            // Plain .java: imports-only JVLPreprocessor pass, then SourcePreprocessor.
            // SourcePreprocessorSV runs on both paths; SourcePreprocessor3D only in 3D mode.
            boolean sourceHasStopOnExit = false;
            for (String filePath : originalFiles) {
                File   original = new File(filePath);
                // Keeps the subdirectory layout inside tmpDir, e.g. srcDir/game/Player.jvl becomes
                // tmpDir/game/Player.java.
                String relative = srcDir.toURI().relativize(original.toURI()).getPath();
                // .jvl → .java extension in tmp
                String processedRelative = (relative.endsWith(".jvl"))
                        ? relative.replace(".jvl", ".java") : relative;
                File processed = new File(tmpDir, processedRelative);
                processed.getParentFile().mkdirs();
                String source  = new String(Files.readAllBytes(original.toPath()));
                String transformed;
                if (filePath.endsWith(".jvl")) {
                    // .jvl → full JVLPreprocessor.process()
                    String jvlTransformed = JVLPreprocessor.process(source, original.getName().replace(".jvl",""), is3D);
                    // Project path with forward slashes, e.g. C:\proj becomes C:/proj.
                    transformed = SourcePreprocessor.process(jvlTransformed, currentProject.getAbsolutePath().replace("\\","/"));
                } else {
                    // Plain .java → imports-only path
                    transformed = JVLPreprocessor.processVjImportsOnly(source, is3D);
                    transformed = SourcePreprocessor.process(transformed, currentProject.getAbsolutePath().replace("\\","/"));
                }
                // Sound preprocessing — always run on every code path
                transformed = SourcePreprocessorSV.process(transformed);
                // Collect stopOnExit flag from this file (only user files, not injected)
                if (SourcePreprocessor.lastHadStopOnExit()) sourceHasStopOnExit = true;
                if (is3D)
                    transformed = SourcePreprocessor3D.process(transformed);
                Files.write(processed.toPath(), transformed.getBytes());
                processedFiles.add(processed.getAbsolutePath());
                // Cleared after each file so tags from one file do not carry into the next.
                JVLPreprocessor.resetTagRegistry();
            }
            boolean stopOnExit = sourceHasStopOnExit;

            // --- Compile Java ---
            List<String> compileCmd = new ArrayList<>(List.of(javacExe, "-encoding", "UTF-8"));
            // For 2D: include JVL jar on classpath.
            // For 3D: include both LWJGL jars and JVL jar.
            String jvlCp  = buildJvlClasspath();
            String lwjglCp = is3D ? buildLwjglClasspath() : "";
            // Only non-empty parts are joined. In 2D this is just the JVL classpath, and when both
            // parts are empty no -cp is passed.
            String cp = String.join(File.pathSeparator,
                    Stream.of(jvlCp, lwjglCp)
                            .filter(s -> !s.isEmpty())
                            .toArray(String[]::new));
            if (!cp.isEmpty()) { compileCmd.add("-cp"); compileCmd.add(cp); }
            compileCmd.add("-d"); compileCmd.add(binDir.getAbsolutePath());
            compileCmd.addAll(processedFiles);

            ProcessBuilder compilePb = new ProcessBuilder(compileCmd);
            compilePb.directory(currentProject);
            // javac diagnostics come on one stream, in order. The stream is read to EOF before
            // waitFor so the compiler cannot block on a full output pipe.
            compilePb.redirectErrorStream(true);

            Process compileProc = compilePb.start();
            List<String> errorLines = new ArrayList<>();
            boolean hasErrors = false;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(compileProc.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Paths are shown under the user's source directory instead of the temporary
                    // copy.
                    String remapped = line.replace(tmpDir.getAbsolutePath(), srcDir.getAbsolutePath());
                    if (line.contains("error:")) {
                        hasErrors = true;
                        errorLines.add(remapped);
                        SwingUtilities.invokeLater(() -> logError(remapped));
                    } else if (line.contains("warning:")) {
                        hasErrors = false;
                        errorLines.add(remapped);
                        SwingUtilities.invokeLater(() -> logError(remapped));
                    } else {
                        String rm = remapped;
                        SwingUtilities.invokeLater(() -> logInfo(rm));
                    }
                }
            }
            parseAndShowErrors(errorLines);

            int compileResult = compileProc.waitFor();
            deleteDir(tmpDir);

            // Fails on a non-zero exit code or when the last error/warning line seen was an error.
            if (compileResult != 0 || hasErrors) {
                SwingUtilities.invokeLater(() -> logError("Compilation failed."));
                return;
            }

            SwingUtilities.invokeLater(() -> logInfo("Compilation successful! Running..."));

            // -----------------------------------------------------------------------
            // Open window FIRST, then spawn subprocess.
            // -----------------------------------------------------------------------
            if (is3D) {
                // If a 3D editor is open, suspend it, then wait up to 3 s for its
                // viewport to release its GL context before the program starts.
                final MainFrame3DEditor editorToSuspend = this.currentMainFrame3D;
                if (editorToSuspend != null) {
                    // The editor is suspended on the EDT and this thread waits for it. Then it
                    // waits at most 3000 ms for the editor's GL context to go away before the
                    // program window opens.
                    javax.swing.SwingUtilities.invokeAndWait(editorToSuspend::suspendForRun);
                    editorToSuspend.waitEditorContextDestroyed(3000);
                }

                // Built synchronously so programFrame3D is set before it is captured as pf3d
                // below.
                SwingUtilities.invokeAndWait(() -> {
                    programFrame3D = new ProgramFrame3D(currentConfig.getProject());
                    // Tell the runtime window where the project lives.
                    if (currentProject != null) {
                        programFrame3D.setProjectRoot(currentProject.getAbsolutePath());
                    }
                    // Route log lines into ProgramFrame3D.
                    programFrame3D.setLogSinks(
                        ProjectManager.this::logOutput,
                        ProjectManager.this::logInfo,
                        ProjectManager.this::logError
                    );
                    // Closing the window kills the program and hands the viewport back to the
                    // editor on the EDT.
                    programFrame3D.setOnCloseCallback(() -> {
                        if (runningProcess != null && runningProcess.isAlive())
                            runningProcess.destroyForcibly();
                        runningProcess = null;
                        SwingUtilities.invokeLater(() -> {
                            // Hand the editor back its viewport.
                            if (editorToSuspend != null) editorToSuspend.resumeAfterRun();
                            setStopState(false);
                        });
                    });
                    programFrame3D.setVisible(true);
                });
            } else if (!currentConfig.isBlockMode()) {
                SwingUtilities.invokeAndWait(() -> {
                    programFrame = new ProgramFrame(currentConfig.getProject(), renderingType);

                    // Window healer: runs until the window is closed (isDisplayable() == false).
                    // When that happens, kills the process and resets the UI so that the Run/Stop
                    // button remains fully functional — whether the operation was manual or automatic.
                    Thread windowWatcher = new Thread(() -> {
                        while (programFrame != null && programFrame.isDisplayable()) {
                            try { Thread.sleep(200); } catch (InterruptedException ignored) { break; }
                        }
                        if (runningProcess != null && runningProcess.isAlive()) {
                            runningProcess.destroyForcibly();
                        }
                        runningProcess = null;
                        SwingUtilities.invokeLater(() -> setStopState(false));
                    }, "VJ-WindowWatcher");
                    windowWatcher.setDaemon(true);
                    windowWatcher.start();

                    programFrame.setOnCloseCallback(() -> {
                        if (runningProcess != null && runningProcess.isAlive()) {
                            runningProcess.destroyForcibly();
                        }
                        runningProcess = null;
                        SwingUtilities.invokeLater(() -> setStopState(false));
                    });
                    programFrame.setVisible(true);

                    // Load the saved scene shortly after the window opens
                    final File projRoot = currentProject;
                    // Waits 300 ms before loading the saved scene into the window.
                    new Thread(() -> {
                        try { Thread.sleep(300); } catch (InterruptedException ignored) {}
                        SwingUtilities.invokeLater(() -> programFrame.loadSceneElements(projRoot));
                    }).start();
                });
            }

            // -----------------------------------------------------------------------
            // Run main class
            // -----------------------------------------------------------------------
            String mainClass = currentConfig.getMainClassName();
            List<String> runCmd = new ArrayList<>(List.of(javaExe));

            String jvlRunCp = buildJvlClasspath();
            if (is3D) {
                String lwjglCp1  = buildLwjglClasspath();
                // bin comes first, so compiled project classes take precedence over same-named
                // classes in the jars.
                String fullCp = String.join(File.pathSeparator,
                        Stream.of(binDir.getAbsolutePath(), lwjglCp1, jvlRunCp)
                                .filter(s -> !s.isEmpty())
                                .toArray(String[]::new));
                // On macOS, LWJGL/GLFW windowing needs the JVM's first thread.
                if (System.getProperty("os.name").toLowerCase().contains("mac"))
                    runCmd.add("-XstartOnFirstThread");
                runCmd.add("-cp"); runCmd.add(fullCp);
            } else {
                String fullCp = String.join(File.pathSeparator,
                        Stream.of(binDir.getAbsolutePath(), jvlRunCp)
                                .filter(s -> !s.isEmpty())
                                .toArray(String[]::new));
                runCmd.add("-cp"); runCmd.add(fullCp);
            }
            runCmd.add(mainClass);

            ProcessBuilder runPb = new ProcessBuilder(runCmd);
            runPb.directory(currentProject);
            // stderr stays separate so errThread can show it as errors. Both streams are drained
            // by daemon threads so the program never blocks on a full pipe.
            runPb.redirectErrorStream(false);

            Process runProc;
            runProc        = runPb.start();
            // Published right after start so the close callbacks and the UI can kill the process.
            runningProcess = runProc;

            // Capture as effectively-final for lambdas below
            final ProgramFrame   pf2d = is3D ? null : programFrame;
            final ProgramFrame3D pf3d = is3D ? programFrame3D : null;

            if (is3D) {
                // In 3D the process is attached on this thread. In 2D it is attached on the EDT.
                pf3d.attachProcess(runProc);
                pf3d.setProcessStdin(runProc.getOutputStream());
                if (stopOnExit) pf3d.enableStopOnExit();
                SwingUtilities.invokeLater(() -> setStopState(true));
            } else {
                SwingUtilities.invokeLater(() -> {
                    pf2d.attachProcess(runProc);
                    pf2d.setProcessStdin(runProc.getOutputStream());
                    if (pf2d != null && pf2d.getCanvas() != null) {
                        pf2d.getCanvas().setStdinSender(line -> pf2d.sendRawStdin(line));
                        // Send any AABBs that arrived before stdin was ready
                        new Thread(() -> {
                            try { Thread.sleep(500); } catch (InterruptedException ignored) {}
                            SwingUtilities.invokeLater(() -> pf2d.getCanvas().sendPendingAabbs());
                        }).start();
                    }
                    if (stopOnExit) pf2d.enableStopOnExit();
                    setStopState(true);
                });
            }

            Thread outputThread = new Thread(() -> {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(runProc.getInputStream()), 8192)) {
                    String l;
                    while ((l = br.readLine()) != null) {
                        final String line = l;
                        // Program stdout carries control lines. The stop-on-exit marker must match
                        // exactly, and command lines are matched by prefix. A command for the
                        // other mode's window is dropped. 3D commands are handled on this reader
                        // thread, 2D ones on the EDT.
                        if (line.equals("##VJ_STOP_ON_EXIT##")) {
                            if (pf2d != null) SwingUtilities.invokeLater(pf2d::enableStopOnExit);
                        } else if (line.startsWith("##VJ_CMD_3D##")) {
                            if (pf3d != null) pf3d.handleOutputLine(line);
                        } else if (line.startsWith("##VJ_CMD##")) {
                            if (pf2d != null) SwingUtilities.invokeLater(() -> pf2d.handleOutputLine(line));
                        } else if (pf3d != null) {
                            // Mirror program stdout into the 3D window's log.
                            SwingUtilities.invokeLater(() -> pf3d.logOutput(line));
                        } else {
                            SwingUtilities.invokeLater(() -> logOutput(line));
                        }
                    }
                } catch (IOException ex) {
                    SwingUtilities.invokeLater(() -> logError("Read error: " + ex.getMessage()));
                }
            }, "VJ-OutputReader");
            outputThread.setDaemon(true);
            outputThread.start();

            Thread errThread = new Thread(() -> {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(runProc.getErrorStream()))) {
                    String l;
                    while ((l = br.readLine()) != null) {
                        final String el = l;
                        if (pf3d != null) SwingUtilities.invokeLater(() -> pf3d.logError(el));
                        else              SwingUtilities.invokeLater(() -> logError(el));
                    }
                } catch (IOException ignored) {}
            }, "VJ-ErrorReader");
            errThread.setDaemon(true);
            errThread.start();

            // Block here until the window is closed by the user.
            // setOnCloseCallback (registered on the window) fires in that case and kills the process.
            while (is3D ? (pf3d != null && pf3d.isDisplayable())
                        : (programFrame  != null && programFrame.isDisplayable())) {
                try { Thread.sleep(100); } catch (InterruptedException ignored) { break; }
            }

            // The window has closed: stop the program if it is still running.
            if (runProc.isAlive()) {
                runProc.destroyForcibly();
            }
            int exitCode = 0;

            // Waits at most 2 s so remaining output lines are queued on the EDT before the exit
            // message.
            outputThread.join(2000);
            runningProcess = null;
            final int ec = exitCode;
            SwingUtilities.invokeLater(() -> {
                setStopState(false);
                if (is3D) { if (pf3d != null) pf3d.setExited(ec); }
                else      { if (pf2d != null) pf2d.setExited(ec); }
                if (ec == 0)
                    logInfo("Process exited normally.");
                else
                    logError("Process exited with code " + ec);
            });
        } catch (Exception ex) {
            // Any failure, including during compilation, resets the Run/Stop state and logs the
            // message.
            runningProcess = null;
            SwingUtilities.invokeLater(() -> {
                setStopState(false);
                logError("Error: " + ex.getMessage());
            });
        }
    }
}
