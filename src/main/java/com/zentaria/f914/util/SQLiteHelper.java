package com.zentaria.f914.util;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Content;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConnection;
import org.sqlite.javax.SQLiteConnectionPoolDataSource;

/**
 * Helper class for SQLite database operations
 * Provides lightweight transaction management
 * Uses a single-writer queue + connection pooling
 */
public class SQLiteHelper {

    private static final Logger logger = LoggerFactory.getLogger(SQLiteHelper.class);
    /**
     * Highest version that migrateSchema has a step for. A database whose user_version is at or
     * above it skips every migration, so each new migrateToVn step needs this constant raised to n
     * and a matching if-block in migrateSchema, or the step never runs.
     */
    private static final int LATEST_SCHEMA_VERSION = 32;
    /**
     * Shared by executeUpdateDirect and executeTransactionDirect: at most 4 attempts with a 120 ms
     * sleep between them, so a call that stays busy adds at most 3 sleeps (360 ms) on top of the
     * driver's own busy_timeout before the last error is thrown.
     */
    private static final int BUSY_RETRY_MAX_ATTEMPTS = 4;
    private static final long BUSY_RETRY_SLEEP_MS = 120L;
    /**
     * Upper bound on how long reset waits for tracked connections to close on their own before
     * force-closing whatever is still open.
     */
    private static final long RESET_WAIT_TIMEOUT_MS = 10_000L;
    /**
     * Queue delay, task run time, batch duration or lock wait at or above 200 ms is logged at
     * warn; shorter ones go to info or debug, so slow writes stand out in the logs.
     */
    private static final long WRITE_TRACE_WARN_MS = 200L;
    private static final String DATABASE_FILE_NAME = "app_database.db";
    /**
     * SQL fragment that starts with " AND" and is appended to unread-count WHERE clauses. It drops
     * rows whose msgType is not 'notify' but whose body holds the notify TYPE marker, raw or
     * HTML-escaped. Example: msgType 'text' with body containing "<TYPE>notify</TYPE>" makes the
     * inner test true, NOT makes it false, so the row is not counted. Rows typed 'notify' are
     * excluded by the callers' own condition.
     */
    private static final String LEGACY_NOTIFY_BODY_FILTER =
            " AND NOT ("
                    + "COALESCE(msgType, '') <> 'notify' AND ("
                    + "COALESCE(body, '') LIKE '%<TYPE>notify</TYPE>%' "
                    + "OR COALESCE(body, '') LIKE '%&lt;TYPE&gt;notify&lt;/TYPE&gt;%'"
                    + ")"
                    + ")";

