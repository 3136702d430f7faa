package com.zentaria.f914.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NotificationThrottleManagerTest {

    @Test
    void liveToastsRespectTheGlobalCooldownAndSyncMessagesAreDigested() {
        // A blank message gives null and starts no cooldown, since the next call in the same room
        // still gets its text back.
        assertNull(NotificationThrottleManager.resolveLiveNotificationMessage("r1", "s", " \n "));
        assertEquals("hello", NotificationThrottleManager.resolveLiveNotificationMessage("r1", "s", "hello"));
        // Another room within the 2 s global gap stays quiet.
        assertNull(NotificationThrottleManager.resolveLiveNotificationMessage("r2", "t", "other"));

        // The blank id is not counted, so four records give 3 messages over 2 rooms.
        NotificationThrottleManager.recordSyncMessage("a");
        NotificationThrottleManager.recordSyncMessage("a");
        NotificationThrottleManager.recordSyncMessage(" ");
        NotificationThrottleManager.recordSyncMessage("b");
        NotificationThrottleManager.SyncDigestSnapshot digest = NotificationThrottleManager.drainSyncDigestSnapshot();
        assertEquals(3, digest.getMessageCount());
        assertEquals(2, digest.getRoomCount());
        // Draining empties the digest, so a second drain right after finds nothing.
        assertTrue(NotificationThrottleManager.drainSyncDigestSnapshot().isEmpty());
    }
}
