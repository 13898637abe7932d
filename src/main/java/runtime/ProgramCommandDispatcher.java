/*
 * Parses one whitespace-separated text command and carries it out on a drawing canvas or its
 * window frame, choosing the action by the first token. Scene and object commands go straight to
 * canvas methods. Window commands change the frame, and the two FULLSCREEN_* commands queue their
 * work on the Swing event thread. Numbers are parsed leniently by the private helpers, which fall
 * back to defaults, while titles and file paths arrive Base64-encoded so they may contain spaces.
 * Commands whose name is unknown, or that have too few arguments, do nothing.
 */
package runtime;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

/**
 * Holds the frame and canvas given at construction and makes every change to them through
 * executeCommand, so callers need only send command strings.
 */
public class ProgramCommandDispatcher{

    private final ProgramFrame frame;
    private final ProgramCanvas canvas;

    public ProgramCommandDispatcher(ProgramFrame frame, ProgramCanvas canvas){ this.frame=frame; this.canvas=canvas; }

    /**
     * A null cmd throws NullPointerException at the split. An empty string splits to a single
     * empty token, which reaches the default branch.
     */
    public void executeCommand(String cmd){
        // Runs of whitespace count as one separator, so no argument can hold a space unless a
        // command rejoins tokens (image paths) or encodes them (Base64, or the middle dot in
        // printed text).
        String[] p = cmd.split("\\s+");
        // A string made only of whitespace splits to an empty array, and this guard stops the p[0]
        // access from throwing.
        if(p.length==0) return;
        switch(p[0]){
            // Both setBackground and fillBackground are called, so the component colour and the
            // canvas's own fill follow the same value. The helper gives white if any channel is
            // not an integer.
            case "SCENE_BG":           if(p.length>=4){ Color c=rgb(p[1],p[2],p[3]); canvas.setBackground(c); canvas.fillBackground(c); } break;
            case "SCENE_CLEAR":        canvas.clear(); break;
            case "SCENE_CLEAR_P":      canvas.clearPrints(); break;
            // Printed text must be one token, so a middle dot stands for each space and is turned
            // back here. Tokens after the fourth are dropped, and a bad duration becomes 2.0
            // seconds.
            case "SCENE_PRINT":        if(p.length>=5){ int x=i(p[1]),y=i(p[2]); float sec=f(p[3]); String text=p[4].replace('\u00b7',' '); canvas.addPrint(text,x,y,sec); } break;
            case "OBJ_SETX":           if(p.length>=3) canvas.objSetX(p[1],i(p[2])); break;
            case "OBJ_SETY":           if(p.length>=3) canvas.objSetY(p[1],i(p[2])); break;
            case "OBJ_LIGHT":          if(p.length>=3) canvas.objSetLight(p[1],i(p[2])); break;
            case "OBJ_BRIGHTNESS":     if(p.length>=3) canvas.objSetBrightness(p[1],i(p[2])); break;
            case "OBJ_DARKNESS":       if(p.length>=3) canvas.objSetDarkness(p[1],i(p[2])); break;
            case "SCENE_SETPOS":       if(p.length>=3) canvas.sceneSetPos(i(p[1]),i(p[2])); break;
            // Double.parseDouble is not wrapped here, so a malformed number throws
            // NumberFormatException out of executeCommand instead of falling back as i() does.
            case "SCENE_ZOOM":         if(p.length>=2) canvas.sceneZoom(Double.parseDouble(p[1])); break;
            case "SCENE_CAMROT":       if(p.length>=2) canvas.sceneCamRotate(Double.parseDouble(p[1])); break;
            case "OBJ_SETPOS":        if(p.length>=4){ String n=p[1]; int x=i(p[2]),y=i(p[3]); canvas.objSetPos(n,x,y); } break;
            case "OBJ_MOVE":          if(p.length>=3){ String n=p[1]; double a=Double.parseDouble(p[2]); canvas.objMove(n,a); } break;
            case "OBJ_MOVE_XY":       if(p.length>=4){ String n=p[1]; double dx=Double.parseDouble(p[2]),dy=Double.parseDouble(p[3]); canvas.objMoveXY(n,dx,dy); } break;
            case "OBJ_ROTATE":        if(p.length>=3) canvas.objSetRotation(p[1],Double.parseDouble(p[2])); break;
            case "OBJ_ROTATE_BY":     if(p.length>=3) canvas.objRotateBy(p[1],Double.parseDouble(p[2])); break;
            case "OBJ_SCALE":         if(p.length>=4) canvas.objScale(p[1],Double.parseDouble(p[2]),Double.parseDouble(p[3])); break;
            case "OBJ_ALPHA":         if(p.length>=3) canvas.objSetAlpha(p[1],i(p[2])); break;
            case "OBJ_COLOR":         if(p.length>=5) canvas.objSetColor(p[1],i(p[2]),i(p[3]),i(p[4])); break;
            // The flag goes through i(), so "1", "1.0" and "1.9" all truncate to 1 and show the
            // object. Anything else hides it.
            case "OBJ_VISIBLE":       if(p.length>=3) canvas.objSetVisible(p[1],i(p[2])==1); break;
            case "OBJ_LAYER":         if(p.length>=3) canvas.objSetLayer(p[1],i(p[2])); break;
            case "OBJ_REMOVE":        if(p.length>=2) canvas.objRemove(p[1]); break;
            case "OBJ_SPAWN":         if(p.length>=5) canvas.objSpawn(p[1],p[2],Double.parseDouble(p[3]),Double.parseDouble(p[4])); break;
            case "OBJ_CREATE":
                if(p.length>=10){
                    // Every token from index 10 onward is joined back with single spaces, so "my
                    // pic.png" arrives as "my pic.png". With exactly ten tokens no image path is
                    // passed and the value is null.
                    String imgPath = p.length>=11 ? String.join(" ",java.util.Arrays.copyOfRange(p,10,p.length)) : null;
                    canvas.objCreate(p[1],p[2],
                        Double.parseDouble(p[3]),Double.parseDouble(p[4]),
                        i(p[5]),i(p[6]),i(p[7]),i(p[8]),i(p[9]),
                        imgPath);
                }
                break;
            case "OBJ_TEXTURE":
                if(p.length>=3) canvas.objSetTexture(p[1],p[2]);
                break;
            case "OBJ_IMAGE":
                if(p.length>=3) canvas.objSetImage(p[1],p[2]);
                break;
            case "OBJ_SIZE":
                if(p.length>=4) canvas.objSetSize(p[1],i(p[2]),i(p[3]));
                break;
            case "OBJ_SETIMG":
                // OBJ_SETIMG with only a name passes null as the image.
                if(p.length>=2) canvas.objSetImage(p[1], p.length>=3 ? p[2] : null);
                break;
            case "FULLSCREEN_ON":
                // The switch runs later on the event thread. The frame is disposed before
                // setUndecorated because AWT allows decoration to change only while a frame is not
                // displayable.
                SwingUtilities.invokeLater(()->{
                    GraphicsDevice gd=GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
                    // The screen size is read before the display switch and is also the fallback
                    // window size when exclusive fullscreen is not supported.
                    int sw=gd.getDisplayMode().getWidth(), sh=gd.getDisplayMode().getHeight();
                    frame.dispose();
                    frame.setUndecorated(true);
                    frame.setVisible(true);
                    if(gd.isFullScreenSupported()){
                        gd.setFullScreenWindow(frame);
                    } else {
                        frame.setSize(sw, sh); frame.setLocation(0,0);
                    }
                    // A second invokeLater delays the canvas resize until the frame has been shown
                    // and laid out. That lets frame.getWidth and getHeight report the new size.
                    SwingUtilities.invokeLater(()->{
                        // Each dimension is at least the screen's, less 22 pixels in height. For a
                        // 1920x1080 screen and frame, the canvas becomes 1920x1058.
                        int cw=Math.max(frame.getWidth(),sw), ch=Math.max(frame.getHeight()-22,sh-22);
                        canvas.setPreferredSize(new Dimension(cw,ch));
                        // The order matters: the preferred size and revalidate lay out the
                        // component, then the back buffer is resized, and last the scene is
                        // rebuilt for the new size.
                        canvas.revalidate(); canvas.resizeBuffer(cw,ch); canvas.reloadSceneForSize(cw,ch);
                    });
                });
                break;
            case "FULLSCREEN_OFF":
                SwingUtilities.invokeLater(()->{
                    GraphicsDevice gd=GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
                    // Fullscreen is released before dispose so the frame comes back as an ordinary
                    // decorated window.
                    gd.setFullScreenWindow(null);
                    frame.dispose();
                    frame.setUndecorated(false);
                    frame.setSize(800,620);
                    frame.setLocationRelativeTo(null);
                    frame.setVisible(true);
                    SwingUtilities.invokeLater(()->{
                        // These match the fixed 800x620 frame above, with the same 22 pixels taken
                        // from the canvas height (598).
                        int w=800,h=620-22;
                        canvas.setPreferredSize(new Dimension(w,h));
                        canvas.revalidate(); canvas.resizeBuffer(w,h); canvas.reloadSceneForSize(w,h);
                    });
                });
                break;
            case "SCENE_DRAW_IMG":
                if(p.length>=4){
                    // Arguments are read from the end so the path can contain spaces. Six or more
                    // tokens are always read as carrying alpha and light.
                    boolean hasAL = p.length >= 6;
                    // With 4 tokens, "SCENE_DRAW_IMG img.png 10 20" gives y=20, x=10 and
                    // pathEnd=2, so the path is "img.png". Alpha defaults to 255, light to 100,
                    // and size -1.
                    int light = hasAL ? i(p[p.length-1]) : 100;
                    int alpha = hasAL ? i(p[p.length-2]) : 255;
                    int y = i(p[p.length-(hasAL?3:1)]);
                    int x = i(p[p.length-(hasAL?4:2)]);
                    int pathEnd = p.length - (hasAL?4:2);
                    String path = joinPath(p, 1, pathEnd);
                    canvas.drawImage(path,x,y,-1,-1,alpha,light,0);
                }
                break;
            case "SCENE_DRAW_IMG_S":
                if(p.length>=5){
                    // Here the cut-off is seven tokens, because a single size value sits between
                    // the position and alpha/light.
                    boolean hasAL = p.length >= 7;
                    int light = hasAL ? i(p[p.length-1]) : 100;
                    int alpha = hasAL ? i(p[p.length-2]) : 255;
                    int size = i(p[p.length-(hasAL?3:1)]);
                    int y = i(p[p.length-(hasAL?4:2)]);
                    int x = i(p[p.length-(hasAL?5:3)]);
                    int pathEnd = p.length - (hasAL?5:3);
                    String path = joinPath(p, 1, pathEnd);
                    canvas.drawImage(path,x,y,size,size,alpha,light,0);
                }
                break;
            case "SCENE_DRAW_IMG_SR":
                if(p.length>=6){
                    // The rotating forms always take a fixed tail of numbers, six here and five in
                    // SCENE_DRAW_IMG_R, and the path is whatever lies between.
                    int rot = i(p[p.length-1]);
                    int light = i(p[p.length-2]);
                    int alpha = i(p[p.length-3]);
                    int size = i(p[p.length-4]);
                    int y = i(p[p.length-5]);
                    int x = i(p[p.length-6]);
                    int pathEnd = p.length - 6;
                    String path = joinPath(p, 1, pathEnd);
                    canvas.drawImage(path,x,y,size,size,alpha,light,rot);
                }
                break;
            case "SCENE_DRAW_IMG_R":
                if(p.length>=5){
                    int rot = i(p[p.length-1]);
                    int light = i(p[p.length-2]);
                    int alpha = i(p[p.length-3]);
                    int y = i(p[p.length-4]);
                    int x = i(p[p.length-5]);
                    int pathEnd = p.length - 5;
                    String path = joinPath(p, 1, pathEnd);
                    canvas.drawImage(path,x,y,-1,-1,alpha,light,rot);
                }
                break;
            case "SCENE_DRAW_CIRCLE":     if(p.length>=8) canvas.drawEllipse(rgb(p[1],p[2],p[3]),i(p[4]),i(p[5]),i(p[6]),i(p[7])); break;
            case "SCENE_DRAW_RECT":       if(p.length>=8) canvas.drawRect(rgb(p[1],p[2],p[3]),i(p[4]),i(p[5]),i(p[6]),i(p[7])); break;
            case "SCENE_DRAW_TRI":        if(p.length>=9) canvas.drawTriangle(rgb(p[1],p[2],p[3]),i(p[4]),i(p[5]),i(p[7]),i(p[8])); break;
            case "SCENE_DRAW_PYR":        if(p.length>=8) canvas.drawPyramid(rgb(p[1],p[2],p[3]),i(p[4]),i(p[5]),i(p[6]),i(p[7])); break;
            // This command is accepted and does nothing.
            case "SCENE_INIT_AABB":       break;
            case "SCENE_EFFECT":          if(p.length>=5) canvas.addEffect(p[1],i(p[2]),i(p[3]),i(p[4])); break;
            case "SCENE_EFFECT_STOP":     if(p.length>=3) canvas.removeEffect(i(p[1]),i(p[2])); break;
            // The grid flag is compared as the exact string "1", so "1.0" turns the grid off,
            // unlike OBJ_VISIBLE.
            case "SCENE_GRID":            if(p.length>=2) canvas.setShowGrid("1".equals(p[1])); break;
            // The whole token array, command name included, is passed to the canvas to read.
            case "UI_SYNC":               canvas.uiSync(p); break;
            case "UI_REMOVE":             if(p.length>=2) canvas.uiRemove(p[1]); break;

            // ── Window management WIN_* ────────────────────────────
            case "WIN_TITLE":
                // The title is Base64 of UTF-8 bytes so it may contain spaces. A value that will
                // not decode gives an empty title.
                if(p.length>=2) frame.setTitle(decodeB64(p[1]));
                break;
            case "WIN_SIZE":
                if(p.length>=3) frame.setSize(i(p[1]), i(p[2]));
                break;
            case "WIN_POS":
                if(p.length>=3) frame.setLocation(i(p[1]), i(p[2]));
                break;
            case "WIN_CENTER":
                frame.setLocationRelativeTo(null);
                break;
            case "WIN_SHOW":
                if(p.length>=2) frame.setVisible("1".equals(p[1]));
                break;
            case "WIN_CLOSE":
                // Sending WINDOW_CLOSING runs the frame's normal close handling, the same as the
                // user clicking close, instead of disposing the frame directly.
                frame.dispatchEvent(new java.awt.event.WindowEvent(frame, java.awt.event.WindowEvent.WINDOW_CLOSING));
                break;
            case "WIN_MINIMIZE":
                frame.setExtendedState(Frame.ICONIFIED);
                break;
            case "WIN_MAXIMIZE":
                frame.setExtendedState(Frame.MAXIMIZED_BOTH);
                break;
            case "WIN_RESTORE":
                frame.setExtendedState(Frame.NORMAL);
                break;
            case "WIN_FULLSCREEN":
                // A missing argument or any value other than "1" turns fullscreen off.
                frame.setWindowFullscreen(p.length>=2 && "1".equals(p[1])); break;
            case "WIN_RESIZABLE":
                if(p.length>=2) frame.setResizable("1".equals(p[1]));
                break;
            case "WIN_ALWAYSONTOP":
                if(p.length>=2) frame.setAlwaysOnTop("1".equals(p[1]));
                break;
            case "WIN_ICON":
                if(p.length>=2){
                    try{
                        // The icon path is Base64. ImageIO.read returns null for formats it cannot
                        // read, so the icon stays unchanged. I/O and decoding errors are
                        // swallowed.
                        java.awt.Image img = javax.imageio.ImageIO.read(new java.io.File(decodeB64(p[1])));
                        if(img!=null) frame.setIconImage(img);
                    }catch(Exception ignored){}
                }
                break;
            case "WIN_OPACITY":
                if(p.length>=2) try{
                    // Frame.setOpacity throws for values outside 0.0 to 1.0, or when the window or
                    // platform cannot take translucency. A non-numeric value also throws, and all
                    // are caught.
                    frame.setOpacity(Float.parseFloat(p[1]));
                }catch(Exception ignored){}
                break;
            case "WIN_BACKGROUND":
                if(p.length>=4 && canvas!=null){
                    Color c2 = rgb(p[1],p[2],p[3]);
                    canvas.setBackground(c2);
                    canvas.fillBackground(c2);
                }
                break;
            case "WIN_DECORATED":
                if(p.length>=2){
                    // Decoration can only change on an undisposed frame after dispose, so the
                    // visibility is saved and restored. "1" means decorated.
                    boolean vis = frame.isVisible();
                    frame.dispose();
                    frame.setUndecorated(!"1".equals(p[1]));
                    frame.setVisible(vis);
                }
                break;
            case "WIN_MINSIZE":
                if(p.length>=3) frame.setMinimumSize(new java.awt.Dimension(i(p[1]),i(p[2])));
                break;
            case "WIN_MAXSIZE":
                if(p.length>=3) frame.setMaximumSize(new java.awt.Dimension(i(p[1]),i(p[2])));
                break;
            case "WIN_CURSOR":
                if(p.length>=2 && canvas!=null){
                    // NONE maps to -1, which stands for a blank cursor made from a 1x1 fully
                    // transparent image.
                    int type = switch(p[1]){
                        case "CROSSHAIR" -> Cursor.CROSSHAIR_CURSOR;
                        case "HAND"      -> Cursor.HAND_CURSOR;
                        case "TEXT"      -> Cursor.TEXT_CURSOR;
                        case "MOVE"      -> Cursor.MOVE_CURSOR;
                        case "WAIT"      -> Cursor.WAIT_CURSOR;
                        case "NONE"      -> -1;
                        default          -> Cursor.DEFAULT_CURSOR;
                    };
                    canvas.setCursor(type==-1 ?
                        java.awt.Toolkit.getDefaultToolkit().createCustomCursor(
                            new java.awt.image.BufferedImage(1,1,java.awt.image.BufferedImage.TYPE_INT_ARGB),
                            new java.awt.Point(), "blank") :
                        Cursor.getPredefinedCursor(type));
                }
                break;
            case "WIN_CAPTURE":
                if(p.length>=2 && canvas!=null){
                    try{
                        // The snapshot matches the canvas's current size. A canvas with zero width
                        // or height makes the BufferedImage constructor throw, and the catch
                        // swallows that.
                        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(
                            canvas.getWidth(), canvas.getHeight(),
                            java.awt.image.BufferedImage.TYPE_INT_ARGB);
                        // print paints the component into the image's graphics. The PNG path is
                        // Base64-decoded in the same way as the icon path.
                        canvas.print(img.getGraphics());
                        javax.imageio.ImageIO.write(img, "png", new java.io.File(decodeB64(p[1])));
                    }catch(Exception ignored){}
                }
                break;
            case "WIN_MODE":
                // Each mode first leaves fullscreen. An unrecognised mode returns the window to
                // its normal state.
                if(p.length>=2) switch(p[1]){
                    case "FULLSCREEN":
                        frame.setWindowFullscreen(true);
                        break;
                    case "MAXIMIZED":
                        frame.setWindowFullscreen(false);
                        frame.setExtendedState(Frame.MAXIMIZED_BOTH);
                        break;
                    case "MINIMIZED":
                        frame.setWindowFullscreen(false);
                        frame.setExtendedState(Frame.ICONIFIED);
                        break;
                    case "BORDERLESS":
                        frame.setWindowFullscreen(false);
                        frame.setExtendedState(Frame.NORMAL);
                        // BORDERLESS disposes and rebuilds the frame undecorated, keeping whether
                        // it was visible.
                        boolean vis2=frame.isVisible();
                        frame.dispose(); frame.setUndecorated(true); frame.setVisible(vis2);
                        break;
                    default:
                        frame.setWindowFullscreen(false);
                        frame.setExtendedState(Frame.NORMAL);
                        break;
                }
                break;
            case "WIN_MONITOR":
                if(p.length>=2){
                    try{
                        int idx = i(p[1]);
                        GraphicsDevice[] devs = GraphicsEnvironment
                            .getLocalGraphicsEnvironment().getScreenDevices();
                        if(idx>=0 && idx<devs.length){
                            Rectangle b = devs[idx].getDefaultConfiguration().getBounds();
                            // The frame is centred on the chosen monitor. Math.max keeps a frame
                            // larger than the monitor at its top-left corner. For a monitor at
                            // x=1920 that is 1920 wide, an 800-wide frame lands at 1920+560=2480.
                            frame.setLocation(b.x + Math.max(0,(b.width - frame.getWidth())/2),
                                              b.y + Math.max(0,(b.height - frame.getHeight())/2));
                        }
                    }catch(Exception ignored){}
                }
                break;

            default: break;
        }
    }

