package worldmap;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import utils.Console;
import utils.ConsoleHost;

public final class WorldMapEditorFrame extends JFrame implements ConsoleHost {

    private final WorldMapProject project;

    private final Runnable onClose;

    private final WorldMapCanvasPanel canvasPanel = new WorldMapCanvasPanel();

    private final WorldMapApp app = canvasPanel.getApp();

    private final Console console;

    private JToggleButton gridToggle;

    private boolean inPreview = false;
    private String selectedAreaId;
    private String selectedBuildingId;

    private boolean roadToolActive = false;
    private boolean crosswalkPending = false;

    private RoadImporter.Job roadJob;

    private String selectedId;
    private boolean dirty = false;

    private final List<String> pendingTextureDeletes = new ArrayList<>();

    private KeyEventDispatcher keyDispatcher;

    private void importArea() {
        if(inPreview) return;

        WorldPickerDialog dlg = new WorldPickerDialog(this, project, MapSources.all());
        dlg.setVisible(true);
        WorldPickerDialog.Result r = dlg.getResult();
        if(r==null) return;
        integrate(r);
    }

    /**
     * Adds a confirmed world-base selection to the project: merges the new tiles
     * into the base grid, sets the zoom level, the world origin and (on the first
     * import) the render style, then starts the requested data imports.
     *
     * @param r the confirmed selection
     */
    private void integrate(WorldPickerDialog.Result r) {
        BaseMap b=project.base;
        boolean first=b.isEmpty();
        // The zoom is fixed by the first selection that finds it unset (negative); later
        // selections keep the existing zoom.
        if(b.zoom<0) b.zoom=r.zoom;
        // The origin is set only while the project has none, so later imports never move it.
        if(!project.hasOrigin()) {
            project.originLat=r.centerLatLon[0];
            project.originLon=r.centerLatLon[1];
        }
        if(first) {
            project.renderStyle=r.source.id();
            setStyleCombo(r.source); // reflects the map style actually used
        }
        int added=0;
        for(int[]xy:r.tiles){
            if(b.has(xy[0],xy[1])) continue;
            b.add(xy[0],xy[1]);
            added++;
        }
        // On a first import the base is applied and logged even with zero tiles added.
        if(added>0||first){
            applyBase();
            refreshBaseNode();
            refreshInspector();
            refreshAttribution();
            markDirty();
            console.logSuccess(WMLang.f("log.base.added",added,r.skippedExisting,b.size()));
        }
        if(first) app.focusBase();
        // Requested imports use the selected tiles; road and rail imports also
        // get the tiles marked for re-import.
        if(r.autoRoads){
            // The tile list is copied so that adding the re-import tiles leaves r.tiles unchanged.
            List<int[]> rt=new ArrayList<>(r.tiles);
            rt.addAll(r.reimportTiles);
            // Any re-import tiles force the import.
            startRoadImport(rt,r.zoom,r.roadPaths,!r.reimportTiles.isEmpty());
        }
        if(r.autoRails){
            List<int[]> rt=new ArrayList<>(r.tiles);
            rt.addAll(r.reimportTiles);
            startRailImport(rt,r.zoom,!r.reimportTiles.isEmpty());
        }
        // Area and building imports get only the newly selected tiles, never the re-import tiles.
        if(r.autoAreas) startAreaImport(new ArrayList<>(r.tiles),r.zoom);
        if(r.autoBuildings) startBuildingImport(new ArrayList<>(r.tiles),r.zoom);
    }

    // =====================================================================
    //  Layer operations
    // =====================================================================

    /**
     * Deletes the whole world base after a confirm: every base tile, rail tile,
     * area tile and building tile, together with the base files, then saves.
     */
    private void wipeBase() {
        if(project.base.isEmpty()) return;
        int ans=JOptionPane.showConfirmDialog(this,
                WMLang.f("base.delete.confirm",project.base.size()),
                WMLang.t("ctx.base.delete"),
                JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE);
        if(ans!=JOptionPane.OK_OPTION) return;

        project.base.clear();
        project.railTiles.clear();
        project.areaTiles.clear();
        project.buildingTiles.clear();
        project.deleteBaseFiles();
        if(project.layers.isEmpty()){
            // No layers left either: the origin goes with the base; zoom is kept.
            project.originLat=Double.NaN;
            project.originLon=Double.NaN;
        }
        app.clearBase();
        refreshBaseNode();
        refreshInspector();
        refreshAttribution();
        // Saves at once instead of marking dirty, because deleteBaseFiles has already removed the
        // base files from disk.
        save();
        console.logInfo(WMLang.t("log.base.wiped"));
    }

