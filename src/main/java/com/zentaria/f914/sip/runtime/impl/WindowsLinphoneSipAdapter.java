/*
 * Adapts the Linphone SIP core to the SipPlatformAdapter interface on Windows. It finds and
 * validates a native Linphone runtime on disk, creates one configured Core, and drives it from a
 * background iterate thread. Core listener events are turned into SipPlatformCallback calls.
 * Public methods and the iterate loop share one fair lock around native core calls, and
 * initialize, register and unregister also synchronize on the instance. initialize must run first:
 * until the core exists, other methods throw IllegalStateException, return early, or return empty
 * results.
 */
package com.zentaria.f914.sip.runtime.impl;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.sip.runtime.SipAudioDevice;
import com.zentaria.f914.sip.runtime.SipAudioDeviceKind;
import com.zentaria.f914.sip.runtime.SipPlatformAdapter;
import com.zentaria.f914.sip.runtime.SipPlatformCallState;
import com.zentaria.f914.sip.runtime.SipRegistrationState;
import com.zentaria.f914.update.WindowsPackageIdentity;
import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CallParams;
import org.linphone.core.CallStats;
import org.linphone.core.Conference;
import org.linphone.core.ConferenceParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.PayloadType;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.core.StreamType;
import org.linphone.core.ToneID;
import org.linphone.core.Transports;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windows 运行时实现。
 */
public class WindowsLinphoneSipAdapter implements SipPlatformAdapter {

    private static final Logger logger = LoggerFactory.getLogger(WindowsLinphoneSipAdapter.class);
    /**
     * Prefix put before every log message from this class, so its lines can be filtered together.
     */
    private static final String TAG = "[BelieveTrace][WindowsLinphoneSipAdapter]";
    private static final String SDK_VERSION = "5.4.43";
    /**
     * Registration lifetime sent through AccountParams.setExpires in register; unregister sends
     * UNREGISTER_EXPIRES_SECONDS instead, together with registration switched off.
     */
    private static final int REGISTER_EXPIRES_SECONDS = 600;
    private static final int UNREGISTER_EXPIRES_SECONDS = 0;
    /**
     * Longest time register blocks for an Ok or Failed registration event. If the wait runs out
     * with no event, register returns false.
     */
    private static final int REGISTER_WAIT_SECONDS = 15;
    /**
     * Longest time unregister waits for a Cleared, None or Failed event. The outcome is only
     * logged, so a timeout never raises an error.
     */
    private static final int UNREGISTER_WAIT_SECONDS = 5;
    /**
     * Passed to setIncTimeout and setNortpTimeout during initialize.
     */
    private static final int INC_TIMEOUT_SECONDS = 65;
    private static final int NO_RTP_TIMEOUT_SECONDS = 60;
    /**
     * Starting jitter-buffer sizes in milliseconds for audio and video. Adaptive jitter
     * compensation is switched on for both, so these are starting values only.
     */
    private static final int AUDIO_JITTER_MS = 160;
    private static final int VIDEO_JITTER_MS = 160;
    /**
     * Minimum gap between audio-quality samples that are logged and folded into the maxima. Stats
     * callbacks that arrive sooner are dropped.
     */
    private static final long AUDIO_QUALITY_LOG_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(2);
    /**
     * The iterate loop takes a fresh Windows endpoint snapshot at most once per interval. The loop
     * runs every 20 ms, so most iterations skip the scan.
     */
    private static final long AUDIO_ENDPOINT_SCAN_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(1);
    /**
     * Playback gain applied when the output device reports type Speaker. Every other device type
     * gets DEFAULT_PLAYBACK_GAIN_DB.
     */
    private static final float SPEAKER_PLAYBACK_GAIN_DB = 6.0f;
    private static final float DEFAULT_PLAYBACK_GAIN_DB = 0.0f;
    /**
     * A detected build below this value makes isSupported false. The system property bypass and an
     * undetectable build both skip this check.
     */
    private static final int MIN_SUPPORTED_WINDOWS_BUILD = 19041;
    /**
     * Read with Boolean.getBoolean, so only the text "true" (any letter case) turns the build
     * check off.
     */
    private static final String ALLOW_UNSUPPORTED_WINDOWS_PROPERTY = "believe.sip.allowUnsupportedWindows";
    /**
     * A non-blank value here overrides every other home-directory lookup. ensureNativeLoaded
     * writes this property and the three below after the layout passes validation.
     */
    private static final String LINPHONE_HOME_DIR_PROPERTY = "believe.linphone.home.dir";
    private static final String LINPHONE_BIN_DIR_PROPERTY = "believe.linphone.bin.dir";
    private static final String LINPHONE_SHARE_DIR_PROPERTY = "believe.linphone.share.dir";
    private static final String LINPHONE_MSPLUGINS_DIR_PROPERTY = "believe.linphone.msplugins.dir";
    /**
     * Finds the first number.number.number triple and uses group 3 as the build. For example,
     * "1.2.345" yields 345, while "10.0" has no triple and yields no match.
     */
    private static final Pattern WINDOWS_VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    /**
     * These DLLs must be regular files in the bin directory for a layout to count as valid. They
     * are also checked, by size, in the native-probe logs.
     */
    private static final String[] CORE_DLL_NAMES = {
            "bctoolbox.dll",
            "ortp.dll",
            "mediastreamer2.dll",
            "liblinphone.dll"
    };

    /**
     * Mediastreamer plugin DLLs that must exist in mediastreamer/plugins. Their temp copies are
     * size-compared in logTempLinphoneState.
     */
    private static final String[] AUDIO_PLUGIN_DLL_NAMES = {
            "libmswasapi.dll",
            "libmswebrtc.dll"
    };

    /**
     * Only jar entries under these prefixes, plus DLLs at the jar root, are copied into a
     * development runtime. mapDevelopmentEntryTarget remaps the share prefix and keeps the others
     * as they are.
     */
    private static final String[] DEV_RUNTIME_RESOURCE_PREFIXES = {
            "assets/org.linphone.core/share/",
            "mediastreamer/",
            "liblinphone/"
    };
    /**
     * Matches a DLL name at the jar root only, because no slash is allowed. The match ignores
     * case, so "Foo.DLL" matches and "x/foo.dll" does not.
     */
    private static final Pattern DEV_RUNTIME_ROOT_DLL_PATTERN = Pattern.compile("^[^/]+\\.dll$", Pattern.CASE_INSENSITIVE);

    /**
     * Process-wide and static, so the layout is validated and the DLL directory set only once
     * across all adapter instances. It stays false off Windows, so the check runs again on each
     * initialize.
     */
    private static volatile boolean nativeLoaded = false;

    /**
     * Volatile so methods that do not take the lock still see the core set by initialize. The
     * iterate loop also compares against it to skip a core that has since been replaced.
     */
    private volatile Core mCore;
    private CoreListenerStub mListener;
    private Thread mIterateThread;
    /**
     * The iterate loop keeps running only while this flag is true. startIterateThread sets it
     * before starting the thread.
     */
    private final AtomicBoolean mIterateRunning = new AtomicBoolean(false);
    /**
     * Fair lock that serializes native Core calls between caller threads and the iterate thread.
     * Waiting for registration events is done outside it, because those events are produced from
     * inside iterate.
     */
    private final ReentrantLock coreNativeLock = new ReentrantLock(true);
    private final WindowsCoreAudioEndpointProvider audioEndpointProvider = new WindowsCoreAudioEndpointProvider();
    private final WindowsAudioEndpointChangeTracker audioEndpointChangeTracker = new WindowsAudioEndpointChangeTracker();
    /**
     * Callback saved by initialize so that the iterate thread can push device-list changes it
     * finds while polling.
     */
    private SipPlatformCallback audioDeviceCallback;
    /**
     * System.nanoTime deadline before which pollWindowsAudioEndpointChanges returns at once.
     */
    private long nextAudioEndpointScanNanos;
    /**
     * Native pointer of the call whose audio stats are being collected; 0 means no call. A stats
     * event from a different pointer resets all the collected figures.
     */
    private long monitoredAudioCallPointer;
    /**
     * The last* and max* fields below hold the most recent throttled sample and the running maxima
     * for the monitored call. handleAudioQualityCallEnded prints them in its summary.
     */
    private long lastAudioQualityLogNanos;
    private int audioQualitySampleCount;
    private float lastSenderLossRate;
    private float lastReceiverLossRate;
    private float lastSenderJitter;
    private float lastReceiverJitter;
    private float lastJitterBufferMs;
    private float lastRoundTripDelayMs;
    private float maxSenderLossRate;
    private float maxReceiverLossRate;
    private float maxSenderJitter;
    private float maxReceiverJitter;
    private float maxRoundTripDelayMs;
    /**
     * These three fields are set up in textual order: build number first, then supported (which
     * reads it), then the reason (which reads supported). Put supported before the build and it
     * would see 0, and 0 counts as "undetectable, allow".
     */
    private final int windowsBuildNumber = detectWindowsBuildNumber();
    private final boolean supported = determineSupported();
    private final String unsupportedReason = buildUnsupportedReason();

