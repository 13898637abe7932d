/*
 * Holds a fixed catalog of image assets and answers listing and filtering queries over it. Each
 * entry is a display name, a relative path string and a category. The static initializer fills one
 * shared list in the order written, and every query reads that list, so results keep insertion
 * order. add is public, so entries appended later at runtime also show up in getAll, getCategories
 * and search. Paths are stored as given and are neither checked nor loaded here.
 */
package block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class AssetRegistry {

    /**
     * Immutable value for one catalog entry. Every category comparison in this class is exact and
     * case-sensitive, so entries group together only when their category strings are spelled
     * identically.
     */
    public record AssetEntry(String name, String path, String category) {}

    /**
     * Declared before the static block below because static initializers run in textual order; the
     * block's add calls would otherwise find this list still null.
     */
    private static final List<AssetEntry> ASSETS = new ArrayList<>();

    static {
        // ── Elements ───────────────────────────────────────────────────────
        add("Copper", "assets/elements/copper.png", "Elements");
        add("Iron", "assets/elements/Iron.png", "Elements");
        add("Gold", "assets/elements/gold.png", "Elements");
        add("Nail", "assets/elements/nail.png", "Elements");
        add("Flower", "assets/elements/flower.png", "Elements");
        add("Key", "assets/elements/key.png", "Elements");
        add("Log", "assets/elements/log.png", "Elements");
        add("Planks", "assets/elements/planks.png", "Elements");
        add("Rock", "assets/elements/rock.png", "Elements");
        add("Rope", "assets/elements/rope.png", "Elements");
        add("The rock", "assets/elements/the_rock.png", "Elements");

        // ── Entityes ───────────────────────────────────────────────────────
        add("Enemy", "assets/entityes/enemy.png", "Entityes");
        add("Player", "assets/entityes/player.png", "Entityes");
        add("Skeleton", "assets/entityes/skeleton.png", "Entityes");
        add("Slime", "assets/entityes/slime.png", "Entityes");
        add("Wolf", "assets/entityes/wolf.png", "Entityes");

        // ── Food ───────────────────────────────────────────────────────────
        add("Aple", "assets/food/aple.png", "Food");
        add("Berries", "assets/food/berries.png", "Food");
        add("Blue potion", "assets/food/blue_potion.png", "Food");
        add("Red potion", "assets/food/red_potion.png", "Food");
        add("Bread", "assets/food/bread.png", "Food");
        add("Carot", "assets/food/carot.png", "Food");
        add("Chese", "assets/food/chese.png", "Food");
        add("Chiken", "assets/food/chiken.png", "Food");
        add("Drink", "assets/food/drink.png", "Food");
        add("Fish", "assets/food/fish.png", "Food");
        add("Honey", "assets/food/honey.png", "Food");
        add("Potato", "assets/food/potato.png", "Food");
        add("Mushroom", "assets/food/mushroom.png", "Food");
        add("Soup", "assets/food/soup.png", "Food");
        add("Steak", "assets/food/steak.png", "Food");
        add("Tomato", "assets/food/tomato.png", "Food");

        // ── Items ──────────────────────────────────────────────────────────
        add("Axe", "assets/items/axe.png", "Items");
        add("Sword", "assets/items/sword.png", "Items");
        add("Bow", "assets/items/bow.png", "Items");
        add("Gun", "assets/items/gun.png", "Items");
        add("Ring", "assets/items/ring.png", "Items");
        add("Scroll", "assets/items/Scroll.png", "Items");
        add("Sheild", "assets/items/sheild.png", "Items");
        add("Spear", "assets/items/spear.png", "Items");
        add("Torch", "assets/items/torch.png", "Items");

        // ── Map ────────────────────────────────────────────────────────────
        add("City road", "assets/map/city_road.png", "Map");
        add("Road", "assets/map/road.png", "Map");
        add("Desert", "assets/map/desert.png", "Map");
        add("Savana", "assets/map/savana.png", "Map");

        // ── Nature ─────────────────────────────────────────────────────────
        add("Birch", "assets/nature/birch.png", "Nature");
        add("Bush", "assets/nature/bush.png", "Nature");
        add("Cactus", "assets/nature/cactus.png", "Nature");
        add("Palm", "assets/nature/palm.png", "Nature");
        add("Pine", "assets/nature/pine.png", "Nature");
        add("Tree", "assets/nature/tree.png", "Nature");

        // ── Sky ────────────────────────────────────────────────────────────
        add("Clear sky", "assets/skys/clear_sky.png", "Sky");
        add("Cloudy sky", "assets/skys/cloudy_sky.png", "Sky");
        add("Nigth sky", "assets/skys/nigth_sky.png", "Sky");
        add("Sunset sky", "assets/skys/sunset_sky.png", "Sky");
        add("sky", "assets/skys/sky.png", "Sky");

        // ── Texture ────────────────────────────────────────────────────────
        add("Dirt", "assets/texture/dirt.png", "Texture");
        add("Coblestone", "assets/texture/coblestone.png", "Texture");
        add("Coarset dirt", "assets/texture/coarset_dirt.png", "Texture");
        add("Dry dirt", "assets/texture/dry_dirt.png", "Texture");
        add("Flowers", "assets/texture/flowers.png", "Texture");
        add("Grass", "assets/texture/grass.png", "Texture");
        add("Ice", "assets/texture/ice.png", "Texture");
        add("Iron plate", "assets/texture/iron_plate.png", "Texture");
        add("Lava", "assets/texture/lava.png", "Texture");
        add("Leaves", "assets/texture/leaves.png", "Texture");
        add("Mossy stone", "assets/texture/mossy_stone.png", "Texture");
        add("Obsidian", "assets/texture/obsidian.png", "Texture");
        add("Sand", "assets/texture/sand.png", "Texture");
        add("Skin", "assets/texture/skin.png", "Texture");
        add("Stone", "assets/texture/stone.png", "Texture");
        add("Stone brick", "assets/texture/stone_brick.png", "Texture");
        add("Stone flor", "assets/texture/stone_flor.png", "Texture");
        add("Stone tiles", "assets/texture/stone_tiles.png", "Texture");
        add("Tiles", "assets/texture/tiles.png", "Texture");
        add("Tissue", "assets/texture/tissue.png", "Texture");
        add("Wather", "assets/texture/weather.png", "Texture");
        add("Wood", "assets/texture/wood.png", "Texture");
        add("Wood flor", "assets/texture/wood_flor.png", "Texture");
        add("Wood planks", "assets/texture/wood_plancs.png", "Texture");

        // ── Ui ─────────────────────────────────────────────────────────────
        add("Bar", "assets/ui/bar.png", "Ui");
        add("Button", "assets/ui/button.png", "Ui");
        add("Button disable", "assets/ui/button_disable.png", "Ui");
        add("Button hover", "assets/ui/button_hover.png", "Ui");
        add("Button pressed", "assets/ui/button_presed.png", "Ui");
        add("Circle", "assets/ui/circle.png", "Ui");
        add("Circle big", "assets/ui/circle_big.png", "Ui");
        add("Drop down", "assets/ui/dropdown.png", "Ui");
        add("Hotbar", "assets/ui/hotbar.png", "Ui");
        add("Inventory", "assets/ui/inventory.png", "Ui");
        add("Popup", "assets/ui/popup.png", "Ui");
        add("Rhombus", "assets/ui/rhombus.png", "Ui");
        add("Sound bar", "assets/ui/sound_bar.png", "Ui");
        add("Square", "assets/ui/square.png", "Ui");
        add("Square big", "assets/ui/square_big.png", "Ui");
        add("Stats", "assets/ui/stats.png", "Ui");
        add("Toplip", "assets/ui/toplip.png", "Ui");
        add("Window", "assets/ui/window.png", "Ui");

        // ── ui ──────────────────────────────────────────────────────────────
        add("Visual java", "logo.png", "ui");

        // ── Vehicle ─────────────────────────────────────────────────────────
        add("Blue car", "assets/vehicles/blue_car.png", "Vehicle");
        add("Blue car front", "assets/vehicles/blue_car_front.png", "Vehicle");
        add("Green car", "assets/vehicles/green_car.png", "Vehicle");
        add("Green car front", "assets/vehicles/Green_car_front.png", "Vehicle");
        add("Tank", "assets/vehicles/t_34.png", "Vehicle");
    }

    /**
     * Appends one entry without any duplicate check, so adding the same name twice yields two
     * entries, and both are returned by getAll and search.
     */
    public static void add(String name, String path, String category) {
        ASSETS.add(new AssetEntry(name, path, category));
    }

    /**
     * Returns a read-only view rather than a copy: callers cannot modify it, but entries passed to
     * add afterwards still appear in it.
     */
    public static List<AssetEntry> getAll() {
        return Collections.unmodifiableList(ASSETS);
    }

    /**
     * Builds a fresh list with the "All" pseudo-category first, followed by each distinct category
     * in natural String order. Sorting is case-sensitive, so with the entries above the result is
     * All, Elements, Entityes, Food, Items, Map, Nature, Sky, Texture, Ui, Vehicle, ui. The
     * lowercase "ui" category sorts after every capitalized one and stays separate from "Ui".
     */
    public static List<String> getCategories() {
        List<String> cats = new ArrayList<>();
        // "All" is added outside the sort so it always comes first, and it is the same value that
        // search treats as "no category filter".
        cats.add("All");
        ASSETS.stream().map(AssetEntry::category).distinct().sorted().forEach(cats::add);
        return cats;
    }

    /**
     * Filtra asset per nome e/o categoria.
     */
    public static List<AssetEntry> search(String query, String category) {
        // A null query becomes "", and any other query is lowercased and trimmed, so " Rock " and
        // "rock" behave the same. An empty query keeps every entry of the chosen category.
        String q = query == null ? "" : query.toLowerCase().trim();
        // The category filter passes everything when category is null or "All"; otherwise it
        // requires an exact, case-sensitive match. The text filter then keeps entries whose
        // lowercased name or category contains the query. Example: search("stone", "Texture")
        // returns Coblestone, Mossy stone, Stone, Stone brick, Stone flor and Stone tiles.
        // search("food", "All") returns the whole Food category through the category match. Each
        // call returns a new list.
        return ASSETS.stream()
            .filter(a -> category == null || category.equals("All") || a.category().equals(category))
            .filter(a -> q.isEmpty() || a.name().toLowerCase().contains(q) || a.category().toLowerCase().contains(q))
            .collect(Collectors.toList());
    }
}
