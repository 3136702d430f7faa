// Stands in for the Linphone SDK's CoreListenerStub: core events, each a no-op until overridden.
package org.linphone.core;

/**
 * Linphone's CoreListenerStub has many more callbacks than these five, all empty as well.
 */
public class CoreListenerStub {
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
    }

    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }

    public void onCallStatsUpdated(Core core, Call call, CallStats stats) {
    }

    public void onAudioDeviceChanged(Core core, AudioDevice audioDevice) {
    }

    public void onAudioDevicesListUpdated(Core core) {
    }
}
