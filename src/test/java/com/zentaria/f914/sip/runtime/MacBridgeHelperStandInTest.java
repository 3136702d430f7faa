package com.zentaria.f914.sip.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.f914.sip.runtime.bridge.HelperBridgeCommand;
import com.zentaria.f914.sip.runtime.bridge.HelperBridgeRequest;
import com.zentaria.f914.sip.runtime.bridge.MacSipBridgeClient;
import com.zentaria.f914.sip.runtime.impl.MacExternalBridgeSipAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * The bridge adapter against the SIP helper stand-in (BELIEVE_SIP_MAC_HELPER, set by the pom): a
 * call to a second helper, driven here through the program's bridge client, and a call to a number
 * nobody registered.
 */
class MacBridgeHelperStandInTest {

    /**
     * Callbacks may arrive on another thread while await polls, so both lists are copy-on-write.
     */
    private final List<SipRegistrationState> registrations = new CopyOnWriteArrayList<>();
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Test
    void callReachesAnotherHelperAndAnUnknownNumberFails() throws Exception {
        MacExternalBridgeSipAdapter adapter = new MacExternalBridgeSipAdapter();
        // If the helper is missing, the failure message carries the adapter's own reason.
        assertTrue(adapter.isSupported(), adapter.getUnsupportedReason());
        adapter.initialize("test", new SipPlatformAdapter.SipPlatformCallback() {
            @Override
            public void onRegistrationStateChanged(SipRegistrationState state, String message) {
                registrations.add(state);
            }

            @Override
            public void onCallStateChanged(SipPlatformCallState state, String message, String remoteAddress) {
                calls.add(state + " " + message + " " + remoteAddress);
            }

            @Override
            public void onAudioDeviceChanged(String deviceToken) {
            }

            @Override
            public void onMessageReceived(String from, String content) {
            }
        });
        assertTrue(adapter.register("71001", "pw", "sip.test.example:5060"));
        await(() -> registrations.contains(SipRegistrationState.OK));
        // The exact order matters: OTHER is always reported before OK.
        assertEquals(List.of(SipRegistrationState.OTHER, SipRegistrationState.OK), registrations);

        // A second client registers as the callee on the same server, so the adapter has someone
        // to call.
        MacSipBridgeClient peer = new MacSipBridgeClient();
        assertTrue(peer.send(new HelperBridgeRequest(HelperBridgeCommand.REGISTER)
                .put("sipAccount", "71012").put("sipPassword", "pw").put("server", "sip.test.example")).isSuccess());

        // A bare number is dialled. The expected remote address shows the server being appended.
        adapter.makeCall("71012");
        // Answering before the callee sees the incoming call would fail, so the test waits for
        // that state first.
        await(() -> "IncomingReceived".equals(MacSipBridgeClient.readString(
                peer.send(new HelperBridgeRequest(HelperBridgeCommand.GET_CALL_STATE)), "state")));
        assertTrue(peer.send(new HelperBridgeRequest(HelperBridgeCommand.ANSWER_CALL)).isSuccess());
        // Four events: init, progress, ringing and streams running.
        await(() -> calls.size() == 4);
        assertTrue(adapter.isInCall());
        assertEquals("sip:71012@sip.test.example", adapter.getCurrentRemoteAddress());
        // Muting and DTMF add no call events, since the exact list below has none for them.
        adapter.setMicrophoneMuted(true);
        adapter.sendDtmf('5');

        assertTrue(peer.send(new HelperBridgeRequest(HelperBridgeCommand.HANGUP_CALL)).isSuccess());
        // Hanging up from the peer adds END and RELEASED, bringing the total to six.
        await(() -> calls.size() == 6);
        assertFalse(adapter.isInCall());

        // Nobody registered this number. The expected remote address shows the port is not kept.
        adapter.makeCall("71099@sip.test.example:5060");
        // The failed call adds init, progress, error and released, bringing the total to ten.
        await(() -> calls.size() == 10);
        String remote = " sip:71012@sip.test.example";
        String unknown = " sip:71099@sip.test.example";
        assertEquals(List.of(
                "OUTGOING_INIT OutgoingInit" + remote,
                "OUTGOING_PROGRESS OutgoingProgress" + remote,
                "OUTGOING_RINGING OutgoingRinging" + remote,
                "STREAMS_RUNNING StreamsRunning" + remote,
                "END End callLogStatus=success" + remote,
                "RELEASED Released callLogStatus=success" + remote,
                "OUTGOING_INIT OutgoingInit" + unknown,
                "OUTGOING_PROGRESS OutgoingProgress" + unknown,
                "ERROR Error callLogStatus=aborted" + unknown,
                "RELEASED Released callLogStatus=aborted" + unknown), calls);
        adapter.unregister();
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 100 ms and fails with "timed out" after 60 seconds.
     */
    private static void await(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000L;
        while (!condition.holds()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(100);
        }
    }
}
