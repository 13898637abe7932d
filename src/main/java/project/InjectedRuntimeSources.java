/*
 * Produces the Java source text of a small game runtime, one public class per static getter. The
 * generated classes talk to a host process over the standard streams. Every visible change becomes
 * a line starting with ##VJ_CMD##, written by _VJRuntime.print. In the other direction,
 * _VJRuntime's single reader thread parses ##VJ_KEY##, ##VJ_AABB##, ##VJ_TAG## and ##VJ_EVENT##
 * lines from standard input into shared static fields for keys, mouse buttons and position, screen
 * size and bounding boxes. VJObject keeps each object's local state and mirrors changes as
 * commands, while _VJRuntime.start runs the start handlers and a loop about every 16 ms over
 * physics, rigidbodies, colliders and update listeners.
 */
package project;

import java.util.Map;

/**
 * Holds only static getters and caches nothing, so each call rebuilds its string. Each returned
 * text declares one public class with no package line, so under Java's rules it belongs in a file
 * named after that class in the default package. Only the _VJRuntime text has imports; the others
 * use fully qualified names such as java.util.List. The texts refer to one another: every VJObject
 * constructor creates a Rigidbody2D and a Collider and calls _VJRuntime.registerObject. They
 * therefore compile only as a set, and their switch expressions and arrow-form cases need a
 * compiler level that supports them.
 */
public class InjectedRuntimeSources {

    // ── VJShape ─────────────────────────────────────────────────────
    public static String getVJShapeSource() {
        // Shape names are plain string tokens, not an enum, because VJObject.create splices its
        // shape argument directly into the OBJ_CREATE command line. The rectangle constant's token
        // is CUBE rather than RECT, so VJObject.rect, and load when the shape key is missing or
        // unknown, both send CUBE. IMAGE matches the literal word that createImage writes itself.
        // The fields are compile-time constants, so code compiled against them embeds the strings,
        // and changing a token means recompiling that code too. The private constructor prevents
        // instances.
        return "public class Shape {\n" +
               "    public static final String RECT     = \"CUBE\";\n" +
               "    public static final String CIRCLE   = \"CIRCLE\";\n" +
               "    public static final String TRIANGLE = \"TRIANGLE\";\n" +
               "    public static final String RHOMBUS  = \"RHOMBUS\";\n" +
               "    public static final String IMAGE    = \"IMAGE\";\n" +
               "    private Shape() {}\n" +
               "}\n";
    }

    // ── VJColor ─────────────────────────────────────────────────────
    public static String getVJColorSource() {
        // A builder is used because the number of constant lines depends on how many entries the
        // color map holds at the moment of the call.
        StringBuilder sb = new StringBuilder();
        sb.append("public class Color {\n");
        // The components are public, mutable and unchecked. Scene.setBackgroundColor and
        // VJObject.setColor read them directly, so a value outside 0 to 255 reaches the host
        // unchanged.
        sb.append("    public int r, g, b;\n");
        // Stores whatever it receives. VJObject.load builds its Color from parsed or default
        // 180,180,180 components, and VJObject.create treats a null Color as that same grey.
        sb.append("    public Color(int r, int g, int b) { this.r=r; this.g=g; this.b=b; }\n");
        // Emits one public static final Color per entry of SourcePreprocessor.OBJ_COLORS, in that
        // map's iteration order, with the key copied verbatim as the field name. Keys therefore
        // have to be legal Java identifiers that do not clash with r, g or b. For example, an
        // entry mapping a key K to {10,20,30} becomes the line public static final Color K = new
        // Color(10,20,30);. An empty map still gives a valid class containing only the fields and
        // constructor.
        for (Map.Entry<String,int[]> e : SourcePreprocessor.OBJ_COLORS.entrySet()) {
            // Only indexes 0, 1 and 2 are read, so each array needs at least three elements or
            // this call throws ArrayIndexOutOfBoundsException. Any elements after the third are
            // ignored.
            int[] c = e.getValue();
            // StringBuilder's int overload writes plain decimal text, such as 255 or -5, with no
            // padding, and the comma-separated triple becomes the constructor arguments.
            sb.append("    public static final Color ").append(e.getKey())
              .append(" = new Color(").append(c[0]).append(",").append(c[1]).append(",").append(c[2]).append(");\n");
        }
        sb.append("}\n");
        // The map is read again on every call, so the returned text reflects the map's contents at
        // that moment.
        return sb.toString();
    }

    // ── Mouse ───────────────────────────────────────────────────────
    public static String getVJMouseSource() {
        // Static facade over _VJRuntime's mouse state. getX and getY widen the int fields mouseX
        // and mouseY, which the input thread sets from MOUSE_MOVE and CLICK events. While
        // _centerOrigin is true, those values are first shifted by half the screen size: with the
        // default 800 by 580 screen, a raw 400,290 reads as 0,0 and a raw 0,0 as -400,-290. left,
        // right and middle report flags that a CLICK event sets and only the matching CLICK_UP
        // line clears, so they stay true between those two lines however long that takes.
        return "public class Mouse {\n" +
               "    public static double getX()    { return _VJRuntime.mouseX; }\n" +
               "    public static double getY()    { return _VJRuntime.mouseY; }\n" +
               "    public static boolean left()   { return _VJRuntime.mouseLeft(); }\n" +
               "    public static boolean right()  { return _VJRuntime.mouseRight(); }\n" +
               "    public static boolean middle() { return _VJRuntime.mouseMiddle(); }\n" +
               "}\n";
    }

    // ── Scene ────────────────────────────────────────────────────────
    public static String getVJSceneSource() {
        // Static commands for the whole scene, each writing one ##VJ_CMD## line through
        // _VJRuntime.print. applyCoOrigin returns SCENE_SETPOS lines untouched, so setpos sends
        // its arguments without the centre offset, truncated toward zero (2.9 becomes 2, -2.9
        // becomes -2). It also leaves Camera's stored position alone. setBackgroundColor ignores
        // null, and setGrid encodes the flag as 1 or 0. find returns the last object registered
        // under a name. findByTag returns whichever member the tag's set yields first, findAll a
        // fresh list copy, and group creates and keeps one Group per name on first request.
        return "public class Scene {\n" +
               "    public static void clear() { _VJRuntime.print(\"##VJ_CMD## SCENE_CLEAR\"); }\n" +
               "    public static void clearPrints() { _VJRuntime.print(\"##VJ_CMD## SCENE_CLEAR_P\"); }\n" +
               "    public static void draw(VJObject obj) { if (obj != null) obj.reDraw(); }\n" +
               "    public static void setBackgroundColor(Color c) {\n" +
               "        if (c == null) return;\n" +
               "        _VJRuntime.print(\"##VJ_CMD## SCENE_BG \" + c.r + \" \" + c.g + \" \" + c.b);\n" +
               "    }\n" +
               "    public static void setpos(double x, double y) { _VJRuntime.print(\"##VJ_CMD## SCENE_SETPOS \" + (int)x + \" \" + (int)y); }\n" +
               "    public static void setGrid(boolean visible) { _VJRuntime.print(\"##VJ_CMD## SCENE_GRID \" + (visible?1:0)); }\n" +
               "\n" +
               "    // ── Ricerca / Gruppi ───────────────────────────────────────────\n" +
               "    public static VJObject find(String name) { return _VJRuntime.findObject(name); }\n" +
               "    public static VJObject findByTag(String tag) { return _VJRuntime.findFirstByTag(tag); }\n" +
               "    public static java.util.List<VJObject> findAll(String tag) { return _VJRuntime.findAllByTag(tag); }\n" +
               "    public static Group group(String name) { return _VJRuntime.getGroup(name); }\n" +
               "}\n";
    }

    // ── Camera ────────────────────────────────────────────────────────
    public static String getVJCameraSource() {
        // Camera position lives only in this class's static _x and _y. move adds to them and
        // setPosition overwrites them, and both resend the full position as SCENE_SETPOS truncated
        // to ints: two calls to move(10, 0) from the start send 10 0 and then 20 0. Scene.setpos
        // sends the same command without touching these fields, so getX and getY do not see it.
        // follow only stores the target; the update loop calls _tickFollow each tick, which copies
        // the target's top-left x and y, and follow(null) stops it. zoom and rotate pass their
        // doubles through unchanged and leave the position alone.
        return "public class Camera {\n" +
               "    private static double _x = 0, _y = 0;\n" +
               "    private static VJObject _following = null;\n" +
               "    public static void move(double dx, double dy) {\n" +
               "        _x += dx; _y += dy;\n" +
               "        _VJRuntime.print(\"##VJ_CMD## SCENE_SETPOS \" + (int) _x + \" \" + (int) _y);\n" +
               "    }\n" +
               "    public static void setPosition(double x, double y) {\n" +
               "        _x = x; _y = y;\n" +
               "        _VJRuntime.print(\"##VJ_CMD## SCENE_SETPOS \" + (int) _x + \" \" + (int) _y);\n" +
               "    }\n" +
               "    public static void follow(VJObject target) { _following = target; }\n" +
               "    public static double getX() { return _x; }\n" +
               "    public static double getY() { return _y; }\n" +
               "    public static void zoom(double factor)  { _VJRuntime.print(\"##VJ_CMD## SCENE_ZOOM \" + factor); }\n" +
               "    public static void rotate(double deg)   { _VJRuntime.print(\"##VJ_CMD## SCENE_CAMROT \" + deg); }\n" +
               "    public static void _tickFollow() {\n" +
               "        if (_following != null) setPosition(_following.getX(), _following.getY());\n" +
               "    }\n" +
               "}\n";
    }

