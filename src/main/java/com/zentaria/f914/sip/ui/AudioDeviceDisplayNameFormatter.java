package com.zentaria.f914.sip.ui;

import com.zentaria.f914.sip.runtime.SipAudioDevice;
import com.zentaria.f914.sip.runtime.SipAudioDeviceKind;

import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

/**
 * 将媒体后端暴露的原始设备名转换为用户可读名称。已知种类通过传入的 i18n 解析器本地化，
 * 未知名称保持原样，避免隐藏真实设备。
 */
final class AudioDeviceDisplayNameFormatter {

    /**
     * Strips one leading role word (English or Chinese, any case) plus following spaces, so the
     * detail shown after the localized kind does not repeat it.
     */
    private static final Pattern LEADING_ROLE = Pattern.compile(
            "^(?:headphones?|headsets?|earphones?|speakers?|microphones?|mic|外部麥克風|麥克風排列|麥克風|耳機|耳麥|喇叭|揚聲器)\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Removes separators left after the role word, such as ":", "：", "|", "｜" or dashes, so
     * "Headset - Jabra" leaves "Jabra".
     */
    private static final Pattern LEADING_SEPARATOR = Pattern.compile("^[\\s:：|｜\\-–—]+\\s*");

    private AudioDeviceDisplayNameFormatter() {
    }

    /**
     * A macOS Bluetooth default alias is replaced by the name of the first usable physical
     * Bluetooth device; with none, or only blank names, it falls back to the normal formatting.
     */
    static String formatSelected(SipAudioDevice selected, List<SipAudioDevice> availableDevices,
                                 BiFunction<String, String, String> translation) {
        if (!isMacBluetoothDefaultAlias(selected)) {
            return format(selected, translation);
        }
        List<SipAudioDevice> candidates = availableDevices == null ? List.of() : availableDevices;
        return candidates.stream()
                .filter(AudioDeviceDisplayNameFormatter::isMacPhysicalBluetoothDevice)
                .map(AudioDeviceDisplayNameFormatter::macPhysicalDeviceName)
                .filter(name -> !name.isBlank())
                .findFirst()
                .orElseGet(() -> format(selected, translation));
    }

    static String format(SipAudioDevice device, BiFunction<String, String, String> translation) {
        if (device == null) return "";
        String name = device.name();
        SipAudioDeviceKind kind = SipAudioDeviceKind.fromToken(device.type());
        // UNKNOWN and DEFAULT kinds carry no usable label, so they go through the text heuristics
        // in legacyName.
        if (kind == SipAudioDeviceKind.UNKNOWN || kind == SipAudioDeviceKind.DEFAULT) {
            return legacyName(name, device.type(), kind, translation);
        }
        Label label = label(kind);
        // Kinds without a label keep the raw backend name rather than hiding the real device.
        if (label == null) return name;
        String localizedKind = translated(translation, label.key(), label.fallback());
        String detail = deviceDetail(name);
        // Joins with the full-width bar, for example "USB Headset｜Jabra Evolve"; a blank detail
        // shows the kind alone.
        return detail.isBlank() ? localizedKind : localizedKind + "｜" + detail;
    }

    private static String legacyName(String name, String type, SipAudioDeviceKind kind,
                                     BiFunction<String, String, String> translation) {
        // Name and type are searched together in lowercase, so a keyword in either field matches;
        // the order of the checks below decides which label wins.
        String source = (name + " " + type).toLowerCase(Locale.ROOT);
        if (kind == SipAudioDeviceKind.DEFAULT || source.contains("default playback")) {
            // A capture device that mentions default playback keeps its raw name, so an input is
            // never labeled as playback.
            if (source.contains("capture")) return name;
            return translated(translation, "sip.call.audioDevice.defaultPlayback", "Default Playback");
        }
        if (source.contains("microsoft teams")) {
            return translated(translation, "sip.call.audioDevice.teamsAudio", "Microsoft Teams Audio");
        }
        // A name holding the replacement character came from a bad decode; it is returned
        // unchanged instead of being guessed from keywords.
        if (name != null && name.indexOf('\uFFFD') >= 0) return name;
        if (containsAny(source, "headphone", "headset", "earphone")) {
            String key = source.contains("external")
                    ? "sip.call.audioDevice.externalHeadphones" : "sip.call.audioDevice.headphones";
            // Both keys share the English fallback "Headphones"; only the translation can tell
            // external headphones apart.
            return translated(translation, key, "Headphones");
        }
        if (containsAny(source, "speaker", "builtin")) {
            return translated(translation, "sip.call.audioDevice.speaker", "Speaker");
        }
        return name;
    }

    /**
     * Matches only the DEFAULT entry whose id starts with "AudioUnit:" and mentions bluetooth; the
     * id prefix check is case-sensitive, the bluetooth check is not.
     */
    private static boolean isMacBluetoothDefaultAlias(SipAudioDevice device) {
        return device != null
                && SipAudioDeviceKind.fromToken(device.type()) == SipAudioDeviceKind.DEFAULT
                && device.id().startsWith("AudioUnit:")
                && device.id().toLowerCase(Locale.ROOT).contains("bluetooth");
    }

    /**
     * Only usable, non-DEFAULT "AudioUnit:" devices count, so the alias can never resolve to
     * itself or to a disabled device.
     */
    private static boolean isMacPhysicalBluetoothDevice(SipAudioDevice device) {
        if (device == null
                || !device.isUsable()
                || SipAudioDeviceKind.fromToken(device.type()) == SipAudioDeviceKind.DEFAULT
                || !device.id().startsWith("AudioUnit:")) {
            return false;
        }
        String identity = (device.id() + " " + device.type()).toLowerCase(Locale.ROOT);
        return identity.contains("bluetooth");
    }

    /**
     * Drops a trailing parenthesized suffix only when it contains ":", e.g. "AirPods
     * (AudioUnit:x:1)" becomes "AirPods", while "Jabra (USB)" is kept whole.
     */
    private static String macPhysicalDeviceName(SipAudioDevice device) {
        String name = device.name() == null ? "" : device.name().trim();
        int suffixStart = name.lastIndexOf(" (");
        // suffixStart > 0 keeps a name that starts with " (" from collapsing to an empty string.
        if (suffixStart > 0 && name.endsWith(")")) {
            String suffix = name.substring(suffixStart + 2, name.length() - 1);
            if (suffix.contains(":")) return name.substring(0, suffixStart).trim();
        }
        return name;
    }

    /**
     * Text between the first "(" and the last ")" is preferred as the detail, e.g. "Speakers
     * (Realtek Audio)" gives "Realtek Audio"; otherwise the leading role and separator are
     * stripped.
     */
    private static String deviceDetail(String name) {
        if (name == null || name.isBlank()) return "";
        int open = name.indexOf('(');
        int close = name.lastIndexOf(')');
        if (open >= 0 && close > open) {
            return name.substring(open + 1, close).trim();
        }
        String withoutRole = LEADING_ROLE.matcher(name).replaceFirst("");
        return LEADING_SEPARATOR.matcher(withoutRole).replaceFirst("").trim();
    }

    private static Label label(SipAudioDeviceKind kind) {
        return switch (kind) {
            case BLUETOOTH_HEADPHONES -> label("bluetoothHeadphones", "Bluetooth Headphones");
            case BLUETOOTH_HEADSET -> label("bluetoothHeadset", "Bluetooth Headset");
            case BLUETOOTH_MICROPHONE -> label("bluetoothMicrophone", "Bluetooth Microphone");
            case USB_HEADPHONES -> label("usbHeadphones", "USB Headphones");
            case USB_HEADSET -> label("usbHeadset", "USB Headset");
            case USB_MICROPHONE -> label("usbMicrophone", "USB Microphone");
            case WIRED_HEADPHONES -> label("wiredHeadphones", "Wired Headphones");
            case WIRED_HEADSET -> label("wiredHeadset", "Wired Headset");
            case WIRED_MICROPHONE -> label("wiredMicrophone", "Wired Microphone");
            case BUILTIN_SPEAKER -> label("builtinSpeaker", "Built-in Speaker");
            case BUILTIN_MICROPHONE -> label("builtinMicrophone", "Built-in Microphone");
            default -> null;
        };
    }

    private static Label label(String suffix, String fallback) {
        return new Label("sip.call.audioDevice.kind." + suffix, fallback);
    }

    /**
     * A null resolver or a null or blank translation falls back to the English text, so a label is
     * never empty.
     */
    private static String translated(BiFunction<String, String, String> translation, String key, String fallback) {
        if (translation == null) return fallback;
        String value = translation.apply(key, fallback);
        return value == null || value.isBlank() ? fallback : value;
    }

    private static boolean containsAny(String source, String... values) {
        for (String value : values) {
            if (source.contains(value)) return true;
        }
        return false;
    }

    private record Label(String key, String fallback) {
    }
}
