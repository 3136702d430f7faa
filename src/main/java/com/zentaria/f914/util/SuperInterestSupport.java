/*
 * Marks roster contacts as super interest by storing a rank in each roster item's stickie value,
 * where 0 means off and ranks of 2 and up mean on. Toggles and batch selections read the currently
 * ranked items from the session roster map and the live roster, build one ordered list of rank
 * updates, and send it as a single roster IQ. Local ranks in both rosters are written only after
 * the reply comes back without an error type. Contact items take their flag and rank from the
 * matching cached roster item, found by exact bare JID or else by localpart with tie-breaking.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.IQ.SuperInterestRosterIQ;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.RosterBelieve;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.ContactItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SuperInterestSupport {

    /**
     * Upper bound on ranked members: a single enable is refused for a new target once 8 are
     * active, and a batch is refused when the raw request list has more than 8 entries.
     */
    public static final int MAX_SUPER_INTEREST = 8;

    /**
     * Lowest rank that counts as super interest, so stickie values of 0 or 1 read as off; an
     * enabled target takes this rank and every other ranked item shifts up by one.
     */
    public static final int FIRST_SUPER_INTEREST_RANK = 2;

    private static final Logger logger = LoggerFactory.getLogger(SuperInterestSupport.class);

    private SuperInterestSupport() {
    }

    /**
     * The item's own flag is trusted first; only when it is false is the cached roster rank
     * consulted, so a stale false flag is overridden but a stale true one is not.
     */
    public static boolean isSuperInterest(ContactItem item) {
        if (item == null) {
            return false;
        }
        if (item.isSuperInterest()) {
            return true;
        }
        CivetRosterItem cached = findCachedRosterItem(resolveContactJid(item));
        return isSuperInterest(cached);
    }

    public static boolean isSuperInterest(CivetRosterItem item) {
        return item != null && item.getStickie() >= FIRST_SUPER_INTEREST_RANK;
    }

    /**
     * Overwrites flag and rank from the cached roster item, e.g. stickie 3 gives true and 3,
     * stickie 1 gives false and 0; with no roster match the item keeps whatever values it already
     * had.
     */
    public static void applyToContactItem(ContactItem item) {
        if (item == null) {
            return;
        }

        CivetRosterItem cached = findCachedRosterItem(resolveContactJid(item));
        if (cached == null) {
            return;
        }

        if (isSuperInterest(cached)) {
            item.setSuperInterest(true);
            item.setSuperInterestRankId(cached.getStickie());
        } else {
            item.setSuperInterest(false);
            item.setSuperInterestRankId(0);
        }
    }

    /**
     * Source values are copied first so the target still has a state when no roster match exists;
     * a roster match found afterwards replaces them.
     */
    public static void inheritThenApply(ContactItem target, ContactItem source) {
        if (target == null) {
            return;
        }

        if (source != null) {
            target.setSuperInterest(source.isSuperInterest());
            target.setSuperInterestRankId(source.getSuperInterestRankId());
        }
        applyToContactItem(target);
    }

    /**
     * The current state is judged from the resolved roster item, and a null item reads as off, so
     * toggling a target known only by JID enables it.
     */
    public static ToggleResult toggle(String targetJid) {
        ResolvedRosterTarget target = resolveRosterTarget(targetJid);
        if (!target.hasJid()) {
            return ToggleResult.failed(Status.NOT_FOUND, false, 0);
        }

        boolean superInterest = isSuperInterest(target.item());
        return setSuperInterest(target, !superInterest);
    }

    public static ToggleResult setSuperInterest(String targetJid, boolean superInterest) {
        ResolvedRosterTarget target = resolveRosterTarget(targetJid);
        if (!target.hasJid()) {
            return ToggleResult.failed(Status.NOT_FOUND, superInterest, 0);
        }

        return setSuperInterest(target, superInterest);
    }

    /**
     * Rebuilds the whole ranking in one request: with active A(2) and B(3), enabling C sends C=2,
     * A=3, B=4, while disabling A sends B=2 then A=0. The snapshot is sorted by ascending rank,
     * which keeps the existing relative order of the others.
     */
    private static ToggleResult setSuperInterest(ResolvedRosterTarget target, boolean superInterest) {
        String targetJid = target.jid();
        List<CivetRosterItem> snapshot = getActiveSuperInterestItems();
        // Matching is case-insensitive on normalized bare JIDs, so re-enabling a contact that is
        // already ranked does not count against the limit.
        boolean alreadySuperInterest = snapshot.stream()
                .anyMatch(item -> StringUtils.equalsIgnoreCase(normalizeBareJid(item.getJid()), targetJid));

        // The limit applies only when adding a new member; disabling or re-ranking an existing
        // member always passes this check.
        if (superInterest && !alreadySuperInterest && snapshot.size() >= MAX_SUPER_INTEREST) {
            return ToggleResult.failed(Status.LIMIT_REACHED, superInterest, 0);
        }

        // Keyed by JID in insertion order, so the IQ carries entries in rank order and each JID
        // appears once.
        LinkedHashMap<String, RankUpdate> updates = new LinkedHashMap<>();
        int rank = FIRST_SUPER_INTEREST_RANK;
        if (superInterest) {
            updates.put(targetJid, new RankUpdate(targetJid, target.item(), rank));
            rank++;
        }

        for (CivetRosterItem item : snapshot) {
            String jid = normalizeBareJid(item.getJid());
            // The target is skipped here so it appears exactly once: first with rank 2 when
            // enabling, last with rank 0 when disabling.
            if (StringUtils.isBlank(jid) || StringUtils.equalsIgnoreCase(jid, targetJid)) {
                continue;
            }
            updates.put(jid, new RankUpdate(jid, item, rank));
            rank++;
        }

        if (!superInterest) {
            updates.put(targetJid, new RankUpdate(targetJid, target.item(), 0));
        }

        // On a failed send no local rank is touched, so local state stays as it was before the
        // call.
        boolean sent = sendRosterIq(new ArrayList<>(updates.values()));
        if (!sent) {
            return ToggleResult.failed(Status.CONNECTION_ERROR, superInterest, 0);
        }

        for (RankUpdate update : updates.values()) {
            updateLocalRank(update);
        }

        // The reported rank is fixed at 2 on enable and 0 on disable rather than read back from
        // the roster.
        int resultRank = superInterest ? FIRST_SUPER_INTEREST_RANK : 0;
        logger.info("[BelieveTrace][SuperInterest] updated targetJid={} enabled={} rank={} itemCount={}",
                targetJid, superInterest, resultRank, updates.size());
        return ToggleResult.success(superInterest, resultRank);
    }

    /**
     * Replaces the set wholesale: requested JIDs get ranks 2, 3 and so on in list order, and every
     * other ranked item gets 0. With active A(2) and C(3), requesting B then A sends B=2, A=3,
     * C=0; a null list clears every rank.
     */
    public static BatchResult setSuperInterestMembers(List<String> targetJids) {
        List<String> requestedJids = targetJids == null ? List.of() : targetJids;
        // The size check counts raw entries, including blanks and duplicates that are skipped
        // later.
        if (requestedJids.size() > MAX_SUPER_INTEREST) {
            return BatchResult.failed(Status.LIMIT_REACHED, 0);
        }

        LinkedHashMap<String, CivetRosterItem> selected = new LinkedHashMap<>();
        for (String targetJid : requestedJids) {
            String normalized = normalizeBareJid(targetJid);
            if (StringUtils.isBlank(normalized)) {
                continue;
            }
            // If any one entry cannot be resolved the whole batch stops before sending, and
            // selectedCount reports how many had been resolved up to then.
            ResolvedRosterTarget resolved = resolveRosterTarget(targetJid);
            if (!resolved.hasJid()) {
                return BatchResult.failed(Status.NOT_FOUND, selected.size());
            }
            // The key is the resolved roster JID, which can differ from the input after a
            // localpart match, so two inputs reaching the same item collapse; the first keeps its
            // rank position.
            if (!selected.containsKey(resolved.jid())) {
                selected.put(resolved.jid(), resolved.item());
            }
        }

        LinkedHashMap<String, RankUpdate> updates = new LinkedHashMap<>();
        int rank = FIRST_SUPER_INTEREST_RANK;
        for (Map.Entry<String, CivetRosterItem> entry : selected.entrySet()) {
            updates.put(entry.getKey(), new RankUpdate(entry.getKey(), entry.getValue(), rank));
            rank++;
        }

        for (CivetRosterItem item : getActiveSuperInterestItems()) {
            String jid = normalizeBareJid(item.getJid());
            if (StringUtils.isBlank(jid) || selected.containsKey(jid)) {
                continue;
            }
            updates.put(jid, new RankUpdate(jid, item, 0));
        }

        // Nothing requested and nothing ranked is reported as success without any network request.
        if (updates.isEmpty()) {
            return BatchResult.success(0);
        }

        boolean sent = sendRosterIq(new ArrayList<>(updates.values()));
        if (!sent) {
            return BatchResult.failed(Status.CONNECTION_ERROR, selected.size());
        }

        for (RankUpdate update : updates.values()) {
            updateLocalRank(update);
        }

        logger.info("[BelieveTrace][SuperInterest] batch updated selectedCount={} updateCount={}",
                selected.size(), updates.size());
        return BatchResult.success(selected.size());
    }

    /**
     * Returns true only when the connection is connected and authenticated, at least one entry has
     * a non-blank JID, and the reply is non-null and not of error type; any exception also yields
     * false.
     */
    private static boolean sendRosterIq(List<RankUpdate> updates) {
        try {
            AbstractXMPPConnection connection = BelieveManager.getConnection();
            if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
                logger.warn("[BelieveTrace][SuperInterest] skip send: connection not ready");
                return false;
            }

            SuperInterestRosterIQ iq = new SuperInterestRosterIQ();
            for (RankUpdate update : updates) {
                String jid = normalizeBareJid(update.jid());
                if (StringUtils.isNotBlank(jid)) {
                    iq.addEntry(jid, update.rank());
                }
            }
            if (iq.getEntries().isEmpty()) {
                logger.warn("[BelieveTrace][SuperInterest] skip send: no valid roster jid updates originalCount={}",
                        updates == null ? 0 : updates.size());
                return false;
            }

            logger.info("[BelieveTrace][SuperInterest] send roster iq itemCount={} entries={}",
                    iq.getEntries().size(), iq.getEntries());

            // Blocks the calling thread until the reply arrives; a timeout or error thrown here
            // ends up in the catch and counts as a failed send.
            IQ result = connection.sendIqRequestAndWaitForResponse(iq);
            boolean ok = result != null && result.getType() != IQ.Type.error;
            logger.info("[BelieveTrace][SuperInterest] roster iq response type={} error={}",
                    result == null ? null : result.getType(),
                    result == null ? null : result.getError());
            return ok;
        } catch (Exception e) {
            logger.warn("[BelieveTrace][SuperInterest] send roster iq failed", e);
            return false;
        }
    }

    /**
     * Merges the session map first and the live roster second; because a later put replaces an
     * earlier one, the live roster entry wins for the same normalized JID. The result keeps only
     * ranks of 2 and up, sorted ascending, and each source is read independently so one failing
     * read still leaves the other.
     */
    private static List<CivetRosterItem> getActiveSuperInterestItems() {
        Map<String, CivetRosterItem> snapshot = new LinkedHashMap<>();

        try {
            Map<BareJid, CivetRosterItem> rosterItemMap = BelieveManager.getSessionManager().getRosterItemMap();
            if (rosterItemMap != null) {
                for (CivetRosterItem item : rosterItemMap.values()) {
                    putByNormalizedJid(snapshot, item);
                }
            }
        } catch (Exception e) {
            logger.debug("[BelieveTrace][SuperInterest] session roster read failed", e);
        }

        try {
            AbstractXMPPConnection connection = BelieveManager.getConnection();
            if (connection != null && connection.isAuthenticated()) {
                RosterBelieve roster = RosterBelieve.getInstanceFor(connection);
                if (roster != null) {
                    for (CivetRosterItem item : roster.getEntries()) {
                        putByNormalizedJid(snapshot, item);
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("[BelieveTrace][SuperInterest] roster entries read failed", e);
        }

        return snapshot.values().stream()
                .filter(SuperInterestSupport::isSuperInterest)
                .sorted(Comparator.comparingInt(CivetRosterItem::getStickie))
                .toList();
    }

    /**
     * Keys by normalized bare JID so entries that differ only in form collapse into one.
     */
    private static void putByNormalizedJid(Map<String, CivetRosterItem> target, CivetRosterItem item) {
        if (item == null || StringUtils.isBlank(item.getJid())) {
            return;
        }
        String normalized = normalizeBareJid(item.getJid());
        if (StringUtils.isNotBlank(normalized)) {
            target.put(normalized, item);
        }
    }

    /**
     * Tries the cached rosters first; otherwise a domain is needed before asking the session
     * manager. A failing lookup still returns the JID with a null item, so callers go ahead and
     * the local update later creates a fresh item.
     */
    private static ResolvedRosterTarget resolveRosterTarget(String targetJid) {
        String target = normalizeBareJid(targetJid);
        if (StringUtils.isBlank(target)) {
            return ResolvedRosterTarget.empty();
        }

        CivetRosterItem cached = findCachedRosterItem(target);
        if (cached != null) {
            return ResolvedRosterTarget.of(cached);
        }

        if (!target.contains("@")) {
            logger.warn("[BelieveTrace][SuperInterest] resolve roster target failed: jid has no domain target={}", target);
            return ResolvedRosterTarget.empty();
        }

        try {
            CivetRosterItem item = BelieveManager.getSessionManager().getCivetRosterItem(target);
            // Gives a returned item lacking a JID the target's JID so later steps key and send it
            // correctly.
            if (item != null && StringUtils.isBlank(item.getJid())) {
                item.setJid(target);
            }
            return ResolvedRosterTarget.of(target, item);
        } catch (Exception e) {
            logger.warn("[BelieveTrace][SuperInterest] resolve roster item failed jid={}", target, e);
            return ResolvedRosterTarget.of(target, null);
        }
    }

    /**
     * The candidate set is rebuilt from both rosters on every call, and the current user's JID
     * supplies the domain used to break ties.
     */
    private static CivetRosterItem findCachedRosterItem(String targetJid) {
        String target = normalizeBareJid(targetJid);
        if (StringUtils.isBlank(target)) {
            return null;
        }

        CivetRosterItem exactMatch = chooseBestRosterItem(
                target,
                collectRosterCandidates().values(),
                BelieveManager.getSessionManager().getStrUserBareJid());
        if (exactMatch != null) {
            return exactMatch;
        }
        return null;
    }

    /**
     * Same two sources and merge order as the active snapshot, but with no rank filter.
     */
    private static Map<String, CivetRosterItem> collectRosterCandidates() {
        Map<String, CivetRosterItem> candidates = new LinkedHashMap<>();

        try {
            Map<BareJid, CivetRosterItem> rosterItemMap = BelieveManager.getSessionManager().getRosterItemMap();
            if (rosterItemMap != null) {
                for (CivetRosterItem item : rosterItemMap.values()) {
                    putByNormalizedJid(candidates, item);
                }
            }
        } catch (Exception e) {
            logger.debug("[BelieveTrace][SuperInterest] session roster candidates read failed", e);
        }

        try {
            AbstractXMPPConnection connection = BelieveManager.getConnection();
            if (connection != null && connection.isAuthenticated()) {
                RosterBelieve roster = RosterBelieve.getInstanceFor(connection);
                if (roster != null) {
                    for (CivetRosterItem item : roster.getEntries()) {
                        putByNormalizedJid(candidates, item);
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("[BelieveTrace][SuperInterest] live roster candidates read failed", e);
        }

        return candidates;
    }

    /**
     * Sets the rank on the update's item, creating one with the target JID when it is null, then
     * sets it on the existing entry in each roster or inserts the item where none exists. The item
     * may be the very object held by a roster, so setting it again is harmless. An exception, such
     * as an unparsable JID, is logged and leaves the update partly applied.
     */
    private static void updateLocalRank(RankUpdate update) {
        String targetJid = normalizeBareJid(update == null ? null : update.jid());
        if (StringUtils.isBlank(targetJid)) {
            return;
        }

        CivetRosterItem item = update.item();
        if (item == null) {
            item = new CivetRosterItem();
        }
        if (StringUtils.isBlank(item.getJid())) {
            item.setJid(targetJid);
        }
        item.setStickie(update.rank());

        try {
            BareJid bareJid = JidCreate.bareFrom(targetJid);
            Map<BareJid, CivetRosterItem> map = BelieveManager.getSessionManager().getRosterItemMap();
            if (map != null) {
                CivetRosterItem original = map.get(bareJid);
                if (original != null) {
                    original.setStickie(update.rank());
                } else if (item != null) {
                    map.put(bareJid, item);
                }
            }

            AbstractXMPPConnection connection = BelieveManager.getConnection();
            if (connection != null && connection.isAuthenticated()) {
                RosterBelieve roster = RosterBelieve.getInstanceFor(connection);
                if (roster != null) {
                    CivetRosterItem entry = roster.getEntry(bareJid);
                    if (entry != null) {
                        entry.setStickie(update.rank());
                    } else if (item != null) {
                        // Inserts the item into the map returned by getEntrys when the live roster
                        // has no entry for this JID.
                        Map<BareJid, CivetRosterItem> entries = roster.getEntrys();
                        entries.put(bareJid, item);
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("[BelieveTrace][SuperInterest] local rank update failed jid={}", targetJid, e);
        }
    }

    /**
     * Tries the string JID, then the unescaped form of the Jid object, then the user number;
     * firstNonBlank returns null when all three are blank.
     */
    private static String resolveContactJid(ContactItem item) {
        if (item == null) {
            return "";
        }
        return StringUtils.firstNonBlank(
                item.getStrJid(),
                item.getJid() == null ? null : item.getJid().asUnescapedString(),
                item.getUserNO());
    }

    /**
     * Blank results become an empty string, so callers never receive null from here.
     */
    public static String normalizeBareJid(String jid) {
        String normalized = ContactInteractionPolicy.normalizeBareJid(jid);
        return StringUtils.isBlank(normalized) ? "" : normalized;
    }

    /**
     * An exact case-insensitive match wins. Otherwise candidates sharing the localpart are ordered
     * by a "both" subscription first, then the current user's domain, then lowercase JID. For
     * target alice@x with alice@y (both) and alice@z (none) and a user on z, alice@y wins because
     * subscription outranks domain.
     */
    static CivetRosterItem chooseBestRosterItem(String targetJid, Collection<CivetRosterItem> candidates,
                                                String currentUserJid) {
        String target = normalizeBareJid(targetJid);
        if (StringUtils.isBlank(target) || candidates == null || candidates.isEmpty()) {
            return null;
        }

        for (CivetRosterItem item : candidates) {
            if (item != null && StringUtils.equalsIgnoreCase(normalizeBareJid(item.getJid()), target)) {
                return item;
            }
        }

        // A JID without "@" is its own localpart, so a bare username can still match a full roster
        // JID.
        String targetLocalpart = localpart(target);
        if (StringUtils.isBlank(targetLocalpart)) {
            return null;
        }

        String selfDomain = domainPart(currentUserJid);
        return candidates.stream()
                .filter(item -> item != null && StringUtils.isNotBlank(item.getJid()))
                .filter(item -> StringUtils.equalsIgnoreCase(localpart(item.getJid()), targetLocalpart))
                .min(Comparator
                        .comparingInt((CivetRosterItem item) -> "both".equalsIgnoreCase(item.getSubscription()) ? 0 : 1)
                        .thenComparingInt(item -> StringUtils.equalsIgnoreCase(domainPart(item.getJid()), selfDomain) ? 0 : 1)
                        .thenComparing(item -> StringUtils.defaultString(item.getJid()).toLowerCase()))
                .orElse(null);
    }

    private static String localpart(String jid) {
        String normalized = normalizeBareJid(jid);
        int at = normalized.indexOf('@');
        // Requiring at greater than 0 means a string starting with "@" is returned whole.
        return at > 0 ? normalized.substring(0, at) : normalized;
    }

    private static String domainPart(String jid) {
        String normalized = normalizeBareJid(jid);
        int at = normalized.indexOf('@');
        // Empty when there is no "@" or it is the last character, so "bob@" yields an empty
        // domain.
        return at >= 0 && at < normalized.length() - 1 ? normalized.substring(at + 1) : "";
    }

    /**
     * One pending change per JID; rank 0 clears the flag, and item may be null for a target known
     * only by JID.
     */
    private record RankUpdate(String jid, CivetRosterItem item, int rank) {
    }

    /**
     * jid is normalized and empty when the target could not be resolved, which hasJid reports.
     */
    private record ResolvedRosterTarget(String jid, CivetRosterItem item) {
        static ResolvedRosterTarget empty() {
            return new ResolvedRosterTarget("", null);
        }

        static ResolvedRosterTarget of(CivetRosterItem item) {
            return of(item == null ? "" : item.getJid(), item);
        }

        /**
         * The item's own JID takes precedence over the fallback, and an item lacking a JID is
         * given the normalized one in place.
         */
        static ResolvedRosterTarget of(String fallbackJid, CivetRosterItem item) {
            String normalized = normalizeBareJid(StringUtils.firstNonBlank(
                    item == null ? null : item.getJid(),
                    fallbackJid));
            if (item != null && StringUtils.isBlank(item.getJid()) && StringUtils.isNotBlank(normalized)) {
                item.setJid(normalized);
            }
            return new ResolvedRosterTarget(normalized, item);
        }

        boolean hasJid() {
            return StringUtils.isNotBlank(jid);
        }
    }

    public enum Status {
        SUCCESS,
        LIMIT_REACHED,
        NOT_FOUND,
        CONNECTION_ERROR
    }

    /**
     * enabled echoes the requested state even on failure, and rank is 0 in every failed result.
     */
    public record ToggleResult(boolean success, boolean enabled, int rank, Status status) {
        public static ToggleResult success(boolean enabled, int rank) {
            return new ToggleResult(true, enabled, rank, Status.SUCCESS);
        }

        public static ToggleResult failed(Status status, boolean enabled, int rank) {
            return new ToggleResult(false, enabled, rank, status);
        }
    }

    /**
     * On failure selectedCount holds the number of JIDs resolved before the failure, or 0 for a
     * rejected list size.
     */
    public record BatchResult(boolean success, int selectedCount, Status status) {
        public static BatchResult success(int selectedCount) {
            return new BatchResult(true, selectedCount, Status.SUCCESS);
        }

        public static BatchResult failed(Status status, int selectedCount) {
            return new BatchResult(false, selectedCount, status);
        }
    }
}
