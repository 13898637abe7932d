package editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CodeScanner — lightweight regex-based symbol extractor and unused-code detector.
 * 
 * Scans Java source code to find:
 *   - Declared classes, interfaces, enums, records
 *   - Declared methods (public, private, protected, static, abstract)
 *   - Declared fields / instance variables
 *   - Local variable declarations
 * 
 * Then flags methods and classes that are never referenced elsewhere in the code.
 */
public class CodeScanner {

    // ── Represents a discovered symbol (class, method, field, variable) ──────
    public static class Symbol {
        public final String name;
        public final String kind;      // "class","method","field","variable"
        public final String type;      // return type or var type (the class name itself for classes)
        public final String detail;    // additional info e.g. "method(int x) → void"
        public final int    definitionLine; // 1-based line number where defined

        public Symbol(String name, String kind, String type, String detail, int definitionLine) {
            this.name           = name;
            this.kind           = kind;
            this.type           = type;
            this.detail         = detail;
            this.definitionLine = definitionLine;
        }
    }

    // ── Represents a warning about unused code ────────────────────────────────
    public static class UnusedWarning {
        public final int    line;      // 1-based line number of the unused definition
        public final String message;   // human-friendly explanation
        public final String kind;      // "method","class"
        public UnusedWarning(int line, String message, String kind) {
            this.line    = line;
            this.message = message;
            this.kind    = kind;
        }
    }

    // ── Reserved words to skip when detecting symbols ─────────────────────────
    private static final Set<String> SKIP_NAMES = new HashSet<>(Arrays.asList(
        // Java keywords
        "if","else","for","while","do","switch","case","return","new","this","super",
        "true","false","null","class","interface","enum","void","try","catch","finally",
        "public","private","protected","static","final","abstract","synchronized",
        "throws","import","package","extends","implements","instanceof","break",
        "continue","default",
        // Common method names that are always "used" (framework/Swing conventions)
        "main","toString","equals","hashCode","compareTo","clone","finalize",
        "getClass","notify","notifyAll","wait","run","start","stop","init","destroy",
        "paint","update","sleep","print","println","out_println","out_print",
        "err_println","currentTimeMillis","nanoTime",
        // Swing/AWT callbacks
        "actionPerformed","mouseClicked","mousePressed","mouseReleased",
        "mouseEntered","mouseExited","keyPressed","keyReleased","keyTyped",
        "windowClosing","windowOpened","windowClosed","stateChanged","valueChanged",
        "insertUpdate","removeUpdate","changedUpdate","itemStateChanged",
        "focusGained","focusLost","componentResized","componentMoved",
        "componentShown","componentHidden"
    ));

    // ── Main scanning entry point ─────────────────────────────────────────────
    /**
     * Scans the given Java source code and returns all declared symbols.
     * Returns symbols sorted by name, ignoring case.
     */
    public static List<Symbol> scan(String code) {
        // Each name is kept once per kind because the seen key carries the kind. Overloads
        // collapse into the first method found. A field with an initializer also matches step 4
        // and is listed again as a variable.
        List<Symbol> symbols = new ArrayList<>();
        Set<String>  seen    = new HashSet<>();

        // 1. Classes / interfaces / enums / records
        Matcher cm = Pattern.compile(
            "^[ \\t]*(?:public\\s+|private\\s+|protected\\s+|static\\s+|abstract\\s+|final\\s+)*" +
            "(?:class|interface|enum|record)\\s+(\\w+)",
            Pattern.MULTILINE).matcher(code);
        while (cm.find()) {
            String name = cm.group(1);
            if (!SKIP_NAMES.contains(name) && seen.add("class:" + name)) {
                int line = countLines(code, cm.start());
                symbols.add(new Symbol(name, "class", name, "class " + name, line));
            }
        }

        // 2. Methods
        Matcher mm = Pattern.compile(
            "^[ \\t]*(?:(?:public|private|protected|static|final|synchronized|abstract|native)\\s+)+" +
            "([\\w<>\\[\\],\\s]+?)\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*(?:throws[^{;]+)?[{;]",
            Pattern.MULTILINE).matcher(code);
        // Only declarations that start with at least one modifier match. Methods without modifiers
        // are not found, and neither are constructors, since no type precedes the name. The
        // modifier run is greedy, so in "public static int f()" the return type is "int".
        while (mm.find()) {
            // Runs of whitespace in the type collapse to one space, so "Map<String,\n  Integer>"
            // reads "Map<String, Integer>".
            String retType = mm.group(1).trim().replaceAll("\\s+"," ");
            String name    = mm.group(2).trim();
            String params  = mm.group(3).trim();
            if (!SKIP_NAMES.contains(name) && !SKIP_NAMES.contains(retType)
                    && !retType.isEmpty() && seen.add("method:" + name)) {
                int line = countLines(code, mm.start());
                String sig = name + "(" + (params.isEmpty()?"":params) + ")";
                symbols.add(new Symbol(name, "method", retType, sig + " → " + retType, line));
            }
        }

        // 3. Fields / instance variables (private/public/protected with type annotation)
        Matcher fm = Pattern.compile(
            "^[ \\t]*(?:(?:private|public|protected|static|final|volatile|transient)\\s+)+" +
            "(int|double|float|long|boolean|char|byte|short|String|[A-Z]\\w*(?:<[^>]+>)?)\\s+(\\w+)\\s*(?:=|;)",
            Pattern.MULTILINE).matcher(code);
        // Field types are primitives, String, or a capitalised name with one level of type
        // arguments. Arrays and nested generics do not match.
        while (fm.find()) {
            String type = fm.group(1).trim();
            String name = fm.group(2).trim();
            if (!SKIP_NAMES.contains(name) && !SKIP_NAMES.contains(type) && seen.add("field:" + name)) {
                int line = countLines(code, fm.start());
                symbols.add(new Symbol(name, "field", type, type + " " + name, line));
            }
        }

        // 4. Local variable declarations (any "Type name =" occurrence)
        Matcher lm = Pattern.compile(
            "\\b(int|double|float|long|boolean|char|byte|short|String|var|[A-Z]\\w*(?:<[^>]+>)?)\\s+(\\w+)\\s*=",
            0).matcher(code);
        // This pattern is not anchored to line starts and needs no modifiers, so any "Type name ="
        // counts, including inside strings and comments. Parameters and declarations without an
        // initializer are not found.
        while (lm.find()) {
            String type = lm.group(1).trim();
            String name = lm.group(2).trim();
            if (!SKIP_NAMES.contains(name) && seen.add("var:" + name)) {
                int line = countLines(code, lm.start());
                symbols.add(new Symbol(name, "variable", type, type + " " + name, line));
            }
        }

        // Sorted by name ignoring case. List.sort is stable, so equal names keep scan order:
        // classes, methods, fields, then variables.
        symbols.sort(Comparator.comparing(s -> s.name.toLowerCase()));
        return symbols;
    }

