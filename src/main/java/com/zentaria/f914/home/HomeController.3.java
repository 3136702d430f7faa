package com.zentaria.f914.home;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.HomeBanner;
import com.zentaria.f914.models.HomeFunction;
import com.zentaria.f914.models.HomeModule;
import com.zentaria.f914.util.ChatHeadUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.LifecycleTokenGuard;
import com.zentaria.f914.util.ThemeEventBus;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeController {

    private static final Logger logger = LoggerFactory.getLogger(HomeController.class);
    /**
     * Daemon threads keep pending icon loads from holding the JVM open at exit; the pool is static
     * and shared by every controller instance.
     */
    private static final ExecutorService MY_APPS_IMAGES = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "my-apps-image");
        thread.setDaemon(true);
        return thread;
    });

    @FXML
    private StackPane headlineContainer; // 對應 FXML 中的 Top 大圖區域

    @FXML
    private VBox dynamicContent; // 對應 FXML 中放 ScrollPane 的容器

    @FXML
    private Text bannerTitle;

    @FXML
    private Label bannerName;

    private volatile List<HomeBanner> homeBanners = new ArrayList<>();

    /**
     * Keyed by identity, not equals, so two banners with equal fields still keep separate reaction
     * state, and only the same HomeBanner object picks up its earlier clicks.
     */
    private final Map<HomeBanner, BannerReactionState> bannerReactionStateMap = new IdentityHashMap<>();

    private int currentIndex = 0;
    private Timeline slideshowTimeline;
    private ParallelTransition activeSlideTransition;
    private StackPane activeSlideCurrentPane;
    private boolean isAnimating = false; // 防止連點造成動畫重疊

    private final LifecycleTokenGuard pageLifecycle = new LifecycleTokenGuard();

    private static class BannerReactionState {

        private final boolean smileClicked;
        private final boolean clapClicked;
        private final int iSmile;
        private final int iClap;

        private BannerReactionState(boolean smileClicked, boolean clapClicked, int iSmile, int iClap) {
            this.smileClicked = smileClicked;
            this.clapClicked = clapClicked;
            this.iSmile = iSmile;
            this.iClap = iClap;
        }
    }

    /**
     * 建立頭條元件
     */
    private StackPane createHeadlinePane(HomeBanner item, int flag) {
        // 1. 決定預設寬度
        // 如果容器已經有寬度就用，沒有就給一個預設值 (328)，避免圖片變成一條線
        double bannerWidth = (headlineContainer != null && headlineContainer.getWidth() > 0) 
                             ? headlineContainer.getWidth() : 328; 
        
        // A. 圖片 (加上圓角)
        ImageView imgView = new ImageView();
        configureHomeBannerImageView(imgView);
        // The generation is captured before the async load; if the page lifecycle has moved on by
        // the time the image arrives, the image is ignored instead of being set on a pane that is
        // no longer shown.
        long lifecycleToken = pageLifecycle.generation();
        ChatHeadUtils.loadChatHeadAsync(false, item.getId(), item.getImgURL(), image -> {
            if (pageLifecycle.isActiveToken(lifecycleToken)) {
                imgView.setImage(image);
            }
        });
        // With a container, the image and clip follow its live size; without one, the fixed
        // fallback width is used and the height comes from the 148:394 ratio.
        if (headlineContainer != null) {
            imgView.fitWidthProperty().bind(headlineContainer.widthProperty());
            imgView.fitHeightProperty().bind(headlineContainer.heightProperty());
        } else {
            imgView.setFitWidth(bannerWidth);
        }
        // The shared title and name labels are overwritten every time a pane is built, including
        // the neighbour pane built at the start of a slide, so the text shows the incoming banner
        // before the animation ends.
        bannerTitle.setText(com.zentaria.f914.manager.BelieveManager.getSessionManager().getTitle(item.getName()) + " | ");
        bannerName.setText(com.zentaria.f914.manager.BelieveManager.getSessionManager().getTitle(item.getTitle()));
        bannerName.setTooltip(new javafx.scene.control.Tooltip(bannerName.getText()));
        applyBannerTitleTheme();

        // B. 設定圓角
        Rectangle clip = new Rectangle();
        configureHomeBannerImageClip(clip, headlineContainer, bannerWidth);
        clip.setArcWidth(14);
        clip.setArcHeight(14);
        imgView.setClip(clip);

        imgView.setOnMouseClicked(e -> {
                String url = item.getPageUrl();
    
                // 有連結時才開啟頁面並阻斷冒泡
                if (StringUtils.isNotEmpty(url)) {
                    // The event is consumed only when there is a link, so clicks on banners
                    // without a link still reach the pane's own mouse handlers.
                    e.consume();
                    BelieveManager.getSessionManager().openCenter(url);
                }
            });

        // --- 互動按鈕區 ---
        HBox icons = new HBox(10);
        icons.setAlignment(Pos.CENTER);
        // Pref-size maximum keeps the reaction bar from stretching across the whole StackPane.
        icons.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        icons.setPadding(new Insets(4, 9, 4, 9));
        icons.setBackground(new Background(new BackgroundFill(Color.rgb(15, 23, 42, 0.55), new CornerRadii(14), Insets.EMPTY)));

        ImageView smileIcon = new ImageView(loadBannerReactionIcon("/images/home-smile.gif"));
        smileIcon.setFitWidth(20);
        smileIcon.setFitHeight(20);
        smileIcon.setCursor(Cursor.HAND);

        // 1. 定義 Label 變數，以便在點擊事件中更新
        Label smileCount = new Label(String.valueOf(item.getISmile()));
        smileCount.setTextFill(Color.WHITE); // 設定白色文字以便在深色背景下可見
        // Binding managed to visible makes a hidden count take no room in the HBox.
        smileCount.managedProperty().bind(smileCount.visibleProperty()); // 這行確保 Label 隱藏時會自動收縮寬度

        ImageView clapIcon = new ImageView(loadBannerReactionIcon("/images/home-clap.gif"));
        clapIcon.setFitWidth(20);
        clapIcon.setFitHeight(20);
        clapIcon.setCursor(Cursor.HAND);

        Label clapCount = new Label(String.valueOf(item.getIClap()));
        clapCount.setTextFill(Color.WHITE);
        clapCount.managedProperty().bind(clapCount.visibleProperty());
        
        icons.getChildren().addAll(smileIcon, smileCount, clapIcon, clapCount);
        icons.setPickOnBounds(false);
        // Hydrate first so a rebuilt pane for the same banner restores earlier clicks, then apply,
        // which also saves the state back.
        hydrateBannerReactionState(item);
        applyBannerReactionState(item, smileCount, clapCount);

        // 3. 設定點擊事件
        smileIcon.setOnMouseClicked(e -> {
            // Each click adds one with no upper limit or per-user check; applyBannerReactionState
            // then stores the new counts in the map.
            item.setSmileClicked(true);
            item.setISmile(item.getISmile() + 1);
            applyBannerReactionState(item, smileCount, clapCount);
            e.consume();
        });

        clapIcon.setOnMouseClicked(e -> {
            item.setClapClicked(true);
            item.setIClap(item.getIClap() + 1);
            applyBannerReactionState(item, smileCount, clapCount);
            e.consume();
        });

        StackPane pane = new StackPane(imgView, icons);
        StackPane.setAlignment(icons, Pos.BOTTOM_CENTER);
        StackPane.setMargin(icons, new Insets(0, 0, 10, 0));
        enableDrag(pane);
        return pane;
    }

    static double calculateHomeBannerHeight(double bannerWidth) {
        // Keeps the 394:148 banner ratio; for example, a width of 328 gives a height of about
        // 123.2.
        return bannerWidth * 148.0 / 394.0;
    }

    static void configureHomeBannerImageView(ImageView imageView) {
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
    }

    static void configureHomeBannerImageClip(Rectangle clip, StackPane banner, double bannerWidth) {
        if (banner != null) {
            clip.widthProperty().bind(banner.widthProperty());
            clip.heightProperty().bind(banner.heightProperty());
        } else {
            clip.setWidth(bannerWidth);
            clip.setHeight(calculateHomeBannerHeight(bannerWidth));
        }
    }

    static Image loadBannerReactionIcon(String resourcePath) {
        URL resource = HomeController.class.getResource(resourcePath);
        if (resource == null) {
            logger.warn("[HOME_BANNER] reaction icon missing resource={}", resourcePath);
            // A 1x1 blank image stands in for a missing resource so the banner still builds
            // instead of failing on a null URL.
            return new WritableImage(1, 1);
        }
        return new Image(resource.toExternalForm());
    }

    private void applyBannerReactionState(HomeBanner item, Label smileCount, Label clapCount) {
        saveBannerReactionState(item);
        smileCount.setText(String.valueOf(item.getISmile()));
        clapCount.setText(String.valueOf(item.getIClap()));

        // Counts stay hidden until either reaction has been clicked, then both are shown together.
        boolean anyClicked = item.isSmileClicked() || item.isClapClicked();
        smileCount.setVisible(anyClicked);
        clapCount.setVisible(anyClicked);
        smileCount.setTextFill(Color.WHITE);
        clapCount.setTextFill(Color.WHITE);
    }

    private void hydrateBannerReactionState(HomeBanner item) {
        if (item == null) {
            return;
        }
        BannerReactionState state = bannerReactionStateMap.get(item);
        // The first time a banner is seen, its current values are stored as the baseline.
        if (state == null) {
            saveBannerReactionState(item);
            return;
        }
        item.setSmileClicked(state.smileClicked);
        item.setClapClicked(state.clapClicked);
        item.setISmile(state.iSmile);
        item.setIClap(state.iClap);
    }

    private void saveBannerReactionState(HomeBanner item) {
        if (item == null) {
            return;
        }
        bannerReactionStateMap.put(item, new BannerReactionState(
                item.isSmileClicked(),
                item.isClapClicked(),
                item.getISmile(),
                item.getIClap()));
    }

    // === 拖曳邏輯 ===
    private double mouseAnchorX;

    private void enableDrag(StackPane pane) {
        // The anchor is one field shared by every pane, which is fine because only one pane is
        // being dragged at a time.
        pane.setOnMousePressed(e -> {
            mouseAnchorX = e.getSceneX();
        });

        pane.setOnMouseDragged(e -> {
            double drag = e.getSceneX() - mouseAnchorX;
            pane.setTranslateX(drag);
        });

        pane.setOnMouseReleased(e -> {
            // Falls back to the container width when the pane has not been laid out yet.
            double width = pane.getWidth() > 0 ? pane.getWidth() : headlineContainer.getWidth();
            // A drag past half the width changes the slide; for example, with a width of 328, a
            // drag of more than 164 px counts. Dragging left moves to the next slide.
            if (Math.abs(pane.getTranslateX()) > width / 2) {
                if (pane.getTranslateX() < 0) {
                    slideNextImage();
                } else {
                    slidePrevImage();
                }
            } else {
                // 彈回
                TranslateTransition back = new TranslateTransition(Duration.millis(200), pane);
                back.setToX(0);
                back.play();
            }
        });
    }

    private void slidePrevImage() {
        // No slides start once the page is inactive; isAnimating prevents a second slide from
        // starting over one already running.
        if (!pageLifecycle.isActive()) {
            return;
        }
        if (isAnimating || homeBanners.isEmpty()) {
            return;
        }

        isAnimating = true;
        // Automatic rotation is paused during a manual slide and restarted in onFinished.
        if (slideshowTimeline != null) {
            slideshowTimeline.pause();
        }

        // 1. 準備容器的新舊面板
        if (headlineContainer.getChildren().isEmpty()) {
            // The flag must be reset on this early return, or every later slide would be blocked.
            isAnimating = false;
            return;
        }
        // The topmost child is the visible pane; the previous pane goes in at index 0, behind it.
        StackPane currentPane = (StackPane) headlineContainer.getChildren().get(headlineContainer.getChildren().size() - 1);

        double width = headlineContainer.getWidth() > 0 ? headlineContainer.getWidth() : 300;
        double currentOffset = currentPane.getTranslateX();

        // 計算前一張的索引
        int prevIndex = (currentIndex - 1 + homeBanners.size()) % homeBanners.size();
        HomeBanner prevItem = homeBanners.get(prevIndex);

        // 2. 動態加入前一張圖片
        StackPane prevPane = createHeadlinePane(prevItem, 1);
        // 放置在舊圖「左邊」
        prevPane.setTranslateX(currentOffset - width);
        headlineContainer.getChildren().add(0, prevPane);

        // 3. 動畫：舊圖向右滑出，新圖並列滑入
        TranslateTransition t1 = new TranslateTransition(Duration.millis(600), currentPane);
        t1.setFromX(currentOffset);
        t1.setToX(currentOffset + width);

        TranslateTransition t2 = new TranslateTransition(Duration.millis(600), prevPane);
        t2.setFromX(currentOffset - width);
        t2.setToX(0);

        activeSlideCurrentPane = currentPane;
        activeSlideTransition = new ParallelTransition(t1, t2);
        activeSlideTransition.setOnFinished(e -> {
            activeSlideTransition = null;
            activeSlideCurrentPane = null;
            currentIndex = prevIndex; // 更新 Index
            isAnimating = false;
            // Only the old pane is removed after the animation, leaving the new one as the single
            // child.
            headlineContainer.getChildren().remove(currentPane); // 刪除滑出視窗的舊圖
            startSlideshow(); // 重啟計時器
        });
        activeSlideTransition.play();
    }

    private VBox createSection(HomeModule homeModule) {
        String titleText = homeModule == null ? "" : homeModule.getDefaultTitle();
        List<HomeFunction> icons = homeModule == null ? List.of() : homeModule.getFunctionList();
        boolean tyEventsH5Module = isTyEventsH5Module(homeModule);
        VBox section = new VBox(0);
        section.getStyleClass().add("home-module-block");
        if (tyEventsH5Module) {
            section.getStyleClass().add("home-h5-module-block");
        }
        
        // 根據主題加入對應的 Section 樣式類別
        String flagMode = "_light";
        boolean isLight = "light".equals(com.zentaria.f914.manager.BelieveManager.getSessionManager().getStyleMode());
        if (isLight) {
            section.getStyleClass().add("home-section-light");
            flagMode = "_light";
        } else {
            section.getStyleClass().add("home-section-dark");
            flagMode = "_dark";
        }

        Label title = new Label(titleText);
        title.getStyleClass().add("home-section-title");
        Node sectionHeader = createSectionHeader(homeModule, title);

        Node locationBar = createParkLocationBar(homeModule);
        // The park header card is skipped for H5 modules and for modules that have no functions.
        Node homeHeaderCard = !tyEventsH5Module && !icons.isEmpty()
                ? createParkHomeHeaderCard(homeModule, flagMode)
                : null;

        GridPane iconsGrid = new GridPane();
        iconsGrid.getStyleClass().add("home-icons-grid");
        iconsGrid.setHgap(8);
        iconsGrid.setVgap(8);
        iconsGrid.setMaxWidth(Double.MAX_VALUE);
        iconsGrid.prefWidthProperty().bind(section.widthProperty());

        List<StackPane> iconCells = new ArrayList<>();
        for (int i = 0; i < icons.size(); i++) {
            VBox iconNode = createIcon(icons.get(i), flagMode);
            // Extreme stability: Lock height
            iconNode.setPrefHeight(78);
            iconNode.setMinHeight(78);
            iconNode.setMaxHeight(78);

            StackPane cellWrapper = new StackPane(iconNode);
            cellWrapper.getStyleClass().add("home-icon-cell");
            // 鎖定 StackPane 高度
            cellWrapper.setPrefHeight(78);
            cellWrapper.setMinHeight(78);
            cellWrapper.setMaxHeight(78);
            cellWrapper.setMaxWidth(Double.MAX_VALUE);
            cellWrapper.setAlignment(Pos.CENTER);

            GridPane.setHgrow(cellWrapper, Priority.ALWAYS);
            // The index is copied into an effectively final variable so the lambda can capture it;
            // the lookup at click time reads from the icons list.
            int finalI = i;
            cellWrapper.setOnMouseClicked(event -> {
                HomeFunction clickedFunction = icons.get(finalI);
                logger.info("[AI_PUSH_PARAM] [HOME_CLICK] clicked homeFunctionId={}, displayTitle={}, sourceFlag={}",
                        clickedFunction == null ? null : clickedFunction.getId(),
                        clickedFunction == null ? null : clickedFunction.getDisplayTitle(),
                        clickedFunction == null ? null : clickedFunction.getSourceFlag());
                navigateToFunction(clickedFunction, event);
            });
            iconCells.add(cellWrapper);
        }
        HomeIconGridLayout.install(iconsGrid, iconCells);

        Region separator = new Region();
        separator.setPrefHeight(1);
        separator.setMaxWidth(Double.MAX_VALUE);
        separator.getStyleClass().add("home-section-separator");

        if (!tyEventsH5Module) {
            section.getChildren().addAll(sectionHeader, separator);
        }
        if (locationBar != null) {
            section.getChildren().add(locationBar);
        }
        if (homeHeaderCard != null) {
            StackPane headerWrapper = new StackPane(homeHeaderCard);
            headerWrapper.getStyleClass().add("home-park-home-card-wrapper");
            // 鎖定卡片容器高度
            headerWrapper.setPrefHeight(80);
            headerWrapper.setMinHeight(80);
            headerWrapper.setMaxHeight(80);
            headerWrapper.setMaxWidth(Double.MAX_VALUE);
            section.getChildren().add(headerWrapper);
        }
        // H5 modules return before the icon grid is added, so they show only their own views, with
        // no header or separator.
        if (tyEventsH5Module) {
            addTyEventsH5Views(section, homeModule);
            return section;
        }
        section.getChildren().add(iconsGrid);

        return section;
    }

    private Node createSectionHeader(HomeModule homeModule, Label title) {
        // Only the ChannelService module, matched case-insensitively, gets the header with the
        // Edit button; other modules use the plain title.
        if (homeModule == null || !"ChannelService".equalsIgnoreCase(homeModule.getModuleId())) {
            return title;
        }
        HBox header = new HBox(8);
        header.getStyleClass().add("home-my-apps-header");
        header.setAlignment(Pos.CENTER_LEFT);
        title.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(title, Priority.ALWAYS);

        Button editButton = new Button(localizedHomeText("oa.myApps.edit", "編輯"));
        editButton.setAccessibleText("oa.myApps.edit");
        editButton.getStyleClass().add("home-my-apps-edit-button");
        editButton.setOnAction(event -> showMyAppsEditor(homeModule));

        header.getChildren().addAll(title, editButton);
        return header;
    }

    private String localizedHomeText(String key, String fallback) {
        String value = BelieveManager.getI18nUtil().get(key);
        // Blank or missing translations fall back to the built-in text.
        return StringUtils.defaultIfBlank(value, fallback);
    }

    private void showMyAppsEditor(HomeModule module) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(localizedHomeText("oa.myApps.title", "管理我的應用"));
        // An owner is set only once the content is attached to a scene; otherwise the dialog has
        // no owner.
        if (dynamicContent != null && dynamicContent.getScene() != null) {
            dialog.initOwner(dynamicContent.getScene().getWindow());
        }
        ButtonType saveType = new ButtonType(localizedHomeText("oa.myApps.save", "儲存"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveType, ButtonType.CANCEL);
        Button saveButton = (Button) dialog.getDialogPane().lookupButton(saveType);
        Button cancelButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        Runnable onEdited = () -> MyAppsEditorFocus.select(saveButton, cancelButton, true);

        LinkedHashMap<String, Channelnfor> candidates = buildMyAppCandidates(module);
        Set<String> activeIds = new HashSet<>();
        // Ids are normalized the same way as the candidate keys, or current apps would not match
        // their candidates and would show up as available.
        for (HomeFunction function : module.getFunctionList()) {
            activeIds.add(normalizeMyAppId(function.getId()));
        }

        VBox rows = new VBox(8);
        rows.getStyleClass().add("home-my-apps-editor-list");
        renderMyAppsEditor(rows, candidates, activeIds, onEdited);

        ScrollPane scroller = new ScrollPane(rows);
        scroller.setFitToWidth(true);
        scroller.setPrefViewportWidth(460);
        scroller.setPrefViewportHeight(420);
        dialog.getDialogPane().setContent(scroller);
        dialog.getDialogPane().getStyleClass().add("my-apps-dialog");
        applyMyAppsTheme(dialog, com.zentaria.f914.manager.BelieveManager.getSessionManager().getStyleMode());
        // The listener may be called off the FX thread, so the restyle is posted with runLater; it
        // is removed in onHidden so a closed dialog is not kept alive by the bus.
        ThemeEventBus.ThemeListener listener = theme -> Platform.runLater(() -> applyMyAppsTheme(dialog, theme));
        ThemeEventBus.addListener(listener);
        dialog.setOnHidden(event -> ThemeEventBus.removeListener(listener));
        dialog.setOnShown(event -> MyAppsEditorFocus.select(saveButton, cancelButton, false));

        // An event filter that consumes ACTION runs before the dialog's default close handling, so
        // the dialog closes only through the explicit dialog.close() below, after the module has
        // been rebuilt.
        saveButton.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            List<HomeFunction> selected = new ArrayList<>();
            int displayOrder = 0;
            // activeIds is a HashSet, so the saved order (and the displayOrder numbers 0, 1, 2...)
            // follows hash iteration, not the order in candidates or the order the user picked
            // tiles.
            for (String id : activeIds) {
                Channelnfor channel = candidates.get(id);
                // Ids that are active but not in candidates are dropped here, so saving can shrink
                // the list even when the user removed nothing.
                if (channel == null) {
                    continue;
                }
                HomeFunction function = new HomeFunction();
                function.setId(id);
                function.setName(channel.getName());
                function.setType(channel.getCivetNo());
                function.setImgSrc(channel.getImg());
                function.setTypeList(channel.getTypeList());
                function.setCommunicationType(channel.getTypeList() == null ? new ArrayList<>() : new ArrayList<>(channel.getTypeList()));
                function.setSourceFlag(channel.getSourceFlag());
                function.setDisplayOrder(displayOrder++);
                selected.add(function);
            }

            // 自訂應用運行期必須保持可用，不能在沒有選取後回退到 static 應用。
            module.setCustom(true);
            module.setFunctionList(selected);
            renderHomeSections();
            dialog.close();
        });
        dialog.show();
    }

    private void applyMyAppsTheme(Dialog<?> dialog, String theme) {
        dialog.getDialogPane().getStylesheets().setAll(
                getClass().getResource("/home/my-apps-editor.css").toExternalForm());
        // Both theme classes are removed before one is added, so repeated theme changes never
        // leave both applied.
        dialog.getDialogPane().getStyleClass().removeAll("my-apps-dark", "my-apps-light");
        dialog.getDialogPane().getStyleClass().add("light".equals(theme) ? "my-apps-light" : "my-apps-dark");
    }

    private void renderMyAppsEditor(VBox rows, Map<String, Channelnfor> candidates, Set<String> activeIds, Runnable onEdited) {
        rows.getChildren().clear();
        // Two passes over the same candidates: true renders the selected tiles first, false
        // renders the available ones, each with its own heading and grid.
        for (boolean added : new boolean[]{true, false}) {
            Label heading = new Label(localizedHomeText(added ? "oa.myApps.selected" : "oa.myApps.available", added ? "已加入" : "可新增"));
            heading.getStyleClass().add("my-apps-heading");
            TilePane grid = new TilePane(8, 12);
            grid.setPrefColumns(4);
            grid.setPrefTileWidth(96);
            grid.setPrefTileHeight(100);
            for (Map.Entry<String, Channelnfor> entry : candidates.entrySet()) {
                // A tile belongs to this pass only when its membership in activeIds matches the
                // pass flag.
                if (activeIds.contains(entry.getKey()) != added) {
                    continue;
                }
                Channelnfor channel = entry.getValue();
                String name = StringUtils.defaultIfBlank(channel.getName(), channel.getCivetNo());
                ImageView icon = new ImageView();
                icon.setFitWidth(44);
                icon.setFitHeight(44);
                icon.setPreserveRatio(true);
                if (StringUtils.isNotBlank(channel.getImg())) {
                    // Icons are fetched on the four-thread daemon pool and applied on the FX
                    // thread; a tile dropped by a rerender may still receive its image later,
                    // which is harmless because it is no longer shown.
                    CompletableFuture
                            .supplyAsync(() -> BelieveManager.getSessionManager().getCacheImageIcon(
                                    channel.getCivetNo(),
                                    ContactsUtils.getComAvatarPath(channel.getImg())), MY_APPS_IMAGES)
                            .thenAcceptAsync(image -> {
                                if (image != null && !image.isError()) {
                                    icon.setImage(ImageFromUrl.createHighQualityRoundedImage(image, 43, 14));
                                }
                            }, Platform::runLater);
                }
                Label marker = new Label(added ? "−" : "+");
                marker.getStyleClass().add(added ? "my-apps-minus" : "my-apps-plus");
                StackPane artwork = new StackPane(icon, marker);
                artwork.setPrefSize(64, 48);
                StackPane.setAlignment(marker, Pos.TOP_RIGHT);
                Label caption = new Label(name);
                caption.setWrapText(true);
                caption.setMaxWidth(88);
                caption.setAlignment(Pos.CENTER);
                caption.setMinHeight(36);
                VBox content = new VBox(6, artwork, caption);
                content.setAlignment(Pos.TOP_CENTER);
                Button tile = new Button();
                tile.setGraphic(content);
                tile.setAccessibleText((added ? "移除 " : "新增 ") + name);
                tile.setTooltip(new Tooltip(name));
                tile.getStyleClass().add("my-apps-tile");
                tile.setOnAction(action -> {
                    if (added) {
                        activeIds.remove(entry.getKey());
                    } else {
                        activeIds.add(entry.getKey());
                    }
                    // Each toggle rebuilds both grids from scratch, so a tile moves between the
                    // selected and available sections at once.
                    renderMyAppsEditor(rows, candidates, activeIds, onEdited);
                    onEdited.run();
                });
                grid.getChildren().add(tile);
            }
            rows.getChildren().addAll(heading, grid);
            // The empty-state label is added under whichever section ends up with no tiles,
            // selected or available.
            if (grid.getChildren().isEmpty()) {
                rows.getChildren().add(new Label(localizedHomeText("oa.myApps.empty", "目前沒有可加入的頻道")));
            }
        }
    }

}