    // ── VJObject ─────────────────────────────────────────────────────
    public static String getVJObjSource() {
        // Local model of one scene object. Each mutator updates the fields and, through _emit,
        // sends an OBJ_ command naming _name; _emit skips commands when the name is null or empty,
        // so an unnamed object changes only locally. Constructors register the object in the
        // runtime's name index, replacing any earlier holder of that name. Width and height fall
        // back from _w/_h to _size to 64. Rotation stays within 0 to 360, so setRotation(-90)
        // stores 270. setScale sends the ratio to the previous scale, so going from 2 to 3 emits
        // 1.5. load starts from 0,0, 64 by 64, grey and RECT, and overrides only the keys the
        // resource supplies.
        return "public class VJObject {\n" +
               "    public String  _path;\n" +
               "    public String  _name = \"\";\n" +
               "    public double  _x=0, _y=0;\n" +
               "    public int     _w=-1, _h=-1;\n" +
               "    public int     _size=-1;\n" +
               "    public int     _alpha=255;\n" +
               "    public int     _light=100;\n" +
               "    public float   _currentVy=0;\n" +
               "    public int     _maxVy=-1;\n" +
               "    public int     _vx=0;\n" +
               "    public double  _rotation=0;\n" +
               "    public double  _scaleX=1, _scaleY=1;\n" +
               "    public int     _layer=0;\n" +
               "    public boolean _visible=true;\n" +
               "    public boolean _dead=false;\n" +
               "    public java.util.Set<String> _tags = new java.util.LinkedHashSet<>();\n" +
               "    public Rigidbody2D rigidbody = new Rigidbody2D(this);\n" +
               "    public Collider    collider  = new Collider(this);\n" +
               "    private java.util.function.Consumer<VJObject> _onCollisionEnter, _onCollisionStay, _onCollisionExit;\n" +
               "    private java.util.function.Consumer<VJObject> _onTriggerEnter, _onTriggerStay, _onTriggerExit;\n" +
               "\n" +
               "    public VJObject(String p)                            { _path=p; _VJRuntime.registerObject(this); }\n" +
               "    public VJObject(String p, String name)               { _path=p; _name=name; _VJRuntime.registerObject(this); }\n" +
               "    public VJObject(String p, String name, int x, int y) { _path=p; _name=name; _x=x; _y=y; _VJRuntime.registerObject(this); }\n" +
               "    public VJObject(String p, int x, int y)              { _path=p; _x=x; _y=y; _VJRuntime.registerObject(this); }\n" +
               "\n" +
               "    // ── Tag / Gruppi ──────────────────────────────────────────────────\n" +
               "    public void    setTag(String t)   { _tags.clear(); if(t!=null) _tags.add(t); _VJRuntime.reindexTags(this); }\n" +
               "    public String  getTag()           { return _tags.isEmpty()?null:_tags.iterator().next(); }\n" +
               "    public void    addTag(String t)   { if(t!=null){ _tags.add(t); _VJRuntime.reindexTags(this); } }\n" +
               "    public boolean hasTag(String t)   { return _tags.contains(t); }\n" +
               "    public void    removeTag(String t){ if(_tags.remove(t)) _VJRuntime.reindexTags(this); }\n" +
               "    public java.util.Set<String> getTags() { return _tags; }\n" +
               "\n" +
               "    // ── Posizione ─────────────────────────────────────────────────────\n" +
               "    public double getX() { return _x; }\n" +
               "    public double getY() { return _y; }\n" +
               "    public int    getW() { return _w>0?_w:(_size>0?_size:64); }\n" +
               "    public int    getH() { return _h>0?_h:(_size>0?_size:64); }\n" +
               "    public void setX(double x) { _x=x; _emit(\"OBJ_SETX \"+_name+\" \"+(int)_x); }\n" +
               "    public void setY(double y) { _y=y; _emit(\"OBJ_SETY \"+_name+\" \"+(int)_y); }\n" +
               "    public void setPosition(double x, double y) {\n" +
               "        _x=x; _y=y; _emit(\"OBJ_SETPOS \"+_name+\" \"+(int)_x+\" \"+(int)_y); _VJRuntime._flush();\n" +
               "    }\n" +
               "    public void setPos(double x, double y)  { setPosition(x,y); }\n" +
               "    public void move(double dx, double dy)  { _x+=dx; _y+=dy; _emit(\"OBJ_MOVE_XY \"+_name+\" \"+dx+\" \"+dy); }\n" +
               "    public void move(int spd)               { double r=Math.toRadians(_rotation); _x+=Math.cos(r)*spd; _y+=Math.sin(r)*spd; _emit(\"OBJ_MOVE \"+_name+\" \"+spd); }\n" +
               "    public void moveX(int dx) { double n=_x+dx; if(!_VJRuntime.wouldOverlap(this,(int)n,(int)_y)){_x=n;setX(_x);} }\n" +
               "    public void moveY(int dy) { double n=_y+dy; if(!_VJRuntime.wouldOverlap(this,(int)_x,(int)n)){_y=n;setY(_y);} }\n" +
               "    public void changeX(int dx) { double n=_x+dx; if(!_VJRuntime.wouldOverlap(this,(int)n,(int)_y)) _x=n; }\n" +
               "    public void changeY(int dy) { double n=_y+dy; if(!_VJRuntime.wouldOverlap(this,(int)_x,(int)n)) _y=n; }\n" +
               "\n" +
               "    // ── Rotazione ─────────────────────────────────────────────────────\n" +
               "    public void   setRotation(double deg) { _rotation=((deg%360)+360)%360; _emit(\"OBJ_ROTATE \"+_name+\" \"+_rotation); }\n" +
               "    public void   rotate(double deg)      { _rotation=((_rotation+deg)%360+360)%360; _emit(\"OBJ_ROTATE_BY \"+_name+\" \"+deg); }\n" +
               "    public double getRotation()           { return _rotation; }\n" +
               "    public void lookAtMouse() {\n" +
               "        int sz=_size>0?_size:64;\n" +
               "        setRotation(Math.toDegrees(Math.atan2(_VJRuntime.mouseY-(_y+sz/2.0),_VJRuntime.mouseX-(_x+sz/2.0))));\n" +
               "    }\n" +
               "\n" +
               "    // ── Scala ─────────────────────────────────────────────────────────\n" +
               "    public void setScale(double s)         { setScale(s,s); }\n" +
               "    public void setScale(double sx, double sy) {\n" +
               "        double rx=sx/_scaleX, ry=sy/_scaleY; _scaleX=sx; _scaleY=sy; _emit(\"OBJ_SCALE \"+_name+\" \"+rx+\" \"+ry);\n" +
               "    }\n" +
               "    public double getScale() { return _scaleX; }\n" +
               "\n" +
               "    // ── Colore ────────────────────────────────────────────────────────\n" +
               "    public void setColor(int r, int g, int b) { _emit(\"OBJ_COLOR \"+_name+\" \"+r+\" \"+g+\" \"+b); }\n" +
               "    public void setColor(Color c)             { if(c!=null) setColor(c.r,c.g,c.b); }\n" +
               "\n" +
               "    // ── Layer / Visibilità ────────────────────────────────────────────\n" +
               "    public void    setLayer(int l)  { _layer=l; _emit(\"OBJ_LAYER \"+_name+\" \"+l); }\n" +
               "    public int     getLayer()       { return _layer; }\n" +
               "    public void    hide()           { _visible=false; _emit(\"OBJ_VISIBLE \"+_name+\" 0\"); }\n" +
               "    public void    show()           { _visible=true;  _emit(\"OBJ_VISIBLE \"+_name+\" 1\"); }\n" +
               "    public void    visible(boolean v){ if(v) show(); else hide(); }\n" +
               "    public boolean isVisible()      { return _visible; }\n" +
               "\n" +
               "    // ── Dimensioni / Texture / Immagine ──────────────────────────────\n" +
               "    public void setSize(int w, int h)         { _w=w; _h=h; _emit(\"OBJ_SIZE \"+_name+\" \"+w+\" \"+h); }\n" +
               "    public void setTexture(String path)       { _emit(\"OBJ_TEXTURE \"+_name+\" \"+path); }\n" +
               "    public void setImage(String path)         { _path=path; _emit(\"OBJ_IMAGE \"+_name+\" \"+path); }\n" +
               "\n" +
               "    // ── Ciclo di vita ─────────────────────────────────────────────────\n" +
               "    public void kill() {\n" +
               "        if(_dead) return; _dead=true; _emit(\"OBJ_REMOVE \"+_name); _VJRuntime.unregisterObject(this);\n" +
               "    }\n" +
               "    public boolean isDead() { return _dead; }\n" +
               "\n" +
               "    public VJObject clone()            { return clone(_name+\"_c\"+_VJRuntime.nextCloneId()); }\n" +
               "    public VJObject clone(String tag)  {\n" +
               "        String rn = tag+\"_\"+_VJRuntime.nextCloneId();\n" +
               "        _emit(\"OBJ_SPAWN \"+rn+\" \"+_name+\" \"+(int)_x+\" \"+(int)_y);\n" +
               "        VJObject c = new VJObject(_path,rn,(int)_x,(int)_y);\n" +
               "        c._w=_w; c._h=_h; c._size=_size; c._rotation=_rotation; c._scaleX=_scaleX; c._scaleY=_scaleY;\n" +
               "        _VJRuntime.registerTag(rn,tag); _VJRuntime.spawnVJObjectClone(tag,c);\n" +
               "        return c;\n" +
               "    }\n" +
               "\n" +
               "    // ── Collisioni ────────────────────────────────────────────────────\n" +
               "    public boolean touch(VJObject o)                           { return _VJRuntime.overlaps(this,o); }\n" +
               "    public void canColaid(VJObject o, boolean en)              { if(en)_VJRuntime.registerCollision(this,o); else _VJRuntime.unregisterCollision(this,o); }\n" +
               "\n" +
               "    // ── Eventi di collisione (layer/mask, vedi Collider) ─────────────\n" +
               "    public void onCollisionEnter(java.util.function.Consumer<VJObject> h) { _onCollisionEnter=h; _VJRuntime.registerCollider(this); }\n" +
               "    public void onCollisionStay(java.util.function.Consumer<VJObject> h)  { _onCollisionStay=h;  _VJRuntime.registerCollider(this); }\n" +
               "    public void onCollisionExit(java.util.function.Consumer<VJObject> h)  { _onCollisionExit=h;  _VJRuntime.registerCollider(this); }\n" +
               "    public void onTriggerEnter(java.util.function.Consumer<VJObject> h)   { _onTriggerEnter=h;   _VJRuntime.registerCollider(this); }\n" +
               "    public void onTriggerStay(java.util.function.Consumer<VJObject> h)    { _onTriggerStay=h;    _VJRuntime.registerCollider(this); }\n" +
               "    public void onTriggerExit(java.util.function.Consumer<VJObject> h)    { _onTriggerExit=h;    _VJRuntime.registerCollider(this); }\n" +
               "    void _fireCollisionEnter(VJObject o) { if(_onCollisionEnter!=null) _onCollisionEnter.accept(o); }\n" +
               "    void _fireCollisionStay(VJObject o)  { if(_onCollisionStay!=null)  _onCollisionStay.accept(o); }\n" +
               "    void _fireCollisionExit(VJObject o)  { if(_onCollisionExit!=null)  _onCollisionExit.accept(o); }\n" +
               "    void _fireTriggerEnter(VJObject o)   { if(_onTriggerEnter!=null)   _onTriggerEnter.accept(o); }\n" +
               "    void _fireTriggerStay(VJObject o)    { if(_onTriggerStay!=null)    _onTriggerStay.accept(o); }\n" +
               "    void _fireTriggerExit(VJObject o)    { if(_onTriggerExit!=null)    _onTriggerExit.accept(o); }\n" +
               "\n" +
               "    // ── Animazioni tween ──────────────────────────────────────────────\n" +
               "    public void moveTo(double x, double y, long ms)    { _VJRuntime.tweenMove(this,x,y,ms); }\n" +
               "    public void rotateTo(double deg, long ms)          { _VJRuntime.tweenRotate(this,deg,ms); }\n" +
               "    public void scaleTo(double sx, double sy, long ms) { _VJRuntime.tweenScale(this,sx,sy,ms); }\n" +
               "    public void fadeOut(long ms) { _VJRuntime.tweenAlpha(this,0,ms); }\n" +
               "    public void fadeIn(long ms)  { _VJRuntime.tweenAlpha(this,255,ms); }\n" +
               "\n" +
               "    // ── Varie / Fisica ────────────────────────────────────────────────\n" +
               "    public void setVY(int maxVy) { _maxVy=maxVy; _currentVy=0; _VJRuntime.registerPhysics(this); }\n" +
               "    public void setVX(int vx)    { _vx=vx; _VJRuntime.registerPhysics(this); }\n" +
               "    public void setTrasparency(int a) { _alpha=Math.max(0,Math.min(255,a)); _emit(\"OBJ_ALPHA \"+_name+\" \"+_alpha); }\n" +
               "    public void setEffect(String e) { int sz=_size>0?_size:64; _emit(\"SCENE_EFFECT \"+e+\" \"+(int)_x+\" \"+(int)_y+\" \"+sz); }\n" +
               "    public void stopEffect()        { _emit(\"SCENE_EFFECT_STOP \"+(int)_x+\" \"+(int)_y); }\n" +
               "    public void setLight(int l)     { _light=Math.max(0,Math.min(200,l)); _emit(\"OBJ_LIGHT \"+_name+\" \"+_light); }\n" +
               "    public void reDraw() {\n" +
               "        int rot=(int)Math.round(_rotation);\n" +
               "        if(_size>0) _emit(\"SCENE_DRAW_IMG_SR \"+_path+\" \"+(int)_x+\" \"+(int)_y+\" \"+_size+\" \"+_alpha+\" \"+_light+\" \"+rot);\n" +
               "        else        _emit(\"SCENE_DRAW_IMG_R \"+_path+\" \"+(int)_x+\" \"+(int)_y+\" \"+_alpha+\" \"+_light+\" \"+rot);\n" +
               "    }\n" +
               "    public void sleep(long ms) {\n" +
               "        Thread t=new Thread(()->{try{Thread.sleep(ms);}catch(InterruptedException e){return;}}); t.setDaemon(true); t.start();\n" +
               "    }\n" +
               "    private void _emit(String cmd) { if(_name!=null&&!_name.isEmpty()) _VJRuntime.print(\"##VJ_CMD## \"+cmd); }\n" +
               "    public String toString() { return _path; }\n" +
               "\n" +
               "    // ── Factory: crea oggetti da codice, senza bisogno dell'editor ────\n" +
               "    public static VJObject create(String name, String shape, double x, double y, int w, int h, Color color) {\n" +
               "        int r=color!=null?color.r:180, g=color!=null?color.g:180, b=color!=null?color.b:180;\n" +
               "        _VJRuntime.print(\"##VJ_CMD## OBJ_CREATE \"+name+\" \"+shape+\" \"+(int)x+\" \"+(int)y+\" \"+w+\" \"+h+\" \"+r+\" \"+g+\" \"+b);\n" +
               "        _VJRuntime._flush();\n" +
               "        VJObject o=new VJObject(\"\",name,(int)x,(int)y); o._w=w; o._h=h; return o;\n" +
               "    }\n" +
               "    public static VJObject createImage(String name, String imagePath, double x, double y, int w, int h) {\n" +
               "        _VJRuntime.print(\"##VJ_CMD## OBJ_CREATE \"+name+\" IMAGE \"+(int)x+\" \"+(int)y+\" \"+w+\" \"+h+\" 255 255 255 \"+imagePath);\n" +
               "        _VJRuntime._flush();\n" +
               "        VJObject o=new VJObject(imagePath,name,(int)x,(int)y); o._w=w; o._h=h; return o;\n" +
               "    }\n" +
               "    public static VJObject rect(String name, double x, double y, int w, int h, Color color) {\n" +
               "        return create(name,Shape.RECT,x,y,w,h,color);\n" +
               "    }\n" +
               "    public static VJObject circle(String name, double x, double y, int d, Color color) {\n" +
               "        return create(name,Shape.CIRCLE,x,y,d,d,color);\n" +
               "    }\n" +
               "    /** Carica un VJObject da un file .vj salvato dall'editor (posizione, dimensione,\n" +
               "     *  colore e forma). \"name\" è l'identificatore che userai nel resto del codice —\n" +
               "     *  non deve per forza combaciare col nome del file. */\n" +
               "    public static VJObject load(String name, String resourcePath) {\n" +
               "        double[] xy = {0, 0}; int[] wh = {64, 64}; int[] rgb = {180, 180, 180};\n" +
               "        String[] shapeHolder = {Shape.RECT};\n" +
               "        String[] staticName = {null};\n" +
               "        String[] texturePath = {null};\n" +
               "        double[] extra = {0, 0, 255}; // rotation, light, transparency\n" +
               "        boolean loaded = _VJUiRes.load(resourcePath, (k, v) -> {\n" +
               "            switch (k) {\n" +
               "                case \"name\" -> staticName[0] = v;\n" +
               "                case \"x\" -> xy[0] = Double.parseDouble(v);\n" +
               "                case \"y\" -> xy[1] = Double.parseDouble(v);\n" +
               "                case \"w\" -> wh[0] = (int) Double.parseDouble(v);\n" +
               "                case \"h\" -> wh[1] = (int) Double.parseDouble(v);\n" +
               "                case \"rotation\" -> extra[0] = Double.parseDouble(v);\n" +
               "                case \"lightness\" -> extra[1] = Double.parseDouble(v);\n" +
               "                case \"transparency\" -> extra[2] = Double.parseDouble(v);\n" +
               "                case \"color\" -> { int[] c = _VJUi.hex(v); if (c != null) { rgb[0]=c[0]; rgb[1]=c[1]; rgb[2]=c[2]; } }\n" +
               "                case \"texturePath\" -> { if (v != null && !v.isBlank() && !v.equals(\"null\")) texturePath[0] = v; }\n" +
               "                case \"shape\" -> shapeHolder[0] = switch (v) {\n" +
               "                    case \"circle\" -> Shape.CIRCLE;\n" +
               "                    case \"triangle\" -> Shape.TRIANGLE;\n" +
               "                    case \"rhombus\" -> Shape.RHOMBUS;\n" +
               "                    default -> Shape.RECT;\n" +
               "                };\n" +
               "                default -> {}\n" +
               "            }\n" +
               "        });\n" +
               "        // Il codice sta per prendere il controllo di questo elemento: rimuovi SUBITO\n" +
               "        // (PRIMA di creare la versione dinamica) il duplicato statico disegnato\n" +
               "        // dall'editor — se lo facessimo dopo, e i due nomi coincidessero, la rimozione\n" +
               "        // per nome rischierebbe di cancellare anche l'oggetto appena creato.\n" +
               "        if (loaded && staticName[0] != null) {\n" +
               "            _VJRuntime.print(\"##VJ_CMD## OBJ_REMOVE \" + staticName[0]);\n" +
               "            _VJRuntime._flush();\n" +
               "        }\n" +
               "        VJObject obj = create(name, shapeHolder[0], xy[0], xy[1], wh[0], wh[1],\n" +
               "                new Color(rgb[0], rgb[1], rgb[2]));\n" +
               "        if (texturePath[0] != null) obj.setTexture(texturePath[0]);\n" +
               "        if (extra[0] != 0)   obj.setRotation(extra[0]);\n" +
               "        if (extra[1] != 0)   obj.setLight((int) extra[1]);\n" +
               "        if (extra[2] != 255) obj.setTrasparency((int) extra[2]);\n" +
               "        return obj;\n" +
               "    }\n" +
               "}\n";
    }

