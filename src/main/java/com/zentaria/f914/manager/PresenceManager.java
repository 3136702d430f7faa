/*
 * Keeps a fixed list of localized presence choices built once at class load, and answers
 * availability questions about roster contacts from their current Smack roster presence.
 * getAvailablePresence reads the list by position.
 */
package com.zentaria.f914.manager;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jxmpp.jid.BareJid;

public class PresenceManager {
  /**
   * Stored order is free to chat, online, away, on phone, extended away, do not disturb; position
   * 1 is therefore online.
   */
  private static final List<Presence> PRESENCES = new ArrayList<>();

  static {
    Presence presence;
    // Online and free to chat carry priority 1, while the away, on phone, extended away and do not
    // disturb presences carry 0.
    presence = new Presence(Presence.Type.available, BelieveManager.getI18nUtil().get("status.online"), 1, Presence.Mode.available);
    Presence presence1 = new Presence(Presence.Type.available, BelieveManager.getI18nUtil().get("status.free.to.chat"), 1, Presence.Mode.chat);
    Presence presence2 = new Presence(Presence.Type.available, BelieveManager.getI18nUtil().get("status.away"), 0, Presence.Mode.away);
    Presence presence3 = new Presence(Presence.Type.available, BelieveManager.getI18nUtil().get("status.on.phone"), 0, Presence.Mode.away);
    Presence presence4 = new Presence(Presence.Type.available, BelieveManager.getI18nUtil().get("status.do.not.disturb"), 0, Presence.Mode.dnd);
    Presence presence5 = new Presence(Presence.Type.available, BelieveManager.getI18nUtil().get("status.extended.away"), 0, Presence.Mode.xa);
    new Presence(Presence.Type.unavailable, BelieveManager.getI18nUtil().get("status.invisible"), 0, Presence.Mode.available);
    PRESENCES.add(presence1);
    PRESENCES.add(presence);
    PRESENCES.add(presence2);
    PRESENCES.add(presence3);
    PRESENCES.add(presence5);
    PRESENCES.add(presence4);
  }

  private PresenceManager() {
  }

/*
  check is onLine
  */
  public static boolean isOnline(BareJid jid) {
    // Sets accept_all as the default subscription mode for rosters before reading the contact's
    // presence.
    Roster roster = Roster.getInstanceFor(BelieveManager.getSessionManager().getConnection());
    Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);

    Presence presence;
    presence = roster.getPresence(jid);
    // Counts any available presence, including away modes, whereas isAvailable also requires that
    // Smack not report the presence as away.
    return presence.isAvailable();
  }

  /*
  check is available
  */
  public static boolean isAvailable(BareJid jid) {
    Roster roster = Roster.getInstanceFor(BelieveManager.getSessionManager().getConnection());
    Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
    Presence presence = roster.getPresence(jid);
    return presence.isAvailable() && !presence.isAway();
  }

  public static boolean isAvailable(Presence presence) {
    return presence.isAvailable() && !presence.isAway();
  }

  public static Presence getAvailablePresence() {
    return PRESENCES.get(1);
  }

}
