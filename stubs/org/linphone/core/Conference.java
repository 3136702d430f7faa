// Stands in for the Linphone SDK's Conference: a set of calls held together by the local core.
package org.linphone.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Conference {
    /**
     * Two states only; the SDK's enum also has pending and failed states for creation and
     * termination.
     */
    public enum State {
        Created,
        Terminated
    }

    private final Core core;
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private volatile State state = State.Created;

    Conference(Core core) {
        this.core = core;
    }

    public State getState() {
        return state;
    }

    public int addParticipant(Call call) {
        if (state != State.Created || call == null || call.getState() == Call.State.End
                || call.getState() == Call.State.Released || call.getState() == Call.State.Error) {
            return -1;
        }
        call.conference = this;
        calls.add(call);
        return 0;
    }

    public int inviteParticipants(Address[] addresses, CallParams params) {
        if (state != State.Created || addresses == null || addresses.length == 0) {
            return -1;
        }
        for (Address address : addresses) {
            addParticipant(core.inviteAddressWithParams(address, params));
        }
        return 0;
    }

    public int removeParticipant(Address address) {
        if (address == null) {
            return -1;
        }
        for (Call call : calls) {
            if (address.asStringUriOnly().equalsIgnoreCase(call.getRemoteAddress().asStringUriOnly())) {
                calls.remove(call);
                call.conference = null;
                call.terminate();
                return 0;
            }
        }
        return -1;
    }

    int terminate() {
        if (state == State.Terminated) {
            return -1;
        }
        state = State.Terminated;
        for (Call call : calls) {
            call.conference = null;
            call.terminate();
        }
        calls.clear();
        return 0;
    }
}