    // ── Unused code detection ─────────────────────────────────────────────────
    /**
     * Analyzes code and returns warnings for method/class definitions that are
     * never called or instantiated anywhere in the file.
     * 
     * Detection logic:
     *   - For methods: look for `name(` anywhere outside the definition line
     *   - For classes: look for `new ClassName(`, `extends X`, `implements X`,
     *     `ClassName varName`, `instanceof X` or `ClassName.` outside the definition line
     */
    public static List<UnusedWarning> findUnused(String code) {
        List<UnusedWarning> warnings = new ArrayList<>();
        List<Symbol>        symbols  = scan(code);

        for (Symbol sym : symbols) {
            // Fields and variables are listed by scan but never reported as unused.
            if (!sym.kind.equals("method") && !sym.kind.equals("class")) continue;
            if (SKIP_NAMES.contains(sym.name)) continue;

            Pattern usePattern;
            if (sym.kind.equals("method")) {
                // Any call: name followed by an opening parenthesis
                usePattern = Pattern.compile("" + sym.name + "\\s*\\(");
            } else {
                // Class: check `new ClassName(`, `extends X`, `implements X`, `ClassName varName`
                usePattern = Pattern.compile("new\\s+" + sym.name + "\\s*\\(" +
                    "|extends\\s+" + sym.name +
                    "|implements\\s+" + sym.name +
                    "|" + sym.name + "\\s+\\w+" +
                    "|\\binstanceof\\s+" + sym.name +
                    "|" + sym.name + "\\.");
            }

            Matcher usageMatcher = usePattern.matcher(code);
            int usageCount = 0;
            int definitionPos = -1;
            int definitionEnd = -1;

            // Find definition location to exclude it
            try {
                // Approximate char position from line number
                int defLine = sym.definitionLine;
                int pos = 0;
                // The -1 limit keeps trailing empty lines so that line indexes agree with
                // countLines, and the +1 accounts for the '\n'. For "ab\ncde" and definition line
                // 2, the span is offsets 3 to 6.
                String[] lines = code.split("\n", -1);
                for (int i = 0; i < defLine - 1 && i < lines.length; i++) {
                    pos += lines[i].length() + 1;
                }
                definitionPos = pos;
                definitionEnd = defLine - 1 < lines.length ? pos + lines[defLine - 1].length() : pos;
            } catch (Exception ignored) { continue; }

            while (usageMatcher.find()) {
                // Don't count usage on the definition line itself
                if (usageMatcher.start() < definitionPos || usageMatcher.start() > definitionEnd) {
                    usageCount++;
                    break; // One usage is enough — symbol is used
                }
            }

            if (usageCount == 0) {
                String msg = sym.kind.equals("method")
                    ? "Method '" + sym.name + "' is defined but never called — its code won't execute"
                    : "Class '" + sym.name + "' is defined but never instantiated or extended";
                warnings.add(new UnusedWarning(sym.definitionLine, msg, sym.kind));
            }
        }
        return warnings;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private static int countLines(String text, int offset) {
        // Lines are 1-based: an offset just past the first '\n' gives 2, and offsets past the end
        // count the whole text.
        int line = 1;
        for (int i = 0; i < offset && i < text.length(); i++) {
            if (text.charAt(i) == '\n') line++;
        }
        return line;
    }
}
