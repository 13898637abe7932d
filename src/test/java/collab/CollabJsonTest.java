/*
 * Checks that CollabJson puts a message on one line, and that it parses back with key order, nulls
 * and number types intact. Malformed or non-object input must raise IOException.
 */
package collab;

import org.junit.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class CollabJsonTest {

    @Test
    public void messageRoundTripKeepsOrderNullsAndNumberTypesOnOneLine() throws IOException {
        String line = CollabJson.encode(CollabJson.obj("type", "CURSOR", "path", null,
                "content", "a\n\"b\"\\\u2028", "line", 7, "x", 1.5, "users", List.of("u|#fff", true)));
        // Both the newline and U+2028 in the content must be escaped, so each message stays on one
        // line.
        assertFalse(line.contains("\n") || line.contains("\u2028"));

        Map<String, Object> m = CollabJson.parseObject(line);
        assertEquals(List.of("type", "path", "content", "line", "x", "users"), List.copyOf(m.keySet()));
        assertNull(m.get("path"));
        assertEquals("a\n\"b\"\\\u2028", m.get("content"));
        // Whole numbers parse as Long and decimals as Double; asInt narrows the Long back to an
        // int.
        assertEquals(7L, m.get("line"));
        assertEquals(1.5, m.get("x"));
        assertEquals(List.of("u|#fff", true), CollabJson.asList(m.get("users")));
        assertEquals(7, CollabJson.asInt(m.get("line")));
    }

    @Test
    public void malformedOrNonObjectLineThrowsIOException() {
        // Truncated input, a top-level array, trailing text, single-quoted keys, empty input and a
        // cut-off literal must each be rejected.
        for (String bad : new String[]{"{\"type\":", "[1,2]", "{} trailing", "{'a':1}", "", "nul"}) {
            try {
                CollabJson.parseObject(bad);
                fail("accepted: " + bad);
            } catch (IOException expected) {
                // TeamClient's handshake lets this propagate as a connection failure
            }
        }
    }
}
