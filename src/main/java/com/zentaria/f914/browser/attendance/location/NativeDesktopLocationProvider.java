/*
 * Runs one native location request per call and gives its callback at most one result.
 * requestLocation creates a RequestState with a random id, schedules a deadline at the request
 * timeout, and starts the backend with a listener bound to that state. Each candidate goes through
 * DesktopLocationPolicy: a FRESH one completes at once, and cache-eligible ones are kept,
 * retaining only the best. When native reports completion or the deadline fires, the best retained
 * candidate becomes the fallback. Completion, deadline and cancel race on one atomic flag per
 * state, so only the first of them takes effect.
 */
package com.zentaria.f914.browser.attendance.location;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Converts native candidates into at most one completion with an exact absolute deadline.
 */
public final class NativeDesktopLocationProvider implements DesktopLocationProvider {
    private final NativeLocationBackend backend;
    private final Clock clock;
    private final ScheduledExecutorService scheduler;
    /**
     * In-flight states keyed by request id. Each entry is removed, only when it still maps to the
     * same state, as soon as its request completes or is cancelled.
     */
    private final ConcurrentHashMap<String, RequestState> requests = new ConcurrentHashMap<>();

    NativeDesktopLocationProvider(
            NativeLocationBackend backend,
            Clock clock,
            ScheduledExecutorService scheduler) {
        this.backend = Objects.requireNonNull(backend, "backend");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    }

    @Override
    public RequestHandle requestLocation(
            DesktopLocationRequest request,
            Consumer<DesktopLocationResult> callback) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(callback, "callback");

        String requestId = UUID.randomUUID().toString();
        RequestState state = new RequestState(requestId, request, callback, clock.instant());
        requests.put(requestId, state);
        // The deadline is scheduled before the backend starts, so a backend that never reports
        // still produces a TIMEOUT or cached result after the timeout, 10 s with the defaults.
        state.deadline = scheduler.schedule(
                () -> completeAtDeadline(state),
                request.timeout().toMillis(),
                TimeUnit.MILLISECONDS);

        try {
            backend.start(requestId, request.timeout().toMillis(), new NativeLocationBackend.CandidateListener() {
                @Override
                public void onCandidate(
                        String callbackRequestId,
                        String source,
                        double latitude,
                        double longitude,
                        double accuracyMeters,
                        long observedAtEpochMillis) {
                    acceptCandidate(
                            state,
                            callbackRequestId,
                            source,
                            latitude,
                            longitude,
                            accuracyMeters,
                            observedAtEpochMillis);
                }

                @Override
                public void onComplete(String callbackRequestId, String safeErrorCode) {
                    completeFromNative(state, callbackRequestId, safeErrorCode);
                }
            });
        } catch (RuntimeException | Error exception) {
            complete(
                    state,
                    DesktopLocationResult.failure(DesktopLocationResult.ErrorCode.UNAVAILABLE),
                    false);
        }

