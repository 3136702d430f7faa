/*
 * Keeps at most one app-wide loading dialog in a static field, owned by the session's global stage
 * and themed from its style mode. show keeps a dialog that is still showing, and close closes it
 * and clears the field.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;

public class LoadingManager {
    private static LoadingDialog dialog;

    public static void show() {
        /// 已存在且可見：不做事，避免壓到下面的 modal
        final boolean isShow = (dialog != null && dialog.isShow());
        if (isShow) {
            return;
        }

        // Any style mode other than "light", including null, gets the DARK theme.
        if ("light".equals(BelieveManager.getSessionManager().getStyleMode())) {
            dialog = new LoadingDialog(BelieveManager.getSessionManager().getStageGlobal(),
                    LoadingDialog.Theme.LIGHT,
                    BelieveManager.getI18nUtil().get("progress.Loading"));
        } else {
            dialog = new LoadingDialog(BelieveManager.getSessionManager().getStageGlobal(),
                    LoadingDialog.Theme.DARK,
                    BelieveManager.getI18nUtil().get("progress.Loading"));
        }
        dialog.show();

    }

    public static void close() {
        // 任一出口關閉：確保 spinner 被收掉
        if (dialog != null) { dialog.close(); dialog = null; }
    }
}
