/*
 * Shows a low-resolution preview while an original image loads in the background, then either
 * hands the loaded image to a viewer or offers a retry. open() and retry() both lead into
 * startLoad, which marks the dialog LOADING, shows the surface and starts the LoadAction future.
 * Its completion is passed through the UI executor to applyCompletion. A state field and an
 * attempt counter, both guarded by the instance lock, decide whether a result still applies. The
 * UiSurface receives show, loading, failed and close calls and is either a no-op or a JavaFX
 * stage.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.util.DeferredOriginalMediaLoader;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public final class DeferredMediaPreviewDialog {
    private final Image preview;
    private final LoadAction loadAction;
    private final ViewerAction viewerAction;
    private final Executor uiExecutor;
    private final UiSurface surface;

    /**
     * Goes from IDLE to LOADING, then to READY or FAILED. CLOSED is terminal because open(),
     * retry() and applyCompletion all refuse it.
     */
    private State state = State.IDLE;
    /**
     * Starts as the preview and is reset to it on every load and failure; only a successful
     * completion sets it to the loaded original.
     */
    private Image visibleImage;
    /**
     * Counts started loads, and close() also raises it, so only a completion carrying the current
     * value is applied.
     */
    private long attempt;

    public DeferredMediaPreviewDialog(
            Image preview,
            LoadAction loadAction,
            ViewerAction viewerAction,
            Executor uiExecutor
    ) {
        // The public constructor gets no visible surface; the state machine still runs and a
        // successful result still reaches the viewer.
        this(preview, loadAction, viewerAction, uiExecutor, UiSurface.NONE);
    }

    DeferredMediaPreviewDialog(
            Image preview,
            LoadAction loadAction,
            ViewerAction viewerAction,
            Executor uiExecutor,
            UiSurface surface
    ) {
        this.preview = preview;
        this.visibleImage = preview;
        this.loadAction = Objects.requireNonNull(loadAction, "loadAction");
        this.viewerAction = Objects.requireNonNull(viewerAction, "viewerAction");
        this.uiExecutor = Objects.requireNonNull(uiExecutor, "uiExecutor");
        this.surface = Objects.requireNonNull(surface, "surface");
    }

    /**
     * Completions are re-posted with Platform.runLater, so surface updates and the viewer call
     * happen on the FX application thread; the surface is a transparent stage labelled with the
     * four given texts.
     */
    public static DeferredMediaPreviewDialog javaFx(
            Image preview,
            LoadAction loadAction,
            ViewerAction viewerAction,
            String loadingText,
            String failureText,
            String retryText,
            String closeText
    ) {
        return new DeferredMediaPreviewDialog(
                preview,
                loadAction,
                viewerAction,
                Platform::runLater,
                new JavaFxSurface(preview, loadingText, failureText, retryText, closeText)
        );
    }

    public synchronized void open() {
        // Only IDLE and FAILED reach startLoad, so repeated calls during a load or after success
        // start no second request, and a closed dialog stays closed.
        if (state == State.LOADING || state == State.READY || state == State.CLOSED) {
            return;
        }
        startLoad();
    }

    public synchronized void retry() {
        // Retry from any state but FAILED is a no-op, so a second click on the retry button while
        // the first retry is loading starts nothing.
        if (state != State.FAILED) {
            return;
        }
        startLoad();
    }

    /**
     * Runs with the lock held, since its only callers are the synchronized open() and retry().
     */
    private void startLoad() {
        state = State.LOADING;
        visibleImage = preview;
        // Passing close as the surface's close action lets the close button or hiding the window
        // cancel the load the same way an explicit close() does; JavaFxSurface.show skips
        // stage.show() when the window is already up, so a retry reuses it.
        surface.show(this::close);
        surface.loading();

        // Each load gets its own attempt number so stale completions can be ignored.
        final long currentAttempt = ++attempt;
        final CompletableFuture<DeferredOriginalMediaLoader.OriginalResult> future;
        try {
            // A LoadAction that throws or returns null becomes an immediate failure instead of
            // propagating out of open() or retry().
            future = Objects.requireNonNull(loadAction.load(), "loadAction result");
        } catch (Throwable error) {
            // Runs synchronously under the lock already held; Java monitors are reentrant, so the
            // synchronized applyFailure does not block.
            applyFailure(currentAttempt);
            return;
        }

        // The future may complete on any thread, so the result is handed to uiExecutor and
        // applyCompletion takes the lock there. Example: close() during attempt 1 raises attempt
        // to 2, so the late completion tagged 1 is dropped by applyCompletion.
        future.whenComplete((result, error) ->
                uiExecutor.execute(() -> applyCompletion(currentAttempt, result, error))
        );
    }

    private synchronized void applyCompletion(
            long completedAttempt,
            DeferredOriginalMediaLoader.OriginalResult result,
            Throwable error
    ) {
        // Drops completions after close or from a superseded attempt, so a late result cannot open
        // the viewer or change the state.
        if (state == State.CLOSED || completedAttempt != attempt) {
            return;
        }
        // An exception, a null result, a status other than READY, a null image or one whose
        // isError() is set all lead to FAILED with a retry offered.
        if (error != null
                || result == null
                || result.status() != DeferredOriginalMediaLoader.OriginalStatus.READY
                || result.image() == null
                || result.image().isError()) {
            state = State.FAILED;
            visibleImage = preview;
            surface.failed(this::retry);
            return;
        }

        state = State.READY;
        visibleImage = result.image();
        // The loading window is dismissed before the viewer receives the image.
        surface.close();
        viewerAction.open(result.image());
    }

    /**
     * Same failure transition as in applyCompletion, for a load that failed before it produced a
     * future.
     */
    private synchronized void applyFailure(long completedAttempt) {
        if (state == State.CLOSED || completedAttempt != attempt) {
            return;
        }
        state = State.FAILED;
        visibleImage = preview;
        surface.failed(this::retry);
    }

    public synchronized void close() {
        // Reached from the surface's close button and its window-hidden handler through the action
        // given to show(), as well as by direct calls.
        state = State.CLOSED;
        // Invalidates any load still in flight.
        attempt += 1;
        surface.close();
    }

    public synchronized State state() {
        return state;
    }

    public synchronized Image visibleImage() {
        return visibleImage;
    }

    @FunctionalInterface
    public interface LoadAction {
        CompletableFuture<DeferredOriginalMediaLoader.OriginalResult> load();
    }

    @FunctionalInterface
    public interface ViewerAction {
        void open(Image image);
    }

    public enum State {
        IDLE,
        LOADING,
        READY,
        FAILED,
        CLOSED
    }

    /**
     * Hooks for the visible part of the dialog; every method defaults to doing nothing, which NONE
     * relies on.
     */
    interface UiSurface {
        UiSurface NONE = new UiSurface() {};

        default void show(Runnable closeAction) {
        }

        default void loading() {
        }

        default void failed(Runnable retryAction) {
        }

        default void close() {
        }
    }

    /**
     * Transparent, non-modal stage that stacks a spinner, status text and retry and close buttons
     * over the preview.
     */
    private static final class JavaFxSurface implements UiSurface {
        private final Stage stage = new Stage(StageStyle.TRANSPARENT);
        private final ProgressIndicator progress = new ProgressIndicator();
        private final Label status = new Label();
        private final Button retry = new Button();
        private final Button close = new Button();
        private final String loadingText;
        private final String failureText;
        /**
         * Set by show() and cleared by close(); the close button and the hidden handler read it
         * into a local and do nothing when it is null.
         */
        private Runnable closeAction;

        private JavaFxSurface(
                Image preview,
                String loadingText,
                String failureText,
                String retryText,
                String closeText
        ) {
            this.loadingText = loadingText;
            this.failureText = failureText;
            ImageView imageView = new ImageView(preview);
            imageView.setPreserveRatio(true);
            // The preview is scaled to fit within 720 by 520 while keeping its aspect ratio.
            imageView.setFitWidth(720);
            imageView.setFitHeight(520);

            HBox actions = new HBox(10, retry, close);
            actions.setAlignment(Pos.CENTER);
            VBox overlay = new VBox(12, progress, status, actions);
            overlay.setAlignment(Pos.CENTER);
            overlay.setPadding(new Insets(20));
            overlay.setStyle("-fx-background-color: rgba(0,0,0,0.62); -fx-background-radius: 10;");
            status.setStyle("-fx-text-fill: white;");
            retry.setText(retryText);
            close.setText(closeText);
            close.setOnAction(event -> {
                Runnable action = closeAction;
                if (action != null) {
                    action.run();
                }
            });

            StackPane root = new StackPane(imageView, overlay);
            root.setPadding(new Insets(18));
            root.setStyle("-fx-background-color: rgba(20,20,20,0.96); -fx-background-radius: 12;");
            stage.initModality(Modality.NONE);
            stage.setScene(new Scene(root, Color.TRANSPARENT));
            // Closing the window by any means, not only the close button, reaches the dialog's
            // close action.
            stage.setOnHidden(event -> {
                Runnable action = closeAction;
                if (action != null) {
                    action.run();
                }
            });
        }

        @Override
        public void show(Runnable action) {
            this.closeAction = action;
            if (!stage.isShowing()) {
                stage.show();
            }
        }

        @Override
        public void loading() {
            // setManaged(false) takes hidden nodes out of layout, so a hidden spinner or retry
            // button leaves no gap.
            progress.setVisible(true);
            progress.setManaged(true);
            retry.setVisible(false);
            retry.setManaged(false);
            status.setText(loadingText);
        }

        @Override
        public void failed(Runnable retryAction) {
            progress.setVisible(false);
            progress.setManaged(false);
            retry.setVisible(true);
            retry.setManaged(true);
            // The handler is replaced on every failure, so a click always runs the latest retry
            // action.
            retry.setOnAction(event -> retryAction.run());
            status.setText(failureText);
        }

        @Override
        public void close() {
            // Clearing the action before stage.close() means the onHidden handler finds null and
            // does not call back into the dialog's close(), which would raise the attempt again
            // and turn a READY dialog into CLOSED.
            closeAction = null;
            stage.close();
        }
    }
}
