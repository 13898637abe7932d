/*
 * Creates a new 3D map project folder: it checks that the chosen base has a usable source, makes
 * the directory, writes project.yml, then saves an initial map3d.json with base-specific defaults.
 * The shorter overloads delegate to the full one with a null source and null terrain.
 */
package map3d;

import java.io.File;
import java.io.IOException;

import worldmap.WorldBase;

/** Creates new 3D Map projects on disk. */
public final class Map3DProjectFactory {
    private Map3DProjectFactory() {}

    /**
     * @param base the chosen base map; a source is required when the base needs one.
     */
    public static void create(File projectLocation, String name, String author,
    String description, BaseMapType base) throws IOException {
        create(projectLocation, name, author, description, base, null);
    }

    public static void create(File projectLocation, String name, String author,
    String description, BaseMapType base, File source) throws IOException {
        create(projectLocation, name, author, description, base, source, null);
    }

    public static void create(File projectLocation, String name, String author,
    String description, BaseMapType base, File source, TerrainParams terrain) throws IOException {
        // A null base is treated as AIR.
        BaseMapType b = base == null ? BaseMapType.AIR : base;
        // The source is checked before any folder is made, so a rejected source leaves the disk
        // untouched.
        if (b.needsSource() && !WorldBase.isSource(source)) {
            throw new IOException(Map3DLang.t("np.m3d.source.bad"));
        }
        // mkdirs returns false for an existing folder, so the directory test lets an existing
        // location through.
        if (!projectLocation.mkdirs() && !projectLocation.isDirectory()) {
            throw new IOException("Cannot create folder: " + projectLocation);
        }
        Map3DProject.writeProjectYml(projectLocation, name, "1.0", author, description, b);
        Map3DProject p = new Map3DProject(projectLocation, name);
        p.base = b;
        if (b == BaseMapType.WORLD_MAP) {
            p.baseSource = source.getAbsolutePath();
            // The same path is recorded both as the map source and as the import still to be
            // performed.
            p.basePendingImport = source.getAbsolutePath();
            p.gridVisible = false;
        } else if (b == BaseMapType.PROCEDURAL) {
            // Copying keeps the caller's parameters separate from the project's, and sanitize
            // bounds them before saving.
            p.terrain = (terrain == null ? new TerrainParams() : terrain.copy()).sanitize();
            p.gridVisible = false;
            p.axesVisible = false;
        }
        // Writes map3d.json in the new folder, through the same temporary-file path as any other
        // save.
        p.save();
    }
}