    private String joinPath(String[] p, int from, int to){
        // If the range is empty this returns the single token at from, or "" if the array is too
        // short.
        if(to<=from) return p.length>from ? p[from] : "";
        StringBuilder sb = new StringBuilder(p[from]);
        for(int k=from+1; k<to; k++) sb.append(' ').append(p[k]);
        return sb.toString();
    }

    private Color rgb(String r,String g,String b){
        // Each channel is clamped to 0 to 255 first, so "300","-5","10" gives (255,0,10). A
        // non-integer such as "12.5" or "x" gives white.
        try{ return new Color(clamp(r),clamp(g),clamp(b)); }catch(Exception e){ return Color.WHITE; }
    }
    private int clamp(String s){ return Math.min(255,Math.max(0,Integer.parseInt(s))); }
    /**
     * The value is parsed as a double and then cast, so "3.9" gives 3 and "-3.9" gives -3.
     * Unparsable input gives 0.
     */
    private int i(String s){ try{return (int)Double.parseDouble(s);}catch(Exception e){return 0;} }
    /**
     * An unparsable float gives 2.0, which SCENE_PRINT uses as its default display time.
     */
    private float f(String s){ try{return Float.parseFloat(s);}catch(Exception e){return 2.0f;} }
    private String decodeB64(String s){
        // An empty string, null or a lone "=" decodes to an empty string. Invalid Base64 also
        // gives "", because the decoder's IllegalArgumentException is caught.
        if(s==null||s.isEmpty()||s.equals("="))return "";
        try{return new String(java.util.Base64.getDecoder().decode(s),java.nio.charset.StandardCharsets.UTF_8);}
        catch(Exception e){return "";}
    }
}
