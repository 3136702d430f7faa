package com.zentaria.f914.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.zentaria.f914.models.ModernUpdateMetadata;
import org.junit.jupiter.api.Test;

class WindowsUpdatePlannerTest {

    /**
     * This passes the strict check below: https, no user info, no fragment.
     */
    private static final String APP_INSTALLER = "https://dl.example/Believe.appinstaller";

    private static ModernUpdateMetadata metadata(String version, String url, String manifestUrl, boolean force) {
        ModernUpdateMetadata metadata = new ModernUpdateMetadata();
        metadata.setVersion(version);
        metadata.setUrl(url);
        metadata.setMd5("md5");
        metadata.setManifestUrl(manifestUrl);
        metadata.setManifestMd5("mmd5");
        metadata.setForceUpdate(force);
        return metadata;
    }

    @Test
    void planRoutesManagedThenForcedThenManifestAndFallsBackToFullInstall() {
        WindowsUpdatePlanner planner = new WindowsUpdatePlanner();
        // Null metadata still yields a plan: a full install with no URL, checksum or version.
        assertEquals(WindowsUpdatePlan.fullInstall(null, null, null, "metadata missing"), planner.decide(null));
        // A managed package URI wins even over a forced update.
        assertEquals(WindowsUpdatePlan.msixManaged(APP_INSTALLER, "2.0.0", "windows managed package"),
                planner.decide(metadata(" 2.0.0 ", " " + APP_INSTALLER + " ", null, true)));
        // A forced update beats an available manifest and goes to the full installer.
        assertEquals(WindowsUpdatePlan.fullInstall("https://dl.example/full.exe", "md5", "2.0.0", "force update"),
                planner.decide(metadata("2.0.0", "https://dl.example/full.exe", "https://dl.example/m.json", true)));
        // A blank version forces a full install even with a manifest, and the plan's version is
        // null.
        assertEquals(WindowsUpdatePlan.fullInstall("https://dl.example/full.exe", "md5", null, "target version missing"),
                planner.decide(metadata(" ", "https://dl.example/full.exe", "https://dl.example/m.json", false)));
        // The manifest plan also carries the full installer URL and checksum as well as the
        // manifest's own.
        assertEquals(WindowsUpdatePlan.appFiles("https://dl.example/m.json", "mmd5", "https://dl.example/full.exe", "md5",
                        "2.0.0", "release manifest"),
                planner.decide(metadata("2.0.0", "https://dl.example/full.exe", "https://dl.example/m.json", false),
                        List.of()));
    }

    @Test
    void managedUpdateUrisMustBeStrictAppInstallerOrStoreLinks() {
        assertTrue(WindowsManagedUpdateLauncher.isManagedUpdateUri(APP_INSTALLER));
        // Plain http is refused.
        assertFalse(WindowsManagedUpdateLauncher.isManagedUpdateUri("http://dl.example/Believe.appinstaller"));
        // User info in the authority is refused.
        assertFalse(WindowsManagedUpdateLauncher.isManagedUpdateUri("https://user@dl.example/Believe.appinstaller"));
        // A fragment is refused.
        assertFalse(WindowsManagedUpdateLauncher.isManagedUpdateUri(APP_INSTALLER + "#x"));
        // The source must be percent-encoded, with no other parameters.
        assertTrue(WindowsManagedUpdateLauncher.isManagedUpdateUri(
                "ms-appinstaller:?source=https%3A%2F%2Fdl.example%2FBelieve.appinstaller"));
        assertFalse(WindowsManagedUpdateLauncher.isManagedUpdateUri("ms-appinstaller:?source=" + APP_INSTALLER + "&x=1"));
        // A store link needs exactly one productid parameter. Too short an id, a leading extra
        // parameter or a repeated id is refused.
        assertTrue(WindowsManagedUpdateLauncher.isManagedUpdateUri("ms-windows-store://pdp/?productid=9NBLGGH4NNS1"));
        assertFalse(WindowsManagedUpdateLauncher.isManagedUpdateUri("ms-windows-store://pdp/?productid=9NB"));
        assertFalse(WindowsManagedUpdateLauncher.isManagedUpdateUri("ms-windows-store://pdp/?a=1&productid=9NBLGGH4NNS1"));
        assertFalse(WindowsManagedUpdateLauncher.isManagedUpdateUri(
                "ms-windows-store://pdp/?productid=9NBLGGH4NNS1&productid=9NBLGGH4NNS2"));
        // Precedence is manifest, then full, then patch URL.
        ModernUpdateMetadata metadata = metadata("2.0.0", "ms-windows-store://pdp/?productid=9NBLGGH4NNS1",
                "https://dl.example/m.json", false);
        // The manifest URL is not a managed URI, so the full URL, a store link, wins over the
        // managed patch URL.
        metadata.setPatchUrl(APP_INSTALLER);
        assertEquals("ms-windows-store://pdp/?productid=9NBLGGH4NNS1",
                WindowsManagedUpdateLauncher.resolveManagedUpdateUri(metadata));
    }
}
