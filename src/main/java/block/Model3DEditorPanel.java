/*
 * Shows a Wavefront OBJ mesh as a perspective wireframe that can be rotated and zoomed, and can
 * copy a chosen OBJ into the project's src/resources folder before showing it. loadModel reads the
 * file and parses "v" and "f" lines into vertex and triangle arrays. It then rescales the vertices
 * into a unit box centred on the origin. The inner canvas reads those arrays, together with the
 * shared rotX, rotY and zoom fields, on every paint. Toolbar buttons, mouse drags and the wheel
 * change those three fields and request a repaint. openViewer places a new panel in a modeless
 * dialog.
 */
package block;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Lightweight 3D preview panel for VisualJava.
 * Supports .obj (Wavefront) rendered as a wireframe using Java2D.
 * Lets the user import model files into the project's src/resources/ folder.
 */
public class Model3DEditorPanel extends JPanel {

    /**
     * May be null; importModel then skips the copy step and loads the chosen file where it is.
     */
    private final File projectRoot;
    private final BlockEditorWindow owner;

    /**
     * Set by loadModel before the file is read, so it holds the last requested file even when
     * loading failed.
     */
    private File currentModel = null;

    // -------------------------------------------------------------------------
    // Simple 3D state
    // -------------------------------------------------------------------------
    private float[][] vertices = {};
    /**
     * Each entry holds three zero-based indices into vertices, because parseFaces splits quads
     * into two triangles; indices are not range-checked until paint time.
     */
    private int[][]   faces    = {};
    /**
     * Rotation angles in radians, changed by mouse drags and restored to these starting values by
     * Reset View.
     */
    private float rotX = 0.3f, rotY = 0.5f;
    /**
     * Pointer position at the previous press or drag event, so each drag event rotates by the
     * movement since the last event only.
     */
    private int dragStartX, dragStartY;
    /**
     * Multiplier on the projection scale; the toolbar buttons clamp it to 0.2–3 and the mouse
     * wheel clamps it to 0.2–5.
     */
    private float zoom = 1.0f;

    // -------------------------------------------------------------------------
    // UI
    // -------------------------------------------------------------------------
    private WireframeCanvas wireframe;
    private JLabel          infoLabel;

    private static final Color BG     = new Color(28, 27, 26);
    private static final Color PANEL  = new Color(35, 34, 33);
    private static final Color FG     = new Color(212, 211, 208);
    private static final Color FG_DIM = new Color(131, 129, 124);
    private static final Color BTN_BG = new Color(49, 48, 47);

    /**
     * buildUI runs here, so infoLabel and wireframe exist before any call to loadModel, which
     * writes to both.
     */
    public Model3DEditorPanel(File projectRoot, BlockEditorWindow owner) {
        this.projectRoot = projectRoot;
        this.owner       = owner;
        setLayout(new BorderLayout(0, 0));
        setBackground(BG);
        buildUI();
    }

    // -------------------------------------------------------------------------
    // Static launcher — opens a standalone 3D viewer dialog for a given .obj file
    // -------------------------------------------------------------------------

    /**
     * Opens a standalone 3D model viewer dialog for the given .obj file.
     */
    public static void openViewer(File modelFile, BlockEditorWindow owner) {
        // The dialog's parent is the window that contains owner; being modeless, it leaves that
        // window usable.
        JDialog dlg = new JDialog(
            javax.swing.SwingUtilities.getWindowAncestor(owner),
            "3D Model Viewer  —  " + modelFile.getName(),
            java.awt.Dialog.ModalityType.MODELESS);
        dlg.setSize(700, 540);
        dlg.setLocationRelativeTo(owner);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dlg.getContentPane().setBackground(new Color(28, 27, 26));

        // Project root is taken as three levels above the model file
        File projectRoot = modelFile.getParentFile().getParentFile().getParentFile();
        // For a model at root/src/resources/ship.obj, the three getParentFile calls yield root, so
        // Import .obj in this dialog browses and copies into that same src/resources folder.
        Model3DEditorPanel panel = new Model3DEditorPanel(projectRoot, owner);
        // Load errors are shown in the info label rather than thrown, so the dialog opens even for
        // an unreadable file.
        panel.loadModel(modelFile);

        dlg.add(panel);
        dlg.setVisible(true);
    }

    // -------------------------------------------------------------------------
    private void buildUI() {
        // The toolbar is built first because it creates infoLabel; its button lambdas read
        // wireframe only when clicked, after it is assigned below.
        JPanel toolbar = buildToolbar();
        add(toolbar, BorderLayout.NORTH);

        wireframe = new WireframeCanvas();
        add(wireframe, BorderLayout.CENTER);

        JPanel bottom = buildBottom();
        add(bottom, BorderLayout.SOUTH);
    }

