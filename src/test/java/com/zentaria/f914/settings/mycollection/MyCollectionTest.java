package com.zentaria.f914.settings.mycollection;

import static com.zentaria.f914.login.LoginStandInTest.onFx;
import static com.zentaria.f914.login.LoginStandInTest.startFx;
import static com.zentaria.f914.login.LoginStandInTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.f914.models.Favorite;

import javafx.scene.Node;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

/** Settings › My favourites: the rows that show the user's favourites. */
class MyCollectionTest {

    /** A text favourite collected from a chat. */
    private static Favorite textFavorite(String id, String text, String date) {
        Favorite favorite = new Favorite();
        favorite.setFavoriteId(id);
        favorite.setAction(1);
        favorite.setFromjid("Bob");
        favorite.setDate(date);
        favorite.setMycontent("<content><TYPE>normal</TYPE><LEVEL>0</LEVEL><STRING><![CDATA[" + text
                + "]]></STRING><MSGID>" + id + "</MSGID></content>");
        return favorite;
    }

    @Test
    void aListCellShowsTheTextOfItsFavorite() throws Exception {
        startFx();
        MyCollectionCell cell = new MyCollectionCell();
        Node row = onFx(() -> {
            cell.updateItem(textFavorite("fav-1", "Lunch at noon", "2026-03-02 10:15:00"), false);
            return cell.getGraphic();
        });
        assertTrue(waitFor(() -> "Lunch at noon".equals(onFx(() -> ((Label) row.lookup("#filenameLabel")).getText()))),
                "the favourite's text in its row");
    }
}