    private void loadLayersIntoScene() {
        pushOrder();
        // Iterate over a copy of the layer list.
        for(MapLayer l:new ArrayList<>(project.layers)){
            if(l.live||l.texture==null){
                loadLive(l);
            }else loadSaved(l);
        }
    }

    /**
     * Saved layer: loads its texture in the background; shows a placeholder if
     * loading fails.
     */
    private void loadSaved(MapLayer l) {
        new SwingWorker<BufferedImage,Void>() {
            @Override
            protected BufferedImage doInBackground() throws Exception {
                return project.loadTexture(l);
            }
            @Override protected void done() {
                // done() runs on the EDT; get() rethrows a loading failure wrapped in an
                // ExecutionException, which rootMsg unwraps.
                try { app.setLayer(stateOf(l),get()); }
                catch(Exception e){
                    console.logError(0,WMLang.f("log.load.err",l.name,rootMsg(e)));
                    app.setLayer(stateOf(l),placeholder());
                }
            }
        }.execute();
    }

    /** Live layer: not loaded yet; logs an error and shows a placeholder. */
    private void loadLive(MapLayer l) {
        console.logError(0,WMLang.f("log.live.notready",l.name,l.sourceId));
        app.setLayer(stateOf(l),placeholder());
    }

    private static String rootMsg(Throwable e) {
        // Follows the cause chain to the innermost throwable; if it has no message, its toString
        // is used instead.
        Throwable t=e; while(t.getCause()!=null) t=t.getCause();
        return t.getMessage()!=null?t.getMessage():t.toString();
    }

    private static BufferedImage placeholder() {
        BufferedImage im=new BufferedImage(256,256,BufferedImage.TYPE_INT_RGB);
        Graphics2D g=im.createGraphics();
        g.setColor(new Color(58,58,64)); g.fillRect(0,0,256,256);
        g.setColor(new Color(90,90,98));
        // Stripes start at -256 so the diagonals also cover the lower-left half: 16 lines, 32 px
        // apart.
        for(int i=-256;i<256;i+=32) g.drawLine(i,0,i+256,256);
        g.dispose(); return im;
    }

    private void importImage() {
        if(inPreview) return;
        ImageImportDialog dlg=new ImageImportDialog(this);
        dlg.setVisible(true);
        ImageImportDialog.Result r=dlg.getResult();
        if(r==null) return;
        try { addImageLayer(r); }
        catch(IOException e){ console.logError(0,WMLang.f("log.import.err",e.getMessage())); }
    }

    /** Creates a new layer from the image import result. */
    private void addImageLayer(ImageImportDialog.Result r) throws IOException {
        MapImage mi=r.image;
        MapLayer l=new MapLayer();
        l.id=project.newLayerId();
        l.name=uniqueName(r.name);
        l.widthM=mi.widthM; l.heightM=mi.heightM;
        l.pxW=mi.image.getWidth(); l.pxH=mi.image.getHeight();
        l.sourceId="local";
        // The file is imported before the layer joins project.layers, so an IOException leaves no
        // half-added layer.
        project.importLocalFile(l,r.file,mi.image);
        project.layers.add(l);
        rebuildTree();

        app.setLayer(stateOf(l),mi.image);
        pushOrder();
        selectInTree(l.id); selectLayer(l.id,true);
        markDirty();
        console.logSuccess(WMLang.f("log.import.ok",l.name,l.pxW,l.pxH,l.widthM,l.heightM,""));
    }

