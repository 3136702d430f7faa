package com.zentaria.f914.models;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * JSON payload of a composite (text + attachments) message, carried in ATTACHMENT or CONTENT.
 */
@Data
public class CompositeMessage {
    @SerializedName("SchemaVersion")
    private int schemaVersion = 1;
    @SerializedName("LogicalMessageId")
    private String logicalMessageId;
    @SerializedName("Revision")
    private int revision;
    @SerializedName("Items")
    private List<Item> items = new ArrayList<>();
    /** Text from the envelope STRING element; never serialized. */
    private transient String envelopeText;

    /**
     * One part: Type is Text (content is a string) or picture/gif/video/doc/sdoc (content is an
     * object with ServerPath, Title, FileSize, BINVAL, ...).
     */
    @Data
    public static class Item {
        @SerializedName("ItemId")
        private String itemId;
        @SerializedName("Type")
        private String type;
        @SerializedName("Content")
        private JsonElement content;
    }
}
