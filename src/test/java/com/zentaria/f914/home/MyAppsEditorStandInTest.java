package com.zentaria.f914.home;

import static com.zentaria.f914.login.LoginStandInTest.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.zentaria.f914.dao.HomeOaCacheDAO;
import com.zentaria.f914.login.LoginStandInTest;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.BelieveAPI;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * bob edits Home › My apps (adds one app, removes another, saves): each saved tile shows its name
 * and icon and opens its channel, and the edited list is on the server and in the local cache.
 */
class MyAppsEditorStandInTest {

    @Test
    void savedTilesCarryNameIconAndTargetAndTheListIsKept() throws Exception {
        // Skipped when f914.standin is "off".
        assumeFalse("off".equals(System.getProperty("f914.standin")), "stand-in JVM options not given");
        Stage login = LoginStandInTest.logInThroughWindow("bob", "Bob2026");
        try {
            // Home is drawn from the local cache, then again from the server: the Edit button that stays.
            Node shown = null;
            // Polls every 2 s for up to 60 s until the same Edit button is found twice in a row. A
            // button from the first, replaced draw would be stale.
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); System.nanoTime() < end; Thread.sleep(2000)) {
                Node now = onFx(() -> showing(".home-my-apps-edit-button"));
                if (now != null && now == shown) {
                    break;
                }
                shown = now;
            }
            assertNotNull(shown, "Home › My apps shown");
            Button edit = (Button) shown;
            // The editor's candidates: followed channels known locally.
            for (String channel : new String[]{"news", "itdesk"}) {
                // Subscribes and loads both channels, so the editor has candidates to offer.
                assertTrue(BelieveAPI.setPublicSrvSubscribe(channel, true, "en"));
                assertNotNull(BelieveAPI.getChannelInfor(channel));
            }
            onFx(() -> {
                edit.fire();
                return null;
            });
            // Null after 30 s if the editor never shows.
            DialogPane editor = waitFor(() -> (DialogPane) showing(".my-apps-dialog"));
            assertNotNull(editor, "editor open");

            Set<String> expected = new TreeSet<>();
            onFx(() -> {
                // The first available tile; its tooltip text is the app name.
                Button add = tile(editor, ".my-apps-plus", "");
                String added = add.getTooltip().getText();
                add.fire();
                // Removes an added tile other than the one just added, so the list gains one app
                // and loses another.
                Button remove = tile(editor, ".my-apps-minus", added);
                remove.fire();
                // The tiles still marked for removal are the list that will be saved.
                tiles(editor, ".my-apps-minus").forEach(t -> expected.add(t.getTooltip().getText()));
                // Saving is the OK_DONE button.
                editor.getButtonTypes().stream().filter(t -> t.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                        .forEach(t -> ((Button) editor.lookupButton(t)).fire());
                return null;
            });
            // Exactly one of the two channel names must be in the saved list.
            assertTrue(expected.contains("IT help desk") ^ expected.contains("Company news"), expected.toString());

            Node section = onFx(() -> {
                Node node = edit;
                // Climbs to the enclosing Home module. Without such an ancestor, getParent returns
                // null and the loop throws.
                while (!node.getStyleClass().contains("home-module-block")) {
                    node = node.getParent();
                }
                return node;
            });
            for (Node cell : onFx(() -> section.lookupAll(".home-icon-cell"))) {
                String name = onFx(() -> ((Label) cell.lookup(".home-icon-label")).getText());
                assertTrue(expected.contains(name), name + " of " + expected);
                // Icons load later, so this waits for a non-null image.
                assertNotNull(waitFor(() -> ((ImageView) cell.lookup(".image-view")).getImage()), "icon of " + name);
                onFx(() -> {
                    // A synthetic primary single click; the chat room title must then switch to
                    // this tile's name.
                    cell.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                            false, false, false, false, true, false, false, true, false, false, null));
                    return null;
                });
                assertNotNull(waitFor(() -> showing(".chat-room-title") instanceof Label title
                        && name.equals(title.getText()) ? title : null), "channel opened from " + name);
            }
            // No extra tiles beyond the saved list.
            assertEquals(expected.size(), onFx(() -> section.lookupAll(".home-icon-cell").size()));

            // The cache is written later, so this polls for up to 30 s.
            assertNotNull(waitFor(() -> expected.equals(names(HomeOaCacheDAO.loadFunctions("ChannelService"))) ? "" : null),
                    "kept in the local cache");
            // The server copy is read once, after the cache matched.
            assertEquals(expected, names(BelieveAPI.getfunction("ChannelService", true)), "kept on the server");
        } finally {
            LoginStandInTest.closeWindowsAfterAttempt(login.getScene());
            if (BelieveManager.getConnection() != null) {
                BelieveManager.getConnection().disconnect();
            }
        }
    }

    /** The first editor tile with that marker other than the named one. */
    private static Button tile(DialogPane editor, String marker, String except) {
        // Throws if no tile qualifies.
        return tiles(editor, marker).filter(t -> !t.getTooltip().getText().equals(except)).findFirst().orElseThrow();
    }

    /** Editor tiles whose graphic holds the marker (-: added, +: available). */
    private static Stream<Button> tiles(DialogPane editor, String marker) {
        // Fails if a tile is not a Button or its graphic is not a Parent.
        return editor.lookupAll(".my-apps-tile").stream().map(Button.class::cast)
                .filter(t -> ((Parent) t.getGraphic()).lookup(marker) != null);
    }

    private static Set<String> names(JsonArray items) {
        Set<String> names = new TreeSet<>();
        for (JsonElement item : items) {
            // Every entry must be an object with a name.
            names.add(item.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    /** A node of a showing window matching the selector, or null. */
    private static Node showing(String selector) {
        for (Window window : Window.getWindows()) {
            // Skips hidden windows and windows without a scene; the first match in window order
            // wins.
            Node node = window.isShowing() && window.getScene() != null ? window.getScene().getRoot().lookup(selector) : null;
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /** The first non-null answer (asked on the FX thread) within 30 s, or null. */
    private static <T> T waitFor(Callable<T> check) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        T value;
        // Each check runs on the FX thread. After the deadline the last answer, null, is returned.
        while ((value = onFx(check)) == null && System.nanoTime() < deadline) {
            Thread.sleep(200);
        }
        return value;
    }
}
