/*
 * Defines every kind of block the editor offers and answers, per kind, each question the rest of
 * the program asks about it. The answers cover its shape (hat, value or statement), whether it
 * nests bodies, how many value sockets it has, whether it carries an editable text field and what
 * that field starts with, and its caption, colour, palette category and field width. Each answer
 * is a switch or an equality chain over the constants, so a new constant must be added to each
 * method by hand. Fields that hold several values separate them with '|', as the defaults show.
 */
package block;

import java.awt.Color;

/**
 * The banners group the constants for reading only; each query method below names the constants it
 * covers, so a banner does not decide behaviour. For example, IMPORT_REF sits under the hat banner
 * but isHat leaves it out.
 */
public enum BlockType {

    // ── hat blocks ───────────────────────────────────────────────────────────
    CLASS_DEF,
    /**
     * Unlike the other hats, MAIN_METHOD is missing from hasTextField, so it gets an empty default
     * field and 0 inputs. Its caption is the fixed main().
     */
    MAIN_METHOD,
    ON_UPDATE,
    ON_CLICK,
    ON_MOUSE_MOVE,
    /**
     * Captioned void, with a field defaulting to myMethod. METHOD_CALL refers to methods through
     * its own ClassName|methodName field instead.
     */
    METHOD_DEF,
    /**
     * IMPORT_REF is neither hat nor value, so isStatement reports it true. isImport is the only
     * query that singles it out, and its field packs three parts, defaulting to
     * ClassName|memberName|VAR.
     */
    IMPORT_REF,

    // ── output & system ──────────────────────────────────────────────────────
    SYSTEM_PRINTLN,

    // ── scene ────────────────────────────────────────────────────────────────
    SCENE_CLEAR,
    SCENE_CLEARP,
    SCENE_PRINT,
    SCENE_BG,
    CAMERA_POS,

    // ── VJObject ─────────────────────────────────────────────────────────────
    VJ_OBJECT_NEW,
    /**
     * The object and the image file both live in the field (player|player.png), so inputCount has
     * no case for it and returns 0.
     */
    VJ_SET_IMAGE,
    VJ_DRAW,
    VJ_REDRAW,
    VJ_SET_SIZE_OBJ,
    VJ_SET_COLOR_OBJ,
    VJ_SET_EFFECT,
    VJ_SET_LEVEL,

    // ── VJObject movement ────────────────────────────────────────────────────
    VJ_MOVE,
    VJ_SET_POS,
    VJ_SET_ROTATION,
    VJ_SET_X,
    VJ_SET_Y,
    VJ_CHANGE_X,
    VJ_CHANGE_Y,
    VJ_CHANGE_ROTATION,
    /**
     * POINT_TOWARDS takes no sockets. Its field holds the object name and, after '|', the target,
     * which defaults to MOUSE.
     */
    POINT_TOWARDS,

    // ── sound ────────────────────────────────────────────────────────────────
    SOUND_PLAY,
    SOUND_LOOP,
    SOUND_STOP,
    /**
     * SOUND_STOP_ALL has no field and no sockets, unlike the other sound blocks, which carry a
     * file name field.
     */
    SOUND_STOP_ALL,

    // ── video ────────────────────────────────────────────────────────────────
    VIDEO_PLAY,
    VIDEO_STOP,

    // ── control flow ─────────────────────────────────────────────────────────
    IF,
    IF_ELSE,
    FOR_LOOP,
    /**
     * WHILE_LOOP has a condition socket and a body but no text field, while FOR_LOOP has both a
     * socket and a field.
     */
    WHILE_LOOP,

    // ── variables ────────────────────────────────────────────────────────────
    VAR_INT,
    VAR_STRING,
    VAR_DOUBLE,
    VAR_BOOLEAN,
    ASSIGN,
    /**
     * METHOD_CALL is a statement with no sockets. Its whole target is the two-part field, and it
     * falls to the default colour.
     */
    METHOD_CALL,
    RETURN,

    // ── system io ────────────────────────────────────────────────────────────
    SYS_STOP_ON_EXIT,
    SYS_SLEEP, // pause the current thread for given milliseconds
    SYS_EXIT,

    // ── scene get ────────────────────────────────────────────────────────────
    CAM3D_GET_X,
    CAM3D_GET_Y,
    CAM3D_GET_Z,
    CAM3D_GET_YAW,
    CAM3D_GET_PITCH,

    // ── scene is ─────────────────────────────────────────────────────────────

    IS_MOUSE_MOVING_RIGHT,
    IS_MOUSE_MOVING_LEFT,
    IS_MOUSE_MOVING_UP,
    IS_MOUSE_MOVING_DOWN,

    // ── literals (value blocks - plug into sockets) ──────────────────────────
    STRING_LIT,
    INT_LIT,
    DOUBLE_LIT,
    BOOL_LIT,
    /**
     * VAR_READ is a value block whose field names the variable (default myVar). It has no colour
     * case, so it gets the default colour, and it is filed under Variables beside the
     * declarations.
     */
    VAR_READ,

    // ── 3d camera movement ───────────────────────────────────────────────────

    CAM3D_MOVE_FORWARD,
    CAM3D_MOVE_VERTICAL,
    CAM3D_MOVE_SIDE,

    // ── operators (value blocks) ─────────────────────────────────────────────
    CONCAT,
    ADD,
    SUB,
    MUL,
    DIV,
    MOD,

    // ── comparison (value blocks) ────────────────────────────────────────────
    EQ,
    NEQ,
    LT,
    GT,

    // ── logical (value blocks) ───────────────────────────────────────────────
    AND,
    OR,
    NOT,

    // ── chat colors & styles (value blocks - plug into println string socket) ─
    CHAT_COLOR, // color code constant: plug into CONCAT in String area
    CHAT_BG, // background code constant
    CHAT_FONT, // font style constant
    CHAT_RESET, // reset code

    // ── game/engine value blocks - drop into any socket ──────────────────────
    GET_UPS,
    GET_MOUSE,
    GET_SCREEN_W,
    GET_SCREEN_H,

