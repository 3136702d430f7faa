/*
 * Makes an animated GIF loop forever by editing its bytes. forceInfiniteLoop checks the
 * GIF87a/GIF89a signature, copies the input, then walks the block stream from just past the global
 * color table, using skipSubBlocks to hop over extensions and image data. If it finds a
 * NETSCAPE2.0 or ANIMEXTS1.0 application extension with a looping sub-block, it zeroes that loop
 * count in the copy. Otherwise it splices a fresh infinite-loop extension in after the global
 * color table.
 */
package com.zentaria.f914.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class GifLoopNormalizer {

    private static final byte[] NETSCAPE_ID = "NETSCAPE2.0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ANIMEXTS_ID = "ANIMEXTS1.0".getBytes(StandardCharsets.US_ASCII);
    /**
     * A complete application extension in GIF byte order: introducer 0x21, label 0xFF, block size
     * 11, the 11-byte NETSCAPE2.0 identifier, a 3-byte sub-block whose first byte 0x01 marks
     * looping, a little-endian loop count of 0 meaning loop forever, and the 0x00 terminator, 19
     * bytes in all.
     */
    private static final byte[] INFINITE_LOOP_EXTENSION = new byte[] {
            '!', (byte) 0xFF, 0x0B, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0',
            0x03, 0x01, 0x00, 0x00, 0x00
    };

    private GifLoopNormalizer() {
    }

    public static byte[] forceInfiniteLoop(byte[] input) {
        // Non-GIF input, including null, comes back as the same reference. Every other path
        // returns a new array, so the caller's buffer is never modified.
        if (!isGif(input)) {
            return input;
        }
        byte[] output = Arrays.copyOf(input, input.length);
        // Header (6 bytes) and logical screen descriptor (7 bytes), followed by the optional global color table
        int globalColorTableSize = 0;
        // Byte 10 is the packed field of the logical screen descriptor: bit 7 flags a global color
        // table, and the low three bits N give 2^(N+1) RGB entries. For packed 0xF7 that is 3 *
        // 256 = 768 bytes, so the walk starts at 13 + 768 = 781.
        if ((output[10] & 0x80) != 0) {
            globalColorTableSize = 3 * (1 << ((output[10] & 0x07) + 1));
        }
        int pos = 13 + globalColorTableSize;
        while (pos >= 0 && pos < output.length) {
            int introducer = output[pos] & 0xFF;
            if (introducer == 0x3B) {
                break;
            }
            if (introducer == 0x21) {
                if (pos + 1 >= output.length) {
                    break;
                }
                int label = output[pos + 1] & 0xFF;
                if (label == 0xFF && pos + 2 < output.length) {
                    int blockSize = output[pos + 2] & 0xFF;
                    if (blockSize >= 11 && pos + 3 + blockSize <= output.length && hasApplicationId(output, pos + 3)) {
                        int subBlock = pos + 3 + blockSize;
                        // The looping sub-block must have size 3 and id 1, and its next two bytes
                        // hold the count. This check keeps both of those bytes inside the array
                        // before they are written.
                        if (subBlock + 3 < output.length
                                && (output[subBlock] & 0xFF) == 0x03
                                && output[subBlock + 1] == 0x01) {
                            // Existing looping extension: set the loop count to 0 (infinite)
                            output[subBlock + 2] = 0x00;
                            output[subBlock + 3] = 0x00;
                            return output;
                        }
                    }
                    pos = skipSubBlocks(output, pos + 3 + blockSize);
                    continue;
                }
                if (label == 0x01 && pos + 2 < output.length) {
                    // A plain text extension keeps its fixed header length in the byte after the
                    // label. That header is skipped first, then its sub-blocks.
                    pos = skipSubBlocks(output, pos + 3 + (output[pos + 2] & 0xFF));
                    continue;
                }
                pos = skipSubBlocks(output, pos + 2);
                continue;
            } else if (introducer == 0x2C) {
                // An image descriptor is 10 bytes counted from the 0x2C introducer. Its packed
                // byte at offset 9 describes an optional local color table, sized the same way as
                // the global one.
                if (pos + 10 > output.length) {
                    break;
                }
                int packed = output[pos + 9] & 0xFF;
                int localColorTableSize = 0;
                if ((packed & 0x80) != 0) {
                    localColorTableSize = 3 * (1 << ((packed & 0x07) + 1));
                }
                // The extra 1 skips the LZW minimum code size byte that comes before the image
                // data sub-blocks.
                pos = skipSubBlocks(output, pos + 10 + localColorTableSize + 1);
                continue;
            }
            break;
        }
        // No looping extension found: insert one right after the global color table
        int insertionIndex = 13 + globalColorTableSize;
        // If the file is shorter than its declared global color table, the copy is returned
        // unchanged instead of inserting.
        if (insertionIndex > output.length) {
            return output;
        }
        byte[] withLoop = new byte[output.length + INFINITE_LOOP_EXTENSION.length];
        System.arraycopy(output, 0, withLoop, 0, insertionIndex);
        System.arraycopy(INFINITE_LOOP_EXTENSION, 0, withLoop, insertionIndex, INFINITE_LOOP_EXTENSION.length);
        System.arraycopy(output, insertionIndex, withLoop, insertionIndex + INFINITE_LOOP_EXTENSION.length, output.length - insertionIndex);
        return withLoop;
    }

    /**
     * Returns the offset just past the 0x00 terminator of a chain of length-prefixed sub-blocks
     * starting at offset. A truncated or out-of-range chain yields data.length, which ends the
     * caller's walk.
     */
    private static int skipSubBlocks(byte[] data, int offset) {
        int pos = offset;
        while (pos >= 0 && pos < data.length) {
            int size = data[pos++] & 0xFF;
            if (size == 0) {
                return pos;
            }
            pos += size;
            if (pos > data.length) {
                return data.length;
            }
        }
        return data.length;
    }

    private static boolean isGif(byte[] data) {
        // Thirteen bytes cover the 6-byte header plus the 7-byte logical screen descriptor, so the
        // caller can read byte 10 without a bounds check.
        return data != null && data.length >= 13
                && data[0] == 'G'
                && data[1] == 'I'
                && data[2] == 'F'
                && data[3] == '8'
                && (data[4] == '7' || data[4] == '9')
                && data[5] == 'a';
    }

    private static boolean hasApplicationId(byte[] data, int offset) {
        return matches(data, offset, NETSCAPE_ID) || matches(data, offset, ANIMEXTS_ID);
    }

    private static boolean matches(byte[] data, int offset, byte[] expected) {
        if (offset + expected.length > data.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if (data[offset + i] != expected[i]) {
                return false;
            }
        }
        return true;
    }
}
