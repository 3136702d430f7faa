/*
 * Stand-in for the outside SIP helper program that sip/runtime/bridge/MacSipBridgeClient starts
 * (BELIEVE_SIP_MAC_HELPER points at the launcher believe-sip-helper beside this file), and for the
 * SIP server behind it. It speaks the helper's line protocol: one JSON request a line on stdin
 * ({requestId, command, payload}), one JSON reply a line on stdout ({requestId, success, error,
 * payload}); its log goes to stderr. It carries no network and no media: registrations and calls
 * go through a folder that every running helper stand-in shares (F914_SIP_DIR, default
 * <temp dir>/f914-sip), so a call reaches the helper stand-in that registered the dialled number on
 * the same server host; any non-blank password is accepted. Call and registration states are
 * queued so that each is reported by one GET_CALL_STATE / GET_REGISTRATION_STATE. Audio devices
 * are the Java Sound devices of the Linphone stand-in's Core. Conferences are not carried.
 */
package siphelper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.linphone.core.AudioDevice;
import org.linphone.core.Core;
import org.linphone.core.Factory;

public final class SipHelperStandIn {
    private static final Gson GSON = new Gson();
    private static final long RING_TIMEOUT_MS = 30_000L;

    private record Event(String state, String callLogStatus, String remoteAddress) {
    }

    private final long self = ProcessHandle.current().pid();
    private final Path dir;
    private final Core core = Factory.instance().createCore(null, null, null);
    private final Deque<String> regQueue = new ArrayDeque<>();
    private final Deque<Event> callQueue = new ArrayDeque<>();
    private final Set<String> handledCalls = new HashSet<>();
    private String regState = "None";
    private Event callEvent = new Event("Idle", "", "");
    private String number;
    private String host;
    private String callId;
    private String remote;
    private boolean outgoing;
    private JsonObject seen;

