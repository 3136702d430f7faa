// Stands in for the Linphone SDK's ConferenceParams; the stand-in's conferences take no settings.
package org.linphone.core;

public final class ConferenceParams {
    ConferenceParams() {
    }
}