    private String uniqueName(String base){
        // Every candidate is checked against all layers again: with "Map" and "Map 2" taken, "Map"
        // becomes "Map 3". With no clash the name is returned as given.
        String n=base; int i=2;
        boolean clash=true;
        while(clash){
            clash=false;
            for(MapLayer l:project.layers)
                if(l.name.equals(n)){ clash=true; break; }
            if(clash) n=base+" "+(i++);
        }
        return n;
    }

    // =====================================================================
    //  Layer management (tree context menu)
    // =====================================================================

    private void renameLayer(MapLayer l) {
        String n=JOptionPane.showInputDialog(this,WMLang.t("ctx.rename.prompt"),l.name);
        // Null means the dialog was cancelled; blank names are ignored and the stored name is
        // trimmed.
        if(n==null||n.trim().isEmpty()) return;
        l.name=n.trim();
        if(l.id.equals(selectedId)) refreshInspector();
        layerChanged(l,true);
    }

    private void moveInOrder(MapLayer l,int dir){
        // dir is an offset in the list; a layer not in the list or a move past either end does
        // nothing. List order is the draw order sent by pushOrder.
        int i=project.layers.indexOf(l), j=i+dir;
        if(i<0||j<0||j>=project.layers.size()) return;
        project.layers.remove(i);
        project.layers.add(j,l);
        rebuildTree();
        pushOrder();
        markDirty();
    }

    private void deleteLayer(MapLayer l) {
        int ans=JOptionPane.showConfirmDialog(this,
                WMLang.f("ctx.delete.confirm",l.name),
                WMLang.t("ctx.delete"),
                JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE);
        if(ans!=JOptionPane.OK_OPTION) return;
        // Texture files are removed on the next save, not here.
        project.layers.remove(l);
        // Two layers may share a texture path; save only deletes a path that no remaining layer
        // still uses.
        if(l.texture!=null) pendingTextureDeletes.add(l.texture);
        app.removeLayer(l.id);
        if(l.id.equals(selectedId)) selectedId=null;
        rebuildTree(); pushOrder(); refreshInspector(); refreshAttribution();
        markDirty();
    }

    // =====================================================================
    //  Save / export / quit
    // =====================================================================

    private boolean save() {
        try {
            project.camPos=toMeters(app.getCameraPos());
            project.camDir=app.getCameraDir();
            project.gridVisible=gridToggle.isSelected();
            project.save();
            // Deletes run only after project.save succeeded. If the save throws, the list is kept
            // and retried on the next save.
            for(String rel:pendingTextureDeletes){
                boolean used=false;
                for(MapLayer l:project.layers) if(rel.equals(l.texture)){used=true;break;}
                if(!used) new File(project.root,rel).delete();
            }
            pendingTextureDeletes.clear();
            dirty=false; refreshTitle();
            console.logSuccess(WMLang.t("log.saved"));
            return true;
        } catch(IOException e){
            console.logError(0,WMLang.f("log.save.err",e.getMessage()));
            return false;
        }
    }

    private void exportWorld() {
        Object[] opts={WMLang.t("export.jvlap"),WMLang.t("export.vj"),WMLang.t("export.cancel")};
        int c=JOptionPane.showOptionDialog(this,WMLang.t("export.msg"),WMLang.t("export.title"),
                JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null,opts,opts[0]);
        if(c==0) exportAs("jvlap");
        else if(c==1) exportAs("vj");
    }

