/*
 * Opens the channel settings screen as an overlay on an owner window. The FXML is loaded through
 * LocalizedFxmlLoader, its controller gets the channel info, title and room id, and the root is
 * wrapped in an OverlayStage whose back action calls navigateBack. Returns true once shown, and
 * false after logging when the owner or its scene is missing or any step throws.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.OverlayStage;

import javafx.scene.Parent;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChannelSettingOverlaySupport {

    private static final Logger logger = LoggerFactory.getLogger(ChannelSettingOverlaySupport.class);
    /**
     * Fixed width; the height follows the owner's height at the moment of the call.
     */
    private static final double OVERLAY_WIDTH = 400;

    private ChannelSettingOverlaySupport() {
    }

    /**
     * Same as the four-argument form with no room id.
     */
    public static boolean show(Stage ownerStage, Channelnfor channelInfo, String roomTitle) {
        return show(ownerStage, channelInfo, roomTitle, null);
    }

    public static boolean show(Stage ownerStage, Channelnfor channelInfo, String roomTitle, String roomId) {
        if (ownerStage == null || ownerStage.getScene() == null) {
            logger.warn("[BelieveTrace][ChannelSettingOverlay][show] ownerStage unavailable civetNo={}",
                    channelInfo == null ? "" : channelInfo.getCivetNo());
            return false;
        }

        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    ChannelSettingOverlaySupport.class.getResource("/messages/ChatRoomChannelSetting.fxml"));
            Parent channelSettingRoot = loader.load();
            ChatRoomChannelSettingController controller = loader.getController();
            controller.loadData(channelInfo, roomTitle, roomId);

            OverlayStage overlay = new OverlayStage(ownerStage, channelSettingRoot, OVERLAY_WIDTH, ownerStage.getHeight());
            overlay.setBackAction(controller::navigateBack);
            overlay.show();
            return true;
        } catch (Exception ex) {
            logger.error("[BelieveTrace][ChannelSettingOverlay][show] failed civetNo={}",
                    channelInfo == null ? "" : channelInfo.getCivetNo(), ex);
            return false;
        }
    }
}
