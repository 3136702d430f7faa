/*
 * Builds a home screen with a sliding headline carousel at the top and icon sections in the
 * middle. initialize fills dynamicContent from a hard-coded section list, shows the first headline
 * card and starts a Timeline that calls slideNextImage every three seconds. slideNextImage and
 * slidePrevImage share currentIndex, isAnimating and dragging with the mouse handlers from
 * enableDrag. Each slide inserts a new card beneath the visible one, moves both cards for 600 ms
 * in parallel, then removes the old card. A drag longer than a quarter of the card width triggers
 * the same slides, and a shorter drag springs back.
 */
package com.zentaria.f914.home;

import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.LogSanitizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class HomeV1Controller {

    @FXML
    private StackPane headlineContainer; // 上方輪播區

    @FXML
    private VBox dynamicContent; // 中央區塊

    /**
     * Cards in display order; currentIndex is the visible one and wraps modulo this list's size in
     * both directions.
     */
    private final List<HeadlineItem> headlines = new ArrayList<>();
    private int currentIndex = 0;
    private Timeline slideshowTimeline;
    /**
     * Set while a slide runs, so timer ticks and drag releases arriving meanwhile are ignored; it
     * is cleared only in the transition's onFinished handler or the empty-container early return.
     */
    private boolean isAnimating = false;

    // 拖動支援
    private double dragStartX = 0;
    /**
     * True from a primary-button press on a card until its release; the slide finish handlers
     * check it so they do not restart the timer while the user is still dragging.
     */
    private boolean dragging = false;

    @FXML
    public void initialize() {
        // === 載入中央動態地板 ===
        List<ApiSection> apiSections = loadSectionsFromApi();
        for (ApiSection section : apiSections) {
            dynamicContent.getChildren().add(
                    createSection(section.getTitle(), section.getIcons())
            );
        }

        // === 初始化輪播圖片 ===
        headlines.add(new HeadlineItem("/images/contacts-channel.png", "https://www.google.com"));
        headlines.add(new HeadlineItem("/images/contacts-newfriend.png", "https://www.baidu.com"));
        headlines.add(new HeadlineItem("/images/hhlogo-tw.png", "https://www.bing.com"));

        if (!headlines.isEmpty()) {
            headlineContainer.getChildren().add(createHeadlinePane(headlines.get(0)));
        }

        startSlideshow();
    }

    private void startSlideshow() {
        // One 3-second frame repeated indefinitely gives one slideNextImage call per cycle; the
        // slide methods pause the timer during their animation and resume it when finished.
        slideshowTimeline = new Timeline(new KeyFrame(Duration.seconds(3), e -> slideNextImage()));
        slideshowTimeline.setCycleCount(Animation.INDEFINITE);
        slideshowTimeline.play();
    }

    private void slideNextImage() {
        if (isAnimating || headlines.isEmpty()) return;
        isAnimating = true;
        if (slideshowTimeline != null) slideshowTimeline.pause();

        // Resetting the flag here keeps later ticks from being blocked forever when there is no
        // card to move.
        if (headlineContainer.getChildren().isEmpty()) {
            isAnimating = false;
            return;
        }

        // The visible card is the last child, drawn on top, because new cards go in at index 0 and
        // the old card is removed after each slide.
        StackPane currentPane = (StackPane) headlineContainer.getChildren().get(headlineContainer.getChildren().size() - 1);
        // Before the first layout pass the width is 0, so the 300 px image fit width is used as
        // the slide distance.
        double width = headlineContainer.getWidth() > 0 ? headlineContainer.getWidth() : 300;

        // A card the user has partly dragged keeps its translateX, so the slide continues from
        // where it was released instead of jumping back.
        double currentOffset = currentPane.getTranslateX();
        // With three headlines and currentIndex 2, (2 + 1) % 3 = 0 wraps to the first card.
        int nextIndex = (currentIndex + 1) % headlines.size();
        HeadlineItem nextItem = headlines.get(nextIndex);
        StackPane nextPane = createHeadlinePane(nextItem);
        // The new card starts one width to the right of the current card, e.g. offset -100 and
        // width 300 put it at 200, so the two stay edge to edge while both move left.
        nextPane.setTranslateX(currentOffset + width);
        headlineContainer.getChildren().add(0, nextPane);

        TranslateTransition currentSlide = new TranslateTransition(Duration.millis(600), currentPane);
        currentSlide.setFromX(currentOffset);
        currentSlide.setToX(currentOffset - width);

        TranslateTransition nextSlide = new TranslateTransition(Duration.millis(600), nextPane);
        nextSlide.setFromX(currentOffset + width);
        nextSlide.setToX(0);

        ParallelTransition pt = new ParallelTransition(currentSlide, nextSlide);
        // Only after both moves end is the old card removed and the index advanced, keeping the
        // last child equal to the card at currentIndex.
        pt.setOnFinished(e -> {
            headlineContainer.getChildren().remove(currentPane);
            currentIndex = nextIndex;
            isAnimating = false;
            if (!dragging && slideshowTimeline != null) slideshowTimeline.play();
        });
        pt.play();
    }

    /** 建立輪播卡片 */
    private StackPane createHeadlinePane(HeadlineItem item) {
        // The image is a classpath resource, so imageUrl must be a resource path; clicking the
        // image opens linkUrl, and any exception from that is logged rather than propagated.
        ImageView imgView = new ImageView(new Image(getClass().getResource(item.imageUrl).toExternalForm()));
        imgView.setFitWidth(300);
        imgView.setFitHeight(120);
        imgView.setPreserveRatio(true);

        // 點擊開啟連結
        imgView.setOnMouseClicked(e -> {
            if (item.linkUrl != null && !item.linkUrl.isEmpty()) {
                try {
                    BrowserUtils.openLink(item.linkUrl);
                } catch (Exception ex) {
                    LogSanitizer.logException(ex);
                }
            }
        });

        // === 按鈕列 ===
        HBox icons = new HBox(10);
        icons.setAlignment(Pos.CENTER);

        ImageView smileIcon = new ImageView(new Image(getClass().getResource("/images/home-smile.gif").toExternalForm()));
        smileIcon.setFitWidth(20);
        smileIcon.setFitHeight(20);
        smileIcon.setCursor(Cursor.HAND);

        // Counts are read from the HeadlineItem, which is reused each time its card is rebuilt, so
        // clicks survive slides.
        Label smileCount = new Label(String.valueOf(item.smile));
        smileCount.setStyle("-fx-text-fill: white;");

        ImageView clapIcon = new ImageView(new Image(getClass().getResource("/images/home-clap.gif").toExternalForm()));
        clapIcon.setFitWidth(20);
        clapIcon.setFitHeight(20);
        clapIcon.setCursor(Cursor.HAND);

        Label clapCount = new Label(String.valueOf(item.clap));
        clapCount.setStyle("-fx-text-fill: white;");

        icons.getChildren().addAll(smileIcon, smileCount, clapIcon, clapCount);

        // The row is pushed 40 px below its bottom-center spot, and pick-on-bounds off lets clicks
        // on its empty gaps reach the image underneath.
        icons.setTranslateY(40.0);
        icons.setPickOnBounds(false);

        // 點擊效果
        smileIcon.setOnMouseClicked(e -> {
            item.smile++;
            smileCount.setText(String.valueOf(item.smile));
        });
        clapIcon.setOnMouseClicked(e -> {
            item.clap++;
            clapCount.setText(String.valueOf(item.clap));
        });

        StackPane pane = new StackPane(imgView, icons);
        StackPane.setAlignment(icons, Pos.BOTTOM_CENTER);

        // 拖動支援
        enableDrag(pane);

        return pane;
    }

    private void enableDrag(StackPane pane) {
        // Only the primary button starts a drag; consuming the event keeps parent nodes from
        // handling the same press.
        pane.setOnMousePressed(e -> {
            if (e.isPrimaryButtonDown()) {
                dragStartX = e.getSceneX();
                dragging = true;
                if (slideshowTimeline != null) slideshowTimeline.pause();
                e.consume();
            }
        });

        pane.setOnMouseDragged(e -> {
            if (dragging) {
                double offsetX = e.getSceneX() - dragStartX;
                // The card follows the pointer by the horizontal distance from the press point.
                pane.setTranslateX(offsetX);
                e.consume();
            }
        });

        pane.setOnMouseReleased(e -> {
            if (dragging) {
                double offsetX = e.getSceneX() - dragStartX;
                // With a 300 px card the threshold is 75: a release at -100 goes to the next card,
                // +100 to the previous one, and +50 springs back to 0 over 300 ms.
                double threshold = pane.getWidth() / 4.0;
                dragging = false;

                if (offsetX < -threshold) {
                    slideNextImage();
                } else if (offsetX > threshold) {
                    slidePrevImage();
                } else {
                    TranslateTransition rebound = new TranslateTransition(Duration.millis(300), pane);
                    rebound.setToX(0);
                    rebound.play();
                }

                if (slideshowTimeline != null) slideshowTimeline.play();
            }
            // Releases are consumed even when no drag was started on this card.
            e.consume();
        });
    }

    private void slidePrevImage() {
        if (isAnimating || headlines.isEmpty()) return;
        isAnimating = true;
        if (slideshowTimeline != null) slideshowTimeline.pause();

        if (headlineContainer.getChildren().isEmpty()) {
            isAnimating = false;
            return;
        }

        StackPane currentPane = (StackPane) headlineContainer.getChildren().get(headlineContainer.getChildren().size() - 1);
        double width = headlineContainer.getWidth() > 0 ? headlineContainer.getWidth() : 300;

        double currentOffset = currentPane.getTranslateX();
        // Adding the size before the modulo avoids a negative index: with three headlines and
        // currentIndex 0, (0 - 1 + 3) % 3 = 2.
        int prevIndex = (currentIndex - 1 + headlines.size()) % headlines.size();
        HeadlineItem prevItem = headlines.get(prevIndex);
        StackPane prevPane = createHeadlinePane(prevItem);
        // Mirror of slideNextImage: the previous card starts one width to the left and both cards
        // move right.
        prevPane.setTranslateX(currentOffset - width);
        headlineContainer.getChildren().add(0, prevPane);

        TranslateTransition currentSlide = new TranslateTransition(Duration.millis(600), currentPane);
        currentSlide.setFromX(currentOffset);
        currentSlide.setToX(currentOffset + width);

        TranslateTransition prevSlide = new TranslateTransition(Duration.millis(600), prevPane);
        prevSlide.setFromX(currentOffset - width);
        prevSlide.setToX(0);

        ParallelTransition pt = new ParallelTransition(currentSlide, prevSlide);
        pt.setOnFinished(e -> {
            headlineContainer.getChildren().remove(currentPane);
            currentIndex = prevIndex;
            isAnimating = false;
            if (!dragging && slideshowTimeline != null) slideshowTimeline.play();
        });
        pt.play();
    }

    /** 動態建立每一區塊 */
    private VBox createSection(String titleText, List<ApiIcon> icons) {
        VBox section = new VBox(8);
        section.setStyle("-fx-padding: 10; -fx-spacing: 8;");

        Label title = new Label(titleText);
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        // Icons sit 20 px apart in both directions and wrap into rows at a preferred width of 600
        // px.
        FlowPane iconsPane = new FlowPane(20, 20);
        iconsPane.setPrefWrapLength(600);

        for (ApiIcon apiIcon : icons) {
            VBox icon = createIcon(apiIcon.getName(), apiIcon.getImageUrl());
            iconsPane.getChildren().add(icon);
        }

        section.getChildren().addAll(title, iconsPane);
        return section;
    }

    /** 每個 icon 項目 */
    private VBox createIcon(String text, String imageUrl) {
        VBox box = new VBox(5);
        box.setStyle("-fx-alignment: center;");

        ImageView iv = new ImageView();
        iv.setFitWidth(40);
        iv.setFitHeight(40);
        iv.setPreserveRatio(true);
        try {
            // If constructing the Image throws, the URL is logged and the box still holds an empty
            // ImageView and its label.
            iv.setImage(new Image(imageUrl));
        } catch (Exception e) {
            LogSanitizer.err("無法加載圖片: " + imageUrl);
        }

        Label label = new Label(text);
        box.getChildren().addAll(iv, label);
        return box;
    }

    /** 模擬 API: 回傳區塊資料（暫時硬編碼） */
    private List<ApiSection> loadSectionsFromApi() {
        // Two sections: the first has two icons and the second has four, each with a file: URL
        // relative to the working directory.
        return Arrays.asList(
                new ApiSection("個人資訊", Arrays.asList(
                        new ApiIcon("台灣防疫", "file:icons/taiwan.png"),
                        new ApiIcon("大陸防疫", "file:icons/china.png")
                )),
                new ApiSection("員工日常應用", Arrays.asList(
                        new ApiIcon("加班紀錄", "file:icons/overtime.png"),
                        new ApiIcon("請假紀錄", "file:icons/leave.png"),
                        new ApiIcon("電子簽核", "file:icons/sign.png"),
                        new ApiIcon("行事曆", "file:icons/calendar.png")
                ))
        );
    }

    /** 定義輪播卡片資料結構 */
    public static class HeadlineItem {
        /**
         * Fields are package-private and mutable; the click handlers increment smile and clap
         * directly on the shared item.
         */
        String imageUrl;
        String linkUrl;
        int smile = 0;        // 笑臉初始0
        int clap = 0;         // 掌聲初始0

        public HeadlineItem(String imageUrl, String linkUrl) {
            this.imageUrl = imageUrl;
            this.linkUrl = linkUrl;
        }
    }

    /** 模擬 API 資料結構 */
    public static class ApiSection {
        private final String title;
        private final List<ApiIcon> icons;

        public ApiSection(String title, List<ApiIcon> icons) {
            this.title = title;
            this.icons = icons;
        }

        public String getTitle() {
            return title;
        }

        public List<ApiIcon> getIcons() {
            return icons;
        }
    }

    public static class ApiIcon {
        private final String name;
        private final String imageUrl;

        public ApiIcon(String name, String imageUrl) {
            this.name = name;
            this.imageUrl = imageUrl;
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
