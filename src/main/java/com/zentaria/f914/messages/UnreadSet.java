package com.zentaria.f914.messages;

import com.zentaria.f914.dao.RoomReadDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.models.GroupRoomFriend;
import com.zentaria.f914.messages.services.GroupRoomFriendService;
import com.zentaria.f914.util.LogSanitizer;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnreadSet {

    public static final Logger logger = LoggerFactory.getLogger(UnreadSet.class);

    public static void setUR(String toJid, String msgId, String effectiveMsgKey, Label unreadLabel) {
        try {
            boolean isLight = "light".equals(BelieveManager.getSessionManager().getStyleMode());
            String lookupMsgKey = StringUtils.defaultIfBlank(
                    StringUtils.trimToNull(effectiveMsgKey),
                    StringUtils.trimToEmpty(msgId)
            );
            //个人室则单独处理
            if (!toJid.contains("@conference.")) {
                int iReadCount = RoomReadDAO.countByMsgWithLatestFallbackCached(toJid, lookupMsgKey);
                if (iReadCount > 0) {
                    unreadLabel.setText("已讀");
                    unreadLabel.setStyle("-fx-font-size:11px;" + (isLight ? "-fx-text-fill:#6b7280;" : "-fx-text-fill:#9494a8;"));
                } else {
                    unreadLabel.setText("未讀");
                    unreadLabel.setStyle("-fx-font-size:11px;" + (isLight ? "-fx-text-fill:#6b7280;" : "-fx-text-fill:#9494a8;"));
                }
                unreadLabel.setOnMouseClicked(null);
                return;
            }
            //取得Room内人员
            List<GroupRoomFriend> readers = new ArrayList<GroupRoomFriend>();
            GroupRoomFriendService.loadGroupMembers(toJid, lookupMsgKey, readers);
            int iReadCount = (int) readers.stream().filter(GroupRoomFriend::isRead).count();
            int iUnReadCount = (int) readers.stream().filter(r -> !r.isRead()).count();
            String groupClickStyle = "-fx-font-size:11px;-fx-cursor:hand;"
                    + (isLight ? "-fx-text-fill:#4D59E8;" : "-fx-text-fill:#7b84f0;");
            if (iUnReadCount == 0) unreadLabel.setText("全部已讀");
            else if (iReadCount == 0) unreadLabel.setText("全部未讀");
            else unreadLabel.setText("未讀 " + iUnReadCount);
            unreadLabel.setStyle(groupClickStyle);

            //群聊室则单独处理
            unreadLabel.setOnMouseClicked(event -> {
                logger.info("unreadLabel被点击");

                // 創建彈窗
                MessageReaderListDialog dialog = new MessageReaderListDialog(isLight);
                dialog.setReadTarget(toJid, lookupMsgKey);

                // 設置數據
                dialog.setData(readers);

                // 設置點擊事件
                dialog.setOnItemClick(user -> {
                    logger.info("選擇了用戶: " + user.getName());
                });
                if (unreadLabel.getScene() == null) return;
                Stage ownerStage = (Stage) unreadLabel.getScene().getWindow();
                // 從 label 往上找聊天區域容器，找不到則以整個視窗置中
                Bounds chatBounds = resolveChatAreaBounds(unreadLabel, ownerStage);
                if (chatBounds != null) {
                    dialog.showCenteredInArea(
                            chatBounds.getMinX(), chatBounds.getMinY(),
                            chatBounds.getWidth(), chatBounds.getHeight(),
                            ownerStage
                    );
                } else {
                    dialog.showCenteredInArea(
                            ownerStage.getX(), ownerStage.getY(),
                            ownerStage.getWidth(), ownerStage.getHeight(),
                            ownerStage
                    );
                }
            });
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
    }

    /**
     * 從 label 往上找到聊天區域容器的邊界。
     * 策略：一路往上找，記住最上層一個尺寸有效且位於 contact list 右邊的容器，
     * 遇到延伸到左側的容器即停止。
     */
    private static Bounds resolveChatAreaBounds(Node node, Stage ownerStage) {
        try {
            double stageLeft = ownerStage.getX();
            // 一路往上，記住最後一個同時滿足：
            //   1. 尺寸有效
            //   2. 明顯在 contact list 右邊（getMinX() > stageLeft + 200）
            // 這樣才能跳過 contact list，找到真正的聊天區域容器
            Bounds best = null;
            Node current = node;
            while (current.getParent() != null) {
                current = current.getParent();
                if (!(current instanceof Region r)) continue;
                Bounds b = r.localToScreen(r.getBoundsInLocal());
                if (b == null || b.getWidth() < 100 || b.getHeight() < 100) continue;
                // 必須在 contact list 右邊
                if (b.getMinX() > stageLeft + 200) {
                    best = b; // 記錄，繼續往上看有沒有更大的容器
                } else {
                    // 容器已延伸到 contact list，停止
                    break;
                }
            }
            return best;
        } catch (Exception e) {
            return null;
        }
    }
}
