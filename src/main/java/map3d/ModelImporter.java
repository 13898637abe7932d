/*
 * Copies a model file plus the files it references into a per-model folder under the project's
 * models directory, and returns the project-relative path of the copied source. importInto picks
 * the folder, asks gltfDeps or objDeps for relative dependency paths read from the source, then
 * copies the source and each dependency that exists, with copy creating parent folders. Folder
 * reuse depends on sameModel comparing the bytes of an existing same-named file.
 */
package map3d;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import worldmap.Json;

/**
 * Imports a user model file into a project by its own folder: the source
 * is copied to <project>/models/<base>/<name>, with the file(s) it needs to
 * be self-contained resolved and copied alongside —
 *
 *   .glb  → just the file
 *   .gltf → the file plus every buffer and image it references
 *           (data: URIs are self-contained, so skipped)
 *   .obj  → the file plus the .mtl named by mtllib, plus the maps those
 *           .mtl files reference
 *
 * Copy, never move: the original file is left untouched.
 *
 * Pure file work — the caller gets back the project-relative
 * "models/<subdir>/<name>" path.
 */
final class ModelImporter {
  private ModelImporter() {
  }

  /** File types the importer accepts. */
  static final String[] EXTENSIONS = {"glb", "gltf", "obj"};

  /** Is this a file the importer can copy in? */
  static boolean supported(File f) {
    // Only the name's extension is checked, case-insensitively; contents are not inspected.
    String n = f.getName().toLowerCase(Locale.ROOT);
    for (String e : EXTENSIONS) if (n.endsWith("." + e)) return true;
    return false;
  }

  /** Copy {@code src} and its dependencies into {@code <root>/models/
   *  <base>/}, reusing an existing subfolder when it already holds the
   *  SAME source (content-verified, to tell a re-import from a name
   *  collision). Returns the project-relative source path. */
  static String importInto(File src, File projectRoot) throws IOException {
    // Directories and missing paths are rejected.
    if (!src.isFile()) throw new IOException(src + " not found");
    String name = src.getName();
    String lower = name.toLowerCase(Locale.ROOT);
    // Only the last extension is dropped: "a.b.obj" gives "a.b".
    String stem = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    // Each run of other characters becomes one underscore: "Old Tree (big)" gives "Old_Tree_big_".
    String safe = stem.replaceAll("[^A-Za-z0-9._-]+", "_");
    if (safe.isBlank()) safe = "model";

    File models = new File(projectRoot, "models");
    File dir = new File(models, safe);
    // Tries safe, safe-2, safe-3 and so on, stopping at the first name that does not exist or that
    // already holds a byte-identical copy; a different file with the same name gets the next
    // suffix.
    for (int i = 2; dir.exists() && !sameModel(dir, src); i++) {
      dir = new File(models, safe + "-" + i);
    }
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);

    // Dependencies resolve against the absolute parent, so a relative src still works.
    File srcDir = src.getAbsoluteFile().getParentFile();
    // Repeated references are copied once, in first-seen order.
    Set<String> deps = new LinkedHashSet<>();
    if (lower.endsWith(".gltf")) deps.addAll(gltfDeps(src));
    else if (lower.endsWith(".obj")) deps.addAll(objDeps(src));
    // .glb: self-contained — source only.

    copy(src, new File(dir, name));
    for (String d : deps) {
      File f = new File(srcDir, d);
      File out;
      // For example "../tex/a.png" is copied as a.png directly in the model folder.
      if (d.contains("..")) {
        // Paths reaching upwards are copied flat into the model folder.
        out = new File(dir, f.getName());
      } else {
        out = new File(dir, d); // keep the relative uri/mtllib path
      }
      // copy overwrites, so a re-import into a reused folder refreshes the dependencies.
      if (f.isFile()) copy(f, out);
      // Missing dependencies are skipped.
    }
    // Joined with forward slashes whatever the platform separator.
    return "models/" + dir.getName() + "/" + name;
  }

  /** Same model already here? (name match + byte-identical source) */
  private static boolean sameModel(File dir, File src) {
    File f = new File(dir, src.getName());
    try {
      // Files.mismatch returns -1 only when the contents are identical.
      return f.isFile() && Files.mismatch(f.toPath(), src.toPath()) == -1L;
    } catch (IOException e) {
      // A read error counts as a different model, so the next suffix is tried.
      return false;
    }
  }

  private static void copy(File a, File b) throws IOException {
    File p = b.getParentFile();
    // Creates the subfolders needed by nested dependency paths.
    if (p != null && !p.isDirectory() && !p.mkdirs()) {
      throw new IOException("Cannot create " + p);
    }
    Files.copy(a.toPath(), b.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** Non-data buffer and image uris of a .gltf, URL-decoded. */
  private static List<String> gltfDeps(File f) throws IOException {
    List<String> out = new ArrayList<>();
    Map<String, Object> j = Json.parseObject(
        Files.readString(f.toPath(), StandardCharsets.UTF_8));
    // Only the top-level buffers and images arrays are scanned.
    for (String k : new String[]{"buffers", "images"}) {
      if (j.get(k) instanceof List<?> l) {
        for (Object o : l) {
          if (o instanceof Map<?, ?> e) {
            String uri = Json.str(e.get("uri"), null);
            if (uri != null && !uri.startsWith("data:")) {
              // Percent escapes are decoded, e.g. "my%20tex.png" gives "my tex.png"; URLDecoder
              // also turns '+' into a space.
              out.add(URLDecoder.decode(uri, StandardCharsets.UTF_8));
            }
          }
        }
      }
    }
    return out;
  }

  /** Referenced material libraries (mtllib) and the maps those libraries
   *  point at (last token of each map line). */
  private static List<String> objDeps(File f) throws IOException {
    List<String> out = new ArrayList<>();
    // ISO-8859-1 maps every byte to a character, so files that are not valid UTF-8 still read
    // without decoding errors.
    for (String line : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)) {
      String t = line.trim();
      if (!t.startsWith("mtllib")) continue;
      // The rest of the line is taken as one name, so "mtllib a.mtl b.mtl" yields the single entry
      // "a.mtl b.mtl".
      String mtl = t.substring(6).trim();
      if (mtl.isEmpty()) continue;
      out.add(mtl);
      File mf = new File(f.getAbsoluteFile().getParentFile(), mtl);
      // A missing .mtl stays listed, and importInto skips it when copying, but its maps are not
      // scanned.
      if (!mf.isFile()) continue;
      for (String ml : Files.readAllLines(mf.toPath(), StandardCharsets.ISO_8859_1)) {
        String s = ml.trim();
        String low = s.toLowerCase(Locale.ROOT);
        if (!(low.startsWith("map_") || low.startsWith("bump") || low.startsWith("disp")
            || low.startsWith("decal") || low.startsWith("refl"))) continue;
        String[] parts = s.split("\\s+");
        // Taking the last token skips options such as "-s 2 2 1" before the file, but a path
        // containing spaces keeps only its final word.
        if (parts.length >= 2) out.add(parts[parts.length - 1]);
      }
    }
    return out;
  }
}
