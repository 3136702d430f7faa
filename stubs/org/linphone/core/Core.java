// Stands in for the Linphone SDK's Core: accounts, calls and audio devices without network or media.
// Registration succeeds for an account whose credentials were added; calls are routed between the
// cores of this process by the user@domain they registered. Listeners run on the thread that calls
// iterate().
package org.linphone.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public final class Core {
    private static final Map<String, Core> REGISTERED = new ConcurrentHashMap<>();

    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> events = new ConcurrentLinkedQueue<>();
    private final List<Account> accounts = new CopyOnWriteArrayList<>();
    private final List<AuthInfo> authInfos = new CopyOnWriteArrayList<>();
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final Map<String, Object> settings = new ConcurrentHashMap<>();
    private final Map<ToneID, String> tones = new ConcurrentHashMap<>();
    /**
     * A fixed list here, while the SDK's list depends on the codecs it was built with.
     */
    private final PayloadType[] audioPayloadTypes = {
            new PayloadType("PCMU", 8000), new PayloadType("PCMA", 8000), new PayloadType("G729", 8000),
            new PayloadType("opus", 48000), new PayloadType("speex", 16000)};
    private final PayloadType[] videoPayloadTypes = {new PayloadType("VP8", 90000), new PayloadType("H264", 90000)};
    private volatile List<AudioDevice> audioDevices = List.of();
    private volatile AudioDevice outputDevice;
    private volatile AudioDevice inputDevice;
    private volatile AudioDevice defaultOutputDevice;
    private volatile AudioDevice defaultInputDevice;
    private volatile Account defaultAccount;
    private volatile Call currentCall;
    private volatile Transports transports = new Transports();
    private volatile boolean micEnabled = true;
    private volatile float playbackGainDb;
    private volatile int incTimeout = 30;
    private volatile boolean started;

    Core() {
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListenerStub listener) {
        listeners.remove(listener);
    }

    /**
     * Here this only lists sound devices; the SDK's start also opens its network transports and
     * begins registering accounts.
     */
    public void start() {
        started = true;
        reloadSoundDevices();
    }

    /** Delivers queued events to the listeners and gives up on incoming calls left unanswered. */
    public void iterate() {
        Runnable event;
        while ((event = events.poll()) != null) {
            event.run();
        }
        long now = System.currentTimeMillis();
        for (Call call : calls) {
            if (call.getState() == Call.State.IncomingReceived && now - call.createdAtMillis > incTimeout * 1000L) {
                call.end(Reason.NotAnswered);
            }
        }
    }

    private void post(Consumer<CoreListenerStub> event) {
        events.add(() -> listeners.forEach(event));
    }

    // Settings that only shape media or signalling timing, which the stand-in does not carry.

    public void setUseRfc2833ForDtmf(boolean enabled) {
        settings.put("rfc2833Dtmf", enabled);
    }

    public void setUseInfoForDtmf(boolean enabled) {
        settings.put("infoDtmf", enabled);
    }

    public void setNetworkReachable(boolean reachable) {
        settings.put("networkReachable", reachable);
    }

    public void setUserAgent(String name, String version) {
        settings.put("userAgent", name + "/" + version);
    }

    public void setVideoCaptureEnabled(boolean enabled) {
        settings.put("videoCapture", enabled);
    }

    public void setVideoDisplayEnabled(boolean enabled) {
        settings.put("videoDisplay", enabled);
    }

    public void setIpv6Enabled(boolean enabled) {
        settings.put("ipv6", enabled);
    }

    public void setCallkitEnabled(boolean enabled) {
        settings.put("callkit", enabled);
    }

    public void setRecordAwareEnabled(boolean enabled) {
        settings.put("recordAware", enabled);
    }

    public void setNortpTimeout(int seconds) {
        settings.put("nortpTimeout", seconds);
    }

    public void setAudioJittcomp(int milliseconds) {
        settings.put("audioJittcomp", milliseconds);
    }

    public void setVideoJittcomp(int milliseconds) {
        settings.put("videoJittcomp", milliseconds);
    }

    public void setEchoCancellationEnabled(boolean enabled) {
        settings.put("echoCancellation", enabled);
    }

    public void setAudioAdaptiveJittcompEnabled(boolean enabled) {
        settings.put("audioAdaptiveJittcomp", enabled);
    }

    public void setVideoAdaptiveJittcompEnabled(boolean enabled) {
        settings.put("videoAdaptiveJittcomp", enabled);
    }

    public void setAdaptiveRateControlEnabled(boolean enabled) {
        settings.put("adaptiveRateControl", enabled);
    }

    public void setCapabilityNegotiationReinviteEnabled(boolean enabled) {
        settings.put("capabilityNegotiationReinvite", enabled);
    }

    public void setEchoLimiterEnabled(boolean enabled) {
        settings.put("echoLimiter", enabled);
    }

    public void setTone(ToneID toneId, String audioFile) {
        tones.put(toneId, audioFile == null ? "" : audioFile);
    }

    public void setTransports(Transports transports) {
        // The transports are only stored and no port is bound, unlike the SDK, which listens on
        // them.
        this.transports = transports;
    }

    public void setIncTimeout(int seconds) {
        this.incTimeout = seconds;
    }

    public void setMicEnabled(boolean enabled) {
        this.micEnabled = enabled;
    }

    public void stopDtmf() {
        // No tone is ever played locally.
    }

    public void setPlaybackGainDb(float gainDb) {
        this.playbackGainDb = gainDb;
    }

    public float getPlaybackGainDb() {
        return playbackGainDb;
    }

    public PayloadType[] getAudioPayloadTypes() {
        return audioPayloadTypes.clone();
    }

    public PayloadType[] getVideoPayloadTypes() {
        return videoPayloadTypes.clone();
    }

    PayloadType firstEnabledAudioPayloadType() {
        for (PayloadType payloadType : audioPayloadTypes) {
            if (payloadType.enabled()) {
                return payloadType;
            }
        }
        return null;
    }

    // Accounts and registration.

    public void addAuthInfo(AuthInfo info) {
        authInfos.add(info);
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    public AccountParams createAccountParams() {
        return new AccountParams();
    }

    public Account createAccount(AccountParams params) {
        return new Account(params.clone());
    }

    public void addAccount(Account account) {
        accounts.add(account);
    }

    public void removeAccount(Account account) {
        if (accounts.remove(account)) {
            unregister(account, RegistrationState.Cleared, "Account removed");
        }
        if (defaultAccount == account) {
            defaultAccount = null;
        }
    }

    public void clearAccounts() {
        for (Account account : accounts) {
            removeAccount(account);
        }
    }

    public Account[] getAccountList() {
        return accounts.toArray(new Account[0]);
    }

    public void setDefaultAccount(Account account) {
        this.defaultAccount = account;
    }

    /** Registers every account whose params ask for it and unregisters the others. */
    public void refreshRegisters() {
        for (Account account : accounts) {
            AccountParams params = account.getParams();
            Address identity = params.identityAddress();
            if (!params.registerEnabled()) {
                RegistrationState previous = account.state();
                if (previous == RegistrationState.Ok || previous == RegistrationState.Progress) {
                    unregister(account, RegistrationState.Cleared, "Unregistration done");
                } else {
                    unregister(account, RegistrationState.None, "Registration disabled");
                }
                continue;
            }
            // The result is decided at once from the local auth infos with no server. In the SDK,
            // Ok or Failed arrives only after the registrar replies, and a missing credential
            // shows up through its challenge.
            setRegistrationState(account, RegistrationState.Progress, "Registration in progress");
            if (identity == null || params.serverAddress() == null) {
                setRegistrationState(account, RegistrationState.Failed, "Identity or server address missing");
            } else if (authInfos.stream().noneMatch(info -> info.answers(identity.getUsername(), domainOf(identity)))) {
                setRegistrationState(account, RegistrationState.Failed, "Unauthorized");
            } else {
                REGISTERED.put(identity.routingKey(), this);
                setRegistrationState(account, RegistrationState.Ok, "Registration successful");
            }
        }
    }

    private static String domainOf(Address address) {
        String key = address.routingKey();
        return key.substring(key.indexOf('@') + 1);
    }

    private void unregister(Account account, RegistrationState state, String message) {
        Address identity = account.getParams().identityAddress();
        if (identity != null) {
            REGISTERED.remove(identity.routingKey(), this);
        }
        setRegistrationState(account, state, message);
    }

    private void setRegistrationState(Account account, RegistrationState state, String message) {
        account.setState(state);
        post(listener -> listener.onAccountRegistrationStateChanged(this, account, state, message));
    }

    // Calls.

    public CallParams createCallParams(Call call) {
        // The call argument is ignored; the SDK bases the params on that call, or on the core's
        // defaults when it is null.
        return new CallParams();
    }

    /**
     * Places a call. The callee is the core of this process that registered the target's
     * user@domain; with none, the call fails as Not Found.
     */
    public Call inviteAddressWithParams(Address address, CallParams params) {
        if (address == null || params == null || !params.isAudioEnabled()) {
            return null;
        }
        Account account = defaultAccount;
        Address local = account == null ? null : account.getParams().identityAddress();
        Call call = new Call(this, address, false, params);
        calls.add(call);
        currentCall = call;
        changeState(call, Call.State.OutgoingInit, "Starting outgoing call");
        changeState(call, Call.State.OutgoingProgress, "Outgoing call in progress");
        Core callee = REGISTERED.get(address.routingKey());
        // Not Found is given at once from the in-process map, where the SDK would wait for the
        // server's answer.
        if (local == null || callee == null) {
            call.finish(Call.Status.Aborted, Reason.NotFound, Call.State.Error, "Not Found");
            return call;
        }
        Call incoming = new Call(callee, local, true, callee.createCallParams(null));
        call.peer = incoming;
        incoming.peer = call;
        callee.calls.add(incoming);
        callee.currentCall = incoming;
        callee.changeState(incoming, Call.State.IncomingReceived, "Incoming call");
        changeState(call, Call.State.OutgoingRinging, "Remote ringing");
        return call;
    }

    void changeState(Call call, Call.State state, String message) {
        call.state = state;
        if (state == Call.State.Released) {
            calls.remove(call);
            if (currentCall == call) {
                currentCall = calls.isEmpty() ? null : calls.get(calls.size() - 1);
            }
        }
        post(listener -> listener.onCallStateChanged(this, call, state, message));
    }

    public Call getCurrentCall() {
        return currentCall;
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    // Conferences.

    public ConferenceParams createConferenceParams(Conference conference) {
        return new ConferenceParams();
    }

    public Conference createConferenceWithParams(ConferenceParams params) {
        return params == null ? null : new Conference(this);
    }

    public boolean isInConference() {
        Call call = currentCall;
        return call != null && call.getConference() != null;
    }

    public int terminateConference() {
        Call call = currentCall;
        Conference conference = call == null ? null : call.getConference();
        return conference == null ? -1 : conference.terminate();
    }

    // Audio devices.

    /** Lists the sound system's mixers that can play or record; the first of each kind is the default. */
    public void reloadSoundDevices() {
        List<AudioDevice> found = new ArrayList<>();
        Map<String, Integer> seen = new HashMap<>();
        try {
            for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                Mixer mixer = AudioSystem.getMixer(info);
                boolean play = supports(mixer.getSourceLineInfo(), SourceDataLine.class);
                boolean record = supports(mixer.getTargetLineInfo(), TargetDataLine.class);
                if (play || record) {
                    int n = seen.merge(info.getName(), 1, Integer::sum);
                    String id = "javasound:" + info.getName() + (n > 1 ? "#" + n : "");
                    found.add(new AudioDevice(id, info.getName(), play, record));
                }
            }
        } catch (RuntimeException | LinkageError e) {
            // A machine without a sound system has no devices.
        }
        boolean changed = !found.equals(audioDevices);
        audioDevices = List.copyOf(found);
        defaultOutputDevice = keepOrFirst(defaultOutputDevice, AudioDevice.Capabilities.CapabilityPlay);
        defaultInputDevice = keepOrFirst(defaultInputDevice, AudioDevice.Capabilities.CapabilityRecord);
        outputDevice = outputDevice != null && audioDevices.contains(outputDevice) ? outputDevice : null;
        inputDevice = inputDevice != null && audioDevices.contains(inputDevice) ? inputDevice : null;
        if (changed && started) {
            post(listener -> listener.onAudioDevicesListUpdated(this));
        }
    }

    private static boolean supports(Line.Info[] lines, Class<?> lineClass) {
        for (Line.Info line : lines) {
            if (line instanceof DataLine.Info && lineClass.isAssignableFrom(line.getLineClass())) {
                return true;
            }
        }
        return false;
    }

    private AudioDevice keepOrFirst(AudioDevice device, AudioDevice.Capabilities capability) {
        if (device != null && audioDevices.contains(device)) {
            return device;
        }
        return audioDevices.stream().filter(d -> d.hasCapability(capability)).findFirst().orElse(null);
    }

    public AudioDevice[] getExtendedAudioDevices() {
        return audioDevices.toArray(new AudioDevice[0]);
    }

    public AudioDevice getOutputAudioDevice() {
        return outputDevice;
    }

    public AudioDevice getInputAudioDevice() {
        return inputDevice;
    }

    public AudioDevice getDefaultOutputAudioDevice() {
        return defaultOutputDevice;
    }

    public AudioDevice getDefaultInputAudioDevice() {
        return defaultInputDevice;
    }

    public void setOutputAudioDevice(AudioDevice device) {
        if (device != null && device.hasCapability(AudioDevice.Capabilities.CapabilityPlay) && !device.equals(outputDevice)) {
            outputDevice = device;
            post(listener -> listener.onAudioDeviceChanged(this, device));
        }
    }

    public void setInputAudioDevice(AudioDevice device) {
        if (device != null && device.hasCapability(AudioDevice.Capabilities.CapabilityRecord) && !device.equals(inputDevice)) {
            inputDevice = device;
            post(listener -> listener.onAudioDeviceChanged(this, device));
        }
    }

    public void setDefaultOutputAudioDevice(AudioDevice device) {
        if (device != null && device.hasCapability(AudioDevice.Capabilities.CapabilityPlay)) {
            defaultOutputDevice = device;
        }
    }

    public void setDefaultInputAudioDevice(AudioDevice device) {
        if (device != null && device.hasCapability(AudioDevice.Capabilities.CapabilityRecord)) {
            defaultInputDevice = device;
        }
    }
}
