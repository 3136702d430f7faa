package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.models.Content;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * A user's answer to a hazard diagnosis card arrives as its own message (AI type ai_user_option)
 * carrying the card's message id and the chosen ids. It is merged into the card's JSON under the
 * keys the card reads back (selectedOptionIds, selectionMode, clickedButtonID, clickedButtonTitle),
 * which marks the card as submitted.
 */
public final class AiHazardSelectionSupport {
    /**
     * Non-greedy and DOTALL, so only the first DATA block is matched, even when its JSON spans
     * several lines.
     */
    private static final Pattern DATA_PATTERN = Pattern.compile("<DATA>(.*?)</DATA>", Pattern.DOTALL);
    private static final String CDATA_START = "<![CDATA[";
    private static final String CDATA_END = "]]>";

    private AiHazardSelectionSupport() {
    }

    @Getter
    @AllArgsConstructor
    public static final class SelectionPayload {
        private final String sourceMsgId;
        private final String selectionMode;
        private final List<String> selectedOptionIds;
        private final String clickedButtonId;
        private final String clickedButtonTitle;
    }

    /**
     * Null unless the body is a selection: AI type ai_user_option, a source message id, and no
     * options or regulations of its own (those make it a card).
     */
    public static SelectionPayload parseSelectionBody(String body) {
        if (StringUtils.isBlank(body)) {
            return null;
        }
        Content content = ChatBelieve.resolveEffectiveContent(body);
        // DATA is preferred and STRING is used when DATA is blank; a body that resolves to no
        // Content is parsed as JSON directly.
        JsonObject root = parseJson(content == null ? body
                : StringUtils.defaultIfBlank(content.getDATA(), content.getSTRING()));
        if (root == null) {
            return null;
        }
        String aiType = StringUtils.defaultIfBlank(content == null ? "" : content.getAITYPE(), text(root, "type"));
        // A message that carries options, hazards, regulations or laws is the card itself, even
        // when its type matches.
        if (!AiHazardMessageSupport.AI_TYPE_USER_OPTION.equalsIgnoreCase(StringUtils.trimToEmpty(aiType))
                || root.has("options") || root.has("hazards") || root.has("regulations") || root.has("laws")) {
            return null;
        }
        // The first non-blank of these names wins, and the resolved Content's MSGID comes last.
        String sourceMsgId = StringUtils.firstNonBlank(text(root, "sourceMsgId"), text(root, "msgId"),
                text(root, "MSGID"), content == null ? "" : content.getMSGID());
        if (StringUtils.isBlank(sourceMsgId)) {
            return null;
        }
        List<String> selectedIds = new ArrayList<>();
        JsonElement ids = root.get("selectedOptionIds");
        if (ids != null && ids.isJsonArray()) {
            ids.getAsJsonArray().forEach(id -> selectedIds.add(id.getAsString()));
        }
        // A blank or missing mode becomes "multiple"; missing button fields stay "".
        return new SelectionPayload(sourceMsgId.trim(), StringUtils.defaultIfBlank(text(root, "selectionMode"), "multiple"),
                selectedIds, text(root, "clickedButtonID"), text(root, "clickedButtonTitle"));
    }

    /**
     * Writes the selection into the card's DATA (kept as CDATA or escaped text, as found), or into
     * a bare JSON card. Returns null when the source cannot be read.
     */
    public static String mergeSelectionIntoSource(String sourceBody, SelectionPayload payload) {
        if (StringUtils.isBlank(sourceBody) || payload == null) {
            return null;
        }
        Matcher matcher = DATA_PATTERN.matcher(sourceBody);
        if (!matcher.find()) {
            JsonObject root = parseJson(sourceBody);
            return root == null ? null : applySelection(root, payload).toString();
        }
        String inner = matcher.group(1).trim();
        // Only a value with both markers counts as CDATA; anything else is treated as XML-escaped
        // text.
        boolean cdata = inner.startsWith(CDATA_START) && inner.endsWith(CDATA_END);
        JsonObject root = parseJson(cdata ? inner.substring(CDATA_START.length(), inner.length() - CDATA_END.length())
                : StringEscapeUtils.unescapeXml(inner));
        if (root == null) {
            return null;
        }
        String json = applySelection(root, payload).toString();
        // Only the text between the tags is replaced, so the tags and everything around them stay
        // as they were.
        return sourceBody.substring(0, matcher.start(1))
                + (cdata ? CDATA_START + json + CDATA_END : StringEscapeUtils.escapeXml10(json))
                + sourceBody.substring(matcher.end(1));
    }

    private static JsonObject applySelection(JsonObject root, SelectionPayload payload) {
        JsonArray ids = new JsonArray();
        payload.getSelectedOptionIds().forEach(ids::add);
        // Replaces any earlier selection instead of adding to it.
        root.add("selectedOptionIds", ids);
        root.addProperty("selectionMode", payload.getSelectionMode());
        // Blank button fields leave any values already on the card untouched.
        if (StringUtils.isNotBlank(payload.getClickedButtonId())) {
            root.addProperty("clickedButtonID", payload.getClickedButtonId());
        }
        if (StringUtils.isNotBlank(payload.getClickedButtonTitle())) {
            root.addProperty("clickedButtonTitle", payload.getClickedButtonTitle());
        }
        return root;
    }

    private static JsonObject parseJson(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(value.trim());
            // Arrays and primitives count as unreadable, the same as malformed JSON.
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Missing keys, nulls, objects and arrays all read as "", so callers can use blank checks.
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }
}
