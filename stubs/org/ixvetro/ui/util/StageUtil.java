// Stand-in for the org.ixvetro UI library's StageUtil (not served by any reachable registry):
// only the member the program calls.
package org.ixvetro.ui.util;

import javafx.stage.Stage;
import javafx.stage.Window;

public final class StageUtil {

    private StageUtil() {
    }

    /** The focused stage, or null when no stage has focus. */
    public static Stage getCurrentStage() {
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage stage && stage.isFocused()) {
                return stage;
            }
        }
        return null;
    }
}
