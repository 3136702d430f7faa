/*
 * Turns one audio device name and its playback or capture direction into a SipAudioDeviceKind.
 * classify normalizes the name and short-circuits the two default pseudo-devices. It then scores
 * each endpoint of the same direction by name similarity and maps every scoring endpoint's
 * transport and form factor to a kind. uniqueBest keeps only the top score and yields UNKNOWN when
 * the top-scoring kinds disagree. Only when no endpoint scored does fallback guess from keywords
 * in the raw lowercased name.
 */
package com.zentaria.f914.sip.runtime.impl;

import com.zentaria.f914.sip.runtime.SipAudioDeviceKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure classifier that maps one Linphone audio device name to a SipAudioDeviceKind,
 * preferring matching Windows endpoint metadata and falling back to name heuristics.
 */
final class WindowsAudioDeviceClassifier {

    private WindowsAudioDeviceClassifier() {
    }

    static SipAudioDeviceKind classify(
            final String deviceName,
            final WindowsAudioEndpointMetadata.Direction direction,
            final List<WindowsAudioEndpointMetadata> endpoints) {
        // Normalization keeps only letters and digits, so "Default Playback" equals
        // "defaultplayback" here and in matchScore. A null name becomes empty, scores 0 against
        // every endpoint and ends in fallback.
        final String normalizedName = normalize(deviceName);
        if (isDefault(normalizedName)) {
            return SipAudioDeviceKind.DEFAULT;
        }

        final List<ScoredKind> matches = new ArrayList<>();
        if (endpoints != null) {
            for (final WindowsAudioEndpointMetadata endpoint : endpoints) {
                // Endpoints of the other direction are ignored even when their names match
                // exactly, and null entries are skipped.
                if (endpoint != null && endpoint.direction() == direction) {
                    final int score = matchScore(normalizedName, normalize(endpoint.friendlyName()));
                    if (score > 0) {
                        matches.add(new ScoredKind(score, map(endpoint)));
                    }
                }
            }
        }

        // Null means no endpoint scored above 0. An UNKNOWN caused by conflicting matches is
        // returned as is and never reaches the name heuristics.
        final SipAudioDeviceKind metadataKind = uniqueBest(matches);
        if (metadataKind != null) {
            return metadataKind;
        }
        return fallback(deviceName, direction);
    }

    /**
     * Both arguments are already normalized. Exact equality scores 100 and containment in either
     * direction scores 50; for example "headsetmicrophone" against "microphone" scores 50. An
     * empty side scores 0, because containment would otherwise match every name.
     */
    private static int matchScore(final String deviceName, final String endpointName) {
        if (deviceName.isEmpty() || endpointName.isEmpty()) {
            return 0;
        }
        if (deviceName.equals(endpointName)) {
            return 100;
        }
        if (deviceName.contains(endpointName) || endpointName.contains(deviceName)) {
            return 50;
        }
        return 0;
    }

    /**
     * Returns the kind of the best-scoring matches, UNKNOWN when they disagree, or null when nothing matched.
     */
    private static SipAudioDeviceKind uniqueBest(final List<ScoredKind> matches) {
        // orElse(0) covers an empty list; only positive scores are ever added, so 0 means nothing
        // matched.
        final int bestScore = matches.stream().mapToInt(ScoredKind::score).max().orElse(0);
        if (bestScore == 0) {
            return null;
        }

        SipAudioDeviceKind selected = null;
        for (final ScoredKind match : matches) {
            // Lower scores are ignored. A 100 for USB_HEADSET plus a 50 for BLUETOOTH_HEADSET
            // gives USB_HEADSET, while two 100s of different kinds give UNKNOWN.
            if (match.score() != bestScore) {
                continue;
            }
            if (selected == null) {
                selected = match.kind();
                continue;
            }
            if (selected != match.kind()) {
                return SipAudioDeviceKind.UNKNOWN;
            }
        }
        return selected;
    }

