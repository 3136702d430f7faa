package com.zentaria.f914.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MucNicknameUtilsTest {

    @Test
    void nicknamesDropIdentityPartsAndSelfIdentityIsNeverStored() {
        // Identity parts before ♠ or # are dropped and the name trimmed. The prefix compares
        // case-insensitively.
        assertEquals("Alice", MucNicknameUtils.toDisplayName(" u1♠ Alice ", "u1@host/res"));
        assertEquals("Bob", MucNicknameUtils.toDisplayName("U1#Bob", "u1@host"));
        // A trailing delimiter or a bare prefix leaves the nick as it is.
        assertEquals("abc♠", MucNicknameUtils.toDisplayName("abc♠", "u1@host"));
        assertEquals("u1#", MucNicknameUtils.toDisplayName("u1#", "u1@host"));
        // A blank nick becomes empty.
        assertEquals("", MucNicknameUtils.toDisplayName("  ", "u1@host"));
        // The join resource is never blank and has no slash.
        assertEquals("Believe", MucNicknameUtils.toJoinResource(" ", "u1@host"));
        // The value is trimmed and a slash becomes an underscore.
        assertEquals("a_b", MucNicknameUtils.toJoinResource(" a/b ", "u1@host"));

        // Self-identity resources are recognised and not stored as a nick.
        assertTrue(MucNicknameUtils.isLikelySelfIdentityResource("U1_ ", "u1@host/res"));
        // The full bare JID in any case also counts as self.
        assertTrue(MucNicknameUtils.isLikelySelfIdentityResource("u1@HOST", "u1@host/res"));
        // A nick with a display part after the separator is not self.
        assertFalse(MucNicknameUtils.isLikelySelfIdentityResource("u1♠Nick", "u1@host"));
        assertFalse(MucNicknameUtils.isLikelySelfIdentityResource("u2", "u1@host"));
        // A self-identity nick is stored as empty. Anything else is stored trimmed.
        assertEquals("", MucNicknameUtils.toStoredRawNick(" u1 ", "u1@host"));
        assertEquals("Nick", MucNicknameUtils.toStoredRawNick(" Nick ", "u1@host"));
    }
}