    @Override
    public synchronized void initialize(String appName,
                                        SipPlatformCallback callback) {
        // Unsupported builds are rejected before any native DLL handling or property changes
        // happen.
        if (!isSupported()) {
            throw new UnsupportedOperationException(getUnsupportedReason());
        }

        // Runs on every call, even when a core already exists. Its own flag makes repeated calls
        // cheap.
        ensureNativeLoaded();
        // A second initialize is a no-op. The callback from the first call stays in place, and the
        // new callback is ignored.
        if (mCore != null) {
            logger.info("{} initialize skipped: core already created", TAG);
            return;
        }
        logger.info("{} initialize start appName={}", TAG, appName);
        audioDeviceCallback = callback;

        try {
            // Each getter resolves the home directory again, so these four calls repeat the full
            // resolution, including any development-candidate checks.
            Path linphoneHome = getWindowsLinphoneHomeDir();
            Path installBase = getWindowsLinphoneBinDir();
            Path shareDir = getWindowsLinphoneShareDir();
            Path msPluginsDir = getWindowsLinphoneMsPluginDir();
            // Native-probe logging before and after Factory.instance records the bin, plugin and
            // temp DLL state at both points. It has no effect on behavior.
            logInstallLayoutState("before-factory", linphoneHome, installBase, shareDir, msPluginsDir);
            logTempLinphoneState("before-factory", installBase, msPluginsDir);
            Factory factory = Factory.instance();
            logInstallLayoutState("after-factory-instance", linphoneHome, installBase, shareDir, msPluginsDir);
            logTempLinphoneState("after-factory-instance", installBase, msPluginsDir);
            // The core is created with null config, factory-config and context arguments. All the
            // setup below is applied to it before start.
            mCore = factory.createCore(null, null, null);
            // configureTransports reads mCore, so it has to come after the assignment above.
            configureTransports(factory);
            // DTMF digits travel in the RTP stream (RFC 2833) rather than as SIP INFO requests.
            mCore.setUseRfc2833ForDtmf(true);
            mCore.setUseInfoForDtmf(false);
            mCore.setNetworkReachable(true);
            mCore.setUserAgent(appName, SDK_VERSION);
            mCore.setVideoCaptureEnabled(false);
            mCore.setVideoDisplayEnabled(false);
            mCore.setIpv6Enabled(false);
            mCore.setCallkitEnabled(false);
            mCore.setRecordAwareEnabled(false);
            mCore.setTone(ToneID.CallEnd, "");
            mCore.setIncTimeout(INC_TIMEOUT_SECONDS);
            mCore.setNortpTimeout(NO_RTP_TIMEOUT_SECONDS);
            mCore.setAudioJittcomp(AUDIO_JITTER_MS);
            mCore.setEchoCancellationEnabled(true);
            mCore.setVideoJittcomp(VIDEO_JITTER_MS);
            mCore.setAudioAdaptiveJittcompEnabled(true);
            mCore.setVideoAdaptiveJittcompEnabled(true);
            mCore.setAdaptiveRateControlEnabled(true);
            mCore.setCapabilityNegotiationReinviteEnabled(true);
            mCore.setEchoLimiterEnabled(true);
            // Runs after core creation because it walks the core's payload-type lists.
            configureAudioCodecs();

            // This listener turns every core event into a callback invocation. Audio-quality
            // bookkeeping runs before the callback, so a call's summary is logged before the
            // application sees its terminal state.
            mListener = new CoreListenerStub() {
                @Override
                public void onAccountRegistrationStateChanged(Core core,
                                                              Account account,
                                                              RegistrationState state,
                                                              String message) {
                    logger.info("{} onRegistrationStateChanged state={} msg={}", TAG, state, message);
                    callback.onRegistrationStateChanged(mapRegistrationState(state), message);
                }

                @Override
                public void onCallStateChanged(Core core,
                                               Call call,
                                               Call.State state,
                                               String message) {
                    // StreamsRunning means media has started, so the gain is re-applied for
                    // whichever output is active. Error, End and Released flush the quality
                    // summary for the monitored call.
                    if (state == Call.State.StreamsRunning) {
                        configurePlaybackGain(core);
                    } else if (isTerminalCallState(state)) {
                        handleAudioQualityCallEnded(call, state);
                    }
                    String callLogStatus = extractCallLogStatus(call);
                    String callReason = extractCallReason(call);
                    // The callback message carries the call-log status and the reason. For
                    // example, "Call terminated" with status Declined and reason Declined becomes
                    // "Call terminated callLogStatus=declined callReason=Declined".
                    String callbackMessage = composeCallStateMessage(message, callLogStatus, callReason);
                    String remoteAddress = null;
                    // The remote-address lookup is guarded on its own, so a failure still forwards
                    // the state change, with a null address.
                    try {
                        if (call != null && call.getRemoteAddress() != null) {
                            remoteAddress = call.getRemoteAddress().asStringUriOnly();
                        }
                    } catch (Exception e) {
                        logger.debug("{} onCallStateChanged remoteAddress lookup failed state={}", TAG, state, e);
                    }
                    logger.info("{} onCallStateChanged state={} msg={} callLogStatus={} callReason={} remoteAddress={}",
                            TAG, state, message, callLogStatus, callReason, remoteAddress);
                    callback.onCallStateChanged(mapCallState(state), callbackMessage, remoteAddress);
                }

                @Override
                public void onCallStatsUpdated(Core core, Call call, CallStats stats) {
                    recordAudioQualityStats(call, stats);
                }

                @Override
                public void onAudioDeviceChanged(Core core, AudioDevice audioDevice) {
                    // A device change can change the device type and so the gain. After the gain,
                    // the callback gets the resolved device name, then both full device lists.
                    configurePlaybackGain(core);
                    callback.onAudioDeviceChanged(audioDevice == null
                            ? null
                            : WindowsAudioDeviceNameResolver.resolve(audioDevice));
                    notifyAudioDevicesChanged(callback, core);
                }

                @Override
                public void onAudioDevicesListUpdated(Core core) {
                    configurePlaybackGain(core);
                    notifyAudioDevicesChanged(callback, core);
                }
            };
            // The listener is added before start, so events raised while the core starts are
            // forwarded too.
            mCore.addListener(mListener);
            mCore.start();
            // Output and input are routed to the Windows default endpoints, with a fallback to
            // Linphone's defaults. The gain then follows the chosen output.
            selectPlatformDefaultAudioDevices(mCore);
            configurePlaybackGain(mCore);
            // The first endpoint snapshot seeds the change tracker. The first poll one interval
            // later then reports only real changes, not the initial list.
            List<WindowsAudioEndpointMetadata> endpoints = audioEndpointProvider.snapshot();
            audioEndpointChangeTracker.update(endpoints);
            notifyAudioDevicesChanged(callback, mCore, endpoints);
            nextAudioEndpointScanNanos = System.nanoTime() + AUDIO_ENDPOINT_SCAN_INTERVAL_NANOS;

            // The iterate thread starts last, so it never sees a half-configured core.
            startIterateThread();
            logger.info("{} initialize done", TAG);
        } catch (Throwable e) {
            logger.error("{} initialize failed", TAG, e);
            throw new RuntimeException("Linphone Core init failed", e);
        }
    }

