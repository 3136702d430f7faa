/*
 * Drives SIP calls through an external macOS helper process that a bridge client reaches. Each
 * public command becomes a HelperBridgeRequest sent by sendChecked, which turns a null, failed or
 * throwing exchange into UnsupportedOperationException. initialize stores the callback, sends
 * INITIALIZE, and then starts one daemon thread. Every 500 ms that thread polls registration
 * state, call state, output devices and input devices, in that order, and reports only changes
 * through the callback. The last-seen values kept in volatile fields are shared between the poller
 * and callers. The output-device poll reads lastCallState, which the call-state poll writes
 * earlier in the same round.
 */
package com.zentaria.f914.sip.runtime.impl;

import com.zentaria.f914.sip.runtime.SipAudioDevice;
import com.zentaria.f914.sip.runtime.SipPlatformAdapter;
import com.zentaria.f914.sip.runtime.SipPlatformCallState;
import com.zentaria.f914.sip.runtime.SipRegistrationState;
import com.zentaria.f914.sip.runtime.bridge.HelperBridgeCommand;
import com.zentaria.f914.sip.runtime.bridge.HelperBridgeRequest;
import com.zentaria.f914.sip.runtime.bridge.HelperBridgeResponse;
import com.zentaria.f914.sip.runtime.bridge.MacSipBridgeClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacExternalBridgeSipAdapter implements SipPlatformAdapter {
    private static final Logger logger = LoggerFactory.getLogger(MacExternalBridgeSipAdapter.class);
    private static final String TAG = "[BelieveTrace][MacExternalBridgeSipAdapter]";
    private static final Gson GSON = new Gson();

    /**
     * Every bridge exchange in this class goes through this client. isSupported and
     * getUnsupportedReason also ask it whether the helper can be reached.
     */
    private final MacSipBridgeClient bridgeClient = new MacSipBridgeClient();


    /**
     * Set by initialize. The poller does not read this field; it uses the callback that was passed
     * to startPolling and captured in its task.
     */
    private volatile SipPlatformCallback currentCallback;

    // 轮询相关
    private volatile SipRegistrationState lastRegState;
    /**
     * Changes only when a mapped, non-null state differs from the stored one. An idle state maps
     * to null, so after a call this keeps the last non-idle state, such as END or RELEASED.
     */
    private volatile SipPlatformCallState lastCallState;
    private volatile String lastCallLogStatus;
    private volatile String lastRemoteAddress;
    /**
     * Signatures are the toString of the last reported list. List.toString never returns an empty
     * string, so the first poll always counts as a change and reports the initial lists.
     */
    private volatile String lastAudioDevicesSignature = "";
    private volatile String lastAudioInputDevicesSignature = "";
    /**
     * The last reported output list, kept as an immutable copy. restoreOutputAfterRemovedDevice
     * compares it with the next list to find a current device that has disappeared.
     */
    private volatile List<SipAudioDevice> lastAudioDevices = List.of();
    /**
     * A single daemon thread runs the poll rounds one after another, so rounds never overlap, and
     * the thread does not keep the JVM alive.
     */
    private final java.util.concurrent.ScheduledExecutorService poller =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "sip-mac-poller");
                t.setDaemon(true);
                return t;
            });
    /**
     * Written only by startPolling. A done or cancelled future lets polling be scheduled again.
     */
    private java.util.concurrent.ScheduledFuture<?> pollerFuture;

    @Override
    public void initialize(String appName, SipPlatformCallback callback) {
        this.currentCallback = callback;
        logger.info("{} initialize appName={}", TAG, appName);

        // If INITIALIZE fails, sendChecked throws before startPolling runs, so no polling starts.
        sendChecked(new HelperBridgeRequest(HelperBridgeCommand.INITIALIZE)
                .put("appName", appName));

        startPolling(callback);
    }

    @Override
    public boolean register(String sipAccount, String sipPassword, String server) {
        // Account, password and server are trimmed, and a null becomes an empty string, before
        // they are sent.
        String normalizedAccount = normalizeBridgeValue(sipAccount);
        String normalizedPassword = normalizeBridgeValue(sipPassword);
        String normalizedServer = normalizeBridgeValue(server);
        logger.info("{} register account={} server={}", TAG, normalizedAccount, normalizedServer);
        HelperBridgeResponse response = sendChecked(new HelperBridgeRequest(HelperBridgeCommand.REGISTER)
                .put("sipAccount", normalizedAccount)
                .put("sipPassword", normalizedPassword)
                .put("server", normalizedServer));
        // The method returns only the helper's "registered" flag. Later registration changes
        // arrive through the poller, not here.
        boolean registered = MacSipBridgeClient.readBoolean(response, "registered");
        logger.info("{} register returned={}", TAG, registered);
        return registered;
    }

    @Override
    public void makeCall(String target) {
        String normalizedTarget = normalizeBridgeValue(target);
        logger.info("{} makeCall target={}", TAG, normalizedTarget);
        sendChecked(new HelperBridgeRequest(HelperBridgeCommand.MAKE_CALL)
                .put("target", normalizedTarget));
    }

    @Override
    public void inviteConference(List<String> targets) {
        // A null list is sent as an empty CSV. Elements are neither trimmed nor filtered, so
        // ["a","b"] becomes "a,b" as given.
        String joinedTargets = targets == null ? "" : String.join(",", targets);
        logger.info("{} inviteConference targets={}", TAG, joinedTargets);
        sendChecked(new HelperBridgeRequest(HelperBridgeCommand.INVITE_CONFERENCE)
                .put("targetsCsv", joinedTargets));
    }

    @Override
    public void removeConferenceParticipant(String target) {
        String normalizedTarget = normalizeBridgeValue(target);
        logger.info("{} removeConferenceParticipant target={}", TAG, normalizedTarget);
        sendChecked(new HelperBridgeRequest(HelperBridgeCommand.REMOVE_CONFERENCE_PARTICIPANT)
                .put("target", normalizedTarget));
    }

    @Override
    public void answerCall() {
        logger.info("{} answerCall", TAG);
        sendChecked(new HelperBridgeRequest(HelperBridgeCommand.ANSWER_CALL));
    }

    @Override
    public void hangupCall() {
        logger.info("{} hangupCall", TAG);
        sendChecked(new HelperBridgeRequest(HelperBridgeCommand.HANGUP_CALL));
    }

    @Override
    public void unregister() {
        logger.info("{} unregister", TAG);
        sendChecked(new HelperBridgeRequest(HelperBridgeCommand.UNREGISTER));
    }

    @Override
    public void setMicrophoneMuted(boolean muted) {
        logger.info("{} setMicrophoneMuted muted={}", TAG, muted);
        sendChecked(new HelperBridgeRequest(HelperBridgeCommand.SET_MIC_MUTED)
                .put("muted", muted));
    }

    @Override
    public List<SipAudioDevice> getAudioDevices() {
        HelperBridgeResponse response = sendChecked(new HelperBridgeRequest(HelperBridgeCommand.GET_AUDIO_DEVICES));
        return parseAudioDevices(MacSipBridgeClient.readString(response, "devicesJson"));
    }

    @Override
    public void setAudioDevice(String deviceId) {
        // A blank id is rejected before any bridge request is made.
        if (StringUtils.isBlank(deviceId)) {
            throw new IllegalArgumentException("Audio device id is blank");
        }
        sendChecked(new HelperBridgeRequest(HelperBridgeCommand.SET_AUDIO_DEVICE)
                .put("deviceId", deviceId));
        logger.info("{} output audio device selected id={}", TAG, deviceId);
    }

    @Override
    public List<SipAudioDevice> getAudioInputDevices() {
        HelperBridgeResponse response = sendChecked(new HelperBridgeRequest(HelperBridgeCommand.GET_AUDIO_INPUT_DEVICES));
        return parseAudioDevices(MacSipBridgeClient.readString(response, "devicesJson"));
    }

    @Override
    public void setAudioInputDevice(String deviceId) {
        if (StringUtils.isBlank(deviceId)) {
            throw new IllegalArgumentException("Audio input device id is blank");
        }
        sendChecked(new HelperBridgeRequest(HelperBridgeCommand.SET_AUDIO_INPUT_DEVICE)
                .put("deviceId", deviceId));
        logger.info("{} input audio device selected id={}", TAG, deviceId);
    }

    @Override
    public void sendDtmf(char digit) {
        // The DTMF trace logs a send stage, then a success or an error stage, and the original
        // exception is rethrown unchanged.
        logger.info("{} [DTMF_TRACE] stage=mac_adapter_send digit={}", TAG, digit);
        try {
            sendChecked(new HelperBridgeRequest(HelperBridgeCommand.SEND_DTMF)
                    .put("digit", String.valueOf(digit)));
            logger.info("{} [DTMF_TRACE] stage=mac_adapter_success digit={}", TAG, digit);
        } catch (RuntimeException e) {
            logger.warn("{} [DTMF_TRACE] stage=mac_adapter_error digit={} message={}", TAG, digit, e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public boolean isInCall() {
        HelperBridgeResponse response = sendChecked(new HelperBridgeRequest(HelperBridgeCommand.IS_IN_CALL));
        return MacSipBridgeClient.readBoolean(response, "inCall");
    }

    @Override
    public String getCurrentRemoteAddress() {
        HelperBridgeResponse response = sendChecked(new HelperBridgeRequest(HelperBridgeCommand.GET_CURRENT_REMOTE_ADDRESS));
        return MacSipBridgeClient.readString(response, "remoteAddress");
    }

    @Override
    public boolean isSupported() {
        return bridgeClient.isAvailable();
    }

    @Override
    public String getUnsupportedReason() {
        String reason = bridgeClient.getUnavailableReason();
        // When the client gives no reason, a fixed hint is used. sendChecked also uses this text
        // as its fallback failure message.
        return StringUtils.defaultIfBlank(reason,
                "No macOS SIP helper configured. Provide BELIEVE_SIP_MAC_HELPER or build tools/sip-mac-helper.");
    }

    // ---------- 轮询注册/通话状态 ----------
    private void startPolling(SipPlatformCallback callback) {
        // Prevents a second schedule while one is still running, so repeated initialize calls do
        // not start duplicate pollers.
        if (pollerFuture != null && !pollerFuture.isDone()) return;
        // Fixed rate with a 500 ms delay and a 500 ms period. If a round runs longer than the
        // period, the next round starts as soon as it finishes.
        pollerFuture = poller.scheduleAtFixedRate(() -> {
            // scheduleAtFixedRate suppresses all later runs once a task throws. This catch keeps
            // polling alive, but an exception in one step skips the remaining steps of that round.
            try {
                pollRegistrationState(callback);
                // Call state is polled before output devices so that the fallback check sees this
                // round's lastCallState.
                pollCallState(callback);
                pollAudioDevices(callback);
                pollAudioInputDevices(callback);
            } catch (Exception e) {
                logger.debug("{} poll error: {}", TAG, e.getMessage());
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
    }

    private void pollAudioDevices(SipPlatformCallback callback) {
        // Goes through sendChecked, so a failed request throws and ends the round before input
        // devices are polled.
        List<SipAudioDevice> devices = getAudioDevices();
        String signature = devices.toString();
        if (!signature.equals(lastAudioDevicesSignature)) {
            List<SipAudioDevice> previousDevices = lastAudioDevices;
            // On the first change the previous list is empty, so no fallback can be applied.
            boolean fallbackApplied = restoreOutputAfterRemovedDevice(previousDevices, devices);
            if (fallbackApplied) {
                // Switching the output changes the helper's current flags, so the list is fetched
                // again. That way the stored signature and the callback reflect the new selection,
                // and the next poll does not report the switch a second time.
                devices = getAudioDevices();
                logger.info("{} refreshed audio devices after output fallback count={} devices={}", TAG, devices.size(), devices);
            }
            lastAudioDevices = List.copyOf(devices);
            // The signature is recomputed from the possibly refreshed list, not from the signature
            // taken earlier.
            lastAudioDevicesSignature = devices.toString();
            logger.info("{} audio devices changed count={} devices={}", TAG, devices.size(), devices);
            callback.onAudioDevicesChanged(devices);
        }
    }

    /**
     * Returns true only when a fallback output was actually set. If no call is active, no physical
     * current device vanished, no usable fallback exists, or setting it fails, the result is
     * false.
     */
    private boolean restoreOutputAfterRemovedDevice(List<SipAudioDevice> previousDevices, List<SipAudioDevice> currentDevices) {
        if (!isActiveCallState(lastCallState)) {
            return false;
        }
        // Looks for a device that was current and physical in the previous list and whose id is
        // absent now. For example, previous [headset(current), built-in speaker] and current
        // [built-in speaker] yield the headset id.
        Optional<String> removedCurrentId = previousDevices.stream()
                .filter(SipAudioDevice::current)
                .filter(MacExternalBridgeSipAdapter::isPhysicalOutputDevice)
                .map(SipAudioDevice::id)
                .filter(id -> currentDevices.stream().noneMatch(device -> device.id().equals(id)))
                .findFirst();
        if (removedCurrentId.isEmpty()) {
            return false;
        }

        Optional<SipAudioDevice> fallback = chooseOutputFallback(currentDevices);
        if (fallback.isEmpty()) {
            logger.warn("{} active output device removed id={} but no fallback output is available", TAG, removedCurrentId.get());
            return false;
        }
        SipAudioDevice fallbackDevice = fallback.get();
        logger.info("{} active output device removed id={} fallbackId={} fallbackName={}",
                TAG,
                removedCurrentId.get(),
                fallbackDevice.id(),
                fallbackDevice.name());
        try {
            // setAudioDevice rejects a blank id with IllegalArgumentException, which this
            // RuntimeException catch also covers.
            setAudioDevice(fallbackDevice.id());
            return true;
        } catch (RuntimeException e) {
            logger.warn("{} failed to restore output fallback id={}", TAG, fallbackDevice.id(), e);
            return false;
        }
    }

    /**
     * Picks the usable device with the highest outputFallbackRank. Stream.max keeps the earlier
     * element on ties, so list order breaks ties. A null list gives empty.
     */
    static Optional<SipAudioDevice> chooseOutputFallback(List<SipAudioDevice> devices) {
        return devices == null ? Optional.empty() : devices.stream()
                .filter(SipAudioDevice::isUsable)
                .max(Comparator.comparingInt(MacExternalBridgeSipAdapter::outputFallbackRank));
    }

    /**
     * Scores matches in the lower-cased id, name and type. For example, a non-current "Built-in
     * Speakers" scores 100 + 50 = 150, while a current USB headset with no keyword matches scores
     * 20.
     */
    private static int outputFallbackRank(SipAudioDevice device) {
        String value = (device.id() + " " + device.name() + " " + device.type()).toLowerCase();
        int rank = 0;
        if (value.contains("builtin") || value.contains("built-in")) {
            rank += 100;
        }
        if (value.contains("speaker")) {
            rank += 50;
        }
        if (device.current()) {
            rank += 20;
        }
        if (value.contains("default playback")) {
            rank += 10;
        }
        return rank;
    }

    /**
     * Null or unusable devices are excluded, as are virtual default entries: those whose text
     * contains "default playback" or whose type is "default", as set by
     * normalizeMacAudioDeviceType.
     */
    static boolean isPhysicalOutputDevice(SipAudioDevice device) {
        if (device == null || !device.isUsable()) {
            return false;
        }
        String value = (device.id() + " " + device.name() + " " + device.type()).toLowerCase(Locale.ROOT);
        return !value.contains("default playback") && !"default".equalsIgnoreCase(device.type());
    }

    /**
     * END, RELEASED, ERROR, OTHER and null do not count as active, so no output fallback happens
     * outside these states.
     */
    private static boolean isActiveCallState(SipPlatformCallState state) {
        return state == SipPlatformCallState.INCOMING_RECEIVED
                || state == SipPlatformCallState.OUTGOING_INIT
                || state == SipPlatformCallState.OUTGOING_PROGRESS
                || state == SipPlatformCallState.OUTGOING_RINGING
                || state == SipPlatformCallState.STREAMS_RUNNING;
    }

    /**
     * Input changes are only reported; unlike outputs, no fallback is attempted for a removed
     * input.
     */
    private void pollAudioInputDevices(SipPlatformCallback callback) {
        List<SipAudioDevice> devices = getAudioInputDevices();
        String signature = devices.toString();
        if (!signature.equals(lastAudioInputDevicesSignature)) {
            lastAudioInputDevicesSignature = signature;
            logger.info("{} audio input devices changed count={} devices={}", TAG, devices.size(), devices);
            callback.onAudioInputDevicesChanged(devices);
        }
    }

    /**
     * A blank string gives an empty list. Malformed JSON, a non-array, or a bad field value is
     * caught and also gives an empty list with a warning, so one bad entry empties the whole
     * result.
     */
    private static List<SipAudioDevice> parseAudioDevices(String json) {
        if (StringUtils.isBlank(json)) {
            return List.of();
        }
        try {
            JsonArray array = GSON.fromJson(json, JsonArray.class);
            List<SipAudioDevice> devices = new ArrayList<>();
            for (JsonElement element : array) {
                // Non-object array entries are skipped instead of failing the parse.
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject object = element.getAsJsonObject();
                String id = getJsonString(object, "id");
                String name = getJsonString(object, "name");
                SipAudioDevice device = new SipAudioDevice(
                        id,
                        name,
                        normalizeMacAudioDeviceType(id, name, getJsonString(object, "type")),
                        object.has("current") && object.get("current").getAsBoolean()
                );
                // Only devices that pass isUsable are kept, and the result is returned as an
                // immutable copy.
                if (device.isUsable()) {
                    devices.add(device);
                }
            }
            return List.copyOf(devices);
        } catch (RuntimeException e) {
            logger.warn("{} unable to parse audio device list", TAG, e);
            return List.of();
        }
    }

    private static String getJsonString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing or JSON null key reads as an empty string. A non-primitive value may throw
        // from getAsString, and parseAudioDevices handles that.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /**
     * Marks helper entries as "default" when the id or name contains "default playback" or
     * "default capture". For example, the name "Default Playback Device" gives "default".
     * Otherwise the given type is kept, with null becoming "".
     */
    static String normalizeMacAudioDeviceType(String id, String name, String type) {
        String identity = (StringUtils.defaultString(id) + " "
                + StringUtils.defaultString(name)).toLowerCase(Locale.ROOT);
        if (identity.contains("default playback") || identity.contains("default capture")) {
            return "default";
        }
        return StringUtils.defaultString(type);
    }

    private void pollRegistrationState(SipPlatformCallback callback) throws Exception {
        // Uses the bridge client directly instead of sendChecked, so an unsuccessful response is
        // skipped quietly. Exceptions from send still reach the poll loop.
        HelperBridgeResponse resp = bridgeClient.send(new HelperBridgeRequest(HelperBridgeCommand.GET_REGISTRATION_STATE));
        if (resp == null || !resp.isSuccess()) {
            logger.debug("{} [poll] regState resp=null/fail", TAG);
            return;
        }
        String stateStr = MacSipBridgeClient.readString(resp, "state");
        SipRegistrationState regState = mapRegistrationState(stateStr);
        // A "none" state maps to null and is never reported. Only a change from the last reported
        // state fires the callback.
        if (regState != null && regState != lastRegState) {
            lastRegState = regState;
            logger.info("{} regState changed -> {} (raw={})", TAG, regState, stateStr);
            callback.onRegistrationStateChanged(regState, stateStr);
        }
    }

    /**
     * Reports when the mapped state is non-null and the state, the call-log status or the remote
     * address has changed. An idle state maps to null, so it fires nothing and leaves the stored
     * values untouched.
     */
    private void pollCallState(SipPlatformCallback callback) throws Exception {
        HelperBridgeResponse resp = bridgeClient.send(new HelperBridgeRequest(HelperBridgeCommand.GET_CALL_STATE));
        if (resp == null || !resp.isSuccess()) {
            logger.debug("{} [poll] callState resp=null/fail", TAG);
            return;
        }
        String stateStr = MacSipBridgeClient.readString(resp, "state");
        // Trimmed so that whitespace-only differences do not count as a status change.
        String callLogStatus = StringUtils.trimToEmpty(MacSipBridgeClient.readString(resp, "callLogStatus"));
        String remoteAddress = MacSipBridgeClient.readString(resp, "remoteAddress");
        SipPlatformCallState callState = mapCallState(stateStr);
                boolean callStateChanged = callState != null && callState != lastCallState;
                // A null lastCallLogStatus is compared as empty, so an empty status on the first
                // poll does not count as a change.
                boolean callLogStatusChanged = !StringUtils.equals(callLogStatus, StringUtils.defaultString(lastCallLogStatus));
                // When the call-state response has no remote address, it is looked up separately.
                // A failed lookup is logged and the address stays blank for this round.
                if (StringUtils.isBlank(remoteAddress)) {
                    try {
                        HelperBridgeResponse remoteResp = bridgeClient.send(new HelperBridgeRequest(HelperBridgeCommand.GET_CURRENT_REMOTE_ADDRESS));
                        if (remoteResp != null && remoteResp.isSuccess()) {
                            remoteAddress = MacSipBridgeClient.readString(remoteResp, "remoteAddress");
                        }
                    } catch (Exception e) {
                        logger.debug("{} [poll] remoteAddress lookup failed state={}", TAG, stateStr, e);
                    }
                }
                boolean remoteAddressChanged = !StringUtils.equals(StringUtils.defaultString(remoteAddress), StringUtils.defaultString(lastRemoteAddress));
                if (callState != null && (callStateChanged || callLogStatusChanged || remoteAddressChanged)) {
                    // lastCallState moves only on a real state change, while the status and
                    // address are recorded every time the callback fires.
                    if (callStateChanged) {
                        lastCallState = callState;
                    }
                    lastCallLogStatus = callLogStatus;
                    lastRemoteAddress = remoteAddress;
                    String callbackMessage = composeCallStateMessage(stateStr, callLogStatus);
                    logger.info("{} callState update -> {} (raw={} callLogStatus={} remoteAddress={} stateChanged={} callLogStatusChanged={} remoteAddressChanged={})",
                            TAG,
                            callState,
                            stateStr,
                            callLogStatus,
                            remoteAddress,
                            callStateChanged,
                            callLogStatusChanged,
                            remoteAddressChanged);
                    callback.onCallStateChanged(callState, callbackMessage, remoteAddress);
                }
    }

    /**
     * Appends the call-log status unless it is blank or "none" in any case. For example,
     * ("StreamsRunning", "Success") gives "StreamsRunning callLogStatus=Success", and ("End",
     * "none") gives "End".
     */
    private static String composeCallStateMessage(String stateStr, String callLogStatus) {
        String normalizedState = StringUtils.defaultString(stateStr);
        String normalizedCallLogStatus = StringUtils.trimToEmpty(callLogStatus);
        if (normalizedCallLogStatus.isEmpty() || "none".equalsIgnoreCase(normalizedCallLogStatus)) {
            return normalizedState;
        }
        return normalizedState + " callLogStatus=" + normalizedCallLogStatus;
    }

    /**
     * Null and "none" give null, which means nothing is reported. An empty or unknown token gives
     * OTHER.
     */
    private static SipRegistrationState mapRegistrationState(String state) {
        if (state == null) return null;
        switch (normalizeStateToken(state)) {
            case "none":
                return null;
            case "ok":
                return SipRegistrationState.OK;
            case "failed":
                return SipRegistrationState.FAILED;
            default:
                return SipRegistrationState.OTHER;
        }
    }

    /**
     * The helper's text is matched after normalizeStateToken, so "CallState.Streams_Running" maps
     * to STREAMS_RUNNING. Idle and null give null, and anything unmatched, including an empty
     * string, gives OTHER.
     */
    private static SipPlatformCallState mapCallState(String state) {
        if (state == null) return null;
        switch (normalizeStateToken(state)) {
            case "idle":
                return null;
            case "incomingreceived":
                return SipPlatformCallState.INCOMING_RECEIVED;
            case "outgoinginit":
                return SipPlatformCallState.OUTGOING_INIT;
            case "outgoingprogress":
                return SipPlatformCallState.OUTGOING_PROGRESS;
            case "outgoingringing":
                return SipPlatformCallState.OUTGOING_RINGING;
            case "streamsrunning":
                return SipPlatformCallState.STREAMS_RUNNING;
            case "end":
                return SipPlatformCallState.END;
            case "released":
                return SipPlatformCallState.RELEASED;
            case "error":
                return SipPlatformCallState.ERROR;
            default:
                return SipPlatformCallState.OTHER;
        }
    }

    /**
     * Keeps the part after the last '.' and then after the last ':', drops '_' and '-', trims and
     * lower-cases. For example, "Call.State:OUTGOING-RINGING" becomes "State:OUTGOING-RINGING",
     * then "OUTGOING-RINGING", then "outgoingringing". A trailing '.' or ':' with nothing after it
     * is left in place.
     */
    private static String normalizeStateToken(String state) {
        String normalized = StringUtils.defaultString(state).trim();
        if (normalized.isEmpty()) {
            return "";
        }
        int dotIndex = normalized.lastIndexOf('.');
        if (dotIndex >= 0 && dotIndex + 1 < normalized.length()) {
            normalized = normalized.substring(dotIndex + 1);
        }
        int colonIndex = normalized.lastIndexOf(':');
        if (colonIndex >= 0 && colonIndex + 1 < normalized.length()) {
            normalized = normalized.substring(colonIndex + 1);
        }
        return normalized
                .replace("_", "")
                .replace("-", "")
                .trim()
                .toLowerCase();
    }

    /**
     * Trims the value and turns null into an empty string, so the bridge never receives null for
     * these fields.
     */
    static String normalizeBridgeValue(String value) {
        return StringUtils.trimToEmpty(value);
    }

    /**
     * Every public command funnels through here. A null or unsuccessful response becomes
     * UnsupportedOperationException with the described failure, or the unsupported reason when
     * that is blank. Any other exception is wrapped with the same fallback message and kept as the
     * cause.
     */
    private HelperBridgeResponse sendChecked(HelperBridgeRequest request) {
        try {
            HelperBridgeResponse response = bridgeClient.send(request);
            if (response == null || !response.isSuccess()) {
                String failure = MacSipBridgeClient.describeFailure(response, getUnsupportedReason());
                throw new UnsupportedOperationException(StringUtils.defaultIfBlank(failure, getUnsupportedReason()));
            }
            return response;
        } catch (Exception e) {
            // The catch also receives the exception thrown inside the try, so it is rethrown as is
            // instead of being wrapped a second time.
            if (e instanceof UnsupportedOperationException) {
                throw (UnsupportedOperationException) e;
            }
            String message = StringUtils.defaultIfBlank(e.getMessage(), getUnsupportedReason());
            throw new UnsupportedOperationException(message, e);
        }
    }
}
