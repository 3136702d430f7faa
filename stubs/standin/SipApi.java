/*
 * Stand-in for the product's business API server: SIP data. Fixed SIP numbers of accounts (the
 * vCard's SIP_* fields) come from the "sip" block of the accounts file; dynamic SIP numbers are
 * handed out from its pool per call and taken back by call id; room membership is read from the
 * chat server's stored rooms (prosody's MUC storage under F914_XMPP_DATA).
 */
package standin;

import static standin.BusinessApiStandIn.fail;
import static standin.BusinessApiStandIn.ok;
import static standin.BusinessApiStandIn.route;
import static standin.Store.obj;
import static standin.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import standin.BusinessApiStandIn.Reply;
import standin.BusinessApiStandIn.Req;

final class SipApi {
    private static final Pattern AFFILIATION = Pattern.compile("\\[\"([^\"]+@[^\"]+)\"\\]\\s*=\\s*\"(owner|admin|member)\"");
    private static final Pattern ENCODED = Pattern.compile("%([0-9a-fA-F]{2})");

    private SipApi() {
    }

    private static Store store() {
        return BusinessApiStandIn.store;
    }

    static void register() {
        route("POST", "sip/getDynamicSipByUser", false, req -> allocate(req, req.str("caller"), List.of(req.str("receiver"))));
        // Batch form: one call id for the caller and every receiver ("receivers": array or comma list).
        route("POST", "sip/multi-dynamic-sip-users", false, req -> {
            JsonElement receivers = req.json().get("receivers");
            List<String> list = new ArrayList<>();
            if (receivers != null && receivers.isJsonArray()) {
                receivers.getAsJsonArray().forEach(r -> list.add(r.getAsString()));
            } else {
                list.addAll(List.of(req.str("receivers").split(",")));
            }
            return allocate(req, req.str("caller"), list);
        });
        route("POST", "sip/returnDynamicSip", false, SipApi::returnNumbers);
        route("GET", "chat/get-is-room-member/*/*", false, SipApi::isRoomMember);
    }

    private static JsonObject fixed(String userNo) {
        JsonObject accounts = obj(store().sip, "accounts");
        JsonElement sip = accounts.get(Store.userNo(userNo));
        return sip != null && sip.isJsonObject() && !str(sip.getAsJsonObject(), "num").isEmpty() ? sip.getAsJsonObject() : null;
    }

    static String fixedNumber(String userNo) {
        JsonObject sip = fixed(userNo);
        return sip == null ? "" : str(sip, "num");
    }

    /** The SIP fields of a vCard, for accounts with a fixed number. */
    static void addVCardFields(JsonObject card, String userNo) {
        JsonObject sip = fixed(userNo);
        if (sip == null) {
            return;
        }
        card.addProperty("SIP_ACCOUNT", str(sip, "num"));
        card.addProperty("SIP_PWD", str(sip, "password"));
        card.addProperty("SIP_IP", str(store().sip, "server"));
        card.addProperty("SIP_PORT", str(store().sip, "port"));
        card.addProperty("SIP_NUM", str(sip, "num"));
        card.addProperty("PHONE_LEVEL", AccountApi.parseInt(str(sip, "phoneLevel"), 0));
    }

    // ---------------------------------------------------------------- dynamic numbers

