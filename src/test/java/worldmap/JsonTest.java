package worldmap;

import org.junit.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class JsonTest {

    @Test
    public void writeIsLosslessDeterministicAndNullsNonFinite() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("seed", 9_007_199_254_740_993L);   // not representable as a double
        m.put("scale", 0.1 + 0.2);
        m.put("nan", Double.NaN);
        m.put("pts", new ArrayList<>(List.of(1e-7, -3.0)));

        String s = Json.write(m);
        Map<String, Object> back = Json.parseObject(s);
        assertEquals(9_007_199_254_740_993L, back.get("seed"));
        assertEquals(0.1 + 0.2, back.get("scale"));
        assertTrue(back.containsKey("nan"));
        assertNull(back.get("nan"));
        assertEquals(Double.NaN, Json.num(back.get("nan"), Double.NaN), 0);
        assertEquals(List.of(1e-7, -3.0), back.get("pts"));
        assertEquals(s, Json.write(back));   // same text again, so TerrainParams.signature is stable
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedInputThrowsIllegalArgument() {
        Json.parseObject("{\"roads\":[1,2}");
    }
}