    // ── VJClone ──────────────────────────────────────────────────────
    public static String getVJCloneSource() {
        // Lightweight copy built by _VJRuntime.spawnClone from a VJObject template, with no link
        // back to it. It snapshots the template's position truncated to int, its size (32 when the
        // template has none) and its horizontal speed. It also takes _maxVy as vy when positive,
        // plus the image path, alpha and light. Its mutators change only local fields, and nothing
        // is sent until draw, drawColor or drawImg runs. draw always uses colour 80 200 120 for a
        // size-by-size rectangle, and drawImg sends nothing for a null or empty path. kill marks
        // the copy not alive and removes it from the runtime's list for its tag.
        return "public class _VJClone {\n" +
               "    public String tag;\n" +
               "    public int    x, y, size;\n" +
               "    public float  vx = 0, vy = 0;\n" +
               "    public boolean alive = true;\n" +
               "    public String  path;\n" +
               "    public int     alpha = 255;\n" +
               "    public int     light = 100;\n" +
               "\n" +
               "    public _VJClone(String tag, VJObject template) {\n" +
               "        this.tag  = tag;\n" +
               "        this.x    = (int)template._x;\n" +
               "        this.y    = (int)template._y;\n" +
               "        this.size = template._size > 0 ? template._size : 32;\n" +
               "        this.vx   = template._vx;\n" +
               "        this.vy   = template._maxVy > 0 ? template._maxVy : 0;\n" +
               "        this.path = template._path;\n" +
               "        this.alpha= template._alpha;\n" +
               "        this.light= template._light;\n" +
               "    }\n" +
               "\n" +
               "    public void setPos(int nx, int ny) { x = nx; y = ny; }\n" +
               "    public void changeX(int dx)         { x += dx; }\n" +
               "    public void changeY(int dy)         { y += dy; }\n" +
               "    public void setSize(int s)           { size = s; }\n" +
               "\n" +
               "    public void draw() {\n" +
               "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 80 200 120 \" + size + \" \" + size + \" \" + x + \" \" + y);\n" +
               "    }\n" +
               "    public void drawColor(int r, int g, int b) {\n" +
               "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT \" + r + \" \" + g + \" \" + b\n" +
               "                + \" \" + size + \" \" + size + \" \" + x + \" \" + y);\n" +
               "    }\n" +
               "    public void drawImg() {\n" +
               "        if (path != null && !path.isEmpty()) {\n" +
               "            if (size > 0)\n" +
               "                _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_IMG_S \" + path + \" \" + x + \" \" + y + \" \" + size + \" \" + alpha + \" \" + light);\n" +
               "            else\n" +
               "                _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_IMG \" + path + \" \" + x + \" \" + y + \" \" + alpha + \" \" + light);\n" +
               "        }\n" +
               "    }\n" +
               "    public void kill() { _VJRuntime.killClone(this); }\n" +
               "}\n";
    }