    private JPanel buildToolbar() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 6));
        bar.setBackground(PANEL);
        bar.setBorder(new MatteBorder(0, 0, 1, 0, new Color(52, 51, 50)));

        JButton importBtn  = btn("Import .obj",  new Color(153, 121, 37));
        JButton resetBtn   = btn("Reset View",   BTN_BG);
        JButton zoomInBtn  = btn("+ Zoom",        BTN_BG);
        JButton zoomOutBtn = btn("- Zoom",        BTN_BG);

        importBtn.addActionListener(e  -> importModel());
        resetBtn.addActionListener(e   -> { rotX=0.3f; rotY=0.5f; zoom=1f; wireframe.repaint(); });
        // Each press multiplies zoom by 1.2 up to 3: 1 → 1.2 → 1.44 → 1.73; zoom-out divides by
        // 1.2, with a floor of 0.2.
        zoomInBtn.addActionListener(e  -> { zoom=Math.min(3f, zoom*1.2f); wireframe.repaint(); });
        zoomOutBtn.addActionListener(e -> { zoom=Math.max(0.2f, zoom/1.2f); wireframe.repaint(); });

        bar.add(importBtn);
        bar.add(resetBtn);
        bar.add(zoomInBtn);
        bar.add(zoomOutBtn);

        infoLabel = new JLabel("  No model loaded");
        infoLabel.setFont(new Font("Monospaced", Font.PLAIN, 11));
        infoLabel.setForeground(FG_DIM);
        bar.add(Box.createHorizontalStrut(12));
        bar.add(infoLabel);

        return bar;
    }

    private JPanel buildBottom() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        bar.setBackground(PANEL);
        bar.setBorder(new MatteBorder(1, 0, 0, 0, new Color(52, 51, 50)));
        JLabel hint = new JLabel("  Drag to rotate  •  Scroll to zoom  •  Supported: OBJ (triangles + quads)");
        hint.setFont(new Font("Monospaced", Font.ITALIC, 10));
        hint.setForeground(FG_DIM);
        bar.add(hint);
        return bar;
    }

    // -------------------------------------------------------------------------
    // Model loading
    // -------------------------------------------------------------------------

    private void importModel() {
        // A null directory makes JFileChooser open in the user's default directory.
        File searchDir = projectRoot != null ? new File(projectRoot, "src/resources") : null;
        JFileChooser fc = new JFileChooser(searchDir);
        fc.setFileFilter(new FileNameExtensionFilter("Wavefront OBJ (.obj)", "obj"));
        // Cancelling the chooser leaves the current model unchanged.
        if (fc.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) return;

        File src = fc.getSelectedFile();
        if (projectRoot != null) {
            // The copy keeps the original file name, and REPLACE_EXISTING overwrites a same-named
            // file already in src/resources.
            File dst = new File(new File(projectRoot, "src/resources"), src.getName());
            try {
                // mkdirs creates src/resources and any missing parents; its result is ignored, and
                // the copy below reports any failure.
                new File(projectRoot, "src/resources").mkdirs();
                Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // src switches to the copy only after the copy succeeds, so the view shows the
                // project's own file from then on.
                src = dst;
                if (owner != null) owner.setStatus("Model imported: " + dst.getName());
            } catch (IOException ex) {
                // After a failed copy, control falls through and the original file is loaded
                // anyway.
                JOptionPane.showMessageDialog(this, "Copy failed: " + ex.getMessage());
            }
        }
        loadModel(src);
    }

    public void loadModel(File f) {
        this.currentModel = f;
        try {
            // If reading throws, vertices and faces are never reassigned and the canvas keeps
            // showing the previous mesh.
            List<String> lines = Files.readAllLines(f.toPath());
            this.vertices = parseVertices(lines);
            this.faces    = parseFaces(lines);
            // Normalising must follow parsing and come before the repaint, because the canvas
            // assumes coordinates near the unit box.
            normalizeVertices();
            infoLabel.setText("  " + f.getName() + "  •  " + vertices.length + " verts  •  " + faces.length + " faces");
            wireframe.repaint();
        } catch (Exception ex) {
            infoLabel.setText("  Error loading: " + ex.getMessage());
        }
    }

    /**
     * Only lines starting with "v" and a space match, so "vt" and "vn" lines are skipped; extra
     * numbers after the third are ignored, and a line with a bad number is dropped.
     */
    private float[][] parseVertices(List<String> lines) {
        List<float[]> list = new ArrayList<>();
        for (String line : lines) {
            line = line.trim();
            if (!line.startsWith("v ")) continue;
            String[] p = line.split("\\s+");
            if (p.length >= 4) {
                try { list.add(new float[]{Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3])}); }
                catch (NumberFormatException ignored) {}
            }
        }
        // An empty array here makes the canvas show its placeholder text.
        return list.toArray(new float[0][]);
    }

    /**
     * OBJ indices start at 1, so one is subtracted: "f 1 2 3 4" gives {0,1,2} and {0,2,3}, a fan
     * from the first corner. Corners after the fourth are ignored, and a face with a bad index is
     * dropped whole.
     */
    private int[][] parseFaces(List<String> lines) {
        List<int[]> list = new ArrayList<>();
        for (String line : lines) {
            line = line.trim();
            if (!line.startsWith("f ")) continue;
            String[] p = line.split("\\s+");
            // Lines with fewer than three corners cannot form a triangle.
            if (p.length < 4) continue;
            try {
                // Handle "v/vt/vn" notation and plain indices
                int a = faceVert(p[1]) - 1;
                int b = faceVert(p[2]) - 1;
                int c = faceVert(p[3]) - 1;
                list.add(new int[]{a, b, c});
                if (p.length >= 5) {
                    int d = faceVert(p[4]) - 1;
                    list.add(new int[]{a, c, d});
                }
            } catch (NumberFormatException ignored) {}
        }
        return list.toArray(new int[0][]);
    }

    /**
     * Keeps only the vertex index from "v/vt/vn" forms: "7/2/5" and "7//5" both give 7; an empty
     * first part throws and drops the face.
     */
    private int faceVert(String s) {
        return Integer.parseInt(s.split("/")[0]);
    }

    /**
     * Centres the bounding box on the origin and divides by its largest extent, so every
     * coordinate lands in −0.5..0.5. For x from 2 to 6 and y from 0 to 2: centre x is 4, scale is
     * 4, and x=6 becomes 0.5. A single point has extent 0, so scale falls back to 1. The arrays
     * are changed in place.
     */
    private void normalizeVertices() {
        if (vertices.length == 0) return;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        // -Float.MAX_VALUE is the lowest finite float; Float.MIN_VALUE would be the smallest
        // positive value and would break all-negative models.
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (float[] v : vertices) {
            minX = Math.min(minX, v[0]); minY = Math.min(minY, v[1]); minZ = Math.min(minZ, v[2]);
            maxX = Math.max(maxX, v[0]); maxY = Math.max(maxY, v[1]); maxZ = Math.max(maxZ, v[2]);
        }
        float cx = (minX+maxX)/2, cy = (minY+maxY)/2, cz = (minZ+maxZ)/2;
        float scale = Math.max(maxX-minX, Math.max(maxY-minY, maxZ-minZ));
        if (scale == 0) scale = 1;
        for (float[] v : vertices) {
            v[0] = (v[0]-cx)/scale; v[1] = (v[1]-cy)/scale; v[2] = (v[2]-cz)/scale;
        }
    }

    // -------------------------------------------------------------------------
    // Wireframe 3D canvas
    // -------------------------------------------------------------------------

    private class WireframeCanvas extends JPanel {
        WireframeCanvas() {
            setBackground(new Color(21, 20, 19));
            // One adapter serves both press and drag, so the two share the drag start fields of
            // the outer panel.
            MouseAdapter ma = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    dragStartX = e.getX(); dragStartY = e.getY();
                }
                @Override public void mouseDragged(MouseEvent e) {
                    // 0.01 rad per pixel: a 100-pixel horizontal drag turns the model about 1
                    // radian around the Y axis; vertical drags turn it about X.
                    float dx = (e.getX()-dragStartX)*0.01f;
                    float dy = (e.getY()-dragStartY)*0.01f;
                    rotY += dx; rotX += dy;
                    dragStartX = e.getX(); dragStartY = e.getY();
                    repaint();
                }
            };
            addMouseListener(ma);
            addMouseMotionListener(ma);
            addMouseWheelListener(e -> {
                // A negative wheel rotation (scroll up) multiplies by 1.15 and any other by 0.87,
                // once per event whatever the notch count, then clamps to 0.2–5.
                zoom = (float)Math.max(0.2, Math.min(5.0, zoom * (e.getWheelRotation()<0 ? 1.15 : 0.87)));
                repaint();
            });
        }

        @Override protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth(), h = getHeight();
            int cx = w/2, cy = h/2;
            g2.setColor(new Color(42, 41, 40));
            // Fills the whole area with a colour different from the background set in the
            // constructor, so this colour is the one seen.
            g2.fillRect(0, 0, w, h);

            if (vertices.length == 0) {
                g2.setFont(new Font("Monospaced", Font.ITALIC, 13));
                g2.setColor(FG_DIM);
                String msg = "Import an .obj file to preview";
                g2.drawString(msg, cx - g2.getFontMetrics().stringWidth(msg)/2, cy);
                return;
            }

            // Project 3D → 2D
            float cosY = (float)Math.cos(rotY), sinY = (float)Math.sin(rotY);
            float cosX = (float)Math.cos(rotX), sinX = (float)Math.sin(rotX);
            // For a 500×400 canvas at zoom 1, scale is 160 and focal is 400.
            float scale = Math.min(w, h) * 0.4f * zoom;

            // Perspective depth
            float focal = scale * 2.5f;

            int[][] proj = new int[vertices.length][2];
            float[] depth = new float[vertices.length];

            for (int i = 0; i < vertices.length; i++) {
                float x = vertices[i][0], y = vertices[i][1], z = vertices[i][2];
                // Rotate Y
                float rx = x*cosY - z*sinY, rz = x*sinY + z*cosY;
                float ry = y;
                // Rotate X
                float ry2 = ry*cosX - rz*sinX, rz2 = ry*sinX + rz*cosX;
                // Normalised vertices lie within about 0.87 of the origin, and rotation keeps that
                // length, so d stays at least about 2.13; the 0.1 floor prevents division by zero
                // or a negative distance.
                float d = rz2 + 3f; // push back
                if (d < 0.1f) d = 0.1f;
                // With rx 0.5, d 3 and focal 400, the point lands 66 pixels right of centre; y is
                // subtracted because screen y grows downward.
                proj[i][0] = cx + (int)(rx/d*focal);
                proj[i][1] = cy - (int)(ry2/d*focal);
                // The depth before the push-back is kept for sorting and shading; larger means
                // farther away.
                depth[i] = rz2;
            }

            // Draw face edges sorted back-to-front by average depth, each edge once
            Set<Long> drawn = new HashSet<>();
            float[] faceDepths = new float[faces.length];
            Integer[] order = new Integer[faces.length];
            for (int i = 0; i < faces.length; i++) {
                int[] f = faces[i];
                float fd = 0;
                int valid = 0;
                // Out-of-range indices are left out of the average, and a face with none in range
                // gets depth 0.
                for (int vi : f) { if (vi >= 0 && vi < depth.length) { fd += depth[vi]; valid++; } }
                faceDepths[i] = valid > 0 ? fd/valid : 0;
                order[i] = i;
            }
            // Sorting by descending depth draws farthest faces first, so nearer lines are painted
            // over them.
            Arrays.sort(order, (a, b) -> Float.compare(faceDepths[b], faceDepths[a]));

            g2.setStroke(new BasicStroke(0.8f));
            for (int idx : order) {
                int[] f = faces[idx];
                boolean valid = true;
                // A face with any out-of-range index, such as one from a negative OBJ index, is
                // skipped entirely.
                for (int vi : f) if (vi < 0 || vi >= proj.length) { valid = false; break; }
                if (!valid) continue;

                for (int e = 0; e < f.length; e++) {
                    int a = f[e], b = f[(e+1)%f.length];
                    // Uses the smaller index first so edges a–b and b–a share a key: 3 and 7 give
                    // 600007; keys are distinct while indices stay below 200000.
                    long key = (long)Math.min(a,b)*200000+Math.max(a,b);
                    if (drawn.add(key)) {
                        float dAvg = (depth[a]+depth[b])/2f;
                        // Nearer edges are brighter: dAvg 0.5 gives 0.85, dAvg −0.5 gives 1.15,
                        // clamped to 1; the result is kept in 0.3–1.
                        float bright = Math.max(0.3f, Math.min(1f, 1f-dAvg*0.3f));
                        g2.setColor(new Color((int)(60*bright),(int)(140*bright),(int)(255*bright)));
                        g2.drawLine(proj[a][0], proj[a][1], proj[b][0], proj[b][1]);
                    }
                }
            }

            // Footer info
            g2.setFont(new Font("Monospaced", Font.PLAIN, 10));
            g2.setColor(FG_DIM);
            g2.drawString("Verts: " + vertices.length + "  Faces: " + faces.length +
                          "  Zoom: " + String.format("%.1f", zoom) + "x", 8, h-8);
        }
    }

    // -------------------------------------------------------------------------
    private JButton btn(String text, Color bg) {
        // Builds a toolbar button in the dark theme with a line border in a darker shade of its
        // colour.
        JButton b = new JButton(text);
        b.setBackground(bg);
        b.setForeground(FG);
        b.setFont(new Font("Monospaced", Font.PLAIN, 11));
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(bg.darker(), 1),
            BorderFactory.createEmptyBorder(4, 10, 4, 10)
        ));
        // Hover brightens the button's colour and exit restores the colour passed in, so each
        // button returns to its own shade.
        b.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { b.setBackground(bg.brighter()); }
            @Override public void mouseExited(MouseEvent e)  { b.setBackground(bg); }
        });
        return b;
    }
}