    SipHelperStandIn(Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir.resolve("calls"));
        Files.createDirectories(dir.resolve("registrations"));
        core.start();
    }

    public static void main(String[] args) throws Exception {
        String folder = System.getenv("F914_SIP_DIR");
        Path dir = Path.of(folder == null || folder.isBlank()
                ? Path.of(System.getProperty("java.io.tmpdir"), "f914-sip").toString() : folder);
        SipHelperStandIn helper = new SipHelperStandIn(dir);
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Runtime.getRuntime().addShutdownHook(new Thread(helper::shutdown));
        Thread watcher = new Thread(() -> {
            while (true) {
                helper.sync();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "sip-helper-watch");
        watcher.setDaemon(true);
        watcher.start();
        helper.log("started, folder " + dir);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                out.println(helper.handle(line.trim()));
            }
        }
    }

    // ---------------------------------------------------------------- requests

    synchronized String handle(String line) {
        JsonObject reply = new JsonObject();
        JsonObject payload = new JsonObject();
        try {
            JsonObject request = JsonParser.parseString(line).getAsJsonObject();
            reply.add("requestId", request.get("requestId"));
            JsonObject args = request.has("payload") && request.get("payload").isJsonObject()
                    ? request.getAsJsonObject("payload") : new JsonObject();
            sync();
            command(str(request, "command"), args, payload);
            reply.addProperty("success", true);
        } catch (RuntimeException | IOException e) {
            reply.addProperty("success", false);
            reply.addProperty("error", String.valueOf(e.getMessage()));
        }
        reply.add("payload", payload);
        return GSON.toJson(reply);
    }

    private void command(String command, JsonObject args, JsonObject payload) throws IOException {
        switch (command) {
            case "INITIALIZE" -> core.reloadSoundDevices();
            case "REGISTER" -> payload.addProperty("registered",
                    register(str(args, "sipAccount"), str(args, "sipPassword"), str(args, "server")));
            case "UNREGISTER" -> unregister();
            case "MAKE_CALL" -> makeCall(str(args, "target"));
            case "ANSWER_CALL" -> answer();
            case "HANGUP_CALL" -> hangup();
            case "SET_MIC_MUTED" -> setMuted(Boolean.parseBoolean(str(args, "muted")));
            case "SEND_DTMF" -> sendDtmf(str(args, "digit"));
            case "IS_IN_CALL" -> payload.addProperty("inCall", callId != null);
            case "GET_CURRENT_REMOTE_ADDRESS" -> payload.addProperty("remoteAddress", callId != null ? remote : "");
            case "GET_REGISTRATION_STATE" -> {
                if (!regQueue.isEmpty()) {
                    regState = regQueue.poll();
                }
                payload.addProperty("state", regState);
            }
            case "GET_CALL_STATE" -> {
                if (!callQueue.isEmpty()) {
                    callEvent = callQueue.poll();
                    if ("Released".equals(callEvent.state()) && callQueue.isEmpty()) {
                        callQueue.add(new Event("Idle", "", ""));
                    }
                }
                payload.addProperty("state", callEvent.state());
                payload.addProperty("callLogStatus", callEvent.callLogStatus());
                payload.addProperty("remoteAddress", callEvent.remoteAddress());
            }
            case "GET_AUDIO_DEVICES" -> payload.addProperty("devicesJson", devices(AudioDevice.Capabilities.CapabilityPlay));
            case "GET_AUDIO_INPUT_DEVICES" -> payload.addProperty("devicesJson", devices(AudioDevice.Capabilities.CapabilityRecord));
            case "SET_AUDIO_DEVICE" -> core.setOutputAudioDevice(device(str(args, "deviceId"), AudioDevice.Capabilities.CapabilityPlay));
            case "SET_AUDIO_INPUT_DEVICE" -> core.setInputAudioDevice(device(str(args, "deviceId"), AudioDevice.Capabilities.CapabilityRecord));
            case "INVITE_CONFERENCE", "REMOVE_CONFERENCE_PARTICIPANT" ->
                    throw new IllegalStateException("Conferences are not supported by the SIP helper stand-in");
            default -> throw new IllegalArgumentException("Unknown command: " + command);
        }
    }

    private boolean register(String account, String password, String server) throws IOException {
        regQueue.add("Progress");
        if (account.isBlank() || password.isBlank() || server.isBlank()) {
            regQueue.add("Failed");
            log("registration failed: account, password and server are required");
            return false;
        }
        String newHost = hostOf(server);
        if (number != null && !(number.equals(account) && host.equals(newHost))) {
            dropRegistration();
        }
        Path file = registration(account, newHost);
        Files.createDirectories(file.getParent());
        write(file, String.valueOf(self));
        number = account;
        host = newHost;
        regQueue.add("Ok");
        log("registered " + number + "@" + host);
        return true;
    }

    private void unregister() throws IOException {
        dropRegistration();
        regQueue.add("Progress");
        regQueue.add("Cleared");
    }

    private void dropRegistration() throws IOException {
        if (number == null) {
            return;
        }
        Path file = registration(number, host);
        if (Files.exists(file) && String.valueOf(self).equals(Files.readString(file).trim())) {
            Files.delete(file);
        }
        log("unregistered " + number + "@" + host);
        number = null;
    }

    private void makeCall(String target) throws IOException {
        if (number == null) {
            throw new IllegalStateException("Not registered");
        }
        if (callId != null) {
            throw new IllegalStateException("A call is already in progress");
        }
        String user = target.replaceFirst("(?i)^sips?:", "");
        String targetHost = host;
        int at = user.indexOf('@');
        if (at >= 0) {
            targetHost = hostOf(user.substring(at + 1));
            user = user.substring(0, at);
        }
        user = user.replaceFirst("[;?].*$", "").trim();
        String address = "sip:" + user + "@" + targetHost;
        callQueue.add(new Event("OutgoingInit", "", address));
        callQueue.add(new Event("OutgoingProgress", "", address));
        Long callee = registeredPid(user, targetHost);
        if (callee == null) {
            log("404 Not Found: " + address);
            callQueue.add(new Event("Error", "aborted", address));
            callQueue.add(new Event("Released", "aborted", address));
            return;
        }
        JsonObject call = new JsonObject();
        call.addProperty("id", UUID.randomUUID().toString());
        call.addProperty("from", "sip:" + number + "@" + host);
        call.addProperty("to", address);
        call.addProperty("caller", self);
        call.addProperty("callee", callee);
        call.addProperty("state", "ringing");
        call.addProperty("at", System.currentTimeMillis());
        call.add("muted", new JsonObject());
        call.add("dtmf", new JsonArray());
        callId = call.get("id").getAsString();
        remote = address;
        outgoing = true;
        seen = call;
        locked(() -> write(callFile(callId), call.toString()));
        callQueue.add(new Event("OutgoingRinging", "", address));
        log("calling " + address);
    }

    private void answer() throws IOException {
        if (callId == null || outgoing || !"ringing".equals(str(seen, "state"))) {
            throw new IllegalStateException("No incoming call to answer");
        }
        JsonObject call = update(c -> c.addProperty("state", "connected"));
        if (call == null || !"connected".equals(str(call, "state"))) {
            throw new IllegalStateException("The call has ended");
        }
        callQueue.add(new Event("StreamsRunning", "", remote));
        log("answered " + remote);
    }

    private void hangup() throws IOException {
        if (callId == null) {
            return;
        }
        String state = str(seen, "state");
        String reason = "connected".equals(state) ? "hangup" : outgoing ? "cancelled" : "declined";
        update(c -> {
            c.addProperty("state", "ended");
            c.addProperty("reason", reason);
            c.addProperty("endedBy", self);
        });
        String status = "hangup".equals(reason) ? "success" : outgoing ? "aborted" : "declined";
        log((reason.equals("hangup") ? "hung up " : reason + " ") + remote);
        endLocally("End", status);
    }

    private void setMuted(boolean value) throws IOException {
        core.setMicEnabled(!value);
        if (callId != null) {
            update(c -> obj(c, "muted").addProperty(String.valueOf(self), value));
        }
    }

    private void sendDtmf(String digit) throws IOException {
        if (!digit.matches("[0-9*#A-Da-d]")) {
            throw new IllegalArgumentException("Not a DTMF digit: " + digit);
        }
        if (callId == null || !"connected".equals(str(seen, "state"))) {
            throw new IllegalStateException("No connected call");
        }
        update(c -> {
            JsonObject tone = new JsonObject();
            tone.addProperty("by", self);
            tone.addProperty("digit", digit);
            c.getAsJsonArray("dtmf").add(tone);
        });
    }

    // ---------------------------------------------------------------- the shared folder

    /**
     * Brings the local state up to date with the folder: new incoming calls, the peer's answer,
     * mute, DTMF and hang-up, and the ring timeout.
     */
    synchronized void sync() {
        try {
            core.iterate();
            if (number != null) {
                acceptIncoming();
            }
            if (callId == null) {
                return;
            }
            JsonObject call = locked(() -> read(callFile(callId)));
            if (call == null) {
                log("call with " + remote + " lost");
                endLocally("Error", "aborted");
                return;
            }
            String peer = String.valueOf(outgoing ? call.get("callee").getAsLong() : call.get("caller").getAsLong());
            if (outgoing && "ringing".equals(str(seen, "state")) && "connected".equals(str(call, "state"))) {
                callQueue.add(new Event("StreamsRunning", "", remote));
                log(remote + " answered");
            }
            boolean peerMuted = Boolean.parseBoolean(str(obj(call, "muted"), peer));
            if (peerMuted != Boolean.parseBoolean(str(obj(seen, "muted"), peer))) {
                log(remote + (peerMuted ? " muted its microphone" : " unmuted its microphone"));
            }
            JsonArray tones = call.getAsJsonArray("dtmf");
            for (int i = seen.getAsJsonArray("dtmf").size(); i < tones.size(); i++) {
                JsonObject tone = tones.get(i).getAsJsonObject();
                if (peer.equals(str(tone, "by"))) {
                    log("DTMF " + str(tone, "digit") + " from " + remote);
                }
            }
            seen = call;
            if ("ended".equals(str(call, "state"))) {
                String reason = str(call, "reason");
                log(remote + " ended the call (" + reason + ")");
                locked(() -> Files.deleteIfExists(callFile(callId)));
                endLocally("busy".equals(reason) ? "Error" : "End", switch (reason) {
                    case "hangup" -> "success";
                    case "cancelled" -> "missed";
                    case "declined" -> "declined";
                    default -> "aborted";
                });
            } else if (!outgoing && "ringing".equals(str(call, "state"))
                    && System.currentTimeMillis() - call.get("at").getAsLong() > RING_TIMEOUT_MS) {
                update(c -> {
                    c.addProperty("state", "ended");
                    c.addProperty("reason", "noanswer");
                    c.addProperty("endedBy", self);
                });
                log("not answered: " + remote);
                endLocally("End", "missed");
            }
        } catch (IOException | RuntimeException e) {
            log("folder sync failed: " + e);
        }
    }

    private void acceptIncoming() throws IOException {
        try (Stream<Path> files = Files.list(dir.resolve("calls"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                JsonObject call = locked(() -> read(file));
                if (call == null || call.get("callee").getAsLong() != self || !"ringing".equals(str(call, "state"))
                        || !handledCalls.add(str(call, "id"))) {
                    continue;
                }
                if (callId != null) {
                    String id = str(call, "id");
                    updateCall(id, c -> {
                        c.addProperty("state", "ended");
                        c.addProperty("reason", "busy");
                        c.addProperty("endedBy", self);
                    });
                    log("486 Busy Here for " + str(call, "from"));
                    continue;
                }
                callId = str(call, "id");
                remote = str(call, "from");
                outgoing = false;
                seen = call;
                callQueue.add(new Event("IncomingReceived", "", remote));
                log("incoming call from " + remote);
            }
        }
    }

    private void endLocally(String state, String status) {
        callQueue.add(new Event(state, status, remote));
        callQueue.add(new Event("Released", status, remote));
        callId = null;
        seen = null;
    }

    private interface Edit {
        void apply(JsonObject call);
    }

    private interface IoAction<T> {
        T run() throws IOException;
    }

    private JsonObject update(Edit edit) throws IOException {
        JsonObject call = updateCall(callId, edit);
        if (call != null) {
            seen = call;
        }
        return call;
    }

    /** Applies the edit unless the call has ended meanwhile; returns the call as stored. */
    private JsonObject updateCall(String id, Edit edit) throws IOException {
        return locked(() -> {
            JsonObject call = read(callFile(id));
            if (call != null && !"ended".equals(str(call, "state"))) {
                edit.apply(call);
                write(callFile(id), call.toString());
            }
            return call;
        });
    }

    /** Runs the action under the folder's lock, shared by every helper stand-in. */
    private <T> T locked(IoAction<T> action) throws IOException {
        try (FileChannel channel = FileChannel.open(dir.resolve("lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock ignored = channel.lock()) {
            return action.run();
        }
    }

    private Long registeredPid(String user, String targetHost) throws IOException {
        Path file = registration(user, targetHost);
        if (!Files.exists(file)) {
            return null;
        }
        long pid = Long.parseLong(Files.readString(file).trim());
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false) ? pid : null;
    }

    private Path registration(String user, String serverHost) {
        return dir.resolve("registrations").resolve(safe(serverHost)).resolve(safe(user));
    }

    private Path callFile(String id) {
        return dir.resolve("calls").resolve(safe(id) + ".json");
    }

    private static String safe(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._+-]", "_");
    }

    /** "sip.in.example:5060" and "sip:sip.in.example;transport=udp" give "sip.in.example". */
    private static String hostOf(String server) {
        return server.replaceFirst("(?i)^sips?:", "").replaceFirst("[:;].*$", "").trim().toLowerCase(Locale.ROOT);
    }

    private static JsonObject read(Path file) throws IOException {
        return Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : null;
    }

    private static Void write(Path file, String text) throws IOException {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, text);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return null;
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject obj(JsonObject parent, String key) {
        if (!parent.has(key) || !parent.get(key).isJsonObject()) {
            parent.add(key, new JsonObject());
        }
        return parent.getAsJsonObject(key);
    }

    // ---------------------------------------------------------------- audio devices

    private String devices(AudioDevice.Capabilities capability) {
        core.reloadSoundDevices();
        boolean play = capability == AudioDevice.Capabilities.CapabilityPlay;
        AudioDevice current = play
                ? (core.getOutputAudioDevice() != null ? core.getOutputAudioDevice() : core.getDefaultOutputAudioDevice())
                : (core.getInputAudioDevice() != null ? core.getInputAudioDevice() : core.getDefaultInputAudioDevice());
        JsonArray list = new JsonArray();
        for (AudioDevice device : core.getExtendedAudioDevices()) {
            if (device.hasCapability(capability)) {
                JsonObject item = new JsonObject();
                item.addProperty("id", device.getId());
                item.addProperty("name", device.getDeviceName());
                item.addProperty("type", device.getType().name().toLowerCase(Locale.ROOT));
                item.addProperty("current", device.equals(current));
                list.add(item);
            }
        }
        return list.toString();
    }

    private AudioDevice device(String id, AudioDevice.Capabilities capability) {
        core.reloadSoundDevices();
        for (AudioDevice device : core.getExtendedAudioDevices()) {
            if (device.getId().equals(id) && device.hasCapability(capability)) {
                return device;
            }
        }
        throw new IllegalArgumentException("Unknown audio device: " + id);
    }

    // ---------------------------------------------------------------- exit

    /** Leaves the call and the registration when the helper stops (end of input or a signal). */
    synchronized void shutdown() {
        try {
            hangup();
            dropRegistration();
        } catch (IOException | RuntimeException e) {
            log("shutdown: " + e);
        }
    }

    private void log(String message) {
        System.err.println("[sip-helper " + self + (number != null ? " " + number : "") + "] " + message);
    }
}
