package project;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import map3d.Map3DLang;
import map3d.Map3DProject;
import map3d.Map3DProjectFactory;
import plugin.PluginManager;
import ui.MainFrame;
import ui.VJLang;
import worldmap.WorldMapProjectFactory;

// ─────────────────────────────────────────────────────────────────────────────
//  PROJECT MANAGER
// ─────────────────────────────────────────────────────────────────────────────
public class ProjectManager {

	private JFrame projectDialog;

	// ── Palette ──────────────────────────────────────────────────────────────
	private Color BG_CARD;
	private Color BG_CARD_HVR;
	private Color FG_PRIMARY;
	private Color FG_SECONDARY;
	private Color FG_MUTED;
	private Color BORDER;

	// Project color tags — one is picked per project from its name hash
	private static final Color[] PROJECT_COLORS = {
			new Color(99, 102, 241), // indigo
			new Color(139, 92, 246), // violet
			new Color(236, 72, 153), // pink
			new Color(34, 197, 94), // green
			new Color(59, 130, 246), // blue
			new Color(245, 158, 11), // amber
			new Color(239, 68, 68), // red
			new Color(20, 184, 166), // teal
	};

	// =========================================================================
	// PROJECT CARD
	// =========================================================================

	/**
	 * Builds a card panel for a single recent project.
	 */
	private JPanel buildProjectCard(File project) {
		// Load once — used for icon and footer
		ProjectConfig cfg = null;
		try {
			// A config that is missing or fails to load leaves `cfg` null. The card is still
			// built, without a type badge or author.
			cfg = ProjectConfig.load(project);
		} catch (Exception ignored) {
		}
		final ProjectConfig finalCfg = cfg;

		// Pick accent color based on project name hash
		int colorIdx = Math.abs(project.getName().hashCode()) % PROJECT_COLORS.length;
		Color projColor = PROJECT_COLORS[colorIdx];

		// ── Custom icon (project_icon.png) ───────────────────────────────
		File iconFile = new File(project, "project_icon.png");
		BufferedImage iconImg = null;
		if (iconFile.exists()) {
			try {
				// An unreadable image leaves `iconImg` null, and the card falls back to the
				// coloured letter box.
				iconImg = ImageIO.read(iconFile);
			} catch (Exception ignored) {
			}
		}
		final BufferedImage finalIcon = iconImg;

		// The mouse listener is created inside the panel's initializer, before the `card` variable
		// exists, so it reaches the card through this one-slot array once it is filled in below.
		final JPanel[] cardRef = new JPanel[1];
		JPanel card = new JPanel() {
			boolean hovered = false;

			{
				addMouseListener(new MouseAdapter() {
					@Override
					public void mouseEntered(MouseEvent e) {
						hovered = true;
						repaint();
					}

					@Override
					public void mouseExited(MouseEvent e) {
						hovered = false;
						repaint();
					}

					@Override
					public void mouseClicked(MouseEvent e) {
						JPanel self = cardRef[0];
						// Swing reports a double-click as a click with count 1 and then one with
						// count 2, so the options popup opens before the project loads.
						if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
							loadProjectIntoIDE(project);
						} else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
							// The null check covers a click that arrives before `cardRef[0]` has
							// been set.
							if (self != null)
								showProjectOptions(e, project, self);
						} else if (SwingUtilities.isRightMouseButton(e)) {
							showProjectContextMenu(e, project);
						}
					}
				});
			}

			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				// Card background
				g2.setColor(hovered ? BG_CARD_HVR : BG_CARD);
				g2.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14);

				// Border, tinted with the project color while hovered
				g2.setColor(
						hovered ? new Color(projColor.getRed(), projColor.getGreen(), projColor.getBlue(), 120)
								: BORDER);
				g2.setStroke(new BasicStroke(1.5f));
				// The outline is drawn one pixel inside the width and height so the 1.5px stroke
				// is not cut off at the right and bottom edges.
				g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
				// The stroke goes back to 1px so the divider line below is drawn thin.
				g2.setStroke(new BasicStroke(1f));

				// ── Icon box (project icon if available, else color + letter) ───
				int iconSize = 52;
				int iconX = 20;
				int iconY = 20;

				if (finalIcon != null) {
					// Custom image icon, clipped to rounded square
					g2.setClip(new RoundRectangle2D.Float(iconX, iconY, iconSize, iconSize, 12, 12));
					g2.drawImage(finalIcon, iconX, iconY, iconSize, iconSize, null);
					// The clip is cleared so the name, path and footer drawn later are not limited
					// to the icon square.
					g2.setClip(null);
				} else {
					// Fallback: color box + first letter
					GradientPaint gp = new GradientPaint(iconX, iconY, projColor, iconX + iconSize, iconY + iconSize,
							projColor.darker());
					g2.setPaint(gp);
					g2.fillRoundRect(iconX, iconY, iconSize, iconSize, 12, 12);

					g2.setColor(new Color(255, 255, 255, 200));
					g2.setFont(new Font("Arial", Font.BOLD, 24));
					FontMetrics fm = g2.getFontMetrics();
					String letter = project.getName().isEmpty() ? "?"
							: String.valueOf(project.getName().charAt(0)).toUpperCase();
					// This centres the letter in the 52px box. For a glyph 16px wide, x = 20 + (52
					// − 16) / 2 = 38. The baseline uses (ascent − descent) / 2 so the glyph sits
					// in the vertical middle.
					g2.drawString(letter, iconX + (iconSize - fm.stringWidth(letter)) / 2,
							iconY + (iconSize + fm.getAscent() - fm.getDescent()) / 2);
				}

				// ── Project name ─────────────────────────────────────────
				g2.setFont(new Font("Arial", Font.BOLD, 15));
				g2.setColor(FG_PRIMARY);
				FontMetrics fm = g2.getFontMetrics();
				String name = project.getName();
				// Only the space to the right of the icon is counted. When the name is too wide,
				// its last three characters are dropped once and "..." is added.
				if (fm.stringWidth(name) > getWidth() - iconSize - iconX - 20) {
					// `Math.max` keeps the substring index valid for names shorter than three
					// characters.
					name = name.substring(0, Math.max(0, name.length() - 3)) + "...";
				}
				g2.drawString(name, iconX + iconSize + 14, iconY + 22);

				// ── Type + Mode badge ─────────────────────────────────────
				String type = "";
				// World map is checked before Map3D, which is checked before the generic config. A
				// missing or unreadable config leaves the badge reading "Project".
				if (finalCfg != null && finalCfg.isWorldMap())
					type = "WORLD MAP · 3D";
				else if (finalCfg != null && finalCfg.isMap3D())
					type = Map3DLang.f("recent.type", Map3DProject.readBase(project).label().toUpperCase(Locale.ROOT));
				else if (finalCfg != null && finalCfg.isValid())
					type = finalCfg.getRenderingType().toUpperCase() + " · " + (finalCfg.isBlockMode() ? "Blocks" : "Code");

				g2.setFont(new Font("Arial", Font.PLAIN, 11));
				g2.setColor(FG_MUTED);
				g2.drawString(type.isEmpty() ? "Project" : type, iconX + iconSize + 14, iconY + 40);

				// ── Divider ───────────────────────────────────────────────
				g2.setColor(BORDER);
				g2.drawLine(16, iconY + iconSize + 16, getWidth() - 16, iconY + iconSize + 16);

				// ── Path ─────────────────────────────────────────────────
				g2.setFont(new Font("Monospaced", Font.PLAIN, 10));
				g2.setColor(FG_MUTED);
				String path = project.getAbsolutePath();
				FontMetrics pmf = g2.getFontMetrics();
				// Leading characters are removed until "…" plus the rest fits, so the end of the
				// path (the project folder) stays visible. At least four characters are kept.
				if (pmf.stringWidth(path) > getWidth() - 32) {
					while (pmf.stringWidth("…" + path) > getWidth() - 32 && path.length() > 4)
						path = path.substring(1);
					path = "…" + path;
				}
				g2.drawString(path, 16, iconY + iconSize + 36);

				// ── Footer: author ────────────────────────────────────────
				if (finalCfg != null && finalCfg.isValid() && finalCfg.getAuthor() != null) {
					g2.setFont(new Font("Arial", Font.PLAIN, 11));
					g2.setColor(FG_SECONDARY);
					g2.drawString(VJLang.t("home.by") + " " + finalCfg.getAuthor(), 16, getHeight() - 16);
				}

				// Hint text while hovered
				if (hovered) {
					g2.setFont(new Font("Arial", Font.PLAIN, 10));
					g2.setColor(new Color(projColor.getRed(), projColor.getGreen(), projColor.getBlue(), 200));
					String hint = VJLang.t("home.hint");
					// The hint is right-aligned 12px from the edge, on the same baseline as the
					// author footer.
					g2.drawString(hint, getWidth() - g2.getFontMetrics().stringWidth(hint) - 12, getHeight() - 16);
				}
			}
		};

		// This fills the slot the listener reads. It must happen before the card is shown.
		cardRef[0] = card;
		// A width of 0 lets the layout decide the width, while the height stays at 160px. The
		// drawing above assumes this height: icon at 20–72, divider at 88, path baseline at 108,
		// footer baseline at 144.
		card.setPreferredSize(new Dimension(0, 160));
		card.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// The card is not opaque because `paintComponent` draws its own rounded background, and
		// the corners outside it should show the parent.
		card.setOpaque(false);
		return card;
	}

	// ── Context-menu: left-click shows popup ─────────────────────────────────
	private void showProjectOptions(MouseEvent e, File project, JPanel card) {
		buildProjectPopup(project).show(card, e.getX(), e.getY());
	}

	private void showProjectContextMenu(MouseEvent e, File project) {
		// The popup is anchored to the component that received the event, because the event
		// coordinates are relative to that component.
		buildProjectPopup(project).show((Component) e.getSource(), e.getX(), e.getY());
	}

	private JPopupMenu buildProjectPopup(File project) {
		Color popBg = MainFrame.isDark ? new Color(37, 36, 35) : new Color(255, 249, 240);
		JPopupMenu menu = new JPopupMenu();
		menu.setBackground(popBg);
		menu.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER, 1),
				new EmptyBorder(4, 0, 4, 0)));

		addPopupItem(menu, "▶  Open Project", new Color(245, 185, 95), () -> loadProjectIntoIDE(project));
		addPopupItem(menu, "📁  Open in Explorer", FG_SECONDARY, () -> openInExplorerFile(project));
		menu.addSeparator();
		addPopupItem(menu, "✏  Rename", new Color(245, 158, 11), () -> renameProjectDialog(project));
		addPopupItem(menu, "⚙  Edit Settings", FG_SECONDARY, () -> editProjectSettings(project));
		addPopupItem(menu, "🖼  Change Icon", FG_SECONDARY, () -> changeProjectIcon(project));
		menu.addSeparator();
		addPopupItem(menu, "✕  Remove from list", new Color(239, 68, 68), () -> removeFromRecent(project));
		addPopupItem(menu, "🗑  Delete Project", new Color(239, 68, 68), () -> deleteProjectDialog(project));
		return menu;
	}

	private void addPopupItem(JPopupMenu menu, String text, Color fg, Runnable action) {
		Color popBg = MainFrame.isDark ? new Color(37, 36, 35) : new Color(255, 249, 240);
		JMenuItem item = new JMenuItem(text);
		// Each item gets the same background as the menu so the items do not show the default look
		// over it.
		item.setBackground(popBg);
		item.setForeground(fg);
		item.setFont(new Font("Arial", Font.PLAIN, 13));
		item.setBorder(new EmptyBorder(6, 16, 6, 32));
		item.addActionListener(e -> action.run());
		menu.add(item);
	}

	// =========================================================================
	// NEW PROJECT CREATION
	// =========================================================================

	private void createNewProject() {
		ModernNewProjectDialog dlg = new ModernNewProjectDialog(projectDialog);
		dlg.setVisible(true);

		if (!dlg.confirmed)
			return;

		// The new project is a folder named after the project, inside the chosen location.
		File projectLocation = new File(dlg.location, dlg.projectName);

		// An existing folder is never written into, so existing files cannot be overwritten.
		if (projectLocation.exists()) {
			showModernError("Project already exists!",
					"A project named \"" + dlg.projectName + "\" already exists in that location.");
			return;
		}

		// Minecraft project
		if (dlg.minecraftProject) {
			createNewMinecraftProject(dlg, projectLocation);
			return;
		}

		// World map project
		if (dlg.worldMapProject) {
			createNewWorldMapProject(dlg, projectLocation);
			return;
		}

		// Map3D project
		if (dlg.map3dProject) {
			createNewMap3DProject(dlg, projectLocation);
			return;
		}

		try {
			// Create project structure
			new File(projectLocation, "main/jvl").mkdirs();
			new File(projectLocation, "main/resources").mkdirs();

			File mainFile = new File(projectLocation, "main/jvl/Main.jvl");
			try (PrintWriter w = new PrintWriter(mainFile)) {
				w.println("class Main {");
				w.println();
				w.println("    void Main(String[] args) {");
				w.println("        System.print(\"Hello, " + dlg.projectName + "!\");");
				w.println("        Program();");
				w.println("    }");
				w.println();
				w.println("}");
			}

			File programFile = new File(projectLocation, "main/jvl/Program.jvl");
			try (PrintWriter w = new PrintWriter(programFile)) {
				w.println("class Program {");
				w.println();
				w.println("    void start() {");
				w.println("        System.print(\"Program\");");
				w.println("    }");
				w.println();
				w.println("}");
			}

			File ymlFile = new File(projectLocation, "project.yml");
			try (PrintWriter w = new PrintWriter(ymlFile)) {
				w.println("project: " + dlg.projectName);
				w.println("version: 1.0");
				// A blank author is written as "me".
				w.println("author: " + (dlg.author.isEmpty() ? "me" : dlg.author));
				w.println("description: " + dlg.description);
				w.println("main: main.jvl.Main"); // entry point
				w.println("mode: " + dlg.editingMode); // editing mode
				w.println("java_version: " + dlg.javaVersion); // Java version
				if (dlg.javaHomePath != null && !dlg.javaHomePath.isEmpty())
					w.println("java_home: " + dlg.javaHomePath); // custom JDK path
				w.println("rendering:");
				w.println("  type: " + dlg.renderingType);
			}

			// Rewrite project.yml with the complete schema including plugins
			try (PrintWriter w = new PrintWriter(ymlFile)) {
				w.println("project: " + dlg.projectName);
				w.println("version: 1.0");
				w.println("author: " + (dlg.author.isEmpty() ? "me" : dlg.author));
				w.println("description: " + dlg.description);
				// Only this second write of project.yml stays on disk, because opening a
				// `PrintWriter` truncates the file.
				w.println("main: jvl.Main");
				w.println("mode: " + dlg.editingMode);
				w.println("java_version: " + dlg.javaVersion);
				if (dlg.javaHomePath != null && !dlg.javaHomePath.isEmpty())
					w.println("java_home: " + dlg.javaHomePath);
				w.println("rendering:");
				w.println("  type: " + dlg.renderingType);
				// The `plugins:` key is written only when at least one plugin was selected.
				if (dlg.selectedPlugins != null && !dlg.selectedPlugins.isEmpty()) {
					w.println("plugins:");
					for (String pid : dlg.selectedPlugins)
						w.println("  - " + pid);
				}
			}

			// Copy selected plugins into plugins/ folder
			if (dlg.selectedPlugins != null) {
				for (String pid : dlg.selectedPlugins) {
					try {
						// Each plugin is copied on its own. If one copy fails, that plugin is
						// skipped, while project.yml still lists it and the project is still
						// created.
						PluginManager.copyInto(pid, new File(projectLocation, "plugins/" + pid));
					} catch (IOException ignored) {
					}
				}
			}

			// Copy icon into project dir as fixed name
			if (dlg.iconFile != null && dlg.iconFile.exists()) {
				// The icon is stored as project_icon.png because that is the name
				// `buildProjectCard` looks for.
				Files.copy(dlg.iconFile.toPath(), new File(projectLocation, "project_icon.png").toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			}

			addToRecent(projectLocation);
			loadProjectIntoIDE(projectLocation);

		} catch (IOException ex) {
			// Folders and files created before the failure stay on disk, so a retry with the same
			// name hits the "already exists" check.
			showModernError("Error creating project", ex.getMessage());
		}
	}

	// =========================================================================
	// Create a new World Map project from the IDE
	// =========================================================================
	private void createNewWorldMapProject(ModernNewProjectDialog dlg, File projectLocation) {
		try {
			WorldMapProjectFactory.create(projectLocation, dlg.projectName, dlg.author, dlg.description,
					dlg.worldMapScale);
			if (dlg.iconFile != null && dlg.iconFile.exists())
				Files.copy(dlg.iconFile.toPath(), new File(projectLocation, "project_icon.png").toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			addToRecent(projectLocation);
			loadProjectIntoIDE(projectLocation);
		} catch (IOException ex) {
			showModernError("Error creating project", ex.getMessage());
		}
	}

	// =========================================================================
	// Create a new Map3D project from the IDE
	// =========================================================================
	private void createNewMap3DProject(ModernNewProjectDialog dlg, File projectLocation) {
		try {
			Map3DProjectFactory.create(projectLocation, dlg.projectName, dlg.author, dlg.description,
					dlg.map3dBase, dlg.map3dBaseSource, dlg.map3dTerrain);
			if (dlg.iconFile != null && dlg.iconFile.exists())
				Files.copy(dlg.iconFile.toPath(), new File(projectLocation, "project_icon.png").toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			addToRecent(projectLocation);
			loadProjectIntoIDE(projectLocation);
		} catch (IOException ex) {
			showModernError("Error creating project", ex.getMessage());
		}
	}

	// =========================================================================
	// Crea un progetto Minecraft
	// =========================================================================
	private void createNewMinecraftProject(ModernNewProjectDialog dlg, File projectLocation) {
		try {
			// Cartelle: main/jvl, main/resources, target, libs
			File jvlDir = new File(projectLocation, "main/jvl");
			jvlDir.mkdirs();
			new File(projectLocation, "main/resources").mkdirs();
			new File(projectLocation, "target").mkdirs();
			new File(projectLocation, "libs").mkdirs();

			// Main di esempio
			File mainFile = new File(jvlDir, "Main.jvl");
			String author = dlg.author.isEmpty() ? "me" : dlg.author;
			try (PrintWriter w = new PrintWriter(mainFile)) {
				w.println("// " + dlg.projectName + " — Minecraft plugin (" + dlg.mcApi + " " + dlg.mcVersion + ")");
				w.println("// Documentazione eventi/API: vedi la guida \"Minecraft Development\" nell'IDE.");
				w.println();
				w.println("@WhenStart");
				w.println("void start(){");
				w.println("    log.info(\"" + dlg.projectName + " abilitato!\");");
				w.println("}");
				w.println();
				w.println("@onDestroy");
				w.println("void stop(){");
				w.println("    log.info(\"" + dlg.projectName + " disabilitato.\");");
				w.println("}");
				w.println();
				w.println("@onPlayerJoin");
				w.println("void join(player){");
				w.println("    player.message(\"&aBenvenuto, \" + player.name + \"!\");");
				w.println("}");
				w.println();
				w.println("@onCommand(\"heal\")");
				w.println("void heal(player){");
				w.println("    player.heal();");
				w.println("    player.message(\"&aSei stato curato.\");");
				w.println("}");
			}

			// project.yml
			File ymlFile = new File(projectLocation, "project.yml");
			try (PrintWriter w = new PrintWriter(ymlFile)) {
				w.println("project: " + dlg.projectName);
				w.println("version: 1.0");
				w.println("author: " + author);
				w.println("description: " + dlg.description);
				w.println();
				w.println("type: minecraft-plugin");
				w.println();
				w.println("minecraft:");
				w.println("  api: " + dlg.mcApi);
				w.println("  version: " + dlg.mcVersion);
				w.println();
				w.println("main: main.jvl.Main");
				// The Java version here is always 21, whatever was chosen in the dialog.
				w.println("java_version: 21");
			}

			if (dlg.iconFile != null && dlg.iconFile.exists()) {
				Files.copy(dlg.iconFile.toPath(), new File(projectLocation, "project_icon.png").toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			}

			addToRecent(projectLocation);
			loadProjectIntoIDE(projectLocation);
		} catch (IOException ex) {
			showModernError("Error creating project", ex.getMessage());
		}
	}

	// =========================================================================
	// PROJECT QUICK ACTIONS
	// =========================================================================

	private void renameProjectDialog(File project) {
		String newName = showModernInput("Rename Project", "New name:", project.getName());
		if (newName == null || newName.trim().isEmpty())
			return;
		// The trimmed name is used as a sibling folder in the same parent directory.
		File renamed = new File(project.getParentFile(), newName.trim());
		// `renameTo` reports failure by returning false, not by throwing. The recent list is
		// changed only on success: the old path is removed before the new one is added.
		if (project.renameTo(renamed)) {
			removeFromRecent(project);
			addToRecent(renamed);
			refreshProjectDialog();
		} else {
			showModernError("Rename failed", "Could not rename the project folder.");
		}
	}

}
