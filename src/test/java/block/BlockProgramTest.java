/*
 * Builds one block tree that touches many block kinds and uses it to test the editor end to end.
 * The tests cover saving to text and reloading it, a plain mouse click on the canvas, generating
 * Java and compiling it with the runtime files, clearing user blocks around locked ones, and
 * running a generated program in its own JVM. Every test that needs the shared tree calls
 * program() afresh, so no test sees another's changes. The serialized text serves as a whole-tree
 * fingerprint.
 */
package block;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Test;

public class BlockProgramTest {

    /** Main with sound and video blocks, mouse rotation, a local variable chained by next, an empty slot and an
     *  else body; a click handler with an orientation print chained below it. */
    private static BlockCanvas program() {
        // The class body holds, in order, the object-creation block, main and the click handler,
        // which is why main is at body index 1 later.
        Block cls = new Block(BlockType.CLASS_DEF);
        cls.body.add(new Block(BlockType.VJ_OBJECT_NEW));
        Block main = new Block(BlockType.MAIN_METHOD);
        Block var = new Block(BlockType.VAR_INT);
        Block print = new Block(BlockType.SYSTEM_PRINTLN);
        Block concat = new Block(BlockType.CONCAT);
        Block text = new Block(BlockType.STRING_LIT);
        // One literal holds quotes, a bar, braces, angle brackets and a percent sign, so the
        // reload test checks that each of them survives escaping.
        text.setField(0, "a > b \"q\" | {x} 50%");
        concat.setInput(0, text);
        concat.setInput(1, new Block(BlockType.GET_MOUSE_ROT));
        print.setInput(0, concat);
        // Chained blocks hang off next rather than sitting in main.body, so main's body keeps
        // exactly two entries: this variable and the if/else.
        var.next = print;
        print.next = new Block(BlockType.SOUND_PLAY);
        print.next.next = new Block(BlockType.VIDEO_PLAY);
        Block x = new Block(BlockType.INT_LIT);
        x.setField(0, "55");
        // Slot 1 gets 55 and field 2 gets "20"; these become the x and y the compile test looks
        // for.
        print.next.next.setInput(1, x);
        print.next.next.setField(2, "20");
        print.next.next.next = new Block(BlockType.VIDEO_STOP);
        main.body.add(var);
        Block bg = new Block(BlockType.SCENE_BG);
        // Only input 1 is set and input 0 stays empty; the reload test expects that slot to come
        // back null.
        bg.setInput(1, new Block(BlockType.INT_LIT));
        Block ifElse = new Block(BlockType.IF_ELSE);
        ifElse.setInput(0, new Block(BlockType.BOOL_LIT));
        ifElse.body.add(bg);
        ifElse.elseBody.add(new Block(BlockType.VAR_STRING));
        main.body.add(ifElse);
        cls.body.add(main);
        Block click = new Block(BlockType.ON_CLICK);
        click.next = new Block(BlockType.SYSTEM_PRINTLN);
        click.next.setInput(0, new Block(BlockType.ORIENTED));
        cls.body.add(click);
        BlockCanvas canvas = new BlockCanvas("Main");
        canvas.addRootBlock(cls);
        return canvas;
    }

    /** The .vjblocks text reloads into the same tree: empty slots, escaped fields, next chains. */
    @Test
    public void savedLayoutReloadsAsSaved() {
        String saved = program().serializeToString();
        BlockCanvas reloaded = new BlockCanvas("Main");
        reloaded.loadFromSerialized(saved);
        assertEquals(saved, reloaded.serializeToString());

        // The class body's index 0 is the object-creation block, so index 1 is main.
        Block main = reloaded.getRootBlocks().get(0).body.get(1);
        assertEquals(2, main.body.size());
        // The println is reached through the variable's next link, not as a body entry.
        Block print = main.body.get(0).next;
        assertEquals(BlockType.SYSTEM_PRINTLN, print.type);
        assertEquals("a > b \"q\" | {x} 50%", print.input(0).input(0).field(0));
        assertEquals(BlockType.SOUND_PLAY, print.next.type);
        Block ifElse = main.body.get(1);
        assertEquals(BlockType.BOOL_LIT, ifElse.input(0).type);
        assertEquals(1, ifElse.elseBody.size());
        assertNull(ifElse.body.get(0).input(0));
        assertEquals(BlockType.INT_LIT, ifElse.body.get(0).input(1).type);
    }

