/*
 * Loads, refreshes and saves SIP call records per owner scope, running each blocking store or
 * remote call on an executor and returning futures. A refresh reads the local snapshot, fetches
 * remote records by username, drops null or id-less records, replaces the owner's local set and
 * reloads it. Store and remote failures come back as a RefreshResult status carrying the last good
 * snapshot, not as a failed future. Concurrent refreshes for one owner share a single future
 * through the inFlight map, which is cleared once that refresh settles. Owner strings are trimmed
 * first, so " a" and "a" share a refresh.
 */
package com.zentaria.f914.sip;

import com.zentaria.f914.dao.SipCallRecordDAO;
import com.zentaria.f914.models.SipCallRecordInfo;
import com.zentaria.f914.util.BelieveAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owner-scoped repository for SIP call history local and remote state.
 * <p>
 * Callers provide the owner discriminator for every operation.
 */
public final class SipCallRecordRepository {

    /**
     * Cached pool of daemon threads: threads are made on demand and reused, and pending repository
     * work never keeps the JVM alive.
     */
    private static final ExecutorService DEFAULT_EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "sip-call-record-repository");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Shared instance wired to the DAO-backed store and the remote call-log API; the
     * package-private constructor lets other stores, sources or executors be supplied.
     */
    private static final SipCallRecordRepository INSTANCE = new SipCallRecordRepository(
            new DaoLocalStore(), BelieveAPI::getLogVoiceCalls, DEFAULT_EXECUTOR);

    private final LocalStore localStore;
    private final RemoteSource remoteSource;
    private final Executor executor;
    /**
     * Trimmed owner scope to its pending refresh; an entry exists only while that refresh is
     * running.
     */
    private final ConcurrentHashMap<String, CompletableFuture<RefreshResult>> inFlight = new ConcurrentHashMap<>();

    public static SipCallRecordRepository getInstance() {
        return INSTANCE;
    }

    SipCallRecordRepository(LocalStore localStore, RemoteSource remoteSource, Executor executor) {
        this.localStore = Objects.requireNonNull(localStore, "localStore");
        this.remoteSource = Objects.requireNonNull(remoteSource, "remoteSource");
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    public CompletableFuture<LocalSnapshot> loadLocal(String ownerScope) {
        String owner = requireNonBlank(ownerScope, "ownerScope");
        return CompletableFuture.supplyAsync(() -> loadBlocking(owner), executor);
    }

    /**
     * A caller that finds a pending refresh gets that future even if it passed a different
     * username, so it receives the first caller's result.
     */
    public CompletableFuture<RefreshResult> refresh(String ownerScope, String username) {
        String owner = requireNonBlank(ownerScope, "ownerScope");
        String remoteUsername = requireNonBlank(username, "username");
        // Cheap lookup first so the common duplicate case allocates no future.
        CompletableFuture<RefreshResult> existing = inFlight.get(owner);
        if (existing != null) {
            return existing;
        }
        final CompletableFuture<RefreshResult> created = new CompletableFuture<>();
        // Settles the race where two threads both saw no entry: only one future is stored and
        // scheduled, and the loser returns the winner's.
        existing = inFlight.putIfAbsent(owner, created);
        if (existing != null) {
            return existing;
        }
        try {
            executor.execute(() -> {
                try {
                    created.complete(refreshBlocking(owner, remoteUsername));
                } catch (Throwable throwable) {
                    created.completeExceptionally(throwable);
                } finally {
                    // Runs after completion, so a caller arriving in between still receives the
                    // finished future; the two-argument remove clears the entry only if it still
                    // maps to this future.
                    inFlight.remove(owner, created);
                }
            });
        } catch (RuntimeException runtimeException) {
            // Executor rejected the task: the entry is cleared so a later refresh can retry, and
            // the future fails instead of never completing.
            inFlight.remove(owner, created);
            created.completeExceptionally(runtimeException);
        }
        return created;
    }

    /**
     * Saves one record, then returns the owner's whole reloaded snapshot; a null record or blank
     * owner throws at once rather than failing the future.
     */
    public CompletableFuture<LocalSnapshot> saveLocalCall(String ownerScope, SipCallRecordInfo record) {
        String owner = requireNonBlank(ownerScope, "ownerScope");
        if (record == null) {
            throw new IllegalArgumentException("record must not be null");
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                localStore.saveOne(owner, record);
                return localStore.load(owner);
            } catch (Exception exception) {
                // Wrapping keeps the store's checked exception as the cause of the failed future.
                throw new CompletionException(exception);
            }
        }, executor);
    }

    private LocalSnapshot loadBlocking(String ownerScope) {
        try {
            return localStore.load(ownerScope);
        } catch (Exception exception) {
            throw new CompletionException(exception);
        }
    }

    /**
     * Store and remote exceptions never escape: local load fails gives PERSIST_FAILED with an
     * empty snapshot; remote throws or returns null gives REMOTE_FAILED with the previous
     * snapshot; replace or the reload after it fails gives PERSIST_FAILED with the previous
     * snapshot, even when only the reload failed.
     */
    private RefreshResult refreshBlocking(String ownerScope, String username) {
        LocalSnapshot previous;
        try {
            previous = localStore.load(ownerScope);
        } catch (Exception exception) {
            return new RefreshResult(Status.PERSIST_FAILED, LocalSnapshot.empty(), exception);
        }

        List<SipCallRecordInfo> remoteRecords;
        try {
            remoteRecords = remoteSource.load(username);
        } catch (Exception exception) {
            return new RefreshResult(Status.REMOTE_FAILED, previous, exception);
        }
        if (remoteRecords == null) {
            return new RefreshResult(Status.REMOTE_FAILED, previous, null);
        }

        try {
            localStore.replaceAll(ownerScope, sanitize(remoteRecords));
            return new RefreshResult(Status.UPDATED, localStore.load(ownerScope), null);
        } catch (Exception exception) {
            return new RefreshResult(Status.PERSIST_FAILED, previous, exception);
        }
    }

    /**
     * Keeps input order and does not de-duplicate; for example [A with id "7", null, B with id "
     * "] becomes [A].
     */
    private static List<SipCallRecordInfo> sanitize(List<SipCallRecordInfo> records) {
        List<SipCallRecordInfo> sanitized = new ArrayList<>(records.size());
        for (SipCallRecordInfo record : records) {
            if (record == null) {
                continue;
            }
            if (record.getRecordId() == null || record.getRecordId().isBlank()) {
                continue;
            }
            sanitized.add(record);
        }
        return sanitized;
    }

    private static String requireNonBlank(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(fieldName + " must not be blank");
        }
        // Callers get the trimmed value, which is also what keys the inFlight map.
        return value.trim();
    }

    /**
     * Every operation is keyed by owner scope and may throw checked exceptions, which the
     * repository turns into statuses or failed futures.
     */
    interface LocalStore {
        LocalSnapshot load(String ownerScope) throws Exception;
        void replaceAll(String ownerScope, List<SipCallRecordInfo> records) throws Exception;
        void saveOne(String ownerScope, SipCallRecordInfo record) throws Exception;
    }

    interface RemoteSource {
        /**
         * A null result counts as a remote failure with no error attached.
         */
        List<SipCallRecordInfo> load(String username) throws Exception;
    }

    private static final class DaoLocalStore implements LocalStore {
        @Override
        public LocalSnapshot load(String ownerScope) {
            return new LocalSnapshot(
                    SipCallRecordDAO.findAllCached(ownerScope),
                    SipCallRecordDAO.lastSuccessfulSyncAt(ownerScope));
        }

        @Override
        public void replaceAll(String ownerScope, List<SipCallRecordInfo> records) throws Exception {
            SipCallRecordDAO.replaceAll(ownerScope, records);
        }

        @Override
        public void saveOne(String ownerScope, SipCallRecordInfo record) throws Exception {
            SipCallRecordDAO.saveOne(ownerScope, record);
        }
    }

    /**
     * Immutable view of one owner's records and last successful sync time.
     */
    public record LocalSnapshot(List<SipCallRecordInfo> records, OptionalLong lastSuccessfulSyncAt) {

        public LocalSnapshot {
            // List.copyOf makes an unmodifiable copy and throws NullPointerException on null
            // elements; a null list becomes empty.
            records = records == null ? List.of() : List.copyOf(records);
            lastSuccessfulSyncAt = lastSuccessfulSyncAt == null ? OptionalLong.empty() : lastSuccessfulSyncAt;
        }

        static LocalSnapshot empty() {
            return new LocalSnapshot(List.of(), OptionalLong.empty());
        }
    }

    /**
     * error is null on success and when the remote source returned a null list.
     */
    public record RefreshResult(Status status, LocalSnapshot snapshot, Throwable error) {
    }

    public enum Status {
        UPDATED,
        REMOTE_FAILED,
        PERSIST_FAILED
    }
}
