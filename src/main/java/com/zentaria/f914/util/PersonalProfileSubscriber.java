/*
 * Guava EventBus subscriber that refreshes a dialog's avatar and nickname when a
 * PersonalProfileUpdatedEvent is posted. The handler does all its work inside Platform.runLater,
 * so the controls are touched on the JavaFX thread. It calls ChatRevUserInfor.clearAll before
 * updating the views.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.chat.ChatRevUserInfor;
import com.zentaria.f914.manager.BelieveManager;
import com.google.common.eventbus.Subscribe;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监听个人资料更新事件的订阅者
 * 收到更新时清空缓存并刷新 UI
 */
public class PersonalProfileSubscriber {

    private static final Logger logger = LoggerFactory.getLogger(PersonalProfileSubscriber.class);

    /**
     * Either view may be null; the matching update is then skipped.
     */
    private final ImageView dialogLogo;
    private final Label nickname;

    public PersonalProfileSubscriber(ImageView dialogLogo, Label nickname) {
        this.dialogLogo = dialogLogo;
        this.nickname = nickname;
    }

    @Subscribe
    public void onPersonalProfileUpdated(PersonalProfileUpdatedEvent event) {
        Platform.runLater(() -> {
            String selfJid = BelieveManager.getSessionManager().getStrUserBareJid();
            // A null event is tolerated; only the current contact's avatar is then used.
            String eventAvatar = event == null ? null : event.getNewAvatar();
            String currentAvatarPath = ContactsUtils.getMyContactItem() == null ? null
                    : ContactsUtils.getMyContactItem().getAvatarPath();
            logger.info("[PROFILE_TRACE][subscriber] stage=received selfJid={} eventAvatar={} currentAvatarPath={} hasDialogLogo={} hasNickname={}",
                    selfJid, eventAvatar, currentAvatarPath, dialogLogo != null, nickname != null);

            ChatRevUserInfor.clearAll();
            // The event's new avatar wins over the contact's current path; when both are null the
            // image is left as it was.
            if (dialogLogo != null && (eventAvatar != null || currentAvatarPath != null)) {
                String avatarPath = eventAvatar != null ? eventAvatar : currentAvatarPath;
                Image image = BelieveManager.getSessionManager().getCacheImageIcon(selfJid, avatarPath);
                dialogLogo.setImage(image);
                logger.info("[PROFILE_TRACE][subscriber] stage=set_image selfJid={} avatarPath={} imageNull={} targetView={}",
                        selfJid, avatarPath, image == null, System.identityHashCode(dialogLogo));
            }
            // The nickname changes only when the event carries a new one.
            if (event != null && event.getNewNickname() != null && nickname != null) {
                nickname.setText(event.getNewNickname());
                logger.info("[PROFILE_TRACE][subscriber] stage=set_nickname nickname={} targetLabel={}",
                        event.getNewNickname(), System.identityHashCode(nickname));
            }
        });
    }
}
