/*
 * Moves stored chat messages whose body is in an older or unrecognised form into a normalised
 * type, body, title and size, either one message at a time as it is loaded or as a resumable sweep
 * over all candidates. The sweep first handles a bounded set of recent candidates, then pages
 * through candidates after a (date, msgId) cursor, saving cursor and counters to BelieveConfig
 * after each page so a later run picks up where it stopped. Saved progress is keyed by app version
 * plus ruleset version, so a new build or ruleset starts over from the beginning. Every message
 * goes through buildMigrationUpdatePlan, which tries a fixed order of payload checks and returns
 * null when none applies; tryMigrateMessageOnLoad writes the plan through the DAO and copies it
 * into the in-memory model.
 */
package com.zentaria.f914.chat;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.MergeForwardMessageSupport;
import com.zentaria.f914.models.ChannelAdvertisementContent;
import com.zentaria.f914.models.Content;
import com.zentaria.f914.models.MapContent;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.models.MsgDocContent;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.version.BuildVersion;

import java.sql.Timestamp;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MessageFormatMigrationService {

    private static final Logger logger = LoggerFactory.getLogger(MessageFormatMigrationService.class);
    /**
     * Written only when no candidate remains after the cursor, with the same app#ruleset string
     * that keys the saved cursor state.
     */
    private static final String MIGRATION_VERSION_KEY = "messageFormatMigrationVersion";
    /**
     * Names the run that the saved cursor and counters belong to; loadCursor ignores them whenever
     * this differs from the current state version.
     */
    private static final String MIGRATION_STATE_VERSION_KEY = "messageFormatMigrationStateVersion";
    /**
     * Together with the msgId key, this holds the position of the last scanned message, which the
     * next page query resumes after.
     */
    private static final String MIGRATION_CURSOR_DATE_KEY = "messageFormatMigrationCursorDate";
    private static final String MIGRATION_CURSOR_MSGID_KEY = "messageFormatMigrationCursorMsgId";
    /**
     * The scanned and updated totals are cumulative across all runs of one state version, and they
     * include the recent-probe counts of each run.
     */
    private static final String MIGRATION_SCANNED_KEY = "messageFormatMigrationScanned";
    private static final String MIGRATION_UPDATED_KEY = "messageFormatMigrationUpdated";
    /**
     * 规则集版本号：
     * 每次我们变更“哪些旧消息应该被迁移/迁移成什么格式”的规则时，必须手动递增这个值，
     * 从而触发历史遗留消息重新扫描一次。
     */
    private static final String MIGRATION_RULESET_VERSION = "3";
    /**
     * Progress is saved only between pages, so after an abrupt stop, any work done since the last
     * save is done again on the next run.
     */
    private static final int BATCH_SIZE = 500;
    /**
     * Size cap for the recent probe, which runs at the start of every sweep whatever the cursor
     * position.
     */
    private static final int RECENT_UNKNOWN_PROBE_LIMIT = 1500;
    private static final long STARTUP_GRACE_MS = 2000L;
    /**
     * Sleep time while offline sync persistence is deferred; the time spent waiting counts against
     * the run budget, because the budget is measured from the start of the run.
     */
    private static final long BUSY_BACKOFF_MS = 1200L;
    /**
     * Budget for the background run; it is checked only before each page is fetched, so a page
     * already in progress finishes even past the budget.
     */
    private static final long RUN_BUDGET_MS = 12000L;
    /**
     * Makes sure at most one background migration thread exists at a time.
     */
    private static final AtomicBoolean MIGRATION_RUNNING = new AtomicBoolean(false);

    private MessageFormatMigrationService() {
    }

    /**
     * Returns at once; the sweep runs with a time budget on a daemon thread, so it never keeps the
     * JVM alive, and progress up to the last saved page survives exit.
     */
    public static void startAsyncMigrationAfterMainWindow() {
        // The atomic compare-and-set lets only one of several concurrent callers claim the run;
        // the others return without starting a thread.
        if (!MIGRATION_RUNNING.compareAndSet(false, true)) {
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(STARTUP_GRACE_MS);
                migrateLegacyUnsupportedMessagesIfNeeded(RUN_BUDGET_MS);
            } catch (InterruptedException interruptedException) {
                // An interrupt during the grace sleep skips the sweep entirely; the flag is
                // restored for the thread's owner.
                Thread.currentThread().interrupt();
            } finally {
                // Released in every outcome, so a later call can start a new run.
                MIGRATION_RUNNING.set(false);
            }
        }, "msg-format-migration");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs on the caller's thread with no time limit, until no candidates remain, an error occurs,
     * or an interrupt arrives during a busy wait.
     */
    public static void migrateLegacyUnsupportedMessagesIfNeeded() {
        migrateLegacyUnsupportedMessagesIfNeeded(Long.MAX_VALUE);
    }

    private static void migrateLegacyUnsupportedMessagesIfNeeded(long runBudgetMs) {
        String currentAppVersion = StringUtils.defaultString(BuildVersion.VERSION).trim();
        // Without a version there is no key for the saved state, so nothing is migrated.
        if (StringUtils.isBlank(currentAppVersion)) {
            return;
        }
        String migrationStateVersion = buildMigrationStateVersion(currentAppVersion);
        try {
            // A failed config load is only logged; the sweep carries on with whatever
            // BelieveConfig returns.
            BelieveConfig.loadConfig();
        } catch (Exception ex) {
            logger.debug("load config before message migration failed", ex);
        }

        long startedAt = System.currentTimeMillis();
        // If the stored state version differs, the sweep restarts from Long.MIN_VALUE and an empty
        // msgId with zero counters; for example, with app version "2.1" the key is
        // "2.1#ruleset-3", and a stored "2.0#ruleset-3" is discarded.
        MigrationCursor cursor = loadCursor(migrationStateVersion);
        int scanned = cursor.scanned;
        int updated = cursor.updated;
        // The LinkedHashSet drops duplicate room ids and keeps first-change order for the later
        // sync; it covers this run only, not earlier paused runs.
        Set<String> changedRoomIds = new LinkedHashSet<>();
        long cursorDate = cursor.cursorDate;
        String cursorMsgId = cursor.cursorMsgId;

        try {
            // The probe runs before the paged loop, so candidates it returns are handled even when
            // the cursor is far behind; its counts are added to the saved totals.
            MigrationCounter recentProbeCounter = migrateRecentUnknownProbe(changedRoomIds, RECENT_UNKNOWN_PROBE_LIMIT);
            scanned += recentProbeCounter.scanned;
            updated += recentProbeCounter.updated;

            while (true) {
                // With the Long.MAX_VALUE budget of the synchronous entry, this never trips,
                // because elapsed time cannot reach it.
                if ((System.currentTimeMillis() - startedAt) >= runBudgetMs) {
                    saveCursor(migrationStateVersion, cursorDate, cursorMsgId, scanned, updated);
                    logger.info("[MSG_FORMAT_MIGRATION] paused appVersion={} migrationVersion={} reason=time_budget scanned={} updated={} elapsedMs={}",
                            currentAppVersion, migrationStateVersion, scanned, updated, (System.currentTimeMillis() - startedAt));
                    break;
                }
                // Progress is saved before backing off; without a budget, the loop keeps waiting
                // for as long as the pipeline stays busy.
                if (isOfflinePipelineBusy()) {
                    saveCursor(migrationStateVersion, cursorDate, cursorMsgId, scanned, updated);
                    try {
                        Thread.sleep(BUSY_BACKOFF_MS);
                        continue;
                    } catch (InterruptedException interruptedException) {
                        Thread.currentThread().interrupt();
                        // Returning here skips the completion check; the save just before the
                        // sleep already holds the latest position.
                        return;
                    }
                }
                List<MessageBelieveModel> batch = MessageBelieveDAO.findLegacyUnknownMessagesAfter(
                        cursorDate, cursorMsgId, BATCH_SIZE);
                if (batch == null || batch.isEmpty()) {
                    break;
                }
                for (MessageBelieveModel message : batch) {
                    // Null entries are neither counted nor used to move the cursor.
                    if (message == null) {
                        continue;
                    }
                    scanned++;
                    // The cursor moves past every non-null message whether or not it was migrated,
                    // so messages that yield no plan are not fetched again on every page.
                    if (migrateSingleMessage(message)) {
                        updated++;
                        if (StringUtils.isNotBlank(message.getRoomId())) {
                            changedRoomIds.add(message.getRoomId());
                        }
                    }
                    Timestamp date = message.getDate();
                    // A message without a date keeps the previous date but still sets the msgId
                    // part of the cursor.
                    cursorDate = date == null ? cursorDate : date.getTime();
                    cursorMsgId = StringUtils.defaultString(message.getMsgId());
                }
                // Saved after every page, so a run that is stopped resumes after the last complete
                // page.
                saveCursor(migrationStateVersion, cursorDate, cursorMsgId, scanned, updated);
            }

            // 剩余遗留消息未扫完前，不写入 migrated version。
            if (isCompleted(cursorDate, cursorMsgId)) {
                BelieveConfig.put(MIGRATION_VERSION_KEY, migrationStateVersion);
                // Saved again so the stored state matches the version just recorded as complete.
                saveCursor(migrationStateVersion, cursorDate, cursorMsgId, scanned, updated);
                if (!changedRoomIds.isEmpty()) {
                    // Synced once per run, and only for rooms in which at least one message
                    // changed during this run.
                    ChatChannelUtils.syncChangedChannelsCoalesced(changedRoomIds, "app_version_message_format_migration");
                }
                logger.info("[MSG_FORMAT_MIGRATION] done appVersion={} migrationVersion={} scanned={} updated={} rooms={} elapsedMs={}",
                        currentAppVersion, migrationStateVersion, scanned, updated, changedRoomIds.size(), (System.currentTimeMillis() - startedAt));
            }
        } catch (Exception ex) {
            // Progress up to the last processed message is saved, so the next run resumes there
            // instead of starting over.
            saveCursor(migrationStateVersion, cursorDate, cursorMsgId, scanned, updated);
            logger.warn("[MSG_FORMAT_MIGRATION] failed appVersion={} scanned={} updated={} elapsedMs={}",
                    currentAppVersion, scanned, updated, (System.currentTimeMillis() - startedAt), ex);
        }
    }

    /**
     * Migrates up to limit messages from findRecentLegacyUnknownMessages; an exception ends the
     * probe early, but the counts reached so far are still returned so the paged pass can proceed.
     */
    private static MigrationCounter migrateRecentUnknownProbe(Set<String> changedRoomIds, int limit) {
        int scanned = 0;
        int updated = 0;
        try {
            List<MessageBelieveModel> recentUnknown = MessageBelieveDAO.findRecentLegacyUnknownMessages(limit);
            if (recentUnknown == null || recentUnknown.isEmpty()) {
                return new MigrationCounter(0, 0);
            }
            for (MessageBelieveModel message : recentUnknown) {
                if (message == null) {
                    continue;
                }
                scanned++;
                if (migrateSingleMessage(message)) {
                    updated++;
                    // A null set lets a caller skip collecting room ids.
                    if (changedRoomIds != null && StringUtils.isNotBlank(message.getRoomId())) {
                        changedRoomIds.add(message.getRoomId());
                    }
                }
            }
        } catch (Exception ex) {
            logger.debug("[MSG_FORMAT_MIGRATION] recent unknown probe failed", ex);
        }
        return new MigrationCounter(scanned, updated);
    }

    /**
     * Asks for a single candidate after the cursor; no row means done. Any exception returns
     * false, so a failing check leaves the migration unfinished.
     */
    private static boolean isCompleted(long cursorDate, String cursorMsgId) {
        try {
            List<MessageBelieveModel> remain = MessageBelieveDAO.findLegacyUnknownMessagesAfter(cursorDate, StringUtils.defaultString(cursorMsgId), 1);
            return remain == null || remain.isEmpty();
        } catch (Exception ex) {
            logger.debug("[MSG_FORMAT_MIGRATION] completion check failed", ex);
            return false;
        }
    }

    /**
     * The sweep and the on-load path share exactly the same plan and write logic.
     */
    private static boolean migrateSingleMessage(MessageBelieveModel message) {
        return tryMigrateMessageOnLoad(message);
    }

    /**
     * Builds a plan, writes it to the database, and only after a successful write updates the
     * model, so the caller sees the new form; a failed write is logged at debug level, leaves the
     * model untouched and returns false.
     */
    public static boolean tryMigrateMessageOnLoad(MessageBelieveModel message) {
        MigrationUpdatePlan updatePlan = buildMigrationUpdatePlan(message);
        if (updatePlan == null) {
            return false;
        }
        try {
            MessageBelieveDAO.updateNormalizedMessage(
                    updatePlan.msgId,
                    updatePlan.body,
                    updatePlan.msgType,
                    updatePlan.fileTitle,
                    updatePlan.fileSize);
            applyUpdateToModel(message, updatePlan);
            return true;
        } catch (Exception ex) {
            logger.debug("[MSG_FORMAT_MIGRATION] single message migrate failed msgId={} roomId={}",
                    message == null ? "" : message.getMsgId(),
                    message == null ? "" : message.getRoomId(),
                    ex);
            return false;
        }
    }

    /**
     * The first matching check wins, so the order of the checks decides the type. Null is returned
     * for a null message, a blank id or body, no match, or any exception. For advertisement and
     * theme, the fileTitle and fileSize columns carry title and link; for notices they carry title
     * and "noticeType|viewHeight".
     */
    static MigrationUpdatePlan buildMigrationUpdatePlan(MessageBelieveModel message) {
        if (message == null) {
            return null;
        }
        String msgId = StringUtils.defaultString(message.getMsgId()).trim();
        if (StringUtils.isBlank(msgId)) {
            return null;
        }
        String body = StringUtils.defaultString(message.getBody()).trim();
        if (StringUtils.isBlank(body)) {
            return null;
        }
        try {
            if (ChatRevChannel.isAdvertisementPayload(body)) {
                ChannelAdvertisementContent content = ChatRevChannel.ChannelAdvertisementContentParse(body);
                // Title and link are read after normalisation; null content gives empty strings.
                ChatRevChannel.normalizeAdvertisementContent(content);
                String title = content == null ? "" : StringUtils.defaultString(content.getTitle()).trim();
                String link = content == null ? "" : StringUtils.defaultString(content.getLink()).trim();
                return new MigrationUpdatePlan(msgId, body, "advertisement", title, link);
            }
            if (ChatRevChannel.isThemePayload(body)) {
                ChannelAdvertisementContent content = ChatRevChannel.ChannelAdvertisementContentParse(body);
                ChatRevChannel.normalizeAdvertisementContent(content);
                String title = content == null ? "" : StringUtils.defaultString(content.getTitle()).trim();
                String link = content == null ? "" : StringUtils.defaultString(content.getLink()).trim();
                return new MigrationUpdatePlan(msgId, body, "theme", title, link);
            }
            if (ChatRevChannel.isChannelNoticePayload(body)) {
                Content content = ChatBelieve.getMsgContent(body);
                String title = content == null ? "" : StringUtils.defaultString(content.getTITLE()).trim();
                String noticeType = content == null ? "" : StringUtils.defaultString(content.getNOTICE_TYPE()).trim();
                int viewHeight = ChatRevChannel.parseNoticeViewHeight(content == null ? null : content.getVIEW_HEIGHT());
                String payload = ChatRevChannel.buildStoredNoticePayload(content, viewHeight);
                // The body is replaced by the rebuilt payload; for notice type T and view height
                // 300, fileSize becomes "T|300".
                return new MigrationUpdatePlan(msgId, payload, "channcel_notice", title, noticeType + "|" + viewHeight);
            }
            if (ChatRevChannel.isMarkdownPayload(body)) {
                // The body becomes the decoded markdown, the title is taken from the original
                // body, and the existing fileSize is kept.
                String markdownBody = ChatRevChannel.decodeMarkdownBody(body);
                String title = ChatRevChannel.extractMarkdownTitle(body);
                return new MigrationUpdatePlan(msgId, markdownBody, "markdown", title, message.getFileSize());
            }
            if (isMapPayload(body)) {
                // The map body, title and size stay as they are; only the type changes.
                return new MigrationUpdatePlan(msgId, body, "map", message.getFileTitle(), message.getFileSize());
            }
            if (ChatBelieve.hasMessageTypeTag(body, "sharelocation")) {
                // Title and size are cleared for shared locations.
                return new MigrationUpdatePlan(msgId, body, "sharelocation", "", "");
            }
            // Needs both the tag and a successful parse; a tagged body that does not parse falls
            // through to the later checks.
            if (ChatBelieve.hasMessageTypeTag(body, "composite") && CompositeMessageSupport.parse(body) != null) {
                return new MigrationUpdatePlan(msgId, body, "composite", message.getFileTitle(), message.getFileSize());
            }
            if (MergeForwardMessageSupport.isMergeForwardBody(body)) {
                return new MigrationUpdatePlan(msgId, body, "mergeforward", message.getFileTitle(), message.getFileSize());
            }
            // Anything else is tried as a document, which yields null when the body is not
            // recognised as one.
            return buildDocumentMigrationPlan(msgId, body, message.getFileTitle(), message.getFileSize());
        } catch (Exception ex) {
            logger.debug("[MSG_FORMAT_MIGRATION] build migration plan failed msgId={} roomId={}",
                    msgId,
                    message.getRoomId(),
                    ex);
            return null;
        }
    }

    private static boolean isMapPayload(String body) {
        return MapContent.isMapLikePayload(body);
    }

    /**
     * Any exception counts as not busy, so a failing check never stalls the sweep.
     */
    private static boolean isOfflinePipelineBusy() {
        try {
            return BelieveManager.getSessionManager() != null
                    && BelieveManager.getSessionManager().isOfflineSyncPersistenceDeferred();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * For example, "2.1" becomes "2.1#ruleset-3".
     */
    private static String buildMigrationStateVersion(String currentAppVersion) {
        return currentAppVersion + "#ruleset-" + MIGRATION_RULESET_VERSION;
    }

    /**
     * The cursor and counters are reused only when the stored state version matches; missing
     * values fall back to the starting cursor and zero.
     */
    private static MigrationCursor loadCursor(String migrationStateVersion) {
        String stateVersion = StringUtils.defaultString(BelieveConfig.get(MIGRATION_STATE_VERSION_KEY, String.class)).trim();
        if (!StringUtils.equals(stateVersion, migrationStateVersion)) {
            return new MigrationCursor(Long.MIN_VALUE, "", 0, 0);
        }
        Long cursorDateValue = BelieveConfig.get(MIGRATION_CURSOR_DATE_KEY, Long.class);
        Integer scannedValue = BelieveConfig.get(MIGRATION_SCANNED_KEY, Integer.class);
        Integer updatedValue = BelieveConfig.get(MIGRATION_UPDATED_KEY, Integer.class);
        long cursorDate = cursorDateValue == null ? Long.MIN_VALUE : cursorDateValue.longValue();
        String cursorMsgId = StringUtils.defaultString(BelieveConfig.get(MIGRATION_CURSOR_MSGID_KEY, String.class));
        int scanned = scannedValue == null ? 0 : scannedValue.intValue();
        int updated = updatedValue == null ? 0 : updatedValue.intValue();
        return new MigrationCursor(cursorDate, cursorMsgId, scanned, updated);
    }

    /**
     * The state version is stored alongside the cursor and counters so loadCursor can tell which
     * run they belong to.
     */
    private static void saveCursor(String migrationStateVersion, long cursorDate, String cursorMsgId, int scanned, int updated) {
        BelieveConfig.put(MIGRATION_STATE_VERSION_KEY, migrationStateVersion);
        BelieveConfig.put(MIGRATION_CURSOR_DATE_KEY, cursorDate);
        BelieveConfig.put(MIGRATION_CURSOR_MSGID_KEY, StringUtils.defaultString(cursorMsgId));
        BelieveConfig.put(MIGRATION_SCANNED_KEY, scanned);
        BelieveConfig.put(MIGRATION_UPDATED_KEY, updated);
    }

    /**
     * Snapshot of persisted progress read at the start of a run.
     */
    private static final class MigrationCursor {
        private final long cursorDate;
        private final String cursorMsgId;
        private final int scanned;
        private final int updated;

        private MigrationCursor(long cursorDate, String cursorMsgId, int scanned, int updated) {
            this.cursorDate = cursorDate;
            this.cursorMsgId = cursorMsgId;
            this.scanned = scanned;
            this.updated = updated;
        }
    }

    private static final class MigrationCounter {
        private final int scanned;
        private final int updated;

        private MigrationCounter(int scanned, int updated) {
            this.scanned = scanned;
            this.updated = updated;
        }
    }

    /**
     * Values destined for the message row; the constructor trims and turns null into an empty
     * string, so the DAO and model never receive null from a plan.
     */
    static final class MigrationUpdatePlan {
        private final String msgId;
        private final String body;
        private final String msgType;
        private final String fileTitle;
        private final String fileSize;

        private MigrationUpdatePlan(String msgId, String body, String msgType, String fileTitle, String fileSize) {
            this.msgId = StringUtils.defaultString(msgId).trim();
            this.body = StringUtils.defaultString(body).trim();
            this.msgType = StringUtils.defaultString(msgType).trim();
            this.fileTitle = StringUtils.defaultString(fileTitle).trim();
            this.fileSize = StringUtils.defaultString(fileSize).trim();
        }

        String getMsgId() {
            return msgId;
        }

        String getBody() {
            return body;
        }

        String getMsgType() {
            return msgType;
        }

        String getFileTitle() {
            return fileTitle;
        }

        String getFileSize() {
            return fileSize;
        }
    }

    /**
     * Two paths: doc content parsed with a non-blank uuid, or a fallback over raw XML tags and
     * bare URLs. The fallback needs a TYPE of doc or sdoc, or a body that itself looks like a
     * document URL. The title falls back in turn to the existing title, the URL's file name, and
     * finally a fixed placeholder.
     */
    private static MigrationUpdatePlan buildDocumentMigrationPlan(String msgId,
                                                                  String body,
                                                                  String existingTitle,
                                                                  String existingSize) {
        MsgDocContent parsed = ChatImgAtt.getMsgDocContentFromBody(body);
        if (parsed == null || StringUtils.isBlank(parsed.getUuid())) {
            String rawType = extractDocLikeType(body);
            // A body that is just an http link ending in .pdf has no TYPE, so rawType is empty,
            // but the URL test passes and processing continues.
            if (!"doc".equals(rawType) && !"sdoc".equals(rawType) && !isLikelyDocumentUrl(body)) {
                return null;
            }
            String normalizedUrl = normalizeDocUrl(extractDocLikeUrl(body));
            // When no tag yields a URL, a body that is itself a document URL becomes the URL.
            if (StringUtils.isBlank(normalizedUrl) && isLikelyDocumentUrl(body)) {
                normalizedUrl = StringUtils.defaultString(body).trim();
            }
            if (StringUtils.isBlank(normalizedUrl)) {
                return null;
            }
            String normalizedTitle = firstNonBlank(extractXmlTitle(body), existingTitle, extractFilename(normalizedUrl), "[文檔]");
            String normalizedSize = firstNonBlank(extractXmlFileSize(body), existingSize);
            // An empty rawType normalises to "doc".
            return new MigrationUpdatePlan(msgId, normalizedUrl, normalizeDocType(rawType), normalizedTitle, normalizedSize);
        }
        // A relative uuid is prefixed with the fixed media base; an absolute http or https value
        // is kept.
        String normalizedUrl = normalizeDocUrl(parsed.getUuid());
        if (StringUtils.isBlank(normalizedUrl)) {
            return null;
        }
        String normalizedType = normalizeDocType(parsed.getType());
        String normalizedTitle = firstNonBlank(parsed.getTitle(), existingTitle, extractFilename(normalizedUrl), "[文檔]");
        String normalizedSize = firstNonBlank(parsed.getFileSize(), existingSize);
        return new MigrationUpdatePlan(msgId, normalizedUrl, normalizedType, normalizedTitle, normalizedSize);
    }

    /**
     * Returns the lowercased TYPE tag content, or an empty string when the tag is missing or
     * blank.
     */
    private static String extractDocLikeType(String body) {
        String normalized = decodeXmlMarkup(body);
        String rawType = StringUtils.defaultString(ChatImgAtt.getValueFromXml(normalized, "<TYPE>(.*?)</TYPE>")).trim();
        if (StringUtils.isBlank(rawType)) {
            return "";
        }
        return rawType.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Takes the first non-blank value of the UUID, URL, FILEURL and SRC tags, in that order.
     */
    private static String extractDocLikeUrl(String body) {
        String normalized = decodeXmlMarkup(body);
        String value = firstNonBlank(
                ChatImgAtt.getValueFromXml(normalized, "<UUID>([\\s\\S]*?)</UUID>"),
                ChatImgAtt.getValueFromXml(normalized, "<URL>([\\s\\S]*?)</URL>"),
                ChatImgAtt.getValueFromXml(normalized, "<FILEURL>([\\s\\S]*?)</FILEURL>"),
                ChatImgAtt.getValueFromXml(normalized, "<SRC>([\\s\\S]*?)</SRC>")
        );
        return unwrapCData(value);
    }

    private static String extractXmlTitle(String body) {
        String normalized = decodeXmlMarkup(body);
        return unwrapCData(ChatImgAtt.getValueFromXml(normalized, "<TITLE>(.*?)</TITLE>"));
    }

    private static String extractXmlFileSize(String body) {
        String normalized = decodeXmlMarkup(body);
        String raw = StringUtils.defaultString(ChatImgAtt.getValueFromXml(normalized, "<FILESIZE>(.*?)</FILESIZE>")).trim();
        if (StringUtils.isBlank(raw)) {
            return "";
        }
        // Digit-only sizes go through formatFileSize; non-numeric text is kept as it is, and so is
        // a digit string too long to parse as a long.
        if (raw.matches("^\\d+$")) {
            try {
                return ChatImgAtt.formatFileSize(Long.parseLong(raw));
            } catch (Exception ignore) {
                return raw;
            }
        }
        return raw;
    }

    /**
     * Only &lt; and &gt; are decoded, which is enough for the tag patterns to match escaped
     * markup. Other entities stay as they are.
     */
    private static String decodeXmlMarkup(String raw) {
        return StringUtils.defaultString(raw)
                .replace("&lt;", "<")
                .replace("&gt;", ">");
    }

    /**
     * If the whole value is wrapped, the 9-character opening and 3-character closing are cut off;
     * the length check of at least 12 keeps them from overlapping. Otherwise the first CDATA
     * section anywhere is used, and if there is none the trimmed input is returned.
     */
    private static String unwrapCData(String raw) {
        String normalized = StringUtils.defaultString(raw).trim();
        if (normalized.startsWith("<![CDATA[") && normalized.endsWith("]]>") && normalized.length() >= 12) {
            return normalized.substring(9, normalized.length() - 3).trim();
        }
        Matcher matcher = Pattern.compile("<!\\[CDATA\\[([\\s\\S]*?)\\]\\]>").matcher(normalized);
        if (matcher.find()) {
            return StringUtils.defaultString(matcher.group(1)).trim();
        }
        return normalized;
    }

    /**
     * Only "sdoc", in any case and with surrounding whitespace, maps to "sdoc"; everything else,
     * including an empty type, is "doc".
     */
    private static String normalizeDocType(String rawType) {
        String normalized = StringUtils.defaultString(rawType).trim().toLowerCase(Locale.ENGLISH);
        if ("sdoc".equalsIgnoreCase(normalized) || "sdoc".equals(normalized)) {
            return "sdoc";
        }
        return "doc";
    }

    private static String normalizeDocUrl(String rawUrl) {
        String normalized = StringUtils.defaultString(rawUrl).trim();
        if (StringUtils.isBlank(normalized)) {
            return "";
        }
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            return "https://media.example/" + normalized;
        }
        return normalized;
    }

    /**
     * Lowercasing makes the extension match case-insensitive; the value needs an http or https
     * scheme, no whitespace, one of the listed extensions, and an optional query.
     */
    private static boolean isLikelyDocumentUrl(String value) {
        String normalized = StringUtils.defaultString(value).trim().toLowerCase(Locale.ENGLISH);
        if (StringUtils.isBlank(normalized)) {
            return false;
        }
        return normalized.matches("^https?://[^\\s]+\\.(txt|doc|docx|pdf|ppt|pptx|xls|xlsx|zip|rar|7z|gz|tar)(\\?.*)?$");
    }

    /**
     * Drops the query, then takes the text after the last slash; for example,
     * ".../files/report.pdf?x=1" gives "report.pdf". A trailing slash returns the whole trimmed
     * value.
     */
    private static String extractFilename(String value) {
        String normalized = StringUtils.defaultString(value).trim();
        if (StringUtils.isBlank(normalized)) {
            return "";
        }
        int queryIdx = normalized.indexOf('?');
        if (queryIdx >= 0) {
            normalized = normalized.substring(0, queryIdx);
        }
        int slash = normalized.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < normalized.length()) {
            return normalized.substring(slash + 1).trim();
        }
        return normalized.trim();
    }

    /**
     * Returns the trimmed first non-blank value, or an empty string when there is none.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            String normalized = StringUtils.defaultString(value).trim();
            if (StringUtils.isNotBlank(normalized)) {
                return normalized;
            }
        }
        return "";
    }

    /**
     * Copies the persisted columns into the model so the caller's object matches the row; msgId is
     * not touched.
     */
    private static void applyUpdateToModel(MessageBelieveModel message, MigrationUpdatePlan plan) {
        if (message == null || plan == null) {
            return;
        }
        message.setBody(plan.getBody());
        message.setMsgType(plan.getMsgType());
        message.setFileTitle(plan.getFileTitle());
        message.setFileSize(plan.getFileSize());
    }
}
