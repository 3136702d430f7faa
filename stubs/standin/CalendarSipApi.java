/*
 * Stand-in for the product's business API server: calendars (ICS built from stored events),
 * SIP call records and call memos, dynamic tokens and the QR sign-in session.
 */
package standin;

import static standin.BusinessApiStandIn.fail;
import static standin.BusinessApiStandIn.ok;
import static standin.BusinessApiStandIn.okList;
import static standin.BusinessApiStandIn.route;
import static standin.Store.arr;
import static standin.Store.obj;
import static standin.Store.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import standin.BusinessApiStandIn.Reply;
import standin.BusinessApiStandIn.Req;

final class CalendarSipApi {
    private static final DateTimeFormatter ICS_UTC = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
    private static final String DEFAULT_CALENDAR = "default";
    private static final String QR_PREFIX = "f914-login:";
    private static final long QR_LIFETIME_MS = 600_000L;
    /** Salt of the QR pass code (util/QRCodeLogin), as the client holds it. */
    private static final String CLIENT_PD_SALT = "YOUR_CLIENT_PD_SALT";

    private CalendarSipApi() {
    }

    private static Store store() {
        return BusinessApiStandIn.store;
    }

    static void register() {
        route("GET", "believeCalendar/v1/*/calendars", false, CalendarSipApi::calendars);
        route("GET", "believeCalendar/v1/ics/*/*", false, CalendarSipApi::ics);
        // Not called by the program: how events get into the stand-in.
        route("POST", "believeCalendar/v1/*/events", false, CalendarSipApi::addEvent);
        route("DELETE", "believeCalendar/v1/*/events/*", false, req -> {
            if (!Store.userNo(req.arg(0)).equals(req.user)) {
                return fail(400, "-1", "only the own calendar");
            }
            boolean removed = store().edit(Store.userDoc(req.user), doc -> {
                JsonElement event = obj(doc, "events").remove(req.arg(1));
                if (event != null) {
                    bumpCtag(doc, str(event.getAsJsonObject(), "calendarId"));
                }
                return event != null;
            });
            return removed ? ok(null) : fail(400, "-1", "unknown event");
        });
        route("POST", "sip/saveLogVoiceCalls", false, CalendarSipApi::saveCallLog);
        route("POST", "sip/getLogVoiceCalls", false, CalendarSipApi::callLogs);
        route("POST", "sip/insertCallMemo", false, req -> saveMemo(req, UUID.randomUUID().toString()));
        route("PUT", "sip/updateCallMemo", false, req -> {
            boolean known = store().read(Store.userDoc(req.user), doc -> obj(doc, "callMemos").has(req.str("uuid")));
            return known ? saveMemo(req, req.str("uuid")) : fail(400, "-1", "unknown memo");
        });
        route("PUT", "sip/deleteCallMemo", false, req -> {
            int removed = store().edit(Store.userDoc(req.user), doc -> {
                JsonObject memos = obj(doc, "callMemos");
                int before = memos.size();
                memos.entrySet().removeIf(e -> e.getKey().equals(req.str("uuid"))
                        || str(e.getValue().getAsJsonObject(), "sip_num").equals(req.str("sip_num")));
                return before - memos.size();
            });
            return removed > 0 ? ok(null) : fail(400, "-1", "unknown memo");
        });
        route("GET", "sip/getCallMemo/*", false, req -> {
            if (!Store.userNo(req.arg(0)).equals(req.user)) {
                return fail(400, "-1", "only the own memos");
            }
            JsonArray memos = new JsonArray();
            store().read(Store.userDoc(req.user), doc -> {
                obj(doc, "callMemos").entrySet().forEach(e -> memos.add(e.getValue().deepCopy()));
                return null;
            });
            return okList(memos, null);
        });
        route("GET", "dynamicToken/list", false, req -> {
            JsonObject results = new JsonObject();
            results.add("data", store().read(Store.userDoc(req.user), doc -> arr(doc, "dynamicTokens").deepCopy()));
            return ok(results);
        });
        route("GET", "dynamicToken/key", false, req -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("resultCode", 200);
            String key = store().edit(Store.userDoc(req.user), doc -> {
                if (!doc.has("dynamicTokenKey")) {
                    byte[] secret = new byte[20];
                    Store.RANDOM.nextBytes(secret);
                    doc.addProperty("dynamicTokenKey", Base64.getEncoder().encodeToString(secret));
                }
                return str(doc, "dynamicTokenKey");
            });
            reply.addProperty("key", key);
            return Reply.json(reply);
        });
        route("POST", "dynamicToken/save", false, CalendarSipApi::saveTokens);
        route("GET", "CivetWeb/qrcode-infor", true, req -> {
            String sessionId = UUID.randomUUID().toString();
            String accessToken = Store.randomHex(24);
            store().edit("qr-sessions", doc -> {
                doc.entrySet().removeIf(e -> System.currentTimeMillis() - e.getValue().getAsJsonObject().get("createdAt").getAsLong() > QR_LIFETIME_MS);
                JsonObject session = new JsonObject();
                session.addProperty("accessToken", accessToken);
                session.addProperty("createdAt", System.currentTimeMillis());
                doc.add(sessionId, session);
                return null;
            });
            JsonObject data = new JsonObject();
            data.addProperty("SessionID", sessionId);
            data.addProperty("QRCodeValue", QR_PREFIX + sessionId);
            JsonObject reply = new JsonObject();
            reply.addProperty("access_token", accessToken);
            reply.add("data", data);
            return Reply.json(reply);
        });
        route("POST", "Civet/AppScanApi/Status", true, CalendarSipApi::qrStatus);
        route("POST", "CivetWeb/qrcode-session-id", true, CalendarSipApi::qrSessionPassCode);
        // Not called by the program: what the phone app does when a signed-in user scans and confirms.
        route("POST", "standin/qr-scan", true, CalendarSipApi::qrScan);
    }

    // ---------------------------------------------------------------- QR sign-in

    /** A session of qrcode-infor, null when unknown or older than ten minutes. */
    private static JsonObject qrSession(String sessionId) {
        JsonObject session = store().read("qr-sessions", doc -> doc.has(sessionId) ? doc.getAsJsonObject(sessionId).deepCopy() : null);
        return session != null && System.currentTimeMillis() - session.get("createdAt").getAsLong() <= QR_LIFETIME_MS ? session : null;
    }

    /** status -1 waiting, 0 scanned, 1 confirmed (with the signed-in user's token), 2 unknown or expired. */
    private static Reply qrStatus(Req req) {
        String sessionId = req.str("SessionID");
        JsonObject session = qrSession(sessionId);
        JsonObject reply = new JsonObject();
        if (session == null || !str(session, "accessToken").equals(req.bearer())) {
            reply.addProperty("status", 2);
        } else if (str(session, "scannedBy").isEmpty()) {
            reply.addProperty("status", -1);
        } else if (str(session, "loginToken").isEmpty()) {
            // The scan is reported once; the phone's confirmation follows it.
            reply.addProperty("status", 0);
            String user = str(session, "scannedBy");
            JsonObject claims = new JsonObject();
            long now = System.currentTimeMillis() / 1000L;
            claims.addProperty("nbf", now);
            claims.addProperty("exp", now + QR_LIFETIME_MS / 1000L);
            claims.addProperty("sub", store().jid(user));
            claims.addProperty("sid", sessionId);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8))
                    + "." + Store.randomHex(16);
            store().edit("qr-sessions", doc -> {
                doc.getAsJsonObject(sessionId).addProperty("loginToken", token);
                return null;
            });
        } else {
            reply.addProperty("status", 1);
            reply.addProperty("accessToken", str(session, "loginToken"));
        }
        return Reply.json(reply);
    }

    /** The confirmed user's password in the protocol's encoding, keyed by the session; a session serves once. */
    private static Reply qrSessionPassCode(Req req) throws Exception {
        String sessionId = req.str("SessionID");
        JsonObject session = qrSession(sessionId);
        if (session == null || str(session, "loginToken").isEmpty() || !str(session, "loginToken").equals(req.bearer())) {
            return fail(400, "-1", "unknown, expired or unconfirmed QR session");
        }
        store().edit("qr-sessions", doc -> doc.remove(sessionId));
        JsonObject data = new JsonObject();
        data.addProperty("ClientPd", Store.encrypt(AccountApi.profile(str(session, "scannedBy"), "password"), sessionId + CLIENT_PD_SALT));
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return Reply.json(reply);
    }

    /** {qrCodeValue, userno, password}: the account signs in on the phone and scans a live code. */
    private static Reply qrScan(Req req) {
        String value = req.str("qrCodeValue");
        String sessionId = value.startsWith(QR_PREFIX) ? value.substring(QR_PREFIX.length()) : "";
        JsonObject session = qrSession(sessionId);
        if (session == null || !str(session, "scannedBy").isEmpty()) {
            return fail(400, "-1", "unknown, expired or already scanned QR code");
        }
        String user = Store.userNo(req.str("userno"));
        if (store().account(user) == null || !AccountApi.profile(user, "password").equals(req.str("password"))) {
            return fail(400, "-2", "Invalid user number or password");
        }
        store().edit("qr-sessions", doc -> {
            doc.getAsJsonObject(sessionId).addProperty("scannedBy", user);
            return null;
        });
        return ok(null);
    }

    // ---------------------------------------------------------------- calendar

    private static void bumpCtag(JsonObject userDoc, String calendarId) {
        JsonObject ctags = obj(userDoc, "calendarCtags");
        ctags.addProperty(calendarId, (ctags.has(calendarId) ? ctags.get(calendarId).getAsLong() : 0L) + 1);
    }

    private static Reply calendars(Req req) {
        String user = Store.userNo(req.arg(0));
        if (!user.equals(req.user)) {
            return fail(400, "-1", "only the own calendars");
        }
        JsonArray items = new JsonArray();
        String owner = str(store().account(user), "fn");
        store().read(Store.userDoc(user), doc -> {
            JsonObject ctags = obj(doc, "calendarCtags").deepCopy();
            if (!ctags.has(DEFAULT_CALENDAR)) {
                ctags.addProperty(DEFAULT_CALENDAR, 0);
            }
            for (Map.Entry<String, JsonElement> e : ctags.entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("calendarId", e.getKey());
                item.addProperty("userId", user);
                item.addProperty("displayName", DEFAULT_CALENDAR.equals(e.getKey()) ? owner : e.getKey());
                item.addProperty("color", String.format("#%06X", e.getKey().hashCode() & 0x7f7f7f));
                item.add("calendarProperty", new JsonArray());
                item.addProperty("ctag", user + "-" + e.getKey() + "-" + e.getValue().getAsLong());
                items.add(item);
            }
            return null;
        });
        JsonObject result = new JsonObject();
        result.addProperty("total", items.size());
        result.add("items", items);
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", 200);
        reply.add("result", result);
        return Reply.json(reply);
    }

    private static String icsText(String text) {
        return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }

    private static Reply ics(Req req) {
        String user = Store.userNo(req.arg(0));
        if (!user.equals(req.user)) {
            return fail(400, "-1", "only the own calendars");
        }
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//f914//business API stand-in//EN\r\n");
        store().read(Store.userDoc(user), doc -> {
            for (Map.Entry<String, JsonElement> e : obj(doc, "events").entrySet()) {
                JsonObject event = e.getValue().getAsJsonObject();
                if (!str(event, "calendarId").equals(req.arg(1))) {
                    continue;
                }
                ics.append("BEGIN:VEVENT\r\nUID:").append(e.getKey())
                        .append("\r\nDTSTAMP:").append(ICS_UTC.format(Instant.ofEpochMilli(event.get("createdAt").getAsLong())))
                        .append("\r\nDTSTART:").append(ICS_UTC.format(Instant.ofEpochMilli(event.get("start").getAsLong())))
                        .append("\r\nDTEND:").append(ICS_UTC.format(Instant.ofEpochMilli(event.get("end").getAsLong())))
                        .append("\r\nSUMMARY:").append(icsText(str(event, "summary")));
                if (!str(event, "location").isEmpty()) {
                    ics.append("\r\nLOCATION:").append(icsText(str(event, "location")));
                }
                if (!str(event, "description").isEmpty()) {
                    ics.append("\r\nDESCRIPTION:").append(icsText(str(event, "description")));
                }
                ics.append("\r\nEND:VEVENT\r\n");
            }
            return null;
        });
        return Reply.text("text/calendar; charset=utf-8", ics.append("END:VCALENDAR\r\n").toString());
    }

    /** "2026-12-14T09:00:00Z", a local "2026-12-14T09:00" (server zone) or epoch millis. */
    private static long time(String text) {
        if (text.matches("\\d+")) {
            return Long.parseLong(text);
        }
        if (text.endsWith("Z") || text.matches(".*[+-]\\d\\d:\\d\\d$")) {
            return java.time.OffsetDateTime.parse(text.endsWith("Z") ? text.replace("Z", "+00:00") : text).toInstant().toEpochMilli();
        }
        return LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static Reply addEvent(Req req) {
        if (!Store.userNo(req.arg(0)).equals(req.user)) {
            return fail(400, "-1", "only the own calendar");
        }
        long start;
        long end;
        try {
            start = time(req.str("start"));
            end = req.str("end").isEmpty() ? start + 3_600_000L : time(req.str("end"));
        } catch (RuntimeException ex) {
            return fail(400, "-1", "start/end: " + ex.getMessage());
        }
        if (req.str("summary").isEmpty() || end < start) {
            return fail(400, "-1", "summary and a start before the end are required");
        }
        String uid = UUID.randomUUID() + "@f914-standin";
        JsonObject event = new JsonObject();
        event.addProperty("calendarId", req.str("calendarId").isEmpty() ? DEFAULT_CALENDAR : req.str("calendarId"));
        event.addProperty("summary", req.str("summary"));
        event.addProperty("location", req.str("location"));
        event.addProperty("description", req.str("description"));
        event.addProperty("start", start);
        event.addProperty("end", end);
        event.addProperty("createdAt", System.currentTimeMillis());
        store().edit(Store.userDoc(req.user), doc -> {
            obj(doc, "events").add(uid, event);
            bumpCtag(doc, str(event, "calendarId"));
            return null;
        });
        JsonObject results = event.deepCopy();
        results.addProperty("uid", uid);
        return ok(results);
    }

    // ---------------------------------------------------------------- SIP

    /** Kept for the creator and every participant of the record. */
    private static Reply saveCallLog(Req req) {
        JsonObject record = req.json().deepCopy();
        String recordId = str(record, "record_id");
        java.util.Set<String> users = new java.util.LinkedHashSet<>();
        users.add(Store.userNo(str(record, "creator")));
        users.add(Store.userNo(str(record, "username")));
        for (JsonElement contact : arr(record, "contactsArr")) {
            users.add(Store.userNo(str(contact.getAsJsonObject(), "username")));
        }
        if (recordId.isEmpty() || !users.contains(req.user)) {
            return fail(400, "-1", "record_id and the own user required");
        }
        for (String user : users) {
            if (store().account(user) != null) {
                store().edit(Store.userDoc(user), doc -> {
                    obj(doc, "callLogs").add(recordId, record);
                    return null;
                });
            }
        }
        return ok(null);
    }

    /** The stored records in the client's SipCallRecordInfo shape, newest first. */
    private static Reply callLogs(Req req) {
        if (!Store.userNo(req.str("username")).equals(req.user)) {
            return fail(400, "-1", "only the own call records");
        }
        JsonArray items = new JsonArray();
        store().read(Store.userDoc(req.user), doc -> {
            for (Map.Entry<String, JsonElement> e : obj(doc, "callLogs").entrySet()) {
                JsonObject r = e.getValue().getAsJsonObject();
                JsonObject item = new JsonObject();
                item.addProperty("recordId", e.getKey());
                item.addProperty("roomId", str(r, "room_id"));
                item.addProperty("promoter", str(r, "creator"));
                item.addProperty("acceptDescribe", str(r, "accept_desc"));
                item.addProperty("durationTime", AccountApi.parseInt(str(r, "duration_time"), 0));
                item.addProperty("starTimeStr", str(r, "start_time"));
                item.addProperty("endTimeStr", str(r, "end_time"));
                item.addProperty("recordStatus", AccountApi.parseInt(str(r, "record_status"), 0));
                JsonArray contacts = new JsonArray();
                for (JsonElement c : arr(r, "contactsArr")) {
                    JsonObject in = c.getAsJsonObject();
                    JsonObject out = new JsonObject();
                    out.addProperty("roomId", str(r, "room_id"));
                    out.addProperty("sipNum", str(in, "sip_num"));
                    out.addProperty("userJid", str(in, "username"));
                    out.addProperty("userJidDomain", str(in, "username"));
                    out.addProperty("callType", AccountApi.parseInt(str(in, "call_type"), 1));
                    out.addProperty("isOwner", AccountApi.parseInt(str(in, "is_owner"), 0));
                    out.addProperty("is_dynamic", AccountApi.parseInt(str(in, "is_dynamic"), 0));
                    contacts.add(out);
                }
                item.add("contactsArr", contacts);
                items.add(item);
            }
            return null;
        });
        JsonArray newestFirst = new JsonArray();
        java.util.List<JsonElement> sorted = new java.util.ArrayList<>(items.asList());
        sorted.sort((a, b) -> str(b.getAsJsonObject(), "starTimeStr").compareTo(str(a.getAsJsonObject(), "starTimeStr")));
        sorted.forEach(newestFirst::add);
        return okList(newestFirst, null);
    }

    private static Reply saveMemo(Req req, String uuid) {
        if (req.str("sip_num").isEmpty()) {
            return fail(400, "-1", "sip_num required");
        }
        JsonObject memo = new JsonObject();
        memo.addProperty("uuid", uuid);
        memo.addProperty("sip_num", req.str("sip_num"));
        memo.addProperty("remark", req.str("remark"));
        store().edit(Store.userDoc(req.user), doc -> {
            obj(doc, "callMemos").add(uuid, memo);
            return null;
        });
        return ok(memo);
    }

    // ---------------------------------------------------------------- dynamic tokens

    /** Replaces the user's tokens; the built-in one (orderId 1) lives in dynamicToken/key. */
    private static Reply saveTokens(Req req) {
        JsonElement body = com.google.gson.JsonParser.parseString(req.text());
        if (!body.isJsonArray()) {
            return fail(400, "-1", "a JSON array of tokens is required");
        }
        JsonArray tokens = new JsonArray();
        for (JsonElement token : body.getAsJsonArray()) {
            JsonObject t = token.getAsJsonObject();
            if (AccountApi.parseInt(str(t, "orderId"), 0) != 1 && !str(t, "secret").isEmpty()) {
                tokens.add(t);
            }
        }
        store().edit(Store.userDoc(req.user), doc -> {
            doc.add("dynamicTokens", tokens);
            return null;
        });
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 200);
        reply.addProperty("resultCode", 200);
        reply.addProperty("count", tokens.size());
        return Reply.json(reply);
    }
}
