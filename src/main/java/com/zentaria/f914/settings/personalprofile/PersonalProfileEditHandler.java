/*
 * Handles the buttons of the nickname edit panel. Confirm validates the name, saves it to the
 * server vCard, and then passes it on to the local session, event listeners and the profile view.
 * Cancel restores the stored nickname and closes the panel, and back defers to the panel's own
 * navigation.
 */
package com.zentaria.f914.settings.personalprofile;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.util.AppEventBus;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.PersonalProfileUpdatedEvent;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 个人资料（昵称）编辑面板的业务处理器类 提供JavaFX EventHandler接口实现，用于处理编辑面板的用户交互事件
 * 主要功能包括：
 * - 处理确认按钮点击事件  (更新昵称）
 * - 处理取消按钮点击事件
 * - 处理返回按钮点击事件
 * - 协调面板UI与底层服务交互
 */
public class PersonalProfileEditHandler implements EventHandler<ActionEvent>
{
    final static Logger logger = LoggerFactory.getLogger(PersonalProfileEditHandler.class);
    /**
     * 个人资料编辑面板的控制器实例 用于访问面板UI组件和方法
     */
    private PersonalProfileEditPanelController view;
    /**
     * 刷新回调函数 用于在操作完成后刷新个人资料面板显示
     */
    private Runnable refreshCallback;

    /**
     * 构造函数
     *
     * @param view            个人资料编辑面板控制器实例
     * @param refreshCallback 刷新回调函数
     */
    public PersonalProfileEditHandler(PersonalProfileEditPanelController view, Runnable refreshCallback)
    {
        this.view = view;
        this.refreshCallback = refreshCallback;
    }

    /**
     * 核心事件处理方法 当任何绑定的UI控件触发事件时调用
     *
     * @param event 触发的动作事件对象
     */
    @Override
    public void handle(ActionEvent event)
    {
        // Sources are matched by reference against the panel's buttons; an event from any other
        // control is ignored.
        Object source = event.getSource();

        // 根据事件源分发到不同的处理方法
        if (source == view.getBtnConfirm())
        {
            handleConfirm();
        }
        else if (source == view.getBtnCancel())
        {
            handleCancel();
        }
        else if (source == view.getBackButton())
        {
            handleBack();
        }
    }

    /**
     * 处理确认按钮点击事件 校验并保存输入的昵称
     */
    private void handleConfirm()
    {
        String name = view.getTfName().trim();
        // An all-whitespace entry counts as empty, and the field is reset to the stored nickname
        // so the blank is not kept.
        if (name.isEmpty())
        {
            view.showErrorMessage("請輸入暱稱，不能為空！");
            String originalName = BelieveManager.getSessionManager().getMyContactItem().getNickname();
            view.setTfName(originalName);
            return;
        }

        try
        {
            // 更新vCard中的昵称
            ContactItem item = ContactsUtils.getMyContactItem();
            String account = item.getUserNO();
            // Local state is changed only after the server accepts the update.
            boolean result = BelieveAPI.updateVcard(account, name);
            if(result)
            {
                // The session copy is updated before the event is posted, so any listener that
                // reads the session while handling the event already sees the new name.
                BelieveManager.getSessionManager().updateMyProfileLocal(name, null);//先更新本地數據
                view.setTfName(name);
                AppEventBus.get().post(PersonalProfileUpdatedEvent.forNickname(name));
                // The profile for the user's own bare JID is then reloaded in the background.
                BelieveManager.getSessionManager().warmupPersonProfileAsync(BelieveManager.getSessionManager().getStrUserBareJid());

                view.showSuccessMessage("保存成功！");

                // 刷新个人资料界面
                if (refreshCallback != null)
                {
                    refreshCallback.run();
                }
                // Input is cleared only after the refresh callback has run, and the dialog stage,
                // when there is one, is closed last.
                view.clearInput();

                if(view.getDialogStage() != null)
                {
                    view.getDialogStage().close();
                }
            }
        }
        catch (Exception e)
        {
            // Any exception from the contact lookup, the server call or the follow-up updates ends
            // up here, and its message is added to the error text shown to the user.
            LogSanitizer.logException(e);
            logger.error(e.getMessage());
            view.showErrorMessage("保存失敗：" + e.getMessage());
        }
    }

    /**
     * 处理取消按钮点击事件 还原原昵称并关闭当前对话框
     */
    private void handleCancel()
    {
        String originalName = BelieveManager.getSessionManager().getMyContactItem().getNickname();
        view.setTfName(originalName);

        // Besides closing the panel, cancel runs the refresh callback and also closes the dialog
        // stage when one is attached.
        view.closePanel();

        if (refreshCallback != null)
        {
            refreshCallback.run();
        }

        if(view.getDialogStage() != null)
        {
            view.getDialogStage().close();
        }
    }

    /**
     * 处理返回按钮点击事件 导航返回上一面板
     */
    private void handleBack()
    {
        view.navigateBack();
    }
}
