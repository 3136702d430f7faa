/*
 * Chooses the SIP adapter for the running operating system and logs the class it picked. Names
 * containing "win" load the Windows adapter by class name through reflection. Every other name,
 * whether it mentions mac or not, gets MacExternalBridgeSipAdapter.
 */
package com.zentaria.f914.sip.runtime;

import com.zentaria.f914.sip.runtime.impl.MacExternalBridgeSipAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SipRuntimeAdapterFactory {
    private static final Logger logger = LoggerFactory.getLogger(SipRuntimeAdapterFactory.class);

    private SipRuntimeAdapterFactory() {}

    public static SipPlatformAdapter createDefaultAdapter() {
        // A missing os.name becomes "" and so falls through to the bridge adapter.
        String osName = System.getProperty("os.name", "").toLowerCase();
        SipPlatformAdapter adapter;
        if (osName.contains("win")) {
            adapter = createWindowsAdapter();
        } else if (osName.contains("mac")) {
            adapter = new MacExternalBridgeSipAdapter();
        } else {
            adapter = new MacExternalBridgeSipAdapter();
        }
        logger.info("[BelieveTrace][SipRuntimeAdapterFactory] os.name={} selectedAdapter={}",
                System.getProperty("os.name", ""), adapter.getClass().getName());
        return adapter;
    }

    private static SipPlatformAdapter createWindowsAdapter() {
        try {
            // Loaded by name, so this class compiles even when the Windows adapter is absent from
            // the build.
            Class<?> adapterClass = Class.forName("com.zentaria.f914.sip.runtime.impl.WindowsLinphoneSipAdapter");
            return (SipPlatformAdapter) adapterClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // No fallback: on Windows, a missing class or a failing no-argument constructor makes
            // createDefaultAdapter throw this exception.
            throw new IllegalStateException("Windows SIP adapter is unavailable in this build", e);
        }
    }
}