    /**
     * One entry per user under one call id: an account with a fixed number gets it (statusCode
     * 202), a user who still holds a pool number gets it again (201), the others a free one (200).
     */
    private static Reply allocate(Req req, String callerId, List<String> receiverIds) {
        List<String> users = new ArrayList<>();
        users.add(Store.userNo(callerId));
        receiverIds.forEach(r -> users.add(Store.userNo(r)));
        if (users.stream().anyMatch(u -> u.isEmpty() || store().account(u) == null)
                || new HashSet<>(users).size() != users.size()) {
            return fail(400, "-1", "caller and receivers must be different known users");
        }
        if (!users.contains(req.user)) {
            return fail(400, "-1", "only calls of the own user");
        }
        JsonArray entries = store().edit("sip-pool", doc -> {
            JsonObject held = obj(doc, "numbers");
            Map<String, String> holding = new HashMap<>();
            String callId = null;
            for (Map.Entry<String, JsonElement> e : held.entrySet()) {
                String user = str(e.getValue().getAsJsonObject(), "user");
                if (users.contains(user)) {
                    holding.put(user, e.getKey());
                    callId = str(e.getValue().getAsJsonObject(), "callId");
                }
            }
            List<String> free = new ArrayList<>();
            for (JsonElement number : store().sip.getAsJsonArray("dynamicPool")) {
                if (!held.has(number.getAsString())) {
                    free.add(number.getAsString());
                }
            }
            long needed = users.stream().filter(u -> fixed(u) == null && !holding.containsKey(u)).count();
            if (needed > free.size()) {
                return null;
            }
            String id = callId != null ? callId : UUID.randomUUID().toString();
            JsonArray list = new JsonArray();
            for (String user : users) {
                JsonObject entry = new JsonObject();
                entry.addProperty("userType", user.equals(users.get(0)) ? "caller" : "receiver");
                entry.addProperty("username", store().jid(user));
                entry.addProperty("domain", store().domain);
                entry.addProperty("sip_ip", str(store().sip, "server"));
                entry.addProperty("sip_port", str(store().sip, "port"));
                entry.addProperty("call_id", id);
                JsonObject sip = fixed(user);
                String number;
                String password;
                if (sip != null) {
                    number = str(sip, "num");
                    password = str(sip, "password");
                    entry.addProperty("statusCode", 202);
                } else {
                    number = holding.containsKey(user) ? holding.get(user) : free.remove(0);
                    JsonObject slot = obj(held, number);
                    if (!slot.has("password")) {
                        slot.addProperty("password", Store.randomHex(6));
                    }
                    slot.addProperty("user", user);
                    slot.addProperty("callId", id);
                    password = str(slot, "password");
                    entry.addProperty("statusCode", holding.containsKey(user) ? 201 : 200);
                }
                entry.addProperty("sip_num", number);
                entry.addProperty("sip_account", number);
                entry.addProperty("sip_pwd", password);
                list.add(entry);
            }
            return list;
        });
        if (entries == null) {
            return fail(400, "-1", "No free dynamic SIP number");
        }
        JsonObject results = new JsonObject();
        results.add("DynamicSip", entries);
        return ok(results);
    }

    private static Reply returnNumbers(Req req) {
        String callId = req.str("call_id");
        int returned = store().edit("sip-pool", doc -> {
            JsonObject held = obj(doc, "numbers");
            int before = held.size();
            held.entrySet().removeIf(e -> !callId.isEmpty() && callId.equals(str(e.getValue().getAsJsonObject(), "callId")));
            return before - held.size();
        });
        if (returned == 0) {
            return fail(400, "-1", "no dynamic SIP number is held for this call_id");
        }
        JsonObject results = new JsonObject();
        results.addProperty("returned", returned);
        return ok(results);
    }

    // ---------------------------------------------------------------- room membership

    /**
     * isMember: the user is in the room (a room JID or name), or shares a room with the user whose
     * JID is given.
     */
    private static Reply isRoomMember(Req req) throws IOException {
        String self = store().jid(req.arg(0));
        if (!Store.userNo(req.arg(0)).equals(req.user)) {
            return fail(400, "-1", "only the own membership");
        }
        String target = req.arg(1).trim().toLowerCase(Locale.ROOT);
        String mucHost = "conference." + store().domain;
        boolean member = false;
        for (Map.Entry<String, Set<String>> room : rooms(mucHost).entrySet()) {
            boolean isTarget = target.equals(room.getKey()) || target.equals(room.getKey() + "@" + mucHost);
            if (room.getValue().contains(self) && (isTarget || room.getValue().contains(target))) {
                member = true;
                break;
            }
        }
        JsonObject results = new JsonObject();
        results.addProperty("isMember", member);
        return ok(results);
    }

    /** Room name -> affiliated bare JIDs, from the chat server's stored room configurations. */
    private static Map<String, Set<String>> rooms(String mucHost) throws IOException {
        Map<String, Set<String>> rooms = new HashMap<>();
        String data = System.getenv("F914_XMPP_DATA");
        Path dir = data == null ? null : Path.of(data, mucHost.replace(".", "%2e"), "config");
        if (dir == null || !Files.isDirectory(dir)) {
            return rooms;
        }
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".dat")).toList()) {
                Set<String> members = new HashSet<>();
                Matcher m = AFFILIATION.matcher(Files.readString(file));
                while (m.find()) {
                    members.add(m.group(1).toLowerCase(Locale.ROOT));
                }
                String name = file.getFileName().toString();
                rooms.put(decode(name.substring(0, name.length() - 4)).toLowerCase(Locale.ROOT), members);
            }
        }
        return rooms;
    }

    /** Prosody's file names: %XX escapes. */
    private static String decode(String text) {
        Matcher m = ENCODED.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        return m.appendTail(out).toString();
    }
}