    /** A click (press and release with no drag, as before a double-click edit) leaves the block in its slot. */
    @Test
    public void clickLeavesBlockInPlace() {
        BlockCanvas canvas = program();
        String before = canvas.serializeToString();
        // The path goes from the class to main, then to its first body entry (the int variable),
        // its next (println), that block's input 0 (concat) and finally concat's input 0 (the
        // string literal).
        Block text = canvas.getRootBlocks().get(0).body.get(1).body.get(0).next.input(0).input(0);
        // Press and release land on the same point just inside the literal, with no drag event
        // between them.
        for (int id : new int[]{ java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED })
            canvas.dispatchEvent(new java.awt.event.MouseEvent(canvas, id, 0, 0, text.x + 3, text.y + 3, 1, false,
                    java.awt.event.MouseEvent.BUTTON1));
        // If the press or release had detached or moved the literal, the serialized text would
        // differ.
        assertEquals(before, canvas.serializeToString());
    }

    /** Save's output (generated class plus runtime files) compiles; the video block reads its slots and fields. */
    @Test
    public void generatedProgramCompiles() throws Exception {
        File root = Files.createTempDirectory("blocks").toFile();
        File src = new File(root, "src/java");
        src.mkdirs();
        String code = BlockCodeGen.generate(program().getRootBlocks(), "Main", false);
        // the video block's x from its slot, y from its field, w and h from the defaults
        assertTrue(code, code.contains("VIDEO_PLAY src/resources/video.mp4 \" + (55) + \" \" + (20) + \" \" + (400) + \" \" + (300));"));
        Files.writeString(new File(src, "Main.java").toPath(), code);
        // This writes the runtime sources that the generated class compiles against; they are
        // gathered below from src/java and its VJentity folder.
        BlockEditorWindow.writeVJRuntimeFiles(root);

        List<String> args = new ArrayList<>(List.of("-d", new File(root, "bin").getPath()));
        // Only regular files at the top of src/java go in here, because the VJentity directory is
        // listed on its own.
        for (File f : src.listFiles()) if (f.isFile()) args.add(f.getPath());
        for (File f : new File(src, "VJentity").listFiles()) args.add(f.getPath());
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        // javac returns 0 only on success, and its diagnostics in err become the failure message.
        int rc = javac.run(null, null, err, args.toArray(new String[0]));
        assertEquals(err.toString(), 0, rc);
    }

    /** Clearing user blocks keeps a locked block chained after a user block in a body. */
    @Test
    public void clearKeepsLockedBlocksAfterUserBlocks() {
        Block cls = new Block(BlockType.CLASS_DEF);
        cls.deletable = false;
        Block main = new Block(BlockType.MAIN_METHOD);
        main.deletable = false;
        Block print = new Block(BlockType.SYSTEM_PRINTLN);
        // The locked method definition is not a body entry itself; it is chained after a deletable
        // println.
        print.next = new Block(BlockType.METHOD_DEF);
        print.next.deletable = false;
        main.body.add(print);
        cls.body.add(main);
        BlockCanvas canvas = new BlockCanvas("Main");
        canvas.addRootBlock(cls);
        // The class and main are locked as well, so only the println is removed.
        canvas.clearUserBlocks();
        assertEquals(1, main.body.size());
        // The locked block moves up into the body slot the println held, instead of being dropped
        // along with its chain.
        assertEquals(BlockType.METHOD_DEF, main.body.get(0).type);
    }

    /** A program with an update handler and no 2D object keeps running its handler after main returns. */
    @Test
    public void updateHandlerRunsWithoutObjects() throws Exception {
        Block cls = new Block(BlockType.CLASS_DEF);
        // Main's body is empty, so any output has to come from the update handler.
        cls.body.add(new Block(BlockType.MAIN_METHOD));
        Block update = new Block(BlockType.ON_UPDATE);
        Block sleep = new Block(BlockType.SYS_SLEEP);
        Block print = new Block(BlockType.SYSTEM_PRINTLN);
        Block text = new Block(BlockType.STRING_LIT);
        text.setField(0, "tick");
        print.setInput(0, text);
        // The handler sleeps, prints "tick" and exits; the single-line output check expects the
        // exit to end the process after one tick.
        sleep.next = print;
        print.next = new Block(BlockType.SYS_EXIT);
        update.body.add(sleep);
        cls.body.add(update);
        File root = Files.createTempDirectory("blocks").toFile();
        File src = new File(root, "src/java");
        src.mkdirs();
        Files.writeString(new File(src, "Main.java").toPath(), BlockCodeGen.generate(List.of(cls), "Main", false));
        File bin = new File(root, "bin");
        // Only Main.java is compiled, with no runtime files, so the generated class has to stand
        // alone.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", bin.getPath(),
                new File(src, "Main.java").getPath()));
        String javaExe = new File(System.getProperty("java.home"), "bin/java").getPath();
        // It uses the launcher of the JVM running the test, and merges stderr into the output so
        // that a stack trace fails the text check.
        Process p = new ProcessBuilder(javaExe, "-cp", bin.getPath(), "Main").redirectErrorStream(true).start();
        // waitFor returns false if the process is still alive after 20 seconds.
        assertTrue(p.waitFor(20, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals("tick", new String(p.getInputStream().readAllBytes()).trim());
    }
}
