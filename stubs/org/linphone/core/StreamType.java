// Stands in for the Linphone SDK's StreamType.
package org.linphone.core;

/**
 * Linphone's StreamType also has Text and Unknown.
 */
public enum StreamType {
    Audio,
    Video
}
