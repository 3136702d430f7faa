/*
 * Result of a file preview: a status plus preview images. The factories set images only for
 * SUCCESS and leave them null for password-required and failed results.
 */
package com.zentaria.f914.util;

import com.google.gson.JsonArray;

public record FilePreviewResult(Status status, JsonArray images) {

    public enum Status {
        SUCCESS,
        PASSWORD_REQUIRED,
        FAILED
    }

    public static FilePreviewResult success(JsonArray images) {
        return new FilePreviewResult(Status.SUCCESS, images);
    }

    public static FilePreviewResult passwordRequired() {
        return new FilePreviewResult(Status.PASSWORD_REQUIRED, null);
    }

    public static FilePreviewResult failed() {
        return new FilePreviewResult(Status.FAILED, null);
    }
}
