/*
 * Maps a file, a file list or a file-type string to the upload category "photo" or "file", using
 * the name suffix or keywords. A list counts as photo only when every file in it is a photo.
 */
package com.zentaria.f914.util;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared file classification for the upload-permission gate.
 *
 * <p>Files are classified as photo or file by their name suffix only;
 * the file content is not read.
 */
public final class UploadRestrictionPolicy {

    public static final String TYPE_PHOTO = "photo";
    public static final String TYPE_FILE = "file";

    private static final Set<String> IMAGE_SUFFIXES = Set.of(
            "png", "jpg", "jpeg", "gif", "bmp", "webp"
    );

    private UploadRestrictionPolicy() {
    }

    public static String resolveUploadType(File file) {
        if (file == null) {
            return TYPE_FILE;
        }
        String name = StringUtils.defaultString(file.getName());
        int dot = name.lastIndexOf('.');
        // The suffix is the text after the last dot, or empty when there is no dot or the dot is
        // last. For example, "Shot.PNG" gives "png" and so photo, ".png" also gives "png", and
        // "a.tar.gz" gives "gz".
        String suffix = dot >= 0 && dot < name.length() - 1
                ? name.substring(dot + 1)
                : "";
        return IMAGE_SUFFIXES.contains(suffix.toLowerCase(Locale.ROOT))
                ? TYPE_PHOTO
                : TYPE_FILE;
    }

    public static String resolveUploadType(List<File> files) {
        if (files == null || files.isEmpty()) {
            return TYPE_FILE;
        }
        for (File file : files) {
            // One non-photo or null entry makes the whole list a file upload; an empty or null
            // list is also a file.
            if (!TYPE_PHOTO.equals(resolveUploadType(file))) {
                return TYPE_FILE;
            }
        }
        return TYPE_PHOTO;
    }

    public static String resolveUploadTypeFromFileType(String fileType) {
        String normalized = StringUtils.defaultString(fileType).toLowerCase(Locale.ROOT);
        // Matching is by substring or by exact suffix, so "image/jpeg" and "camera" both give
        // photo, while a suffix such as "jpg" must match exactly.
        boolean image = normalized.contains("image")
                || normalized.contains("photo")
                || normalized.contains("camera")
                || IMAGE_SUFFIXES.contains(normalized);
        return image ? TYPE_PHOTO : TYPE_FILE;
    }
}
