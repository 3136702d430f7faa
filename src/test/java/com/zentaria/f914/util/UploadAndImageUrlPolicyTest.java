package com.zentaria.f914.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class UploadAndImageUrlPolicyTest {

    @Test
    void uploadTypeIsPhotoOnlyForImageSuffixesAndAllImageBatches() {
        assertEquals("photo", UploadRestrictionPolicy.resolveUploadType(new File("dir/a.PNG")));
        assertEquals("file", UploadRestrictionPolicy.resolveUploadType(new File("a.png.")));
        assertEquals("file", UploadRestrictionPolicy.resolveUploadType(new File("webp")));
        assertEquals("file", UploadRestrictionPolicy.resolveUploadType((File) null));
        assertEquals("photo", UploadRestrictionPolicy.resolveUploadType(List.of(new File("a.jpg"), new File("b.webp"))));
        assertEquals("file", UploadRestrictionPolicy.resolveUploadType(List.of(new File("a.jpg"), new File("b.txt"))));
        assertEquals("file", UploadRestrictionPolicy.resolveUploadType(List.of()));
        assertEquals("photo", UploadRestrictionPolicy.resolveUploadTypeFromFileType("Camera"));
        assertEquals("photo", UploadRestrictionPolicy.resolveUploadTypeFromFileType("JPEG"));
        assertEquals("file", UploadRestrictionPolicy.resolveUploadTypeFromFileType("pdf"));
        assertEquals("file", UploadRestrictionPolicy.resolveUploadTypeFromFileType(null));
    }

    @Test
    void onlyMediaHostImagesGetASizedVariantKeepingQueryFragmentAndEncoding() {
        assertEquals(new ImageVariantUrlResolver.ResolvedVariant("https://media.example/u/%E4%BD%A0.png?x=1#f",
                        "https://media.example/u/%E4%BD%A0-300-300.png?x=1#f", 300, 300, "avatar-300x300", true),
                ImageVariantUrlResolver.resolveAvatar(" https://media.example/u/%E4%BD%A0.png?x=1#f ", 1.5, 1.5));
        // An existing size suffix is replaced; sizes are clamped to 1..2048.
        assertEquals(new ImageVariantUrlResolver.ResolvedVariant("http://MEDIA.example/a-100-100.JPG",
                        "http://MEDIA.example/a-2048-1.JPG", 2048, 1, "img-2048x1", true),
                ImageVariantUrlResolver.resolveSized("http://MEDIA.example/a-100-100.JPG", 4000, -3, " img "));
        // Scales round up; a bad scale falls back to 1.0.
        ImageVariantUrlResolver.ResolvedVariant scaled =
                ImageVariantUrlResolver.resolveAvatar("https://media.example/a.jpeg", 1.001, Double.NaN);
        assertEquals("https://media.example/a-201-200.jpeg", scaled.preferredUrl());

        // Other hosts, other formats, other schemes and unparsable URLs are returned unchanged.
        for (String url : new String[] {"https://other.example/a.png", "https://media.example/a.gif",
                "ftp://media.example/a.png", "https://media.example/a b.png"}) {
            assertEquals(new ImageVariantUrlResolver.ResolvedVariant(url, url, 200, 200, "avatar-200x200", false),
                    ImageVariantUrlResolver.resolveAvatar(url, 1.0, 1.0), url);
        }
    }
}
