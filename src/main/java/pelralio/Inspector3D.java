/*
 * A Swing side panel that edits either the scene-wide AmbientSettings or one selected
 * SceneElement3D by writing control values straight into public fields of the shared object.
 * show(el) rebuilds the whole content panel for an element, and showEmpty() clears the selection
 * and shows either a placeholder label or, once setAmbientSettings has supplied settings, the
 * ambient editor. Element edits call the onChange callback and ambient edits call onAmbientChange,
 * so the owner can react. Rows that depend on state, such as texture options or skybox options,
 * are decided only at build time. Controls that change that state therefore rebuild the panel
 * through refreshFieldsOnly or refreshAmbientInspector.
 */
package pelralio;

import block.AssetRegistry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import ui.MainFrame;
import ui.VJLang;

/**
 * A JPanel so the host can dock it. Every row lives inside the scrollable content panel, never
 * directly in this one.
 */
public class Inspector3D extends JPanel {

    /**
     * The theme colours are picked once per instance from MainFrame.isDark when the object is
     * built. Rows built later use these fields, so an existing inspector keeps the palette it
     * started with.
     */
    private Color BG_PANEL  = MainFrame.isDark ? new Color(27,  26,  25)  : new Color(252, 248, 240);
    private Color FG_DIM    = MainFrame.isDark ? new Color(131, 130, 127) : new Color(117, 116, 113);
    private Color FG_FIELD  = MainFrame.isDark ? new Color(229, 215, 189) : new Color(41,  40,  39);
    private Color FLD_BG    = MainFrame.isDark ? new Color(33,  32,  31)  : new Color(244, 237, 225);
    private Color ROW_BG    = MainFrame.isDark ? new Color(38,  37,  35)  : new Color(241, 232, 217);
    private Color BORDER_C  = MainFrame.isDark ? new Color(57,  56,  53)  : new Color(209, 208, 206);

    /**
     * The settings object is edited in place, and nothing is copied. It is null until
     * setAmbientSettings runs, and its nullness decides whether showEmpty draws the placeholder or
     * the ambient editor.
     */
    private AmbientSettings ambientRef;
    /**
     * Run after every ambient edit by fireAmbientChange. It may be null, in which case edits are
     * still written but nobody is notified.
     */
    private Runnable        onAmbientChange;

    /**
     * The single container that every builder clears and refills. It is final, so rebuilding
     * always reuses the same component inside the scroll pane.
     */
    private final JPanel    content;
    /**
     * The element being edited, or null while the placeholder or ambient view is shown.
     * refreshFieldsOnly and refreshAmbientInspector both test it to decide which view may be
     * rebuilt.
     */
    private SceneElement3D  current;
    /**
     * Run by fireChange after each element edit. It may be null.
     */
    private Runnable        onChange;

    /**
     * Builds the fixed frame: a BorderLayout panel holding a scroll pane, whose viewport holds the
     * vertical BoxLayout content panel.
     */
    public Inspector3D() {
        setLayout(new BorderLayout());
        setBackground(BG_PANEL);
        content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(BG_PANEL);
        content.setBorder(new EmptyBorder(10, 10, 10, 10));
        // Wrapping content in a scroll pane lets long inspectors, such as the ambient one with
        // many sections, scroll instead of being clipped.
        JScrollPane scroll = new JScrollPane(content);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(BG_PANEL);
        add(scroll, BorderLayout.CENTER);
        // ambientRef is always null at this point, so a new inspector starts with the "No object
        // selected" placeholder.
        showEmpty();
    }

    /**
     * Only stores the references and builds nothing. The caller must call showEmpty afterwards for
     * the ambient editor to replace the placeholder.
     */
    public void setAmbientSettings(AmbientSettings as, Runnable onChange) {
        this.ambientRef       = as;
        this.onAmbientChange  = onChange;
    }

    /**
     * Drops the selection and refills content. The ambient editor is chosen whenever settings were
     * supplied, so the placeholder appears only before setAmbientSettings.
     */
    public void showEmpty() {
        // Clearing current here lets refreshAmbientInspector rebuild later, and stops
        // refreshFieldsOnly from redrawing an element that is no longer selected.
        current = null;
        content.removeAll();
        if (ambientRef == null) {
            JLabel lbl = new JLabel("No object selected");
            lbl.setFont(new Font("Monospaced", Font.ITALIC, 11));
            lbl.setForeground(new Color(97, 96, 93));
            lbl.setAlignmentX(LEFT_ALIGNMENT);
            content.add(lbl);
            // Vertical glue takes the spare height, so the label stays at the top instead of being
            // centred.
            content.add(Box.createVerticalGlue());
            content.revalidate(); content.repaint();
        } else {
            // buildAmbientInspector appends to the already emptied panel and does its own
            // revalidate and repaint.
            buildAmbientInspector();
        }
    }

