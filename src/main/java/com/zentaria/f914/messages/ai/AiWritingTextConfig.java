/*
 * Parses a JSON reply into three ordered lists of writing options (length presets, tones and
 * languages) and picks a default from each list. parse requires resultCode 200, walks the array at
 * results.results, sends each category object to parseOptions according to its "category" string,
 * and keeps the newest positive updateTime across all categories. Each option's title and
 * description come from the JSON text, or from a caller-supplied lookup keyed by an id when that
 * text is blank. Prompts resolve the other way round: lookup first, with the JSON prompt as
 * fallback. Instances are immutable, and Option never holds null strings.
 */
package com.zentaria.f914.messages.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public final class AiWritingTextConfig {

    public static final String DEFAULT_LENGTH_ID = "medium";
    public static final String DEFAULT_TONE_ID = "neutral";
    public static final String DEFAULT_LANGUAGE_ID = "keep";

    private static final String CATEGORY_LENGTH = "lengthPreset";
    private static final String CATEGORY_TONE = "tone";
    private static final String CATEGORY_LANGUAGE = "language";

    /**
     * Unmodifiable copies made in the constructor; an empty list means the category was absent or
     * yielded no option with a title.
     */
    private final List<Option> lengthOptions;
    private final List<Option> toneOptions;
    private final List<Option> languageOptions;
    private final long updateTime;

    private AiWritingTextConfig(
            List<Option> lengthOptions,
            List<Option> toneOptions,
            List<Option> languageOptions,
            long updateTime) {
        // List.copyOf rejects null lists and null elements, and parse only ever passes lists built
        // from non-null Option objects.
        this.lengthOptions = List.copyOf(lengthOptions);
        this.toneOptions = List.copyOf(toneOptions);
        this.languageOptions = List.copyOf(languageOptions);
        this.updateTime = updateTime;
    }

    public static AiWritingTextConfig empty() {
        return new AiWritingTextConfig(List.of(), List.of(), List.of(), 0L);
    }

    public static AiWritingTextConfig parse(JsonObject root,
                                            Function<String, String> languageListLookup) {
        // readInt goes through readString, so both 200 and "200" pass; a missing or non-numeric
        // code reads as -1 and gives an empty config.
        if (readInt(root, "resultCode", -1) != 200) {
            return empty();
        }
        // getObject returns null when "results" is missing, and getArray accepts a null object, so
        // a malformed reply ends in the null check below instead of an exception.
        JsonObject results = getObject(root, "results");
        JsonArray categories = getArray(results, "results");
        if (categories == null) {
            return empty();
        }

        List<Option> lengths = List.of();
        List<Option> tones = List.of();
        List<Option> languages = List.of();
        long updateTime = 0L;
        for (JsonElement categoryElement : categories) {
            if (categoryElement == null || !categoryElement.isJsonObject()) {
                continue;
            }
            JsonObject categoryObject = categoryElement.getAsJsonObject();
            // This is read before the category is checked, so categories with an unknown name or
            // no options still count; for times 100, 0 and 250 the result is 250, since zero and
            // negatives are ignored.
            long categoryUpdateTime = readLong(categoryObject, "updateTime", 0L);
            if (categoryUpdateTime > 0L) {
                updateTime = Math.max(updateTime, categoryUpdateTime);
            }
            // A missing category reads as "", which the switch sends to default, so switching on
            // the string cannot throw.
            String category = readString(categoryObject, "category");
            List<Option> parsedOptions = switch (category) {
                case CATEGORY_LENGTH -> parseOptions(categoryObject, "lengthPresets", languageListLookup);
                case CATEGORY_TONE -> parseOptions(categoryObject, "tones", languageListLookup);
                case CATEGORY_LANGUAGE -> parseOptions(categoryObject, "languages", languageListLookup);
                default -> List.of();
            };
            // An empty result leaves any earlier list in place; if a category appears twice, the
            // later non-empty one replaces the earlier.
            if (parsedOptions.isEmpty()) {
                continue;
            }
            switch (category) {
                case CATEGORY_LENGTH -> lengths = parsedOptions;
                case CATEGORY_TONE -> tones = parsedOptions;
                case CATEGORY_LANGUAGE -> languages = parsedOptions;
                default -> {
                }
            }
        }
        return new AiWritingTextConfig(lengths, tones, languages, updateTime);
    }

    public List<Option> lengthOptions() {
        return lengthOptions;
    }

    public List<Option> toneOptions() {
        return toneOptions;
    }

    public List<Option> languageOptions() {
        return languageOptions;
    }

    public long updateTime() {
        return updateTime;
    }

    /**
     * True only when all three lists have at least one option, whereas hasAnyOptions needs just
     * one.
     */
    public boolean isComplete() {
        return !lengthOptions.isEmpty()
                && !toneOptions.isEmpty()
                && !languageOptions.isEmpty();
    }

    public boolean hasAnyOptions() {
        return !lengthOptions.isEmpty()
                || !toneOptions.isEmpty()
                || !languageOptions.isEmpty();
    }

    /**
     * Falls back to the first length option, or an all-empty Option, when no option has id
     * "medium".
     */
    public Option defaultLengthOption() {
        return selectOption(lengthOptions, DEFAULT_LENGTH_ID);
    }

    public Option defaultToneOption() {
        return selectOption(toneOptions, DEFAULT_TONE_ID);
    }

    public Option defaultLanguageOption() {
        return selectOption(languageOptions, DEFAULT_LANGUAGE_ID);
    }

    /**
     * Keeps every tone except the "neutral" one, in the original order, as an unmodifiable list.
     */
    public List<Option> suggestionToneOptions() {
        List<Option> suggestions = new ArrayList<>();
        for (Option option : toneOptions) {
            if (!DEFAULT_TONE_ID.equals(option.id())) {
                suggestions.add(option);
            }
        }
        return List.copyOf(suggestions);
    }

    private static List<Option> parseOptions(JsonObject category,
                                             String arrayKey,
                                             Function<String, String> languageListLookup) {
        JsonArray optionArray = getArray(category, arrayKey);
        if (optionArray == null) {
            return List.of();
        }
        List<Option> options = new ArrayList<>();
        for (JsonElement optionElement : optionArray) {
            if (optionElement == null || !optionElement.isJsonObject()) {
                continue;
            }
            JsonObject optionObject = optionElement.getAsJsonObject();
            // Both camelCase and lowercase keys are accepted; the camelCase value wins when it is
            // non-blank.
            String labelId = firstNonBlank(
                    readString(optionObject, "labelId"),
                    readString(optionObject, "labelid"));
            String apiLabel = readString(optionObject, "label");
            // A non-blank JSON label is used as-is; the lookup is consulted only when the label is
            // blank.
            String title = resolveDisplayText(apiLabel, labelId, languageListLookup);
            if (StringUtils.isBlank(title)) {
                // Skip the whole option when no display title can be resolved
                continue;
            }
            String promptId = firstNonBlank(
                    readString(optionObject, "promptId"),
                    readString(optionObject, "promptid"));
            String descriptionId = firstNonBlank(
                    readString(optionObject, "descriptionId"),
                    readString(optionObject, "descriptionid"));
            // label keeps the raw JSON label, which may be blank when title came from the lookup;
            // description resolves like title, but an empty description does not skip the option.
            options.add(new Option(
                    readString(optionObject, "id"),
                    readString(optionObject, "label"),
                    labelId,
                    title,
                    promptId,
                    readString(optionObject, "prompt"),
                    descriptionId,
                    resolveDisplayText(
                            readString(optionObject, "description"),
                            descriptionId,
                            languageListLookup)));
        }
        return List.copyOf(options);
    }

    /**
     * An exact id match wins; otherwise the first option is returned. For example, tones [formal,
     * casual] with preferred id "neutral" give formal, and an empty list gives Option.empty().
     */
    private static Option selectOption(List<Option> options, String preferredId) {
        for (Option option : options) {
            if (preferredId.equals(option.id())) {
                return option;
            }
        }
        return options.isEmpty() ? Option.empty() : options.get(0);
    }

    private static String resolveLanguageListText(String textId,
                                                  String fallback,
                                                  Function<String, String> languageListLookup) {
        // The lookup is skipped when the id is blank or no function is given; a blank result or a
        // RuntimeException from it falls through to the fallback, and a null fallback becomes "".
        if (StringUtils.isNotBlank(textId) && languageListLookup != null) {
            try {
                String localized = languageListLookup.apply(textId);
                if (StringUtils.isNotBlank(localized)) {
                    return localized;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return StringUtils.defaultString(fallback);
    }

    private static String resolveDisplayText(String apiText,
                                             String textId,
                                             Function<String, String> languageListLookup) {
        if (StringUtils.isNotBlank(apiText)) {
            return apiText;
        }
        return resolveLanguageListText(textId, "", languageListLookup);
    }

    private static JsonObject getObject(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonObject()
                ? object.getAsJsonObject(key) : null;
    }

    private static JsonArray getArray(JsonObject object, String key) {
        return object != null && object.has(key) && object.get(key).isJsonArray()
                ? object.getAsJsonArray(key) : null;
    }

    /**
     * Returns "" for a missing key, JSON null, an object or an array; numbers and booleans come
     * back in their string form.
     */
    private static String readString(JsonObject object, String key) {
        if (object == null || !object.has(key)) {
            return "";
        }
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) {
            return "";
        }
        try {
            return value.getAsString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static int readInt(JsonObject object, String key, int fallback) {
        try {
            String value = readString(object, key);
            // A non-integer such as "200.0", or a value beyond int range, throws
            // NumberFormatException and yields the fallback.
            return StringUtils.isBlank(value) ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static long readLong(JsonObject object, String key, long fallback) {
        try {
            String value = readString(object, key);
            // Same as readInt, but with long range, so millisecond timestamps fit.
            return StringUtils.isBlank(value) ? fallback : Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String firstNonBlank(String... values) {
        return StringUtils.firstNonBlank(values);
    }

    public record Option(String id,
                         String label,
                         String labelId,
                         String title,
                         String promptId,
                         String prompt,
                         String descriptionId,
                         String description) {

        /**
         * The compact constructor turns every null into "", so the accessors and resolvePrompt's
         * fallback never see null.
         */
        public Option {
            id = StringUtils.defaultString(id);
            label = StringUtils.defaultString(label);
            labelId = StringUtils.defaultString(labelId);
            title = StringUtils.defaultString(title);
            promptId = StringUtils.defaultString(promptId);
            prompt = StringUtils.defaultString(prompt);
            descriptionId = StringUtils.defaultString(descriptionId);
            description = StringUtils.defaultString(description);
        }

        public static Option empty() {
            return new Option("", "", "", "", "", "", "", "");
        }

        public String resolvePrompt(Function<String, String> languageListLookup) {
            return resolveLanguageListText(promptId, prompt, languageListLookup);
        }

        /**
         * String conversion of an option yields only its display title.
         */
        @Override
        public String toString() {
            return title;
        }
    }
}