    @Override
    public synchronized boolean register(String sipAccount,
                                         String sipPassword,
                                         String server) {
        logger.info("{} register account={} server={}", TAG, sipAccount, server);
        Core core = mCore;
        if (core == null) {
            throw new IllegalStateException("Not initialized");
        }

        // The domain drops any port: "host.example:5060" gives "host.example". The full server
        // string, port included, still becomes the server address.
        String domain = server.contains(":") ? server.substring(0, server.indexOf(':')) : server;
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<RegistrationState> terminalState = new AtomicReference<>();
        AtomicReference<String> terminalMessage = new AtomicReference<>("");
        // A short-lived listener waits for the first Ok or Failed event. compareAndSet keeps the
        // first terminal state, while the message is overwritten by each such event.
        CoreListenerStub regListener = new CoreListenerStub() {
            @Override
            public void onAccountRegistrationStateChanged(Core currentCore,
                                                          Account account,
                                                          RegistrationState state,
                                                          String message) {
                if (state == RegistrationState.Ok || state == RegistrationState.Failed) {
                    terminalState.compareAndSet(null, state);
                    terminalMessage.set(message);
                    latch.countDown();
                }
            }
        };

        // Setup runs under the native lock. Every existing account and all stored credentials are
        // removed first, so exactly one account stays registered afterwards.
        coreNativeLock.lock();
        try {
            core.addListener(regListener);

            for (Account a : core.getAccountList()) {
                core.removeAccount(a);
            }
            core.clearAccounts();
            core.clearAllAuthInfo();

            Factory factory = Factory.instance();
            // Credentials use the account as username and the domain as both realm and domain. The
            // user id and hash arguments are left null.
            AuthInfo authInfo = factory.createAuthInfo(sipAccount, null, sipPassword, null, domain, domain);
            core.addAuthInfo(authInfo);

            AccountParams params = core.createAccountParams();
            Address identityAddr = factory.createAddress("sip:" + sipAccount + "@" + domain);
            Address serverAddr = factory.createAddress("sip:" + server);

            params.setIdentityAddress(identityAddr);
            params.setServerAddress(serverAddr);
            params.setRegisterEnabled(true);
            params.setExpires(REGISTER_EXPIRES_SECONDS);
            Account account = core.createAccount(params);
            core.addAccount(account);
            core.setDefaultAccount(account);

            // refreshRegisters sends the REGISTER. The result comes back through the listener
            // while the iterate thread holds the lock, which is why the lock is released before
            // the wait below.
            core.refreshRegisters();
        } catch (Exception e) {
            // When setup fails, the listener is removed here and false is returned. The finally
            // block below still releases the lock.
            core.removeListener(regListener);
            logger.error("{} register setup failed", TAG, e);
            return false;
        } finally {
            coreNativeLock.unlock();
        }

        try {
            // If the wait is interrupted, the interrupt flag is set again and the method returns
            // whatever state has already been recorded. The listener is always removed.
            boolean completed = latch.await(REGISTER_WAIT_SECONDS, TimeUnit.SECONDS);
            if (!completed) {
                logger.warn("{} register wait timed out account={} server={}", TAG, sipAccount, server);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            core.removeListener(regListener);
        }

        // Only RegistrationState.Ok counts as success. Failed, a timeout and an interruption all
        // return false.
        boolean registered = terminalState.get() == RegistrationState.Ok;
        logger.info("{} register returned={} finalState={} msg={}", TAG, registered, terminalState.get(), terminalMessage.get());
        return registered;
    }

    @Override
    public void makeCall(String target) {
        logger.info("{} makeCall target={}", TAG, target);
        Core core = mCore;
        if (core == null) {
            throw new IllegalStateException("Not initialized");
        }

        // "sip:" is added unless the target already starts with sip: or sips:, in any letter case.
        // "100@host" becomes "sip:100@host", and a null target becomes the text "sip:null".
        String sipTarget = (target == null || (!target.regionMatches(true, 0, "sip:", 0, 4)
                && !target.regionMatches(true, 0, "sips:", 0, 5)))
                ? "sip:" + target
                : target;

        // The address is parsed before the lock is taken. Only the parameter setup and the invite
        // run under the lock.
        Address addr = Factory.instance().createAddress(sipTarget);
        if (addr == null) {
            throw new IllegalArgumentException("Invalid SIP address: " + target);
        }

        coreNativeLock.lock();
        try {
            // Passing null asks for default parameters for a new outgoing call. Video is then
            // switched off so the call carries audio only.
            CallParams callParams = core.createCallParams(null);
            callParams.setVideoEnabled(false);
            core.inviteAddressWithParams(addr, callParams);
        } finally {
            coreNativeLock.unlock();
        }
    }

    @Override
    public void inviteConference(List<String> targets) throws Exception {
        logger.info("{} inviteConference targets={}", TAG, targets);
        // The whole operation holds the native lock, including the null check. Conference creation
        // and invites therefore cannot interleave with iterate or with other calls.
        coreNativeLock.lock();
        try {
            Core core = mCore;
            if (core == null) {
                throw new IllegalStateException("Not initialized");
            }
            // An existing conference is reused if the current call, or failing that any call,
            // belongs to one.
            Conference conference = resolveActiveConference(core);
            Call[] activeCalls = core.getCalls();
            logger.info("{} [CONF_INVITE_TRACE] stage=adapter_enter currentCallPresent={} activeCallCount={} conferencePresent={}",
                    TAG,
                    core.getCurrentCall() != null,
                    activeCalls == null ? -1 : activeCalls.length,
                    conference != null);
            // With no conference yet, a new one is created and the current call is added as its
            // first participant. A negative add result aborts the invite.
            if (conference == null) {
                Call currentCall = core.getCurrentCall();
                ConferenceParams parameters = core.createConferenceParams(null);
                conference = core.createConferenceWithParams(parameters);
                if (conference == null) {
                    throw new IllegalStateException("Unable to create conference");
                }
                if (currentCall != null) {
                    int addResult = conference.addParticipant(currentCall);
                    if (addResult < 0) {
                        throw new IllegalStateException("Unable to add current call to conference, result=" + addResult);
                    }
                }
                logger.info("{} [CONF_INVITE_TRACE] stage=conference_created currentCallRemote={}",
                        TAG,
                        currentCall == null || currentCall.getRemoteAddress() == null
                                ? null
                                : currentCall.getRemoteAddress().asStringUriOnly());
            }

            // Each non-blank target always gets "sip:" added in front, even if it already has a
            // scheme. Targets that do not parse are dropped without a message.
            List<Address> addresses = new ArrayList<>();
            if (targets != null) {
                for (String target : targets) {
                    if (target == null || target.isBlank()) {
                        continue;
                    }
                    Address address = Factory.instance().createAddress("sip:" + target);
                    if (address != null) {
                        addresses.add(address);
                    }
                }
            }
            logger.info("{} [CONF_INVITE_TRACE] stage=addresses_ready addressCount={}",
                    TAG,
                    addresses.size());
            // Fails when no target survived filtering, including a null or empty list.
            if (addresses.isEmpty()) {
                throw new IllegalArgumentException("No valid conference targets");
            }
            Address[] addressArray = addresses.toArray(new Address[0]);
            CallParams params = core.createCallParams(null);
            if (params == null) {
                throw new IllegalStateException("Unable to create conference call params");
            }
            params.setAudioEnabled(true);
            params.setVideoEnabled(false);
            logger.info("{} [CONF_INVITE_TRACE] stage=before_invite addressCount={} conferenceState={}",
                    TAG,
                    addressArray.length,
                    conference.getState());
            // A negative result from inviteParticipants becomes an exception. The lock is released
            // in finally either way.
            int inviteResult = conference.inviteParticipants(addressArray, params);
            logger.info("{} [CONF_INVITE_TRACE] stage=after_invite result={} conferenceState={}",
                    TAG,
                    inviteResult,
                    conference.getState());
            if (inviteResult < 0) {
                throw new IllegalStateException("Conference invite failed, result=" + inviteResult);
            }
        } finally {
            coreNativeLock.unlock();
        }
    }

    @Override
    public void removeConferenceParticipant(String target) throws Exception {
        logger.info("{} removeConferenceParticipant target={}", TAG, target);
        coreNativeLock.lock();
        try {
            Core core = mCore;
            if (core == null) {
                throw new IllegalStateException("Not initialized");
            }

            // The target is parsed once, and its URI-only form is used to compare
            // case-insensitively with each call's remote URI.
            Address address = Factory.instance().createAddress("sip:" + target);
            if (address == null) {
                throw new IllegalArgumentException("Invalid conference target: " + target);
            }

            String normalizedTarget = address.asStringUriOnly();
            // A direct call to the target is ended first. If there is none, the conference is
            // asked to remove the participant. If that works, a matching call is looked for again
            // and ended.
            boolean terminatedCall = terminateMatchingCall(core, normalizedTarget, target);
            Conference conference = resolveActiveConference(core);
            boolean removedFromConference = false;
            if (!terminatedCall && conference != null) {
                try {
                    int result = conference.removeParticipant(address);
                    removedFromConference = result >= 0;
                    logger.info("{} removeConferenceParticipant conferenceResult={} target={}",
                            TAG, result, target);
                } catch (Throwable e) {
                    logger.warn("{} removeConferenceParticipant conference remove failed target={}", TAG, target, e);
                }
            }

            if (!terminatedCall && removedFromConference) {
                terminatedCall = terminateMatchingCall(core, normalizedTarget, target);
            }

            // Fails only when no call was ended and no conference removal succeeded.
            if (!removedFromConference && !terminatedCall) {
                throw new IllegalStateException("removeConferenceParticipant failed target=" + target);
            }
        } finally {
            coreNativeLock.unlock();
        }
    }

    /**
     * Ends the first call whose remote URI equals the target, ignoring case. If that call is
     * already End, Released or Error, it returns false without checking the remaining calls.
     */
    private boolean terminateMatchingCall(Core core, String normalizedTarget, String target) {
        Call[] calls = core.getCalls();
        if (calls == null) {
            return false;
        }
        for (Call call : calls) {
            if (call == null || call.getRemoteAddress() == null) {
                continue;
            }
            String remoteAddress = call.getRemoteAddress().asStringUriOnly();
            if (normalizedTarget.equalsIgnoreCase(remoteAddress)) {
                Call.State state = call.getState();
                if (state == Call.State.End || state == Call.State.Released || state == Call.State.Error) {
                    logger.info("{} removeConferenceParticipant skip terminate terminal target={} state={}",
                            TAG, target, state);
                    return false;
                }
                call.terminate();
                logger.info("{} removeConferenceParticipant terminated call target={} state={}",
                        TAG, target, state);
                return true;
            }
        }
        return false;
    }

    @Override
    public void answerCall() throws Exception {
        logger.info("{} answerCall", TAG);
        Core core = mCore;
        if (core == null) {
            throw new IllegalStateException("Not initialized");
        }
        coreNativeLock.lock();
        try {
            // Only the core's current call is accepted. Another incoming call that is not current
            // is never chosen.
            Call call = core.getCurrentCall();
            if (call == null) {
                throw new IllegalStateException("No current call");
            }
            call.accept();
        } finally {
            coreNativeLock.unlock();
        }
    }

    @Override
    public void hangupCall() {
        logger.info("{} hangupCall", TAG);
        Core core = mCore;
        if (core == null) {
            return;
        }
        coreNativeLock.lock();
        try {
            // In a conference, the whole conference is ended. Only a negative result or an
            // exception falls through to ending single calls.
            if (core.isInConference()) {
                try {
                    int result = core.terminateConference();
                    if (result >= 0) {
                        return;
                    }
                } catch (Throwable e) {
                    logger.warn("{} hangup conference terminate failed", TAG, e);
                }
            }
            // The current call is ended if there is one. Otherwise every call the core lists is
            // ended.
            Call current = core.getCurrentCall();
            if (current != null) {
                current.terminate();
            } else {
                for (Call c : core.getCalls()) {
                    c.terminate();
                }
            }
        } finally {
            coreNativeLock.unlock();
        }
    }

    @Override
    public synchronized void unregister() {
        logger.info("{} unregister", TAG);
        Core core = mCore;
        if (core == null) {
            return;
        }

        // Accounts are read before any listener is set up. With no accounts, unregister returns at
        // once, without waiting or sending anything.
        Account[] accounts = core.getAccountList();
        if (accounts == null || accounts.length == 0) {
            logger.info("{} unregister skipped: no SIP accounts", TAG);
            return;
        }

        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<RegistrationState> terminalState = new AtomicReference<>();
        AtomicReference<String> terminalMessage = new AtomicReference<>("");
        CoreListenerStub regListener = new CoreListenerStub() {
            @Override
            public void onAccountRegistrationStateChanged(Core currentCore,
                                                          Account account,
                                                          RegistrationState state,
                                                          String message) {
                // Cleared, None and Failed all end the wait. The first of them is kept as the
                // recorded outcome.
                if (state == RegistrationState.Cleared
                        || state == RegistrationState.None
                        || state == RegistrationState.Failed) {
                    terminalState.compareAndSet(null, state);
                    terminalMessage.set(message);
                    latch.countDown();
                }
            }
        };

        // The listener is added before the change is sent, so a fast Cleared event cannot be
        // missed.
        core.addListener(regListener);
        try {
            coreNativeLock.lock();
            try {
                for (Account account : accounts) {
                    // Each account gets a copy of its parameters with expiry 0 and registration
                    // off. The copy is then applied with setParams, and refreshRegisters sends the
                    // change.
                    AccountParams cloned = account.getParams().clone();
                    cloned.setExpires(UNREGISTER_EXPIRES_SECONDS);
                    cloned.setRegisterEnabled(false);
                    account.setParams(cloned);
                }
                core.refreshRegisters();
            } finally {
                coreNativeLock.unlock();
            }

            // The wait happens after the lock is released, so the iterate thread can deliver the
            // Cleared event. The result is only logged.
            boolean completed = latch.await(UNREGISTER_WAIT_SECONDS, TimeUnit.SECONDS);
            if (!completed) {
                logger.warn("{} unregister wait timed out", TAG);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            core.removeListener(regListener);
        }

        logger.info("{} unregister finished finalState={} msg={}", TAG, terminalState.get(), terminalMessage.get());
    }

    @Override
    public void setMicrophoneMuted(boolean muted) {
        logger.info("{} setMicrophoneMuted muted={}", TAG, muted);
        Core core = mCore;
        if (core != null) {
            coreNativeLock.lock();
            try {
                // Muting turns the microphone off, so the flag is inverted.
                core.setMicEnabled(!muted);
            } finally {
                coreNativeLock.unlock();
            }
        }
    }

    @Override
    public void sendDtmf(char digit) {
        logger.info("{} [DTMF_TRACE] stage=windows_enter digit={}", TAG, digit);
        Core core = mCore;
        if (core == null) {
            logger.warn("{} [DTMF_TRACE] stage=windows_no_core digit={}", TAG, digit);
            throw new IllegalStateException("Linphone core not initialized");
        }
        coreNativeLock.lock();
        try {
            // The diagnostic log lists the current-call flag, the call count and each call's
            // state, to show why a call was or was not chosen.
            logger.info("{} [DTMF_TRACE] stage=windows_core digit={} currentCallPresent={} callCount={} callStates=[{}]",
                    TAG,
                    digit,
                    core.getCurrentCall() != null,
                    core.getCallsNb(),
                    describeCallStates(core));
            // Any DTMF tone still playing locally is stopped before the next digit is sent.
            core.stopDtmf();
            Call call = resolveActiveDtmfCall(core);
            if (call == null) {
                logger.warn("{} [DTMF_TRACE] stage=windows_no_call digit={} currentCallPresent={} callCount={} callStates=[{}]",
                        TAG,
                        digit,
                        core.getCurrentCall() != null,
                        core.getCallsNb(),
                        describeCallStates(core));
                throw new IllegalStateException("No current call");
            }
            logger.info("{} [DTMF_TRACE] stage=windows_selected_call digit={} remote={} state={}",
                    TAG,
                    digit,
                    describeRemote(call),
                    call.getState());
            call.sendDtmf(digit);
            logger.info("{} [DTMF_TRACE] stage=windows_send_success digit={} remote={} state={}",
                    TAG,
                    digit,
                    describeRemote(call),
                    call.getState());
        } finally {
            coreNativeLock.unlock();
        }
    }

    /**
     * Picks the current call first. Otherwise it takes the first call that is running, connected,
     * outgoing or paused, and otherwise the first call in the list in whatever state. For
     * [IncomingReceived, Paused] it returns the Paused call.
     */
    private Call resolveActiveDtmfCall(Core core) {
        Call currentCall = core.getCurrentCall();
        if (currentCall != null) {
            return currentCall;
        }
        Call[] calls = core.getCalls();
        if (calls == null || calls.length == 0) {
            return null;
        }
        for (Call call : calls) {
            if (call == null) {
                continue;
            }
            Call.State state = call.getState();
            if (state == Call.State.StreamsRunning
                    || state == Call.State.Connected
                    || state == Call.State.OutgoingProgress
                    || state == Call.State.OutgoingRinging
                    || state == Call.State.OutgoingInit
                    || state == Call.State.Paused
                    || state == Call.State.PausedByRemote) {
                return call;
            }
        }
        return calls[0];
    }

    /**
     * Builds text such as "0:StreamsRunning@sip:100@host, 1:Paused@sip:200@host". Indexes come
     * from the original array, so a skipped null entry leaves a gap in the numbering.
     */
    private String describeCallStates(Core core) {
        if (core == null) {
            return "";
        }
        Call[] calls = core.getCalls();
        if (calls == null || calls.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < calls.length; i++) {
            Call call = calls[i];
            if (call == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(i)
                    .append(":")
                    .append(call.getState())
                    .append("@")
                    .append(describeRemote(call));
        }
        return builder.toString();
    }

    /**
     * Returns an empty string, never null, when there is no call, no address, or the lookup
     * throws.
     */
    private String describeRemote(Call call) {
        if (call == null || call.getRemoteAddress() == null) {
            return "";
        }
        try {
            return call.getRemoteAddress().asStringUriOnly();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public boolean isInCall() {
        Core core = mCore;
        // Any call of any state counts, including one that is only ringing or ending.
        boolean inCall = core != null && core.getCallsNb() > 0;
        logger.info("{} isInCall={}", TAG, inCall);
        return inCall;
    }

    @Override
    public String getCurrentRemoteAddress() {
        Core core = mCore;
        if (core == null) {
            return null;
        }
        Call call = core.getCurrentCall();
        if (call != null && call.getRemoteAddress() != null) {
            // Returns the full address string, unlike the rest of the class, which compares
            // URI-only forms.
            String address = call.getRemoteAddress().asString();
            logger.info("{} getCurrentRemoteAddress={}", TAG, address);
            return address;
        }
        return null;
    }

    @Override
    public boolean isSupported() {
        return supported;
    }

    @Override
    public String getUnsupportedReason() {
        return unsupportedReason;
    }

    /**
     * Checks in this order: a bypass property allows the runtime; an undetectable build (-1 or 0)
     * allows it; otherwise the build is compared with the minimum. Build 19040 is unsupported and
     * 19041 is supported.
     */
    private boolean determineSupported() {
        if (Boolean.getBoolean(ALLOW_UNSUPPORTED_WINDOWS_PROPERTY)) {
            logger.warn("{} unsupported Windows guard bypassed by -D{}=true build={}",
                    TAG,
                    ALLOW_UNSUPPORTED_WINDOWS_PROPERTY,
                    windowsBuildNumber);
            return true;
        }
        if (windowsBuildNumber <= 0) {
            logger.warn("{} unable to detect Windows build, allowing SIP runtime initialization", TAG);
            return true;
        }
        boolean currentSupported = windowsBuildNumber >= MIN_SUPPORTED_WINDOWS_BUILD;
        if (!currentSupported) {
            logger.warn("{} unsupported Windows build={} minSupported={}",
                    TAG,
                    windowsBuildNumber,
                    MIN_SUPPORTED_WINDOWS_BUILD);
        }
        return currentSupported;
    }

    /**
     * Empty when supported. Otherwise it holds the detected build and the minimum, and initialize
     * throws it as the exception message.
     */
    private String buildUnsupportedReason() {
        if (supported) {
            return "";
        }
        return "Unsupported Windows build "
                + windowsBuildNumber
                + ", minimum required build is "
                + MIN_SUPPORTED_WINDOWS_BUILD;
    }

    private int detectWindowsBuildNumber() {
        // os.version is tried first. When it has no three-part version, the output of the Windows
        // "ver" command is parsed instead.
        String osVersion = System.getProperty("os.version", "");
        int build = parseWindowsBuild(osVersion);
        if (build > 0) {
            return build;
        }
        try {
            Process process = new ProcessBuilder("cmd", "/c", "ver")
                    .redirectErrorStream(true)
                    .start();
            // Reading all of the output blocks until the command closes its output. The wait after
            // that is capped at two seconds.
            byte[] output = process.getInputStream().readAllBytes();
            process.waitFor(2, TimeUnit.SECONDS);
            String versionText = new String(output, Charset.defaultCharset());
            return parseWindowsBuild(versionText);
        } catch (Exception e) {
            logger.warn("{} detectWindowsBuildNumber failed os.version={}", TAG, osVersion, e);
            // Any failure here gives -1, which determineSupported treats as allowed.
            return -1;
        }
    }

    /**
     * Returns -1 for null, no triple, or a build too large for an int. Only the first triple in
     * the text is used.
     */
    private int parseWindowsBuild(String rawValue) {
        if (rawValue == null) {
            return -1;
        }
        Matcher matcher = WINDOWS_VERSION_PATTERN.matcher(rawValue);
        if (!matcher.find()) {
            return -1;
        }
        try {
            return Integer.parseInt(matcher.group(3));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private void configureAudioCodecs() {
        Core core = mCore;
        if (core == null) {
            return;
        }
        // Only PCMA, PCMU and G729 are enabled, by exact MIME match. Every other audio codec is
        // disabled, and so is every video codec.
        for (PayloadType pt : core.getAudioPayloadTypes()) {
            String mime = pt.getMimeType();
            boolean enable = "PCMA".equals(mime) || "PCMU".equals(mime) || "G729".equals(mime);
            pt.enable(enable);
            logger.debug("{} audio codec {} enabled={}", TAG, mime, enable);
        }
        for (PayloadType pt : core.getVideoPayloadTypes()) {
            pt.enable(false);
        }
    }

    private void recordAudioQualityStats(Call call, CallStats stats) {
        try {
            // Only audio stats from a call in StreamsRunning are used. Stats from other streams,
            // or from calls that are setting up or ending, are ignored.
            if (call == null
                    || stats == null
                    || stats.getType() != StreamType.Audio
                    || call.getState() != Call.State.StreamsRunning) {
                return;
            }
            // A new call pointer restarts the counters, so figures from two calls never mix.
            long callPointer = call.getNativePointer();
            if (callPointer != monitoredAudioCallPointer) {
                resetAudioQualityMonitoring(callPointer);
            }

            long now = System.nanoTime();
            // Throttle: a sample is taken only when at least AUDIO_QUALITY_LOG_INTERVAL_NANOS have
            // passed since the last one. That caps samples at one per interval for each call.
            if (now - lastAudioQualityLogNanos < AUDIO_QUALITY_LOG_INTERVAL_NANOS) {
                return;
            }
            lastAudioQualityLogNanos = now;
            audioQualitySampleCount++;
            // NaN and infinite values are stored as 0. Math.max with NaN returns NaN, so a single
            // bad reading would otherwise spoil the maximum for the rest of the call.
            lastSenderLossRate = finiteOrZero(stats.getSenderLossRate());
            lastReceiverLossRate = finiteOrZero(stats.getReceiverLossRate());
            lastSenderJitter = finiteOrZero(stats.getSenderInterarrivalJitter());
            lastReceiverJitter = finiteOrZero(stats.getReceiverInterarrivalJitter());
            lastJitterBufferMs = finiteOrZero(stats.getJitterBufferSizeMs());
            lastRoundTripDelayMs = finiteOrZero(stats.getRoundTripDelay());
            maxSenderLossRate = Math.max(maxSenderLossRate, lastSenderLossRate);
            maxReceiverLossRate = Math.max(maxReceiverLossRate, lastReceiverLossRate);
            maxSenderJitter = Math.max(maxSenderJitter, lastSenderJitter);
            maxReceiverJitter = Math.max(maxReceiverJitter, lastReceiverJitter);
            maxRoundTripDelayMs = Math.max(maxRoundTripDelayMs, lastRoundTripDelayMs);
            String codec = "unknown";
            // The codec is written as MIME type and clock rate, for example "PCMU/8000". If the
            // lookup fails it stays "unknown".
            try {
                CallParams params = call.getCurrentParams();
                PayloadType payloadType = params == null ? null : params.getUsedAudioPayloadType();
                if (payloadType != null) {
                    codec = payloadType.getMimeType() + "/" + payloadType.getClockRate();
                }
            } catch (Throwable codecError) {
                logger.debug("{} [AUDIO_QUALITY_TRACE] codec lookup failed", TAG, codecError);
            }
            logger.debug("{} [AUDIO_QUALITY_TRACE] sample={} codec={} senderLossRate={} receiverLossRate={} senderJitter={} receiverJitter={} jitterBufferMs={} rttMs={} iceState={}",
                    TAG,
                    audioQualitySampleCount,
                    codec,
                    lastSenderLossRate,
                    lastReceiverLossRate,
                    lastSenderJitter,
                    lastReceiverJitter,
                    lastJitterBufferMs,
                    lastRoundTripDelayMs,
                    stats.getIceState());
        } catch (Throwable monitoringError) {
            // Monitoring errors are logged at debug level and never reach the listener, so
            // call-state handling goes on.
            logger.debug("{} [AUDIO_QUALITY_TRACE] sample skipped", TAG, monitoringError);
        }
    }

    private void handleAudioQualityCallEnded(Call call, Call.State state) {
        try {
            // A summary is written only for the monitored call, and only after at least one sample
            // was taken.
            if (call == null || call.getNativePointer() != monitoredAudioCallPointer || audioQualitySampleCount == 0) {
                return;
            }
            logger.info("{} [AUDIO_QUALITY_TRACE] summary samples={} state={} lastSenderLossRate={} lastReceiverLossRate={} lastSenderJitter={} lastReceiverJitter={} lastJitterBufferMs={} lastRttMs={} maxSenderLossRate={} maxReceiverLossRate={} maxSenderJitter={} maxReceiverJitter={} maxRttMs={}",
                    TAG,
                    audioQualitySampleCount,
                    state,
                    lastSenderLossRate,
                    lastReceiverLossRate,
                    lastSenderJitter,
                    lastReceiverJitter,
                    lastJitterBufferMs,
                    lastRoundTripDelayMs,
                    maxSenderLossRate,
                    maxReceiverLossRate,
                    maxSenderJitter,
                    maxReceiverJitter,
                    maxRoundTripDelayMs);
            // Resetting to pointer 0 after the summary stops a later terminal state of the same
            // call, such as Released after End, from logging it again.
            resetAudioQualityMonitoring(0);
        } catch (Throwable monitoringError) {
            logger.debug("{} [AUDIO_QUALITY_TRACE] summary skipped", TAG, monitoringError);
        }
    }

    private boolean isTerminalCallState(Call.State state) {
        return state == Call.State.Error || state == Call.State.End || state == Call.State.Released;
    }

    private void resetAudioQualityMonitoring(long callPointer) {
        monitoredAudioCallPointer = callPointer;
        lastAudioQualityLogNanos = 0L;
        audioQualitySampleCount = 0;
        lastSenderLossRate = 0.0f;
        lastReceiverLossRate = 0.0f;
        lastSenderJitter = 0.0f;
        lastReceiverJitter = 0.0f;
        lastJitterBufferMs = 0.0f;
        lastRoundTripDelayMs = 0.0f;
        maxSenderLossRate = 0.0f;
        maxReceiverLossRate = 0.0f;
        maxSenderJitter = 0.0f;
        maxReceiverJitter = 0.0f;
        maxRoundTripDelayMs = 0.0f;
    }

    private float finiteOrZero(float value) {
        return Float.isFinite(value) ? value : 0.0f;
    }

    /**
     * The current output device is used, or the default one if none is set. A Speaker gets +6 dB
     * and every other type 0 dB. The log shows the gain read back from the core.
     */
    private void configurePlaybackGain(Core core) {
        if (core == null) {
            return;
        }
        try {
            AudioDevice device = core.getOutputAudioDevice();
            if (device == null) {
                device = core.getDefaultOutputAudioDevice();
            }
            if (device == null) {
                logger.warn("{} playback device unavailable; keeping Linphone default gain", TAG);
                return;
            }
            AudioDevice.Type type = device.getType();
            float playbackGainDb = type == AudioDevice.Type.Speaker
                    ? SPEAKER_PLAYBACK_GAIN_DB
                    : DEFAULT_PLAYBACK_GAIN_DB;
            core.setPlaybackGainDb(playbackGainDb);
            logger.info("{} playback device name={} type={} id={} gainDb={} appliedGainDb={}",
                    TAG,
                    device.getDeviceName(),
                    type,
                    device.getId(),
                    playbackGainDb,
                    core.getPlaybackGainDb());
        } catch (Exception e) {
            logger.warn("{} failed to configure playback gain", TAG, e);
        }
    }

    /**
     * Each direction is matched by the friendly name of the Windows default endpoint, with
     * Linphone's own default as fallback. A failure leaves the routes as Linphone set them.
     */
    private void selectPlatformDefaultAudioDevices(Core core) {
        if (core == null) {
            return;
        }
        try {
            // When Windows reports no default endpoint, the name is empty and
            // findAudioDeviceByName returns null, so the fallback below applies.
            AudioDevice defaultOutput = findAudioDeviceByName(core, audioEndpointProvider
                    .defaultEndpoint(WindowsAudioEndpointMetadata.Direction.PLAYBACK)
                    .map(WindowsAudioEndpointMetadata::friendlyName)
                    .orElse(""), true);
            if (defaultOutput == null) {
                defaultOutput = core.getDefaultOutputAudioDevice();
            }
            if (defaultOutput != null) {
                core.setOutputAudioDevice(defaultOutput);
            }

            AudioDevice defaultInput = findAudioDeviceByName(core, audioEndpointProvider
                    .defaultEndpoint(WindowsAudioEndpointMetadata.Direction.CAPTURE)
                    .map(WindowsAudioEndpointMetadata::friendlyName)
                    .orElse(""), false);
            if (defaultInput == null) {
                defaultInput = core.getDefaultInputAudioDevice();
            }
            if (defaultInput != null) {
                core.setInputAudioDevice(defaultInput);
            }
            logger.info("{} initialized audio routes from platform defaults output={} input={}",
                    TAG,
                    defaultOutput == null ? "" : defaultOutput.getDeviceName(),
                    defaultInput == null ? "" : defaultInput.getDeviceName());
        } catch (Exception e) {
            logger.warn("{} failed to initialize platform default audio routes", TAG, e);
        }
    }

    /**
     * Devices without the needed play or record capability are skipped. The match ignores case and
     * accepts equality or either name containing the other, so "Speakers (USB Audio)" matches a
     * device named "USB Audio". The first match in list order wins.
     */
    private AudioDevice findAudioDeviceByName(Core core, String endpointName, boolean playback) {
        if (core == null || endpointName == null || endpointName.isBlank()) {
            return null;
        }
        String normalizedEndpoint = endpointName.toLowerCase(Locale.ROOT);
        for (AudioDevice device : core.getExtendedAudioDevices()) {
            if (device == null) {
                continue;
            }
            if (playback && !device.hasCapability(AudioDevice.Capabilities.CapabilityPlay)) {
                continue;
            }
            if (!playback && !device.hasCapability(AudioDevice.Capabilities.CapabilityRecord)) {
                continue;
            }
            String name = WindowsAudioDeviceNameResolver.resolve(device).toLowerCase(Locale.ROOT);
            if (name.equals(normalizedEndpoint)
                    || name.contains(normalizedEndpoint)
                    || normalizedEndpoint.contains(name)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public List<SipAudioDevice> getAudioDevices() {
        coreNativeLock.lock();
        try {
            // Reads under the lock. A missing core gives an empty list rather than an exception.
            return readAudioDevices(mCore);
        } finally {
            coreNativeLock.unlock();
        }
    }

    @Override
    public void setAudioDevice(String deviceId) {
        if (deviceId == null || deviceId.isBlank()) {
            throw new IllegalArgumentException("Audio device id is blank");
        }
        coreNativeLock.lock();
        try {
            Core core = mCore;
            if (core == null) {
                throw new IllegalStateException("Not initialized");
            }
            AudioDevice selected = findAudioDevice(core, deviceId);
            if (selected == null) {
                throw new IllegalArgumentException("Audio device is unavailable: " + deviceId);
            }
            // The device becomes both the current output and the default output.
            core.setOutputAudioDevice(selected);
            core.setDefaultOutputAudioDevice(selected);
            logger.info("{} output audio device selected id={} name={} type={}",
                    TAG,
                    selected.getId(),
                    selected.getDeviceName(),
                    selected.getType());
        } finally {
            coreNativeLock.unlock();
        }
    }

    @Override
    public List<SipAudioDevice> getAudioInputDevices() {
        coreNativeLock.lock();
        try {
            return readAudioInputDevices(mCore);
        } finally {
            coreNativeLock.unlock();
        }
    }

    @Override
    public void setAudioInputDevice(String deviceId) {
        if (deviceId == null || deviceId.isBlank()) {
            throw new IllegalArgumentException("Audio input device id is blank");
        }
        coreNativeLock.lock();
        try {
            Core core = mCore;
            if (core == null) {
                throw new IllegalStateException("Not initialized");
            }
            AudioDevice selected = findAudioInputDevice(core, deviceId);
            if (selected == null) {
                throw new IllegalArgumentException("Audio input device is unavailable: " + deviceId);
            }
            core.setInputAudioDevice(selected);
            core.setDefaultInputAudioDevice(selected);
            logger.info("{} input audio device selected id={} name={} type={}",
                    TAG,
                    selected.getId(),
                    selected.getDeviceName(),
                    selected.getType());
        } finally {
            coreNativeLock.unlock();
        }
    }

    private List<SipAudioDevice> readAudioDevices(Core core) {
        return readAudioDevices(core, audioEndpointProvider.snapshot());
    }

    /**
     * The selected flag compares each device id with the current output, or the default output if
     * none is set. The kind comes from the classifier using the same endpoint snapshot. The
     * returned list is unmodifiable.
     */
    private List<SipAudioDevice> readAudioDevices(Core core, List<WindowsAudioEndpointMetadata> endpoints) {
        if (core == null) {
            return List.of();
        }
        AudioDevice current = core.getOutputAudioDevice();
        if (current == null) {
            current = core.getDefaultOutputAudioDevice();
        }
        String currentId = current == null ? "" : current.getId();
        List<SipAudioDevice> result = new ArrayList<>();
        for (AudioDevice device : core.getExtendedAudioDevices()) {
            if (device == null || !device.hasCapability(AudioDevice.Capabilities.CapabilityPlay)) {
                continue;
            }
            String resolvedName = WindowsAudioDeviceNameResolver.resolve(device);
            SipAudioDeviceKind kind = WindowsAudioDeviceClassifier.classify(
                    resolvedName,
                    WindowsAudioEndpointMetadata.Direction.PLAYBACK,
                    endpoints);
            result.add(new SipAudioDevice(
                    device.getId(),
                    resolvedName,
                    kind.token(),
                    device.getId().equals(currentId)));
        }
        return List.copyOf(result);
    }

    /**
     * Needs an exact id match and playback capability, so an input-only device with the same id is
     * not returned.
     */
    private AudioDevice findAudioDevice(Core core, String deviceId) {
        for (AudioDevice device : core.getExtendedAudioDevices()) {
            if (device != null
                    && deviceId.equals(device.getId())
                    && device.hasCapability(AudioDevice.Capabilities.CapabilityPlay)) {
                return device;
            }
        }
        return null;
    }

    private List<SipAudioDevice> readAudioInputDevices(Core core) {
        return readAudioInputDevices(core, audioEndpointProvider.snapshot());
    }

    /**
     * Same as the output version, but for record-capable devices, the input selection, and CAPTURE
     * endpoints.
     */
    private List<SipAudioDevice> readAudioInputDevices(Core core, List<WindowsAudioEndpointMetadata> endpoints) {
        if (core == null) {
            return List.of();
        }
        AudioDevice current = core.getInputAudioDevice();
        if (current == null) {
            current = core.getDefaultInputAudioDevice();
        }
        String currentId = current == null ? "" : current.getId();
        List<SipAudioDevice> result = new ArrayList<>();
        for (AudioDevice device : core.getExtendedAudioDevices()) {
            if (device == null || !device.hasCapability(AudioDevice.Capabilities.CapabilityRecord)) {
                continue;
            }
            String resolvedName = WindowsAudioDeviceNameResolver.resolve(device);
            SipAudioDeviceKind kind = WindowsAudioDeviceClassifier.classify(
                    resolvedName,
                    WindowsAudioEndpointMetadata.Direction.CAPTURE,
                    endpoints);
            result.add(new SipAudioDevice(
                    device.getId(),
                    resolvedName,
                    kind.token(),
                    device.getId().equals(currentId)));
        }
        return List.copyOf(result);
    }

    private void notifyAudioDevicesChanged(SipPlatformCallback callback, Core core) {
        List<WindowsAudioEndpointMetadata> endpoints = audioEndpointProvider.snapshot();
        notifyAudioDevicesChanged(callback, core, endpoints);
    }

    /**
     * Both lists are built from one endpoint snapshot, output list first, so the two callbacks
     * agree.
     */
    private void notifyAudioDevicesChanged(SipPlatformCallback callback,
                                           Core core,
                                           List<WindowsAudioEndpointMetadata> endpoints) {
        callback.onAudioDevicesChanged(readAudioDevices(core, endpoints));
        callback.onAudioInputDevicesChanged(readAudioInputDevices(core, endpoints));
    }

    private AudioDevice findAudioInputDevice(Core core, String deviceId) {
        for (AudioDevice device : core.getExtendedAudioDevices()) {
            if (device != null
                    && deviceId.equals(device.getId())
                    && device.hasCapability(AudioDevice.Capabilities.CapabilityRecord)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Uses a UDP port the OS reported as free. If none can be found, or anything fails, the core
     * keeps the transports it was created with.
     */
    private void configureTransports(Factory factory) {
        Core core = mCore;
        if (core == null) {
            return;
        }
        try {
            Transports transports = factory.createTransports();
            Integer udpPort = findAvailableUdpPort();
            if (udpPort != null) {
                transports.setUdpPort(udpPort);
                core.setTransports(transports);
                logger.info("{} configureTransports udpPort={}", TAG, udpPort);
            } else {
                logger.warn("{} configureTransports skipped: unable to find available UDP port", TAG);
            }
        } catch (Exception e) {
            logger.warn("{} configureTransports failed", TAG, e);
        }
    }

    private Integer findAvailableUdpPort() {
        // Binding port 0 lets the OS pick a free port. The socket is closed when the try block
        // ends, so only the number is kept.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("0.0.0.0"))) {
            socket.setReuseAddress(true);
            return socket.getLocalPort();
        } catch (Exception e) {
            logger.warn("{} findAvailableUdpPort failed", TAG, e);
            return null;
        }
    }

    private void startIterateThread() {
        mIterateRunning.set(true);
        // Every 20 ms the loop re-reads mCore, takes the lock, and calls iterate only if the core
        // is still the same object. An interrupt ends the loop; other exceptions are logged and
        // the loop goes on.
        mIterateThread = new Thread(() -> {
            logger.info("{} iterate thread started", TAG);
            while (mIterateRunning.get()) {
                try {
                    Core core = mCore;
                    if (core != null) {
                        coreNativeLock.lock();
                        try {
                            if (core == mCore) {
                                core.iterate();
                                // The endpoint poll runs under the same lock, so
                                // reloadSoundDevices never overlaps with iterate.
                                pollWindowsAudioEndpointChanges(core);
                            }
                        } finally {
                            coreNativeLock.unlock();
                        }
                    }
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    logger.warn("{} iterate error: {}", TAG, e.getMessage());
                }
            }
            logger.info("{} iterate thread stopped", TAG);
        }, "sip-linphone-iterate");
        // Daemon thread, so it does not keep the JVM alive when the application exits.
        mIterateThread.setDaemon(true);
        mIterateThread.start();
    }

    private void pollWindowsAudioEndpointChanges(Core core) {
        long now = System.nanoTime();
        if (now < nextAudioEndpointScanNanos) {
            return;
        }
        // The next deadline is set before the scan, so a failing snapshot is still retried only
        // once per interval.
        nextAudioEndpointScanNanos = now + AUDIO_ENDPOINT_SCAN_INTERVAL_NANOS;
        List<WindowsAudioEndpointMetadata> endpoints = audioEndpointProvider.snapshot();
        // The tracker is updated even when no callback is set, so a change seen then is not
        // reported later.
        if (!audioEndpointChangeTracker.update(endpoints)) {
            return;
        }
        SipPlatformCallback callback = audioDeviceCallback;
        if (callback == null) {
            return;
        }
        logger.info("{} Windows audio endpoints changed count={}; reloading Linphone sound devices",
                TAG,
                endpoints.size());
        // Linphone reloads its sound devices before the lists are rebuilt, so new or removed
        // Windows endpoints show up in them.
        core.reloadSoundDevices();
        notifyAudioDevicesChanged(callback, core, endpoints);
    }

    /**
     * Looks at the current call's conference first, then the first call in the list that belongs
     * to a conference. Returns null when there is none.
     */
    private Conference resolveActiveConference(Core core) {
        if (core == null) {
            return null;
        }
        Call currentCall = core.getCurrentCall();
        if (currentCall != null) {
            Conference currentConference = currentCall.getConference();
            if (currentConference != null) {
                return currentConference;
            }
        }
        for (Call call : core.getCalls()) {
            if (call == null) {
                continue;
            }
            Conference conference = call.getConference();
            if (conference != null) {
                return conference;
            }
        }
        return null;
    }

    /**
     * Only Ok and Failed map to their own values. Progress, Cleared, None and any other state
     * become OTHER.
     */
    private static SipRegistrationState mapRegistrationState(RegistrationState state) {
        if (state == RegistrationState.Ok) {
            return SipRegistrationState.OK;
        }
        if (state == RegistrationState.Failed) {
            return SipRegistrationState.FAILED;
        }
        return SipRegistrationState.OTHER;
    }

    /**
     * Connected, Paused, incoming early media and every other unlisted state become OTHER.
     */
    private static SipPlatformCallState mapCallState(Call.State state) {
        if (state == null) {
            return SipPlatformCallState.OTHER;
        }
        switch (state) {
            case IncomingReceived:
                return SipPlatformCallState.INCOMING_RECEIVED;
            case OutgoingInit:
                return SipPlatformCallState.OUTGOING_INIT;
            case OutgoingProgress:
                return SipPlatformCallState.OUTGOING_PROGRESS;
            case OutgoingRinging:
                return SipPlatformCallState.OUTGOING_RINGING;
            case StreamsRunning:
                return SipPlatformCallState.STREAMS_RUNNING;
            case End:
                return SipPlatformCallState.END;
            case Released:
                return SipPlatformCallState.RELEASED;
            case Error:
                return SipPlatformCallState.ERROR;
            default:
                return SipPlatformCallState.OTHER;
        }
    }

    /**
     * Returns an empty string when there is no call, no log, no status, or an exception. Otherwise
     * it returns the mapped token.
     */
    private static String extractCallLogStatus(Call call) {
        if (call == null) {
            return "";
        }
        try {
            CallLog callLog = call.getCallLog();
            if (callLog == null || callLog.getStatus() == null) {
                return "";
            }
            return mapCallLogStatus(callLog.getStatus());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Maps each status to a lower camel-case token, such as Declined to "declined". Any unlisted
     * status becomes "unknown".
     */
    private static String mapCallLogStatus(Call.Status status) {
        if (status == null) {
            return "";
        }
        switch (status) {
            case Success:
                return "success";
            case Aborted:
                return "aborted";
            case Missed:
                return "missed";
            case Declined:
                return "declined";
            case EarlyAborted:
                return "earlyAborted";
            case AcceptedElsewhere:
                return "acceptedElsewhere";
            case DeclinedElsewhere:
                return "declinedElsewhere";
            default:
                return "unknown";
        }
    }

    /**
     * The reason is reported by its enum constant name. An empty string means no call, no reason,
     * or a failed lookup.
     */
    private static String extractCallReason(Call call) {
        if (call == null) {
            return "";
        }
        try {
            Reason reason = call.getReason();
            return reason == null ? "" : reason.name();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Parts are joined with single spaces and empty parts are left out. A null message with reason
     * Declined gives "callReason=Declined", and the result is trimmed.
     */
    private static String composeCallStateMessage(String message, String callLogStatus, String callReason) {
        String base = message == null ? "" : message.trim();
        StringBuilder builder = new StringBuilder(base);
        if (callLogStatus != null && !callLogStatus.isBlank()) {
            if (!base.isBlank()) {
                builder.append(' ');
            }
            builder.append("callLogStatus=").append(callLogStatus);
            base = builder.toString();
        }
        if (callReason != null && !callReason.isBlank()) {
            if (!base.isBlank()) {
                builder.append(' ');
            }
            builder.append("callReason=").append(callReason);
        }
        return builder.toString().trim();
    }

    /**
     * JNA binding to the Win32 SetDllDirectory function in kernel32. The default options choose
     * the wide-character form, so the Java path string is passed as UTF-16.
     */
    private interface Kernel32Ex extends StdCallLibrary {
        Kernel32Ex INSTANCE = Native.load("kernel32", Kernel32Ex.class, W32APIOptions.DEFAULT_OPTIONS);

        boolean SetDllDirectory(String path);
    }

    /**
     * Fails when the DLL is missing. Otherwise it loads the DLL by absolute path, so the system
     * search path plays no part.
     */
    private static void loadDll(Path base, String fileName) {
        Path dll = base.resolve(fileName);
        if (!Files.exists(dll)) {
            throw new IllegalStateException("Missing Linphone DLL: " + dll);
        }
        System.load(dll.toAbsolutePath().toString());
        logger.info("{} loading Linphone native from {}", TAG, base);
        logger.info("{} loading {}", TAG, dll);
    }

    /**
     * The layout is validated before any property is set, so a broken install throws and leaves
     * the process state unchanged. SetDllDirectory adds the bin directory to the DLL search path,
     * so DLLs loaded later can find their dependencies there.
     */
    private static synchronized void ensureNativeLoaded() {
        if (nativeLoaded) {
            return;
        }
        if (BelieveConfig.isWindows()) {
            Path linphoneHome = getWindowsLinphoneHomeDir();
            Path binDir = getWindowsLinphoneBinDir();
            Path shareDir = getWindowsLinphoneShareDir();
            Path msPluginsDir = getWindowsLinphoneMsPluginDir();
            validateWindowsInstallLayout(linphoneHome, binDir, shareDir, msPluginsDir);
            configureWindowsNativeProperties(linphoneHome, binDir, shareDir, msPluginsDir);
            // The result of SetDllDirectory is only logged. A false result does not stop
            // nativeLoaded from being set.
            boolean dllDirectorySet = Kernel32Ex.INSTANCE.SetDllDirectory(binDir.toAbsolutePath().toString());
            logger.info("{} use install-dir Linphone layout home={} bin={} share={} plugins={} setDllDirectory={} jna.library.path={}",
                    TAG, linphoneHome, binDir, shareDir, msPluginsDir, dllDirectorySet, System.getProperty("jna.library.path"));
            logInstallLayoutState("ensureNativeLoaded", linphoneHome, binDir, shareDir, msPluginsDir);
            nativeLoaded = true;
        }
    }

    private static void configureWindowsNativeProperties(Path linphoneHome, Path binDir, Path shareDir, Path msPluginsDir) {
        System.setProperty(LINPHONE_HOME_DIR_PROPERTY, linphoneHome.toString());
        System.setProperty(LINPHONE_BIN_DIR_PROPERTY, binDir.toString());
        System.setProperty(LINPHONE_SHARE_DIR_PROPERTY, shareDir.toString());
        System.setProperty(LINPHONE_MSPLUGINS_DIR_PROPERTY, msPluginsDir.toString());
        System.setProperty("jna.library.path", buildWindowsJnaLibraryPath(binDir, msPluginsDir));
    }

    /**
     * Joins the bin and plugin directories with the platform path separator, for example
     * "C:\x\bin;C:\x\mediastreamer\plugins" on Windows. When both are the same directory, it is
     * listed once.
     */
    private static String buildWindowsJnaLibraryPath(Path binDir, Path msPluginsDir) {
        if (binDir.equals(msPluginsDir)) {
            return binDir.toString();
        }
        return binDir + File.pathSeparator + msPluginsDir;
    }

    /**
     * Throws IllegalStateException at the first missing directory or file. It checks directories,
     * then core DLLs, then plugin DLLs, then the root CA and the SIP grammar.
     */
    private static void validateWindowsInstallLayout(Path linphoneHome, Path binDir, Path shareDir, Path msPluginsDir) {
        requireDirectory("Linphone home dir", linphoneHome);
        requireDirectory("Linphone bin dir", binDir);
        requireDirectory("Linphone share dir", shareDir);
        requireDirectory("Linphone mediastreamer plugin dir", msPluginsDir);
        for (String fileName : CORE_DLL_NAMES) {
            requireFile("Linphone core DLL", binDir.resolve(fileName));
        }
        for (String fileName : AUDIO_PLUGIN_DLL_NAMES) {
            requireFile("Linphone audio plugin DLL", msPluginsDir.resolve(fileName));
        }
        requireFile("Linphone share resource", shareDir.resolve("linphone").resolve("rootca.pem"));
        requireFile("Linphone grammar resource", shareDir.resolve("belr").resolve("grammars").resolve("sip_grammar.belr"));
    }

    private static void requireDirectory(String label, Path dir) {
        if (!Files.isDirectory(dir)) {
            throw new IllegalStateException(label + " not found: " + dir);
        }
    }

    private static void requireFile(String label, Path path) {
        if (!Files.isRegularFile(path)) {
            throw new IllegalStateException(label + " not found: " + path);
        }
    }

    /**
     * Looks in this order: the explicit property; the packaged-process layout, with no fallback;
     * for non-development runs, the install directory; then development candidates; then
     * extraction from the SDK jar.
     */
    private static Path getWindowsLinphoneHomeDir() {
        String configured = System.getProperty(LINPHONE_HOME_DIR_PROPERTY, "");
        if (!configured.isBlank()) {
            return Paths.get(configured).toAbsolutePath().normalize();
        }
        if (WindowsPackageIdentity.isPackagedProcess()) {
            return resolvePackagedLinphoneHome(resolveCodeSourceDir());
        }
        if (!isWindowsDevelopmentRuntime()) {
            Path installDir = BelieveConfig.getInstallDir();
            if (installDir != null) {
                // An install directory is preferred when it contains app/lib/linphone. Otherwise
                // lib/linphone is returned without checking it, and ensureNativeLoaded validates
                // it later.
                Path packagedLinphoneHome = installDir.resolve("app").resolve("lib").resolve("linphone");
                if (Files.isDirectory(packagedLinphoneHome)) {
                    return packagedLinphoneHome.toAbsolutePath().normalize();
                }
                return installDir.resolve("lib").resolve("linphone").toAbsolutePath().normalize();
            }
        }
        Set<Path> candidates = buildDevelopmentLinphoneHomeCandidates();
        // Candidates are tried in insertion order, and the first complete layout wins. Candidates
        // that exist but are incomplete are logged with the first missing item.
        for (Path candidate : candidates) {
            if (isDevelopmentRuntimeLayoutComplete(candidate)) {
                logger.info("{} resolved development linphoneHome={}", TAG, candidate);
                return candidate;
            }
            if (Files.exists(candidate)) {
                logger.warn("{} ignoring incomplete development Linphone runtime candidate={} reason={}",
                        TAG, candidate, describeDevelopmentRuntimeLayoutIssue(candidate));
            }
        }
        Path extractedRuntime = prepareDevelopmentLinphoneRuntime();
        if (Files.isDirectory(extractedRuntime)) {
            logger.info("{} resolved extracted development linphoneHome={}", TAG, extractedRuntime);
            return extractedRuntime;
        }
        throw new IllegalStateException("Cannot resolve Windows Linphone runtime directory. Checked candidates="
                + candidates + ", extractedRuntime=" + extractedRuntime);
    }

    /**
     * Checks lib/linphone and app/lib/linphone under the code-source directory, then
     * app/lib/linphone under its parent. It returns the first existing directory and does not
     * validate the layout here.
     */
    static Path resolvePackagedLinphoneHome(Path codeSourceDir) {
        if (codeSourceDir == null) {
            throw new IllegalStateException("Cannot resolve packaged Windows Linphone runtime: code source is unavailable");
        }
        Path normalizedCodeSource = codeSourceDir.toAbsolutePath().normalize();
        Set<Path> candidates = new LinkedHashSet<>();
        candidates.add(normalizedCodeSource.resolve("lib").resolve("linphone"));
        candidates.add(normalizedCodeSource.resolve("app").resolve("lib").resolve("linphone"));
        Path parent = normalizedCodeSource.getParent();
        if (parent != null) {
            candidates.add(parent.resolve("app").resolve("lib").resolve("linphone"));
        }
        for (Path candidate : candidates) {
            if (Files.isDirectory(candidate)) {
                Path packagedHome = candidate.toAbsolutePath().normalize();
                logger.info("{} resolved MSIX linphoneHome={}", TAG, packagedHome);
                return packagedHome;
            }
        }
        throw new IllegalStateException("Cannot resolve packaged Windows Linphone runtime. Checked candidates="
                + candidates + "; refusing legacy Inno fallback");
    }

    /**
     * A run counts as development when the code source cannot be found, or when its path contains
     * a target, build or out/production folder. Backslashes are turned into forward slashes before
     * the check.
     */
    private static boolean isWindowsDevelopmentRuntime() {
        Path codeSourceDir = resolveCodeSourceDir();
        if (codeSourceDir == null) {
            return true;
        }
        String path = codeSourceDir.toString().replace('\\', '/').toLowerCase();
        return path.contains("/target/")
                || path.contains("/build/")
                || path.contains("/out/production/");
    }

    /**
     * Each of these three getters resolves the home directory again and adds a fixed relative
     * path.
     */
    private static Path getWindowsLinphoneBinDir() {
        return getWindowsLinphoneHomeDir().resolve("bin");
    }

    private static Path getWindowsLinphoneShareDir() {
        return getWindowsLinphoneHomeDir().resolve("share");
    }

    private static Path getWindowsLinphoneMsPluginDir() {
        return getWindowsLinphoneHomeDir().resolve("mediastreamer").resolve("plugins");
    }

    /**
     * Temp location checked only by the native-probe logs, to compare against the installed plugin
     * DLLs.
     */
    private static Path getLegacyTempPluginDir() {
        return Paths.get(System.getProperty("java.io.tmpdir"), "linphone-sdk-java-linux", "mediastreamer", "plugins");
    }

    /**
     * Looks in user.dir, the code source, its parent and its grandparent, each with lib/linphone
     * and target/lib/linphone. For code source /p/target/classes this includes
     * /p/target/lib/linphone and /p/lib/linphone. The set drops duplicates and keeps the first
     * position.
     */
    private static Set<Path> buildDevelopmentLinphoneHomeCandidates() {
        Set<Path> candidates = new LinkedHashSet<>();
        addLinphoneHomeCandidate(candidates, Paths.get(System.getProperty("user.dir", "")));
        Path codeSourceDir = resolveCodeSourceDir();
        addLinphoneHomeCandidate(candidates, codeSourceDir);
        if (codeSourceDir != null) {
            addLinphoneHomeCandidate(candidates, codeSourceDir.getParent());
            Path grandParent = codeSourceDir.getParent() != null ? codeSourceDir.getParent().getParent() : null;
            addLinphoneHomeCandidate(candidates, grandParent);
        }
        return candidates;
    }

    private static void addLinphoneHomeCandidate(Set<Path> candidates, Path baseDir) {
        if (baseDir == null) {
            return;
        }
        Path normalizedBase = baseDir.toAbsolutePath().normalize();
        candidates.add(normalizedBase.resolve("lib").resolve("linphone"));
        candidates.add(normalizedBase.resolve("target").resolve("lib").resolve("linphone"));
    }

    /**
     * For a jar, returns the jar's directory; for a classes directory, returns that directory. Any
     * failure gives null, which callers treat as a development run.
     */
    private static Path resolveCodeSourceDir() {
        try {
            File location = new File(WindowsLinphoneSipAdapter.class.getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI()).getCanonicalFile();
            return location.isFile() ? location.getParentFile().toPath() : location.toPath();
        } catch (Exception e) {
            logger.warn("{} failed to resolve codeSource dir for development fallback", TAG, e);
            return null;
        }
    }

    /**
     * A per-user directory named after the SDK version, so different SDK versions never share
     * extracted files. Failures are wrapped with the target path.
     */
    private static Path prepareDevelopmentLinphoneRuntime() {
        Path homeDir = BelieveConfig.getBelieveLocalAppDataUserHome()
                .resolve("sip")
                .resolve("dev-runtime")
                .resolve("linphone-" + SDK_VERSION)
                .resolve("lib")
                .resolve("linphone")
                .toAbsolutePath()
                .normalize();
        try {
            ensureDevelopmentRuntimeExtracted(homeDir);
            return homeDir;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to prepare development Windows Linphone runtime at " + homeDir, e);
        }
    }

    /**
     * Does nothing when the layout is already complete. Otherwise it copies matching jar entries
     * over any existing files, writes a marker file holding the jar path, and checks the result
     * again.
     */
    private static void ensureDevelopmentRuntimeExtracted(Path homeDir) throws IOException {
        if (isDevelopmentRuntimeLayoutComplete(homeDir)) {
            return;
        }
        Path sdkJar = resolveWindowsSdkJar();
        Path marker = homeDir.resolve(".extracted-from-" + sdkJar.getFileName());
        logger.info("{} extracting development Linphone runtime from {} to {}", TAG, sdkJar, homeDir);
        Files.createDirectories(homeDir);
        try (JarFile jarFile = new JarFile(sdkJar.toFile())) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (!shouldExtractDevelopmentEntry(entry.getName())) {
                    continue;
                }
                writeDevelopmentRuntimeEntry(homeDir, jarFile, entry);
            }
        }
        Files.writeString(marker, sdkJar.toAbsolutePath().toString());
        if (!isDevelopmentRuntimeLayoutComplete(homeDir)) {
            throw new IllegalStateException("Extracted development runtime is incomplete: " + homeDir);
        }
    }

    /**
     * Uses the same validation as installed layouts, so a development runtime must contain the
     * same DLLs and resources. Any failure gives false.
     */
    private static boolean isDevelopmentRuntimeLayoutComplete(Path homeDir) {
        try {
            validateWindowsInstallLayout(homeDir, homeDir.resolve("bin"), homeDir.resolve("share"),
                    homeDir.resolve("mediastreamer").resolve("plugins"));
            return true;
        } catch (Exception e) {
            logger.info("{} development runtime layout incomplete home={} reason={}", TAG, homeDir, e.getMessage());
            return false;
        }
    }

    /**
     * Returns the message of the first validation failure, or the exception's simple name when
     * there is no message.
     */
    private static String describeDevelopmentRuntimeLayoutIssue(Path homeDir) {
        try {
            validateWindowsInstallLayout(homeDir, homeDir.resolve("bin"), homeDir.resolve("share"),
                    homeDir.resolve("mediastreamer").resolve("plugins"));
            return "unknown";
        } catch (Exception e) {
            return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
    }

    /**
     * Looks for the versioned SDK jar under libs in user.dir, the code source, and the code
     * source's parent. Null entries in the set are skipped, and the first regular file wins.
     */
    private static Path resolveWindowsSdkJar() {
        Set<Path> candidates = new LinkedHashSet<>();
        Path userDir = Paths.get(System.getProperty("user.dir", "")).toAbsolutePath().normalize();
        candidates.add(userDir.resolve("libs").resolve("linphone-sdk-" + SDK_VERSION + "-windows.jar"));
        candidates.add(userDir.resolve("libs").resolve("linphone-sdk-" + SDK_VERSION + "-windows.jar"));

        Path codeSourceDir = resolveCodeSourceDir();
        if (codeSourceDir != null) {
            candidates.add(codeSourceDir.resolve("libs").resolve("linphone-sdk-" + SDK_VERSION + "-windows.jar"));
            candidates.add(codeSourceDir.getParent() != null
                    ? codeSourceDir.getParent().resolve("libs").resolve("linphone-sdk-" + SDK_VERSION + "-windows.jar")
                    : null);
        }

        for (Path candidate : candidates) {
            if (candidate != null && Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        throw new IllegalStateException("Windows Linphone SDK jar not found. Checked candidates=" + candidates);
    }

    /**
     * Accepts root-level DLLs and entries under the resource prefixes. Null or blank names are
     * rejected.
     */
    private static boolean shouldExtractDevelopmentEntry(String entryName) {
        if (entryName == null || entryName.isBlank()) {
            return false;
        }
        if (DEV_RUNTIME_ROOT_DLL_PATTERN.matcher(entryName).matches()) {
            return true;
        }
        for (String prefix : DEV_RUNTIME_RESOURCE_PREFIXES) {
            if (entryName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Directory entries only create directories. File entries create their parent directories and
     * overwrite any existing file.
     */
    private static void writeDevelopmentRuntimeEntry(Path homeDir, JarFile jarFile, JarEntry entry) throws IOException {
        String entryName = entry.getName();
        Path targetPath = mapDevelopmentEntryTarget(homeDir, entryName);
        if (entry.isDirectory()) {
            Files.createDirectories(targetPath);
            return;
        }
        Files.createDirectories(targetPath.getParent());
        try (InputStream inputStream = jarFile.getInputStream(entry)) {
            Files.copy(inputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Root DLLs go to bin, and share entries lose their prefix and go under share. Anything else
     * keeps its jar path, so "mediastreamer/plugins/libmswasapi.dll" lands where
     * getWindowsLinphoneMsPluginDir looks.
     */
    private static Path mapDevelopmentEntryTarget(Path homeDir, String entryName) {
        if (DEV_RUNTIME_ROOT_DLL_PATTERN.matcher(entryName).matches()) {
            return homeDir.resolve("bin").resolve(entryName);
        }
        if (entryName.startsWith("assets/org.linphone.core/share/")) {
            String relative = entryName.substring("assets/org.linphone.core/share/".length());
            return homeDir.resolve("share").resolve(relative);
        }
        return homeDir.resolve(entryName);
    }

    /**
     * Logs only and never throws. It reports whether each directory exists, then the state of each
     * required DLL and resource file.
     */
    private static void logInstallLayoutState(String stage, Path linphoneHome, Path installBase, Path shareDir, Path msPluginsDir) {
        logger.info(
                "{} [native-probe] stage={} linphoneHome={} homeExists={} installBase={} baseExists={} shareDir={} shareExists={} pluginsDir={} pluginsExists={}",
                TAG,
                stage,
                linphoneHome,
                Files.isDirectory(linphoneHome),
                installBase,
                Files.isDirectory(installBase),
                shareDir,
                Files.isDirectory(shareDir),
                msPluginsDir,
                Files.isDirectory(msPluginsDir));
        logDllGroupState(stage, "install-bin-core", installBase, CORE_DLL_NAMES);
        logDllGroupState(stage, "install-plugin", msPluginsDir, AUDIO_PLUGIN_DLL_NAMES);
        logDllFileState(stage, "install-share", shareDir.resolve("linphone").resolve("rootca.pem"), null);
        logDllFileState(stage, "install-share", shareDir.resolve("belr").resolve("grammars").resolve("sip_grammar.belr"), null);
    }

    private static void logDllGroupState(String stage, String bucket, Path baseDir, String[] fileNames) {
        for (String fileName : fileNames) {
            logDllFileState(stage, bucket, baseDir.resolve(fileName), null);
        }
    }

    private static void logDllFileState(String stage, String bucket, Path path, Long compareSize) {
        try {
            boolean exists = Files.isRegularFile(path);
            long size = exists ? Files.size(path) : -1L;
            // sameSize is true when there is no size to compare or the file is missing. So false
            // means both files exist and their sizes differ.
            boolean sameSize = compareSize == null || !exists || size == compareSize.longValue();
            logger.info(
                    "{} [native-probe] stage={} bucket={} file={} exists={} size={} compareSize={} sameSize={} path={}",
                    TAG,
                    stage,
                    bucket,
                    path.getFileName(),
                    exists,
                    size,
                    compareSize,
                    sameSize,
                    path);
        } catch (IOException e) {
            logger.warn("{} [native-probe] stage={} bucket={} file={} stat failed path={}",
                    TAG,
                    stage,
                    bucket,
                    path.getFileName(),
                    path,
                    e);
        }
    }

    /**
     * Logs the legacy temp plugin directory and the newest loader directory in temp. The DLLs
     * there are size-compared with the installed copies to show which copy may have been loaded.
     */
    private static void logTempLinphoneState(String stage, Path installBase, Path msPluginsDir) {
        Path tempRoot = Paths.get(System.getProperty("java.io.tmpdir"));
        Path tempPluginDir = getLegacyTempPluginDir();
        logger.info("{} [native-probe] stage={} tempRoot={} pluginDir={} pluginDirExists={}",
                TAG,
                stage,
                tempRoot,
                tempPluginDir,
                Files.isDirectory(tempPluginDir));

        Path latestLoaderDir = findLatestTempDirectory(tempRoot, "linphone-sdk-library-loader");
        if (latestLoaderDir == null) {
            logger.info("{} [native-probe] stage={} latestLoaderDir=<none>", TAG, stage);
        } else {
            logger.info("{} [native-probe] stage={} latestLoaderDir={}", TAG, stage, latestLoaderDir);
            for (String fileName : CORE_DLL_NAMES) {
                Path installPath = installBase.resolve(fileName);
                Long installSize = safeSize(installPath);
                logDllFileState(stage, "temp-loader-core", latestLoaderDir.resolve(fileName), installSize);
            }
        }
        for (String fileName : AUDIO_PLUGIN_DLL_NAMES) {
            Path installPath = msPluginsDir.resolve(fileName);
            Long installSize = safeSize(installPath);
            logDllFileState(stage, "temp-plugin", tempPluginDir.resolve(fileName), installSize);
        }
    }

    /**
     * The newest directory by last-modified time among those whose names start with the prefix. If
     * a time cannot be read, the two names are compared instead.
     */
    private static Path findLatestTempDirectory(Path tempRoot, String prefix) {
        try (Stream<Path> stream = Files.list(tempRoot)) {
            return stream
                    .filter(Files::isDirectory)
                    .filter(path -> path.getFileName().toString().startsWith(prefix))
                    .max((left, right) -> {
                        try {
                            return Files.getLastModifiedTime(left).compareTo(Files.getLastModifiedTime(right));
                        } catch (IOException e) {
                            return left.getFileName().toString().compareTo(right.getFileName().toString());
                        }
                    })
                    .orElse(null);
        } catch (IOException e) {
            logger.warn("{} [native-probe] failed to scan temp root={} prefix={}", TAG, tempRoot, prefix, e);
            return null;
        }
    }

    /**
     * Returns null when the path is not a regular file or its size cannot be read. logDllFileState
     * then skips the size comparison.
     */
    private static Long safeSize(Path path) {
        try {
            return Files.isRegularFile(path) ? Files.size(path) : null;
        } catch (IOException e) {
            logger.warn("{} [native-probe] failed to read size path={}", TAG, path, e);
            return null;
        }
    }
}
