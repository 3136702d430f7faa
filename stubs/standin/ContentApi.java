/*
 * Stand-in for the product's business API server: uploaded files and the media host, home
 * modules/banners/navigation, channels, client releases (update check, version history),
 * read/reply receipts and recalls (through the chat server). Home, channel and release content
 * comes from the data file (home-data.json); what users change is stored in the data folder.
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
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import standin.BusinessApiStandIn.Reply;
import standin.BusinessApiStandIn.Req;

final class ContentApi {
    private static final String MY_APPS_MODULE = "ChannelService";
    private static final Pattern VERSION = Pattern.compile("^\\d+(\\.\\d+)*");
    private static final Pattern SIZED = Pattern.compile("^(.+)-(\\d+)-(\\d+)(\\.(?:png|jpe?g))$", Pattern.CASE_INSENSITIVE);

    private ContentApi() {
    }

    private static Store store() {
        return BusinessApiStandIn.store;
    }

    private static JsonArray data(String key) {
        JsonElement value = store().home.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray().deepCopy() : new JsonArray();
    }

    static void register() {
        route("POST", "uploadfile", false, ContentApi::upload);
        route("PUT", "deleteFile", false, ContentApi::deleteFile);
        route("GET", "files/*", true, ContentApi::mediaFile);
        route("GET", "h5/*", true, req -> serveFile(store().pagesDir, req.arg(0)));
        // A plain page for each page URL of the data file; paths served above keep their route.
        Map<String, String[]> pages = new java.util.LinkedHashMap<>();
        store().home.entrySet().forEach(e -> pageUrls(e.getKey(), e.getValue(), pages));
        pages.forEach((path, page) -> route("GET", path, true, req -> page(page[0], page[1])));
        route("GET", "avatar/*", true, req -> png(Store.userNo(req.arg(0).replaceFirst("\\.png$", ""))));
        route("GET", "img/*", true, req -> png(req.arg(0).replaceFirst("\\.png$", "")));
        // The client's built-in default avatar path on the media host.
        route("GET", "group1/**", true, req -> png(""));
        // Reports the program files: crash events, chat reports, media audit events.
        route("POST", "app/eventsLog", false, req -> record(req, "events"));
        route("PUT", "report/report", false, req -> record(req, "reports"));
        route("POST", "message/sendScreenShotMsg", false, req -> record(req, "mediaAudit"));
        route("POST", "message/v2/sendScreenShotMsg", false, req -> record(req, "mediaAudit"));
        route("PUT", "oaservice/getModules", false, req -> okList(data("modules"), str(store().home, "updateTime")));
        route("GET", "oaservice/functions/*", false, ContentApi::functions);
        route("PUT", "oaservice/getBannerInfo", false, ContentApi::banners);
        route("PUT", "oaservice/openFunction/*", false, ContentApi::openMyApp);
        route("GET", "oaservice/closeFunction/*", false, req -> {
            editFunctions(req.user, MY_APPS_MODULE, list -> removeById(list, req.arg(0)));
            return ok(null);
        });
        route("PUT", "oaservice/setOAServiceMenuList", false, req -> {
            JsonElement functions = req.json().get("functions");
            if (functions == null || !functions.isJsonArray()) {
                return fail(400, "-1", "functions missing");
            }
            String moduleId = req.str("moduleId").isEmpty() ? MY_APPS_MODULE : req.str("moduleId");
            editFunctions(req.user, moduleId, list -> {
                while (list.size() > 0) {
                    list.remove(0);
                }
                list.addAll(functions.getAsJsonArray());
            });
            return ok(null);
        });
        route("GET", "languagefamilies", false, req -> since(data("languageFamilies"), req.q("updateTime")));
        route("GET", "app/v2/appFunction", false, req -> since(data("appFunctions"), req.q("updateTime")));
        route("GET", "oaservice/app-nav/*", false, req -> {
            JsonObject nav = store().home.getAsJsonObject("navTabs");
            JsonElement tabs = nav.has(req.arg(0)) ? nav.get(req.arg(0)) : nav.get("default");
            return okList(tabs.getAsJsonArray().deepCopy(), null);
        });
        // The saved tabs carry no country, so one list per user serves every country.
        route("GET", "oaservice/app-nav/*/*", false, req -> okList(store().read(Store.userDoc(req.arg(1)),
                doc -> arr(doc, "navTabs").deepCopy()), null));
        route("POST", "oaservice/app-nav-per", false, ContentApi::saveNavTabs);
        route("GET", "app/appGuideEntrance", false, ContentApi::guides);
        route("POST", "app/appGuideEntrance/close", false, req -> {
            store().edit(Store.userDoc(req.user), doc -> {
                obj(doc, "closedGuides").addProperty(req.str("guideID"), System.currentTimeMillis());
                return null;
            });
            return ok(null);
        });
        route("GET", "CivetOA_API/EssFunction.ashx", false, req -> {
            JsonObject request = JsonParser.parseString(req.q("str")).getAsJsonObject();
            JsonObject reply = new JsonObject();
            reply.add(str(request, "Function"), store().home.has(str(request, "Function"))
                    ? store().home.get(str(request, "Function")).deepCopy() : new JsonArray());
            return Reply.json(reply);
        });
        route("GET", "help/getFactoryAreaTel", false, req -> since(data("factoryAreaTels"), req.q("updateTime")));
        // Channels (subscribe host).
        route("POST", "Interface/PublicSrvInfo", false, req -> {
            JsonObject channel = channel(req.user, req.str("civetNo"));
            return channel == null ? fail(400, "-1", "unknown channel") : ok(channel);
        });
        route("POST", "Interface/GetPublicSrvSort", false, req -> okList(data("channelSorts"), null));
        route("POST", "Interface/GetPublicSrvByCatalog", false,
                req -> channels(req, c -> str(c, "sortId").equals(req.str("sortId"))));
        route("POST", "Interface/SearchPublicSrv", false, req -> channels(req, c -> {
            String keyword = req.str("keyword").toLowerCase(Locale.ROOT);
            return (str(c, "civetNo") + "\n" + str(c, "name") + "\n" + str(c, "desc")).toLowerCase(Locale.ROOT).contains(keyword);
        }));
        route("POST", "Interface/Subscribe", false, req -> {
            if (channel(req.user, req.str("civetNo")) == null) {
                return fail(400, "-1", "unknown channel");
            }
            boolean subscribe = req.json().get("subscribe").getAsBoolean();
            store().edit(Store.userDoc(req.user), doc -> {
                obj(doc, "subscriptions").addProperty(req.str("civetNo"), subscribe);
                return null;
            });
            return ok(channel(req.user, req.str("civetNo")));
        });
        route("POST", "Interface/GetMenu", false, req -> {
            JsonObject channel = channel(req.user, req.str("civetNo"));
            return channel == null ? fail(400, "-1", "unknown channel") : okList(arr(channel, "menus"), null);
        });
        route("POST", "Interface/ClickMenu", false, ContentApi::clickMenu);
        route("POST", "ClickMenu", false, ContentApi::clickMenu);
        route("POST", "Interface/SendMsgToPublicSrv", false, ContentApi::sendToChannel);
        // Update check and version history; the login page checks before any token exists.
        route("GET", "v1/clientUpdate/getLatestVersion/*/*", true, ContentApi::latestRelease);
        route("GET", "client/getAppVerInfo", true, ContentApi::versionHistory);
        // Read sync and reply notices of chats.
        route("PUT", "sendReplyMsg", false, ContentApi::replyMsg);
        route("PUT", "sendRecallMsg", false, ContentApi::recallMsg);
        route("GET", "Interface/AiDomains", false, req -> {
            JsonArray domains = new JsonArray();
            for (JsonElement c : data("channels")) {
                if (c.getAsJsonObject().has("supportedAI") && c.getAsJsonObject().get("supportedAI").getAsBoolean()) {
                    domains.add(str(c.getAsJsonObject(), "apiDomain"));
                }
            }
            return okList(domains, null);
        });
    }

    private static Reply record(Req req, String kind) {
        JsonObject entry = req.json().deepCopy();
        entry.addProperty("user", req.user);
        entry.addProperty("receivedAt", System.currentTimeMillis());
        int count = store().edit("reports", doc -> {
            arr(doc, kind).add(entry);
            return arr(doc, kind).size();
        });
        JsonObject results = new JsonObject();
        results.addProperty("count", count);
        return ok(results);
    }

    // ---------------------------------------------------------------- files

    static String xmlEscape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Keeps the bytes under a new name; returns the fileinfo fields. */
    static JsonObject saveFile(String owner, byte[] data, String originalName, String suffix, String fileType) throws Exception {
        String ext = (suffix.isEmpty() && originalName.contains(".") ? originalName.substring(originalName.lastIndexOf('.') + 1) : suffix)
                .replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
        String name = UUID.randomUUID().toString().replace("-", "") + (ext.isEmpty() ? "" : "." + ext);
        Files.write(store().filesDir.resolve(name), data);
        JsonObject info = new JsonObject();
        // The name is the file's path on the media host: a receiver opens https://media.example/<filename>.
        info.addProperty("filename", "files/" + name);
        info.addProperty("fullUrlName", BusinessApiStandIn.filesBase + "files/" + name);
        info.addProperty("base64", "image".equals(fileType) ? thumbnail(data) : "");
        info.addProperty("fileSize", data.length);
        JsonObject meta = info.deepCopy();
        meta.remove("base64");
        meta.addProperty("owner", owner);
        meta.addProperty("originalName", originalName);
        meta.addProperty("fileType", fileType);
        meta.addProperty("uploadedAt", System.currentTimeMillis());
        store().edit("files", doc -> {
            doc.add(name, meta);
            return null;
        });
        return info;
    }

    /** A JPEG preview at most 200 px wide as Base64; "" when the bytes are no readable image. */
    private static String thumbnail(byte[] data) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) {
            return "";
        }
        int width = Math.min(200, image.getWidth());
        int height = Math.max(1, image.getHeight() * width / image.getWidth());
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static Reply upload(Req req) throws Exception {
        Map<String, Object> parts = BusinessApiStandIn.multipart(req);
        if (!(parts.get("file") instanceof byte[] data)) {
            return fail(400, "-1", "file part missing");
        }
        JsonObject info = saveFile(req.user, data, String.valueOf(parts.get("file.name")),
                String.valueOf(parts.getOrDefault("suffix", "")), String.valueOf(parts.getOrDefault("fileType", "file")));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><fileinfo>");
        for (String key : new String[]{"filename", "fullUrlName", "base64", "fileSize"}) {
            xml.append('<').append(key).append('>').append(xmlEscape(str(info, key))).append("</").append(key).append('>');
        }
        return Reply.text("application/xml; charset=utf-8", xml.append("</fileinfo>").toString());
    }

    private static Reply deleteFile(Req req) throws Exception {
        String name = req.str("filename").replaceFirst("^files/", "");
        JsonObject meta = store().read("files", doc -> doc.has(name) ? doc.getAsJsonObject(name).deepCopy() : null);
        if (meta == null) {
            return fail(400, "-1", "unknown file");
        }
        if (!str(meta, "owner").equals(req.user)) {
            return fail(400, "-1", "not the owner of the file");
        }
        Files.deleteIfExists(store().filesDir.resolve(name));
        store().edit("files", doc -> doc.remove(name));
        return ok(null);
    }

    /** A stored file, or a sized variant of a stored image ("<name>-W-H.png"), scaled to fit W x H, as the media host serves them. */
    private static Reply mediaFile(Req req) throws Exception {
        Matcher sized = SIZED.matcher(req.arg(0));
        if (!sized.matches() || Files.exists(store().filesDir.resolve(req.arg(0)))) {
            return serveFile(store().filesDir, req.arg(0));
        }
        Reply original = serveFile(store().filesDir, sized.group(1) + sized.group(4));
        BufferedImage image = original.status() == 200 ? ImageIO.read(new ByteArrayInputStream(original.body())) : null;
        if (image == null) {
            return original;
        }
        double scale = Math.min(1.0, Math.min(Integer.parseInt(sized.group(2)) / (double) image.getWidth(),
                Integer.parseInt(sized.group(3)) / (double) image.getHeight()));
        boolean png = sized.group(4).equalsIgnoreCase(".png");
        BufferedImage small = new BufferedImage(Math.max(1, (int) Math.round(image.getWidth() * scale)),
                Math.max(1, (int) Math.round(image.getHeight() * scale)), png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, small.getWidth(), small.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, png ? "png" : "jpg", out);
        return new Reply(200, png ? "image/png" : "image/jpeg", out.toByteArray());
    }

    private static Reply serveFile(Path dir, String name) throws Exception {
        Path file = dir.resolve(name).normalize();
        if (!file.getParent().equals(dir.normalize()) || !Files.isRegularFile(file)) {
            return new Reply(404, "text/plain", "no such file".getBytes());
        }
        String type = Files.probeContentType(file);
        return new Reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    /** path -> {title, kind} of the URLs under homeURL/actionURI/actionData keys; kind is the data file's top-level key. */
    private static void pageUrls(String kind, JsonElement element, Map<String, String[]> pages) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(e -> pageUrls(kind, e, pages));
        } else if (element.isJsonObject()) {
            JsonObject item = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : item.entrySet()) {
                String url = entry.getKey().matches("(?i)homeURL|actionURI|actionData") ? str(item, entry.getKey()) : "";
                if (url.matches("(?i)https?://[^/]+/.+")) {
                    String title = "";
                    for (String key : new String[]{"defaultName", "homeTitle", "title", "label", "NAME", "name"}) {
                        title = title.isEmpty() ? str(item, key) : title;
                    }
                    pages.putIfAbsent(BusinessApiStandIn.normalize(java.net.URI.create(url).getPath()), new String[]{title, kind});
                }
                pageUrls(kind, entry.getValue(), pages);
            }
        }
    }

    private static Reply page(String title, String kind) {
        String what = switch (kind) {
            case "modules" -> "the page of a home section";
            case "functions" -> "a home app";
            case "banners" -> "the page of a home banner";
            case "channels" -> "a channel menu entry";
            default -> "an entry of the home data (" + kind + ")";
        };
        return Reply.text("text/html; charset=utf-8", """
                <!DOCTYPE html>
                <html><head><meta charset="utf-8"><title>%1$s</title>
                <style>body{font-family:sans-serif;margin:24px}</style></head>
                <body><h2>%1$s</h2><p>OA portal page: %2$s.</p></body></html>
                """.formatted(xmlEscape(title), what));
    }

    /** A generated picture: initials of the label on a colour taken from its hash (avatars, data-file images). */
    private static Reply png(String label) throws Exception {
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(label.isEmpty() ? Color.GRAY : Color.getHSBColor((label.hashCode() & 0xffff) / 65536f, 0.45f, 0.8f));
        g.fillRect(0, 0, 128, 128);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 52));
        String text = label.isEmpty() ? "?" : label.substring(0, Math.min(2, label.length())).toUpperCase(Locale.ROOT);
        int width = g.getFontMetrics().stringWidth(text);
        g.drawString(text, (128 - width) / 2, 82);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    // ---------------------------------------------------------------- home

    /** Items whose updateTime is after the given one (all for ""), with the newest time. */
    private static Reply since(JsonArray items, String updateTime) {
        long since = AccountApi.parseLong(updateTime, -1L);
        JsonArray changed = new JsonArray();
        long newest = 0L;
        for (JsonElement item : items) {
            long time = AccountApi.parseLong(str(item.getAsJsonObject(), "updateTime"), 0L);
            newest = Math.max(newest, time);
            if (time > since) {
                changed.add(item);
            }
        }
        return okList(changed, String.valueOf(Math.max(newest, Math.max(since, 0L))));
    }

    private static JsonArray functionList(String user, String moduleId) {
        JsonArray own = store().read(Store.userDoc(user), doc -> {
            JsonObject modules = obj(doc, "functions");
            return modules.has(moduleId) ? modules.getAsJsonArray(moduleId).deepCopy() : null;
        });
        JsonElement defaults = store().home.getAsJsonObject("functions").get(moduleId);
        return own != null ? own : defaults == null ? null : defaults.getAsJsonArray().deepCopy();
    }

    private static void editFunctions(String user, String moduleId, java.util.function.Consumer<JsonArray> change) {
        JsonArray current = functionList(user, moduleId);
        JsonArray list = current == null ? new JsonArray() : current;
        change.accept(list);
        store().edit(Store.userDoc(user), doc -> {
            obj(doc, "functions").add(moduleId, list);
            return null;
        });
    }

    private static void removeById(JsonArray list, String id) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (str(list.get(i).getAsJsonObject(), "id").equals(id)) {
                list.remove(i);
            }
        }
    }

    /** results.result = the functions, the module's other fields as metadata. */
    private static Reply functions(Req req) {
        String moduleId = req.arg(0);
        JsonObject results = null;
        for (JsonElement module : data("modules")) {
            if (str(module.getAsJsonObject(), "moduleId").equals(moduleId)) {
                results = module.getAsJsonObject();
            }
        }
        JsonArray functions = functionList(req.user, moduleId);
        if (results == null || functions == null) {
            return fail(400, "-1", "unknown module " + moduleId);
        }
        results.add("result", functions);
        results.addProperty("updateTime", str(store().home, "updateTime"));
        return ok(results);
    }

    private static Reply openMyApp(Req req) {
        String id = req.str("channelId");
        if (id.isEmpty()) {
            return fail(400, "-1", "channelId missing");
        }
        JsonObject function = new JsonObject();
        function.addProperty("id", id);
        function.addProperty("functionId", id);
        function.addProperty("name", req.str("name"));
        function.addProperty("defaultName", req.str("name"));
        function.addProperty("imgURL", req.str("img"));
        function.addProperty("APPType", "channel");
        JsonObject channel = channel(req.user, id);
        function.addProperty("apiDomain", channel == null ? "" : str(channel, "apiDomain"));
        editFunctions(req.user, MY_APPS_MODULE, list -> {
            removeById(list, id);
            list.add(function);
        });
        return ok(function);
    }

    /** Banners of the data file with the emoji counts users stored (none are stored by this client). */
    private static Reply banners(Req req) {
        JsonArray banners = data("banners");
        JsonObject reactions = store().read("banner-reactions", JsonObject::deepCopy);
        for (JsonElement element : banners) {
            JsonObject banner = element.getAsJsonObject();
            JsonArray icons = new JsonArray();
            for (String type : new String[]{"smile", "handclap"}) {
                JsonArray users = arr(obj(reactions, str(banner, "id")), type);
                JsonObject icon = new JsonObject();
                icon.addProperty("type", type);
                icon.addProperty("totalCount", users.size());
                icon.addProperty("isClicked", users.contains(new com.google.gson.JsonPrimitive(req.user)));
                icons.add(icon);
            }
            banner.add("icons", icons);
        }
        return okList(banners, null);
    }

    private static Reply saveNavTabs(Req req) {
        String userNo = Store.userNo(req.str("userNo"));
        JsonElement tabbars = req.json().get("tabbars");
        if (!userNo.equals(req.user) || tabbars == null || !tabbars.isJsonArray()) {
            return fail(400, "-1", "tabbars of the own user required");
        }
        store().edit(Store.userDoc(userNo), doc -> {
            doc.add("navTabs", tabbars);
            return null;
        });
        return ok(null);
    }

    private static Reply guides(Req req) {
        boolean ignoreDisabled = Boolean.parseBoolean(req.q("ignoreDisabled"));
        JsonObject closed = store().read(Store.userDoc(req.user), doc -> obj(doc, "closedGuides").deepCopy());
        JsonArray open = new JsonArray();
        for (JsonElement guide : data("guides")) {
            JsonObject g = guide.getAsJsonObject();
            boolean enabled = !g.has("enable") || g.get("enable").getAsBoolean();
            if (!closed.has(str(g, "guideID")) && (enabled || ignoreDisabled)) {
                open.add(g);
            }
        }
        return okList(open, null);
    }

    // ---------------------------------------------------------------- channels

    /** The channel of the data file with the user's subscription; null when unknown. */
    private static JsonObject channel(String user, String civetNo) {
        JsonObject subscriptions = store().read(Store.userDoc(user), doc -> obj(doc, "subscriptions").deepCopy());
        for (JsonElement element : data("channels")) {
            JsonObject channel = element.getAsJsonObject();
            if (str(channel, "civetNo").equalsIgnoreCase(civetNo)) {
                boolean byDefault = channel.has("subscribed") && channel.get("subscribed").getAsBoolean();
                channel.addProperty("subscribed", subscriptions.has(str(channel, "civetNo"))
                        ? subscriptions.get(str(channel, "civetNo")).getAsBoolean() : byDefault);
                return channel;
            }
        }
        return null;
    }

    private static Reply channels(Req req, java.util.function.Predicate<JsonObject> filter) {
        int pageNum = Math.max(1, AccountApi.parseInt(req.str("pageNum"), 1));
        int pageSize = Math.max(1, AccountApi.parseInt(req.str("pageSize"), 20));
        JsonArray page = new JsonArray();
        int index = 0;
        for (JsonElement element : data("channels")) {
            JsonObject channel = channel(req.user, str(element.getAsJsonObject(), "civetNo"));
            if (filter.test(channel) && index++ >= (pageNum - 1) * pageSize && page.size() < pageSize) {
                channel.remove("menus");
                page.add(channel);
            }
        }
        return okList(page, String.valueOf(System.currentTimeMillis()));
    }

    private static Reply clickMenu(Req req) {
        String menuCode = req.str("menuCode");
        if (menuCode.isEmpty()) {
            return fail(400, "-1", "menuCode missing");
        }
        long count = store().edit("menu-clicks", doc -> {
            long next = (doc.has(menuCode) ? doc.get(menuCode).getAsLong() : 0L) + 1;
            doc.addProperty(menuCode, next);
            return next;
        });
        JsonObject results = new JsonObject();
        results.addProperty("clickCount", count);
        return ok(results);
    }

    /** A user's message to a channel, kept with the channel's history; the stored message is the reply. */
    private static Reply sendToChannel(Req req) {
        JsonObject channel = channel(req.user, req.str("civetNo"));
        if (channel == null || req.str("content").isEmpty()) {
            return fail(400, "-1", "known civetNo and content required");
        }
        JsonObject message = new JsonObject();
        message.addProperty("msgId", UUID.randomUUID().toString());
        message.addProperty("from", req.user);
        message.addProperty("content", req.str("content"));
        message.addProperty("type", req.str("type").isEmpty() ? "text" : req.str("type"));
        message.addProperty("time", System.currentTimeMillis());
        store().edit("channel-history", doc -> {
            arr(doc, str(channel, "civetNo")).add(message);
            return null;
        });
        return ok(message);
    }

    // ---------------------------------------------------------------- releases and receipts

    /** Numeric compare of the leading dotted numbers ("1.2.0-rc1" is 1.2.0; none counts as 0). */
    private static int compareVersions(String a, String b) {
        Matcher ma = VERSION.matcher(a.trim());
        Matcher mb = VERSION.matcher(b.trim());
        String[] x = ma.find() ? ma.group().split("\\.") : new String[0];
        String[] y = mb.find() ? mb.group().split("\\.") : new String[0];
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0L, i < y.length ? Long.parseLong(y[i]) : 0L);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** Releases of the data file for the osType and environment (none means "release"), newest first; company null: any. */
    private static List<JsonObject> releases(String company, String osType, String environment) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : data("releases")) {
            JsonObject release = element.getAsJsonObject();
            String env = str(release, "environment").isEmpty() ? "release" : str(release, "environment");
            boolean forOs = false;
            for (JsonElement os : arr(release, "osTypes")) {
                forOs |= os.getAsString().equalsIgnoreCase(osType);
            }
            if (forOs && env.equalsIgnoreCase(environment) && (company == null || str(release, "company").equalsIgnoreCase(company))) {
                list.add(release);
            }
        }
        list.sort((a, b) -> compareVersions(str(b, "version"), str(a, "version")));
        return list;
    }

    /**
     * The newest release for company/osType in the fields of the client's update metadata; forceUpdate
     * when any release newer than the caller's version forces. No release: empty results.
     */
    private static Reply latestRelease(Req req) {
        List<JsonObject> releases = releases(req.arg(0), req.arg(1), "release");
        if (releases.isEmpty()) {
            return ok(null);
        }
        JsonObject latest = releases.get(0);
        boolean force = false;
        for (JsonObject release : releases) {
            force |= compareVersions(str(release, "version"), req.q("version")) > 0
                    && release.has("forceUpdate") && release.get("forceUpdate").getAsBoolean();
        }
        latest.addProperty("forceUpdate", force);
        for (String key : new String[]{"company", "osTypes", "environment", "title"}) {
            latest.remove(key);
        }
        return ok(latest);
    }

    /** The release notes in the language of lang, as the client's update metadata picks them. */
    private static String description(JsonObject release, String lang) {
        String l = lang.toUpperCase(Locale.ROOT);
        String key = l.contains("TW") || l.contains("ZHT") ? "contentZHT" : l.contains("EN") ? "contentEN"
                : l.contains("JP") || l.contains("JA") ? "contentJP" : "versionContent";
        return str(release, key).isEmpty() ? str(release, "versionContent") : str(release, key);
    }

    /** One page of the platform's releases, newest first; content URL-encoded as the client decodes it. */
    private static Reply versionHistory(Req req) {
        int pageNum = Math.max(1, AccountApi.parseInt(req.q("pageNum"), 1));
        int pageSize = Math.max(1, AccountApi.parseInt(req.q("pageSize"), 20));
        String environment = req.q("environment").isEmpty() ? "release" : req.q("environment");
        List<JsonObject> releases = releases(null, req.q("platform"), environment);
        JsonArray page = new JsonArray();
        int from = Math.min(releases.size(), (pageNum - 1) * pageSize);
        for (JsonObject release : releases.subList(from, Math.min(releases.size(), from + pageSize))) {
            JsonObject item = new JsonObject();
            item.addProperty("title", str(release, "title").isEmpty() ? str(release, "version") : str(release, "title"));
            item.addProperty("version", str(release, "version"));
            item.addProperty("content", URLEncoder.encode(description(release, req.q("lang")), StandardCharsets.UTF_8));
            item.addProperty("resourceURL", str(release, "url"));
            item.addProperty("enableDownload", !str(release, "url").isEmpty());
            item.addProperty("environment", environment);
            page.add(item);
        }
        return okList(page, null);
    }

    /** The chat server (stubs/xmpp/mod_f914_recall.lua) checks that the user sent the message and tells the other party. */
    private static Reply recallMsg(Req req) throws Exception {
        if (!Store.userNo(req.str("username")).equals(req.user) || req.str("msgId").isEmpty() || req.str("roomId").isEmpty()) {
            return fail(400, "-1", "msgId, roomId and the own username required");
        }
        JsonObject recall = new JsonObject();
        recall.addProperty("user", store().jid(req.user));
        recall.addProperty("msgId", req.str("msgId"));
        recall.addProperty("roomId", req.str("roomId"));
        recall.addProperty("nickname", AccountApi.profile(req.user, "NICKNAME"));
        int status = ChatServer.post("f914_recall/recall", recall);
        return status == 200 ? ok(null) : fail(400, "-1", "not recalled by the chat server: " + status);
    }

    /**
     * Read sync (latest per room) and reply notices (all per room) of the token's user; the chat
     * server (mod_f914_recall.lua) tells the other party, or in a group the writers, what was read.
     */
    private static Reply replyMsg(Req req) throws Exception {
        String type = req.str("type");
        String room = req.str("roomID").toLowerCase(Locale.ROOT);
        if (room.isEmpty() || !("read".equals(type) || "reply".equals(type))) {
            return fail(400, "-1", "type read or reply and roomID required");
        }
        JsonObject entry = req.json().deepCopy();
        entry.addProperty("receivedAt", System.currentTimeMillis());
        store().edit(Store.userDoc(req.user), doc -> {
            if ("read".equals(type)) {
                obj(doc, "reads").add(room, entry);
            } else {
                arr(obj(doc, "replies"), room).add(entry);
            }
            return null;
        });
        JsonObject notice = new JsonObject();
        notice.addProperty("user", store().jid(req.user));
        notice.addProperty("roomId", room);
        notice.addProperty("msgKey", "reply".equals(type) ? req.str("msgKey") : "");
        notice.addProperty("nickname", AccountApi.profile(req.user, "NICKNAME"));
        int status = ChatServer.post("f914_recall/reply", notice);
        return status == 200 ? ok(null) : fail(400, "-1", "not passed on by the chat server: " + status);
    }
}
