/*
 * Callbacks for collaboration server events, implemented by CollabIntegration, which turns each
 * one into disk writes, RemoteUser updates or repaints.
 */
package collab;

import java.util.List;
import java.util.Map;

public interface CollabListener {
    /**
     * Each files entry carries "path" and "content" with an optional "encoding" of "text" or
     * "base64", and otherUsers entries have the form "name|color".
     */
    void onWelcome(String myColor, String projectName, List<String> otherUsers, int maxUsers, List<String> extensions, List<Map<String, Object>> files);
    void onUserJoined(String user, String color);
    void onUserLeft(String user);
    void onFileCreate(String user, String path, String content, String encoding);
    void onFileContent(String user, String path, String content, String encoding);
    void onSceneElement(String user, String path, String content, String encoding);
    void onFileDelete(String user, String path);
    void onCursor(String user, String path, int offset, int line, int col);
    void onSceneCursor(String user, double x, double y);
    void onSceneSelect(String user, String path);
    void onFileOpen(String user, String path);
    void onRun(String user);
    void onStop(String user);
    void onExtensionChange(String user, String extension, String action);
    void onDisconnected(String reason);
    void onError(String message);
    void onWhiteboardOp(String user, java.util.Map<String, Object> op);
    void onSceneCursor3D(String user, double x, double y, double z, double dx, double dy, double dz);
}