        // The returned handle only runs cancel on this state, so using it after completion does
        // nothing.
        return () -> cancel(state);
    }

    private void acceptCandidate(
            RequestState state,
            String callbackRequestId,
            String source,
            double latitude,
            double longitude,
            double accuracyMeters,
            long observedAtEpochMillis) {
        // Callbacks carrying another id, and any that arrive after completion or cancel, are
        // ignored.
        if (!state.requestId.equals(callbackRequestId) || state.completed.get()) {
            return;
        }

        // Any source string other than exactly "fresh" or "cached" becomes null, which classify
        // rejects as INVALID.
        DesktopLocationResult.Source resultSource = "fresh".equals(source)
                ? DesktopLocationResult.Source.FRESH
                : "cached".equals(source)
                        ? DesktopLocationResult.Source.CACHED
                        : null;
        DesktopLocationPolicy.Candidate candidate = new DesktopLocationPolicy.Candidate(
                latitude,
                longitude,
                accuracyMeters,
                observedAtEpochMillis,
                resultSource);

        DesktopLocationPolicy.CandidateStatus status = DesktopLocationPolicy.classify(
                candidate,
                state.startedAt,
                clock.instant(),
                state.request);
        // A FRESH candidate finishes the request and stops native work. An INVALID candidate is
        // dropped without affecting the request.
        if (status == DesktopLocationPolicy.CandidateStatus.FRESH) {
            complete(state, toSuccess(candidate, DesktopLocationResult.Source.FRESH), true);
        } else if (status == DesktopLocationPolicy.CandidateStatus.CACHE_ELIGIBLE) {
            state.retainBetterCacheCandidate(candidate);
        }
    }

    /**
     * Native completion falls back to the retained cache only for TIMEOUT, UNAVAILABLE or INVALID,
     * and unknown codes also fall back because they map to UNAVAILABLE. DENIED, DISABLED and
     * CANCELLED fail even when a cached candidate exists. Native cancel is not sent because native
     * has already finished.
     */
    private void completeFromNative(RequestState state, String callbackRequestId, String safeErrorCode) {
        if (!state.requestId.equals(callbackRequestId)) {
            return;
        }

        DesktopLocationResult.ErrorCode errorCode = DesktopLocationResult.ErrorCode.fromWireValue(safeErrorCode);
        DesktopLocationPolicy.Candidate cache = state.cachedCandidate;
        if (cache != null && permitsCacheFallback(errorCode)) {
            complete(state, toSuccess(cache, DesktopLocationResult.Source.CACHED), false);
            return;
        }

        complete(state, DesktopLocationResult.failure(errorCode), false);
    }

    private static boolean permitsCacheFallback(DesktopLocationResult.ErrorCode errorCode) {
        return errorCode == DesktopLocationResult.ErrorCode.TIMEOUT
                || errorCode == DesktopLocationResult.ErrorCode.UNAVAILABLE
                || errorCode == DesktopLocationResult.ErrorCode.INVALID;
    }

    /**
     * Fires after the timeout. It delivers the best cached candidate as a CACHED success, or
     * TIMEOUT if there is none, and cancels native work that is still running.
     */
    private void completeAtDeadline(RequestState state) {
        DesktopLocationPolicy.Candidate cache = state.cachedCandidate;
        DesktopLocationResult result = cache == null
                ? DesktopLocationResult.failure(DesktopLocationResult.ErrorCode.TIMEOUT)
                : toSuccess(cache, DesktopLocationResult.Source.CACHED);
        complete(state, result, true);
    }

    /**
     * Marks the request finished without invoking the callback, so a cancelled request delivers
     * nothing. If a completion won the race, this does nothing.
     */
    private void cancel(RequestState state) {
        if (!state.completed.compareAndSet(false, true)) {
            return;
        }
        requests.remove(state.requestId, state);
        cancelDeadline(state);
        cancelBackend(state);
    }

    /**
     * The compareAndSet lets only the first of native completion, deadline or cancel proceed. The
     * callback then runs on whichever thread won: a native callback thread, the scheduler, or the
     * requestLocation caller when start throws.
     */
    private void complete(RequestState state, DesktopLocationResult result, boolean cancelNative) {
        if (!state.completed.compareAndSet(false, true)) {
            return;
        }
        requests.remove(state.requestId, state);
        cancelDeadline(state);
        if (cancelNative) {
            cancelBackend(state);
        }
        state.callback.accept(result);
    }

    /**
     * cancel(false) does not interrupt a deadline task that is already running; that task then
     * loses the compareAndSet in complete.
     */
    private void cancelDeadline(RequestState state) {
        ScheduledFuture<?> deadline = state.deadline;
        if (deadline != null) {
            deadline.cancel(false);
        }
    }

    private void cancelBackend(RequestState state) {
        try {
            backend.cancel(state.requestId);
        } catch (RuntimeException | Error ignored) {
            // Native cancellation failures are ignored; the request is already finished.
        }
    }

    private static DesktopLocationResult toSuccess(
            DesktopLocationPolicy.Candidate candidate,
            DesktopLocationResult.Source source) {
        return DesktopLocationResult.success(
                candidate.latitude(),
                candidate.longitude(),
                candidate.horizontalAccuracyMeters(),
                candidate.observedAtEpochMillis(),
                source);
    }

    private static final class RequestState {
        private final String requestId;
        private final DesktopLocationRequest request;
        private final Consumer<DesktopLocationResult> callback;
        private final Instant startedAt;
        private final AtomicBoolean completed = new AtomicBoolean();
        private volatile ScheduledFuture<?> deadline;
        private volatile DesktopLocationPolicy.Candidate cachedCandidate;

        private RequestState(
                String requestId,
                DesktopLocationRequest request,
                Consumer<DesktopLocationResult> callback,
                Instant startedAt) {
            this.requestId = requestId;
            this.request = request;
            this.callback = callback;
            this.startedAt = startedAt;
        }

        /**
         * Synchronized so that two candidates arriving together cannot overwrite each other. A
         * newer observation wins, and on equal times the smaller accuracy radius wins. For
         * example, if 1000 ms/50 m is held, a new 1000 ms/30 m replaces it, while 900 ms/5 m does
         * not.
         */
        private synchronized void retainBetterCacheCandidate(DesktopLocationPolicy.Candidate candidate) {
            if (completed.get()) {
                return;
            }
            DesktopLocationPolicy.Candidate existing = cachedCandidate;
            if (existing == null
                    || candidate.observedAtEpochMillis() > existing.observedAtEpochMillis()
                    || candidate.observedAtEpochMillis() == existing.observedAtEpochMillis()
                            && candidate.horizontalAccuracyMeters() < existing.horizontalAccuracyMeters()) {
                cachedCandidate = candidate;
            }
        }
    }
}
