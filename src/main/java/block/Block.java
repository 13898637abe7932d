/*
 * Node of a block program tree: a BlockType plus text fields, indexed input slots holding nested
 * blocks, body and else lists for wrapping blocks, a next link that chains a sequence, and canvas
 * position and size.
 */
package block;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class Block {
    public BlockType   type;
    public List<String> fields   = new ArrayList<>();   // valori dei campi testo
    public List<Block>  inputs   = new ArrayList<>();   // blocchi annidati (input)
    public Block        next;                            // blocco successivo nella sequenza
    public List<Block>  body     = new ArrayList<>();   // corpo (per C blocks)
    public List<Block>  elseBody = new ArrayList<>();   // else body
    public int x, y;   // posizione sul canvas (top-left)
    public int w, h;   // dimensioni calcolate
    public boolean deletable = true;

    public Block(BlockType type) {
        this.type = type;
        // Inizializza i campi con i valori di default separati da '|'
        String df = type.defaultField();
        // A default of "a|b" yields two fields. The empty check matters because "".split returns
        // one empty string, which would otherwise add a field.
        if (!df.isEmpty()) {
            for (String p : df.split("\\|")) fields.add(p);
        }
        // Pre-alloca input slots
        for (int i = 0; i < type.inputCount(); i++) inputs.add(null);
    }

    /**
     * Reads past the end return "" or null, and the setters pad with "" or null up to the index,
     * so indices beyond the current size never throw.
     */
    public String field(int i) { return i < fields.size() ? fields.get(i) : ""; }
    public void   setField(int i, String v) {
        while (fields.size() <= i) fields.add("");
        fields.set(i, v);
    }
    public Block input(int i) { return i < inputs.size() ? inputs.get(i) : null; }
    public void  setInput(int i, Block b) {
        while (inputs.size() <= i) inputs.add(null);
        inputs.set(i, b);
    }

    /**
     * Deep-copies fields, inputs, both bodies and the whole next chain. Position and size are not
     * copied, so the copy starts at 0,0 with zero size.
     */
    public Block copy() {
        Block b = new Block(type);
        b.fields   = new ArrayList<>(fields);
        b.inputs   = new ArrayList<>();
        for (Block inp : inputs) b.inputs.add(inp != null ? inp.copy() : null);
        b.body     = new ArrayList<>();
        for (Block bd : body) b.body.add(bd.copy());
        b.elseBody = new ArrayList<>();
        for (Block eb : elseBody) b.elseBody.add(eb.copy());
        if (next != null) b.next = next.copy();
        b.deletable = deletable;
        return b;
    }

    public Rectangle rect() { return new Rectangle(x, y, w, h); }
}
