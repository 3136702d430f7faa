/*
 * Checks ChannelTabMenuDAO against the SQLite database. batchUpsert stores a channel's menus as
 * one set, findByPublicId reads them back, and isNeedRefresh and hasBrokenHierarchy report on the
 * stored set. Each test uses random public ids and menu codes, so rows from earlier runs never
 * match.
 */
package com.zentaria.f914.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.f914.models.ChannelTabMenu;
import com.zentaria.f914.util.SQLiteHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** A channel's menus are kept as one set and read back as stored. */
class ChannelTabMenuDAOTest {

    /**
     * Builds a menu whose tab id is the menu code; the index also goes into the label, and the
     * update time is now, which keeps the set fresh.
     */
    private static ChannelTabMenu menu(String publicId, String code, double index) {
        ChannelTabMenu tab = new ChannelTabMenu();
        tab.setPublicId(publicId);
        tab.setTabId(code);
        tab.setLabel("Menu " + index);
        tab.setActionType("url");
        tab.setActionData("https://oa-portal.example/it/ticket");
        tab.setMenuIndex(index);
        tab.setUpdateTime(System.currentTimeMillis());
        return tab;
    }

    @Test
    void storedMenusReadBackWholeAndFresh() throws Exception {
        String publicId = "public_" + UUID.randomUUID();
        String first = "first-" + UUID.randomUUID();
        String second = "second-" + UUID.randomUUID();
        ChannelTabMenuDAO.batchUpsert(publicId, List.of(menu(publicId, first, 1), menu(publicId, second, 2)));

        assertEquals(List.of(first, second),
                ChannelTabMenuDAO.findByPublicId(publicId).stream().map(ChannelTabMenu::getTabId).toList());
        // The age limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms; the L suffix makes the
        // product a long.
        assertFalse(ChannelTabMenuDAO.isNeedRefresh(publicId, 24L * 60 * 60 * 1000), "menus saved just now");
        assertFalse(ChannelTabMenuDAO.hasBrokenHierarchy(publicId));

        // A sub menu whose parent is not stored.
        String orphan = "orphan-" + UUID.randomUUID();
        // A second upsert replaces the set, so second is gone; the orphan differs from the others
        // only by its index 3.5, and the set holds no menu 3.
        ChannelTabMenuDAO.batchUpsert(publicId, List.of(menu(publicId, first, 1), menu(publicId, orphan, 3.5)));
        assertTrue(ChannelTabMenuDAO.hasBrokenHierarchy(publicId));
    }

    @Test
    void aFailedInsertKeepsTheMenusTheChannelHad() throws Exception {
        String publicId = "public_" + UUID.randomUUID();
        String kept = "kept-" + UUID.randomUUID();
        ChannelTabMenuDAO.batchUpsert(publicId, List.of(menu(publicId, kept, 1)));

        // The second menu of the new set is refused by the database.
        String refused = "refused-" + UUID.randomUUID();
        // Dashes are replaced so the trigger name is a plain SQL identifier.
        String trigger = "refuse_" + refused.replace('-', '_');
        // The trigger aborts any insert whose menu_code equals the refused code, so the second
        // menu of the next batch fails.
        SQLiteHelper.executeUpdate("CREATE TRIGGER " + trigger + " BEFORE INSERT ON channel_tab_menu WHEN NEW.menu_code = '"
                + refused + "' BEGIN SELECT RAISE(ABORT, 'refused'); END");
        try {
            assertThrows(SQLException.class, () -> ChannelTabMenuDAO.batchUpsert(publicId,
                    List.of(menu(publicId, "new-" + UUID.randomUUID(), 1), menu(publicId, refused, 2))));
        } finally {
            // Dropped in finally so later inserts are not refused.
            SQLiteHelper.executeUpdate("DROP TRIGGER IF EXISTS " + trigger);
        }

        // The new menu inserted before the refused one must be gone too: the whole set is replaced
        // or nothing is.
        assertEquals(List.of(kept), ChannelTabMenuDAO.findByPublicId(publicId).stream().map(ChannelTabMenu::getTabId).toList());
    }
}
