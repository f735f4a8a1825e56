package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JsonClassesTest {

    @Test
    public void nestedValuesParseAsTheSameClasses() throws Exception {
        AllDataSnapshot snap = new AllDataSnapshot(
                "{\"data\":{\"speed\":{\"value\":42}},\"layers\":[[1,2],{\"on\":true}]}");
        AllDataSnapshot data = snap.getJSONObject("data");
        assertEquals(42, data.getObject("speed").getInt("value"));
        JsonArray layers = snap.getArray("layers");
        assertTrue(layers.getArray(0) instanceof JsonArray);
        assertTrue(layers.getJSONObject(1).getBoolean("on"));
        assertTrue(new JsonArray("[{\"a\":{}}]").getObject(0).getObject("a") instanceof AllDataSnapshot);
        // what a round trip through text keeps
        assertEquals(snap.toString(), new AllDataSnapshot(snap.toString()).toString());
    }

    @Test
    public void missingKeysGiveDefaultsOrNull() throws Exception {
        AllDataSnapshot snap = new AllDataSnapshot("{\"gear\":\"D\",\"clip\":null,\"n\":3}");
        assertEquals(-1, snap.getInt("gearRaw", -1));
        assertEquals(-1, snap.getInt("gear", -1));
        assertEquals(7000.0, snap.getDouble("maxRPM", 7000.0), 0);
        assertNull(snap.getString("offClip", null));
        assertNull(snap.getString("clip", null));
        assertEquals("D", snap.getString("gear", ""));
        assertEquals(3L, snap.getLong("n", 0L));
        assertNull(snap.getObject("gear"));
        assertNull(snap.getArray("missing"));
        assertTrue(snap.hasKey("clip") && !snap.hasKey("missing"));
    }

    @Test
    public void arraysBuildReadAndDefault() throws Exception {
        JsonArray radar = new JsonArray(new int[]{0, 3, 255});
        assertEquals(3, radar.length());
        assertEquals(255, radar.getInt(2));
        JsonArray point = new JsonArray("[0.5, \"x\"]");
        assertEquals(0.5, point.getDouble(0, 0.0), 0);
        assertEquals(0.0, point.getDouble(5, 0.0), 0);
        assertNull(point.getObject(1));
        JsonArray built = new JsonArray().add(new AllDataSnapshot().putInt("id", 4).putBoolean("on", true));
        assertEquals("[{\"id\":4,\"on\":true}]", built.toString());
    }
}