    GET_KEY_PRESSED,
    GET_OBJ_X,
    GET_OBJ_Y,
    GET_OBJ_ROT,
    GET_OBJ_DIST,
    /**
     * IS_KEY carries a field defaulting to W and is captioned KEY_.
     */
    IS_KEY,
    IS_MOUSE_L,
    IS_MOUSE_R,
    IS_TOUCHING_MOUSE,
    IS_TOUCHING_COLOR,
    IS_TOUCHING_OBJ, // two VJObject name fields side by side
    GET_MOUSE_ROT,

    // ── math blocks - drop into any value socket ─────────────────────────────
    MATH_RANDOM,
    MATH_ABS,
    MATH_SQRT,
    MATH_MIN,
    MATH_MAX,
    CAST_INT,
    CAST_DBL,
    /**
     * Although it is listed among the math blocks, ORIENTED is filed under Is and shares the Is
     * blocks' 195,135,45 colour. Its field holds an object name and a direction, defaulting to
     * player|EAST.
     */
    ORIENTED,

    // ── VJObject3D ───────────────────────────────────────────────────────────
    VJ3D_OBJECT_NEW, // new VJObject3D(name, PrimitiveType)
    VJ3D_SET_POS, // setPos(name, x, y, z)
    VJ3D_SET_ROT, // setRotation(name, yaw, pitch, roll)
    VJ3D_SET_SCALE, // setScale(name, sx, sy, sz)
    VJ3D_SET_COLOR, // setColor(name, r, g, b)
    VJ3D_SET_TEXTURE, // setTexture(name, path)
    VJ3D_CLEAR_TEXTURE, // clearTexture(name)
    VJ3D_MOVE, // move(name, distance)
    VJ3D_REDRAW, // reDraw(name)
    VJ3D_CHANGE_X, // changeX(name, delta)
    VJ3D_CHANGE_Y, // changeY(name, delta)
    VJ3D_CHANGE_Z, // changeZ(name, delta)
    VJ3D_SET_BILLBOARD, // setBillboard(name, boolean)

    // ── Camera ───────────────────────────────────────────────────────────────
    CAM3D_SET_POS, // setPos(x, y, z)
    CAM3D_SET_ROT, // setRot(yaw, pitch)
    CAM3D_SET_FOV, // setFov(degrees)
    CAM3D_FOLLOW, // follow(name)
    CAM3D_STOP_FOLLOW, // stopFollow()

    // ── Light ────────────────────────────────────────────────────────────────
    LIGHT3D_SET_DIR, // Light.setDir(x, y, z)
    LIGHT3D_SET_AMBIENT, // Light.setAmbient(level 0.0-1.0)

    // ── Scene3D ──────────────────────────────────────────────────────────────
    SCENE3D_CLEAR, // Scene3D.clear()
    SCENE3D_SET_BG, // Scene3D.setBg(r, g, b)
    /**
     * SCENE3D_RESIZE has a text field plus two sockets, and defaultField has no case for it, so
     * its field starts empty.
     */
    SCENE3D_RESIZE,

    // ── HUD3D ────────────────────────────────────────────────────────────────
    HUD3D_RECT, // HUD.rect(x, y, w, h, r, g, b)
    /**
     * HUD3D_IMAGE has no text field, so all four of its inputs are sockets.
     */
    HUD3D_IMAGE,
    HUD3D_BAR, // HUD.bar(x, y, w, h, cur, max, r, g, b)

    // ── VJObject3D value reads (drop into any value socket) ───────────────────
    VJ3D_GET_X,
    VJ3D_GET_Y,
    VJ3D_GET_Z,

    /**
     * Ends the constant list. label and category throw for any constant they do not list, so both
     * must be updated together with a new constant. The other methods silently fall back to a
     * default instead.
     */
    ;

    // ── infer category ───────────────────────────────────────────────────────

    public boolean isHat() {
        // True for the six definition blocks that start a script. Each of them also passes
        // hasBody, and every one except MAIN_METHOD carries a name field.
        return this == CLASS_DEF || this == MAIN_METHOD || this == ON_UPDATE ||
               this == ON_CLICK || this == ON_MOUSE_MOVE || this == METHOD_DEF;
    }

    public boolean isValue() {
        // Value blocks are the ones that plug into another block's socket. The chain is written
        // out by hand, so a new reporter counts as a statement until it is added here. The
        // CAM3D_MOVE_* blocks, for instance, are absent and therefore count as statements.
        return this == STRING_LIT || this == INT_LIT || this == DOUBLE_LIT ||
               this == BOOL_LIT || this == VAR_READ || this == CONCAT ||
               this == ADD || this == SUB || this == MUL || this == DIV || this == MOD ||
               this == EQ || this == NEQ || this == LT || this == GT ||
               this == AND || this == OR || this == NOT ||
               this == CHAT_COLOR || this == CHAT_BG ||
               this == CHAT_FONT || this == CHAT_RESET || this == GET_MOUSE_ROT ||
               this == CAM3D_GET_X || this == CAM3D_GET_Y || this == CAM3D_GET_Z ||
               this == CAM3D_GET_YAW || this == CAM3D_GET_PITCH ||
               this == IS_MOUSE_MOVING_RIGHT || this == IS_MOUSE_MOVING_LEFT ||
               this == IS_MOUSE_MOVING_UP || this == IS_MOUSE_MOVING_DOWN ||
               this == GET_UPS || this == GET_MOUSE || this == GET_SCREEN_W ||
               this == GET_SCREEN_H || this == GET_KEY_PRESSED ||
               this == GET_OBJ_X || this == GET_OBJ_Y ||
               this == GET_OBJ_ROT || this == GET_OBJ_DIST ||
               this == IS_KEY || this == IS_MOUSE_L || this == IS_MOUSE_R ||
               this == IS_TOUCHING_MOUSE || this == IS_TOUCHING_COLOR || this == IS_TOUCHING_OBJ ||
               this == MATH_RANDOM || this == MATH_ABS || this == MATH_SQRT ||
               this == MATH_MIN || this == MATH_MAX ||
               this == CAST_INT || this == CAST_DBL ||
               this == ORIENTED ||
               this == VJ3D_GET_X || this == VJ3D_GET_Y || this == VJ3D_GET_Z;
    }

    public boolean isStatement() {
        // This is the complement of the two lists above. Anything neither hat nor value is a
        // statement, including declarations, IMPORT_REF, HUD calls and any newly added constant.
        // isHat and isValue share no constant, so exactly one of the three queries is true for
        // each constant.
        return !isHat() && !isValue();
    }

