/*
 * Shows a "Tip" notification of 430 by 80 with the given message over the session's global stage.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

public class DialogManager {


    /**
     * 弹框
     */
    public static void toast(String msg) {
        PromptBox.showNotification(BelieveManager.getSessionManager().getStageGlobal(), "Tip", msg, true, 430, 80);
    }


}