    /**
     * Appends every ambient section to content without clearing it, so callers must removeAll
     * first, as showEmpty and refreshAmbientInspector do. ambientRef must be non-null. Each slider
     * follows one pattern: its listener writes the scaled value into ambientRef, rewrites its text
     * field and fires the callback. The text fields beside sliders only display values. Stored
     * values must already lie inside each slider's range, because JSlider's constructor throws
     * IllegalArgumentException for an initial value outside min..max.
     */
    private void buildAmbientInspector() {
        content.add(section("AMBIENT (Scene Settings)"));
        content.add(Box.createVerticalStrut(8));

        // ── Sun direction ────────────────────────────────────────────────────
        content.add(section("SUN DIRECTION"));
        content.add(Box.createVerticalStrut(4));

        JComboBox<AmbientSettings.Direction> dirCombo =
            new JComboBox<>(AmbientSettings.Direction.values());
        // The selection is set before the action listener is added at the listener below, so this
        // initial setting neither overwrites the azimuth nor fires a change.
        dirCombo.setSelectedItem(ambientRef.sunDirection);
        dirCombo.setBackground(FLD_BG);
        dirCombo.setForeground(FG_FIELD);
        content.add(row("Compass", dirCombo));
        content.add(Box.createVerticalStrut(2));

        // The azimuth is shown in whole degrees. A stored 45.7 starts the slider at 45, and the
        // first slider move writes a whole number back.
        JSlider aziSl = new JSlider(0, 360, (int) ambientRef.sunAzimuthDeg);
        aziSl.setOpaque(false);
        JTextField aziFld = field(String.format("%.0f°", ambientRef.sunAzimuthDeg));
        // Moving this slider changes only the azimuth. sunDirection stays whatever the combo
        // shows, so the combo can read NORTH while the azimuth is 37.
        aziSl.addChangeListener(e -> {
            ambientRef.sunAzimuthDeg = aziSl.getValue();
            aziFld.setText(aziSl.getValue() + "°");
            fireAmbientChange();
        });
        content.add(rowWithSlider("Azimuth", aziFld, aziSl));
        content.add(Box.createVerticalStrut(2));

        // This listener is registered after the slider exists so it can move the slider. Choosing
        // EAST after NORTH sets the azimuth to 90, and setValue(90) then triggers the slider
        // listener as well, so the callback runs twice. CUSTOM keeps the current azimuth, so
        // setValue changes nothing and the callback runs once.
        dirCombo.addActionListener(e -> {
            ambientRef.sunDirection = (AmbientSettings.Direction) dirCombo.getSelectedItem();
            // A switch expression over an enum without a default must be exhaustive, so Direction
            // has exactly these five constants. Adding one breaks compilation here until it is
            // mapped.
            ambientRef.sunAzimuthDeg = switch (ambientRef.sunDirection) {
                case NORTH  -> 0f;  case EAST  -> 90f;
                case SOUTH  -> 180f; case WEST -> 270f;
                case CUSTOM -> ambientRef.sunAzimuthDeg;
            };
            aziSl.setValue((int) ambientRef.sunAzimuthDeg);
            fireAmbientChange();
        });

        // Elevation runs from 0 (horizon) to 90 in whole degrees.
        JSlider elevSl = new JSlider(0, 90, (int) ambientRef.sunElevationDeg);
        elevSl.setOpaque(false);
        JTextField elevFld = field(String.format("%.0f°", ambientRef.sunElevationDeg));
        elevSl.addChangeListener(e -> {
            ambientRef.sunElevationDeg = elevSl.getValue();
            elevFld.setText(elevSl.getValue() + "°");
            fireAmbientChange();
        });
        content.add(rowWithSlider("Elevation", elevFld, elevSl));
        content.add(Box.createVerticalStrut(8));

        // ── Sun light ────────────────────────────────────────────────────────
        content.add(section("SUN LIGHT"));
        content.add(Box.createVerticalStrut(4));

        // Intensity is kept in hundredths on the slider, which gives 0.00 to 3.00. A stored 1.25
        // starts the slider at 125, and a slider value of 137 stores 1.37.
        JSlider sunIntSl = new JSlider(0, 300, (int)(ambientRef.sunIntensity * 100));
        sunIntSl.setOpaque(false);
        JTextField sunIntFld = field(String.format("%.2f", ambientRef.sunIntensity));
        sunIntSl.addChangeListener(e -> {
            ambientRef.sunIntensity = sunIntSl.getValue() / 100f;
            sunIntFld.setText(String.format("%.2f", ambientRef.sunIntensity));
            fireAmbientChange();
        });
        content.add(rowWithSlider("Intensity", sunIntFld, sunIntSl));
        content.add(Box.createVerticalStrut(4));
        // The lambda writes the picked colour and notifies. colorRowAmbient then rebuilds the
        // panel so the swatch shows the new colour.
        content.add(colorRowAmbient("Sun Color", ambientRef.sunColor,
            c -> { ambientRef.sunColor = c; fireAmbientChange(); }));
        content.add(Box.createVerticalStrut(8));

        // ── Ambient lighting ─────────────────────────────────────────────────
        content.add(section("AMBIENT LIGHTING"));
        content.add(Box.createVerticalStrut(4));

        // ambientLighting is an int already on a 0..100 scale, so it is used without scaling.
        JSlider ambSl = new JSlider(0, 100, ambientRef.ambientLighting);
        ambSl.setOpaque(false);
        JTextField ambFld = field(String.valueOf(ambientRef.ambientLighting));
        ambSl.addChangeListener(e -> {
            ambientRef.ambientLighting = ambSl.getValue();
            ambFld.setText(String.valueOf(ambSl.getValue()));
            fireAmbientChange();
        });
        content.add(rowWithSlider("Intensity", ambFld, ambSl));
        content.add(Box.createVerticalStrut(4));
        content.add(colorRowAmbient("Ambient Color", ambientRef.ambientColor,
            c -> { ambientRef.ambientColor = c; fireAmbientChange(); }));
        content.add(Box.createVerticalStrut(8));

        // ── Sky / Ground ─────────────────────────────────────────────────────
        content.add(section("SKY & GROUND"));
        content.add(Box.createVerticalStrut(4));
        content.add(colorRowAmbient("Sky Color", ambientRef.skyColor,
            c -> { ambientRef.skyColor = c; fireAmbientChange(); }));
        content.add(Box.createVerticalStrut(2));
        content.add(colorRowAmbient("Ground Color", ambientRef.groundColor,
            c -> { ambientRef.groundColor = c; fireAmbientChange(); }));

        content.add(Box.createVerticalStrut(4));
        // The horizon runs from -1.00 to 1.00 through a -100..100 slider. For example, -0.35 maps
        // to -35.
        JSlider horSl = new JSlider(-100, 100, (int)(ambientRef.horizonHeight * 100));
        horSl.setOpaque(false);
        JTextField horFld = field(String.format("%.2f", ambientRef.horizonHeight));
        horSl.addChangeListener(e -> {
            ambientRef.horizonHeight = horSl.getValue() / 100f;
            horFld.setText(String.format("%.2f", ambientRef.horizonHeight));
            fireAmbientChange();
        });
        content.add(rowWithSlider("Horizon Height", horFld, horSl));
        content.add(Box.createVerticalStrut(2));

        // The minimum of 1 keeps the softness at 0.01 or more through the slider, so 0 cannot be
        // chosen here.
        JSlider blendSl = new JSlider(1, 100, (int)(ambientRef.horizonBlend * 100));
        blendSl.setOpaque(false);
        JTextField blendFld = field(String.format("%.2f", ambientRef.horizonBlend));
        blendSl.addChangeListener(e -> {
            ambientRef.horizonBlend = blendSl.getValue() / 100f;
            blendFld.setText(String.format("%.2f", ambientRef.horizonBlend));
            fireAmbientChange();
        });
        content.add(rowWithSlider("Horizon Softness", blendFld, blendSl));
        content.add(Box.createVerticalStrut(4));

        // Skybox texture picker (images)
        JButton skyboxBtn = actionBtn("🖼  Load Skybox Texture…",
            new Color(102, 81, 28), new Color(255, 208, 80));
        // A new chooser opens on each click, and cancelling leaves everything unchanged. Picking
        // an image clears the model path, so these two buttons leave at most one skybox source
        // set.
        skyboxBtn.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new FileNameExtensionFilter(
                "Images", "png", "jpg", "jpeg", "hdr"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                ambientRef.skyboxTexturePath = fc.getSelectedFile().getAbsolutePath();
                ambientRef.skyboxModelPath   = null;
                // The rebuild is needed because the model and rotation rows below are only added
                // when the panel is built.
                fireAmbientChange(); refreshAmbientInspector();
            }
        });
        content.add(skyboxBtn);
        content.add(Box.createVerticalStrut(2));

        // Skybox 3D model picker
        JButton skyboxModelBtn = actionBtn("🗿  Load Skybox Model (.glb/.gltf)…",
            new Color(102, 81, 28), new Color(255, 208, 80));
        skyboxModelBtn.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new FileNameExtensionFilter(
                "Modelli 3D", "glb", "gltf", "obj", "fbx"));
            // The dialog title comes from VJLang by key, while the filter label is a literal
            // string.
            fc.setDialogTitle(VJLang.t("i3d.skybox.model.title"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                ambientRef.skyboxModelPath   = fc.getSelectedFile().getAbsolutePath();
                ambientRef.skyboxTexturePath = null;
                fireAmbientChange(); refreshAmbientInspector();
            }
        });
        content.add(skyboxModelBtn);
        content.add(Box.createVerticalStrut(2));

        // Skybox model scale (only shown when model is loaded)
        if (ambientRef.skyboxModelPath != null) {
            // Show filename (read-only)
            JTextField modelPathFld = readField(
                new java.io.File(ambientRef.skyboxModelPath).getName());
            content.add(row("Model", modelPathFld));
            content.add(Box.createVerticalStrut(2));

            // Scale is a whole number from 1 to 500. A fractional stored scale starts the slider
            // at its truncated value.
            JSlider modScaleSl = new JSlider(1, 500, (int) ambientRef.skyboxModelScale);
            modScaleSl.setOpaque(false);
            JTextField modScaleFld = field(String.format("%.0f", ambientRef.skyboxModelScale));
            modScaleSl.addChangeListener(e -> {
                ambientRef.skyboxModelScale = modScaleSl.getValue();
                modScaleFld.setText(String.valueOf(modScaleSl.getValue()));
                fireAmbientChange();
            });
            content.add(rowWithSlider("Model Scale", modScaleFld, modScaleSl));
            content.add(Box.createVerticalStrut(2));
        }

        // Skybox rotation (degrees) — works for both model and texture
        if (ambientRef.skyboxModelPath != null || ambientRef.skyboxTexturePath != null) {
            JSlider yawSl = new JSlider(0, 359, (int) ambientRef.skyboxYawDeg);
            yawSl.setOpaque(false);
            JTextField yawFld = field(String.format("%.0f°", ambientRef.skyboxYawDeg));
            yawSl.addChangeListener(e -> {
                ambientRef.skyboxYawDeg = yawSl.getValue();
                yawFld.setText(yawSl.getValue() + "°");
                fireAmbientChange();
            });
            content.add(rowWithSlider("Sky Rotation", yawFld, yawSl));
            content.add(Box.createVerticalStrut(2));
        }

        JButton clearSkyboxBtn = actionBtn("✕  Clear Skybox (use colors)",
            new Color(80, 28, 28), new Color(220, 80, 80));
        // Both paths are nulled, and the rebuild removes the model and rotation rows, so only the
        // colour-based sky settings remain.
        clearSkyboxBtn.addActionListener(e -> {
            ambientRef.skyboxTexturePath = null;
            ambientRef.skyboxModelPath   = null;
            fireAmbientChange(); refreshAmbientInspector();
        });
        content.add(clearSkyboxBtn);
        content.add(Box.createVerticalStrut(8));

        // ── Fog ──────────────────────────────────────────────────────────────
        content.add(section("FOG"));
        content.add(Box.createVerticalStrut(4));

        // The order of these strings is the contract with both switches below. Index 0 is OFF, 1
        // is OBJECTS_ONLY and 2 is OBJECTS_AND_SKY, so reordering the array means editing both
        // mappings.
        JComboBox<String> fogTargetCombo = new JComboBox<>(
            new String[]{"Off", "Objects only (sky stays clear)", "Objects + Sky"});
        // The exhaustive switch shows FogTarget has exactly three constants. The selection is set
        // before the listener is attached, so no change fires here.
        fogTargetCombo.setSelectedIndex(
            switch (ambientRef.fogTarget) {
                case OFF            -> 0;
                case OBJECTS_ONLY   -> 1;
                case OBJECTS_AND_SKY -> 2;
            });
        fogTargetCombo.setBackground(FLD_BG);
        fogTargetCombo.setForeground(FG_FIELD);
        fogTargetCombo.addActionListener(e -> {
            // default covers index 0 as well as -1, meaning no selection, so an unknown index
            // falls back to OFF.
            ambientRef.fogTarget = switch (fogTargetCombo.getSelectedIndex()) {
                case 1  -> AmbientSettings.FogTarget.OBJECTS_ONLY;
                case 2  -> AmbientSettings.FogTarget.OBJECTS_AND_SKY;
                default -> AmbientSettings.FogTarget.OFF;
            };
            fireAmbientChange();
        });
        content.add(row("Fog", fogTargetCombo));
        content.add(Box.createVerticalStrut(4));

        content.add(colorRowAmbient("Fog Color", ambientRef.fogColor,
            c -> { ambientRef.fogColor = c; fireAmbientChange(); }));
        content.add(Box.createVerticalStrut(4));

        // Unlike the fog target, the mode combo holds the enum constants themselves, so no index
        // mapping is needed.
        JComboBox<AmbientSettings.FogMode> fogModeCombo =
            new JComboBox<>(AmbientSettings.FogMode.values());
        fogModeCombo.setSelectedItem(ambientRef.fogMode);
        fogModeCombo.setBackground(FLD_BG);
        fogModeCombo.setForeground(FG_FIELD);
        fogModeCombo.addActionListener(e -> {
            ambientRef.fogMode = (AmbientSettings.FogMode)fogModeCombo.getSelectedItem();
            fireAmbientChange();
        });
        content.add(row("Mode", fogModeCombo));
        content.add(Box.createVerticalStrut(4));

        // Density is kept in tenths, giving 0.1 to 5.0. A stored 2.3 starts the slider at 23.
        JSlider fogDenSl = new JSlider(1, 50, (int)(ambientRef.fogDensity * 10));
        fogDenSl.setOpaque(false);
        JTextField fogDenFld = field(String.format("%.1f", ambientRef.fogDensity));
        fogDenSl.addChangeListener(e -> {
            ambientRef.fogDensity = fogDenSl.getValue() / 10f;
            fogDenFld.setText(String.format("%.1f", ambientRef.fogDensity));
            fireAmbientChange();
        });
        content.add(rowWithSlider("Density", fogDenFld, fogDenSl));
        content.add(Box.createVerticalStrut(2));

        // The start and end sliders are independent of each other, and nothing here ties the start
        // below the end.
        JSlider fogSt = new JSlider(0, 200, (int) ambientRef.fogStartDistance);
        fogSt.setOpaque(false);
        JTextField fogStFld = field(String.format("%.0f", ambientRef.fogStartDistance));
        fogSt.addChangeListener(e -> {
            ambientRef.fogStartDistance = fogSt.getValue();
            fogStFld.setText(String.valueOf(fogSt.getValue()));
            fireAmbientChange();
        });
        content.add(rowWithSlider("Start Dist.", fogStFld, fogSt));
        content.add(Box.createVerticalStrut(2));

        JSlider fogEnd = new JSlider(10, 300, (int) ambientRef.fogEndDistance);
        fogEnd.setOpaque(false);
        JTextField fogEndFld = field(String.format("%.0f", ambientRef.fogEndDistance));
        fogEnd.addChangeListener(e -> {
            ambientRef.fogEndDistance = fogEnd.getValue();
            fogEndFld.setText(String.valueOf(fogEnd.getValue()));
            fireAmbientChange();
        });
        content.add(rowWithSlider("End Dist.", fogEndFld, fogEnd));
        content.add(Box.createVerticalStrut(8));

        // ── Shadows ──────────────────────────────────────────────────────────
        content.add(section("SHADOWS"));
        content.add(Box.createVerticalStrut(4));

        JCheckBox shadowChk = new JCheckBox("Enable shadows", ambientRef.shadowsEnabled);
        shadowChk.setOpaque(false);
        shadowChk.setForeground(FG_FIELD);
        shadowChk.setAlignmentX(LEFT_ALIGNMENT);
        shadowChk.addActionListener(e -> {
            ambientRef.shadowsEnabled = shadowChk.isSelected();
            fireAmbientChange();
        });
        content.add(shadowChk);

        content.add(Box.createVerticalStrut(4));
        // setSelectedItem matches by equals on Integer. A stored resolution not in this list
        // leaves the combo on its first item, 512, while the field keeps its value until the user
        // picks one.
        JComboBox<Integer> resCombo = new JComboBox<>(new Integer[]{512, 1024, 2048, 4096});
        resCombo.setSelectedItem(ambientRef.shadowResolution);
        resCombo.setBackground(FLD_BG);
        resCombo.setForeground(FG_FIELD);
        resCombo.addActionListener(e -> {
            ambientRef.shadowResolution = (Integer) resCombo.getSelectedItem();
            fireAmbientChange();
        });
        content.add(row("Resolution", resCombo));

        content.add(Box.createVerticalStrut(4));
        // Softness is an int from 0 to 100, written without scaling.
        JSlider softSl = new JSlider(0, 100, ambientRef.shadowSmoothness);
        softSl.setOpaque(false);
        JTextField softFld = field(String.valueOf(ambientRef.shadowSmoothness));
        softSl.addChangeListener(e -> {
            ambientRef.shadowSmoothness = softSl.getValue();
            softFld.setText(String.valueOf(softSl.getValue()));
            fireAmbientChange();
        });
        content.add(rowWithSlider("Softness", softFld, softSl));
        content.add(Box.createVerticalStrut(2));

        // Darkness starts at 1, so the slider cannot set it to 0.
        JSlider darkSl = new JSlider(1, 100, ambientRef.shadowDarkness);
        darkSl.setOpaque(false);
        JTextField darkFld = field(String.valueOf(ambientRef.shadowDarkness));
        darkSl.addChangeListener(e -> {
            ambientRef.shadowDarkness = darkSl.getValue();
            darkFld.setText(String.valueOf(darkSl.getValue()));
            fireAmbientChange();
        });
        content.add(rowWithSlider("Darkness", darkFld, darkSl));
        content.add(Box.createVerticalStrut(4));

        // The shadow render distance runs from 10 to 200 in whole units. A fractional stored value
        // is truncated for the slider.
        JSlider distSl = new JSlider(10, 200, (int) ambientRef.shadowDistance);
        distSl.setOpaque(false);
        JTextField distFld = field(String.format("%.0f", ambientRef.shadowDistance));
        distSl.addChangeListener(e -> {
            ambientRef.shadowDistance = distSl.getValue();
            distFld.setText(String.valueOf(distSl.getValue()));
            fireAmbientChange();
        });
        content.add(rowWithSlider("Render Dist.", distFld, distSl));
        content.add(Box.createVerticalStrut(2));

        // The fade length runs from 0 to 50 in whole units.
        JSlider fadeSl = new JSlider(0, 50, (int) ambientRef.shadowFadeLength);
        fadeSl.setOpaque(false);
        JTextField fadeFld = field(String.format("%.0f", ambientRef.shadowFadeLength));
        fadeSl.addChangeListener(e -> {
            ambientRef.shadowFadeLength = fadeSl.getValue();
            fadeFld.setText(String.valueOf(fadeSl.getValue()));
            fireAmbientChange();
        });
        content.add(rowWithSlider("Fade Length", fadeFld, fadeSl));
        content.add(Box.createVerticalStrut(2));

        // Bias is kept in tenths, giving 0.0 to 10.0. A stored 1.5 starts the slider at 15.
        JSlider biasSl = new JSlider(0, 100, (int)(ambientRef.shadowBias * 10));
        biasSl.setOpaque(false);
        JTextField biasFld = field(String.format("%.1f", ambientRef.shadowBias));
        biasSl.addChangeListener(e -> {
            ambientRef.shadowBias = biasSl.getValue() / 10f;
            biasFld.setText(String.format("%.1f", ambientRef.shadowBias));
            fireAmbientChange();
        });
        content.add(rowWithSlider("Bias", biasFld, biasSl));
        content.add(Box.createVerticalStrut(8));

        // ── Bloom ────────────────────────────────────────────────────────────
        content.add(section("BLOOM"));
        content.add(Box.createVerticalStrut(4));

        JCheckBox bloomChk = new JCheckBox("Enable Bloom", ambientRef.bloomEnabled);
        bloomChk.setOpaque(false);
        bloomChk.setForeground(FG_FIELD);
        bloomChk.setAlignmentX(LEFT_ALIGNMENT);
        bloomChk.addActionListener(e -> {
            ambientRef.bloomEnabled = bloomChk.isSelected();
            fireAmbientChange();
        });
        content.add(bloomChk);
        content.add(Box.createVerticalStrut(4));

        // Bloom intensity runs from 0.1 to 5.0 in tenths.
        JSlider bloomIntSl = new JSlider(1, 50, (int)(ambientRef.bloomIntensity * 10));
        bloomIntSl.setOpaque(false);
        JTextField bloomIntFld = field(String.format("%.1f", ambientRef.bloomIntensity));
        bloomIntSl.addChangeListener(e -> {
            ambientRef.bloomIntensity = bloomIntSl.getValue() / 10f;
            bloomIntFld.setText(String.format("%.1f", ambientRef.bloomIntensity));
            fireAmbientChange();
        });
        content.add(rowWithSlider("Intensity", bloomIntFld, bloomIntSl));
        content.add(Box.createVerticalStrut(2));

        // The threshold runs from 0.00 to 1.00 in hundredths.
        JSlider bloomThr = new JSlider(0, 100, (int)(ambientRef.bloomThreshold * 100));
        bloomThr.setOpaque(false);
        JTextField bloomThrFld = field(String.format("%.2f", ambientRef.bloomThreshold));
        bloomThr.addChangeListener(e -> {
            ambientRef.bloomThreshold = bloomThr.getValue() / 100f;
            bloomThrFld.setText(String.format("%.2f", ambientRef.bloomThreshold));
            fireAmbientChange();
        });
        content.add(rowWithSlider("Threshold", bloomThrFld, bloomThr));
        content.add(Box.createVerticalStrut(8));

        // ── Depth of Field ───────────────────────────────────────────────────
        content.add(section("DEPTH OF FIELD"));
        content.add(Box.createVerticalStrut(4));

        JCheckBox dofChk = new JCheckBox("Enable DOF", ambientRef.dofEnabled);
        dofChk.setOpaque(false);
        dofChk.setForeground(FG_FIELD);
        dofChk.setAlignmentX(LEFT_ALIGNMENT);
        dofChk.addActionListener(e -> {
            ambientRef.dofEnabled = dofChk.isSelected();
            fireAmbientChange();
        });
        content.add(dofChk);
        content.add(Box.createVerticalStrut(4));

        // The focus distance is a whole number from 1 to 100.
        JSlider dofDistSl = new JSlider(1, 100, (int) ambientRef.dofFocusDistance);
        dofDistSl.setOpaque(false);
        JTextField dofDistFld = field(String.format("%.0f", ambientRef.dofFocusDistance));
        dofDistSl.addChangeListener(e -> {
            ambientRef.dofFocusDistance = dofDistSl.getValue();
            dofDistFld.setText(String.valueOf(dofDistSl.getValue()));
            fireAmbientChange();
        });
        content.add(rowWithSlider("Focus Dist.", dofDistFld, dofDistSl));
        content.add(Box.createVerticalStrut(2));

        // The focus range is a whole number from 1 to 50.
        JSlider dofRangeSl = new JSlider(1, 50, (int) ambientRef.dofFocusRange);
        dofRangeSl.setOpaque(false);
        JTextField dofRangeFld = field(String.format("%.0f", ambientRef.dofFocusRange));
        dofRangeSl.addChangeListener(e -> {
            ambientRef.dofFocusRange = dofRangeSl.getValue();
            dofRangeFld.setText(String.valueOf(dofRangeSl.getValue()));
            fireAmbientChange();
        });
        content.add(rowWithSlider("Focus Range", dofRangeFld, dofRangeSl));
        content.add(Box.createVerticalStrut(2));

        // Blur scale runs from 0.1 to 5.0 in tenths.
        JSlider dofBlurSl = new JSlider(1, 50, (int)(ambientRef.dofBlurScale * 10));
        dofBlurSl.setOpaque(false);
        JTextField dofBlurFld = field(String.format("%.1f", ambientRef.dofBlurScale));
        dofBlurSl.addChangeListener(e -> {
            ambientRef.dofBlurScale = dofBlurSl.getValue() / 10f;
            dofBlurFld.setText(String.format("%.1f", ambientRef.dofBlurScale));
            fireAmbientChange();
        });
        content.add(rowWithSlider("Blur Scale", dofBlurFld, dofBlurSl));
        content.add(Box.createVerticalStrut(8));

        // ── Camera 3D ────────────────────────────────────────────────────────
        content.add(section("CAMERA"));
        content.add(Box.createVerticalStrut(4));

        // The scene FOV is an int from 1 to 100, stored without scaling.
        JSlider fovSl = new JSlider(1, 100, ambientRef.fov);
        fovSl.setOpaque(false);
        JTextField fovFld = field(String.valueOf(ambientRef.fov));
        fovSl.addChangeListener(e -> {
            ambientRef.fov = fovSl.getValue();
            fovFld.setText(String.valueOf(fovSl.getValue()));
            fireAmbientChange();
        });
        content.add(rowWithSlider("FOV", fovFld, fovSl));
        content.add(Box.createVerticalStrut(8));

        // ── Pixelization ─────────────────────────────────────────────────────
        content.add(section("PIXELIZATION"));
        content.add(Box.createVerticalStrut(4));

        // The pixel size is an int from 1 to 100. The minimum of 1 keeps it from reaching 0
        // through the slider.
        JSlider pixSl = new JSlider(1, 100, ambientRef.pixelizationLevel);
        pixSl.setOpaque(false);
        JTextField pixFld = field(String.valueOf(ambientRef.pixelizationLevel));
        pixSl.addChangeListener(e -> {
            ambientRef.pixelizationLevel = pixSl.getValue();
            pixFld.setText(String.valueOf(pixSl.getValue()));
            fireAmbientChange();
        });
        content.add(rowWithSlider("Pixel size", pixFld, pixSl));

        content.add(Box.createVerticalGlue());
        // After removeAll and add, Swing needs revalidate to lay out the new children again and
        // repaint to draw them.
        content.revalidate(); content.repaint();
    }

    /**
     * Null-safe, so edits made before a callback is registered are still written, just not
     * announced.
     */
    private void fireAmbientChange() {
        if (onAmbientChange != null) onAmbientChange.run();
    }

    public void setOnChange(Runnable r){ this.onChange=r; }

    /**
     * Builds a colour row whose swatch paints the captured parameter current, which shadows the
     * field of the same name. The swatch never updates itself, so a successful pick rebuilds the
     * ambient view through refreshAmbientInspector. It differs from colorRow only in its 90-pixel
     * label and in which view it rebuilds.
     */
    private JPanel colorRowAmbient(String key, Color current,
            java.util.function.Consumer<Color> onPick) {
        JPanel r = new JPanel(new BorderLayout(8, 0));
        r.setBackground(ROW_BG);
        r.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        r.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_C, 1),
            BorderFactory.createEmptyBorder(3, 8, 3, 8)));
        r.setAlignmentX(LEFT_ALIGNMENT);
        JLabel l = new JLabel(key); l.setFont(new Font("Monospaced", Font.PLAIN, 10));
        l.setForeground(FG_DIM); l.setPreferredSize(new Dimension(90, 20));
        JPanel swatch = new JPanel() {
            protected void paintComponent(Graphics g) {
                Graphics2D g2=(Graphics2D)g;
                g2.setColor(current); g2.fillRoundRect(0,0,getWidth(),getHeight(),6,6);
                g2.setColor(current.darker()); g2.drawRoundRect(0,0,getWidth()-1,getHeight()-1,6,6);
            }
        };
        swatch.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        swatch.addMouseListener(new MouseAdapter(){ public void mouseClicked(MouseEvent e){
            // showDialog returns null on cancel, and then neither the callback nor the rebuild
            // runs.
            Color c=JColorChooser.showDialog(Inspector3D.this,"Choose Color",current);
            if(c!=null) { onPick.accept(c); refreshAmbientInspector(); }
        }});
        r.add(l, BorderLayout.WEST); r.add(swatch, BorderLayout.CENTER);
        return r;
    }

    // ── Build inspector for a selected element ────────────────────────────────
    public void show(SceneElement3D el){
        // current is assigned before the null check, and showEmpty resets it to null in that case.
        current = el; content.removeAll();
        if(el==null){ showEmpty(); return; }

        // ── OBJECT section ──
        content.add(section("OBJECT"));
        content.add(Box.createVerticalStrut(4));

        JTextField nameFld = field(el.name);
        // commitOnEnter runs on Enter and again on focus loss. The trimmed text is stored as is,
        // so an empty name is accepted.
        commitOnEnter(nameFld, ()->{ el.name=nameFld.getText().trim(); fireChange(); });
        content.add(row("Name", nameFld));
        content.add(Box.createVerticalStrut(2));

        // The type is shown read-only by its enum constant name.
        JTextField typeFld = readField(el.type.name());
        content.add(row("Type", typeFld));
        content.add(Box.createVerticalStrut(2));

        // A null tag is shown as empty. Any commit, even a focus loss with no edit, then stores ""
        // in place of null.
        JTextField tagFld = field(el.tag != null ? el.tag : "");
        commitOnEnter(tagFld, ()->{ el.tag=tagFld.getText().trim(); fireChange(); });
        content.add(row("Tag", tagFld));
        content.add(Box.createVerticalStrut(8));

        // ── TRANSFORM section ──
        content.add(section("TRANSFORM"));
        content.add(Box.createVerticalStrut(4));

        // fmt rounds to two decimals, so an x of 1.234 shows as "1.23". Leaving the field then
        // re-parses the text and stores 1.23.
        JTextField xFld=field(fmt(el.x));
        JTextField yFld=field(fmt(el.y));
        JTextField zFld=field(fmt(el.z));
        // parse keeps the old value on bad input. Typing "abc" leaves el.x unchanged but still
        // fires the callback, and the field keeps showing "abc" until the next rebuild.
        commitOnEnter(xFld,()->{el.x=parse(xFld.getText(),el.x);fireChange();});
        commitOnEnter(yFld,()->{el.y=parse(yFld.getText(),el.y);fireChange();});
        commitOnEnter(zFld,()->{el.z=parse(zFld.getText(),el.z);fireChange();});
        content.add(xyzRow("X",xFld,"Y",yFld,"Z",zFld));
        content.add(Box.createVerticalStrut(2));

        // Lights and cameras get only a position. Every other type also gets scale, rotation and
        // material rows.
        boolean isLightOrCam = el.type == SceneElement3D.ElementType.LIGHT
                            || el.type == SceneElement3D.ElementType.CAMERA;
        if(!isLightOrCam) {
            JTextField sxFld=field(fmt(el.sx));
            JTextField syFld=field(fmt(el.sy));
            JTextField szFld=field(fmt(el.sz));
            commitOnEnter(sxFld,()->{el.sx=parse(sxFld.getText(),el.sx);fireChange();});
            commitOnEnter(syFld,()->{el.sy=parse(syFld.getText(),el.sy);fireChange();});
            commitOnEnter(szFld,()->{el.sz=parse(szFld.getText(),el.sz);fireChange();});
            content.add(xyzRow("SX",sxFld,"SY",syFld,"SZ",szFld));
            content.add(Box.createVerticalStrut(2));

            JTextField rxFld=field(fmt(el.rx));
            JTextField ryFld=field(fmt(el.ry));
            JTextField rzFld=field(fmt(el.rz));
            commitOnEnter(rxFld,()->{el.rx=parse(rxFld.getText(),el.rx);fireChange();});
            commitOnEnter(ryFld,()->{el.ry=parse(ryFld.getText(),el.ry);fireChange();});
            commitOnEnter(rzFld,()->{el.rz=parse(rzFld.getText(),el.rz);fireChange();});
            content.add(xyzRow("RX",rxFld,"RY",ryFld,"RZ",rzFld));
            content.add(Box.createVerticalStrut(8));

            // ── APPEARANCE section ──
            content.add(section("APPEARANCE"));
            content.add(Box.createVerticalStrut(4));

            // colorRow rebuilds the element view after a pick, so the swatch shows the new colour.
            content.add(colorRow("Color", el.color, c->{ el.color=c; fireChange(); }));
            content.add(Box.createVerticalStrut(6));

            // ── TEXTURE section ──
            content.add(section("TEXTURE"));
            content.add(Box.createVerticalStrut(4));

            // Only the file name is displayed. "none" stands for a null path.
            String texName = el.texturePath != null
                ? new java.io.File(el.texturePath).getName() : "none";
            JTextField texNameFld = readField(texName);
            content.add(row("File", texNameFld));
            content.add(Box.createVerticalStrut(2));

            JButton pickTexBtn = actionBtn("🖼  Pick Texture ▾",
                new Color(102, 81, 28), new Color(255, 208, 80));
            // The popup is built anew on each click, so it always lists the registry's current
            // contents.
            pickTexBtn.addActionListener(e -> {
                showTexturePickerMenu(pickTexBtn, el);
            });
            content.add(pickTexBtn);
            content.add(Box.createVerticalStrut(3));

            JButton clearTexBtn = actionBtn("✕  Clear Texture", new Color(80,28,28), new Color(220,80,80));
            // Clearing the path and rebuilding removes the mode, angle, scale and position rows
            // that depend on a texture.
            clearTexBtn.addActionListener(e -> { el.texturePath=null; fireChange(); refreshFieldsOnly(); });
            content.add(clearTexBtn);

            // Texture mode toggle (visible when a texture is set)
            if (el.texturePath != null) {
                content.add(Box.createVerticalStrut(4));
                JRadioButton rbResize = new JRadioButton("Resize");
                JRadioButton rbRepeat = new JRadioButton("Repeat");
                rbResize.setOpaque(false); rbRepeat.setOpaque(false);
                rbResize.setForeground(FG_FIELD); rbRepeat.setForeground(FG_FIELD);
                ButtonGroup modeGrp = new ButtonGroup();
                modeGrp.add(rbResize); modeGrp.add(rbRepeat);
                // "repeat".equals is null-safe. Any other mode, including null, shows Resize as
                // selected.
                if ("repeat".equals(el.textureMode)) rbRepeat.setSelected(true);
                else rbResize.setSelected(true);
                // Each radio rebuilds the panel so the Scale and Pos rows appear only in repeat
                // mode. Clicking the already chosen button still fires and rebuilds.
                rbResize.addActionListener(e -> { el.textureMode="resize"; fireChange(); refreshFieldsOnly(); });
                rbRepeat.addActionListener(e -> { el.textureMode="repeat"; fireChange(); refreshFieldsOnly(); });
                JPanel modeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
                modeRow.setOpaque(false);
                modeRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));
                modeRow.setAlignmentX(LEFT_ALIGNMENT);
                modeRow.add(rbResize); modeRow.add(rbRepeat);
                content.add(modeRow);
                content.add(Box.createVerticalStrut(2));

                // Angle slider (both modes)
                JSlider texAngSl = new JSlider(-180, 180, (int) el.textureAngle);
                texAngSl.setOpaque(false);
                JTextField texAngFld = field(String.format("%.0f°", el.textureAngle));
                texAngSl.addChangeListener(e -> {
                    el.textureAngle = texAngSl.getValue();
                    texAngFld.setText((int)el.textureAngle + "°");
                    fireChange();
                });
                content.add(rowWithSlider("Angle", texAngFld, texAngSl));
                content.add(Box.createVerticalStrut(2));

                // Scale only for repeat mode
                if ("repeat".equals(el.textureMode)) {
                    // Scale is kept in hundredths, giving 0.1x to 100.0x. A stored 2.5 starts the
                    // slider at 250.
                    JSlider texScSl = new JSlider(10, 10000, (int)(el.textureScale * 100));
                    texScSl.setOpaque(false);
                    JTextField texScFld = field(String.format("%.1fx", el.textureScale));
                    texScSl.addChangeListener(e -> {
                        el.textureScale = texScSl.getValue() / 100.0;
                        texScFld.setText(String.format("%.1fx", el.textureScale));
                        fireChange();
                    });
                    // Strips every "x", parses, then clamps to 0.1..100. Typing "250x" gives 250,
                    // which is clamped to 100.0, so the slider moves to 10000 and the field shows
                    // "100.0x". setValue triggers the slider listener too, so a changed value
                    // fires the callback twice.
                    commitOnEnter(texScFld, () -> {
                        String raw = texScFld.getText().replace("x", "").trim();
                        double v = parse(raw, el.textureScale);
                        el.textureScale = Math.max(0.1, Math.min(100.0, v));
                        texScSl.setValue((int)(el.textureScale * 100));
                        texScFld.setText(String.format("%.1fx", el.textureScale));
                        fireChange();
                    });
                    content.add(rowWithSlider("Scale", texScFld, texScSl));
                    content.add(Box.createVerticalStrut(2));

                    // The offsets are shown to one decimal. Committing with no edit re-parses that
                    // rounded text, so 0.25 is stored back as the parsed display value.
                    JTextField texPxFld = field(String.format("%.1f", el.texturePosX));
                    commitOnEnter(texPxFld, () -> { el.texturePosX=parse(texPxFld.getText(),el.texturePosX); fireChange(); });
                    JTextField texPyFld = field(String.format("%.1f", el.texturePosY));
                    commitOnEnter(texPyFld, () -> { el.texturePosY=parse(texPyFld.getText(),el.texturePosY); fireChange(); });
                    content.add(xyRow2("PosX", texPxFld, "PosY", texPyFld));
                }
            } // end if texturePath != null

            content.add(Box.createVerticalStrut(4));

            // Transparency runs from 0.00 to 1.00 in hundredths. A stored 0.4 starts the slider at
            // 40.
            JSlider transpSl=new JSlider(0,100,(int)(el.transparency*100));
            transpSl.setOpaque(false);
            JTextField transpFld=field(String.format("%.2f",el.transparency));
            transpSl.addChangeListener(e->{
                el.transparency=transpSl.getValue()/100f;
                transpFld.setText(String.format("%.2f",el.transparency));
                fireChange();
            });
            content.add(rowWithSlider("Transparency", transpFld, transpSl));
            content.add(Box.createVerticalStrut(2));

            // Reflectivity uses the same hundredths scale, from 0.00 to 1.00.
            JSlider reflSl=new JSlider(0,100,(int)(el.reflectivity*100));
            reflSl.setOpaque(false);
            JTextField reflFld=field(String.format("%.2f",el.reflectivity));
            reflSl.addChangeListener(e->{
                el.reflectivity=reflSl.getValue()/100f;
                reflFld.setText(String.format("%.2f",el.reflectivity));
                fireChange();
            });
            content.add(rowWithSlider("Reflection", reflFld, reflSl));
        }

        // ── LIGHT section ──
        if(el.type==SceneElement3D.ElementType.LIGHT) {
            content.add(Box.createVerticalStrut(8));
            content.add(section("LIGHT"));
            content.add(Box.createVerticalStrut(4));

            // The box writes isDirectional and notifies without rebuilding. The Radius row below
            // is decided from isDirectional only when show runs, so it appears or disappears on
            // the next rebuild.
            JCheckBox dirChk=new JCheckBox("Directional (sun)",el.isDirectional);
            dirChk.setOpaque(false); dirChk.setForeground(FG_FIELD);
            dirChk.setAlignmentX(LEFT_ALIGNMENT);
            dirChk.addActionListener(e->{ el.isDirectional=dirChk.isSelected(); fireChange(); });
            content.add(dirChk);
            content.add(Box.createVerticalStrut(4));

            // Light intensity runs from 0.00 to 3.00 in hundredths, the same scale as the ambient
            // sun intensity.
            JSlider liSl=new JSlider(0,300,(int)(el.lightIntensity*100));
            liSl.setOpaque(false);
            JTextField liFld=field(String.format("%.2f",el.lightIntensity));
            liSl.addChangeListener(e->{
                el.lightIntensity=liSl.getValue()/100f;
                liFld.setText(String.format("%.2f",el.lightIntensity));
                fireChange();
            });
            content.add(rowWithSlider("Intensity", liFld, liSl));
            content.add(Box.createVerticalStrut(4));

            content.add(colorRow("Light Color", el.lightColor, c->{ el.lightColor=c; fireChange(); }));

            if(!el.isDirectional) {
                content.add(Box.createVerticalStrut(4));
                // The radius is a whole number from 1 to 200. The row is built only for
                // non-directional lights.
                JSlider lrSl=new JSlider(1,200,(int)el.lightRadius);
                lrSl.setOpaque(false);
                JTextField lrFld=field(String.format("%.0f",el.lightRadius));
                lrSl.addChangeListener(e->{
                    el.lightRadius=lrSl.getValue();
                    lrFld.setText(String.format("%.0f",el.lightRadius));
                    fireChange();
                });
                content.add(rowWithSlider("Radius", lrFld, lrSl));
            }
        }

        // ── CAMERA section ──
        if(el.type==SceneElement3D.ElementType.CAMERA) {
            content.add(Box.createVerticalStrut(8));
            content.add(section("CAMERA"));
            content.add(Box.createVerticalStrut(4));
            JTextField camFovFld=field(String.format("%.0f",el.cameraFov));
            // parse returns a double, which is narrowed to float. Bad text keeps the old FOV.
            commitOnEnter(camFovFld,()->{ el.cameraFov=(float)parse(camFovFld.getText(),el.cameraFov); fireChange(); });
            content.add(row("FOV", camFovFld));
        }

        // ── ACTIONS ──
        content.add(Box.createVerticalStrut(12));
        content.add(section("ACTIONS"));
        content.add(Box.createVerticalStrut(4));
        JButton applyBtn=actionBtn("💾  Save Object", new Color(30,80,50), new Color(80,200,120));
        // Every control above has already written its value into el, so this button only runs the
        // change callback once more.
        applyBtn.addActionListener(e->fireChange());
        content.add(applyBtn);

        content.add(Box.createVerticalGlue());
        content.revalidate(); content.repaint();
    }

    // ── UI helpers ────────────────────────────────────────────────────────────
    private JPanel xyRow2(String l1, JTextField f1, String l2, JTextField f2) {
        JPanel row = new JPanel(new GridLayout(1,2,4,0));
        row.setBackground(ROW_BG);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE,26));
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.add(miniField(l1,f1)); row.add(miniField(l2,f2));
        return row;
    }

    // ── Dropdown picker: preset textures + "Load from file..." ───────────────
    private void showTexturePickerMenu(JButton anchor, SceneElement3D el) {
        Color menuBg  = new Color(28,27,26);
        Color menuFg  = new Color(210,209,207);
        Color catFg   = new Color(95,93,90);

        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(menuBg);
        menu.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(63,62,60),1),
            BorderFactory.createEmptyBorder(4,0,4,0)));

        // "Load from file..." entry
        JMenuItem fromFile = new JMenuItem("📁  Load from file...");
        fromFile.setBackground(menuBg); fromFile.setForeground(menuFg);
        fromFile.setFont(new Font("Arial", Font.PLAIN, 13));
        fromFile.setBorder(BorderFactory.createEmptyBorder(5,14,5,28));
        fromFile.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            // Picking a file stores its absolute path, notifies, and rebuilds so the texture-mode
            // rows appear. Cancelling does nothing.
            fc.setFileFilter(new FileNameExtensionFilter("Images","png","jpg","jpeg","gif","bmp"));
            if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                el.texturePath = fc.getSelectedFile().getAbsolutePath();
                fireChange(); refreshFieldsOnly();
            }
        });
        menu.add(fromFile);
        menu.addSeparator();

        // Group preset textures by category
        java.util.Map<String, java.util.List<AssetRegistry.AssetEntry>> grouped
            = new java.util.LinkedHashMap<>();
        // LinkedHashMap keeps categories in the order they first appear. Entries Wood/Oak,
        // Stone/Brick and Wood/Pine give a Wood menu with Oak and Pine, then a Stone menu with
        // Brick. With an empty registry, only the file entry and separator are shown.
        for(AssetRegistry.AssetEntry a : AssetRegistry.getAll())
            grouped.computeIfAbsent(a.category(), k->new java.util.ArrayList<>()).add(a);

        for(java.util.Map.Entry<String, java.util.List<AssetRegistry.AssetEntry>> cat : grouped.entrySet()) {
            // Category header
            JMenu catMenu = new JMenu("📂  " + cat.getKey());
            catMenu.setBackground(menuBg); catMenu.setForeground(menuFg);
            catMenu.setFont(new Font("Arial", Font.PLAIN, 13));
            catMenu.getPopupMenu().setBackground(menuBg);
            catMenu.getPopupMenu().setBorder(BorderFactory.createLineBorder(new Color(63,62,60),1));

            for(AssetRegistry.AssetEntry asset : cat.getValue()) {
                JMenuItem item = new JMenuItem(asset.name());
                item.setBackground(menuBg); item.setForeground(menuFg);
                item.setFont(new Font("Arial", Font.PLAIN, 12));
                item.setBorder(BorderFactory.createEmptyBorder(4,14,4,28));
                // Each item captures its own asset, so clicking applies that entry's path.
                item.addActionListener(e -> applyPresetTexture(el, asset.path()));
                catMenu.add(item);
            }
            menu.add(catMenu);
        }

        // Places the popup's top-left corner at the anchor button's lower-left corner.
        menu.show(anchor, 0, anchor.getHeight());
    }

    /**
     * Resolves a preset asset path to a real file and stores its absolute path in el. It tries a
     * classpath resource copied to a temp file, then a path relative to the working directory,
     * then a path beside the code source. The first hit wins, and exceptions during lookup are
     * swallowed. If all three fail, el is unchanged and neither the callback nor the rebuild runs.
     */
    private void applyPresetTexture(SceneElement3D el, String assetPath) {
        // Copy the classpath resource to a temp file
        File srcFile = null;

        // Try classpath first
        java.net.URL url = getClass().getClassLoader().getResource(assetPath);
        if(url != null) {
            try {
                java.io.InputStream is = url.openStream();
                // The temp file keeps the asset's extension, so "textures/oak.jpg" gives ".jpg". A
                // path without a dot gets ".png".
                String ext = assetPath.contains(".") ? assetPath.substring(assetPath.lastIndexOf('.')) : ".png";
                // Each call creates a new temp file. deleteOnExit removes it only when the JVM
                // exits.
                File tmp = File.createTempFile("vj3d_tex_", ext);
                tmp.deleteOnExit();
                java.nio.file.Files.copy(is, tmp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                is.close();
                srcFile = tmp;
            } catch(Exception ignored) {}
        }

        // Fallback: resolve relative to the current working directory
        if(srcFile == null) {
            File f = new File(assetPath);
            if(f.exists()) srcFile = f;
        }

        // Fallback: look next to the JAR file
        if(srcFile == null) {
            try {
                // The code source location is the jar, or the classes directory when running
                // unpacked. Its parent is the directory searched.
                File jarDir = new File(getClass().getProtectionDomain()
                    .getCodeSource().getLocation().toURI()).getParentFile();
                File f2 = new File(jarDir, assetPath);
                if(f2.exists()) srcFile = f2;
            } catch(Exception ignored) {}
        }

        // The exists check also covers the temp copy, so a path is stored only when a file is
        // actually present.
        if(srcFile != null && srcFile.exists()) {
            el.texturePath = srcFile.getAbsolutePath();
            fireChange(); refreshFieldsOnly();
        }
        // If still null: asset not found — nothing is set
    }

    /** Reloads current element fields from the element without clearing selection. */
    public void refreshFieldsOnly() {
        if (current != null) show(current);
    }

    /** Rebuilds the ambient inspector fields (e.g. after changing the skybox). */
    private void refreshAmbientInspector() {
        if (current == null && ambientRef != null) {
            content.removeAll();
            buildAmbientInspector();
        }
    }

    /**
     * Null-safe counterpart of fireAmbientChange for element edits.
     */
    private void fireChange(){ if(onChange!=null) onChange.run(); }

    /**
     * Section headers use a translucent amber colour with alpha 180 and a small bold monospaced
     * font.
     */
    private JLabel section(String t){
        JLabel l=new JLabel(t);
        l.setFont(new Font("Monospaced",Font.BOLD,9));
        l.setForeground(new Color(245,185,95,180));
        l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    /**
     * Creates an editable styled field. The caret colour matches the text so it stays visible on
     * the dark field background.
     */
    private JTextField field(String v){
        JTextField f=new JTextField(v);
        f.setFont(new Font("Monospaced",Font.PLAIN,11));
        f.setForeground(FG_FIELD); f.setBackground(FLD_BG);
        f.setCaretColor(FG_FIELD);
        f.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_C,1),
            BorderFactory.createEmptyBorder(2,5,2,5)));
        return f;
    }

    /**
     * Same styling as field, but not editable and drawn in the dim colour.
     */
    private JTextField readField(String v){
        JTextField f=field(v); f.setEditable(false); f.setForeground(FG_DIM); return f;
    }

    /**
     * Builds a labelled row with a fixed 48-pixel label at the west and the control filling the
     * rest. The 28-pixel maximum height stops BoxLayout from stretching rows vertically.
     */
    private JPanel row(String k,JComponent c){
        JPanel r=new JPanel(new BorderLayout(6,0));
        r.setBackground(ROW_BG); r.setMaximumSize(new Dimension(Integer.MAX_VALUE,28));
        r.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_C,1),
            BorderFactory.createEmptyBorder(2,8,2,6)));
        r.setAlignmentX(LEFT_ALIGNMENT);
        JLabel kl=new JLabel(k); kl.setFont(new Font("Monospaced",Font.PLAIN,10));
        kl.setForeground(FG_DIM); kl.setPreferredSize(new Dimension(48,22));
        r.add(kl,BorderLayout.WEST); r.add(c,BorderLayout.CENTER); return r;
    }

    /**
     * Stacks the labelled text row above the slider. The slider's 20-pixel maximum height keeps it
     * a single line inside the vertical BoxLayout.
     */
    private JPanel rowWithSlider(String k,JComponent field,JSlider sl){
        JPanel outer=new JPanel(); outer.setLayout(new BoxLayout(outer,BoxLayout.Y_AXIS));
        outer.setOpaque(false); outer.setAlignmentX(LEFT_ALIGNMENT);
        outer.add(row(k,field));
        sl.setMaximumSize(new Dimension(Integer.MAX_VALUE,20)); sl.setAlignmentX(LEFT_ALIGNMENT);
        outer.add(sl); return outer;
    }

    /**
     * Builds three equal grid columns, each a short label and a field, used for the position,
     * scale and rotation triples.
     */
    private JPanel xyzRow(String l1,JTextField f1,String l2,JTextField f2,String l3,JTextField f3){
        JPanel row=new JPanel(new GridLayout(1,3,3,0));
        row.setBackground(ROW_BG); row.setMaximumSize(new Dimension(Integer.MAX_VALUE,26));
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.add(miniField(l1,f1)); row.add(miniField(l2,f2)); row.add(miniField(l3,f3));
        return row;
    }

    /**
     * An 18-pixel label sits at the west, which fits labels of up to two characters such as "SX"
     * or "RZ".
     */
    private JPanel miniField(String k,JTextField f){
        JPanel p=new JPanel(new BorderLayout(3,0)); p.setBackground(ROW_BG);
        JLabel l=new JLabel(k); l.setFont(new Font("Monospaced",Font.PLAIN,9));
        l.setForeground(FG_DIM); l.setPreferredSize(new Dimension(18,20));
        p.add(l,BorderLayout.WEST); p.add(f,BorderLayout.CENTER); return p;
    }

    /**
     * Same layout as colorRowAmbient with a 70-pixel label. After a successful pick it rebuilds
     * the element view so the captured swatch colour is replaced.
     */
    private JPanel colorRow(String key,Color current,java.util.function.Consumer<Color> onPick){
        JPanel r=new JPanel(new BorderLayout(8,0));
        r.setBackground(ROW_BG); r.setMaximumSize(new Dimension(Integer.MAX_VALUE,30));
        r.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_C,1),
            BorderFactory.createEmptyBorder(3,8,3,8)));
        r.setAlignmentX(LEFT_ALIGNMENT);
        JLabel l=new JLabel(key); l.setFont(new Font("Monospaced",Font.PLAIN,10));
        l.setForeground(FG_DIM); l.setPreferredSize(new Dimension(70,20));
        JPanel swatch=new JPanel(){
            protected void paintComponent(Graphics g){
                Graphics2D g2=(Graphics2D)g;
                g2.setColor(current); g2.fillRoundRect(0,0,getWidth(),getHeight(),6,6);
                g2.setColor(current.darker()); g2.drawRoundRect(0,0,getWidth()-1,getHeight()-1,6,6);
            }
        };
        swatch.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        swatch.addMouseListener(new MouseAdapter(){ public void mouseClicked(MouseEvent e){
            Color c=JColorChooser.showDialog(Inspector3D.this,"Choose Color",current);
            if(c!=null) { onPick.accept(c); refreshFieldsOnly(); }
        }});
        r.add(l,BorderLayout.WEST); r.add(swatch,BorderLayout.CENTER);
        return r;
    }

    /**
     * The border colour is derived from the text colour darkened twice. The unbounded maximum
     * width makes BoxLayout stretch buttons across the panel.
     */
    private JButton actionBtn(String text,Color bg,Color fg){
        JButton b=new JButton(text);
        b.setFont(new Font("Arial",Font.PLAIN,12));
        b.setBackground(bg); b.setForeground(fg); b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(fg.darker().darker(),1),
            BorderFactory.createEmptyBorder(5,10,5,10)));
        b.setAlignmentX(LEFT_ALIGNMENT);
        b.setMaximumSize(new Dimension(Integer.MAX_VALUE,32));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    /**
     * Commits on Enter and again on focus loss. Pressing Enter and then tabbing away runs the
     * action twice, so each action must give the same result when repeated.
     */
    private void commitOnEnter(JTextField f,Runnable a){
        f.addActionListener(e->a.run());
        f.addFocusListener(new FocusAdapter(){ public void focusLost(FocusEvent e){a.run();} });
    }

    /**
     * String.format uses the default locale. Where the decimal separator is a comma, 1.5 shows as
     * "1,50", which parse then rejects, so the old value is kept.
     */
    private static String fmt(double v){ return String.format("%.2f",v); }
    /**
     * Trims before parsing, so " 2.5 " gives 2.5. Any exception, including a null string, returns
     * the fallback. Double.parseDouble also accepts forms like "1e3", "NaN" and "Infinity".
     */
    private static double parse(String s,double fb){
        try{ return Double.parseDouble(s.trim()); }catch(Exception e){ return fb; }
    }
}