    public boolean isImport() {
        // IMPORT_REF also passes isStatement, so this is the only query that tells it apart from
        // ordinary statements.
        return this == IMPORT_REF;
    }

    // ── body slots ───────────────────────────────────────────────────────────

    public boolean hasBody() {
        // The blocks that hold bodies are the six hats plus the four control-flow blocks. IF and
        // the loops are statements, so having a body does not imply being a hat.
        return this == CLASS_DEF || this == MAIN_METHOD || this == ON_UPDATE ||
               this == ON_CLICK || this == ON_MOUSE_MOVE || this == METHOD_DEF ||
               this == IF || this == IF_ELSE || this == FOR_LOOP || this == WHILE_LOOP;
    }

    public boolean hasElseBody() {
        // Only IF_ELSE has a second body. It also passes hasBody, so it carries two bodies where
        // IF carries one.
        return this == IF_ELSE;
    }

    public boolean isClassLevelVar() {
        // Marks the six declarations: the four typed variables and both object constructors. All
        // six are statements, and all carry a field holding the name. For the constructors the
        // field also holds a type after '|', such as cube|CUBE.
        return this == VAR_INT || this == VAR_STRING || this == VAR_DOUBLE ||
               this == VAR_BOOLEAN || this == VJ_OBJECT_NEW || this == VJ3D_OBJECT_NEW;
    }

    // ── input sockets ────────────────────────────────────────────────────────

    public int inputCount() {
        // Counts only the value sockets. Names and other fixed text go in the field reported by
        // hasTextField, so a block's full argument list is its field parts plus these sockets. Any
        // constant without a case gets 0, including literals, hats and blocks such as
        // VJ_SET_IMAGE.
        switch (this) {
            // SYSTEM_PRINTLN has no text field, so the text to print can only come through this
            // one socket.
            case SYSTEM_PRINTLN:
            case VJ_SET_SIZE_OBJ:
                return 1;
            case VJ_DRAW:
                return 2;
            case VJ_SET_COLOR_OBJ:
                return 3;
            case VJ_SET_EFFECT:
                return 1; // effect type
            case VJ_SET_LEVEL:
                return 1;
            // Each of these has a name field defaulting to player. The single socket therefore
            // takes the number applied to that object.
            case VJ_MOVE:
            case VJ_SET_ROTATION:
            case VJ_SET_X:
            case VJ_SET_Y:
            case VJ_CHANGE_X:
            case VJ_CHANGE_Y:
            case VJ_CHANGE_ROTATION:
                return 1; // name + value
            case SOUND_PLAY:
            case SOUND_LOOP:
            case SOUND_STOP:
                return 1; // filename
            case VIDEO_PLAY:
                // VIDEO_PLAY also has a text field, whose default video.mp4|0|0|400|300 holds five
                // parts in the same order as these sockets.
                return 5; // path | x | y | w | h  (size input)
            case IF:
            case IF_ELSE:
            case FOR_LOOP:
            case WHILE_LOOP:
                // For FOR_LOOP this one socket sits beside a text field that defaults to i.
                return 1; // condition
            // ASSIGN shares the two-socket count with the binary operators, even though it also
            // has a text field defaulting to myVar.
            case ASSIGN:
            case CONCAT: // left + right
            case ADD:
            case SUB:
            case MUL:
            case DIV:
            case MOD:
            case EQ:
            case NEQ:
            case LT:
            case GT:
            case AND:
            case OR:
            case MATH_MIN:
            case MATH_MAX:
                return 2;
            case NOT:
            case MATH_ABS:
            case MATH_SQRT:
            case CAST_INT:
            case CAST_DBL:
            // RETURN and SYS_SLEEP have no text field, so this socket is their whole input.
            case RETURN:
            case SYS_SLEEP:
                return 1;
            case CAMERA_POS:
            case VJ_SET_POS:
                return 2; // x | y
            case SCENE_BG:
                return 3; // r | g | b
            case SCENE_PRINT:
                // SCENE_PRINT has no text field, so all four of these parts arrive through
                // sockets.
                return 4; // x | y | name | text
            case CAM3D_MOVE_FORWARD:
            case CAM3D_MOVE_VERTICAL:
            case CAM3D_MOVE_SIDE: {
                return 1;
            }

            // IS_TOUCHING_COLOR has no field, so its three sockets carry the whole colour.
            case IS_TOUCHING_COLOR: {
                return 3;
            }
            // IS_TOUCHING_OBJ reports one socket, while its field defaults to the two names
            // player|other.
            case IS_TOUCHING_OBJ: {
                return 1;
            }
            // The object name comes from the field (default cube), which leaves three sockets for
            // the value triple.
            case VJ3D_SET_POS:
            case VJ3D_SET_ROT:
            case VJ3D_SET_SCALE:
            case VJ3D_SET_COLOR:
                return 3; // object | v1 | v2 | v3
            case VJ3D_MOVE:
            case VJ3D_CHANGE_X:
            case VJ3D_CHANGE_Y:
            case VJ3D_CHANGE_Z:
                return 1; // object | value
            case CAM3D_SET_POS:
                return 3; // x | y | z
            case CAM3D_SET_ROT:
                return 2; // yaw | pitch
            case CAM3D_SET_FOV:
                return 1; // degrees
            case LIGHT3D_SET_DIR:
                return 3; // x | y | z
            case LIGHT3D_SET_AMBIENT:
                return 1; // 0.0-1.0
            case SCENE3D_SET_BG:
                return 3; // r | g | b
            case SCENE3D_RESIZE:
                // SCENE3D_RESIZE also has a text field, so its two sockets take the remaining
                // values.
                return 2; // name | w | h

            // The HUD blocks have no text field, so every argument is a socket: 7 for rect, 4 for
            // image and 9 for bar.
            case HUD3D_RECT:
                return 7; // x | y | w | h | r | g | b
            case HUD3D_IMAGE:
                return 4;
            case HUD3D_BAR:
                return 9; // x | y | w | h | cur | max | r | g | b
            // Returned for every constant not listed above, including all hats except none, all
            // literals and the no-argument statements.
            default:
                return 0;
        }
    }

    // ── text field ───────────────────────────────────────────────────────────

