/*
 * Plays notification sounds on the JavaFX application thread, picking a clip id from the user's
 * sound settings. Chat messages go through resolveSoundId or resolveDefaultMessageSoundId, which
 * read the settings cache and fall back to two last-known ids when that cache is null. The chosen
 * id is normalized and handed to the FX thread, where non-preview plays are limited to one per 700
 * ms. Clips are loaded on first use from numbered classpath resources and kept in a shared cache.
 * Previews skip the rate limit and stop other clips first. updateCachedSoundSetting pushes a
 * changed id into both the fallback values and the session settings.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.MySettingInfo;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.scene.media.AudioClip;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NotificationSoundManager {

    private static final Logger logger = LoggerFactory.getLogger(NotificationSoundManager.class);
    /**
     * Valid ids run from NO_SOUND_ID to MAX_SOUND_ID inclusive, and normalizeSoundId maps anything
     * outside that range to DEFAULT_SOUND_ID, so -3 and 9 both play clip 1.
     */
    private static final int DEFAULT_SOUND_ID = 1;
    private static final int NO_SOUND_ID = 0;
    private static final int MAX_SOUND_ID = 5;
    /**
     * Minimum gap between two non-preview plays, checked in playOnFxThread; previews ignore it.
     */
    private static final long MIN_PLAY_INTERVAL_MS = 700L;

    /**
     * Keyed by normalized id and filled by createClip; a null result is not stored by
     * computeIfAbsent, so a missing resource is looked up again on every play.
     */
    private static final Map<Integer, AudioClip> CLIP_CACHE = new ConcurrentHashMap<>();
    private static final AtomicLong LAST_PLAYED_AT = new AtomicLong(0L);
    /**
     * Last-known ids used while the settings cache is null; refreshed each time settings are read
     * and by updateCachedSoundSetting.
     */
    private static final AtomicInteger CACHED_COMMON_SOUND = new AtomicInteger(DEFAULT_SOUND_ID);
    private static final AtomicInteger CACHED_CHANNEL_SOUND = new AtomicInteger(DEFAULT_SOUND_ID);

    private NotificationSoundManager() {
    }

    public static void playForChatChannel(ChatChannel chatChannel) {
        if (chatChannel == null) {
            return;
        }
        play(resolveSoundId(chatChannel));
    }

    public static void playDefaultMessageSound() {
        play(resolveDefaultMessageSoundId());
    }

    public static void preview(int soundId) {
        play(soundId, true);
    }

    /**
     * Property names other than voiceChannel and voiceCommon change nothing. The normalized id
     * goes into both the fallback and the session settings object, which is then set back before
     * the update flag is set to false.
     */
    public static void updateCachedSoundSetting(String propertyName, int soundId) {
        int normalizedSoundId = normalizeSoundId(soundId);
        if ("voiceChannel".equals(propertyName)) {
            CACHED_CHANNEL_SOUND.set(normalizedSoundId);
        } else if ("voiceCommon".equals(propertyName)) {
            CACHED_COMMON_SOUND.set(normalizedSoundId);
        } else {
            return;
        }

        MySettingInfo current = BelieveManager.getSessionManager().getMySettingInfo();
        if (current != null) {
            if ("voiceChannel".equals(propertyName)) {
                current.setVoiceChannel(normalizedSoundId);
            } else {
                current.setVoiceCommon(normalizedSoundId);
            }
            BelieveManager.getSessionManager().setMySettingInfo(current);
            BelieveManager.getSessionManager().setMySettingUpdate(false);
        }
    }

    private static int resolveSoundId(ChatChannel chatChannel) {
        // A null chat type becomes an empty string, so it is treated as a common message.
        boolean channelMessage = "channel".equalsIgnoreCase(
                StringUtils.defaultString(chatChannel.getChatType())
        );

        MySettingInfo settingInfo = BelieveAPI.getMySettingCache();
        if (settingInfo == null) {
            int cachedSoundId = channelMessage ? CACHED_CHANNEL_SOUND.get() : CACHED_COMMON_SOUND.get();
            logger.warn(
                    "[NotificationSound] use cached sound because notification setting cache is unavailable chatType={} roomId={} soundId={}",
                    chatChannel.getChatType(),
                    chatChannel.getId(),
                    cachedSoundId
            );
            return normalizeSoundId(cachedSoundId);
        }

        int soundId = channelMessage
                ? settingInfo.getVoiceChannel()
                : settingInfo.getVoiceCommon();
        soundId = normalizeSoundId(soundId);

        // Storing the id read from settings keeps the fallback current for later calls made while
        // the cache is null.
        if (channelMessage) {
            CACHED_CHANNEL_SOUND.set(soundId);
        } else {
            CACHED_COMMON_SOUND.set(soundId);
        }

        return soundId;
    }

    private static int resolveDefaultMessageSoundId() {
        MySettingInfo settingInfo = BelieveAPI.getMySettingCache();
        if (settingInfo == null) {
            return normalizeSoundId(CACHED_COMMON_SOUND.get());
        }
        int soundId = normalizeSoundId(settingInfo.getVoiceCommon());
        CACHED_COMMON_SOUND.set(soundId);
        return soundId;
    }

    private static void play(int soundId) {
        play(soundId, false);
    }

    private static void play(int soundId, boolean preview) {
        int normalizedSoundId = normalizeSoundId(soundId);
        // Id 0 plays nothing; in preview mode it also stops any clip already playing.
        if (normalizedSoundId == NO_SOUND_ID) {
            if (preview) {
                runOnFxThread(NotificationSoundManager::stopCachedClips);
            }
            return;
        }

        runOnFxThread(() -> playOnFxThread(normalizedSoundId, preview));
    }

    private static void runOnFxThread(Runnable task) {
        if (task == null) {
            return;
        }
        // Runs inline when already on the FX thread and otherwise queues the task, so clips are
        // only touched from the FX thread.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    private static void playOnFxThread(int soundId, boolean preview) {
        if (!preview) {
            long now = System.currentTimeMillis();
            long lastPlayedAt = LAST_PLAYED_AT.get();
            // Example: a play at 1000 ms blocks further plays until 1700 ms. The compareAndSet
            // claims the slot only if no other update happened since the read.
            if (now - lastPlayedAt < MIN_PLAY_INTERVAL_MS) {
                return;
            }
            if (!LAST_PLAYED_AT.compareAndSet(lastPlayedAt, now)) {
                return;
            }
        }

        try {
            AudioClip clip = CLIP_CACHE.computeIfAbsent(soundId, NotificationSoundManager::createClip);
            if (clip != null) {
                // A preview stops every cached clip, including this one, before playing, so
                // repeated previews restart instead of overlapping.
                if (preview) {
                    stopCachedClips();
                }
                clip.play();
            }
        } catch (Exception ex) {
            logger.warn("[NotificationSound] play failed soundId={}", soundId, ex);
        }
    }

    private static void stopCachedClips() {
        for (AudioClip clip : CLIP_CACHE.values()) {
            if (clip == null) {
                continue;
            }
            try {
                clip.stop();
            } catch (Exception ex) {
                logger.debug("[NotificationSound] stop cached clip failed", ex);
            }
        }
    }

    private static AudioClip createClip(int soundId) {
        // Ids are zero-padded to two digits, so id 3 loads /sounds/voice03.mp3 from the classpath.
        String resourcePath = String.format("/sounds/voice%02d.mp3", soundId);
        URL resource = NotificationSoundManager.class.getResource(resourcePath);
        if (resource == null) {
            logger.warn("[NotificationSound] resource missing path={}", resourcePath);
            return null;
        }
        AudioClip clip = new AudioClip(resource.toExternalForm());
        clip.setVolume(1.0);
        return clip;
    }

    private static int normalizeSoundId(int soundId) {
        if (soundId < NO_SOUND_ID || soundId > MAX_SOUND_ID) {
            return DEFAULT_SOUND_ID;
        }
        return soundId;
    }
}
