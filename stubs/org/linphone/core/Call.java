// Stands in for the Linphone SDK's Call: one call leg of a Core, without media.
package org.linphone.core;

import java.util.concurrent.atomic.AtomicLong;

public final class Call {
    /**
     * Only the states this stub reaches; the SDK's enum also has Idle, Pausing, Resuming, Updating
     * and early-media states.
     */
    public enum State {
        IncomingReceived,
        OutgoingInit,
        OutgoingProgress,
        OutgoingRinging,
        Connected,
        StreamsRunning,
        Paused,
        PausedByRemote,
        Error,
        End,
        Released
    }

    public enum Status {
        Success,
        Aborted,
        Missed,
        Declined,
        EarlyAborted,
        AcceptedElsewhere,
        DeclinedElsewhere
    }

    private static final AtomicLong SEQ = new AtomicLong();

    private final long id = SEQ.incrementAndGet();
    private final Core core;
    private final Address remoteAddress;
    private final boolean incoming;
    private final CallParams params;
    private final CallLog callLog = new CallLog();
    final long createdAtMillis = System.currentTimeMillis();
    volatile Call peer;
    volatile State state;
    volatile Reason reason = Reason.None;
    volatile Conference conference;

    Call(Core core, Address remoteAddress, boolean incoming, CallParams params) {
        this.core = core;
        this.remoteAddress = remoteAddress;
        this.incoming = incoming;
        this.params = params;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    public State getState() {
        return state;
    }

    public CallParams getCurrentParams() {
        return params;
    }

    public CallLog getCallLog() {
        return callLog;
    }

    public Reason getReason() {
        return reason;
    }

    public Conference getConference() {
        return conference;
    }

    /** Identifies the call for as long as it lives. */
    public long getNativePointer() {
        // A per-process sequence number starting at 1, not a native address as in the SDK.
        return id;
    }

    /** Answers an incoming call: both legs connect and their (silent) streams start. */
    public int accept() {
        Call caller = peer;
        if (!incoming || state != State.IncomingReceived || caller == null) {
            return -1;
        }
        PayloadType codec = caller.core.firstEnabledAudioPayloadType();
        for (Call leg : new Call[] {this, caller}) {
            leg.params.setUsedAudioPayloadType(codec);
            leg.core.changeState(leg, State.Connected, "Connected");
            leg.core.changeState(leg, State.StreamsRunning, "Streams running");
        }
        return 0;
    }

    /** Ends the call on both legs; before an answer this declines, cancels or gives up. */
    public int terminate() {
        return end(Reason.None);
    }

    int end(Reason endReason) {
        State current = state;
        if (current == State.End || current == State.Released || current == State.Error) {
            return -1;
        }
        boolean answered = current == State.Connected || current == State.StreamsRunning
                || current == State.Paused || current == State.PausedByRemote;
        Call other = peer;
        if (answered) {
            finish(Status.Success, Reason.None, State.End, "Call ended");
            if (other != null) {
                other.finish(Status.Success, Reason.None, State.End, "Call ended");
            }
        } else if (incoming) {
            boolean timeout = endReason == Reason.NotAnswered;
            finish(timeout ? Status.Missed : Status.Declined, endReason, State.End, timeout ? "Call missed" : "Call declined");
            if (other != null) {
                other.finish(timeout ? Status.Aborted : Status.Declined, timeout ? Reason.NotAnswered : Reason.Declined,
                        State.Error, timeout ? "Not answered" : "Call declined");
            }
        } else {
            finish(Status.Aborted, Reason.None, State.End, "Call aborted");
            if (other != null) {
                other.finish(Status.Missed, Reason.None, State.End, "Call missed");
            }
        }
        return 0;
    }

    void finish(Status status, Reason endReason, State endState, String message) {
        State current = state;
        if (current == State.End || current == State.Released || current == State.Error) {
            return;
        }
        callLog.setStatus(status);
        reason = endReason;
        core.changeState(this, endState, message);
        core.changeState(this, State.Released, "Call released");
    }

    /** The stand-in carries no media, so a digit is only checked. */
    public void sendDtmf(char dtmf) {
        if ("0123456789*#ABCD".indexOf(Character.toUpperCase(dtmf)) < 0) {
            throw new IllegalArgumentException("Invalid DTMF digit: " + dtmf);
        }
        if (state != State.StreamsRunning && state != State.Connected) {
            throw new IllegalStateException("Call not running: " + state);
        }
    }
}
