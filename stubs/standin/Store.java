/*
 * Stand-in for the product's business API server: its storage. Accounts come from the accounts
 * file, home/channel data from a data file, and everything the program sends is kept as JSON
 * documents (plus uploaded files) in the data folder, so it survives a restart.
 */
package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Store {
    static final SecureRandom RANDOM = new SecureRandom();
    final String domain;
    final JsonObject home;
    final Path dataDir;
    final Path filesDir;
    /** H5 pages (the h5 folder beside the data file). */
    final Path pagesDir;
    /** The accounts file's "sip" block (standin/SipApi). */
    final JsonObject sip;
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, JsonObject> docs = new HashMap<>();

    Store(Path accountsFile, Path homeData, Path dataDir, String mediaBase) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(accountsFile)).getAsJsonObject();
        domain = str(root, "domain");
        sip = root.has("sip") ? root.getAsJsonObject("sip") : new JsonObject();
        for (JsonElement account : root.getAsJsonArray("accounts")) {
            accounts.put(str(account.getAsJsonObject(), "userno").toLowerCase(Locale.ROOT), account.getAsJsonObject());
        }
        // "{media}" in the data file stands for the media host base URL.
        home = JsonParser.parseString(Files.readString(homeData).replace("{media}", mediaBase)).getAsJsonObject();
        this.dataDir = dataDir;
        this.filesDir = dataDir.resolve("files");
        this.pagesDir = homeData.toAbsolutePath().getParent().resolve("h5");
        Files.createDirectories(filesDir);
    }

    static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** "Alice@in.example/Desktop" and "alice" both give "alice". */
    static String userNo(String jidOrUserNo) {
        String value = jidOrUserNo == null ? "" : jidOrUserNo.trim();
        int at = value.indexOf('@');
        return (at >= 0 ? value.substring(0, at) : value).toLowerCase(Locale.ROOT);
    }

    JsonObject account(String jidOrUserNo) {
        return accounts.get(userNo(jidOrUserNo));
    }

    Iterable<JsonObject> accounts() {
        return accounts.values();
    }

    String jid(String userNo) {
        return userNo(userNo) + "@" + domain;
    }

    // ---------------------------------------------------------------- documents

    /** Runs fn on the document under the store lock and writes the document back. */
    synchronized <T> T edit(String name, Function<JsonObject, T> fn) {
        JsonObject doc = doc(name);
        T result = fn.apply(doc);
        try {
            Path file = dataDir.resolve(name + ".json");
            Path tmp = dataDir.resolve(name + ".json.tmp");
            Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().create().toJson(doc));
            Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new IllegalStateException("cannot save " + name, ex);
        }
        return result;
    }

    /** Runs fn on the document under the store lock without saving; fn must not keep it. */
    synchronized <T> T read(String name, Function<JsonObject, T> fn) {
        return fn.apply(doc(name));
    }

    private JsonObject doc(String name) {
        return docs.computeIfAbsent(name, n -> {
            Path file = dataDir.resolve(n + ".json");
            try {
                return Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
            } catch (IOException ex) {
                throw new IllegalStateException("cannot read " + n, ex);
            }
        });
    }

    static String userDoc(String userNo) {
        return "user-" + userNo(userNo).replaceAll("[^a-z0-9._-]", "_");
    }

    /** Child object of a document, created when missing. */
    static JsonObject obj(JsonObject parent, String key) {
        if (!parent.has(key) || !parent.get(key).isJsonObject()) {
            parent.add(key, new JsonObject());
        }
        return parent.getAsJsonObject(key);
    }

    static com.google.gson.JsonArray arr(JsonObject parent, String key) {
        if (!parent.has(key) || !parent.get(key).isJsonArray()) {
            parent.add(key, new com.google.gson.JsonArray());
        }
        return parent.getAsJsonArray(key);
    }

    // ---------------------------------------------------------------- tokens

    String issueToken(String userNo, String deviceUUID) {
        String token = randomHex(32);
        edit("tokens", doc -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("user", userNo(userNo));
            entry.addProperty("deviceUUID", deviceUUID);
            entry.addProperty("validateCode", String.format("%06d", RANDOM.nextInt(1_000_000)));
            entry.addProperty("issuedAt", System.currentTimeMillis());
            doc.add(token, entry);
            // Expired tokens are dropped as new ones are issued.
            doc.entrySet().removeIf(e -> expired(e.getValue().getAsJsonObject()));
            return null;
        });
        return token;
    }

    private static boolean expired(JsonObject entry) {
        long issued = entry.has("issuedAt") ? entry.get("issuedAt").getAsLong() : 0L;
        return System.currentTimeMillis() - issued > BusinessApiStandIn.TOKEN_LIFETIME_SECONDS * 1000L;
    }

    JsonObject token(String token) {
        return read("tokens", doc -> {
            JsonElement entry = token == null || token.isEmpty() ? null : doc.get(token);
            return entry == null || expired(entry.getAsJsonObject()) ? null : entry.getAsJsonObject().deepCopy();
        });
    }

    String userForToken(String token) {
        JsonObject entry = token(token);
        return entry == null ? null : str(entry, "user");
    }

    static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return HexFormat.of().formatHex(data);
    }

    // ---------------------------------------------------------------- password encoding

    /**
     * The client's password encoding (util/tools/MD5Tool): AES/ECB/PKCS5Padding, key = MD5 of the
     * UTF-8 key text, Base64 text.
     */
    static String decrypt(String base64, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(digest, "AES"));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
    }

    static String encrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