    // ── VJRuntime ────────────────────────────────────────────────────
    public static String getVJRuntimeSource() {
        // Static hub of the generated runtime. Its initialiser installs an auto-flushing
        // PrintStream as System.out, so user prints share the command stream. While _centerOrigin
        // holds, print shifts coordinates of certain drawing, text and effect commands into canvas
        // space: with 800 by 580, SCENE_DRAW_RECT with x 10 and y 20 leaves as 410 and 310, while
        // OBJ_ commands pass unchanged. start launches the start handlers on a daemon thread and,
        // alongside, a daemon loop every 16 ms or so. Collider Enter, Stay and Exit events come
        // from comparing each tick's overlap map with the previous one. Finally start blocks,
        // joining the single reader thread until stdin closes.
        return "import java.util.concurrent.*;\n" +
               "import java.util.concurrent.atomic.*;\n" +
               "import java.util.*;\n" +
               "import java.io.*;\n" +
               "import java.util.function.*;\n" +
               "public class _VJRuntime {\n" +
               // ── Mouse / Keyboard ─────────────────────────────────────────
               "    public  static volatile int mouseX=0, mouseY=0;\n" +
               // ── Schermo / fullscreen (Window) ─────────────────────────────
               "    private static volatile boolean _fullscreen   = false;\n" +
               "    public  static volatile boolean _centerOrigin = true;\n" +
               "    public  static volatile int     _screenW      = 800;\n" +
               "    public  static volatile int     _screenH      = 580;\n" +
               "    public  static volatile Runnable _onFullscreenOn  = null;\n" +
               "    public  static volatile Runnable _onFullscreenOff = null;\n" +
               "    public static void setFullscreen(boolean on){\n" +
               "        _fullscreen=on;\n" +
               "        if(on)  print(\"##VJ_CMD## FULLSCREEN_ON\");\n" +
               "        else    print(\"##VJ_CMD## FULLSCREEN_OFF\");\n" +
               "        _flush();\n" +
               "    }\n" +
               "    public static boolean isFullscreen(){return _fullscreen;}\n" +
               "    public static int getScreenW(){return _screenW;}\n" +
               "    public static int getScreenH(){return _screenH;}\n" +
               "    public static int toCanvasX(int x){return _centerOrigin?x+_screenW/2:x;}\n" +
               "    public static int toCanvasY(int y){return _centerOrigin?y+_screenH/2:y;}\n" +
               "    /** Converte le coordinate schermo del mouse (ricevute dal programma host) nello\n" +
               "     *  stesso sistema \"centrato\" usato da VJObject e dai widget UI, così i confronti\n" +
               "     *  locali (contains/touch/hover) restano coerenti. */\n" +
               "    private static void _setMouse(int rawX, int rawY) {\n" +
               "        mouseX = _centerOrigin ? rawX - _screenW/2 : rawX;\n" +
               "        mouseY = _centerOrigin ? rawY - _screenH/2 : rawY;\n" +
               "    }\n" +
               "    private static final ConcurrentHashMap<String,Boolean> _keys = new ConcurrentHashMap<>();\n" +
               "    // Guardia per garantire che UN SOLO thread legga mai da System.in: in\n" +
               "    // precedenza sia _startInputReader() (chiamato a inizio main()) sia start()\n" +
               "    // (chiamato a fine main()) aprivano ciascuno un proprio BufferedReader sullo\n" +
               "    // stesso System.in, facendo gareggiare due thread per gli stessi byte in\n" +
               "    // arrivo: una riga (es. \"##VJ_EVENT## KEY_UP W\") poteva finire spezzata a\n" +
               "    // metà tra i due buffer e andare persa, lasciando il tasto 'incollato' a\n" +
               "    // premuto, o richiedendo più pressioni prima che un evento capitasse per\n" +
               "    // intero nel buffer giusto. Ora il thread di lettura viene creato una sola\n" +
               "    // volta e riutilizzato da chiunque lo richieda.\n" +
               "    private static volatile Thread _inputReaderThread = null;\n" +
               "    private static final Object _inputReaderLock = new Object();\n" +
               // ── Character input queue ────────────────────────────────────
               "    private static final ConcurrentLinkedQueue<Integer> _charQueue = new ConcurrentLinkedQueue<>();\n" +
               "    public static Integer pollChar() { return _charQueue.poll(); }\n" +
               "    private static volatile boolean _mLeft=false,_mRight=false,_mMiddle=false;\n" +
               // ── Listeners ────────────────────────────────────────────────
               "    private static final CopyOnWriteArrayList<Runnable> _onClickList=new CopyOnWriteArrayList<>();\n" +
               "    private static final CopyOnWriteArrayList<Runnable> _onUpdateList=new CopyOnWriteArrayList<>();\n" +
               "    private static final CopyOnWriteArrayList<Runnable> _onStartList=new CopyOnWriteArrayList<>();\n" +
               "    private static final CopyOnWriteArrayList<Runnable> _onMouseMoveList=new CopyOnWriteArrayList<>();\n" +
               "    private static final CopyOnWriteArrayList<Consumer<String>> _onKeyPressList=new CopyOnWriteArrayList<>();\n" +
               "    private static void _fireOnClick()     { for (Runnable r : _onClickList) try { r.run(); } catch (Exception ignored) {} }\n" +
               "    private static void _fireOnUpdate()    { for (Runnable r : _onUpdateList) try { r.run(); } catch (Exception ignored) {} }\n" +
               "    private static void _fireOnMouseMove() { for (Runnable r : _onMouseMoveList) try { r.run(); } catch (Exception ignored) {} }\n" +
               "    private static void _fireOnKeyPress(String k) { for (Consumer<String> c : _onKeyPressList) try { c.accept(k); } catch (Exception ignored) {} }\n" +
               // ── Clone ────────────────────────────────────────────────────
               "    private static volatile Consumer<_VJClone> _onCloneStart = null;\n" +
               // ── UPS/FPS ──────────────────────────────────────────────────
               "    private static final AtomicLong _upsTick=new AtomicLong(0);\n" +
               "    private static volatile int     _upsVal=0;\n" +
               "    private static volatile long    _upsTimer=System.currentTimeMillis();\n" +
               // ── Collisions / Physics ──────────────────────────────────────
               "    private static final ConcurrentHashMap<VJObject,Set<VJObject>> _collisions=new ConcurrentHashMap<>();\n" +
               "    private static final Set<VJObject> _physicsObjects=Collections.newSetFromMap(new ConcurrentHashMap<>());\n" +
               "    private static final ConcurrentHashMap<String, List<_VJClone>> _clones = new ConcurrentHashMap<>();\n" +
               "\n" +
               "    // ── Registro oggetti: nome / tag / gruppi ────────────────────\n" +
               "    private static final ConcurrentHashMap<String,VJObject> _objectsByName = new ConcurrentHashMap<>();\n" +
               "    private static final ConcurrentHashMap<String,Set<VJObject>> _objectsByTag = new ConcurrentHashMap<>();\n" +
               "    private static final ConcurrentHashMap<String,Group> _groups = new ConcurrentHashMap<>();\n" +
               "    public static void registerObject(VJObject o) { if(o._name!=null && !o._name.isEmpty()) _objectsByName.put(o._name,o); }\n" +
               "    public static void unregisterObject(VJObject o) {\n" +
               "        if(o._name!=null) _objectsByName.remove(o._name,o);\n" +
               "        for (Set<VJObject> s : _objectsByTag.values()) s.remove(o);\n" +
               "        unregisterCollider(o);\n" +
               "        _physicsObjects.remove(o); _rigidbodies.remove(o);\n" +
               "    }\n" +
               "    public static void reindexTags(VJObject o) {\n" +
               "        for (Set<VJObject> s : _objectsByTag.values()) s.remove(o);\n" +
               "        for (String t : o._tags) _objectsByTag.computeIfAbsent(t, k -> Collections.newSetFromMap(new ConcurrentHashMap<>())).add(o);\n" +
               "    }\n" +
               "    public static VJObject findObject(String name) { return _objectsByName.get(name); }\n" +
               "    public static VJObject findFirstByTag(String tag) {\n" +
               "        Set<VJObject> s = _objectsByTag.get(tag);\n" +
               "        if (s == null || s.isEmpty()) return null;\n" +
               "        return s.iterator().next();\n" +
               "    }\n" +
               "    public static List<VJObject> findAllByTag(String tag) {\n" +
               "        Set<VJObject> s = _objectsByTag.get(tag);\n" +
               "        return s == null ? Collections.emptyList() : new ArrayList<>(s);\n" +
               "    }\n" +
               "    public static Group getGroup(String name) { return _groups.computeIfAbsent(name, Group::new); }\n" +
               "    private static final Set<UiButton> _uiListeners = Collections.newSetFromMap(new ConcurrentHashMap<>());\n" +
               "    public static void registerUiListener(UiButton b) { _uiListeners.add(b); }\n" +
               "    private static void tickUiListeners() { for (UiButton b : _uiListeners) b._tickListeners(); }\n" +
               "\n" +
               "    // ── Collider: eventi automatici di collisione/trigger (layer/mask) ─────\n" +
               "    private static final Set<VJObject> _colliderObjects = Collections.newSetFromMap(new ConcurrentHashMap<>());\n" +
               "    private static Map<VJObject,Set<VJObject>> _activeOverlaps = new ConcurrentHashMap<>();\n" +
               "    public static void registerCollider(VJObject o) { _colliderObjects.add(o); }\n" +
               "    public static void unregisterCollider(VJObject o) { _colliderObjects.remove(o); _activeOverlaps.remove(o); }\n" +
               "    private static void tickColliders() {\n" +
               "        if (_colliderObjects.isEmpty()) return;\n" +
               "        List<VJObject> list = new ArrayList<>(_colliderObjects);\n" +
               "        Map<VJObject,Set<VJObject>> now = new HashMap<>();\n" +
               "        for (int i = 0; i < list.size(); i++) {\n" +
               "            VJObject a = list.get(i);\n" +
               "            if (a._dead || !a.collider.isEnabled()) continue;\n" +
               "            for (int j = i + 1; j < list.size(); j++) {\n" +
               "                VJObject b = list.get(j);\n" +
               "                if (b._dead || !b.collider.isEnabled()) continue;\n" +
               "                if (!a.collider.wants(b.collider)) continue;\n" +
               "                if (!overlaps(a, b)) continue;\n" +
               "                now.computeIfAbsent(a, k -> new HashSet<>()).add(b);\n" +
               "                now.computeIfAbsent(b, k -> new HashSet<>()).add(a);\n" +
               "            }\n" +
               "        }\n" +
               "        for (Map.Entry<VJObject,Set<VJObject>> e : now.entrySet()) {\n" +
               "            VJObject a = e.getKey();\n" +
               "            Set<VJObject> prev = _activeOverlaps.getOrDefault(a, Collections.emptySet());\n" +
               "            for (VJObject b : e.getValue()) {\n" +
               "                boolean trig = a.collider.isTrigger() || b.collider.isTrigger();\n" +
               "                if (prev.contains(b)) { if (trig) a._fireTriggerStay(b); else a._fireCollisionStay(b); }\n" +
               "                else                   { if (trig) a._fireTriggerEnter(b); else a._fireCollisionEnter(b); }\n" +
               "            }\n" +
               "        }\n" +
               "        for (Map.Entry<VJObject,Set<VJObject>> e : _activeOverlaps.entrySet()) {\n" +
               "            VJObject a = e.getKey();\n" +
               "            Set<VJObject> cur = now.getOrDefault(a, Collections.emptySet());\n" +
               "            for (VJObject b : e.getValue()) {\n" +
               "                if (cur.contains(b)) continue;\n" +
               "                boolean trig = a.collider.isTrigger() || b.collider.isTrigger();\n" +
               "                if (trig) a._fireTriggerExit(b); else a._fireCollisionExit(b);\n" +
               "            }\n" +
               "        }\n" +
               "        _activeOverlaps = now;\n" +
               "    }\n" +
               "\n" +
               "    // ── Rigidbody2D: fisica per forze ─────────────────────────────────────\n" +
               "    private static volatile double _gravX = 0, _gravY = 0.5;\n" +
               "    private static final Set<VJObject> _rigidbodies = Collections.newSetFromMap(new ConcurrentHashMap<>());\n" +
               "    public static void registerRigidbody(VJObject o) { _rigidbodies.add(o); }\n" +
               "    public static void setGravity(double x, double y) { _gravX = x; _gravY = y; }\n" +
               "    public static double[] getGravity() { return new double[]{_gravX, _gravY}; }\n" +
               "    private static final ThreadLocal<_VJClone> _currentClone = new ThreadLocal<>();\n" +
               "\n" +
               "    public static void registerOnCloneStart(Consumer<_VJClone> h) { _onCloneStart = h; }\n" +
               "\n" +
               "    // ── Mouse pubblico (per la classe Mouse) ─────────────────────────────\n" +
               "    public static boolean mouseLeft()   { return _mLeft; }\n" +
               "    public static boolean mouseRight()  { return _mRight; }\n" +
               "    public static boolean mouseMiddle() { return _mMiddle; }\n" +
               "\n" +
               "    // ── Clone leggeri (VJObject.clone) ───────────────────────────────────\n" +
               "    private static final AtomicLong _cloneIdSeq = new AtomicLong(0);\n" +
               "    private static final ConcurrentHashMap<String, List<VJObject>> _vjClones = new ConcurrentHashMap<>();\n" +
               "    public static long nextCloneId() { return _cloneIdSeq.incrementAndGet(); }\n" +
               "    public static void spawnVJObjectClone(String tag, VJObject obj) {\n" +
               "        _vjClones.computeIfAbsent(tag, k -> new CopyOnWriteArrayList<>()).add(obj);\n" +
               "    }\n" +
               "    public static List<VJObject> getVJObjectClones(String tag) {\n" +
               "        return _vjClones.getOrDefault(tag, Collections.emptyList());\n" +
               "    }\n" +
               "\n" +
               "    // ── Touch/overlap tra due VJObject (bounding box) ────────────────────\n" +
               "    public static boolean overlaps(VJObject a, VJObject b) {\n" +
               "        if (a == null || b == null) return false;\n" +
               "        double aw = a.getW(), ah = a.getH(), bw = b.getW(), bh = b.getH();\n" +
               "        return a._x < b._x + bw && a._x + aw > b._x &&\n" +
               "               a._y < b._y + bh && a._y + ah > b._y;\n" +
               "    }\n" +
               "\n" +
               "    // ── Motore di tween (animazioni non bloccanti) ───────────────────────\n" +
               "    private static final java.util.concurrent.ScheduledExecutorService _tweenExec =\n" +
               "            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {\n" +
               "                Thread t = new Thread(r, \"VJ-Tween\"); t.setDaemon(true); return t;\n" +
               "            });\n" +
               "    private static void _runTween(long durationMs, java.util.function.DoubleConsumer onProgress, Runnable onDone) {\n" +
               "        long start = System.currentTimeMillis();\n" +
               "        long ms = Math.max(1, durationMs);\n" +
               "        Runnable[] stepHolder = new Runnable[1];\n" +
               "        stepHolder[0] = () -> {\n" +
               "            double t = Math.min(1.0, (System.currentTimeMillis() - start) / (double) ms);\n" +
               "            double eased = 1 - Math.pow(1 - t, 3); // ease-out cubic\n" +
               "            onProgress.accept(eased);\n" +
               "            if (t >= 1.0) { if (onDone != null) onDone.run(); }\n" +
               "            else _tweenExec.schedule(stepHolder[0], 16, java.util.concurrent.TimeUnit.MILLISECONDS);\n" +
               "        };\n" +
               "        _tweenExec.execute(stepHolder[0]);\n" +
               "    }\n" +
               "    public static void tweenMove(VJObject o, double tx, double ty, long ms) {\n" +
               "        double sx = o._x, sy = o._y;\n" +
               "        _runTween(ms, p -> o.setPosition(sx + (tx - sx) * p, sy + (ty - sy) * p), null);\n" +
               "    }\n" +
               "    public static void tweenRotate(VJObject o, double targetDeg, long ms) {\n" +
               "        double sr = o._rotation;\n" +
               "        double delta = ((targetDeg - sr + 540) % 360) - 180; // percorso più breve\n" +
               "        _runTween(ms, p -> o.setRotation(sr + delta * p), null);\n" +
               "    }\n" +
               "    public static void tweenScale(VJObject o, double tsx, double tsy, long ms) {\n" +
               "        double sx = o._scaleX, sy = o._scaleY;\n" +
               "        _runTween(ms, p -> o.setScale(sx + (tsx - sx) * p, sy + (tsy - sy) * p), null);\n" +
               "    }\n" +
               "    public static void tweenAlpha(VJObject o, int targetAlpha, long ms) {\n" +
               "        int sa = o._alpha;\n" +
               "        _runTween(ms, p -> o.setTrasparency((int) (sa + (targetAlpha - sa) * p)), null);\n" +
               "    }\n" +
               "\n" +
               "    // ── Utility matematiche globali (random/clamp/lerp/wait) ──────────────\n" +
               "    private static final java.util.Random _rand = new java.util.Random();\n" +
               "    public static double random(double a, double b) { return a + _rand.nextDouble() * (b - a); }\n" +
               "    public static double clamp(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }\n" +
               "    public static double lerp(double a, double b, double t) { return a + (b - a) * t; }\n" +
               "\n" +
               "    public static void spawnClone(String tag, VJObject template) {\n" +
               "        _VJClone clone = new _VJClone(tag, template);\n" +
               "        _clones.computeIfAbsent(tag, k -> new CopyOnWriteArrayList<>()).add(clone);\n" +
               "        if (_onCloneStart != null) {\n" +
               "            Consumer<_VJClone> h = _onCloneStart;\n" +
               "            Thread t = new Thread(() -> {\n" +
               "                _currentClone.set(clone);\n" +
               "                try { h.accept(clone); } finally { _currentClone.remove(); }\n" +
               "            });\n" +
               "            t.setDaemon(true); t.start();\n" +
               "        }\n" +
               "    }\n" +
               "\n" +
               "    // ── Tag system ───────────────────────────────────────────────────────\n" +
               "    private static final ConcurrentHashMap<String, Set<String>>\n" +
               "        _tags = new ConcurrentHashMap<>();\n" +
               "\n" +
               "    public static void registerTag(String objName, String tagName) {\n" +
               "        _tags.computeIfAbsent(tagName, k ->\n" +
               "            Collections.newSetFromMap(new ConcurrentHashMap<>()))\n" +
               "            .add(objName);\n" +
               "    }\n" +
               "\n" +
               "    public static Set<String> getTagMembers(String tagName) {\n" +
               "        return _tags.getOrDefault(tagName, Collections.emptySet());\n" +
               "    }\n" +
               "\n" +
               "    // ── Collision system ─────────────────────────────────────────────────\n" +
               "    private static final ConcurrentHashMap<String, Set<String>>\n" +
               "        _collisionRules = new ConcurrentHashMap<>();\n" +
               "    private static final ConcurrentHashMap<String, double[]>\n" +
               "        _objAABB = new ConcurrentHashMap<>();\n" +
               "\n" +
               "    public static void updateAABB(String name, double x, double y, double w, double h) {\n" +
               "        _objAABB.put(name, new double[]{x, y, w, h});\n" +
               "    }\n" +
               "\n" +
               "    public static void setCanCollide(String objName, String targetNameOrTag, boolean block) {\n" +
               "        if (block) {\n" +
               "            Set<String> rules = _collisionRules.get(objName);\n" +
               "            if (rules != null) rules.remove(targetNameOrTag);\n" +
               "        } else {\n" +
               "            _collisionRules.computeIfAbsent(objName, k ->\n" +
               "                Collections.newSetFromMap(new ConcurrentHashMap<>()))\n" +
               "                .add(targetNameOrTag);\n" +
               "        }\n" +
               "    }\n" +
               "\n" +
               "    public static void setCanCollideAll(String objName, boolean block) {\n" +
               "        setCanCollide(objName, \"*\", !block);\n" +
               "    }\n" +
               "\n" +
               "    public static boolean checkCollision(String movingObj, double newX, double newY) {\n" +
               "        Set<String> rules = _collisionRules.get(movingObj);\n" +
               "        if (rules == null || rules.isEmpty()) return false;\n" +
               "        double[] mover = _objAABB.get(movingObj);\n" +
               "        if (mover == null) return false;\n" +
               "        double mw = mover[2], mh = mover[3];\n" +
               "        for (Map.Entry<String, double[]> entry : _objAABB.entrySet()) {\n" +
               "            String targetName = entry.getKey();\n" +
               "            if (targetName.equals(movingObj)) continue;\n" +
               "            double[] target = entry.getValue();\n" +
               "            boolean shouldBlock = false;\n" +
               "            for (String rule : rules) {\n" +
               "                if (rule.equals(\"*\") || rule.equals(targetName)) {\n" +
               "                    shouldBlock = true; break;\n" +
               "                }\n" +
               "                Set<String> tagMembers = _tags.get(rule);\n" +
               "                if (tagMembers != null && tagMembers.contains(targetName)) {\n" +
               "                    shouldBlock = true; break;\n" +
               "                }\n" +
               "            }\n" +
               "            if (!shouldBlock) continue;\n" +
               "            if (newX < target[0] + target[2] &&\n" +
               "                newX + mw > target[0] &&\n" +
               "                newY < target[1] + target[3] &&\n" +
               "                newY + mh > target[1]) {\n" +
               "                return true;\n" +
               "            }\n" +
               "        }\n" +
               "        return false;\n" +
               "    }\n" +
               "\n" +
               "    // ── Input reader ─────────────────────────────────────────────────────\n" +
               "    public static Thread _startInputReader() {\n" +
               "        synchronized (_inputReaderLock) {\n" +
               "        if (_inputReaderThread != null) return _inputReaderThread;\n" +
               "        Thread t = new Thread(() -> {\n" +
               "            try (BufferedReader br = new BufferedReader(\n" +
               "                    new InputStreamReader(System.in))) {\n" +
               "                String line;\n" +
               "                while ((line = br.readLine()) != null) {\n" +
               "                    if (line.startsWith(\"##VJ_KEY## DOWN \")) {\n" +
               "                        _keys.put(line.substring(16).trim().toUpperCase(), true);\n" +
               "                    } else if (line.startsWith(\"##VJ_KEY## UP \")) {\n" +
               "                        _keys.put(line.substring(14).trim().toUpperCase(), false);\n" +
               "                    } else if (line.startsWith(\"##VJ_AABB## \")) {\n" +
               "                        String[] p = line.substring(12).trim().split(\" \");\n" +
               "                        if (p.length >= 5) {\n" +
               "                            try {\n" +
               "                                updateAABB(p[0],\n" +
               "                                    Double.parseDouble(p[1]),\n" +
               "                                    Double.parseDouble(p[2]),\n" +
               "                                    Double.parseDouble(p[3]),\n" +
               "                                    Double.parseDouble(p[4]));\n" +
               "                            } catch (Exception ignored2) {}\n" +
               "                        }\n" +
               "                    } else if (line.startsWith(\"##VJ_TAG## \")) {\n" +
               "                        String[] p = line.substring(11).trim().split(\" \", 2);\n" +
               "                        if (p.length == 2) registerTag(p[0].trim(), p[1].trim());\n" +
               "                    } else if (line.startsWith(\"##VJ_EVENT## KEY_DOWN \")) {\n" +
               "                        String _k = line.substring(22).trim().toUpperCase();\n" +
               "                        _keys.put(_k, true);\n" +
               "                        _fireOnKeyPress(_k);\n" +
               "                    } else if (line.startsWith(\"##VJ_EVENT## KEY_UP \")) {\n" +
               "                        _keys.put(line.substring(20).trim().toUpperCase(), false);\n" +
               "                    } else if (line.startsWith(\"##VJ_EVENT## CLICK \")) {\n" +
               "                        String[] p = line.substring(19).trim().split(\" \");\n" +
               "                        String _btn = p.length>0 ? p[0] : \"LEFT\";\n" +
               "                        if (p.length >= 3) {\n" +
               "                            try { _setMouse(Integer.parseInt(p[1]), Integer.parseInt(p[2])); } catch (Exception ignored2) {}\n" +
               "                        }\n" +
               "                        if (_btn.equals(\"LEFT\")) _mLeft=true;\n" +
               "                        if (_btn.equals(\"RIGHT\")) _mRight=true;\n" +
               "                        if (_btn.equals(\"MIDDLE\")) _mMiddle=true;\n" +
               "                        _fireOnClick();\n" +
               "                    } else if (line.startsWith(\"##VJ_EVENT## CLICK_UP \")) {\n" +
               "                        String[] p = line.substring(22).trim().split(\" \");\n" +
               "                        String _btn = p.length>0 ? p[0] : \"LEFT\";\n" +
               "                        if (_btn.equals(\"LEFT\")) _mLeft=false;\n" +
               "                        if (_btn.equals(\"RIGHT\")) _mRight=false;\n" +
               "                        if (_btn.equals(\"MIDDLE\")) _mMiddle=false;\n" +
               "                    } else if (line.startsWith(\"##VJ_EVENT## CHAR \")) {\n" +
               "                        try { _charQueue.add(Integer.parseInt(line.substring(18).trim())); } catch (Exception ignored2) {}\n" +
               "                    } else if (line.startsWith(\"##VJ_EVENT## RESIZE \")) {\n" +
               "                        String[] p = line.substring(20).trim().split(\" \");\n" +
               "                        if (p.length >= 2) { try { _screenW=Integer.parseInt(p[0]); _screenH=Integer.parseInt(p[1]); } catch (Exception ignored2) {} }\n" +
               "                        Window._dispatchResize();\n" +
               "                    } else if (line.equals(\"##VJ_EVENT## WIN_CLOSING\")) {\n" +
               "                        Window._dispatchClose();\n" +
               "                    } else if (line.equals(\"##VJ_EVENT## WIN_FOCUS_GAINED\")) {\n" +
               "                        Window._dispatchFocus();\n" +
               "                    } else if (line.equals(\"##VJ_EVENT## WIN_FOCUS_LOST\")) {\n" +
               "                        Window._dispatchLostFocus();\n" +
               "                    } else if (line.startsWith(\"##VJ_EVENT## MOUSE_MOVE \")) {\n" +
               "                        String[] p = line.substring(24).trim().split(\" \");\n" +
               "                        if (p.length >= 2) {\n" +
               "                            try { _setMouse(Integer.parseInt(p[0]), Integer.parseInt(p[1])); } catch (Exception ignored2) {}\n" +
               "                        }\n" +
               "                        _fireOnMouseMove();\n" +
               "                    }\n" +
               "                }\n" +
               "            } catch (Exception ignored) {}\n" +
               "        }, \"VJ-InputReader\");\n" +
               "        t.setDaemon(true); t.start();\n" +
               "        _inputReaderThread = t;\n" +
               "        return t;\n" +
               "        }\n" +
               "    }\n" +
               "\n" +
               "    public static _VJClone getCurrentClone(String tag) {\n" +
               "        _VJClone c = _currentClone.get();\n" +
               "        if (c != null && c.tag.equals(tag)) return c;\n" +
               "        List<_VJClone> list = _clones.get(tag);\n" +
               "        if (list == null || list.isEmpty()) return null;\n" +
               "        return list.get(list.size() - 1);\n" +
               "    }\n" +
               "    public static int getCloneCount(String tag) {\n" +
               "        List<_VJClone> list = _clones.get(tag);\n" +
               "        if (list == null) return 0;\n" +
               "        list.removeIf(c -> !c.alive);\n" +
               "        return list.size();\n" +
               "    }\n" +
               "    public static List<_VJClone> getClones(String tag) {\n" +
               "        List<_VJClone> list = _clones.get(tag);\n" +
               "        if (list == null) return Collections.emptyList();\n" +
               "        list.removeIf(c -> !c.alive);\n" +
               "        return new ArrayList<>(list);\n" +
               "    }\n" +
               "    public static void killClone(_VJClone c) {\n" +
               "        if (c == null) return;\n" +
               "        c.alive = false;\n" +
               "        List<_VJClone> list = _clones.get(c.tag);\n" +
               "        if (list != null) list.remove(c);\n" +
               "    }\n" +
               "    public static boolean isOnScreen(_VJClone c) {\n" +
               "        if (c == null) return false;\n" +
               "        int cx=toCanvasX(c.x), cy=toCanvasY(c.y);\n" +
               "        return cx+c.size>0 && cx<_screenW && cy+c.size>0 && cy<_screenH;\n" +
               "    }\n" +
               "    public static String getMousePos() { return mouseX + \" \" + mouseY; }\n" +
               "    public static boolean isTouchingMouse(VJObject obj) {\n" +
               "        if (obj == null) return false;\n" +
               "        int sz = obj._size > 0 ? obj._size : 64;\n" +
               "        return mouseX>=(int)obj._x && mouseX<=(int)obj._x+sz && mouseY>=(int)obj._y && mouseY<=(int)obj._y+sz;\n" +
               "    }\n" +
               "    private static final ConcurrentHashMap<Integer,Long> _waitTimers=new ConcurrentHashMap<>();\n" +
               "    public static boolean waitGate(int id, long ms) {\n" +
               "        long now=System.currentTimeMillis();\n" +
               "        Long last=_waitTimers.get(id);\n" +
               "        if(last==null||now-last>=ms){_waitTimers.put(id,now);return true;}\n" +
               "        return false;\n" +
               "    }\n" +
               "    private static final PrintStream _out;\n" +
               "    static {\n" +
               "        _out = new PrintStream(new BufferedOutputStream(System.out, 4096), true);\n" +
               "        System.setOut(_out);\n" +
               "    }\n" +
               "    public static void print(String s) {\n" +
               "        if (_centerOrigin && s.startsWith(\"##VJ_CMD##\")) s = applyCoOrigin(s);\n" +
               "        _out.println(s);\n" +
               "    }\n" +
               "    private static String applyCoOrigin(String s) {\n" +
               "        String body = s.substring(\"##VJ_CMD##\".length()).trim();\n" +
               "        String[] tok = body.split(\" \");\n" +
               "        if (tok.length == 0) return s;\n" +
               "        int ox = _screenW / 2, oy = _screenH / 2;\n" +
               "        try {\n" +
               "            switch (tok[0]) {\n" +
               "                case \"SCENE_SETPOS\": return s;\n" +
               "                case \"SCENE_DRAW_RECT\": case \"SCENE_DRAW_CIRCLE\": case \"SCENE_DRAW_PYR\":\n" +
               "                    if (tok.length>=8){tok[6]=String.valueOf(Integer.parseInt(tok[6])+ox);tok[7]=String.valueOf(Integer.parseInt(tok[7])+oy);}\n" +
               "                    break;\n" +
               "                case \"SCENE_DRAW_TRI\":\n" +
               "                    if (tok.length>=9){tok[7]=String.valueOf(Integer.parseInt(tok[7])+ox);tok[8]=String.valueOf(Integer.parseInt(tok[8])+oy);}\n" +
               "                    break;\n" +
               "                case \"SCENE_DRAW_IMG_SR\": case \"SCENE_DRAW_IMG_S\":\n" +
               "                    if (tok.length>=6){int xi=tok.length-(tok[0].equals(\"SCENE_DRAW_IMG_SR\")?6:5),yi=xi+1;tok[xi]=String.valueOf(Integer.parseInt(tok[xi])+ox);tok[yi]=String.valueOf(Integer.parseInt(tok[yi])+oy);}\n" +
               "                    break;\n" +
               "                case \"SCENE_DRAW_IMG_R\": case \"SCENE_DRAW_IMG\":\n" +
               "                    if (tok.length>=5){int xi=tok.length-(tok[0].equals(\"SCENE_DRAW_IMG_R\")?5:4),yi=xi+1;tok[xi]=String.valueOf(Integer.parseInt(tok[xi])+ox);tok[yi]=String.valueOf(Integer.parseInt(tok[yi])+oy);}\n" +
               "                    break;\n" +
               "                case \"SCENE_PRINT\":\n" +
               "                    if (tok.length>=3){tok[1]=String.valueOf(Integer.parseInt(tok[1])+ox);tok[2]=String.valueOf(Integer.parseInt(tok[2])+oy);}\n" +
               "                    break;\n" +
               "                case \"SCENE_EFFECT\":\n" +
               "                    if (tok.length>=4){tok[2]=String.valueOf(Integer.parseInt(tok[2])+ox);tok[3]=String.valueOf(Integer.parseInt(tok[3])+oy);}\n" +
               "                    break;\n" +
               "            }\n" +
               "        } catch (NumberFormatException ignored) {}\n" +
               "        return \"##VJ_CMD## \" + String.join(\" \", tok);\n" +
               "    }\n" +
               "    public static void _flush() { _out.flush(); }\n" +
               "    public static void registerOnClick(Runnable r)     { _onClickList.add(r); }\n" +
               "    public static void registerOnUpdate(Runnable r)    { _onUpdateList.add(r); }\n" +
               "    /** @onStart: registrato qui (invece di essere eseguito subito in un blocco static)\n" +
               "     *  cosicché un handler che non ritorna subito (es. un while(true) scritto per errore\n" +
               "     *  al posto di @onUpdate) non blocchi mai il caricamento della classe — altrimenti\n" +
               "     *  main() non verrebbe MAI chiamato, perché la JVM deve finire <clinit> prima di\n" +
               "     *  invocare main(), e un blocco static che non ritorna blocca <clinit> per sempre. */\n" +
               "    public static void registerOnStart(Runnable r)     { _onStartList.add(r); }\n" +
               "    public static void registerOnMouseMove(Runnable r) { _onMouseMoveList.add(r); }\n" +
               "    public static void registerOnKeyPress(Consumer<String> c) { _onKeyPressList.add(c); }\n" +
               "    public static boolean isKeyDown(String key)  { return Boolean.TRUE.equals(_keys.get(key.toUpperCase())); }\n" +
               "    public static boolean isMouseDown(String btn){ return switch(btn.toUpperCase()){case\"LEFT\"->_mLeft;case\"RIGHT\"->_mRight;case\"MIDDLE\"->_mMiddle;default->false;}; }\n" +
               "    public static int getUPS() { return _upsVal; }\n" +
               "    public static void registerCollision(VJObject a,VJObject b)  { _collisions.computeIfAbsent(a,k->Collections.newSetFromMap(new ConcurrentHashMap<>())).add(b); }\n" +
               "    public static void unregisterCollision(VJObject a,VJObject b){ Set<VJObject> s=_collisions.get(a);if(s!=null)s.remove(b); }\n" +
               "    public static void registerPhysics(VJObject obj) { _physicsObjects.add(obj); }\n" +
               "    public static boolean wouldOverlap(VJObject obj,int nx,int ny){\n" +
               "        Set<VJObject> targets=_collisions.get(obj);\n" +
               "        if(targets==null||targets.isEmpty()) return false;\n" +
               "        int aw=obj.getW(),ah=obj.getH();\n" +
               "        for(VJObject t:targets){int tw=t.getW(),th=t.getH();if(nx<t._x+tw&&nx+aw>t._x&&ny<t._y+th&&ny+ah>t._y)return true;}\n" +
               "        return false;\n" +
               "    }\n" +
               "    private static void applyPhysicsToObj(VJObject obj){\n" +
               "        if(obj._maxVy>0){obj._currentVy=Math.min(obj._currentVy+0.5f,obj._maxVy);int newY=(int)obj._y+(int)obj._currentVy;if(!wouldOverlap(obj,(int)obj._x,newY))obj._y=newY;else obj._currentVy=0;}\n" +
               "        if(obj._vx!=0){int newX=(int)obj._x+obj._vx;if(!wouldOverlap(obj,newX,(int)obj._y))obj._x=newX;}\n" +
               "    }\n" +
               "    public static double distanceFrom(VJObject obj){int sz=obj._size>0?obj._size:64;double dx=mouseX-(obj._x+sz/2.0),dy=mouseY-(obj._y+sz/2.0);return Math.sqrt(dx*dx+dy*dy);}\n" +
               "    public static boolean isTouchingObj(VJObject obj){int sz=obj._size>0?obj._size:64;return mouseX>=obj._x&&mouseX<=obj._x+sz&&mouseY>=obj._y&&mouseY<=obj._y+sz;}\n" +
               "    public static boolean isTouchingColor(String color){print(\"##VJ_CMD## QUERY_COLOR \"+color+\" \"+mouseX+\" \"+mouseY);return false;}\n" +
               "    public static void start(){\n" +
               "        Thread st=new Thread(()->{\n" +
               "            for(Runnable r:_onStartList){ try{r.run();}catch(Exception ignored){} }\n" +
               "        },\"VJ-OnStart\");\n" +
               "        st.setDaemon(true); st.start();\n" +
               "        Thread ut=new Thread(()->{\n" +
               "            while(!Thread.currentThread().isInterrupted()){\n" +
               "                try{\n" +
               "                    long t0=System.nanoTime();\n" +
               "                    for(VJObject obj:_physicsObjects) applyPhysicsToObj(obj);\n" +
               "                    for(VJObject obj:_rigidbodies) obj.rigidbody._step(obj);\n" +
               "                    tickColliders();\n" +
               "                    tickUiListeners();\n" +
               "                    _fireOnUpdate();\n" +
               "                    try { Camera._tickFollow(); } catch (Throwable ignoredCam) {}\n" +
               "                    _flush();\n" +
               "                    _upsTick.incrementAndGet();\n" +
               "                    long now=System.currentTimeMillis();\n" +
               "                    if(now-_upsTimer>=1000){_upsVal=(int)_upsTick.getAndSet(0);_upsTimer=now;}\n" +
               "                    long elapsed=(System.nanoTime()-t0)/1_000_000L;\n" +
               "                    long sleep=16L-elapsed; if(sleep>0) Thread.sleep(sleep);\n" +
               "                }catch(InterruptedException e){break;}catch(Exception ignored){}\n" +
               "            }\n" +
               "        });\n" +
               "        ut.setDaemon(true); ut.start();\n" +
               "        try{\n" +
               "            // Non apriamo qui un secondo BufferedReader su System.in: riusiamo\n" +
               "            // l'UNICO thread di lettura (creato da _startInputReader(), che gestisce\n" +
               "            // già KEY_DOWN/KEY_UP/CLICK/ecc.) e ci limitiamo ad attenderne la fine,\n" +
               "            // cosa che tiene comunque vivo questo thread (di solito il thread main)\n" +
               "            // finché il processo padre non chiude lo stdin — esattamente come faceva\n" +
               "            // prima il vecchio ciclo while(readLine()) inline.\n" +
               "            _startInputReader().join();\n" +
               "        }catch(InterruptedException ignored){}\n" +
               "    }\n" +
               "    public static void sendSceneCommand(String cmd) {\n" +
               "        print(\"##VJ_CMD## \" + cmd);\n" +
               "        _flush();\n" +
               "        try { Thread.sleep(8); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }\n" +
               "    }\n" +
               "    private static final java.util.Map<String,Double> _objState = new ConcurrentHashMap<>();\n" +
               "    public static void setObjDouble(String key, double val) { _objState.put(key, val); }\n" +
               "    public static double getObjDouble(String key) { return _objState.getOrDefault(key, 0.0); }\n" +
               "}\n";
    }