    public boolean hasTextField() {
        // True when the block shows an editable field, whose starting text comes from
        // defaultField. Multi-part fields separate parts with '|'. MAIN_METHOD, IF, WHILE_LOOP,
        // the operators and the HUD blocks are not listed, so they have no field.
        return this == STRING_LIT || this == INT_LIT || this == DOUBLE_LIT ||
               this == BOOL_LIT || this == VAR_READ || this == CHAT_COLOR ||
               this == CHAT_BG || this == CHAT_FONT || this == IS_KEY ||
               this == VAR_INT || this == VAR_STRING || this == VAR_DOUBLE || this == VAR_BOOLEAN ||
               this == METHOD_DEF || this == CLASS_DEF || this == ON_UPDATE ||
               this == ON_CLICK || this == ON_MOUSE_MOVE || this == ASSIGN ||
               this == METHOD_CALL || this == VIDEO_PLAY || this == SOUND_PLAY || this == SOUND_LOOP
               || this == SOUND_STOP ||
               this == GET_MOUSE_ROT || this == FOR_LOOP || this == VJ_SET_LEVEL || this == VJ_SET_EFFECT ||
               this == VJ_OBJECT_NEW || this == VJ_SET_IMAGE ||
               this == VJ_DRAW || this == VJ_REDRAW || this == VJ_SET_SIZE_OBJ || this == VJ_SET_COLOR_OBJ ||
               this == VJ_MOVE || this == VJ_SET_POS || this == VJ_SET_ROTATION ||
               this == VJ_SET_X || this == VJ_SET_Y ||
               this == VJ_CHANGE_X || this == VJ_CHANGE_Y || this == VJ_CHANGE_ROTATION ||
               this == GET_OBJ_X || this == GET_OBJ_Y || this == GET_OBJ_ROT ||
               this == GET_OBJ_DIST || this == IS_TOUCHING_MOUSE ||
               this == IS_TOUCHING_OBJ || this == POINT_TOWARDS ||
               this == ORIENTED || // field holds "objectName|MODE"
               this == VJ3D_OBJECT_NEW ||
               this == VJ3D_SET_POS || this == VJ3D_SET_ROT || this == VJ3D_SET_SCALE ||
               this == VJ3D_SET_COLOR || this == VJ3D_SET_TEXTURE || this == VJ3D_CLEAR_TEXTURE ||
               this == VJ3D_MOVE || this == VJ3D_REDRAW ||
               this == VJ3D_CHANGE_X || this == VJ3D_CHANGE_Y || this == VJ3D_CHANGE_Z ||
               this == VJ3D_SET_BILLBOARD ||
               this == CAM3D_SET_POS || this == CAM3D_SET_ROT || this == CAM3D_SET_FOV ||
               this == CAM3D_FOLLOW ||
               this == LIGHT3D_SET_DIR || this == LIGHT3D_SET_AMBIENT ||
               this == SCENE3D_SET_BG || this == SCENE3D_RESIZE ||
               // also used for VJObject3D name field
               this == VJ3D_GET_X || this == VJ3D_GET_Y || this == VJ3D_GET_Z ||
               this == IMPORT_REF; // format: ClassName|memberName|VAR
    }

    /**
     * Supplies the starting text of a block's field, with one '|' part per value. A constant with
     * no case gets the empty string. That covers the blocks without a field, and also
     * field-bearing ones such as CAM3D_SET_POS, CAM3D_SET_ROT, CAM3D_SET_FOV, LIGHT3D_SET_DIR,
     * LIGHT3D_SET_AMBIENT, SCENE3D_SET_BG and SCENE3D_RESIZE, whose fields start empty.
     */
    public String defaultField() {
        switch (this) {
            case CLASS_DEF:
                return "Main";
            case ON_UPDATE:
                return "update";
            case ON_CLICK:
                return "onClick";
            case ON_MOUSE_MOVE:
                return "onMouseMove";
            case METHOD_DEF:
                return "myMethod";
            case IMPORT_REF:
                return "ClassName|memberName|VAR";
            case VJ_OBJECT_NEW:
                return "player|RECTANGLE"; // name | type
            case VJ_SET_IMAGE:
                return "player|player.png"; // name | filename
            case VJ_DRAW:
            case VJ_REDRAW:
            case VJ_SET_SIZE_OBJ:
            case VJ_SET_COLOR_OBJ:
                return "player"; // name only
            // VJ_SET_EFFECT keeps only the name here, yet it is still given a 150-wide field in
            // textFieldSnapWidth.
            case VJ_SET_EFFECT:
                return "player"; // name only, effect is an input slot
            case VJ_SET_LEVEL:
                return "player";
            case VJ_MOVE:
            case VJ_SET_POS:
            case VJ_SET_ROTATION:
            case VJ_SET_X:
            case VJ_SET_Y:
                return "player";
            case VJ_CHANGE_X:
            case VJ_CHANGE_Y:
            case VJ_CHANGE_ROTATION:
                return "player";
            case POINT_TOWARDS:
                return "player|MOUSE"; // name | target
            case SOUND_PLAY:
            case SOUND_LOOP:
            case SOUND_STOP:
                return "sound.wav";
            case VIDEO_PLAY:
                // Five parts in the order given by inputCount's VIDEO_PLAY comment: file, then x
                // 0, y 0, width 400 and height 300.
                return "video.mp4|0|0|400|300";
            case FOR_LOOP:
                return "i";
            case VAR_INT:
                return "myInt";
            case VAR_STRING:
                return "myStr";
            case VAR_DOUBLE:
                return "myDouble";
            case VAR_BOOLEAN:
                return "myBool";
            case ASSIGN:
                return "myVar";
            case METHOD_CALL:
                return "ClassName|methodName";
            case STRING_LIT:
                return "hello";
            case INT_LIT:
                return "0";
            case DOUBLE_LIT:
                return "0.0";
            case BOOL_LIT:
                return "true";
            case VAR_READ:
                return "myVar";
            case CHAT_COLOR:
            case CHAT_BG:
                return "RED";
            case CHAT_FONT:
                return "BOLD";
            case GET_MOUSE_ROT:
                return "player";
            case GET_OBJ_X:
            case GET_OBJ_Y:
            case GET_OBJ_ROT:
            case GET_OBJ_DIST:
                return "player";
            case IS_KEY:
                return "W";
            case IS_TOUCHING_MOUSE:
                return "player";
            case IS_TOUCHING_OBJ:
                return "player|other"; // two-field format
            // CAM3D_FOLLOW and the three 3D getters share the single-name default, so each starts
            // by pointing at an object called cube.
            case CAM3D_FOLLOW:
            case VJ3D_GET_X:
            case VJ3D_GET_Y:
            case VJ3D_GET_Z:
                return "cube"; // field holds 3D object name
            case VJ3D_OBJECT_NEW:
                return "cube|CUBE"; // name | type
            case VJ3D_SET_POS:
            case VJ3D_SET_ROT:
            case VJ3D_SET_SCALE:
            case VJ3D_SET_COLOR:
                return "cube"; // field = object name
            case VJ3D_SET_TEXTURE:
                return "cube|texture.png"; // name | path
            case VJ3D_CLEAR_TEXTURE:
            case VJ3D_MOVE:
            case VJ3D_REDRAW:
            case VJ3D_CHANGE_X:
            case VJ3D_CHANGE_Y:
            case VJ3D_CHANGE_Z:
                return "cube";
            case VJ3D_SET_BILLBOARD:
                return "cube|false"; // name | true/false
            // These explicit empty strings match the default branch's result. None of these
            // constants is in hasTextField.
            case GET_KEY_PRESSED:
            case GET_UPS:
            case GET_MOUSE:
            case GET_SCREEN_W:
            case GET_SCREEN_H:
            case IS_MOUSE_L:
            case IS_MOUSE_R:
            case MATH_RANDOM:
                return "";
            case ORIENTED:
                return "player|EAST"; // objectName | direction
            default:
                return "";
        }
    }

