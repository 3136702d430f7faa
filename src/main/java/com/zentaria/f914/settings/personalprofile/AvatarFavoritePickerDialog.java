/*
 * Shows a modal, transparent picker that lists the user's favorited images and turns the clicked
 * one into a local PNG file, which it passes to a consumer the caller supplies. show builds the
 * window and starts a background load. The load merges the local favorite cache with the server
 * list, saves the merge, and keeps only entries whose content resolves to an image URL, newest
 * first. Each tile fetches its thumbnail on a shared three-thread pool, and a click downloads,
 * size-checks and re-encodes the image on its own thread. Every asynchronous callback carries the
 * generation number taken in show and does nothing once that number is stale or the dialog has
 * closed.
 */
package com.zentaria.f914.settings.personalprofile;

import com.zentaria.f914.chat.ChatImgAtt;
import com.zentaria.f914.dao.FavoriteDAO;
import com.zentaria.f914.dao.FavoriteUtils;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Favorite;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.UIManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class AvatarFavoritePickerDialog
{
    private static final Logger logger = LoggerFactory.getLogger(AvatarFavoritePickerDialog.class);
    /**
     * Download cap passed to the byte fetch: 20 × 1024 × 1024 = 20,971,520 bytes.
     */
    private static final int MAX_IMAGE_BYTES = 20 * 1024 * 1024;
    /**
     * Pixel budget checked from the image header before decoding; for example 5000 × 5000 =
     * 25,000,000 passes, while 5001 × 5000 fails.
     */
    private static final long MAX_IMAGE_PIXELS = 25_000_000L;
    /**
     * Shared by every dialog instance, so at most three thumbnail fetches run at once across all
     * pickers; daemon threads keep the pool from holding the JVM open at exit.
     */
    private static final ExecutorService PREVIEW_EXECUTOR = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "avatar-favorite-preview");
        thread.setDaemon(true);
        return thread;
    });

    private final Window owner;
    private final boolean darkMode;
    private final Consumer<File> onImageSelected;
    /**
     * Bumped on each show and each hide. A background result is applied only when the generation
     * it captured still equals this value, so work started for a closed or reopened dialog is
     * dropped.
     */
    private final AtomicInteger lifecycleGeneration = new AtomicInteger();

    private Stage dialog;
    private TilePane imageGrid;
    private Label stateLabel;
    private ProgressIndicator progressIndicator;
    private ScrollPane scrollPane;
    private VBox loadingBox;

    AvatarFavoritePickerDialog(Window owner, boolean darkMode, Consumer<File> onImageSelected)
    {
        this.owner = owner;
        this.darkMode = darkMode;
        this.onImageSelected = onImageSelected;
    }

    void show()
    {
        // Captured once and closed over by every callback created for this showing.
        int generation = lifecycleGeneration.incrementAndGet();
        dialog = new Stage(StageStyle.TRANSPARENT);
        // Without an owner, the stage is neither owned nor modal, and centerOnOwner leaves its
        // position alone.
        if(owner != null)
        {
            dialog.initOwner(owner);
            dialog.initModality(Modality.WINDOW_MODAL);
        }
        dialog.setResizable(false);
        dialog.setTitle(i18n("personal.avatar.fromFavorites", "從收藏選擇"));
        // Closing by any route invalidates the current generation, which makes pending loads,
        // thumbnails and downloads discard their results.
        dialog.setOnHidden(event -> lifecycleGeneration.incrementAndGet());

        Label title = new Label(i18n("personal.avatar.favorite.title", "選擇收藏圖片"));
        title.getStyleClass().add("avatar-source-dialog-title");

        Button closeButton = new Button("×");
        closeButton.getStyleClass().add("avatar-source-close-button");
        closeButton.setOnAction(event -> dialog.close());

        Region spacer = new Region();
        HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);
        HBox header = new HBox(10, title, spacer, closeButton);
        header.setAlignment(Pos.CENTER_LEFT);

        progressIndicator = new ProgressIndicator();
        progressIndicator.setPrefSize(34, 34);
        stateLabel = new Label(i18n("personal.avatar.favorite.loading", "正在載入收藏圖片..."));
        stateLabel.getStyleClass().add("avatar-favorite-state");
        loadingBox = new VBox(10, progressIndicator, stateLabel);
        loadingBox.setAlignment(Pos.CENTER);

        imageGrid = new TilePane();
        imageGrid.getStyleClass().add("avatar-favorite-grid");
        imageGrid.setPrefColumns(4);
        imageGrid.setHgap(10);
        imageGrid.setVgap(10);
        imageGrid.setPadding(new Insets(2));

        scrollPane = new ScrollPane(imageGrid);
        scrollPane.getStyleClass().add("avatar-favorite-scroll");
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // The grid stays hidden and out of layout until renderImages has tiles to show; the
        // stacked loading box fills the area in the meantime.
        scrollPane.setVisible(false);
        scrollPane.setManaged(false);

        StackPane content = new StackPane(scrollPane, loadingBox);
        content.getStyleClass().add("avatar-favorite-content");

        VBox card = new VBox(14, header, content);
        card.getStyleClass().addAll("avatar-source-dialog-card", "avatar-favorite-dialog-card");
        StackPane shell = new StackPane(card);
        shell.getStyleClass().add("avatar-source-dialog-shell");

        Scene scene = new Scene(shell, 500, 520);
        scene.setFill(Color.TRANSPARENT);
        URL stylesheet = getClass().getResource(darkMode
                ? "/settings/personalprofile/PersonalProfilePanel-dark.css"
                : "/settings/personalprofile/PersonalProfilePanel.css");
        if(stylesheet != null)
        {
            scene.getStylesheets().add(stylesheet.toExternalForm());
        }
        dialog.setScene(scene);
        dialog.show();
        // Runs after show so the stage size used in the centering arithmetic is already set.
        centerOnOwner(dialog, owner);

        Task<List<FavoriteImage>> loadTask = new Task<>()
        {
            @Override
            protected List<FavoriteImage> call()
            {
                return loadFavoriteImages();
            }
        };
        // Task success and failure handlers run on the FX thread, so they may touch the controls
        // directly.
        loadTask.setOnSucceeded(event -> {
            if(!isActive(generation))
            {
                return;
            }
            renderImages(loadTask.getValue(), generation);
        });
        // A failed load leaves the loading box in place with the spinner hidden and the empty
        // message, and never reveals the grid.
        loadTask.setOnFailed(event -> {
            if(!isActive(generation))
            {
                return;
            }
            logger.warn("load avatar favorites failed", loadTask.getException());
            progressIndicator.setVisible(false);
            stateLabel.setText(i18n("personal.avatar.favorite.empty", "尚無可用的收藏圖片"));
        });
        Thread thread = new Thread(loadTask, "avatar-favorite-loader");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs on the loader thread. Local and remote failures are each logged and replaced by an
     * empty list, so the method still returns whatever the other source produced.
     */
    private List<FavoriteImage> loadFavoriteImages()
    {
        List<Favorite> localFavorites = new ArrayList<>();
        try
        {
            localFavorites = FavoriteDAO.getAll();
        }
        catch(Exception ex)
        {
            logger.warn("read local avatar favorites failed", ex);
        }

        List<Favorite> remoteFavorites = new ArrayList<>();
        try
        {
            JsonArray response = BelieveAPI.getAllFavoritesByTime("");
            // A null response or a null parse result leaves the remote list empty.
            if(response != null)
            {
                List<Favorite> parsed = new Gson().fromJson(response, new TypeToken<List<Favorite>>()
                {
                }.getType());
                if(parsed != null)
                {
                    remoteFavorites = parsed;
                }
            }
        }
        catch(Exception ex)
        {
            logger.warn("refresh avatar favorites failed; using local cache", ex);
        }

        List<Favorite> merged = mergeActiveFavorites(localFavorites, remoteFavorites);
        // The merged list is written back only when the server returned entries, so a failed or
        // empty fetch never rewrites the local cache.
        if(!remoteFavorites.isEmpty())
        {
            try
            {
                FavoriteDAO.saveAll(merged);
            }
            catch(Exception ex)
            {
                logger.warn("persist refreshed avatar favorites failed", ex);
            }
        }

        // Entries whose content gives no image URL come back blank and are filtered out. Dates are
        // compared as strings in descending order, and a null date becomes an empty string, which
        // sorts after any non-empty date.
        return merged.stream()
                .map(favorite -> new FavoriteImage(favorite, resolveFavoriteImageUrl(favorite)))
                .filter(item -> StringUtils.isNotBlank(item.url()))
                .sorted(Comparator.comparing((FavoriteImage item) -> StringUtils.defaultString(item.favorite().getDate()), Comparator.reverseOrder()))
                .toList();
    }

    /**
     * Local entries go in first and remote ones second, so the server wins for any id present in
     * both. Example: local A and B active, remote B with action 0 and C active, gives A then C.
     */
    static List<Favorite> mergeActiveFavorites(List<Favorite> localFavorites, List<Favorite> remoteFavorites)
    {
        Map<String, Favorite> merged = new LinkedHashMap<>();
        mergeFavoritesInto(merged, localFavorites);
        mergeFavoritesInto(merged, remoteFavorites);
        return new ArrayList<>(merged.values());
    }

    private static void mergeFavoritesInto(Map<String, Favorite> target, List<Favorite> favorites)
    {
        if(favorites == null)
        {
            return;
        }
        for(Favorite favorite : favorites)
        {
            // Null entries and entries without an id are skipped rather than failing the merge.
            if(favorite == null || StringUtils.isBlank(favorite.getFavoriteId()))
            {
                continue;
            }
            // Only action 1 counts as active. Any other action deletes the id from what has been
            // merged so far, and a later active entry with that id adds it back at the end of the
            // map.
            if(favorite.getAction() != 1)
            {
                target.remove(favorite.getFavoriteId());
                continue;
            }
            target.put(favorite.getFavoriteId(), favorite);
        }
    }

    /**
     * Returns an empty string for a null favorite, non-image content, or an extraction result that
     * is null or whitespace; callers treat empty as no usable image.
     */
    static String resolveFavoriteImageUrl(Favorite favorite)
    {
        if(favorite == null)
        {
            return "";
        }
        String content = FavoriteUtils.repairLegacyContent(favorite.getMycontent(), favorite.getFtype(), favorite.getFavoriteId());
        if(!"image".equalsIgnoreCase(FavoriteUtils.extractType(content)))
        {
            return "";
        }
        // The repaired content is wrapped as a chat message body so the chat image parser can pull
        // the URL out of it.
        Message message = new Message();
        message.setBody(content);
        return StringUtils.trimToEmpty(ChatImgAtt.getValFromRevImagMsg(message));
    }

    private void renderImages(List<FavoriteImage> images, int generation)
    {
        // Treats a null list as empty. With nothing to show, the loading box stays up with the
        // spinner hidden and the empty message.
        List<FavoriteImage> safeImages = images == null ? List.of() : images;
        progressIndicator.setVisible(false);
        if(safeImages.isEmpty())
        {
            stateLabel.setText(i18n("personal.avatar.favorite.empty", "尚無可用的收藏圖片"));
            return;
        }

        loadingBox.setVisible(false);
        loadingBox.setManaged(false);
        scrollPane.setVisible(true);
        scrollPane.setManaged(true);
        imageGrid.getChildren().clear();
        for(FavoriteImage item : safeImages)
        {
            imageGrid.getChildren().add(createImageTile(item, generation));
        }
    }

    /**
     * The tile is returned at once with an empty image view and its thumbnail arrives later; a
     * null fetch result leaves the tile blank.
     */
    private Button createImageTile(FavoriteImage item, int generation)
    {
        ImageView imageView = new ImageView();
        imageView.setFitWidth(92);
        imageView.setFitHeight(92);
        imageView.setPreserveRatio(false);
        imageView.setSmooth(true);

        Button tile = new Button();
        tile.setGraphic(imageView);
        tile.getStyleClass().add("avatar-favorite-tile");
        tile.setTooltip(new Tooltip(i18n("personal.avatar.favorite.select", "使用此圖片")));
        tile.setOnAction(event -> selectImage(item, generation));
        PREVIEW_EXECUTOR.execute(() -> {
            Image image = ImageFromUrl.getImageFromUrl(item.url(), 92, 92);
            if(image == null)
            {
                return;
            }
            // The fetch runs off the FX thread, so the image is applied through runLater, and only
            // while this showing is still active.
            Platform.runLater(() -> {
                if(isActive(generation))
                {
                    imageView.setImage(image);
                }
            });
        });

        return tile;
    }

    private void selectImage(FavoriteImage item, int generation)
    {
        // Ignores clicks after the dialog has closed and clicks on items without a URL.
        if(!isActive(generation) || item == null || StringUtils.isBlank(item.url()))
        {
            return;
        }
        // Disabling the grid and swapping in the loading box block a second selection while the
        // download runs.
        imageGrid.setDisable(true);
        scrollPane.setVisible(false);
        scrollPane.setManaged(false);
        loadingBox.setVisible(true);
        loadingBox.setManaged(true);
        progressIndicator.setVisible(true);
        stateLabel.setText(i18n("personal.avatar.favorite.preparing", "正在準備圖片..."));

        Task<File> downloadTask = new Task<>()
        {
            @Override
            protected File call() throws Exception
            {
                return downloadImageToTempFile(item.url());
            }
        };
        downloadTask.setOnSucceeded(event -> {
            if(!isActive(generation))
            {
                return;
            }
            File selectedFile = downloadTask.getValue();
            // The dialog closes before the consumer runs. Closing bumps the generation, but the
            // activity check has already passed, so the consumer still receives the file.
            dialog.close();
            if(onImageSelected != null)
            {
                onImageSelected.accept(selectedFile);
            }
        });
        downloadTask.setOnFailed(event -> {
            if(!isActive(generation))
            {
                return;
            }
            logger.warn("prepare favorite avatar image failed", downloadTask.getException());
            // On failure the grid is re-enabled and shown again so the user can pick another
            // image.
            imageGrid.setDisable(false);
            progressIndicator.setVisible(false);
            loadingBox.setVisible(false);
            loadingBox.setManaged(false);
            scrollPane.setVisible(true);
            scrollPane.setManaged(true);
            UIManager.toast(i18n("personal.avatar.favorite.failed", "收藏圖片載入失敗"));
        });
        Thread thread = new Thread(downloadTask, "avatar-favorite-download");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Turns a URL into a temporary PNG. The byte cap and the header size checks run before the
     * full decode, and every failure surfaces as an IOException that the download task reports
     * through its failed handler.
     */
    static File downloadImageToTempFile(String imageUrl) throws IOException
    {
        byte[] bytes = ImageFromUrl.downloadImageBytes(imageUrl, MAX_IMAGE_BYTES);
        if(bytes == null || bytes.length == 0)
        {
            throw new IOException("favorite image response is empty");
        }

        BufferedImage decoded;
        try(ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes)))
        {
            if(input == null)
            {
                throw new IOException("favorite image format is unsupported");
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if(!readers.hasNext())
            {
                throw new IOException("favorite image format is unsupported");
            }
            ImageReader reader = readers.next();
            try
            {
                // Reads seek-forward-only with metadata ignored. Only image index 0 is sized and
                // read, so a multi-frame input keeps just its first frame.
                reader.setInput(input, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                // The multiplication is done in long so it cannot overflow: 60000 × 60000 would
                // wrap as an int, but as a long it is 3.6 billion and is rejected.
                if(width <= 0 || height <= 0 || (long) width * height > MAX_IMAGE_PIXELS)
                {
                    throw new IOException("favorite image dimensions are invalid");
                }
                decoded = reader.read(0);
            }
            finally
            {
                // Disposed in finally so the reader is released even when a size check throws.
                reader.dispose();
            }
        }

        if(decoded == null)
        {
            throw new IOException("favorite image decode failed");
        }

        // Re-encoding every format to PNG gives the consumer one file type; deleteOnExit removes
        // the file when the JVM exits normally.
        File output = Files.createTempFile("believe-avatar-favorite-", ".png").toFile();
        output.deleteOnExit();
        if(!ImageIO.write(decoded, "png", output))
        {
            // A false return means no PNG writer accepted the image, so the temp file is removed
            // before failing.
            Files.deleteIfExists(output.toPath());
            throw new IOException("favorite image normalization failed");
        }
        return output;
    }

    private boolean isActive(int generation)
    {
        return generation == lifecycleGeneration.get() && dialog != null && dialog.isShowing();
    }

    private static void centerOnOwner(Stage stage, Window owner)
    {
        if(stage == null || owner == null)
        {
            return;
        }
        // Offsets are clamped at zero, so a stage larger than its owner lines up with the owner's
        // top-left corner. Example: an owner at x 100 that is 800 wide, with a 500-wide stage,
        // gives x 250.
        stage.setX(owner.getX() + Math.max(0, (owner.getWidth() - stage.getWidth()) / 2));
        stage.setY(owner.getY() + Math.max(0, (owner.getHeight() - stage.getHeight()) / 2));
    }

    private static String i18n(String key, String fallback)
    {
        // Falls back to the built-in text when the lookup gives a blank value or just echoes the
        // key.
        String value = BelieveManager.getI18nUtil().get(key);
        return StringUtils.isBlank(value) || StringUtils.equals(value, key) ? fallback : value;
    }

    /**
     * Pairs a favorite with its resolved image URL, which is non-blank for every item that passes
     * the filter in loadFavoriteImages.
     */
    record FavoriteImage(Favorite favorite, String url)
    {
    }
}
