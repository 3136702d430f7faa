package com.zentaria.f914.util;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.models.ContactItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ContactsUtilsTest {

    @Test
    void anOrgColleagueIsNeitherOwnerNorAlreadyInTheGroup() {
        // The session is shared state, so the test restores what it changes in the finally block.
        SessionManager session = BelieveManager.getSessionManager();
        String username = session.getUsername();
        // A username other than the peer's keeps the peer from being the owner.
        session.setUsername("orgself");
        JsonObject vcard = new JsonObject();
        vcard.addProperty("FN", "Org Peer");
        vcard.addProperty("userno", "orgpeer");
        // The peer's vCard must be known for the member to resolve to a contact.
        session.setBelieveInfo("orgpeer@org.example", vcard);
        JsonObject member = new JsonObject();
        member.addProperty("jid", "orgpeer@org.example");
        member.addProperty("userNo", "orgpeer");
        JsonArray peers = new JsonArray();
        peers.add(member);
        try {
            Map<String, List<ContactItem>> groups = new HashMap<>();
            // Results are collected into the map under the given group key.
            ContactsUtils.getOrgContactItem("peers", peers, groups);
            ContactItem peer = groups.get("peers").get(0);
            assertFalse(peer.isOwner());
            assertFalse(peer.isInGroup());
        } finally {
            session.setUsername(username);
            // Removes the peer from both session maps the call may have filled.
            session.getBelieveInfo().remove("orgpeer@org.example");
            session.getOrgFriends().remove("orgpeer@org.example");
        }
    }
}