    /**
     * Group is the named container that Scene.group and _VJRuntime.getGroup hand out. The runtime
     * creates it through computeIfAbsent and keeps one instance per name, so repeated lookups with
     * the same name share one membership list.
     */
    public static String getVJGroupSource() {
        // Membership is an ordered copy-on-write list. add ignores null and objects already
        // present, so adding the same object twice keeps one entry. destroyAll, setVisible and
        // forEach walk a snapshot, so an action that adds or removes members does not disturb the
        // loop. getObjects returns the live list itself, not a copy. destroyAll calls kill on
        // every member, which emits OBJ_REMOVE and unregisters it from the runtime, then empties
        // the group, whereas clear only empties it. An object killed elsewhere stays listed until
        // removed.
        return "public class Group {\n" +
               "    private final String name;\n" +
               "    private final java.util.List<VJObject> _objects = new java.util.concurrent.CopyOnWriteArrayList<>();\n" +
               "    public Group(String name) { this.name = name; }\n" +
               "    public String getName() { return name; }\n" +
               "    public void add(VJObject o) { if (o != null && !_objects.contains(o)) _objects.add(o); }\n" +
               "    public void remove(VJObject o) { _objects.remove(o); }\n" +
               "    public boolean contains(VJObject o) { return _objects.contains(o); }\n" +
               "    public java.util.List<VJObject> getObjects() { return _objects; }\n" +
               "    public int size() { return _objects.size(); }\n" +
               "    public boolean isEmpty() { return _objects.isEmpty(); }\n" +
               "    public void clear() { _objects.clear(); }\n" +
               "    public void destroyAll() { for (VJObject o : _objects) o.kill(); _objects.clear(); }\n" +
               "    public void setVisible(boolean v) { for (VJObject o : _objects) o.visible(v); }\n" +
               "    public void forEach(java.util.function.Consumer<VJObject> action) { for (VJObject o : _objects) action.accept(o); }\n" +
               "}\n";
    }

