package worldmap;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Creates the folder structure of a new world-map project.
 */
public final class WorldMapProjectFactory {

  private WorldMapProjectFactory() {}

  /** Creates the project at scale 1. */
  public static void create(File projectLocation, String name, String author, String description)
      throws IOException {
    create(projectLocation, name, author, description, 1.0);
  }

  /**
   * Variant with an initial scale; otherwise the same as
   * {@link #create(File, String, String, String)}.
   */
  public static void create(
      File projectLocation, String name, String author, String description, double scale)
      throws IOException {
    // mkdirs returns false when the folder already exists, so an existing directory is accepted
    // and only a real failure throws.
    if (!projectLocation.mkdirs() && !projectLocation.isDirectory()) {
      throw new IOException("Impossibile creare la cartella: " + projectLocation);
    }
    new File(projectLocation, "maps").mkdirs();
    // Manifest
    File yml = new File(projectLocation, "project.yml");
    try (PrintWriter w =
        new PrintWriter(yml, StandardCharsets.UTF_8)) {
      // Values are written unquoted; scale uses Java's double form, for example "1.0".
      w.println("project: " + name);
      w.println("version: 1.0");
      w.println("author: " + (author == null || author.isEmpty() ? "me" : author));
      w.println("description: " + (description == null ? "" : description));
      w.println();
      w.println("type: world-map");
      w.println();
      w.println("worldmap:");
      w.println("  world_file: world.json");
      w.println("  scale: " + scale);
    }
    // Initial world.json with the chosen scale.
    WorldMapProject p = new WorldMapProject(projectLocation, name);
    // The scale is saved as given, without load's clamping; it is clamped only when the project is
    // loaded again.
    p.scale = scale;
    // Writes world.json with default settings and the chosen scale, and creates or removes
    // ATTRIBUTIONS.txt.
    p.save();
  }
}
