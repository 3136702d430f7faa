// Stands in for the Linphone SDK's CallLog: how a call ended.
package org.linphone.core;

public final class CallLog {
    private volatile Call.Status status;

    CallLog() {
    }

    public Call.Status getStatus() {
        return status;
    }

    void setStatus(Call.Status status) {
        this.status = status;
    }
}
