/*
 * Stand-in for the product's business API server: sign-in, device binding, account checks,
 * vCards and contacts, settings, account security, favourites and location reports, worked out
 * from the accounts file and what the program stored before.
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
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import standin.BusinessApiStandIn.Reply;
import standin.BusinessApiStandIn.Req;

final class AccountApi {
    /** Key of the password encoding of validateAccount and resetPwd, as the client sends it. */
    private static final String PASSWORD_KEY = "YOUR_SECRET_KEY";

    private AccountApi() {
    }

    private static Store store() {
        return BusinessApiStandIn.store;
    }

    static void register() {
        route("PUT", "account/loginAuthenticationByJson", true, AccountApi::login);
        route("PUT", "account/bindDevice", false, AccountApi::bindDevice);
        route("POST", "Open/oauth/Ad/Redirect", true, AccountApi::ssoRelay);
        route("GET", "account/checkBindWay/*", true, AccountApi::checkBindWay);
        route("GET", "app/networkSettings", true, req -> {
            JsonObject results = new JsonObject();
            // No dynamic network settings here: the client keeps its built-in hosts.
            results.addProperty("networkSettings", "");
            return ok(results);
        });
        route("PUT", "account/validateAccount", true, AccountApi::validateAccount);
        route("PUT", "location/uploadCurrentLocation", false, req -> {
            JsonObject location = req.json().deepCopy();
            location.addProperty("receivedAt", System.currentTimeMillis());
            store().edit(Store.userDoc(req.user), doc -> {
                doc.add("location", location);
                return null;
            });
            return ok(null);
        });
        route("PUT", "account/getVCardWithTime", false, AccountApi::getVCard);
        route("PUT", "account/updateVcard", false, req -> {
            if (!Store.userNo(req.str("civetNo")).equals(req.user)) {
                return fail(400, "-1", "Only the own vCard can be changed");
            }
            editProfile(req.user, "NICKNAME", req.str("NICKNAME"));
            return ok(vcard(req.user));
        });
        route("PUT", "account/getAllFrameworkFriendWithTime", false, AccountApi::framework);
        route("PUT", "account/searchUserByFN", false, AccountApi::searchUser);
        route("POST", "sip/searchSipUser", false, AccountApi::searchUser);
        route("POST", "account/uploadAccountImg", false, req -> {
            Map<String, Object> parts = BusinessApiStandIn.multipart(req);
            if (!(parts.get("file") instanceof byte[] data)) {
                return fail(400, "-1", "file part missing");
            }
            JsonObject saved = ContentApi.saveFile(req.user, data, String.valueOf(parts.get("file.name")), "", "image");
            return avatarReply(req.user, str(saved, "fullUrlName"));
        });
        route("POST", "account/resetAccountImg", false, req -> avatarReply(req.user, defaultAvatar(req.user)));
        route("PUT", "account/openBindWithCivetno", false, req -> {
            String bindType = req.str("bindType");
            String field = "-1".equals(bindType) ? "email" : "1".equals(bindType) ? "phone" : null;
            if (field == null) {
                return fail(400, "-1", "unknown bindType " + bindType);
            }
            editProfile(req.user, field, "");
            return ok(null);
        });
        route("PUT", "account/sendCodeToInternetMail", false, AccountApi::sendMailCode);
        route("GET", "standin/confirm-mail/*", true, AccountApi::confirmMail);
        route("PUT", "account/sendCodeTophone", false, AccountApi::sendPhoneCode);
        route("PUT", "account/validatePhoneCodeJson", false, AccountApi::validatePhoneCode);
        route("PUT", "account/resetPwd", false, AccountApi::resetPwd);
        route("PUT", "chat/setMucInfo", false, ChatServer::setMucInfo);
        route("PUT", "account/operateAccount", false, ChatServer::operateAccount);
        route("PUT", "account/loginHistory", false, req -> {
            int pageSize = parseInt(req.str("pageSize"), 20);
            JsonArray history = store().read(Store.userDoc(req.user), doc -> arr(doc, "loginHistory").deepCopy());
            JsonArray page = new JsonArray();
            for (int i = history.size() - 1; i >= 0 && page.size() < pageSize; i--) {
                page.add(history.get(i));
            }
            return okList(page, null);
        });
        route("PUT", "mysetting/getMySettingByCivetNo", false, AccountApi::getSettings);
        route("PUT", "mysetting/saveOrUpdateSetting", false, AccountApi::saveSetting);
        route("PUT", "ifavorite/getAllFavoritesByTime", false, AccountApi::getFavorites);
        route("PUT", "ifavorite/updateFavorites", false, AccountApi::updateFavorites);
        try {
            ChatServer.restoreChangedPasswords();
        } catch (Exception ex) {
            throw new IllegalStateException("chat server passwords not restored", ex);
        }
    }

    // ---------------------------------------------------------------- sign-in

    /** Stored changes (password, email, phone, NICKNAME, HEAD) over the accounts file. */
    static String profile(String userNo, String key) {
        JsonObject changed = store().read(Store.userDoc(userNo), doc -> obj(doc, "profile").deepCopy());
        if (changed.has(key)) {
            return str(changed, key);
        }
        JsonObject account = store().account(userNo);
        return switch (key) {
            case "NICKNAME" -> str(account, "nickname");
            case "HEAD" -> defaultAvatar(userNo);
            default -> str(account, key);
        };
    }

    private static void editProfile(String userNo, String key, String value) {
        store().edit(Store.userDoc(userNo), doc -> {
            obj(doc, "profile").addProperty(key, value);
            doc.addProperty("vcardTime", String.valueOf(System.currentTimeMillis()));
            return null;
        });
    }

    private static Reply login(Req req) {
        JsonObject account = store().account(req.str("userno"));
        if (account == null) {
            return fail(400, "-1", "User does not exist");
        }
        String userNo = Store.userNo(req.str("userno"));
        String status = str(account, "status");
        if ("4".equals(status) || "5".equals(status)) {
            return fail(400, status, "4".equals(status) ? "Account not activated" : "Account disabled");
        }
        if (!profile(userNo, "password").equals(req.str("password"))) {
            return fail(400, "-2", "Invalid user number or password");
        }
        String deviceUUID = req.str("deviceUUID");
        String token = store().issueToken(userNo, deviceUUID);
        String boundDevice = store().read(Store.userDoc(userNo), doc -> str(obj(doc, "device"), "deviceUUID"));
        JsonObject results = new JsonObject();
        results.addProperty("validateCode", str(store().token(token), "validateCode"));
        results.addProperty("accessToken", token);
        results.addProperty("expiresIn", BusinessApiStandIn.TOKEN_LIFETIME_SECONDS);
        results.addProperty("replaceRequired", !boundDevice.isEmpty() && !boundDevice.equalsIgnoreCase(deviceUUID));
        return ok(results);
    }

    /**
     * The SSO gateway relay (gateway.corp.example) the embedded browser posts a signed form to
     * before an OA page: Time, CivetNo, EventType, JWT (the access token) and Signature "X1." + SHA-1
     * of the signed string. A valid form is sent on to the url parameter.
     */
    private static Reply ssoRelay(Req req) throws Exception {
        Map<String, String> form = BusinessApiStandIn.parseQuery(req.text());
        String jwt = form.getOrDefault("JWT", "");
        String signed = "Time=" + form.get("Time") + "&CivetNo=" + form.get("CivetNo") + "&EventType="
                + form.get("EventType") + "&EventFrom=&Location=&FaceInfo=&MenuCode=[" + jwt + "]";
        String signature = "X1." + HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-1").digest(signed.getBytes(StandardCharsets.UTF_8)));
        String user = store().userForToken(jwt);
        long age = System.currentTimeMillis() / 1000L - Long.parseLong(form.getOrDefault("Time", "0"));
        if (user == null || !user.equals(Store.userNo(form.get("CivetNo"))) || !signature.equals(form.get("Signature"))
                || Math.abs(age) > 300 || !req.q("url").matches("(?i)https?://.+")) {
            return new Reply(403, "text/plain; charset=utf-8", "SSO relay: form rejected".getBytes(StandardCharsets.UTF_8));
        }
        return Reply.redirect(req.q("url"));
    }

    private static Reply bindDevice(Req req) {
        JsonObject entry = store().token(req.bearer());
        if (!Store.userNo(req.str("userno")).equals(req.user)) {
            return fail(400, "-1", "userno does not match the token");
        }
        if (str(entry, "validateCode").isEmpty() || !str(entry, "validateCode").equals(req.str("validateCode"))) {
            return fail(400, "-3", "validateCode does not match");
        }
        boolean replace = req.json().has("replace") && req.json().get("replace").getAsBoolean();
        String deviceUUID = req.str("deviceUUID");
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        String refused = store().edit(Store.userDoc(req.user), doc -> {
            JsonObject device = obj(doc, "device");
            String bound = str(device, "deviceUUID");
            if (!bound.isEmpty() && !bound.equalsIgnoreCase(deviceUUID) && !replace) {
                return "Account is bound to another device";
            }
            for (String key : new String[]{"deviceUUID", "deviceType", "osName", "osVersion"}) {
                device.addProperty(key, req.str(key));
            }
            device.addProperty("boundAt", now);
            JsonObject history = new JsonObject();
            history.addProperty("osName", req.str("osName"));
            history.addProperty("model", req.str("deviceType") + " " + req.str("osVersion"));
            history.addProperty("creatTime", now);
            arr(doc, "loginHistory").add(history);
            return null;
        });
        if (refused != null) {
            return fail(400, "3", refused);
        }
        store().edit("tokens", doc -> {
            doc.getAsJsonObject(req.bearer()).addProperty("validateCode", "");
            return null;
        });
        long issued = entry.get("issuedAt").getAsLong();
        JsonObject results = new JsonObject();
        results.addProperty("orgId", str(store().account(req.user), "orgName"));
        results.addProperty("accessToken", req.bearer());
        results.addProperty("expiresIn", BusinessApiStandIn.TOKEN_LIFETIME_SECONDS - (System.currentTimeMillis() - issued) / 1000L);
        return ok(results);
    }

    private static Reply checkBindWay(Req req) {
        String userNo = req.arg(0);
        JsonObject account = store().account(userNo);
        JsonObject results = new JsonObject();
        if (account == null) {
            results.addProperty("status", "-1");
            results.addProperty("msg", "User does not exist");
            return ok(results);
        }
        String status = str(account, "status");
        results.addProperty("status", status.isEmpty() ? "1" : status);
        results.addProperty("msg", "ok");
        results.addProperty("phoneNum", profile(userNo, "phone"));
        results.addProperty("email", profile(userNo, "email"));
        return ok(results);
    }

    /** status -1 unknown user, -2 wrong password, 3 another device holds the account, 1 valid. */
    private static Reply validateAccount(Req req) {
        String userNo = Store.userNo(req.str("userno"));
        JsonObject results = new JsonObject();
        String status;
        if (store().account(userNo) == null) {
            status = "-1";
        } else if (!profile(userNo, "password").equals(decryptOrNull(req.str("password")))) {
            status = "-2";
        } else {
            String bound = store().read(Store.userDoc(userNo), doc -> str(obj(doc, "device"), "deviceUUID"));
            status = !bound.isEmpty() && !bound.equalsIgnoreCase(req.str("deviceUUID")) ? "3" : "1";
        }
        results.addProperty("status", status);
        return ok(results);
    }

    private static String decryptOrNull(String encoded) {
        try {
            return Store.decrypt(encoded, PASSWORD_KEY);
        } catch (Exception ex) {
            return null;
        }
    }

    // ---------------------------------------------------------------- vCards and contacts

    static String defaultAvatar(String userNo) {
        return BusinessApiStandIn.mediaBase + "avatar/" + Store.userNo(userNo) + ".png";
    }

    static JsonObject vcard(String userNo) {
        JsonObject account = store().account(userNo);
        String no = Store.userNo(userNo);
        String updateTime = store().edit(Store.userDoc(no), doc -> {
            if (!doc.has("vcardTime")) {
                doc.addProperty("vcardTime", String.valueOf(System.currentTimeMillis()));
            }
            return str(doc, "vcardTime");
        });
        JsonObject card = new JsonObject();
        card.addProperty("userno", str(account, "userno"));
        card.addProperty("jid", store().jid(no));
        card.addProperty("FN", str(account, "fn"));
        card.addProperty("NICKNAME", profile(no, "NICKNAME"));
        card.addProperty("HEAD", profile(no, "HEAD"));
        card.addProperty("ORGNAME", str(account, "orgName"));
        card.addProperty("SEX", str(account, "sex"));
        card.addProperty("INTERNETMAIL", profile(no, "email"));
        card.addProperty("BUSINESS_EMAIL", str(account, "email"));
        card.addProperty("MOBILE", profile(no, "phone"));
        card.addProperty("updateTime", updateTime);
        SipApi.addVCardFields(card, no);
        return card;
    }

    private static Reply getVCard(Req req) {
        if (store().account(req.str("jid")) == null) {
            return fail(400, "-1", "User does not exist");
        }
        JsonObject card = vcard(req.str("jid"));
        if (!req.str("updateTime").isEmpty() && req.str("updateTime").equals(str(card, "updateTime"))) {
            // Unchanged since the caller's copy: no userno and no FN.
            JsonObject unchanged = new JsonObject();
            unchanged.addProperty("updateTime", str(card, "updateTime"));
            return ok(unchanged);
        }
        return ok(card);
    }

    private static JsonObject member(JsonObject account) {
        String no = str(account, "userno");
        JsonObject item = new JsonObject();
        item.addProperty("jid", store().jid(no));
        item.addProperty("userNo", no);
        item.addProperty("fn", str(account, "fn"));
        item.addProperty("head", profile(no, "HEAD"));
        return item;
    }

    /** Colleagues in the same organisation; managers/underlings from an optional "manager" field. */
    private static Reply framework(Req req) {
        String self = Store.userNo(req.str("civetNo").isEmpty() ? req.user : req.str("civetNo"));
        JsonObject me = store().account(self);
        if (me == null) {
            return fail(400, "-1", "User does not exist");
        }
        JsonArray equal = new JsonArray();
        JsonArray managers = new JsonArray();
        JsonArray underlings = new JsonArray();
        for (JsonObject account : store().accounts()) {
            String no = Store.userNo(str(account, "userno"));
            if (no.equals(self)) {
                continue;
            }
            if (no.equals(Store.userNo(str(me, "manager")))) {
                managers.add(member(account));
            } else if (self.equals(Store.userNo(str(account, "manager")))) {
                underlings.add(member(account));
            } else if (str(account, "orgName").equals(str(me, "orgName"))) {
                equal.add(member(account));
            }
        }
        JsonObject results = new JsonObject();
        results.add("equalgroup", equal);
        results.add("managergroup", managers);
        results.add("underlinggroup", underlings);
        results.addProperty("updateTime", String.valueOf(System.currentTimeMillis()));
        return ok(results);
    }

    /** Accounts whose user number, name, nickname or phone contains the keyword. */
    private static Reply searchUser(Req req) {
        String keyword = req.str("keyword").trim().toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        for (JsonObject account : store().accounts()) {
            String no = Store.userNo(str(account, "userno"));
            String haystack = String.join("\n", no, str(account, "fn"), profile(no, "NICKNAME"),
                    profile(no, "phone"), SipApi.fixedNumber(no)).toLowerCase(Locale.ROOT);
            if (keyword.isEmpty() || !haystack.contains(keyword)) {
                continue;
            }
            JsonObject user = new JsonObject();
            user.addProperty("userNo", str(account, "userno"));
            user.addProperty("domain", "@" + store().domain);
            user.addProperty("fn", str(account, "fn"));
            user.addProperty("head", profile(no, "HEAD"));
            user.addProperty("userName", profile(no, "NICKNAME"));
            user.addProperty("status", 1);
            user.addProperty("canAddFriend", !no.equals(req.user));
            user.addProperty("canAddDesc", "");
            user.addProperty("userOrg", str(account, "orgName"));
            found.add(user);
        }
        return okList(found, null);
    }

    private static Reply avatarReply(String userNo, String url) {
        editProfile(userNo, "HEAD", url);
        JsonObject results = new JsonObject();
        results.addProperty("imgUrl", url);
        return ok(results);
    }

    // ---------------------------------------------------------------- account security

    /** Codes go to an outbox file in the data folder (the stand-in sends no mail or SMS). */
    private static void outbox(String to, String text) {
        try {
            java.nio.file.Files.writeString(store().dataDir.resolve("outbox.log"),
                    new Date() + " to " + to + ": " + text + System.lineSeparator(), java.nio.charset.StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (java.io.IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static boolean usedByOther(String field, String value, String self) {
        for (JsonObject account : store().accounts()) {
            String no = Store.userNo(str(account, "userno"));
            if (!no.equals(self) && profile(no, field).equalsIgnoreCase(value.trim())) {
                return true;
            }
        }
        return false;
    }

    private static Reply sendMailCode(Req req) {
        String email = req.str("email").trim();
        JsonObject results = new JsonObject();
        if (email.isEmpty() || usedByOther("email", email, req.user)) {
            results.addProperty("status", "-1");
            return ok(results);
        }
        String code = Store.randomHex(16);
        store().edit("pending-mail", doc -> {
            JsonObject pending = new JsonObject();
            pending.addProperty("user", req.user);
            pending.addProperty("email", email);
            doc.add(code, pending);
            return null;
        });
        outbox(email, "confirm the address: https://admin-gateway.example/standin/confirm-mail/" + code);
        results.addProperty("status", "1");
        return ok(results);
    }

    private static Reply confirmMail(Req req) {
        JsonObject pending = store().edit("pending-mail", doc -> {
            JsonElement entry = doc.remove(req.arg(0));
            return entry == null ? null : entry.getAsJsonObject();
        });
        if (pending == null) {
            return fail(400, "-1", "unknown or used confirmation code");
        }
        editProfile(str(pending, "user"), "email", str(pending, "email"));
        return Reply.text("text/plain; charset=utf-8", "Email " + str(pending, "email") + " bound to " + str(pending, "user"));
    }

    private static Reply sendPhoneCode(Req req) {
        String phone = req.str("phoneNum").trim();
        if (phone.isEmpty() || usedByOther("phone", phone, req.user)) {
            return fail(602, "-1", "Phone number already in use");
        }
        String code = String.format("%06d", Store.RANDOM.nextInt(1_000_000));
        store().edit(Store.userDoc(req.user), doc -> {
            JsonObject pending = obj(doc, "pendingPhone");
            pending.addProperty("phone", phone);
            pending.addProperty("code", code);
            return null;
        });
        outbox(phone, "verification code " + code);
        return ok(null);
    }

    private static Reply validatePhoneCode(Req req) {
        JsonObject pending = store().read(Store.userDoc(req.user), doc -> obj(doc, "pendingPhone").deepCopy());
        JsonObject results = new JsonObject();
        boolean valid = !str(pending, "code").isEmpty() && str(pending, "code").equals(req.str("code").trim())
                && str(pending, "phone").equals(req.str("phoneNum").trim());
        if (valid) {
            editProfile(req.user, "phone", str(pending, "phone"));
            store().edit(Store.userDoc(req.user), doc -> doc.remove("pendingPhone"));
        }
        results.addProperty("status", valid ? 1 : -1);
        return ok(results);
    }

    private static Reply resetPwd(Req req) throws Exception {
        if (!Store.userNo(req.str("civetNo")).equals(req.user)) {
            return fail(400, "-1", "Only the own password can be changed");
        }
        String oldPassword = decryptOrNull(req.str("oldPassword"));
        String password = decryptOrNull(req.str("password"));
        if (oldPassword == null || !oldPassword.equals(profile(req.user, "password"))) {
            return fail(400, "-2", "Invalid password");
        }
        if (password == null || password.isEmpty()) {
            return fail(400, "-1", "Invalid new password");
        }
        // Both stand-ins serve one set of accounts: the chat server takes the new password first.
        ChatServer.setPassword(req.user, password);
        editProfile(req.user, "password", password);
        return ok(null);
    }

    // ---------------------------------------------------------------- settings

    /** models/MySettingInfo as XML: the data file's defaults overlaid with what the user saved. */
    private static Reply getSettings(Req req) {
        JsonObject settings = store().home.getAsJsonObject("settingDefaults").deepCopy();
        store().read(Store.userDoc(req.user), doc -> {
            obj(doc, "settings").entrySet().forEach(e -> settings.add(e.getKey(), e.getValue()));
            return null;
        });
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mySettingInfo>");
        xml.append("<myjid>").append(store().jid(req.user)).append("</myjid>");
        for (Map.Entry<String, JsonElement> e : settings.entrySet()) {
            xml.append('<').append(e.getKey()).append('>').append(ContentApi.xmlEscape(e.getValue().getAsString()))
                    .append("</").append(e.getKey()).append('>');
        }
        return Reply.text("application/xml; charset=utf-8", xml.append("</mySettingInfo>").toString());
    }

    private static Reply saveSetting(Req req) {
        String name = req.str("propertyName");
        if (!store().home.getAsJsonObject("settingDefaults").has(name) || !req.json().has("value")) {
            return fail(400, "-1", "unknown setting " + name);
        }
        store().edit(Store.userDoc(req.user), doc -> {
            obj(doc, "settings").add(name, req.json().get("value"));
            return null;
        });
        return ok(null);
    }

    // ---------------------------------------------------------------- favourites

    /** With updateTime "" the current favourites; with a time, every change after it (action 0 = deleted). */
    private static Reply getFavorites(Req req) {
        long since = parseLong(req.str("updateTime"), -1L);
        JsonArray items = new JsonArray();
        store().read(Store.userDoc(req.user), doc -> {
            for (Map.Entry<String, JsonElement> e : obj(doc, "favorites").entrySet()) {
                JsonObject item = e.getValue().getAsJsonObject();
                boolean live = item.get("action").getAsInt() == 1;
                if (since < 0 ? live : item.get("updateTime").getAsLong() > since) {
                    items.add(item.deepCopy());
                }
            }
            return null;
        });
        return okList(items, String.valueOf(System.currentTimeMillis()));
    }

    private static Reply updateFavorites(Req req) {
        JsonElement favorites = req.json().get("favorites");
        if (favorites == null || !favorites.isJsonArray()) {
            return fail(400, "-1", "favorites missing");
        }
        JsonArray saved = new JsonArray();
        store().edit(Store.userDoc(req.user), doc -> {
            JsonObject stored = obj(doc, "favorites");
            for (JsonElement element : favorites.getAsJsonArray()) {
                JsonObject item = element.getAsJsonObject().deepCopy();
                String id = str(item, "favoriteId");
                if (id.isEmpty()) {
                    id = UUID.randomUUID().toString();
                    item.addProperty("favoriteId", id);
                }
                int action = item.has("action") ? item.get("action").getAsInt() : 1;
                item.addProperty("action", action == 0 ? 0 : 1);
                item.addProperty("updateTime", System.currentTimeMillis());
                if (str(item, "date").isEmpty()) {
                    // The collect time is stamped by the server when the client sends none.
                    item.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
                }
                stored.add(id, item);
                saved.add(item);
            }
            return null;
        });
        return okList(saved, String.valueOf(System.currentTimeMillis()));
    }

    static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    static long parseLong(String text, long fallback) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException ex) {
            return fallback;
        }
    }
}