    // ── display label ────────────────────────────────────────────────────────

    public String label() {
        // Returns the caption drawn on a block. Several read like code (Sound.play,
        // Camera.setPos), and a few end in an underscore (COLOR_, BG_, FONT_, KEY_); those blocks
        // carry a field defaulting to RED, BOLD or W.
        switch (this) {
            case CLASS_DEF:
                return "class";
            case MAIN_METHOD:
                return "main()";
            case ON_UPDATE:
                return "@onUpdate";
            case ON_CLICK:
                return "@onClick";
            case ON_MOUSE_MOVE:
                return "@onMouseMove";
            case METHOD_DEF:
                return "void";
            case IMPORT_REF:
                return "import";
            case SYSTEM_PRINTLN:
                return "system out println";
            case SCENE_CLEAR:
                return "Scene.clear()";
            case SCENE_CLEARP:
                return "Scene.clearP()";
            case SCENE_PRINT:
                return "Scene.print";
            case SCENE_BG:
                return "Scene.bg";
            case CAMERA_POS:
                return "camera pos";
            case VJ_OBJECT_NEW:
                return "new VJObject";
            case VJ_SET_IMAGE:
                return "set image";
            case VJ_DRAW:
                return "draw";
            case VJ_REDRAW:
                return "redraw";
            case VJ_SET_SIZE_OBJ:
                return "setSize";
            case VJ_SET_COLOR_OBJ:
                return "setColor";
            case VJ_SET_EFFECT:
                return "setEffect";
            case VJ_SET_LEVEL:
                return "setLevel";
            case VJ_MOVE:
                return "move";
            case VJ_SET_POS:
                return "setPos";
            case VJ_SET_ROTATION:
                return "setRotation";
            case VJ_SET_X:
                return "setX";
            case VJ_SET_Y:
                return "setY";
            case VJ_CHANGE_X:
                return "changeX";
            case VJ_CHANGE_Y:
                return "changeY";
            case VJ_CHANGE_ROTATION:
                return "changeRotation";
            case POINT_TOWARDS:
                return "pointTowards";
            case SOUND_PLAY:
                return "Sound.play";
            case SOUND_LOOP:
                return "Sound.loop";
            case SOUND_STOP:
                return "Sound.stop";
            case SOUND_STOP_ALL:
                return "Sound.stopAll()";
            case VIDEO_PLAY:
                return "Video.play";
            case VIDEO_STOP:
                return "Video.stop()";
            case IF:
                return "if";
            case IF_ELSE:
                return "if/else";
            case FOR_LOOP:
                // FOR_LOOP is captioned repeat, so the caption does not match the constant name;
                // the same is true of ASSIGN (set) and METHOD_DEF (void).
                return "repeat";
            case WHILE_LOOP:
                return "while";
            case VAR_INT:
                return "int";
            case VAR_STRING:
                return "String";
            case VAR_DOUBLE:
                return "double";
            case VAR_BOOLEAN:
                return "boolean";
            case ASSIGN:
                return "set";
            case METHOD_CALL:
                return "call";
            case RETURN:
                return "return";
            case SYS_STOP_ON_EXIT:
                return "stop on exit";
            case SYS_SLEEP:
                return "sleep (ms)";
            case SYS_EXIT:
                return "exit";
            case CAM3D_GET_X:
                return "Camera.getX";
            case CAM3D_GET_Y:
                return "Camera.getY";
            case CAM3D_GET_Z:
                return "Camera.getZ";
            case CAM3D_GET_YAW:
                return "Camera.getYaw";
            case CAM3D_GET_PITCH:
                return "Camera.getPitch";
            case IS_MOUSE_MOVING_RIGHT:
                return "mouse→right?";
            case IS_MOUSE_MOVING_LEFT:
                return "mouse→left?";
            case IS_MOUSE_MOVING_UP:
                return "mouse→up?";
            case IS_MOUSE_MOVING_DOWN:
                return "mouse→down?";
            case STRING_LIT:
                return "\" \"";
            case INT_LIT:
                return "#";
            case DOUBLE_LIT:
                return "#.#";
            case BOOL_LIT:
                return "bool";
            case VAR_READ:
                return "var";
            case CAM3D_MOVE_FORWARD:
                return "Camera.moveForward";
            case CAM3D_MOVE_VERTICAL:
                return "Camera.moveVertical";
            case CAM3D_MOVE_SIDE:
                return "Camera.moveSide";
            case CONCAT:
                return "join +";
            case ADD:
                return "+";
            case SUB:
                // SUB, MUL, DIV and NEQ use the typographic characters − × ÷ ≠ rather than ASCII.
                // Any comparison against these labels needs the same characters.
                return "−";
            case MUL:
                return "×";
            case DIV:
                return "÷";
            case MOD:
                return "%";
            case EQ:
                return "=";
            case NEQ:
                return "≠";
            case LT:
                return "<";
            case GT:
                return ">";
            case AND:
                return "and";
            case OR:
                return "or";
            case NOT:
                return "not";
            case CHAT_COLOR:
                return "COLOR_";
            case CHAT_BG:
                return "BG_";
            case CHAT_FONT:
                return "FONT_";
            case CHAT_RESET:
                return "RESET";
            case GET_UPS:
                return "fps";
            case GET_MOUSE:
                return "mousePos";
            case GET_SCREEN_W:
                return "screenW";
            case GET_SCREEN_H:
                return "screenH";
            case GET_KEY_PRESSED:
                return "keyPressed";
            case GET_OBJ_X:
                return "getX";
            case GET_OBJ_Y:
                return "getY";
            case GET_OBJ_ROT:
                return "getRotation";
            case GET_OBJ_DIST:
                return "distanceTo";
            case IS_KEY:
                return "KEY_";
            case IS_MOUSE_L:
                return "MOUSE_LEFT";
            case IS_MOUSE_R:
                return "MOUSE_RIGHT";
            case IS_TOUCHING_MOUSE:
                return "touchingMouse?";
            case IS_TOUCHING_COLOR:
                return "touchingColor?";
            case IS_TOUCHING_OBJ:
                return "touchingObj?";
            case GET_MOUSE_ROT:
                return "mouseRot";
            case MATH_RANDOM:
                return "random()";
            case MATH_ABS:
                return "abs";
            case MATH_SQRT:
                return "sqrt";
            case MATH_MIN:
                return "min";
            case MATH_MAX:
                return "max";
            case CAST_INT:
                return "(int)";
            case CAST_DBL:
                return "(double)";
            case ORIENTED:
                return "oriented";
            case VJ3D_OBJECT_NEW:
                return "new VJObject3D";
            case VJ3D_SET_POS:
                return "3D setPos";
            case VJ3D_SET_ROT:
                return "3D setRotation";
            case VJ3D_SET_SCALE:
                return "3D setScale";
            case VJ3D_SET_COLOR:
                return "3D setColor";
            case VJ3D_SET_TEXTURE:
                return "3D setTexture";
            case VJ3D_CLEAR_TEXTURE:
                return "3D clearTexture";
            case VJ3D_MOVE:
                return "3D move";
            case VJ3D_REDRAW:
                return "3D reDraw";
            case VJ3D_CHANGE_X:
                return "3D changeX";
            case VJ3D_CHANGE_Y:
                return "3D changeY";
            case VJ3D_CHANGE_Z:
                return "3D changeZ";
            case VJ3D_SET_BILLBOARD:
                return "3D setBillboard";
            case CAM3D_SET_POS:
                return "Camera.setPos";
            case CAM3D_SET_ROT:
                return "Camera.setRot";
            case CAM3D_SET_FOV:
                return "Camera.setFov";
            case CAM3D_FOLLOW:
                return "Camera.follow";
            case CAM3D_STOP_FOLLOW:
                return "Camera.stopFollow()";
            case LIGHT3D_SET_DIR:
                return "Light.setDir";
            case LIGHT3D_SET_AMBIENT:
                return "Light.setAmbient";
            case SCENE3D_CLEAR:
                return "Scene3D.clear()";
            case SCENE3D_SET_BG:
                return "Scene3D.setBg";
            case SCENE3D_RESIZE:
                return "Scene3D.resize";
            case HUD3D_RECT:
                return "HUD.rect";
            case HUD3D_IMAGE:
                return "HUD.image";
            case HUD3D_BAR:
                return "HUD.bar";
            case VJ3D_GET_X:
                return "3D getX";
            case VJ3D_GET_Y:
                return "3D getY";
            case VJ3D_GET_Z:
                return "3D getZ";
            // Each current constant has a case, so this is reached only by a constant added
            // without a label.
            default:
                throw new IllegalArgumentException("unmapped: " + this);
        }
    }

