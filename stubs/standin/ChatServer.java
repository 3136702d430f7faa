/*
 * Stand-in for the product's business API server: what it changes on the chat server, here the
 * prosody stand-in (stubs/xmpp) that stubs/run-standins.sh starts with F914_XMPP_DATA (its data
 * folder) and F914_XMPP_PLUGINS (the folder of its config): account passwords, set with prosodyctl
 * as the run script registers the accounts, group announcements, kept in the chat server's
 * data folder where mod_f914_iq answers them as the room's description, and what goes to the chat
 * server's HTTP port on the loopback (friends, recalls, read notices).
 */
package standin;

import static standin.BusinessApiStandIn.fail;
import static standin.BusinessApiStandIn.ok;
import static standin.Store.str;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import standin.BusinessApiStandIn.Reply;
import standin.BusinessApiStandIn.Req;

final class ChatServer {
    private ChatServer() {
    }

    private static Path env(String name) {
        String value = System.getenv(name);
        if (value == null || value.isBlank()) {
            throw new IllegalStateException(name + " (set by stubs/run-standins.sh) is missing");
        }
        return Path.of(value);
    }

    /** Sets the account's password on the chat server (prosodyctl register replaces an existing one). */
    static void setPassword(String userNo, String password) throws IOException, InterruptedException {
        // prosodyctl finds the data folder through the config, which reads F914_XMPP_DATA.
        env("F914_XMPP_DATA");
        Process process = new ProcessBuilder("prosodyctl", "--config",
                env("F914_XMPP_PLUGINS").resolve("prosody.cfg.lua").toString(),
                "register", Store.userNo(userNo), BusinessApiStandIn.store.domain, password)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException("prosodyctl register failed: " + output.trim());
        }
    }

    /** At start: the run script registered the accounts file's passwords; changed ones are set again. */
    static void restoreChangedPasswords() throws IOException, InterruptedException {
        if (System.getenv("F914_XMPP_DATA") == null) {
            return;
        }
        for (JsonObject account : BusinessApiStandIn.store.accounts()) {
            String userNo = str(account, "userno");
            String password = AccountApi.profile(userNo, "password");
            if (!password.equals(str(account, "password"))) {
                setPassword(userNo, password);
            }
        }
    }

    /** PUT chat/setMucInfo {roomJid, userJid, description}: the group announcement. */
    static Reply setMucInfo(Req req) throws IOException {
        String roomJid = req.str("roomJid").trim().toLowerCase(Locale.ROOT);
        if (!Store.userNo(req.str("userJid")).equals(req.user)) {
            return fail(400, "-1", "userJid does not match the token");
        }
        if (!roomJid.contains("@conference.")) {
            return fail(400, "-1", "roomJid is no group");
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("description", str(req.json(), "description"));
        entry.addProperty("userJid", BusinessApiStandIn.store.jid(req.user));
        synchronized (ChatServer.class) {
            Path file = env("F914_XMPP_DATA").resolve("f914_announcements.json");
            JsonObject all = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
            all.add(roomJid, entry);
            Path tmp = env("F914_XMPP_DATA").resolve("f914_announcements.json.tmp");
            Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().create().toJson(all));
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return ok(null);
    }

    /** POSTs the JSON to a route of the chat server's HTTP port (stubs/xmpp/prosody.cfg.lua); the HTTP status. */
    static int post(String route, JsonObject body) throws IOException, InterruptedException {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:5280/" + route))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /** PUT account/operateAccount {action add, refuse or delete, jid, civetNo}: friends, done by mod_f914_iq. */
    static Reply operateAccount(Req req) throws IOException, InterruptedException {
        String action = req.str("action");
        if (!Store.userNo(req.str("civetNo")).equals(req.user) || !List.of("add", "refuse", "delete").contains(action)
                || BusinessApiStandIn.store.account(req.str("jid")) == null) {
            return fail(400, "-1", "action add, refuse or delete, a known jid and the own civetNo required");
        }
        JsonObject operation = new JsonObject();
        operation.addProperty("user", BusinessApiStandIn.store.jid(req.user));
        operation.addProperty("action", action);
        operation.addProperty("jid", BusinessApiStandIn.store.jid(req.str("jid")));
        int status = post("f914_iq/roster", operation);
        return status == 200 ? ok(null) : fail(400, "-1", "not done by the chat server: " + status);
    }
}
