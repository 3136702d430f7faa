/*
 * Checks the rows of the favourites list. A helper builds a text favourite whose content is
 * message XML. One test feeds a favourite straight to a list cell and reads its label. The other
 * loads the panel FXML, hands its controller two favourites, one without a date, and counts the
 * rows it lists.
 */
package com.zentaria.f914.settings.mycollection;

import static com.zentaria.f914.login.LoginStandInTest.onFx;
import static com.zentaria.f914.login.LoginStandInTest.startFx;
import static com.zentaria.f914.login.LoginStandInTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.f914.models.Favorite;
import com.zentaria.f914.util.LocalizedFxmlLoader;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

/** Settings › My favourites: the rows that show the user's favourites. */
class MyCollectionTest {

    /** A text favourite collected from a chat. */
    private static Favorite textFavorite(String id, String text, String date) {
        // Every field the row reads is set here; the numeric action is set as the cell expects.
        Favorite favorite = new Favorite();
        favorite.setFavoriteId(id);
        favorite.setAction(1);
        favorite.setFromjid("Bob");
        favorite.setDate(date);
        // The text sits in the CDATA STRING element of a "normal" message, and the id is repeated
        // as MSGID.
        favorite.setMycontent("<content><TYPE>normal</TYPE><LEVEL>0</LEVEL><STRING><![CDATA[" + text
                + "]]></STRING><MSGID>" + id + "</MSGID></content>");
        return favorite;
    }

    @Test
    void aListCellShowsTheTextOfItsFavorite() throws Exception {
        startFx();
        MyCollectionCell cell = new MyCollectionCell();
        Node row = onFx(() -> {
            // Called directly on the FX thread with empty=false, as a list view would do for a
            // filled row.
            cell.updateItem(textFavorite("fav-1", "Lunch at noon", "2026-03-02 10:15:00"), false);
            return cell.getGraphic();
        });
        // Polled with waitFor, since the label's text may be filled in after updateItem returns.
        assertTrue(waitFor(() -> "Lunch at noon".equals(onFx(() -> ((Label) row.lookup("#filenameLabel")).getText()))),
                "the favourite's text in its row");
    }

    @Test
    void aFavoriteWithoutADateIsListedWithTheOthers() throws Exception {
        startFx();
        int shown = onFx(() -> {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(MyCollectionPanelController.class.getResource("/settings/mycollection/MyCollectionPanel.fxml"));
            loader.load();
            ((MyCollectionPanelController) loader.getController()).setMyCollectionInfo(List.of(
                    textFavorite("fav-1", "Lunch at noon", "2026-03-02 10:15:00"),
                    textFavorite("fav-2", "Call the bank", null)));
            return ((VBox) loader.getNamespace().get("favoriteListContainer")).getChildren().size();
        });
        // Both favourites, dated and undated, must give a row each.
        assertEquals(2, shown, "rows listed");
    }
}
