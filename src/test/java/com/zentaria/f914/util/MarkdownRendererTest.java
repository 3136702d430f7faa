package com.zentaria.f914.util;

import static com.zentaria.f914.login.LoginStandInTest.onFx;
import static com.zentaria.f914.login.LoginStandInTest.startFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.junit.jupiter.api.Test;

/** A markdown paragraph keeps bold, italic and strikethrough beside the theme's text colour. */
class MarkdownRendererTest {

    @Test
    void boldItalicAndStrikethroughKeepTheirStyleBesideTheTextColour() throws Exception {
        // JavaFX must be running before nodes are built, and everything below runs on its thread.
        startFx();
        String shown = onFx(() -> {
            VBox box = MarkdownRenderer.render("**b** *i* ~~s~~", true);
            // CSS is applied inside a scene so the theme's fill is in place before it is read.
            new Scene(box).getRoot().applyCss();
            StringBuilder sb = new StringBuilder();
            for (Node n : ((TextFlow) box.getChildren().get(0)).getChildren()) {
                Text t = (Text) n;
                // Blank runs between the styled words are skipped.
                if (!t.getText().isBlank()) {
                    sb.append(t.getText()).append(':').append(t.getFont().getStyle())
                            .append(t.isStrikethrough() ? " strike" : "").append(' ').append(t.getFill()).append(';');
                }
            }
            return sb.toString();
        });
        // All three runs share one fill: the style is added beside the theme colour, not in place
        // of it.
        assertEquals("b:Bold 0xf3f6ffff;i:Italic 0xf3f6ffff;s:Regular strike 0xf3f6ffff;", shown);
    }
}