    /**
     * Written only while holding the SQLiteHelper class monitor, and read under CONNECTION_GATE by
     * openTrackedPhysicalConnection. It is null between reset clearing it and init replacing it,
     * and after a failed init; in those windows opening a connection throws SQLException.
     */
    private static DataSource dataSource;
    /**
     * Absolute path of the database file, set by init. It reads as null during reset or after init
     * fails, so getDatabasePath callers must allow null.
     */
    private static String databasePath;
    /**
     * Physical connection of the current thread's open batch. While it is set, the thread also
     * holds WRITE_DB_LOCK, and getConnection returns a wrapper around it instead of opening a new
     * connection.
     */
    private static final ThreadLocal<Connection> batchConnection = new ThreadLocal<>();
    private static final ThreadLocal<Long> batchStartAt = new ThreadLocal<>();
    /**
     * Monitor that guards openConnections, activeConnectionCount and resetting. It is also the
     * wait/notify channel through which reset waits for closers and blocked openers wait for reset
     * to end.
     */
    private static final Object CONNECTION_GATE = new Object();
    /**
     * Identity-based so connections are matched by reference, not by equals. It holds the physical
     * connections, never the proxies handed to callers, and forced closes during reset iterate it.
     */
    private static final Set<Connection> openConnections = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * One daemon thread runs queued write tasks one at a time in submission order. As a daemon it
     * does not keep the JVM alive at exit.
     */
    private static final ExecutorService WRITE_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sqlite-write-serial");
        t.setDaemon(true);
        return t;
    });
    /**
     * Fair lock: the longest waiter gets it next. Both executor tasks and batch threads take it,
     * so a batch on one thread and a queued write never write at the same time.
     */
    private static final ReentrantLock WRITE_DB_LOCK = new ReentrantLock(true);
    private static final AtomicLong WRITE_SEQUENCE = new AtomicLong();
    /**
     * Incremented once per write-lock acquisition. Each sample stores the value it got, and
     * callers compare it against the marker from captureWriteLockWaitMarker.
     */
    private static final AtomicLong WRITE_LOCK_WAIT_SEQUENCE = new AtomicLong();
    /**
     * Cap on retained samples; recordWriteLockWaitSample drops the oldest once the queue grows
     * past 20,000, so stats over long spans cover only the newest acquisitions.
     */
    private static final int WRITE_LOCK_WAIT_SAMPLE_LIMIT = 20_000;
    private static final Object WRITE_LOCK_WAIT_SAMPLES_LOCK = new Object();
    private static final ArrayDeque<WriteLockWaitSample> WRITE_LOCK_WAIT_SAMPLES = new ArrayDeque<>();
    /**
     * Kept equal to the size of openConnections and changed only under CONNECTION_GATE. Reset's
     * drain loop waits for it to reach zero.
     */
    private static int activeConnectionCount;
    /**
     * True from beginReset until endReset. While it is set, openers that do not pass
     * allowDuringReset block on CONNECTION_GATE.
     */
    private static boolean resetting;

    /**
     * One lock acquisition: its sequence number from WRITE_LOCK_WAIT_SEQUENCE and how long the
     * thread waited for the lock.
     */
    private static final class WriteLockWaitSample {
        private final long sequence;
        private final long waitedMs;

        private WriteLockWaitSample(long sequence, long waitedMs) {
            this.sequence = sequence;
            this.waitedMs = waitedMs;
        }
    }

    /**
     * Immutable summary returned by snapshotWriteLockWaitStatsSince. All four values are zero when
     * no acquisition happened after the marker.
     */
    public static final class WriteLockWaitStats {
        private final long sampleCount;
        private final long maxWaitMs;
        private final double avgWaitMs;
        private final long p95WaitMs;

        private WriteLockWaitStats(long sampleCount, long maxWaitMs, double avgWaitMs, long p95WaitMs) {
            this.sampleCount = sampleCount;
            this.maxWaitMs = maxWaitMs;
            this.avgWaitMs = avgWaitMs;
            this.p95WaitMs = p95WaitMs;
        }

        public long sampleCount() {
            return sampleCount;
        }

        public long maxWaitMs() {
            return maxWaitMs;
        }

        public double avgWaitMs() {
            return avgWaitMs;
        }

        public long p95WaitMs() {
            return p95WaitMs;
        }
    }

    /**
     * Like Callable, but limited to SQLException, so executeWriteTask can rethrow the task's own
     * SQLException unwrapped.
     */
    @FunctionalInterface
    private interface SQLCallable<T> {
        T call() throws SQLException;
    }

    static {
        // The first use of the class opens and migrates the database. If init throws here, the JVM
        // wraps the error in ExceptionInInitializerError and the class cannot be used for the rest
        // of the process.
        init();
    }

    /**
     * Logs a wait start and returns its time, to be passed to endLockWait once the monitor is held
     * so the log shows how long the caller queued.
     */
    private static long beginLockWait(String lockName) {
        long start = System.currentTimeMillis();
        logger.info("[LOCK_TRACE] wait-start lock={} thread={}",
                lockName,
                Thread.currentThread().getName());
        return start;
    }

    private static void endLockWait(String lockName, long start) {
        logger.info("[LOCK_TRACE] wait-acquired lock={} thread={} waited={}ms",
                lockName,
                Thread.currentThread().getName(),
                System.currentTimeMillis() - start);
    }

    /**
     * Swaps in a fresh data source, for example after the user directory changes. beginReset first
     * stops new non-init connections. The drain then waits up to 10 s and force-closes leftovers,
     * which also kills any open batch connection. The source is then cleared and closed and init
     * rebuilds it; init's own connections pass allowDuringReset, so the flag does not block it.
     * endReset in finally wakes blocked openers even when init throws, and they then fail because
     * dataSource is null.
     */
    public static void reset() {
        logger.info("[LOCK_TRACE] reset-start thread={} currentDb={}",
                Thread.currentThread().getName(),
                databasePath);
        beginReset();
        try {
            waitForTrackedConnectionsToDrain();
            DataSource oldDataSource;
            // Clearing under the class monitor makes a concurrent init see a null source and build
            // a new one, instead of returning early with the old source.
            synchronized (SQLiteHelper.class) {
                oldDataSource = dataSource;
                dataSource = null;
                databasePath = null;
            }
            closeDataSourceQuietly(oldDataSource);
            init();
            logger.info("[LOCK_TRACE] reset-done thread={} currentDb={}",
                    Thread.currentThread().getName(),
                    databasePath);
        } finally {
            endReset();
        }
    }

    private static void init() {
        long waitStart = beginLockWait("SQLiteHelper.init");
        synchronized (SQLiteHelper.class) {
            endLockWait("SQLiteHelper.init", waitStart);
            if (dataSource != null) {
                return;
            }
            try {
                String strUserDir = String.valueOf(BelieveManager.getUserDirectory());
                File userDir = new File(strUserDir);
                if (!userDir.exists()) {
                    // The mkdirs result is not checked; if the directory cannot be made, opening
                    // the database fails and reaches the outer catch.
                    userDir.mkdirs();
                }

                databasePath = new File(userDir, DATABASE_FILE_NAME).getAbsolutePath();
                File dbFile = new File(databasePath);
                boolean isNewDatabase = !dbFile.exists() || dbFile.length() == 0;

                SQLiteConnectionPoolDataSource poolDataSource = new SQLiteConnectionPoolDataSource();
                poolDataSource.setUrl("jdbc:sqlite:" + databasePath);
                dataSource = poolDataSource;

                try {
                    initializeDatabase(isNewDatabase);
                    prepareDatabase();
                } catch (Exception initFailure) {
                    // Only I/O and corruption errors on a non-empty file lead to recovery; a lock
                    // timeout or schema bug is rethrown so an intact database is not renamed
                    // aside.
                    if (!shouldRecoverFromDatabaseInitFailure(initFailure, dbFile)) {
                        throw initFailure;
                    }
                    logger.warn("SQLite database init failed with recoverable storage error; quarantining dbPath={}",
                            databasePath,
                            initFailure);
                    closeDataSourceQuietly(dataSource);
                    dataSource = null;
                    // Moves the main, -wal and -shm files aside before the retry, so the new pool
                    // starts on an absent file and SQLite creates an empty database.
                    quarantineDatabaseFiles(dbFile.toPath());

                    SQLiteConnectionPoolDataSource retryDataSource = new SQLiteConnectionPoolDataSource();
                    retryDataSource.setUrl("jdbc:sqlite:" + databasePath);
                    dataSource = retryDataSource;
                    // Passes true because the quarantined file is gone and the retry is always on
                    // a fresh file.
                    initializeDatabase(true);
                    prepareDatabase();
                    logger.warn("SQLite database recovery completed with fresh database dbPath={}", databasePath);
                }

                logger.info("[LOCK_TRACE] init-done thread={} dbPath={}",
                        Thread.currentThread().getName(),
                        databasePath);
            } catch (Exception e) {
                // The field is read before being cleared so the failed pool can still be closed; a
                // later call to init then starts over.
                DataSource failedDataSource = dataSource;
                dataSource = null;
                closeDataSourceQuietly(failedDataSource);
                throw new RuntimeException("Failed to initialize SQLite database", e);
            }
        }
    }

    /**
     * Walks the whole cause chain, so an SQLException wrapped in another exception still counts.
     * It returns true only for an existing non-empty file whose chain holds an SQLException whose
     * lowercased message contains one of the listed I/O or corruption phrases. Example:
     * RuntimeException caused by SQLException "database disk image is malformed" gives true;
     * "database is locked" gives false. A null failure, null file, or missing or empty file gives
     * false, so such failures are rethrown.
     */
    private static boolean shouldRecoverFromDatabaseInitFailure(Throwable failure, File dbFile) {
        if (failure == null || dbFile == null || !dbFile.exists() || dbFile.length() == 0) {
            return false;
        }
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (current instanceof SQLException) {
                String message = StringUtils.defaultString(current.getMessage()).toLowerCase(Locale.ROOT);
                if (message.contains("sqlite_ioerr")
                        || message.contains("disk i/o error")
                        || message.contains("short_read")
                        || message.contains("database disk image is malformed")
                        || message.contains("file is not a database")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * All three files share one suffix built from the current time, so a renamed set stays
     * recognisable as one group, e.g. app_database.db plus ".recovery-" and the millis. Any
     * IOException, including from Files.move finding the target already present, propagates and
     * fails init.
     */
    private static void quarantineDatabaseFiles(Path dbPath) throws IOException {
        String suffix = ".recovery-" + System.currentTimeMillis();
        quarantineDatabaseFile(dbPath, suffix);
        quarantineDatabaseFile(dbPath.resolveSibling(dbPath.getFileName() + "-wal"), suffix);
        quarantineDatabaseFile(dbPath.resolveSibling(dbPath.getFileName() + "-shm"), suffix);
    }

    /**
     * Files that do not exist are skipped, which covers a database with no WAL or shared-memory
     * file at the time of failure.
     */
    private static void quarantineDatabaseFile(Path path, String suffix) throws IOException {
        if (path == null || !Files.exists(path)) {
            return;
        }
        Path target = path.resolveSibling(path.getFileName() + suffix);
        Files.move(path, target);
        logger.warn("SQLite database file quarantined source={} target={}", path, target);
    }

    /**
     * journal_mode WAL is stored in the database file and so affects every later connection.
     * foreign_keys and synchronous apply only to the connection that sets them, so they hold only
     * for this short-lived connection. allowDuringReset is true so this still runs while reset has
     * the gate flag raised.
     */
    private static void initializeDatabase(boolean isNewDatabase) throws SQLException {
        try (Connection conn = openTrackedConnection(true);
             Statement stmt = conn.createStatement()) {
            if (isNewDatabase) {
                stmt.execute("PRAGMA encoding = 'UTF-8'");
            }
            stmt.execute("PRAGMA foreign_keys = ON");
            stmt.execute("PRAGMA journal_mode = WAL");
            stmt.execute("PRAGMA synchronous = NORMAL");
        }
    }

    /**
     * Runs all table creation, migrations and repairs in one transaction. Any failure rolls the
     * whole set back and is rethrown to init, so a partial upgrade is not committed. busy_timeout
     * 30000 makes this connection wait up to 30 s on a locked database, and foreign_keys is set
     * again because it is per connection.
     */
    private static void prepareDatabase() throws SQLException {
        try (Connection conn = openTrackedConnection(true)) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("PRAGMA busy_timeout = 30000");
                stmt.execute("PRAGMA foreign_keys = ON");
            }

            conn.setAutoCommit(false);
            try {
                createInitialTables(conn);
                migrateSchema(conn);
                ensureMissingTables(conn);
                // The repair passes are gated on user_version so the columns they touch exist.
                // They run on every start, not only during migration. Example: a database already
                // at v32 runs all three again, and each only touches rows still needing repair.
                if (getUserVersion(conn) >= 27) {
                    repairMessageRelationKeys(conn);
                }
                if (getUserVersion(conn) >= 28) {
                    repairReplyTargetMsgKeys(conn);
                }
                if (getUserVersion(conn) >= 30) {
                    repairRecalledReplyPreviews(conn);
                }
                ensureChannelHomeIconColumns(conn);
                ensurePerformanceIndexes(conn);
                conn.commit();
            } catch (SQLException | RuntimeException ex) {
                conn.rollback();
                throw ex;
            } finally {
                // Restores autocommit on both paths before the connection goes back through the
                // closing proxy, so no later user of the connection inherits manual-commit mode.
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * Creates each table only when it is absent, so existing databases keep their current shape
     * and gain columns through migrations. Fresh tables are created in the newest layout; for
     * example ChatChannel already has isPinned and notificationEnabled. Because this runs before
     * migrateSchema, a new database, whose user_version reads 0, still runs all 32 migration steps
     * against these tables, so every step must tolerate columns and tables that already exist.
     */
    private static void createInitialTables(Connection conn) throws SQLException {
        if (!tableExists(conn, "MUCBaseInfor")) {
            createTable(conn, "MUCBaseInfor", "roomJid TEXT PRIMARY KEY, "
                    + "subject TEXT, "
                    + "description TEXT, "
                    + "maxusers INTEGER, "
                    + "stickie INTEGER, "
                    + "notice INTEGER, "
                    + "shownick INTEGER, "
                    + "hike INTEGER, "
                    + "needAuth INTEGER, "
                    + "saveToContacts INTEGER DEFAULT 0, "
                    + "datatime TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        }

        if (!tableExists(conn, "MUCItemMember")) {
            createTable(conn, "MUCItemMember", "roomJid TEXT, "
                    + "jid TEXT, "
                    + "affiliation TEXT, "
                    + "role TEXT, "
                    + "rawNick TEXT, "
                    + "nick TEXT, "
                    + "fn TEXT, "
                    + "head TEXT, "
                    + "jobStatus TEXT, "
                    + "datatime TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                    + "orderBy INTEGER, "
                    + "PRIMARY KEY (roomJid, jid), "
                    + "FOREIGN KEY(roomJid) REFERENCES MUCBaseInfor(roomJid) ON DELETE CASCADE");
        }
        executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_MUCItemMember_roomJid ON MUCItemMember(roomJid)");
        executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_MUCItemMember_jid ON MUCItemMember(jid)");
        executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_MUCItemMember_roomJid_nick ON MUCItemMember(roomJid, nick)");
        // On an older table without rawNick, this index is skipped here and added by migrateToV22
        // once the column exists.
        if (columnExists(conn, "MUCItemMember", "rawNick")) {
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_MUCItemMember_roomJid_rawNick ON MUCItemMember(roomJid, rawNick)");
        }

        if (!tableExists(conn, "ChatChannel")) {
            createTable(conn, "ChatChannel", "id TEXT PRIMARY KEY, "
                    + "chatType TEXT NOT NULL, "
                    + "title TEXT NOT NULL, "
                    + "content TEXT NOT NULL, "
                    + "time TIMESTAMP, "
                    + "isGroup BOOLEAN, "
                    + "img TEXT, "
                    + "orderBy INTEGER DEFAULT 1,"
                    + "unreadCount INTEGER DEFAULT 0, "
                    + "lastReadAt TIMESTAMP, "
                    + "isPinned INTEGER, "
                    + "pinnedAt TIMESTAMP, "
                    + "notificationEnabled INTEGER");
        }

        createDeletedConversationTable(conn);
        createDeletedMessageTable(conn);

        // These Messages indexes are made only when the table is created here. Older databases get
        // their newer indexes from the migrations and ensurePerformanceIndexes.
        if (!tableExists(conn, "Messages")) {
            createTable(conn, "Messages", "roomId TEXT, "
                    + "msgId TEXT PRIMARY KEY, "
                    + "msgto TEXT NOT NULL, "
                    + "msgfrom TEXT NOT NULL, "
                    + "body TEXT, "
                    + "msgType TEXT, "
                    + "fileTitle TEXT, "
                    + "fileSize INTEGER, "
                    + "date TIMESTAMP NOT NULL, "
                    + "source TEXT,"
                    + "msgKey TEXT NOT NULL ");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_Messages_msgto ON Messages(msgto)");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_Messages_msgfrom ON Messages(msgfrom)");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_Messages_date ON Messages(date)");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_Messages_roomId ON Messages(roomId)");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_Messages_body ON Messages(body)");
        }
        // Runs after Messages exists so its BEFORE INSERT trigger can be attached. The translation
        // and transcript helpers also ensure their room indexes on every start.
        createRestrictedMessageRecallGuard(conn);
        createMessageTranslationTable(conn);
        createMessageAudioTranscriptTable(conn);

        if (!tableExists(conn, "Roster")) {
            createTable(conn, "Roster", "targetJid TEXT PRIMARY KEY, "
                    + "targetName TEXT NOT NULL, "
                    + "fromJid TEXT NOT NULL, "
                    + "toJid TEXT NOT NULL, "
                    + "type TEXT, "
                    + "subscription TEXT,"
                    + "opType TEXT,"
                    + "addWay TEXT, "
                    + "datatime TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                    + "orderBy INTEGER");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_Roster_from ON Roster(fromJid)");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_Roster_subscription ON Roster(subscription)");
        }

        if (!tableExists(conn, "Channelnfor")) {
            createTable(conn, "Channelnfor", "civetno TEXT PRIMARY KEY, "
                    + "name TEXT NOT NULL, "
                    + "desc TEXT, "
                    + "img TEXT, "
                    + "dialogHomeUrl TEXT, "
                    + "dialogHomeLightIconUrl TEXT DEFAULT '', "
                    + "dialogHomeDarkIconUrl TEXT DEFAULT '', "
                    + "datatime TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                    + "sortId INTEGER DEFAULT NULL, "
                    + "subscribed INTEGER DEFAULT 0, "
                    + "organ TEXT DEFAULT NULL, "
                    + "apiDomain TEXT DEFAULT NULL, "
                    + "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                    + "type TEXT DEFAULT 'channel'");
        }

        if (!tableExists(conn, "ChannelSort")) {
            createTable(conn, "ChannelSort", "sortId INTEGER PRIMARY KEY, "
                    + "name TEXT NOT NULL, "
                    + "orderIndex INTEGER DEFAULT 0, "
                    + "syncedAt TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        }

        if (!tableExists(conn, "channel_tab_menu")) {
            createChannelTabMenuTable(conn);
        }
        // Called on every start without an existence check; it is harmless because createTable
        // issues CREATE TABLE IF NOT EXISTS and the indexes use IF NOT EXISTS.
        createCustomTabbarTables(conn);
        createHomeOaCacheTables(conn);

        if (!tableExists(conn, "OffMsgId")) {
            createTable(conn, "OffMsgId", "msgId TEXT, "
                    + "datatime TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_OffMsgId_datatime ON OffMsgId(datatime)");
        }
        // The primary key on username keeps one row per user.
        if (!tableExists(conn, "OfflineMsgCursor")) {
            createTable(conn, "OfflineMsgCursor", "username TEXT NOT NULL, "
                    + "cursorId TEXT NOT NULL, "
                    + "cursorDate TEXT NOT NULL, "
                    + "serverTimestamp INTEGER NOT NULL, "
                    + "updatedAt TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                    + "PRIMARY KEY(username)");
        }

        // A fresh RoomRead already has msgKey, so migrateToV27 later finds the column present.
        if (!tableExists(conn, "RoomRead")) {
            createTable(conn, "RoomRead", "roomId TEXT NOT NULL, "
                    + "msgId TEXT NOT NULL, "
                    + "msgKey TEXT, "
                    + "jid TEXT NOT NULL, "
                    + "dataTime TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                    + "PRIMARY KEY(roomId, msgId, jid)");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_RoomRead_roomId ON RoomRead(roomId)");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_RoomRead_msgId ON RoomRead(msgId)");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_RoomRead_jid ON RoomRead(jid)");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_RoomRead_roomId_msgId ON RoomRead(roomId,msgId)");
        }
        createMessageReactionTable(conn);

        // The primary key on dataType keeps one timestamp per data type.
        if (!tableExists(conn, "GetDataFromTime")) {
            createTable(conn, "GetDataFromTime", "dataTime TIMESTAMP, "
                    + "dataType TEXT NOT NULL, "
                    + "PRIMARY KEY(dataType)");
        }

        if (!tableExists(conn, "Favorites")) {
            createTable(conn, "Favorites",
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "favorite_id TEXT UNIQUE NOT NULL, " +
                            "content TEXT, " +
                            "msg_from TEXT, " +
                            "msg_to TEXT, " +
                            "msg_time TEXT, " +
                            "collect_time TEXT, " +
                            "msg_type TEXT, " +
                            "type TEXT, " +
                            "room_id TEXT");
        }

        if (!tableExists(conn, "PendingOutgoingMessage")) {
            createTable(conn, "PendingOutgoingMessage",
                    "stanzaId TEXT PRIMARY KEY, "
                            + "roomId TEXT NOT NULL, "
                            + "msgTo TEXT NOT NULL, "
                            + "body TEXT NOT NULL, "
                            + "plainText TEXT, "
                            + "messageType TEXT NOT NULL, "
                            + "quotedSender TEXT, "
                            + "quotedContent TEXT, "
                            + "replyTargetMsgId TEXT, "
                            + "replyTargetMsgKey TEXT, "
                            + "createdAt TIMESTAMP NOT NULL, "
                            + "attemptCount INTEGER DEFAULT 0, "
                            + "lastAttemptAt TIMESTAMP");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_PendingOutgoingMessage_roomId ON PendingOutgoingMessage(roomId)");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_PendingOutgoingMessage_createdAt ON PendingOutgoingMessage(createdAt)");
        }

        if (!tableExists(conn, "VCardInfo")) {
            createTable(conn, "VCardInfo", "JID NVARCHAR NOT NULL PRIMARY KEY, "
                    + "organization NVARCHAR, "
                    + "organizationunit NVARCHAR, "
                    + "introduction NVARCHAR, "
                    + "firstname NVARCHAR, "
                    + "nickname NVARCHAR, "
                    + "sex NVARCHAR, "
                    + "area NVARCHAR, "
                    + "contactmobile NVARCHAR, "
                    + "contactemail NVARCHAR, "
                    + "supernotesemail NVARCHAR, "
                    + "internal_mail NVARCHAR, "
                    + "userid_mail NVARCHAR, "
                    + "business_email NVARCHAR, "
                    + "points INT DEFAULT 0, "
                    + "is_vip INT DEFAULT 0, "
                    + "vip_user VARCHAR DEFAULT NULL, "
                    + "head_url NVARCHAR, "
                    + "civet_id NVARCHAR, "
                    + "has_ptt INTEGER DEFAULT 0, "
                    + "updateTime VARCHAR DEFAULT NULL, "
                    + "class VARCHAR DEFAULT NULL, "
                    + "title VARCHAR DEFAULT NULL, "
                    + "grade VARCHAR DEFAULT NULL, "
                    + "suborg VARCHAR DEFAULT NULL, "
                    + "job_status VARCHAR DEFAULT NULL, "
                    + "hiredate VARCHAR DEFAULT NULL, "
                    + "leavedate VARCHAR DEFAULT NULL, "
                    + "cost_code VARCHAR DEFAULT NULL, "
                    + "grade_depart VARCHAR DEFAULT NULL, "
                    + "country VARCHAR DEFAULT NULL, "
                    + "sip_account VARCHAR DEFAULT NULL, "
                    + "sip_pwd VARCHAR DEFAULT NULL, "
                    + "sip_domain VARCHAR DEFAULT NULL, "
                    + "sip_port VARCHAR DEFAULT NULL, "
                    + "sip_num VARCHAR DEFAULT NULL, "
                    + "phone_pwd VARCHAR DEFAULT NULL, "
                    + "phone_level INT DEFAULT 0, "
                    + "phone_area VARCHAR DEFAULT NULL, "
                    + "sip_area_code VARCHAR DEFAULT NULL");
        }

        // True when the table is absent, or when it already has owner_scope, so only the indexes
        // and companion tables are ensured. An old-shape table without owner_scope is left alone
        // here; migrateToV26 drops and rebuilds it.
        if (!tableExists(conn, "SipCallRecord") || columnExists(conn, "SipCallRecord", "owner_scope")) {
            createSipCallRecordV26Tables(conn);
        }

        if (!tableExists(conn, "SipCallNote")) {
            createTable(conn, "SipCallNote",
                    "uuid TEXT PRIMARY KEY, "
                            + "sip_num TEXT UNIQUE NOT NULL, "
                            + "remark TEXT, "
                            + "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_SipCallNote_sip_num ON SipCallNote(sip_num)");
        }

        createFactoryServiceTelsTable(conn);
    }

    /**
     * Runs each step whose number is above the stored version, in ascending order, and records
     * that number right after it. A later step therefore always sees earlier ones applied.
     * Example: a database at v25 runs v26 through v32 and ends at 32. Everything runs inside
     * prepareDatabase's transaction, so a failing step leaves the committed schema as it was
     * before startup.
     */
    private static void migrateSchema(Connection conn) throws SQLException {
        int currentVersion = getUserVersion(conn);
        if (currentVersion >= LATEST_SCHEMA_VERSION) {
            logger.info("DB schema already up to date, version={}", currentVersion);
            return;
        }

        logger.info("DB schema migration start from={} to={}", currentVersion, LATEST_SCHEMA_VERSION);

        // The same pattern repeats for every version: run the step, store the number, then advance
        // the local copy so the next check compares against it.
        if (currentVersion < 1) {
            migrateToV1(conn);
            setUserVersion(conn, 1);
            currentVersion = 1;
        }

        if (currentVersion < 2) {
            migrateToV2(conn);
            setUserVersion(conn, 2);
            currentVersion = 2;
        }

        if (currentVersion < 3) {
            migrateToV3(conn);
            setUserVersion(conn, 3);
            currentVersion = 3;
        }

        if (currentVersion < 4) {
            migrateToV4(conn);
            setUserVersion(conn, 4);
            currentVersion = 4;
        }

        if (currentVersion < 5) {
            migrateToV5(conn);
            setUserVersion(conn, 5);
            currentVersion = 5;
        }

        if (currentVersion < 6) {
            migrateToV6(conn);
            setUserVersion(conn, 6);
            currentVersion = 6;
        }

        if (currentVersion < 7) {
            migrateToV7(conn);
            setUserVersion(conn, 7);
            currentVersion = 7;
        }

        if (currentVersion < 8) {
            migrateToV8(conn);
            setUserVersion(conn, 8);
            currentVersion = 8;
        }

        if (currentVersion < 9) {
            migrateToV9(conn);
            setUserVersion(conn, 9);
            currentVersion = 9;
        }

        if (currentVersion < 10) {
            migrateToV10(conn);
            setUserVersion(conn, 10);
            currentVersion = 10;
        }

        if (currentVersion < 11) {
            migrateToV11(conn);
            setUserVersion(conn, 11);
            currentVersion = 11;
        }

        if (currentVersion < 12) {
            migrateToV12(conn);
            setUserVersion(conn, 12);
            currentVersion = 12;
        }

        if (currentVersion < 13) {
            migrateToV13(conn);
            setUserVersion(conn, 13);
            currentVersion = 13;
        }

        if (currentVersion < 14) {
            migrateToV14(conn);
            setUserVersion(conn, 14);
            currentVersion = 14;
        }

        if (currentVersion < 15) {
            migrateToV15(conn);
            setUserVersion(conn, 15);
            currentVersion = 15;
        }

        if (currentVersion < 16) {
            migrateToV16(conn);
            setUserVersion(conn, 16);
            currentVersion = 16;
        }

        if (currentVersion < 17) {
            migrateToV17(conn);
            setUserVersion(conn, 17);
            currentVersion = 17;
        }

        if (currentVersion < 18) {
            migrateToV18(conn);
            setUserVersion(conn, 18);
            currentVersion = 18;
        }

        if (currentVersion < 19) {
            migrateToV19(conn);
            setUserVersion(conn, 19);
            currentVersion = 19;
        }

        if (currentVersion < 20) {
            migrateToV20(conn);
            setUserVersion(conn, 20);
            currentVersion = 20;
        }

        if (currentVersion < 21) {
            migrateToV21(conn);
            setUserVersion(conn, 21);
            currentVersion = 21;
        }

        if (currentVersion < 22) {
            migrateToV22(conn);
            setUserVersion(conn, 22);
            currentVersion = 22;
        }

        if (currentVersion < 23) {
            migrateToV23(conn);
            setUserVersion(conn, 23);
            currentVersion = 23;
        }

        if (currentVersion < 24) {
            migrateToV24(conn);
            setUserVersion(conn, 24);
            currentVersion = 24;
        }

        if (currentVersion < 25) {
            migrateToV25(conn);
            setUserVersion(conn, 25);
            currentVersion = 25;
        }

        if (currentVersion < 26) {
            migrateToV26(conn);
            setUserVersion(conn, 26);
            currentVersion = 26;
        }

        if (currentVersion < 27) {
            migrateToV27(conn);
            setUserVersion(conn, 27);
            currentVersion = 27;
        }

        if (currentVersion < 28) {
            migrateToV28(conn);
            setUserVersion(conn, 28);
            currentVersion = 28;
        }

        if (currentVersion < 29) {
            migrateToV29(conn);
            setUserVersion(conn, 29);
            currentVersion = 29;
        }

        if (currentVersion < 30) {
            migrateToV30(conn);
            setUserVersion(conn, 30);
            currentVersion = 30;
        }

        if (currentVersion < 31) {
            migrateToV31(conn);
            setUserVersion(conn, 31);
            currentVersion = 31;
        }

        if (currentVersion < 32) {
            migrateToV32(conn);
            setUserVersion(conn, 32);
            currentVersion = 32;
        }

        // Reads user_version back from the database rather than the local variable, so the log
        // shows the value actually stored.
        logger.info("DB schema migration done version={}", getUserVersion(conn));
    }

    /**
     * Each early migration first checks that the table exists, so a database missing that table
     * skips the step instead of failing on ALTER TABLE.
     */
    private static void migrateToV1(Connection conn) throws SQLException {
        logger.info("DB schema migrate v1: ensure ChatChannel.orderBy/unreadCount");
        if (!tableExists(conn, "ChatChannel")) {
            return;
        }
        addColumnIfNotExists(conn, "ChatChannel", "orderBy", "INTEGER DEFAULT 1");
        addColumnIfNotExists(conn, "ChatChannel", "unreadCount", "INTEGER DEFAULT 0");
    }

    private static void migrateToV2(Connection conn) throws SQLException {
        logger.info("DB schema migrate v2: ensure ChatChannel.lastReadAt");
        if (!tableExists(conn, "ChatChannel")) {
            return;
        }
        addColumnIfNotExists(conn, "ChatChannel", "lastReadAt", "TIMESTAMP");
    }

    /**
     * The column is added as NOT NULL with DEFAULT '' because SQLite rejects adding a NOT NULL
     * column without a non-null default. Existing rows get the empty string.
     */
    private static void migrateToV3(Connection conn) throws SQLException {
        logger.info("DB schema migrate v3: ensure Messages.msgKey");
        if (!tableExists(conn, "Messages")) {
            return;
        }
        addColumnIfNotExists(conn, "Messages", "msgKey", "TEXT NOT NULL DEFAULT ''");
    }

    private static void migrateToV4(Connection conn) throws SQLException {
        logger.info("DB schema migrate v4: normalize legacy notify payloads");
        normalizeLegacyNotifyMessages(conn);
    }

    private static void migrateToV5(Connection conn) throws SQLException {
        logger.info("DB schema migrate v5: ensure VCardInfo.vip_user");
        if (!tableExists(conn, "VCardInfo")) {
            return;
        }
        addColumnIfNotExists(conn, "VCardInfo", "vip_user", "VARCHAR DEFAULT NULL");
    }

    /**
     * updated_at is added with a NULL default because ALTER TABLE ADD COLUMN in SQLite cannot use
     * a non-constant default like CURRENT_TIMESTAMP. The UPDATE then fills current time into rows
     * still NULL. A failing backfill is only logged at debug and does not stop the migration.
     */
    private static void migrateToV6(Connection conn) throws SQLException {
        logger.info("DB schema migrate v6: add life-channel columns to Channelnfor");
        if (!tableExists(conn, "Channelnfor")) {
            return;
        }
        addColumnIfNotExists(conn, "Channelnfor", "sortId", "INTEGER DEFAULT NULL");
        addColumnIfNotExists(conn, "Channelnfor", "subscribed", "INTEGER DEFAULT 0");
        addColumnIfNotExists(conn, "Channelnfor", "organ", "TEXT DEFAULT NULL");
        addColumnIfNotExists(conn, "Channelnfor", "updated_at", "TIMESTAMP DEFAULT NULL");
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("UPDATE Channelnfor SET updated_at = datetime('now') WHERE updated_at IS NULL");
        } catch (SQLException e) {
            logger.debug("Could not update updated_at with current timestamp: {}", e.getMessage());
        }
        addColumnIfNotExists(conn, "Channelnfor", "type", "TEXT DEFAULT 'channel'");
    }

    /**
     * Repeats the v6 steps. Every step is idempotent, so on a database where v6 already ran it
     * only fills updated_at values that are still NULL.
     */
    private static void migrateToV8(Connection conn) throws SQLException {
        logger.info("DB schema migrate v8: checking and fixing Channelnfor columns");
        if (!tableExists(conn, "Channelnfor")) {
            return;
        }
        // Add missing columns if they don't exist
        addColumnIfNotExists(conn, "Channelnfor", "sortId", "INTEGER DEFAULT NULL");
        addColumnIfNotExists(conn, "Channelnfor", "subscribed", "INTEGER DEFAULT 0");
        addColumnIfNotExists(conn, "Channelnfor", "organ", "TEXT DEFAULT NULL");
        addColumnIfNotExists(conn, "Channelnfor", "updated_at", "TIMESTAMP DEFAULT NULL");
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("UPDATE Channelnfor SET updated_at = datetime('now') WHERE updated_at IS NULL");
        } catch (SQLException e) {
            logger.debug("Could not update updated_at with current timestamp: {}", e.getMessage());
        }
        addColumnIfNotExists(conn, "Channelnfor", "type", "TEXT DEFAULT 'channel'");
    }

    private static void migrateToV9(Connection conn) throws SQLException {
        logger.info("DB schema migrate v9: ensure ChatChannel pin columns");
        if (!tableExists(conn, "ChatChannel")) {
            return;
        }
        addColumnIfNotExists(conn, "ChatChannel", "isPinned", "INTEGER");
        addColumnIfNotExists(conn, "ChatChannel", "pinnedAt", "TIMESTAMP");
    }

    /**
     * Turns 0 with no pinnedAt into NULL so "never set" is told apart from an explicit choice.
     * Example: isPinned 0, pinnedAt NULL becomes NULL; isPinned 0 with a pinnedAt value is left as
     * is.
     */
    private static void migrateToV10(Connection conn) throws SQLException {
        logger.info("DB schema migrate v10: normalize ChatChannel pin default to unset");
        if (!tableExists(conn, "ChatChannel")) {
            return;
        }
        addColumnIfNotExists(conn, "ChatChannel", "isPinned", "INTEGER");
        addColumnIfNotExists(conn, "ChatChannel", "pinnedAt", "TIMESTAMP");
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("UPDATE ChatChannel SET isPinned = NULL WHERE isPinned = 0 AND pinnedAt IS NULL");
        }
    }

    /**
     * Duplicates are removed before lowercasing because civetno is the primary key. Lowercasing
     * 'ABC' while 'abc' exists would hit a uniqueness error. Example: 'ABC' at rowid 3 and 'abc'
     * at rowid 5 keep rowid 3, which then becomes 'abc'. The kept set takes only non-NULL ids, so
     * the delete also removes rows whose civetNo is NULL. SQLite identifiers are case-insensitive,
     * so civetNo names the civetno column.
     */
    private static void migrateToV11(Connection conn) throws SQLException {
        logger.info("DB schema migrate v11: ensure ChatChannel notificationEnabled and normalize Channelnfor civetNo");
        if (tableExists(conn, "ChatChannel")) {
            addColumnIfNotExists(conn, "ChatChannel", "notificationEnabled", "INTEGER");
        }
        
        // Normalize existing channel IDs to lowercase and deduplicate case variants
        if (tableExists(conn, "Channelnfor")) {
            try (Statement stmt = conn.createStatement()) {
                // Remove duplicate channels with same ID in different cases, keep the first one
                String deleteDuplicates = String.join("\n",
                        "DELETE FROM Channelnfor WHERE rowid NOT IN (",
                        "  SELECT MIN(rowid) FROM Channelnfor",
                        "  WHERE civetNo IS NOT NULL",
                        "  GROUP BY lower(civetNo)",
                        ")");
                int deleted = stmt.executeUpdate(deleteDuplicates);
                logger.info("DB schema migrate v11: removed {} duplicate channel records (case-insensitive)", deleted);
                
                // Then normalize all remaining channel IDs to lowercase
                stmt.executeUpdate("UPDATE Channelnfor SET civetNo = lower(civetNo) WHERE civetNo IS NOT NULL");
                logger.info("DB schema migrate v11: normalized all civetNo to lowercase");
            }
        }
    }

    /**
     * Repeats the notificationEnabled column from v11 and creates channel_tab_menu when absent;
     * both are no-ops on a database that already has them.
     */
    private static void migrateToV12(Connection conn) throws SQLException {
        logger.info("DB schema migrate v12: backfill ChatChannel.notificationEnabled for legacy v11 databases");
        if (tableExists(conn, "ChatChannel")) {
            addColumnIfNotExists(conn, "ChatChannel", "notificationEnabled", "INTEGER");
        }

        // Create channel_tab_menu table if it doesn't exist
        logger.info("DB schema migrate v12: create channel_tab_menu table for channel tab menu persistence");
        if (!tableExists(conn, "channel_tab_menu")) {
            createChannelTabMenuTable(conn);
        }
    }

    private static void migrateToV13(Connection conn) throws SQLException {
        logger.info("DB schema migrate v13: ensure MUCBaseInfor.saveToContacts");
        if (tableExists(conn, "MUCBaseInfor")) {
            addColumnIfNotExists(conn, "MUCBaseInfor", "saveToContacts", "INTEGER DEFAULT 0");
        }
    }

    /**
     * Creates the older single-key layout only when no SipCallRecord exists. On a new database
     * createInitialTables has already built the owner-scoped tables, so the existence checks skip
     * them. The owner_scope checks also skip the old single-column indexes there.
     */
    private static void migrateToV14(Connection conn) throws SQLException {
        logger.info("DB schema migrate v14: create sip call cache tables");
        if (!tableExists(conn, "SipCallRecord")) {
            createTable(conn, "SipCallRecord",
                    "record_id TEXT PRIMARY KEY, "
                            + "accept_desc TEXT, "
                            + "duration_time INTEGER DEFAULT 0, "
                            + "end_time TEXT, "
                            + "start_time TEXT, "
                            + "record_status INTEGER DEFAULT 0, "
                            + "room_id TEXT, "
                            + "promoter TEXT, "
                            + "synced_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        }
        if (!columnExists(conn, "SipCallRecord", "owner_scope")) {
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_SipCallRecord_start_time ON SipCallRecord(start_time)");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_SipCallRecord_room_id ON SipCallRecord(room_id)");
        }
        if (!tableExists(conn, "SipCallRecordContact")) {
            createTable(conn, "SipCallRecordContact",
                    "record_id TEXT NOT NULL, "
                            + "contact_index INTEGER NOT NULL, "
                            + "sip_num TEXT, "
                            + "user_jid TEXT, "
                            + "user_jid_domain TEXT, "
                            + "call_type INTEGER DEFAULT 1, "
                            + "is_dynamic INTEGER DEFAULT 0, "
                            + "PRIMARY KEY(record_id, contact_index), "
                            + "FOREIGN KEY(record_id) REFERENCES SipCallRecord(record_id) ON DELETE CASCADE");
        }
        // Added only on the old layout; the owner-scoped table gets its composite index from
        // createSipCallRecordV26Tables instead.
        if (!columnExists(conn, "SipCallRecordContact", "owner_scope")) {
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_SipCallRecordContact_record_id ON SipCallRecordContact(record_id)");
        }
    }

    private static void migrateToV15(Connection conn) throws SQLException {
        logger.info("DB schema migrate v15: create sip call note table");
        if (!tableExists(conn, "SipCallNote")) {
            createTable(conn, "SipCallNote",
                    "uuid TEXT PRIMARY KEY, "
                            + "sip_num TEXT UNIQUE NOT NULL, "
                            + "remark TEXT, "
                            + "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        }
        executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_SipCallNote_sip_num ON SipCallNote(sip_num)");
    }

    /**
     * Keeps the highest-rowid row in each (roomJid, lower(jid)) group, then lowercases jid.
     * Duplicates go first because (roomJid, jid) is the primary key, so lowercasing a pair like
     * 'A@x'/'a@x' in one room would collide. Example: rowids 2 ('A@x') and 7 ('a@x') in room r
     * keep rowid 7.
     */
    private static void migrateToV16(Connection conn) throws SQLException {
        logger.info("DB schema migrate v16: deduplicate MUCItemMember by case-insensitive JID");
        if (!tableExists(conn, "MUCItemMember")) {
            return;
        }

        try (Statement stmt = conn.createStatement()) {
            String deleteDuplicates = String.join("\n",
                    "DELETE FROM MUCItemMember WHERE rowid NOT IN (",
                    "  SELECT MAX(rowid) FROM MUCItemMember",
                    "  GROUP BY roomJid, lower(jid)",
                    ")");
            int deleted = stmt.executeUpdate(deleteDuplicates);
            logger.info("DB schema migrate v16: removed {} duplicate MUCItemMember records", deleted);
            stmt.executeUpdate("UPDATE MUCItemMember SET jid = lower(jid) WHERE jid != lower(jid)");
            logger.info("DB schema migrate v16: normalized all MUCItemMember.jid to lowercase");
        }
    }

    private static void migrateToV17(Connection conn) throws SQLException {
        logger.info("DB schema migrate v17: create message translation cache table");
        createMessageTranslationTable(conn);
    }

    /**
     * The primary key (messageID, languageCode) keeps one stored translation per message per
     * language. The room index is ensured on each call, even when the table already existed.
     */
    private static void createMessageTranslationTable(Connection conn) throws SQLException {
        if (!tableExists(conn, "main_message_translation")) {
            createTable(conn, "main_message_translation",
                    "roomID TEXT, "
                            + "messageID TEXT NOT NULL, "
                            + "messageKey TEXT, "
                            + "languageCode TEXT NOT NULL, "
                            + "translation TEXT, "
                            + "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                            + "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                            + "PRIMARY KEY(messageID, languageCode)");
        }
        executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_main_message_translation_roomID ON main_message_translation(roomID)");
    }

    /**
     * The primary key on messageID keeps one transcript per message; collapsed defaults to 0 for
     * new rows.
     */
    private static void createMessageAudioTranscriptTable(Connection conn) throws SQLException {
        if (!tableExists(conn, "main_message_audio_transcript")) {
            createTable(conn, "main_message_audio_transcript",
                    "roomID TEXT, "
                            + "messageID TEXT NOT NULL, "
                            + "messageKey TEXT, "
                            + "transcript TEXT, "
                            + "collapsed INTEGER DEFAULT 0, "
                            + "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                            + "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                            + "PRIMARY KEY(messageID)");
        }
        executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_main_message_audio_transcript_roomID ON main_message_audio_transcript(roomID)");
    }

    /**
     * Adds three mail columns, then fills only target values that are NULL or whitespace, and only
     * from non-blank sources. internal_mail and business_email come from contactemail, userid_mail
     * from supernotesemail. Example: internal_mail '  ' with contactemail 'a@b' becomes 'a@b'; a
     * non-blank internal_mail is never overwritten.
     */
    private static void migrateToV18(Connection conn) throws SQLException {
        logger.info("DB schema migrate v18: ensure VCardInfo internal/userid/business email columns");
        if (!tableExists(conn, "VCardInfo")) {
            return;
        }

        addColumnIfNotExists(conn, "VCardInfo", "internal_mail", "NVARCHAR");
        addColumnIfNotExists(conn, "VCardInfo", "userid_mail", "NVARCHAR");
        addColumnIfNotExists(conn, "VCardInfo", "business_email", "NVARCHAR");

        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(String.join(" ",
                    "UPDATE VCardInfo SET internal_mail = contactemail",
                    "WHERE (internal_mail IS NULL OR trim(internal_mail)='')",
                    "AND contactemail IS NOT NULL AND trim(contactemail)<>''"));
            stmt.executeUpdate(String.join(" ",
                    "UPDATE VCardInfo SET userid_mail = supernotesemail",
                    "WHERE (userid_mail IS NULL OR trim(userid_mail)='')",
                    "AND supernotesemail IS NOT NULL AND trim(supernotesemail)<>''"));
            stmt.executeUpdate(String.join(" ",
                    "UPDATE VCardInfo SET business_email = contactemail",
                    "WHERE (business_email IS NULL OR trim(business_email)='')",
                    "AND contactemail IS NOT NULL AND trim(contactemail)<>''"));
        }
    }

    private static void migrateToV19(Connection conn) throws SQLException {
        logger.info("DB schema migrate v19: create message reaction table");
        createMessageReactionTable(conn);
    }

    private static void migrateToV20(Connection conn) throws SQLException {
        logger.info("DB schema migrate v20: create factory service tel table");
        createFactoryServiceTelsTable(conn);
    }

    private static void migrateToV21(Connection conn) throws SQLException {
        logger.info("DB schema migrate v21: create audio transcript cache table");
        createMessageAudioTranscriptTable(conn);
    }

    /**
     * The column is added before the index and the backfill that need it. The backfill copies nick
     * into rawNick only when rawNick is NULL or empty and nick has text, so existing rawNick
     * values are kept.
     */
    private static void migrateToV22(Connection conn) throws SQLException {
        logger.info("DB schema migrate v22: preserve MUC raw occupant nick");
        if (!tableExists(conn, "MUCItemMember")) {
            return;
        }

        if (!columnExists(conn, "MUCItemMember", "rawNick")) {
            addColumnIfNotExists(conn, "MUCItemMember", "rawNick", "TEXT");
        }
        executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_MUCItemMember_roomJid_rawNick ON MUCItemMember(roomJid, rawNick)");

        // Backfill empty rawNick from the existing nick.
        executeUpdate(conn, "UPDATE MUCItemMember SET rawNick = nick WHERE COALESCE(rawNick, '') = '' AND COALESCE(nick, '') <> ''");
    }

    /**
     * Clears rawNick to '' (not NULL) when, ignoring case and outer spaces, it equals nick or fn.
     * It is also cleared when, after trailing underscores and spaces are stripped, it equals the
     * jid's local part or the whole jid. Values containing '♠' are always kept. Example: jid
     * 'bob@host' with rawNick 'Bob_ ' trims to 'Bob_', strips to 'Bob', and matches local part
     * 'bob', so it is cleared.
     */
    private static void migrateToV23(Connection conn) throws SQLException {
        logger.info("DB schema migrate v23: clear synthetic MUC raw occupant nick");
        if (!tableExists(conn, "MUCItemMember")) {
            return;
        }
        if (!columnExists(conn, "MUCItemMember", "rawNick")) {
            return;
        }

        // SQL for the jid's text before the first '@': the whole jid when there is no '@', and ''
        // when jid is NULL.
        String localPart = "CASE WHEN instr(COALESCE(jid, ''), '@') > 0 "
                + "THEN substr(COALESCE(jid, ''), 1, instr(COALESCE(jid, ''), '@') - 1) "
                + "ELSE COALESCE(jid, '') END";
        executeUpdate(conn, String.join("",
                "UPDATE MUCItemMember SET rawNick = '' ",
                "WHERE COALESCE(rawNick, '') <> '' ",
                "AND instr(rawNick, '♠') = 0 ",
                "AND (",
                "lower(trim(rawNick)) = lower(trim(COALESCE(nick, ''))) ",
                "OR lower(trim(rawNick)) = lower(trim(COALESCE(fn, ''))) ",
                "OR lower(rtrim(trim(rawNick), '_ ')) = lower(trim(", localPart, ")) ",
                "OR lower(rtrim(trim(rawNick), '_ ')) = lower(trim(COALESCE(jid, ''))) ",
                ")"));
    }

    private static void migrateToV24(Connection conn) throws SQLException {
        logger.info("DB schema migrate v24: ensure Channelnfor apiDomain for channel AI badge");
        if (!tableExists(conn, "Channelnfor")) {
            return;
        }
        addColumnIfNotExists(conn, "Channelnfor", "apiDomain", "TEXT DEFAULT NULL");
    }

    private static void migrateToV25(Connection conn) throws SQLException {
        logger.info("DB schema migrate v25: ensure Channelnfor home icon columns");
        ensureChannelHomeIconColumns(conn);
    }

    /**
     * If either table lacks owner_scope, both are dropped and rebuilt empty, which discards all
     * cached call rows. The contact table is dropped first because it references SipCallRecord
     * through a foreign key, so the parent drop meets no referencing rows. When both already have
     * the column, only the create step runs, and it is idempotent.
     */
    private static void migrateToV26(Connection conn) throws SQLException {
        logger.info("DB schema migrate v26: isolate sip call cache by owner scope");
        boolean recordNeedsRebuild = tableExists(conn, "SipCallRecord")
                && !columnExists(conn, "SipCallRecord", "owner_scope");
        boolean contactNeedsRebuild = tableExists(conn, "SipCallRecordContact")
                && !columnExists(conn, "SipCallRecordContact", "owner_scope");
        if (recordNeedsRebuild || contactNeedsRebuild) {
            executeUpdate(conn, "DROP TABLE IF EXISTS SipCallRecordContact");
            executeUpdate(conn, "DROP TABLE IF EXISTS SipCallRecord");
        }
        createSipCallRecordV26Tables(conn);
    }

    /**
     * Adds the key column and a (room, key) index to each relation table that exists. It then
     * backfills the keys from Messages through repairMessageRelationKeys, the same pass
     * prepareDatabase reruns at v27 and above.
     */
    private static void migrateToV27(Connection conn) throws SQLException {
        logger.info("DB schema migrate v27: add canonical msgKey columns to message relation tables");

        if (tableExists(conn, "MessageReaction")) {
            addColumnIfNotExists(conn, "MessageReaction", "msg_key", "TEXT");
            executeUpdate(conn,
                    "CREATE INDEX IF NOT EXISTS idx_MessageReaction_msg_key ON MessageReaction(room_id, msg_key)");
        }
        if (tableExists(conn, "RoomRead")) {
            addColumnIfNotExists(conn, "RoomRead", "msgKey", "TEXT");
            executeUpdate(conn,
                    "CREATE INDEX IF NOT EXISTS idx_RoomRead_roomId_msgKey ON RoomRead(roomId, msgKey)");
        }
        if (tableExists(conn, "main_message_translation")) {
            addColumnIfNotExists(conn, "main_message_translation", "messageKey", "TEXT");
            executeUpdate(conn,
                    "CREATE INDEX IF NOT EXISTS idx_main_message_translation_roomID_messageKey ON main_message_translation(roomID, messageKey)");
        }
        if (tableExists(conn, "main_message_audio_transcript")) {
            addColumnIfNotExists(conn, "main_message_audio_transcript", "messageKey", "TEXT");
            executeUpdate(conn,
                    "CREATE INDEX IF NOT EXISTS idx_main_message_audio_transcript_roomID_messageKey ON main_message_audio_transcript(roomID, messageKey)");
        }
        if (tableExists(conn, "PendingOutgoingMessage")) {
            addColumnIfNotExists(conn, "PendingOutgoingMessage", "replyTargetMsgKey", "TEXT");
            executeUpdate(conn,
                    "CREATE INDEX IF NOT EXISTS idx_PendingOutgoingMessage_roomId_replyTargetMsgKey ON PendingOutgoingMessage(roomId, replyTargetMsgKey)");
        }

        repairMessageRelationKeys(conn);
    }

    /**
     * Rewrites every row whose msgType is 'reply' in any case. Its own msgKey comes from the body
     * when ChatBelieve.getMsgKey gives one, and otherwise the old msgKey is kept. The target id
     * comes from the body's REPLYMSGID, falling back to the old msgKey. The target's key is stored
     * only when exactly one message matches. The quoted sender and body are copied from fileTitle
     * and fileSize, with blanks stored as ''. It returns without changes if Messages lacks any of
     * the four source columns.
     */
    private static void migrateToV28(Connection conn) throws SQLException {
        logger.info("DB schema migrate v28: separate reply target identity from message msgKey");
        if (!tableExists(conn, "Messages")
                || !columnExists(conn, "Messages", "body")
                || !columnExists(conn, "Messages", "msgType")
                || !columnExists(conn, "Messages", "fileTitle")
                || !columnExists(conn, "Messages", "fileSize")) {
            return;
        }

        addColumnIfNotExists(conn, "Messages", "replyToMsgKey", "TEXT");
        addColumnIfNotExists(conn, "Messages", "replyToStanzaId", "TEXT");
        addColumnIfNotExists(conn, "Messages", "replyQuotedSender", "TEXT");
        addColumnIfNotExists(conn, "Messages", "replyQuotedBody", "TEXT");
        addColumnIfNotExists(conn, "Messages", "replyLinkState", "TEXT NOT NULL DEFAULT 'NOT_A_REPLY'");
        executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_Messages_roomId_msgKey ON Messages(roomId, msgKey)");
        executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_Messages_roomId_msgId ON Messages(roomId, msgId)");

        // The reply query stays open while the update runs on the same connection inside the same
        // transaction, so each row is updated as it is read.
        try (PreparedStatement replies = conn.prepareStatement(
                "SELECT msgId, roomId, body, msgKey, fileTitle, fileSize FROM Messages WHERE lower(msgType) = 'reply'");
                ResultSet resultSet = replies.executeQuery();
                PreparedStatement update = conn.prepareStatement(
                        "UPDATE Messages SET msgKey = ?, replyToMsgKey = ?, replyToStanzaId = ?, replyQuotedSender = ?, replyQuotedBody = ?, replyLinkState = ? WHERE msgId = ?")) {
            while (resultSet.next()) {
                String body = resultSet.getString("body");
                String legacyMsgKey = StringUtils.trimToNull(resultSet.getString("msgKey"));
                String ownCanonicalMsgKey = StringUtils.trimToNull(ChatBelieve.getMsgKey(body));
                String replyToStanzaId = extractReplyTargetStanzaId(body, legacyMsgKey);
                String replyToMsgKey = findUniqueReplyTargetMsgKey(conn,
                        resultSet.getString("roomId"),
                        resultSet.getString("msgId"),
                        replyToStanzaId);
                // RESOLVED only when a unique target key was found; zero or several candidates
                // leave the reply UNRESOLVED for repairReplyTargetMsgKeys to retry on later
                // starts.
                String linkState = StringUtils.isNotBlank(replyToMsgKey) ? "RESOLVED" : "UNRESOLVED";

                update.setString(1, StringUtils.defaultIfBlank(ownCanonicalMsgKey, legacyMsgKey));
                update.setString(2, replyToMsgKey);
                update.setString(3, replyToStanzaId);
                // fileTitle and fileSize are read as strings and trimmed; a NULL or blank value is
                // stored as '' so the reply columns hold no NULLs after this step.
                update.setString(4, StringUtils.defaultIfBlank(
                        StringUtils.trimToNull(resultSet.getString("fileTitle")), ""));
                update.setString(5, StringUtils.defaultIfBlank(
                        StringUtils.trimToNull(resultSet.getString("fileSize")), ""));
                update.setString(6, linkState);
                update.setString(7, resultSet.getString("msgId"));
                update.executeUpdate();
            }
        }
    }

    /**
     * Deletes every row after the lowest rowid in each group of equal non-blank msgKey, then adds
     * a partial unique index. The delete must come first or the index creation fails on the
     * duplicates. Example: msgKey 'k' at rowids 4, 9 and 12 keeps 4 and deletes 9 and 12. Rows
     * with NULL or blank keys are neither deleted nor constrained.
     */
    private static void migrateToV29(Connection conn) throws SQLException {
        logger.info("DB schema migrate v29: enforce globally unique non-blank Messages.msgKey");
        if (!tableExists(conn, "Messages") || !columnExists(conn, "Messages", "msgKey")) {
            return;
        }

        int deleted = executeUpdate(conn,
                String.join(" ",
                        "DELETE FROM Messages",
                        "WHERE trim(COALESCE(msgKey, '')) <> ''",
                        "AND rowid NOT IN (",
                        "SELECT MIN(rowid) FROM Messages",
                        "WHERE trim(COALESCE(msgKey, '')) <> '' GROUP BY msgKey",
                        ")"));
        executeUpdate(conn,
                String.join(" ",
                        "CREATE UNIQUE INDEX IF NOT EXISTS uq_Messages_msgKey_nonblank",
                        "ON Messages(msgKey) WHERE trim(msgKey) <> ''"));
        logger.info("DB schema migrate v29 completed duplicateMessagesRemoved={}", deleted);
    }

    private static void migrateToV30(Connection conn) throws SQLException {
        logger.info("DB schema migrate v30: persist restricted recall tombstones");
        createRestrictedMessageRecallGuard(conn);
    }

    private static void migrateToV31(Connection conn) throws SQLException {
        logger.info("DB schema migrate v31: persist locally deleted conversations");
        createDeletedConversationTable(conn);
    }

    /**
     * One row per room; the epoch-millis deletion time is required.
     */
    private static void createDeletedConversationTable(Connection conn) throws SQLException {
        executeUpdate(conn, String.join(" ",
                "CREATE TABLE IF NOT EXISTS DeletedConversation (",
                "roomId TEXT PRIMARY KEY,",
                "deletedAtEpochMillis INTEGER NOT NULL",
                ")"));
    }

    private static void migrateToV32(Connection conn) throws SQLException {
        logger.info("DB schema migrate v32: persist locally deleted messages");
        createDeletedMessageTable(conn);
    }

    /**
     * One row per (room, message id). The partial index covers only rows with a non-blank
     * messageKey, so lookups by key skip rows without one.
     */
    private static void createDeletedMessageTable(Connection conn) throws SQLException {
        executeUpdate(conn, String.join(" ",
                "CREATE TABLE IF NOT EXISTS DeletedMessage (",
                "roomId TEXT NOT NULL,",
                "messageId TEXT NOT NULL,",
                "messageKey TEXT,",
                "deletedAtEpochMillis INTEGER NOT NULL,",
                "PRIMARY KEY(roomId, messageId)",
                ")"));
        executeUpdate(conn, String.join(" ",
                "CREATE INDEX IF NOT EXISTS idx_DeletedMessage_room_key",
                "ON DeletedMessage(roomId, messageKey)",
                "WHERE trim(COALESCE(messageKey, '')) <> ''"));
    }

    /**
     * The tombstone table stores one row per message key. The trigger makes any INSERT into
     * Messages whose non-blank msgKey has a tombstone skip that row silently, because
     * RAISE(IGNORE) drops the row without an error and the statement goes on. When Messages or its
     * msgKey column is missing, only the table is created.
     */
    private static void createRestrictedMessageRecallGuard(Connection conn) throws SQLException {
        executeUpdate(conn, String.join(" ",
                "CREATE TABLE IF NOT EXISTS RestrictedMessageRecallTombstone (",
                "messageKey TEXT PRIMARY KEY,",
                "createdAt TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP",
                ")"));
        if (!tableExists(conn, "Messages") || !columnExists(conn, "Messages", "msgKey")) {
            return;
        }
        executeUpdate(conn, String.join(" ",
                "CREATE TRIGGER IF NOT EXISTS trg_Messages_ignore_restricted_recall",
                "BEFORE INSERT ON Messages",
                "WHEN trim(COALESCE(NEW.msgKey, '')) <> ''",
                "AND EXISTS (SELECT 1 FROM RestrictedMessageRecallTombstone",
                "WHERE messageKey = NEW.msgKey)",
                "BEGIN SELECT RAISE(IGNORE); END"));
    }

    /**
     * Replies whose replyToMsgKey has a tombstone get their preview replaced. fileTitle and
     * replyQuotedSender become '', fileSize and replyQuotedBody become the marker, and the state
     * becomes UNRESOLVED. The four bound values fill the two SET slots and the two comparisons.
     * The comparisons skip rows already in that exact state, so the logged count covers only rows
     * actually changed on this start.
     */
    private static void repairRecalledReplyPreviews(Connection conn) throws SQLException {
        if (!tableExists(conn, "Messages")
                || !tableExists(conn, "RestrictedMessageRecallTombstone")
                || !columnExists(conn, "Messages", "replyToMsgKey")) {
            return;
        }

        String unavailableMarker = "[Original message unavailable]";
        int repaired = executeUpdate(conn,
                String.join(" ",
                        "UPDATE Messages SET fileTitle = '', fileSize = ?, replyQuotedSender = '',",
                        "replyQuotedBody = ?, replyLinkState = 'UNRESOLVED'",
                        "WHERE msgType = 'reply' AND replyToMsgKey IN",
                        "(SELECT messageKey FROM RestrictedMessageRecallTombstone)",
                        "AND (replyLinkState <> 'UNRESOLVED' OR fileSize <> ? OR replyQuotedBody <> ?)"),
                unavailableMarker,
                unavailableMarker,
                unavailableMarker,
                unavailableMarker);
        if (repaired > 0) {
            logger.info("DB recalled reply preview repair completed repairedRows={}", repaired);
        }
    }

    /**
     * Prefers the trimmed REPLYMSGID parsed from the body and falls back to the stored old key. It
     * returns null when the content has no usable id and the old key is null.
     */
    private static String extractReplyTargetStanzaId(String body, String legacyMsgKey) {
        Content content = ChatBelieve.getMsgContent(body);
        if (content != null) {
            String replyMsgId = StringUtils.trimToNull(content.getREPLYMSGID());
            if (replyMsgId != null) {
                return replyMsgId;
            }
        }
        return legacyMsgKey;
    }

    /**
     * Looks in the same room, matched without regard to case, for a message other than the reply
     * itself whose msgId or msgKey equals the target and whose key is non-blank. It returns that
     * key only when exactly one row matches. Blank room or target, no match, or several matches
     * give null, so a reply is never linked by guesswork. Example: target 'abc' matching one row
     * by msgId and another by msgKey returns null.
     */
    private static String findUniqueReplyTargetMsgKey(Connection conn,
                                                      String roomId,
                                                      String replyMsgId,
                                                      String targetId) throws SQLException {
        if (StringUtils.isBlank(roomId) || StringUtils.isBlank(targetId)) {
            return null;
        }
        try (PreparedStatement target = conn.prepareStatement(
                "SELECT msgKey FROM Messages WHERE roomId = ? COLLATE NOCASE AND msgId <> ? AND (msgId = ? OR msgKey = ?) AND COALESCE(trim(msgKey), '') <> ''")) {
            target.setString(1, roomId);
            target.setString(2, replyMsgId);
            target.setString(3, targetId);
            target.setString(4, targetId);
            try (ResultSet resultSet = target.executeQuery()) {
                String resolvedMsgKey = null;
                while (resultSet.next()) {
                    if (resolvedMsgKey != null) {
                        return null;
                    }
                    resolvedMsgKey = resultSet.getString("msgKey");
                }
                return resolvedMsgKey;
            }
        }
    }

    /**
     * Retries resolution for replies that have a stored target id but no target key, for example
     * because the target arrived after the reply. Rows that still do not resolve to exactly one
     * message are left untouched. It runs on every start once the database is at v28 or above.
     */
    private static void repairReplyTargetMsgKeys(Connection conn) throws SQLException {
        if (!tableExists(conn, "Messages")
                || !columnExists(conn, "Messages", "replyToMsgKey")
                || !columnExists(conn, "Messages", "replyToStanzaId")) {
            return;
        }

        try (PreparedStatement replies = conn.prepareStatement(
                "SELECT msgId, roomId, replyToStanzaId FROM Messages WHERE lower(msgType) = 'reply' AND COALESCE(trim(replyToMsgKey), '') = '' AND COALESCE(trim(replyToStanzaId), '') <> ''");
                ResultSet resultSet = replies.executeQuery();
                PreparedStatement update = conn.prepareStatement(
                        "UPDATE Messages SET replyToMsgKey = ?, replyLinkState = 'RESOLVED' WHERE msgId = ?")) {
            while (resultSet.next()) {
                String targetMsgKey = findUniqueReplyTargetMsgKey(conn,
                        resultSet.getString("roomId"),
                        resultSet.getString("msgId"),
                        resultSet.getString("replyToStanzaId"));
                if (StringUtils.isNotBlank(targetMsgKey)) {
                    update.setString(1, targetMsgKey);
                    update.setString(2, resultSet.getString("msgId"));
                    update.executeUpdate();
                }
            }
        }
    }

    /**
     * For each of five relation tables, it fills a blank key column from the Messages row in the
     * same room. Matching tries the table's id column against msgId first, then against msgKey,
     * using SQLite's UPDATE ... FROM join form. Rows that already hold a key are skipped by the
     * blank check, so running it again changes nothing new. The summed count is logged only when
     * something was filled.
     */
    private static void repairMessageRelationKeys(Connection conn) throws SQLException {
        int repairedRows = 0;
        repairedRows += repairMessageRelationKeyRows(conn,
                "MessageReaction",
                "room_id",
                "msg_id",
                "msg_key",
                "UPDATE MessageReaction AS relation SET msg_key = message.msgKey FROM Messages AS message WHERE relation.room_id = message.roomId AND relation.msg_id = message.msgId AND COALESCE(trim(relation.msg_key), '') = '' AND COALESCE(trim(message.msgKey), '') <> ''",
                "UPDATE MessageReaction AS relation SET msg_key = message.msgKey FROM Messages AS message WHERE relation.room_id = message.roomId AND relation.msg_id = message.msgKey AND COALESCE(trim(relation.msg_key), '') = '' AND COALESCE(trim(message.msgKey), '') <> ''");
        repairedRows += repairMessageRelationKeyRows(conn,
                "RoomRead",
                "roomId",
                "msgId",
                "msgKey",
                "UPDATE RoomRead AS relation SET msgKey = message.msgKey FROM Messages AS message WHERE relation.roomId = message.roomId AND relation.msgId = message.msgId AND COALESCE(trim(relation.msgKey), '') = '' AND COALESCE(trim(message.msgKey), '') <> ''",
                "UPDATE RoomRead AS relation SET msgKey = message.msgKey FROM Messages AS message WHERE relation.roomId = message.roomId AND relation.msgId = message.msgKey AND COALESCE(trim(relation.msgKey), '') = '' AND COALESCE(trim(message.msgKey), '') <> ''");
        repairedRows += repairMessageRelationKeyRows(conn,
                "main_message_translation",
                "roomID",
                "messageID",
                "messageKey",
                "UPDATE main_message_translation AS relation SET messageKey = message.msgKey FROM Messages AS message WHERE relation.roomID = message.roomId AND relation.messageID = message.msgId AND COALESCE(trim(relation.messageKey), '') = '' AND COALESCE(trim(message.msgKey), '') <> ''",
                "UPDATE main_message_translation AS relation SET messageKey = message.msgKey FROM Messages AS message WHERE relation.roomID = message.roomId AND relation.messageID = message.msgKey AND COALESCE(trim(relation.messageKey), '') = '' AND COALESCE(trim(message.msgKey), '') <> ''");
        repairedRows += repairMessageRelationKeyRows(conn,
                "main_message_audio_transcript",
                "roomID",
                "messageID",
                "messageKey",
                "UPDATE main_message_audio_transcript AS relation SET messageKey = message.msgKey FROM Messages AS message WHERE relation.roomID = message.roomId AND relation.messageID = message.msgId AND COALESCE(trim(relation.messageKey), '') = '' AND COALESCE(trim(message.msgKey), '') <> ''",
                "UPDATE main_message_audio_transcript AS relation SET messageKey = message.msgKey FROM Messages AS message WHERE relation.roomID = message.roomId AND relation.messageID = message.msgKey AND COALESCE(trim(relation.messageKey), '') = '' AND COALESCE(trim(message.msgKey), '') <> ''");
        repairedRows += repairMessageRelationKeyRows(conn,
                "PendingOutgoingMessage",
                "roomId",
                "replyTargetMsgId",
                "replyTargetMsgKey",
                "UPDATE PendingOutgoingMessage AS relation SET replyTargetMsgKey = message.msgKey FROM Messages AS message WHERE relation.roomId = message.roomId AND relation.replyTargetMsgId = message.msgId AND COALESCE(trim(relation.replyTargetMsgKey), '') = '' AND COALESCE(trim(message.msgKey), '') <> ''",
                "UPDATE PendingOutgoingMessage AS relation SET replyTargetMsgKey = message.msgKey FROM Messages AS message WHERE relation.roomId = message.roomId AND relation.replyTargetMsgId = message.msgKey AND COALESCE(trim(relation.replyTargetMsgKey), '') = '' AND COALESCE(trim(message.msgKey), '') <> ''");

        if (repairedRows > 0) {
            logger.info("DB message relation msgKey repair completed repairedRows={}", repairedRows);
        }
    }

    /**
     * Returns 0 without touching the table if it or any of the three named columns is missing, so
     * it is harmless on older schemas. The id-based update runs first. The key-based one can only
     * fill rows the first left blank, since both require a blank key. Example: 5 rows filled by id
     * and 2 by key returns 7.
     */
    private static int repairMessageRelationKeyRows(Connection conn,
                                                    String table,
                                                    String roomColumn,
                                                    String legacyIdColumn,
                                                    String keyColumn,
                                                    String matchLegacyIdSql,
                                                    String matchLegacyKeySql) throws SQLException {
        if (!tableExists(conn, table)
                || !columnExists(conn, table, roomColumn)
                || !columnExists(conn, table, legacyIdColumn)
                || !columnExists(conn, table, keyColumn)) {
            return 0;
        }
        int matchedLegacyIds = executeUpdate(conn, matchLegacyIdSql);
        int matchedLegacyKeys = executeUpdate(conn, matchLegacyKeySql);
        return matchedLegacyIds + matchedLegacyKeys;
    }

    /**
     * Owner-scoped layout: records and contacts are keyed by owner_scope plus record id. Contacts
     * cascade-delete with their record through the composite foreign key. The sync-state table
     * keeps one last_success_at per owner. Indexes are ensured on every call, even for existing
     * tables.
     */
    private static void createSipCallRecordV26Tables(Connection conn) throws SQLException {
        if (!tableExists(conn, "SipCallRecord")) {
            createTable(conn, "SipCallRecord",
                    "owner_scope TEXT NOT NULL, "
                            + "record_id TEXT NOT NULL, "
                            + "accept_desc TEXT, "
                            + "duration_time INTEGER DEFAULT 0, "
                            + "end_time TEXT, "
                            + "start_time TEXT, "
                            + "record_status INTEGER DEFAULT 0, "
                            + "room_id TEXT, "
                            + "promoter TEXT, "
                            + "synced_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                            + "PRIMARY KEY(owner_scope, record_id)");
        }
        executeUpdate(conn, String.join(" ",
                "CREATE INDEX IF NOT EXISTS idx_SipCallRecord_owner_start",
                "ON SipCallRecord(owner_scope, start_time DESC)"));

        if (!tableExists(conn, "SipCallRecordContact")) {
            createTable(conn, "SipCallRecordContact",
                    "owner_scope TEXT NOT NULL, "
                            + "record_id TEXT NOT NULL, "
                            + "contact_index INTEGER NOT NULL, "
                            + "sip_num TEXT, "
                            + "user_jid TEXT, "
                            + "user_jid_domain TEXT, "
                            + "call_type INTEGER DEFAULT 1, "
                            + "is_dynamic INTEGER DEFAULT 0, "
                            + "PRIMARY KEY(owner_scope, record_id, contact_index), "
                            + "FOREIGN KEY(owner_scope, record_id) REFERENCES SipCallRecord(owner_scope, record_id) ON DELETE CASCADE");
        }
        executeUpdate(conn, String.join(" ",
                "CREATE INDEX IF NOT EXISTS idx_SipCallRecordContact_owner_record",
                "ON SipCallRecordContact(owner_scope, record_id)"));

        if (!tableExists(conn, "SipCallRecordSyncState")) {
            createTable(conn, "SipCallRecordSyncState",
                    "owner_scope TEXT PRIMARY KEY, last_success_at INTEGER NOT NULL");
        }
    }

    /**
     * The columns default to '' so rows predating them read as empty strings, not NULL.
     */
    private static void ensureChannelHomeIconColumns(Connection conn) throws SQLException {
        if (!tableExists(conn, "Channelnfor")) {
            return;
        }
        addColumnIfNotExists(conn, "Channelnfor", "dialogHomeLightIconUrl", "TEXT DEFAULT ''");
        addColumnIfNotExists(conn, "Channelnfor", "dialogHomeDarkIconUrl", "TEXT DEFAULT ''");
    }

    /**
     * The primary key allows one row per user, emoji and message in a room. The msg_key index is
     * created only when the column exists, because an older table gains it only in migrateToV27.
     */
    private static void createMessageReactionTable(Connection conn) throws SQLException {
        if (!tableExists(conn, "MessageReaction")) {
            createTable(conn, "MessageReaction",
                    "room_id TEXT NOT NULL, "
                            + "msg_id TEXT NOT NULL, "
                            + "msg_key TEXT, "
                            + "user_jid TEXT NOT NULL, "
                            + "emoji_id TEXT NOT NULL, "
                            + "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                            + "PRIMARY KEY(room_id, msg_id, user_jid, emoji_id)");
        }
        executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_MessageReaction_msg ON MessageReaction(room_id, msg_id)");
        if (columnExists(conn, "MessageReaction", "msg_key")) {
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_MessageReaction_msg_key ON MessageReaction(room_id, msg_key)");
        }
        executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_MessageReaction_user ON MessageReaction(user_jid)");
    }

    /**
     * v12: Create channel_tab_menu table for persisting channel tab menu configuration.
     */
    private static void createChannelTabMenuTable(Connection conn) throws SQLException {
        // menu_code is UNIQUE, so two rows cannot share a code. The log lines are written on every
        // call, whether or not the table already existed.
        String sql = "CREATE TABLE IF NOT EXISTS channel_tab_menu ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "menu_name NVARCHAR,"
            + "menu_code NVARCHAR UNIQUE,"
            + "menu_action NVARCHAR,"
            + "menu_url NVARCHAR,"
            + "public_id NVARCHAR,"
            + "menu_index FLOAT,"
            + "light_icon_url NVARCHAR DEFAULT '',"
            + "dark_icon_url NVARCHAR DEFAULT '',"
            + "light_icon_local_path NVARCHAR DEFAULT '',"
            + "dark_icon_local_path NVARCHAR DEFAULT '',"
            + "menu_update_time BIGINT,"
            + "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
            + ")";
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
            logger.info("DB schema migrate v12: created channel_tab_menu table");
        }

        executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_channel_tab_menu_public_id ON channel_tab_menu(public_id, menu_index)");
        executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_channel_tab_menu_update_time ON channel_tab_menu(menu_update_time)");
        logger.info("DB schema migrate v12: created indexes for channel_tab_menu table");
    }

    /**
     * No existence checks are needed because createTable issues CREATE TABLE IF NOT EXISTS;
     * calling this again only re-ensures the two indexes.
     */
    private static void createCustomTabbarTables(Connection conn) throws SQLException {
        createTable(conn, "custom_tabbar",
                "Id TEXT PRIMARY KEY, "
                        + "actionURI TEXT, "
                        + "iconImage TEXT, "
                        + "iconImage_dark TEXT, "
                        + "iconImage_list TEXT, "
                        + "iconImage_list_dark TEXT, "
                        + "iconImage_selected TEXT, "
                        + "iconImage_selected_dark TEXT, "
                        + "iconImage_unselected TEXT, "
                        + "iconImage_unselected_dark TEXT, "
                        + "title_CN TEXT, "
                        + "title_EN TEXT, "
                        + "title_JP TEXT, "
                        + "title_VN TEXT, "
                        + "title_TW TEXT, "
                        + "title_TA TEXT, "
                        + "title_KN TEXT, "
                        + "title_MX TEXT, "
                        + "orderId INTEGER DEFAULT 0, "
                        + "itemType INTEGER DEFAULT 0, "
                        + "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        createTable(conn, "personal_custom_tabbar",
                "Id TEXT PRIMARY KEY, "
                        + "orderId INTEGER DEFAULT 0, "
                        + "isShow INTEGER DEFAULT 0, "
                        + "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_custom_tabbar_order ON custom_tabbar(orderId)");
        executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_personal_custom_tabbar_show_order ON personal_custom_tabbar(isShow, orderId)");
    }

    /**
     * One row per msg_id, with per-language name columns; both indexes are ensured on every call.
     */
    private static void createFactoryServiceTelsTable(Connection conn) throws SQLException {
        if (!tableExists(conn, "factory_service_tels")) {
            createTable(conn, "factory_service_tels",
                    "msg_id TEXT PRIMARY KEY, "
                            + "area_cn TEXT, "
                            + "area_en TEXT, "
                            + "area_jp TEXT, "
                            + "area_tw TEXT, "
                            + "area_vi TEXT, "
                            + "area_ta TEXT, "
                            + "area_kn TEXT, "
                            + "area_mx TEXT, "
                            + "dark_img_url TEXT, "
                            + "factory_code TEXT, "
                            + "factory_cn TEXT, "
                            + "factory_en TEXT, "
                            + "factory_jp TEXT, "
                            + "factory_tw TEXT, "
                            + "factory_vi TEXT, "
                            + "factory_ta TEXT, "
                            + "factory_kn TEXT, "
                            + "factory_mx TEXT, "
                            + "img_url TEXT, "
                            + "tel TEXT, "
                            + "window_cn TEXT, "
                            + "window_en TEXT, "
                            + "window_jp TEXT, "
                            + "window_tw TEXT, "
                            + "window_vi TEXT, "
                            + "window_ta TEXT, "
                            + "window_kn TEXT, "
                            + "window_mx TEXT, "
                            + "updated_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        }

        executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_factory_service_tels_factory_code ON factory_service_tels(factory_code)");
        executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_factory_service_tels_area_tw ON factory_service_tels(area_tw)");
    }

    /**
     * Runs the ALTER and treats duplicate-column or already-exists errors as success, which makes
     * every migration step idempotent. Any other error is logged and rethrown, which aborts the
     * surrounding prepareDatabase transaction. The names and definition are pasted into the SQL,
     * and every shown caller passes fixed literals.
     */
    private static void addColumnIfNotExists(Connection conn, String table, String column, String definition)
            throws SQLException {
        String sql = "ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition;
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
            logger.debug("Column {} added to table {}", column, table);
        } catch (SQLException e) {
            String msg = e.getMessage() != null ? e.getMessage() : "";
            String msgLower = msg.toLowerCase();
            if (msgLower.contains("duplicate column name")
                    || msgLower.contains("already exists")
                    || (msgLower.contains("column") && msgLower.contains("exists"))) {
                logger.debug("Column {} already exists in table {}", column, table);
                return;
            }
            logger.error("Failed to add column {} to table {}: {}", column, table, msg, e);
            throw e;
        }
    }

    /**
     * Creates the same ChannelSort layout as createInitialTables, so a database that already has
     * the table is untouched.
     */
    private static void migrateToV7(Connection conn) throws SQLException {
        logger.info("DB schema migrate v7: create ChannelSort table");
        if (!tableExists(conn, "ChannelSort")) {
            createTable(conn, "ChannelSort", "sortId INTEGER PRIMARY KEY, "
                    + "name TEXT NOT NULL, "
                    + "orderIndex INTEGER DEFAULT 0, "
                    + "syncedAt TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
        }
    }

    /**
     * Expression indexes that match the ChatChannel list ordering. Pinned rows come first, ordered
     * by pin time (falling back to time), then by time newest first, then by id ignoring case.
     * SQLite uses an expression index only when the query repeats the same expressions, so list
     * queries must keep them in step. The type key is 1 when chatType is 'channel' or the id
     * starts with 'public_'. The third index covers only rows with unread messages.
     */
    private static void ensurePerformanceIndexes(Connection conn) throws SQLException {
        if (tableExists(conn, "ChatChannel")) {
            String channelTypeKeySql =
                    "CASE WHEN chatType = 'channel' OR lower(id) LIKE 'public_%' THEN 1 ELSE 0 END";
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_ChatChannel_list_order ON ChatChannel ("
                    + "COALESCE(isPinned, 0) DESC, "
                    + "CASE WHEN COALESCE(isPinned, 0) = 1 THEN COALESCE(pinnedAt, time) END ASC, "
                    + "time DESC, "
                    + "id COLLATE NOCASE ASC)");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_ChatChannel_type_list_order ON ChatChannel ("
                    + channelTypeKeySql + ", "
                    + "COALESCE(isPinned, 0) DESC, "
                    + "CASE WHEN COALESCE(isPinned, 0) = 1 THEN COALESCE(pinnedAt, time) END ASC, "
                    + "time DESC, "
                    + "id COLLATE NOCASE ASC)");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_ChatChannel_unread_type_list_order ON ChatChannel ("
                    + channelTypeKeySql + ", "
                    + "COALESCE(isPinned, 0) DESC, "
                    + "CASE WHEN COALESCE(isPinned, 0) = 1 THEN COALESCE(pinnedAt, time) END ASC, "
                    + "time DESC, "
                    + "id COLLATE NOCASE ASC) WHERE unreadCount > 0");
        }
        if (tableExists(conn, "Messages")) {
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_Messages_roomId_date ON Messages(roomId, date)");
        }
        if (tableExists(conn, "OffMsgId")) {
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_OffMsgId_datatime ON OffMsgId(datatime)");
        }
        if (tableExists(conn, "MessageReaction")) {
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_MessageReaction_msg ON MessageReaction(room_id, msg_id)");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_MessageReaction_user ON MessageReaction(user_jid)");
        }
        if (tableExists(conn, "main_message_audio_transcript")) {
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_main_message_audio_transcript_roomID ON main_message_audio_transcript(roomID)");
        }
        if (tableExists(conn, "factory_service_tels")) {
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_factory_service_tels_factory_code ON factory_service_tels(factory_code)");
            executeUpdate(conn, "CREATE INDEX IF NOT EXISTS idx_factory_service_tels_area_tw ON factory_service_tels(area_tw)");
        }
    }

    /**
     * Picks every message whose body carries the notify marker, raw or HTML-escaped. Each body is
     * localized using an actor taken from a sibling message, or msgfrom as fallback. A row is
     * updated when the body changes or its msgType is not yet 'notify', and msgType is always set
     * to 'notify'. All updates run in one batch after the scan, and fixedRows counts both kinds of
     * change.
     */
    private static void normalizeLegacyNotifyMessages(Connection conn) throws SQLException {
        if (!tableExists(conn, "Messages")) {
            return;
        }

        String selectSql = String.join(" ",
                "SELECT roomId, msgId, msgfrom, body, msgType, date FROM Messages",
                "WHERE COALESCE(body, '') LIKE '%<TYPE>notify</TYPE>%'",
                "OR COALESCE(body, '') LIKE '%&lt;TYPE&gt;notify&lt;/TYPE&gt;%'");
        String updateSql = "UPDATE Messages SET body = ?, msgType = ? WHERE msgId = ?";

        int fixedRows = 0;
        int retaggedRows = 0;
        try (PreparedStatement selectStmt = conn.prepareStatement(selectSql);
             PreparedStatement updateStmt = conn.prepareStatement(updateSql);
             ResultSet rs = selectStmt.executeQuery()) {

            while (rs.next()) {
                String roomId = rs.getString("roomId");
                String msgId = rs.getString("msgId");
                String msgFrom = rs.getString("msgfrom");
                String body = rs.getString("body");
                String msgType = rs.getString("msgType");
                Timestamp date = rs.getTimestamp("date");

                String actorHint = resolveLegacyNotifyActorHint(conn, roomId, date, msgId);
                String senderHint = StringUtils.defaultIfBlank(actorHint, msgFrom);
                String localized = NotifyMessageLocalizer.localizeLegacyNotifyBody(body, senderHint);
                boolean shouldNormalizeBody = StringUtils.isNotBlank(localized) && !StringUtils.equals(localized, body);
                // Compares without regard to case, and treats a NULL msgType as not notify, so
                // such rows are retagged even when the body stays the same.
                boolean shouldRetagNotify = !"notify".equalsIgnoreCase(StringUtils.defaultString(msgType));
                if (!shouldNormalizeBody && !shouldRetagNotify) {
                    continue;
                }

                updateStmt.setString(1, shouldNormalizeBody ? localized : body);
                updateStmt.setString(2, "notify");
                updateStmt.setString(3, msgId);
                updateStmt.addBatch();
                fixedRows++;
                if (shouldRetagNotify) {
                    retaggedRows++;
                }
            }

            if (fixedRows > 0) {
                updateStmt.executeBatch();
                logger.info("DB legacy notify normalization fixedRows={} retaggedRows={}", fixedRows, retaggedRows);
            }
        }
    }

    /**
     * Scans other messages in the same room with exactly the same date, ordered by msgId. It
     * returns the first non-blank actor that NotifyMessageLocalizer extracts from their bodies. A
     * blank room, NULL date, no sibling, or no actor gives ''.
     */
    private static String resolveLegacyNotifyActorHint(Connection conn, String roomId, Timestamp date, String msgId)
            throws SQLException {
        if (StringUtils.isBlank(roomId) || date == null) {
            return "";
        }
        String sql = "SELECT msgId, body FROM Messages WHERE roomId = ? AND date = ? ORDER BY msgId ASC";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, roomId);
            stmt.setTimestamp(2, date);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String siblingMsgId = rs.getString("msgId");
                    if (StringUtils.equals(msgId, siblingMsgId)) {
                        continue;
                    }
                    String actor = NotifyMessageLocalizer.extractActorFromLocalizedNotification(rs.getString("body"));
                    if (StringUtils.isNotBlank(actor)) {
                        return actor;
                    }
                }
            }
        }
        return "";
    }

    /**
     * For each channel with no lastReadAt, lastReadAt starts as the channel's time. If unreadCount
     * is positive, the newest unreadCount messages not sent by the user and not notify are
     * sampled. unreadCount becomes the sample size, and lastReadAt becomes 1 ms before the
     * earliest sampled message. Example: unreadCount 3 with only two such messages, at t1 < t2,
     * gives unread 2 and lastReadAt t1 minus 1 ms. Otherwise it falls back to the newest message
     * date, then the current time.
     */
    private static void repairLegacyChatChannelReadState(Connection conn) throws SQLException {
        if (!tableExists(conn, "ChatChannel") || !tableExists(conn, "Messages")) {
            return;
        }
        if (!columnExists(conn, "ChatChannel", "lastReadAt") || !columnExists(conn, "ChatChannel", "unreadCount")) {
            return;
        }

        // A message counts as the user's own when msgfrom starts with the lowercased username;
        // SQLite's LIKE ignores ASCII case by default, so 'Bob@host' still matches 'bob%'.
        String selfPrefix = BelieveManager.getSessionManager().getUsername().toLowerCase() + "%";
        int repairedRows = 0;
        int adjustedUnreadRows = 0;
        String selectSql = "SELECT id, time, unreadCount FROM ChatChannel WHERE lastReadAt IS NULL";
        String unreadWindowSql = String.join("",
                "SELECT MIN(date) AS earliestUnread, COUNT(*) AS sampledUnread ",
                "FROM (",
                "SELECT date FROM Messages ",
                "WHERE roomId = ? AND msgfrom NOT LIKE ? AND COALESCE(msgType, '') <> 'notify' ",
                LEGACY_NOTIFY_BODY_FILTER,
                " ORDER BY date DESC ",
                "LIMIT ?",
                ")");
        String latestMessageSql = "SELECT MAX(date) AS latestMessageAt FROM Messages WHERE roomId = ?";
        String updateSql = "UPDATE ChatChannel SET lastReadAt = ?, unreadCount = ? WHERE id = ?";
        try (PreparedStatement selectStmt = conn.prepareStatement(selectSql);
             PreparedStatement unreadWindowStmt = conn.prepareStatement(unreadWindowSql);
             PreparedStatement latestMessageStmt = conn.prepareStatement(latestMessageSql);
             PreparedStatement updateStmt = conn.prepareStatement(updateSql);
             ResultSet rs = selectStmt.executeQuery()) {
            while (rs.next()) {
                String roomId = rs.getString("id");
                Timestamp channelTime = rs.getTimestamp("time");
                int unreadCount = rs.getInt("unreadCount");
                Timestamp repairedLastReadAt = channelTime;
                int normalizedUnreadCount = Math.max(unreadCount, 0);
                if (normalizedUnreadCount > 0) {
                    unreadWindowStmt.setString(1, roomId);
                    unreadWindowStmt.setString(2, selfPrefix);
                    unreadWindowStmt.setInt(3, normalizedUnreadCount);
                    try (ResultSet unreadRs = unreadWindowStmt.executeQuery()) {
                        if (unreadRs.next()) {
                            Timestamp earliestUnread = unreadRs.getTimestamp("earliestUnread");
                            int sampledUnread = unreadRs.getInt("sampledUnread");
                            normalizedUnreadCount = Math.max(sampledUnread, 0);
                            if (earliestUnread != null && sampledUnread > 0) {
                                // Subtracting 1 ms makes the earliest sampled message fall after
                                // lastReadAt, so a later count of messages newer than lastReadAt
                                // includes it; the value is floored at epoch 0.
                                repairedLastReadAt = new Timestamp(Math.max(0L, earliestUnread.getTime() - 1L));
                            }
                        }
                    }
                }
                if (repairedLastReadAt == null) {
                    latestMessageStmt.setString(1, roomId);
                    try (ResultSet latestRs = latestMessageStmt.executeQuery()) {
                        if (latestRs.next()) {
                            repairedLastReadAt = latestRs.getTimestamp("latestMessageAt");
                        }
                    }
                }
                if (repairedLastReadAt == null) {
                    repairedLastReadAt = new Timestamp(System.currentTimeMillis());
                }
                if (normalizedUnreadCount != unreadCount) {
                    adjustedUnreadRows++;
                }
                updateStmt.setTimestamp(1, repairedLastReadAt);
                updateStmt.setInt(2, normalizedUnreadCount);
                updateStmt.setString(3, roomId);
                updateStmt.addBatch();
                repairedRows++;
            }
            if (repairedRows > 0) {
                updateStmt.executeBatch();
                logger.info("DB legacy read-state repair done repairedRows={} adjustedUnreadRows={}",
                        repairedRows, adjustedUnreadRows);
            }
        }
    }

    /**
     * For each channel with a positive unreadCount, it recounts messages not sent by the user and
     * not notify. With lastReadAt set, only messages after it count; without it, every qualifying
     * message in the room counts. Only channels whose count changes are updated, in one batch at
     * the end. Example: stored 5, two newer messages are notify, recount 3, row updated to 3.
     */
    private static void normalizeUnreadCountsExcludingNotify(Connection conn) throws SQLException {
        if (!tableExists(conn, "ChatChannel") || !tableExists(conn, "Messages")) {
            return;
        }
        if (!columnExists(conn, "ChatChannel", "lastReadAt") || !columnExists(conn, "ChatChannel", "unreadCount")) {
            return;
        }

        String selfPrefix = BelieveManager.getSessionManager().getUsername().toLowerCase() + "%";
        String selectSql = "SELECT id, lastReadAt, unreadCount FROM ChatChannel WHERE unreadCount > 0";
        String recountWithReadAtSql = String.join("",
                "SELECT COUNT(*) AS total FROM Messages ",
                "WHERE roomId = ? AND msgfrom NOT LIKE ? AND date > ? AND COALESCE(msgType, '') <> 'notify'",
                LEGACY_NOTIFY_BODY_FILTER);
        String recountWithoutReadAtSql = String.join("",
                "SELECT COUNT(*) AS total FROM Messages ",
                "WHERE roomId = ? AND msgfrom NOT LIKE ? AND COALESCE(msgType, '') <> 'notify'",
                LEGACY_NOTIFY_BODY_FILTER);
        String updateSql = "UPDATE ChatChannel SET unreadCount = ? WHERE id = ?";

        int fixedRows = 0;
        try (PreparedStatement selectStmt = conn.prepareStatement(selectSql);
             PreparedStatement recountWithReadAtStmt = conn.prepareStatement(recountWithReadAtSql);
             PreparedStatement recountWithoutReadAtStmt = conn.prepareStatement(recountWithoutReadAtSql);
             PreparedStatement updateStmt = conn.prepareStatement(updateSql);
             ResultSet rs = selectStmt.executeQuery()) {
            while (rs.next()) {
                String roomId = rs.getString("id");
                Timestamp lastReadAt = rs.getTimestamp("lastReadAt");
                int unreadCount = rs.getInt("unreadCount");
                int recalculatedUnread = 0;
                if (lastReadAt == null) {
                    recountWithoutReadAtStmt.setString(1, roomId);
                    recountWithoutReadAtStmt.setString(2, selfPrefix);
                    try (ResultSet recountRs = recountWithoutReadAtStmt.executeQuery()) {
                        if (recountRs.next()) {
                            recalculatedUnread = recountRs.getInt("total");
                        }
                    }
                } else {
                    recountWithReadAtStmt.setString(1, roomId);
                    recountWithReadAtStmt.setString(2, selfPrefix);
                    recountWithReadAtStmt.setTimestamp(3, lastReadAt);
                    try (ResultSet recountRs = recountWithReadAtStmt.executeQuery()) {
                        if (recountRs.next()) {
                            recalculatedUnread = recountRs.getInt("total");
                        }
                    }
                }
                if (recalculatedUnread != unreadCount) {
                    updateStmt.setInt(1, recalculatedUnread);
                    updateStmt.setString(2, roomId);
                    updateStmt.addBatch();
                    fixedRows++;
                }
            }
            if (fixedRows > 0) {
                updateStmt.executeBatch();
                logger.info("DB unread normalization excluding notify fixedRows={}", fixedRows);
            }
        }
    }

    private static int getUserVersion(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("PRAGMA user_version")) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * The version is an int, so the concatenated text is always a plain integer literal.
     */
    private static void setUserVersion(Connection conn, int version) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // PRAGMA does not support parameter binding; version is internal constant.
            stmt.execute("PRAGMA user_version = " + version);
        }
    }

    public static String getDatabasePath() {
        return databasePath;
    }

    /**
     * Ties a manual-commit connection and the write lock to the calling thread until commitBatch
     * or rollbackBatch runs on the same thread, so callers must end it in finally or every other
     * writer waits forever. A nested begin on the same thread is ignored, not counted, so the
     * first commit or rollback ends the whole batch. The lock is taken before the connection,
     * which waits out any reset; if opening fails, the lock is released and the error rethrown.
     */
    public static void beginBatch() throws SQLException {
        if (batchConnection.get() != null) {
            return;
        }

        acquireWriteLock("batch.begin");
        try {
            Connection conn = openTrackedPhysicalConnection(false);
            conn.setAutoCommit(false);
            batchConnection.set(conn);
            batchStartAt.set(System.currentTimeMillis());
            logger.info("[DB_TX_TRACE] stage=batch.begin thread={} dbPath={}",
                    Thread.currentThread().getName(),
                    databasePath);
        } catch (SQLException ex) {
            releaseWriteLockIfHeldByCurrentThread("batch.begin.failed");
            throw ex;
        } catch (RuntimeException ex) {
            releaseWriteLockIfHeldByCurrentThread("batch.begin.failed_runtime");
            throw ex;
        }
    }

    /**
     * No-op without a batch. Elapsed time is measured from beginBatch. If commit throws, the
     * finally block still restores autocommit, closes and untracks the connection, clears both
     * thread-locals and releases the lock, and then the exception reaches the caller; no rollback
     * call is made here.
     */
    public static void commitBatch() throws SQLException {
        Connection conn = batchConnection.get();
        if (conn == null) {
            return;
        }
        long start = batchStartAt.get() == null ? System.currentTimeMillis() : batchStartAt.get();
        try {
            conn.commit();
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed >= WRITE_TRACE_WARN_MS) {
                logger.warn("[DB_TX_TRACE] stage=batch.commit thread={} elapsed={}ms",
                        Thread.currentThread().getName(),
                        elapsed);
            } else {
                logger.info("[DB_TX_TRACE] stage=batch.commit thread={} elapsed={}ms",
                        Thread.currentThread().getName(),
                        elapsed);
            }
        } finally {
            restoreAndCloseBatchConnection(conn, "batch.commit");
            batchConnection.remove();
            batchStartAt.remove();
            releaseWriteLockIfHeldByCurrentThread("batch.commit");
        }
    }

    /**
     * Never throws: a failed rollback is only logged, and cleanup always restores and closes the
     * connection, clears the thread-locals and releases the write lock.
     */
    public static void rollbackBatch() {
        Connection conn = batchConnection.get();
        if (conn == null) {
            return;
        }
        long start = batchStartAt.get() == null ? System.currentTimeMillis() : batchStartAt.get();
        try {
            conn.rollback();
        } catch (Exception ex) {
            logger.error("[DB_TX_TRACE] stage=batch.rollback action=rollback_failed thread={}",
                    Thread.currentThread().getName(),
                    ex);
        }
        long elapsed = System.currentTimeMillis() - start;
        logger.warn("[DB_TX_TRACE] stage=batch.rollback thread={} elapsed={}ms",
                Thread.currentThread().getName(),
                elapsed);
        restoreAndCloseBatchConnection(conn, "batch.rollback");
        batchConnection.remove();
        batchStartAt.remove();
        releaseWriteLockIfHeldByCurrentThread("batch.rollback");
    }

    /**
     * Autocommit is restored before closing. Each step catches its own failure, so a failed
     * restore still lets the close and untracking happen, and closeTrackedConnection untracks even
     * when close throws.
     */
    private static void restoreAndCloseBatchConnection(Connection conn, String stage) {
        try {
            conn.setAutoCommit(true);
        } catch (Exception ex) {
            logger.warn("[DB_TX_TRACE] stage={} action=restore_auto_commit_failed thread={}",
                    stage,
                    Thread.currentThread().getName(),
                    ex);
        }
        try {
            closeTrackedConnection(conn);
        } catch (Exception ex) {
            logger.warn("[DB_TX_TRACE] stage={} action=close_connection_failed thread={}",
                    stage,
                    Thread.currentThread().getName(),
                    ex);
        }
    }

    /**
     * Inside a batch it returns a wrapper over the batch connection that ignores close, commit,
     * rollback and setAutoCommit. try-with-resources and executeTransactionDirect therefore cannot
     * end the batch, and the work joins its transaction. If the batch connection has been closed,
     * for instance by a forced reset, or no batch exists, it returns a new tracked autocommit
     * connection that the caller must close.
     */
    public static Connection getConnection() throws SQLException {
        Connection conn = batchConnection.get();
        if (conn != null && !conn.isClosed()) {
            return (Connection) Proxy.newProxyInstance(
                    Connection.class.getClassLoader(),
                    new Class[]{Connection.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "close":
                            case "commit":
                            case "rollback":
                                return null;
                            case "setAutoCommit":
                                return null;
                            default:
                                return method.invoke(conn, args);
                        }
                    });
        }
        return openTrackedConnection(false);
    }

    /**
     * A batch whose connection was closed behind its back, or whose isClosed check fails, reports
     * false, so callers fall back to the queued write path.
     */
    public static boolean isBatchActive() {
        Connection conn = batchConnection.get();
        if (conn == null) {
            return false;
        }
        try {
            return !conn.isClosed();
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Inside a batch the update runs directly on the batch connection on the caller's thread.
     * Queuing it would deadlock: the write thread would wait for the lock this thread holds while
     * this thread waits for the result. Outside a batch it is queued through executeWriteTask and
     * retried on busy errors. It returns the affected row count.
     */
    public static int executeUpdate(String sql, Object... params) throws SQLException {
        if (isBatchActive()) {
            return executeUpdateDirect(sql, params);
        }
        return executeWriteTask("executeUpdate",
                summarizeSql(sql),
                () -> executeUpdateDirect(sql, params));
    }

    /**
     * Runs on the given connection with no queue, lock or retry; schema code uses it on the
     * initialization connection so all steps share one transaction.
     */
    private static int executeUpdate(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            setParameters(pstmt, params);
            return pstmt.executeUpdate();
        }
    }

    /**
     * Runs on the caller's thread without the write lock. Inside a batch it reads through the
     * batch connection and sees its uncommitted changes. Rows are mapped while the statement is
     * open, and the result set closes with the statement.
     */
    public static <T> List<T> executeQuery(String sql, RowMapper<T> rowMapper, Object... params) throws SQLException {
        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            setParameters(pstmt, params);
            ResultSet rs = pstmt.executeQuery();
            List<T> result = new ArrayList<>();
            while (rs.next()) {
                result.add(rowMapper.mapRow(rs));
            }
            return result;
        }
    }

    /**
     * The rows are copied into an in-memory CachedRowSet, so the returned ResultSet is still
     * readable after the connection and statement close. The whole result is held in memory, and
     * the SQL runs as given, with no parameters.
     */
    public static ResultSet executeQuery(String sql) throws SQLException {
        try (Connection conn = getConnection();
             Statement pstmt = conn.createStatement();
             ResultSet rs = pstmt.executeQuery(sql)) {
            CachedRowSet cached = RowSetProvider.newFactory().createCachedRowSet();
            cached.populate(rs);
            return cached;
        }
    }

    /**
     * The callback gets the connection and must not commit or close it itself. Inside a batch,
     * commit and rollback calls are ignored, so the work becomes part of the batch and an
     * exception is only undone if the batch is rolled back. Outside a batch it runs on the write
     * thread under the write lock.
     */
    public static void executeTransaction(SQLTransaction transaction) throws SQLException {
        if (isBatchActive()) {
            executeTransactionDirect(transaction);
            return;
        }

        executeWriteTask("executeTransaction",
                "transaction",
                () -> {
                    executeTransactionDirect(transaction);
                    return null;
                });
    }

    /**
     * Each attempt takes a fresh connection and a fresh transaction. On a busy error it rolls
     * back, sleeps 120 ms and runs the callback again, so the callback must be repeatable.
     * Example: busy on attempts 1 to 3 and success on 4 adds 360 ms; busy on attempt 4 is thrown.
     * Other SQLExceptions and runtime errors roll back and propagate at once. Autocommit is
     * restored before the connection closes.
     */
    private static void executeTransactionDirect(SQLTransaction transaction) throws SQLException {
        SQLException lastException = null;
        for (int attempt = 1; attempt <= BUSY_RETRY_MAX_ATTEMPTS; attempt++) {
            try (Connection conn = getConnection()) {
                try {
                    conn.setAutoCommit(false);
                    transaction.execute(conn);
                    conn.commit();
                    return;
                } catch (SQLException ex) {
                    conn.rollback();
                    if (isBusyException(ex) && attempt != BUSY_RETRY_MAX_ATTEMPTS) {
                        lastException = ex;
                        logger.warn("SQLite executeTransaction busy, retrying attempt={}", attempt);
                        sleepBeforeRetry();
                        continue;
                    }
                    throw ex;
                } catch (RuntimeException ex) {
                    conn.rollback();
                    throw ex;
                } finally {
                    conn.setAutoCommit(true);
                }
            }
        }
        if (lastException != null) {
            throw lastException;
        }
    }

    /**
     * Same busy-retry policy as executeTransactionDirect: a new connection and statement each
     * attempt, other errors thrown at once, and the last busy error thrown after the fourth
     * attempt.
     */
    private static int executeUpdateDirect(String sql, Object... params) throws SQLException {
        SQLException lastException = null;
        for (int attempt = 1; attempt <= BUSY_RETRY_MAX_ATTEMPTS; attempt++) {
            try (Connection conn = getConnection();
                 PreparedStatement pstmt = conn.prepareStatement(sql)) {
                setParameters(pstmt, params);
                return pstmt.executeUpdate();
            } catch (SQLException ex) {
                lastException = ex;
                if (!isBusyException(ex) || attempt == BUSY_RETRY_MAX_ATTEMPTS) {
                    throw ex;
                }
                logger.warn("SQLite executeUpdate busy, retrying attempt={} sql={}", attempt, summarizeSql(sql));
                sleepBeforeRetry();
            }
        }
        if (lastException != null) {
            throw lastException;
        }
        return 0;
    }

    /**
     * Queues the work on the single write thread and blocks until it finishes, so writes are
     * serialized but not asynchronous. The task logs queue delay and depth, takes the write lock,
     * runs, logs run time, and releases the lock in finally. SQLExceptions come back unwrapped,
     * and other failures are wrapped. Code already on the write thread, such as an
     * executeTransaction callback, must use its given connection instead of calling executeUpdate,
     * or it waits on itself.
     */
    private static <T> T executeWriteTask(String opName,
                                          String target,
                                          SQLCallable<T> callable) throws SQLException {
        long enqueuedAt = System.currentTimeMillis();
        long opId = WRITE_SEQUENCE.incrementAndGet();
        Future<T> future = WRITE_EXECUTOR.submit(() -> {
            long start = System.currentTimeMillis();
            long queuedMs = start - enqueuedAt;
            // Counts tasks still queued behind this one; -1 when the executor is not a
            // ThreadPoolExecutor.
            int queueDepth = (WRITE_EXECUTOR instanceof ThreadPoolExecutor)
                    ? ((ThreadPoolExecutor) WRITE_EXECUTOR).getQueue().size()
                    : -1;
            if (queuedMs >= WRITE_TRACE_WARN_MS) {
                logger.warn("[DB_WRITE_TRACE] stage=start op={} id={} queuedMs={} queueDepth={} thread={} target={}",
                        opName,
                        opId,
                        queuedMs,
                        queueDepth,
                        Thread.currentThread().getName(),
                        target);
            } else {
                logger.debug("[DB_WRITE_TRACE] stage=start op={} id={} queuedMs={} queueDepth={} thread={} target={}",
                        opName,
                        opId,
                        queuedMs,
                        queueDepth,
                        Thread.currentThread().getName(),
                        target);
            }
            // Taken inside the task, so a queued write also waits while a batch on another thread
            // holds the lock.
            acquireWriteLock("writeTask:" + opName);
            try {
                T result = callable.call();
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed >= WRITE_TRACE_WARN_MS) {
                    logger.warn("[DB_WRITE_TRACE] stage=done op={} id={} execMs={} target={}",
                            opName,
                            opId,
                            elapsed,
                            target);
                } else {
                    logger.debug("[DB_WRITE_TRACE] stage=done op={} id={} execMs={} target={}",
                            opName,
                            opId,
                            elapsed,
                            target);
                }
                return result;
            } catch (SQLException ex) {
                long elapsed = System.currentTimeMillis() - start;
                logger.warn("[DB_WRITE_TRACE] stage=failed op={} id={} execMs={} target={}",
                        opName,
                        opId,
                        elapsed,
                        target,
                        ex);
                throw ex;
            } finally {
                releaseWriteLockIfHeldByCurrentThread("writeTask:" + opName);
            }
        });
        try {
            return future.get();
        } catch (InterruptedException interruptedException) {
            // The caller stops waiting but the queued task is not cancelled, so its write may
            // still run afterwards.
            Thread.currentThread().interrupt();
            throw new SQLException("Interrupted while waiting for SQLite write task", interruptedException);
        } catch (ExecutionException executionException) {
            Throwable cause = executionException.getCause();
            if (cause instanceof SQLException) {
                throw (SQLException) cause;
            }
            throw new SQLException("SQLite write task failed", cause);
        }
    }

    /**
     * Busy is detected by message text only, lowercased with the root locale; a null exception or
     * message counts as not busy.
     */
    private static boolean isBusyException(SQLException ex) {
        if (ex == null) {
            return false;
        }
        String message = ex.getMessage();
        if (message == null) {
            return false;
        }
        String normalized = message.toLowerCase(Locale.ROOT);
        return normalized.contains("database is locked")
                || normalized.contains("sqlite_busy");
    }

    /**
     * Uses lock(), which ignores interrupts. Every acquisition, reentrant ones included, records a
     * wait sample.
     */
    private static void acquireWriteLock(String context) {
        long start = System.currentTimeMillis();
        WRITE_DB_LOCK.lock();
        long waited = System.currentTimeMillis() - start;
        recordWriteLockWaitSample(waited);
        if (waited >= WRITE_TRACE_WARN_MS) {
            logger.warn("[DB_WRITE_LOCK] stage=acquired context={} thread={} waited={}ms holdCount={}",
                    context,
                    Thread.currentThread().getName(),
                    waited,
                    WRITE_DB_LOCK.getHoldCount());
        } else {
            logger.debug("[DB_WRITE_LOCK] stage=acquired context={} thread={} waited={}ms holdCount={}",
                    context,
                    Thread.currentThread().getName(),
                    waited,
                    WRITE_DB_LOCK.getHoldCount());
        }
    }

    /**
     * Safe to call from cleanup paths that may not hold the lock: it does nothing unless the
     * current thread holds it, and releases one hold level.
     */
    private static void releaseWriteLockIfHeldByCurrentThread(String context) {
        if (!WRITE_DB_LOCK.isHeldByCurrentThread()) {
            return;
        }
        int holdCount = WRITE_DB_LOCK.getHoldCount();
        WRITE_DB_LOCK.unlock();
        logger.debug("[DB_WRITE_LOCK] stage=released context={} thread={} previousHoldCount={} remainingHoldCount={}",
                context,
                Thread.currentThread().getName(),
                holdCount,
                WRITE_DB_LOCK.getHoldCount());
    }

    /**
     * Take this before a workload and pass it to snapshotWriteLockWaitStatsSince afterwards to get
     * statistics for only the acquisitions in between.
     */
    public static long captureWriteLockWaitMarker() {
        return WRITE_LOCK_WAIT_SEQUENCE.get();
    }

    /**
     * Copies the waits with a sequence above the marker under the sample lock, then computes max,
     * mean and a nearest-rank 95th percentile outside it. The index is ceil(n × 0.95) − 1.
     * Example: 20 samples give index 18, the 19th smallest; one sample gives index 0. Samples
     * already evicted past the 20,000 cap are not included.
     */
    public static WriteLockWaitStats snapshotWriteLockWaitStatsSince(long markerExclusive) {
        List<Long> waits = new ArrayList<>();
        synchronized (WRITE_LOCK_WAIT_SAMPLES_LOCK) {
            for (WriteLockWaitSample sample : WRITE_LOCK_WAIT_SAMPLES) {
                if (sample.sequence > markerExclusive) {
                    waits.add(sample.waitedMs);
                }
            }
        }
        if (waits.isEmpty()) {
            return new WriteLockWaitStats(0L, 0L, 0.0d, 0L);
        }

        long maxWait = 0L;
        long totalWait = 0L;
        for (Long wait : waits) {
            long value = wait == null ? 0L : wait;
            totalWait += value;
            if (value > maxWait) {
                maxWait = value;
            }
        }
        Collections.sort(waits);
        int index = (int) Math.ceil(waits.size() * 0.95d) - 1;
        if (index < 0) {
            index = 0;
        }
        long p95Wait = waits.get(Math.min(index, waits.size() - 1));
        double avgWait = totalWait / (double) waits.size();
        return new WriteLockWaitStats(waits.size(), maxWait, avgWait, p95Wait);
    }

    /**
     * The sequence is taken before entering the sample lock, so samples are not guaranteed to be
     * stored in strict sequence order; the snapshot filters by value, not position.
     */
    private static void recordWriteLockWaitSample(long waitedMs) {
        long sequence = WRITE_LOCK_WAIT_SEQUENCE.incrementAndGet();
        synchronized (WRITE_LOCK_WAIT_SAMPLES_LOCK) {
            WRITE_LOCK_WAIT_SAMPLES.addLast(new WriteLockWaitSample(sequence, waitedMs));
            while (WRITE_LOCK_WAIT_SAMPLES.size() > WRITE_LOCK_WAIT_SAMPLE_LIMIT) {
                WRITE_LOCK_WAIT_SAMPLES.pollFirst();
            }
        }
    }

    /**
     * Restores the interrupt flag and turns the interruption into SQLException, so a retry loop
     * stops instead of sleeping again.
     */
    private static void sleepBeforeRetry() throws SQLException {
        try {
            Thread.sleep(BUSY_RETRY_SLEEP_MS);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            throw new SQLException("Interrupted while retrying SQLite busy operation", interruptedException);
        }
    }

    /**
     * Collapses whitespace runs to single spaces and cuts the result to 120 characters plus "..."
     * so log lines stay short; null gives ''.
     */
    private static String summarizeSql(String sql) {
        if (sql == null) {
            return "";
        }
        String normalized = sql.replaceAll("\\s+", " ").trim();
        if (normalized.length() <= 120) {
            return normalized;
        }
        return normalized.substring(0, 120) + "...";
    }

    private static void beginReset() {
        synchronized (CONNECTION_GATE) {
            resetting = true;
        }
    }

    /**
     * notifyAll wakes threads blocked in waitForResetIfNeeded so they can check the flag again and
     * open connections on the new source.
     */
    private static void endReset() {
        synchronized (CONNECTION_GATE) {
            resetting = false;
            CONNECTION_GATE.notifyAll();
        }
    }

    /**
     * Waits on CONNECTION_GATE, which releases the monitor so other threads can close connections.
     * Each releaseTrackedConnection call notifies, and the loop checks the count again. The loop
     * ends at zero connections, at the 10 s deadline, or on interrupt. The leftovers are
     * force-closed from a copied list, because each forced close removes its connection from
     * openConnections.
     */
    private static void waitForTrackedConnectionsToDrain() {
        long deadline = System.currentTimeMillis() + RESET_WAIT_TIMEOUT_MS;
        synchronized (CONNECTION_GATE) {
            while (activeConnectionCount > 0 && System.currentTimeMillis() < deadline) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0L) {
                    break;
                }
                try {
                    CONNECTION_GATE.wait(remaining);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (activeConnectionCount == 0) {
                return;
            }
            logger.warn("SQLite reset forcing close of {} in-flight connection(s)", activeConnectionCount);
            for (Connection conn : List.copyOf(openConnections)) {
                forceCloseTrackedConnection(conn);
            }
        }
    }

    /**
     * Returns a proxy whose close goes through closeTrackedConnection so the tracking count drops.
     * Other calls go straight to the physical connection, and the underlying exception is
     * unwrapped so callers see SQLException, not the reflection wrapper.
     */
    private static Connection openTrackedConnection(boolean allowDuringReset) throws SQLException {
        Connection physical = openTrackedPhysicalConnection(allowDuringReset);
        return (Connection) Proxy.newProxyInstance(
                Connection.class.getClassLoader(),
                new Class[]{Connection.class},
                (proxy, method, args) -> {
                    if ("close".equals(method.getName())) {
                        closeTrackedConnection(physical);
                        return null;
                    }
                    try {
                        return method.invoke(physical, args);
                    } catch (InvocationTargetException invocationTargetException) {
                        throw invocationTargetException.getCause();
                    }
                });
    }

    /**
     * Under the gate it waits out any reset, checks the source, opens and registers the
     * connection, so reset's drain always sees it. The 30 s busy_timeout is set per connection
     * outside the gate. If that fails, the connection is force-closed and untracked before the
     * error is rethrown.
     */
    private static Connection openTrackedPhysicalConnection(boolean allowDuringReset) throws SQLException {
        Connection conn;
        synchronized (CONNECTION_GATE) {
            waitForResetIfNeeded(allowDuringReset);
            if (dataSource == null) {
                throw new SQLException("SQLite dataSource is not initialized");
            }
            conn = dataSource.getConnection();
            openConnections.add(conn);
            activeConnectionCount++;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("PRAGMA busy_timeout = 30000");
        } catch (SQLException ex) {
            forceCloseTrackedConnection(conn);
            throw ex;
        }
        return conn;
    }

    /**
     * The caller must hold CONNECTION_GATE, since wait needs the monitor. allowDuringReset lets
     * init's own connections through while reset still has the flag set. An interrupt restores the
     * flag and becomes SQLException.
     */
    private static void waitForResetIfNeeded(boolean allowDuringReset) throws SQLException {
        while (resetting && !allowDuringReset) {
            try {
                CONNECTION_GATE.wait();
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
                throw new SQLException("Interrupted while waiting for SQLite reset", interruptedException);
            }
        }
    }

    /**
     * The connection is untracked even when close throws; that exception still reaches the caller.
     */
    private static void closeTrackedConnection(Connection conn) throws SQLException {
        if (conn == null) {
            return;
        }
        try {
            conn.close();
        } finally {
            releaseTrackedConnection(conn);
        }
    }

    /**
     * Used where a failure to close must not stop cleanup: errors are logged, and the connection
     * is always untracked.
     */
    private static void forceCloseTrackedConnection(Connection conn) {
        if (conn == null) {
            return;
        }
        try {
            conn.close();
        } catch (Exception ex) {
            logger.warn("SQLite force close failed", ex);
        } finally {
            releaseTrackedConnection(conn);
        }
    }

    /**
     * Decrements only when the connection was still in the set, so closing the same connection
     * twice, such as a forced close followed by the owner's close, counts once. notifyAll wakes
     * reset's drain loop.
     */
    private static void releaseTrackedConnection(Connection conn) {
        synchronized (CONNECTION_GATE) {
            if (openConnections.remove(conn)) {
                activeConnectionCount = Math.max(0, activeConnectionCount - 1);
                CONNECTION_GATE.notifyAll();
            }
        }
    }

    /**
     * Closes only sources that are AutoCloseable; null or other sources are ignored, and close
     * failures are logged.
     */
    private static void closeDataSourceQuietly(DataSource oldDataSource) {
        if (oldDataSource instanceof AutoCloseable) {
            try {
                ((AutoCloseable) oldDataSource).close();
            } catch (Exception ex) {
                logger.warn("close old SQLite dataSource failed", ex);
            }
        }
    }

    /**
     * Goes through executeUpdate, so it joins the current batch if one is active and otherwise
     * runs on the write thread. The table name and definition are pasted into the SQL as given.
     */
    public static void createTable(String tableName, String tableDefinition) throws SQLException {
        String sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + tableDefinition + ")";
        executeUpdate(sql);
    }

    private static void createTable(Connection conn, String tableName, String tableDefinition) throws SQLException {
        String sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + tableDefinition + ")";
        executeUpdate(conn, sql);
    }

    /**
     * Creates the cache tables and order indexes on every start; each row keeps its raw JSON,
     * which is required, and oa_cache_sync_meta keeps one row per dataset.
     */
    private static void createHomeOaCacheTables(Connection conn) throws SQLException {
        executeUpdate(conn, String.join(" ",
                "CREATE TABLE IF NOT EXISTS oa_language_family",
                "(msg_id TEXT PRIMARY KEY, zh_cn TEXT, zh_tw TEXT, en TEXT, jp TEXT, vn TEXT,",
                "ta TEXT, kn TEXT, mx TEXT, update_time TEXT, raw_json TEXT NOT NULL)"));
        executeUpdate(conn, String.join(" ",
                "CREATE TABLE IF NOT EXISTS oa_home_banner",
                "(banner_id TEXT PRIMARY KEY, display_order INTEGER NOT NULL, raw_json TEXT NOT NULL)"));
        executeUpdate(conn, String.join(" ",
                "CREATE INDEX IF NOT EXISTS idx_oa_home_banner_order",
                "ON oa_home_banner(display_order)"));
        executeUpdate(conn, String.join(" ",
                "CREATE TABLE IF NOT EXISTS oa_home_module",
                "(module_id TEXT PRIMARY KEY, display_order INTEGER NOT NULL, raw_json TEXT NOT NULL)"));
        executeUpdate(conn, String.join(" ",
                "CREATE INDEX IF NOT EXISTS idx_oa_home_module_order",
                "ON oa_home_module(display_order)"));
        executeUpdate(conn, String.join(" ",
                "CREATE TABLE IF NOT EXISTS oa_home_function",
                "(module_id TEXT NOT NULL, function_key TEXT NOT NULL, display_order INTEGER NOT NULL,",
                "raw_json TEXT NOT NULL, PRIMARY KEY(module_id, function_key))"));
        executeUpdate(conn, String.join(" ",
                "CREATE INDEX IF NOT EXISTS idx_oa_home_function_module_order",
                "ON oa_home_function(module_id, display_order)"));
        executeUpdate(conn, String.join(" ",
                "CREATE TABLE IF NOT EXISTS oa_cache_sync_meta",
                "(dataset TEXT PRIMARY KEY, update_time TEXT, last_success_at INTEGER NOT NULL,",
                "server_environment TEXT)"));
    }

    /**
     * Binds values in order to 1-based placeholders with setObject; a null array binds nothing.
     */
    private static void setParameters(PreparedStatement pstmt, Object... params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                pstmt.setObject(i + 1, params[i]);
            }
        }
    }

    /**
     * Backs up the active SQLite database through SQLite's online backup API.
     */
    public static void backupDatabase(String backupPath) throws SQLException {
        // A blank path is rejected before any connection is opened.
        if (StringUtils.isBlank(backupPath)) {
            throw new SQLException("SQLite backup path must not be blank");
        }
        // Uses the physical connection, not the proxy, because the cast to SQLiteConnection needs
        // the driver's own class. Opening it waits out a reset. The write lock is not taken.
        Connection conn = openTrackedPhysicalConnection(false);
        try {
            if (!(conn instanceof SQLiteConnection)) {
                throw new SQLException("SQLite backup requires an Xerial SQLite connection");
            }
            int resultCode = ((SQLiteConnection) conn).getDatabase().backup("main", backupPath, null);
            // A non-zero code from the backup call is treated as failure; the connection is closed
            // and untracked in finally either way.
            if (resultCode != 0) {
                throw new SQLException("SQLite backup failed with result code " + resultCode);
            }
        } finally {
            closeTrackedConnection(conn);
        }
    }

    /**
     * Checks whether a table exists.
     *
     * @param tableName table name
     * @return true when the table exists
     * @throws SQLException when SQL execution fails
     */
    public static boolean tableExists(String tableName) throws SQLException {
        // Uses getConnection, so inside a batch it also sees tables the batch created but has not
        // committed.
        try (Connection conn = getConnection()) {
            return tableExists(conn, tableName);
        }
    }

    /**
     * Checks whether a column exists.
     *
     * @param table  table name
     * @param column column name
     * @return true when the column exists
     */
    public static boolean columnExists(String table, String column) {
        if (!table.matches("[a-zA-Z0-9_]+") || !column.matches("[a-zA-Z0-9_]+")) {
            throw new IllegalArgumentException("Invalid table/column name");
        }

        try (Connection conn = getConnection()) {
            return columnExists(conn, table, column);
        } catch (SQLException e) {
            LogSanitizer.logException(e);
            return false;
        }
    }

    /**
     * Matches only entries of type 'table', so views and indexes do not count. The name comparison
     * in sqlite_master is case-sensitive by default.
     */
    private static boolean tableExists(Connection conn, String tableName) throws SQLException {
        String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, tableName);
            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static boolean columnExists(Connection conn, String table, String column) throws SQLException {
        String sql = "PRAGMA table_info('" + table + "')";
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                if (column.equalsIgnoreCase(rs.getString("name"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs after migrations on every start and recreates tables that a migration would have made
     * but that are now missing. DeletedMessage is ensured unconditionally because its creation
     * uses IF NOT EXISTS for both the table and its index.
     */
    private static void ensureMissingTables(Connection conn) throws SQLException {
        createDeletedMessageTable(conn);
        if (!tableExists(conn, "channel_tab_menu")) {
            createChannelTabMenuTable(conn);
            logger.info("DB self-heal: created missing table channel_tab_menu");
        }
        if (!tableExists(conn, "main_message_translation")) {
            createMessageTranslationTable(conn);
            logger.info("DB self-heal: created missing table main_message_translation");
        }
        if (!tableExists(conn, "main_message_audio_transcript")) {
            createMessageAudioTranscriptTable(conn);
            logger.info("DB self-heal: created missing table main_message_audio_transcript");
        }
        if (!tableExists(conn, "MessageReaction")) {
            createMessageReactionTable(conn);
            logger.info("DB self-heal: created missing table MessageReaction");
        }
        if (!tableExists(conn, "custom_tabbar") || !tableExists(conn, "personal_custom_tabbar")) {
            createCustomTabbarTables(conn);
            logger.info("DB self-heal: created missing custom navigation tables");
        }
        if (!tableExists(conn, "factory_service_tels")) {
            createFactoryServiceTelsTable(conn);
            logger.info("DB self-heal: created missing table factory_service_tels");
        }
    }

    /**
     * Query row mapper.
     */
    public interface RowMapper<T> {
        /**
         * Called once per row with the cursor already on that row; it must not advance or close
         * the result set.
         */
        T mapRow(ResultSet rs) throws SQLException;
    }

    /**
     * SQL transaction callback.
     */
    public interface SQLTransaction {
        /**
         * The connection arrives with autocommit off; commit, rollback and closing are left to the
         * caller, and the body may run more than once on busy retries.
         */
        void execute(Connection conn) throws SQLException;
    }
}
