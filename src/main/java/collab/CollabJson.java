/*
 * Turns plain Java values into one-line JSON text and parses JSON text back into maps, lists,
 * strings, numbers, booleans and null. encode walks the value recursively through write, and
 * writeString escapes every control character so the output never spans lines. parse runs a
 * single-use Parser, whose index i moves forward through the text, then checks that only
 * whitespace is left over. The parser's IllegalArgumentExceptions, including NumberFormatException
 * from number literals, are turned into IOException at that one place. The as* helpers read the
 * parsed tree without casts, falling back to empty or zero values when a field is missing or has
 * another type.
 */
package collab;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small JSON reader/writer shared by the collab and team protocols (one message per line).
 * Objects parse to LinkedHashMap (key order kept), arrays to ArrayList, whole numbers to Long,
 * decimals to Double. encode writes a single line: control characters are always escaped.
 */
public final class CollabJson {

    private CollabJson() {}

    /** Ordered, mutable map from alternating keys and values; null values are kept. */
    public static Map<String, Object> obj(Object... kv) {
        // Pairs come as key, value, key, value; an odd count would leave a key without a value.
        if (kv.length % 2 != 0) throw new IllegalArgumentException("obj: odd number of arguments");
        Map<String, Object> m = new LinkedHashMap<>();
        // Keys are turned into strings with String.valueOf, so a null key becomes "null". A
        // repeated key keeps its first position but takes the last value.
        for (int i = 0; i < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    /** Single-line JSON. Non-finite numbers are written as null; unknown types as their string. */
    public static String encode(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    /** Any JSON value; malformed input throws IOException. */
    public static Object parse(String s) throws IOException {
        // A null input fails like malformed text rather than with a NullPointerException.
        if (s == null) throw new IOException("JSON nullo");
        try {
            Parser p = new Parser(s);
            Object v = p.value();
            p.ws();
            // Trailing text after the first complete value is rejected, so "{} x" fails while "{}
            // " with only trailing whitespace passes.
            if (p.i < s.length()) throw p.error("testo in eccesso");
            return v;
        } catch (IllegalArgumentException e) {
            // The parse failure stays attached as the cause, and its message, which includes the
            // offset, is kept.
            throw new IOException("JSON non valido: " + e.getMessage(), e);
        }
    }

    /** A JSON object; anything else (or malformed input) throws IOException. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String s) throws IOException {
        Object v = parse(s);
        // Valid JSON that is not an object, such as "[1]" or "3", is rejected here as well.
        if (!(v instanceof Map)) throw new IOException("JSON non valido: oggetto atteso");
        return (Map<String, Object>) v;
    }

    /** The list itself, or an empty list for anything else (including null). */
    @SuppressWarnings("unchecked")
    public static List<Object> asList(Object o) {
        // The empty list returned for a non-list is new on each call, so adding to it does not
        // change the parsed tree.
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    /** The map itself, or an empty map for anything else (including null). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    /** A number's int value, 0 otherwise. */
    public static int asInt(Object o) {
        // Parsed whole numbers are Long, so values outside int range wrap under intValue; a Double
        // such as 2.9 truncates to 2.
        return o instanceof Number n ? n.intValue() : 0;
    }

    /** A number's double value, 0 otherwise. */
    public static double asDouble(Object o) {
        return o instanceof Number n ? n.doubleValue() : 0;
    }

    // ── Writing ──────────────────────────────────────────────────────────

    private static void write(StringBuilder sb, Object v) {
        // StringBuilder.append writes null, true and false as the JSON words of the same spelling.
        if (v == null || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Double || v instanceof Float) {
            // Infinity and NaN have no JSON form, so they are written as null.
            double d = ((Number) v).doubleValue();
            // Double/Float.toString is the shortest form that reads back to the same value.
            sb.append(Double.isFinite(d) ? v.toString() : "null");
        } else if (v instanceof Number) {
            // Integer, Long and other Number types are written with their toString.
            sb.append(v);
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                // Keys that are not strings are written through String.valueOf, so an Integer key
                // 5 becomes "5".
                writeString(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Iterable<?> it) {
            sb.append('[');
            boolean first = true;
            for (Object o : it) {
                if (!first) sb.append(',');
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else if (v.getClass().isArray()) {
            sb.append('[');
            for (int i = 0, n = Array.getLength(v); i < n; i++) {
                if (i > 0) sb.append(',');
                write(sb, Array.get(v, i));
            }
            sb.append(']');
        } else {
            // Anything else, including Character and enums, is written as its toString inside
            // quotes.
            writeString(sb, v.toString());
        }
    }

    private static void writeString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    // U+2028/2029 are escaped too, since some readers treat them as line breaks.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    // ── Parsing ──────────────────────────────────────────────────────────

    /** Recursive-descent parser; errors are IllegalArgumentException with the offset. */
    private static final class Parser {
        final String s;
        /**
         * Offset of the next unread character; each method leaves it just past what it consumed.
         */
        int i;

        Parser(String s) { this.s = s; }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " alla posizione " + i);
        }

        /**
         * Character.isWhitespace is used, so it accepts more whitespace characters than the four
         * that JSON defines.
         */
        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        Object value() {
            ws();
            if (i >= s.length()) throw error("fine inattesa");
            char c = s.charAt(i);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': return literal("true", Boolean.TRUE);
                case 'f': return literal("false", Boolean.FALSE);
                case 'n': return literal("null", null);
                default:
                    // Only the first character picks the number path; number() then decides
                    // whether the literal is valid.
                    if (c == '-' || (c >= '0' && c <= '9')) return number();
                    throw error("carattere inatteso '" + c + "'");
            }
        }

        Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            ws();
            // An empty object returns at once; any other object must start with a quoted key.
            if (i < s.length() && s.charAt(i) == '}') { i++; return m; }
            while (true) {
                ws();
                // A trailing comma, as in {"a":1,}, fails here because the loop expects another
                // key after every comma.
                if (i >= s.length() || s.charAt(i) != '"') throw error("chiave attesa");
                String k = string();
                ws();
                expect(':');
                // A repeated key replaces the earlier value, so {"a":1,"a":2} gives a=2.
                m.put(k, value());
                ws();
                // After each member comes either a comma and another member, or the closing brace;
                // anything else fails in expect.
                if (i < s.length() && s.charAt(i) == ',') { i++; continue; }
                expect('}');
                return m;
            }
        }

        List<Object> array() {
            List<Object> l = new ArrayList<>();
            i++;
            ws();
            // An empty array returns before value() is called, so "[]" does not fail on the
            // closing bracket.
            if (i < s.length() && s.charAt(i) == ']') { i++; return l; }
            while (true) {
                // A trailing comma, as in [1,], reaches value() with ']' and fails as an
                // unexpected character.
                l.add(value());
                ws();
                if (i < s.length() && s.charAt(i) == ',') { i++; continue; }
                expect(']');
                return l;
            }
        }

        String string() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (true) {
                // Reaching the end before a closing quote fails; the loop starts just past the
                // opening quote.
                if (i >= s.length()) throw error("stringa non chiusa");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (i >= s.length()) throw error("stringa non chiusa");
                char e = s.charAt(i++);
                switch (e) {
                    // An escaped solidus is accepted on input even though writeString never
                    // produces one.
                    case '"': case '\\': case '/': sb.append(e); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw error("escape \\u troncato");
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: throw error("escape non valido");
                }
            }
        }

        Object number() {
            int start = i;
            boolean decimal = false;
            // The leading sign is consumed before the loop, so a second '-' inside the loop marks
            // the literal as decimal.
            if (s.charAt(i) == '-') i++;
            while (i < s.length()) {
                char c = s.charAt(i);
                // The scan is loose: any run of digits, dots, exponent letters and signs is
                // collected, and the parse calls below reject bad shapes such as "1-2".
                if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') decimal = true;
                else if (c < '0' || c > '9') break;
                i++;
            }
            String t = s.substring(start, i);
            // NumberFormatException is an IllegalArgumentException, so a bad literal fails like
            // any other syntax error.
            if (!decimal) {
                // "12" gives Long 12; a whole number beyond long range such as
                // 99999999999999999999 falls through to Double 1.0E20.
                try { return Long.parseLong(t); } catch (NumberFormatException tooBig) { /* as decimal */ }
            }
            // "1.5e3" gives Double 1500.0. A lone "-" reaches here after failing as a long and
            // fails again, ending as a syntax error.
            return Double.parseDouble(t);
        }

        Object literal(String word, Object v) {
            // A partial word such as "tru" or "nul" is rejected; only the exact word is accepted.
            if (!s.startsWith(word, i)) throw error("valore non valido");
            i += word.length();
            return v;
        }

        void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw error("atteso '" + c + "'");
            i++;
        }
    }
}