    /**
     * A Rigidbody2D is created for every VJObject but stays out of the simulation until activate
     * registers its owner with the runtime. That happens on the first velocity, force, impulse,
     * gravity-scale, kinematic or dynamic call. setMass, setDrag and setStatic alone never
     * activate it.
     */
    public static String getVJRigidbodySource() {
        // The update loop calls _step on each registered body once per tick. A dynamic body adds
        // gravity times mass times gravityScale to the accumulated force, then divides by mass, so
        // mass cancels out for gravity: with the default gravity 0, 0.5, vy grows by 0.5 every
        // tick. Drag, clamped to 0 to 1, then multiplies velocity by one minus drag. Kinematic
        // bodies keep their velocity, and accumulated forces are cleared each tick either way.
        // Each axis is tested separately with wouldOverlap, so a blocked axis stops and zeroes its
        // velocity while the other still moves. setPosition then emits OBJ_SETPOS and flushes.
        return "public class Rigidbody2D {\n" +
               "    private final VJObject _owner;\n" +
               "    private double vx = 0, vy = 0;\n" +
               "    private double mass = 1;\n" +
               "    private double gravityScale = 1;\n" +
               "    private double drag = 0;\n" +
               "    private double angularDrag = 0;\n" +
               "    private String type = \"dynamic\"; // dynamic | kinematic | static\n" +
               "    private boolean rotationLocked = false;\n" +
               "    private double fx = 0, fy = 0;\n" +
               "    private boolean active = false;\n" +
               "\n" +
               "    public Rigidbody2D(VJObject owner) { _owner = owner; }\n" +
               "\n" +
               "    private void activate() { if (!active) { active = true; _VJRuntime.registerRigidbody(_owner); } }\n" +
               "\n" +
               "    public void   setVelocity(double x, double y) { vx = x; vy = y; activate(); }\n" +
               "    public double getVelocityX() { return vx; }\n" +
               "    public double getVelocityY() { return vy; }\n" +
               "    public void   addForce(double x, double y)  { fx += x; fy += y; activate(); }\n" +
               "    public void   addImpulse(double x, double y){ if (mass > 0) { vx += x / mass; vy += y / mass; } activate(); }\n" +
               "    public void   setMass(double m) { mass = Math.max(0.0001, m); }\n" +
               "    public double getMass() { return mass; }\n" +
               "    public void   setGravityScale(double g) { gravityScale = g; activate(); }\n" +
               "    public double getGravityScale() { return gravityScale; }\n" +
               "    public void   setDrag(double d) { drag = Math.max(0, Math.min(1, d)); }\n" +
               "    public double getDrag() { return drag; }\n" +
               "    public void   setAngularDrag(double d) { angularDrag = Math.max(0, Math.min(1, d)); }\n" +
               "    public double getAngularDrag() { return angularDrag; }\n" +
               "    public void   setStatic()    { type = \"static\";    vx = 0; vy = 0; }\n" +
               "    public void   setKinematic() { type = \"kinematic\"; activate(); }\n" +
               "    public void   setDynamic()   { type = \"dynamic\";   activate(); }\n" +
               "    public boolean isStatic()    { return \"static\".equals(type); }\n" +
               "    public boolean isKinematic() { return \"kinematic\".equals(type); }\n" +
               "    public boolean isDynamic()   { return \"dynamic\".equals(type); }\n" +
                "    public void    setRotationLocked(boolean v) { rotationLocked = v; }\n" +
                "    public boolean isRotationLocked() { return rotationLocked; }\n" +
               "\n" +
               "    /** Un tick del motore fisico: applica gravità/drag, integra la velocità\n" +
               "     *  e sposta l'oggetto (rispettando le collisioni già registrate). */\n" +
               "    public void _step(VJObject o) {\n" +
               "        if (isStatic()) return;\n" +
               "        if (isDynamic()) {\n" +
               "            double[] g = _VJRuntime.getGravity();\n" +
               "            fx += g[0] * mass * gravityScale;\n" +
               "            fy += g[1] * mass * gravityScale;\n" +
               "            vx += fx / mass;\n" +
               "            vy += fy / mass;\n" +
               "            if (drag > 0) { vx *= (1 - drag); vy *= (1 - drag); }\n" +
               "        }\n" +
               "        fx = 0; fy = 0;\n" +
               "        if (vx == 0 && vy == 0) return;\n" +
               "        double nx = o._x + vx, ny = o._y + vy;\n" +
               "        boolean blockedX = _VJRuntime.wouldOverlap(o, (int) nx, (int) o._y);\n" +
               "        boolean blockedY = _VJRuntime.wouldOverlap(o, (int) o._x, (int) ny);\n" +
               "        if (!blockedX) o._x = nx; else vx = 0;\n" +
               "        if (!blockedY) o._y = ny; else vy = 0;\n" +
               "        o.setPosition(o._x, o._y);\n" +
               "    }\n" +
               "}\n";
    }