    private static SipAudioDeviceKind map(final WindowsAudioEndpointMetadata endpoint) {
        // Transport is checked before form factor, and capture direction overrides form factor, so
        // a Bluetooth capture endpoint with HEADSET form factor maps to BLUETOOTH_MICROPHONE.
        final boolean capture = endpoint.direction() == WindowsAudioEndpointMetadata.Direction.CAPTURE;
        if (endpoint.transport() == WindowsAudioEndpointMetadata.Transport.BLUETOOTH) {
            if (capture || endpoint.formFactor() == WindowsAudioEndpointMetadata.FormFactor.MICROPHONE) {
                return SipAudioDeviceKind.BLUETOOTH_MICROPHONE;
            }
            if (endpoint.formFactor() == WindowsAudioEndpointMetadata.FormFactor.HEADSET) {
                return SipAudioDeviceKind.BLUETOOTH_HEADSET;
            }
            if (endpoint.formFactor() == WindowsAudioEndpointMetadata.FormFactor.HEADPHONES) {
                return SipAudioDeviceKind.BLUETOOTH_HEADPHONES;
            }
            return SipAudioDeviceKind.UNKNOWN;
        }
        if (endpoint.transport() == WindowsAudioEndpointMetadata.Transport.USB) {
            if (capture || endpoint.formFactor() == WindowsAudioEndpointMetadata.FormFactor.MICROPHONE) {
                return SipAudioDeviceKind.USB_MICROPHONE;
            }
            if (endpoint.formFactor() == WindowsAudioEndpointMetadata.FormFactor.HEADSET) {
                return SipAudioDeviceKind.USB_HEADSET;
            }
            if (endpoint.formFactor() == WindowsAudioEndpointMetadata.FormFactor.HEADPHONES) {
                return SipAudioDeviceKind.USB_HEADPHONES;
            }
            return SipAudioDeviceKind.UNKNOWN;
        }
        // With UNKNOWN transport the endpoint counts as wired or built-in. A microphone is WIRED
        // only when its friendly name contains an external keyword; otherwise it is BUILTIN.
        if (capture || endpoint.formFactor() == WindowsAudioEndpointMetadata.FormFactor.MICROPHONE) {
            final String source = endpoint.friendlyName().toLowerCase(Locale.ROOT);
            if (isExternalMicrophone(source)) {
                return SipAudioDeviceKind.WIRED_MICROPHONE;
            }
            return SipAudioDeviceKind.BUILTIN_MICROPHONE;
        }
        if (endpoint.formFactor() == WindowsAudioEndpointMetadata.FormFactor.HEADPHONES) {
            return SipAudioDeviceKind.WIRED_HEADPHONES;
        }
        if (endpoint.formFactor() == WindowsAudioEndpointMetadata.FormFactor.HEADSET) {
            return SipAudioDeviceKind.WIRED_HEADSET;
        }
        if (endpoint.formFactor() == WindowsAudioEndpointMetadata.FormFactor.SPEAKERS) {
            return SipAudioDeviceKind.BUILTIN_SPEAKER;
        }
        return SipAudioDeviceKind.UNKNOWN;
    }

    private static SipAudioDeviceKind fallback(
            final String deviceName,
            final WindowsAudioEndpointMetadata.Direction direction) {
        // Works on the raw lowercased name, not the normalized one, so spaces survive. The "mic "
        // keyword needs its trailing space: it matches "mic array" but not a name ending in "mic".
        final String source = deviceName == null ? "" : deviceName.toLowerCase(Locale.ROOT);
        // "hands-free" counts as both Bluetooth and headset, so a hands-free playback name becomes
        // BLUETOOTH_HEADSET.
        final boolean bluetooth = containsAny(source, "bluetooth", "藍牙", "bthenum", "bthledevice", "hands-free");
        final boolean usb = source.contains("usb");
        final boolean headset = containsAny(source, "hands-free", "headset", "耳麥");
        final boolean headphones = containsAny(source, "headphones", "headphone", "earphone", "耳機");
        final boolean microphone = containsAny(source, "microphone", "mic ", "麥克風");
        final boolean speaker = containsAny(source, "speaker", "喇叭", "揚聲器");

        // A microphone keyword sends even a PLAYBACK name down this branch. Bluetooth is tested
        // before USB, so a name containing both keywords maps to BLUETOOTH_MICROPHONE.
        if (direction == WindowsAudioEndpointMetadata.Direction.CAPTURE || microphone) {
            if (bluetooth) {
                return SipAudioDeviceKind.BLUETOOTH_MICROPHONE;
            }
            if (usb) {
                return SipAudioDeviceKind.USB_MICROPHONE;
            }
            if (isExternalMicrophone(source)) {
                return SipAudioDeviceKind.WIRED_MICROPHONE;
            }
            // A capture name with none of the keywords is UNKNOWN, not BUILTIN_MICROPHONE, unless
            // it contains the vendor keyword.
            if (source.contains("realtek") || microphone) {
                return SipAudioDeviceKind.BUILTIN_MICROPHONE;
            }
            return SipAudioDeviceKind.UNKNOWN;
        }

        // Playback needs a transport or vendor keyword together with a form-factor keyword.
        // Headset is checked before headphones, and a "speaker" name without the vendor keyword is
        // UNKNOWN.
        if (bluetooth && headset) {
            return SipAudioDeviceKind.BLUETOOTH_HEADSET;
        }
        if (bluetooth && headphones) {
            return SipAudioDeviceKind.BLUETOOTH_HEADPHONES;
        }
        if (usb && headset) {
            return SipAudioDeviceKind.USB_HEADSET;
        }
        if (usb && headphones) {
            return SipAudioDeviceKind.USB_HEADPHONES;
        }
        if (source.contains("realtek") && headset) {
            return SipAudioDeviceKind.WIRED_HEADSET;
        }
        if (source.contains("realtek") && headphones) {
            return SipAudioDeviceKind.WIRED_HEADPHONES;
        }
        if (source.contains("realtek") && speaker) {
            return SipAudioDeviceKind.BUILTIN_SPEAKER;
        }
        return SipAudioDeviceKind.UNKNOWN;
    }

    private static boolean isExternalMicrophone(final String source) {
        return containsAny(source, "external", "外部");
    }

    private static boolean isDefault(final String source) {
        // Receives normalized names, so these two pseudo-device names match in any case or
        // spacing.
        return source.equals("defaultplayback") || source.equals("defaultcapture");
    }

    private static String normalize(final String value) {
        if (value == null) {
            return "";
        }
        // \p{L} and \p{N} keep letters and digits of any script, so CJK names survive while spaces
        // and punctuation are removed.
        return value.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    private static boolean containsAny(final String source, final String... values) {
        for (final String value : values) {
            if (source.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs one endpoint's match score with the kind that map produced for it.
     */
    private record ScoredKind(int score, SipAudioDeviceKind kind) {
    }
}