    private void exportAs(String ext) {
        boolean jvlap="jvlap".equals(ext);
        JFileChooser fc=new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter(WMLang.t(jvlap?"export.jvlap.filter":"export.vj.filter"),ext));
        // Characters outside letters, digits, '.', '_' and '-' become '_'. For example, "My map/1"
        // becomes "My_map_1", and an empty name becomes "world".
        String base=project.name.isEmpty()?"world":project.name.replaceAll("[^A-Za-z0-9._-]","_");
        fc.setSelectedFile(new File(base+"."+ext));
        if(fc.showSaveDialog(this)!=JFileChooser.APPROVE_OPTION) return;
        File f=fc.getSelectedFile();
        // The extension is checked case-insensitively: "World.JVLAP" is kept, while "World"
        // becomes "World.jvlap".
        if(!f.getName().toLowerCase(Locale.ROOT).endsWith("."+ext))
            f=new File(f.getParentFile(),f.getName()+"."+ext);
        final File out=f;
        console.logInfo(WMLang.f("log.export.start",out.getName()));
        // Export runs off the EDT.
        new SwingWorker<Void,Void>() {
            Exception error;
            @Override protected Void doInBackground() {
                try {
                    if(jvlap) WorldExport.exportJvlap(project,out);
                    else WorldExport.exportVj(project,out);
                } catch(Exception e){ error=e; }
                return null;
            }
            @Override protected void done() {
                // String.valueOf turns a null message into "null" instead of failing the format.
                if(error!=null) console.logError(0,WMLang.f("log.export.err",String.valueOf(error.getMessage())));
                else console.logSuccess(WMLang.f("log.export.ok",out.getName()));
            }
        }.execute();
    }

    private void requestClose() {
        // These steps run before the dialog, so they also take effect when the close is then
        // cancelled.
        if(inPreview) setPreview(false);
        if(roadJob!=null) roadJob.cancel();
        stopDrawTool();
        if(dirty){
            Object[] opts={WMLang.t("close.save"),WMLang.t("close.discard"),WMLang.t("close.cancel")};
            int c=JOptionPane.showOptionDialog(this,WMLang.t("close.msg"),WMLang.t("close.title"),
                    JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null,opts,opts[0]);
            // Closing the dialog counts as cancel, and a failed save keeps the frame open.
            if(c==2||c==JOptionPane.CLOSED_OPTION) return;
            if(c==0&&!save()) return;
        }
        // The dispatcher is registered on the global focus manager and would outlive the frame if
        // it were not removed.
        if(keyDispatcher!=null) KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
        canvasPanel.stop();
        dispose();
        if(onClose!=null) onClose.run();
    }

    // =====================================================================
    //  Shortcuts
    // =====================================================================

    private void installShortcuts(){
        keyDispatcher=e->{
            // The dispatcher sees every key event of the application; it acts only on key presses
            // while this frame is active. Returning false passes the event on.
            if(!isActive()||e.getID()!=KeyEvent.KEY_PRESSED) return false;

            // In preview, Escape leaves preview before the draw tool can see it.
            if(e.getKeyCode()==KeyEvent.VK_ESCAPE&&inPreview){ setPreview(false); return true; }

            // The draw tool's keys act on the tool only while no text component
            // has the focus: a text field keeps ENTER / BACK_SPACE for editing.
            Component focusOwner=KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            boolean typing=focusOwner instanceof JTextComponent;
            if(!inPreview&&!typing&&(roadToolActive||crosswalkPending)){
                if(e.getKeyCode()==KeyEvent.VK_ENTER&&roadToolActive){ roadKey("confirm"); return true; }
                if(e.getKeyCode()==KeyEvent.VK_BACK_SPACE&&roadToolActive){ roadKey("undo"); return true; }
                // Escape cancels both an active road tool and a pending crosswalk; Enter and
                // Backspace need the road tool.
                if(e.getKeyCode()==KeyEvent.VK_ESCAPE){ roadKey("cancel"); return true; }
            }

            // Ctrl+S saves even while a text field has focus or preview is on.
            if(e.getKeyCode()==KeyEvent.VK_S&&(e.getModifiersEx()&KeyEvent.CTRL_DOWN_MASK)!=0){
                save(); return true;
            }
            if(e.getKeyCode()==KeyEvent.VK_DELETE&&!inPreview){
                // Text fields keep their own Delete (remove char / selection).
                Component fo=KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                if(fo instanceof JTextComponent) return false;
                // A selected road / area / building owns Delete unless the drawing
                // tool is active; otherwise fall through to layer deletion.
                Road sel=selectedRoad();
                if((sel!=null||selectedAreaId!=null||selectedBuildingId!=null)&&!roadToolActive){
                    roadKey("delete"); return true;
                }
                // Delete falls through to layer deletion, which still asks for confirmation.
                MapLayer l=selected(); if(l!=null){ deleteLayer(l); return true; }
            }
            return false;
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
    }
}