    /**
     * Physics is a static alias for the runtime's single global gravity, which every dynamic
     * Rigidbody2D reads on each step, so one change affects all bodies.
     */
    public static String getPhysicsSource() {
        // gravity(x, y) replaces both components at once. gravity() returns a new two-element
        // array on every call, so writing into it does not change the stored gravity. Values are
        // velocity added per tick: the default 0, 0.5 adds half a unit of positive y velocity to
        // each dynamic body with gravityScale 1 on every tick.
        return "public class Physics {\n" +
               "    private Physics() {}\n" +
               "    public static void gravity(double x, double y) { _VJRuntime.setGravity(x, y); }\n" +
               "    public static double[] gravity() { return _VJRuntime.getGravity(); }\n" +
               "}\n";
    }

    /**
     * Layer values feed Collider's layer and mask fields. Each predefined layer occupies a single
     * distinct bit, so several can be combined with the bitwise or operator into one mask.
     */
    public static String getVJLayerSource() {
        // ALL is -1, with every bit set, so the default mask matches any layer; NONE is 0 and
        // matches nothing. bit(n) shifts 1 left by n, so bit(7) is 128, the first bit after UI.
        // Java masks int shift distances to five bits, so bit(32) wraps to 1, the same value as
        // DEFAULT. bit(31) gives the sign bit, a negative number.
        return "public class Layer {\n" +
               "    private Layer() {}\n" +
               "    public static final int DEFAULT    = 1;\n" +
               "    public static final int PLAYER     = 1 << 1;\n" +
               "    public static final int ENEMY      = 1 << 2;\n" +
               "    public static final int WORLD      = 1 << 3;\n" +
               "    public static final int PROJECTILE = 1 << 4;\n" +
               "    public static final int PICKUP     = 1 << 5;\n" +
               "    public static final int UI         = 1 << 6;\n" +
               "    public static final int ALL        = -1;\n" +
               "    public static final int NONE       = 0;\n" +
               "    /** Bit di un layer personalizzato oltre a quelli predefiniti (0-31). */\n" +
               "    public static int bit(int n) { return 1 << n; }\n" +
               "}\n";
    }

