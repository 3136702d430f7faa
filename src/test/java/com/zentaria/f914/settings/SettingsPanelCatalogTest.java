package com.zentaria.f914.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SettingsPanelCatalogTest {

    @Test
    void knownPanelsUseTheirPolicyAndUnknownOnesAreRecreated() {
        assertEquals(SettingsPanelCatalog.LoadPolicy.CACHEABLE, SettingsPanelCatalog.policyFor("PersonalProfilePanel"));
        assertEquals(SettingsPanelCatalog.LoadPolicy.EXTERNAL_BROWSER, SettingsPanelCatalog.policyFor("MyQuestionInfoPanel"));
        // The lookup is case-sensitive. A lowercase first letter and null both fall back to
        // RECREATE.
        assertEquals(SettingsPanelCatalog.LoadPolicy.RECREATE, SettingsPanelCatalog.policyFor("personalProfilePanel"));
        assertEquals(SettingsPanelCatalog.LoadPolicy.RECREATE, SettingsPanelCatalog.policyFor(null));
    }
}
