/*
 * Decision rules for the viewer's lifecycle, with no side effects. They map the current state to
 * the action an open request should take, give the state after a close, and tell whether the owner
 * should be disabled.
 */
package com.zentaria.f914.messages;

final class LongMessageViewerPolicy {

    enum State {
        CLOSED,
        OPENING,
        OPEN,
        HIDDEN
    }

    enum Action {
        CREATE,
        REOPEN_REUSABLE,
        FOCUS_EXISTING,
        SHOW_UNAVAILABLE
    }

    private LongMessageViewerPolicy() {
    }

    static Action onOpen(State state) {
        if (state == State.CLOSED) {
            return Action.CREATE;
        }
        return state == State.HIDDEN ? Action.REOPEN_REUSABLE : Action.FOCUS_EXISTING;
    }

    /**
     * HIDDEN is checked first, so reuse does not depend on runtimeReady; only CREATE needs the
     * browser runtime. For example, (CLOSED, false) gives SHOW_UNAVAILABLE and (HIDDEN, false)
     * gives REOPEN_REUSABLE.
     */
    static Action onOpen(State state, boolean runtimeReady) {
        if (state == State.HIDDEN) {
            return Action.REOPEN_REUSABLE;
        }
        if (state != State.CLOSED) {
            return Action.FOCUS_EXISTING;
        }
        return runtimeReady ? Action.CREATE : Action.SHOW_UNAVAILABLE;
    }

    /**
     * Every state other than CLOSED, including OPENING, becomes HIDDEN.
     */
    static State onClose(State state) {
        return state == State.CLOSED ? State.CLOSED : State.HIDDEN;
    }

    static boolean ownerDisabledFor(State state) {
        return state == State.OPENING || state == State.OPEN;
    }
}
