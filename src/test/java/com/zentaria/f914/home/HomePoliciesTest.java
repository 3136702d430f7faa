package com.zentaria.f914.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.zentaria.f914.models.Channelnfor;
import javafx.geometry.Insets;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import org.junit.jupiter.api.Test;

class HomePoliciesTest {

    private static JsonArray array(String json) {
        return JsonParser.parseString(json).getAsJsonArray();
    }

    private static Channelnfor channel(String civetNo, String name, String img) {
        Channelnfor channel = new Channelnfor();
        channel.setCivetNo(civetNo);
        channel.setName(name);
        channel.setImg(img);
        return channel;
    }

    @Test
    void myAppMenuMatchesUpsertsAndRemovesByTheFirstPresentIdKey() {
        // Null and non-object entries are skipped. Ids are trimmed and compared
        // case-insensitively.
        JsonArray items = array("[null, 3, {\"oa_func_id\":\" ABC \"}, {\"id\":\"x\",\"civetNo\":\"y\"}]");
        assertTrue(OaMyAppMenuPolicy.contains(items, "abc"));
        assertTrue(OaMyAppMenuPolicy.contains(items, " X "));
        // Only the first present id key counts. "id" is checked before civetNo, so "y" does not
        // match.
        assertFalse(OaMyAppMenuPolicy.contains(items, "y"));
        // A blank id matches nothing.
        assertFalse(OaMyAppMenuPolicy.contains(items, " "));
        assertFalse(OaMyAppMenuPolicy.contains(null, "abc"));

        // Upsert moves the channel to the end as a channel action without touching the input.
        items = array("[{\"id\":\"CH1\",\"name\":\"old\"}, {\"id\":\"x\"}]");
        JsonArray next = OaMyAppMenuPolicy.upsert(items, channel(" Ch1 ", " ", "/img/a.png"), "https://files.example/");
        assertEquals(array("[{\"id\":\"x\"}, {\"id\":\"ch1\",\"name\":\"ch1\",\"imgURL\":\"https://files.example/img/a.png\","
                + "\"actionURI\":\"channel://ch1\"}]"), next);
        assertEquals(array("[{\"id\":\"CH1\",\"name\":\"old\"}, {\"id\":\"x\"}]"), items);

        // An absolute image URL is used as it is, and a base without a trailing slash is accepted.
        assertEquals("https://cdn.example/a.png", OaMyAppMenuPolicy.upsert(new JsonArray(),
                channel("c", "C", "https://cdn.example/a.png"), "https://files.example").get(0)
                .getAsJsonObject().get("imgURL").getAsString());
        // A null channel returns an array equal to the input.
        assertEquals(items, OaMyAppMenuPolicy.upsert(items, null, "base"));

        // Remove keeps entries without a matching id and turns nulls into JsonNull.
        items = array("[{\"id\":\"a\",\"oa_func_id\":\"b\"}, null, {\"name\":\"n\"}]");
        // " A " matches id "a"; the null entry is kept as JsonNull.
        assertEquals(array("[null, {\"name\":\"n\"}]"), OaMyAppMenuPolicy.remove(items, " A "));
        // "b" is only the oa_func_id, and "id" comes first, so nothing is removed.
        JsonArray kept = OaMyAppMenuPolicy.remove(items, "b");
        assertEquals(items, kept);
        // Kept entries are copies: changing them leaves the caller's array alone.
        kept.get(0).getAsJsonObject().addProperty("id", "changed");
        assertEquals("a", items.get(0).getAsJsonObject().get("id").getAsString());
        // A null array gives an empty array.
        assertEquals(new JsonArray(), OaMyAppMenuPolicy.remove(null, "a"));
    }

    @Test
    void iconGridUsesThreeColumnsUntilWiderCellsFitAndPlacesRowMajor() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        List<Region> icons = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            icons.add(new Region());
        }
        // Before any layout pass the grid has three columns.
        HomeIconGridLayout.install(grid, icons);
        assertEquals(3, grid.getColumnConstraints().size());

        grid.setPadding(new Insets(0, 25, 0, 25));
        grid.resize(700, 400);
        // Inner width 650 with gap 10: floor(660 / 160) = 4 columns.
        assertEquals(4, grid.getColumnConstraints().size());
        // Four columns share the width equally: 100 / 4 = 25 percent.
        assertEquals(25.0, grid.getColumnConstraints().get(0).getPercentWidth(), 1e-9);
        // Row-major: index 5 with 4 columns is row 1, column 1.
        assertEquals(1, GridPane.getColumnIndex(icons.get(5)));
        assertEquals(1, GridPane.getRowIndex(icons.get(5)));

        grid.resize(300, 400);
        // Width 300 falls back to three columns, so index 5 moves to column 2.
        assertEquals(3, grid.getColumnConstraints().size());
        assertEquals(2, GridPane.getColumnIndex(icons.get(5)));
    }
}
