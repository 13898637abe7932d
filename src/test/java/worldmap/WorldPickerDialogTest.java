package worldmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WorldPickerDialogTest {

    private static final MapSource OSM = MapSources.byId("osm");

    private static WorldPickerDialog.Result pick(BaseMap.Selection s, boolean roads, boolean reimport) {
        return WorldPickerDialog.resolve(s, OSM, roads, false, false, true, false, reimport);
    }

    /** Tiles already in the base are skipped, and come back only for a road re-import. */
    @Test public void selectionSkipsTilesAlreadyInTheBase() {
        BaseMap base = new BaseMap();
        base.zoom = 16;
        base.add(100, 100);
        base.add(101, 100);
        BaseMap.Selection s = base.select(16, 100 * 256, 100 * 256, 103 * 256, 102 * 256);
        WorldPickerDialog.Result r = pick(s, true, false);
        assertEquals(4, r.tiles.size());
        assertEquals(2, r.skippedExisting);
        assertEquals(0, r.reimportTiles.size());
        assertNull(WorldPickerDialog.problem(s, r, Double.NaN, Double.NaN));
        assertEquals(2, pick(s, true, true).reimportTiles.size());

        BaseMap.Selection old = base.select(16, 100 * 256, 100 * 256, 102 * 256, 101 * 256);
        assertEquals(WMLang.t("pick.err.already.roads"),
                WorldPickerDialog.problem(old, pick(old, true, false), Double.NaN, Double.NaN));
        assertEquals(WMLang.t("pick.err.already"),
                WorldPickerDialog.problem(old, pick(old, false, false), Double.NaN, Double.NaN));
        assertNull(WorldPickerDialog.problem(old, pick(old, true, true), Double.NaN, Double.NaN));
    }

    /** An area needing more road request cells than RoadImporter allows is refused while roads are on. */
    @Test public void tooManyRoadCellsIsRefused() {
        BaseMap.Selection s = new BaseMap().select(10, 540 * 256, 355 * 256, 700 * 256, 356 * 256);
        assertEquals(WMLang.f("pick.roads.toolarge", 160, RoadImporter.MAX_CELLS),
                WorldPickerDialog.problem(s, pick(s, true, false), 48, 10));
        assertNull(WorldPickerDialog.problem(s, pick(s, false, false), 48, 10));
    }
}
