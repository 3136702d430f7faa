package com.zentaria.f914.util;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Warns when blocking avatar work (disk, network) runs on the FX thread. */
public final class AvatarThreadProbe {
    private static final Logger logger = LoggerFactory.getLogger(AvatarThreadProbe.class);

    private AvatarThreadProbe() {
    }

    public static void warnIfOnFxThread(String site) {
        if (Platform.isFxApplicationThread()) {
            // The Throwable is only logged so its stack trace shows the caller; nothing is thrown.
            logger.warn("[AVATAR_THREAD] blocking avatar load on FX thread site={}", site,
                    new Throwable("call site"));
        }
    }
}