    /**
     * Collider holds one object's enabled, trigger, layer and mask settings. Every setter except
     * setEnabled(false) re-registers the owner with the runtime, so changing any setting puts the
     * owner into the collider tick even if no event handler was set. A disabled collider stays
     * registered but is skipped during the pair scan.
     */
    public static String getVJColliderSource() {
        // wants is symmetric: a pair is checked when either side's mask includes the other side's
        // layer. Example: a player with layer PLAYER (2) and mask ENEMY (4), and a wall with layer
        // WORLD (8) and mask DEFAULT (1). Here 4 and 8 share no bit, nor do 1 and 2, so the pair
        // is never tested. Giving the wall mask PLAYER makes 2 and 2 match, and the pair is tested
        // from the next tick. With the defaults, layer DEFAULT and mask ALL, every pair qualifies.
        // A trigger on either side turns the pair's events into trigger events.
        return "public class Collider {\n" +
               "    private final VJObject _owner;\n" +
               "    private boolean enabled = true;\n" +
               "    private boolean trigger = false;\n" +
               "    private int layer = Layer.DEFAULT;\n" +
               "    private int mask  = Layer.ALL;\n" +
               "\n" +
               "    public Collider(VJObject owner) { _owner = owner; }\n" +
               "\n" +
               "    public void    setEnabled(boolean v) { enabled = v; if (v) _VJRuntime.registerCollider(_owner); }\n" +
               "    public boolean isEnabled() { return enabled; }\n" +
               "    public void    setTrigger(boolean v) { trigger = v; _VJRuntime.registerCollider(_owner); }\n" +
               "    public boolean isTrigger() { return trigger; }\n" +
               "    public void    setLayer(int l) { layer = l; _VJRuntime.registerCollider(_owner); }\n" +
               "    public int     getLayer() { return layer; }\n" +
               "    public void    setMask(int m) { mask = m; _VJRuntime.registerCollider(_owner); }\n" +
               "    public int     getMask() { return mask; }\n" +
               "\n" +
               "    /** true se questo collider vuole rilevare l'altro (o viceversa). */\n" +
               "    boolean wants(Collider other) {\n" +
               "        return (mask & other.layer) != 0 || (other.mask & layer) != 0;\n" +
               "    }\n" +
               "}\n";
    }
}
