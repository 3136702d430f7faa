/*
 * Routes an ApiErrorMessage to a dialog or a toast, and makes sure the routing runs on the FX
 * application thread.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.stage.Stage;

/** Presents normalized API failures on the FX application thread. */
public final class ApiErrorPresenter {

    private ApiErrorPresenter() {
    }

    public static void show(ApiErrorMessage message) {
        // Runs inline when already on the FX thread, otherwise queues the same work with runLater.
        Runnable show = () -> present(message, ApiErrorPresenter::showDialog, UIManager::toast);
        if (Platform.isFxApplicationThread()) {
            show.run();
        } else {
            Platform.runLater(show);
        }
    }

    /**
     * Routing takes both outputs as parameters, and show passes the real dialog and
     * UIManager.toast. A null message is ignored, and the toast receives only the body.
     */
    static void present(ApiErrorMessage message,
                        Consumer<ApiErrorMessage> dialogChannel,
                        Consumer<String> toastChannel) {
        if (message == null) {
            return;
        }
        if (message.presentation() == ApiErrorMessage.Presentation.DIALOG) {
            dialogChannel.accept(message);
        } else {
            toastChannel.accept(message.body());
        }
    }

    private static void showDialog(ApiErrorMessage message) {
        // Without a session manager the dialog is shown with a null owner stage.
        Stage owner = BelieveManager.getSessionManager() == null
                ? null : BelieveManager.getSessionManager().getStageGlobal();
        PromptBox.showApiErrorDialog(owner, message.title(), message.body());
    }
}
