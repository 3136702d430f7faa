// Stands in for the Linphone SDK's ToneID.
package org.linphone.core;

/**
 * Linphone's ToneID has more tones than CallEnd, such as Busy.
 */
public enum ToneID {
    CallEnd
}