    // ── color theme ──────────────────────────────────────────────────────────

    public Color color() {
        // Picks each block's fill as an RGB triple and builds a new Color on every call. Colours
        // are shared by family rather than unique: 20,160,140 covers the camera getters, moves and
        // setters, and 195,135,45 covers the mouse-direction blocks, the Is queries and ORIENTED.
        // METHOD_CALL, RETURN, SYS_SLEEP, SYS_STOP_ON_EXIT and VAR_READ have no case and get the
        // default 85,95,125.
        switch (this) {
            case CLASS_DEF:
            case MAIN_METHOD:
            case METHOD_DEF:
                return new Color(55, 57, 78); // navy
            case ON_UPDATE:
            case ON_CLICK:
            case ON_MOUSE_MOVE:
                return new Color(195, 115, 20); // amber
            case IMPORT_REF:
                return new Color(30, 110, 80); // teal-green
            case SYSTEM_PRINTLN:
                return new Color(55, 145, 205); // blue
            case SCENE_CLEAR:
            case SCENE_CLEARP:
            case SCENE_PRINT:
            case SCENE_BG:
            case CAMERA_POS:
                return new Color(115, 75, 205); // purple
            case VJ_OBJECT_NEW:
            case VJ_SET_IMAGE:
                return new Color(30, 90, 180); // deep blue - data
            case VJ_DRAW:
            case VJ_REDRAW:
            case VJ_SET_SIZE_OBJ:
            case VJ_SET_COLOR_OBJ:
            case VJ_SET_EFFECT:
            case VJ_SET_LEVEL:
                return new Color(45, 115, 215); // med blue - display
            case VJ_MOVE:
            case VJ_SET_POS:
            case VJ_SET_ROTATION:
            case VJ_SET_X:
            case VJ_SET_Y:
            case VJ_CHANGE_X:
            case VJ_CHANGE_Y:
            case VJ_CHANGE_ROTATION:
            case POINT_TOWARDS:
                // The Motion blocks reuse the display blue 45,115,215, so Rendering and Motion
                // blocks look alike and only category separates them.
                return new Color(45, 115, 215); // same as VJ object
            case SOUND_PLAY:
            case SOUND_LOOP:
            case SOUND_STOP:
            case SOUND_STOP_ALL:
                return new Color(165, 75, 165); // violet
            case VIDEO_PLAY:
            case VIDEO_STOP:
                return new Color(140, 60, 140); // darker violet
            case IF:
            case IF_ELSE:
            case FOR_LOOP:
            case WHILE_LOOP:
                return new Color(200, 95, 18); // orange
            case VAR_INT:
            case VAR_STRING:
            case VAR_DOUBLE:
            case VAR_BOOLEAN:
            case ASSIGN:
                return new Color(195, 105, 18); // orange-dark
            case SYS_EXIT:
                return new Color(180, 40, 40); // red
            case CAM3D_GET_X:
            case CAM3D_GET_Y:
            case CAM3D_GET_Z:
            case CAM3D_GET_YAW:
            case CAM3D_GET_PITCH:
                return new Color(20, 160, 140);
            case IS_MOUSE_MOVING_RIGHT:
            case IS_MOUSE_MOVING_LEFT:
            case IS_MOUSE_MOVING_UP:
            case IS_MOUSE_MOVING_DOWN:
                return new Color(195, 135, 45);
            case STRING_LIT:
            case INT_LIT:
            case DOUBLE_LIT:
            case BOOL_LIT:
                return new Color(65, 155, 65); // green
            case CAM3D_MOVE_FORWARD:
            case CAM3D_MOVE_VERTICAL:
            case CAM3D_MOVE_SIDE:
                return new Color(20, 160, 140); // teal

            case CONCAT:
            case ADD:
            case SUB:
            case MUL:
            case DIV:
            case MOD:
            case EQ:
            case NEQ:
            case LT:
            case GT:
            case AND:
            case OR:
            case NOT:
            case MATH_RANDOM:
            case MATH_ABS:
            case MATH_SQRT:
            case MATH_MIN:
            case MATH_MAX:
            case CAST_INT:
            case CAST_DBL:
                // Operators get 55,165,55, which is close to but not equal to the literals'
                // 65,155,65.
                return new Color(55, 165, 55); // green
            case CHAT_COLOR:
            case CHAT_BG:
            case CHAT_FONT:
            case CHAT_RESET:
                return new Color(165, 95, 75); // brownish-orange
            case GET_UPS:
            case GET_MOUSE:
            case GET_SCREEN_W:
            case GET_SCREEN_H:
            case GET_KEY_PRESSED:
            case GET_OBJ_X:
            case GET_OBJ_Y:
            case GET_OBJ_ROT:
            case GET_OBJ_DIST:
                return new Color(75, 175, 95); // lighter green - query blocks
            case IS_KEY:
            case IS_MOUSE_L:
            case IS_MOUSE_R:
            case IS_TOUCHING_MOUSE:
            case IS_TOUCHING_COLOR:
            case IS_TOUCHING_OBJ:
                return new Color(195, 135, 45); // amber-yellow - boolean queries
            // GET_MOUSE_ROT has its own case, but it returns the same query green, 75,175,95, as
            // the Get blocks above.
            case GET_MOUSE_ROT:
                return new Color(75, 175, 95);
            case VJ3D_OBJECT_NEW:
            case VJ3D_SET_POS:
            case VJ3D_SET_ROT:
            case VJ3D_SET_SCALE:
            case VJ3D_SET_COLOR:
            case VJ3D_SET_TEXTURE:
            case VJ3D_CLEAR_TEXTURE:
            case VJ3D_MOVE:
            case VJ3D_REDRAW:
            case VJ3D_CHANGE_X:
            case VJ3D_CHANGE_Y:
            case VJ3D_CHANGE_Z:
            case VJ3D_SET_BILLBOARD:
                return new Color(0, 130, 180); // sky-blue - 3D objects
            case CAM3D_SET_POS:
            case CAM3D_SET_ROT:
            case CAM3D_SET_FOV:
            case CAM3D_FOLLOW:
            case CAM3D_STOP_FOLLOW:
                return new Color(20, 160, 140); // teal - camera
            case LIGHT3D_SET_DIR:
            case LIGHT3D_SET_AMBIENT:
                return new Color(200, 170, 30); // gold - light
            case SCENE3D_CLEAR:
            case SCENE3D_SET_BG:
            case SCENE3D_RESIZE:
                return new Color(100, 60, 180); // deep purple - scene
            case HUD3D_RECT:
            case HUD3D_IMAGE:
            case HUD3D_BAR:
                return new Color(60, 140, 100); // forest green - HUD
            case VJ3D_GET_X:
            case VJ3D_GET_Y:
            case VJ3D_GET_Z:
                return new Color(0, 160, 200); // cyan - 3D reads
            case ORIENTED:
                return new Color(195, 135, 45);
            default:
                return new Color(85, 95, 125);
        }
    }

