package utils;

import editor.CodeEditor;

import java.io.File;

/**
 * Callbacks that the file tree needs from the hosting IDE.
 */
public interface FileTreeHost {

    File getCurrentProjectRoot();

    Console getConsole();

    void openFileInIDE(File file);

    void updateRunButton();

    CodeEditor getCodeEditor();

    void selectSceneElementByVjFile(File file);
}
