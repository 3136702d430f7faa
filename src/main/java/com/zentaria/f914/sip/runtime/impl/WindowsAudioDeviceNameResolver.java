/*
 * Reads a liblinphone audio device's name directly from the native library as bytes and decodes it
 * with the host's native encoding. Whenever the native path is missing, too long, undecodable or
 * throws, it returns the name the Java binding reports instead. resolve handles the pointer work
 * and delegates the byte-to-string check to decode.
 */
package com.zentaria.f914.sip.runtime.impl;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.charset.Charset;

import org.linphone.core.AudioDevice;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves Windows audio-device names through the liblinphone C API, decoding the raw bytes
 * with the native charset and falling back to the Java-side name.
 */
final class WindowsAudioDeviceNameResolver {

    private static final Logger logger = LoggerFactory.getLogger(WindowsAudioDeviceNameResolver.class);
    private static final String TAG = "[BelieveTrace][WindowsAudioDeviceNameResolver]";
    /**
     * A name longer than this many bytes before its terminator is not decoded; the fallback is
     * returned instead.
     */
    private static final int MAX_AUDIO_DEVICE_NAME_BYTES = 4096;

    private interface LibLinphoneAudio extends Library {
        /**
         * Loaded on first use of the interface. A load failure then surfaces as a LinkageError on
         * every use, and resolve catches it.
         */
        LibLinphoneAudio INSTANCE = Native.load("liblinphone", LibLinphoneAudio.class);

        Pointer linphone_audio_device_get_device_name(Pointer audioDevice);
    }

    private WindowsAudioDeviceNameResolver() {
    }

    static String resolve(final AudioDevice device) {
        // Fetched first so that every early exit and the catch block can return it.
        final String fallback = device.getDeviceName();
        final long nativePointer = device.getNativePointer();
        if (nativePointer == 0) {
            return fallback;
        }

        try {
            final Pointer rawName = LibLinphoneAudio.INSTANCE
                    .linphone_audio_device_get_device_name(new Pointer(nativePointer));
            if (rawName == null || Pointer.nativeValue(rawName) == 0) {
                return fallback;
            }
            // Finds the NUL terminator, so length is the byte count without it; 0 means an empty
            // native name.
            final long length = rawName.indexOf(0, (byte) 0);
            if (length <= 0 || length > MAX_AUDIO_DEVICE_NAME_BYTES) {
                return fallback;
            }
            final byte[] bytes = rawName.getByteArray(0, (int) length);
            return decode(bytes, resolveNativeCharset(), fallback);
        } catch (RuntimeException | LinkageError ex) {
            logger.warn("{} failed to decode Windows audio device name id={}", TAG, device.getId(), ex);
            return fallback;
        }
    }

    static String decode(
            final byte[] bytes,
            final Charset charset,
            final String fallback
    ) {
        if (bytes == null || bytes.length == 0 || charset == null) {
            return fallback;
        }
        final String decoded = new String(bytes, charset).trim();
        // U+FFFD appears when the bytes are invalid in the charset. A name decoded with the wrong
        // encoding therefore falls back rather than showing replacement characters.
        if (decoded.isEmpty() || decoded.indexOf('\uFFFD') >= 0) {
            return fallback;
        }
        return decoded;
    }

    private static Charset resolveNativeCharset() {
        // When the property is absent or blank, the default charset is used, as it is for an
        // unsupported name.
        final String nativeEncoding = System.getProperty("native.encoding");
        if (nativeEncoding == null || nativeEncoding.isBlank()) {
            return Charset.defaultCharset();
        }
        try {
            return Charset.forName(nativeEncoding);
        } catch (RuntimeException ex) {
            logger.warn("{} unsupported native.encoding={}; using default charset", TAG, nativeEncoding, ex);
            return Charset.defaultCharset();
        }
    }
}