    // ── palette category ────────────────────────────────────────────────────

    public String category() {
        // Names the palette group each block is listed under. Groups do not line up with colours
        // or banners: the CAM3D_MOVE_* blocks land in Scene beside the 2D scene blocks, and Get
        // and Is each gather blocks from two separate case lists. VAR_READ joins Variables, and
        // METHOD_CALL and RETURN join System.
        switch (this) {
            case CLASS_DEF:
            case MAIN_METHOD:
            case ON_UPDATE:
            case ON_CLICK:
            case ON_MOUSE_MOVE:
            case METHOD_DEF:
                return "Events";
            case IMPORT_REF:
                return "Import";
            case SYSTEM_PRINTLN:
                return "Output";
            case SCENE_CLEAR:
            case SCENE_CLEARP:
            case SCENE_PRINT:
            case SCENE_BG:
            case CAMERA_POS:
                return "Scene";
            case VJ_OBJECT_NEW:
            case VJ_SET_IMAGE:
                return "VJObject";
            case VJ_DRAW:
            case VJ_REDRAW:
            case VJ_SET_SIZE_OBJ:
            case VJ_SET_COLOR_OBJ:
            case VJ_SET_EFFECT:
            case VJ_SET_LEVEL:
                return "Rendering";
            case VJ_MOVE:
            case VJ_SET_POS:
            case VJ_SET_ROTATION:
            case VJ_SET_X:
            case VJ_SET_Y:
            case VJ_CHANGE_X:
            case VJ_CHANGE_Y:
            case VJ_CHANGE_ROTATION:
            case POINT_TOWARDS:
                return "Motion";
            case SOUND_PLAY:
            case SOUND_LOOP:
            case SOUND_STOP:
            case SOUND_STOP_ALL:
                return "Sound";
            case VIDEO_PLAY:
            case VIDEO_STOP:
                return "Video";
            case IF:
            case IF_ELSE:
            case FOR_LOOP:
            case WHILE_LOOP:
                return "Control";
            case VAR_INT:
            case VAR_STRING:
            case VAR_DOUBLE:
            case VAR_BOOLEAN:
            case ASSIGN:
            case VAR_READ:
                return "Variables";
            case SYS_EXIT:
            case METHOD_CALL:
            case RETURN:
            case SYS_STOP_ON_EXIT:
            case SYS_SLEEP:
                return "System";
            case STRING_LIT:
            case INT_LIT:
            case DOUBLE_LIT:
            case BOOL_LIT:
                return "Literals";
            case CAM3D_GET_X:
            case CAM3D_GET_Y:
            case CAM3D_GET_Z:
            case CAM3D_GET_YAW:
            case CAM3D_GET_PITCH:
                return "Get";
            case IS_MOUSE_MOVING_RIGHT:
            case IS_MOUSE_MOVING_LEFT:
            case IS_MOUSE_MOVING_UP:
            case IS_MOUSE_MOVING_DOWN:
                return "Is";
            case CAM3D_MOVE_FORWARD:
            case CAM3D_MOVE_VERTICAL:
            case CAM3D_MOVE_SIDE:
                return "Scene";
            case CONCAT:
            case ADD:
            case SUB:
            case MUL:
            case DIV:
            case MOD:
            case EQ:
            case NEQ:
            case LT:
            case GT:
            case AND:
            case OR:
            case NOT:
            case MATH_RANDOM:
            case MATH_ABS:
            case MATH_SQRT:
            case MATH_MIN:
            case MATH_MAX:
            case CAST_INT:
            case CAST_DBL:
                return "Operators";
            case CHAT_COLOR:
            case CHAT_BG:
            case CHAT_FONT:
            case CHAT_RESET:
                return "Chat";
            case GET_UPS:
            case GET_MOUSE:
            case GET_SCREEN_W:
            case GET_SCREEN_H:
            case GET_KEY_PRESSED:
            case GET_OBJ_X:
            case GET_OBJ_Y:
            case GET_OBJ_ROT:
            case GET_OBJ_DIST:
            case GET_MOUSE_ROT:
                return "Get";
            case IS_KEY:
            case IS_MOUSE_L:
            case IS_MOUSE_R:
            case IS_TOUCHING_MOUSE:
            case IS_TOUCHING_COLOR:
            case IS_TOUCHING_OBJ:
                return "Is";
            case VJ3D_OBJECT_NEW:
            case VJ3D_SET_POS:
            case VJ3D_SET_ROT:
            case VJ3D_SET_SCALE:
            case VJ3D_SET_COLOR:
            case VJ3D_SET_TEXTURE:
            case VJ3D_CLEAR_TEXTURE:
            case VJ3D_MOVE:
            case VJ3D_REDRAW:
            case VJ3D_CHANGE_X:
            case VJ3D_CHANGE_Y:
            case VJ3D_CHANGE_Z:
            case VJ3D_SET_BILLBOARD:
                return "3D Object";
            case CAM3D_SET_POS:
            case CAM3D_SET_ROT:
            case CAM3D_SET_FOV:
            case CAM3D_FOLLOW:
            case CAM3D_STOP_FOLLOW:
                return "3D Camera";
            case LIGHT3D_SET_DIR:
            case LIGHT3D_SET_AMBIENT:
                return "3D Light";
            case SCENE3D_CLEAR:
            case SCENE3D_SET_BG:
            case SCENE3D_RESIZE:
                return "3D Scene";
            case HUD3D_RECT:
            case HUD3D_IMAGE:
            case HUD3D_BAR:
                return "3D HUD";
            case VJ3D_GET_X:
            case VJ3D_GET_Y:
            case VJ3D_GET_Z:
                return "3D Get";
            case ORIENTED:
                return "Is";
            // As with label, each current constant has a case, so a constant added without a
            // category throws here.
            default:
                throw new IllegalArgumentException("unmapped: " + this);
        }
    }

