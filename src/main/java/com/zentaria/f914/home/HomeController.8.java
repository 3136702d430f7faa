package com.zentaria.f914.home;

import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.HomeFunction;
import com.zentaria.f914.util.LifecycleTokenGuard;
import com.zentaria.f914.util.OaTitleInfo;
import com.zentaria.f914.util.PublicWebViewBridge;
import java.util.List;
import java.util.function.Consumer;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Home 窗口主界面控制器
 */
public class HomeController {
    
    private static final Logger logger = LoggerFactory.getLogger(HomeController.class);

    enum HomeFunctionBadge {
        /**
         * NONE carries empty resource paths and size 0, so callers must check for NONE before
         * loading its image rather than resolving an empty path.
         */
        NONE("", "", 0),
        NEW("/images/oa/oa_item_new.png", "/images/oa/dark/oa_item_new.png", 10),
        HOT("/images/oa/oa_item_hot.png", "/images/oa/dark/oa_item_hot.png", 18);

        private final String lightResourcePath;
        private final String darkResourcePath;
        private final double artworkSize;

        HomeFunctionBadge(String lightResourcePath, String darkResourcePath, double artworkSize) {
            this.lightResourcePath = lightResourcePath;
            this.darkResourcePath = darkResourcePath;
            this.artworkSize = artworkSize;
        }

        /**
         * Only the exact flag "_dark" picks the dark artwork; null or any other value, including a
         * differently cased one, falls back to the light path.
         */
        String resourcePath(String flag) {
            return "_dark".equals(flag) ? darkResourcePath : lightResourcePath;
        }

        double artworkSize() {
            return artworkSize;
        }

        /**
         * Label 1 maps to NEW and 2 to HOT; every other value, including 0 and negatives, yields
         * NONE, so an unknown label never throws.
         */
        static HomeFunctionBadge fromLabel(int label) {
            switch (label) {
                case 1:
                    return NEW;
                case 2:
                    return HOT;
                default:
                    return NONE;
            }
        }
    }

    private final Consumer<String> i18nNotification;
    
    @FXML
    private ScrollPane homeScrollPane;
    
    /** 多媒体/Banner 容器（StackPane）：可放置轮播或单页 Banner */
    @FXML
    private StackPane headlineContainer;

    @FXML
    private Text recentlInfo;//最近打卡
    @FXML
    private Text EarnedInfo;//你的积分
    @FXML
    private Text ConsumptionInfo;//消费
    @FXML
    private VBox cardlist;//HOME打卡VBOX
    @FXML
    private VBox EduTraining;//培训打卡VBOX
    @FXML
    private VBox consumption;//消费打固定VBOX

    private int currentIndex = 0;
    private Timeline slideshowTimeline;
    private ParallelTransition activeSlideTransition; // 当前正在运行的滑动动画
    private StackPane activeSlideCurrentPane;
    /**
     * Stays true while a slide animation runs, so a second switch request arriving in that window
     * is not started on top of it.
     */
    private boolean isAnimating = false; // 防止滑动过程中重复触发切换
    private final LifecycleTokenGuard pageLifecycle = new LifecycleTokenGuard();
    /**
     * Volatile because the task is replaced from one thread and may be read from another.
     */
    private volatile Task<List<OaTitleInfo>> topInfoTask;

    // Banner 拖动状态
    private double dragStartX = 0; // 拖动起始 X
    private boolean dragging = false;  // 是否正在拖动

    private HomeFunction aiAssistantFunction;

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
     * 首页内嵌 H5 的 JS 桥：关闭窗口/应用的请求被忽略，打开页面的请求交给首页处理。
     */
    private final class HomeEmbeddedOaBridge extends PublicWebViewBridge {
        private HomeEmbeddedOaBridge(WebEngine engine) {
            super(engine);
        }

        /**
         * Requests from the embedded page to close the window are only logged, so the page cannot
         * close the home window it is hosted in.
         */
        @Override
        public void closeWindow() {
            logger.info("[HOME_H5_JS] closeWindow ignored moduleId={}", "TYevents_H5");
        }

        /**
         * Likewise a request to close the app is only logged and never acted on.
         */
        @Override
        public void closeApp() {
            logger.info("[HOME_H5_JS] closeApp ignored moduleId={}", "TYevents_H5");
        }

        /**
         * Each open request passes its own name as the source tag, so logs show which JS entry
         * point was called.
         */
        @Override
        public void open_webview(Object data) {
            openOaUrlFromBridgeData(data, "open_webview");
        }

        @Override
        public void open_webview2(Object data) {
            openOaUrlFromBridgeData(data, "open_webview2");
        }

        /**
         * Even the close-current-window variant only opens the URL; the close half is dropped,
         * matching the ignored closeWindow.
         */
        @Override
        public void open_webview_and_CloseCurrentWindow(Object data) {
            openOaUrlFromBridgeData(data, "open_webview_and_CloseCurrentWindow");
        }

        @Override
        public void open_web(Object data) {
            openOaUrlFromBridgeData(data, "open_web");
        }

        @Override
        public void activity_intent(Object data) {
            openOaUrlFromBridgeData(data, "activity_intent");
        }

        @Override
        public void activity_intent2(Object data) {
            openOaUrlFromBridgeData(data, "activity_intent2");
        }
    }

    /** 按 id 查找菜单通道信息 */
    @FunctionalInterface
    interface ChannelLookup {
        /**
         * May throw a checked exception, so each caller must handle a failed lookup itself.
         */
        Channelnfor find(String id) throws Exception;
    }

}
