/*
 * Immutable description of one AI writing action, with every null argument turned into an empty
 * string by the constructor. A suggestion counts as grammar proofreading when its id or labelId
 * equals GRAMMAR_PROOFREAD_ID. Its prompt can be swapped for a localized one looked up by
 * promptId.
 */
package com.zentaria.f914.messages.ai;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public final class AiWritingSuggestion {
    public static final String GRAMMAR_PROOFREAD_ID = "grammar_proofread";

    private final String id;
    private final String label;
    private final String labelId;
    private final String name;
    private final String promptId;
    private final String prompt;
    private final String description;

    /**
     * Leaves promptId empty, so resolvePrompt returns the stored prompt.
     */
    public AiWritingSuggestion(String id, String label, String labelId, String name, String prompt, String description) {
        this(id, label, labelId, name, "", prompt, description);
    }

    public AiWritingSuggestion(
            String id,
            String label,
            String labelId,
            String name,
            String promptId,
            String prompt,
            String description) {
        this.id = StringUtils.defaultString(id);
        this.label = StringUtils.defaultString(label);
        this.labelId = StringUtils.defaultString(labelId);
        this.name = StringUtils.defaultString(name);
        this.promptId = StringUtils.defaultString(promptId);
        this.prompt = StringUtils.defaultString(prompt);
        this.description = StringUtils.defaultString(description);
    }

    /**
     * Sets both id and labelId to GRAMMAR_PROOFREAD_ID and both label and name to the label, or to
     * "Grammar Proofread" when blank; prompt and description are empty.
     */
    public static AiWritingSuggestion grammarProofread(String label) {
        String displayName = StringUtils.defaultIfBlank(label, "Grammar Proofread");
        return new AiWritingSuggestion(
                GRAMMAR_PROOFREAD_ID,
                displayName,
                GRAMMAR_PROOFREAD_ID,
                displayName,
                "",
                "");
    }

    public String id() {
        return id;
    }

    public String label() {
        return label;
    }

    public String labelId() {
        return labelId;
    }

    public String name() {
        return name;
    }

    public String promptId() {
        return promptId;
    }

    public String prompt() {
        return prompt;
    }

    public String description() {
        return description;
    }

    /**
     * Returns the first non-blank of name, label and id, or null when all three are blank.
     */
    public String displayLabel() {
        return StringUtils.firstNonBlank(name, label, id);
    }

    public boolean isGrammarProofread() {
        return GRAMMAR_PROOFREAD_ID.equals(id) || GRAMMAR_PROOFREAD_ID.equals(labelId);
    }

    /**
     * A lookup result is used only when it is non-blank. A null lookup, a blank result or a
     * RuntimeException from the lookup all return the stored prompt.
     */
    public String resolvePrompt(Function<String, String> languageListLookup) {
        if (StringUtils.isNotBlank(promptId) && languageListLookup != null) {
            try {
                String localizedPrompt = languageListLookup.apply(promptId);
                if (StringUtils.isNotBlank(localizedPrompt)) {
                    return localizedPrompt;
                }
            } catch (RuntimeException ignored) {
                // Fall back to the stored prompt.
            }
        }
        return prompt;
    }
}
