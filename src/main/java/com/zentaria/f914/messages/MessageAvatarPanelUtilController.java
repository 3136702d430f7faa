/*
 * Builds one message-preview panel from an FXML layout and fills it with the sender's name,
 * avatar, a relative time label and the first 80 characters of the message body. createPanel loads
 * the layout, stores the click and refresh callbacks, then calls setDataAsync, which does the
 * lookups on a shared daemon pool and hands a ContentData to applyContentData once the JavaFX task
 * succeeds. Senders whose id starts with "public_" are looked up as channels; all other ids are
 * resolved through loadProfileCoalesced. That method lets one caller per lower-cased id run the
 * load while the others wait on it, and keeps non-empty results for one minute. The panel's
 * stylesheet follows the session theme while the panel is part of a scene.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatRevChannel;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.JsonUtils;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.tools.ConfigSetJni;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageAvatarPanelUtilController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(MessageAvatarPanelUtilController.class);
    private static final DateTimeFormatter HH_MM_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Size of the shared pool that runs every panel's setDataAsync task, so at most four panels
     * load at once and any further tasks wait in the queue.
     */
    private static final int PROFILE_LOAD_THREADS = 4;
    private static final int PROFILE_CACHE_MAX_ENTRIES = 512;
    private static final long PROFILE_CACHE_TTL_NANOS = TimeUnit.MINUTES.toNanos(1);
    private static final AtomicInteger PROFILE_THREAD_NUMBER = new AtomicInteger();
    /**
     * Threads are daemons, so queued profile loads never keep the JVM alive, and they are named
     * chat-history-profile-1, -2 and so on from the shared counter.
     */
    private static final ExecutorService PROFILE_LOAD_EXECUTOR = Executors.newFixedThreadPool(
            PROFILE_LOAD_THREADS,
            runnable -> {
                Thread thread = new Thread(
                        runnable,
                        "chat-history-profile-" + PROFILE_THREAD_NUMBER.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
    /**
     * In-flight profile loads keyed by trimmed, lower-cased id; a caller that finds an entry here
     * waits on it instead of starting a second load.
     */
    private static final ConcurrentHashMap<String, FutureTask<JsonObject>> PROFILE_LOADS = new ConcurrentHashMap<>();
    /**
     * Short-lived copies of non-empty profiles, each stamped with a System.nanoTime expiry one
     * minute after it was stored.
     */
    private static final ConcurrentHashMap<String, CachedProfile> PROFILE_CACHE = new ConcurrentHashMap<>();

    /**
     * A single listener instance is kept so that removeListener gets the same object that
     * addListener registered.
     */
    private final ThemeEventBus.ThemeListener themeListener = this::applyTheme;

    @FXML
    private AnchorPane rootPane;

    @FXML
    private VBox leftPanel;

    @FXML
    public HBox headerBox;

    @FXML
    public Label nameLabel;

    @FXML
    public Label msgLabel;

    @FXML
    public Label dateLabel;

    @FXML
    public HBox topPanel;

    @FXML
    public ImageView previewImage;

    @FXML
    public ImageView closeIcon;

    @FXML
    private StackPane previewPlaceholder;

    /* ================= 系統顏色 ================= */
    private String systemColor = "Lt";

    /* ================= topPanel 外觀控制 ================= */
    private String startColorHex = "#FFFFFF";
    private String endColorHex = "#FFFFFF";
    private int cornerRadius = 12;
    private boolean borderShow = false;

    /* ================= 狀態 ================= */
    private String currentMsgType;

    private Runnable refreshCallback;
    private Runnable onClick;

    public void setOnClick(Runnable onClick) {
        this.onClick = onClick;
    }

    /* ---------------- 初始化 ---------------- */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The click handler sits on topPanel only and reads onClick each time it fires, so
        // setOnClick may be called after initialize.
        topPanel.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (onClick != null) {
                onClick.run();
            }
        });
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        applyTheme(currentTheme);

        // The theme listener is added when the panel enters a scene and removed when it leaves, so
        // a detached panel no longer receives theme events; on each attach the current theme is
        // applied again.
        rootPane.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene == null) {
                ThemeEventBus.removeListener(themeListener);
            } else {
                ThemeEventBus.addListener(themeListener);
                applyTheme(BelieveManager.getSessionManager().getStyleMode());
            }
        });
    }

    /**
     * 計算訊息日期與系統日期差的天數
     *
     * @param timestamp 訊息時間
     * @return 相差天數（正數代表過去，負數代表未來）
     */
    public long getDayDiff(Timestamp timestamp) {
        // Works by calendar date in the system time zone, not by elapsed hours: a message from
        // 23:59 yesterday gives 1 even if only a minute has passed.
        LocalDate today = LocalDate.now();

        LocalDate targetDate
                = Instant.ofEpochMilli(timestamp.getTime())
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate();

        return ChronoUnit.DAYS.between(targetDate, today);
    }

    /**
     * 設定訊息資料到UI元件
     */
    public void setData(MessageBelieveModel iMsg, String msgType) {
        // Synchronous variant of setDataAsync that runs the profile lookup on the calling thread;
        // any failure, including a null sender or body, is only logged and leaves the labels
        // partly filled.
        try {
            dateLabel.setText(formatToHourMinute(iMsg.getDate()));
            String fromJid = iMsg.getMsgfrom();
            String myContent = iMsg.getBody().replaceAll("(?i)<br\\s*/?>", "\n");
            Image avatarImage;
            if (fromJid.startsWith("public_")) {
                Channelnfor channelInfo = ChatRevChannel.getChannelInfor(fromJid);
                String roomName = channelInfo.getName();
                nameLabel.setText(roomName);
                avatarImage = loadChannelAvatar(channelInfo.getImg());
            } else {
                // Keeps only the part before the first slash, so "user@host/device" is looked up
                // as "user@host".
                int index = fromJid.indexOf("/"); // 找第一个 /
                String subfromJid = (index != -1) ? fromJid.substring(0, index) : fromJid;
                JsonObject myInfo = BelieveAPI.getBelieveVCardDbFirst(subfromJid, BelieveManager.getSessionManager().getSsoAccessToken());
                logger.info("setData myInfo={},fromJid={},subfromJid={}", myInfo.toString(), fromJid, subfromJid);
                String roomName = JsonUtils.getString(myInfo, "NICKNAME");
                nameLabel.setText(roomName);
                avatarImage = new Image(getComAvatarPath(JsonUtils.getString(myInfo, "HEAD")));
            }
            previewImage.setImage(avatarImage);
            setSystemColor(BelieveManager.getSessionManager().getStyleMode());
            // Bodies longer than 80 characters are cut to their first 80 and get "..." appended; a
            // body of exactly 80 is shown whole.
            msgLabel.setText(myContent.length() > 80 ? myContent.substring(0, 80) + "..." : myContent);
            msgLabel.setWrapText(true);
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
    }

    private void setSystemColor(String theme) {
        // Unlike applyTheme, any value other than null or "light" (case ignored) counts as dark
        // here.
        if (theme == null || theme.equalsIgnoreCase("light")) {
            systemColor = "Lt";
        } else {
            systemColor = "Dk"; // 非 light 都算 dark
        }
    }

    /* =====================================================
       私有方法：圖片處理
       ===================================================== */
    private Image loadImageFromUrl(String url, int width, int height, boolean roundClip) {
        // Sizes the shared previewImage and returns the image, or returns null after logging if
        // loading fails; the view keeps any setting it got before the failure.
        try {
            Image img = ImageFromUrl.getImageFromUrl(url, width, height);
            previewImage.setImage(img);
            previewImage.setFitWidth(width);
            previewImage.setFitHeight(height);
            // Aspect ratio is kept only for unclipped images; a rounded image is stretched to
            // exactly width by height so the clip rectangle covers it.
            previewImage.setPreserveRatio(!roundClip);

            previewImage.setSmooth(true); // 啟用平滑縮放
            previewImage.setCache(true);
            previewImage.setCacheHint(CacheHint.QUALITY);

            if (roundClip) {
                Rectangle clip = new Rectangle(width, height);
                clip.setArcWidth(8);  // 圓角
                clip.setArcHeight(8);
                previewImage.setClip(clip);
            }
            return img;
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
        return null;
    }

    /**
     * Same sizing and clipping as loadImageFromUrl, but decodes the image from a base64 string and
     * leaves smoothing and caching unchanged.
     */
    private Image loadImageFromBINVAL(String binvalstr, int width, int height, boolean roundClip) {
        try {
            Image img = ImageFromUrl.base64ToFxImage(binvalstr);

            previewImage.setImage(img);

            previewImage.setFitWidth(width);
            previewImage.setFitHeight(height);
            previewImage.setPreserveRatio(!roundClip);

            if (roundClip) {
                Rectangle clip = new Rectangle(width, height);
                clip.setArcWidth(8);  // 圓角
                clip.setArcHeight(8);
                previewImage.setClip(clip);
            }
            return img;
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
        return null;
    }

    /**
     * A null path yields the session's default head icon, and so does a path that makes the joined
     * base URL malformed.
     */
    private Image loadChannelAvatar(String imgPath) {
        try {
            if (imgPath == null) {
                return new Image(BelieveManager.getSessionManager().getDefaultHeadICon());
            } else {
                URL urlAvatar = new URL(BelieveManager.getSessionManager().getBaseHeadUrl() + imgPath);
                return new Image(urlAvatar.toExternalForm());
            }
        } catch (MalformedURLException e) {
            LogSanitizer.logException(e);
            return new Image(BelieveManager.getSessionManager().getDefaultHeadICon());
        }
    }

    /**
     * The icon path is resolved as a class resource; a 12-pixel icon is centred on a
     * half-transparent white circle 24 pixels across, and the stack is added on top of the
     * placeholder's existing children.
     */
    public void addImageIcon(String iconpath) {
        // 1. 加載 icon
        ImageView imageIcon = new ImageView(new Image(getClass().getResourceAsStream(iconpath)));

        // 2. 建立圓形背景 (Circle)
        Circle circle = new Circle(12); // 半徑 12，可依圖片大小調整
        circle.setFill(Color.rgb(255, 255, 255, 0.5)); // 白色半透明背景

        // 3. 調整圖片大小，避免超出圓形
        imageIcon.setFitWidth(12);
        imageIcon.setFitHeight(12);
        imageIcon.setPreserveRatio(true);

        // 4. 使用 StackPane 堆疊圓形背景和圖片
        StackPane iconStack = new StackPane();
        iconStack.getChildren().addAll(circle, imageIcon);

        // 5. 置中對齊圖片和背景
        StackPane.setAlignment(circle, Pos.CENTER);
        StackPane.setAlignment(imageIcon, Pos.CENTER);

        // 6. 加入 previewPlaceholder
        previewPlaceholder.getChildren().add(iconStack);
    }

    /**
     * Picks the value of the first TYPE_COLOR key that contains the lower-cased extension, in the
     * map's iteration order, so "doc" also matches a key such as "docx"; with no match the fixed
     * grey is used.
     */
    public void applyPreviewBackground(String ext) {
        String lower = ext.toLowerCase();

        String color = ConfigSetJni.TYPE_COLOR.entrySet().stream()
                .filter(e -> e.getKey().contains(lower))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse("#EFF1F3");

        previewPlaceholder.setStyle("-fx-background-radius: 8;-fx-background-color: " + color + ";");
    }

    /* =====================================================
       私有方法：topPanel 外觀樣式
       ===================================================== */
    private void applyTopPanelStyle() {
        // The doubled percent signs come out as single ones after formatting, giving a
        // top-to-bottom gradient between the two stored colours.
        String linear = String.format(
                "-fx-background-color: linear-gradient("
                + "from 0%% 0%% to 0%% 100%%, %s, %s"
                + ");",
                startColorHex, endColorHex
        );

        String radius = String.format(
                "-fx-background-radius: %d;",
                cornerRadius
        );

        topPanel.setStyle(linear + radius);

        // The "bordered" class is added only if absent, so calling this repeatedly never stacks
        // duplicate entries.
        if (borderShow) {
            if (!topPanel.getStyleClass().contains("bordered")) {
                topPanel.getStyleClass().add("bordered");
            }
        } else {
            topPanel.getStyleClass().remove("bordered");
        }
    }

    /* =====================================================
       自我刪除
       ===================================================== */
    private void removeSelf() {
        // Runs on the FX thread; a Pane parent has the panel removed from its children, while any
        // other Region parent only hides it, so the panel still takes up its layout slot.
        Platform.runLater(() -> {
            if (rootPane != null && rootPane.getParent() instanceof Pane) {
                Pane parent = (Pane) rootPane.getParent();
                parent.getChildren().remove(rootPane);
            } else if (rootPane != null && rootPane.getParent() instanceof Region) {
                // 兜底：設為 invisible
                ((Node) rootPane).setVisible(false);
            }
        });
    }

    /* =====================================================
       公開 API：建立 Panel
       ===================================================== */
    public static Node createPanel(MessageBelieveModel iMsg,
            String msgtype,
            String keyword,
            Runnable callback, Runnable onClick) {
        // Returns the loaded panel at once, before its data arrives; the labels are filled later
        // by the background task.
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    MessageAvatarPanelUtilController.class.getResource(
                            "/messages/MessageAvatarPanelUtil.fxml")
            );

            AnchorPane panel = loader.load();
            MessageAvatarPanelUtilController controller = loader.getController();
            controller.setRefreshCallback(callback);
            controller.setOnClick(onClick);
            controller.setDataAsync(iMsg, msgtype);
            return panel;
        } catch (IOException e) {
            LogSanitizer.logException(e);
            // If the FXML cannot be read, a localized "load failed" label is returned in place of
            // the panel, so callers always get a Node.
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }

    public void setDataAsync(MessageBelieveModel iMsg, String msgType) {
        // Everything in call() runs on a pool thread, so it only collects values into ContentData
        // and touches no UI node.
        Task<ContentData> task = new Task<ContentData>() {
            @Override
            protected ContentData call() {
                ContentData data = new ContentData();
                data.dateText = formatToHourMinute(iMsg.getDate());
                data.msgType = msgType;

                String fromJid = iMsg.getMsgfrom();
                String myContent = iMsg.getBody().replaceAll("(?i)<br\\s*/?>", "\n");

                String sysColor = "dark".equals(BelieveManager.getSessionManager().getStyleMode()) ? "Dk" : "Lt";

                // ===== Avatar / Name =====
                try {
                    // A null sender skips the channel branch and throws in the substring step
                    // below; the catch then sets the default avatar and leaves the name empty.
                    if (fromJid != null && fromJid.startsWith("public_")) {
                        Channelnfor info = ChatRevChannel.getChannelInfor(fromJid);
                        data.name = info.getName() != null ? info.getName() : "";
                        data.avatarImage = safeLoadChannelAvatar(info.getImg());
                    } else {
                        int index = fromJid.indexOf("/");
                        String subfromJid = (index != -1) ? fromJid.substring(0, index) : fromJid;

                        // The session's in-memory profile is tried first, and the slower database
                        // or network vCard lookup is used only when that comes back empty.
                        JsonObject myInfo = loadProfileCoalesced(
                                subfromJid,
                                () -> BelieveManager.getSessionManager().getBelieveInfo(subfromJid),
                                () -> BelieveAPI.getBelieveVCardDbFirst(subfromJid,
                                        BelieveManager.getSessionManager().getSsoAccessToken()));

                        data.name = JsonUtils.getString(myInfo, "NICKNAME");
                        if (data.name == null) {
                            data.name = "";
                        }
                        // The avatar goes through the session image cache keyed by the bare id,
                        // and a blank HEAD falls back to the default avatar URL.
                        data.avatarImage = BelieveManager.getSessionManager()
                                .getCacheImageIcon(
                                        subfromJid,
                                        getComAvatarPath(JsonUtils.getString(myInfo, "HEAD")));
                    }
                } catch (Exception e) {
                    // A lookup failure does not fail the task: the panel still shows with the
                    // default head icon and whatever name was set before the error.
                    logger.warn("載入頭像/名稱失敗 fromJid={}", fromJid, e);
                    data.avatarImage = new Image(BelieveManager.getSessionManager().getDefaultHeadICon());
                }

                // ===== Message Content =====
                if (myContent != null) {
                    try {
                        data.msgContent = myContent.length() > 80 ? myContent.substring(0, 80) + "..." : myContent;
                    } catch (Exception e) {
                        logger.warn("載入內容失敗 type={} RoomId={}", msgType, iMsg.getRoomId(), e);
                    }
                }

                return data;
            }
        };

        // 成功回調
        task.setOnSucceeded(e -> applyContentData(task.getValue()));

        // 失敗回調
        task.setOnFailed(e -> logger.error("setDataAsync 失敗 RoomId={}", iMsg.getRoomId(), task.getException()));

        // The task shares the profile pool, so while one pool thread runs a profile load, others
        // asking for the same id stay blocked until it finishes.
        PROFILE_LOAD_EXECUTOR.execute(task);
    }

    /**
     * Checks sources in order: cacheLookup, the one-minute memo, any load already in flight for
     * the same id, and finally a new load. Ids are trimmed and lower-cased, so " Bob@x " and
     * "bob@x" share one load. A blank id skips coalescing and memoizing entirely. The result is
     * never null: a null load becomes an empty JsonObject.
     */
    static JsonObject loadProfileCoalesced(String jid, Supplier<JsonObject> cacheLookup,
            Supplier<JsonObject> loader) {
        JsonObject cached = cacheLookup.get();
        if (hasProfileData(cached)) {
            return cached;
        }

        String key = StringUtils.trimToEmpty(jid).toLowerCase(Locale.ROOT);
        if (key.isEmpty()) {
            JsonObject loaded = loader.get();
            return loaded == null ? new JsonObject() : loaded;
        }

        CachedProfile memoized = PROFILE_CACHE.get(key);
        long now = System.nanoTime();
        if (memoized != null) {
            if (memoized.expiresAtNanos > now) {
                return memoized.profile;
            }
            // The two-argument remove drops only this expired entry, so a fresh one stored by
            // another thread in between is kept.
            PROFILE_CACHE.remove(key, memoized);
        }

        FutureTask<JsonObject> candidate = new FutureTask<>(() -> {
            // The cache is checked again inside the task because another load may have filled it
            // after the first check; empty results are returned but never memoized.
            JsonObject secondCacheLookup = cacheLookup.get();
            JsonObject loaded = hasProfileData(secondCacheLookup) ? secondCacheLookup : loader.get();
            if (hasProfileData(loaded)) {
                cacheProfile(key, loaded);
            }
            return loaded;
        });
        // Only the thread whose candidate wins putIfAbsent runs it, on its own thread; every other
        // caller blocks in get() on the winner's task.
        FutureTask<JsonObject> active = PROFILE_LOADS.putIfAbsent(key, candidate);
        boolean ownsLoad = active == null;
        if (ownsLoad) {
            active = candidate;
            active.run();
        }
        try {
            JsonObject loaded = active.get();
            return loaded == null ? new JsonObject() : loaded;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("profile load interrupted", e);
        } catch (ExecutionException e) {
            // The loader's exception is unwrapped from ExecutionException and rethrown as
            // IllegalStateException, so each waiting caller receives the same cause.
            throw new IllegalStateException("profile load failed", e.getCause());
        } finally {
            if (ownsLoad) {
                // Only the owner removes the in-flight entry, and only if it still maps to its own
                // task; later callers then go through the memo or start a new load.
                PROFILE_LOADS.remove(key, active);
            }
        }
    }

    private static boolean hasProfileData(JsonObject profile) {
        // A non-null object with no members counts as missing, so an empty profile triggers the
        // next source.
        return profile != null && !profile.entrySet().isEmpty();
    }

    private static final class CachedProfile {

        private final JsonObject profile;
        private final long expiresAtNanos;

        private CachedProfile(JsonObject profile, long expiresAtNanos) {
            this.profile = profile;
            this.expiresAtNanos = expiresAtNanos;
        }
    }

    private static void cacheProfile(String key, JsonObject profile) {
        long now = System.nanoTime();
        // Expired entries are swept only once the map reaches 512; if it is still full after the
        // sweep the new profile is returned but not memoized.
        if (PROFILE_CACHE.size() >= PROFILE_CACHE_MAX_ENTRIES) {
            PROFILE_CACHE.entrySet()
                    .removeIf(entry -> entry.getValue().expiresAtNanos <= now);
        }
        if (PROFILE_CACHE.size() < PROFILE_CACHE_MAX_ENTRIES) {
            // Expiry is now plus 60,000,000,000 ns; a lookup 59 seconds later hits, and one 61
            // seconds later removes the entry and loads again.
            PROFILE_CACHE.put(key, new CachedProfile(profile, now + PROFILE_CACHE_TTL_NANOS));
        }
    }

    /* ---------------- 非同步工作資料類 ---------------- */
    private static class ContentData {

        /**
         * Defaults keep the UI valid when a step fails: empty strings for text, and a 48 by 48
         * rounded preview.
         */
        String name = "";
        Image avatarImage;
        String dateText = "";
        String msgType = "";
        String msgContent = "";
        Image previewImage;
        double previewWidth = 48;
        double previewHeight = 48;
        boolean previewRound = true;
        Image iconImage;
        boolean addVideoOverlay = false;
    }

    private void applyContentData(ContentData data) {
        // 更新文字
        nameLabel.setText(data.name);
        dateLabel.setText(data.dateText);
        // Only refreshes the systemColor field; label colours come from the stylesheet set by
        // applyTheme.
        setSystemColor(BelieveManager.getSessionManager().getStyleMode());
        msgLabel.setText(data.msgContent);

        // 更新頭像
        if (data.avatarImage != null) {
            // The avatar replaces any icon image, is stretched to the preview size with smoothing
            // and quality caching, and is clipped to an 8-pixel-arc rounded rectangle when
            // previewRound is set.
            previewImage.setImage(data.avatarImage);
            previewImage.setFitWidth(data.previewWidth);
            previewImage.setFitHeight(data.previewHeight);
            previewImage.setPreserveRatio(!data.previewRound);
            previewImage.setSmooth(true);
            previewImage.setCache(true);
            previewImage.setCacheHint(CacheHint.QUALITY);

            // 圓角處理：通過 Clip
            if (data.previewRound) {
                Rectangle clip = new Rectangle(data.previewWidth, data.previewHeight);
                clip.setArcWidth(8);
                clip.setArcHeight(8);
                previewImage.setClip(clip);
            }
        } else if (data.iconImage != null) {
            // The icon is used only when there is no avatar, and is shown at a fixed 24 by 24
            // pixels.
            previewImage.setImage(data.iconImage);
            previewImage.setFitWidth(24);
            previewImage.setFitHeight(24);
        }

    }

    /**
     * A null timestamp gives an empty string. Otherwise a time today reads as the localized
     * "today" label plus HH:mm, for example "Today 14:05"; yesterday works the same way, and older
     * dates print the date in yyyy-MM-dd form before the time. All values use the system time
     * zone.
     */
    private String formatToHourMinute(Timestamp timestamp) {
        if (timestamp == null) {
            return "";
        }

        LocalDate today = LocalDate.now();

        LocalDate targetDate = Instant.ofEpochMilli(timestamp.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();

        LocalTime localTime = Instant.ofEpochMilli(timestamp.getTime()).atZone(ZoneId.systemDefault()).toLocalTime();

        String hhmm = localTime.format(HH_MM_FORMATTER);

        // 1. 今天
        if (targetDate.equals(today)) {
            return BelieveManager.getI18nUtil().get("message.chatroomGroup.today") + " " + hhmm;
        }

        // 2. 昨天
        if (targetDate.equals(today.minusDays(1))) {
            return BelieveManager.getI18nUtil().get("message.chatroomGroup.yesterday") + " " + hhmm;
        }

        // 3. 其他日期
        return targetDate + " " + hhmm;
    }

    /* ---------------- 輔助方法：空值和異常安全 ---------------- */
    private static Image safeGetImageFromUrl(String url, int width, int height) {
        // Blank URLs and load failures both return null, so callers must handle a missing image.
        if (StringUtils.isBlank(url)) {
            return null;
        }
        try {
            return ImageFromUrl.getImageFromUrl(url, width, height);
        } catch (Exception e) {
            logger.warn("圖片載入失敗: {}", url, e);
            return null;
        }
    }

    /**
     * Blank input and decode failures give the default head icon. For a data-URI, everything after
     * the first comma is decoded, e.g. "data:image/png;base64,AAAA" decodes "AAAA". Values
     * starting with "http" or "/", or no longer than 100 characters, are treated as paths, and
     * longer ones as raw base64.
     */
    private static Image safeLoadAvatarFromHead(String headValue) {
        if (StringUtils.isBlank(headValue)) {
            return new Image(BelieveManager.getSessionManager().getDefaultHeadICon());
        }
        try {
            // 支援 data:image 格式（包含 MIME type）和純 base64 格式
            if (headValue.startsWith("data:image")) {
                // 提取 Base64 部分（逗號後的內容）
                int commaIdx = headValue.indexOf(',');
                String base64Data = (commaIdx >= 0) ? headValue.substring(commaIdx + 1) : headValue;
                return ImageFromUrl.base64ToFxImage(base64Data);
            } else if (headValue.startsWith("http") || headValue.startsWith("/") || headValue.length() <= 100) {
                return new Image(getComAvatarPath(headValue));
            } else {
                // 純 base64 字符串
                return ImageFromUrl.base64ToFxImage(headValue);
            }
        } catch (Exception e) {
            // Only the first 30 characters are logged, which keeps a long base64 value out of the
            // log line.
            logger.warn("頭像載入失敗 HEAD={}...", headValue.substring(0, Math.min(30, headValue.length())));
            return new Image(BelieveManager.getSessionManager().getDefaultHeadICon());
        }
    }

    private static Image safeLoadChannelAvatar(String imgPath) {
        try {
            if (imgPath == null) {
                return new Image(BelieveManager.getSessionManager().getDefaultHeadICon());
            } else {
                URL urlAvatar = new URL(BelieveManager.getSessionManager().getBaseHeadUrl() + imgPath);
                return new Image(urlAvatar.toExternalForm());
            }
        } catch (Exception e) {
            // Any failure here, not only a malformed URL, falls back to the default head icon
            // without logging, so this is safe to call from the background task.
            return new Image(BelieveManager.getSessionManager().getDefaultHeadICon());
        }
    }

    // Setter
    public void setRefreshCallback(Runnable callback) {
        // Stored for the panel's owner; no method shown here calls it.
        this.refreshCallback = callback;
    }

    public void applyTheme(String newTheme) {
        // Only "dark", case ignored, selects the dark sheet; every other value, null included,
        // gives the light one. Clearing first removes any other stylesheet added to rootPane.
        String resolvedTheme = "dark".equalsIgnoreCase(newTheme) ? "dark" : "light";
        rootPane.getStylesheets().clear();
        rootPane.getStylesheets().add(
                getClass().getResource("/messages/"
                        + (resolvedTheme.equals("dark") ? "MessageAvatarPanelUtil-dark.css" : "MessageAvatarPanelUtil.css")
                ).toExternalForm()
        );
    }

    public static String getComAvatarPath(String headUrl) {
        if (StringUtils.isBlank(headUrl)) {
            return "https://avatars.example/group1/M00/01/59/oYYBAGgBvBeEWLqgAAAAANq9kD0693.png";
        }
        if (!headUrl.startsWith("https://") && !headUrl.startsWith("http://")) {
            return "https://avatars.example/" + headUrl;
        } else {
            return headUrl;
        }
    }
}
