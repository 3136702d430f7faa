// Stands in for the Linphone SDK's Reason: why a call ended or failed.
package org.linphone.core;

/**
 * Only four values; Linphone's Reason has many more, such as Busy.
 */
public enum Reason {
    None,
    Declined,
    NotFound,
    NotAnswered
}