    /**
     * Gives the field width for each block. IMPORT_REF's three-part field gets 200, a group of
     * mostly two-part fields such as name|type or name|file gets 150, and VJ_SET_LEVEL gets 90.
     * The camera, light, 3D scene and 3D object blocks get 80, and every other constant gets 75,
     * including the blocks that have no field at all.
     */
    public int textFieldSnapWidth() {
        switch (this) {
            case IMPORT_REF:
                return 200;
            case VJ_OBJECT_NEW:
            case VJ_SET_IMAGE:
            case VJ_SET_EFFECT:
            case POINT_TOWARDS:
            case METHOD_CALL:
            case ORIENTED: // ORIENTED — always shows two fields
            case VJ3D_OBJECT_NEW:
            case VJ3D_SET_TEXTURE:
                return 150;
            case VJ_SET_LEVEL:
                return 90;
            case CAM3D_SET_POS:
            case CAM3D_SET_ROT:
            case CAM3D_SET_FOV:
            case CAM3D_FOLLOW:

            // The blank line does not break the fall-through, so CAM3D_FOLLOW and the camera
            // setters above share the 80 result with these blocks.
            case LIGHT3D_SET_DIR:
            case LIGHT3D_SET_AMBIENT:
            case SCENE3D_SET_BG:
            case SCENE3D_RESIZE:
            case VJ3D_SET_POS:
            case VJ3D_SET_ROT:
            case VJ3D_SET_SCALE:
            case VJ3D_SET_COLOR:
            case VJ3D_CLEAR_TEXTURE:
            case VJ3D_MOVE:
            case VJ3D_REDRAW:
            case VJ3D_CHANGE_X:
            case VJ3D_CHANGE_Y:
            case VJ3D_CHANGE_Z:
            case VJ3D_SET_BILLBOARD:
            case VJ3D_GET_X:
            case VJ3D_GET_Y:
            case VJ3D_GET_Z:
                return 80;
            default:
                // IS_TOUCHING_OBJ, whose field holds two names, is not listed above, so it takes
                // this default width.
                return 75;
        }
    }
}
